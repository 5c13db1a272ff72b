package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * J22: leaving the map by the game menu's 退出 items, by a lost connection, by a second log in of the account (the
 * server kicks the first) and by the death form, each back to the login menu with the code's message; the ending
 * (state 8), which `*` skips; and J20's unread count of the private lines kept while the role was away. Quick start
 * with the saved account goes straight back onto the map each time.
 */
public class LeaveTest extends StandIns {

	/** From the login menu back onto the map: quick start logs the saved account straight in. */
	private static void back() throws Exception {
		Emulator.closeForms();
		Emulator.menu(59);
		Emulator.waitUntil("the map", () -> Emulator.state() == 4);
	}

	/** The login menu with that message. */
	private static void lost(String message) throws InterruptedException {
		Emulator.waitForm("msg");
		assertEquals(message, Emulator.texts(Emulator.form()).get(0));
		assertEquals(2, Emulator.state());
	}

	private static boolean targeted(long id) {
		Object target = Emulator.get("unnamed.EntityManager", "target");
		return target != null && ((Number) Emulator.get(target, "id")).longValue() == id;
	}

	/** Attacks the monster (1002) until done holds; it hits back each time. */
	private static void fight(String what, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + Emulator.HANG; !done.getAsBoolean();) {
			assertTrue(what, System.currentTimeMillis() < end);
			Emulator.press(targeted(1002) ? -5 : 35); // fire attacks, # picks the next target in reach
			Thread.sleep(300);
		}
	}

	@Test
	public void leaveByMenuLostConnectionKickAndDeathTheEndingAndTheUnreadCount() throws Exception {
		Emulator.enterGame("Leaver");
		Emulator.gameMenu("退出", "返回主菜单"); // g:back: the login menu, no message
		Emulator.waitUntil("the login menu", () -> Emulator.state() == 2 && server.clients().isEmpty());
		assertNull(Emulator.form());

		try (Other friend = new Other("Friend")) { // a private line to the role away is kept for it
			friend.whispers(0, "Leaver:回来了吗");
			friend.whispers(0, "nobody:在吗");
			assertEquals("the line to no one comes back, after the first was handled", "nobody:在吗", friend.hears());
		}
		back();
		Emulator.waitUntil("the unread count", () -> Emulator.game("unreadCount") == 1);
		Emulator.press('*', '*'); // chat, then its private tab
		Emulator.waitUntil("the line in the private tab", () -> Collections.indexOfSubList(Emulator.texts(Emulator.form()), Arrays.asList("Friend", "对你", "说：回来了吗")) >= 0);
		Emulator.closeForms();
		Emulator.gameMenu("退出", "返回登录"); // g:exit:0: log out, then the logon form
		Emulator.waitForm("logon");
		assertEquals(2, Emulator.state());
		assertTrue(server.got(0x01000001));
		assertEquals("the count ends with the session", 0, Emulator.game("unreadCount"));

		back();
		Emulator.gameMenu("退出", "断开连接"); // g:clsnet
		lost("连接服务器失败，请重新登录！");
		back();
		server.dropAll();
		lost("连接服务器失败，请重新登录！");
		back();
		String account = (String) Emulator.get("unnamed.GameCanvas2", "userName");
		try (Other twin = new Other(account)) {
			lost("帐号" + account + "已在别处登录");
		}

		// the village head's task, accepted in his dialogue and done when the monster falls: the map loads again and ends in the ending
		back();
		for (int i = 0; i < 9 && !targeted(1001); i++) {
			Emulator.press('#');
		}
		Emulator.press(-5);
		Emulator.waitForm("npc");
		Emulator.submit("接受任务", "quest", null);
		Emulator.closeForms();
		fight("the ending", () -> Emulator.state() == 8);
		Object canvas = Emulator.get("unnamed.GameCanvas2", "instance");
		Emulator.waitUntil("the poem's next line", () -> ((Number) Emulator.get(canvas, "endLine")).intValue() > 1);
		Emulator.press(42);
		Emulator.waitUntil("the map", () -> Emulator.state() == 4);

		fight("the death form", () -> Emulator.form() != null); // 20 HP left: the monster's next blow kills
		Emulator.waitForm("death");
		Emulator.submit("返回登录", "logon", null); // g:exit1
		assertEquals(2, Emulator.state());
	}
}
