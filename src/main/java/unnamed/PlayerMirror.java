package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Another player (roleType 0).
 */
public final class PlayerMirror extends Role {

	/**
	 * Role.readPlayer, then B enemy (1 = hostile), I x, I y as Actor.readPosition.
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		readPlayer(in);
		enemy = in.readByte() == 1;
		place(in);
	}
}
