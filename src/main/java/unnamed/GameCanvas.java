package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas base: Canvas callbacks, the key latch, the shown form and the ready flag.
 * Each frame paints the screen, then the form, then the overlay.
 */
public abstract class GameCanvas extends FullCanvas implements EventHandler {

	public static int screenWidth;
	public static int screenHeight;
	public static long currentTime;
	private static boolean inputBlocked;
	public MIDlet midlet;
	public UiSkin baseResources;
	public FormPanel form;
	public FormPanel rootForm;
	public FormPanel overlayForm;
	public boolean pointerDown;
	private boolean ready = true;
	// key of this frame, and the key pressed since the last frame began (logical codes, -1 none)
	private int key = -1;
	private int nextKey = -1;

	public GameCanvas(MIDlet m) {
		screenWidth = getWidth();
		screenHeight = getHeight();
		midlet = m;
	}

	public abstract void paintScreen(Graphics g);

	public abstract void paintOverlay(Graphics g);

	public abstract void onPointerPressed(int x, int y);

	public abstract void onPointerReleased(int x, int y);

	public abstract void onPointerDragged(int x, int y);

	protected void paint(Graphics g) {
		currentTime = System.currentTimeMillis();
		key = nextKey;
		nextKey = -1;
		paintScreen(g);
		if (form != null) {
			form.render(g, baseResources);
		}
		paintOverlay(g);
		key = -1;
	}

	/**
	 * Logical codes: 0-9 digits, 10 up, 11 down, 12 left, 13 right, 14 fire, 15 '*', 16 '#',
	 * 17 left soft key, 18 right soft key.
	 */
	protected void keyPressed(int code) {
		if (inputBlocked) {
			return;
		}
		if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
			nextKey = code - Canvas.KEY_NUM0;
		} else if (code == Canvas.KEY_STAR) {
			nextKey = 15;
		} else if (code == Canvas.KEY_POUND) {
			nextKey = 16;
		} else if (code == -6) {
			nextKey = 17;
		} else if (code == -7) {
			nextKey = 18;
		} else {
			switch (getGameAction(code)) {
				case Canvas.UP:
					nextKey = 10;
					break;
				case Canvas.DOWN:
					nextKey = 11;
					break;
				case Canvas.LEFT:
					nextKey = 12;
					break;
				case Canvas.RIGHT:
					nextKey = 13;
					break;
				case Canvas.FIRE:
					nextKey = 14;
					break;
				default:
					break;
			}
		}
	}

	protected void pointerPressed(int x, int y) {
		if (inputBlocked) {
			return;
		}
		if (form != null) {
			form.onPointerPressed(x, y);
		} else {
			pointerDown = true;
			onPointerPressed(x, y);
		}
	}

	protected void pointerReleased(int x, int y) {
		if (inputBlocked) {
			return;
		}
		if (form != null) {
			form.onPointerReleased(x, y);
		} else {
			onPointerReleased(x, y);
		}
	}

	protected void pointerDragged(int x, int y) {
		if (inputBlocked) {
			return;
		}
		if (form != null) {
			form.onPointerDragged(x, y);
		} else {
			onPointerDragged(x, y);
		}
	}

	public final boolean isKeyPressed(byte code) {
		return key == code;
	}

	public final boolean hasKeyEvent() {
		return key != -1;
	}

	public final int pollKey() {
		return key;
	}

	public final void consumeKey() {
		key = -1;
	}

	/**
	 * Shows f as the root form (null closes it). The key that opened it is used up.
	 */
	public final void showForm(FormPanel f) {
		if (f != null) {
			f.setParent(this);
			f.pendingOpen = true;
		}
		form = f;
		key = -1;
	}

	public final FormPanel topForm() {
		return form != null ? form.getActiveForm() : null;
	}

	public final FormPanel findForm(String id) {
		return form != null ? form.findForm(id) : null;
	}

	/**
	 * false while a request waits for the server (the overlay shows the busy bar), true otherwise.
	 */
	public final void setReady(boolean ready) {
		this.ready = ready;
	}

	public final boolean isReady() {
		return ready;
	}

	public final void repaintScreen() {
		repaint();
	}

	public static void setInputBlocked(boolean blocked) {
		inputBlocked = blocked;
	}

	public static boolean isInputBlocked() {
		return inputBlocked;
	}

	public final void handle(FormPanel f) {
		showForm(f);
	}

	public final EventHandler getParent() {
		return null;
	}

	public final void reset() {
	}
}
