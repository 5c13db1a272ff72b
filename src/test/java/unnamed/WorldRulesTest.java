package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of walking (A* around walls, asking the server when stuck), world coordinates, hotkeys, targets and damage. */
public class WorldRulesTest {

	@BeforeClass
	public static void device() {
		// no MIDlet: the emulator's launcher only sets up what Connector needs
		org.microemu.app.Headless.main(new String[0]);
	}

	/** A 6 x 6 map, all walkable but a wall on column 3 from row 0 to 4 and the tiles given. */
	private static void map(int... blocked) {
		IsoMap.mapWidth = IsoMap.mapHeight = 6;
		IsoMap.tiles = new short[6][6];
		IsoMap.heights = new byte[6][6];
		for (int r = 0; r < 6; r++) {
			for (int c = 0; c < 6; c++) {
				IsoMap.tiles[r][c] = (short) (c == 3 && r < 5 ? 0 : 0x4000);
			}
		}
		for (int i = 0; i < blocked.length; i += 2) {
			IsoMap.tiles[blocked[i]][blocked[i + 1]] = 0;
		}
	}

	@Test
	public void pathGoesStepByStepThroughTheGapInAWall() {
		map();
		Vector path = IsoMap.findPath(1, 1, 1, 5);
		assertEquals(1 * 6 + 5, ((PathNode) path.elementAt(0)).index);
		int prev = 1 * 6 + 1;
		boolean gap = false;
		for (int i = path.size() - 1; i >= 0; i--) {
			int at = ((PathNode) path.elementAt(i)).index;
			assertTrue("step " + prev + " -> " + at, Math.abs(at / 6 - prev / 6) <= 1 && Math.abs(at % 6 - prev % 6) <= 1);
			assertTrue("walkable " + at, IsoMap.tiles[at / 6][at % 6] != 0);
			gap |= at == 5 * 6 + 3;
			prev = at;
		}
		assertTrue(gap);
	}

	@Test
	public void noWayAsksTheServerForAPath() throws Exception {
		map(1, 5);
		try (ServerSocket server = new ServerSocket(0)) {
			GameCanvas2.connection = new GameConnection("socket://127.0.0.1:" + server.getLocalPort());
			try (Socket s = server.accept()) {
				Station p = Station.getPlayer();
				p.tileRow = 1;
				p.tileCol = 1;
				p.targetRow = 1;
				p.targetCol = 5;
				assertEquals(0, IsoMap.findPath(p.tileRow, p.tileCol, p.targetRow, p.targetCol).size());
				DataInputStream in = new DataInputStream(s.getInputStream());
				assertEquals(0x03000009, in.readInt());
				assertEquals(8, in.readInt());
				short[] body = { in.readShort(), in.readShort(), in.readShort(), in.readShort() };
				assertArrayEquals(new short[] { 1, 1, 5, 1 }, body);
			} finally {
				GameCanvas2.connection.close();
			}
		}
	}

