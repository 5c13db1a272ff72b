package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every map entity. The local map keeps posX/posY (pixels) and tileRow/tileCol (tileRow
 * is the first index of IsoMap.tiles); the world map of modes 1 and 2 keeps worldX/worldY and
 * mapRow/mapCol.
 */
public class Actor {

	/**
	 * Display setting 1: 0 shows every name; other values shorten NPC names and hide pets, and 2 to
	 * 6 hide other players or their pets.
	 */
	public static byte gameMode;
	public static int idleTicks;

	public long id;
	/**
	 * 0 player, 1 ground item, 2 monster or NPC, 3 vehicle, 5 the local player, 9 pet, 10 vehicle
	 * animator.
	 */
	public byte roleType;
	public byte state;
	public boolean active;
	public boolean enemy;
	public short tileRow, tileCol;
	public short lastRow, lastCol;
	public short targetRow, targetCol;
	public short mapRow, mapCol;
	public int posX, posY;
	public int worldX, worldY;
	public String displayName;
	public Npc attachment;
	// Set while walking after the target; reached once within range of it.
	public boolean following, reached;
	public boolean isLeader;
	public boolean highlighted;
	public int teamFlag;
	public int sceneId;
	public short extraId;

	/**
	 * Keeps the tile marked, since IsoMap paints actors only on marked tiles.
	 */
	public void update() {
		IsoMap.setMarker(tileRow, tileCol, true);
	}

	public void paint(Graphics g) {
	}

	public int getX() {
		return posX - IsoMap.cameraX;
	}

	/**
	 * A role stands at its smoothed height (Role.shownLevel), other actors at their tile's height.
	 */
	public int getY() {
		return posY - IsoMap.cameraY - (this instanceof Role ? ((Role) this).shownLevel : IsoMap.levelAt(tileRow, tileCol)) * IsoMap.elevationScale;
	}

	public final void setTile(short col, short row) {
		tileCol = col;
		tileRow = row;
	}

	public final void setMapTile(short col, short row) {
		mapCol = col;
		mapRow = row;
	}

	public final void setDestination(short row, short col) {
		targetRow = row;
		targetCol = col;
	}

	/**
	 * World pixels to local pixels: the two frames differ by the player's offset between them.
	 */
	public final int toPosX(int x) {
		return x - Station.getPlayer().worldX + Station.getPlayer().posX;
	}

	public final int toPosY(int y) {
		return y - Station.getPlayer().worldY + Station.getPlayer().posY;
	}

	/**
	 * Reads I x, I y: local pixels in mode 0, world pixels otherwise. The actor stands still on
	 * that tile.
	 */
	public final void readPosition(DataInputStream in) throws IOException {
		if (IsoMap.mode == 0) {
			posX = in.readInt();
			posY = in.readInt();
		} else {
			posX = toPosX(worldX = in.readInt());
			posY = toPosY(worldY = in.readInt());
		}
		tileRow = lastRow = targetRow = IsoMap.screenToTileX(posX, posY);
		tileCol = lastCol = targetCol = IsoMap.screenToTileY(posX, posY);
	}

	/**
	 * readPosition, then marks the tile and adds the actor to the scene.
	 */
	public final void place(DataInputStream in) throws IOException {
		readPosition(in);
		IsoMap.setMarker(tileRow, tileCol, true);
		EntityManager.addEntity(this);
	}
}
