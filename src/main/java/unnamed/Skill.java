/*
 * A learnt skill, read with RecordSkill's layout and then marked by setting category to 1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A learnt skill (Station.skills).
 */
public final class Skill extends RecordSkill {

	public final void readSkill(DataInputStream in) throws IOException {
		readData(in);
		category = 1;
	}
}
