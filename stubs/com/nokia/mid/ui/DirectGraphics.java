/*
 * Stand-in for Nokia's UI API, which no registry serves: the flips of DirectGraphics.drawImage.
 * Only what GameScreen and Level use is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 8192;
	int FLIP_VERTICAL = 16384;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
