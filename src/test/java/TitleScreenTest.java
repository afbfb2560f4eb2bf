/*
 * Drives the title menu of the running MIDlet through its commands and checks the forms, the level
 * list, the sound and vibration settings, the worker thread and the high score entry. Helpers read
 * SoundManager's player by reflection and round-trip each form with Back, so later commands start
 * from the title again.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The title screen's jobs, each through the running MIDlet. */
public class TitleScreenTest {
	private static boolean musicPlaying() {
		// get takes the Class itself here because music is a static field.
		Player music = (Player) Midlet.get(SoundManager.class, "music");
		return music != null && music.getState() == Player.STARTED;
	}

	private static String formText() {
		return ((StringItem) ((Form) Midlet.current()).get(0)).getText();
	}

	/** Opens a form with the command, checks its title, and comes back with Back. */
	private static String formOf(javax.microedition.lcdui.Command c, String title) {
		MenuScreen menu = Midlet.menu();
		Midlet.command(c);
		Midlet.await(() -> Midlet.current() instanceof Form);
		assertEquals(title, ((Form) Midlet.current()).getTitle());
		String text = formText();
		Midlet.command(GameScreen.backCommand);
		// Waiting for the same MenuScreen instance shows that Back returns to the title rather
		// than building a new one.
		Midlet.await(() -> Midlet.current() == menu);
		return text;
	}

	@Test
	public void startShowsTheSplashThenTheTitleWithLightsAndMusic() {
		String out = Midlet.printed(() -> {
			GameMIDlet midlet = Midlet.fresh();
			assertEquals("Continue", midlet.getString(0));
			// Two extra strings mean two mission texts, so the game has two levels.
			assertEquals(2, GameMIDlet.getExtraStringCount());
		});
		assertTrue(out.contains("light 0 at 100%"));
		// The splash holds the title music back for its four seconds.
		assertFalse(musicPlaying());
		Midlet.await(TitleScreenTest::musicPlaying);
		assertTrue(Midlet.current() instanceof MenuScreen);
	}

	@Test
	public void helpShowsTheHelpTextAndBackReturns() {
		Midlet.fresh();
		assertTrue(formOf(GameScreen.helpCommand, "Help").contains("arrow keys"));
	}

	@Test
	public void highScoresShowOneLinePerEntry() {
		Midlet.fresh();
		String text = formOf(GameScreen.highScoresCommand, "High scores");
		// Each of the ten default rows reads "N. aaa - 0".
		assertTrue(text.startsWith("1. aaa - 0\n2. aaa - 0\n"));
		assertEquals(10, text.split("\n").length);
	}

	@Test
	public void aboutShowsTheAboutText() {
		Midlet.fresh();
		assertTrue(formOf(GameScreen.aboutCommand, "About").contains("Copyright"));
	}

	@Test
	public void soundAndVibrationToggleOnBothScreensAndHoldAfterRestart() {
		Midlet.fresh();
		Midlet.await(TitleScreenTest::musicPlaying);
		// Chosen while sound and vibration are on, these commands turn both off and stop the
		// music.
		Midlet.command(GameScreen.soundOnCommand);
		Midlet.command(GameScreen.vibrateOnCommand);
		assertFalse(musicPlaying());
		assertEquals(false, Midlet.get(SoundManager.class, "enabled"));
		assertEquals(false, Midlet.get(DeviceEffects.class, "vibrationEnabled"));
		// Both the title and the game screen must carry the swapped commands.
		for (GameScreen screen : new GameScreen[] { Midlet.menu(), Midlet.game() }) {
			assertTrue(Midlet.hasCommand(screen, GameScreen.soundOffCommand));
			assertFalse(Midlet.hasCommand(screen, GameScreen.soundOnCommand));
			assertTrue(Midlet.hasCommand(screen, GameScreen.vibrateOffCommand));
		}

		Midlet.restart();
		// resetClasses put every setting back to 1, so these zeros can only come from the record
		// store read on restart.
		assertEquals(0, GameScreen.settings[1]);
		assertEquals(0, GameScreen.settings[2]);
		assertEquals(false, Midlet.get(SoundManager.class, "enabled"));
		assertTrue(Midlet.hasCommand(Midlet.game(), GameScreen.soundOffCommand));

		// soundOffCommand is the one shown while sound is off, and choosing it turns sound back
		// on.
		Midlet.command(GameScreen.soundOffCommand);
		assertEquals(true, Midlet.get(SoundManager.class, "enabled"));
		assertTrue(Midlet.hasCommand(Midlet.menu(), GameScreen.soundOnCommand));
	}

