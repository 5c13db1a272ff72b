package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A dormant NPC or effect (EntityManager.dormantEntities). Mode 0 stands on the map and IsoMap
 * draws it; mode 1 is linked to a partner actor, which draws it under (layer 0) or over (layer 1)
 * itself.
 */
public final class Npc extends Actor {

	public byte mode;
	public byte layer;
	public Actor partner;
	public long partnerId;
	public AnimatedSprite anchor;

	public Npc(long id, byte mode) {
		this.id = id;
		this.mode = mode;
	}

	public Npc(long id, long partnerId, byte mode, byte layer) {
		this(id, mode);
		this.partnerId = partnerId;
		this.layer = layer;
	}

	/**
	 * S effect, then in mode 0 I x, I y as Actor.readPosition. The effect repeats until removed.
	 */
	public final void read(DataInputStream in) throws IOException {
		short effect = in.readShort();
		if (mode == 0) {
			readPosition(in);
			anchor = new AnimatedSprite(posX, posY, effect, false);
		} else {
			partner = EntityManager.findEntityById(partnerId);
			anchor = new AnimatedSprite(partner, effect, false);
			if (partner != null) {
				partner.attachment = this;
			}
		}
		EntityManager.dormantEntities.addElement(this);
	}

	public void paint(Graphics g) {
		anchor.update();
		anchor.draw(g);
	}
}
