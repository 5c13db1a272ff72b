package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.PassportStandIn;

/** J5 register (own account, guest) and J7 change password, from the login menu against the sign-in stand-in. */
public class AccountTest {

	private static HttpServer passport;

	@BeforeClass
	public static void startGame() throws Exception {
		passport = PassportStandIn.start(0, 1);
		System.setProperty("http.proxyPort", Integer.toString(passport.getAddress().getPort()));
		Emulator.startGame();
	}

	@AfterClass
	public static void stop() {
		Emulator.stop();
		passport.stop(0);
	}

	/** Each job starts on the login menu with no form shown. */
	@Before
	public void toMenu() throws Exception {
		Emulator.closeForms();
	}

	/** The sign-in stand-in's answer to a request made without the client (to set up or check an account). */
	static String passport(String path) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + System.getProperty("http.proxyPort") + "/passport/" + path).openStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/** Opens the logon form from the login menu. */
	static void logonForm() throws InterruptedException {
		Emulator.menu(0);
		Emulator.waitForm("logon");
	}

	/** The command of the server list's item. */
	static String serverItem() {
		return (String) Emulator.get(((Object[]) Emulator.get(Emulator.form(), "children"))[0], "command");
	}

	@Test
	public void registerAnAccountThenAsAGuest() throws Exception {
		logonForm();
		Emulator.submit("注册帐号", "login", null);
		Emulator.fill("name", "hero01");
		Emulator.fill("password", "abc");
		Emulator.fill("password1", "abc");
		Emulator.submit("sub", "msg", "用户名或密码长度应在6－16位之间");
		Emulator.fill("password", "secret1");
		Emulator.fill("password1", "secret1");
		Emulator.submit("sub", "sl", null);
		assertEquals("n:127.0.0.1:1:0:hero01", serverItem());
		assertEquals("hRet=0", passport("login?user=hero01&pwd=secret1").split("\n")[0]);
		Emulator.closeForms();
		// guest form: filled in with the phone number the service gave (13800000000), focus on 注册
		logonForm();
		Emulator.submit("游客注册", "login", null);
		Emulator.submit("sub", "sl", null);
		assertEquals("n:127.0.0.1:1:0:13800000000", serverItem());
		Emulator.closeForms();
		// guest: the menu's 游客 asks the service for an account
		Emulator.menu(53);
		Emulator.waitForm("sl");
		String guest = (String) Emulator.get("unnamed.GameCanvas2", "userName");
		assertTrue(guest, guest.startsWith("guest"));
		assertEquals("n:127.0.0.1:1:0:" + guest, serverItem());
	}

	@Test
	public void changePassword() throws Exception {
		passport("register?user=mover1&pwd=oldpass1");
		logonForm();
		Emulator.submit("修改密码", "mp", null);
		Emulator.fill("mpn", "mover1");
		Emulator.fill("mpo", "wrong12");
		Emulator.fill("mpw", "newpass1");
		Emulator.submit("确定", "msg", "密码错误！");
		Emulator.submit("修改密码", "mp", null);
		Emulator.fill("mpo", "oldpass1");
		Emulator.submit("确定", "msg", "操作成功！");
		assertEquals("newpass1", Emulator.get("unnamed.GameCanvas2", "password"));
		assertEquals("hRet=0", passport("login?user=mover1&pwd=newpass1").split("\n")[0]);
	}
}
