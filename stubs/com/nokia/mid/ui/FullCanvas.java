/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas (an outside library not served
 * by any registry here): a MIDP 2.0 Canvas that is always full screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
