/*
 * Plays GameScreen2 through the running MIDlet: the Midlet helper sends key presses to the canvas
 * and reads GameState and private fields by reflection, and each check polls until the game thread
 * has acted. Every test begins with fresh, so no level or score carries over.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The game screen's jobs, each through the running MIDlet. */
public class GameScreenTest {
	/**
	 * Reads the live tile grid, row by row, so a rescued friend's cell shows as ground, 0.
	 */
	private static byte tile(int x, int y) {
		TileMap map = (TileMap) Midlet.get(Midlet.game(), "tileMap");
		return map.getTileIndices()[x + y * map.getMapWidth()];
	}

	/** Steps down from the cell above a friend onto it. */
	private static void rescueBelow(int x, int y) throws InterruptedException {
		int score = Midlet.state().score;
		Midlet.placeHero(x, y);
		// At HERO_SPEED 64 px/s a 20 ms tick moves (64 * 20 << 4) / 1000 = 20 units, 1.25 px; from
		// y = 11 * 16 + 2 = 178 the hero's bottom edge at 189 needs 3 px to reach row 12, so 300
		// ms is ample.
		Midlet.press(Canvas.DOWN, 300);
		// Rescue runs on the game thread, so the score read before placing the hero is the signal
		// to wait for.
		Midlet.await(() -> Midlet.state().score > score);
	}

	@Test
	public void newGameTypesTheIntroAndFirePagesThroughIt() throws Exception {
		Midlet.fresh();
		Midlet.command(GameScreen.newGameCommand);
		Midlet.await(() -> Midlet.current() instanceof GameScreen2);
		GameScreen2 game = Midlet.game();
		TypewriterText title = (TypewriterText) Midlet.get(game, "levelTitle");
		assertEquals("Level 1", Midlet.get(title, "text"));
		Midlet.await(title::isFinished);

		// The mission text takes two pages: the first FIRE turns one, the second starts play.
		Midlet.press(Canvas.FIRE, 0);
		// press has already waited for a tick to consume FIRE, so the flag can be read at once.
		assertEquals(true, Midlet.get(game, "intro"));
		Thread.sleep(200);
		// During the intro onTick never touches timeLeft, so it stays at LEVEL_TIME.
		assertEquals(60000, Midlet.state().timeLeft);
		Midlet.press(Canvas.FIRE, 0);
		assertEquals(false, Midlet.get(game, "intro"));
		Midlet.await(() -> Midlet.state().timeLeft < 60000);
	}

	@Test(timeout = 10000)
	public void aMissionWordWiderThanTheLineGetsALineOfItsOwn() {
		Midlet.fresh();
		Font font = Font.getDefaultFont();
		TextPaginator mission = new TextPaginator(font, font.stringWidth("one"), font.getHeight());
		// The array is fetched before paginate runs, so these asserts hold only if paginate
		// refills that same array.
		String[] lines = (String[]) Midlet.get(mission, "lines");
		// On the second line, and as a text's only word.
		mission.paginate("one three");
		assertEquals("three", lines[1]);
		mission.paginate("three");
		assertEquals("three", lines[0]);
		assertEquals(null, lines[1]);
	}

	@Test
	public void theHeroWalksOnGroundStopsAtTreesAndTheViewFollows() throws Exception {
		Midlet.fresh();
		GameScreen2 game = Midlet.play();
		int startX = Midlet.state().heroX;
		Midlet.press(Canvas.RIGHT, 300);
		assertTrue(Midlet.state().heroX > startX);
		// Row 0 is trees: from 2 px below them the hero stops flush against them.
		Midlet.press(Canvas.UP, 300);
		assertEquals(16 << GameScreen2.SHIFT, Midlet.state().heroY);

		TileMap map = (TileMap) Midlet.get(game, "tileMap");
		assertEquals(0, Midlet.get(map, "viewX"));
		Midlet.placeHero(13, 13);
		// drawContent recentres the view on the hero, clamped to the map, and the await holds
		// until a frame has drawn the view at 5, 5.
		Midlet.await(() -> (Integer) Midlet.get(map, "viewX") == 5);
		assertEquals(5, Midlet.get(map, "viewY"));
	}

