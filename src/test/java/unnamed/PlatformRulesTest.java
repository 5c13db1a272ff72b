package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of map block decompression, sprite sheets drawn with Nokia transforms, the effects playing, record stores and text templates. */
public class PlatformRulesTest {

	@BeforeClass
	public static void device() {
		// no MIDlet: the emulator's launcher only sets up the device that images are made on
		org.microemu.app.Headless.main(new String[0]);
	}

	/** Hand-made runs (literal, repeat, the -128 no-op), then long runs as the game-server stand-in packs them. */
	@Test
	public void packBitsLiteralRepeatAndNoOpAndTheServersPacking() throws Exception {
		byte[] packed = { 2, 'a', 'b', 'c', -3, 'x', -128, 0, 'z' };
		assertArrayEquals("abcxxxxz".getBytes("US-ASCII"), new Compressor().decompress(packed));
		byte[] body = new byte[600];
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) (i < 300 ? i * 7 % 251 : i < 500 ? 'x' : i % 3 == 0 ? 'y' : 'z');
		}
		Method pack = standin.GameServerStandIn.class.getDeclaredMethod("packBits", byte[].class);
		pack.setAccessible(true);
		assertArrayEquals(body, new Compressor().decompress((byte[]) pack.invoke(null, (Object) body)));
	}

	/**
	 * Frame 5 of a 3 x 2 sheet of 4 x 6 cells is cell (column 2, row 1); every transform draws that
	 * whole cell, and only it, at (10, 10), turned as the Nokia API turns it (90 = a quarter turn
	 * counter-clockwise): the cell's pixel (1, 0) lands where the transform puts it.
	 */
	@Test
	public void spriteDrawsItsFrameCellTurnedByEachTransform() {
		int[] sheet = new int[12 * 12];
		for (int i = 0; i < sheet.length; i++) {
			int x = i % 12, y = i / 12;
			sheet[i] = x % 4 == 1 && y % 6 == 0 ? 0xff000000 | x << 16 | y : 0xff000000 | (y / 6 * 3 + x / 4) * 0x20;
		}
		Sprite sprite = new Sprite(Image.createRGBImage(sheet, 12, 12, false));
		sprite.width = 4;
		sprite.height = 6;
		int cell = 0xff000000 | 5 * 0x20, mark = 0xff000000 | 9 << 16 | 6;
		// Nokia transform, then where the cell's (1, 0) lands, then the drawn width and height
		int[][] cases = { { 0, 1, 0, 4, 6 }, { 8192, 2, 0, 4, 6 }, { 16384, 1, 5, 4, 6 }, { 180, 2, 5, 4, 6 },
				{ 90, 0, 2, 6, 4 }, { 270, 5, 1, 6, 4 }, { 8282, 5, 2, 6, 4 }, { 16474, 0, 1, 6, 4 } };
		for (int[] c : cases) {
			Image out = Image.createImage(30, 30);
			Graphics g = out.getGraphics();
			g.setColor(0xffffff);
			g.fillRect(0, 0, 30, 30);
			sprite.draw(g, 10, 10, 5, c[0]);
			int[] px = new int[12 * 12];
			out.getRGB(px, 0, 12, 9, 9, 12, 12);
			for (int y = -1; y <= 10; y++) {
				for (int x = -1; x <= 10; x++) {
					boolean in = x >= 0 && y >= 0 && x < c[3] && y < c[4];
					int want = !in ? 0xffffffff : x == c[1] && y == c[2] ? mark : cell;
					assertEquals("transform " + c[0] + " at " + x + "," + y, Integer.toHexString(want), Integer.toHexString(px[(y + 1) * 12 + x + 1]));
				}
			}
		}
	}

	/** A server effect body (Effects.loadEffect): one 4 x 4 clip, one frame set, a motion of three frames, the sheet. */
	private static DataInputStream effect() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bos);
		d.writeInt(1);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0x0404);
		d.writeInt(1);
		d.writeInt(1);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeInt(1);
		d.writeInt(3);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.write(png.toByteArray());
		return new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
	}

	/**
	 * A one-shot effect (showEffect) plays its frames and leaves the list; a repeating one (as
	 * Role.setEffect adds it) stays until removed; a new map starts with none playing, and stop
	 * drops the server's effects.
	 */
	@Test
	public void oneShotEffectsEndRepeatingOnesStay() throws Exception {
		Effects.frames = new Vector();
		Effects.baseId = 0;
		GameCanvas2.jadMode = 2;
		Effects.loadEffect(effect(), (short) 1);
		Field f = Effects.class.getDeclaredField("active");
		f.setAccessible(true);
		Vector active = (Vector) f.get(null);
		Role r = Station.getPlayer();
		Graphics g = Image.createImage(30, 30).getGraphics();
		Effects.start();
		Effects.showEffect(r, 1, true);
		Effects.add(new AnimatedSprite(r, 1, false));
		Effects.paint(g);
		assertEquals(2, active.size());
		Effects.paint(g);
		assertEquals(1, active.size());
		for (int i = 0; i < 5; i++) {
			Effects.paint(g);
		}
		assertEquals(1, active.size());
		Effects.start();
		assertEquals(0, active.size());
		Effects.stop();
		assertEquals(0, Effects.frames.size());
		assertNull(Effects.getImage(1));

		// from baseId up, an effect id is drawn as the table says, whether placed on an actor or on the map
		GameCanvas2.jadMode = 1;
		Effects.idTable = new byte[] { 3 };
		assertEquals(3, new AnimatedSprite(r, 0, false).spriteId);
		assertEquals(3, new AnimatedSprite(10, 10, 0, false).spriteId);
	}

	/** The first save of a record store that does not exist yet is kept. */
	@Test
	public void firstSaveMakesTheRecordStore() {
		GameResources.saveStrings(new String[] { "a", "b" }, "first");
		assertArrayEquals(new String[] { "a", "b" }, GameResources.loadStrings("first", 2));
	}

	/** A text template's values are read by key; the value of a key it does not have is passed over. */
	@Test
	public void textValueOfAnUnknownKeyIsSkipped() throws Exception {
		GameResources.registerTextTemplate("hp", "HP {hp}/{max}");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bos);
		d.writeShort(3);
		for (String s : new String[] { "mp", "9", "max", "50", "hp", "40" }) {
			d.writeUTF(s);
		}
		GameResources.updateTextEntries("hp", new DataInputStream(new ByteArrayInputStream(bos.toByteArray())));
		assertEquals("HP 40/50", GameResources.formatText("hp"));
	}
}
