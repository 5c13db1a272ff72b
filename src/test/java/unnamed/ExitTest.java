package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** J4: the exit confirm and "more games"; the browser request goes to the emulator, which only reports it. */
public class ExitTest {

	@After
	public void tearDown() {
		Emulator.stop();
	}

	@Test
	public void noReturnsToTheMenuYesEndsAndMoreGamesOpensItsPage() throws Exception {
		List<String> shown = new CopyOnWriteArrayList<>();
		Message.addListener((level, title, text, e) -> shown.add(text));
		Emulator.startGame();
		Emulator.menu(3);
		Emulator.waitUntil("the exit confirm", () -> Emulator.state() == 9);
		Emulator.press(-6); // 否
		Emulator.waitUntil("the login menu", () -> Emulator.state() == 2);
		Emulator.menu(3);
		Emulator.waitUntil("the exit confirm", () -> Emulator.state() == 9);
		Emulator.press(-7); // 是
		Emulator.waitUntil("the more-games screen", () -> Emulator.state() == 10);
		Emulator.press(-7); // 退出
		Emulator.waitUntil("the MIDlet to end", Emulator::destroyed);
		assertEquals(0, shown.size());

		Emulator.restart();
		Emulator.waitUntil("the login menu", () -> Emulator.state() == 2);
		Emulator.menu(55);
		Emulator.waitUntil("the more-games screen", () -> Emulator.state() == 10);
		Emulator.press(-6); // 更多
		Emulator.waitUntil("the MIDlet to end", Emulator::destroyed);
		Emulator.waitUntil("the request to the device", () -> shown.size() == 1);
		assertEquals("MIDlet requests that the device handle the following URL: "
				+ Emulator.call(Emulator.get("unnamed.GameCanvas2", "instance"), "getPromoUrl"), shown.get(0));

		Emulator.restart(); // about's 更多游戏 button: g:upd:games.example
		Emulator.waitUntil("the login menu", () -> Emulator.state() == 2);
		Emulator.menu(2);
		Emulator.waitForm("about");
		Emulator.focus("更多游戏");
		Emulator.press(-5);
		Emulator.waitUntil("the MIDlet to end", Emulator::destroyed);
		Emulator.waitUntil("the request to the device", () -> shown.size() == 2);
		assertEquals("MIDlet requests that the device handle the following URL: http://games.example", shown.get(1));
	}
}
