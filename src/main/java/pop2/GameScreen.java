/*
 * Runs the game as a state machine on a full-screen canvas. The run loop calls update to act on
 * the current state and on key edges, then repaints and waits until paint has drawn that state's
 * frame. Key callbacks write into keyPending and keyState, and updateKeys turns those into
 * per-tick press, hold and release edges. Starting a level goes through loadLevel, which reads the
 * string, playfield, scene and animation sections of one packed resource, then loadImages and
 * updateBuffer, which need the tile image name and tile size it sets. Progress, settings and
 * scores persist in one 50-byte record.
 */
package pop2;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static so that helpers such as drawText, playSound and tileType can be called
 * without an instance; paint keeps its Graphics in the static graphics field only while one paint
 * call runs.
 */
public class GameScreen extends FullCanvas implements Runnable {
	Pop2MIDlet midlet;

	/**
	 * Cleared by KEY_END or by answering Yes at the quit prompt; run then leaves its loop and
	 * destroys the MIDlet.
	 */
	byte running = 1;
	static Level level;

	// sound data
	static byte[][] soundData;
	static int soundCount;
	static Sound sound;

	// key events
	static byte[] keyState = new byte[7];
	/**
	 * Holds a press or release that arrived before update had seen the previous edge, so a tap
	 * shorter than one tick still gives one tick of 1 and then one tick of -1.
	 */
	static byte[] keyPending = new byte[7];
	/**
	 * Slot of the latest press, or -1 after clearInput; the text screens treat any other value as
	 * a key press.
	 */
	static byte lastKey = -1;
	/**
	 * Ticks since the last new key press, counted by updateKeys; the boot screens also use it as
	 * their auto-advance timer.
	 */
	static byte inputTimer;
	/**
	 * Set again on every tick spent in the boot screens, so key events are dropped there; the
	 * first update in any other state clears it.
	 */
	static boolean inputLocked = false;

	// graphics
	static Graphics graphics;
	static DirectGraphics directGraphics;
	static Image[] images = new Image[3];
	static Image miscImage;
	static Image princeImage;
	static Image sandmanImage;
	static Font font;
	static short fontHeight;

	/**
	 * Off-screen tile cache that wraps in both directions; updateBuffer(1) creates it and every
	 * other mode drops it.
	 */
	Image buffer;

	static Image tileImage;
	static byte[] tileMap;
	static int mapWidth;
	static int mapHeight;
	static int tileWidth = 8;
	static int tileHeight = 8;
	/**
	 * Makes drawWorld repaint the whole cached tile range; set whenever a new buffer is created.
	 */
	static boolean needsRedraw;
	static int tileImageIndex;
	/**
	 * Inclusive tile range the buffer currently holds; drawWorld compares it with the visible
	 * range to redraw only newly exposed columns and rows.
	 */
	int tilesPerRow, cachedStartX, cachedEndX, cachedStartY, cachedEndY;
	int bufferWidth, bufferHeight;

	static String[] levelStrings;
	static boolean needsStatusRedraw;
	static boolean needsClear;

	/**
	 * levelStrings index of the open hint, or -1; while a hint is open, update does not run the
	 * level.
	 */
	static int activeHint;
	static int hintLine;
	/**
	 * While non-zero, a key press does not advance the hint; paint resets it to 0 once currentTime
	 * passes it.
	 */
	static long hintDeadline;

	final String[] mainMenuItems = { "New Game", "Continue", "Free Tour",
			"Hints:", "Sound:", "Controls", "About", "Exit" };
	final String[] pauseMenuItems = { "Resume", "Hints:", "Sound:", "Exit",
			"Menu" };
	final String copyrightText = "\u00a9 2003 Examplesoft.^Based on Prince^of Persia created^by Sam Porter.^All Rights^Reserved.^Examplesoft and^the Examplesoft logo^are trademarks^of Examplesoft^in the US and/or^other countries.^Prince of Persia^The Sands of Time^is a trademark of^Sam Porter^used under license^by Examplesoft.";
	final String availableOnText = "^Available on^PlayStation 2,^PC CD-ROM and^GameBoyAdvance^^www.^game-site.^example";
	final String creditsText = "^Info and support:^www.examplesoft.example^support@examplesoft.^example^^Prince of Persia^Sands of Time^Version 1.0.5^^Copyright 2003^Examplesoft^^Credits^^Project Manager^Alan Brook^^^Producer^Chris Dale^^Game Designer^Chris Dale^Programmers^Dana Ellis^Evan Ford^^Sound Designer^Gale Hunt^^Artists^Ivy Jones^Kim Lane^Lee Moss^^Testers^Max Nash^Nora Oaks^Owen Park^P.Q. Reed^Quinn Shaw^Rita Stone^Sean Todd^Tara Vance^Uma West^Vic Young^Will Zane";
	final String controlsText = "Controls^^2: Jump, Climb Up^8: Climb Down^4: Move Left^6: Move Right^Right Soft Key:^Select In Menu^Pause In Game^^5: Select In Menu^Attack In Game";
	final String introText = "Many moons ago,^in the ancient^kingdom of^Persia, King^Shahraman and his^young son, the^Prince, were at^the war with^Maharajah of^India. They were^helped by a Vizier^who betrayed the^Maharajah and^allowed the^Persian army to^sack the palace.^When the palace^was plundered,^the Vizier asked^the Prince to^steal a magic^Dagger which was^locked up in the^Maharajah's^vaults, under^heavy guard.^Little did the^Prince know,^however, that the^Vizier had his^greedy eye on^quite another^prize: the Sands^of Time!";
	final String endingText = "And so it was the^Prince's Dagger^that struck home^and the Vizier^breathed his last.^The Sands of Time^came back to bless^the people of In-^dia. And long may^those good souls^continue to live^in peace and feli-^city, for our hero^- the Prince -^dwells on, forever^in their hearts!";
	final String[] rankNames = { "Qualified", "Skilled", "Expert", "Master",
			"Grand Master" };

	/**
	 * Handshake with paint: run clears it before repaint and yields until paint sets it, so update
	 * never overlaps a frame being drawn.
	 */
	byte frameDone;
	static byte[] levelCompleted = new byte[6];
	static byte soundOn = 1;
	static byte hintsOn = 1;
	/**
	 * Record layout: bytes 0-9 Progress.flags, 10-15 levelCompleted, 20 soundOn, 21 hintsOn, 30-41
	 * the six scores as little-endian 16-bit values; the other bytes are never written.
	 */
	static byte[] saveBuffer = new byte[50];
	static short[] scores = new short[6];

	static final byte STATE_BOOT = 14;
	static final byte STATE_PLAY = 0;
	static final byte STATE_QUIT_PROMPT = 1;
	static final byte STATE_MENU = 2;
	static final byte STATE_PAUSE_MENU = 3;
	static final byte STATE_LEVEL_LOAD = 4;
	static final byte STATE_LEVEL_PASSED = 5;
	static final byte STATE_GAMELOFT = 6;
	static final byte STATE_RESET_PROMPT = 7;
	static final byte STATE_LEVEL_MENU = 8;
	static final byte STATE_PLOT_INTRO = 9;
	static final byte STATE_PLOT_ENDING = 10;
	static final byte STATE_CONTROLS = 11;
	static final byte STATE_CREDITS = 12;
	static final byte STATE_LEVEL_FAILED = 13;
	static final byte STATE_UBI = 15;

