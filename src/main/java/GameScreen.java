import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Base canvas that drives ticks from gameLoop, smooths frame timing, draws through an offscreen
 * image when the device does not double buffer, and manages shared menu commands and persisted
 * settings.
 */
public class GameScreen extends Canvas implements CommandListener
{
    private boolean paused = true;
    
    private Image offscreenImage;

    protected GameMIDlet midlet;

    boolean active = false;

    /**
     * Ring of five running sums. After a reset, each slot has gathered a different number of
     * deltas, which staggers the window.
     */
    private int[] frameTimes = new int[5];

    private int averageFrameTime = 20;

    private int frameIndex;

    private int targetFrameTime = 20;

    private int maxFrameTime = 500;

    private int elapsedTime;

    static Command newGameCommand;

    static Command continueCommand;

    static Command helpCommand;
    
    static Command exitCommand;
    
    static Command backCommand;
    
    static Command aboutCommand;
    
    static Command soundOnCommand;
    
    static Command soundOffCommand;
    
    static Command vibrateOnCommand;
    
    static Command vibrateOffCommand;
    
    static Command highScoresCommand;
    
    static Command okCommand;
    
    /**
     * Persisted as record 1 of "AppData". Index 1 is sound and index 2 is vibration, where 1 means
     * on. Index 0 is only ever raised by raiseLevelsReached.
     */
    static byte[] settings = { 1, 1, 1 };

    /**
     * Values of settings[1] and settings[2] matching the sound and vibrate commands currently on
     * this screen, so applyCommands knows which one to remove.
     */
    byte cachedSound, cachedVibration;

    static boolean continueEnabled = false;

    private long lastFrameTime;

    /**
     * Only increases settings[0] and writes the store only when the value changes.
     */
    public void raiseLevelsReached(int levels)
    {
        if (settings[0] < levels)
        {
            settings[0] = (byte)levels;
            saveSettings();
        }
    }

    /**
     * Creates a new <code>GameScreen</code> with a LCDUI <code>Canvas</code>
     * attached. Tests whether double buffering is enabled and if not creates
     * an offscreen buffer to use.
     */
    public GameScreen()
    {
        if (!isDoubleBuffered())
        {
            // Set up an offscreen image to paint onto when the device does
            // not double buffer.
            offscreenImage = Image.createImage(getWidth(), getHeight());
        }
    }

    public void setMidlet(GameMIDlet midlet)
    {
        this.midlet = midlet;
    }

    /**
     * Loads the settings and creates the menu commands on first use, then
     * adds the menu commands to this screen.
     */
    public void initMenu(Object ctx) throws Exception
    {
        // The static commands act as a one-time guard. Settings load and commands are created
        // once, then shared by every screen.
        if (newGameCommand == null)
        {
            try
            {
                // open the store, creating it if needed
                RecordStore store = RecordStore.openRecordStore("AppData", true);

                // if empty, create default settings
                if (store.getNumRecords() == 0)
                {
                    // The first run stores the defaults as record 1, the id that saveSettings
                    // overwrites later.
                    store.addRecord(settings, 0, settings.length);
                }
                else
                {
                    // Replaces the array with whatever record 1 holds, so a shorter stored record
                    // makes later index reads fail.
                    settings = store.getRecord(1);
                }

                // now, it must be closed again.
                store.closeRecordStore();
                store = null;
            }
            catch (Exception ex)
            {
                // log the error !
                ex.printStackTrace();
            }

            // Runs even when loading failed, so the in-memory defaults still apply.
            DeviceEffects.setVibrationEnabled(settings[2] == 1);
            cachedVibration = settings[2];
            SoundManager.setEnabled(settings[1] == 1);
            cachedSound = settings[1];

            // Create required commands
            okCommand = new Command(midlet.getString(4),
                Command.OK, 1);
            backCommand = new Command(midlet.getString(5),
                Command.BACK, 2);
            newGameCommand = new Command(midlet.getString(10),
                Command.SCREEN, 2);
            continueCommand = new Command(midlet.getString(0),
                Command.SCREEN, 1);
            helpCommand = new Command(midlet.getString(1),
                Command.SCREEN, 3);
            highScoresCommand = new Command(midlet.getString(2),
                Command.SCREEN, 4);
            soundOnCommand = new Command(midlet.getString(14)
                + midlet.getString(12), Command.SCREEN, 5);
            soundOffCommand = new Command(midlet.getString(14)
                + midlet.getString(13), Command.SCREEN, 5);
            vibrateOnCommand = new Command(midlet.getString(15)
                + midlet.getString(12), Command.SCREEN, 6);
            vibrateOffCommand = new Command(midlet.getString(15)
                + midlet.getString(13), Command.SCREEN, 6);
            aboutCommand = new Command(midlet.getString(11),
                Command.SCREEN, 7);
            exitCommand = new Command(midlet.getString(3), Command.EXIT, 8);
        }
        // Commands are added on every call, so each screen receives the shared set.
        this.addCommand(newGameCommand);
        this.addCommand(helpCommand);
        this.addCommand(highScoresCommand);
        if (settings[1] == 1)
        {
            this.addCommand(soundOnCommand);
        }
        else
        {
            this.addCommand(soundOffCommand);
        }
        cachedSound = settings[1];
        if (settings[2] == 1)
        {
            this.addCommand(vibrateOnCommand);
        }
        else
        {
            this.addCommand(vibrateOffCommand);
        }
        cachedVibration = settings[2];
        if (aboutCommand != null)
        {
            this.addCommand(aboutCommand);
        }
        this.addCommand(exitCommand);
    }

