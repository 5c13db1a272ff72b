package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.GameServerStandIn.Frame;

/**
 * J16 team, J15 chat and J14 skills and hotkeys, in this order, one game for the class, on the map against the
 * stand-ins. The skills come last: they restart the MIDlet and enter again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillChatTeamTest extends StandIns {

	@BeforeClass
	public static void enter() throws Exception {
		Emulator.enterGame("Hero");
	}

	private static DataInputStream read(byte[] body) {
		return new DataInputStream(new ByteArrayInputStream(body));
	}

	/** True when the shown form holds these texts one after the other (a chat line: name, 说：text). */
	private static boolean shows(String... texts) {
		return Collections.indexOfSubList(Emulator.texts(Emulator.form()), Arrays.asList(texts)) >= 0;
	}

	/** The tab the chat form shows. */
	private static int tab() {
		return ((Number) Emulator.get(Emulator.form(), "selectedTab")).intValue();
	}

	/** Presses fire on the element and waits until the shown form holds those texts. */
	private static void send(String element, String... texts) throws InterruptedException {
		Emulator.focus(element);
		Emulator.press(-5);
		Emulator.waitUntil(Arrays.toString(texts), () -> shows(texts));
	}

	/** The name of the selected target, or null. */
	private static String target() {
		Object target = Emulator.get("unnamed.EntityManager", "target");
		return target == null ? null : (String) Emulator.get(target, "displayName");
	}

	/**
	 * J15: '*' opens chat on the world tab; an empty line goes nowhere; a line goes out on the world channel and
	 * the echo shows there; fire on another player opens private chat with him, his answer shows, and the
	 * private window reaches him too; the scene tab gets its own echo; with the world channel set off, the
	 * other's world line stays away while his scene lines show, one with a "$text" and a '<' in it too.
	 */
	@Test
	public void sayLinesOnTheChannels() throws Exception {
		try (Other other = new Other("other")) {
			Emulator.press('*');
			Emulator.waitForm("chat");
			Emulator.focus("发送");
			Emulator.press(-5);// the mistake: nothing typed
			Emulator.fill("talk0", "大家好");
			send("发送", "[世]", "Hero", "说：大家好");
			assertEquals("the empty line did not go out", 1, frames(0x12000000).size());
			DataInputStream world = read(frames(0x12000000).get(0).body);
			assertEquals(6, world.readByte());
			assertEquals("大家好", world.readUTF());
			Emulator.closeForms();

			for (int i = 0; i < 30 && !"other".equals(target()); i++) {
				Emulator.press('#');// the next target in reach
			}
			assertEquals("other", target());
			Emulator.press(-5);// fire on another player: private chat with him, typing at once
			Emulator.type("你好");
			assertEquals("other", Emulator.get(Emulator.call(Emulator.form(), "findById", "othName"), "answer"));
			send("发送", "你对", "other", "说：你好");
			assertEquals("Hero:你好", other.hears());
			other.whispers(((Number) Emulator.get(Emulator.player(), "id")).longValue(), "你好啊");
			Emulator.waitUntil("the answer", () -> shows("other", "对你", "说：你好啊"));

			Emulator.focus("私聊窗口");
			Emulator.press(-5);
			Emulator.waitForm("bar");
			Emulator.fill("bn", "other");
			Emulator.fill("bt", "再见");
			send("发送", "你对", "other", "说：再见");
			assertEquals("Hero:再见", other.hears());
			Emulator.press(-7);
			Emulator.fill("othName", "nobody");
			Emulator.submit("好友", "fr", null);// the friends list: a name there is g:pri, private chat with him
			Emulator.focus("other");
			Emulator.press(-5);
			Emulator.type("在吗");
			send("发送", "你对", "other", "说：在吗");
			assertEquals("Hero:在吗", other.hears());

			Emulator.press('*', '*', '*', '*');
			Emulator.waitUntil("the scene tab", () -> tab() == 5);
			Emulator.fill("talk5", "这里是哪");
			Emulator.waitUntil("the pause between lines", () -> ((Number) Emulator.get("unnamed.ChatLog", "chatCooldown")).intValue() > 30);
			send("发送", "[场]", "Hero", "说：这里是哪");

			Emulator.focus("频道设置");
			Emulator.press(-5);
			Emulator.waitForm("set");
			Emulator.focus("9");// 世界
			Emulator.press(-5);
			Emulator.waitForm("kg");
			Emulator.press(-2, -5);// 关
			Emulator.focus("确定");
			Emulator.press(-5);
			Emulator.waitForm("chat");
			Emulator.waitUntil("the channel flags (0x12000002) with the world channel off", () -> Arrays.toString(last(0x12000002).body).equals("[0, 0, 0, 0, 0, 0, 1]"));
			other.says(6, "有人吗");
			other.says(4, "还有我");
			Emulator.waitUntil("the other's scene line", () -> shows("[场]", "other", "说：还有我"));
			other.says(4, "$text");// the chat row template's own name
			Emulator.waitUntil("the line with $text", () -> shows("[场]", "other", "说：$text"));
			other.says(4, "1<2");// a '<' no '>' closes: the map's chat line ends there
			Emulator.waitUntil("the line with '<' on the map", () -> ((Vector<?>) Emulator.get("unnamed.ChatLog", "messages")).contains("[场]other说：1"));
			Emulator.press('*');// to the world tab
			Emulator.waitUntil("the world tab", () -> tab() == 0 && shows("[世]", "Hero", "说：大家好"));
			assertFalse("the world channel is off", Emulator.texts(Emulator.form()).contains("说：有人吗"));
		}
		Emulator.closeForms();
	}

	/** The names of the team members (Station.teamMembers). */
	private static List<String> members() {
		List<String> names = new ArrayList<>();
		for (Object m : (Object[]) Emulator.get(Emulator.player(), "teamMembers")) {
			if (m != null) {
				names.add((String) Emulator.get(m, "displayName"));
			}
		}
		return names;
	}

	/** Pixels of the HUD rows' mana line (0x00aeff) left of the target's row: the player's row 27, a member's row 19. */
	private static int manaLines() {
		return Emulator.pixels(0x00aeff, 0, 0, 90, 120);
	}

	/** True when the first member's dot (0x0155ff) is drawn at the place of the tile he stands on now. */
	private static boolean memberDotAtHisTile() {
		Object member = ((Object[]) Emulator.get(Emulator.player(), "teamMembers"))[0];
		int[] at = Emulator.miniMapPlace(((Number) Emulator.get(member, "tileRow")).intValue(), ((Number) Emulator.get(member, "tileCol")).intValue());
		return Emulator.pixels(0x0155ff, at[0], at[1], 4, 4) > 0;
	}

	/**
	 * J16: 组队 without a team offers to create one; the server's member list (the player too: the code keeps
	 * him out of his own member rows) puts the passer-by in a HUD row and on the mini map; the leader's form hands
	 * the lead over, and the member's form leaves the team, which empties the rows and the mini map again.
	 */
	@Test
	public void formATeam() throws Exception {
		Emulator.waitUntil("the player's HUD row alone", () -> manaLines() == 27 && Emulator.onMiniMap(0x0155ff) == 0);
		Emulator.gameMenu("组队");
		Emulator.waitForm("team");
		send("创建队伍");
		Emulator.waitUntil("the leader", () -> Boolean.TRUE.equals(Emulator.get(Emulator.player(), "isLeader")));
		assertEquals("the player is no member of his own team", Arrays.asList("路人甲"), members());
		Emulator.closeForms();
		Emulator.waitUntil("the member's HUD row and mini map dot (a message strip over the top of the mini map may hide it a while)", () -> manaLines() == 27 + 19 && memberDotAtHisTile());

		Emulator.gameMenu("组队");
		Emulator.waitForm("team");
		assertTrue(shows("踢出队员", "转让队长", "解散队伍"));
		send("转让队长", "路人甲");
		send("路人甲");
		Emulator.waitUntil("the new leader", () -> ((Number) Emulator.get(Emulator.player(), "leaderId")).longValue() == 2001);
		Emulator.closeForms();
		Emulator.gameMenu("组队");
		Emulator.waitForm("team");
		assertEquals(Arrays.asList("离开队伍"), Emulator.texts(Emulator.form()));
		send("离开队伍");
		Emulator.waitUntil("no member", () -> members().isEmpty());
		Emulator.closeForms();
		Emulator.waitUntil("the player's HUD row alone again", () -> manaLines() == 27 && Emulator.onMiniMap(0x0155ff) == 0);
		assertEquals("the server heard create, lead, leave", 3, frames(0x0A000000).size() + frames(0x0A000005).size() + frames(0x0A000002).size());
		assertEquals("2001", read(frames(0x0A000005).get(0).body).readUTF());
	}

	/** Hotkey row, key (0-based) of the player's hotkey bar. */
	private static String hotkey(int row, int key) {
		return ((String[][]) Emulator.get(Emulator.player(), "slotCodes"))[row][key];
	}

	/** What the server got of the hotkeys' skills: 0x07000001 (on a target) or 0x07000004 (no target). */
	private static List<Frame> uses() {
		List<Frame> uses = frames(0x07000001);
		uses.addAll(frames(0x07000004));
		return uses;
	}

	/**
	 * J14 (last: it restarts): in the skill form * learns 火球, which goes on the first free hotkey (row 2, key 7),
	 * fire shows its detail, # forgets it; the mistake: its hotkey, now unusable, sends nothing; learnt again, the
	 * hotkey uses it (0x07000004, or 0x07000001 on a target) and the server's answer shows. The hotkey form puts it on key 1 of row 1 and
	 * saves the layout; 恢复默认 shows the presets again. After a restart and a quick start the same role has the
	 * same layout and key 1 uses the skill; on a tile with a two-digit coordinate the hotkey bar is still drawn.
	 */
	@Test
	public void skillsGoOnHotkeysThatSurviveARestart() throws Exception {
		String fireball = "1:101:火球:136";
		Emulator.gameMenu("技能");
		Emulator.waitForm("sk");
		Emulator.press('*');
		Emulator.waitUntil("the learnt skill on a hotkey, 2 skill points left", () -> fireball.equals(hotkey(1, 6)) && "2".equals(Emulator.get(Emulator.call(Emulator.form(), "findById", "skillPoints"), "value")));
		Emulator.press(-5);
		Emulator.waitForm("skd");
		assertTrue(shows("等级：1/5"));
		Emulator.press(-7);
		Emulator.waitForm("sk");
		Emulator.press('#');
		Emulator.waitUntil("the forgotten skill's hotkey unusable", () -> (fireball + ":x").equals(hotkey(1, 6)));
		Emulator.closeForms();
		Emulator.press('0', '7');// the mistake: the hotkey of a skill no longer known
		Emulator.gameMenu("技能");
		Emulator.waitForm("sk");
		Emulator.press('*');
		Emulator.waitUntil("the skill learnt again", () -> fireball.equals(hotkey(1, 6)));
		Emulator.closeForms();
		Emulator.press('7');
		Emulator.waitUntil("the server's answer", () -> ((Vector<?>) Emulator.get("unnamed.GameCanvas2", "chatMsgs")).contains("你使用了火球"));
		assertEquals("only the usable hotkey went out", 1, uses().size());
		DataInputStream use = read(uses().get(0).body);
		assertEquals(1, use.readByte());
		assertEquals("101", use.readUTF());

		Emulator.gameMenu("设置", "快捷键");
		Emulator.waitForm("ssk");
		Emulator.press(-5);// slot 0a
		Emulator.focus("0:101:火球:136");// the catalogue's entry; the learnt skill is right of it
		Emulator.press(-4, -5);
		Emulator.waitUntil("the layout saved", () -> fireball.equals(hotkey(0, 0)));
		Emulator.waitForm("ssk");
		Emulator.waitUntil("the hotkey form again", () -> "火球".equals(Emulator.get(Emulator.call(Emulator.form(), "findById", "0a"), "text")));
		Emulator.focus("恢复默认");
		Emulator.press(-5);
		Emulator.waitUntil("the presets in the form, not saved", () -> "任务".equals(Emulator.get(Emulator.call(Emulator.form(), "findById", "0a"), "text")));
		Emulator.closeForms();

		Emulator.restart();
		Emulator.waitUntil("the login menu", () -> Emulator.state() == 2);
		Emulator.menu(59);
		Emulator.waitUntil("the map", () -> Emulator.state() == 4);
		Emulator.waitUntil("the saved layout, usable", () -> fireball.equals(hotkey(0, 0)) && fireball.equals(hotkey(1, 6)));
		Emulator.press('1');
		Emulator.waitUntil("key 1 used after the restart", () -> uses().size() == 2);

		for (String at : new String[] { "9,9", "10,10" }) {// down to 10,10: the place's name under the mini map is too wide and scrolls
			Emulator.press(-2);
			Emulator.waitUntil("the player on " + at, () -> at.equals(Emulator.get(Emulator.player(), "tileRow") + "," + Emulator.get(Emulator.player(), "tileCol")));
		}
		Emulator.waitUntil("the hotkey bar's nine boxes under the scrolling name", () -> Boolean.TRUE.equals(Emulator.get("unnamed.GameCanvas2", "instance.nameOverflow")) && Emulator.pixels(0x404040, 0, 200, 171, 1) == 171);
	}
}
