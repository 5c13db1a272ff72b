package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A skill-tree or goods record. Category 0 is a catalogue entry, 1 a learnt skill; on the hotkey
 * bar they are the types "0" and "1".
 */
public class RecordSkill {

	public String name, code, description, preCode;
	public byte level, maxLevel, requiredLevel, preLevel;
	// 0 cannot go on the hotkey bar; also the index into GameResources.skillTypeIds.
	public byte type;
	public byte category;
	// seconds
	public int castTime, cooldown;
	public int iconId;
	private int cost;

	public int getCost() {
		return cost;
	}

	/**
	 * U code, U name, U description, B level, B maxLevel, B requiredLevel, U preCode, B preLevel,
	 * B type, I castTime, I cooldown, I cost, I iconId.
	 */
	public final void readData(DataInputStream in) throws IOException {
		code = in.readUTF();
		name = in.readUTF();
		description = in.readUTF();
		level = in.readByte();
		maxLevel = in.readByte();
		requiredLevel = in.readByte();
		preCode = in.readUTF();
		preLevel = in.readByte();
		type = in.readByte();
		castTime = in.readInt();
		cooldown = in.readInt();
		cost = in.readInt();
		iconId = in.readInt();
	}
}
