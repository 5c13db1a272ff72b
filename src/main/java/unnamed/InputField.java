package unnamed;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text input box. <i> tag: nm = id and the name it adds to the form's commands, val = initial
 * text, pw = password (shown as '*'), pop = sub-form of choices, whose "s:" items fill the field.
 * Without pop, OK or a tap edits the text in a TextBox.
 */
public final class InputField extends BaseElement {

	public String fieldName;
	public String answer = "";
	public String label = "";
	private boolean password;
	private String popup;

	public InputField(BaseElement parent) {
		this.parent = parent;
	}

	// the box takes the rest of the line, or a whole new line if less than four characters are left
	public final Bounds paint(Graphics g, Bounds bounds) {
		if (!visible) {
			return bounds;
		}
		if (parent.clipX + parent.clipW - bounds.x < Bounds.charWidth * 4) {
			bounds.y += bounds.rowHeight;
			bounds.x = parent.clipX;
			bounds.rowHeight = 0;
		}
		left = bounds.x;
		top = bounds.y;
		width = (short) (parent.clipX + parent.clipW - bounds.x);
		height = (short) (Bounds.lineHeight + 2);
		if (bounds.rowHeight < height) {
			bounds.rowHeight = height;
		}
		if (bounds.isVisible()) {
			if (getForm().focusedItem == this) {
				g.setColor(palette[theme][37]);
				g.fillRect(left, top, width, height);
			}
			g.setColor(palette[theme][15]);
			g.drawRect(left, top, width - 1, height - 1);
			g.setColor(palette[theme][3]);
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			g.clipRect(left + 1, top, width - 2, height);
			g.drawString(label, left + 2, top + 1, Graphics.TOP | Graphics.LEFT);
			g.setClip(clipX, clipY, clipW, clipH);
		}
		bounds.x += width;
		return bounds;
	}

	public final void parseAttributes(AttributeParser parser) throws Exception {
		String str;
		loadId(parser);
		fieldName = id;
		if ((str = parser.getAttribute(null, "val")) != null) {
			setText(str);
		}
		password = parser.getAttribute(null, "pw") != null;
		popup = parser.getAttribute(null, "pop");
		finishTag(parser, "i");
	}

	public final boolean isSelectable() {
		return visible;
	}

	public final boolean contains(int x, int y) {
		return x > left && y > top && x < left + width && y < top + height;
	}

	/**
	 * Edits on the OK keys 14, 15 and 17, as UiElement dispatches.
	 */
	public final void activate() {
		FormPanel form = getForm();
		if (form.canvas.isKeyPressed((byte) 14) || form.canvas.isKeyPressed((byte) 15) || form.canvas.isKeyPressed((byte) 17)) {
			form.canvas.consumeKey();
			attach(form, true);
		}
	}

	public final void handlePointer(int x, int y) {
		attach(getForm(), true);
	}

	/**
	 * With edit set, opens the choices sub-form of form, or a TextBox on the MIDlet's display that
	 * returns to the canvas; OK takes the typed text.
	 */
	public final void attach(final FormPanel form, boolean edit) {
		if (!edit) {
			return;
		}
		if (popup != null) {
			form.handle(form.findChildByName(popup));
			return;
		}
		final TextBox box = new TextBox(form.title, answer, 100, password ? TextField.PASSWORD : TextField.ANY);
		final javax.microedition.lcdui.Command ok = new javax.microedition.lcdui.Command("确定", javax.microedition.lcdui.Command.OK, 1);
		box.addCommand(ok);
		box.addCommand(new javax.microedition.lcdui.Command("返回", javax.microedition.lcdui.Command.BACK, 1));
		box.setCommandListener(new CommandListener() {
			public void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
				if (c == ok) {
					answer = box.getString();
					label = password ? encodePassword(answer) : answer;
				}
				Display.getDisplay(form.canvas.midlet).setCurrent(form.canvas);
			}
		});
		Display.getDisplay(form.canvas.midlet).setCurrent(box);
	}

	public final void setText(String s) {
		label = s;
		answer = s;
	}

	public final void setValue(String s) {
		answer = s;
	}

	public static String encodePassword(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			sb.append('*');
		}
		return sb.toString();
	}
}
