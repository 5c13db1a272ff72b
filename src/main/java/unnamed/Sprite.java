package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of equal frames, numbered row by row; a sheet made from a whole image has one frame.
 */
public final class Sprite {

	public Image image;
	public int width;
	public int height;

	/**
	 * The whole entry of the loaded pak as one frame.
	 */
	public Sprite(String name) {
		this(UiSkin.loadImage(name));
	}

	public Sprite(String name, int frameWidth, int frameHeight) {
		image = UiSkin.loadImage(name);
		width = frameWidth;
		height = frameHeight;
	}

	public Sprite(Image img) {
		image = img;
		width = img.getWidth();
		height = img.getHeight();
	}

	/**
	 * Draws the frame with its top-left corner at (x, y); tr is a DirectGraphics transform.
	 */
	public final void draw(Graphics g, int x, int y, int frame, int tr) {
		int cols = image.getWidth() / width;
		if (cols < 1) {
			cols = 1;
		}
		UiSkin.drawImageClipped(g, image, frame % cols * width, frame / cols * height, width, height, tr, x, y, 20);
	}
}