	static int state;
	static int currentLevel;
	static int menuSelection;
	static int pauseSelection = -1;
	static int hits;

	/**
	 * Start time in ms during play, elapsed ms while paused, and whole seconds after endLevel.
	 * Example: start at 10000, pause at 25000 gives 15000; resume at 40000 gives 25000; finishing
	 * at 45000 gives 20 s, which leaves out the 15 s spent paused.
	 */
	static long levelTime;
	/**
	 * Target frame period in ms; run sleeps off whatever part of it update and paint did not use.
	 */
	static long frameDelay = 80L;
	static long frameTime;
	static long currentTime;

	/**
	 * Lines scrolled past by drawTextPage; each page step adds six.
	 */
	static int textScroll;
	/**
	 * Set by drawTextPage once the last ^-separated line has been drawn; the text screens then
	 * leave on the next key press.
	 */
	static boolean textAtEnd;

	/**
	 * Only the font is chosen here; init loads resources and records later on the game thread.
	 */
	public GameScreen(Pop2MIDlet midlet) {
		this.midlet = midlet;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontHeight = (short) font.getHeight();
	}

	void init() {
		level = new Level();
		loadSounds();
		loadImages(true);
		loadRecords();
		loadImage(1, "/ubilogo.png");
		textScroll = 0;
		state = STATE_BOOT;

		// Sets the first menu highlight: New Game with no progress, Free Tour once the last level
		// is done, otherwise Continue.
		if (levelCompleted[0] == 0) {
			menuSelection = 0;
		} else if (levelCompleted[5] > 0) {
			menuSelection = 2;
		} else {
			menuSelection = 1;
		}
	}