	@Test
	public void newGameStartsAtTheFirstLevelOrOffersTheLevelsReached() {
		Midlet.fresh();
		Midlet.command(GameScreen.newGameCommand);
		Midlet.await(() -> Midlet.current() instanceof GameScreen2);
		assertEquals(0, Midlet.state().level);

		Midlet.fresh();
		Midlet.menu().raiseLevelsReached(2);
		Midlet.command(GameScreen.newGameCommand);
		Midlet.await(() -> Midlet.current() instanceof List);
		List levels = (List) Midlet.current();
		assertEquals("Choose level", levels.getTitle());
		// The list shows the highest level first, so index 0 is the last level reached.
		assertEquals("Level 2", levels.getString(0));
		assertEquals("Level 1", levels.getString(1));
		Midlet.command(GameScreen.backCommand);
		Midlet.await(() -> Midlet.current() == Midlet.menu());
		// Backing out of the list starts no game, so Continue stays off.
		assertFalse(Midlet.game().isContinueEnabled());

		Midlet.command(GameScreen.newGameCommand);
		Midlet.await(() -> Midlet.current() instanceof List);
		levels = (List) Midlet.current();
		levels.setSelectedIndex(0, true);
		Midlet.menu().commandAction(List.SELECT_COMMAND, levels);
		Midlet.await(() -> Midlet.current() instanceof GameScreen2);
		assertEquals(1, Midlet.state().level);
	}

	@Test
	public void exitEndsTheMidlet() {
		GameMIDlet midlet = Midlet.fresh();
		Thread worker = (Thread) Midlet.get(midlet, "gameThread");
		Midlet.command(GameScreen.exitCommand);
		// Exit must end the MIDlet's worker thread and leave a different current MIDlet.
		Midlet.await(() -> !worker.isAlive());
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	/** Threads in GameMIDlet's run loop. */
	private static long workers() {
		// Counts live threads whose stack shows GameMIDlet.run, whatever their names.
		return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace)
				.anyMatch(e -> e.getClassName().equals("GameMIDlet") && e.getMethodName().equals("run")))
				.count();
	}

	@Test
	public void aPauseAndResumeByThePlatformKeepsOneWorker() throws Exception {
		GameMIDlet midlet = Midlet.fresh();
		MIDletAccess platform = MIDletBridge.getMIDletAccess(midlet);
		platform.pauseApp();
		platform.startApp();
		// A pause then start from the platform must not leave a second run loop; the later sleep
		// catches one that starts late.
		Midlet.await(() -> workers() == 1);
		Thread.sleep(200);
		assertEquals(1, workers());
	}

	@Test
	public void aQualifyingScoreAsksForTheNameAndSavesIt() throws Exception {
		Midlet.fresh();
		Midlet.play();
		Midlet.placeHero(2, 11);
		Midlet.press(javax.microedition.lcdui.Canvas.DOWN, 300);
		Midlet.await(() -> Midlet.state().score > 0);
		int score = Midlet.state().score;
		// Setting timeLeft to 1 ends the game on the next tick, with the 100 points of one rescue.
		Midlet.state().timeLeft = 1;
		Midlet.await(() -> Midlet.current() instanceof Form);
		Form nameForm = (Form) Midlet.current();
		assertEquals("New high score", nameForm.getTitle());
		((TextField) nameForm.get(0)).setString("");
		Midlet.command(GameScreen.okCommand);
		Midlet.await(() -> Midlet.current() != nameForm);
		assertTrue(formText().startsWith("1.   - " + score + "\n2. aaa - 0\n"));

		// A new table over HallOfFame rereads what was saved, so the entry outlives the screen
		// that made it.
		HighScoreTable saved = new HighScoreTable("HallOfFame", "aaa", 0, 1, 10, true);
		assertEquals(" ", saved.getName(0, 0));
		assertEquals(score, saved.getScore(0, 0));
	}
}
