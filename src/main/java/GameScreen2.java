import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game. Each level opens with an intro, its name typed out and its mission text shown a page
 * at a time, then the hero walks the forest map and rescues every friend before the time runs
 * out. Progress is kept in the GameState.
 */
public class GameScreen2 extends HudScreen {
	/** Fraction bits of the hero's fixed point coordinates. */
	static final int SHIFT = 4;
	/**
	 * Side of a map cell in pixels, used for the map, the collider and the hero's cell lookups
	 * alike.
	 */
	private static final int TILE = 16;
	private static final byte TILE_GROUND = 0;
	private static final byte TILE_FRIEND = 2;
	private static final byte TILE_START = 3;
	/**
	 * Collision flags by tile value: ground, tree, friend, start. A flag with no pass bit blocks
	 * every direction, so only the tree is solid.
	 */
	private static final byte[] TILE_FLAGS = { TileCollider.FLAG_EMPTY, TileCollider.FLAG_FLOOR,
			TileCollider.FLAG_EMPTY, TileCollider.FLAG_EMPTY };
	private static final int HERO_SIZE = 12;
	/** Pixels per second. */
	private static final int HERO_SPEED = 64;
	/**
	 * Milliseconds per level; the bonus of timeLeft / 100 makes a full 60000 worth 600 points.
	 */
	private static final int LEVEL_TIME = 60000;
	private static final int RESCUE_POINTS = 100;

	private GameState state;
	private int chosenLevel;
	private boolean over;
	private boolean intro;
	private boolean menuRequested;
	private boolean firePressed;
	/** One bit per held game action. */
	private int keys;
	private int friendsLeft;
	private Image[] tileImages;
	private TileMap tileMap = new TileMap();
	private TileCollider collider = new TileCollider();
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private TypewriterText levelTitle = new TypewriterText(font);
	private TextPaginator mission;

	public void setGameState(GameState state) {
		this.state = state;
	}

	public void setChosenLevel(int level) {
		chosenLevel = level;
	}

	public int getScore() {
		return state.score;
	}

	/** The number of levels reached. */
	public int getLevelsReached() {
		return state.level + 1;
	}

	public boolean isContinueEnabled() {
		return active && !over;
	}

	/**
	 * True while the game is over, and once for each menu request, so that Continue resumes the
	 * game instead of restarting it.
	 */
	public boolean isDone() {
		// Reading clears menuRequested, so one Enter press reports done once; a game that is over
		// stays done.
		boolean done = over || menuRequested;
		menuRequested = false;
		return done;
	}

	public void onEnter() {
		menuRequested = true;
	}

	/** Begins a new game at the chosen level with score 0. */
	public void start() {
		// Level and score are set here and not in startLevel, because startLevel also runs between
		// levels and must keep the score.
		state.level = chosenLevel;
		state.score = 0;
		over = false;
		keys = 0;
		startLevel();
		super.start();
	}

