/*
 * Converts between binary message bodies and client state. handlePacket takes an integer code and
 * a byte array, reads fields in a fixed order with DataInputStream, and writes them into the
 * player, the entity registry, the canvas, the map and effect statics. buildPacket takes a code
 * and writes matching fields from that same state into a new byte array. Both dispatch on a switch
 * over numeric codes, and an unknown code reads or writes nothing. The stream has no field
 * markers, so each branch must read exactly the fields, widths and order the sender wrote; one
 * field too many or too few shifts every later value.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Has only static methods and no fields, so everything it changes lives in other classes' static
 * state.
 */
public final class PacketCodec {
	/**
	 * Decodes one message body from its start. Bytes a branch leaves unread are ignored. A body
	 * shorter than the branch expects makes a read throw EOFException, which propagates to the
	 * caller. Early returns skip the closing calls at the end, which on byte-array streams free
	 * nothing.
	 */
	public static void handlePacket(int code, byte[] data) throws IOException {

		ByteArrayInputStream byteinputstream = new ByteArrayInputStream(data);

		DataInputStream datainputstream = new DataInputStream(byteinputstream);

		switch(code){

		// readFrom refreshes the player's fields before onMapChange receives the player, and only
		// then is the canvas marked ready.
		case 50335744:
			Station.getPlayer().readFrom(datainputstream);
			GameCanvas2.instance.onMapChange(Station.getPlayer());
			GameCanvas2.instance.setReady(true);
			break;

		case 50335745:
		{
			int x = datainputstream.readInt();
			int y = datainputstream.readInt();
			byte mode = 0;
			// The mode byte is optional. If the body ends after the two ints, readByte throws,
			// mode stays 0 and the position is set directly. Mode 1 sets a screen target instead.
			try {
				mode = datainputstream.readByte();
			} catch (Exception e) {
				mode = 0;
			}
			if (mode == 1) {
				Station.getPlayer().setScreenTarget(x, y);
			} else {
				Station.getPlayer().setPosition(x, y);
			}
			IsoMap.rebuildMap = true;
			break;
		}

		// Reads level, progress and progress maximum in that order, then plays effect 99 on the
		// player.
		case 50335746:
			Station.getPlayer().roleLevel = datainputstream.readShort();
			Station.getPlayer().progress = datainputstream.readInt();
			Station.getPlayer().progressMax = datainputstream.readInt();
			Effects.showEffect(Station.getPlayer(), 99, true);
			break;

		case 50335747:
			Station.getPlayer().hp = datainputstream.readInt();
			Station.getPlayer().mp = datainputstream.readInt();
			break;

		case 50335748:
			Station.getPlayer().progress = datainputstream.readInt();
			break;

		case 50335749:
			Station.getPlayer().setState(datainputstream.readByte());
			break;

		case 50335750:
			Station.getPlayer().maxHp = datainputstream.readInt();
			break;

		case 50335751:
			Station.getPlayer().maxMp = datainputstream.readInt();
			break;

		case 50335753:
			Station.speed = datainputstream.readByte();
			break;

		case 50335754:
		{
			// Each of count entries is a pair of shorts, appended as a two-element array to
			// pendingPath without clearing earlier entries. A count of zero or less appends
			// nothing. pathNotice is cleared here, while the request built for 50331657 sets it.
			int count = datainputstream.readInt();
			for (int i = 0; i < count; i++) {
				short[] xys = new short[2];
				xys[0] = datainputstream.readShort();
				xys[1] = datainputstream.readShort();
				Station.getPlayer().pendingPath.addElement(xys);
			}
			GameCanvas2.pathNotice = false;
			break;
		}

		// The type byte picks the record kind. A value outside 0 to 3 reads nothing more.
		case 67112960:
			// 增加角色：0 玩家 1 物品 2 妖怪 3 战车
			switch (datainputstream.readByte()){
			case 0:{
				PlayerMirror playerMirror = new PlayerMirror();
				playerMirror.readFrom(datainputstream);
				// The mirror is kept only when a team member with the same id exists. It inherits
				// highlighted (only when true) and teamFlag, then replaces that member. Otherwise
				// the decoded mirror is dropped.
				Role role = Station.getPlayer().findMember(playerMirror.id);
				if(role!=null){
					if(role.highlighted){
						playerMirror.highlighted = true;
					}
					playerMirror.teamFlag = role.teamFlag;
					Station.getPlayer().removeMember(playerMirror.id);
					Station.getPlayer().addMember(playerMirror);
				}
				System.out.println("增加一个玩家");
				break;
			}
			case 1:{
				// None of the three objects decoded below is stored in this method. Only what
				// their own read methods do persists.
				ItemEntity itemEntity = new ItemEntity();
				itemEntity.readFrom(datainputstream);
				System.out.println("增加一件物品");
				break;
			}
			case 2:{
				Dialogue dialogue = new Dialogue();
				dialogue.load(datainputstream);
				System.out.println("增加一个妖怪");
				break;
			}
			case 3:{
				PlayerUnit playerUnit = new PlayerUnit();
				playerUnit.readFrom(datainputstream);
				System.out.println("增加一辆战车");
				break;
			}
			default:
				break;
			}
			break;

		case 67112961:
		{
			// For a Role, this stops its effect, removes its pet entity and drops the dormant
			// entry keyed by its attachment's id before the role itself is removed. After removal,
			// roleType 2 entities are cached and roleType 0 entities pooled, while other types are
			// simply gone. Code 67112976 brings cached or pooled entities back.
			Actor actor = EntityManager.findEntityById(datainputstream.readLong());
			if (actor != null) {
				if(actor instanceof Role){
					((Role)actor).stopEffect();
					if(((Role)actor).pet!=null){
						EntityManager.removeEntity(((Role)actor).pet);
					}
					if(actor.attachment!=null){
						EntityManager.removeDormant(actor.attachment.id);
					}
				}
				EntityManager.removeEntity(actor);
				if(actor.roleType==2){
					EntityManager.cacheEntity(actor);
					break;
				}
				if (actor.roleType == 0){
					EntityManager.poolEntity(actor);
				}
			}
			break;
		}

		case 67112962:
		{
			long id = datainputstream.readLong();
			// roleType 5, and roleType 3 units marked driven, return at once without reading
			// coordinates. A registered entity gets a screen target. Failing that, a team member
			// with the id is placed directly. Java evaluates arguments left to right, so x is read
			// before y.
			Role role = (Role) EntityManager.findEntityById(id);
			if (role != null) {
				if (role.roleType == 5)
					return;
				if (role.roleType == 3
						&& ((PlayerUnit) role).driven) {
					return;
				}
				role.setScreenTarget(datainputstream.readInt(), datainputstream.readInt());
				break;
			}
			Role member = Station.getPlayer().findMember(id);
			if (member != null) {
				member.setPosition(datainputstream.readInt(), datainputstream.readInt());
			}
			break;
		}

		case 67112963:
		{
			long id = datainputstream.readLong();
			// Uses the same lookup order as the position case: the registered entity first, which
			// also plays effect 99, then the team list without an effect.
			Role role = (Role) EntityManager.findEntityById(id);
			if (role != null) {
				role.roleLevel = datainputstream.readShort();
				Effects.showEffect(role, 99, true);
				break;
			}
			Role playerMirror = Station.getPlayer().findMember(id);
			if (playerMirror != null) {
				playerMirror.roleLevel = datainputstream.readShort();
			}
			break;
		}

		case 67112964:
		{
			long id = datainputstream.readLong();
			Role role = (Role) EntityManager.findEntityById(id);
			if (role != null) {
				role.hp = datainputstream.readInt();
				role.mp = datainputstream.readInt();
				break;
			}
			Role playerMirror = Station.getPlayer().findMember(id);
			if (playerMirror != null) {
				playerMirror.hp = datainputstream.readInt();
				playerMirror.mp = datainputstream.readInt();
			}
			break;
		}

		case 67112965:
		{
			Role role = (Role) EntityManager.findEntityById(datainputstream.readLong());
			byte state = datainputstream.readByte();
			if (role != null) {
				// The re-centre only happens for the local player while a vehicle exists and the
				// new state is 0. It plays effect 101 and rebuilds the map, then setState applies
				// the state.
				if (role.id == Station.getPlayer().id && GameCanvas2.instance.vehicle != null && state == 0) {
					GameCanvas2.instance.onMapChange(Station.getPlayer());
					Effects.showEffect(Station.getPlayer(), 101, true);
					IsoMap.rebuildMap = true;
				}
				role.setState(state);
			}
			break;
		}

		case 67112966:
		{
			Role role = (Role) EntityManager.findEntityById(datainputstream.readLong());
			if (role != null) {
				role.maxHp = datainputstream.readInt();
			}
			break;
		}

		case 67112967:
		{
			Role role = (Role) EntityManager.findEntityById(datainputstream.readLong());
			if (role != null) {
				role.maxMp = datainputstream.readInt();
			}
			break;
		}

		case 67112968:
		{
			Actor actor = (Role) EntityManager.findEntityById(datainputstream.readLong());
			if (actor != null) {
				// Any byte other than 1 sets active to false.
				actor.active = datainputstream.readByte() == 1;
			}
			break;
		}

		case 67112970:
		{
			// The byte after the id is skipped. The text is wrapped to bubbleWidth with the canvas
			// font and shown from frame 0, and measureBubble sizes the bubble from the new lines.
			Dialogue dia = (Dialogue) EntityManager.findEntityById(datainputstream.readLong());
			if (dia != null) {
				datainputstream.readByte();
				dia.lines = null;
				dia.lines = BaseElement.wrapText(datainputstream.readUTF(),
						Dialogue.bubbleWidth, GameCanvas2.instance.font);
				dia.showing = true;
				dia.frameCount = 0;
				dia.measureBubble();
			}
			break;
		}

		case 67112971:
		{
			Role role = (Role) EntityManager.findEntityById(datainputstream.readLong());
			if (role != null) {
				// The UTF string is turned into equipment indices by parseCodes.
				role.equipIndex = GameResources.parseCodes(datainputstream
						.readUTF());
			}
			break;
		}

		case 67112972:
		{
			Role role = (Role) EntityManager.findEntityById(datainputstream.readLong());
			if (role != null) {
				role.name = datainputstream.readUTF();
				// An empty string is stored as null instead of as text. The title case below does
				// the same.
				if ("".equals(role.name)) {
					role.name = null;
				}
			}
			break;
		}

		case 67112973:
		{
			Role role = (Role) EntityManager.findEntityById(datainputstream.readLong());
			if (role != null) {
				role.title = datainputstream.readUTF();
				if ("".equals(role.title)) {
					role.title = null;
				}
			}
			break;
		}

		case 67112974:
		{
			Role role = (Role) EntityManager.findEntityById(datainputstream.readLong());
			if (role != null) {
				// Example: a byte of 7 becomes 6 with half 3, and 4 stays 4 with half 2. In Java
				// -3 % 2 is -1, also non-zero, so -3 becomes -4 with half -2.
				role.stepSize[0] = datainputstream.readByte();
				// 步长取偶数
				if (role.stepSize[0] % 2 != 0) {
					role.stepSize[0]--;
				}
				role.stepSize[1] = (byte) (role.stepSize[0] >> 1);
				// The rebuild needs the role to share roleType with the controlled role and both
				// sizes to be non-zero. A byte of 0 or 1 yields 0 and 0 and skips it.
				if (role.roleType == GameCanvas2.instance.controlledRole.roleType && role.stepSize[0] != 0&&role.stepSize[1] != 0) {
					IsoMap.rebuildMap = true;
				}
			}
			break;
		}

		case 67112975:
		{
			Role role = (Role) EntityManager.findEntityById(datainputstream.readLong());
			if (role != null) {
				Effects.showEffect(role, datainputstream.readShort(), true);
			}
			break;
		}

		case 67112976:
		{
			long id = datainputstream.readLong();
			byte source = datainputstream.readByte();
			Role role;
			// 2 从缓存取回，0 从对象池取回
			if(source == 2){
				role = (Role) EntityManager.findCached(id);
			}else{
				// Any source other than 0 or 2 ends the branch before the position fields are
				// read.
				if (source != 0){
					break;
				}
				role = (Role) EntityManager.findPooled(id);
			}
			if (role != null) {
				// In map mode 0 the ints are screen positions. In other modes they are world
				// coordinates that toPosX and toPosY convert, so posX and posY are set either way.
				if (IsoMap.mode == 0) {
					role.posX = datainputstream.readInt();
					role.posY = datainputstream.readInt();
				} else {
					role.worldX = datainputstream.readInt();
					role.worldY = datainputstream.readInt();
					role.posX = role.toPosX(role.worldX);
					role.posY = role.toPosY(role.worldY);
				}
				// Current and target tile are both set to the tile under the position. tileRow
				// comes from screenToTileX and tileCol from screenToTileY.
				role.tileRow = role.targetRow = IsoMap.screenToTileX(role.posX,
						role.posY);
				role.tileCol = role.targetCol = IsoMap.screenToTileY(role.posX,
						role.posY);
				role.setState(datainputstream.readByte());
				// The role rejoins entities and is removed from the cached or pooled list matching
				// its source.
				EntityManager.entities.addElement(role);
				if(source==2){
					EntityManager.cachedEntities.removeElement(role);
					break;
				}
				if (source == 0){
					EntityManager.pooledEntities.removeElement(role);
				}
				break;
			}
			// An id found in neither list goes to logEntity, and the remaining fields stay unread.
			EntityManager.logEntity(id);
			break;
		}

		case 83890176:
		{
			Role role = (Role) EntityManager.findEntityById(datainputstream.readLong());
			if (role != null) {
				// Arguments are evaluated left to right, so the byte is read before the int,
				// matching the wire order.
				role.addDamage(datainputstream.readByte(), datainputstream.readInt());
			}
			break;
		}

		case 83890177:
			// The id is read and discarded; the damage always goes to the local player. The notice
			// is posted only while a form is showing and chat is open. It then clears isChatOpen,
			// so further hits post nothing while the flag stays false.
			datainputstream.readLong();
			Station.getPlayer().addDamage(datainputstream.readByte(), datainputstream.readInt());
			if (GameCanvas2.instance.form != null && GameCanvas2.isChatOpen) {
				GameCanvas2.addMessage("您正在被攻击", 3);
				GameCanvas2.isChatOpen = false;
			}
			break;

		case 83890178:
		{
			// Both ids are read before any check. Turning to face needs both roles, and a roleType
			// 9 attacker also moves toward the defender. A roleType 0 attacker in state 11 or 12,
			// or a driven unit, returns with no animation or hit effect. Otherwise the attacker
			// plays action 2, through the animator for units. An active defender then shows effect
			// 75 when the attacker is a unit, or effect 3 otherwise.
			Role attacker = (Role) EntityManager.findEntityById(datainputstream.readLong());
			Role defender = (Role) EntityManager.findEntityById(datainputstream.readLong());
			if (attacker != null && defender != null) {
				Role.faceToward(attacker, defender);
				if (attacker.roleType == 9) {
					((PlayerSprite) attacker).goTo(defender);
				}
			}
			if (attacker != null) {
				if (attacker.roleType == 0
						&& (attacker.state == 11 || attacker.state == 12)) {
					return;
				}
				if (attacker.roleType == 3) {
					if (((PlayerUnit) attacker).driven) {
						return;
					}
					((PlayerUnit) attacker).animator.setAction((byte) 2);
				} else {
					attacker.setAction((byte) 2);
				}
			}
			if (defender != null && defender.active) {
				if (attacker != null && attacker.roleType == 3) {
					Effects.showEffect(defender, 75, true);
					break;
				}
				Effects.showEffect(defender, 3, true);
			}
			break;
		}

		case 83890184:
			// The int is consumed and ignored.
			datainputstream.readInt();
			break;

		case 117444608:
		{
			// Without a catalog, the body is left unread and the canvas is only marked ready.
			if (Station.catalog == null) {
				GameCanvas2.instance.setReady(true);
				return;
			}
			Station.getPlayer().skillPoints = datainputstream.readByte();
			// The second byte is skipped. Then one level byte per catalog item follows, in catalog
			// order, so the body length must match the catalog length.
			datainputstream.readByte();
			int length = Station.catalog.items.length;
			for (int i = 0; i < length; i++) {
				byte count = datainputstream.readByte();
				Station.catalog.items[i].level = count;
			}
			Station.getPlayer().syncSlots();
			// When the form "sk" is found, each item's element, whose id is its index as text,
			// gets field 0 of its value replaced with the new level, and the skillPoints element
			// shows the points.
			FormPanel panel = GameCanvas2.instance.findForm("sk");
			if (panel != null) {
				for (int i = 0; i < Station.catalog.items.length; i++) {
					UiElement uiItem = (UiElement) panel.findById("" + i);
					if (uiItem != null) {
						uiItem.value = UiSkin.setField(uiItem.value, 0, "" + Station.catalog.items[i].level);
					}
				}
				UiElement pointsItem = (UiElement) panel.findById("skillPoints");
				if (pointsItem != null) {
					pointsItem.value = "" + Station.getPlayer().skillPoints;
				}
			}
			// 快捷栏格式：类型:编号:名称:图标
			for (int y = 0; y < Station.getPlayer().slotCodes.length; y++) {
				for (int ii = 0; ii < Station.getPlayer().slotCodes[y].length; ii++) {
					String slot = Station.getPlayer().slotCodes[y][ii];
					String type = UiSkin.getField(slot, 0);
					String itemCode = UiSkin.getField(slot, 1);
					String itemName = UiSkin.getField(slot, 2);
					String icon = UiSkin.getField(slot, 3);
					RecordSkill item;
					// A type-0 slot whose item exists, has a level above 0 and a non-zero type is
					// rebuilt from fields 0 to 3 alone. A suffix after them, such as the :x added
					// on removal, is not carried over.
					if (type.equals("0") && (item = Station.findItem(itemCode)) != null && item.level > 0 && item.type != 0) {
						Station.getPlayer().slotCodes[y][ii] = type + ":" + itemCode + ":" + itemName + ":" + icon;
					}
				}
			}
			// Hotkeys are saved on every pass through this branch, whether or not any slot
			// changed.
			GameCanvas2.instance.saveHotkeys();
			break;
		}

		case 117444609:
		{
			long casterId = datainputstream.readLong();
			long targetId = datainputstream.readLong();
			// Nothing plays if either role is missing. A self-cast plays the effect on the caster
			// without turning. Otherwise the caster faces the target, which shows the effect.
			byte effect = datainputstream.readByte();
			Role caster = (Role) EntityManager.findEntityById(casterId);
			Role target = (Role) EntityManager.findEntityById(targetId);
			if (caster != null && target != null) {
				if (casterId == targetId) {
					Effects.showEffect(caster, effect, true);
					break;
				}
				Role.faceToward(caster, target);
				Effects.showEffect(target, effect, true);
			}
			break;
		}

		case 117444610:
		{
			System.out.println("添加一个buffer图");
			Role role = (Role) EntityManager.findEntityById(datainputstream.readLong());
			if (role != null) {
				role.addBuff(datainputstream.readShort());
			}
			break;
		}

		case 117444611:
		{
			Role role = (Role) EntityManager.findEntityById(datainputstream.readLong());
			if (role != null) {
				role.removeBuff(datainputstream.readShort());
			}
			break;
		}

		case 117444612:
		{
			// The short is the byte count. readFully reads exactly that many or throws
			// EOFException, and a negative short makes the allocation throw.
			byte[] bytes = new byte[datainputstream.readShort()];
			datainputstream.readFully(bytes);
			Station.loadCatalog(bytes);
			break;
		}

		case 117444614:
		{
			Skill skill = new Skill();
			// A failed readSkill is only printed, and the partly filled skill is still added
			// below.
			try {
				skill.readSkill(datainputstream);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// skills and skillTimes grow together and stay index-aligned. Example: with 3 skills,
			// both are reallocated to 4, entries 0 to 2 are copied, and the skill goes to index 3
			// with a zero time. A code already present ends the branch with no message.
			if (Station.skills == null) {
				Station.skills = new Skill[1];
				Station.skills[0] = skill;
				Station.skillTimes = new long[1];
			} else {
				if (Station.indexOfSkill(skill.code) != -1) {
					break;
				}
				int length = Station.skills.length;
				Skill[] oldSkills = Station.skills;
				Station.skills = new Skill[length + 1];
				for (int i = 0; i < oldSkills.length; i++) {
					Station.skills[i] = oldSkills[i];
				}
				Station.skills[length] = skill;
				long[] oldTimes = Station.skillTimes;
				Station.skillTimes = new long[length + 1];
				for (int i = 0; i < oldTimes.length; i++) {
					Station.skillTimes[i] = oldTimes[i];
				}
			}
			GameCanvas2.addMessage("得到技能" + skill.name, 2);
			// Type 0 skills stop after the message and are never bound to a hotkey.
			if (skill.type == 0) {
				return;
			}
			// The first pass rebuilds every type-1 slot holding this code from its first four
			// fields and announces each with bar and key numbers counted from 1. Only if none
			// matched does the second pass bind the skill to the first slot equal to -1:-1:-1:-1,
			// scanning bar by bar. With no empty slot, nothing is bound.
			boolean placed = false;
			for (int y = 0; y < Station.getPlayer().slotCodes.length; y++) {
				for (int ii = 0; ii < Station.getPlayer().slotCodes[y].length; ii++) {
					String slot = Station.getPlayer().slotCodes[y][ii];
					String type = UiSkin.getField(slot, 0);
					String itemCode = UiSkin.getField(slot, 1);
					String itemName = UiSkin.getField(slot, 2);
					String icon = UiSkin.getField(slot, 3);
					if (type.equals("1") && skill.code.equals(itemCode)) {
						Station.getPlayer().slotCodes[y][ii] = type + ":" + itemCode + ":" + itemName + ":" + icon;
						GameCanvas2.addMessage("设置在第" + (y + 1) + "栏第" + (ii + 1) + "键位上", 2);
						placed = true;
					}
				}
			}
			if (placed) {
				GameCanvas2.instance.saveHotkeys();
				return;
			}
			// 放到第一个空键位
			for (int y = 0; y < Station.getPlayer().slotCodes.length; y++) {
				for (int ii = 0; ii < Station.getPlayer().slotCodes[y].length; ii++) {
					if (Station.getPlayer().slotCodes[y][ii].equals("-1:-1:-1:-1")) {
						Station.getPlayer().slotCodes[y][ii] = "1:" + skill.code + ":" + skill.name + ":" + skill.iconId;
						GameCanvas2.instance.saveHotkeys();
						GameCanvas2.addMessage("设置在第" + (y + 1) + "栏第" + (ii + 1) + "键位上", 2);
						return;
					}
				}
			}
			break;
		}

		case 117444615:
		{
			// The leading byte is skipped. With no skills the method returns, and an unknown name
			// ends the branch.
			datainputstream.readByte();
			String name = datainputstream.readUTF();
			if (Station.skills != null && Station.skills.length != 0) {
				int length = Station.skills.length;
				int index = Station.indexOfSkill(name);
				if (index != -1) {
					RecordSkill removed = Station.skills[index];
					GameCanvas2.addMessage("取消技能" + removed.name, 2);
					// Removal keeps both arrays aligned. Example: with 4 skills and index 1, both
					// shrink to 3, entry 0 is copied, and entries 2 and 3 move to 1 and 2.
					// Removing the last skill sets both to null, which the null check in the add
					// case expects.
					if (length == 1) {
						Station.skills = null;
						Station.skillTimes = null;
					} else {
						Skill[] oldSkills = Station.skills;
						length--;
						Station.skills = new Skill[length];
						long[] oldTimes = Station.skillTimes;
						Station.skillTimes = new long[length];
						for (int i = 0; i < index; i++) {
							Station.skills[i] = oldSkills[i];
							Station.skillTimes[i] = oldTimes[i];
						}
						for (int i = index; i < length; i++) {
							Station.skills[i] = oldSkills[i + 1];
							Station.skillTimes[i] = oldTimes[i + 1];
						}
					}
					if (removed.type == 0) {
						return;
					}
					// Matching type-1 slots are not cleared but given a :x suffix at most once,
					// and saveHotkeys runs after each slot marked.
					for (int y = 0; y < Station.getPlayer().slotCodes.length; y++) {
						for (int ii = 0; ii < Station.getPlayer().slotCodes[y].length; ii++) {
							String slot = Station.getPlayer().slotCodes[y][ii];
							String type = UiSkin.getField(slot, 0);
							String itemCode = UiSkin.getField(slot, 1);
							if (type.equals("1") && name.equals(itemCode) && !Station.getPlayer().slotCodes[y][ii].endsWith(":x")) {
								Station.getPlayer().slotCodes[y][ii] += ":x";
								GameCanvas2.instance.saveHotkeys();
							}
						}
					}
				}
				break;
			}
			return;
		}

		case 117444616:
			// Arguments are evaluated left to right, so the short is read before loadEffect
			// consumes the rest of the stream.
			Effects.loadEffect(datainputstream, datainputstream.readShort());
			break;

		case 117444617:
		{
			// Replaces the catalog entry named by the string with a freshly read item whose level
			// is the amount byte. Slots of that type and name get the new code, name and icon,
			// plus :x when the level is 0 or less. An unknown name changes nothing, though the
			// item is still read.
			byte slotType = datainputstream.readByte();
			byte amount = datainputstream.readByte();
			String name = datainputstream.readUTF();
			RecordSkill item = new RecordSkill();
			item.readData(datainputstream);
			item.level = amount;
			int index = Station.indexOfItem(name);
			if(index >= 0){
				Station.catalog.items[index] = item;
				boolean changed = false;
				for(int y = 0; y < Station.getPlayer().slotCodes.length; y++){
					for(int ii = 0; ii < Station.getPlayer().slotCodes[0].length;
					ii++){
						String slot = Station.getPlayer().slotCodes[y][ii];
						String type = UiSkin.getField(slot, 0);
						String itemCode = UiSkin.getField(slot, 1);
						if(type.equals("" + slotType)&&itemCode.equals(name)){
							Station.getPlayer().slotCodes[y][ii] = slotType+":"+item.code
									+":"+item.name+":"+
									item.iconId;
							if(item.level <= 0&&!(Station.getPlayer().slotCodes[y][ii]
							                                                      .endsWith(":x"))){
								Station.getPlayer().slotCodes[y][ii]+=":x";
							}

							changed = true;
						}
					}
				}
				if(changed){
					GameCanvas2.instance.saveHotkeys();
				}
			}
			break;
		}

		case 167776257:
		{
			long id = datainputstream.readLong();
			// A registered entity is added to the team as that same object, unless it is roleType
			// 5 or already a member, and nothing more is read. Otherwise a new Role is built in
			// the order name, hp, mp, maxHp, maxMp, level, equipment codes. If that id is already
			// a member, the body is left unread.
			Role role = (Role) EntityManager.findEntityById(id);
			if (role != null) {
				if (role.roleType != 5 && Station.getPlayer().findMember(role.id) == null) {
					Station.getPlayer().addMember(role);
				}
				break;
			}
			if (Station.getPlayer().findMember(id) == null) {
				Role member = new Role();
				member.id = id;
				member.displayName = datainputstream.readUTF();
				member.hp = datainputstream.readInt();
				member.mp = datainputstream.readInt();
				member.maxHp = datainputstream.readInt();
				member.maxMp = datainputstream.readInt();
				member.roleLevel = datainputstream.readShort();
				member.equipIndex = GameResources.parseCodes(datainputstream.readUTF());
				Station.getPlayer().addMember(member);
			}
			break;
		}

		case 167776258:
			Station.getPlayer().removeMember(datainputstream.readLong());
			break;

		case 167776259:
			Station.getPlayer().clearTeam();
			break;

		case 167776260:
			Station.getPlayer().setLeader(datainputstream.readLong());
			break;

		case 167776261:
		{
			Role member = Station.getPlayer().findMember(datainputstream.readLong());
			if (member != null) {
				member.teamFlag = datainputstream.readInt();
			}
			break;
		}

		case 167776262:
			// Sets a static value shared by all roles, not one role.
			Role.effectKind = datainputstream.readByte();
			break;

		case 201330688:
		{
			// The id is assumed to belong to a Dialogue, which the cast below relies on.
			Role role = (Role) EntityManager.findEntityById(datainputstream.readLong());
			if (role != null) {
				((Dialogue) role).kind = datainputstream.readByte();
			}
			break;
		}

		case 201330689:
		{
			// Each marker is three bytes. The whole array is replaced, not merged, and a negative
			// count makes the allocation throw.
			short count = datainputstream.readShort();
			System.out.println("NPCSIze=" + count);
			byte[][] npcs = new byte[count][3];

			for (int ii = 0; ii < count; ii++) {
				npcs[ii][0] = datainputstream.readByte();
				npcs[ii][1] = datainputstream.readByte();
				npcs[ii][2] = datainputstream.readByte();
			}
			GameCanvas2.instance.mapMarkers = null;
			GameCanvas2.instance.mapMarkers = npcs;
			break;
		}

		case 201330690:
		{
			// After the section loads, each roleType 2 entity whose fallbackId equals the shape id
			// takes the id that sectionIndex maps it to. Its fallbackId is then reset to -1, so it
			// cannot match again.
			short shapeId = datainputstream.readShort();
			Dialogue.loadSection(datainputstream, shapeId);
			int size = EntityManager.entities.size();
			for (int i = 0; i < size; i++) {
				Actor actor = (Actor) EntityManager.entities.elementAt(i);
				if (actor != null && actor.roleType == 2 && ((Dialogue) actor).fallbackId == shapeId) {
					short mappedShape = Short.parseShort((String) Dialogue.sectionIndex.get("" + shapeId));
					((Dialogue) actor).roleId = mappedShape;
					((Dialogue) actor).fallbackId = -1L;
					// For mapped ids below 1000, nameHeight is the sprite height of the first
					// motion listed in sortList for that shape, plus one text line.
					if (mappedShape < 1000) {
						((Dialogue) actor).nameHeight = (short) (Role.getSpriteHeight(((short[]) Role.getMotionVector(mappedShape)
								.elementAt(((short[]) Role.sortList.elementAt(mappedShape))[0]))[1],
								mappedShape) + GameCanvas2.lineHeight);
					}
				}
			}
			break;
		}

		case 201330691:
		{
			long id = datainputstream.readLong();
			byte action = datainputstream.readByte();
			byte frame = datainputstream.readByte();
			Role role = (Role) EntityManager.findEntityById(id);
			// The check assumes three shorts per action in the role's sortList entry, so action 2
			// needs a length of at least 9. Other actions, types or missing roles are ignored.
			if (role != null && role.roleType == 2
					&& action * 3 + 3 <= ((short[]) Role.sortList.elementAt(role.roleId)).length) {
				role.action = action;
				role.frameIndex = frame;
			}
			break;
		}

		case 251662336:
			Station.getPlayer().syncTime = datainputstream.readLong();
			break;

		case 352325632:
		{
			// If an entity with the decoded id is already registered, that object replaces the new
			// unit and the freshly read fields are not used. Player state 12 marks the vehicle
			// driven; any other state makes it follow the player.
			GameCanvas2.instance.vehicle = new PlayerUnit();
			GameCanvas2.instance.vehicle.readFrom(datainputstream);
			Actor existing = EntityManager.findEntityById(GameCanvas2.instance.vehicle.id);
			if (existing != null) {
				GameCanvas2.instance.vehicle = (PlayerUnit) existing;
			}

			GameCanvas2.instance.onMapChange(GameCanvas2.instance.vehicle);
			if (Station.getPlayer().state == 12) {
				GameCanvas2.instance.vehicle.driven = true;
			} else
				GameCanvas2.instance.vehicle.followsPlayer = true;
			GameCanvas2.instance.showForm(null);
			Effects.showEffect(GameCanvas2.instance.vehicle, 100, true);
			IsoMap.rebuildMap = true;
			break;
		}

		case 352325633:
		{
			Role role = (Role) EntityManager.findEntityById(datainputstream.readLong());
			if (role != null) {
				((PlayerUnit) role).setFacing(datainputstream.readByte());
			}
			break;
		}

		case 385880064:
		{
			Role role = (Role) EntityManager.findEntityById(datainputstream.readLong());
			if (role != null) {
				// The flag goes to riding only when time is non-zero and jadMode is 2, otherwise
				// to mounted. nameHeight uses frame 274, or 123 in jadMode 0. It uses frame 0 when
				// neither flag is set, which also resets the action to 0.
				boolean visible = datainputstream.readBoolean();
				byte time = datainputstream.readByte();
				if (time != 0 && GameCanvas2.jadMode == 2) {
					role.riding = visible;
				} else {
					role.mounted = visible;
				}
				int frame = 274;
				if (GameCanvas2.jadMode == 0) {
					frame = 123;
				}
				if (!(role.mounted)
						&& !(role.riding)) {
					role.setAction((byte) 0);
					frame = 0;
				}
				// For the local player, unless its state is 2, the canvas is marked ready, forms
				// close and effect 100 plays.
				if (role == Station.getPlayer()&&Station.getPlayer().state!=2) {
					GameCanvas2.instance.setReady(true);
					GameCanvas2.instance.showForm(null);
					Effects.showEffect(role, 100, true);
				}
				role.nameHeight = (short) (Role
						.getFrameHeight(frame, role.equipIndex)+GameCanvas2.lineHeight);
			}

			break;
		}

		case 536875008:
		{
			// An unknown id builds a PlayerSprite that reads the body itself and then gets the id.
			// A known id updates the existing sprite through readState.
			long id = datainputstream.readLong();
			Role role = (Role) EntityManager.findEntityById(id);
			if (role == null) {
				new PlayerSprite(datainputstream).id = id;
				break;
			}
			((PlayerSprite) role).readState(datainputstream);
			break;
		}

		case 536875009:
		{
			Role role = (Role) EntityManager.findEntityById(datainputstream.readLong());
			if (role != null) {
				Effects.showEffect(role, 99, true);
			}
			break;
		}

		case 536875010:
		{
			Role role = (Role) EntityManager.findEntityById(datainputstream
					.readLong());
			// The master's pet link is cleared before the entity is removed.
			if (role != null) {
				((PlayerSprite) role).master.pet = null;
				EntityManager.removeEntity(role);
			}
			break;
		}

		case 536875011:
		{
			Role role = (Role) EntityManager
			.findEntityById(datainputstream.readLong());
			if (role != null) {
				((PlayerSprite) role).goTo(((PlayerSprite) role).master);
			}
			break;
		}

		case 536875012:
		{
			Role role = (Role)EntityManager.findEntityById(datainputstream.readLong());
			if (role != null) {
				role.name = datainputstream.readUTF();
			}
			break;
		}

		case 536875013:
		{
			Role role = (Role)EntityManager.findEntityById(datainputstream
					.readLong());
			if (role != null) {
				((PlayerSprite) role).levelUpText[0] = datainputstream.readUTF();
				((PlayerSprite) role).showingMessage = true;
			}
			break;
		}

		case 620822528:
		{
			// Type 0 reads one id. Type 1 reads two ids and a byte, left to right. Other types
			// read nothing more and build nothing.
			byte linkType = datainputstream.readByte();
			Npc link = null;
			if (linkType == 0) {
				link = new Npc(datainputstream.readLong(), linkType);
			} else if (linkType == 1) {
				link = new Npc(datainputstream.readLong(), datainputstream.readLong(), linkType, datainputstream.readByte());
			}
			if (link != null) {
				link.read(datainputstream);
			}
			break;
		}

		case 620822529:
			EntityManager.removeDormant(datainputstream.readLong());
			break;

		case 620822530:
			// Arguments are read left to right: two longs, then an int.
			EntityManager.updateDormant(datainputstream.readLong(), datainputstream.readLong(), datainputstream.readInt());
			break;

		case 620822531:
		{
			Npc link = new Npc(datainputstream.readLong(), datainputstream.readLong(), (byte) 1, datainputstream.readByte());
			link.read(datainputstream);
			break;
		}

		//怒气条
		case 637599744:
			// Shows the bar and reads index, maximum, hp and max hp in that order.
			GameCanvas2.showPower = true;
			GameCanvas2.skillIndex=datainputstream.readInt();
			GameCanvas2.skillMax = datainputstream.readInt();
			GameCanvas2.myHp = datainputstream.readInt();
			GameCanvas2.maxHp = datainputstream.readInt();
			break;

		// Both codes hide the bar, zero the hp values and set skillIndex to -1.
		case 637599745:
		case 637599746:
			GameCanvas2.showPower = false;
			GameCanvas2.myHp=0;
			GameCanvas2.maxHp=0;
			GameCanvas2.skillIndex=-1;
			break;

		case 637599747:
		{
			// The tile pair is converted to screen coordinates and back, so the marker uses the
			// same screen-to-tile mapping as role tiles, with markerX taken from screenToTileX.
			GameCanvas2.markerType = datainputstream.readByte();
			int tileX = datainputstream.readInt();
			int tileY = datainputstream.readInt();
			int screenX = IsoMap.tileToScreenX(tileX, tileY);
			int screenY = IsoMap.tileToScreenY(tileX, tileY);
			GameCanvas2.markerX = IsoMap.screenToTileX(screenX, screenY);
			GameCanvas2.markerY = IsoMap.screenToTileY(screenX, screenY);
			break;
		}

		case 637599748:
		{
			// A new table replaces earlier overrides, so keys not resent are dropped. Each value
			// is its byte as a decimal string; a byte of 5 is stored as "5".
			Effects.overrides = new Hashtable<>();
			short count = datainputstream.readShort();
			for (int i = 0; i < count; i++) {
				Effects.overrides.put(datainputstream.readUTF(), "" + datainputstream.readByte());
			}
			break;
		}

		case 671092736:
		{
			Role role = (Role) EntityManager.findEntityById(datainputstream.readLong());
			if (role != null) {
				// Stopping clears pathSteps and sets action 0. Starting sets action 23 and closes
				// forms. Effect 100 plays on the local player in both cases, whichever role
				// changed.
				role.moving = datainputstream.readBoolean();
				if (!role.moving) {
					role.pathSteps = null;
					role.setAction((byte) 0);
					Effects.showEffect(Station.getPlayer(), 100, true);
					break;
				}
				role.setAction((byte) 23);
				Effects.showEffect(Station.getPlayer(), 100, true);
				GameCanvas2.instance.showForm(null);
			}
			break;
		}

		case 671092737:
		{
			// A fresh list is made only while the player is moving. Otherwise pathSteps keeps its
			// current value, and each point of two ints and a byte is still read so the body is
			// consumed.
			Role player = Station.getPlayer();
			if (player.moving) {
				player.pathSteps = new Vector<>();
			}
			int count = datainputstream.readInt();
			for (int i = 0; i < count; i++) {
				int[] point = new int[3];
				point[0] = datainputstream.readInt();
				point[1] = datainputstream.readInt();
				point[2] = datainputstream.readByte();
				if (player.pathSteps != null) {// no list: the tracking has stopped
					player.pathSteps.addElement(point);
				}
			}
			break;
		}

		default:
			break;
		}
		datainputstream.close();
		byteinputstream.close();
	}

	/**
	 * Builds an outgoing body from current state. Codes that need a target write nothing when none
	 * is set, and unknown codes return an empty array, never null.
	 */
	public static byte[] buildPacket(int code) throws IOException {
		byte body[] = null;
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		switch (code) {
		case 50331648:
			// Uses the same mode split as the respawn case: screen position in mode 0, world
			// coordinates otherwise.
			if (IsoMap.mode == 0) {
				dataoutputstream.writeInt(Station.getPlayer().posX);
				dataoutputstream.writeInt(Station.getPlayer().posY);
			} else {
				dataoutputstream.writeInt(Station.getPlayer().worldX);
				dataoutputstream.writeInt(Station.getPlayer().worldY);
			}
			break;

		case 50331652:
			// Each byte is value*30-10, clamped at 0: pageMode 2 gives 50, and 0 gives -10, sent
			// as 0. writeByte keeps only the low 8 bits, so 9 gives 260, sent as 4.
			dataoutputstream.writeByte(Station.getPlayer().pageMode * 30 - 10 < 0 ? 0 : Station
					.getPlayer().pageMode * 30 - 10);
			dataoutputstream.writeByte(Station.getPlayer().pageIndex * 30 - 10 < 0 ? 0 : Station.getPlayer().pageIndex * 30 - 10);
			break;

		case 50331655:
		{
			int length = GameCanvas2.instance.settings.length;
			// Sends settings from index 13 to the end, one byte each. With 13 or fewer entries,
			// the body is empty.
			for(int i = 13; i < length; i ++){
				dataoutputstream.writeByte(GameCanvas2.instance.settings[i]);
			}
			break;
		}

		case 50331657:
			// Writes the current tile, then the target tile, column before row, and sets
			// pathNotice until the path reply clears it.
			dataoutputstream.writeShort(Station.getPlayer().tileCol);
			dataoutputstream.writeShort(Station.getPlayer().tileRow);
			dataoutputstream.writeShort(Station.getPlayer().targetCol);
			dataoutputstream.writeShort(Station.getPlayer().targetRow);
			GameCanvas2.pathNotice = true;
			break;

		case 83886080:
			if (EntityManager.target != null) {
				dataoutputstream.writeLong(EntityManager.target.id);
			}
			break;

		case 117440513:
		{
			if (EntityManager.target != null) {
				RecordSkill item = Station.getPlayer().currentItem();
				// Categories 0 and 1 are sent as is and any other as -1, followed by the item code
				// and the target id. currentItem must return an item here.
				if(item.category==0){
					dataoutputstream.writeByte(0);
				}else if(item.category==1){
					dataoutputstream.writeByte(1);
				}else{
					dataoutputstream.writeByte(-1);
				}
				dataoutputstream.writeUTF(item.code);
				dataoutputstream.writeLong(EntityManager.target.id);
			}
			break;
		}

		case 117440516:
		{
			RecordSkill item = Station.getPlayer().currentItem();
			if(item.category==0){
				dataoutputstream.writeByte(0);
			}else if(item.category==1){
				dataoutputstream.writeByte(1);
			}else{
				dataoutputstream.writeByte(-1);
			}
			dataoutputstream.writeUTF(item.code);
			break;
		}

		case 201326593:
			if (EntityManager.target != null) {
				// Marks the canvas not ready as the request is built.
				GameCanvas2.instance.setReady(false);
				dataoutputstream.writeLong(EntityManager.target.id);
			}
			break;

		case 352321537:
			if (IsoMap.mode == 0) {
				dataoutputstream.writeInt(GameCanvas2.instance.controlledRole.posX);
				dataoutputstream.writeInt(GameCanvas2.instance.controlledRole.posY);
			} else {
				dataoutputstream.writeInt(GameCanvas2.instance.controlledRole.worldX);
				dataoutputstream.writeInt(GameCanvas2.instance.controlledRole.worldY);
			}
			break;

		case 352321538:
			if (EntityManager.target != null) {
				dataoutputstream.writeLong(EntityManager.target.id);
			}
			break;

		case 352321550:
			// Only the low 8 bits of moveDirection are written.
			dataoutputstream.writeByte(IsoMap.moveDirection);
			break;

		case 536870926:
			if (EntityManager.target != null) {
				dataoutputstream.writeLong(EntityManager.target.id);
			}
			break;

		default:
			break;
		}
		// DataOutputStream has no buffer of its own and writes straight into the byte array, so
		// taking the bytes before closing loses nothing.
		body = bytearrayoutputstream.toByteArray();
		dataoutputstream.close();
		bytearrayoutputstream.close();
		return body;
	}
}
