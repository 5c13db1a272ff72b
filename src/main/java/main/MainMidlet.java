package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas2;

/**
 * The MIDlet: shows the game canvas and starts its thread on the first startApp.
 */
public class MainMidlet extends MIDlet {

	private GameCanvas2 canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas2(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startGame();
		}
	}

	protected void pauseApp() {
		canvas.pause();
	}

	protected void destroyApp(boolean unconditional) {
	}
}
