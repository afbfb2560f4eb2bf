import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Word-wraps text into at most 50 lines and shows linesPerPage of them at a time.
 */
public class TextPaginator {
	private int width;
	private int height;
	private Font font;
	private int lineCount = 0;
	private String[] lines = new String[50];
	private int firstLine = 0;
	private int linesPerPage = 2;

	public TextPaginator(Font font, int width, int height) {
		this.font = font;
		this.width = width;
		this.height = height;
		// For example, height 40 with a 13-pixel font gives 3 lines.
		this.linesPerPage = this.height / this.font.getHeight();
	}

	/**
	 * Moves by a whole page, and only when at least one line follows.
	 */
	public boolean advancePage() {
		if (firstLine + linesPerPage < lineCount) {
			firstLine += linesPerPage;
			return true;
		}
		return false;
	}

	/**
	 * Greedy wrap at spaces. bestLen is the end of the longest prefix of the line that still fits,
	 * or -1 when none does. The next line starts after that space.
	 */
	public void paginate(String text) {
		lineCount = 0;
		firstLine = 0;
		int bestLen = -1;
		for (int start = 0, pos = 0; start < text.length(); ) {
			int idx = text.indexOf(' ', pos);
			if (idx == -1)
				idx = text.length();
			String sub = text.substring(start, idx);
			int len = font.stringWidth(sub);
			if (len > width || idx == text.length()) {
				// A first word wider than the line gets a line of its own.
				if (bestLen == -1)
					bestLen = idx;
				if (idx == text.length() && len <= width)
					bestLen = text.length();
				sub = text.substring(start, bestLen);
				lines[lineCount] = sub;
				lineCount++;
				start = bestLen + 1;
				pos = start;
				bestLen = -1;
				continue;
			}
			bestLen = idx;
			pos = idx + 1;
		}
		// Drops lines left over from a longer earlier text.
		for (int i = lineCount; i < lines.length; i++)
			lines[i] = null;
	}

	public void drawPage(Graphics g, int x, int y) {
		int ofs = y;
		g.setFont(font);
		// A down arrow when more lines follow. Otherwise the arrow's 5x5 spot is filled white.
		if (firstLine + linesPerPage < lineCount)
			drawScrollArrow(g, x + width - 5, ofs + height + 1, true);
		else {
			g.setColor(WHITE_R, WHITE_G, WHITE_B);
			g.fillRect(x + width - 5, ofs + height + 1, 5, 5);
		}
		g.setColor(WHITE_R, WHITE_G, WHITE_B);
		for (int i = firstLine; i < lineCount && i - firstLine < linesPerPage; i++) {
			g.drawString(lines[i], x, ofs, Graphics.LEFT | Graphics.TOP);
			ofs += font.getHeight();
		}
	}

	private static final int WHITE_R = 255;
	private static final int WHITE_G = 255;
	private static final int WHITE_B = 255;
	private static final int GRAY_R = 64;
	private static final int GRAY_G = 64;
	private static final int GRAY_B = 64;

	/**
	 * Rows of 5, 3 and 1 pixels make a downward triangle. Gray when visible is false.
	 */
	public static void drawScrollArrow(Graphics g, int x, int y, boolean visible) {
		if (visible)
			g.setColor(WHITE_R, WHITE_G, WHITE_B);
		else
			g.setColor(GRAY_R, GRAY_G, GRAY_B);
		g.fillRect(x + 2, y + 2, 1, 1);
		g.fillRect(x + 1, y + 1, 3, 1);
		g.fillRect(x + 0, y + 0, 5, 1);
	}
}
