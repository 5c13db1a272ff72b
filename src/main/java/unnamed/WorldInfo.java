package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The world of modes 1 and 2: worldRows x worldColumns blocks of blockWidth x blockHeight tiles.
 * World tile (row, col) lies in block (row / blockWidth) * worldColumns + col / blockHeight, and
 * world pixels relate to world tiles as IsoMap's local pixels to local tiles.
 */
public final class WorldInfo {

	public static String worldName;
	public String roomId, description;
	// id of the block just received
	public short roomIndex;
	public int[][] doorTiles;
	public String[] npcNames;
	public boolean[] doorVisible;
	public byte[] doorWorldIds;
	// GridMap's block cache holds up to 60 x 60 tiles, so neither may exceed 60.
	public int blockWidth, blockHeight;
	public int tileWidth, tileHeight, elevationScale;
	public int worldColumns, worldRows;
	// the last world tile
	public int maxRow, maxCol;

	private int originX() {
		return tileWidth * worldColumns * blockHeight >> 1;
	}

	public short rowAt(int x, int y) {
		return (short) ((y + (x - originX()) * tileHeight / tileWidth) / tileHeight);
	}

	public short colAt(int x, int y) {
		return (short) ((y - (x - originX()) * tileHeight / tileWidth) / tileHeight);
	}

	public int pixelX(int row, int col) {
		return originX() + (tileWidth * (row - col) >> 1);
	}

	public int pixelY(int row, int col) {
		return (tileHeight >> 1) + (tileHeight * (row + col) >> 1);
	}

	public short worldAt(int row, int col) {
		return (short) (row / blockWidth * worldColumns + col / blockHeight);
	}

	/**
	 * I blockWidth, I blockHeight, I tileWidth, I tileHeight, I elevationScale, I worldColumns,
	 * I worldRows. The door arrays must be filled first; in mode 1 the block grid starts here.
	 */
	public void loadRoute(byte[] route) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(route));
		blockWidth = in.readInt();
		blockHeight = in.readInt();
		tileWidth = in.readInt();
		tileHeight = in.readInt();
		elevationScale = in.readInt();
		worldColumns = in.readInt();
		worldRows = in.readInt();
		maxRow = worldRows * blockWidth - 1;
		maxCol = worldColumns * blockHeight - 1;
		for (int i = 0; i < doorTiles.length; i++) {
			doorWorldIds[i] = (byte) worldAt(doorTiles[i][0], doorTiles[i][1]);
		}
		if (IsoMap.mode == 1) {
			IsoMap.localMap.init();
		}
	}

	/**
	 * Block roomIndex, compressed like a map body: blockWidth * blockHeight * (S tile, B height),
	 * S objectCount, objectCount * 6 object bytes.
	 */
	public void applyRoute(byte[] block) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(new Compressor().decompress(block)));
		byte[][] data = new byte[2][];
		in.readFully(data[0] = new byte[blockWidth * blockHeight * 3]);
		in.readShort();
		in.readFully(data[1] = new byte[in.available()]);
		IsoMap.localMap.loadBlock(roomIndex, data);
	}
}
