package pop2;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Level {
	// top left of the 128x96 world view, in world pixels
	static int cameraX;
	static int cameraY;
	// 0 the prince standing, 1 walking, 2 attacking, 3 a sandman
	static Animation[] animations;

	// The scene's objects. The kinds are 0 the prince's start, 1 the exit, 2 a sandman and 3 a
	// hint point, and -1 marks one that is gone. The value is a sandman's life or a hint's string.
	static int objectCount;
	static byte[] kinds;
	static byte[] values;
	static int[] objectX;
	static int[] objectY;

	// The prince is a box of 8x16 world pixels with its top left at x, y.
	static int x;
	static int y;
	static int life;
	static int jump;
	static boolean left;
	static boolean moving;
	static int attackTimer;
	static int hurtTimer;
	static int tick;

	void reset() {
		objectCount = 0;
	}

	/**
	 * A scene is a row of 4-byte objects: kind, tile x, tile y and value. Each object stands in its
	 * tile with its feet on the tile's bottom. This returns the bytes read.
	 */
	int loadScene(DataInputStream in, int size) throws Exception {
		int count = size / 4;
		kinds = new byte[count];
		values = new byte[count];
		objectX = new int[count];
		objectY = new int[count];

		for (int i = 0; i < count; i++) {
			kinds[i] = in.readByte();
			objectX[i] = in.readUnsignedByte() * GameScreen.tileWidth;
			objectY[i] = (in.readUnsignedByte() + 1) * GameScreen.tileHeight - 16;
			values[i] = in.readByte();
		}

		objectCount = count;
		return count * 4;
	}

	void start() {
		for (int i = 0; i < objectCount; i++) {
			if (kinds[i] == 0) {
				x = objectX[i];
				y = objectY[i];
			}
		}

		life = 3;
		jump = 0;
		left = false;
		attackTimer = 0;
		hurtTimer = 0;
		follow();
	}

	/**
	 * The type of the cell under a world pixel. Left of or above the map this is 3, as tileType
	 * reports outside it.
	 */
	static int type(int px, int py) {
		if ((px < 0) || (py < 0)) {
			return 3;
		}

		return GameScreen.tileType(px / GameScreen.tileWidth, py / GameScreen.tileHeight);
	}

	// Floors (type 1) and walls (type 3) hold whoever stands on them.
	static boolean solid(int px, int py) {
		int type = type(px, py);
		return (type == 1) || (type == 3);
	}

	void update() {
		byte[] keys = GameScreen.keyState;
		tick++;

		if (attackTimer > 0) {
			attackTimer--;
		}

		if (hurtTimer > 0) {
			hurtTimer--;
		}

		boolean standing = (y % GameScreen.tileHeight == 0)
				&& (solid(x, y + 16) || solid(x + 7, y + 16));

		if (jump > 0) {
			jump--;

			if ((type(x, y - 4) != 3) && (type(x + 7, y - 4) != 3)) {
				y -= 4;
			} else {
				jump = 0;
			}
		} else if (!standing) {
			y += 4;
		} else if (keys[0] == 1) {
			// A floor just above his head is climbed onto. Otherwise he jumps 16 px.
			if (type(x + 4, y - 1) == 1) {
				y -= GameScreen.tileHeight + 16;
			} else {
				jump = 4;
			}
		} else if ((keys[1] == 1) && (type(x + 4, y + 16) == 1)) {
			// He climbs down into the floor he stands on and falls on from there.
			y += GameScreen.tileHeight;
		}

		moving = false;
		int dx = keys[2] > 0 ? -1 : keys[3] > 0 ? 1 : 0;

		if (dx != 0) {
			left = dx < 0;
			// A double tap runs at twice the walking speed.
			dx *= (keys[2] == 3) || (keys[3] == 3) ? 4 : 2;
			int edge = left ? x + dx : x + 7 + dx;

			if ((type(edge, y) != 3) && (type(edge, y + 15) != 3)) {
				x += dx;
				moving = true;
			}
		}

		if (keys[4] == 1) {
			attackTimer = 3;
		}

		for (int i = 0; i < objectCount; i++) {
			int distX = x - objectX[i];
			boolean sameFloor = (y - objectY[i] < 16) && (objectY[i] - y < 16);

			if (kinds[i] == 2) {
				boolean reach = sameFloor && (distX <= 12) && (distX >= -12);

				if (reach && (keys[4] == 1)) {
					// A blow costs the sandman a life. With none left he is gone.
					if (--values[i] <= 0) {
						kinds[i] = -1;
					}

					GameScreen.playSound(13, 1);
				} else if (reach) {
					// Every hurt counts. After one the prince has a short time of grace.
					if (hurtTimer == 0) {
						hurtTimer = 12;
						GameScreen.hits++;
						life--;
						GameScreen.needsStatusRedraw = true;
						GameScreen.playSound(10, 1);

						if (life <= 0) {
							GameScreen.endLevel(false);
							return;
						}
					}
				} else if (sameFloor && (distX < 64) && (distX > -64)) {
					// A sandman walks up to the prince while a floor holds him and no wall stops him.
					int step = distX < 0 ? -1 : 1;
					int edge = step < 0 ? objectX[i] - 1 : objectX[i] + 8;

					if ((type(edge, objectY[i] + 8) != 3) && solid(edge, objectY[i] + 16)) {
						objectX[i] += step;
					}
				}
			} else if (sameFloor && (distX < 8) && (distX > -8)) {
				if (kinds[i] == 1) {
					GameScreen.endLevel(true);
					return;
				} else if ((kinds[i] == 3) && (GameScreen.hintsOn != 0)) {
					// A hint opens once. GameScreen's paint pages it after the deadline.
					kinds[i] = -1;
					GameScreen.activeHint = values[i];
					GameScreen.hintLine = 0;
					GameScreen.hintDeadline = GameScreen.currentTime + 1000L;
				}
			}
		}

		follow();
	}

	/**
	 * The camera keeps the prince in the middle of the view, but stays inside the map.
	 */
	static void follow() {
		cameraX = Math.max(0, Math.min(x - 60, GameScreen.mapWidth * GameScreen.tileWidth - 128));
		cameraY = Math.max(0, Math.min(y - 40, GameScreen.mapHeight * GameScreen.tileHeight - 96));
	}

	void draw() {
		Graphics g = GameScreen.graphics;

		for (int i = 0; i < objectCount; i++) {
			if (kinds[i] == 2) {
				animations[3].draw(GameScreen.sandmanImage, tick / 2, objectX[i] - cameraX,
						objectY[i] - cameraY + 16, x < objectX[i]);
			}
		}

		animations[attackTimer > 0 ? 2 : moving ? 1 : 0].draw(GameScreen.princeImage, tick / 2,
				x - cameraX, y - cameraY + 16, left);

		if (GameScreen.needsStatusRedraw) {
			// His life is a row of red marks at the right of the status bar.
			g.setClip(0, 0, 128, 16);
			g.setColor(0xFF0000);

			for (int i = 0; i < life; i++) {
				g.fillRect(120 - i * 8, 4, 6, 8);
			}
		}
	}
}
