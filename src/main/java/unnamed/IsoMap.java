/*
 * Loads, draws and queries an isometric tile map whose state is held entirely in static fields.
 * The constructor reads a packed tile-definition resource into packedData, and loadMap then
 * decompresses one map payload into the tiles and heights grids and an optional object layer,
 * preloads the images it needs and records the payload in a most-recently-used cache. paint turns
 * cameraX/cameraY into a visible cell range and draws ground, objects, units, path markers and
 * decor in that order, with later layers on top. Tile definitions are found through a table of
 * big-endian int offsets at the start of packedData. findPath runs A* over cell indices
 * x*mapHeight+y, and findTileAt maps a pixel back to a cell, allowing for elevation.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IsoMap extends Object {

	/**
	 * Set by setLegacyFormat from the map's tag. When true, loadMap skips the extra byte and the
	 * object layer, and drawObjects draws nothing.
	 */
	public static boolean legacyFormat = false;//这个是地图格式的设置
	
    /**
     * Byte length of one image record in a type-0 tile definition: bytes 0-1 image index, byte 2
     * signed x offset, bytes 3-4 y offset, byte 5 transform bits.
     */
    public static byte	recordSize		= 6;

    // tile word: bits 0-9 tile id, 10-11 variant, 12-13 rotation, 14 walk flag, 15 overlay flag
    public static short[][] tiles;
    // height byte: bits 0-3 height, bit 4 marker
    public static byte[][] heights;
    /**
     * Object layer as 6-byte records: cell x at byte 0, cell y at byte 1, transform at byte 3,
     * big-endian definition id at bytes 4-5.
     */
    public static byte[] objectData = null;//对象层数据
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static int tileWidth = 0;
    public static int tileHeight = 0;
    /**
     * Pixels per height level; every draw subtracts levelAt(x, y) * elevationScale from the screen
     * y, so higher cells appear higher up.
     */
    public static int elevationScale = 0;
    public static Random random = new Random();
    
    /**
     * Indexed by image index; in mode 1 preloadTiles replaces a -1 entry with the index itself
     * once that image has been used.
     */
    public static short[] loadedFlags = null;//方位需要加载的瓦片
    public static Image[] tileImages;
    /**
     * Two bytes per image, width at 2*i and height at 2*i+1, read back masked with 0xff.
     */
    public static byte[] imageSizes;
    /**
     * Screen x of the top corner of cell (0,0); loadMap sets it to half of tileWidth*mapHeight so
     * that cells with a large y coordinate do not get negative x.
     */
    public static int originX = 0;
    public static int cameraX;
    public static int cameraY;

    public static int viewWidth;
    public static int viewHeight;
   
    public static String mapId = "1";
    public static String mapName="";
    public static String descriptionKey = "description";//地图的描述引用的ID
    /**
     * Row i holds {cell x, cell y} for the label npcNames[i]; paint draws the label 50 px above
     * the cell, lifted by its elevation.
     */
    public static int[][] npcPositions;
    public static String[] npcNames;
    
    public static byte state;

    public static int zoomLevel = 10;
    public static int defaultZoom = 10;

    /**
     * Maps a 2-bit transform value to a UiSkin transform. Bit 0 means a horizontal mirror, which
     * is why drawTileLayers also moves the x offset when that bit is set.
     */
    public final int[] transforms =
    {
    	UiSkin.transformNone, UiSkin.transformMirrorH, UiSkin.transformFlipV, UiSkin.transformRot180
    };
    
	public static MiniMap		minimap;
	public static boolean	hasMinimap	= false;
	
	public static GridMap localMap;

	public static WorldInfo worldMap;
	
	/**
	 * 0 labels every entry in npcPositions; 1 labels only visible doors and limits decor rows; 2
	 * lets isWalkable move the player across map blocks at the edge.
	 */
	public static byte	mode		= 0x00;
	
	/**
	 * While true, initPlayerPosition takes the player's block position from world coordinates;
	 * after the first time it uses savedX/savedY.
	 */
	public static boolean	born=true;
	
	public static short savedX;
    public static short savedY;
    
   /**
    * Ordered from oldest to most recently used; loadMap evicts element 0 when it is full, and
    * lookups move hits to the end.
    */
   public static Vector	mapStack	= new Vector();
	
	/**
	 * Everything after the two header shorts of the definition resource: an index table of
	 * headerCount 4-byte offsets, followed by the definitions those offsets point into.
	 */
	public static byte[] packedData;

    private static short headerCount = 0;
    /**
     * Byte length of the index table; each offset read by getBigEndianInt counts from here.
     */
    private static int dataOffset = 0;
    
    public static boolean rebuildMap=false;
    
    /**
     * Scratch for findTileAt: one packed candidate cell for each of the 16 rows tried, and two
     * triangle errors for each candidate.
     */
    private static int[] candidateTiles=new int[16];
    private static int[] candidateErrors=new int[32];
	
	/**
	 * Searches linearly by id. On a hit it moves the entry to the end, marking it most recent, and
	 * returns it. On a miss it sends request code 33554439 over the connection and returns null,
	 * so callers must handle null.
	 */
	public static CachedMap findCachedMap (String mapID) {
		CachedMap cached = null;
		int cacheSize = mapStack.size();
		for (int i = 0; i < cacheSize; i++) {
			CachedMap entry =(CachedMap) mapStack.elementAt(i);
			if (mapID.equals(entry.id)) {
				mapStack = moveCacheEntryToEnd(i);
				return entry;
			}
		}
		if (cached == null) {
			GameCanvas2.connection.send(33554439, null);
		}
		return cached;
	}
	// --------------------------------
	//# Moves given cache element to the top of the stack
	// --------------------------------
	private static Vector moveCacheEntryToEnd(int index) {
		int i;
		int size = mapStack.size();
		if (index == size - 1) {
			return mapStack;
		}
		Vector v = new Vector();
		CachedMap cache = null;
		for (i = 0; i < size; i++) {
			if (i == index) {
				cache = (CachedMap) mapStack.elementAt(i);
			} else {
				v.addElement(mapStack.elementAt(i));
			}
		}
		v.addElement(cache);
		return v;
	}
	
	/**
	 * Ids in cache order, oldest first.
	 */
	public static String[] cachedMapNames() {
		String[] names = new String[mapStack.size()];
		for (int i = 0; i < names.length; i++)  {
			names[i] = ((CachedMap)mapStack.elementAt(i)).id;
		}
		return names;
	}
	  /**
	   * Returns the last index when the id is absent (-1 for an empty cache); loadMap calls it
	   * only after hasCachedMap has confirmed the id is present.
	   */
	  private static int cachedMapIndex(String mapID) {
	      	String[] cache = cachedMapNames();
	  		int size = cache.length;
	        for (int i = 0; i < size; i++)  {
	            if (cache[i].equals(mapID)) { return i; }
	        }
	        return cache.length -1;
	    }
	  public static boolean hasCachedMap (String mapID) {
	      int cacheSize = mapStack.size();
			for (int i = 0; i < cacheSize; i++) {
				CachedMap cache = (CachedMap) mapStack.elementAt(i);
				if (mapID.equals(cache.id)) {
					return true;
				}
			}
	        return false;
	    }

	/**
	 * The definition data must be read first, because it sizes tileImages and imageSizes before
	 * loadAllImages fills them in demo mode.
	 */
	public IsoMap() {
		loadMapData("/localrefe.refx");
		if(GameCanvas2.isDemo())loadAllImages();//预加载地图所有资源图片！
		
		if (hasMinimap) {
		minimap = new MiniMap(this);
		}
		
		localMap = new GridMap();
		worldMap = new WorldInfo();
	}
	
    /**
     * Reads a short index count, then a short image count, then takes all remaining bytes as
     * packedData. An exception is only printed and leaves earlier values in place.
     */
    private final void loadMapData(String name) {
	
		try {

			DataInputStream in;

			InputStream n = this.getClass().getResourceAsStream(name);
			in = new DataInputStream(n);

			headerCount = in.readShort();
			dataOffset = headerCount * 4;

			tileImages = new Image[in.readShort()];

			imageSizes = new byte[tileImages.length * 2];

			packedData = new byte[in.available()];
			in.readFully(packedData);

			in.close();
			n.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	  /**
	   * Reads entry `index` of the offset table, for example index 3 from bytes 12 to 15.
	   */
	  private final static int getBigEndianInt(int index) {
			return ((packedData[index * 4] & 0xFF) << 24)
					| ((packedData[index * 4 + 1] & 0xFF) << 16)
					| ((packedData[index * 4 + 2] & 0xFF) << 8)
					| (packedData[index * 4 + 3] & 0xFF);
		}
	  
	  /**
	   * Definition layout at offset + dataOffset: byte 0 type, bytes 2 and 3 the heights used by
	   * drawTileDecor, byte 4 count, entries from byte 5. Type 0 draws `count` image records; any
	   * other type picks the 2-byte definition id at position `phase` and recurses with it, and
	   * draws nothing if phase is not below count.
	   */
	  private final void drawTileLayers(Graphics g, int tileID, int x, int y, int phase, int rotation) {

			int _current = getBigEndianInt(tileID);
			byte type = packedData[_current + dataOffset];

			byte index = packedData[_current + dataOffset +4];

			int src = _current + dataOffset+ 4 + 1;

			if (type == 0) {
				int last = index;
				for (int i = 0; i < last; i++) {
					// The cell's variant is combined by XOR with the record's own transform;
					// variant 1 with record transform 1 gives 0, so the image is drawn unchanged.
					int transform = rotation ^ packedData[src + i * recordSize + recordSize - 1];
					int xoff =  ((packedData[src + i * recordSize + 2]));
					short yoff = (short)((packedData[src + i * recordSize + 3] & 0xFF) << 8
							| (packedData[src + i * recordSize + 4] & 0xFF));
					short tile =(short)((packedData[src + i * recordSize] & 0xFF)<<8 |
									(packedData[src + i * recordSize + 1] & 0xFF));
					Image image=tileImages[tile];
					int width =imageSizes[tile*2] & 0xff;

					// A mirrored image extends to the left of the anchor, so the offset is
					// reflected. With xoff 4 and width 20 it becomes -24.
					if ((transform&1)!=0){
						xoff=-xoff-width;
					}
					// Transform 0 uses a plain drawImage and skips the rotated draw.
					if (transform == 0) {
						g.drawImage(image, x + xoff, y + yoff, 0);
					} else {
						UiSkin.drawImageRotated(g, image, 0,
								0,
								transforms[transform], x +xoff, y+yoff);//地图上物体的的旋转

					}
				}
			} else {
				if (phase < index) {
				int next=(short)(((packedData[src + phase * 2] & 0xFF) << 8)
						| (packedData[src + phase * 2 + 1] & 0xFF));
				
				drawTileLayers(g, next, x,
					 y, phase, rotation);

				}
			}
		}

	//# Map Paint Method
	public final void paint (Graphics g) {
		
		// loadMap raises rebuildMap; the flag is consumed here so the minimap redraws once for the
		// new map.
		if (rebuildMap) {
			if (minimap != null) {
				minimap.needsRedraw = true;
			}
			rebuildMap = false;
		}
		
		// Lifts the camera by the player's elevation so that a raised player stays centred; the
		// lift is dropped while the player is moving.
		int offsetY = elevationScale * levelAt(GameCanvas2.instance.controlledRole.tileRow, GameCanvas2.instance.controlledRole.tileCol);
		if (Station.getPlayer().moving) {
			offsetY = 0;
		}
		
		// In screen state 4 the camera follows the player, its top-left corner being the player's
		// position minus half the view.
		if (GameCanvas2.screenState == 4) {
			setCameraPosition(GameCanvas2.instance.controlledRole.posX - (viewWidth >> 1),
					GameCanvas2.instance.controlledRole.posY - (viewHeight >> 1) - offsetY);
		}
		// With jadMode 0 and the player moving, only the player and a text are drawn, and the map
		// is skipped.
		if (GameCanvas2.jadMode == 0 && Station.getPlayer().moving) {
			Station.getPlayer().paint(g);
			g.setColor(0xffff);
			g.drawString("飞行中……" , GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		int startX = 0;// 起点坐标
		int startY = 0;// 起点坐标
		// The bottom edge is pushed down by 15 height levels so that raised cells whose base lies
		// below the view are still included. The four bounds invert the projection at the view
		// corners: cell x = (sy + (sx - originX) * th / tw) / th, cell y = (sy - ...) / th.
		int _y = IsoMap.cameraY + elevationScale * 15;
		int firstX = (IsoMap.cameraY + ((IsoMap.cameraX - originX) * IsoMap.tileHeight / IsoMap.tileWidth)) / IsoMap.tileHeight;
		int lastX = (_y + IsoMap.viewHeight + ((IsoMap.cameraX + IsoMap.viewWidth - originX) * IsoMap.tileHeight / IsoMap.tileWidth))
				/ IsoMap.tileHeight;
		int firstY = (IsoMap.cameraY - ((IsoMap.cameraX + IsoMap.viewWidth - originX) * IsoMap.tileHeight / IsoMap.tileWidth))
				/ IsoMap.tileHeight;
		int lastY = (_y + IsoMap.viewHeight - ((IsoMap.cameraX - originX) * IsoMap.tileHeight / IsoMap.tileWidth))
				/ IsoMap.tileHeight;
		// Clamped to the grid; the upper bounds may equal mapWidth/mapHeight, which the bounds
		// checks in getTileId and levelAt return as empty.
		if (firstX < 0) {
			firstX = 0;
		}
		if (firstY < 0) {
			firstY = 0;
		}
		if (lastX > mapWidth) {
			lastX = mapWidth;
		}
		if (lastY > mapHeight) {
			lastY = mapHeight;
		}
		startX = firstX;
		startY = firstY;
		int endX = lastX;
		int endY = lastY;
		// The ground comes either from the minimap's paint or from a direct drawTiles pass.
		if (minimap != null) {
			minimap.paint(g);
		} else {// no off-screen buffer (JAD buf): the ground is drawn straight to the screen
			drawTiles(g, 0, 0, cameraX, cameraY, viewWidth, viewHeight);
		}
	
		drawObjects(g, startX, startY, endX, endY);
	
		drawUnits(g, startX, startY, endX, endY);//地图上的playe和NPC位置
		drawPathMarkers(g, GameCanvas2.instance.controlledRole.path);

		drawTileDecor(g, startX, startY, endX, endY);

		g.setColor(0x00FFFFFF);
		// Mode 0 labels every NPC inside the range; mode 1 labels only the doors marked visible by
		// initPlayerPosition.
		if (mode == 0) {
			for(int i=0,j=npcPositions.length;i<j;i++) {
				if (npcPositions[i][0]>=startX&&npcPositions[i][0]<=endX&&npcPositions[i][1]>=startY&&npcPositions[i][1]<=endY) {
					GameResources.drawOutlinedString(g, npcNames[i], tileToScreenX(npcPositions[i][0], npcPositions[i][1]) - cameraX,
							tileToScreenY(npcPositions[i][0], npcPositions[i][1]) - cameraY - 50 - levelAt(npcPositions[i][0], npcPositions[i][1]) * elevationScale, 0, 0x00FFFFFF,
							Graphics.TOP | Graphics.HCENTER);
				}
				
			}
		} else if (mode == 1) {
			for (int a=0,b= npcPositions.length;a<b;a++) {
				if (worldMap.doorVisible[a]) {
					if (npcPositions[a][0]>=startX&&npcPositions[a][0]<=endX&&npcPositions[a][1]>=startY&&npcPositions[a][1]<=endY) {
						GameResources.drawOutlinedString(g, npcNames[a], tileToScreenX(npcPositions[a][0], npcPositions[a][1]) - cameraX,
								tileToScreenY(npcPositions[a][0], npcPositions[a][1]) - cameraY - 50 - levelAt(npcPositions[a][0], npcPositions[a][1]) * elevationScale, 0, 0x00FFFFFF,
								Graphics.TOP | Graphics.HCENTER);
					}
					
				}
			}
		}
	}

	/**
	 * Draws only the cells whose overlay bit is set; drawTileDecor draws the others. Each outer
	 * step moves one cell along x+1,y-1, which is one tileWidth to the right on screen. The inner
	 * loop walks down the column j, and each j draws two cells, (x+j, y+j) and the one half a tile
	 * right and down from it. startX is moved back 2 so that cells starting above the view are
	 * covered.
	 */
	public final void drawTiles(Graphics g, int x, int y, int viewX, int viewY, int w, int h) {

		int startX=(viewY+((viewX-originX)*tileHeight/tileWidth))/tileHeight-2;
		int startY=(viewY-((viewX-originX)*tileHeight/tileWidth))/tileHeight;
		g.setColor(0);
		g.setClip(x, y, w, h);
		g.fillRect(x, y, w, h);
		int dY = 0;
		int dX = 0;
		// Screen position of cell (startX, startY), shifted by half a tile; drawX/drawY turn it
		// into coordinates relative to the target rectangle (x, y).
		dX = originX + ((tileWidth * (startX - startY)) >> 1) - (tileWidth >> 1);//X轴起点
		dY = (tileHeight * (startX + startY)) >> 1;//Y轴起点
		int drawX = x - (viewX - dX) + (tileWidth >> 1);
		int drawY = y - (viewY - dY) + tileHeight;
		
		for (int i = 0; i < (w / tileWidth) + 3; i++, startX++, startY--, drawX += tileWidth) {
			int times = 1;
			for (int j = 0; times != 0; j += 1) {
				for (int k = 0; k < 2; ++k) {
					int x1 = startX + j + k;
					int y1 = startY + j;
				
					// Cells with negative coordinates are skipped and the walk continues, because
					// increasing j brings them into the map. Leaving through the far edge ends the
					// column.
					if (x1 >= 0 && y1 >= 0) {
						if (x1 < mapWidth && y1 < mapHeight) {

							int index = 0;
							if ((index=getTileId(x1,y1)) != 0) {

								int drawY2 = drawY + (j * tileHeight) + (tileHeight >> 1) * k - levelAt(x1, y1) * elevationScale;

								if ( hasOverlay(x1, y1)) {
									drawTileLayers(g, index, drawX + (tileWidth >> 1) * k, drawY2, 0, getTileVariant(x1, y1));
								}
								// The column ends once its lower cell lies more than h (plus
								// tileHeight+4) below the top of the strip.
								if (k > 0) {
									if ((drawY2 - drawY - tileHeight - 4) > h) {
										times = 0;
									}
								}
							}
						} else {
							times = 0;
						}
					}
				}
			}
		}
		// Resets the clip to the whole view for the layers drawn after this one.
		g.setClip(0, 0, viewWidth, viewHeight);
		
	}

    /**
     * Each record inside the visible range is drawn at its cell's base point (tileHeight below the
     * top corner), minus the camera and the elevation. Byte 3 is used as the transform and phase
     * is 0.
     */
    private void drawObjects (Graphics g, int startX, int startY, int endX, int endY) {
    	if (legacyFormat) {
    		return;
    	}
        for (int i = 0; i < objectData.length; i +=6) {
        	int x = objectData[i] & 255;
        	int y = objectData[i + 1] & 255;
        	   if (x >= startX && x <= endX) {
                   if (y >= startY && y <= endY) {
                	int _tileID= ((objectData[i+4]& 255)<<8|(objectData[i+5] & 0xff));
                	 byte flip = objectData[i + 3];
                	 
                    drawTileLayers(g, _tileID, originX + ((tileWidth * (x - y)) >> 1) - cameraX,tileHeight + ((tileHeight * (x + y)) >> 1) - cameraY - levelAt(x, y) * elevationScale, 0, flip);
                   }
        	   }
        	
        }
        
	}

    /**
     * Converts a pixel to its cell with the same inverse projection as screenToTileX/Y. With
     * originX 320, tileWidth 64 and tileHeight 32, pixel (352,48) gives cell (2,1).
     */
    public final  static boolean canStepToPixel (int x, int y, int fromX, int fromY) {
		int xx = (y + ((x - originX) * tileHeight / tileWidth)) / tileHeight;
		int yy = (y - ((x - originX) * tileHeight / tileWidth)) / tileHeight;
		return canStep(xx, yy, fromX, fromY);
	}

	/**
	 * Refuses a climb of more than 2 levels; any descent is allowed. The current cell is always
	 * accepted. Other cells need the walk flag, and a target outside the map goes through
	 * isWalkable and its edge handling.
	 */
	private static boolean canStep (int x, int y, int fromX, int fromY) {
		int diff = levelAt(x, y) - levelAt(fromX, fromY);
		if (diff > 2) {
			return false;
		}
		if (x == fromX && y == fromY) {
			return true;
		}
		return IsoMap.isWalkable(x, y);
	}

	public final static short screenToTileX (int x, int y) {
		return (short) ((y + ((x - originX) * tileHeight / tileWidth)) / tileHeight);
	}

	public final static short screenToTileY (int x, int y) {
		return (short) ((y - ((x - originX) * tileHeight / tileWidth)) / tileHeight);
	}

    /**
     * Bits 10-11. This value is the drawing transform and also chooses which height byte
     * drawTileDecor reads.
     */
    private static int getTileVariant (int x, int y) {
		if (x >= 0 && x < mapWidth && y >= 0 && y < IsoMap.mapHeight) { return ((tiles[x][y] & 0xC00) >> 10); }
		return 0;
	}
   
    // returns the walk flag (bit 14); outside the map it may request the neighbouring map
    public final static boolean isWalkable(int x, int y )
	{
		// Outside the grid in mode 2 on a world cell of type 4, the target world position is the
		// block start (mapRow - tileRow) plus x. With mapRow 37, tileRow 5 and x = -1 that gives
		// savedX 31. While moving, the player is placed at once at 31 % blockWidth (15 for width
		// 16); otherwise request code 33554448 is sent and the sub-state is set to 1.
		if ((x < 0 || x >= mapWidth) || (y < 0 || y >= IsoMap.mapHeight)) {
			if (mode == 2) {
				byte type = GridMap.cellType(IsoMap.worldMap.worldAt(Station.getPlayer().mapRow, Station.getPlayer().mapCol));
				if (type == 4) {
					IsoMap.savedX = Station.getPlayer().mapRow;
					IsoMap.savedY = Station.getPlayer().mapCol;
					IsoMap.savedX += (x - Station.getPlayer().tileRow);
					IsoMap.savedY += (y - Station.getPlayer().tileCol);
					IsoMap.localMap.currentCell = IsoMap.worldMap.worldAt(IsoMap.savedX, IsoMap.savedY);
					if (Station.getPlayer().moving) {
						Station.getPlayer().tileRow = (short) (IsoMap.savedX % IsoMap.worldMap.blockWidth);
						Station.getPlayer().tileCol = (short) (IsoMap.savedY % IsoMap.worldMap.blockHeight);
						Station.getPlayer().posX = IsoMap.tileToScreenX(Station.getPlayer().tileRow, Station.getPlayer().tileCol);
						Station.getPlayer().posY = IsoMap.tileToScreenY(Station.getPlayer().tileRow, Station.getPlayer().tileCol);
						return true;
					} else if (!Station.getPlayer().moving) {
						GameCanvas2.connection.send(33554448, null);
						GameCanvas2.setSubState((byte) 1);
					}
					System.out.println("发送了请求地图的信息");
				}
			}
			return false;
		}
		
		return (tiles[x][y] & 0x4000) >> 14 != 0 ;
	}

    /**
     * Low 4 bits of the height byte, so levels run 0-15; 0 outside the map.
     */
    public final static byte levelAt (int x, int y) {
		if (x >= 0 && x < mapWidth && y >= 0 && y < IsoMap.mapHeight) { return (byte)((heights[x][y] & 0x000F) >> 0); }
		return 0;
	}

	/**
	 * Low 10 bits of the tile word; 0 means empty and is also returned outside the map.
	 */
	public final static int getTileId (int x, int y) {
		if (x >= 0 && x < mapWidth && y >= 0 && y < IsoMap.mapHeight) { return ((tiles[x][y] & 0x3FF) >> 0); }
		return 0;
		
	}
	/**
	 * Same decoding for a block array of another cell, bounded by the world block size and not by
	 * this map's size.
	 */
	public static final int getTileIdIn (int x, int y, short[][] cell) {
    	if (x>=0 && x<IsoMap.worldMap.blockWidth
    			&& y>= 0 && y <IsoMap.worldMap.blockHeight) {
    		return ((cell[x][y] &0x3FF) >> 0);
    	}
		return 0;
    }

	/**
	 * Bits 12-13, used as the animation phase of type-1 definitions.
	 */
	private static int getTileRotation (int x, int y) {
		if (x >= 0 && x < mapWidth && y >= 0 && y < IsoMap.mapHeight) { return ((tiles[x][y] & 0x3000) >> 12); }
		return 0;
	}

	private static void setTileRotation (int x, int y, int rotation) {
		if (x < 0 || x >= mapWidth || y < 0 || y >= IsoMap.mapHeight) { return; }
		// Out-of-range values wrap, with 4 and above becoming 0 and negative values becoming 3, so
		// the value always fits the two bits.
		if (rotation > 3) { rotation = 0; }
		if (rotation < 0) { rotation = 3; }
		tiles[x][y] = (short) ((tiles[x][y] & ~(0x3000)) | (rotation << 12));
	}
	
	/**
	 * Overwrites only the level bits of each cell in the rectangle. Indices are not checked, so
	 * the region must lie inside the grid.
	 */
	public final static void setHeightRegion( int x, int y, int w, int h, byte height) {
		for( int i = x; i < x+w; ++i ) {
			for( int j = y; j < y+h; ++j ) {
				heights[i][j] = (byte) ((heights[i][j] & ~(0x000F)) | (height << 0));
			}
		}
	} 

	/**
	 * Bit 4 of the height byte; drawTileDecor paints entities standing on marked cells right after
	 * the cell itself.
	 */
	private static boolean hasMarker (int x, int y) {
		if (x >= 0 && x < mapWidth && y >= 0 && y < IsoMap.mapHeight) { return ((heights[x][y] & 0x0010) >> 4) != 0; }
		return false;
	}
	
	public final static void setMarker (int x, int y, boolean v) {
		if (x < 0 || x >= mapWidth || y < 0 || y >= IsoMap.mapHeight) { return; }
		heights[x][y] = (byte) ((heights[x][y] & ~(0x0010)) | (((v) ? 1 : 0) << 4));
	}
   /**
    * Bit 15 of the tile word; it sends the cell to the drawTiles ground pass instead of
    * drawTileDecor.
    */
   private static boolean hasOverlay (int x, int y) 
	{
		if (x >= 0 && x < mapWidth && y >= 0 && y < IsoMap.mapHeight) { return ((tiles[x][y] & 0x8000) >> 15) != 0; }
		return false;
	}
    
    /**
     * Draws the cells without the overlay bit column by column, together with the entities on
     * marked cells, so that later cells and entities cover earlier ones. In mode 1, when every
     * cell listed in localMap.adjacentCells[3] has a negative id, rows before worldMap.blockHeight
     * are skipped.
     */
    private final void drawTileDecor (Graphics g, int startX, int startY, int endX, int endY) {
		boolean noLeftBlocks = true;
    	if (mode == 1) {
    		for (int _i = 0,_j = localMap.adjacentCells[3].length; _i < _j; _i++) {
    			if (	localMap.cellIds[localMap.adjacentCells[3][_i]] >= 0	) {
    				noLeftBlocks = false;
					break;
				}
			}
			if (noLeftBlocks && startY <= worldMap.blockHeight) {
				startY = worldMap.blockHeight;
			}
    	}
    	for (int x = startX; x < endX; x++) {
    		for (int y =startY; y < endY; y++) {
    			int _tileID = getTileId(x,y);
    			if (_tileID == 0) {
    				// an empty cell ends the column unless the tile below it is tall enough to reach up
    				int nextY = y + 1;
    				if (nextY >= endY) {
    					break;
    				}
    				int nextTileID = getTileId(x, nextY);
    				if (nextTileID == 0) {
    					continue;
    				}
    				int _next = getBigEndianInt(nextTileID);
    				byte next_right_height = packedData[_next + dataOffset + 2];
    				byte next_bottom_height = packedData[_next + dataOffset + 3];
    				int _nextVariant = getTileVariant(x, nextY);
    				// Variants 1 and 3 read height byte 2 and variants 0 and 2 read byte 3; a
    				// height below 2 cannot reach up into the empty cell, so the column ends
    				// there.
    				if ((_nextVariant != 0 && _nextVariant != 2 ? next_right_height : next_bottom_height) < 2) {
    					break;
    				}
    			}
    			boolean noOverlay = !hasOverlay(x,y);
    			int _current = getBigEndianInt(_tileID);
    			byte type = packedData[_current + dataOffset];
    			byte index = packedData[_current + dataOffset +4];
    			int _tileVariant = getTileVariant(x,y);
    			byte right_height = packedData[_current + dataOffset + 2];
    			byte bottom_height = packedData[_current + dataOffset + 3];
    			if (noOverlay) {
    				int _x = originX + ((tileWidth * (x - y)) >> 1) - cameraX ;
    				int _y = tileHeight + ((tileHeight * (x + y)) >> 1) - cameraY ;
    				int _z = levelAt(x, y);
    				int _tileRotation = 0;
    				// Type-1 definitions animate: every paint moves the cell's phase on by one and
    				// wraps at the entry count, so a count of 3 cycles 0,1,2,0. loadMap randomises
    				// the start phase.
    				if (type == 1) {
    					_tileRotation = getTileRotation(x, y);
    					_tileRotation = (_tileRotation + 1);
    					if (_tileRotation >= index) {
    						_tileRotation = 0;
    					}
    					setTileRotation(x, y, _tileRotation);
    				}
    				drawTileLayers(g, _tileID, _x, _y - _z * elevationScale, _tileRotation, _tileVariant);
    			}
    			
    			if (hasMarker(	x, y	)) {
    				Actor entity;
    				// Every active entity standing on this cell is painted after the cell, so it
    				// appears on top of it.
    				for (int e = 0, t = EntityManager.getEntityCount(); e < t; e++) {
    					entity = EntityManager.getEntity(e);
    					if (entity.active
							&&	x == entity.tileRow
							&&	y == entity.tileCol
						) {
    						entity.paint(g);
    					}
    				}
    			}
    			// A tall cell covers neighbours to its left, so the columns x-layerDepth+1 to x-1
    			// are redrawn from row y+1 down. Depth 3 at (10,4) repeats columns 8 and 9 from
    			// row 5.
    			int layerDepth = _tileVariant != 0 && _tileVariant != 2 ? bottom_height : right_height;
    			if (noOverlay && layerDepth > 1)
    			{
    				drawTileDecor(g, x - layerDepth + 1, y + 1, x, endY );
    			}
		}
    }
    
    	
    }

	/**
	 * Draws the dormant NPCs in mode 0 whose cell lies inside the visible range, bounds included.
	 */
	private static void drawUnits (Graphics g, int startX, int startY, int endX, int endY) {
		//////非Actor角色但是可以在地图上显示的npc；
		Npc npc;
		for (int i = 0,j=EntityManager.dormantEntities.size();i<j;i++)  {
			npc = (Npc)EntityManager.dormantEntities.elementAt(i);
			if (npc.mode == 0) {
				if (npc.tileRow >= startX && npc.tileRow <= endX && npc.tileCol >= startY && npc.tileCol <= endY) {
					npc.paint(g);
				}
			}
		}
	}

	/**
	 * Payload after decompression: a UTF tag; one extra byte unless the format is legacy; ints
	 * width, height, tileWidth, tileHeight and elevationScale; width*height records of a short
	 * tile word and a height byte; then, unless legacy, a short count and the object bytes. Any
	 * exception returns false.
	 */
	public static final boolean loadMap (byte[] data) {
		localMap.reset();
		try {
			Compressor compressor = new Compressor();
			byte[] mapData = compressor.decompress(data);
			ByteArrayInputStream bytes = new ByteArrayInputStream(mapData);
			DataInputStream in = new DataInputStream(bytes);
			// Outside demo mode the image array is replaced with an empty one of the same length,
			// so only this map's images get loaded.
			if (!GameCanvas2.isDemo()) {
				int length = tileImages.length;
				tileImages = null;
				tileImages =  new Image[length];
				System.gc();
			}
			String formatCheck = in.readUTF();
			boolean isMap2 = setLegacyFormat(formatCheck);
			if (!isMap2) {//这里读了一个字节
				in.readByte();
			}
			int width = in.readInt();
			int height = in.readInt();
			tileWidth = in.readInt();
			tileHeight = in.readInt();//这个是高
			elevationScale = in.readInt();//瓦片高度 
			// Each cell takes 3 bytes; the product is done in long so that large sizes cannot
			// overflow past the check (50000*50000*3 does not fit in an int).
			if (width < 0 || height < 0 || (long) width * height * 3 > in.available()) {
				throw new IOException("invalid map size");
			}
			mapWidth = width;
			mapHeight = height;

			// Multiplication comes before the shift: tileWidth 64 and mapHeight 20 give 640.
			originX = tileWidth * (mapHeight) >> 1;//原点
			
			tiles = new short[mapWidth][mapHeight];
			heights = new byte[mapWidth][mapHeight];
			for (int i = 0,j=mapWidth; i < j; ++i) {
				for (int c = 0,d=mapHeight; c < d; ++c) {
					short t = in.readShort();//读取瓦片标记
					byte h = in.readByte();//读取高度标记
					tiles[i][c]=t;
					heights[i][c]=h;
					// nextInt() % 4 lies in -3..3, so abs gives a start phase of 0-3 that replaces
					// the rotation bits read from the data.
					int rotation = Math.abs(random.nextInt() % 4);
					setTileRotation(i, c, rotation);
				}
			}
			
			if (!legacyFormat) {
				objectData = null;
				short objects=in.readShort();
				System.out.println("第二层数据个数："+objects);
				// The object layer takes every remaining byte; the count read above is only
				// printed.
				objectData = new byte[in.available()];
				in.read(objectData);
			}

			// Loads the images used by every cell and object from the png pack, then releases the
			// pack data.
			if (!GameCanvas2.isDemo()) {
				UiSkin.readPak("png");//读取图片包
				for (int i = 0; i < mapWidth; i++) {
					for (int j = 0; j < mapHeight; j++) {
						preloadTiles(getTileId(i, j));
					}
				}
				for (int i = 0; objectData != null && i < objectData.length; i += 6) {
					short _tileId = (short)(((objectData[i + 4] & 255) << 8)
							| (objectData[i + 5] & 255));//遮蔽符号位做取短整型数据；

					preloadTiles(_tileId);
				}
				
				UiSkin.releaseData();
			}
			in.close();
			bytes.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (mode == 2) {
			initPlayerPosition();
		}
		// rebuildMap makes paint refresh the minimap; the entity list is rebuilt around the player
		// alone.
		rebuildMap = true;
		EntityManager.clear();
		EntityManager.addEntity(Station.getPlayer());
		Station.getPlayer().settle();
		System.out.println("初始化地图！");
		// The compressed payload is cached under mapId. A hit only moves the entry to the end.
		// Otherwise, with memSlot > 0, the entry is appended and the oldest one evicted when the
		// cache is full; memSlot 3 and [A,B,C] loading D gives [B,C,D].
		if (GameCanvas2.cacheEnabled) {
			int cacheSize = mapStack.size();
			boolean mapFound = hasCachedMap(mapId);
			if (mapFound) {
				mapStack = moveCacheEntryToEnd(cachedMapIndex(mapId));
			} else {
				if (GameCanvas2.memSlot > 0) {
					if (cacheSize < GameCanvas2.memSlot) {
						CachedMap cache = new CachedMap();
						cache.id = mapId;
						cache.data = data;
						mapStack.addElement(cache);
					} else {
						mapStack.removeElementAt(0); // remove first
						CachedMap cache = new CachedMap();
						cache.id = mapId;
						cache.data = data;
						mapStack.addElement(cache);
					}
				}
			}
			System.out.println("缓冲中地图的最大数量是："+GameCanvas2.memSlot+"已经使用的缓冲量是："+mapStack.size()+"剩下的缓冲数量是:"+(GameCanvas2.memSlot-mapStack.size()));
			System.out.println("地图缓冲中从旧到新的地图ID排序是：");
			CachedMap cache = null;
			for (int i = 0; i < mapStack.size(); i++) {
				cache = (CachedMap) mapStack.elementAt(i);
				System.out.print(cache.id+"  ");
			}
			System.out.println();
			
		} // Caching
		return true;
	}
	
	
	/**
	 * Sets the player's world position from world coordinates on the first entry, or from the
	 * savedX/savedY left by isWalkable. It shows only the doors whose world id equals roomIndex,
	 * and reduces the position to a cell of the block, e.g. 37 % 16 = 5.
	 */
	private static void initPlayerPosition() {
		if (born) {
			Station.getPlayer().mapCol = worldMap.colAt(Station.getPlayer().worldX, Station.getPlayer().worldY);
			Station.getPlayer().mapRow = worldMap.rowAt(Station.getPlayer().worldX, Station.getPlayer().worldY);
			born = false;
		} else {
			Station.getPlayer().mapRow = savedX;
			Station.getPlayer().mapCol = savedY;
		}
		for (int i = 0, k = worldMap.doorWorldIds.length; i < k; i++) {
			if (worldMap.roomIndex == worldMap.doorWorldIds[i]) {
				worldMap.doorVisible[i] = true;
			} else {
				worldMap.doorVisible[i] = false;
			}
		}
		Station.getPlayer().tileRow = (short) (Station.getPlayer().mapRow % worldMap.blockWidth);
		Station.getPlayer().tileCol = (short) (Station.getPlayer().mapCol % worldMap.blockHeight);
		Station.getPlayer().posX = tileToScreenX(Station.getPlayer().tileRow, Station.getPlayer().tileCol);
		Station.getPlayer().posY = tileToScreenY(Station.getPlayer().tileRow, Station.getPlayer().tileCol);
	}

    /**
     * Walks a definition like drawTileDecor's draw, except that type 1 follows every listed id
     * instead of one phase. Each image p<n>.png is loaded only once and its size recorded. A
     * failing record is printed and the walk goes on.
     */
    public static void preloadTiles(int _tileID) {

		int _current = getBigEndianInt(_tileID);
		byte type = packedData[_current + dataOffset];
		byte index = packedData[_current + dataOffset +4];
		int src = _current + dataOffset+ 4 + 1;

		byte last = index;

		for (int i = 0; i < last; i++) {
			if (type == 1) {
				int next=(short)(((packedData[src + i * 2] & 0xFF) << 8)
						| (packedData[src + i * 2 + 1] & 0xFF));
				preloadTiles(next);
			} else {
				
				try {
					 int tile = (short)((packedData[src + i * recordSize] & 0xFF)<<8 |
								(packedData[src + i * recordSize + 1] & 0xFF));
					if (tileImages[tile] == null) {
						tileImages[tile] = UiSkin.loadImage("p" + tile + ".png");//瓦片资源采用分开形式！！
						imageSizes[tile * 2] = (byte) tileImages[tile].getWidth();
						imageSizes[tile * 2 + 1] = (byte) tileImages[tile].getHeight();
					}
					if (mode == 1){
						if (loadedFlags[tile] == -1) {
							loadedFlags[tile] = (short)tile;
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	/**
	 * Counts the entries that are not -1, then copies them in order into an array of that size:
	 * {4,-1,7} gives {4,7}, and an empty input gives an empty array.
	 */
	public static short[] removeEmptySlots(short a[]) { 
        int i, j; 
        int count = 0;
        for (i = 0; i < a.length; i++) { 
            if (a[i] != -1) {
                count++;
            }
        } 
        short b[] = new short[count]; 
        for (i = 0, j = 0; i < a.length; i++) { 
            if (a[i] != -1) { 
                b[j] = a[i]; 
                j++; 
            } 
        } 

        return b; 
    } 

	
	public static boolean containsShort(short[] a,int b) {
		for (int i = 0;i<a.length;i++) {
			if (a[i]==b) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Demo mode only: loads every image index up front so that loadMap can keep the array filled.
	 */
	private static void loadAllImages(){
		UiSkin.readPak("png");//读取画面数据
		
		for (int i = 0; i < tileImages.length; i++) {
			try {
				if(tileImages[i] == null){
					tileImages[i] = UiSkin.loadImage("p" + i + ".png");//瓦片资源采用分开形式！！
				imageSizes[i * 2] = (byte) tileImages[i].getWidth();
				imageSizes[i * 2 + 1] = (byte) tileImages[i].getHeight();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		UiSkin.releaseData();		
	}

	 
    /**
     * id is the map id; data is the compressed payload exactly as it was passed to loadMap.
     */
    public static class CachedMap {
		public String id;
		public byte data[];
	}
    
    /**
     * Keeps the minimap centred on the same point as the main view.
     */
    public static void setCameraPosition (int x, int y) {
		cameraX = x;
		cameraY = y;
		if (IsoMap.minimap!=null) {
			IsoMap.minimap.setCenter(cameraX, cameraY);
		}
	}

    /**
     * Map pixel x of a cell's top corner. With originX 640 and tileWidth 64, cell (3,1) gives 704.
     */
    public static int tileToScreenX (final int x, final int y) {//瓦片坐标变换成为屏幕坐标
		return originX + ((tileWidth * (x - y)) >> 1);
	}

	/**
	 * Half a tile below the top corner; with tileHeight 32, cell (3,1) gives 16 + 64 = 80.
	 * drawObjects and drawTileDecor use tileHeight instead of tileHeight/2 for their base.
	 */
	public static int tileToScreenY (final int x, final int y) {
		return (tileHeight >> 1) + ((tileHeight * (x + y)) >> 1);
	}
	
	/**
	 * A* with cost 10 for a straight step and 14 for a diagonal step, and a heuristic of Manhattan
	 * distance * 10, limited to 500 expansions. The path runs from the goal back towards the
	 * start, with the start itself left out. If no path is found and the player has not reached
	 * its target, request code 50331657 is sent and an empty Vector is returned.
	 */
	public static final Vector findPath (int startX, int startY, int endX, int endY) {
		int start = startX * IsoMap.mapHeight + startY;
		int goal = endX * IsoMap.mapHeight + endY;
		Vector openList = new Vector();
		Vector closedList = new Vector();
		Vector finalList = new Vector();
		openList.addElement(new PathNode(start, 0, 0));
		int max = 500;
		int attempts = 0;
		int z = 0;
		boolean foundPath = false;
		while (openList.size() != 0 && attempts++ <= max) {
			int offX = 0;
			int offY = 0;
			int free = 0;
			PathNode closest = lowestCostNode(openList);
			openList.removeElement(closest);
			closedList.addElement(closest);
			if (closest.index == goal) {
				foundPath = true;
				break;
			}
			// The nine offsets include (0,0), which is rejected because that node is already
			// closed. offY moves the first coordinate by mapHeight, and offX moves the second.
			for (z = 1; z <= 9; z++) {
				offX = (z - 1) % 3 - 1;
				offY = (z - 1) / 3 - 1;
				int neighbor = closest.index + IsoMap.mapHeight * offY + offX;
				// index / mapHeight is the first (x) coordinate, held in _y and nextY, and index %
				// mapHeight the second.
				int _y = closest.index / IsoMap.mapHeight;
				int _x = closest.index % IsoMap.mapHeight;
				int nextY = neighbor / IsoMap.mapHeight;
				int nextX = neighbor % IsoMap.mapHeight;
				// The second-coordinate check stops wrapping between columns: with mapHeight 10,
				// index 19 plus 1 is 20, and 9 versus 0 is rejected.
				free = (neighbor >= 0 && neighbor < IsoMap.mapHeight * IsoMap.mapWidth && Math.abs(nextX - _x) <= 1 && canStep(nextY, nextX, _y, _x) ? 1 : 0);
				if (free != 0) {
					if (findClosedNode(closedList, neighbor) != null) {
						continue;
					}
					PathNode existing = findOpenNode(openList, neighbor);
					if (existing == null) {
						int h = (Math.abs((goal % mapHeight) - ((neighbor % mapHeight))) + Math.abs((goal / mapHeight) - ((neighbor / mapHeight)))) * 10;
						PathNode insert;
						if (Math.abs(offX) == Math.abs(offY)) {
							insert = new PathNode(neighbor, closest.gCost + 14, h);
						} else {
							insert = new PathNode(neighbor, closest.gCost + 10, h);
						}
						insert.parent = closest;
						openList.addElement(insert);
					} else {
						int diff = existing.index - closest.index;
						// for diagonals
						int _cost = (diff == -IsoMap.mapHeight - 1 || diff == -IsoMap.mapHeight + 1 || diff == IsoMap.mapHeight - 1 || diff == IsoMap.mapHeight + 1) ? closest.gCost + 14 : closest.gCost + 10;
						if (existing.gCost > _cost) {
							existing.parent = closest;
							existing.gCost = _cost;
							existing.fCost = existing.gCost + existing.hCost;
						}
					}

				}
			}
		}
		if (foundPath) {
			// The goal is the last closed node, because the loop breaks right after closing it.
			PathNode current = (PathNode) closedList.elementAt(closedList.size() - 1);
			finalList.addElement(current);
			current = current.parent;
			while (current != null && current.index != start) {
				finalList.addElement(current);
				current = current.parent;
			}
		} else {
			if (!Station.getPlayer().reached) {
				GameCanvas2.connection.send(50331657, null);
			}
		}
		return finalList;

	}
	
	
		private static PathNode findOpenNode (Vector openList, int index) {
		PathNode node = null;
		int size=openList.size();
		for (int i = 0;i<size;i++) {
			node=(PathNode)openList.elementAt(i);
			if (node.index == index) {
				return node;
			}
		}
		return null;
	}

	private static PathNode findClosedNode (Vector closedList, int index) {
		PathNode node = null;
		int size=closedList.size();
		for (int i = 0;i<size;i++) {
			node=(PathNode)closedList.elementAt(i);
			if (node.index == index) {
				return node;
			}
		}
		return null;
	}

	private static PathNode lowestCostNode (Vector v) {
		PathNode w=(PathNode)v.elementAt(0);
		int size=v.size();
		for (int i = 0;i<size;i++) {
			PathNode t=(PathNode)v.elementAt(i);
			if (t.fCost < w.fCost) {
				w = t;
			}
		}
		return w;
	}
	
	
	 /**
	  * Takes map pixel coordinates (the space of tileToScreenX, before the camera is subtracted).
	  * Raised cells are drawn above their flat spot, so it tries the cell under the point and then
	  * 15 more, moving down one tileHeight each time. Each cell's raised diamond is tested as two
	  * triangles, and the first exact hit returns x << 16 | y.
	  */
	 public static int findTileAt (int screenX, int screenY) {
			for (int offY = 0; offY < 16; offY++) {
				// 计算在平面移动后瓦片底部的坐标
				int startX = screenToTileX(screenX, screenY + offY * tileHeight);
				int startY = screenToTileY(screenX, screenY + offY * tileHeight);

				int offsetZ = elevationScale * levelAt(startX, startY);
				int halfTile = tileHeight >> 1;
				int halfWidth = tileWidth >> 1;

				// 定义底部的三角形顶点
				int v1_x = originX + halfWidth * (startX - startY);
				int v1_y = halfTile * (startX + startY) - halfTile - offsetZ;
				int v2_x = v1_x - halfWidth;
				int v2_y = v1_y + halfTile;
				int v3_x = v1_x + halfWidth;
				int v3_y = v2_y;

				// 定义平面的三角形顶点
				int v4_x = v1_x;
				int v4_y = v1_y + tileHeight;

				// 计算每个三角形的误差
				candidateErrors[offY * 2] = triangleError(screenX, screenY, new int[][] { { v1_x, v1_y }, { v2_x, v2_y }, { v3_x, v3_y } });
				candidateErrors[offY * 2 + 1] = triangleError(screenX, screenY, new int[][] { { v2_x, v2_y }, { v3_x, v3_y }, { v4_x, v4_y } });

				candidateTiles[offY] = (startX << 16) | startY;

				// 检查当前点是否已经找到对应的瓦片
				if (candidateErrors[offY * 2] == 0 || candidateErrors[offY * 2 + 1] == 0) {
					return candidateTiles[offY];
				}
			}

			return bestCandidate();
		}

		/**
		 * Chooses the smallest of the 32 triangle errors, with ties kept at the earliest; halving
		 * the index gives the row, so index 7 selects candidate 3.
		 */
		private static int bestCandidate () {
			int bestCandidate = 0;
			int lowestError = 1000000;

			// 遍历所有计算过的值，找到最优解
			for (int i = 0; i < 32; i++) {
				if (candidateErrors[i] < lowestError) {
					lowestError = candidateErrors[i];
					bestCandidate = i;
				}
			}

			bestCandidate /= 2;

			return candidateTiles[bestCandidate];
		}

		// 检查三角形面积与目标点构成的三角形面积
		private static int triangleError (int point_x, int point_y, int[][] triangle) {
			int area = Math.abs((triangle[0][0] - triangle[2][0]) * (triangle[1][1] - triangle[2][1]) - (triangle[0][1] - triangle[2][1]) * (triangle[1][0] - triangle[2][0]));
			int areaAt0 = Math.abs((point_x - triangle[2][0]) * (triangle[1][1] - triangle[2][1]) - (point_y - triangle[2][1]) * (triangle[1][0] - triangle[2][0]));
			int areaAt1 = Math.abs((triangle[0][0] - triangle[2][0]) * (point_y - triangle[2][1]) - (triangle[0][1] - triangle[2][1]) * (point_x - triangle[2][0]));
			int areaAt2 = Math.abs((triangle[0][0] - point_x) * (triangle[1][1] - point_y) - (triangle[0][1] - point_y) * (triangle[1][0] - point_x));

			return areaAt1 + areaAt0 + areaAt2 - area;
		}

    
    /**
     * When path finding is enabled, marks each path node with a 3x3 red square at its cell point,
     * lifted by the cell's elevation.
     */
    private static void drawPathMarkers (Graphics g, Vector v) {
    	if (!GameCanvas2.pathFinding) {
			return;
		}
		int len = v.size();
		int x = 0;
		int y = 0;
		PathNode node = null;
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				node = (PathNode) v.elementAt(i);
				y = node.index % IsoMap.mapHeight;
				x = node.index / IsoMap.mapHeight;
				g.setColor(0xFF0000);
				g.fillRect(tileToScreenX(x, y) - cameraX - 2, tileToScreenY(x, y) - cameraY - levelAt(x, y) * elevationScale - 1, 3, 3);
			}
		}
	}
	/**
	 * A null tag or "MAP2" selects the legacy format; any other tag clears it. Returns the new
	 * value, which loadMap uses to decide whether to skip a byte.
	 */
	public static boolean setLegacyFormat(String formatTag) {
		if (formatTag == null) {
			
			legacyFormat = true;
		} else if (formatTag.equals("MAP2")) {
			legacyFormat = true;
		} else { 
			legacyFormat = false;
		}
		return legacyFormat;
	}

	public static byte moveDirection;
}
