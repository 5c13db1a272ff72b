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

/** Rules of walking (A* around walls, asking the server when stuck), world coordinates and hotkeys. */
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
}
