/*
 * Shows a splash image for four seconds, then the title image, and handles the menu commands for
 * both itself and the game screen. The New game and Continue commands run handleLevelChoice. That
 * either offers a list of the reached levels or sets levelChosen and calls the MIDlet's
 * setStartNewGame, after which isDone lets the run loop switch to the game. helpForm is reused for
 * help, about and high scores; previousDisplayable remembers where its Back returns to. Sound and
 * vibration toggles flip settings entries between 0 and 1, refresh both screens' commands and
 * save. The name form inserts a qualifying score and then shows the table.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Title and splash screen. isDone() turns true once a level is chosen, and the run loop
 * then switches to the game.
 */
public class MenuScreen extends GameScreen {
	/**
	 * menuState records which command started handleLevelChoice; it is IDLE at all other times.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_NEW_GAME = 1;
	private static final int STATE_CONTINUE = 2;

	/**
	 * Zero-based: the list picks settings[0] - index - 1, and direct starts use 0.
	 */
	private int chosenLevel;
	private HighScoreTable highScores;
	private boolean needsRedraw = true;
	private Image titleImage;
	private Form helpForm;
	private TextField nameField;
	private Form nameForm;
	private int scoreValue;
	private int levelValue;
	private HudScreen gameScreen;
	private String helpText;
	private boolean firstFrame = true;
	private boolean levelChosen;
	/**
	 * The displayable that Back on helpForm returns to.
	 */
	private Displayable previousDisplayable;
	private int menuState;
	private List levelList;
	/**
	 * Milliseconds counted by onTick. Setting it to 100000 puts it past every threshold that
	 * onTick tests.
	 */
	private int timer = 0;
	private Image splashImage;
	private int sec;
	private int framesDt;