	@Test
	public void steppingOntoAFriendRescuesIt() throws Exception {
		Midlet.fresh();
		Midlet.play();
		String out = Midlet.printed(() -> {
			try {
				rescueBelow(2, 11);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		// The expected output matches the DeviceEffects.vibrate(100, 200) call in rescue.
		assertEquals(0, tile(2, 12));
		assertEquals(100, Midlet.state().score);
		assertTrue(out.contains("vibra at 100% for 200 ms"));
	}

	@Test
	public void aFinishedLevelLeadsToTheNextAndTheLevelList() throws Exception {
		Midlet.fresh();
		GameScreen2 game = Midlet.play();
		rescueBelow(2, 11);
		rescueBelow(13, 11);
		// The second friend empties level 1, so rescue adds the time bonus and startLevel loads
		// level index 1 with its intro.
		assertEquals(1, Midlet.state().level);
		assertEquals(true, Midlet.get(game, "intro"));
		// 200 for the friends and 10 for each second left of the 60.
		assertTrue(Midlet.state().score > 200 + 500);

		game.hideNotify();
		Midlet.await(() -> Midlet.current() instanceof MenuScreen);
		Midlet.command(GameScreen.newGameCommand);
		Midlet.await(() -> Midlet.current() instanceof List);
		assertEquals(2, ((List) Midlet.current()).size());
	}

	@Test
	public void runningOutOfTimeEndsTheGame() throws Exception {
		Midlet.fresh();
		GameScreen2 game = Midlet.play();
		// One millisecond left: the next tick drops timeLeft to 0 or below, sets over, and the
		// title returns without Continue.
		Midlet.state().timeLeft = 1;
		Midlet.await(() -> Midlet.current() instanceof MenuScreen);
		assertFalse(game.isContinueEnabled());
		assertFalse(Midlet.hasCommand(Midlet.menu(), GameScreen.continueCommand));
		Thread.sleep(200);
		assertTrue(Midlet.current() instanceof MenuScreen);
	}

	@Test
	public void finishingTheLastLevelEndsTheGameWithTheNameForm() throws Exception {
		Midlet.fresh();
		Midlet.menu().raiseLevelsReached(2);
		Midlet.command(GameScreen.newGameCommand);
		Midlet.await(() -> Midlet.current() instanceof List);
		Midlet.menu().commandAction(List.SELECT_COMMAND, Midlet.current());
		Midlet.await(() -> Midlet.current() instanceof GameScreen2);
		// Level 2 starts the hero in the middle of the map.
		assertEquals((8 * 16 + 2) << GameScreen2.SHIFT, Midlet.state().heroX);
		GameScreen2 game = Midlet.skipIntro();
		// Each call steps down onto the friend one row lower; after the third, level + 1 equals
		// getExtraStringCount's 2, so rescue sets over instead of loading another level, and the
		// name form follows.
		rescueBelow(14, 0);
		rescueBelow(2, 9);
		rescueBelow(13, 12);
		Midlet.await(() -> Midlet.current() instanceof Form);
		assertFalse(game.isContinueEnabled());
	}

	@Test
	public void theMenuSoftKeyPausesTheGameAndContinueResumesIt() throws Exception {
		Midlet.fresh();
		GameScreen2 game = Midlet.play();
		rescueBelow(2, 11);
		// Cell (5, 6) puts heroX at (5 * 16 + 2) << 4 = 1312; no key is held, so the hero must
		// still be there after resuming.
		Midlet.placeHero(5, 6);
		// Opening the soft key menu hides the running game, and the title screen takes over.
		game.hideNotify();
		Midlet.await(() -> Midlet.current() instanceof MenuScreen);
		assertTrue(Midlet.hasCommand(Midlet.menu(), GameScreen.continueCommand));
		int timeLeft = Midlet.state().timeLeft;
		Thread.sleep(200);
		assertEquals(timeLeft, Midlet.state().timeLeft);

		Midlet.command(GameScreen.continueCommand);
		Midlet.await(() -> Midlet.current() == game);
		Thread.sleep(200);
		assertEquals(0, Midlet.state().level);
		assertEquals(100, Midlet.state().score);
		assertEquals((5 * 16 + 2) << GameScreen2.SHIFT, Midlet.state().heroX);
		assertEquals(false, Midlet.get(game, "intro"));
		// Level, score, position and intro flag survive the pause, and only timeLeft moves once
		// play resumes.
		assertTrue(Midlet.state().timeLeft < timeLeft);
	}
}
