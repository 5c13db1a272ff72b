package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.GameServerStandIn.Frame;

/**
 * J9 enter a map, J10 walk, J11 see others, J12 talk to an NPC, J13 fight, on map "1" of the game-server
 * stand-in (16 x 16, start tile 8,8, a wall on row 4 from column 2 to 11; the NPC 1001 and the monster 1002,
 * which wanders within two tiles of 11,11). One game for all, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest extends StandIns {

	@BeforeClass
	public static void enter() throws Exception {
		Emulator.enterGame("Hero");
	}

	private static Object entity(long id) {
		return Emulator.call("unnamed.EntityManager", "findEntityById", id);
	}

	private static int num(Object o, String path) {
		return ((Number) Emulator.get(o, path)).intValue();
	}

	private static String tile(Object actor) {
		return num(actor, "tileRow") + "," + num(actor, "tileCol");
	}

	private static long target() {
		return ((Number) Emulator.get(Emulator.get("unnamed.EntityManager", "target"), "id")).longValue();
	}

	/** The tile under a map pixel, as the client computes it. */
	private static String tileAt(int x, int y) {
		return Emulator.call("unnamed.IsoMap", "screenToTileX", x, y) + "," + Emulator.call("unnamed.IsoMap", "screenToTileY", x, y);
	}

	/** The tiles of the positions the server heard (0x03000000 I x, I y), in order. */
	private static List<String> heard() {
		List<String> tiles = new ArrayList<>();
		for (Frame f : frames(0x03000000)) {
			java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(f.body);
			tiles.add(tileAt(b.getInt(), b.getInt()));
		}
		return tiles;
	}

	/** Touches the middle of the tile on the screen (the map has no heights). */
	private static void tapTile(int row, int col) throws InterruptedException {
		int x = ((Number) Emulator.call("unnamed.IsoMap", "tileToScreenX", row, col)).intValue() - num("unnamed.IsoMap", "cameraX");
		int y = ((Number) Emulator.call("unnamed.IsoMap", "tileToScreenY", row, col)).intValue() - num("unnamed.IsoMap", "cameraY") - 8;
		assertTrue("tile " + row + "," + col + " is on the map part of the screen: " + x + "," + y, x > 0 && x < 176 && y > 0 && y < 200);
		Emulator.tap(x, y);
	}

	/** Waits until the actor stands on the tile with no step left to take. */
	private static void arrive(Object actor, String at) throws InterruptedException {
		Emulator.waitUntil("arrival at " + at, () -> tile(actor).equals(at) && (num(actor, "targetRow") + "," + num(actor, "targetCol")).equals(at));
	}

	/**
	 * Walks to the tile by tapping it, as a user does. A tap on a tile that a role in reach covers (its own tile or
	 * one up to three rows and columns up the screen, EntityManager.findEntityAt; the player comes first) targets
	 * that role instead, so the tests tap tiles that no other role can cover: the passer-by keeps to rows 6-10,
	 * columns 4-8, the monster to rows and columns 9-13.
	 */
	private static void walkTo(int row, int col) throws InterruptedException {
		if (!tile(Emulator.player()).equals(row + "," + col)) {
			tapTile(row, col);
		}
		arrive(Emulator.player(), row + "," + col);
	}

	@Test
	public void j09EnterAMap() throws Exception {
		assertEquals(4, Emulator.state());
		Emulator.waitUntil("the mini map", () -> Emulator.get("unnamed.GameCanvas2", "instance.miniMapImage") != null);
		assertEquals("新手村", Emulator.get("unnamed.IsoMap", "mapName"));
		assertEquals(16, num("unnamed.IsoMap", "mapWidth"));
		assertEquals(16, num("unnamed.IsoMap", "mapHeight"));
		short[][] tiles = (short[][]) Emulator.get("unnamed.IsoMap", "tiles");
		assertTrue("ground walkable", (tiles[8][8] & 0x4000) != 0);
		assertEquals("the wall", 0, tiles[4][5] & 0x4000);
		Object p = Emulator.player();
		assertEquals("8,8", tile(p));
		// IsoMap draws actors on marked tiles (another actor stepping off the tile unmarks it until the next update)
		Emulator.waitUntil("the player's tile marked", () -> (((byte[][]) Emulator.get("unnamed.IsoMap", "heights"))[8][8] & 0x10) != 0);
		assertEquals("Hero", Emulator.get(p, "displayName"));
		assertEquals(Arrays.asList(100, 100, 50, 50), Arrays.asList(num(p, "hp"), num(p, "maxHp"), num(p, "mp"), num(p, "maxMp")));
		assertEquals("the mini map is scaled to the map", 16, Emulator.game("mapWidth"));
		// frames go on and each paints the map screen to its end (chatCooldown counts at the end of paintGame)
		int frame = Emulator.game("frameCounter"), painted = num("unnamed.ChatLog", "chatCooldown");
		Emulator.waitUntil("60 frames", () -> Emulator.game("frameCounter") >= frame + 60);
		assertTrue(num("unnamed.ChatLog", "chatCooldown") - painted >= Emulator.game("frameCounter") - frame - 2);
		// so they do with no off-screen buffer for the ground (the JAD's buf leaves IsoMap.minimap null)
		java.lang.reflect.Field buffer = Emulator.get("unnamed.GameCanvas2", "instance").getClass().getClassLoader().loadClass("unnamed.IsoMap").getField("minimap");
		Object minimap = buffer.get(null);
		buffer.set(null, null);
		int frame2 = Emulator.game("frameCounter"), painted2 = num("unnamed.ChatLog", "chatCooldown");
		Emulator.waitUntil("20 frames", () -> Emulator.game("frameCounter") >= frame2 + 20);
		assertTrue(num("unnamed.ChatLog", "chatCooldown") - painted2 >= Emulator.game("frameCounter") - frame2 - 2);
		buffer.set(null, minimap);
		long now = (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 60000 % 1440;
		assertTrue("the clock", Math.floorMod(Emulator.game("clockHour") * 60 + Emulator.game("clockMinute") - now + 1, 1440) <= 2);

		// the in-game menu (right soft key) reaches the in-game jobs
		Emulator.gameMenu();
		assertTrue(Emulator.texts(Emulator.form()).containsAll(Arrays.asList("技能", "聊天", "组队", "地图", "设置", "帮助", "退出")));
		Emulator.submit("技能", "sk", null);
		assertTrue(server.got(0x07000005));
		Emulator.closeForms();
	}

	@Test
	public void j10Walk() throws Exception {
		assertEquals("8,8", tile(Emulator.player()));
		int reports = heard().size();
		Emulator.press(-1);// up: one tile up the screen
		arrive(Emulator.player(), "7,7");
		Emulator.press('2');// hotkey 2 of the first row: up
		arrive(Emulator.player(), "6,6");
		Emulator.press(-1);
		arrive(Emulator.player(), "5,5");
		int from = reports;
		Emulator.waitUntil("the server to hear each tile", () -> heard().size() >= from + 3);
		assertEquals(Arrays.asList("7,7", "6,6", "5,5"), heard().subList(reports, heard().size()));
		// 4,4 is in the wall: the player stays
		int frame = Emulator.game("frameCounter");
		Emulator.press(-1);
		Emulator.waitUntil("20 frames", () -> Emulator.game("frameCounter") >= frame + 20);
		assertEquals("5,5", tile(Emulator.player()));
		assertEquals("5,5", num(Emulator.player(), "targetRow") + "," + num(Emulator.player(), "targetCol"));
		// a tap behind the wall: the path goes round it, through a gap at column 1 or 12 to 14
		reports = heard().size();
		walkTo(2, 5);// row 2: out of every other role's cover
		Emulator.waitUntil("the server to hear the end", () -> heard().get(heard().size() - 1).equals("2,5"));
		List<String> path = heard().subList(reports, heard().size());
		assertTrue(path.toString(), path.contains("4,1") || path.contains("4,12") || path.contains("4,13") || path.contains("4,14"));
	}

	private static Object named(String name) {
		for (Object a : ((Vector<?>) Emulator.get("unnamed.EntityManager", "entities")).toArray()) {
			if (name.equals(Emulator.get(a, "displayName"))) {
				return a;
			}
		}
		return null;
	}

	@Test
	public void j11SeeOthers() throws Exception {
		Object bot = entity(2001), npc = entity(1001), monster = entity(1002), item = entity(1003), pet = entity(1005), car = entity(1004);
		assertEquals("路人甲", Emulator.get(bot, "displayName"));
		assertEquals(0, num(bot, "roleType"));
		assertEquals("on its mount", true, Emulator.get(bot, "mounted"));
		assertEquals("小白 follows its owner", bot, Emulator.get(pet, "master"));
		assertEquals(9, num(pet, "roleType"));
		assertEquals("村长", Emulator.get(npc, "displayName"));
		assertEquals(false, Emulator.get(npc, "enemy"));
		assertEquals("the NPC speaks", Arrays.asList("Hero，过来说话！"), Arrays.asList((String[]) Emulator.get(npc, "lines")));
		assertEquals(true, Emulator.get(monster, "enemy"));
		assertEquals("9,10", tile(item));
		assertEquals(100, num(item, "iconId"));
		assertEquals("战车", Emulator.get(car, "displayName"));
		assertEquals(3, num(car, "roleType"));
		for (Object a : new Object[] { bot, npc, monster, item, pet, car }) {
			assertEquals("drawn: " + Emulator.get(a, "displayName"), true, Emulator.get(a, "active"));
		}

		try (Other visitor = new Other("Guest11")) {
			Emulator.waitUntil("the other player", () -> named("Guest11") != null);
			Object other = named("Guest11");
			assertEquals("8,8", tile(other));
			visitor.b.writeInt(16 * 16 + 16 * (8 - 10));// tile 8,10
			visitor.b.writeInt(8 + 8 * (8 + 10));
			visitor.send(0x03000000);
			Emulator.waitUntil("the other player to walk to 8,10", () -> tile(other).equals("8,10"));
		}
		Emulator.waitUntil("the other player to leave", () -> named("Guest11") == null);
	}

	@Test
	public void j12TalkToAnNpc() throws Exception {
		walkTo(5, 10);// next to the NPC (6,9); out of every other role's cover
		for (int i = 0; i < 10 && target() != 1001; i++) {
			Emulator.press('#');
		}
		assertEquals(1001, target());
		Emulator.press(-5);
		Emulator.waitForm("npc");
		assertEquals(1001, java.nio.ByteBuffer.wrap(last(0x0C000001).body).getLong());
		assertTrue(Emulator.texts(Emulator.form()).contains("Hero，你好！新手村最近不太平。"));
		Emulator.submit("打听消息", "msg", "村外的妖怪在新手村东南边出没。");
		assertEquals("1001:1", last(0x0C000002).utf());

		Emulator.press(-5);// fire on the NPC again
		Emulator.waitForm("npc");
		Emulator.submit("接受任务", "quest", null);
		assertEquals("1001:2", last(0x0C000002).utf());
		assertEquals("the quest mark", 2, num(entity(1001), "kind"));
		Emulator.focus("寻径");// g:lookNpc: walks to the monster's spot
		Emulator.press(-5);
		assertNull(Emulator.form());
		arrive(Emulator.player(), "11,11");
	}

	/** The damage numbers shown over the actor now. */
	private static List<Integer> damage(Object actor) {
		List<Integer> l = new ArrayList<>();
		for (int v : (int[]) Emulator.get(actor, "damageValue")) {
			l.add(v);
		}
		return l;
	}

	/** Presses fire at the monster and waits for the blows to be exchanged: the player's HP drops to hp. */
	private static void attack(int hp) throws InterruptedException {
		Emulator.press(-5);
		Emulator.waitUntil("the monster hits back", () -> num(Emulator.player(), "hp") == hp);
	}

	/** Waits until the monster stands still within reach, then taps its tile. */
	private static void tapMonster(Object monster) throws InterruptedException {
		Emulator.waitUntil("the monster to stand within reach", () -> tile(monster).equals(num(monster, "targetRow") + "," + num(monster, "targetCol"))
				&& (Boolean) Emulator.call("unnamed.EntityManager", "isInRange", monster, 80));
		tapTile(num(monster, "tileRow"), num(monster, "tileCol"));
	}

	@Test
	public void j13Fight() throws Exception {
		walkTo(8, 8);// from 11,11 the player covers 8,8; from 8,8 no role covers the monster's tiles (rows and columns 9-13)
		Object monster = entity(1002);
		Object p = Emulator.player();
		tapMonster(monster);
		assertEquals("a tap targets", 1002, target());
		assertFalse(server.got(0x05000000));
		tapMonster(monster);// a tap on the target attacks it
		Emulator.waitUntil("damage on both", () -> damage(monster).contains(25) && damage(p).contains(20));
		assertEquals(1002, java.nio.ByteBuffer.wrap(last(0x05000000).body).getLong());
		Emulator.waitUntil("HP bars", () -> num(monster, "hp") == 75 && num(p, "hp") == 80);
		attack(60);
		attack(40);
		attack(20);
		Emulator.waitUntil("the monster dies", () -> num(monster, "state") == 2);
		// the village head's task (j12) is done: the map loads again and ends in the ending, which * skips
		Emulator.waitUntil("the ending", () -> Emulator.state() == 8);
		Emulator.press('*');
		Emulator.waitUntil("the map, the target fallen back to the player", () -> Emulator.state() == 4 && target() == num(p, "id"));

		Emulator.waitUntil("the monster back within reach", () -> entity(1002) != null && (Boolean) Emulator.call("unnamed.EntityManager", "isInRange", entity(1002), 80));
		for (int i = 0; i < 10 && target() != 1002; i++) {
			Emulator.press('#');
		}
		attack(0);
		assertEquals("dead", 2, num(p, "state"));
		Emulator.waitForm("death");
		assertTrue(Emulator.texts(Emulator.form()).contains("你已经死亡。"));
		Emulator.focus("回城复活");
		Emulator.press(-5);
		Emulator.waitUntil("the revive", () -> num(p, "state") == 0 && Emulator.form() == null && Emulator.game("subState") == 0);
		assertTrue(server.got(0x01000009));
		assertEquals(100, num(p, "hp"));
		assertEquals("back at the start", "8,8", tile(p));
	}
}