	public MenuScreen() {
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public void setGameScreen(HudScreen gameScreen) {
		this.gameScreen = gameScreen;
	}

	public int getChosenLevel() {
		return chosenLevel;
	}

	/**
	 * When a new game is requested and more than one level has been reached, a level list is shown
	 * and the choice finishes in commandAction. Otherwise the game starts at once at level 0: as a
	 * new game for New game, or as a continue for Continue.
	 */
	private void handleLevelChoice() {
		if (menuState == STATE_NEW_GAME && settings[0] > 1) {
			menuState = STATE_IDLE;
			levelList = new List(midlet.getString(6), List.IMPLICIT);
			levelList.addCommand(backCommand);
			levelList.setCommandListener(this);
			// levels are listed from the highest reached one down
			for (int i = settings[0]; i > 0; i--)
				levelList.append(midlet.getString(9) + " " + i, null);
			Display d = Display.getDisplay(midlet);
			d.setCurrent(levelList);
		} else {
			chosenLevel = 0;
			// Passes true for New game and false for Continue. Either way, ACTION_GAME is queued.
			midlet.setStartNewGame(menuState == STATE_NEW_GAME);
			levelChosen = true;
			menuState = STATE_IDLE;
		}
	}

	public void onExit() {
		timer = 0;
	}

	public synchronized void commandAction(Command c, Displayable d) {
		super.commandAction(c, d);
		if (c == exitCommand) {
			midlet.requestExit();
		} else if (d == helpForm && c == backCommand) {
			Display display = Display.getDisplay(midlet);
			// Returning to the menu itself restarts its timer.
			if (previousDisplayable == this)
				timer = 0;
			display.setCurrent(previousDisplayable);
			previousDisplayable = null;
			// The form is emptied so the next help, about or score view starts blank.
			while (helpForm.size() > 0)
				helpForm.delete(0);
		} else if (c == newGameCommand) {
			menuState = STATE_NEW_GAME;
			handleLevelChoice();
		} else if (c == continueCommand) {
			menuState = STATE_CONTINUE;
			handleLevelChoice();
		} else if (c == helpCommand) {
			helpForm.setTitle(midlet.getString(1));
			helpForm.append(helpText);
			Display display = Display.getDisplay(midlet);
			previousDisplayable = display.getCurrent();
			display.setCurrent(helpForm);
		} else if (c == highScoresCommand) {
			showHighScores(Display.getDisplay(midlet).getCurrent());
		} else if (c == aboutCommand) {
			helpForm.setTitle(midlet.getString(11));
			helpForm
					.append("Zoy's Rescue Mission 2: The Forest Planet v1.1.2\n" +
							"Copyright 2002 Examplesoft\n" +
							"www.examplesoft.example"
			);
			Display display = Display.getDisplay(midlet);
			previousDisplayable = display.getCurrent();
			display.setCurrent(helpForm);
		} else if (c == soundOnCommand || c == soundOffCommand) {
			// Adding one modulo 2 flips the setting between 0 and 1. Both screens then rebuild
			// their command sets, and the new value is saved.
			settings[1]++;
			settings[1] %= 2;
			applyCommands();
			gameScreen.applyCommands();
			SoundManager.setEnabled(settings[1] == 1);
			saveSettings();
		} else if (c == vibrateOnCommand || c == vibrateOffCommand) {
			settings[2]++;
			settings[2] %= 2;
			applyCommands();
			gameScreen.applyCommands();
			DeviceEffects.setVibrationEnabled(settings[2] == 1);
			saveSettings();
		} else if (c == okCommand) {
			// The OK command comes from nameForm. It inserts the level and score stored by
			// showNameEntry together with the typed name. A failed save is ignored.
			if (highScores != null) {
				highScores.insertEntry(levelValue, nameField.getString(),
						scoreValue);
				try {
					highScores.save();
				} catch (Exception e) {
				}
			}
			showHighScores(this);
		} else if (d == levelList) {
			if (c == backCommand)
				chosenLevel = 0;
			else
				chosenLevel = settings[0] - levelList.getSelectedIndex() - 1;
			Display.getDisplay(midlet).setCurrent(this);
			// The list is taken apart after use. Back leaves levelChosen false, so the menu stays.
			levelList.removeCommand(backCommand);
			levelList.setCommandListener(null);
			while (levelList.size() > 0)
				levelList.delete(0);
			levelList = null;
			if (c != backCommand) {
				levelChosen = true;
				midlet.setStartNewGame(true);
			}
		}
	}

	/**
	 * Builds one line per column of row 0, such as "1. abc - 120". With no table, the form shows
	 * empty text.
	 */
	private void showHighScores(Displayable parent) {
		helpForm.setTitle(midlet.getString(2));
		String text = "";
		if (highScores != null) {
			for (int col = 0, row = 0; col < highScores.getCols(); col++) {
				String entry = "";
				entry += (col + 1) + ". ";
				entry += highScores.getName(row, col);
				entry += " - ";
				entry += gameScreen.formatValue(highScores.getScore(row, col));
				text += entry + "\n";
			}
		}
		helpForm.append(text);
		previousDisplayable = parent;
		Display.getDisplay(midlet).setCurrent(helpForm);
	}

	public void initMenu(Object extra) throws Exception {
		super.initMenu(extra);

		try {
			splashImage = Image.createImage("/splash.png");
		} catch (Exception e) {
			splashImage = null;
		}

		helpForm = new Form("");
		helpForm.addCommand(backCommand);
		helpForm.setCommandListener(this);

		// Names are limited to 8 characters.
		nameField = new TextField(midlet.getString(8), "", 8, TextField.ANY);
		nameField.setMaxSize(8);

		nameForm = new Form(midlet.getString(7));
		nameForm.addCommand(okCommand);
		nameForm.setCommandListener(this);
		nameForm.append(nameField);
	}

	public void setHighScores(HighScoreTable highScores) {
		this.highScores = highScores;
	}

	/**
	 * The title image is loaded once. If loading fails, it stays null and paintSplash draws
	 * nothing.
	 */
	public void start() {
		try {
			if (titleImage == null)
				titleImage = Image.createImage("/title.png");
		} catch (Exception e) {
		}
		menuState = STATE_IDLE;
		levelChosen = false;
		needsRedraw = true;
		super.start();
	}

	public void clearTimer() {
		this.timer = 0;
	}

	/**
	 * Adds dt to timer. While the splash exists it is shown until 4000 ms; then it is dropped and
	 * the timer restarts.
	 */
	public void onTick(int dt, int elapsedTime) {
		try {
			framesDt += dt;
			if (framesDt > 1000 / 50) {
				framesDt = 0;
				sec++;
			}
			timer += dt;
			// the splash image stays for four seconds before the title
			if (splashImage != null) {
				needsRedraw = true;
				if (timer < 4000) {
					// Idles like the title's ticks, or they come too fast for dt to count them.
					Thread.sleep(10);
					return;
				}
				splashImage = null;
				timer = 0;
			}
			// timer already includes dt here, so this fires on any tick whose timer lies in [5000
			// - dt, 5000]. For example, timer 4980 with dt 30 fires.
			if (timer + dt >= 5000 && timer <= 5000)
				onEnter();
			if (firstFrame) {
				firstFrame = false;
				SoundManager.playMusic();
			}
			// The idle state sleeps 10 ms per tick; the New game and Continue states do not.
			switch (menuState) {
				case STATE_NEW_GAME:
				case STATE_CONTINUE:
					break;
				default:
					Thread.sleep(10);
					break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Clears and repaints only when needsRedraw is set: with black on colour displays and white on
	 * mono ones.
	 */
	public void drawContent(Graphics g) {
		if (needsRedraw) {
			if (Display.getDisplay(midlet).isColor())
				g.setColor(0, 0, 0);
			else
				g.setColor(255, 255, 255);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		if (needsRedraw) {
			needsRedraw = false;
			paintSplash(g);
		}
	}

	private void paintSplash(Graphics g) {
		if (titleImage == null)
			return;

		// The 176x144 title area is centred on the screen; the offsets go negative on smaller
		// screens.
		int TITLE_WIDTH = 176;
		int TITLE_HEIGHT = 144;
		int ofsX = (getWidth() - TITLE_WIDTH) / 2;
		int ofsY = (getHeight() - TITLE_HEIGHT) / 2;

		// Splash timing: before 1000 ms only the cleared background shows; from 1000 to 2999 ms
		// the splash is drawn centred; from 3000 ms the screen is cleared again.
		if (splashImage != null) {
			if (timer >= 3000) {
				if (Display.getDisplay(midlet).isColor())
					g.setColor(0, 0, 0);
				else
					g.setColor(255, 255, 255);
				g.fillRect(0, 0, getWidth(), getHeight());
			} else if (timer >= 1000) {
				int x = (TITLE_WIDTH - splashImage.getWidth()) / 2;
				int y = (TITLE_HEIGHT - splashImage.getHeight()) / 2;
				g.drawImage(splashImage, ofsX + x, ofsY + y, Graphics.LEFT | Graphics.TOP);
			}
			return;
		}

		int x2 = ofsX + (TITLE_WIDTH - titleImage.getWidth()) / 2;
		int y2 = ofsY + (TITLE_HEIGHT - titleImage.getHeight()) / 2;
		g.drawImage(titleImage, x2, y2, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Any key press calls onEnter.
	 */
	public void onKeyDown(int keyCode, int gameAction) {
		onEnter();
	}

	public void showNotify() {
		super.showNotify();
		needsRedraw = true;
	}

	/**
	 * With timer at 100000, onTick skips both the splash and the 5000 ms trigger. Clearing
	 * splashImage keeps the splash from showing again.
	 */
	public void stop() {
		super.stop();
		SoundManager.stopMusic();
		timer = 100000;
		splashImage = null;
	}

	/**
	 * The level and score are kept for the OK command. Setting timer to 100000 stops the timed
	 * onEnter.
	 */
	public void showNameEntry(int level, int score) {
		this.levelValue = level;
		this.scoreValue = score;
		Display.getDisplay(midlet).setCurrent(nameForm);
		timer = 100000;
	}

	/**
	 * levelChosen is reset by start().
	 */
	public boolean isDone() {
		return levelChosen;
	}
}
