package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Graphics;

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
		FormPanel form = new FormPanel(new GameCanvas(null) {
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
		}, null);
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
}
