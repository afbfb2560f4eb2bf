import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** A 4 x 4 map of 16 x 16 tiles drawn through a 2 x 2 tile window, over the emulator's images. */
public class TileMapTest {
	private static Image tile(int rgb) {
		Image image = Image.createImage(16, 16);
		Graphics g = image.getGraphics();
		g.setColor(rgb);
		g.fillRect(0, 0, 16, 16);
		return image;
	}

	/** Loads the map, draws the window at the map's origin and returns its top-left pixel. */
	private static int firstPixel(TileMap map, Image[] tiles, int[] packed, int bits) {
		// 4 bits or 8 bits per cell, a 4 x 4 map and a 2 x 2 tile window.
		map.setMapAndViewport(tiles, packed, bits, 4, 4, 2, 2);
		Image screen = Image.createImage(32, 32);
		map.drawScrolled(screen.getGraphics(), 0, 0, 32, 32, 0, 0);
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		// getRGB returns ARGB; the alpha byte is masked off.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void aWrappingMapIsDrawnWholeAfterItsLoad() {
		Midlet.fresh();
		TileMap map = new TileMap();
		map.setClampX(false);
		map.setClampY(false);
		// Tile 1 in every cell, eight cells to an int.
		int[] packed = { 0x11111111, 0x11111111 };
		assertEquals(0x00ff00, firstPixel(map, new Image[] { tile(0), tile(0x00ff00) }, packed, 4));
	}

	@Test
	public void anEightBitMapDrawsTilesPast127() {
		Midlet.fresh();
		// 201 images, so that index 200 exists.
		Image[] tiles = new Image[201];
		Arrays.fill(tiles, tile(0));
		tiles[200] = tile(0xff0000);
		// Tile 200 in every cell, four cells to an int.
		int[] packed = new int[4];
		// Four ints of four 8-bit cells fill the 16 cells; 200 only works if a cell is read as
		// unsigned.
		Arrays.fill(packed, 0xc8c8c8c8);
		assertEquals(0xff0000, firstPixel(new TileMap(), tiles, packed, 8));
	}
}
