/*
 * Keeps a three-by-three window of world blocks around the player in the shared IsoMap tile,
 * height and link arrays, and scrolls that window when the player nears one of its edges. init
 * sizes the arrays and fills cellIds from the player's world position. After that, updatePosition
 * calls checkEdges, which picks a direction; queueMove then shifts the block ids, moves tile data
 * in place, and refills the newly exposed blocks from a small cache of evicted blocks or by asking
 * the server for them. Each server reply arrives in loadBlock, which copies the block in and
 * counts down the first pending move. Flags such as mapPending, clientPending, stepReady and
 * allLoaded carry progress between these calls, so checkEdges can drop unused tile images once
 * loading has finished.
 */
package unnamed;

import java.util.Vector;

public final class GridMap {
    /** 单元格宽度（格子数） */
    public static int cellWidth;
    /** 单元格高度（格子数） */
    public static int cellHeight;
    /**
     * One {line, direction} pair per move direction 0..8, passed to shiftSide for odd directions
     * and to shiftCorner for even ones. For example, direction 1 (top) gives {3,1}, which moves
     * row {0,1,2} down into the middle and the middle row into {6,7,8}.
     */
    public byte[][] moveOffsets;
    /**
     * Indexed by the line value of a corner move; the five blocks forming the L-shaped band that a
     * corner shift leaves empty. For corner 0 these are {2,1,0,3,6}.
     */
    public byte[][] vacatedBlocks;
    /**
     * Block offset {rowDelta, colDelta} of each window slot from the centre. Slot 4 is the centre
     * itself and has no entry, and recomputeCells skips it.
     */
    public byte[][] neighborOffsets;
    /**
     * Read two ways. In queueMove it is indexed by move direction and lists the blocks to refill
     * after that move; direction 0 gives {0,1,3,2,6}, the same set as vacatedBlocks[0]. In
     * recomputeCells it is indexed by cellType and lists the slots that fall outside the world and
     * get id -1.
     */
    public byte[][] adjacentCells;
    /**
     * Tile distance from the window border that triggers a shift; init replaces it with half a
     * block.
     */
    public short edgeMargin = 30;
    /**
     * Rows in the window (3 * cellWidth). checkEdges compares the player's row against it.
     */
    public short mapWidth;
    public short mapHeight;
    /**
     * Scratch world id used by the loops in queueMove.
     */
    public short currentCell;
    /**
     * Snapshot of cellIds taken before a shift. Shift methods use it to tell which overwritten
     * blocks held a world block (id >= 0) and so need caching.
     */
    public short[] prevCellIds;
    public byte[][] rowLines = new byte[][]{{0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 1, 2}, {3, 4, 5}, {6, 7, 8}};
    /**
     * Four source blocks per entry. A corner move reads sources from one entry and targets from
     * the entry its direction points to.
     */
    public byte[][] quadLines = new byte[][]{{0, 3, 4, 1}, {4, 7, 8, 5}, {2, 1, 4, 5}, {4, 3, 6, 7}};
    public short[][] pixelOffsets;
    /**
     * Each element is a byte[2] of {direction, blocks still awaited from the server}. While any
     * element remains, checkEdges starts no new shift.
     */
    public Vector pendingMoves;
    /**
     * When true, the next loadBlock calls initMap, which clears the flag.
     */
    public boolean needInit;
    /**
     * World block id for each window slot, with slot 4 as the centre and -1 for slots beyond the
     * world border.
     */
    public short[] cellIds;
    public boolean ready = true;
    /**
     * At most nine CachedCell entries. Index 0 is evicted first, and moveToEnd moves a reused
     * entry to the end.
     */
    public Vector cachedEntries;
    /**
     * Distinct positive tile ids already in the window after the last shift, used to skip
     * preloading. A null value counts as empty in isNewId.
     */
    public short[] visitedIds = null;
    /**
     * Set when queueMove asked the server for a block; cleared by checkEdges once stepReady is
     * set.
     */
    public boolean mapPending;
    /**
     * Set when queueMove restored a block from the cache; cleared by checkEdges once allLoaded is
     * set.
     */
    public boolean clientPending;
    /**
     * True during the first load, while remaining counts the blocks recomputeCells asked for;
     * loadBlock clears it when the count reaches zero.
     */
    public boolean counting = true;
    public boolean stepReady;
    public boolean allLoaded;
    /**
     * Blocks still expected during the first load; recomputeCells adds to it and loadBlock
     * subtracts.
     */
    public int remaining;
    /**
     * Cached blocks of the current move not yet copied back; reaching zero sets allLoaded.
     */
    public int loadingCount;

    /**
     * Returns a new Vector with the entry at index moved last, or the same Vector when it is
     * already last. For example, [A,B,C] with index 0 gives [B,C,A]. The caller must assign the
     * result back to cachedEntries.
     */
    private Vector moveToEnd(int index) {
        int size = this.cachedEntries.size();
        if (index == size - 1) {
            return this.cachedEntries;
        } else {
            Vector reordered = new Vector();
            CachedCell moved = null;

            for (int i = 0; i < size; ++i) {
                if (i == index) {
                    moved = (CachedCell) this.cachedEntries.elementAt(i);
                } else {
                    reordered.addElement(this.cachedEntries.elementAt(i));
                }
            }
            reordered.addElement(moved);
            return reordered;
        }
    }

    /**
     * Linear search by world id. When no entry matches, it returns the last index, which moveToEnd
     * then leaves in place.
     */
    private int indexOfId(int id) {
        int size = this.cachedEntries.size();

        for (int i = 0; i < size; ++i) {
            CachedCell entry = (CachedCell) this.cachedEntries.elementAt(i);
            if (entry.id == id) {
                return i;
            }
        }

        return this.cachedEntries.size() - 1;
    }


