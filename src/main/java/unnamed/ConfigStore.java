package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The world map (screen state 7): the places the server offers, one of them selected. Choosing a
 * place opens the server's confirm form, whose g:world:1 travels there and g:world:0 stays.
 */
public final class ConfigStore {

	/** Per place: {name, url}; the url is sent back to travel there. */
	public static String[][] data;
	private static short[] placeX;
	private static short[] placeY;
	private static String title;
	private static String confirmForm;
	private static int selected;

	/**
	 * U title, U confirm form XML ($name = place name), B n, n x {U name, U url, S x, S y} (x, y:
	 * the place's marker on the screen, pixels).
	 */
	public static void load(DataInputStream dis) throws IOException {
		title = dis.readUTF();
		confirmForm = dis.readUTF();
		int n = dis.readByte();
		data = new String[n][2];
		placeX = new short[n];
		placeY = new short[n];
		for (int i = 0; i < n; i++) {
			data[i][0] = dis.readUTF();
			data[i][1] = dis.readUTF();
			placeX[i] = dis.readShort();
			placeY[i] = dis.readShort();
		}
		open();
	}

	public static void open() {
		selected = 0;
	}

	public static String getUrl() {
		return data[selected][1];
	}

	private static void choose() {
		GameCanvas2.instance.openForm(UiSkin.toUtfStream(UiSkin.replaceAll(confirmForm, "$name", data[selected][0])));
	}

	private static void leave() {
		GameCanvas2.screenState = 4;
	}

	/**
	 * Draws the map and, while no form is shown, takes the keys: arrows select, fire or the left
	 * soft key chooses, the right soft key goes back to the game.
	 */
	public static void paint(Graphics g) {
		int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight, lh = GameCanvas2.lineHeight;
		g.setColor(0xffffff);
		g.drawString(title, w >> 1, 2, 17);
		for (int i = 0; i < data.length; i++) {
			g.setColor(i == selected ? 0xffff00 : 0x00ff00);
			g.fillRect(placeX[i] - 2, placeY[i] - 2, 5, 5);
			g.drawString(data[i][0], placeX[i], placeY[i] + 4, 17);
		}
		g.setColor(0xffffff);
		g.drawString("前往", GameCanvas2.wordWidth, h - lh - (lh >> 1), 0x14);
		g.drawString("返回", w - GameCanvas2.wordWidth * 3, h - lh - (lh >> 1), 0x14);
		GameCanvas2 c = GameCanvas2.instance;
		if (c.form != null) {
			return;
		}
		if (c.isKeyPressed((byte) 18)) {
			leave();
		} else if (data.length > 0) {
			if (c.isKeyPressed((byte) 10) || c.isKeyPressed((byte) 12)) {
				selected = (selected + data.length - 1) % data.length;
			} else if (c.isKeyPressed((byte) 11) || c.isKeyPressed((byte) 13)) {
				selected = (selected + 1) % data.length;
			} else if (c.isKeyPressed((byte) 14) || c.isKeyPressed((byte) 17)) {
				choose();
			}
		}
	}

	/**
	 * A tap on a place chooses it; a tap at the bottom right goes back to the game.
	 */
	public static void pointerPressed(int x, int y) {
		if (y > GameCanvas.screenHeight - 50 && x > GameCanvas.screenWidth - 50) {
			leave();
			return;
		}
		for (int i = 0; i < data.length; i++) {
			if (Math.abs(x - placeX[i]) < 16 && Math.abs(y - placeY[i]) < 16) {
				selected = i;
				choose();
				return;
			}
		}
	}
}
