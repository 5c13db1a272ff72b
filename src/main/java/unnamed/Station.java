package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The local player (roleType 5): its team, skills and hotkeys, and the in-game keys and taps that
 * drive it.
 */
public final class Station extends Role {

	private static Station player = new Station();
	public static Skill[] skills;
	// parallel to skills
	public static long[] skillTimes;
	public static ItemOwner catalog;
	public static byte viewMode;
	public static byte speed;
	public static int followRange;

	/**
	 * The hotkey bar: 3 rows of the keys 1 to 9. An entry is "type:code:name:icon" for type 0 (a
	 * catalogue record) and 1 (a skill), "2:code:icon:name" for the local keys of
	 * GameResources.skillEntries and "-1:-1:-1:-1" when empty; ":x" is appended while it cannot be
	 * used.
	 */
	public String[][] slotCodes = new String[3][9];
	public boolean pathFinished;
	public long leaderId;
	public Role[] teamMembers = new Role[4];
	public int progress, progressMax;
	public byte skillPoints;
	public long syncTime;
	public byte pageMode, pageIndex;
	public byte selRow;
	// seconds between automatic uses of hotkey 5 of row 0; 0 = off
	public byte repairRate;
	public boolean locked;
	public EventHandler handler;
	public Object pendingAction;
	// time of the last automatic use
	public long lastUpdated;
	private String usedCode;

	private Station() {
		roleType = 5;
	}

	public static Station getPlayer() {
		return player;
	}

	/**
	 * S count, then count records as RecordSkill.readData.
	 */
	public static void loadCatalog(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		catalog = new ItemOwner();
		catalog.items = new RecordSkill[in.readShort()];
		for (int i = 0; i < catalog.items.length; i++) {
			(catalog.items[i] = new RecordSkill()).readData(in);
		}
	}

	public static RecordSkill findItem(String code) {
		int i = indexOfItem(code);
		return i < 0 ? null : catalog.items[i];
	}

	public static int indexOfItem(String code) {
		for (int i = 0; catalog != null && i < catalog.items.length; i++) {
			if (catalog.items[i].code.equals(code)) {
				return i;
			}
		}
		return -1;
	}

	public static Skill findSkill(String code) {
		int i = indexOfSkill(code);
		return i < 0 ? null : skills[i];
	}