	/** World tile -> world pixel -> world tile, at the tile's centre and off it, in every block; doors get their block id. */
	@Test
	public void worldPixelsAndTilesRoundTrip() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bos);
		for (int v : new int[] { 30, 60, 32, 16, 4, 2, 2 }) {
			d.writeInt(v);
		}
		WorldInfo w = new WorldInfo();
		w.doorTiles = new int[][] { { 35, 70 } };
		w.doorWorldIds = new byte[1];
		w.loadRoute(bos.toByteArray());
		assertEquals(3, w.doorWorldIds[0]);
		for (int r = 0; r <= w.maxRow; r++) {
			for (int c = 0; c <= w.maxCol; c++) {
				int x = w.pixelX(r, c), y = w.pixelY(r, c);
				assertEquals(r + "," + c, r * 1000 + c, w.rowAt(x, y) * 1000 + w.colAt(x, y));
				assertEquals(r + "," + c + " off centre", r * 1000 + c, w.rowAt(x - 7, y + 3) * 1000 + w.colAt(x - 7, y + 3));
			}
		}
	}

	private static RecordSkill record(String code, int level) {
		RecordSkill r = new Skill();
		r.code = code;
		r.level = (byte) level;
		return r;
	}

	@Test
	public void syncSlotsMarksHotkeysWhoseRecordIsMissingOrAtLevelZero() {
		Station.catalog = new ItemOwner();
		Station.catalog.items = new RecordSkill[] { record("a", 1), record("b", 0) };
		Station.skills = new Skill[] { (Skill) record("s", 2) };
		Station p = Station.getPlayer();
		p.slotCodes = new String[3][9];
		String[] row = { "0:a:A:1:x", "0:b:B:1", "1:s:S:1", "1:gone:G:1", "2:59:3:fire", "-1:-1:-1:-1" };
		System.arraycopy(row, 0, p.slotCodes[1], 0, row.length);
		p.syncSlots();
		assertArrayEquals(new String[] { "0:a:A:1", "0:b:B:1:x", "1:s:S:1", "1:gone:G:1:x", "2:59:3:fire", "-1:-1:-1:-1" },
				java.util.Arrays.copyOf(p.slotCodes[1], row.length));
	}

	/** The player (id 1) at 88,110 on tile 5,5 facing down, then the actors in list order; the player is the target. */
	private static Station scene(Actor... actors) throws Exception {
		// a canvas that is never shown (made without its constructor, which loads the game): the rules read its gameMap
		java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		GameCanvas2.instance = (GameCanvas2) ((sun.misc.Unsafe) f.get(null)).allocateInstance(GameCanvas2.class);
		GameCanvas.screenWidth = 176;
		GameCanvas.screenHeight = 220;
		Station p = Station.getPlayer();
		GameCanvas2.instance.gameMap = p;
		p.id = 1;
		p.posX = 88;
		p.posY = 110;
		p.tileRow = p.tileCol = 5;// the roles stand on tile 0,0
		p.facing = 1;
		p.active = true;
		EntityManager.clear();
		EntityManager.addEntity(p);
		for (Actor a : actors) {
			a.active = true;
			EntityManager.addEntity(a);
		}
		EntityManager.target = p;
		return p;
	}

	/** A role of that kind (roleType), id and place; enemies are hostile. */
	private static Role role(int roleType, long id, int dx, int dy, boolean enemy) {
		Role r = roleType == 3 ? new PlayerUnit() : new Dialogue();
		r.roleType = (byte) roleType;
		r.id = id;
		r.posX = 88 + dx;
		r.posY = 110 + dy;
		r.enemy = enemy;
		return r;
	}

	private static long next() {
		EntityManager.selectNextTarget();
		return EntityManager.target.id;
	}

	/** '#': the next role in list order within reach (80 px), round to the player; pets, items, the dead and the far are passed over. */
	@Test
	public void nextTargetGoesRoundTheRolesInReach() throws Exception {
		Role dead = role(2, 6, 5, 5, true);
		dead.state = 2;
		scene(role(9, 2, 5, 0, false), role(2, 3, 30, 20, true), new ItemEntity(), role(2, 4, -20, 30, false), role(0, 5, 90, 0, false), dead,
				role(3, 7, 0, -40, false));
		assertEquals(java.util.Arrays.asList(3L, 4L, 7L, 1L, 3L), java.util.Arrays.asList(next(), next(), next(), next(), next()));

		// 切换人物 (the hotkey of #) with no target: on a new map's first frame or a target just removed, the player's keys
		// come before EntityManager.updateVisibility gives the player the lost target at the frame's end
		EntityManager.target = null;
		java.lang.reflect.Method hotkey = Station.class.getDeclaredMethod("useSlot", String.class);
		hotkey.setAccessible(true);
		hotkey.invoke(Station.getPlayer(), "2:71:62:切换人物");
		assertEquals(3, EntityManager.target.id);
	}

	/**
	 * Fire without a target: a monster or NPC next to the player first; else the nearest ahead (facing down),
	 * monsters and NPCs weighed by 3, friendly others by 10. An enemy target stays.
	 */
	@Test
	public void fireChoosesTheTargetAheadByKind() throws Exception {
		Role npc = role(2, 4, 0, 20, false), monster = role(2, 3, 0, 40, true);
		scene(role(0, 2, 0, 10, false), npc, monster, role(2, 5, 0, -5, true));
		assertTrue(EntityManager.chooseTarget(false));
		assertEquals("the NPC (60) before the other player (100) and the monster (120)", npc, EntityManager.target);
		EntityManager.setTarget(monster, false);
		assertTrue(!EntityManager.chooseTarget(false));
		assertEquals(monster, EntityManager.target);

		scene(npc, monster);
		monster.tileRow = monster.tileCol = 6;// next to the player
		EntityManager.chooseTarget(true);
		assertEquals(monster, EntityManager.target);
	}

	/** Damage numbers fill five slots (a sixth replaces the first); a dead enemy cannot be targeted. */
	@Test
	public void damageNumbersAndTheDead() throws Exception {
		Role monster = role(2, 3, 30, 20, true);
		Station p = scene(monster);
		for (int i = 1; i <= 6; i++) {
			monster.addDamage((byte) 0, i * 10);
		}
		assertArrayEquals(new int[] { 60, 20, 30, 40, 50 }, monster.damageValue);
		monster.setState((byte) 2);
		EntityManager.setTarget(monster, false);
		assertEquals(p, EntityManager.target);
	}
}
