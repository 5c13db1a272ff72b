package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/** J1: started as the README does, the MIDlet passes its logos, the sound prompt and the loading, and its menu moves. */
public class StartTest {

	@After
	public void tearDown() {
		Emulator.stop();
	}

	private static String menuItem() {
		short[] order = (short[]) Emulator.get("unnamed.GameResources", "slotOrderExtra");
		return (String) Emulator.call("unnamed.GameResources", "getString", (int) order[Emulator.game("menuIndex")]);
	}

	@Test
	public void logosSoundOnLoadingThenTheMenuMovesWithUpAndDown() throws Exception {
		Emulator.start("main.MainMidlet");
		Emulator.waitUntil("the first logo", () -> Emulator.state() == 0 && ((Object[]) Emulator.get("unnamed.GameCanvas2", "logoImages"))[6] != null);
		Emulator.waitUntil("the sound prompt", () -> Emulator.game("introStep") == 1);
		assertEquals(Boolean.FALSE, Emulator.get("unnamed.GameCanvas2", "soundOn"));
		Emulator.press(-6); // 开: sound on
		Emulator.waitUntil("the loading screen", () -> Emulator.state() == 1);
		assertEquals(Boolean.TRUE, Emulator.get("unnamed.GameCanvas2", "soundOn"));
		Emulator.waitUntil("the login menu", () -> Emulator.state() == 2);
		assertNull(Emulator.form());
		assertEquals("登录游戏", menuItem());
		Emulator.press(-2); // the menu moves only while paintLogon draws it
		Emulator.waitUntil("游客 chosen", () -> "游客".equals(menuItem()));
		Emulator.press(-1, -1);
		Emulator.waitUntil("the last item, reached by wrapping round", () -> "快速进入".equals(menuItem()));
	}
}
