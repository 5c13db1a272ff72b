/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics (an outside library not
 * served by any registry here): only the member the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	/** manipulation: 0, FLIP_HORIZONTAL 8192, FLIP_VERTICAL 16384, ROTATE_90/180/270 and their sums. */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
