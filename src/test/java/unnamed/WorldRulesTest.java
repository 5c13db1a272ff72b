package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of walking (A* around walls, asking the server when stuck), world coordinates, hotkeys, targets, damage and sprite sections. */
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
		// the corner tile 0,0 is a tile like the others; a path to the tile one stands on is that tile
		assertEquals(0, ((PathNode) IsoMap.findPath(1, 1, 0, 0).elementAt(0)).index);
		assertEquals(2 * 6 + 2, ((PathNode) IsoMap.findPath(2, 2, 2, 2).elementAt(0)).index);
	}

	/** A role whose way to the target's diagonal is closed (the step and both side steps) leaves the move to the other rules. */
	@Test
	public void aClosedDiagonalIsNoMove() throws Exception {
		map(2, 2, 1, 2, 2, 1);
		Role r = new Dialogue();
		r.tileRow = r.tileCol = 1;
		r.targetRow = r.targetCol = 3;
		java.lang.reflect.Method intercept = Role.class.getDeclaredMethod("tryDiagonal");
		intercept.setAccessible(true);
		assertEquals(false, intercept.invoke(r));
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

				// a map that is not among the cached ones is asked for too
				IsoMap.CachedMap cached = new IsoMap.CachedMap();
				cached.id = "1";
				IsoMap.mapStack.addElement(cached);
				IsoMap.mapId = "2";
				assertNull(IsoMap.findCachedMap("2"));
				assertEquals(0x02000007, in.readInt());
				assertEquals(3, in.readInt());
				assertEquals("2", in.readUTF());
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

	/** A canvas that is never shown, made without its constructor (which loads the game). */
	static GameCanvas2 canvas() throws Exception {
		java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		return (GameCanvas2) ((sun.misc.Unsafe) f.get(null)).allocateInstance(GameCanvas2.class);
	}

	/** The player (id 1) at 88,110 on tile 5,5 facing down, then the actors in list order; the player is the target. */
	private static Station scene(Actor... actors) throws Exception {
		GameCanvas2.instance = canvas();// the rules read its controlledRole
		GameCanvas.screenWidth = 176;
		GameCanvas.screenHeight = 220;
		Station p = Station.getPlayer();
		GameCanvas2.instance.controlledRole = p;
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

	/** An actor added under the id of one in the scene replaces it. */
	@Test
	public void anActorAddedAgainReplacesTheOneOfItsId() throws Exception {
		Role first = role(2, 3, 30, 20, true), other = role(2, 4, 0, 20, false), again = role(2, 3, 30, 20, true);
		Station p = scene(first, other, again);
		assertEquals(java.util.Arrays.asList(p, other, again), new java.util.ArrayList<Object>(EntityManager.entities));
	}

	/**
	 * World mode: 4 x 4 blocks of 4 x 4 tiles, the player on world tile 6,6 (block 5), the nine blocks
	 * around it loaded as the server sends them. A block's tiles are ground at the height of its id; a
	 * block listed in links holds one link record, with its id in byte 2.
	 */
	private static GridMap world(int... links) throws Exception {
		Station p = scene();
		new IsoMap();
		IsoMap.mode = 1;
		WorldInfo w = IsoMap.worldMap;
		w.doorTiles = new int[0][];
		w.doorWorldIds = new byte[0];
		w.doorVisible = new boolean[0];
		w.npcNames = new String[0];
		w.roomId = "w";
		p.worldX = 256;// world tile 6,6
		p.worldY = 104;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int v : new int[] { 4, 4, 32, 16, 4, 4, 4 }) {
			new DataOutputStream(bos).writeInt(v);
		}
		w.loadRoute(bos.toByteArray());
		IsoMap.loadedFlags = new short[IsoMap.tileImages.length];
		java.util.Arrays.fill(IsoMap.loadedFlags, (short) -1);
		GridMap g = IsoMap.localMap;
		for (short id : g.cellIds) {
			g.loadBlock(id, block(id, links));
		}
		return g;
	}

	private static byte[][] block(int id, int... links) {
		byte[] tiles = new byte[4 * 4 * 3];
		for (int i = 0; i < tiles.length; i += 3) {
			tiles[i] = 0x40;// walkable, tile 0
			tiles[i + 2] = (byte) id;
		}
		boolean linked = java.util.stream.IntStream.of(links).anyMatch(l -> l == id);
		return new byte[][] { tiles, linked ? new byte[] { 1, 2, (byte) id, 0, 0, 0 } : null };
	}

	/** The world id each of the nine blocks shows (the height of its first tile without the actor mark; 32 is blank). */
	private static java.util.List<Integer> blocks() {
		java.util.List<Integer> ids = new java.util.ArrayList<>();
		for (int b = 0; b < 9; b++) {
			ids.add(IsoMap.heights[b / 3 * 4][b % 3 * 4] & ~0x10);
		}
		return ids;
	}

	/** The player steps on that tile of the nine blocks' map; the map moves when it is near an edge. */
	private static void stepTo(GridMap g, int row, int col) {
		Station.getPlayer().tileRow = (short) row;
		Station.getPlayer().tileCol = (short) col;
		g.updatePosition();
	}

	/**
	 * The blocks follow the player: down (the new row asked for, block by block), back up (from the cache),
	 * then to the top left corner of the world, with no link records anywhere.
	 */
	@Test
	public void worldBlocksFollowThePlayer() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			GameCanvas2.connection = new GameConnection("socket://127.0.0.1:" + server.getLocalPort());
			try (Socket s = server.accept()) {
				GridMap g = world();
				assertEquals(java.util.Arrays.asList(0, 1, 2, 4, 5, 6, 8, 9, 10), blocks());
				stepTo(g, 11, 6);
				DataInputStream in = new DataInputStream(s.getInputStream());
				for (int id : new int[] { 13, 12, 14 }) {
					assertEquals(0x02000010, in.readInt());
					in.readInt();
					assertEquals("w", in.readUTF());
					assertEquals(id, in.readShort());
					g.loadBlock((short) id, block(id));
				}
				assertEquals(java.util.Arrays.asList(4, 5, 6, 8, 9, 10, 12, 13, 14), blocks());
				stepTo(g, 1, 6);
				assertEquals(java.util.Arrays.asList(0, 1, 2, 4, 5, 6, 8, 9, 10), blocks());
				stepTo(g, 1, 1);
				assertEquals(java.util.Arrays.asList(32, 32, 32, 32, 0, 1, 32, 4, 5), blocks());
			} finally {
				GameCanvas2.connection.close();
				IsoMap.mode = 0;
			}
		}
	}

	/** Toward a corner, link records move with their blocks, and those of the blocks left blank go. */
	@Test
	public void worldLinksMoveWithTheirBlocks() throws Exception {
		GridMap g = world(0, 2, 5, 8);
		stepTo(g, 1, 1);
		IsoMap.mode = 0;
		java.util.List<String> links = new java.util.ArrayList<>();
		for (int i = 0; i < IsoMap.objectData.length; i += 6) {
			links.add("block " + (IsoMap.objectData[i] / 4 * 3 + IsoMap.objectData[i + 1] / 4) + ": " + IsoMap.objectData[i + 2]);
		}
		java.util.Collections.sort(links);
		assertEquals(java.util.Arrays.asList("block 4: 0", "block 8: 5"), links);
	}

	/** A sprite section (Dialogue.loadSection): one clip, one frame of it mirrored, one motion, one role entry, then the sheet unless cut short. */
	private static DataInputStream section(boolean sheet) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bos);
		d.writeInt(1);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0x0404);
		d.writeInt(1);
		d.writeInt(1);
		d.writeShort(8);
		d.writeShort(0);
		d.writeShort(0);
		d.writeInt(1);
		d.writeInt(1);
		d.writeShort(0);
		d.writeInt(1);
		d.writeInt(1);
		d.writeShort(0);
		if (sheet) {
			ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", d);
		}
		return new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
	}

	/**
	 * A section cut short is not indexed, so sent again it loads; a further section's frames point at its own clip,
	 * after the clips already loaded.
	 */
	@Test
	public void spriteSectionsIndexOnlyWhatLoadedAndOffsetTheirClips() throws Exception {
		Role.sortList = new Vector();
		Role.sortList.setSize(78);
		Role.tileListAlt = Role.frameListAlt = Role.motionListAlt = null;
		Role.imageCache = null;
		Dialogue.sectionIndex = null;
		Dialogue.loadSection(section(false), (short) 90);
		assertNull(Dialogue.sectionIndex.get("90"));
		Dialogue.loadSection(section(true), (short) 90);
		assertNotNull(Role.imageCache.get(Dialogue.sectionIndex.get("90")));
		Dialogue.loadSection(section(true), (short) 91);
		assertEquals("the third clip, mirrored", 2 << 6 | 8, ((short[]) Role.frameListAlt.lastElement())[0]);
	}
}
