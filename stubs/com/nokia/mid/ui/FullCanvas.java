/*
 * Stand-in for Nokia's UI API, which no registry serves: FullCanvas is a Canvas in full-screen
 * mode, with the key codes of the phone's other keys. Only what GameScreen uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	public static final int KEY_UP_ARROW = -1;
	public static final int KEY_DOWN_ARROW = -2;
	public static final int KEY_LEFT_ARROW = -3;
	public static final int KEY_RIGHT_ARROW = -4;
	public static final int KEY_SOFTKEY1 = -6;
	public static final int KEY_SOFTKEY2 = -7;
	public static final int KEY_SOFTKEY3 = -5;
	public static final int KEY_END = -11;

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
