package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An item lying on the map (roleType 1).
 */
public final class ItemEntity extends Actor {

	public int iconId;

	public ItemEntity() {
		roleType = 1;
	}

	/**
	 * L id, I iconId, I x, I y.
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		id = in.readLong();
		iconId = in.readInt();
		place(in);
	}

	public void paint(Graphics g) {
		GameCanvas2.resources.drawIcon(g, iconId, getX() - 8, getY() - 16, 0);
	}
}
