/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils (an outside library not served
 * by any registry here): hands out a DirectGraphics that draws through MIDP 2.0 drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	/** Nokia manipulation value, then the MIDP 2.0 Sprite transform that draws the same. */
	private static final int[] TRANSFORMS = {0, 0, 8192, 2, 16384, 1, 90, 6, 180, 3, 270, 5, 8282, 7, 16474, 4};

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int transform = 0;
				for (int i = 0; i < TRANSFORMS.length; i += 2) {
					if (TRANSFORMS[i] == manipulation) transform = TRANSFORMS[i + 1];
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
