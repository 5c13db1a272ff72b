/*
 * Drives the login menu's forms through the emulator, against one game started before and stopped
 * after the class. Each test ends with no form shown, so the next starts from the bare menu. The
 * help test goes into a topic and backs out two levels before opening about. The network-mode test
 * picks the second mode, checks the byte stored in record "http", restarts, and checks that the
 * byte is read back and focused.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The login menu's own forms, one game for the class: J2 help and about, J3 network mode. */
public class MenuFormsTest {

	/**
	 * One game serves both tests, so state carries over between them, including the record the
	 * network-mode test writes.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Emulator.startGame();
	}

	@AfterClass
	public static void stop() {
		Emulator.stop();
	}

	@Test
	public void helpTopicAndAboutOpenWithTheirTextAndCloseWithBack() throws Exception {
		Emulator.menu(1);
		Emulator.waitForm("help");
		assertEquals(Arrays.asList("操作说明", "战斗说明", "技能说明", "组队说明", "聊天说明"), Emulator.texts(Emulator.form()));
		Emulator.press(-5); // the first topic: g:help fills helpc.xml's $tl and $con
		Emulator.waitForm("helpc");
		assertEquals("操作说明", Emulator.get(Emulator.form(), "title"));
		assertEquals(Arrays.asList("方向键或数字键2、4、6、8移动，确认键或5键攻击和对话，#键切换目标，*键打开聊天，右软键打开菜单。"), Emulator.texts(Emulator.form()));
		Emulator.press(-7);
		Emulator.waitForm("help");
		// Each -7 backs out one level: first from the topic to the help list, then from the list
		// to no form.
		Emulator.press(-7);
		Emulator.waitForm(null);
		assertEquals(2, Emulator.state());

		Emulator.menu(2);
		Emulator.waitForm("about");
		assertEquals("游戏关于", Emulator.get(Emulator.form(), "title"));
		assertEquals(Arrays.asList("版本 1.0", "一款手机网络角色扮演游戏。", "游戏中如有疑问，请查看游戏帮助。", "更多游戏"), Emulator.texts(Emulator.form()));
		Emulator.press(-7);
		Emulator.waitForm(null);
	}

	@Test
	public void networkModeIsKeptInRecordHttpAndReadBackAtTheNextStart() throws Exception {
		Emulator.menu(56);
		Emulator.waitForm("cm");
		assertEquals("the current mode (CMWAP) has the focus", "0", Emulator.get(Emulator.form(), "focusedItem.id"));
		// -2 moves the focus from item 0 to item 1, and -5 picks it.
		Emulator.press(-2, -5); // CMNET: g:cm:1, then the form closes itself
		Emulator.waitForm(null);
		assertArrayEquals(new byte[] { 1 }, (byte[]) Emulator.call("unnamed.GameResources", "loadRecord", "http"));

		// After the restart, the mode can only come from the saved record.
		Emulator.restart();
		Emulator.waitUntil("the login menu", () -> Emulator.state() == 2);
		assertEquals((byte) 1, Emulator.get("unnamed.GameCanvas2", "instance.netMode"));
		Emulator.menu(56);
		Emulator.waitForm("cm");
		assertEquals("CMNET has the focus", "1", Emulator.get(Emulator.form(), "focusedItem.id"));
		Emulator.press(-7);
		Emulator.waitForm(null);
	}
}
