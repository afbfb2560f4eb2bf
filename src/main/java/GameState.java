/**
 * Progress of the running game, kept apart from the screen so that a paused game continues where
 * it stopped. Hero coordinates are map pixels in fixed point (GameScreen2.SHIFT fraction bits).
 */
public class GameState {
	/**
	 * Zero based; screens show it plus one.
	 */
	int level;
	int score;
	/**
	 * Milliseconds, counted down only in play.
	 */
	int timeLeft;
	int heroX;
	int heroY;
}
