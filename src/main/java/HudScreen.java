/**
 * A game screen with one reached level, plain numeric formatting and no-op level setters; hiding
 * it while it is running calls onEnter.
 */
public class HudScreen extends GameScreen {
	public void setStartLevel(int level) {
	}

	public String formatValue(int value) {
		return "" + value;
	}

	public int getLevelsReached() {
		return 1;
	}

	public void setChosenLevel(int level) {
	}

	public void hideNotify() {
		boolean running = active && !isPaused();
		super.hideNotify();
		if (running)
			onEnter();
	}
}
