package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.GameServerStandIn.Frame;

/**
 * What the in-game menu (right soft key) opens, one game for the class, on the map: J19 markers, J20 messages
 * and forms, J17 settings (last but one: it restarts the MIDlet and enters again), J18 world map and travel.
 * What the user sees is read from the emulator's screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest extends StandIns {

	@BeforeClass
	public static void enter() throws Exception {
		Emulator.enterGame("Menu");
	}

	private static int pixels(int rgb) {
		return Emulator.pixels(rgb, 0, 0, 176, 220);
	}

	/** True when the markers the game holds are of that type, and each is drawn in that colour at its tile's place. */
	private static boolean marked(int type, int rgb) {
		byte[][] markers = (byte[][]) Emulator.get("unnamed.GameCanvas2", "instance.mapMarkers");
		for (byte[] m : markers) {
			int[] at = Emulator.miniMapPlace(m[0], m[1]);
			if (m[2] != type || Emulator.pixels(rgb, at[0], at[1], 5, 5) == 0) {
				return false;
			}
		}
		return markers.length > 0;
	}

	/** J19: the enemy, then the friend markers, then my position, each drawn on the mini map. */
	@Test
	public void markersShowOnTheMiniMap() throws Exception {
		Emulator.gameMenu("地图", "敌人标记");
		Emulator.closeForms();
		Emulator.waitUntil("the enemy marker (0xff0000)", () -> marked(2, 0xff0000));
		// asking for the other kind: the friend markers replace the enemy ones, none is left behind
		Emulator.gameMenu("地图", "好友标记");
		Emulator.closeForms();
		Emulator.waitUntil("the friend marker (0x00ff00)", () -> marked(4, 0x00ff00) && Emulator.onMiniMap(0xff0000) == 0);

		Object player = Emulator.player();// my position last: its marker is drawn over the others at the centre
		Emulator.gameMenu("地图", "我的位置");
		Emulator.waitForm("msg");
		assertTrue(Emulator.texts(Emulator.form()).contains("你在新手村(" + Emulator.get(player, "tileRow") + "," + Emulator.get(player, "tileCol") + ")"));
		Emulator.closeForms();
		int x = Emulator.game("centerX"), y = Emulator.game("centerY");// the player's tile is the mini map's centre
		Emulator.waitUntil("my position's marker (0x40c0ff) at the centre", () -> Emulator.pixels(0x40c0ff, x - 3, y - 2, 9, 8) > 20);
		assertEquals("the view modes asked", Arrays.asList(2, 4, 3), sent(0x06000019));
	}

	/**
	 * J20: the trade request's message (message.xml through showMessage), help (helpc.xml), the point forms
	 * (dianMenu.xml), the cheat report (banHelp.xml), and the village head's family form (g:family).
	 */
	@Test
	public void messagesAndFormsShow() throws Exception {
		Emulator.gameMenu("交易");
		Emulator.waitForm("msg");
		assertEquals(Arrays.asList("请求已发送，等待对方接受", "确定"), Emulator.texts(Emulator.form()));
		Emulator.press(-5);
		Emulator.waitForm("main");
		Emulator.focus("帮助");
		Emulator.press(-5);
		Emulator.waitForm("helpc");
		assertEquals("帮助", Emulator.get(Emulator.form(), "title"));
		assertEquals(Arrays.asList("方向键移动，确认键攻击和对话，#键切换目标，*键聊天。"), Emulator.texts(Emulator.form()));
		Emulator.press(-5, -7); // fire on a text with nothing to choose does nothing; back goes back to the menu
		Emulator.waitForm("main");
		Emulator.focus("点数专区");
		Emulator.press(-5);
		Emulator.waitForm("dian");
		assertEquals(Arrays.asList("余额查询", "充值", "充值方式"), Emulator.texts(Emulator.form()));
		Emulator.press(-7);
		Emulator.waitForm("main");
		Emulator.focus("举报外挂");
		Emulator.press(-5);
		Emulator.waitForm("ban");
		assertEquals("举报外挂", Emulator.get(Emulator.form(), "title"));
		Emulator.closeForms();

		for (int i = 0; i < 9 && !Long.valueOf(1001).equals(Emulator.get("unnamed.EntityManager", "target.id")); i++) {
			Emulator.press('#');
		}
		Emulator.press(-5);
		Emulator.waitForm("npc");
		Emulator.focus("家族");
		Emulator.press(-5);
		Emulator.waitForm("family");
		assertEquals(Arrays.asList("你还没有加入家族。", "确定"), Emulator.texts(Emulator.form()));
		Emulator.press(-5);
		Emulator.waitForm("npc");
		Emulator.closeForms();
	}

	/**
	 * J17: custom colours (g:adduic; one not a colour changes nothing), a built-in theme (g:chaUI), then the theme
	 * 自定义 and the mini map off (g:setting) are drawn, kept in the records "set" and "SetUi", and drawn again after
	 * leaving, a restart and entering again.
	 */
	@Test
	public void settingsChangeWhatIsDrawnAndSurviveARestart() throws Exception {
		Emulator.waitUntil("the mini map's NPC dot", () -> Emulator.onMiniMap(0xfc2400) > 0);
		Emulator.gameMenu("设置", "系统设置");
		Emulator.waitForm("setf");
		Emulator.submit("自定义颜色", "ui", null);
		Emulator.fill("c2", "FF80G0");
		Emulator.submit("应用", "setf", null);
		assertEquals((byte) 3, Emulator.get("unnamed.BaseElement", "theme"));
		assertEquals(null, Emulator.call("unnamed.GameResources", "loadRecord", "SetUi"));
		Emulator.submit("自定义颜色", "ui", null);
		Emulator.fill("c2", "FF8020");
		Emulator.submit("应用", "setf", null);
		Emulator.waitUntil("the background in the colour typed", () -> pixels(0xff8020) > 0);
		assertEquals((byte) 4, Emulator.get("unnamed.BaseElement", "theme"));
		byte[] colours = (byte[]) Emulator.call("unnamed.GameResources", "loadRecord", "SetUi");
		assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0x80, 0x20 }, Arrays.copyOfRange(colours, 6, 9));
		Emulator.submit("自定义颜色", "ui", null);
		Emulator.focus("金属灰");
		Emulator.press(-5);
		Emulator.waitUntil("the built-in theme", () -> pixels(0xff8020) == 0);
		Emulator.press(-7);
		Emulator.waitForm("setf");

		Emulator.submit("0", "p0", null);
		Emulator.submit("自定义", "setf", null);
		Emulator.submit("1", "p1", null);
		Emulator.submit("关闭小地图", "setf", null);
		Emulator.waitUntil("the settings kept", () -> {
			byte[] set = (byte[]) Emulator.call("unnamed.GameResources", "loadRecord", "set");
			return set[0] == 4 && set[1] == 5;
		});
		Emulator.closeForms();
		Emulator.waitUntil("no mini map", () -> Emulator.onMiniMap(0xfc2400) == 0 && pixels(0xff8020) == 0);
		Emulator.gameMenu("退出", "返回登录");
		Emulator.waitUntil("the login menu", () -> Emulator.state() == 2);

		Emulator.restart();
		Emulator.waitUntil("the login menu", () -> Emulator.state() == 2);
		Emulator.menu(59); // quick start with the account kept: straight into the game
		Emulator.waitUntil("the map", () -> Emulator.state() == 4);
		Emulator.gameMenu("设置", "系统设置");
		Emulator.waitForm("setf");
		Emulator.waitUntil("the colours kept", () -> pixels(0xff8020) > 0);
		Emulator.closeForms();
		Emulator.waitUntil("the map again", () -> pixels(0xff8020) == 0);
		assertEquals("no mini map", 0, Emulator.onMiniMap(0xfc2400));
	}

	/** J18: the world map shows the server's places; a tap beside them chooses none, 取消 stays, 前往 loads that map. */
	@Test
	public void worldMapIsDrawnAndAPlaceChosenLoadsItsMap() throws Exception {
		Emulator.gameMenu("地图", "世界地图");
		Emulator.waitUntil("the world map", () -> Emulator.state() == 7);
		String[][] places = (String[][]) Emulator.get("unnamed.ConfigStore", "data");
		short[] x = (short[]) Emulator.get("unnamed.ConfigStore", "placeX"), y = (short[]) Emulator.get("unnamed.ConfigStore", "placeY");
		assertEquals("新手村", places[0][0]);
		Emulator.waitUntil("the places, the first one chosen", () -> Emulator.pixels(0xffff00, x[0] - 2, y[0] - 2, 5, 5) == 25 && Emulator.pixels(0x00ff00, x[1] - 2, y[1] - 2, 5, 5) == 25);
		int to = places[0][1].equals(Emulator.get("unnamed.IsoMap", "mapId")) ? 1 : 0;
		Emulator.tap(100, 60);
		assertEquals(null, Emulator.form());
		Emulator.tap(x[to], y[to]);
		Emulator.waitForm("go");
		assertTrue(Emulator.texts(Emulator.form()).contains("前往" + places[to][0] + "？"));
		Emulator.focus("取消");
		Emulator.press(-5);
		Emulator.waitUntil("the world map again", () -> Emulator.form() == null);
		assertEquals(7, Emulator.state());
		assertFalse(server.got(0x02000005));
		Emulator.tap(x[to], y[to]);
		Emulator.waitForm("go");
		Emulator.focus("前往");
		Emulator.press(-5);
		Emulator.waitUntil("the map of " + places[to][0], () -> Emulator.state() == 4 && places[to][1].equals(Emulator.get("unnamed.IsoMap", "mapId")));
		for (Frame f : server.received()) {
			if (f.code == 0x02000005) {
				assertEquals(places[to][1], f.utf());
			}
		}
	}

	/** The first byte of each body of that code the server got. */
	private static List<Integer> sent(int code) {
		List<Integer> bytes = new ArrayList<>();
		for (Frame f : frames(code)) {
			bytes.add((int) f.body[0]);
		}
		return bytes;
	}
}
