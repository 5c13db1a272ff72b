package unnamed;

import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * J4: the exit confirm and "more games"; the browser request goes to the emulator, which only reports it. A frame
 * between openUrl's request and its stopGame ends the game twice, and the emulator then reports more, so the
 * texts are searched, not counted.
 */
public class ExitTest {

	private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";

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
		assertFalse(shown.stream().anyMatch(text -> text.startsWith(REQUEST)));

		Emulator.restart();
		Emulator.waitUntil("the login menu", () -> Emulator.state() == 2);
		Emulator.menu(55);
		Emulator.waitUntil("the more-games screen", () -> Emulator.state() == 10);
		Emulator.press(-6); // 更多
		Emulator.waitUntil("the MIDlet to end", Emulator::destroyed);
		String promo = REQUEST + Emulator.call(Emulator.get("unnamed.GameCanvas2", "instance"), "getPromoUrl");
		Emulator.waitUntil("the request to the device", () -> shown.contains(promo));

		Emulator.restart(); // about's 更多游戏 button: g:upd:games.example
		Emulator.waitUntil("the login menu", () -> Emulator.state() == 2);
		Emulator.menu(2);
		Emulator.waitForm("about");
		Emulator.focus("更多游戏");
		Emulator.press(-5);
		Emulator.waitUntil("the MIDlet to end", Emulator::destroyed);
		Emulator.waitUntil("the request to the device", () -> shown.contains(REQUEST + "http://games.example"));
	}
}
