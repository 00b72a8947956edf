package pop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game outside play, through the real MIDlet that the host starts, its loop and its keys. The
 * tests run in the order of their names, as each goes on from where the last one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	@BeforeClass
	public static void start() {
		Headless.main(new String[] { "--resizableDevice", "128", "128", "--appclassloader",
				"system", "pop2.Pop2MIDlet" });
	}

	// The key goes in as the phone's, and the test waits a few frames for the loop to see it.
	static void press(int code) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		Thread.sleep(100);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		Thread.sleep(200);
	}

	static void waitFor(int state) throws Exception {
		for (int i = 0; (i < 200) && (GameScreen.state != state); i++) {
			Thread.sleep(50);
		}

		assertEquals(state, GameScreen.state);
	}

	// From the menu the item is chosen with up and down, as a player does.
	static void choose(int item) throws Exception {
		while (GameScreen.menuSelection != item) {
			press(-2);
		}

		press(-5);
	}

	// From play the pause menu's last item leads back to the menu.
	static void toMenu() throws Exception {
		press(-7);

		for (int i = 0; i < 4; i++) {
			press(-2);
		}

		press(-7);
		waitFor(GameScreen.STATE_MENU);
	}

	static void pageUntil(int state) throws Exception {
		for (int i = 0; (i < 12) && (GameScreen.state != state); i++) {
			press(53);
		}

		waitFor(state);
	}

	@Test
	public void test01LogoAndCopyrightPassByThemselvesToTheMenu() throws Exception {
		String seen = "";

		for (int i = 0; (i < 600) && (GameScreen.state != GameScreen.STATE_MENU); i++) {
			if (!seen.endsWith(" " + GameScreen.state)) {
				seen += " " + GameScreen.state;
			}

			// Keys are ignored on the logo pages.
			if (GameScreen.state == GameScreen.STATE_BOOT) {
				press(-2);
			}

			Thread.sleep(20);
		}

		assertTrue(seen, seen.endsWith(" 6 14 15"));
		assertEquals(GameScreen.STATE_MENU, GameScreen.state);
		assertEquals(0, GameScreen.menuSelection);
		// The menu's tune starts just after its state is set.
		Thread.sleep(500);
		assertEquals(0, GameScreen.sound.getState());
	}

	@Test
	public void test02MenuWrapsAndSkipsContinueOnceAllIsDone() throws Exception {
		// The logo pages' lock on the keys lasts until the menu's first frame.
		Thread.sleep(200);
		press(-1);
		assertEquals(7, GameScreen.menuSelection);

		for (int i = 0; i < 8; i++) {
			press(-2);
		}

		assertEquals(7, GameScreen.menuSelection);
		press(-2);
		GameScreen.levelCompleted[5] = 1;
		press(-2);
		assertEquals(2, GameScreen.menuSelection);
		press(-1);
		assertEquals(0, GameScreen.menuSelection);
		GameScreen.levelCompleted[5] = 0;
	}

	@Test
	public void test03NewGameAsksBeforeResettingThenTellsTheStory() throws Exception {
		GameScreen.levelCompleted[0] = 1;
		choose(0);
		waitFor(GameScreen.STATE_RESET_PROMPT);
		press(-6);
		waitFor(GameScreen.STATE_MENU);
		choose(0);
		press(-7);
		waitFor(GameScreen.STATE_PLOT_INTRO);
		pageUntil(GameScreen.STATE_PLAY);
		assertEquals(0, GameScreen.currentLevel);
		assertEquals(0, GameScreen.levelCompleted[0]);
		toMenu();
	}

	@Test
	public void test04ContinuePlaysTheFirstUnfinishedLevel() throws Exception {
		GameScreen.levelCompleted[0] = 1;
		choose(1);
		waitFor(GameScreen.STATE_PLAY);
		assertEquals(1, GameScreen.currentLevel);
		assertEquals(Level.objectX[0], Level.x);
		toMenu();
	}

	@Test
	public void test05FreeTourStartsOnlyCompletedLevels() throws Exception {
		choose(2);
		waitFor(GameScreen.STATE_LEVEL_MENU);
		press(-6);
		waitFor(GameScreen.STATE_MENU);
		choose(2);
		waitFor(GameScreen.STATE_LEVEL_MENU);
		press(-7);
		assertEquals(GameScreen.STATE_LEVEL_MENU, GameScreen.state);
		press(-1);
		assertEquals(0, GameScreen.currentLevel);
		press(-1);
		assertEquals(5, GameScreen.currentLevel);
		press(-2);
		press(-7);
		waitFor(GameScreen.STATE_PLAY);
		assertEquals(0, GameScreen.currentLevel);
		toMenu();
	}

	@Test
	public void test06HintsAndSoundToggleAndSoundOffIsSilent() throws Exception {
		choose(3);
		assertEquals(0, GameScreen.hintsOn);
		choose(4);
		assertEquals(0, GameScreen.soundOn);
		GameScreen.sound.stop();
		press(-2);
		assertEquals(1, GameScreen.sound.getState());
	}

	@Test
	public void test07ControlsAndAboutPageBackToTheMenu() throws Exception {
		choose(5);
		waitFor(GameScreen.STATE_CONTROLS);
		pageUntil(GameScreen.STATE_MENU);
		choose(6);
		waitFor(GameScreen.STATE_CREDITS);
		pageUntil(GameScreen.STATE_MENU);
	}

	@Test
	public void test08ExitAsksNoGoesBackYesEnds() throws Exception {
		choose(7);
		waitFor(GameScreen.STATE_QUIT_PROMPT);
		press(-6);
		waitFor(GameScreen.STATE_MENU);
		choose(7);
		// Yes may end the MIDlet before the key is let go.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-7);
		Thread.sleep(300);
		assertEquals(0, Pop2MIDlet.screen.running);
	}

	@Test
	public void test09ProgressIsReadBackOnlyFromAWholeRecord() throws Exception {
		// Leaving saved what the tests before set: a level done, hints and sound off. The next start
		// reads it back.
		GameScreen.hintsOn = 1;
		GameScreen.levelCompleted[0] = 0;
		GameScreen.loadRecords();
		assertEquals(0, GameScreen.hintsOn);
		assertEquals(0, GameScreen.soundOn);
		assertEquals(1, GameScreen.levelCompleted[0]);

		// A short record resets the progress and keeps the settings.
		GameScreen.levelCompleted[0] = 1;
		RecordStore rms = RecordStore.openRecordStore("POP2RECORD", false);
		rms.setRecord(1, new byte[22], 0, 22);
		rms.closeRecordStore();
		GameScreen.loadRecords();
		assertEquals(0, GameScreen.levelCompleted[0]);
		assertEquals(0, GameScreen.soundOn);
	}

	@Test
	public void test10TheEndKeyQuitsAtOnce() {
		GameScreen screen = new GameScreen(null);
		screen.keyPressed(-11);
		assertEquals(0, screen.running);
	}
}