	private void startLevel() {
		try {
			// Images, viewport and paginator depend only on the screen, so they are made for the
			// first level and reused afterwards.
			if (tileImages == null) {
				tileImages = new Image[4];
				for (int i = 0; i < tileImages.length; i++)
					tileImages[i] = Image.createImage("/tile" + i + ".png");
				// Two cells more than fit each way, so a view scrolled part way into a tile still
				// covers the partly shown cells at both edges.
				tileMap.setViewport(tileImages, getWidth() / TILE + 2, getHeight() / TILE + 2);
				// An 8 px margin on each side, and three lines to a page.
				mission = new TextPaginator(font, getWidth() - 16, font.getHeight() * 3);
			}
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/levels"));
			tileMap.readLayer(in, state.level);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		byte[] tiles = tileMap.getTileIndices();
		int mapWidth = tileMap.getMapWidth();
		friendsLeft = 0;
		// Counts the friends and turns the start tile into walkable ground; with several start
		// tiles the last one wins.
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] == TILE_FRIEND)
				friendsLeft++;
			if (tiles[i] == TILE_START) {
				tiles[i] = TILE_GROUND;
				// Centres the 12 px hero in its cell: column 8 gives 8 * 16 + 2 = 130 px, or 2080
				// in fixed point.
				state.heroX = ((i % mapWidth) * TILE + (TILE - HERO_SIZE) / 2) << SHIFT;
				state.heroY = ((i / mapWidth) * TILE + (TILE - HERO_SIZE) / 2) << SHIFT;
			}
		}
		collider.setMap(tiles, mapWidth, tileMap.getMapHeight(), TILE, TILE, TILE_FLAGS);
		collider.setShift(SHIFT);
		state.timeLeft = LEVEL_TIME;
		levelTitle.setText(midlet.getString(9) + " " + (state.level + 1));
		mission.paginate(GameMIDlet.getExtraString(state.level));
		// Cleared so that a FIRE pressed during the last level does not skip a step of the new
		// intro.
		firePressed = false;
		intro = true;
	}

	public void onTick(int dt, int elapsedTime) {
		if (intro) {
			levelTitle.advance(dt);
			// FIRE finishes the reveal first, then turns the pages, and the last page starts play.
			if (firePressed) {
				firePressed = false;
				if (!levelTitle.isFinished())
					levelTitle.finishReveal();
				else if (!mission.advancePage())
					intro = false;
			}
		} else if (!over) {
			// The clock runs only in play, never in the intro or after the game is over.
			state.timeLeft -= dt;
			if (state.timeLeft <= 0) {
				state.timeLeft = 0;
				over = true;
			} else {
				// No move on the tick the time runs out.
				move(dt);
			}
		}
		// Idles 10 ms per tick, as the title screen does.
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
	}

	private void move(int dt) {
		// The shift comes before the division so the fraction bits survive: dt = 20 gives (64 * 20
		// << 4) / 1000 = 20, or 1.25 px.
		int step = (HERO_SPEED * dt << SHIFT) / 1000;
		int dx = 0;
		int dy = 0;
		// Opposite keys cancel, and a diagonal moves a full step on both axes.
		if ((keys & (1 << LEFT)) != 0)
			dx -= step;
		if ((keys & (1 << RIGHT)) != 0)
			dx += step;
		if ((keys & (1 << UP)) != 0)
			dy -= step;
		if ((keys & (1 << DOWN)) != 0)
			dy += step;
		collider.sweep(state.heroX, state.heroY, HERO_SIZE << SHIFT, HERO_SIZE << SHIFT, dx, dy);
		state.heroX += collider.getResultDx();
		state.heroY += collider.getResultDy();

		// A friend in any cell that the hero covers is rescued, one per tick.
		byte[] tiles = tileMap.getTileIndices();
		// The - 1 keeps a box that ends on a cell border out of the next cell: x = 130 covers
		// 130..141, column 8 only.
		int left = (state.heroX >> SHIFT) / TILE;
		int top = (state.heroY >> SHIFT) / TILE;
		int right = ((state.heroX >> SHIFT) + HERO_SIZE - 1) / TILE;
		int bottom = ((state.heroY >> SHIFT) + HERO_SIZE - 1) / TILE;
		for (int y = top; y <= bottom; y++) {
			for (int x = left; x <= right; x++) {
				if (tiles[x + y * tileMap.getMapWidth()] == TILE_FRIEND) {
					rescue(x, y);
					// Stops here because the rescue may start the next level, which replaces the
					// map and the hero's position.
					return;
				}
			}
		}
	}

	private void rescue(int x, int y) {
		tileMap.setTile(x, y, TILE_GROUND);
		state.score += RESCUE_POINTS;
		DeviceEffects.vibrate(100, 200);
		friendsLeft--;
		if (friendsLeft == 0) {
			// The bonus is 10 points per second left.
			state.score += state.timeLeft / 100;
			// Each level has one extra string for its mission, so that count is also the number of
			// levels.
			if (state.level + 1 < GameMIDlet.getExtraStringCount()) {
				state.level++;
				startLevel();
			} else {
				over = true;
			}
		}
	}

	public void onKeyDown(int keyCode, int gameAction) {
		if (gameAction == FIRE)
			firePressed = true;
		// Keys with no game action set bit 0, which move never reads.
		keys |= 1 << gameAction;
	}

	public void onKeyUp(int keyCode, int gameAction) {
		keys &= ~(1 << gameAction);
	}

	public void drawContent(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		int top = font.getHeight();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, width, height);
		if (intro) {
			levelTitle.drawText(g, 8, 8 + top);
			mission.drawPage(g, 8, 16 + top);
			return;
		}
		g.setFont(font);
		g.setColor(255, 255, 255);
		g.drawString(midlet.getString(16) + state.score + "  " + midlet.getString(17)
				+ (state.timeLeft + 999) / 1000, 2, 0, Graphics.LEFT | Graphics.TOP);

		// The view follows the hero and stops at the map's edges.
		int viewHeight = height - top;
		// Centres the view on the hero; on a 256 px map and a 176 px screen, scrollX stays within
		// 0..80.
		int scrollX = clamp((state.heroX >> SHIFT) + HERO_SIZE / 2 - width / 2,
				tileMap.getMapWidth() * TILE - width);
		int scrollY = clamp((state.heroY >> SHIFT) + HERO_SIZE / 2 - viewHeight / 2,
				tileMap.getMapHeight() * TILE - viewHeight);
		// Clipped so the map cannot draw over the HUD row, then reset to the whole screen.
		g.setClip(0, top, width, viewHeight);
		tileMap.drawScrolled(g, 0, top, width, viewHeight, scrollX, scrollY);
		g.setColor(255, 255, 255);
		g.fillRect((state.heroX >> SHIFT) - scrollX, top + (state.heroY >> SHIFT) - scrollY,
				HERO_SIZE, HERO_SIZE);
		g.setClip(0, 0, width, height);
	}

	/**
	 * The max is applied first, so a map smaller than the view gives 0.
	 */
	private static int clamp(int value, int max) {
		if (value > max)
			value = max;
		return value < 0 ? 0 : value;
	}
}
