/*
 * Stand-in for Nokia's UI API, which no registry serves: FullCanvas is a Canvas in full-screen
 * mode. Only what GameScreen uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
