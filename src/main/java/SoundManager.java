import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Title music and typewriter ticks through MMAPI. Nothing plays while sound is off. Whatever MMAPI
 * throws, for example on a machine with no audio line, is caught so the game runs on silently.
 */
public class SoundManager {
	/** TypewriterText shows one character per 40 ms, and each character gets one tick. */
	private static final int TICK_PERIOD = 40;

	private static boolean enabled = true;
	private static Player music;
	private static int tickTime;

	/**
	 * Creates the looping title music player over /music.mid. Without it the music stays silent.
	 */
	public static void init(GameMIDlet midlet) {
		try {
			music = Manager.createPlayer(midlet.getClass().getResourceAsStream("/music.mid"),
					"audio/midi");
			// A loop count of -1 repeats the music until it is stopped.
			music.setLoopCount(-1);
			// Realized now, so a later start has less work to do.
			music.realize();
		} catch (Throwable e) {
			music = null;
		}
	}

	public static void setEnabled(boolean on) {
		enabled = on;
		if (!on)
			stopMusic();
	}

	public static void playMusic() {
		try {
			if (enabled && music != null)
				music.start();
		} catch (Throwable e) {
		}
	}

	public static void stopMusic() {
		try {
			if (music != null && music.getState() == Player.STARTED)
				music.stop();
		} catch (Throwable e) {
		}
	}

	/**
	 * Adds dt to the typewriter time and plays one short tone for each full 40 ms of it.
	 */
	public static void playTick(int dt) {
		tickTime += dt;
		// Time is drained even while sound is off, so turning sound on plays no burst of held-back
		// ticks; dt = 100 plays two and keeps 20 ms.
		for (; tickTime >= TICK_PERIOD; tickTime -= TICK_PERIOD) {
			try {
				if (enabled)
					Manager.playTone(84, 10, 60);
			} catch (Throwable e) {
			}
		}
	}
}
