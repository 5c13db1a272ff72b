package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A vehicle (roleType 3). Its animator (roleType 10) is the part that plays the attack and rides
 * on it; GameCanvas2.vehicle is the player's own vehicle.
 */
public final class PlayerUnit extends Role {

	// driven by the player: server moves and attack animations are ignored
	public boolean driven;
	// follows the player
	public boolean followsPlayer;
	public Role animator;

	public PlayerUnit() {
		roleType = 3;
	}

	/**
	 * L id, U name, S roleId, S animator roleId, I hp, I maxHp, B enemy (1 = hostile), B step,
	 * I x, I y as Actor.readPosition.
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		id = in.readLong();
		displayName = in.readUTF();
		roleId = Dialogue.getSpriteId(in.readShort());
		short animatorId = Dialogue.getSpriteId(in.readShort());
		hp = in.readInt();
		maxHp = in.readInt();
		enemy = in.readByte() == 1;
		stepSize[1] = (byte) ((stepSize[0] = in.readByte()) >> 1);
		place(in);
		// An id of its own: an actor added with the id of one in the scene replaces it (a pet is added
		// before it has its id, under 0).
		animator = new Role();
		animator.id = -id;
		animator.roleType = 10;
		animator.roleId = animatorId;
		animator.displayName = "";
		EntityManager.addEntity(animator);
	}

	public void update() {
		super.update();
		animator.posX = posX;
		animator.posY = posY;
		animator.worldX = worldX;
		animator.worldY = worldY;
		animator.targetRow = tileRow;
		animator.targetCol = tileCol;
		animator.facing = facing;
	}
}
