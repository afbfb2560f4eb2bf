import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Reveals a string one character at a time, followed by a blinking block cursor.
 */
public class TypewriterText {
	private String text;
	private int revealTime;
	private boolean finished;
	private Font font;

	public TypewriterText(Font font) {
		this.font = font;
	}
	public void setText(String text) {
		this.finished = false;
		this.revealTime = 0;
		this.text = text;
	}
	public void finishReveal() {
		// 10000 / 40 = 250, so only the first 250 characters appear at once.
		revealTime = 10000;
	}
	public boolean isFinished() {
		return finished;
	}
	/**
	 * revealTime counts milliseconds. Ticks play until drawText has marked the text finished.
	 */
	public void advance(int dt) {
		revealTime += dt;
		if (!finished)
			SoundManager.playTick(dt);
	}

	public void drawText(Graphics g, int x, int y) {
		final int CHAR_DELAY = 40;
		final int CURSOR_BLINK_PERIOD = 200;
		final int CURSOR_ON_TIME = 150;
		// One character per 40 ms: revealTime 200 shows 5. finished is set only here, so
		// isFinished() lags by one draw.
		int maxChars = revealTime / CHAR_DELAY;
		if (maxChars >= text.length()) {
			finished = true;
			maxChars = text.length();
		}
		String out = text;
		if (maxChars < text.length())
			out = text.substring(0, maxChars);
		int w = font.stringWidth(out);
		int h = font.getHeight();
		g.setColor(0, 0, 0);
		g.fillRect(x, y - h, w, h);
		g.setFont(font);
		g.setColor(255, 255, 255);
		g.drawString(out, x, y, Graphics.LEFT | Graphics.BASELINE);
		// The cursor is visible for 150 ms of every 200 ms.
		if (revealTime % CURSOR_BLINK_PERIOD < CURSOR_ON_TIME) {
			g.fillRect(x + w, y - h, font.stringWidth("A"), h);
		}
	}
}
