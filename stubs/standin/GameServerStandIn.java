/*
 * Stand-in for the game server (a TCP socket; the sign-in stand-in's server list names it as
 * n:127.0.0.1:<port>:<subgame>:<account>). Plain: roles and maps live in memory, and it has only the
 * rules that make the client's jobs run: session (a second log in kicks the first), role list,
 * create/delete/enter role, two maps, a few entities per map (another player, its pet and mount, an
 * NPC, a monster that wanders and fights, a ground item, a vehicle), movement, server paths, chat
 * (private lines kept for a role away, counted as unread when it enters), NPC talk and its task
 * (done, it plays the ending), attack/death/revive, skills, team, world map and travel, markers,
 * notices, the in-game charge form (billing stays unpaid).
 * Every answer is computed from what the client sent (its account, names, positions, text).
 * Run: java standin.GameServerStandIn <port>
 *
 * The wire format, as the client reads and writes it (B byte, Z boolean, S short, I int, L long,
 * U writeUTF; all big-endian; the parts the client's code leaves open are fixed here and in its
 * readers):
 * - Framing, both ways: I code, I length, length bytes of body. High byte of the code = module;
 *   client->server codes are 0xMM00xxxx, server->client 0xMM001xxx (0x25/0x26: 0xMM01xxxx).
 *   A client string command (form cmd u:<hex>:<rest>, r:<hex>:<rest>) has body U rest.
 * - Module 0x01, client->server: 0x01000011 U subgame; 0x01000000 log in U user, U password,
 *   B oldRole, Z autoLogon (autoLogon: the enter batch follows with no 0x01000003 and no role list);
 *   0x01000003 enter B roleId; 0x01000001 log out; 0x01000009 revive; 0x0100000F charge request;
 *   0x01000008 U millis heartbeat; 0x01000017 keep-alive. Module 0x06: 0x06000019 B viewMode
 *   (3 my position, 4 friend markers, 2 enemy markers).
 * - Module 0x01, server->client: 0x01001000 FORM U xml (plain form XML); 0x01001001 MESSAGE U text;
 *   0x01001002 ROLES B n, n x (B roleId, 8 x U: 0-2 labels s0-s2, s3 = [3]+[5]+[4], 6 equipment codes
 *   in 3-digit groups, 7 Long.toString(roleId), the role's hotkey record); 0x01001003 NOTICE B type
 *   (0/1 banner, 2-4 box), U text; 0x01001004 KICK U text (a new log in of the account: its older
 *   session in the game gets it and is closed); 0x01001005 ENDING (no body: the next map load ends in
 *   the ending; sent when the monster falls to a role whose 接受任务 of the NPC is not yet done, and
 *   followed by that map load); 0x01001006 UNREAD B n (private lines sent to the role while it was not
 *   in the game: in the enter batch, followed by the n lines, 0x12001000 channel 0).
 * - Own player 0x03001000 (Role.readPlayer): L id, U name, S level, I hp, I mp, I maxHp, I maxMp,
 *   B state (2 = dead), B step (even, <= 8), B side, B colour, U equipment codes.
 * - 0x04001000 B type, then: 0 other player (PlayerMirror.readFrom): the fields of 0x03001000,
 *   B enemy, I x, I y; 1 ground item (ItemEntity.readFrom): L id, I iconId, I x, I y; 2 NPC or monster
 *   (Dialogue.load): L id, I x, I y, B enemy, S extraId, U name, S spriteId, I hp, I mp, I maxHp,
 *   I maxMp, B state, B step, B kind [U style if spriteId >= 1000]; 3 vehicle (PlayerUnit.readFrom,
 *   also 0x15001000): L id, U name, S spriteId, S animatorSpriteId, I hp, I maxHp, B enemy, B step,
 *   I x, I y. Positions are map pixels (IsoMap mode 0). Sprite ids 0-77 are built in.
 * - Dormant NPC (Npc.read) 0x25010000: B 0, L id, S effect, I x, I y | B 1, L id, L partnerId, B layer,
 *   S effect; 0x25010003: L id, L partnerId, B layer, S effect.
 * - Skill or goods record (RecordSkill.readData; Skill.readSkill = the same, learnt): U code, U name,
 *   U description, B level, B maxLevel, B requiredLevel, U preCode ("-1" none), B preLevel, B type
 *   (0 not for the hotkey bar), I castTime, I cooldown, I mpCost, I iconId. Catalogue 0x07001004
 *   (Station.loadCatalog): S len, then len bytes = S n, n records; 0x07001000: B skillPoints, B 0,
 *   one B level per catalogue record; 0x07001006 one learnt record; 0x07001007 B 1, U code (forgotten).
 * - Map header 0x02001001: U mapId, U mapName, U "description", I x, I y (the player), I zoom,
 *   I zoomDefault. Map 0x02001000: U mapName, B 0, B weather, B n, n x (I row, I col, U label),
 *   I len, len bytes of map body (also 0x02001013 I len, body). Map body (IsoMap.loadMap), compressed
 *   with PackBits (Compressor; control byte n: 0..127 copy the next n+1 bytes, -1..-127 repeat the next
 *   byte 1-n times, -128 nothing): U tag, [B if tag is not "MAP2"], I rows, I cols, I tileWidth,
 *   I tileHeight, I elevationScale, rows x cols x (S tile, B height) (row outer), [S objectCount,
 *   6 B per object if tag is not "MAP2"]. Tile word bits 0-9 tile id (1, 2 ground, 3 block), 10-11
 *   variant, 12-13 phase, 14 walkable, 15 ground layer. Pixel of tile (row, col):
 *   x = tileWidth * cols / 2 + tileWidth * (row - col) / 2, y = tileHeight / 2 + tileHeight * (row + col) / 2.
 * - World route (WorldInfo.loadRoute, 0x02001010 block, not compressed): I blockWidth, I blockHeight,
 *   I tileWidth, I tileHeight, I elevationScale, I worldColumns, I worldRows; world block 0x02001011
 *   (applyRoute): U roomId, S blockId, I len, PackBits bytes of blockWidth x blockHeight x (S tile,
 *   B height), S objectCount, 6 B per object. (Not used here: the maps are local, mode 0.)
 * - World map 0x02001004 (ConfigStore.load): U title, U confirm form ($name = place), B n,
 *   n x (U name, U url, S x, S y) (screen pixels); the client travels with 0x02000005 U url.
 * - Effect 0x07001008 (Effects.loadEffect): S id, I n, n x (S sx, S sy, S w<<8|h), I k, k x (I m,
 *   m x (S word, S dx, S dy)), I 1, I m, m x S, then a PNG to the end.
 * - Markers: 0x0C001001 S n, n x (B row, B col, B type 2 enemy / 4 friend); 0x26010003 B state
 *   (-1, 0, 1 icon), I col, I row (the client's marker is drawn at tile (second, first)).
 * Order: log in -> ROLES, FORM "sr"; enter batch ends with 0x03000007 -> 0x03001000, maxima,
 * catalogue, map header, map; entities only after the client's first 0x02000002 (its map load drops
 * what came before); a revive ends with 0x02001002.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class GameServerStandIn {

	static final long BOT = 2001, NPC = 1001, MONSTER = 1002, ITEM = 1003, VEHICLE = 1004, PET = 1005;
	static final int MAX_HP = 100, MAX_MP = 50, MONSTER_HP = 100, HIT = 25, HIT_BACK = 20;
	static final String EQUIP = "000000000000000000";
	static final String[] STYLES = { "男侠客", "女侠客", "男术士", "女术士" };
	/** The skill tree: code, name, description, max level, required level, pre code, type, icon. */
	static final String[][] SKILLS = { { "101", "火球", "对目标造成伤害", "5", "1", "-1", "1", "136" },
			{ "102", "治疗", "恢复生命", "3", "2", "101", "1", "137" }, { "103", "强身", "提高生命上限", "3", "1", "-1", "0", "138" } };

	/** A frame received from a client. */
	public static final class Frame {
		public final int code;
		public final byte[] body;

		Frame(int code, byte[] body) {
			this.code = code;
			this.body = body;
		}

		/** The body read as one U string (form commands u:/r: and send(code, text)), else null. */
		public String utf() {
			try {
				return new DataInputStream(new ByteArrayInputStream(body)).readUTF();
			} catch (IOException e) {
				return null;
			}
		}

		public String toString() {
			return String.format("0x%08X(%d bytes)", code, body.length);
		}
	}

	/** A role of an account, kept while the server runs. */
	static final class RoleRec {
		byte id;
		String name;
		int style;
		String mapId = "1";
		int hp = MAX_HP, mp = MAX_MP;
		byte state;
		byte points = 3;
		byte[] levels = new byte[SKILLS.length];
		/** The village head's task, accepted and not yet done. */
		boolean task;
		/** Private lines sent while the role was not in the game: L fromId, U fromName, U text each. */
		final List<Object[]> mail = new ArrayList<Object[]>();
	}

	/** A map: its blocked tiles and the spots of its entities (tile row, col). */
	static final class GameMap {
		final String id, name;
		final int rows, cols;
		final boolean[][] walk;
		final int[] start, bot, npc, monsterHome, item, vehicle;
		int[] monster, botAt;
		int monsterHp = MONSTER_HP;
		boolean monsterAlive = true;

		GameMap(String id, String name, int rows, int cols, int wallRow, int[] start) {
			this.id = id;
			this.name = name;
			this.rows = rows;
			this.cols = cols;
			walk = new boolean[rows][cols];
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					walk[r][c] = r > 0 && c > 0 && r < rows - 1 && c < cols - 1 && !(r == wallRow && c > 1 && c < cols - 4);
				}
			}
			this.start = start;
			bot = botAt = new int[] { start[0], start[1] - 2 };
			npc = new int[] { start[0] - 2, start[1] + 1 };
			monster = monsterHome = new int[] { start[0] + 3, start[1] + 3 };
			item = new int[] { start[0] + 1, start[1] + 2 };
			vehicle = new int[] { start[0] + 3, start[1] - 2 };
		}

		int x(int[] t) {
			return 16 * cols + 16 * (t[0] - t[1]);
		}

		int y(int[] t) {
			return 8 + 8 * (t[0] + t[1]);
		}

		/** The tile {row, col} under pixel x, y (IsoMap.screenToTileX/Y). */
		int[] tile(int x, int y) {
			return new int[] { (y + (x - 16 * cols) * 16 / 32) / 16, (y - (x - 16 * cols) * 16 / 32) / 16 };
		}

		boolean walkable(int r, int c) {
			return r >= 0 && c >= 0 && r < rows && c < cols && walk[r][c];
		}

		/** The PackBits-compressed map body ("MAP2": no object layer). */
		byte[] body() {
			Object[] f = new Object[6 + rows * cols * 2];
			f[0] = "MAP2";
			f[1] = rows;
			f[2] = cols;
			f[3] = 32;
			f[4] = 16;
			f[5] = 4;
			for (int r = 0, i = 6; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					f[i++] = (short) (walk[r][c] ? (1 + (r + c) % 2) | 0x4000 : 3);
					f[i++] = (byte) 0;
				}
			}
			return packBits(bytes(f));
		}
	}

	/** A connected client. */
	public final class Client implements Runnable {
		public final List<Frame> received = Collections.synchronizedList(new ArrayList<Frame>());
		public volatile String account;
		/** The bytes of the frames sent to the client so far (code, length and body). */
		public volatile int sent;
		final Socket socket;
		final DataOutputStream out;
		RoleRec role;
		boolean inGame, scene;
		GameMap map;
		int x, y;
		List<Long> team;
		String pal;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			out = new DataOutputStream(socket.getOutputStream());
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					int code = in.readInt();
					byte[] body = new byte[in.readInt()];
					in.readFully(body);
					Frame f = new Frame(code, body);
					received.add(f);
					GameServerStandIn.this.received.add(f);
					synchronized (GameServerStandIn.this) {
						try {
							handle(this, code, new DataInputStream(new ByteArrayInputStream(body)));
						} catch (IOException | RuntimeException e) {
							e.printStackTrace();// a frame out of order or too short: the next one goes on
						}
					}
				}
			} catch (IOException e) {
				// closed by the client, by dropAll or by log out
			} finally {
				synchronized (GameServerStandIn.this) {
					leave(this);
					clients.remove(this);
				}
				close();
			}
		}

		void send(int code, Object... fields) {
			byte[] body = bytes(fields);
			try {
				synchronized (out) {
					out.writeInt(code);
					out.writeInt(body.length);
					out.write(body);
					out.flush();
					sent += 8 + body.length;
				}
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		long id() {
			return role.id;
		}

		/** The fields of 0x03001000 (Role.readPlayer). */
		Object[] player() {
			return new Object[] { (long) role.id, role.name, (short) 1, role.hp, role.mp, MAX_HP, MAX_MP, role.state, (byte) 4, (byte) 0,
					(byte) 0, equip(role.style) };
		}
	}

	final ServerSocket server;
	final List<Client> clients = new CopyOnWriteArrayList<Client>();
	final List<Frame> received = Collections.synchronizedList(new ArrayList<Frame>());
	/** account -> roles */
	final Map<String, List<RoleRec>> accounts = new HashMap<String, List<RoleRec>>();
	final Map<String, GameMap> maps = new LinkedHashMap<String, GameMap>();
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "game-server-timer");
		t.setDaemon(true);
		return t;
	});
	final Random random = new Random();
	private byte lastRoleId;

	public GameServerStandIn(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		maps.put("1", new GameMap("1", "新手村", 16, 16, 4, new int[] { 8, 8 }));
		maps.put("2", new GameMap("2", "青石林", 20, 20, 14, new int[] { 9, 10 }));
		Thread accept = new Thread("game-server") {
			public void run() {
				try {
					while (true) {
						Client c = new Client(server.accept());
						clients.add(c);
						Thread t = new Thread(c, "game-client");
						t.setDaemon(true);
						t.start();
					}
				} catch (IOException e) {
					// server closed
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
		timer.scheduleWithFixedDelay(this::wander, 3, 3, TimeUnit.SECONDS);
	}

	/** Starts on 127.0.0.1; port 0 takes a free port (getPort). */
	public static GameServerStandIn start(int port) throws IOException {
		return new GameServerStandIn(port);
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Every frame received so far, from all clients, in order. */
	public List<Frame> received() {
		synchronized (received) {
			return new ArrayList<Frame>(received);
		}
	}

	/** True once any client sent code. */
	public boolean got(int code) {
		synchronized (received) {
			for (Frame f : received) {
				if (f.code == code) {
					return true;
				}
			}
		}
		return false;
	}

	public List<Client> clients() {
		return new ArrayList<Client>(clients);
	}

	/** Closes every client's connection, as a lost network would. */
	public void dropAll() {
		for (Client c : clients) {
			c.close();
		}
	}

	public void close() throws IOException {
		timer.shutdownNow();
		server.close();
		dropAll();
	}

	void handle(Client c, int code, DataInputStream in) throws IOException {
		switch (code) {
		case 0x01000000: {// log in
			c.account = in.readUTF();
			in.readUTF();
			for (Client o : clients) {// an older session of the account in the game is kicked
				if (o != c && o.inGame && !c.account.isEmpty() && c.account.equals(o.account)) {
					o.send(0x01001004, "帐号" + c.account + "已在别处登录");
					leave(o);
					o.inGame = false;
					o.close();
				}
			}
			byte oldRole = in.readByte();
			if (!in.readBoolean()) {
				roleList(c);
				break;
			}
			// quick start: the saved role (or the first, or a new one) enters with the batch that follows
			List<RoleRec> roles = roles(c);
			if (roles.isEmpty()) {
				roles.add(newRole(c.account.isEmpty() ? "游客" : c.account, 0));
			}
			c.role = find(roles, oldRole) != null ? find(roles, oldRole) : roles.get(0);
			break;
		}
		case 0x01000005: {// create role: U name:style (creatRole.xml)
			String s = in.readUTF();
			int i = s.lastIndexOf(':');
			String name = i < 0 ? s : s.substring(0, i).trim();
			if (name.isEmpty()) {
				c.send(0x01001001, "请输入角色名");
				break;
			}
			for (List<RoleRec> l : accounts.values()) {
				for (RoleRec r : l) {
					if (r.name.equals(name)) {
						c.send(0x01001001, "角色名已存在");
						return;
					}
				}
			}
			roles(c).add(newRole(name, i < 0 ? 0 : Integer.parseInt(s.substring(i + 1).trim())));
			roleList(c);
			break;
		}
		case 0x01000006: {// delete role: U roleId (the role form's delete button)
			RoleRec r = find(roles(c), Byte.parseByte(in.readUTF().trim()));
			roles(c).remove(r);
			roleList(c);
			break;
		}
		case 0x01000003:// enter: B roleId
			c.role = find(roles(c), in.readByte());
			break;
		case 0x03000007:// options: the last message of the enter batch
			if (c.role != null && !c.inGame) {
				c.inGame = true;
				c.send(0x03001000, c.player());
				c.send(0x03001006, MAX_HP);
				c.send(0x03001007, MAX_MP);
				Object[] f = new Object[1 + SKILLS.length];
				f[0] = (short) SKILLS.length;
				for (int i = 0; i < SKILLS.length; i++) {
					f[i + 1] = record(i, c.role.levels[i]);
				}
				byte[] catalogue = bytes(f);
				c.send(0x07001004, (short) catalogue.length, catalogue);
				skillLevels(c);
				for (int i = 0; i < SKILLS.length; i++) {// the skills learnt before (Station.skills, the hotkeys of type 1)
					if (c.role.levels[i] > 0) {
						c.send(0x07001006, record(i, c.role.levels[i]));
					}
				}
				if (!c.role.mail.isEmpty()) {// the lines kept while away: their number, then each to the private tab
					c.send(0x01001006, (byte) c.role.mail.size());
					for (Object[] line : c.role.mail) {
						c.send(0x12001000, (byte) 0, line);
					}
					c.role.mail.clear();
				}
				enterMap(c, maps.get(c.role.mapId));
			}
			break;
		case 0x02000002:// map loaded: the scene
			if (c.inGame && !c.scene) {
				scene(c);
			}
			break;
		case 0x02000007:// map not cached
			c.send(0x02001013, block(c.map));
			break;
		case 0x03000000: {// position: I x, I y (pixels)
			c.x = in.readInt();
			c.y = in.readInt();
			toOthers(c, 0x04001002, c.id(), c.x, c.y);
			break;
		}
		case 0x03000009: {// path: S col, S row, S toCol, S toRow
			short col = in.readShort(), row = in.readShort(), toCol = in.readShort(), toRow = in.readShort();
			c.send(0x0300100A, path(c.map, row, col, toRow, toCol));
			break;
		}
		case 0x0C000001: {// talk: L id
			long id = in.readLong();
			if (id == NPC) {
				c.send(0x01001000, "<form nm='npc' tl='村长' w='160' h='150'>" + c.role.name + "，你好！" + c.map.name
						+ "最近不太平。<br/><a type='menu' cmd='u:C000002:" + NPC + ":1' oc='back()'>打听消息</a><br/>"
						+ "<a type='menu' cmd='r:C000002:" + NPC + ":2' oc='back()'>接受任务</a><br/>"
						+ "<a type='menu' cmd='g:family:/xml/family.xml'>家族</a><br/>"
						+ "<a type='menu' cmd='' oc='back()'>离开</a></form>");
			} else {
				c.send(0x01001001, "对方没有回应");
			}
			break;
		}
		case 0x0C000002: {// NPC dialogue buttons: U id:choice
			String s = in.readUTF();
			if (s.endsWith(":1")) {
				c.send(0x01001001, "村外的妖怪在" + c.map.name + "东南边出没。");
			} else {
				c.role.task = true;
				c.send(0x0C001000, NPC, (byte) 2);
				c.send(0x01001000, "<form nm='quest' tl='任务' w='160' h='110'>打败" + c.map.name + "的妖怪。<br/><a type='but' cmd='g:lookNpc:"
						+ c.map.monsterHome[1] + "," + c.map.monsterHome[0] + "' oc='back()'>寻径</a> <a type='but' cmd='' oc='back()'>确定</a></form>");
			}
			break;
		}
		case 0x05000000:// attack: L target
			if (in.available() >= 8) {
				attack(c, in.readLong());
			}
			break;
		case 0x01000009:// revive
			if (c.role.state == 2) {
				c.role.state = 0;
				c.role.hp = MAX_HP;
				c.role.mp = MAX_MP;
				c.x = c.map.x(c.map.start);
				c.y = c.map.y(c.map.start);
				c.send(0x03001003, c.role.hp, c.role.mp);
				c.send(0x03001005, (byte) 0);
				c.send(0x03001001, c.x, c.y, (byte) 0);
				toOthers(c, 0x04001005, c.id(), (byte) 0);
				toOthers(c, 0x04001002, c.id(), c.x, c.y);
			}
			c.send(0x02001002);
			break;
		case 0x07000005:// skill form
			skillForm(c);
			break;
		case 0x07000006:// learn: U the sk item's value (field 8 = code)
		case 0x07000007: {// forget
			int i = skill(in.readUTF().split(":")[8]);
			byte level = c.role.levels[i];
			if (code == 0x07000006 && c.role.points > 0 && level < Byte.parseByte(SKILLS[i][3])) {
				c.role.points--;
				c.role.levels[i] = ++level;
				if (level == 1) {
					c.send(0x07001006, record(i, level));
				}
			} else if (code == 0x07000007 && level > 0) {
				c.role.points++;
				c.role.levels[i] = --level;
				if (level == 0) {
					c.send(0x07001007, (byte) 1, SKILLS[i][0]);
				}
			} else {
				c.send(0x01001003, (byte) 2, code == 0x07000006 ? "技能点不足或已满级" : "尚未学会该技能");
			}
			skillLevels(c);
			break;
		}
		case 0x07000001:// use a skill or item: B category, U code, L target
		case 0x07000004: {// without a target: B category, U code
			in.readByte();
			String skill = in.readUTF();
			long target = code == 0x07000001 ? in.readLong() : c.id();
			int i = skill(skill);
			c.send(0x07001001, c.id(), target, (byte) 3);
			c.send(0x01001003, (byte) 0, "你使用了" + (i < 0 ? skill : SKILLS[i][1]));
			if (target == MONSTER) {
				attack(c, target);
			}
			break;
		}
		case 0x12000000: {// public chat: B channel, U text
			byte channel = in.readByte();
			String text = in.readUTF();
			for (Client o : clients) {
				if (o.inGame && o.map == c.map) {
					o.send(0x12001000, channel, c.id(), c.role.name, text);
				}
			}
			break;
		}
		case 0x01000010: {// friends (chat.xml's 好友): the players on the map, each to g:pri (private chat)
			StringBuilder list = new StringBuilder("<form nm='fr' tl='好友' w='120' h='100'>");
			list.append("<a type='menu' cmd='g:pri:" + BOT + ":路人甲' oc='close()'>路人甲</a>");
			for (Client o : clients) {
				if (o != c && o.inGame && o.map == c.map) {
					list.append("<br/><a type='menu' cmd='g:pri:" + o.id() + ":" + o.role.name + "' oc='close()'>" + o.role.name + "</a>");
				}
			}
			c.send(0x01001000, list.append("</form>").toString());
			break;
		}
		case 0x12000001: {// private chat: L id, U text ("name:text" when id is 0)
			long id = in.readLong();
			String text = in.readUTF();
			String name = null;
			if (id == 0 && text.indexOf(':') > 0) {
				name = c.pal = text.substring(0, text.indexOf(':'));
				text = text.substring(name.length() + 1);
			} else if (id == 0) {// the private window (g:barChat) names no one: to the last one named
				name = c.pal;
			}
			for (Client o : clients) {
				if (o != c && o.inGame && (o.id() == id || o.role.name.equals(name))) {
					o.send(0x12001000, (byte) 0, c.id(), c.role.name, text);
					return;
				}
			}
			for (List<RoleRec> l : accounts.values()) {// a role not in the game: kept until it enters
				for (RoleRec r : l) {
					if (r != c.role && (r.id == id || r.name.equals(name))) {
						r.mail.add(new Object[] { c.id(), c.role.name, text });
						return;
					}
				}
			}
			// no such player here: the line comes back, as from the one it was for
			c.send(0x12001000, (byte) 0, id == 0 ? BOT : id, name != null ? name : id == BOT ? "路人甲" : "无此玩家", text);
			break;
		}
		case 0x0A000000:// team: create (with the passer-by)
			if (c.team == null) {
				c.team = new ArrayList<Long>();
				c.team.add(BOT);
				// the member list names every member, the creator too (the client keeps its own player out of its member rows)
				c.send(0x0A001001, c.id(), c.role.name, c.role.hp, c.role.mp, MAX_HP, MAX_MP, (short) 1, equip(c.role.style));
				c.send(0x0A001001, BOT, "路人甲", MAX_HP, MAX_MP, MAX_HP, MAX_MP, (short) 1, EQUIP);
				c.send(0x0A001005, BOT, 1);// the member's flag (kept by the client)
				c.send(0x0A001006, (byte) 2);// the team's mode, drawn by the player's HUD row
				c.send(0x0A001004, c.id());
				c.send(0x01001003, (byte) 0, c.role.name + "创建了队伍");
			}
			break;
		case 0x0A000002:// leave
		case 0x0A000003:// disband
			c.team = null;
			c.send(0x0A001003);
			c.send(0x0A001006, (byte) 0);
			break;
		case 0x0A000004:// kick: U memberId
		case 0x0A000005: {// lead: U memberId
			long id = Long.parseLong(in.readUTF().trim());
			if (c.team != null && c.team.contains(id)) {
				if (code == 0x0A000004) {
					c.team.remove(id);
					c.send(0x0A001002, id);
				} else {
					c.send(0x0A001004, id);
				}
			}
			break;
		}
		case 0x02000003: {// world map
			Object[] f = new Object[3 + 4 * maps.size()];
			f[0] = "世界地图";
			f[1] = "<form nm='go' tl='前往' w='150' h='90'>前往$name？<br/><a type='but' cmd='g:world:1' oc='back()'>前往</a> "
					+ "<a type='but' cmd='g:world:0' oc='back()'>取消</a></form>";
			f[2] = (byte) maps.size();
			int k = 0;
			for (GameMap m : maps.values()) {// places down a diagonal of the 176x220 screen
				f[3 + 4 * k] = m.name;
				f[4 + 4 * k] = m.id;
				f[5 + 4 * k] = (short) (40 + 90 * k);
				f[6 + 4 * k] = (short) (60 + 80 * k);
				k++;
			}
			c.send(0x02001004, f);
			break;
		}
		case 0x02000005: {// travel: U url
			GameMap m = maps.get(in.readUTF());
			if (m == null) {
				c.send(0x01001001, "无法前往");
			} else {
				enterMap(c, m);
			}
			break;
		}
		case 0x06000019:// markers: B viewMode
			markers(c, in.readByte());
			break;
		case 0x0100000F:// charge: the billing form (the sign-in stand-in refuses every payment)
			c.send(0x01001000, "<form nm='chr' tl='充值' w='150' h='100'>" + c.role.name + "，请选择：<br/>"
					+ "<a type='but' cmd='g:lchr:10'>充值10元</a><br/><a type='but' cmd='' oc='back()'>取消</a></form>");
			break;
		case 0x01000001:// log out
			c.close();
			break;
		default:// 0x01000011 subgame, heartbeats, 0x12000002/0x03000004 options, 0x26000000, 0x28000000, 0x0C000005: nothing to answer
			break;
		}
	}

	List<RoleRec> roles(Client c) {
		List<RoleRec> l = accounts.get(c.account);
		if (l == null) {
			accounts.put(c.account, l = new ArrayList<RoleRec>());
		}
		return l;
	}

	static RoleRec find(List<RoleRec> roles, byte id) {
		for (RoleRec r : roles) {
			if (r.id == id) {
				return r;
			}
		}
		return null;
	}

	RoleRec newRole(String name, int style) {
		RoleRec r = new RoleRec();
		r.id = ++lastRoleId;
		r.name = name;
		r.style = style;
		return r;
	}

	static String equip(int style) {
		String g = String.format("%03d", style % 16);
		return g + g + g + g + g + g;
	}

	/**
	 * ROLES, then the role form "sr" (GameCanvas2.onFormItemPaint fills s0-s3 from the focused p*). Its
	 * sub-form "del" deletes: g:del drops the role's hotkey record, 0x01000006 the role, and the list
	 * closes (its indices are stale) until this answer shows the new one.
	 */
	void roleList(Client c) {
		List<RoleRec> roles = roles(c);
		Object[] f = new Object[1 + 9 * roles.size()];
		f[0] = (byte) roles.size();
		StringBuilder list = new StringBuilder(), del = new StringBuilder();
		for (int i = 0; i < roles.size(); i++) {
			RoleRec r = roles.get(i);
			Object[] row = { r.id, r.name, "等级：1", STYLES[r.style % 4], "地图：", "", maps.get(r.mapId).name, equip(r.style),
					Long.toString(r.id) };
			System.arraycopy(row, 0, f, 1 + 9 * i, 9);
			list.append("<a nm='p").append(i).append("' val='").append(i).append("' type='menu' cmd='g:enter:").append(i).append("'>")
					.append(r.name).append("</a><br/>");
			del.append("<a type='menu' cmd='g:del:0:").append(i).append("' oc=\"back();send('u:1000006:").append(r.id)
					.append("')\" ot='close()'>").append(r.name).append("</a><br/>");
		}
		c.send(0x01001002, f);
		c.send(0x01001000, "<form nm='sr' tl='选择角色'><up h='20' t='b'/>" + list + "<a nm='s0'>-</a><br/><a nm='s1'>-</a><br/>"
				+ "<a nm='s2'>-</a><br/><a nm='s3'>-</a><br/><a type='but' cmd='g:creatRole'>创建角色</a> "
				+ "<a type='but' cmd='m:del'>删除角色</a><form nm='del' tl='删除角色' w='140' h='110'>" + del + "</form></form>");
	}

	static int skill(String code) {
		for (int i = 0; i < SKILLS.length; i++) {
			if (SKILLS[i][0].equals(code)) {
				return i;
			}
		}
		return -1;
	}

	/** A RecordSkill.readData record. */
	static byte[] record(int i, byte level) {
		String[] s = SKILLS[i];
		return bytes(s[0], s[1], s[2], level, Byte.valueOf(s[3]), Byte.valueOf(s[4]), s[5], (byte) 1, Byte.valueOf(s[6]), 0, 3, 5,
				Integer.valueOf(s[7]));
	}

	void skillLevels(Client c) {
		c.send(0x07001000, c.role.points, (byte) 0, c.role.levels);
	}

	/**
	 * The skill form "sk": item i's val is level:max:required:type:cast:cooldown:mp:plus:code:name
	 * (GameCanvas2 reads fields 0, 1, 7, 8, 9; 0x07001000 renews field 0 and skillPoints' val). Keys on an item: * learns (the form's processSkillPoint,
	 * run by GameCanvas2; * is also an OK key, so the item's own cmd is empty), fire shows the detail
	 * (g:skill2), # forgets.
	 */
	void skillForm(Client c) {
		StringBuilder sb = new StringBuilder("<form nm='sk' tl='技能'><up h='20' t='b'/><a nm='skillPoints' hide='y' val='")
				.append(c.role.points).append("'>-</a>");
		for (int i = 0; i < SKILLS.length; i++) {
			String[] s = SKILLS[i];
			sb.append("<a nm='").append(i).append("' type='menu' cmd='' udk1='14' udk1_s=\"send('g:skill2')\" udk2='16' udk2_s='forget()' val='").append(c.role.levels[i])
					.append(':').append(s[3]).append(':').append(s[4]).append(':').append(s[6]).append(":0:3:5:0:").append(s[0]).append(':')
					.append(s[1]).append("'>").append(s[1]).append("</a><br/>");
		}
		c.send(0x01001000, sb.append("*键学习，#键遗忘<s>processSkillPoint(){send('u:7000006:{{focus}}')}forget(){send('u:7000007:{{focus}}')}</s></form>")
				.toString());
	}

	byte[] block(GameMap m) {
		byte[] b = m.body();
		return bytes(b.length, b);
	}

	/** Puts the client on map m: header and map; the scene follows its 0x02000002. */
	void enterMap(Client c, GameMap m) {
		leave(c);
		c.map = m;
		c.role.mapId = m.id;
		c.scene = false;
		c.x = m.x(m.start);
		c.y = m.y(m.start);
		c.send(0x02001001, m.id, m.name, "description", c.x, c.y, 10, 9);
		c.send(0x02001000, m.name, (byte) 0, (byte) 0, (byte) 1, m.npc[0], m.npc[1], "村长", block(m));
	}

	/** The client leaves its map: the others there lose it. */
	void leave(Client c) {
		if (c.map != null && c.scene) {
			toOthers(c, 0x04001001, c.id());
		}
		c.scene = false;
	}

	void toOthers(Client c, int code, Object... fields) {
		for (Client o : clients) {
			if (o != c && o.scene && o.map == c.map) {
				o.send(code, fields);
			}
		}
	}

	void toMap(GameMap m, int code, Object... fields) {
		for (Client o : clients) {
			if (o.scene && o.map == m) {
				o.send(code, fields);
			}
		}
	}

	/** Everything on the map, for a client that has just loaded it; it appears to the others. */
	void scene(Client c) {
		GameMap m = c.map;
		c.scene = true;
		c.send(0x01001003, (byte) 0, "欢迎来到" + m.name);
		for (Client o : clients) {
			if (o != c && o.scene && o.map == m) {
				c.send(0x04001000, (byte) 0, o.player(), (byte) 0, o.x, o.y);
				o.send(0x04001000, (byte) 0, c.player(), (byte) 0, c.x, c.y);
			}
		}
		c.send(0x04001000, (byte) 0, BOT, "路人甲", (short) 3, MAX_HP, MAX_MP, MAX_HP, MAX_MP, (byte) 0, (byte) 4, (byte) 0, (byte) 1,
				EQUIP, (byte) 0, m.x(m.botAt), m.y(m.botAt));
		c.send(0x20001000, PET, BOT, (short) 1, "小白", (short) 30, 0x55FE);
		c.send(0x17001000, BOT, true, (byte) 0);
		c.send(0x04001000, (byte) 2, NPC, m.x(m.npc), m.y(m.npc), (byte) 0, (short) 0, "村长", (short) 5, MAX_HP, 0, MAX_HP, 1, (byte) 0,
				(byte) 0, (byte) 0);
		c.send(0x0400100A, NPC, (byte) 0, c.role.name + "，过来说话！");
		c.send(0x0C001000, NPC, (byte) 1);
		if (m.monsterAlive) {
			c.send(0x04001000, monster(m));
		}
		c.send(0x04001000, (byte) 1, ITEM, 100, m.x(m.item), m.y(m.item));
		c.send(0x04001000, (byte) 3, VEHICLE, "战车", (short) 40, (short) 41, MAX_HP, MAX_HP, (byte) 0, (byte) 4, m.x(m.vehicle),
				m.y(m.vehicle));
	}

	static Object[] monster(GameMap m) {
		return new Object[] { (byte) 2, MONSTER, m.x(m.monster), m.y(m.monster), (byte) 1, (short) 0, "妖怪", (short) 20, m.monsterHp, 0,
				MONSTER_HP, 1, (byte) 0, (byte) 4, (byte) 0 };
	}

	/** The player hits the monster; the monster hits back; either may die. */
	void attack(Client c, long target) {
		GameMap m = c.map;
		if (target != MONSTER || !m.monsterAlive || c.role.state == 2) {
			return;
		}
		m.monsterHp = Math.max(0, m.monsterHp - HIT);
		toMap(m, 0x05001002, c.id(), MONSTER);
		toMap(m, 0x05001000, MONSTER, (byte) 0, HIT);
		toMap(m, 0x04001004, MONSTER, m.monsterHp, 0);
		c.role.hp = Math.max(0, c.role.hp - HIT_BACK);
		toMap(m, 0x05001002, MONSTER, c.id());
		c.send(0x05001001, MONSTER, (byte) 0, HIT_BACK);
		c.send(0x03001003, c.role.hp, c.role.mp);
		toOthers(c, 0x04001004, c.id(), c.role.hp, c.role.mp);
		if (c.role.hp == 0) {
			c.role.state = 2;
			c.send(0x03001005, (byte) 2);
			toOthers(c, 0x04001005, c.id(), (byte) 2);
		}
		if (m.monsterHp == 0) {
			m.monsterAlive = false;
			toMap(m, 0x04001005, MONSTER, (byte) 2);
			timer.schedule(() -> {
				synchronized (this) {
					toMap(m, 0x04001001, MONSTER);
				}
			}, 1, TimeUnit.SECONDS);
			timer.schedule(() -> {
				synchronized (this) {
					m.monsterHp = MONSTER_HP;
					m.monsterAlive = true;
					m.monster = m.monsterHome;
					toMap(m, 0x04001000, monster(m));
				}
			}, 5, TimeUnit.SECONDS);
			if (c.role.task && c.role.state != 2) {// the village head's task is done: the ending, then the map load that plays it
				c.role.task = false;
				c.send(0x01001005);
				enterMap(c, m);
			}
		}
	}

	/** Every few seconds the monster and the passer-by take a step near their spots. */
	synchronized void wander() {
		for (GameMap m : maps.values()) {
			if (m.monsterAlive) {
				m.monster = step(m, m.monster, m.monsterHome);
				toMap(m, 0x04001002, MONSTER, m.x(m.monster), m.y(m.monster));
			}
			m.botAt = step(m, m.botAt, m.bot);
			toMap(m, 0x04001002, BOT, m.x(m.botAt), m.y(m.botAt));
		}
	}

	int[] step(GameMap m, int[] at, int[] home) {
		int r = at[0] + random.nextInt(3) - 1, c = at[1] + random.nextInt(3) - 1;
		return m.walkable(r, c) && Math.abs(r - home[0]) <= 2 && Math.abs(c - home[1]) <= 2 ? new int[] { r, c } : at;
	}

	/** 0x0300100A: I n, n x (S row, S col), every 4th tile of a shortest walk and its end (n = 0: none). */
	static Object[] path(GameMap m, int row, int col, int toRow, int toCol) {
		int[][] from = new int[m.rows * m.cols][];
		ArrayDeque<int[]> open = new ArrayDeque<int[]>();
		if (m.walkable(row, col)) {
			open.add(new int[] { row, col });
			from[row * m.cols + col] = new int[] { row, col };
		}
		while (!open.isEmpty() && from[(toRow * m.cols + toCol + from.length) % from.length] == null) {
			int[] t = open.poll();
			for (int[] d : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
				int r = t[0] + d[0], c = t[1] + d[1];
				if (m.walkable(r, c) && from[r * m.cols + c] == null) {
					from[r * m.cols + c] = t;
					open.add(new int[] { r, c });
				}
			}
		}
		List<int[]> tiles = new ArrayList<int[]>();
		if (m.walkable(toRow, toCol) && from[toRow * m.cols + toCol] != null) {
			for (int[] t = { toRow, toCol }; t[0] != row || t[1] != col; t = from[t[0] * m.cols + t[1]]) {
				tiles.add(0, t);
			}
		}
		List<Object> f = new ArrayList<Object>();
		f.add(0);
		for (int i = 0; i < tiles.size(); i++) {
			if (i % 4 == 3 || i == tiles.size() - 1) {
				f.add((short) tiles.get(i)[0]);
				f.add((short) tiles.get(i)[1]);
			}
		}
		f.set(0, (f.size() - 1) / 2);
		return f.toArray();
	}

	/** viewMode 3: the player's own place (0x26010003, and a message, which ends the client's wait); 4/2: friends/enemies. */
	void markers(Client c, byte viewMode) {
		GameMap m = c.map;
		int[] t = m.tile(c.x, c.y);
		if (viewMode == 3) {
			c.send(0x26010003, (byte) 0, t[1], t[0]);
			c.send(0x01001001, "你在" + m.name + "(" + t[0] + "," + t[1] + ")");
			return;
		}
		List<Object> f = new ArrayList<Object>();
		f.add((short) 0);
		if (viewMode == 4) {
			for (Client o : clients) {
				if (o != c && o.scene && o.map == m) {
					marker(f, m.tile(o.x, o.y), 4);
				}
			}
			marker(f, m.botAt, 4);
		} else if (m.monsterAlive) {
			marker(f, m.monster, 2);
		}
		f.set(0, (short) ((f.size() - 1) / 3));
		c.send(0x0C001001, f.toArray());
	}

	static void marker(List<Object> f, int[] t, int type) {
		f.add((byte) t[0]);
		f.add((byte) t[1]);
		f.add((byte) type);
	}

	/** Writes the fields in order: Byte B, Boolean Z, Short S, Integer I, Long L, String U, byte[] as is, Object[] its fields. */
	static byte[] bytes(Object... fields) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			for (Object o : fields) {
				if (o instanceof Byte) {
					out.writeByte((Byte) o);
				} else if (o instanceof Boolean) {
					out.writeBoolean((Boolean) o);
				} else if (o instanceof Short) {
					out.writeShort((Short) o);
				} else if (o instanceof Integer) {
					out.writeInt((Integer) o);
				} else if (o instanceof Long) {
					out.writeLong((Long) o);
				} else if (o instanceof String) {
					out.writeUTF((String) o);
				} else if (o instanceof byte[]) {
					out.write((byte[]) o);
				} else {
					out.write(bytes((Object[]) o));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bos.toByteArray();
	}

	/** PackBits (the client's Compressor): runs of 3 to 128 equal bytes as 1-n, n; the rest in literal groups of up to 128. */
	static byte[] packBits(byte[] in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < in.length;) {
			int run = 1;
			while (i + run < in.length && run < 128 && in[i + run] == in[i]) {
				run++;
			}
			if (run >= 3) {
				out.write(1 - run);
				out.write(in[i]);
				i += run;
				continue;
			}
			int start = i;
			while (i < in.length && i - start < 128 && !(i + 2 < in.length && in[i] == in[i + 1] && in[i] == in[i + 2])) {
				i++;
			}
			out.write(i - start - 1);
			out.write(in, start, i - start);
		}
		return out.toByteArray();
	}
}
