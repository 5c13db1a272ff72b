/*
 * Reads one dialogue role's record from a stream, places it on the iso map, registers it with
 * EntityManager, and paints its icon and speech bubble. Its sprite data comes from the built-in
 * Role lists or from sections appended by loadSection. sectionIndex is shared, static state:
 * loadSection fills it, load and getSpriteId read it, and releaseSections sends its keys to the
 * server and then drops it. load depends on sections already being loaded, since a missing section
 * puts placeholder 74 in place of the role id.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * roleType 2. Role ids 78 to 999 are resolved through sections loaded by loadSection; ids
 * of 1000 and up carry their own style string in the stream.
 */
public class Dialogue extends Role {

	/**
	 * paint draws no icon for 0 or 5; any other value selects icon 195 + kind + 53, so kind 2
	 * draws icon 250.
	 */
	public byte kind;
	public boolean showing;
	public int frameCount;
	public String[] lines;
	public static byte bubbleWidth = 80;
	/**
	 * Keeps the streamed role id when load found no section for it and put placeholder 74 in its
	 * place; otherwise it stays -1.
	 */
	public long fallbackId = -1L;
	/**
	 * Maps a role id string to the sortList size, as a string, at the time its section was loaded;
	 * null until the first loadSection and again after releaseSections.
	 */
	public static Hashtable sectionIndex;
	/**
	 * Pixel height of the speech bubble, set by measureBubble from the number of lines.
	 */
	public int bubbleHeight = 0;


	public Dialogue() {
		super();
		super.roleType = 2;
	}


