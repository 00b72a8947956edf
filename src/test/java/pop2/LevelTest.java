package pop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Play, driven frame by frame through GameScreen's update and paint as its run loop calls them.
 */
public class LevelTest {
	static GameScreen screen;
	static Graphics g;

	@BeforeClass
	public static void device() {
		Headless.main(new String[] { "--resizableDevice", "128", "128" });
		screen = new GameScreen(null);
		screen.init();
		g = Image.createImage(128, 128).getGraphics();
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			GameScreen.frameTime = GameScreen.currentTime;
			GameScreen.currentTime += 80;
			screen.update();
			screen.paint(g);
		}
	}

	static void press(int key, int n) {
		screen.keyPressed(key);
		frames(n);
		screen.keyReleased(key);
		frames(1);
	}

	static void play(int level) {
		GameScreen.currentLevel = level;
		GameScreen.state = GameScreen.STATE_LEVEL_LOAD;
		frames(1);
		assertEquals(GameScreen.STATE_PLAY, GameScreen.state);
	}

	// The prince is put down standing in tile x, y.
	static void place(int x, int y) {
		Level.x = x * 8;
		Level.y = y * 8 - 8;
	}

	@Before
	public void fresh() {
		GameScreen.hintsOn = 1;
		GameScreen.soundOn = 1;
		GameScreen.clearRecords();
	}

	@Test
	public void playLoadsEveryLevelScrollsAndPagesAHint() {
		for (int level = 5; level >= 0; level--) {
			play(level);
			assertTrue(GameScreen.mapWidth * GameScreen.tileWidth > 128);
			assertTrue(GameScreen.mapHeight * GameScreen.tileHeight > 96);
		}

		// Walking right reaches the first hint point, which opens its hint and stops play.
		int x = Level.x;
		press(54, 20);
		assertEquals(0, GameScreen.activeHint);
		assertTrue(Level.x > x);
		x = Level.x;
		frames(14);
		press(53, 1);
		press(53, 1);
		assertEquals(-1, GameScreen.activeHint);

		// A double tap runs, and the camera follows him.
		place(8, 10);
		press(54, 1);
		screen.keyPressed(54);
		frames(1);
		x = Level.x;
		frames(4);
		screen.keyReleased(54);
		assertEquals(x + 16, Level.x);
		assertTrue(Level.cameraX > 0);

		// A level that fails to load goes back to the menu.
		File data = new File(GameScreen.class.getResource("/o.bin").getPath());
		File hidden = new File(data.getPath() + ".hidden");
		data.renameTo(hidden);
		try {
			GameScreen.state = GameScreen.STATE_LEVEL_LOAD;
			frames(1);
		} finally {
			hidden.renameTo(data);
		}
		assertEquals(GameScreen.STATE_MENU, GameScreen.state);
	}

	@Test
	public void pauseMenuAndTheClockLeavingOutThePausedTime() {
		play(0);
		frames(5);
		press(-7, 0);
		assertEquals(GameScreen.STATE_PAUSE_MENU, GameScreen.state);
		frames(50);
		press(-7, 0);
		assertEquals(GameScreen.STATE_PLAY, GameScreen.state);
		assertTrue(GameScreen.currentTime - GameScreen.levelTime < 1000L);

		// Hints and Sound toggle, Exit asks and No returns to the pause menu, Menu leaves play.
		screen.hideNotify();
		assertEquals(GameScreen.STATE_PAUSE_MENU, GameScreen.state);
		press(56, 0);
		press(-7, 0);
		press(56, 0);
		press(-7, 0);
		assertEquals(0, GameScreen.hintsOn);
		assertEquals(0, GameScreen.soundOn);
		press(56, 0);
		press(-7, 0);
		assertEquals(GameScreen.STATE_QUIT_PROMPT, GameScreen.state);
		press(-6, 0);
		assertEquals(GameScreen.STATE_PAUSE_MENU, GameScreen.state);
		press(56, 0);
		press(-7, 0);
		assertEquals(GameScreen.STATE_MENU, GameScreen.state);
	}

	@Test
	public void theExitPassesTheLevelAndSavesItsScore() {
		play(0);
		Level.x = Level.objectX[1];
		Level.y = Level.objectY[1];
		frames(1);
		assertEquals(GameScreen.STATE_LEVEL_PASSED, GameScreen.state);
		short score = GameScreen.scores[0];
		assertTrue(score > 500);
		GameScreen.clearRecords();
		GameScreen.scores[0] = 0;
		GameScreen.loadRecords();
		assertEquals(1, GameScreen.levelCompleted[0]);
		assertEquals(score, GameScreen.scores[0]);

		// Next plays level 2. After level 6 the ending story leads to the menu on Free Tour.
		press(-7, 0);
		frames(1);
		assertEquals(GameScreen.STATE_PLAY, GameScreen.state);
		assertEquals(1, GameScreen.currentLevel);
		play(5);
		Level.x = Level.objectX[1];
		Level.y = Level.objectY[1];
		frames(1);
		press(-7, 0);
		assertEquals(GameScreen.STATE_PLOT_ENDING, GameScreen.state);

		for (int i = 0; (i < 5) && (GameScreen.state != GameScreen.STATE_MENU); i++) {
			press(53, 0);
		}

		assertEquals(GameScreen.STATE_MENU, GameScreen.state);
		assertEquals(2, GameScreen.menuSelection);
	}

	@Test
	public void sandmenHurtUpToAFailedLevelAndAgainReplays() {
		play(0);
		Level.x = Level.objectX[2] - 8;
		Level.y = Level.objectY[2];
		frames(40);
		assertEquals(GameScreen.STATE_LEVEL_FAILED, GameScreen.state);
		assertEquals(3, GameScreen.hits);
		press(-7, 0);
		frames(1);
		assertEquals(GameScreen.STATE_PLAY, GameScreen.state);
		assertEquals(0, GameScreen.hits);
		assertEquals(3, Level.life);
	}

	@Test
	public void wallsFloorsAttacksAndHintsOff() {
		GameScreen.hintsOn = 0;
		play(0);

		// A wall (type 3) stops him; he climbs down through a floor and up onto the one above.
		place(1, 16);
		press(52, 5);
		assertEquals(8, Level.x);
		place(3, 13);
		press(56, 0);
		frames(10);
		assertEquals(120, Level.y);
		press(50, 0);
		assertEquals(96, Level.y);

		// With no floor above he jumps and comes down again. The climb's release still shows for a
		// frame, so this press is queued for one.
		place(7, 16);
		press(50, 2);
		assertTrue(Level.y < 120);
		frames(10);
		assertEquals(120, Level.y);

		// Two blows are a sandman's end.
		Level.x = Level.objectX[2] - 8;
		Level.y = Level.objectY[2];
		press(53, 1);
		assertEquals(2, Level.kinds[2]);
		press(53, 1);
		assertEquals(-1, Level.kinds[2]);

		// With hints off no hint opens.
		place(4, 16);
		press(54, 5);
		assertEquals(-1, GameScreen.activeHint);
	}
}
