/*
 * Loads the locale's string table and help text from resources, builds the high-score table, the
 * menu screen and the game screen, then drives both from one worker thread. currentScreenIndex (0
 * for the menu, 1 for the game) picks the screen that run() ticks on each pass. pendingAction is a
 * queued switch between the screens: it is set by setStartNewGame, or by run() when the current
 * screen reports it is done, and is consumed under the object's lock by processPendingAction.
 * requestExit and destroyApp both set quitRequested, which ends the loop. startApp shows the menu
 * the first time and later resumes whichever screen was current; pauseApp pauses that screen.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
	private Display display;
	private GameScreen2 gameScreen;
	private MenuScreen menuScreen;
	private boolean firstStart = true;
	private int currentScreenIndex = -1;
	private boolean quitRequested = false;
	private boolean finished = false;
	private boolean startNewGame;
	private Thread gameThread;
	private HighScoreTable highScores;
	private static String[] strings;

	public String getString(int n) {
		return strings[n];
	}

	/**
	 * The extra strings are the table entries after the first 18, so n = 0 returns strings[18].
	 */
	public static String getExtraString(int n) {
		return strings[18 + n];
	}

	/**
	 * For example, a table of 25 entries gives 7.
	 */
	public static int getExtraStringCount() {
		return strings.length - 18;
	}

	public GameMIDlet() {
		try {
			String locale = null;
			try {
				// A missing property makes length() throw; the empty catch then leaves locale
				// null, which selects "/en". A value such as "en-US" is cut to "en".
				locale = System.getProperty("microedition.locale");
				if (locale.length() > 2)
					locale = locale.substring(0, 2);
			} catch (Exception e) {
			}
			String localeName = null;
			if (locale != null)
				localeName = "/" + locale.toLowerCase();
			else
				localeName = "/en";
			// The resource name is the lowercased language code after a slash, for example "/de".
			// It falls back to "/en" when that resource is absent.
			InputStream is = getClass().getResourceAsStream(localeName);
			if (is == null)
				is = getClass().getResourceAsStream("/en");
			DataInputStream dis = new DataInputStream(is);
			// The resource holds one count byte followed by that many UTF strings.
			strings = new String[dis.readByte()];
			for (int i = 0; i < strings.length; i++)
				strings[i] = dis.readUTF();
			is.close();
			is = null;
			is = getClass().getResourceAsStream(localeName + ".hlp");
			if (is == null)
				is = getClass().getResourceAsStream("/en.hlp");
			dis = new DataInputStream(is);
			String helpText = dis.readUTF();
			is.close();
			is = null;
			try {
				// Any failure here leaves highScores null. Each later use of it checks for null
				// first.
				highScores = new HighScoreTable("HallOfFame", "aaa", 0, 1, 10, true);
			} catch (Throwable e) {
				highScores = null;
			}

			display = Display.getDisplay(this);

			menuScreen = new MenuScreen();
			menuScreen.setHelpText(helpText);
			menuScreen.setHighScores(highScores);
			menuScreen.setMidlet(this);
			menuScreen.initMenu(null);
			menuScreen.setCommandListener(menuScreen);

			GameState gameState = new GameState();
			gameScreen = new GameScreen2();
			gameScreen.setMidlet(this);
			gameScreen.initMenu(null);
			gameScreen.setGameState(gameState);
			// The menu screen also handles the game screen's commands.
			gameScreen.setCommandListener(menuScreen);

			SoundManager.init(this);

			menuScreen.setGameScreen(gameScreen);
			GameScreen.setContinueEnabled(gameScreen.isContinueEnabled());
			menuScreen.raiseLevelsReached(gameScreen.getLevelsReached());
		} catch (Exception e) {
			e.printStackTrace();
			notifyDestroyed();
		}
	}

	public void startApp() {
		try {
			// firstStart is cleared only in showGame. Until a game has begun, each startApp
			// restarts the menu instead of resuming it.
			if (firstStart) {
				menuScreen.start();
				DeviceEffects.turnLightsOn();
				display.setCurrent(menuScreen);
				pendingAction = ACTION_NONE;
				currentScreenIndex = 0;
			} else {
				if (currentScreenIndex == 0)
					menuScreen.resume();
				else
					gameScreen.resume();
			}
			// A resume after pauseApp keeps the worker that is still running.
			if (gameThread == null || !gameThread.isAlive()) {
				gameThread = new Thread(this);
				gameThread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			notifyDestroyed();
		}
	}

	public void pauseApp() {
		if (currentScreenIndex == 0)
			menuScreen.pause();
		else
			gameScreen.pause();
	}

	/**
	 * Raises both flags, then blocks in join until run() leaves its loop. run() then skips
	 * notifyDestroyed because destroyRequested is set.
	 */
	public void destroyApp(boolean unconditional) {
		// Set before quitRequested, so run() never sees the quit without it.
		destroyRequested = true;
		quitRequested = true;
		try {
			if (gameThread != null) {
				gameThread.join();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Called by the menu once a game is to start. Being synchronized with processPendingAction
	 * means the flag and the queued ACTION_GAME are set as one step.
	 */
	public synchronized void setStartNewGame(boolean startNewGame) {
		this.startNewGame = startNewGame;
		pendingAction = ACTION_GAME;
	}

	/**
	 * Does nothing if the menu is already current. A finished game that can no longer continue is
	 * stopped, and the name entry is offered if its score qualifies. Otherwise the game is paused,
	 * so Continue can resume it later.
	 */
	private void showMenu() {
		if (currentScreenIndex == 0)
			return;

		currentScreenIndex = 0;

		menuScreen.raiseLevelsReached(gameScreen.getLevelsReached());
		boolean askUserName = false;
		if (gameScreen.isDone() && !gameScreen.isContinueEnabled()) {
			gameScreen.stop();
			GameScreen.setContinueEnabled(false);
			if (highScores != null
					&& highScores.qualifies(0, gameScreen.getScore()))
				askUserName = true;
		} else if (!gameScreen.isPaused()) {
			gameScreen.pause();
			GameScreen.setContinueEnabled(gameScreen.isContinueEnabled());
		} else {
			GameScreen.setContinueEnabled(gameScreen.isContinueEnabled());
		}
		menuScreen.start();
		display.setCurrent(menuScreen);
		// Restarts the menu's timer, which onTick counts toward its timed events.
		menuScreen.clearTimer();
		if (askUserName)
			menuScreen.showNameEntry(0, gameScreen.getScore());
	}

	/**
	 * ACTION_NONE means nothing is queued. The switch in processPendingAction matches no case for
	 * it.
	 */
	private static final int ACTION_NONE = -1;
	private static final int ACTION_MENU = 0;
	private static final int ACTION_GAME = 1;
	private int pendingAction = ACTION_NONE;
	private boolean destroyRequested = false;

	private void processPendingAction() {
		int action;
		// Taken and cleared at once, even for ACTION_NONE, so each request is handled at most
		// once and one made during the switch waits for the next pass.
		synchronized (this) {
			action = pendingAction;
			pendingAction = ACTION_NONE;
		}
		switch (action) {
			case ACTION_MENU:
				showMenu();
				break;
			case ACTION_GAME:
				showGame();
				break;
		}
	}

	/**
	 * This only raises the flag; run() stops the current screen on its next pass.
	 */
	public void requestExit() {
		quitRequested = true;
	}

	/**
	 * A new game stops any unfinished game (except on the first start) and starts from the chosen
	 * level. Otherwise the game resumes, or restarts at the chosen level if it had finished.
	 */
	private void showGame() {
		GameScreen.setContinueEnabled(true);
		menuScreen.stop();
		currentScreenIndex = 1;
		if (startNewGame) {
			if (!gameScreen.isDone() && !firstStart)
				gameScreen.stop();
			gameScreen.repaint();
			gameScreen.setChosenLevel(menuScreen.getChosenLevel());

			if (highScores != null)
				gameScreen.setStartLevel(highScores.getScore(0, 0));
			else
				gameScreen.setStartLevel(0);
			gameScreen.start();
			display.setCurrent(gameScreen);
		} else {
			if (gameScreen.isDone()) {
				gameScreen.setChosenLevel(menuScreen.getChosenLevel());
				gameScreen.start();
			} else {
				gameScreen.resume();
			}
			display.setCurrent(gameScreen);
		}
		// From now on, startApp resumes screens instead of restarting the menu.
		firstStart = false;
	}

	/**
	 * Each pass ticks the current screen once. If that screen is done, it queues the switch to the
	 * other screen, unless a request is already pending, and then processes it. The quit check
	 * comes after processing.
	 */
	public void run() {
		boolean wasContinueEnabled = gameScreen.isContinueEnabled();
		while (!finished) {
			boolean done = false;
			if (currentScreenIndex == 0) {
				menuScreen.gameLoop();
				done = menuScreen.isDone();
				if (done && pendingAction == ACTION_NONE)
					pendingAction = ACTION_GAME;
			} else if (currentScreenIndex == 1) {
				gameScreen.gameLoop();
				done = gameScreen.isDone();
				if (done && pendingAction == ACTION_NONE)
					pendingAction = ACTION_MENU;
			}
			if (!done && pendingAction == ACTION_NONE) {
				// Mirrors changes of the game screen's continue state into the shared GameScreen flag.
				if (wasContinueEnabled != gameScreen.isContinueEnabled()) {
					wasContinueEnabled = gameScreen.isContinueEnabled();
					GameScreen.setContinueEnabled(wasContinueEnabled);
				}
			} else {
				processPendingAction();
			}
			if (quitRequested) {
				if (currentScreenIndex == 0)
					menuScreen.stop();
				else
					gameScreen.stop();
				finished = true;
			}
		}
		// Both screens get onQuit before exit. notifyDestroyed is called only when the exit came
		// from requestExit.
		gameScreen.onQuit();
		menuScreen.onQuit();
		if (!destroyRequested)
			notifyDestroyed();
	}

}
