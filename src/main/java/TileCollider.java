/**
 * Sweeps a box against a wrapping tile map in fixed point with shift fraction bits and clips the
 * move. x is resolved first, and y is then tested at the clipped x.
 */
public class TileCollider {
	private int resultDx;
	private int resultDy;
	private byte[] tileMap;
	private int mapCols;
	private int mapRows;
	private int tileWidth;
	private int tileHeight;
	private byte[] tileFlags;

	public static final byte FLAG_EMPTY = 0;
	public static final byte FLAG_FLOOR = 1 << 0;
	public static final byte FLAG_WALL_X_POS = 1 << 1;
	public static final byte FLAG_WALL_X_NEG = 1 << 2;
	public static final byte FLAG_WALL_Y_POS = 1 << 3;
	public static final byte FLAG_WALL_Y_NEG = 1 << 4;

	private int shift = 0;
	private int mask = -1;

	private boolean hitX = false;
	private boolean hitY = false;

	public void clearTileMap() {
		this.tileMap = null;
	}

	public void setMap(byte[] tileMap, int mapCols, int mapRows, int tileWidth,
					   int tileHeight, byte[] tileFlags) {
		this.tileMap = tileMap;
		this.mapCols = mapCols;
		this.mapRows = mapRows;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.tileFlags = tileFlags;
	}

	public int getResultDx() {
		return this.resultDx;
	}

	public int getResultDy() {
		return this.resultDy;
	}

	/**
	 * mask has the low shift bits cleared, so it removes the fraction.
	 */
	public void setShift(int shift) {
		this.shift = shift;
		this.mask = -1 << shift;
	}

	public boolean isHitY() {
		return hitY;
	}

	public boolean isHitX() {
		return hitX;
	}

	public byte[] getTileFlags() {
		return tileFlags;
	}

	public boolean sweep(int x, int y, int w, int h, int dx, int dy) {
		return sweep(x, y, w, h, dx, dy, tileFlags);
	}

	public boolean sweep(int x, int y, int w, int h, int dx, int dy,
						 byte[] tileFlags) {
		// the sprite size minus one unit, in fixed point
		int tileOffX = w - (1 << shift);
		// Offsets to the far edges. The minus one unit keeps them inside the box.
		int tileOffY = h - (1 << shift);

		// set by default to the dx,dy values we got
		resultDx = dx;
		resultDy = dy;

		// default to no hit
		hitX = false;
		hitY = false;

		// tile map size in fixed point
		int tileMapWidth = mapCols * this.tileWidth << this.shift;
		// For example, 20 columns of 8 pixels with shift 4 gives 2560.
		int tileMapHeight = mapRows * this.tileHeight << this.shift;

		// make sure coordinates are positive and within the tile map
		// due to the wrap around nature of the tile map
		if (x < 0) {
			// x = -10 with width 2560 maps to 2550.
			x = x % tileMapWidth + tileMapWidth;
		}
		// Also brings -2560 to 0, which the line above leaves at 2560.
		if (x >= tileMapWidth) {
			x = x % tileMapWidth;
		}
		if (y < 0) {
			y = y % tileMapHeight + tileMapHeight;
		}
		if (y >= tileMapHeight) {
			y = y % tileMapHeight;
		}

		// check if we have horizontal movement
		if (dx != 0) {
			int leadingEdge = x;
			int toX = x + dx;

			// moving right tests the right edge of the sprite
			if (dx > 0) {
				leadingEdge += tileOffX;
				toX += tileOffX;
			}

			// Dividing before shifting gives the column. Only the column the leading edge lands in
			// is tested. Adding the map width first makes a move left past x zero land in column
			// -1, and the index wraps -1 and mapCols round the map.
			int fromCol = leadingEdge / tileWidth >> shift;
			int toCol = ((toX + tileMapWidth) / tileWidth >> shift) - mapCols;

			// only test when the leading edge enters another column
			if (fromCol != toCol) {
				int row = y / tileHeight >> shift;
				int lastRow = (y + tileOffY) / tileHeight >> shift;
				int index = (toCol + mapCols) % mapCols + row * mapCols;
				for (; row <= lastRow; row++) {
					// grab the appropriate tile to test against
					byte curTile = tileFlags[tileMap[index] & 0xff];
					if (curTile != FLAG_EMPTY) {
						// A non-empty tile blocks a direction unless its flag for that direction
						// is set.
						if (dx > 0 && (curTile & FLAG_WALL_X_POS) == FLAG_EMPTY) {
							// Places the right edge one pixel before column toCol, in whole
							// pixels. With tile width 8, toCol 5, width 8 px and x 30 px: 40 - 7 -
							// 30 - 1 = 2 px.
							resultDx = (toCol * tileWidth - (tileOffX >> shift) - (x >> shift) - 1) << shift;
							hitX = true;
							break;
						}
						if (dx < 0 && (curTile & FLAG_WALL_X_NEG) == FLAG_EMPTY) {
							// Java's signed remainder moves back to the column start. With shift
							// 4, tile width 8 and x = 600: -600 % 128 = -88, landing on 512.
							resultDx = -x % (tileWidth << shift);
							hitX = true;
							break;
						}
					}
					// next row, wrapping around the bottom of the map
					if (index + mapCols < tileMap.length) {
						index += mapCols;
					} else {
						index = (index + mapCols) % tileMap.length;
					}
				}
			}
		}

		// check if we have vertical movement
		if (dy != 0) {
			int leadingEdge = y;
			int toY = y + dy;

			// moving down tests the bottom edge of the sprite
			if (dy > 0) {
				leadingEdge += tileOffY;
				toY += tileOffY;
			}

			int fromRow = leadingEdge / tileHeight >> shift;
			int toRow = ((toY + tileMapHeight) / tileHeight >> shift) - mapRows;

			// only test when the leading edge enters another row
			if (fromRow != toRow) {
				// The box's x after the horizontal move, brought back onto the map.
				int boxX = (x + resultDx + tileMapWidth) % tileMapWidth;
				int col = boxX / tileWidth >> shift;
				int lastCol = (boxX + tileOffX) / tileWidth >> shift;
				// Out-of-range rows wrap through the index modulo below. Counting from one map
				// further down keeps row -1 from giving a negative index.
				int index = col + (toRow + mapRows) * mapCols;
				int colInRow = col;
				for (; col <= lastCol; col++) {
					if (index >= tileMap.length) {
						index %= tileMap.length;
					}
					// grab the appropriate tile to test against
					byte curTile = tileFlags[tileMap[index] & 0xff];
					if (curTile != FLAG_EMPTY) {
						if (dy > 0 && (curTile & FLAG_WALL_Y_POS) == FLAG_EMPTY) {
							resultDy = (toRow * tileHeight - (tileOffY >> shift) - (y >> shift) - 1) << shift;
							hitY = true;
							break;
						}
						if (dy < 0 && (curTile & FLAG_WALL_Y_NEG) == FLAG_EMPTY) {
							resultDy = -y % (tileHeight << shift);
							hitY = true;
							break;
						}
					}
					// next column, wrapping around the right side of the map
					colInRow++;
					index++;
					if (colInRow == mapCols) {
						colInRow = 0;
						index -= mapCols;
					}
				}
			}
		}

		return (hitX || hitY);
	}
}