    public GridMap() {
        // Built in a local variable first and then assigned to adjacentCells below.
        byte[][] adjacent = new byte[][]{{0, 1, 3, 2, 6}, {1, 0, 2}, {2, 1, 5, 0, 8}, {3, 0, 6}, new byte[0], {5, 2, 8}, {6, 3, 7, 0, 8}, {7, 6, 8}, {8, 5, 7, 2, 6}};
        this.moveOffsets = new byte[][]{{0, 1}, {3, 1}, {2, 1}, {0, 1}, {0, 0}, {2, -1}, {3, -1}, {5, -1}, {1, -1}};
        this.vacatedBlocks = new byte[][]{{2, 1, 0, 3, 6}, {6, 7, 8, 5, 2}, {8, 5, 2, 1, 0}, {0, 3, 6, 7, 8}};
        this.neighborOffsets = new byte[][]{{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, new byte[0], {0, 1}, {1, -1}, {1, 0}, {1, 1}};
        this.adjacentCells = adjacent;
        this.cellIds = new short[9];
        this.prevCellIds = new short[9];
        this.pendingMoves = new Vector();
        this.cachedEntries = new Vector();
    }

    /**
     * Must run before any other call: it reads the block size from the world map, then allocates
     * the window arrays and places the player. For example, blocks of 60 give edgeMargin 30 and a
     * 180-by-180 window.
     */
    public final void init() {
        // 加载地图时，记录地图块大小
        cellWidth = IsoMap.worldMap.blockWidth;
        cellHeight = IsoMap.worldMap.blockHeight;
        // Clears queued moves and cached blocks so that nothing from a previous map is reused.
        pendingMoves.removeAllElements();
        cachedEntries.removeAllElements();
        edgeMargin = (short) (cellWidth >> 1);
        mapWidth = (short) (3 * cellWidth);
        mapHeight = (short) (3 * cellHeight);
        // setupGrid allocates arrays sized from mapWidth and mapHeight, so it must come after
        // those two assignments.
        setupGrid();
        // locateRole sets mapRow and mapCol, which placeRole reads.
        locateRole();
        placeRole();
        // Needs cellWidth and cellHeight, which are set above.
        buildPixelOffsets();
    }

    /**
     * Called repeatedly; each call hands the player's current window tile to checkEdges.
     */
    public final void updatePosition() {
        short row = Station.getPlayer().tileRow;
        short col = Station.getPlayer().tileCol;
        checkEdges(row, col);
    }

    /**
     * Shifts a whole row or column of blocks one step. rowLines[line+2*direction] is the far line,
     * rowLines[line+direction] the middle one and rowLines[line] the near one. For example, line 3
     * with direction 1 copies middle to bottom, then top to middle, then blanks the top. The far
     * line is overwritten first, so its blocks that held a world cell (prevCellIds >= 0) are
     * cached before any copy.
     */
    private void shiftSide(byte line, byte direction) {
        int i;
        // 先把将被覆盖的格子存入缓存
        for (i = 0; i < 3; ++i) {
            // rowLines[line+2*direction] is the far line, which the first copy pass overwrites.
            if (this.prevCellIds[this.rowLines[line + direction + direction][i]] >= 0) {
                boolean notCached = true;

                for (int j = 0; j < this.cachedEntries.size(); ++j) {
                    CachedCell cached = (CachedCell) this.cachedEntries.elementAt(j);
                    if (cached.id == this.prevCellIds[this.rowLines[line + direction + direction][i]]) {
                        notCached = false;
                        break;
                    }
                }
                // 若尚未缓存则存入，存储区满时先移除最早的
                if (notCached) {
                    if (this.cachedEntries.size() >= 9) {
                        this.cachedEntries.removeElementAt(0);
                    }

                    CachedCell entry = this.createEntry(this.prevCellIds[this.rowLines[line + direction + direction][i]], this.rowLines[line + direction + direction][i]);
                    this.cachedEntries.addElement(entry);
                }
            }
        }
        // 将src格子内容填充到dest格子
        for (i = 0; i < 3; ++i) {
            // 计算dest的坐标
            int dstRow = (this.rowLines[line + direction + direction][i] / 3) * cellWidth;
            int dstCol = (this.rowLines[line + direction + direction][i] % 3) * cellHeight;
            // 计算src的坐标
            byte src = this.rowLines[line + direction][i];
            int srcRow = (src / 3) * cellWidth;
            int srcCol = (src % 3) * cellHeight;
            int from = srcRow;
            // Copies cellWidth rows of cellHeight entries from the middle block to the far block,
            // for tiles and heights alike.
            for (int to = dstRow; from < srcRow + cellWidth; ++to) {
                System.arraycopy(IsoMap.tiles[from], srcCol, IsoMap.tiles[to], dstCol, cellHeight);
                System.arraycopy(IsoMap.heights[from], srcCol, IsoMap.heights[to], dstCol, cellHeight);
                ++from;
            }
            // 如果dest格子有数据，删除dest格子的跳转点
            if (this.prevCellIds[this.rowLines[line + direction + direction][i]] >= 0) {
                // The destination's own links must be dropped before the source's links are moved
                // in; the other order would delete the moved links as well.
                removeLinks(this.rowLines[line + direction + direction][i]);
            }
            // 维护dest格子和src格子中的跳转点信息
            updateLineLinks(this.rowLines[line + direction][i], this.rowLines[line + direction + direction][i]);
        }
        // 继续填充dest格子
        for (i = 0; i < 3; ++i) {
            byte dst = this.rowLines[line + direction][i];
            int dstRow = (dst / 3) * cellWidth;
            int dstCol = (dst % 3) * cellHeight;
            byte src = this.rowLines[line][i];
            int srcRow = (src / 3) * cellWidth;
            int srcEnd = srcRow + cellWidth;
            int srcCol = (src % 3) * cellHeight;
            int from = srcRow;
            int to = dstRow;
            while (from < srcEnd) {
                System.arraycopy(IsoMap.tiles[from], srcCol, IsoMap.tiles[to], dstCol, cellHeight);
                System.arraycopy(IsoMap.heights[from], srcCol, IsoMap.heights[to], dstCol, cellHeight);
                ++from;
                ++to;
            }
            // 维护dest格子和src格子中的跳转点信息
            updateLineLinks(this.rowLines[line][i], this.rowLines[line + direction][i]);
        }
        // 清空原格子内容并填充
        for (i = 0; i < 3; ++i) {
            byte cell = this.rowLines[line][i];
            int startRow = (cell / 3) * cellWidth;
            int endRow = startRow + cellWidth;
            int startCol = (cell % 3) * cellHeight;
            int endCol = startCol + cellHeight;

            for (int r = startRow; r < endRow; ++r) {
                for (int c = startCol; c < endCol; ++c) {
                    // Blank block: tile 0 with height 32, the same height clearTiles writes.
                    IsoMap.tiles[r][c] = 0;
                    IsoMap.heights[r][c] = (byte) 32;
                }
            }
        }

        System.out.println("进行了3平移");
    }

    /**
     * Corner variant. quadLines[line] lists four source blocks and quadLines[line+direction] the
     * matching targets, offset by 4 (0 to 4, 3 to 7) or by 2 (2 to 4, 1 to 3). Afterwards
     * vacatedBlocks[line], the five blocks along the vacated corner, are blanked and lose their link
     * records.
     */
    private void shiftCorner(byte line, byte direction) {
        int slot;
        // 先把将被覆盖的格子存入缓存
        for (slot = 0; slot < 4; ++slot) {
            // Caches every target block that held a world block before any copy overwrites it.
            if (this.prevCellIds[this.quadLines[line + direction][slot]] >= 0) {
                boolean notCached = true;

                for (int j = 0; j < this.cachedEntries.size(); ++j) {
                    CachedCell cached = (CachedCell) this.cachedEntries.elementAt(j);
                    if (cached.id == this.prevCellIds[this.quadLines[line + direction][slot]]) {
                        notCached = false;
                        break;
                    }
                }
                // 若尚未缓存则存入，存储区满时先移除最早的
                if (notCached) {
                    if (this.cachedEntries.size() >= 9) {
                        this.cachedEntries.removeElementAt(0);
                    }

                    CachedCell entry = this.createEntry(this.prevCellIds[this.quadLines[line + direction][slot]], this.quadLines[line + direction][slot]);
                    this.cachedEntries.addElement(entry);
                }
            }
        }
        // 将src格子内容填充到dest格子
        // Toward the top corners (direction 1) the centre block is a target of an earlier entry
        // and a source of a later one, so the entries are taken from the last: it moves on first.
        for (int k = 0; k < 4; ++k) {
            slot = direction > 0 ? 3 - k : k;
            // 计算dest的坐标
            int dstRow = (this.quadLines[line + direction][slot] / 3) * cellWidth;
            int dstCol = (this.quadLines[line + direction][slot] % 3) * cellHeight;
            // 计算src的坐标
            byte src = this.quadLines[line][slot];
            int srcRow = (src / 3) * cellWidth;
            int srcCol = (src % 3) * cellHeight;
            int from = srcRow;
            for (int to = dstRow; from < srcRow + cellWidth; ++to) {
                System.arraycopy(IsoMap.tiles[from], srcCol, IsoMap.tiles[to], dstCol, cellHeight);
                System.arraycopy(IsoMap.heights[from], srcCol, IsoMap.heights[to], dstCol, cellHeight);
                ++from;
            }
            // 如果dest格子有数据，删除dest格子的跳转点
            if (this.prevCellIds[this.quadLines[line + direction][slot]] >= 0) {
                removeLinks(this.quadLines[line + direction][slot]);
            }
            // 维护dest格子和src格子中的跳转点信息
            int dataLength = IsoMap.objectData == null ? 0 : IsoMap.objectData.length;
            for (int i = 0; i < dataLength; i += 6) {
                if (((IsoMap.objectData[i] & 0xff) / cellWidth * 3) + ((IsoMap.objectData[i + 1] & 0xff) / cellHeight) == this.quadLines[line][slot]) {
                    if (Math.abs(this.quadLines[line + direction][slot] - this.quadLines[line][slot]) == 4) {
                        IsoMap.objectData[i] += cellWidth * ((this.quadLines[line + direction][slot] - this.quadLines[line][slot]) / 4);
                        IsoMap.objectData[i + 1] += cellHeight * ((this.quadLines[line + direction][slot] - this.quadLines[line][slot]) / 4);
                    } else if (Math.abs(this.quadLines[line + direction][slot] - this.quadLines[line][slot]) == 2) {
                        IsoMap.objectData[i] += cellWidth * ((this.quadLines[line + direction][slot] - this.quadLines[line][slot]) / 2);
                        IsoMap.objectData[i + 1] -= cellHeight * ((this.quadLines[line + direction][slot] - this.quadLines[line][slot]) / 2);
                    }
                }
            }
        }
        // 清空原格子内容并填充
        for (slot = 0; slot < 5; ++slot) {
            byte cell = this.vacatedBlocks[line][slot];
            // Besides moved sources, this also drops the links of vacated blocks that were neither
            // moved nor overwritten, such as blocks 2 and 6 for corner 0.
            removeLinks(cell);
            int startRow = (cell / 3) * cellWidth;
            int endRow = startRow + cellWidth;
            int startCol = (cell % 3) * cellHeight;
            int endCol = startCol + cellHeight;

            for (int r = startRow; r < endRow; ++r) {
                for (int c = startCol; c < endCol; ++c) {
                    IsoMap.tiles[r][c] = 0;
                    IsoMap.heights[r][c] = (byte) 32;
                }
            }
        }
        System.out.println("进行了5平移");
    }


    /**
     * Snapshot of one window block for the cache: cellWidth by cellHeight tiles and heights copied
     * to local position 0,0, plus its link records converted to block-local coordinates.
     */
    private CachedCell createEntry(int cellId, int cellIndex) {
        CachedCell entry = new CachedCell();
        
        int gridRow = (cellIndex / 3) * cellWidth;
        int rowEnd = gridRow + cellWidth;
        int gridCol = (cellIndex % 3) * cellHeight;
        int srcRow = gridRow;
        int dstRow = 0;
        while (srcRow < rowEnd) {
            System.arraycopy(IsoMap.tiles[srcRow], gridCol, entry.tiles[dstRow], 0, cellHeight);
            System.arraycopy(IsoMap.heights[srcRow], gridCol, entry.heights[dstRow], 0, cellHeight);
            srcRow++;
            dstRow++;
        }
        
        if (IsoMap.objectData != null) {
            int matchStart = 0;
            int matchCount = 0;
            // A record belongs to a block by its position. Collection starts at the first matching
            // record and stops at the first non-matching one after it, so only one contiguous run
            // is copied.
            for (int i = 0; i < IsoMap.objectData.length; i += 6) {
                int cell = ((IsoMap.objectData[i] & 0xff) / cellWidth * 3) 
                         + ((IsoMap.objectData[i + 1] & 0xff) / cellHeight);
                
                if (cell == cellIndex) {
                    if (matchCount == 0) {
                        matchStart = i;
                    }
                    matchCount++;
                } else if (matchCount > 0) {
                    break;
                }
            }
            
            // Zero matches give an empty array; when IsoMap.objectData is null, entry.objectData
            // stays null.
            entry.objectData = new byte[matchCount * 6];
            System.arraycopy(IsoMap.objectData, matchStart, entry.objectData, 0, matchCount * 6);
            
            // 转换为局部坐标
            for (int i = 0; i < entry.objectData.length; i += 6) {
                // For example, with blocks of 60 a record at (75,130) lies in block 1*3+2 = 5 and
                // becomes (15,10).
                entry.objectData[i] = (byte) ((entry.objectData[i] & 0xff) % cellWidth);
                entry.objectData[i + 1] = (byte) ((entry.objectData[i + 1] & 0xff) % cellHeight);
            }
        }
        
        entry.id = cellId;
        return entry;
    }



    //传入dest
    private static void updateLineLinks(int oldpos, int newpos) {
        int dataLength = IsoMap.objectData == null ? 0 : IsoMap.objectData.length;
        for (int i = 0; i < dataLength; i += 6) {
            if ((((IsoMap.objectData[i] & 0xff) / cellWidth) * 3) + (((IsoMap.objectData[i + 1] & 0xff) / cellHeight)) == oldpos) {
                if (Math.abs(newpos - oldpos) == 1) {
                    IsoMap.objectData[i + 1] = (byte) ((IsoMap.objectData[i + 1] & 0xff) + (cellHeight * (newpos - oldpos)));
                } else if (Math.abs(newpos - oldpos) == 3) {
                    IsoMap.objectData[i] = (byte) ((IsoMap.objectData[i] & 0xff) + (cellWidth * ((newpos - oldpos) / 3)));
                }
            }
        }
    }

    /**
     * Finds the first matching record and the number of matching records, then rebuilds the array
     * without matchCount records starting at that first match. Removing every record sets
     * objectData to null, and no match leaves the array unchanged.
     */
    private static void removeLinks(byte cellIndex) {
        if (IsoMap.objectData != null) {
            int matchCount = 0;
            int matchStart = 0;
            
            for (int i = 0; i < IsoMap.objectData.length; i += 6) {
                int cell = ((IsoMap.objectData[i] & 0xff) / cellWidth * 3) 
                         + ((IsoMap.objectData[i + 1] & 0xff) / cellHeight);
                
                if (cell == cellIndex) {
                    if (matchCount == 0) {
                        matchStart = i;
                    }
                    matchCount++;
                }
            }
            
            if (matchStart + matchCount * 6 == IsoMap.objectData.length) {
                if (matchStart == 0) {
                    IsoMap.objectData = null;
                } else {
                    byte[] newObjectData = new byte[IsoMap.objectData.length - matchCount * 6];
                    System.arraycopy(IsoMap.objectData, 0, newObjectData, 0, matchStart);
                    IsoMap.objectData = newObjectData;
                }
            } else if (matchStart + matchCount * 6 < IsoMap.objectData.length) {
                if (matchCount > 0) {
                    byte[] newObjectData = new byte[IsoMap.objectData.length - matchCount * 6];
                    System.arraycopy(IsoMap.objectData, 0, newObjectData, 0, matchStart);
                    System.arraycopy(IsoMap.objectData, matchStart + matchCount * 6, 
                                   newObjectData, matchStart, 
                                   IsoMap.objectData.length - (matchStart + matchCount * 6));
                    IsoMap.objectData = newObjectData;
                }
            }
        }
    }

    //传入dest
    private static void addLinks(byte gridIndex, byte[] newLinks) {
        if (newLinks != null) {
            if (IsoMap.objectData == null) {
                IsoMap.objectData = new byte[newLinks.length];
                
                int i = 0;
                for (int len = newLinks.length; i < len; i += 6) {
                    IsoMap.objectData[i] = (byte) (newLinks[i] + ((gridIndex / 3) * cellWidth));
                    IsoMap.objectData[i + 1] = (byte) (newLinks[i + 1] + ((gridIndex % 3) * cellHeight));
                    IsoMap.objectData[i + 2] = newLinks[i + 2];
                    IsoMap.objectData[i + 3] = newLinks[i + 3];
                    IsoMap.objectData[i + 4] = newLinks[i + 4];
                    IsoMap.objectData[i + 5] = newLinks[i + 5];
                }
            } else {
                int originalLen = IsoMap.objectData.length;
                int newLen = newLinks.length;
                byte[] merged = new byte[originalLen + newLen];
                
                System.arraycopy(IsoMap.objectData, 0, merged, 0, originalLen);
                
                for (int i = 0; i < newLen; i += 6) {
                    merged[originalLen + i] = (byte) (newLinks[i] + ((gridIndex / 3) * cellWidth));
                    merged[originalLen + i + 1] = (byte) (newLinks[i + 1] + ((gridIndex % 3) * cellHeight));
                    merged[originalLen + i + 2] = newLinks[i + 2];
                    merged[originalLen + i + 3] = newLinks[i + 3];
                    merged[originalLen + i + 4] = newLinks[i + 4];
                    merged[originalLen + i + 5] = newLinks[i + 5];
                }
                
                IsoMap.objectData = merged;
            }
        }
    }

    /**
     * Handles one block reply from the server. cellData[0] holds three bytes per tile, and
     * cellData[1] holds block-local link records or null. A reply for a block that is no longer in
     * the window is ignored.
     */
    public final void loadBlock(short cellId, byte[][] cellData) {
        byte cellIndex = this.indexOfCell(cellId);
        if (cellIndex < 0) {
            return;
        }
        short[][] tileData = readShorts(cellData[0], cellWidth, cellHeight);
        // Same buffer as the line above, read at byte offset 2 for the height.
        byte[][] heightData = readBytes(cellData[0], cellWidth, cellHeight);

        for (int row = 0; row < cellWidth; row++) {
            int globalRow = (cellIndex / 3) * cellWidth + row;
            int globalCol = (cellIndex % 3) * cellHeight;
            // Copies the block's cellHeight columns per row, starting at the block's column in the
            // map.
            System.arraycopy(tileData[row], 0, IsoMap.tiles[globalRow], globalCol, cellHeight);
            System.arraycopy(heightData[row], 0, IsoMap.heights[globalRow], globalCol, cellHeight);
        }

        addLinks(cellIndex, cellData[1]);
        // Preloading needs the pack data, so it is read here if absent.
        if (UiSkin.packData == null) {
            UiSkin.readPak("png");
        }
        // During a scroll, only tile ids not already in the window (visitedIds) are preloaded,
        // plus the tile id in bytes 4 and 5 of each link record.
        if (pendingMoves.size() > 0) {
            int x;
            int y;
            short tileId;
            for (x = 0; x < IsoMap.worldMap.blockWidth; ++x) {
                for (y = 0; y < IsoMap.worldMap.blockHeight; ++y) {
                    tileId = (short) IsoMap.getTileIdIn(x, y, tileData);
                    if (isNewId(tileId, this.visitedIds)) {
                        IsoMap.preloadTiles(tileId);
                    }
                }
            }

            if (cellData[1] != null) {
                int length = cellData[1].length;

                for (int i = 0; i < length; i += 6) {
                    tileId = (short) (((cellData[1][i + 4] & 255) << 8) | (cellData[1][i + 5] & 255));
                    IsoMap.preloadTiles(tileId);
                }
            }
        } else {
            // remaining is decremented only further down, so remaining - 1 == 0 marks the last
            // block of the first load. That block preloads the whole window and then releases the
            // pack data.
            if (this.remaining - 1 == 0) {
                this.preloadAllTiles();
                UiSkin.releaseData();
            } else {
                int x;
                int y;
                for (x = 0; x < IsoMap.worldMap.blockWidth; ++x) {
                    for (y = 0; y < IsoMap.worldMap.blockHeight; ++y) {
                        short tileId = (short) IsoMap.getTileIdIn(x, y, tileData);
                        if (isNewId(tileId, this.visitedIds)) {
                            IsoMap.preloadTiles(tileId);
                        }
                    }
                }

                if (cellData[1] != null) {
                    int length = cellData[1].length;

                    for (int i = 0; i < length; i += 6) {
                        short linkTileId = (short) (((cellData[1][i + 4] & 255) << 8) | (cellData[1][i + 5] & 255));
                        IsoMap.preloadTiles(linkTileId);
                    }
                }
            }
        }

        if (this.needInit) {
            this.initMap();
        }

        if (this.counting) {
            --this.remaining;
            if (this.remaining <= 0) {
                this.counting = false;
            }
        }

        // Replies are not matched to a particular move: each one counts down the oldest pending
        // move. For example, a move that requested 2 blocks is removed on its second reply, and
        // stepReady then lets checkEdges release images.
        if (this.pendingMoves.size() > 0) {
            byte[] move = (byte[]) this.pendingMoves.elementAt(0);
            --move[1];
            if (move[1] <= 0) {
                this.pendingMoves.removeElementAt(0);
                this.stepReady = true;
            }
        }

    }

   
    /**
     * Resets every loadedFlags slot to -1, then preloads each window tile and each link record's
     * tile id. checkEdges reads loadedFlags right after this call to decide which images to keep.
     */
    private void preloadAllTiles() {
        for (int i = 0; i < IsoMap.loadedFlags.length; i++) {
            IsoMap.loadedFlags[i] = -1;
        }
        
        for (int tx = 0; tx < mapWidth; tx++) {
            for (int ty = 0; ty < mapHeight; ty++) {
                int tileId = IsoMap.getTileId(tx, ty);
                IsoMap.preloadTiles((short) tileId);
            }
        }
        // 每条跳转点6字节，末两字节为要预加载的图块ID
        int objectIndex = 0;
        while (IsoMap.objectData != null && objectIndex < IsoMap.objectData.length) {
            int tileId = ((IsoMap.objectData[objectIndex + 4] & 0xFF) << 8) | (IsoMap.objectData[objectIndex + 5] & 0xFF);
            IsoMap.preloadTiles((short) tileId);
            objectIndex += 6;
        }
    }


    private void checkEdges(short row, short col) {
        boolean bottom = false;
        boolean top = false;
        boolean left = false;
        boolean right = false;
        int i;
        // Release paths: with both channels pending it waits for allLoaded and stepReady; with
        // only the cache channel it waits for allLoaded; with only the server channel it waits for
        // stepReady. Each path drops the tile images not in keepIds and resets its flags.
        if (!this.clientPending || !this.mapPending) {
            if (this.clientPending) {
                if (this.allLoaded) {
                    System.out.println("客户端缓冲通道！！！！！！！！！！！");
                    this.preloadAllTiles();
                    short[] keepIds = IsoMap.removeEmptySlots(IsoMap.loadedFlags);

                    for (i = 0; i < IsoMap.tileImages.length; ++i) {
                        if (IsoMap.tileImages[i] != null && !IsoMap.containsShort(keepIds, i)) {
                            IsoMap.tileImages[i] = null;
                        }
                    }

                    UiSkin.releaseData();
                    this.loadingCount = 0;
                    this.allLoaded = false;
                    this.clientPending = false;
                    this.visitedIds = null;
                }
            } else if (this.mapPending && this.stepReady) {
                System.out.println("服务器发送地图通道！！！！！！！！！！！");
                this.preloadAllTiles();
                short[] keepIds = IsoMap.removeEmptySlots(IsoMap.loadedFlags);

                for (i = 0; i < IsoMap.tileImages.length; ++i) {
                    if (IsoMap.tileImages[i] != null && !IsoMap.containsShort(keepIds, i)) {
                        IsoMap.tileImages[i] = null;
                    }
                }

                UiSkin.releaseData();
                this.stepReady = false;
                this.mapPending = false;
                this.visitedIds = null;
            }
        } else if (this.allLoaded && this.stepReady) {
            System.out.println("两条通道！！！！！！！！！！！");
            this.preloadAllTiles();
            short[] keepIds = IsoMap.removeEmptySlots(IsoMap.loadedFlags);

            for (i = 0; i < IsoMap.tileImages.length; ++i) {
                if (IsoMap.tileImages[i] != null && !IsoMap.containsShort(keepIds, i)) {
                    IsoMap.tileImages[i] = null;
                }
            }

            UiSkin.releaseData();
            this.loadingCount = 0;
            this.allLoaded = false;
            this.stepReady = false;
            this.clientPending = false;
            this.mapPending = false;
            this.visitedIds = null;
        }

        byte edges = 0;

        // No new shift starts while server blocks for an earlier move are still outstanding.
        if (this.pendingMoves.size() > 0) {
            return;
        }

        // With blocks of 60 the margin is 30, so row 20 counts as top and row 151 as bottom,
        // because 151 > 180 - 30.
        if (row < this.edgeMargin) {
            top = true;
            ++edges;
        }

        if (col < this.edgeMargin) {
            left = true;
            ++edges;
        }

        if ((row > this.mapWidth - this.edgeMargin)) {
            bottom = true;
            ++edges;
            System.out.println("向下更新了！！");
        }

        if (col > this.mapHeight - this.edgeMargin) {
            right = true;
            ++edges;
        }

        if (edges > 0) {
            byte[] move = new byte[2];
            // Direction numbers match the block index of the side or corner approached: top 1,
            // left 3, right 5, bottom 7, and corners 0, 2, 6 and 8. move[1] holds the number of
            // exposed blocks, but queueMove overwrites it.
            if (edges == 1) {
                if (top) {
                    move[0] = 1;
                } else if (bottom) {
                    move[0] = 7;
                } else if (right) {
                    move[0] = 5;
                } else if (left) {
                    move[0] = 3;
                }

                move[1] = 3;
            } else if (edges == 2) {
                if (right && top) {
                    move[0] = 2;
                } else if (right && bottom) {
                    move[0] = 8;
                } else if (left && top) {
                    move[0] = 0;
                } else if (left && bottom) {
                    move[0] = 6;
                }

                move[1] = 5;
            }

            this.queueMove(move);
        }

    }

    /**
     * Order matters: shiftCells takes the prevCellIds snapshot and new ids, and applyMove then
     * relies on that snapshot to cache overwritten blocks. Afterwards each exposed slot inside the
     * world is restored from the cache or requested from the server.
     */
    private void queueMove(byte[] move) {
        this.shiftCells(move);
        this.applyMove(move);
        byte missingCount = 0;

        int i;
        int cell;
        CachedCell entry;
        // Counts cached blocks before any are restored, so that allLoaded is set only after the
        // last one is copied. For example, 1 cached and 2 missing gives loadingCount 1, which
        // drops to 0 and sets allLoaded, while move[1] becomes 2.
        for (i = 0; i < this.adjacentCells[move[0]].length; ++i) {
            this.currentCell = this.cellIds[this.adjacentCells[move[0]][i]];
            if (this.currentCell >= 0) {
                entry = this.findEntry(this.currentCell);
                if (entry != null) {
                    ++this.loadingCount;
                }
            }
        }


        for (i = 0; i < this.adjacentCells[move[0]].length; ++i) {
            this.currentCell = this.cellIds[this.adjacentCells[move[0]][i]];
            if (this.currentCell >= 0) {
                entry = this.findEntry(this.currentCell);
                if (entry == null) {
                    this.mapPending = true;
                    // One request per missing block; loadBlock handles each reply.
                    GameCanvas2.connection.send(33554448, null);

                    ++missingCount;
                } else {
                    this.clientPending = true;
                    if (UiSkin.packData == null) {
                        UiSkin.readPak("png");
                    }

                    cell = this.adjacentCells[move[0]][i];

                    int x;
                    for (x = 0; x < cellWidth; ++x) {
                        System.arraycopy(entry.tiles[x], 0, IsoMap.tiles[(cell / 3 * cellWidth) + x], (cell % 3) * cellHeight, cellHeight);
                        System.arraycopy(entry.heights[x], 0, IsoMap.heights[(cell / 3 * cellWidth) + x], (cell % 3) * cellHeight, cellHeight);
                    }

                    addLinks((byte) cell, entry.objectData);
                    // Marks the entry as most recently used so that it is evicted last.
                    this.cachedEntries = this.moveToEnd(this.indexOfId(this.currentCell));

                    int y;
                    for (x = 0; x < IsoMap.worldMap.blockWidth; ++x) {
                        for (y = 0; y < IsoMap.worldMap.blockHeight; ++y) {
                            short tileId = (short) IsoMap.getTileIdIn(x, y, entry.tiles);
                            if (isNewId(tileId, this.visitedIds)) {
                                IsoMap.preloadTiles(tileId);
                            }
                        }
                    }

                    if (entry.objectData != null) {
                        x = entry.objectData.length;

                        for (y = 0; y < x; y += 6) {
                            short linkTileId = (short) (((entry.objectData[y + 4] & 255) << 8) | (entry.objectData[y + 5] & 255));
                            IsoMap.preloadTiles(linkTileId);
                        }
                    }

                    --this.loadingCount;
                    if (this.loadingCount <= 0) {
                        this.allLoaded = true;
                    }
                }
            }
        }

        // A move is queued only when it is waiting on server blocks.
        move[1] = missingCount;
        if (move[1] > 0) {
            this.pendingMoves.addElement(move);
        }

    }

    /**
     * Linear search by world id; returns null when the block is not cached.
     */
    private CachedCell findEntry(short id) {
        for (int i = 0; i < this.cachedEntries.size(); ++i) {
            CachedCell entry = (CachedCell) this.cachedEntries.elementAt(i);
            if (entry.id == id) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Runs after the shift but before the exposed blocks are refilled, so it records ids already
     * in the window; later preloads skip them. The array grows by one element for each new id.
     */
    private void collectVisited() {
        for (int x = 0; x < this.mapWidth; ++x) {
            for (int y = 0; y < this.mapHeight; ++y) {
                short tileId = (short) IsoMap.getTileId(x, y);
                if (tileId > 0) {
                    if (this.visitedIds == null) {
                        this.visitedIds = new short[1];
                        this.visitedIds[0] = tileId;
                    } else if (isNewId(tileId, this.visitedIds)) {
                        short[] grown = new short[this.visitedIds.length + 1];
                        System.arraycopy(this.visitedIds, 0, grown, 0, this.visitedIds.length);
                        grown[this.visitedIds.length] = tileId;
                        this.visitedIds = grown;
                    }
                }
            }
        }

    }

    /**
     * A null array counts as empty, so every id is new.
     */
    private static boolean isNewId(short id, short[] ids) {
        if (ids == null) {
            return true;
        } else {
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == id) {
                    return false;
                }
            }

            return true;
        }
    }


    /**
     * Odd directions are sides and use shiftSide; even ones are corners and use shiftCorner.
     * checkEdges never produces 4.
     */
    private void applyMove(byte[] move) {
        if (move[0] % 2 != 0) {
            shiftSide(this.moveOffsets[move[0]][0], this.moveOffsets[move[0]][1]);
        } else {
            shiftCorner(this.moveOffsets[move[0]][0], this.moveOffsets[move[0]][1]);
        }

        this.collectVisited();
        this.moveEntities(move[0]);
        // Tells IsoMap that the window contents changed.
        IsoMap.rebuildMap = true;
    }

    private void shiftCells(byte[] move) {
        // The snapshot must come before the id change so that the shift methods see the old
        // layout.
        System.arraycopy(this.cellIds, 0, this.prevCellIds, 0, this.prevCellIds.length);
        // 更新中心格子的世界ID
        this.cellIds[4] = (short) (this.cellIds[4] + this.neighborOffsets[move[0]][0] * IsoMap.worldMap.worldColumns + this.neighborOffsets[move[0]][1]);
        this.recomputeCells();
    }

    /**
     * Derives the eight neighbour ids from the centre, then blanks with -1 the slots beyond the
     * world edge. For example, centre 0 (top-left of the world) has type 0, so slots 0, 1, 2, 3
     * and 6 become -1. It also updates door visibility and positions.
     */
    private void recomputeCells() {
        int i;
        for (i = 0; i < 9; ++i) {
            if (i != 4) {
                this.cellIds[i] = (short) (this.cellIds[4] + this.neighborOffsets[i][0] * IsoMap.worldMap.worldColumns + this.neighborOffsets[i][1]);
            }
        }

        byte type = cellType(this.cellIds[4]);

        for (int j = 0; j < this.adjacentCells[type].length; ++j) {
            this.cellIds[this.adjacentCells[type][j]] = -1;
        }

        int k;
        // During the first load each valid block adds one to remaining, which loadBlock counts
        // down.
        if (this.counting) {
            for (k = 0; k < 9; ++k) {
                if (this.cellIds[k] != -1) {
                    ++this.remaining;
                }
            }
        }

        // For each door, it is visible only when its world block is in the window, and then its
        // tile is converted to window coordinates; otherwise its position stays -1,-1.
        for (k = 0; k < IsoMap.worldMap.doorWorldIds.length; ++k) {
            IsoMap.worldMap.doorVisible[k] = false;
            // 先重置门在九宫格中的位置
            IsoMap.npcPositions[k][0] = -1;
            IsoMap.npcPositions[k][1] = -1;

            for (byte cell = 0; cell < 9; ++cell) {
                if (this.cellIds[cell] == IsoMap.worldMap.doorWorldIds[k]) {
                    IsoMap.worldMap.doorVisible[k] = true;

                    IsoMap.npcPositions[k][0] = toLocalRow(IsoMap.worldMap.doorTiles[k][0], cell);
                    IsoMap.npcPositions[k][1] = toLocalCol(IsoMap.worldMap.doorTiles[k][1], cell);

                    System.out.println("重新计算九宫格世界ID后门的列行值：" + IsoMap.npcPositions[k][0] + "" + IsoMap.npcPositions[k][1]);
                    break;
                }
            }
        }

    }

    /**
     * Window row of a tile given its block slot. For example, with blocks of 60, value 75 in slot
     * 7 gives 120 + 15 = 135.
     */
    private static short toLocalRow(int value, byte cell) {
        return (short) ((cell / 3 * cellWidth) + (value % cellWidth));
    }

    private static short toLocalCol(int value, byte cell) {
        return (short) ((cell % 3 * cellHeight) + (value % cellHeight));
    }

    /**
     * Converts world tile coordinates to a window row by finding which slot holds that tile's
     * world block.
     */
    public final short localRow(int x, int y) {
        return toLocalRow(x, this.indexOfCell(IsoMap.worldMap.worldAt((short) x, (short) y)));
    }

    public final short localCol(int x, int y) {
        return toLocalCol(y, this.indexOfCell(IsoMap.worldMap.worldAt((short) x, (short) y)));
    }

    /**
     * Returns the slot 0..8 holding the world id, or -1 when it is not in the window.
     */
    private byte indexOfCell(short id) {
        for (byte cell = 0; cell < 9; ++cell) {
            if (this.cellIds[cell] == id) {
                return cell;
            }
        }

        return -1;
    }

    // 每3字节一格：前两字节为图块ID
    private static short[][] readShorts(byte[] data, int rows, int cols) {
        short[][] result = new short[rows][cols];
        int offset = 0;

        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c) {
                result[r][c] = (short) (((data[offset] & 255) << 8) | (data[offset + 1] & 255));
                offset += 3;
            }
        }
        return result;
    }

    // 每3字节一格：第三字节为高度
    private static byte[][] readBytes(byte[] data, int rows, int cols) {
        byte[][] result = new byte[rows][cols];
        int offset = 2;

        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c) {
                result[r][c] = data[offset];
                offset += 3;
            }
        }
        return result;
    }

    /**
     * Publishes the window size and world tile metrics to IsoMap, allocates fresh tile and height
     * arrays, clears all link records, and sizes npcPositions with one slot per door.
     */
    private void setupGrid() {
        IsoMap.mapWidth = this.mapWidth;
        IsoMap.mapHeight = this.mapHeight;
        IsoMap.tileWidth = IsoMap.worldMap.tileWidth;
        IsoMap.tileHeight = IsoMap.worldMap.tileHeight;
        IsoMap.elevationScale = IsoMap.worldMap.elevationScale;
        // Horizontal screen origin: half of tileWidth times the column count.
        IsoMap.originX = IsoMap.tileWidth * this.mapHeight >> 1;
        IsoMap.tiles = new short[this.mapWidth][this.mapHeight];
        IsoMap.heights = new byte[this.mapWidth][this.mapHeight];
        IsoMap.objectData = null;
        IsoMap.npcPositions = new int[IsoMap.worldMap.doorTiles.length][2];
        IsoMap.npcNames = IsoMap.worldMap.npcNames;
    }

    /**
     * Clears entities and re-adds only the player; loadBlock calls this when needInit is set.
     */
    private void initMap() {
        EntityManager.clear();
        EntityManager.addEntity(Station.getPlayer());
        Station.getPlayer().settle();
        this.needInit = false;
        System.out.println("初始化地图！");
    }

    /**
     * Centre world id from the mapRow and mapCol that locateRole set, then the eight neighbours
     * via recomputeCells.
     */
    private void placeRole() {
        this.cellIds[4] = IsoMap.worldMap.worldAt(Station.getPlayer().mapRow, Station.getPlayer().mapCol);
        System.out.println("人物初始化时所在的世界ID是：" + this.cellIds[4]);
        this.recomputeCells();
    }

    /**
     * Screen shift, per move direction, that keeps an actor in the same world spot after a block
     * shift. For example, direction 0 adds a full block height to y and direction 8 subtracts it.
     */
    private void buildPixelOffsets() {
        int width = cellWidth * IsoMap.worldMap.tileWidth;
        int height = cellHeight * IsoMap.worldMap.tileHeight;
        this.pixelOffsets = new short[][]{{0, (short) height}, {(short) (width >> 1), (short) (height >> 1)}, {(short) width, 0}, {(short) (-(width >> 1)), (short) (height >> 1)}, {0, 0}, {(short) (width >> 1), (short) (-(height >> 1))}, {(short) (-width), 0}, {(short) (-(width >> 1)), (short) (-(height >> 1))}, {0, (short) (-height)}};
    }

    /**
     * Shifts every actor by the block offset so it keeps its world spot after the tiles move. An
     * actor already at its destination takes its new tile as destination; a moving one has its
     * destination shifted by tileRow - lastRow and tileCol - lastCol.
     */
    private void moveEntities(byte direction) {
        int size = EntityManager.entities.size();
        // 人物要换位置
        for (int i = 0; i < size; ++i) {
            boolean moving = true;
            Actor actor = (Actor) EntityManager.entities.elementAt(i);

            // 如果人物已到达目标格
            if (actor.targetRow == actor.tileRow && actor.targetCol == actor.tileCol) {
                moving = false;
            }

            actor.posX = (short) (actor.posX + this.pixelOffsets[direction][0]);
            actor.posY = (short) (actor.posY + this.pixelOffsets[direction][1]);

            actor.setTile(IsoMap.screenToTileY(actor.posX, actor.posY), IsoMap.screenToTileX(actor.posX, actor.posY));

            if (!moving) {
                actor.setDestination(actor.tileRow, actor.tileCol);
            } else {
                actor.setDestination((short) (actor.targetRow + actor.tileRow - actor.lastRow), (short) (actor.targetCol + actor.tileCol - actor.lastCol));
            }
        }
        // Updates the marker at the controlled role's new tile.
        IsoMap.setMarker(GameCanvas2.instance.controlledRole.tileRow, GameCanvas2.instance.controlledRole.tileCol, true);


        // Dormant NPCs get only their anchor pixels shifted; they have no tile to recompute.
        int dormantSize = EntityManager.dormantEntities.size();
        for (int i = 0; i < dormantSize; ++i) {
            Npc npc = (Npc) EntityManager.dormantEntities.elementAt(i);
            npc.anchor.posX += this.pixelOffsets[direction][0];
            npc.anchor.posY += this.pixelOffsets[direction][1];
        }

    }

    /**
     * Sets the player's mapRow and mapCol from its world pixel position. Using mapRow % cellWidth
     * + cellWidth puts the player inside the centre block, and the player's screen position is
     * offset by the difference between that centre-block tile and the tile's world pixel origin.
     */
    private static void locateRole() {
        Station.getPlayer().mapCol = IsoMap.worldMap.colAt(Station.getPlayer().worldX, Station.getPlayer().worldY);
        System.out.println("Role.getRole().mapCol:" + Station.getPlayer().mapCol);
        Station.getPlayer().mapRow = IsoMap.worldMap.rowAt(Station.getPlayer().worldX, Station.getPlayer().worldY);
        System.out.println("Role.getRole().mapRow:" + Station.getPlayer().mapRow);
        int originX = IsoMap.worldMap.pixelX(Station.getPlayer().mapRow, Station.getPlayer().mapCol);
        int originY = IsoMap.worldMap.pixelY(Station.getPlayer().mapRow, Station.getPlayer().mapCol);

        int screenY = IsoMap.tileToScreenY(Station.getPlayer().mapRow % cellWidth + cellWidth, Station.getPlayer().mapCol % cellHeight + cellHeight);
        int screenX = IsoMap.tileToScreenX(Station.getPlayer().mapRow % cellWidth + cellWidth, Station.getPlayer().mapCol % cellHeight + cellHeight);
        Station.getPlayer().posX = (short) (Station.getPlayer().worldX + screenX - originX);
        Station.getPlayer().posY = (short) (Station.getPlayer().worldY + screenY - originY);
        System.out.println("Role.getRole().posX:" + Station.getPlayer().posX);
        System.out.println("Role.getRole().posY:" + Station.getPlayer().posY);
    }

    /**
     * Resets only heights to 32; tile ids are left as they are.
     */
    public final void clearTiles() {
        for (int x = 0; x < this.mapWidth; ++x) {
            for (int y = 0; y < this.mapHeight; ++y) {
                IsoMap.heights[x][y] = (byte) 32;
            }
        }
    }

    /**
     * Classifies a world block by its place on the world grid, using the same 0..8 numbering as
     * adjacentCells. For example, with 10 columns and 8 rows: 9 gives 2, 70 gives 6, 79 gives 8, 5
     * gives 1, 19 gives 5, 75 gives 7, 30 gives 3 and 44 gives 4.
     */
    static byte cellType(int worldId) {
        byte type;
        if (worldId == 0) {
            type = 0;
        } else if (worldId == IsoMap.worldMap.worldColumns - 1) {
            type = 2;
        } else if (worldId == (IsoMap.worldMap.worldRows - 1) * IsoMap.worldMap.worldColumns) {
            type = 6;
        } else if (worldId == IsoMap.worldMap.worldRows * IsoMap.worldMap.worldColumns - 1) {
            type = 8;
        } else if (worldId > 0 && worldId < IsoMap.worldMap.worldColumns - 1) {
            type = 1;
        } else if (((worldId + 1) % IsoMap.worldMap.worldColumns) == 0) {
            type = 5;
        } else if (worldId < IsoMap.worldMap.worldRows * IsoMap.worldMap.worldColumns - 1 && worldId > (IsoMap.worldMap.worldRows - 1) * IsoMap.worldMap.worldColumns) {
            type = 7;
        } else if ((worldId % IsoMap.worldMap.worldColumns) == 0) {
            type = 3;
        } else {
            type = 4;
        }

        return type;
    }

    /**
     * Drops the window arrays and cache, so init must run again before the next use.
     */
    public final void reset() {
        this.pendingMoves.removeAllElements();
        this.cachedEntries.removeAllElements();
        IsoMap.heights = null;
        IsoMap.tiles = null;
        IsoMap.objectData = null;
    }

    /**
     * Cached copy of one world block with block-local link records. The arrays are fixed at 60 by
     * 60, so createEntry's copies fit only when cellWidth and cellHeight are at most 60.
     */
    private static class CachedCell {
        public int id;
        public short[][] tiles;
        public byte[][] heights;
        public byte[] objectData;

        private CachedCell() {
            this.tiles = new short[60][60];
            this.heights = new byte[60][60];
            this.objectData = null;
        }
    }
}
