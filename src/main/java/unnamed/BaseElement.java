package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base of every form element. left, top, width and height are the element's box (-32768 = not
 * known); clipX, clipY, clipW and clipH the content box its children are laid out in.
 */
public abstract class BaseElement {

	/**
	 * 38 colours for each theme: 水晶紫, 玫瑰金, 晴空蓝, 金属灰 and 自定义 (row 4, which starts as a copy of
	 * 金属灰; entries 0 to 9 are set by g:adduic and the record "SetUi"). 0-1 body gradient, 2 screen
	 * background, 3 text, 4-5 window gradient, 7 busy box, 8-9 box lines, 11 command text, 15 table
	 * and button frame, 19-20 title and soft key bar, 21 title grid, 22 screen frame, 23 window
	 * frame, 24-25 button halves and tabs, 26 progress bar, 30 tab strip, 35-36 focused button
	 * halves, 37 focus highlight.
	 */
	public static int[][] palette = {
		{ 0x64447B, 0x382645, 0x291C33, 0xFFFFFF, 0x734E8E, 0x442E54, 0x8D5FAD, 0x2F203A, 0xAB74D2, 0x543967,
			0x9867BB, 0xFFE07A, 0xC6A6DD, 0x7C5499, 0x593C6D, 0xD4B6EA, 0x9364B5, 0x704C8A, 0x483159, 0x80569D,
			0x3F2B4E, 0x885CA8, 0xC3A3DA, 0x9D6AC1, 0x8A5EAA, 0x614278, 0x5FD35A, 0xA46FCA, 0x6B4984, 0x3C294A,
			0x2C1E36, 0xD9BBEE, 0x7E559B, 0x543968, 0x342340, 0xFFE9A8, 0xF2C45A, 0xE1C4F5 },
		{ 0x7B544A, 0x452F29, 0x33231F, 0xFFFFFF, 0x8E6155, 0x543932, 0xAD7668, 0x3A2723, 0xD28F7E, 0x67463E,
			0xBB7F70, 0xFFE07A, 0xDDB6AC, 0x99685C, 0x6D4A41, 0xEAC5BC, 0xB57B6D, 0x8A5E53, 0x593D35, 0x9D6B5E,
			0x4E352F, 0xA87265, 0xDAB3A9, 0xC18374, 0xAA7466, 0x785248, 0x5FD35A, 0xCA8979, 0x845A4F, 0x4A322C,
			0x362520, 0xEECAC1, 0x9B695D, 0x68473E, 0x402C26, 0xFFE9A8, 0xF2C45A, 0xF5D2C9 },
		{ 0x3E617B, 0x223745, 0x1A2833, 0xFFFFFF, 0x47708E, 0x2A4254, 0x5689AD, 0x1D2E3A, 0x69A6D2, 0x345267,
			0x5E94BB, 0xFFE07A, 0xA0C4DD, 0x4C7999, 0x36566D, 0xB0D2EA, 0x5A8FB5, 0x456D8A, 0x2C4659, 0x4E7C9D,
			0x273E4E, 0x5485A8, 0x9DC0DA, 0x6099C1, 0x5587AA, 0x3C5F78, 0x5FD35A, 0x65A0CA, 0x426984, 0x253B4A,
			0x1B2B36, 0xB5D6EE, 0x4E7B9B, 0x345268, 0x203340, 0xFFE9A8, 0xF2C45A, 0xBEDEF5 },
		{ 0x6E747B, 0x3A3F45, 0x2A2E33, 0xFFFFFF, 0x80868E, 0x484D54, 0xA0A6AD, 0x30353A, 0xC8CDD2, 0x5A6067,
			0xB0B5BB, 0xFFE07A, 0xD5D9DD, 0x8C9299, 0x60666D, 0xE2E6EA, 0xA8AEB5, 0x7C838A, 0x4C5259, 0x8E959D,
			0x41474E, 0x9AA1A8, 0xD0D5DA, 0xB5BBC1, 0x9BA2AA, 0x6A7178, 0x5FD35A, 0xC0C5CA, 0x767D84, 0x3E444A,
			0x2C3136, 0xE8EBEE, 0x8D949B, 0x5B6168, 0x353A40, 0xFFE9A8, 0xF2C45A, 0xEDF1F5 },
		new int[38]
	};
	public static byte theme = 3;

	static {
		System.arraycopy(palette[3], 0, palette[4], 0, 38);
	}