	public final void load(DataInputStream file) {
		try {
			super.id = file.readLong();
			// In mode 0 the stream gives screen coordinates directly; in other modes it gives
			// world coordinates, which are converted to screen ones.
			if (IsoMap.mode == 0) {
				posX = file.readInt();
				posY = file.readInt();
			} else {
				worldX = file.readInt();
				worldY = file.readInt();
				posX = toPosX(worldX);
				posY = toPosY(worldY);
			}

			enemy = file.readByte() == 1;
			extraId = file.readShort();
			displayName = file.readUTF();
			roleId = file.readShort();

			// Roles outside the built-in set use a loaded section if present, else a placeholder
			if (roleId >= 78 && roleId < 1000) {
				// For example, if the section for 120 was stored as "80", roleId becomes 80, the
				// section's first sortList index.
				if (sectionIndex != null && sectionIndex.get("" + roleId) != null) {
					roleId = Short.parseShort((String) sectionIndex.get("" + roleId));
				} else {
					fallbackId = roleId;
					roleId = 74;
				}
			}

			hp = file.readInt();
			mp = file.readInt();
			maxHp = file.readInt();
			maxMp = file.readInt();
			setState( file.readByte());
			stepSize[0] = file.readByte();

			// Step sizes of 10 or more are clamped to 8; stepSize[1] is half the step, so 8 gives
			// 4 and 7 gives 3.
			if(stepSize[0]>=10) {
				stepSize[0]=8;
			}

			stepSize[1] = (byte)(stepSize[0] >> 1);
			kind = file.readByte();
			Role.loadTileData();
			// The current, last and target tiles all start on the tile under the screen position,
			// and the map marker is set on that same tile.
			tileRow = lastRow = targetRow = (short) IsoMap.screenToTileX(posX, posY);
			tileCol = lastCol = targetCol = (short) IsoMap.screenToTileY(posX, posY);
			IsoMap.setMarker(tileRow, tileCol, true);
			EntityManager.addEntity(this);
			setFacing((byte) 1);
			setAction((byte) 0);

			// Ids below 1000 carry no style string; nameHeight is the sprite height of the group's
			// first sortList motion plus one text line.
			if (roleId < 1000) {
				roleId = toGroup(roleId);
				nameHeight = (short) (Role.getSpriteHeight(((short[]) Role.getMotionVector(roleId).elementAt(((short[]) Role.sortList.elementAt(roleId))[0]))[1], roleId) + GameCanvas2.lineHeight);
				return;
			}

			String styleRef;
			// An empty style string falls back to the selectStyle table; a non-empty one is parsed
			// by applyStyle and gets a fixed nameHeight of 65.
			if ((styleRef = file.readUTF()) == null || styleRef.equals("")) {
				selectStyle(roleId);
				nameHeight = (short) (Role.getFrameHeight(0, equipIndex) + GameCanvas2.lineHeight);
				// attackRange is half the sprite width, so a width of 40 gives 20.
				attackRange = (byte) (Role.getWidth(equipIndex) >> 1);
				return;
			}

			applyStyle(roleId, styleRef);
			nameHeight = 65;
			return;

		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}


	/**
	 * The key is stored before reading, and its value is sortList.size() before appending. If that
	 * size was 80, the section's entries start at index 80 and its image is cached under "80". A
	 * repeated roleId returns at once; a section that fails to load loses its key again.
	 */
	public static void loadSection(DataInputStream file, short roleId) {
		try {
			if (sectionIndex == null) {
				sectionIndex = new Hashtable();
			}

			if (sectionIndex.get("" + roleId) != null) {
				return;
			}

			// The section's lists must appear in the stream in this order: tiles, frames, motions,
			// sort list, then the image.
			sectionIndex.put("" + roleId, "" + Role.sortList.size());
			Role.tileListAlt = GameResources.readTriplesFrom(file, Role.tileListAlt);
			Role.frameListAlt = GameResources.readChunkedShortsFrom(file, Role.frameListAlt);
			Role.motionListAlt = GameResources.readShortArraysOffset(file, Role.motionListAlt);
			Role.sortList = GameResources.readShortArrayListFrom(file, Role.sortList);
			String tag = (String) sectionIndex.get("" + roleId);

			if (Role.imageCache == null) {
				Role.imageCache = new Hashtable();
			}

			if (Role.imageCache.get(tag) == null) {
				Role.imageCache.put(tag, Image.createImage(file));
			}
			return;

		} catch (Exception ex) {
			ex.printStackTrace();
			sectionIndex.remove("" + roleId);
			return;
		}
	}


	public static void releaseSections() {
		// Joins the loaded keys with ":" and drops the trailing colon, so keys 120 and 95 are sent
		// as "120:95" or "95:120", depending on Hashtable order.
		String list = "";
		if (sectionIndex != null && sectionIndex.size() > 0) {
			for (Enumeration en = sectionIndex.keys(); en.hasMoreElements(); ) {
				list = list + en.nextElement() + ":";
			}
			list = list.substring(0, list.length() - 1);
			GameCanvas2.connection.send(201326597, list);
		}
		// The alternate lists are dropped whole; sortList keeps only indices 0 to 77.
		Role.tileListAlt = null;
		Role.frameListAlt = null;
		Role.motionListAlt = null;
		// Drop every loaded section beyond the built-in entries
		for (int i = Role.sortList.size() - 1; i >= 78; i--) {
			Role.sortList.removeElementAt(i);
		}
		Role.imageCache = null;
		sectionIndex = null;
	}


	public void paint(Graphics gfx) {
		super.paint(gfx);
		// The icon is centred on the name width when gameMode is 0 or this role is the target,
		// otherwise on wordWidth, and shifted 10 pixels left.
		if (kind != 0 && kind != 5) {
			int x = Actor.gameMode == 0 || this == EntityManager.target ? getX()-(getNameWidth()>>1)-10 : getX()-(GameCanvas2.wordWidth>>1)-10;
			GameCanvas2.resources.drawIcon(gfx, 195 + (kind) + 53, x, getY() - nameHeight, 0);
		}
	}


	public final void measureBubble() {
		// lines must be set first, so 3 lines at a lineHeight of 12 give 36.
		bubbleHeight = lines.length * GameCanvas2.lineHeight;
	}


	public final void drawLines(Graphics gfx) {
		if (showing) {
			// With frameCount starting at 0, the bubble is drawn 37 times and the check fails on
			// the call that sees 36; frameCount is never reset here.
			if (frameCount++ > 35) {
				showing = false;
			}
			BaseElement.drawBubble(gfx, lines, bubbleWidth, bubbleHeight, getX() - 18 - Dialogue.bubbleWidth, getY() -nameHeight- 5, (byte) 1);
		}
	}


	/**
	 * In jadMode 0, ids 1000 to 1049 take npcData[0], 1050 to 1099 take npcData[1] and set
	 * mounted, and ids from 1100 up take npcData[0]. In other modes 1120 gives 20 % 19, which is
	 * npcData[1], and 1504 gives 23 % 23, which is npcData[0]. The action slot is then picked from
	 * equipIndex[3] in buckets of eight: 17 falls in bucket 2, giving action 2, and values above
	 * 79 leave defaultAction as it was.
	 */
	public final void selectStyle(short roleId) {
		if (GameCanvas2.jadMode == 0) {
			if (roleId >= 1000 && roleId < 1100) {
				if (roleId <= 1049) {
					equipIndex = npcData[0];
				} else {
					equipIndex = npcData[1];
				}
				mounted = true;
				return;
			} else if (roleId >= 1100 && roleId < 1500) {
				equipIndex = npcData[0];
				return;
			} else if (roleId >= 1500) {
				equipIndex = npcData[0];
				return;
			}
		} else {
			if (roleId >= 1000 && roleId < 1100) {
				if (roleId <= 1049) {
					if (roleId == 1001) {
						equipIndex = npcData[0];
					} else if (roleId == 1002) {
						equipIndex = npcData[1];
					} else {
						equipIndex = npcData[2];
					}
				} else {
					equipIndex = npcData[19];
				}
				mounted = true;
			} else if (roleId >= 1100 && roleId < 1500) {
				equipIndex = npcData[roleId % 1100 % 19];
			} else if (roleId >= 1500) {
				equipIndex = npcData[(roleId + 19 - 1500) % 23];
			}
			byte[] slots = new byte[]{(byte) 14, (byte) 13, (byte) 2, (byte) 10, (byte) 11, (byte) 12, (byte) 16, (byte) 15, (byte) 17, (byte) 18};
			for (int i = 0, length = slots.length; i < length; i++) {
				if (equipIndex[3] >= (i << 3) && equipIndex[3] <= (i << 3) + 7) {
					defaultAction = slots[i];
					return;
				}
			}
		}
	}


	public final void applyStyle(short roleId, String styleStr) {
		// mounted is set before parsing, so a style string that fails to parse leaves equipIndex
		// unchanged but mounted still true.
		if (roleId >= 1000 && roleId < 1100) {
			mounted = true;
		}
		try {
			equipIndex = GameResources.parseCodes(styleStr);
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}


	/**
	 * In jadMode 0, ids 0 to 73 collapse to range indices, so 30 gives 3 and 73 gives 8; ids above
	 * 73 give 8, and negative ids come back unchanged. Other modes pass ids through unchanged.
	 */
	public static short toGroup(short roleId) {
		if (GameCanvas2.jadMode == 0) {
			if (roleId <= 73) {
				byte[][] ranges = new byte[][]{{0, 9}, {10, 16}, {17, 24}, {25, 36}, {37, 44}, {45, 59}, {60, 68}, {69, 72}, {73, 73}};
				for (short i = 0; i < ranges.length; i++) {
					if (roleId >= ranges[i][0] && roleId <= ranges[i][1]) {
						return i;
					}
				}
				return roleId;
			}
			return 8;
		}
		return roleId;
	}


	/**
	 * Maps a role code to its sortList index as load does: 78 to 999 through a loaded section,
	 * else the placeholder 74, then toGroup.
	 */
	public static short getSpriteId(short roleCode) {
		// Unlike load, this does not record fallbackId when it falls back to the placeholder.
		if (roleCode >= 78 && roleCode < 1000) {
			roleCode = sectionIndex != null && sectionIndex.get("" + roleCode) != null ? Short.parseShort((String) sectionIndex.get("" + roleCode)) : 74;
		}
		return toGroup(roleCode);
	}
}
