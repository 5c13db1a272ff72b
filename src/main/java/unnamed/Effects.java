package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Effect animations: the effects playing now, and the tables they are drawn from. Effect ids under
 * baseId are built in (one sheet and shared tables); the server adds higher ids with loadEffect.
 */
public final class Effects {

	/** Number of built-in effects; higher ids are remapped through idTable unless jadMode is 2. */
	public static int baseId;
	public static byte[] idTable;
	public static byte effectType;
	/** Effect id (decimal string) to the id drawn in its place, both from 164 up. */
	public static Hashtable overrides;
	/** Per effect id: the frame-set index of each animation frame. */
	public static Vector frames;
	private static Image image;
	private static Vector subImages;
	private static Vector offsets;
	/** Server effects: id (decimal string) to {Image, frame sets, clips}. */
	private static Hashtable loaded;
	private static Vector active = new Vector();

	/**
	 * Built-in tables, in the layouts of Role's tile1/frame1/motion1.dat.
	 */
	public static void init() {
		image = GameResources.loadResourceImage("/effect.png");
		offsets = GameResources.readTriples("/tile2.dat", null);
		subImages = GameResources.readChunkedShorts("/frame2.dat", null);
		frames = GameResources.readShortArrays("/motion2.dat", null);
		idTable = GameResources.readHeaderAndBytes("/effect.dat");
		baseId = frames.size();
	}

	/**
	 * One server effect: clips, frame sets, its one motion, then the PNG sheet to the end.
	 */
	public static void loadEffect(DataInputStream in, short id) {
		try {
			Object[] e = new Object[3];
			e[2] = GameResources.readTriplesFrom(in, null);
			e[1] = GameResources.readChunkedShortsFrom(in, null);
			short[] motion = (short[]) GameResources.readShortArrayListFrom(in, null).elementAt(0);
			e[0] = Image.createImage(in);
			if (loaded == null) {
				loaded = new Hashtable();
			}
			loaded.put("" + id, e);
			if (frames.size() <= id) {
				frames.setSize(id + 1);
			}
			frames.setElementAt(motion, id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static Object[] getLoaded(int id) {
		return loaded != null ? (Object[]) loaded.get("" + id) : null;
	}

	public static Image getImage(int id) {
		Object[] e = getLoaded(id);
		return e != null ? (Image) e[0] : image;
	}

	public static Vector getSubImages(int id) {
		Object[] e = getLoaded(id);
		return e != null ? (Vector) e[1] : subImages;
	}

	public static Vector getOffsets(int id) {
		Object[] e = getLoaded(id);
		return e != null ? (Vector) e[2] : offsets;
	}

	/**
	 * A new map begins with no effect playing.
	 */
	public static void start() {
		active.removeAllElements();
	}

	/**
	 * Drops the previous map's server effects.
	 */
	public static void stop() {
		loaded = null;
		frames.setSize(baseId);
	}

	public static void add(AnimatedSprite a) {
		active.addElement(a);
	}

	public static void remove(AnimatedSprite a) {
		active.removeElement(a);
	}

	/**
	 * Plays effect id on the role; once ends it at its last frame.
	 */
	public static void showEffect(Role r, int id, boolean once) {
		add(new AnimatedSprite(r, id, once));
	}

	/**
	 * Draws and advances every effect, dropping those that ended.
	 */
	public static void paint(Graphics g) {
		for (int i = 0; i < active.size(); i++) {
			AnimatedSprite a = (AnimatedSprite) active.elementAt(i);
			a.draw(g);
			a.update();
			if (a.isAnimationDone()) {
				active.removeElementAt(i--);
			}
		}
	}
}
