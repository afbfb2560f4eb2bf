import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the real GameMIDlet in MicroEmulator's Headless host, with an in-memory record store, in
 * the tests' own class loader, and acts on it as the device does.
 */
class Midlet {
	/** A new install: the MIDlet's classes as if just loaded, and an empty record store. */
	static GameMIDlet fresh() {
		exit();
		resetClasses();
		// A static field keeps its value from one run to the next in the same loader, so it is
		// reset by hand.
		GameScreen.continueEnabled = false;
		// The system loader lets the tests see the same classes and static fields as the MIDlet.
		Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
		return started();
	}

	/** The MIDlet exits and starts again over the same record store. */
	static GameMIDlet restart() {
		exit();
		resetClasses();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return started();
	}

	/** What a new class loader would give: the shared commands unmade, the default settings. */
	private static void resetClasses() {
		GameScreen.newGameCommand = null;
		// The default settings, as a fresh load would give.
		GameScreen.settings = new byte[] { 1, 1, 1 };
	}

	private static GameMIDlet started() {
		await(() -> current() instanceof MenuScreen);
		return midlet();
	}

	static void exit() {
		if (MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet) {
			// Waits until the bridge holds no GameMIDlet, so the next start does not overlap the
			// old one.
			command(GameScreen.exitCommand);
			await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
		}
	}

	static GameMIDlet midlet() {
		return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	static Displayable current() {
		return Display.getDisplay(midlet()).getCurrent();
	}

	static MenuScreen menu() {
		return (MenuScreen) get(midlet(), "menuScreen");
	}

	static GameScreen2 game() {
		return (GameScreen2) get(midlet(), "gameScreen");
	}

	static GameState state() {
		return (GameState) get(game(), "state");
	}

	/** Chooses a command on the screen shown, as the device does. */
	static void command(Command c) {
		// Every command is handed to the menu screen's commandAction along with the screen shown.
		menu().commandAction(c, current());
	}

	static boolean hasCommand(Displayable d, Command c) {
		try {
			// The public MIDP API cannot list a screen's commands, so the emulator's getCommands
			// is called by reflection.
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			return ((Vector<?>) m.invoke(d)).contains(c);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses and releases a game action key on the game screen. */
	static void press(int gameAction, long holdMillis) throws InterruptedException {
		GameScreen2 game = game();
		int key = game.getKeyCode(gameAction);
		game.keyPressed(key);
		Thread.sleep(holdMillis);
		game.keyReleased(key);
		// Waits until a tick has taken FIRE; a second press before then would be lost in the same
		// boolean.
		if (gameAction == Canvas.FIRE)
			await(() -> !(Boolean) get(game, "firePressed"));
	}

	/** New game from the title at level 1, through the intro, until play begins. */
	static GameScreen2 play() throws InterruptedException {
		command(GameScreen.newGameCommand);
		await(() -> current() instanceof GameScreen2);
		return skipIntro();
	}

	/** Waits for the level's name to be typed out, then presses FIRE until play begins. */
	static GameScreen2 skipIntro() throws InterruptedException {
		GameScreen2 game = game();
		await(() -> ((TypewriterText) get(game, "levelTitle")).isFinished());
		// Levels have different numbers of mission pages.
		while ((Boolean) get(game, "intro"))
			press(Canvas.FIRE, 0);
		return game;
	}

	/** Puts the hero in the middle of map cell (x, y). */
	static void placeHero(int x, int y) {
		// The same 2 px offset the game uses for the start cell, (16 - 12) / 2.
		state().heroX = (x * 16 + 2) << GameScreen2.SHIFT;
		state().heroY = (y * 16 + 2) << GameScreen2.SHIFT;
	}

	static void await(BooleanSupplier condition) {
		// Fails after 10 seconds instead of hanging the test.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the action and returns what it printed on System.out. */
	static String printed(Runnable action) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush puts each line in the buffer as it is printed.
		System.setOut(new PrintStream(out, true));
		try {
			action.run();
		} finally {
			// Restored even when the action throws.
			System.setOut(old);
		}
		return out.toString();
	}

	/** A private field of an object, or of a class when target is a Class. */
	static Object get(Object target, String name) {
		try {
			Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			// For a static field the target is ignored, so a Class works there.
			return f.get(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