	public void run() {
		// The first splash is painted synchronously before init, so it shows while sounds, images
		// and records load; the one-second sleep keeps it on screen.
		state = STATE_GAMELOFT;
		repaint();
		serviceRepaints();
		init();

		try {
			Thread.sleep(1000L);
		} catch (Exception ex) {
		}

		while (running != 0) {
			// frameTime briefly holds the previous tick's time and is then overwritten with this
			// tick's work time. For example, 30 ms of update and paint leaves a 50 ms sleep; a
			// negative or overlong value skips the sleep.
			frameTime = currentTime;
			currentTime = System.currentTimeMillis();
			update();
			frameDone = 0;
			repaint();

			while (frameDone == 0) {
				Thread.yield();
			}

			try {
				frameTime = System.currentTimeMillis() - currentTime;

				if ((frameTime >= 0L) && (frameTime < frameDelay)) {
					Thread.sleep(frameDelay - frameTime);
				}
			} catch (Exception ex) {
			}
		}

		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * Called from hideNotify when the canvas is hidden; it only acts during play, so menus and
	 * loading are left alone.
	 */
	void pauseGame() {
		if (state == STATE_PLAY) {
			pauseSelection = 0;
			state = STATE_PAUSE_MENU;
			// Turns the start time into elapsed ms; the resume branch in update turns it back into
			// a shifted start time.
			levelTime = currentTime - levelTime;
		} else if (state == STATE_LEVEL_LOAD) {
			Thread.yield();
		}
	}

	/**
	 * The per-level time bonus comes from the switch; the level's hits and time are charged
	 * against a base of 500.
	 */
	static void endLevel(boolean isComplete) {
		int timeBonus;

		switch (currentLevel) {
		case 0:
			timeBonus = 50;
			break;
		case 3:
			timeBonus = 70;
			break;
		case 4:
			timeBonus = 80;
			break;
		case 5:
			timeBonus = 120;
			break;
		default:
			timeBonus = 60;
		}

		// Frees the tile and sandman images either way; the prince and misc images stay loaded for
		// the menus.
		unloadImages(false);

		if (isComplete) {
			levelCompleted[currentLevel] = 1;
			// levelTime now holds whole seconds, which the level-passed screen shows.
			levelTime = (currentTime - levelTime) / 1000L;
			// Example: level index 3 (bonus 70), 120 s and 2 hits gives 500 - 120 - 60 + 70 = 390.
			scores[currentLevel] = (short) (500L - levelTime - hits * 30
					+ timeBonus);

			if (scores[currentLevel] < 0) {
				scores[currentLevel] = 0;
			}

			playSound(8, 1);
			saveRecords();
			state = STATE_LEVEL_PASSED;
		} else {
			state = STATE_LEVEL_FAILED;
		}
	}

	static void updateKeys() {
		inputTimer = (byte) (inputTimer + 1);

		// Only slots 0-4 move through the press, hold and release cycle: 1 becomes 2 and -1
		// becomes 0, unless a pending edge replaces the state.
		for (int btn = 0; btn <= 4; btn++) {
			if (keyPending[btn] == 0) {
				if (keyState[btn] == 1) {
					keyState[btn] = 2;
				} else if (keyState[btn] == -1) {
					keyState[btn] = 0;
				}
			} else {
				keyState[btn] = keyPending[btn];
				keyPending[btn] = 0;
			}
		}

		// Soft-key slots last a single tick, so each soft-key press triggers at most one action.
		keyState[5] = 0;
		keyState[6] = 0;
	}

	void update() {
		if (inputLocked) {
			inputLocked = false;
		}

		switch (state) {
		case STATE_PLAY:
			if (activeHint < 0) {
				// During play, slot 4 takes the centre and 5 key, so only the right soft key
				// reaches slot 6 and opens the pause menu.
				if (keyState[6] >= 1) {
					pauseGame();
				} else {
					level.update();
				}
			}
			break;
		case STATE_QUIT_PROMPT:
			if (keyState[5] >= 1) {
				// pauseSelection is -1 when the prompt came from the main menu, so No returns to
				// whichever menu opened it.
				state = pauseSelection < 0 ? STATE_MENU : STATE_PAUSE_MENU;
				needsClear = true;
			} else if (keyState[6] >= 1) {
				running = 0;
			}

			break;
		case STATE_MENU:
			if (keyState[6] >= 1) {
				switch (menuSelection) {
				case 0:
					// Leaves the highlight on Continue for the next visit to the menu; with saved
					// progress the player must first confirm the reset.
					menuSelection++;
					state = levelCompleted[0] > 0 ? STATE_RESET_PROMPT
							: STATE_PLOT_INTRO;
					break;
				case 1:
					// Picks the first level not yet completed; if every level is done,
					// currentLevel keeps its value.
					for (int lvl = 0; lvl < scores.length; lvl++) {
						if (levelCompleted[lvl] == 0) {
							currentLevel = lvl;
							break;
						}
					}

					state = STATE_LEVEL_LOAD;
					break;
				case 2:
					state = STATE_LEVEL_MENU;
					break;
				case 3:
					hintsOn = (byte) (1 - hintsOn);
					break;
				case 4:
					soundOn = (byte) (1 - soundOn);
					break;
				case 5:
					state = STATE_CONTROLS;
					break;
				case 6:
					state = STATE_CREDITS;
					break;
				case 7:
					state = STATE_QUIT_PROMPT;
				}

				textScroll = 0;
				playSound(11, 1);
				clearInput();
			} else if ((keyState[0] == 1) || (keyState[2] == 1)) {
				playSound(9, 1);
				// Wraps upward, e.g. 0 becomes (0 + 7) % 8 = 7, the Exit entry.
				menuSelection = ((menuSelection + 8 - 1) % 8);

				// Continue is skipped once all levels are done; paint moves a selection of 1 to 2
				// for the downward direction.
				if ((menuSelection == 1) && (levelCompleted[5] > 0)) {
					menuSelection = 0;
				}
			} else if ((keyState[1] == 1) || (keyState[3] == 1)) {
				playSound(9, 1);
				menuSelection = ((menuSelection + 1) % 8);
			}

			break;
		case STATE_PAUSE_MENU:
			if (keyState[6] >= 1) {
				switch (pauseSelection) {
				case 0:
					pauseSelection = -1;
					state = STATE_PLAY;
					// Turns the elapsed ms back into a start time shifted by the pause length.
					levelTime = (currentTime - levelTime);
					break;
				case 1:
					hintsOn = (byte) (1 - hintsOn);
					break;
				case 2:
					soundOn = (byte) (1 - soundOn);
					break;
				case 3:
					state = STATE_QUIT_PROMPT;
					break;
				case 4:
					pauseSelection = -1;
					unloadImages(false);
					state = STATE_MENU;
				}

				playSound(11, 1);
				clearInput();
				needsStatusRedraw = true;
				needsClear = true;
			} else if ((keyState[0] == 1) || (keyState[2] == 1)) {
				playSound(9, 1);
				pauseSelection = ((pauseSelection + 5 - 1) % 5);
			} else if ((keyState[1] == 1) || (keyState[3] == 1)) {
				playSound(9, 1);
				pauseSelection = ((pauseSelection + 1) % 5);
			}

			break;
		case STATE_LEVEL_LOAD:
			try {
				// The whole load runs inside one update tick, and paint shows the Level N screen
				// before it. Any exception falls back to the main menu.
				tileMap = null;
				level.reset();
				// Drops the menu images and any old buffer before the level data is read, so the
				// two never sit in memory together.
				updateBuffer(0);

				if (!loadLevel()) {
					state = STATE_MENU;
					break;
				}

				// Must follow loadLevel, which sets levelStrings and tileImageIndex; the following
				// updateBuffer(1) reads the tile image width.
				loadImages(false);
				updateBuffer(1);
				level.start();
				needsStatusRedraw = true;
				needsClear = true;
				clearInput();
				playSound(7, 1);
				activeHint = -1;
				hintLine = -1;
				hintDeadline = 0L;
				hits = 0;
				levelTime = currentTime;
				state = STATE_PLAY;
			} catch (Exception ex) {
				unloadImages(false);
				state = STATE_MENU;
			}
			break;
		case STATE_LEVEL_PASSED:
			if (keyState[6] >= 1) {
				if (currentLevel == 5) {
					currentLevel = 0;
					textScroll = 0;
					clearInput();
					state = STATE_PLOT_ENDING;
					playSound(14, 1);
				} else {
					currentLevel++;
					state = STATE_LEVEL_LOAD;
				}
			} else if ((keyState[5] >= 1) && (currentLevel != 5)) {
				currentLevel++;
				state = STATE_MENU;
			}

			break;
		case STATE_RESET_PROMPT:
			if (keyState[6] >= 1) {
				textScroll = 0;
				state = STATE_PLOT_INTRO;
				clearInput();
			} else if (keyState[5] >= 1) {
				state = STATE_MENU;
			}

			break;
		case STATE_LEVEL_MENU:
			if (keyState[5] >= 1) {
				playSound(11, 1);
				state = STATE_MENU;
			} else if (keyState[6] >= 1) {
				// Only completed levels can be replayed from the free tour.
				if (levelCompleted[currentLevel] > 0) {
					playSound(11, 1);
					state = STATE_LEVEL_LOAD;
				}
			} else if (keyState[0] == 1) {
				playSound(9, 1);
				// Wraps, e.g. level index 0 goes to (0 + 5) % 6 = 5.
				currentLevel = ((currentLevel + 6 - 1) % 6);
			} else if (keyState[1] == 1) {
				playSound(9, 1);
				currentLevel = ((currentLevel + 1) % 6);
			}

			break;
		case STATE_LEVEL_FAILED:
			if (keyState[6] >= 1) {
				state = STATE_LEVEL_LOAD;
			} else if (keyState[5] >= 1) {
				state = STATE_MENU;
			}

			break;
		case STATE_PLOT_INTRO:
			if (textAtEnd && (lastKey != -1)) {
				// Starting a new game wipes Progress.flags and completion before level 1; scores
				// and settings stay.
				clearRecords();
				currentLevel = 0;
				state = STATE_LEVEL_LOAD;
			}

			break;
		case STATE_PLOT_ENDING:
			if (textAtEnd && (lastKey != -1)) {
				state = STATE_MENU;
				menuSelection = 2;
			}

			break;
		case STATE_CONTROLS:
		case STATE_CREDITS:
			if (textAtEnd && (lastKey != -1)) {
				state = STATE_MENU;
			}

			break;
		case STATE_BOOT:
		case STATE_UBI:
			inputLocked = true;

			// The auto-advance fires every 8 ticks, about 640 ms at the 80 ms frame period.
			if (inputTimer > 7) {
				inputTimer = 0;

				if (textAtEnd) {
					if ((state != STATE_UBI) && (images[1] != null)) {
						textScroll = 0;
						state = STATE_UBI;
					} else {
						images[1] = null;
						state = STATE_MENU;
						playSound(12, 1);
					}
				} else {
					// A fake key press makes the next drawTextPage call scroll one page.
					lastKey = 4;
				}
			}
		}

		// Runs after the state logic, so each edge the state logic acted on is promoted or cleared
		// before the next tick.
		updateKeys();
	}

	public void paint(Graphics g) {
		graphics = g;
		directGraphics = DirectUtils.getDirectGraphics(graphics);

		switch (state) {
		case STATE_PLAY:
		case STATE_QUIT_PROMPT:
		case STATE_PAUSE_MENU:
			// The quit prompt opened from the main menu has no level behind it, so it draws the
			// plain background instead of the world.
			if ((state == STATE_QUIT_PROMPT) && (pauseSelection < 0)) {
				drawBackground(1);
			} else {
				drawWorld(Level.cameraX, Level.cameraY);

				// Clears the 16-pixel status strip above the world view before level.draw fills
				// it.
				if (needsStatusRedraw) {
					graphics.setClip(0, 0, 128, 128);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 16);
					drawSoftKeyIcon(1);
				}

				level.draw();
				needsStatusRedraw = false;

				// Clears the 16-pixel strip below the world view, where hints and the pause menu
				// text are drawn.
				if (needsClear) {
					needsClear = false;
					graphics.setClip(0, 0, 128, 128);
					graphics.setColor(0);
					graphics.fillRect(0, 112, 128, 16);
				}
			}

			if (state == STATE_QUIT_PROMPT) {
				drawText("Do you want to", 64, 50 - fontHeight, 16711422, -1,
						17);
				drawText("quit game?", 64, 50, 16711422, -1, 17);
				drawSoftKeys("No", "Yes");
				break;
			} else if (state == STATE_PLAY) {
				if (activeHint >= 0) {
					// drawHintLine returns true once hintLine is past the last line, which closes
					// the hint.
					boolean doneText = drawHintLine(levelStrings[activeHint],
							hintLine);

					if (activeHint == 7) {
						needsStatusRedraw = true;
					}

					if (doneText) {
						if (activeHint == 6) {
							playSound(11, 1);
						}

						activeHint = -1;
						hintLine = -1;
					} else if ((hintDeadline == 0L) && (lastKey > -1)) {
						hintLine++;
					} else if (currentTime > hintDeadline) {
						hintDeadline = 0L;
					}

					clearInput();
					needsClear = true;
				}
			} else {
				// Anchor 17 is Graphics.HCENTER | Graphics.TOP, so x = 64 centres the text on the
				// 128-pixel screen.
				drawText("LEVEL " + (currentLevel + 1), 64, 50 - fontHeight,
						16711422, 0, 17);
				drawText("PAUSE", 64, 52, 16711422, 0, 17);
				drawMenuItem(80, pauseSelection, 16711422);
			}

			drawSoftKeyIcon(0);
			break;
		case STATE_MENU:
			if ((menuSelection == 1) && (levelCompleted[5] > 0)) {
				menuSelection = 2;
			}

			drawBackground(2);
			drawMenuItem(75, menuSelection, 16770143);
			drawSoftKeyIcon(0);
			break;
		case STATE_LEVEL_MENU:
			drawBackground(1);

			// Shows five entries centred on currentLevel; with currentLevel 0 the list reads Level
			// 5, 6, 1, 2, 3, and Level 1 sits in the middle in the highlight colour.
			for (int l = -2; l <= 2; l++) {
				drawLevelButton(l);
			}

			drawSoftKeys("Menu", "Select");
			break;
		case STATE_LEVEL_LOAD:
			drawBackground(2);
			drawText("Level " + (currentLevel + 1), 64, 75, 16711422, -1, 17);
			break;
		case STATE_LEVEL_PASSED:
			drawBackground(1);
			drawText("TIME:  ", 25, 40 - fontHeight, 16711422, -1, 20);
			drawText("HURT:  ", 25, 40, 16711422, -1, 20);
			drawText("SCORE: ", 25, 40 + fontHeight, 16711422, -1, 20);

			drawText(levelTime + "s", 103, 40 - fontHeight, 16711422, -1, 24);
			drawText(hits + "", 103, 40, 16711422, -1, 24);
			drawText(scores[currentLevel] + "", 103, 40 + fontHeight,
					16711422, -1, 24);

			// Example: a score of 390 gives rank 3, Master; scores of 500 and above are capped at
			// index 4.
			int rank = scores[currentLevel] / 100;

			if (rank > rankNames.length - 1) {
				rank = rankNames.length - 1;
			}

			// Shows the rank in the first half of each second only.
			if ((currentTime % 1000L) > 500L) {
				drawText(rankNames[rank], 64, 40 + fontHeight * 2, 16711168,
						-1, 17);
			}

			// After the last level there is no Menu key; Next leads to the ending text.
			if (currentLevel == 5) {
				drawSoftKeys(null, "Next");
			} else {
				drawSoftKeys("Menu", "Next");
			}
			break;
		case STATE_RESET_PROMPT:
			drawBackground(1);
			drawText("Do you want to", 64, 50 - fontHeight, 16711422, -1, 17);
			drawText("reset data?", 64, 50, 16711422, -1, 17);
			drawSoftKeys("No", "Yes");
			break;
		case STATE_LEVEL_FAILED:
			drawBackground(1);
			drawText("Level Failed", 64, 50, 16711422, -1, 17);
			drawSoftKeys("Menu", "Again");
			break;
		case STATE_PLOT_INTRO:
		case STATE_PLOT_ENDING:
		case STATE_CONTROLS:
		case STATE_CREDITS:
			drawBackground(1);
			drawSoftKeyIcon(0);

			if (state == STATE_CONTROLS) {
				drawTextPage(controlsText);
			} else if (state == STATE_CREDITS) {
				drawTextPage(creditsText);
			} else if (state == STATE_PLOT_INTRO) {
				drawTextPage(introText);
			} else {
				drawTextPage(endingText);
			}

			break;
		case STATE_BOOT:
		case STATE_UBI:
			drawBackground(0);

			if (state == STATE_BOOT) {
				drawTextPage(copyrightText);
			} else {
				drawTextPage(availableOnText);

				if (textAtEnd) {
					drawSoftKeyIcon(2);
				}
			}

			break;
		case STATE_GAMELOFT:
			// The splash is loaded, drawn centred (anchor 3 is HCENTER | VCENTER) and released
			// within one paint.
			loadImage(0, "/gameloft.png");

			if (images[0] != null) {
				g.setClip(0, 0, 128, 128);
				g.drawImage(images[0], 64, 64, 3);
				images[0] = null;
			}

		}

		// Releases run, which is waiting for this frame to finish.
		frameDone = 1;
		// The static references are dropped after each paint, so static drawing helpers only work
		// during paint.
		graphics = null;
		directGraphics = null;
	}

