package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the form parser, the form scripts and the command string an element dispatches. */
public class FormRulesTest {

	@BeforeClass
	public static void device() {
		// no MIDlet: the emulator's launcher only sets up the device (screen, fonts) that forms lay out on
		org.microemu.app.Headless.main(new String[0]);
	}

	private static AttributeParser parser(String xml) throws Exception {
		return new AttributeParser(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/** A canvas of the device's size with nothing of the game on it: it takes taps and paints its form. */
	private static GameCanvas canvas() {
		return new GameCanvas(null) {
			public void paintScreen(Graphics g) {
			}

			public void paintOverlay(Graphics g) {
			}

			public void onPointerPressed(int x, int y) {
			}

			public void onPointerReleased(int x, int y) {
			}

			public void onPointerDragged(int x, int y) {
			}
		};
	}

	/** The form of that file text, shown on the canvas. */
	private static FormPanel show(GameCanvas canvas, String xml) throws Exception {
		FormPanel form = new FormPanel(canvas, null);
		form.load(new ByteArrayInputStream(xml.getBytes("UTF-8")), "form");
		canvas.form = form;
		return form;
	}

	@Test
	public void selfClosedTagGivesStartAndEndAtOneDepthAndNextThrowsAtTheEnd() throws Exception {
		AttributeParser p = parser("<form nm='f'><br/><a x='1'y='2'>t</a></form>");
		p.next();
		p.next();
		assertEquals("START br", 2, p.eventType);
		assertEquals("", p.getText());
		int depth = p.depth;
		p.next();
		assertEquals("END br", 3, p.eventType);
		assertEquals("br", p.tagName);
		assertEquals(depth, p.depth);
		p.next();
		assertEquals("2", p.getAttribute(null, "y"));
		p.next();
		assertEquals("t", p.getText());
		while (p.eventType != 1) {
			p.next();
		}
		try {
			p.next();
			fail("next past the end of the document");
		} catch (EOFException e) {
		}
	}

	@Test
	public void expectSkipsAnUnknownElementToItsOwnEndTag() throws Exception {
		AttributeParser p = parser("<form><zz><zz>x</zz><q/></zz><a/></form>");
		p.next();
		p.next();
		p.expect(3, null, "zz");
		assertEquals(2, p.depth);
		p.next();
		assertEquals("a", p.tagName);
	}

	/**
	 * The logon form's way: the password field shows stars and answers the password; OK dispatches
	 * cmd plus :name=answer of every input, tables included; its oc script runs defined functions,
	 * skips an unknown one, and fills {cmd} and {id}.
	 */
	@Test
	public void dispatchAddsEveryInputAndTheScriptSeesIt() throws Exception {
		FormPanel form = new FormPanel(canvas(), null);
		form.load(new ByteArrayInputStream(("<form nm='f' tl='T'><s>b(){set('sub.out','{cmd}|{name}')}a(){nope('x');b()}</s>"
				+ "<i nm='name' val='abc'/><tb><tr><td><i nm='pwd' pw='1'/></td></tr></tb>"
				+ "<a nm='ok' cmd='g:logon' oc='a()'>OK</a><form nm='sub'><i nm='out'/></form></form>").getBytes("UTF-8")), "form");
		InputField pwd = (InputField) form.findById("pwd");
		pwd.setText(InputField.encodePassword("s3cret"));
		pwd.setValue("s3cret");
		((UiElement) form.findById("ok")).dispatch();
		assertEquals("******", pwd.label);
		assertEquals("g:logon:name=abc:pwd=s3cret|abc", ((InputField) form.findChildByName("sub").findById("out")).answer);
		form.getScript().run("a(");
		form.getScript().run("b('{x)");
	}

	/**
	 * A percent height is of the screen's height; an "sm" strip lies 10% from the left, 80% of the screen wide
	 * (before the scaling to the font).
	 */
	@Test
	public void percentHeightAndTheSmStripFollowTheScreen() throws Exception {
		GameCanvas canvas = canvas();
		assertEquals(canvas.getHeight(), show(canvas, "<form nm='h' h='100%'><a>a</a></form>").height);
		FormPanel strip = show(canvas, "<form nm='s' type='sm'><a>a</a></form>");
		FormPanel.setInputEnabled(true);// the strip turned pointer input off for every form
		assertEquals(canvas.getWidth() / 10, strip.left);
		assertEquals(29 + (canvas.getWidth() * 80 / 100 - 29) * Bounds.charWidth / 12, strip.width);
	}

	/**
	 * A tabbed form whose sub-form has no name (so page 1 is missing) parses, and a page's key on it jumps to
	 * that page past the missing one.
	 */
	@Test
	public void tabKeysPassAMissingPage() throws Exception {
		GameCanvas canvas = canvas();
		FormPanel form = show(canvas, "<form nm='t' lab='3'><form nm='0' labkey='1'><a>a</a></form><form><a>b</a></form>"
				+ "<form nm='2' labkey='3'><a>c</a></form></form>");
		Field key = GameCanvas.class.getDeclaredField("key");// the frame's key (its tabs paint only in the game)
		key.setAccessible(true);
		key.setInt(canvas, 3);
		form.handleInput();
		assertEquals(2, ((Number) Emulator.get(form, "selectedTab")).intValue());
	}

	/** Dragging the scroll bar's thumb of a long form moves the content with the pointer, as far as the content goes. */
	@Test
	public void draggingTheThumbScrolls() throws Exception {
		GameCanvas canvas = canvas();
		StringBuffer lines = new StringBuffer();
		for (int i = 0; i < 40; i++) {
			lines.append("<a>line</a><br/>");
		}
		FormPanel form = show(canvas, "<form nm='l'>" + lines + "</form>");
		canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
		int x = form.left + form.width - 4, y = form.clipY + 4 + ((Number) Emulator.get(form, "thumbOffset")).intValue() + 2;
		canvas.pointerPressed(x, y);
		canvas.pointerDragged(x, y - 20);
		assertEquals(form.clipY - 20, ((Number) Emulator.get(form, "scrollY")).intValue());
		canvas.pointerDragged(x, y - 2000);
		assertEquals(form.clipY - (((Number) Emulator.get(form, "totalHeight")).intValue() - form.clipH), ((Number) Emulator.get(form, "scrollY")).intValue());
	}
}
