package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountTest.logonForm;
import static unnamed.AccountTest.passport;
import static unnamed.AccountTest.serverItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.GameServerStandIn.Frame;

/**
 * J6 log in, pick a server, quick start, and J8 the role list (create, delete, enter), from the login menu
 * against the sign-in and game-server stand-ins. J6 runs first: quick start asks for a new account only while
 * the client knows none.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoleTest extends StandIns {

	@Before
	public void toMenu() throws Exception {
		Emulator.closeForms();
	}

	/** The account of the last log in (0x01000000) the game server got. */
	private static String loggedIn() throws Exception {
		Frame last = last(0x01000000);
		return last == null ? null : last.utf();
	}

	/** Picks the server list's only server and waits for the role list. */
	private static void pickServer() throws InterruptedException {
		Emulator.submit("一区", "sr", null);
	}

	@Test
	public void j6QuickStartThenLogInAndPickAServer() throws Exception {
		Emulator.menu(59);
		Emulator.waitForm("sl");
		String guest = (String) Emulator.get("unnamed.GameCanvas2", "userName");
		assertEquals("n:127.0.0.1:" + server.getPort() + ":0:" + guest, serverItem());
		pickServer();
		assertEquals(guest, loggedIn());
		Emulator.closeForms();

		passport("register?user=player1&pwd=pass123");
		logonForm();
		Emulator.fill("name", "player1");
		Emulator.fill("password", "pass12");
		Emulator.submit("选择服务器", "msg", "用户名或密码错误！");
		Emulator.fill("password", "pass123");
		Emulator.submit("选择服务器", "sl", null);
		assertEquals("platform 1 asked for the operator identity first", true, Emulator.get("unnamed.GameCanvas2", "payMode"));
		pickServer();
		assertEquals("player1", loggedIn());
	}

	/** The names in the role list shown (its p* items). */
	private static String roles() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; Emulator.call(Emulator.form(), "findById", "p" + i) != null; i++) {
			s.append(Emulator.get(Emulator.call(Emulator.form(), "findById", "p" + i), "text")).append(' ');
		}
		return s.toString().trim();
	}

	private static void createRole(String name, String style, String formId) throws InterruptedException {
		Emulator.submit("创建角色", "cr", null);
		Emulator.fill("rn", name);
		Emulator.submit(style, formId, null);
	}

	@Test
	public void j8CreateDeleteAndEnterARole() throws Exception {
		passport("register?user=player8&pwd=pass888");
		logonForm();
		Emulator.fill("name", "player8");
		Emulator.fill("password", "pass888");
		Emulator.submit("选择服务器", "sl", null);
		pickServer();
		assertEquals("", roles());
		createRole("Hero8", "男侠客", "sr");
		Emulator.waitUntil("the role", () -> "Hero8".equals(roles()));
		createRole("Hero8", "女侠客", "msg");
		assertTrue(Emulator.texts(Emulator.form()).contains("角色名已存在"));
		Emulator.press(-5);
		createRole("Mage8", "女术士", "sr");
		Emulator.waitUntil("both roles", () -> "Hero8 Mage8".equals(roles()));
		Emulator.submit("删除角色", "del", null);
		Emulator.submit("Mage8", "sr", null);
		Emulator.waitUntil("the role left", () -> "Hero8".equals(roles()));
		Emulator.focus("Hero8");
		Emulator.press(-5);
		Emulator.waitUntil("the map", () -> Emulator.state() == 4);
		List<Integer> codes = new ArrayList<>();
		for (Frame f : server.received()) {
			codes.add(f.code);
		}
		int enter = codes.indexOf(0x01000003);
		assertEquals("the enter batch", Arrays.asList(0x01000003, 0x12000002, 0x03000004, 0x03000007), codes.subList(enter, enter + 4));
		assertEquals("the role entered", ((byte[]) Emulator.get("unnamed.Version", "roleIds"))[0], server.received().get(enter).body[0]);
	}
}
