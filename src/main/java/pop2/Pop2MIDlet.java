package pop2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Pop2MIDlet extends MIDlet {
	static GameScreen screen;

	/**
	 * The host calls this on start and on every resume. The canvas is made current and its loop
	 * started only once.
	 */
	protected void startApp() {
		if (screen == null) {
			screen = new GameScreen(this);
			Display.getDisplay(this).setCurrent(screen);
			new Thread(screen).start();
		}
	}

	protected void pauseApp() {
	}

	/**
	 * GameScreen.run calls this once its loop has ended, before notifyDestroyed. The progress and
	 * settings are saved on the way out.
	 */
	protected void destroyApp(boolean unconditional) {
		GameScreen.saveRecords();
	}
}
