/*
 * Stand-in for Nokia's UI API, which no registry serves: DirectUtils hands out a DirectGraphics
 * that does the flips for real with Graphics.drawRegion and the matching Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int transform = Sprite.TRANS_NONE;

				if ((manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL)) == (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
					transform = Sprite.TRANS_ROT180;
				} else if ((manipulation & FLIP_HORIZONTAL) != 0) {
					transform = Sprite.TRANS_MIRROR;
				} else if ((manipulation & FLIP_VERTICAL) != 0) {
					transform = Sprite.TRANS_MIRROR_ROT180;
				}

				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
