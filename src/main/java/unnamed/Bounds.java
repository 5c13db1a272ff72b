package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Layout cursor of a form paint: elements draw at (x, y) and move it on; rowHeight is the height of
 * the current line. clipY and clipHeight are the visible band of the form. The statics hold the
 * metrics of the form font.
 */
public final class Bounds {

	public short x;
	public short y;
	public short rowHeight;
	public short clipY;
	public short clipHeight;
	public UiSkin skin;

	public static Font font;
	public static int lineHeight;
	/**
	 * Width of a CJK character ('中').
	 */
	public static int charWidth;

	static {
		setFont(Font.getFont(0, 0, 8));
	}

	public static void setFont(Font f) {
		font = f;
		lineHeight = f.getHeight();
		charWidth = f.charWidth('中');
	}

	/**
	 * True if the current line, at least lineHeight tall, overlaps the visible band.
	 */
	public final boolean isVisible() {
		int h = rowHeight > lineHeight ? rowHeight : lineHeight;
		return y + h > clipY && y < clipY + clipHeight;
	}
}