	public BaseElement parent;
	public String id;
	public String text;
	public boolean visible = true;
	public short left;
	public short top;
	public short width = -32768;
	public short height = -32768;
	public short clipX;
	public short clipY;
	public short clipW;
	public short clipH;
	public int styleId = -1;
	public int bgColor = -1;
	public short[][] hitBox;
	public String hint;
	public boolean hintShown;
	public byte keyLeft;
	public byte keyRight;
	public String keyLeftScript;
	public String keyRightScript;

	/**
	 * Lays the element out at the cursor, draws it and returns the cursor moved past it.
	 */
	public abstract Bounds paint(Graphics g, Bounds b);

	public BaseElement findById(String s) {
		return id != null && id.equals(s) ? this : null;
	}

	public boolean isSelectable() {
		return false;
	}

	public boolean contains(int x, int y) {
		return false;
	}

	public void activate() {
	}

	public void handlePointer(int x, int y) {
	}

	/**
	 * No form attribute names a neighbour, so navigation follows the leaf order.
	 */
	public BaseElement findNeighbor(BaseElement from, byte direction) {
		return null;
	}

	public void setPicId(int i) {
	}

	public final FormPanel getForm() {
		BaseElement e = this;
		while (!(e instanceof FormPanel)) {
			e = e.parent;
		}
		return (FormPanel) e;
	}

	/**
	 * Attributes every element shares: nm is the id.
	 */
	public final void loadId(AttributeParser p) {
		id = p.getAttribute(null, "nm");
	}

	/**
	 * Reads up to the element's end tag. Its text, with line breaks as spaces and trimmed, is
	 * appended to text.
	 */
	public final void finishTag(AttributeParser p, String tag) throws Exception {
		int level = p.depth;
		while (p.eventType != XmlPullParser.END_TAG || !p.tagName.equals(tag) || p.depth != level) {
			String s;
			if (p.next() == XmlPullParser.TEXT && (s = p.getText().replace('\n', ' ').replace('\r', ' ').trim()).length() > 0) {
				text = text == null ? s : text + s;
			}
		}
	}

	/**
	 * Breaks s into lines no wider than width; '`' forces a break. Always at least one line.
	 */
	public static String[] wrapText(String s, int width, Font f) {
		Vector lines = new Vector();
		int start = 0;
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '`') {
				lines.addElement(s.substring(start, i));
				start = i + 1;
				w = 0;
				continue;
			}
			if (w + f.charWidth(c) > width && i > start) {
				lines.addElement(s.substring(start, i));
				start = i;
				w = 0;
			}
			w += f.charWidth(c);
		}
		lines.addElement(s.substring(start));
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	/**
	 * Colour i of n steps from c0 to c1, channel by channel.
	 */
	public static int gradientColor(int c0, int c1, int i, int n) {
		int c = 0;
		for (int shift = 0; shift <= 16; shift += 8) {
			int a = c0 >> shift & 0xff;
			c |= a + ((c1 >> shift & 0xff) - a) * i / n << shift;
		}
		return c;
	}

	/**
	 * Speech bubble of w x h holding lines. Type 0 has its top at y; type 1 ends at y, with a tail
	 * at its right end pointing down to the speaker.
	 */
	public static void drawBubble(Graphics g, String[] lines, int w, int h, int x, int y, byte type) {
		if (type == 1) {
			y -= h;
			g.setColor(0xffffff);
			g.fillTriangle(x + w - 10, y + h, x + w - 2, y + h, x + w + 4, y + h + 5);
			g.setColor(0);
			g.drawLine(x + w - 10, y + h + 1, x + w + 4, y + h + 5);
			g.drawLine(x + w - 2, y + h + 1, x + w + 4, y + h + 5);
		}
		g.setColor(0xffffff);
		g.fillRoundRect(x - 2, y - 1, w + 4, h + 2, 6, 6);
		g.setColor(0);
		g.drawRoundRect(x - 2, y - 1, w + 4, h + 2, 6, 6);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], x, y + i * Bounds.lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Builds the element of the first tag in the stream (a chat row) in a scratch panel.
	 */
	public static BaseElement createFrom(InputStream in, GameCanvas canvas, GameCanvas2 handler) {
		FormPanel panel = new FormPanel(canvas, handler);
		try {
			AttributeParser p = new AttributeParser(in);
			while (p.next() != XmlPullParser.START_TAG) {
			}
			panel.parseTag(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return panel.get(0);
	}
}