    /**
     * Draws the game content on the given <code>Graphics</code> context.
     * The default implementation does nothing.
     * 
     * @param ctx
     *            The <code>Graphics</code> context to draw on.
     */
    public void drawContent(Graphics ctx)
    {
    }

    /**
     * Called when a key is pressed.
     * 
     * @param keyCode
     *            raw keyCode number.
     * @param gameAction
     *            Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT,
     *            Canvas.FIRE, Canvas.GAME_A, etc.
     */
    public void onKeyDown(int keyCode, int gameAction)
    {
    }

    /**
     * Called when a key is released. <p>
     * The <code>gameAction</code> values are described in {@link #onKeyDown}.
     * 
     * @param keyCode
     *            raw keyCode number.
     * @see #onKeyDown
     */
    public void onKeyUp(int keyCode, int gameAction)
    {
    }

    /**
     * Called when a key is held and repeats. <p>
     * 
     * The <code>gameAction</code> values are described in {@link #onKeyDown}.
     * 
     * @see #onKeyDown
     */
    public void onKeyRepeat(int keyCode, int gameAction)
    {
    }

    /**
     * Starts this screen. It is called when the screen becomes active.
     */
    public void start()
    {
        applyCommands();

        active = true;
        paused = false;

        resetTiming();

        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Resets the frame timing values.
     */
    private void resetTiming()
    {
        elapsedTime = 0;
        frameIndex = 0;
        // Adds targetFrameTime to slot j once for every i >= j. Starting from zero this gives 100,
        // 80, 60, 40, 20, which matches the ring being mid-window.
        frameTimes = new int[frameTimes.length];
        for (int i = frameTimes.length - 1; i >= 0; i--)
        {
            for (int j = i; j >= 0; j--)
            {
                frameTimes[j] += targetFrameTime;
            }
        }
        averageFrameTime = targetFrameTime;
    }

    /**
     * Updates the running average of the time between frames. Deltas longer
     * than maxFrameTime are truncated.
     */
    private void updateFrameTime(int delta)
    {
        // Capping stops a long pause, such as time spent hidden, from inflating the average and
        // elapsed time.
        if (delta > maxFrameTime)
            delta = maxFrameTime;
        elapsedTime += delta;
        for (int j = 0; j < frameTimes.length; j++)
        {
            frameTimes[j] += delta;
        }
        // The slot being read has summed the last five deltas. It is then zeroed to start a new
        // window, giving a five-frame moving average.
        averageFrameTime = frameTimes[frameIndex] / frameTimes.length;
        frameTimes[frameIndex] = 0;
        frameIndex = (frameIndex + 1) % frameTimes.length;
    }

    /**
     * Pauses the screen. It is called when the screen becomes inactive, e.g. a
     * submenu is popped over it.
     */
    public void pause()
    {
        if (!paused)
        {
            paused = true;
        }
    }

    /**
     * Resumes the screen. It is called when the screen becomes active again,
     * e.g. the user returns from a submenu.
     */
    public void resume()
    {
        if (paused)
        {
            paused = false;

            applyCommands();

            lastFrameTime = System.currentTimeMillis();
        }
    }

    /**
     * Stops the screen. It is called when the screen is removed from being
     * used.
     */
    public void stop()
    {
        active = false;
        paused = false;
    }

    /**
     * Hook for subclasses. The default implementation does nothing.
     */
    public void onQuit()
    {

    }

    /**
     * Hook for subclasses. The default implementation does nothing.
     */
    public void onEnter()
    {

    }

    /**
     * Hook for subclasses. The default implementation does nothing.
     */
    public void onExit()
    {

    }

    /**
     * Writes the settings to the record store.
     */
    public void saveSettings()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("AppData", false);

            // overwrite the record
            store.setRecord(1, settings, 0, settings.length);

            store.closeRecordStore();
            store = null;
        }
        catch (Exception ex)
        {
            // log the error !
            ex.printStackTrace();
        }
    }

    /**
     * Processes a tick of the screen. Game logic and event handling ought to be
     * done in this method first and painting done in the
     * {@link #paint(Graphics)} second.
     * 
     * @param tpf
     *            the average number of milliseconds per tick.
     * @param elapsedTime
     *            the number of milliseconds since start.
     */
    public void onTick(int tpf, int elapsedTime)
    {
    }

    public boolean isPaused()
    {
        return paused;
    }

    public void showNotify()
    {
        // The platform calls showNotify and hideNotify; pausing only applies once start() has made
        // the screen active.
        if (active && isPaused()) resume();
    }

    public boolean isDone()
    {
        return true;
    }

    public void hideNotify()
    {
        if (active && !isPaused()) pause();
    }

    protected void keyPressed(int keyCode)
    {
        onKeyDown(keyCode, getGameAction(keyCode));
    }

    protected void keyReleased(int keyCode)
    {
        onKeyUp(keyCode, getGameAction(keyCode));
    }

    protected void keyRepeated(int keyCode)
    {
        onKeyRepeat(keyCode, getGameAction(keyCode));
    }

    /**
     * Runs one tick and repaints if this screen is shown.
     */
    public void gameLoop()
    {
        try
        {
            if (!isPaused())
            {
                long now = System.currentTimeMillis();
                // A long gap since lastFrameTime is capped by updateFrameTime, and start and
                // resume reset the time so pauses are not counted.
                updateFrameTime((int)(now - lastFrameTime));
                lastFrameTime = now;

                onTick(averageFrameTime, elapsedTime);

                Display disp = Display.getDisplay(midlet);
                // Repaints only when this canvas is on screen. serviceRepaints blocks until paint
                // has run, keeping ticks and frames in step.
                if (disp.getCurrent() == this)
                {
                    repaint();
                    serviceRepaints();
                }
            }
            // Yields so other threads, including event delivery, get time between ticks.
            Thread.yield();
        }
        catch (Exception ex)
        {ex.printStackTrace();
        }
    }

    public void paint(Graphics g)
    {
        if (active)
        {
            if (offscreenImage != null)
            {
                // Paint game screen to offscreen buffer
                drawContent(offscreenImage.getGraphics());

                // Paint offscreen buffer to screen
                g.drawImage(offscreenImage, 0, 0, Graphics.TOP
                    | Graphics.LEFT);
            }
            else
            {
                // Device supports hardware double buffering
                drawContent(g);
            }
        }
        else
        {
            Display disp = Display.getDisplay(midlet);
            // An inactive screen is cleared to black on colour displays and to white otherwise.
            if (disp.isColor()) g.setColor(0, 0, 0);
            else g.setColor(255, 255, 255);

            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    public void commandAction(Command command, Displayable displayable)
    {

    }

    /**
     * Swaps the sound and vibrate commands when their settings changed and
     * re-adds the continue command if enabled.
     */
    void applyCommands()
    {
        // Swaps sound commands only when the setting changed since they were added, so an existing
        // command is not removed or duplicated.
        if (cachedSound != settings[1])
        {
            if (cachedSound == 1)
            {
                this.removeCommand(soundOnCommand);
            }
            else
            {
                this.removeCommand(soundOffCommand);
            }
            if (settings[1] == 1)
            {
                this.addCommand(soundOnCommand);
            }
            else
            {
                this.addCommand(soundOffCommand);
            }
            cachedSound = settings[1];
        }
        if (cachedVibration != settings[2])
        {
            if (cachedVibration == 1)
            {
                this.removeCommand(vibrateOnCommand);
            }
            else
            {
                this.removeCommand(vibrateOffCommand);
            }
            if (settings[2] == 1)
            {
                this.addCommand(vibrateOnCommand);
            }
            else
            {
                this.addCommand(vibrateOffCommand);
            }
            cachedVibration = settings[2];
        }
        // Removing first and then re-adding keeps at most one continue command whatever
        // continueEnabled was before.
        this.removeCommand(continueCommand);
        if (continueEnabled)
        {
            this.addCommand(continueCommand);
        }
    }

    public static void setContinueEnabled(boolean enabled)
    {
        continueEnabled = enabled;
    }
}