	/**
	 * A col2 of 0 or more draws an outline by stamping the text one pixel left, right, up and down
	 * in col2 first; -1 turns it off. Anchor 20 is TOP | LEFT and 24 is TOP | RIGHT.
	 */
	static void drawText(String text, int x, int y, int col, int col2,
			int anchor) {
		graphics.setFont(font);
		graphics.setClip(0, 0, 128, 128);

		if (col2 >= 0) {
			graphics.setColor(col2);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
			graphics.drawString(text, x, y - 1, anchor);
		}

		graphics.setColor(col);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Depth 0 fills the screen black. Depth 1 draws the story image. Depth 2 adds two clipped
	 * strips of the menu image on top. updateBuffer loads any image that is missing.
	 */
	private void drawBackground(int depth) {
		if (depth > 0) {
			updateBuffer(3);
			graphics.drawImage(images[0], 0, 0, 20);

			if (depth > 1) {
				updateBuffer(2);
				graphics.setClip(0, 20, 128, 31);
				graphics.drawImage(images[2], 0, 10, 20);
				graphics.setClip(31, 113, 65, 10);
				graphics.drawImage(images[2], 31, 113, 20);
			}
		} else {
			graphics.setClip(0, 0, 128, 128);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
		}
	}

	private void drawMenuItem(int y, int index, int col) {
		String label = "";

		if (state == STATE_MENU) {
			// The + 8 keeps the index non-negative, so a stray -1 shows as the last entry instead
			// of throwing.
			index = (index + 8) % 8;
			label = mainMenuItems[index];

			if (index == 3) {
				label = label + (hintsOn != 0 ? "On" : "Off");
			} else if (index == 4) {
				label = label + (soundOn != 0 ? "On" : "Off");
			}

			drawText(label, 64, y, col, -1, 17);
		} else {
			index = (index + 5) % 5;
			label = pauseMenuItems[index];

			if (index == 1) {
				label = label + (hintsOn != 0 ? "On" : "Off");
			} else if (index == 2) {
				label = label + (soundOn != 0 ? "On" : "Off");
			}

			drawText(label, 64, y, col, 0, 17);
		}

		// Both markers blink with frameTime; the misc sheet is placed so that the wanted 5 by 9
		// piece falls inside each clip.
		if ((frameTime % 1000L) > 500L) {
			graphics.setClip(20, y + 4, 5, 9);
			graphics.drawImage(miscImage, -19, y + 4 - 69, 20);
			graphics.setClip(102, y + 4, 5, 9);
			graphics.drawImage(miscImage, 59, y + 4 - 69, 20);
		}
	}

	private void drawLevelButton(int p) {
		// p runs from -2 to 2 and wraps, e.g. currentLevel 0 and p -1 give (0 - 1 + 6) % 6 = 5.
		int lvl = (currentLevel + p + 6) % 6;
		int col = p == 0 ? 16711168 : 65278;

		if (levelCompleted[lvl] == 0) {
			col /= 2;
		}

		drawText("Level " + (lvl + 1), 64, 50 + fontHeight * p, col, -1, 17);
	}

	private static void drawSoftKeys(String leftKey, String rightKey) {
		if (leftKey != null) {
			// Soft-key labels sit on the bottom line, left-anchored at x 2 and right-anchored at x
			// 126.
			drawText(leftKey, 2, 128 - fontHeight, 16711422, 0, 20);
		}

		if (rightKey != null) {
			drawText(rightKey, 126, 128 - fontHeight, 16711422, 0, 24);
		}
	}

	/**
	 * Mode 0 and mode 1 each draw a clipped piece of miscImage at a fixed corner; any other mode
	 * draws splash image 1 bottom-centred (anchor 33) if it is loaded.
	 */
	private static void drawSoftKeyIcon(int mode) {
		if (mode == 0) {
			graphics.setClip(118, 122, 9, 5);
			graphics.drawImage(miscImage, 106, 87, 20);
		} else if (mode == 1) {
			graphics.setClip(3, 3, 9, 11);
			graphics.drawImage(miscImage, -25, -3, 20);
		} else if (images[1] != null) {
			graphics.setClip(0, 0, 128, 128);
			graphics.drawImage(images[1], 64, 98, 33);
		}
	}

	private void drawTextPage(String content) {
		int ptr = 0;
		int pageHeight = 6;
		// Lines are fontHeight + 1 apart starting at y 10; with textScroll 6 the first six lines
		// land above 10 and are consumed but not drawn.
		int y = 10 - textScroll * (fontHeight + 1);

		// Draws at most six lines and drops each from y 10 to y 11 in a second colour behind it.
		for (textAtEnd = false; y < 10 + (fontHeight + 1) * pageHeight; y += fontHeight + 1) {
			int index = content.indexOf('^', ptr);

			if (index == -1) {
				index = content.length();
			}

			String text = content.substring(ptr, index);

			if (y >= 10) {
				drawText(text, 65, y + 1, 4473924, -1, 17);
				drawText(text, 64, y, 16770143, -1, 17);
			}

			// ptr passing the length means the final segment, which has no trailing ^, has been
			// consumed.
			if ((ptr = index + 1) > content.length()) {
				textAtEnd = true;
				return;
			}
		}

		// a key press scrolls to the next page
		if (lastKey != -1) {
			textScroll += pageHeight;
			clearInput();
		}
	}

	/**
	 * This returns true once lineIndex is past the last line. The caller then closes the hint.
	 */
	static boolean drawHintLine(String content, int lineIndex) {
		int ptr = 0;
		int line = 0;
		boolean status = true;

		while (true) {
			int index = content.indexOf('^', ptr);

			if (index == -1) {
				index = content.length();
			}

			if (line == lineIndex) {
				String text = content.substring(ptr, index);
				drawText(text, 64, 128 - fontHeight - 1, 16777215, 0, 17);
				status = false;
				break;
			}

			if ((ptr = index + 1) > content.length()) {
				break;
			}

			line++;
		}

		return status;
	}

	void updateBuffer(int mode) {
		// Works out the current mode from which images are held: 1 buffer, 2 menu and story
		// images, 3 story image only, 0 none.
		int prev = 0;

		if (buffer != null) {
			prev = 1;
		} else if (images[2] != null) {
			prev = 2;
		} else if (images[0] != null) {
			prev = 3;
		}

		if (prev == mode) {
			return;
		}

		if (prev == 1) {
			buffer = null;
			System.gc();
		}

		// Mode 0 frees everything; mode 1 also builds the tile buffer, which must happen after the
		// level's tile image is loaded.
		if ((mode == 1) || (mode == 0)) {
			images[2] = null;
			images[0] = null;
			System.gc();

			if (mode == 1) {
				tilesPerRow = tileImage.getWidth() / tileWidth;
				// Screen size plus two tiles, rounded down to a tile multiple by the mask; with
				// 8-pixel tiles that is 144 by 112.
				bufferWidth = (128 + tileWidth * 2) & ~(tileWidth - 1);
				bufferHeight = (96 + tileHeight * 2) & ~(tileHeight - 1);
				buffer = Image.createImage(bufferWidth, bufferHeight);
				needsRedraw = true;
			}
		} else {
			if ((mode == 2) && (images[2] == null)) {
				loadImage(2, "/menu.png");
			}

			if (images[0] == null) {
				loadImage(0, "/story.png");
			}

			// Loading resets the clip, so the caller's drawing is not limited by an earlier clip.
			graphics.setClip(0, 0, 128, 128);
		}
	}

	/**
	 * Probes the resource first, so a missing file leaves the slot unchanged; exceptions are
	 * swallowed.
	 */
	static void loadImage(int index, String path) {
		try {
			InputStream in = path.getClass().getResourceAsStream(path);

			if (in != null) {
				in.close();
				images[index] = Image.createImage(path);
			}
		} catch (Exception ex) {
		}
	}

	static void loadRecords() {
		try {
			// Creating the store here is what lets saveRecords open it without the create flag.
			RecordStore rms = RecordStore.openRecordStore("POP2RECORD", true);

			// Only a first record of exactly 50 bytes is accepted; anything else resets progress
			// instead.
			if ((rms.getNumRecords() > 0)
					&& (rms.getRecord(1, saveBuffer, 0) == saveBuffer.length)) {
				for (int i = 0; i < 10; i++) {
					Progress.flags[i] = saveBuffer[i];
				}

				for (int i = 0; i < 6; i++) {
					levelCompleted[i] = saveBuffer[(i + 10)];
				}

				soundOn = saveBuffer[20];
				hintsOn = saveBuffer[21];

				for (int i = 0; i < 6; i++) {
					// The low byte is masked and the high byte is sign-extended, e.g. 0x86, 0x01
					// gives 134 + 256 = 390.
					scores[i] = (short) ((saveBuffer[(i * 2 + 30)] & 0xFF) + (saveBuffer[(i * 2 + 31)] << 8));
				}
			} else {
				clearRecords();
			}

			rms.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Clears only the in-memory progress; scores and settings stay, and nothing is written until
	 * the next saveRecords.
	 */
	static void clearRecords() {
		for (int i = 0; i < 10; i++) {
			Progress.flags[i] = 0;
		}

		for (int i = 0; i < 6; i++) {
			levelCompleted[i] = 0;
		}
	}

	static void saveRecords() {
		try {
			RecordStore rms = RecordStore.openRecordStore("POP2RECORD", false);

			for (int i = 0; i < 10; i++) {
				saveBuffer[i] = Progress.flags[i];
			}

			for (int i = 0; i < 6; i++) {
				saveBuffer[(i + 10)] = levelCompleted[i];
			}

			saveBuffer[20] = soundOn;
			saveBuffer[21] = hintsOn;

			for (int i = 0; i < 6; i++) {
				// Stores the low byte then the high byte, matching the order loadRecords reads
				// back.
				saveBuffer[(i * 2 + 30)] = (byte) scores[i];
				saveBuffer[(i * 2 + 31)] = (byte) (scores[i] >> 8);
			}

			// The data always lives in record 1: it is overwritten when present and added when the
			// store is empty.
			if (rms.getNumRecords() > 0) {
				rms.setRecord(1, saveBuffer, 0, saveBuffer.length);
			} else {
				rms.addRecord(saveBuffer, 0, saveBuffer.length);
			}

			rms.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Big-endian, with each byte taken as unsigned, e.g. 0x01, 0xF4 gives 500.
	 */
	static final int readUnsignedShort(byte[] data, int index) {
		int value = data[(index++)];
		if (value < 0)
			value += 256;
		value = (value << 8) + data[index];
		if (data[index] < 0)
			value += 256;
		return value;
	}

	/**
	 * Big-endian over four bytes; the offset tables in the level file use this order.
	 */
	static final int readInt(byte[] data, int index) {
		int value = 0;
		for (int i = 0; i < 4; i++, index++) {
			value = (value << 8) + data[index];
			if (data[index] < 0)
				value += 256;
		}
		return value;
	}

	/**
	 * Little-endian over four bytes, e.g. 0x10, 0, 0, 0 gives 16; the sound file header uses this
	 * order.
	 */
	static int readIntLittleEndian(byte[] data, int index) {
		int value = 0;
		for (int i = index + 3; i >= index; i--) {
			value = (value << 8) + data[i] + ((data[i] < 0) ? 256 : 0);
		}
		return value;
	}

	boolean loadLevel() {
		DataInputStream in = null;

		try {
			int dataOffset = 0;
			in = new DataInputStream(getClass()
					.getResourceAsStream("/o.bin"));
			// The file starts with a 16-bit section count and then one 4-byte end offset per
			// section, counted from the end of that table; sections follow in the order strings,
			// playfield, scene, animations.
			int count = in.readUnsignedShort();
			byte[] offsets = new byte[count * 4];

			in.readFully(offsets, 0, count * 4);
			dataOffset = 2 + count * 4;

			if (levelStrings == null) {
				dataOffset += readStrings(in);
			} else {
				// After the first load the strings stay cached. The whole string section is skipped
				// using its end offset, which is the first table entry.
				dataOffset += in.skipBytes(readInt(offsets, 0));
			}

			// Example: with 4 sections the table takes 18 bytes, so a first entry of 1000 means
			// the strings must end at file byte 1018.
			if (dataOffset != readInt(offsets, 0) + 2 + count * 4) {
				throw new Exception("error string size");
			}

			dataOffset += readPlayfield(in);

			if (dataOffset != readInt(offsets, 4) + 2 + count * 4) {
				throw new Exception("error playfield size");
			}

			dataOffset += readScene(in);

			if (dataOffset != readInt(offsets, 8) + 2 + count * 4) {
				throw new Exception("error scene size");
			}

			dataOffset += readAnimations(in);

			if (dataOffset != readInt(offsets, 12) + 2 + count * 4) {
				throw new Exception("error animation size");
			}

			in.close();
			return true;
		} catch (Exception ex) {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		return false;
	}

	int readStrings(DataInputStream in) {
		try {
			int dataOffset = 0;
			int count = in.readUnsignedShort();
			// The per-string offset table is skipped because the strings are read one after
			// another.
			in.skipBytes(count * 4);
			dataOffset = 2 + count * 4;

			if (levelStrings == null) {
				levelStrings = new String[count];
			}

			for (int i = 0; i < count; i++) {
				levelStrings[i] = in.readUTF();
				// This counts one byte per char. The string size check in loadLevel therefore
				// passes only when every string is encoded in single-byte UTF characters.
				dataOffset += 2 + levelStrings[i].length();
			}

			return dataOffset;
		} catch (Exception ex) {
		}

		return 0;
	}

	int readPlayfield(DataInputStream in) {
		try {
			int dataOffset = 0;
			int count = in.readUnsignedShort();
			byte[] offsets = new byte[count * 4];

			in.readFully(offsets, 0, count * 4);

			// An out-of-range level index falls back to level 0, and the caller's currentLevel
			// changes with it.
			if ((currentLevel >= count) || (currentLevel < 0)) {
				currentLevel = 0;
			}

			int index = 0;

			if (currentLevel > 0) {
				index = readInt(offsets, (currentLevel - 1) * 4);
			}

			// Entries are cumulative end offsets per level. Example: 300, 700, 1200 for level 1
			// gives index 300, size 400, and skip 1200 - 400 - 300 = 500 past the rest of the
			// section.
			int size = readInt(offsets, currentLevel * 4) - index;
			dataOffset = 2 + count * 4 + in.skipBytes(index);
			int skip = readInt(offsets, (count - 1) * 4) - size - index;
			// The tile image file is named by this entry of levelStrings. loadImages(false) reads
			// it, so it must run after loadLevel.
			tileImageIndex = in.readUnsignedShort();
			mapWidth = in.readUnsignedShort();
			mapHeight = in.readUnsignedShort();
			tileWidth = in.readUnsignedShort();
			tileHeight = in.readUnsignedShort();
			// The five 16-bit header fields take 10 bytes, which the entry's size also counts.
			dataOffset += 10;
			size -= 10;
			// Two bytes per map cell: a flag byte then a tile id byte, as read by drawTiles and
			// tileType.
			tileMap = new byte[size];
			dataOffset += in.read(tileMap, 0, size);
			dataOffset += in.skipBytes(skip);
			return dataOffset;
		} catch (Exception ex) {
		}

		return 0;
	}

	int readScene(DataInputStream in) {
		try {
			int count = in.readUnsignedShort();
			byte[] offsets = new byte[count * 4];

			in.readFully(offsets, 0, count * 4);

			int index = 0;

			if (currentLevel > 0) {
				index = readInt(offsets, (currentLevel - 1) * 4);
			}

			// Same cumulative indexing as readPlayfield; level.loadScene reports how many bytes it
			// consumed, and the remainder is then skipped.
			int size = readInt(offsets, currentLevel * 4) - index;
			int dataOffset = 2 + count * 4 + in.skipBytes(index);
			dataOffset += level.loadScene(in, size);
			dataOffset += in.skipBytes(readInt(offsets, (count - 1) * 4) - size
					- index);
			return dataOffset;
		} catch (Exception ex) {
		}

		return 0;
	}

	int readAnimations(DataInputStream in) {
		try {
			int dataOffset = 0;
			int count = in.readUnsignedShort();
			dataOffset += 2;
			Level.animations = new Animation[count];
			for (int i = 0; i < count; i++) {
				// This 16-bit value in front of each animation is read only to stay aligned and is
				// counted in the size.
				in.readUnsignedShort();
				dataOffset += 2;
				Animation animation = new Animation();
				Level.animations[i] = animation;
				dataOffset += animation.load(in);
			}

			return dataOffset;
		} catch (Exception ex) {
		}

		return 0;
	}

	/**
	 * With true only the misc and prince images load; with false the sandman and level tile images
	 * load as well, which needs levelStrings and tileImageIndex from loadLevel.
	 */
	static boolean loadImages(boolean critical) {
		try {
			System.gc();

			if (miscImage == null) {
				miscImage = Image.createImage("/misc.png");
			}

			if (princeImage == null) {
				princeImage = Image.createImage("/prince.png");
			}

			if (!critical) {
				if (sandmanImage == null) {
					sandmanImage = Image.createImage("/sandman.png");
				}

				if (tileImage == null) {
					tileImage = Image.createImage("/" + levelStrings[tileImageIndex]);
				}
			}

			return true;
		} catch (Exception ex) {
			// A failed load during level setup sends play to the pause menu.
			if (state == STATE_LEVEL_LOAD) {
				state = STATE_PAUSE_MENU;
			}
		}

		return false;
	}

	static void unloadImages(boolean critical) {
		sandmanImage = null;
		tileImage = null;

		if (critical) {
			princeImage = null;
			miscImage = null;
		}
	}

	void loadSounds() {
		try {
			InputStream in = getClass().getResourceAsStream("/sound.bin");
			byte[] buf = new byte[4];
			in.read(buf);
			// The first little-endian int is one more than the sound count; a table of 4 * count +
			// 4 bytes follows.
			soundCount = readIntLittleEndian(buf, 0) - 1;

			byte[] len = new byte[4 * soundCount + 4];
			in.read(len, 0, 4 * soundCount + 4);

			int offset = 0;
			soundData = new byte[soundCount][];

			for (int i = 0; i < soundCount; i++) {
				// Entries from byte 4 on are cumulative end offsets, e.g. 120 and 300 give chunks
				// of 120 and 180 bytes.
				int size = readIntLittleEndian(len, 4 * i + 4);
				int chunkSize = size - offset;

				soundData[i] = new byte[chunkSize];
				in.read(soundData[i], 0, chunkSize);
				offset = size;
			}

			in.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * One Sound object is reused: any sound still playing is stopped, then the object is
	 * re-initialised with the new tone data. Index -1 only stops playback, and nothing plays while
	 * sound is off.
	 */
	static void playSound(int index, int loops) {
		if (soundOn == 0) {
			return;
		}

		if (index > soundCount) {
			return;
		}

		if (index == -1) {
			if ((sound != null) && (sound.getState() == Sound.SOUND_PLAYING)) {
				sound.stop();
			}

			return;
		}

		if ((soundData == null) || (soundData[index] == null)) {
			return;
		}

		try {
			if (sound == null) {
				sound = new Sound(soundData[index], Sound.FORMAT_TONE);
			} else {
				if (sound.getState() == Sound.SOUND_PLAYING) {
					sound.stop();
				}

				sound.init(soundData[index], Sound.FORMAT_TONE);
			}

			sound.play(loops);
		} catch (Exception ex) {
		}
	}

	void drawWorld(int offsetX, int offsetY) {
		Graphics bufferGraphics = buffer.getGraphics();
		// The visible range is 128 by 96 pixels of world plus one extra tile each way, because the
		// camera can sit between tile edges.
		int startX = offsetX / tileWidth;
		int endX = startX + 128 / tileWidth + 1;
		int startY = offsetY / tileHeight;
		int endY = startY + 96 / tileHeight + 1;

		if (needsRedraw) {
			needsRedraw = false;
			drawTiles(bufferGraphics, startX, startY, endX, endY);
			cachedEndY = endY;
			cachedEndX = endX;
			cachedStartY = startY;
			cachedStartX = startX;
		}

		// When the camera moves horizontally, only the columns between the old and new ranges are
		// drawn into the buffer, over the slots the old columns used.
		if (cachedStartX != startX) {
			int drawStartX;
			int drawEndX;

			if (cachedStartX < startX) {
				drawStartX = cachedEndX + 1;
				drawEndX = endX;
			} else {
				drawStartX = startX;
				drawEndX = cachedStartX - 1;
			}

			drawTiles(bufferGraphics, drawStartX, startY, drawEndX, endY);
			cachedStartX = startX;
			cachedEndX = endX;
		}

		if (cachedStartY != startY) {
			int drawStartY;
			int drawEndY;

			if (cachedStartY < startY) {
				drawStartY = cachedEndY + 1;
				drawEndY = endY;
			} else {
				drawStartY = startY;
				drawEndY = cachedStartY - 1;
			}

			drawTiles(bufferGraphics, startX, drawStartY, endX, drawEndY);
			cachedStartY = startY;
			cachedEndY = endY;
		}

		// the buffer wraps around, so the visible area may be split in up to four parts
		int left = offsetX % bufferWidth;
		int top = offsetY % bufferHeight;
		int right = (offsetX + 128) % bufferWidth;
		int bottom = (offsetY + 96) % bufferHeight;

		// Example: bufferWidth 144 and offsetX 100 give left 100 and right 84, so buffer x 100-143
		// goes to screen x 0-43 and buffer x 0-83 goes to screen x 44-127.
		if (right > left) {
			if (bottom > top) {
				drawBufferRegion(left, top, 128, 96, 0, 16);
			} else {
				drawBufferRegion(left, top, 128, 96 - bottom, 0, 16);
				drawBufferRegion(left, 0, 128, bottom, 0, 112 - bottom);
			}
		} else if (bottom > top) {
			drawBufferRegion(left, top, 128 - right, 96, 0, 16);
			drawBufferRegion(0, top, right, 96, 128 - right, 16);
		} else {
			drawBufferRegion(left, top, 128 - right, 96 - bottom, 0, 16);
			drawBufferRegion(left, 0, 128 - right, bottom, 0, 112 - bottom);
			drawBufferRegion(0, top, right, 96 - bottom, 128 - right, 16);
			drawBufferRegion(0, 0, right, bottom, 128 - right, 112 - bottom);
		}
	}

	void drawTiles(Graphics g, int startX, int startY, int endX, int endY) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		// Each tile sits in the buffer at its world position modulo the buffer size, so positions
		// wrap back to 0.
		int bufY = startY * tileHeight % bufferHeight;

		for (int tileY = startY; tileY <= endY; tileY++) {
			int bufX = startX * tileWidth % bufferWidth;

			for (int tileX = startX; tileX <= endX; tileX++) {
				int tileIndex = tileIndex(tileX, tileY);
				g.setClip(bufX, bufY, tileWidth, tileHeight);

				// Off-map cells and cells whose flag byte is 0xFF are filled black.
				if ((tileIndex < 0) || ((tileMap[tileIndex] & 0xFF) == 255)) {
					g.setColor(0);
					g.fillRect(bufX, bufY, tileWidth, tileHeight);
				} else {
					int info = tileMap[tileIndex];
					// Bit 0 of the flag byte is the ninth bit of the tile id, e.g. flag 0x01 and
					// byte 0x23 give tile 291.
					int tileId = (tileMap[(tileIndex + 1)] & 0xFF)
							+ ((info & 0x1) << 8);
					// Tiles are read row by row from the sheet; with 16 tiles per row and 8-pixel
					// tiles, tile 35 is at x 24, y 16.
					int sx = tileId % tilesPerRow * tileWidth;
					int sy = tileId / tilesPerRow * tileHeight;

					if ((info & 0xC0) == 0) {
						g.drawImage(tileImage, bufX - sx, bufY - sy, Graphics.TOP | Graphics.LEFT);
					} else {
						// bit 6 flips the tile horizontally, bit 7 vertically
						int transform = 0;

						if ((info & 0x40) != 0) {
							transform |= DirectGraphics.FLIP_HORIZONTAL;
							// Flipping turns the whole sheet, so the source position is mirrored
							// to keep the same tile under the clip.
							sx = tileImage.getWidth() - sx - tileWidth;
						}

						if ((info & 0x80) != 0) {
							transform |= DirectGraphics.FLIP_VERTICAL;
							sy = tileImage.getHeight() - sy - tileHeight;
						}

						dg.drawImage(tileImage, bufX - sx, bufY - sy, Graphics.TOP | Graphics.LEFT,
								transform);
					}
				}

				bufX += tileWidth;
				if (bufX >= bufferWidth) {
					bufX -= bufferWidth;
				}
			}

			bufY += tileHeight;
			if (bufY >= bufferHeight) {
				bufY -= bufferHeight;
			}
		}
	}

	/**
	 * Returns the offset of a cell's flag byte in tileMap, or -1 for cells off the map.
	 */
	int tileIndex(int x, int y) {
		if ((x < 0) || (x >= mapWidth) || (y < 0) || (y >= mapHeight)) {
			return -1;
		}
		return (y * mapWidth + x) * 2;
	}

	/**
	 * Bits 1-5 of the flag byte give the type, with type 2 read as 1 and type 1 read as 3; off-map
	 * cells count as type 3.
	 */
	static byte tileType(int x, int y) {
		if ((x < 0) || (x >= mapWidth) || (y < 0) || (y >= mapHeight)) {
			return 3;
		}

		byte type = (byte) ((tileMap[((y * mapWidth + x) * 2)] & 0x3E) >> 1);

		if (type == 2) {
			return 1;
		}

		if (type == 1) {
			return 3;
		}

		return type;
	}

	void drawBufferRegion(int bufX, int bufY, int w, int h, int screenX,
			int screenY) {
		graphics.setClip(screenX, screenY, w, h);
		// Anchor 20 is TOP | LEFT; the buffer is placed so that buffer point (bufX, bufY) lands on
		// the screen point, and the clip keeps only the wanted region.
		graphics.drawImage(buffer, screenX - bufX, screenY - bufY, 20);
	}

	static void clearInput() {
		for (int i = 0; i < 7; i++) {
			// Clears pending edges too, so a press made during a screen change is not replayed in
			// the next state.
			keyPending[i] = (keyState[i] = 0);
		}

		lastKey = -1;
		inputTimer = 0;
	}

	protected void keyPressed(int keyCode) {
		if (inputLocked) {
			return;
		}

		int key = -1;

		switch (keyCode) {
		case KEY_UP_ARROW:
		case KEY_NUM2:
			key = 0;
			break;
		case KEY_DOWN_ARROW:
		case KEY_NUM8:
			key = 1;
			break;
		case KEY_LEFT_ARROW:
		case KEY_NUM4:
			key = 2;
			break;
		case KEY_RIGHT_ARROW:
		case KEY_NUM6:
			key = 3;
			break;
		case KEY_SOFTKEY3:
		case KEY_NUM5:
			// The centre key first clears lastKey, so its own slot, 4 in play or 6 elsewhere, is
			// set fresh below.
			lastKey = -1;
			key = state == STATE_PLAY ? 4 : 6;
			break;
		case KEY_SOFTKEY1:
			key = 5;
			break;
		case KEY_SOFTKEY2:
			key = 6;
			break;
		case KEY_END:
			running = 0;
		}

		if (key > -1) {
			// In play, pressing the same left or right key again within 4 ticks (about 320 ms)
			// marks it 3; lastKey and inputTimer are not reset here.
			if ((state == STATE_PLAY) && (lastKey == key)
					&& ((lastKey == 2) || (lastKey == 3)) && (inputTimer <= 4)) {
				keyState[key] = 3;
			} else {
				lastKey = (byte) key;
				inputTimer = 0;

				// If update has not yet seen the release, the press waits in keyPending so the -1
				// tick comes first.
				if (keyState[key] == -1) {
					keyPending[key] = 1;
				} else {
					keyPending[key] = 0;
					keyState[key] = 1;
				}
			}
		}
	}

	protected void keyReleased(int keyCode) {
		if (inputLocked) {
			return;
		}

		int key = -1;

		switch (keyCode) {
		case KEY_UP_ARROW:
		case KEY_NUM2:
			key = 0;
			break;
		case KEY_DOWN_ARROW:
		case KEY_NUM8:
			key = 1;
			break;
		case KEY_LEFT_ARROW:
		case KEY_NUM4:
			key = 2;
			break;
		case KEY_RIGHT_ARROW:
		case KEY_NUM6:
			key = 3;
			break;
		case KEY_SOFTKEY3:
		case KEY_NUM5:
			// Outside play the centre key records no release, because it acts as a one-tick select
			// there.
			key = state == STATE_PLAY ? 4 : key;
		}

		if (key > -1) {
			// If update has not yet seen the press, the release waits in keyPending so the press
			// still lasts one tick.
			if (keyState[key] == 1) {
				keyPending[key] = -1;
			} else {
				keyPending[key] = 0;
				keyState[key] = -1;
			}
		}
	}

	protected void hideNotify() {
		pauseGame();
	}

	protected void showNotify() {
	}
}
