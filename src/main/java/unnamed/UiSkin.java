/*
 * Draws the game's interface icons, frames and boxes, and holds a few string and resource helpers.
 * loadPack must run before drawIcon, widthOf or heightOf, because those index the ids table and
 * the sprites array that it fills. loadPack reads the icon table once from /uiId.dat, reads the
 * named .pak into the parallel packNames and packData arrays, and builds one of two sprite sets
 * depending on GameCanvas2.jadMode. drawIcon passes an icon id through remapIcon and then picks
 * one of four ways to draw it: nothing, a shape drawn in place, a sprite frame taken from the
 * table, or the subclass's drawFrame. Sprite arrays, the pak arrays and the transform constants
 * are static, so every instance shares them.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply the drawing and the sizes for ids from 195 upward and for packed shorts.
 */
public abstract class UiSkin
{
	/**
	 * Holds pairs of bytes: ids[id*2] is a sprite index and ids[id*2+1] is the frame passed to
	 * Sprite.draw.
	 */
	private static byte[] ids;
	/**
	 * Replaced by the first int of /uiId.dat, and gives the length of the sprites array.
	 */
	public static int spriteCount = 34;
	/**
	 * packData[i] holds the bytes of the pak entry named packNames[i].
	 */
	public static byte[][] packData;
	public static String[] packNames;
	public final void drawIcon(Graphics g, int id, int x, int y, int tr)
	{
		// Remapping comes first so that theme variants of ids 1 to 4 go through the same ranges
		// below.
		id = remapIcon(id);
		// Ids 10000 to 10009 draw nothing, but widthOf and heightOf still report them as 16 by 16.
		if (id >= 10000 && id < 10010)
			return;
		// widthOf returns 16 for this id and drawRect covers width plus one pixel, so the outline
		// is 17 by 17.
		if (id == 10020)
		{
			g.setColor(0xffff);
			g.drawRect(x, y, widthOf(id), heightOf(id));
			return;
		}
		// Every id from 10010 up, apart from 10020, draws frame 0 of sprite 8 with the caller's
		// transform.
		if (id >= 10010)
		{
			sprites[8].draw(g, x, y, 0, tr);
			return;
		}
		// Ids below 195 are looked up in the table; for example, id 3 draws sprite ids[6] at frame
		// ids[7].
		if (id < 195)
		{
			// In jadMode 0, ids 7, 28 and 29 use a fixed transform and id 10 is drawn
			// untransformed, whatever tr the caller passed.
			if (GameCanvas2.jadMode == 0)
			{
				if (id == 7)
					sprites[ids[id << 1]].draw(g, x, y, ids[(id << 1) + 1], transformRot270);
				else if (id == 10)
					sprites[ids[id << 1]].draw(g, x, y, ids[(id << 1) + 1], 0);
				else if (id == 28)
					sprites[ids[id << 1]].draw(g, x, y, ids[(id << 1) + 1], transformFlipV);
				else if (id == 29)
					sprites[ids[id << 1]].draw(g, x, y, ids[(id << 1) + 1], transformRot90);
				else
					sprites[ids[id << 1]].draw(g, x, y, ids[(id << 1) + 1], tr);
			}
			else
				sprites[ids[id << 1]].draw(g, x, y, ids[(id << 1) + 1], tr);
			return;
		}
		// From 195 upward, id minus 195 is a frame index for the subclass; jadMode 0 first catches
		// some frames and draws them directly.
		if (GameCanvas2.jadMode == 0)
		{
			// Frames 46 to 49 (ids 241 to 244) differ only in colour: each is a filled 30 by 17
			// ellipse inset 5 px.
			if (id - 195 == 46)
			{
				g.setColor(0xc955ff);
				g.fillArc(x + 5, y + 5, 30, 17, 0, 360);
				return;
			}
			if (id - 195 == 47)
			{
				g.setColor(0xff7b93);
				g.fillArc(x + 5, y + 5, 30, 17, 0, 360);
				return;
			}
			if (id - 195 == 48)
			{
				g.setColor(0x4a84ff);
				g.fillArc(x + 5, y + 5, 30, 17, 0, 360);
				return;
			}
			if (id - 195 == 49)
			{
				g.setColor(0x08bbff);
				g.fillArc(x + 5, y + 5, 30, 17, 0, 360);
				return;
			}
			// Frames 54 to 57 draw a glyph twice in black, one pixel higher and one of those one
			// pixel further right, as a shadow, and then draw it in colour at (x, y).
			if (id - 195 == 54)
			{
				g.setColor(0x000000);
				g.drawString("！", x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
				g.drawString("！", x, y - 1, Graphics.TOP | Graphics.LEFT);
				g.setColor(0x748d7b);
				g.drawString("！", x, y, Graphics.TOP | Graphics.LEFT);
				return;
			}
			if (id - 195 == 55)
			{
				g.setColor(0x000000);
				g.drawString("！", x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
				g.drawString("！", x, y - 1, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xffc400);
				g.drawString("！", x, y, Graphics.TOP | Graphics.LEFT);
				return;
			}
			if (id - 195 == 56)
			{
				g.setColor(0x000000);
				g.drawString("？", x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
				g.drawString("？", x, y - 1, Graphics.TOP | Graphics.LEFT);
				g.setColor(0x748d7b);
				g.drawString("？", x, y, Graphics.TOP | Graphics.LEFT);
				return;
			}
			if (id - 195 == 57)
			{
				g.setColor(0x000000);
				g.drawString("？", x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
				g.drawString("？", x, y - 1, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xffc400);
				g.drawString("？", x, y, Graphics.TOP | Graphics.LEFT);
				return;
			}
			drawFrame(g, id - 195, x, y, tr);
			return;
		}
		drawFrame(g, id - 195, x, y, tr);
	}

	public final void drawPackedIcon(Graphics g, short[] pack, int x, int y, int width, int height, int param)
	{
		drawPacked(g, pack, x, y, width, height, param);
	}

	public abstract void drawFrame(Graphics g, int frame, int x, int y, int tr);

	public abstract void drawPacked(Graphics g, short[] pack, int x, int y, int width, int height, int param);

	public abstract int frameWidth(int frame);

	public abstract int frameHeight(int frame);

	/**
	 * Both packed measures pass straight to the subclass.
	 */
	public final int packedWidth(short[] pack)
	{
		return measureWidth(pack);
	}

	public final int packedHeight(short[] pack)
	{
		return measureHeight(pack);
	}

	public abstract int measureWidth(short[] pack);

	public abstract int measureHeight(short[] pack);

	/**
	 * Ids from 10000 up are 16 px, ids below 195 take the table sprite's width, and the rest ask
	 * frameWidth with id minus 195.
	 */
	public final int widthOf(int id)
	{
		if (id >= 10000)
			return 16;
		if (id >= 10010)
			return sprites[8].width;
		if (id < 195)
			return sprites[ids[id << 1]].width;
		return frameWidth(id - 195);
	}

	public final int heightOf(int id)
	{
		if (id >= 10000)
			return 16;
		if (id >= 10010)
			return sprites[8].height;
		if (id < 195)
			return sprites[ids[id << 1]].height;
		return frameHeight(id - 195);
	}

	/**
	 * The ids table is read only while ids is still null, but the pak and the sprite set are
	 * rebuilt on every call.
	 */
	public static void loadPack(String pakName)
	{
		if (ids == null)
		{
			// The file holds an int sprite count, then an int length, then that many bytes for the
			// table.
			InputStream in = "".getClass().getResourceAsStream("/uiId.dat");
			DataInputStream dis = new DataInputStream(in);
			try
			{
				spriteCount = dis.readInt();
				int len = dis.readInt();
				ids = new byte[len];
				for (int i = 0; i < len; i++)
					ids[i] = dis.readByte();
				in.close();
				dis.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		UiSkin.readPak(pakName);
		if (GameCanvas2.jadMode == 0)
			loadSpritesSet2();
		else
			loadSpritesSet1();
	}

	/**
	 * In jadMode 0 this returns at once and extraSprites keeps its current value. Otherwise it
	 * fills eight slots from /ui/, named theme*10+i for themes up to 3 and 10+i above that; for
	 * example, theme 2, slot 5 loads /ui/25.png.
	 */
	public static void loadExtraSprites()
	{
		if (GameCanvas2.jadMode == 0)
			return;
		extraSprites = null;
		extraSprites = new Sprite[8];
		int i = 0;
		// A single try wraps the loop, so the first failed image leaves that slot and all later
		// slots null.
		try
		{
			for (i = 0; i < 8; i++)
				if (i != 1 || GameCanvas2.jadMode != 1)
					if (BaseElement.theme <= 3)
						extraSprites[i] = new Sprite(Image.createImage("/ui/" + (BaseElement.theme * 10 + i) + ".png"));
					else
						extraSprites[i] = new Sprite(Image.createImage("/ui/" + (10 + i) + ".png"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Each index has its own try, so a failed image leaves only its own slot null. The listed
	 * indices are never loaded and stay null, and some indices pass two extra ints to the Sprite
	 * constructor.
	 */
	public static void loadSpritesSet1()
	{
		sprites = new Sprite[spriteCount];
		for (int i = 0; i < spriteCount; i++)
			try
			{
				if (i != 2 && i != 6 && i != 22 && i != 23 && i != 26 && i != 27 && i != 30 && i != 31)
					if (i == 0)
						sprites[i] = new Sprite(i + ".png", 6, 9);
					else
						if (i == 7)
							sprites[i] = new Sprite(i + ".png", 5, 7);
						else
							if (i == 16)
								sprites[i] = new Sprite(i + ".png", 18, 11);
							else
								if (i == 20)
									sprites[i] = new Sprite(i + ".png", 15, 14);
								else
									if (i == 11)
										sprites[i] = new Sprite(i + ".png", 8, 18);
									else
										if (i == 17)
											sprites[i] = new Sprite(i + ".png", 16, 16);
										else
											if (i == 18)
												sprites[i] = new Sprite(i + ".png", 12, 12);
											else
												if (i == 33)
													sprites[i] = new Sprite(i + ".png", 13, 15);
												else
													sprites[i] = new Sprite(i + ".png");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}

	/**
	 * Works like loadSpritesSet1, with a different set of skipped indices and different two-int
	 * indices.
	 */
	public static void loadSpritesSet2()
	{
		sprites = new Sprite[spriteCount];
		for (int i = 0; i < spriteCount; i++)
			try
			{
				if (i != 2 && i != 6 && i != 9 && i != 13)
					if (i == 0)
						sprites[i] = new Sprite(i + ".png", 6, 9);
					else
						if (i == 7)
							sprites[i] = new Sprite(i + ".png", 5, 7);
						else
							if (i == 11)
								sprites[i] = new Sprite(i + ".png", 8, 18);
							else
								if (i == 14)
									sprites[i] = new Sprite(i + ".png", 16, 16);
								else
									if (i == 15)
										sprites[i] = new Sprite(i + ".png", 12, 12);
									else
										if (i == 17)
											sprites[i] = new Sprite(i + ".png", 15, 14);
										else
											if (i == 18)
												sprites[i] = new Sprite(i + ".png", 13, 15);
											else
												sprites[i] = new Sprite(i + ".png");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}

	/**
	 * A theme above 3 counts as 0, and theme 0 leaves every id unchanged. For themes 1 to 3, ids 1
	 * to 4 move up by 161 + (t-1)*4; for example, theme 2 turns id 3 into 168, which is still
	 * below 195 and so still a table lookup.
	 */
	public static int remapIcon(int id)
	{
		byte t = BaseElement.theme;
		if (t > 3)
			t = 0;
		if (id > 0 && id < 5 && t > 0)
		{
			id += 161 + ((t - 1) * 4);
		}
		return id;
	}

	/**
	 * Type 1 draws a themed window with a title bar and a soft-key bar. Type 2 draws a
	 * fixed-colour bevel with icon 5 at the corners. Types 0 and 3 draw a themed triple outline
	 * with icon 4 at the corners, and any other type draws nothing.
	 */
	public final void drawStyledBox(Graphics g, int x, int y, int w, int h, int type)
	{
		switch (type)
		{
		case 1:
		{
			g.setColor(BaseElement.palette[BaseElement.theme][2]);
			g.fillRect(x, y, w, 5 + FormPanel.titleHeight + 4 + y);
			g.fillRect(x, h - 5 - FormPanel.softKeyHeight - 4, w, 5 + FormPanel.softKeyHeight + 4);
			g.fillRect(x, y + 5 + FormPanel.titleHeight, 5, h - (5 + FormPanel.titleHeight) * 2);
			g.fillRect(w - 5, y + 5 + FormPanel.titleHeight, 5, h - (5 + FormPanel.titleHeight) * 2);
			int titleX = 5 + x, titleY = 5 + y, titleW = w - 10, titleH = FormPanel.titleHeight;
			// Each gradient row is one pixel high. The first and last rows are inset 2 px at each
			// end and the second and second-to-last rows 1 px, which rounds the bar's ends.
			for (int i = 0; i < titleH; i++)
			{
				g.setColor(BaseElement.gradientColor(BaseElement.palette[BaseElement.theme][19], BaseElement.palette[BaseElement.theme][20], i, titleH));
				if (i == 0 || i == titleH - 1)
				{
					g.fillRect(titleX + 2, titleY + i, titleW - 4, 1);
				}
				else
					if (i == 1 || i == titleH - 2)
					{
						g.fillRect(titleX + 1, titleY + i, titleW - 2, 1);
					}
					else
					{
						g.fillRect(titleX, titleY + i, titleW, 1);
					}
			}
			g.setColor(BaseElement.palette[BaseElement.theme][21]);
			// Lines are drawn across the title every 7 px, starting 4 px below its top, and
			// vertical lines every 8 px, starting 4 px from x.
			for (int j = 0; j <= (FormPanel.titleHeight - 8) / 7; j++)
				g.drawLine(x + 5, y + 5 + 4 + 7 * j, x + 5 + w - 10 - 1, y + 5 + 4 + 7 * j);
			for (int i = 0; i < ((w - 8) / 8); i++)
			{
				g.drawLine(x + 4 + 8 * i, y + 5, x + 4 + 8 * i, y + 5 + FormPanel.titleHeight - 1);
			}
			g.setColor(BaseElement.palette[BaseElement.theme][22]);
			g.drawRoundRect(x + 5, y + 5, w - 11, FormPanel.titleHeight - 1, 5, 5);
			g.drawRect(x + 5 + 1, y + 5 + 1, w - 10 - 3, FormPanel.titleHeight - 3);
			// bodyInset is the 5 px margin plus the title height plus a 2 px gap, and the body's
			// height is h minus twice that.
			int bodyInset = (5 + FormPanel.titleHeight + 2);
			g.drawRoundRect(x + 5, y + bodyInset, w - 10 - 1, h - bodyInset * 2 - 1, 5, 5);
			g.drawRect(x + 5 + 1, y + bodyInset + 1, w - 10 - 3, h - bodyInset * 2 - 3);
			int keysH = FormPanel.softKeyHeight, keysW = w - 10;
			// keysY is h - 5 - keysH, so the bar's bottom edge sits 5 px above h.
			int keysX = 5 + x, keysY = h - (5 + keysH);
			for (int i = 0; i < keysH; i++)
			{
				g.setColor(BaseElement.gradientColor(BaseElement.palette[BaseElement.theme][19], BaseElement.palette[BaseElement.theme][20], i, keysH));
				if (i == 0 || i == keysH - 1)
				{
					g.fillRect(keysX + 2, keysY + i, keysW - 4, 1);
				}
				else
					if (i == 1 || i == keysH - 2)
					{
						g.fillRect(keysX + 1, keysY + i, keysW - 2, 1);
					}
					else
					{
						g.fillRect(keysX, keysY + i, keysW, 1);
					}
			}
			g.setColor(BaseElement.palette[BaseElement.theme][22]);
			g.drawRoundRect(x + 5, keysY, w - 11, keysH - 1, 5, 5);
			g.drawRect(x + 5 + 1, keysY + 1, w - 10 - 3, keysH - 3);
			g.setColor(BaseElement.palette[BaseElement.theme][22]);
			g.drawRoundRect(1 + x, 1 + y, w - 2 - 1, h - 2 - 1, 5, 5);
			g.drawRect(x + 2, y + 2, w - 2 - 3, h - 2 - 3);
		}
			break;
		case 2:
		{
			g.setColor(0x000000);
			g.drawRect(x, y, w, h);
			g.drawRect(x + 2, y + 2, w - 4, h - 4);
			g.setColor(0xffcd54);
			g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
			g.setColor(0xdd9e31);
			g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
			g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
			g.setColor(0xab5400);
			g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
			// One corner icon is drawn four times, with no transform, a vertical flip, a
			// horizontal mirror and a 180-degree rotation. Subtracting the icon's size minus one
			// aligns its far edge with the frame's right or bottom line.
			drawIcon(g, 5, x, y, 0);
			drawIcon(g, 5, x, y + h - heightOf(5) + 1, transformFlipV);
			drawIcon(g, 5, x + w - widthOf(5) + 1, y, transformMirrorH);
			drawIcon(g, 5, x + w - widthOf(5) + 1, y + h - heightOf(5) + 1, transformRot180);
		}
			break;
		case 0:
		case 3:
		{
			g.setColor(BaseElement.palette[BaseElement.theme][8]);
			g.drawRect(x, y, w, h);
			g.drawRect(x + 2, y + 2, w - 4, h - 4);
			g.setColor(BaseElement.palette[BaseElement.theme][9]);
			g.drawRect(x + 1, y + 1, w - 2, h - 2);
			// These corners sit 3 px outside the frame on each side.
			drawIcon(g, 4, x - 3, y - 3, 0);
			drawIcon(g, 4, x - 3, y + 3 + h - heightOf(4) + 1, transformFlipV);
			drawIcon(g, 4, x + 3 + w - widthOf(4) + 1, y - 3, transformMirrorH);
			drawIcon(g, 4, x + 3 + w - widthOf(4) + 1, y + 3 + h - heightOf(4) + 1, transformRot180);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Each digit becomes icon 16 + digit, and leading zeros are skipped. For 42, the digits are 0,
	 * 4, 2, so x moves back 4: icon 20 is drawn at the original x and icon 18 at x+4. For 7, only
	 * icon 23 is drawn, at x+4.
	 */
	public final void drawNumber(Graphics g, int number, int x, int y)
	{
		byte[] digits = new byte[3];
		digits[0] = (byte) (number / 100);
		digits[1] = (byte) (number % 100 / 10);
		digits[2] = (byte) (number % 10);
		for (int j = 0; j < 3; j++)
		{
			if (digits[j] == 0)
				digits[j] = (byte) (0 + 16);
			else
				digits[j] += 16;
		}
		if (digits[0] > 16)
			drawIcon(g, digits[0], x, y, 0);
		else
			x -= 4;
		if (digits[0] > 16 || digits[1] > 16)
			drawIcon(g, digits[1], x + 4, y, 0);
		drawIcon(g, digits[2], x + 8, y, 0);
	}

	/**
	 * Draws icons 17 to 25 in a row, w px apart, starting at x+1.
	 */
	public final void drawTileRow(Graphics g, int x, int y, int w)
	{
		for (int i = 0; i < 9; i++)
			drawIcon(g, 17 + i, x + i * w + 1, y, 0);
	}

	/**
	 * Reads one character of modified UTF-8 whose stored bytes are each inverted; for example, a
	 * stored 0xBE becomes 0x41, 'A'. It returns -1 at end of stream, and also on a bad lead or
	 * continuation byte, because the exception is swallowed.
	 */
	public static int readUtfChar(InputStream in)
	{
		int byte2, char2, char3;
		int char1;
		try
		{
			char1 = in.read();
			if (char1 == -1)
				return char1;
			// Continuation bytes are inverted the same way. A continuation read at end of stream
			// gives -1 ^ 0xff, which fails the 10xx check and so returns -1.
			char1 ^= 0xff;
			char value = 0;
			switch ((char1 & 0xff) >> 4)
			{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			{
				/* 0xxxxxxx*/
				value = (char) char1;
			}
				break;
			case 12:
			case 13:
			{
				/* 110x xxxx   10xx xxxx*/
				byte2 = in.read() ^ 0xff;
				if ((byte2 & 0xC0) != 0x80)
				{
					throw new UTFDataFormatException();
				}
				value = (char) (((char1 & 0x1F) << 6) | (byte2 & 0x3F));
			}
				break;
			case 14:
			{
				/* 1110 xxxx  10xx xxxx  10xx xxxx */
				char2 = in.read() ^ 0xff;
				char3 = in.read() ^ 0xff;
				if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
				{
					throw new UTFDataFormatException();
				}
				value = (char) (((char1 & 0x0F) << 12) |
						((char2 & 0x3F) << 6) |
						((char3 & 0x3F) << 0));
			}
				break;
			default:
				/* 10xx xxxx,  1111 xxxx */
				throw new UTFDataFormatException();
			}
			return value;
		}
		catch (Exception ex)
		{
		}
		return -1;
	}

	/**
	 * Null content, olds or news, or an empty olds, returns content unchanged; each pass replaces the
	 * next match and scans on after the text put in, so news may hold olds.
	 */
	public final static String replaceAll(String content, String olds, String news)
	{
		if (content == null || olds == null || news == null || olds.length() == 0)
		{
			return content;
		}
		try
		{
			int at = 0;
			while (-1 != (at = content.indexOf(olds, at)))
			{
				content = content.substring(0, at) + news + content.substring(at + olds.length());
				// Skipping past the inserted text prevents loops. For "a-b-c" with "-" replaced by
				// "+-", the result is "a+-b+-c".
				at += news.length();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * writeUTF puts a two-byte length before the encoded bytes; dropping those two bytes leaves
	 * only the plain modified UTF-8 bytes, without inversion.
	 */
	public static InputStream toUtfStream(String s)
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		try
		{
			dout.writeUTF(s);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		byte[] data = new byte[bout.size() - 2];
		System.arraycopy(bout.toByteArray(), 2, data, 0, data.length);
		return new ByteArrayInputStream(data);
	}

	/**
	 * Fields are split by ':' and field 0 is the text before the first colon. For example,
	 * "a:bc:d" with index 1 gives "bc". A null content or an index past the last field gives "".
	 */
	public static String getField(String content, int index)
	{
		StringBuffer sb = new StringBuffer();
		if (content != null)
		{
			try
			{
				int currentIndex = 0;
				int length = content.length();
				for (int i = 0; i < length; i++)
				{
					final char c = content.charAt(i);
					if (c == ':')
					{
						currentIndex++;
					}
					else
					{
						// This check only runs on a non-colon character, so the scan stops at the
						// first character of the field after the wanted one.
						if (index == currentIndex - 1)
						{
							break;
						}
						if (index == currentIndex)
						{
							sb.append(c);
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		return sb.toString();
	}

	/**
	 * Rebuilds content with one field swapped for data. For example, "a:bc:d" with index 1 and "X"
	 * gives "a:X:d", and with index 0 gives "X:bc:d". If the index is past the last field, content
	 * comes back unchanged; a null content gives "".
	 */
	public static String setField(String content, int index, String data)
	{
		StringBuffer sb = new StringBuffer();
		boolean replaced = false;
		if (content != null)
		{
			try
			{
				int currentIndex = 0;
				int length = content.length();
				for (int i = 0; i < length; i++)
				{
					final char c = content.charAt(i);
					if (c == ':')
					{
						currentIndex++;
					}
					if (index == currentIndex)
					{
						if (!replaced)
						{
							replaced = true;
							// For index 0 no colon precedes the field; for any other index the
							// colon that opened it was skipped by the branch above and is written
							// here.
							if (index != 0)
							{
								sb.append(":");
							}
							sb.append(data);
						}
					}
					else
					{
						sb.append(c);
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		return sb.toString();
	}

	/**
	 * Shared by both rotated draws and fetched again from the passed Graphics on every call.
	 */
	private static DirectGraphics directGraphics = null;

	/**
	 * Each branch shifts by the drawn size, with width and height swapped for quarter turns, so
	 * (x, y) becomes the bottom-right corner of a width by height image.
	 */
	public static void drawImageRotated(Graphics g, Image img, int width, int height, int transform, int x, int y)
	{
		int xshift = 0;
		int yshift = 0;

		if (transform == transformNone)
		{
			g.drawImage(img, x - width, y - height, Graphics.LEFT | Graphics.TOP);
			return;
		}

		directGraphics = DirectUtils.getDirectGraphics(g);
		if (transform == transformMirrorH)
		{
			xshift = width;
			yshift = height;
		}
		else if (transform == transformFlipV)
		{
			xshift = width;
			yshift = height;
		}
		else if (transform == transformRot90)
		{
			xshift = height;
			yshift = width;
		}
		else if (transform == transformRot180)
		{
			xshift = width;
			yshift = height;
		}
		else if (transform == transformRot270)
		{
			xshift = height;
			yshift = width;
		}
		else if (transform == transformRot90Mirror)
		{
			xshift = height;
			yshift = width;
		}
		else if (transform == transformRot270Mirror)
		{
			xshift = height;
			yshift = width;
		}
		directGraphics.drawImage(img, x - xshift, y - yshift, Graphics.LEFT | Graphics.TOP, transform);
	}

	/**
	 * These values are added together to combine a flip with a rotation; for example, 8282 is 8192
	 * + 90.
	 */
	public static int transformNone = 0;
	public static int transformMirrorH = 8192;
	public static int transformFlipV = 16384;
	public static int transformRot90 = 90;
	public static int transformRot180 = 180;
	public static int transformRot270 = 270;
	public static int transformRot90Mirror = 8282;
	public static int transformRot270Mirror = 16474;

	/**
	 * Places the region srcX px across and srcY px down so that after the transform its corner
	 * lands on (x, y). Mirrored, a 40 px wide image with srcX 10 and width 8 gives xshift 22, where
	 * the region then starts.
	 */
	public static void drawImageRotatedAt(Graphics g, Image img, int srcX, int srcY, int width, int height, int transform, int x, int y)
	{
		int xshift = 0;
		int yshift = 0;

		// With no transform, the whole image is moved back by srcX and srcY, so the region's
		// top-left lands on (x, y).
		if (transform == transformNone)
		{
			g.drawImage(img, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
			return;
		}

		directGraphics = DirectUtils.getDirectGraphics(g);
		// Each branch finds where the region's top-left ends up inside the transformed image;
		// quarter turns swap the axes. For example, with Rot90, a 40 px wide image with srcX 10,
		// width 8 and srcY 6 gives xshift 6 and yshift 22.
		if (transform == transformMirrorH)
		{
			xshift = img.getWidth() - srcX - width;
			yshift = srcY;
		}
		else if (transform == transformFlipV)
		{
			xshift = srcX;
			yshift = img.getHeight() - srcY - height;
		}
		else if (transform == transformRot90)
		{
			xshift = srcY;
			yshift = img.getWidth() - srcX - width;
		}
		else if (transform == transformRot180)
		{
			xshift = img.getWidth() - srcX - width;
			yshift = img.getHeight() - srcY - height;
		}
		else if (transform == transformRot270)
		{
			xshift = img.getHeight() - srcY - height;
			yshift = srcX;
		}
		else if (transform == transformRot90Mirror)
		{
			xshift = img.getHeight() - srcY - height;
			yshift = img.getWidth() - srcX - width;
		}
		else if (transform == transformRot270Mirror)
		{
			xshift = srcY;
			yshift = srcX;
		}
		directGraphics.drawImage(img, x - xshift, y - yshift, Graphics.LEFT | Graphics.TOP, transform);
	}

	/**
	 * The clip is saved, narrowed to the region at (x, y), and then restored, so the rest of the
	 * full image drawn here stays hidden and later drawing is not clipped. For quarter turns the
	 * clip's width and height are swapped, and any other transform leaves the clip as it was.
	 */
	public static void drawImageClipped(Graphics g, Image img, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
	{
		int tmpclipx, tmpclipy, tmpclipwidth, tmpclipheight;

		tmpclipx = g.getClipX();
		tmpclipy = g.getClipY();
		tmpclipwidth = g.getClipWidth();
		tmpclipheight = g.getClipHeight();

		if (transform == transformNone || transform == transformMirrorH || transform == transformFlipV || transform == transformRot180)
		{
			g.setClip(x, y, width, height);
		}
		else if (transform == transformRot90 || transform == transformRot270 || transform == transformRot90Mirror || transform == transformRot270Mirror)
		{
			g.setClip(x, y, height, width);
		}

		drawImageRotatedAt(g, img, srcX, srcY, width, height, transform, x, y);

		g.setClip(tmpclipx, tmpclipy, tmpclipwidth, tmpclipheight);
	}
	public static Sprite[] sprites = null;
	public static Sprite[] extraSprites = null;
	public static Sprite[] altSprites = null;
	/**
	 * Maps a path to a Sprite wrapping its image, and is created when cacheImage is first called.
	 */
	public static Hashtable imageCache;

	/**
	 * Searches the names one by one for an exact match and returns null when none matches.
	 */
	public static byte[] getData(String name) throws Exception
	{
		for (int i = 0; i < packNames.length; i++)
		{
			if (name.equals(packNames[i]))
			{
				return packData[i];
			}
		}
		return null;
	}

	/**
	 @param pngName entry name inside the loaded pak
	 @return decoded image, or null if it could not be created
	 */
	public static Image loadImage(String pngName)
	{
		Image image = null;
		try
		{
			// The name is lower-cased first. A missing entry gives null data, whose length fails
			// inside the try, so the method returns null.
			byte data[] = UiSkin.getData(pngName.toLowerCase());
			image = Image.createImage(data, 0, data.length);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return image;
	}

	/**
	 * Afterwards, getData and loadImage find nothing until readPak runs again.
	 */
	public static void releaseData()
	{
		packData = null;
		packNames = null;
		System.gc();
	}

	/**
	 * Format: a big-endian short count, count UTF names, then, for each entry, three little-endian
	 * two-byte sizes followed by the three chunks in stored order. A failure is printed, and the
	 * entries already filled are kept.
	 */
	public static void readPak(String pakName)
	{
		try
		{
			DataInputStream dis = null;
			InputStream is = "".getClass().getResourceAsStream("/" + pakName + ".pak");
			dis = new DataInputStream(is);
			int chunkSizes[] = new int[3];
			short count;
			packData = new byte[count = dis.readShort()][];
			packNames = new String[count];
			for (int i = 0; i < count; i++)
			{
				packNames[i] = dis.readUTF();
			}
			byte chunks[][] = new byte[3][];
			for (int i = 0; i < count; i++)
			{
				for (int p = 0; p < 3; p++)
				{
					byte[] num = new byte[2];
					dis.readFully(num);
					// Sizes are unsigned, so a chunk may hold up to 65535 bytes.
					chunkSizes[p] = readShortLE(num) & 0xFFFF;
				}
				for (int p = 0; p < 3; p++)
				{
					// New chunk arrays are made for each entry, so reusing the chunks holder does
					// not share bytes between entries.
					chunks[p] = new byte[chunkSizes[p]];
					dis.readFully(chunks[p]);
				}
				packData[i] = joinChunks(chunks, chunkSizes);
			}
			dis.close();
			is.close();
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}

	// Each entry is stored as three scrambled chunks (each byte is 127 - value);
	// they are restored in the order 0, 2, 1.
	private static byte[] joinChunks(byte[][] chunks, int[] chunkSizes) throws Exception
	{
		// With sizes 3, 1 and 2, chunk 0 fills bytes 0 to 2, chunk 2 fills bytes 3 and 4, and
		// chunk 1 fills byte 5. Applying 127 - value a second time restores the stored byte.
		int len = 0;
		for (int p = 0; p < 3; p++)
		{
			len += chunks[p].length;
		}
		byte[] joined = new byte[len];
		for (int i = 0; i < chunkSizes[0]; i++)
		{
			joined[i] = (byte) (0x7F - chunks[0][i]);
		}
		for (int i = 0; i < chunkSizes[2]; i++)
		{
			joined[i + chunkSizes[0]] = (byte) (0x7F - chunks[2][i]);
		}
		for (int i = 0; i < chunkSizes[1]; i++)
		{
			joined[i + chunkSizes[0] + chunkSizes[2]] = (byte) (0x7F - chunks[1][i]);
		}
		return joined;
	}

	/**
	 * data[0] is the low byte and data[1] the high byte, so {0x34, 0x12} gives 0x1234. Values from
	 * 0x8000 up come back negative.
	 */
	public static short readShortLE(byte data[])
	{
		int value = (data[1] & 0xFF) << 8;
		return (short) (value | (data[0] & 0xFF));
	}

	/**
	 * Putting the same path again replaces the earlier Sprite.
	 */
	public static void cacheImage(String path, Image image)
	{
		if (imageCache == null)
		{
			imageCache = new Hashtable();
		}
		imageCache.put(path, new Sprite(image));
	}

	/**
	 * Each type uses three consecutive extraSprites starting at 2 + type*3: a corner, a top and
	 * bottom edge, and a side edge. Type 0 uses 2 to 4 and type 1 uses 5 to 7. The code places
	 * corners 11 px in from the right and 8 px up from the bottom. Nothing is drawn while
	 * extraSprites is null.
	 */
	public static void drawFrameBorder(Graphics g, int x, int y, int w, int h, int type)
	{
		if (extraSprites != null)
		{
			extraSprites[2 + type * 3].draw(g, x, y, 0, transformMirrorH);
			extraSprites[2 + type * 3].draw(g, x + w - 11, y, 0, 0);
			extraSprites[2 + type * 3].draw(g, x, y + h - 8, 0, transformRot180);
			extraSprites[2 + type * 3].draw(g, x + w - 11, y + h - 8, 0, transformFlipV);
			// Edge tiles step 6 px from x+11, (w-22)/6 + 1 of them; w 40 gives 4 tiles. Side tiles
			// step 3 px from y+8, so h 30 gives 5.
			for (int i = 0; i <= (w - 22) / 6; i++)
			{
				extraSprites[2 + type * 3 + 1].draw(g, x + 11 + 6 * i, y, 0, 0);
				extraSprites[2 + type * 3 + 1].draw(g, x + 11 + 6 * i, y + h - 4, 0, transformRot180);
			}
			for (int i = 0; i <= (h - 16) / 3; i++)
			{
				extraSprites[2 + type * 3 + 2].draw(g, x, y + 8 + 3 * i, 0, transformMirrorH);
				extraSprites[2 + type * 3 + 2].draw(g, x + w - 4, y + 8 + 3 * i, 0, 0);
			}
		}
	}
}
