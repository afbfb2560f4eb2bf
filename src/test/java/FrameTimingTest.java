/*
 * Records the dt that each game loop pass hands to onTick, to compare a restart's first frame with
 * the first start's.
 */
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The frame times that GameScreen hands to onTick. */
public class FrameTimingTest {
	@Test
	public void aRestartBeginsFromTheSameAverages() throws Exception {
		final List<Integer> frameTimes = new ArrayList<Integer>();
		GameScreen screen = new GameScreen() {
			public void onTick(int dt, int elapsedTime) {
				frameTimes.add(dt);
			}
		};
		screen.setMidlet(Midlet.fresh());
		screen.start();
		for (int i = 0; i < 4; i++) {
			screen.gameLoop();
			Thread.sleep(50);
		}
		// Earlier 50 ms frames must not carry over: this first dt matches the very first within 2
		// ms.
		screen.start();
		screen.gameLoop();
		assertEquals(frameTimes.get(0), frameTimes.get(4), 2.0);
	}
}
