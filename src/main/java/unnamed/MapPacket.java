/*
 * Decodes incoming map packets and encodes outgoing map requests, each picked by an integer type
 * code. handlePacket reads the big-endian fields of one packet into static state shared with
 * IsoMap, WorldInfo, GameCanvas2 and the player from Station. buildPacket serialises the reply for
 * a type from that same state. The ready flag links the two: building 0x2000001 clears it, and it
 * is set again only when a map block is loaded or applied (types 0x2001000, 0x2001011, 0x2001013,
 * or 0x2001014 on a cache hit).
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class MapPacket {

	public static boolean ready;

	public static boolean isReady() {
		return MapPacket.ready;
	}

	/**
	 * Reads an int length followed by that many bytes. Because the stream wraps a byte array,
	 * available() is the count of bytes left, so a bad length fails before anything is allocated:
	 * a length of 5 with 3 bytes left throws EOFException.
	 */
	private static byte[] readBlock(DataInputStream dis) throws IOException {
		int len = dis.readInt();
		if (len < 0 || len > dis.available())
			throw new EOFException();
		byte[] block = new byte[len];
		dis.readFully(block);
		return block;
	}

	/**
	 * 分发解码地图相关数据包.
	 */
	public static void handlePacket(int type, byte[] data) throws IOException {
		// Each call decodes exactly one packet, so the streams are local to this call.
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		switch (type) {

		case 0x2001001:
			IsoMap.loadedFlags = null;
			IsoMap.mode = 0;
			IsoMap.mapId = dis.readUTF();
			IsoMap.mapName = dis.readUTF();

			// The key is wrapped into load-screen lines only when it differs from the literal
			// "description".
			IsoMap.descriptionKey = dis.readUTF();
			if (!"description".equals(IsoMap.descriptionKey))
				GameCanvas2.loadLines = GameCanvas2.wrapMainText(IsoMap.descriptionKey);

			Station.getPlayer().posX = dis.readInt();
			Station.getPlayer().posY = dis.readInt();
			// The local position and the world position start out equal. Packet 0x2001010 later
			// overwrites only the world pair.
			Station.getPlayer().worldX = Station.getPlayer().posX;
			Station.getPlayer().worldY = Station.getPlayer().posY;

			IsoMap.zoomLevel = dis.readInt();
			// The stored value is one more than the value on the wire, so a 2 that is read is kept
			// as 3.
			IsoMap.defaultZoom = dis.readInt() + 1;

			if (GameCanvas2.screenState == 4 || GameCanvas2.screenState == 7)
				GameCanvas2.instance.setState((byte) 3);
			// 本地已缓存该地图时，上报缓存的地图列表
			if (IsoMap.hasCachedMap(IsoMap.mapId))
				GameCanvas2.connection.send(0x2000006, null);

			break;

		case 0x2001002:
			GameCanvas2.setSubState((byte) 0);
			Station.settle(GameCanvas2.instance.controlledRole);
			break;

		// 设置地图阻止层类型
		case 0x2001003:
			GameCanvas2.instance.weatherMode = dis.readByte();
			break;

		case 0x2001004:
			ConfigStore.load(dis);
			GameCanvas2.screenState = 7;
			GameCanvas2.instance.setReady(true);
			GameCanvas2.instance.showForm(null);
			break;

		// 设置地图高度区域
		case 0x2001005:
			short x = dis.readShort();
			short y = dis.readShort();
			byte width = dis.readByte();
			byte height = dis.readByte();
			byte level = dis.readByte();
			IsoMap.setHeightRegion(x, y, width, height, level);
			break;

		// 收到地图数据
		case 0x2001010: {
			// Every load flag of localMap is cleared and counting is switched on before any field
			// is parsed. A truncated packet that throws part-way still leaves these resets in
			// place.
			UiSkin.releaseData();

			IsoMap.localMap.needInit = true;
			IsoMap.localMap.mapPending = false;
			IsoMap.localMap.clientPending = false;
			IsoMap.localMap.stepReady = false;
			IsoMap.localMap.allLoaded = false;
			IsoMap.localMap.remaining = 0;

			IsoMap.mode = 1;
			if (GameCanvas2.jadMode == 0) {
				IsoMap.mode = 2;
				IsoMap.born = true;
			}
			IsoMap.localMap.counting = true;

			IsoMap.worldMap.roomId = dis.readUTF();
			System.out.println("Map45.wMap.roomId:" + IsoMap.worldMap.roomId);

			WorldInfo.worldName = dis.readUTF();
			System.out.println("Map45.wMap.name:" + WorldInfo.worldName);

			IsoMap.worldMap.description = dis.readUTF();
			System.out.println("Map45.wMap.description:" + IsoMap.worldMap.description);

			Station.getPlayer().worldX = dis.readInt(); //人物此时在大地图的x坐标
			System.out.println("Role.getRole().wx:" + Station.getPlayer().worldX);
			Station.getPlayer().worldY = dis.readInt(); //人物此时在大地图的y坐标
			System.out.println("Role.getRole().wy:" + Station.getPlayer().worldY);
			// These two ints and the byte come before the route block and are read only to skip
			// them.
			dis.readInt();
			dis.readInt();
			dis.readByte();
			byte[] mapData = readBlock(dis);

			// The count is a signed byte, so the highest usable value is 127. A negative value is
			// rejected rather than passed to the array allocation.
			byte doorCount = dis.readByte();
			if (doorCount < 0)
				throw new EOFException();
			IsoMap.worldMap.doorTiles = null;
			IsoMap.worldMap.doorTiles = new int[doorCount][2];
			IsoMap.worldMap.doorVisible = null;
			IsoMap.worldMap.doorVisible = new boolean[doorCount];
			IsoMap.worldMap.doorWorldIds = new byte[doorCount];
			IsoMap.worldMap.npcNames = new String[doorCount];
			for (int i = 0; i < doorCount; i++) {
				IsoMap.worldMap.doorTiles[i][0] = dis.readInt();
				IsoMap.worldMap.doorTiles[i][1] = dis.readInt();
				System.out.println("初始化世界地图得到门的列行值：" + IsoMap.worldMap.doorTiles[i][0] + "  " + IsoMap.worldMap.doorTiles[i][1]);
				IsoMap.worldMap.npcNames[i] = dis.readUTF();
			}
			// The route block is applied only after the door list has been read, because that list
			// follows the block in the packet.
			IsoMap.worldMap.loadRoute(mapData);
			short tileCount;
			// The new table of tiles to load takes its length from the old tileImages array before
			// that array is replaced. Every slot starts at -1.
			IsoMap.loadedFlags = new short[tileCount = (short) IsoMap.tileImages.length];
			for (int i = 0; i < tileCount; i++)
				IsoMap.loadedFlags[i] = -1;
			IsoMap.tileImages = null;
			IsoMap.tileImages = new Image[tileCount];

			GameCanvas2.instance.setState((byte) 3);
			break;
		}


		case 0x2001011:
			// The mode set by 0x2001010 decides how the block is used. Mode 2 loads it as a full
			// map, and any other mode applies it as a route update to worldMap.
			if (IsoMap.mode == 2) {
				GameCanvas2.instance.setState((byte) 3);
			}
			IsoMap.worldMap.roomId = dis.readUTF();
			IsoMap.worldMap.roomIndex = dis.readShort();
			byte[] mapData = readBlock(dis);
			System.out.println("发来了数据");
			if (IsoMap.mode == 2) {
				IsoMap.loadMap(mapData);
			} else {
				IsoMap.worldMap.applyRoute(mapData);
			}
			MapPacket.ready = true;
			break;

		case 0x2001012:
			// The int is read and then discarded.
			dis.readInt();
			break;

		case 0x2001013:
			byte[] mapdata = readBlock(dis);
			IsoMap.loadMap(mapdata);
			MapPacket.ready = true;
			break;

		case 0x2001014:
			IsoMap.mapName = dis.readUTF();
			// This byte is skipped. The next byte is the weather mode.
			dis.readByte();
			GameCanvas2.instance.weatherMode = dis.readByte();
			final int entryCount = dis.readByte();
			if (entryCount < 0)
				throw new EOFException();
			IsoMap.npcPositions = null;
			IsoMap.npcPositions = new int[entryCount][2];
			IsoMap.npcNames = new String[entryCount];
			for (int i = 0; i < entryCount; ++i) {
				IsoMap.npcPositions[i][0] = dis.readInt();
				IsoMap.npcPositions[i][1] = dis.readInt();
				IsoMap.npcNames[i] = dis.readUTF();
				System.out.println("Map45.doorName[" + i + "]" + IsoMap.npcNames[i]);
			}
			// Unlike 0x2001000, this packet has no map block, so the map comes from the cache
			// under mapId. On a miss, ready keeps its earlier value.
			IsoMap.CachedMap cached = IsoMap.findCachedMap(IsoMap.mapId);
			if (cached != null) {
				IsoMap.loadMap(cached.data);
				MapPacket.ready = true;
			}
			break;
		// The layout matches 0x2001014 up to the end of the NPC list, then a length-prefixed map
		// block follows and is loaded at once.
		case 0x2001000:
			IsoMap.mapName = dis.readUTF();
			dis.readByte();
			GameCanvas2.instance.weatherMode = dis.readByte();
			final int npcCount = dis.readByte();
			if (npcCount < 0)
				throw new EOFException();
			IsoMap.npcPositions = null;
			IsoMap.npcPositions = new int[npcCount][2];
			IsoMap.npcNames = new String[npcCount];
			for (int i = 0; i < npcCount; ++i) {
				IsoMap.npcPositions[i][0] = dis.readInt();
				IsoMap.npcPositions[i][1] = dis.readInt();
				IsoMap.npcNames[i] = dis.readUTF();
				System.out.println("Map45.doorName[" + i + "]" + IsoMap.npcNames[i]);
			}
			byte[] newmap = readBlock(dis);
			IsoMap.loadMap(newmap);
			MapPacket.ready = true;
		default:
			break;
		}

		dis.close();
		bais.close();
	}

	public static byte[] buildPacket(int type) throws IOException {
		byte[] data = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		switch (type) {
		case 0x2000001:
			// Sending this request marks the map as not ready until a later load packet sets ready
			// again.
			MapPacket.ready = false;
			dos.writeByte(IsoMap.state);
			break;
		case 0x2000006: {
			// The count is the mapStack size narrowed to a byte. The names then follow in the
			// order cachedMapNames returns them.
			byte count = (byte) IsoMap.mapStack.size();
			String[] cachedNames = IsoMap.cachedMapNames();
			dos.writeByte(count);
			for (int i = 0; i < count; ++i)
				dos.writeUTF(cachedNames[i]);
			break;
		}
		case 0x2000007: {
			dos.writeUTF(IsoMap.mapId);
			break;
		}
		case 0x2000010:
			dos.writeUTF(IsoMap.worldMap.roomId);
			dos.writeShort(IsoMap.localMap.currentCell);
			break;
		default:
			break;
		}
		// The bytes are taken before the streams are closed. Types with no case give an empty
		// array.
		data = baos.toByteArray();
		dos.close();
		baos.close();
		return data;
	}
}
