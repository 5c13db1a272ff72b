package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet in MicroEmulator's headless launcher inside the test JVM and acts as its user: keys and
 * taps go through the emulator's input method, as the window's buttons and mouse send them, and reach the
 * canvas on the emulator's event thread. MicroEmulator keeps one emulator in statics, so one runs at a time;
 * surefire gives each test class its own JVM. Key codes: SOFT1 -6, SOFT2 -7, SELECT -5, UP -1, DOWN -2,
 * LEFT -3, RIGHT -4, digits '0'..'9', '*', '#'. The screen is 176x220. The emulator's own class loader
 * loads the game (it lets the game read its resources as on a phone), so a test reads the game's state by
 * reflection, through get and call.
 */
public final class Emulator {

	/** How long a wait may take (ms) before it counts as a hang: CI machines are shared and busy. */
	public static final long HANG = 120000;

	private static MIDlet midlet;

	/** Starts midletClass with the JAD lines given (e.g. "game: rhdx-xx"); record stores are in memory. */
	public static MIDlet start(String midletClass, String... jad) throws Exception {
		File f = File.createTempFile("emulator", ".jad");
		f.deleteOnExit();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8")) {
			for (String line : jad) {
				w.write(line + "\n");
			}
		}
		Headless.main(new String[] { "--appclassloader", "relaxed", midletClass, "--propertiesjad", f.getPath() });
		return started(midletClass);
	}

	/** Starts the MIDlet again in the same emulator, as its launcher does: the record stores stay. */
	public static MIDlet restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return started(midlet.getClass().getName());
	}

	private static MIDlet started(String midletClass) {
		midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
			throw new AssertionError(midletClass + " did not start");
		}
		return midlet;
	}

	/** The Displayable the MIDlet shows (null before it sets one and after it ended). */
	public static Displayable current() {
		return destroyed() ? null : Display.getDisplay(midlet).getCurrent();
	}

	/** Presses and releases each key in turn; the game's frame takes each (or the screen shown has it) before the next. */
	public static void press(int... keys) throws InterruptedException {
		J2SEInputMethod in = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (int key : keys) {
			J2SEButton button = null;
			for (Object b : DeviceFactory.getDevice().getButtons()) {
				if (((J2SEButton) b).getKeyCode() == key) {
					button = (J2SEButton) b;
				}
			}
			if (button == null) {
				throw new IllegalArgumentException("no key " + key);
			}
			in.buttonPressed(button, '\0');
			in.buttonReleased(button, '\0');
			handled();
			Object canvas = get("unnamed.GameCanvas2", "instance");
			waitUntil("the game's frame to take the key", () -> current() != canvas || ((Number) get(canvas, "nextKey")).intValue() == -1);
			handled();// that frame has ended
		}
	}

	/** Waits until the emulator's event thread (keys, taps, paints) has handled what was given to it so far. */
	private static void handled() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		if (!destroyed()) {
			Display.getDisplay(midlet).callSerially(done::countDown);
		}
		waitUntil("the input handled", () -> destroyed() || done.getCount() == 0);
	}

	/** Touches the screen at x, y and lifts. */
	public static void tap(int x, int y) throws InterruptedException {
		J2SEInputMethod in = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		in.pointerPressed(x, y);
		in.pointerReleased(x, y);
		handled();
	}

	/** Waits until done holds (an exception counts as not yet); fails naming what when that takes a hang's time. */
	public static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + HANG;
		RuntimeException last = null;
		while (true) {
			try {
				if (done.getAsBoolean()) {
					return;
				}
				last = null;
			} catch (RuntimeException e) {
				last = e;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what, last);
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Follows a path of fields from target (an object of the game, or a class name such as
	 * "unnamed.GameCanvas2" for statics): get("unnamed.GameCanvas2", "instance.form.id").
	 */
	public static Object get(Object target, String path) {
		try {
			return field(target, path);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static Object field(Object target, String path) throws ReflectiveOperationException {
		Class<?> c = target instanceof String ? midlet.getClass().getClassLoader().loadClass((String) target) : target.getClass();
		Object value = target instanceof String ? null : target;
		for (String name : path.split("\\.")) {
			Field field = null;
			for (Class<?> k = c; field == null; k = k.getSuperclass()) {
				try {
					field = k.getDeclaredField(name);
				} catch (NoSuchFieldException e) {
					if (k.getSuperclass() == null) {
						throw e;
					}
				}
			}
			field.setAccessible(true);
			value = field.get(value);
			c = value == null ? null : value.getClass();
		}
		return value;
	}

	/**
	 * Calls the method of that name and argument count on target (an object of the game, or a class name for a
	 * static method: call("unnamed.GameResources", "loadRecord", "http")).
	 */
	public static Object call(Object target, String method, Object... args) {
		Class<?> k;
		try {
			k = target instanceof String ? midlet.getClass().getClassLoader().loadClass((String) target) : target.getClass();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		for (Class<?> c = k; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					try {// a method handle: Method.invoke soon makes an accessor class that the emulator's loader cannot load
						MethodHandle h = MethodHandles.lookup().unreflect(m);
						return (target instanceof String ? h : h.bindTo(target)).invokeWithArguments(args);
					} catch (Throwable e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new IllegalArgumentException("no method " + method);
	}

	/** Starts the game and waits, as its user does, through the logos, the sound prompt (it times out to off) and the loading, until the login menu (screen state 2) shows. */
	public static MIDlet startGame(String... jad) throws Exception {
		start("main.MainMidlet", jad);
		waitUntil("the login menu", () -> state() == 2);
		return midlet;
	}

	/**
	 * On the login menu (state 2), presses down until the item of that id (GameResources.strings index, e.g. 1 help,
	 * 56 network mode) is the chosen one of this platform's menu, then fire.
	 */
	public static void menu(int item) throws InterruptedException {
		int platform = game("platformType");
		short[] order = (short[]) get("unnamed.GameResources", platform == 1 ? "slotOrderExtra" : platform == 3 ? "slotOrder" : "slotOrderAlt");
		for (int i = 0; i < order.length; i++) {
			int index = game("menuIndex");
			if (order[index] == item) {
				press(-5);
				return;
			}
			press(-2);
			waitUntil("the menu to move", () -> game("menuIndex") != index);
		}
		throw new AssertionError("no menu item " + item);
	}

	/** The form the user sees and works in (the deepest child of the shown form), or null when none is shown. */
	public static Object form() {
		return call(get("unnamed.GameCanvas2", "instance"), "topForm");
	}

	/** The texts of the elements of a form (or table), depth first, tables included; not those of its sub-forms. */
	public static List<String> texts(Object group) {
		List<String> texts = new ArrayList<>();
		Object[] children = (Object[]) get(group, "children");
		for (int i = 0; i < ((Number) get(group, "childCount")).intValue(); i++) {
			if (get(children[i], "text") != null) {
				texts.add((String) get(children[i], "text"));
			}
			if (children[i].getClass().getSuperclass().getSimpleName().equals("Group")) {
				texts.addAll(texts(children[i]));
			}
		}
		return texts;
	}

	/** Moves the focus of the form the user sees down until the element with that id or text has it. */
	public static void focus(String idOrText) throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			Object item = get(form(), "focusedItem");
			if (item != null && (idOrText.equals(get(item, "id")) || idOrText.equals(get(item, "text")))) {
				return;
			}
			press(-2);
		}
		throw new AssertionError("no element " + idOrText + " to focus");
	}

	/** Types into the TextBox an input field opened, as its user does: sets its text and presses OK (right soft key). */
	public static void type(String text) throws InterruptedException {
		waitUntil("a text box", () -> current() instanceof TextBox);
		((TextBox) current()).setString(text);
		press(-7);
		waitUntil("the text box to close", () -> !(current() instanceof TextBox));
	}

	/** Presses back until no form is shown. */
	public static void closeForms() throws Exception {
		for (int i = 0; i < 9 && form() != null; i++) {
			press(-7);
		}
		assertEquals(null, form());
	}

	/** Focuses the input field, opens its editor with fire and types the text. */
	public static void fill(String field, String text) throws InterruptedException {
		focus(field);
		press(-5);
		type(text);
	}

	/** Presses fire on the element and waits for the form with that id; a message's text is checked, then it is closed. */
	public static void submit(String element, String formId, String text) throws InterruptedException {
		focus(element);
		press(-5);
		waitForm(formId);
		if (text != null) {
			assertTrue(texts(form()).toString(), texts(form()).contains(text));
			press(-5);
		}
	}

	/** Waits until the form the user sees has that id (null: until no form is shown). */
	public static void waitForm(String id) throws InterruptedException {
		waitUntil("form " + id, () -> id == null ? form() == null : id.equals(get(form(), "id")));
	}

	/** On the map, opens the game's menu (right soft key) and chooses each item (its text) in turn. */
	public static void gameMenu(String... items) throws InterruptedException {
		press(-7);
		waitForm("main");
		for (String item : items) {
			focus(item);
			press(-5);
		}
	}

	/**
	 * From the login menu to the map, as a new player does: quick start (a guest account from the sign-in
	 * stand-in), the server list's server, a new role of that name, enter; waits for the map (state 4).
	 * The stand-ins run and http.proxyPort points at the sign-in one.
	 */
	public static void enterGame(String role) throws InterruptedException {
		menu(59);
		waitForm("sl");
		submit("一区", "sr", null);
		submit("创建角色", "cr", null);
		fill("rn", role);
		submit("男侠客", "sr", null);
		focus(role);
		press(-5);
		waitUntil("the map", () -> state() == 4);
	}

	/** The int field of that name of the game's canvas (GameCanvas2.instance). */
	public static int game(String field) {
		return ((Number) get("unnamed.GameCanvas2", "instance." + field)).intValue();
	}

	/** The player (Station.getPlayer()). */
	public static Object player() {
		return call("unnamed.Station", "getPlayer");
	}

	/** How many pixels of the screen, in the box x, y, w, h, have that colour. */
	public static int pixels(int rgb, int x, int y, int w, int h) {
		BufferedImage screen = (BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()).getImage();
		int n = 0;
		for (int i = x; i < x + w; i++) {
			for (int j = y; j < y + h; j++) {
				n += (screen.getRGB(i, j) & 0xffffff) == rgb ? 1 : 0;
			}
		}
		return n;
	}

	/** Pixels of that colour on the mini map (its image is 5 pixels larger than miniMapW x miniMapH). */
	public static int onMiniMap(int rgb) {
		return pixels(rgb, game("miniMapX"), game("miniMapY"), game("miniMapW") + 5, game("miniMapH") + 5);
	}

	/** The top left of the mark (marker or dot) of tile row, col on the mini map: the place the game computes, clamped to the mini map. */
	public static int[] miniMapPlace(int row, int col) {
		Object canvas = get("unnamed.GameCanvas2", "instance");
		int x = ((Number) call(canvas, "toScreenX", row, col)).intValue() + game("shiftX");
		int y = ((Number) call(canvas, "toScreenY", row, col)).intValue() + game("shiftY");
		return (int[]) call(canvas, "clampToMiniMap", x, y);
	}

	/** GameCanvas2.screenState. */
	public static int state() {
		return ((Number) get("unnamed.GameCanvas2", "screenState")).intValue();
	}

	/** True once the MIDlet has ended (notifyDestroyed, or stop). */
	public static boolean destroyed() {
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	/** Ends the MIDlet if it runs (destroyApp(true)) and the emulator's input thread. */
	public static void stop() {
		if (midlet != null) {
			Common.dispose();
		}
	}
}
