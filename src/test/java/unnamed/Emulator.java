package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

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

	/** Pause after each key or tap (ms), so that the game's frame takes it before the next one. */
	public static int keyGap = 150;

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

	/** Presses and releases each key in turn. */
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
			Thread.sleep(keyGap);
		}
	}

	/** Touches the screen at x, y and lifts. */
	public static void tap(int x, int y) throws InterruptedException {
		J2SEInputMethod in = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		in.pointerPressed(x, y);
		in.pointerReleased(x, y);
		Thread.sleep(keyGap);
	}

	/** Waits up to timeout ms until done holds (an exception counts as not yet), else fails naming what. */
	public static void waitUntil(String what, long timeout, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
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

	/** Calls the method of that name and argument count on target (an object of the game). */
	public static Object call(Object target, String method, Object... args) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(target, args);
					} catch (ReflectiveOperationException e) {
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
		waitUntil("the login menu", 60000, () -> state() == 2);
		return midlet;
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
