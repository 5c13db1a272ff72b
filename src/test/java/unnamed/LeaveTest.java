package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J22: leaving the map by the game menu's 退出 items, by a lost connection and by the death form, each back to the
 * login menu with the code's message; and the ending (state 8), which `*` skips. Quick start with the saved account
 * goes straight back onto the map each time.
 */
public class LeaveTest extends StandIns {

	/** From the login menu back onto the map: quick start logs the saved account straight in. */
	private static void back() throws Exception {
		Emulator.closeForms();
		Emulator.menu(59);
		Emulator.waitUntil("the map", 20000, () -> Emulator.state() == 4);
	}

	/** The login menu with the code's message for a lost connection. */
	private static void lost() throws InterruptedException {
		Emulator.waitForm("msg");
		assertEquals("连接服务器失败，请重新登录！", Emulator.texts(Emulator.form()).get(0));
		assertEquals(2, Emulator.state());
	}

	@Test
	public void leaveByMenuLostConnectionAndDeathAndSkipTheEnding() throws Exception {
		Emulator.enterGame("Leaver");
		Emulator.gameMenu("退出", "返回主菜单"); // g:back: the login menu, no message
		Emulator.waitUntil("the login menu", 5000, () -> Emulator.state() == 2 && server.clients().isEmpty());
		assertNull(Emulator.form());

		back();
		Emulator.gameMenu("退出", "返回登录"); // g:exit:0: log out, then the logon form
		Emulator.waitForm("logon");
		assertEquals(2, Emulator.state());
		assertTrue(server.got(0x01000001));

		back();
		Emulator.gameMenu("退出", "断开连接"); // g:clsnet
		lost();
		back();
		server.dropAll();
		lost();

		// Nothing in the client or its protocol sets playEnding; with it set, the next map load ends in the ending.
		Object canvas = Emulator.get("unnamed.GameCanvas2", "instance");
		canvas.getClass().getField("playEnding").setBoolean(canvas, true);
		Emulator.closeForms();
		Emulator.menu(59);
		Emulator.waitUntil("the ending", 20000, () -> Emulator.state() == 8);
		Emulator.waitUntil("the poem's next line", 10000, () -> ((Number) Emulator.get(canvas, "endLine")).intValue() > 1);
		Emulator.press(42);
		Emulator.waitUntil("the map", 5000, () -> Emulator.state() == 4);

		// the monster (1002) hits back each time: the fifth blow kills the player
		for (long end = System.currentTimeMillis() + 60000; Emulator.form() == null;) {
			assertTrue("the death form", System.currentTimeMillis() < end);
			Object target = Emulator.get("unnamed.EntityManager", "target");
			boolean monster = target != null && ((Number) Emulator.get(target, "id")).longValue() == 1002;
			Emulator.press(monster ? -5 : 35); // fire attacks, # the next target
			Thread.sleep(monster ? 700 : 300);
		}
		Emulator.waitForm("death");
		Emulator.submit("返回登录", "logon", null); // g:exit1
		assertEquals(2, Emulator.state());
	}
}