	public static int indexOfSkill(String code) {
		for (int i = 0; skills != null && i < skills.length; i++) {
			if (skills[i].code.equals(code)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * After a wait for the server (a new map or cell, a revive) the controlled unit stands on the
	 * tile under it, with no target or path left over.
	 */
	public static void settle(Role unit) {
		unit.setTile(IsoMap.screenToTileY(unit.posX, unit.posY), IsoMap.screenToTileX(unit.posX, unit.posY));
		unit.lastRow = unit.tileRow;
		unit.lastCol = unit.tileCol;
		unit.reset();
		IsoMap.setMarker(unit.tileRow, unit.tileCol, true);
	}

	/**
	 * Role.readPlayer; the hotkeys kept for this role are loaded with it.
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		readPlayer(in);
		GameCanvas2.loadHotkeys(id);
	}

	/**
	 * Places the player on a freshly loaded map.
	 */
	public final void settle() {
		settle(this);
	}

	/**
	 * True when the target is within the given number of tiles on both axes.
	 */
	public final boolean isNear(byte tiles) {
		Role target = EntityManager.target;
		return target != null && Math.abs(target.tileRow - tileRow) <= tiles && Math.abs(target.tileCol - tileCol) <= tiles;
	}

	public final void addMember(Role member) {
		for (int i = 0; i < teamMembers.length; i++) {
			if (teamMembers[i] == null) {
				teamMembers[i] = member;
				return;
			}
		}
	}

	public final void removeMember(long id) {
		for (int i = 0; i < teamMembers.length; i++) {
			if (teamMembers[i] != null && teamMembers[i].id == id) {
				teamMembers[i] = null;
			}
		}
	}

	public final void clearTeam() {
		teamMembers = new Role[4];
		leaderId = 0;
		isLeader = false;
	}

	/**
	 * The chosen member leads the team.
	 */
	public final void setLeader(long id) {
		leaderId = id;
		isLeader = this.id == id;
		for (int i = 0; i < teamMembers.length; i++) {
			if (teamMembers[i] != null) {
				teamMembers[i].isLeader = teamMembers[i].id == id;
			}
		}
	}

	public final Role findMember(long id) {
		for (int i = 0; i < teamMembers.length; i++) {
			if (teamMembers[i] != null && teamMembers[i].id == id) {
				return teamMembers[i];
			}
		}
		return null;
	}

	public final boolean inTeam() {
		for (int i = 0; i < teamMembers.length; i++) {
			if (teamMembers[i] != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Team members get the friend mark in the HUD.
	 */
	public final boolean isFriend(Role role) {
		return findMember(role.id) != null;
	}

	/**
	 * A form listing the team members; each button sends the request code (hex) with the member's
	 * id.
	 */
	public final String teamInfo(String code) {
		StringBuffer sb = new StringBuffer("<form nm='team' tl='队伍'>");
		for (int i = 0; i < teamMembers.length; i++) {
			if (teamMembers[i] != null) {
				sb.append("<a cmd='u:").append(code).append(':').append(teamMembers[i].id).append("' type='but'>")
						.append(teamMembers[i].displayName).append("</a><br/>");
			}
		}
		return sb.append("</form>").toString();
	}

	/**
	 * The record of the hotkey used last; PacketCodec builds 0x07000001 and 0x07000004 from it.
	 */
	public final RecordSkill currentItem() {
		return slotItem(usedCode);
	}

	private static RecordSkill slotItem(String code) {
		String type = UiSkin.getField(code, 0);
		return type.equals("0") ? findItem(UiSkin.getField(code, 1)) : type.equals("1") ? findSkill(UiSkin.getField(code, 1)) : null;
	}

	public final void setSlot(byte row, byte col, String code) {
		slotCodes[row][col] = code;
	}

	/**
	 * After the hotkeys or the records changed: a catalogue or skill hotkey whose record is missing
	 * or at level 0 gets ":x", the others lose it.
	 */
	public final void syncSlots() {
		for (int i = 0; i < slotCodes.length; i++) {
			for (int j = 0; j < slotCodes[i].length; j++) {
				String code = slotCodes[i][j];
				String type = UiSkin.getField(code, 0);
				RecordSkill record;
				if ((type.equals("0") || type.equals("1")) && ((record = slotItem(code)) != null && record.level > 0) == code.endsWith(":x")) {
					slotCodes[i][j] = code.endsWith(":x") ? code.substring(0, code.length() - 2) : code + ":x";
				}
			}
		}
	}

	/**
	 * The hotkeys 1 to 9 of the selected row along the bottom edge.
	 */
	public final void paintMenu(Graphics g) {
		int w = GameCanvas.screenWidth / 9;
		int y = GameCanvas.screenHeight - 20;
		for (int i = 0; i < 9; i++) {
			String code = slotCodes[selRow][i];
			g.setColor(0x404040);
			g.drawRect(i * w, y, w - 1, 19);
			if (!code.startsWith("-1") && !code.endsWith(":x")) {
				GameCanvas2.resources.drawIcon(g, Integer.parseInt(UiSkin.getField(code, code.startsWith("2") ? 2 : 3)), i * w + 1, y + 1, 0);
			}
		}
	}

	/**
	 * One HUD row per team member, under the player's own.
	 */
	public final void paintMembers(Graphics g) {
		for (int i = 0, y = GameCanvas2.instance.topOffset; i < teamMembers.length; i++) {
			if (teamMembers[i] != null) {
				GameCanvas2.instance.paintPlayerRow(g, teamMembers[i], 12, y += 24, 10);
			}
		}
	}

	/**
	 * In-game keys: 0 switches the hotkey row, 1 to 9 use a hotkey, the arrows walk one tile, fire
	 * acts on the target and # picks the next one. Every tile change is reported (0x03000000).
	 */
	public void update() {
		GameCanvas2 canvas = GameCanvas2.instance;
		if (canvas.controlledRole == this && canvas.form == null && canvas.isReady() && !locked && state != 2) {
			int key = canvas.pollKey();
			if (key == 0) {
				selRow = (byte) ((selRow + 1) % slotCodes.length);
			} else if (key > 0 && key <= 9) {
				useSlot(slotCodes[selRow][key - 1]);
			} else if (key > 9 && key <= 13) {
				walk(key - 10);
			} else if (key == 14) {
				act();
			} else if (key == 16) {
				nextTarget();
			}
			if (repairRate > 0 && GameCanvas.currentTime - lastUpdated >= repairRate * 1000L) {
				lastUpdated = GameCanvas.currentTime;
				useSlot(slotCodes[0][4]);
			}
		}
		short row = tileRow;
		short col = tileCol;
		super.update();
		if (row != tileRow || col != tileCol) {
			GameCanvas2.connection.send(50331648, null);
		}
	}

	/**
	 * A tap on the hotkey bar uses that key; on a role in range it targets the role, or acts on it
	 * when it is the target already; elsewhere the player walks to the tapped tile.
	 */
	public void onTap(int x, int y) {
		if (y >= GameCanvas.screenHeight - 20) {
			useSlot(slotCodes[selRow][x * 9 / GameCanvas.screenWidth]);
			return;
		}
		int tile = IsoMap.findTileAt(x + IsoMap.cameraX, y + IsoMap.cameraY);
		Actor actor = EntityManager.findEntityAt((short) (tile >> 16), (short) tile);
		if (actor != this && actor instanceof Role && EntityManager.isInRange((Role) actor, EntityManager.targetRange)) {
			if (actor == EntityManager.target) {
				act();
			} else {
				EntityManager.setTarget((Role) actor, true);
			}
		} else {
			following = false;
			setTargetClearPath((short) tile, (short) (tile >> 16), true);
		}
	}

	// Facings 0 to 3 walk up, down, left and right.
	private void walk(int facing) {
		following = false;
		setTargetClearPath((short) (tileCol + ahead[facing][1]), (short) (tileRow + ahead[facing][0]), true);
	}

	/**
	 * The fire key: talk to a friendly NPC (0x0C000001), attack an enemy (0x05000000) and walk up
	 * to it, chat privately with another player (g:priChat); without a target, choose one.
	 */
	private void act() {
		Role target = EntityManager.target;
		if (target == null || target == this) {
			EntityManager.chooseTarget(true);
		} else if (target.roleType == 2 && !target.enemy) {
			GameCanvas2.connection.send(201326593, null);
		} else if (target.enemy) {
			following = true;
			setTargetClearPath(target.tileCol, target.tileRow, true);
			GameCanvas2.connection.send(83886080, null);
		} else if (target.roleType == 0) {
			GameCanvas2.instance.onFormCommand(null, "g:priChat");
		}
	}

	/**
	 * # picks the next target. The keys are read in EntityManager.updateVisibility, before its end
	 * gives a lost target (a new map, a removed role) to the player; selectNextTarget starts from the
	 * target, so the player takes it here first.
	 */
	private void nextTarget() {
		if (EntityManager.target == null) {
			EntityManager.setTarget(this, false);
		}
		EntityManager.selectNextTarget();
	}

	/**
	 * A catalogue record or skill is used on the target (0x07000001), or without one
	 * (0x07000004). Local keys: 59 the fire key, 65 to 68 walk up, down, left and right, 71 the
	 * next target.
	 */
	private void useSlot(String code) {
		if (UiSkin.getField(code, 0).equals("2")) {
			int key = Integer.parseInt(UiSkin.getField(code, 1));
			if (key == 59) {
				act();
			} else if (key >= 65 && key <= 68) {
				walk(key - 65);
			} else if (key == 71) {
				nextTarget();
			}
		} else if (!code.endsWith(":x") && slotItem(usedCode = code) != null) {
			Role target = EntityManager.target;
			GameCanvas2.connection.send(target != null && target != this ? 117440513 : 117440516, null);
		}
	}
}
