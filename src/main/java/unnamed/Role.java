/*
 * Moves, animates and draws one character on the map, and holds the shared figure tables used to
 * draw any character or portrait. Each tick, update picks a movement style from roleType and
 * moving: grid wandering, a path from IsoMap.findPath, or pixel steering toward a target cell or
 * along pathSteps. It then refreshes the tile cells, the tile marker and the animation frame
 * through updateFrame and setAction. paint draws the body from equipment parts (drawFigure over
 * tileData, frameData, motionData and equipData) or from per-sprite sheet vectors, then names,
 * icons and damage numbers. loadTileData, loadSceneData and loadRoleImages must fill the static
 * tables before any drawing or frame stepping reads them.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Role extends Actor {
    /**
     * Equipment arrays for role codes of 1000 or more, picked by getSpriteIndex and drawn through
     * drawFigure.
     */
    public static short[][] npcData;
    /**
     * Indexed [action][clampIndex(facing)], giving a row of motionData.
     */
    public static byte[][] sortTable;
    /**
     * One short[] per sprite id below 1000, holding three motion indexes per action at action * 3
     * + clampIndex(facing).
     */
    public static Vector sortList;
    public byte side;
    public byte colorIndex;
    public short roleLevel;
    public int maxHp;
    public int hp;
    public int maxMp;
    public int mp;
    /**
     * The value 9 means no override; any other value replaces a rest action in setAction.
     */
    public byte defaultAction = 9;
    public static short[][] tileData;
    public static byte[] spellData;
    public static short[][] frameData;
    public static short[][] motionData;
    /**
     * Indexed [group][equipment entry][part slot], giving a part index into a tileData row, or -1
     * when that slot draws nothing.
     */
    public static byte[][][] equipData;
    /**
     * Per tile id, the pair {group, part slot} used to look up equipData.
     */
    public static byte[][] tileGroups;
    /**
     * The equipment entry per group for this role; a negative entry leaves every tile of that
     * group undrawn.
     */
    public short[] equipIndex;
    public static Vector tileList;
    public static Vector frameList;
    public static Vector motionList;
    public static Vector tileListAlt;
    public static Vector frameListAlt;
    public static Vector motionListAlt;
    /**
     * Sheets indexed by spellData[tile]; loadRoleImages sizes this array by jadMode.
     */
    public static Image[] spriteImages;
    public static Image markImage;
    /**
     * Sheets for sprite ids 78 to 999, keyed by the id's decimal text.
     */
    public static Hashtable imageCache;
    public byte facing;
    public byte action;
    public byte specialFlag;
    public byte frameIndex;
    /**
     * Pixels moved per step as {x, y}; readPlayer sets y to half of x, so 6 gives {6, 3}.
     */
    public byte[] stepSize = {4, 2};
    public short roleId;
    public byte moveMode;
    /**
     * Counts ticks spent in walkStep mode 0 since the last setTarget; at 60 the role is placed on
     * its target.
     */
    private byte stuckCount;
    /**
     * Set by setTarget when the target differs from the current tile; walkStep mode 1 then
     * rebuilds path.
     */
    public boolean pathDirty;
    public boolean unusedFlag;
    /**
     * Ten slots, where 0 marks a free slot.
     */
    public short[] buffs = new short[10];
    /**
     * Pixels from the foot position up to the name line; readPlayer recomputes it from the figure
     * height.
     */
    public short nameHeight = 40;
    public String name;
    public String title;
    public static byte effectKind;
    public int hpRegen;
    public AnimatedSprite currentEffect;
    public PlayerSprite pet;
    public boolean mounted;
    public boolean riding;
    public boolean moving;
    /**
     * Entries are int[] {row, col, height}; followPath consumes them from the front, and paint
     * lifts the figure by height.
     */
    public Vector pathSteps;
    public boolean pendingFlag;
    public static boolean showAll = true;
    public byte attackRange = 5;
    /**
     * The terrain level used for drawing; update raises it at once and paint lowers it gradually.
     */
    public byte shownLevel = 0;
    /**
     * A PathNode list from IsoMap.findPath, with the next node at the end.
     */
    public Vector path = new Vector();
    /**
     * Queued waypoints as short[] {row, col}, taken from the front when the current target is
     * reached.
     */
    public Vector pendingPath = new Vector();
    /**
     * Five parallel slots for floating damage numbers; a value of 0 marks a slot free.
     */
    public byte[] damageType = new byte[5];
    public int[] damageValue = new int[5];
    public byte[] damageOffset = new byte[5];
    /**
     * Indexed by colorIndex for the bar drawn above roles of type 0 and 5 in jadMode 0.
     */
    public static int[] barColors = {16737792, 16776960, 13209, 10079743, 104756, 10898373};
    /**
     * The screen direction used last tick (0 up, 1 down, 2 left, 3 right); -1 means none yet.
     */
    public byte lastDir = -1;
    public int turnCount;
    /**
     * During an eased reversal, pendingDir is the wanted direction and nextDir is the sideways one
     * used meanwhile; both are -1 when no turn is under way.
     */
    public byte pendingDir = -1;
    public byte nextDir = -1;
    // Row/column offset of the neighbouring tile for each of the eight facings.
    static final byte[][] ahead = {{-1, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, 0}, {0, -1}, {0, 1}, {1, 0}};

    public final void playEffect(int effectId) {
        // A running effect is removed first, so at most one effect per role is registered with
        // Effects.
        if (currentEffect != null) {
            stopEffect();
        }
        currentEffect = new AnimatedSprite(this, effectId, false);
        Effects.add(currentEffect);
    }

    public final void stopEffect() {
        Effects.remove(currentEffect);
        currentEffect = null;
    }

    public final void setFacing(byte dir) {
        // Any value maps into 0..7, so the -1 from findFreeDirection becomes facing 1, and 9 also
        // becomes 1.
        facing = (byte) (Math.abs(dir) % 8);
    }

    public void update() {
        // State 2 skips all movement; the switch at the end then keeps the role in action 3.
        if (state != 2) {
            // Type 5 walks along server-sent pathSteps while moving, and uses the findPath walk
            // otherwise.
            if (roleType == 5) {
                if (moving) {
                    if (pathSteps != null && pathSteps.size() > 0) {
                        followPath(IsoMap.mode);
                    } else {
                        moving = false;
                        // When pathSteps runs out the walk ends and a message goes to the
                        // connection. In mode 2 the player's current column and row are also
                        // stored in savedY and savedX before the sub state changes.
                        GameCanvas2.connection.send(671088640, null);
                        if (IsoMap.mode == 2) {
                            IsoMap.savedY = Station.getPlayer().mapCol = IsoMap.worldMap.colAt(Station.getPlayer().worldX, Station.getPlayer().worldY);
                            IsoMap.savedX = Station.getPlayer().mapRow = IsoMap.worldMap.rowAt(Station.getPlayer().worldX, Station.getPlayer().worldY);
                            GameCanvas2.setSubState((byte) 1);
                        }
                    }
                } else {
                    walkStep((byte) 1);
                }
            } else if (roleType == 3) {
                // A PlayerUnit that is driven or follows the player uses the findPath walk;
                // otherwise it wanders on the grid.
                if (!((PlayerUnit) this).driven && !((PlayerUnit) this).followsPlayer) {
                    walkStep((byte) 0);
                } else {
                    walkStep((byte) 1);
                }
            } else if (!moving) {
                walkStep((byte) 0);
            } else if (IsoMap.mode == 0) {
                if (tileRow != targetRow || tileCol != targetCol) {
                    pathTo(targetRow, targetCol, IsoMap.mode);
                } else {
                    moving = false;
                }
            } else if (mapRow != targetRow || mapCol != targetCol) {
                pathTo(targetRow, targetCol, IsoMap.mode);
            } else {
                moving = false;
            }
        } else {
            moving = false;
        }
        // Cells are derived from the pixel position after moving, so they reflect this tick's
        // step.
        setTile(IsoMap.screenToTileY(posX, posY), IsoMap.screenToTileX(posX, posY));
        if (IsoMap.mode != 0) {
            setMapTile(IsoMap.worldMap.colAt(worldX, worldY), IsoMap.worldMap.rowAt(worldX, worldY));
        }
        // Marker and level bookkeeping runs only when the tile changes; lastRow and lastCol track
        // the tile whose marker was set before.
        if (tileRow != lastRow || tileCol != lastCol) {
            IsoMap.setMarker(lastRow, lastCol, false);
            if (roleType == GameCanvas2.instance.controlledRole.roleType && IsoMap.mode == 1) {
                IsoMap.localMap.updatePosition();
            }
            lastRow = tileRow;
            lastCol = tileCol;
            // shownLevel rises at once when the new tile is at least as high; lowering it is left
            // to paint, which drops it by 2 per frame.
            byte level = IsoMap.levelAt(tileRow, tileCol);
            if (shownLevel <= level) {
                shownLevel = IsoMap.levelAt(lastRow, lastCol);
            }
        }
        updateFrame();
        // The current tile is marked every tick, not only when it changes.
        IsoMap.setMarker(tileRow, tileCol, true);
        // State 2 forces action 3 and state 9 forces action 7, overriding whatever the movement
        // above set.
        switch (state) {
            case 2:
                if (action != 3) {
                    setAction((byte) 3);
                    return;
                }
                break;
            case 9:
                if (action != 7) {
                    setAction((byte) 7);
                }
                break;
            default:
                break;
        }
    }

    public final void setPosition(int x, int y) {
        // In mode 1 the screen position moves opposite to the world position: going from worldX
        // 100 to 110 lowers posX by 10. Both cell pairs are then recomputed.
        if (IsoMap.mode == 1) {
            posX += worldX - x;
            posY += worldY - y;
            worldX = x;
            worldY = y;
            setTile(IsoMap.screenToTileY(posX, posY), IsoMap.screenToTileX(posX, posY));
            setMapTile(IsoMap.worldMap.colAt(worldX, worldY), IsoMap.worldMap.rowAt(worldX, worldY));
            return;
        }
        // Mode 0 treats x and y as screen pixels; any other mode ignores the call.
        if (IsoMap.mode == 0) {
            posX = (short) x;
            posY = (short) y;
            setTile(IsoMap.screenToTileY(posX, posY), IsoMap.screenToTileX(posX, posY));
        }
    }

    public final void setTarget(short col, short row, boolean local) {
        short newCol = col;
        short newRow = row;
        // In mode 1 a non-local target is a world cell and is converted to local tile coordinates
        // first.
        if (!local && IsoMap.mode == 1) {
            newCol = IsoMap.localMap.localCol(row, col);
            newRow = IsoMap.localMap.localRow(row, col);
        }
        // An unwalkable target is ignored, and the previous target stays.
        if (!IsoMap.isWalkable(newRow, newCol)) {
            return;
        }
        targetCol = newCol;
        targetRow = newRow;
        stuckCount = 0;
        // For the controlled role, the reached flag of the player (type 5) or of the vehicle is
        // cleared so following resumes. pathDirty then asks walkStep mode 1 for a new path.
        if (targetCol != tileCol || targetRow != tileRow) {
            if (GameCanvas2.instance.controlledRole.id == id) {
                if (roleType == 5) {
                    Station.getPlayer().reached = false;
                } else if (GameCanvas2.instance.vehicle != null) {
                    GameCanvas2.instance.vehicle.reached = false;
                }
            }
            pathDirty = true;
        }
    }

    public final void setTargetClearPath(short col, short row, boolean local) {
        // Used for fresh orders: queued waypoints are dropped after the new target is set.
        setTarget(col, row, local);
        pendingPath.removeAllElements();
    }

    public final void setScreenTarget(int x, int y) {
        // Screen coordinates become a world cell in mode 1 and a local tile in mode 0; other modes
        // ignore the tap.
        if (IsoMap.mode == 1) {
            setTargetClearPath(IsoMap.worldMap.colAt(x, y), IsoMap.worldMap.rowAt(x, y), false);
            return;
        }
        if (IsoMap.mode == 0) {
            setTargetClearPath(IsoMap.screenToTileY(x, y), IsoMap.screenToTileX(x, y), true);
        }
    }

    public final void setState(byte newState) {
        // Transitions of the controlled role notify the canvas before the new state is stored. The
        // old value is still in state here, so these checks compare old and new.
        if (id == GameCanvas2.instance.controlledRole.id) {
            // Leaving state 2 replays effect 98, consumes the pending key, resets the player, and
            // marks the canvas and MapPacket ready.
            if (state == 2 && newState != 2) {
                Effects.showEffect(this, 98, true);
                GameCanvas2.instance.consumeKey();
                Station.getPlayer().reset();
                GameCanvas2.instance.setReady(true);
                GameCanvas2.setSubState((byte) 0);
                MapPacket.ready = true;
            } else if (state == 9 && newState != 9) {
                GameCanvas2.instance.consumeKey();
                GameCanvas2.instance.setReady(true);
            } else if (state != 9 && newState == 9) {
                GameCanvas2.instance.setReady(true);
            } else if (newState == 12) {
                GameCanvas2.instance.setReady(true);
            } else if (state == 11 && newState != 11) {
                GameCanvas2.instance.setReady(true);
            }
        } else if (state == 2 && newState != 2) {
            Effects.showEffect(this, 98, true);
        }
        state = newState;
        // States that start an effect return, so the effect keeps playing. States 0, 2, 9 and
        // unknown states fall through to stopEffect, clearing any effect left from an earlier
        // state.
        switch (newState) {
            case 0:
                setAction((byte) 0);
                break;
            case 1:
                playEffect(95);
                return;
            case 2:
                // A role entering state 2 stops being the selection, and the controlled role
                // becomes the target instead.
                if (this == EntityManager.target) {
                    EntityManager.setTarget(GameCanvas2.instance.controlledRole, false);
                }
                setAction((byte) 3);
                if (id == GameCanvas2.instance.controlledRole.id) {
                    GameCanvas2.instance.loadXmlResource("/xml/deathatn.xml");
                }
                stopEffect();
                setAction((byte) 3);
                // frameIndex is reset so the action 3 animation starts from its first frame.
                frameIndex = 0;
                break;
            case 3:
                playEffect(93);
                return;
            case 4:
                playEffect(92);
                return;
            case 5:
                playEffect(97);
                return;
            case 6:
                playEffect(22);
                return;
            case 7:
                playEffect(96);
                return;
            case 8:
                playEffect(94);
                return;
            case 9:
                setAction((byte) 7);
                break;
            default:
                break;
        }
        stopEffect();
    }

    public final byte getState() {
        return state;
    }

    public final void addBuff(short buff) {
        // Takes the first free slot. Duplicates are allowed, and a buff is dropped when all ten
        // slots are in use.
        int count = buffs.length;
        for (int i = 0; i < count; i++) {
            if (buffs[i] == 0) {
                buffs[i] = buff;
                return;
            }
        }
    }

    public final void removeBuff(short buff) {
        // Clears only the first slot holding the value, so one of two duplicates stays.
        int count = buffs.length;
        for (int i = 0; i < count; i++) {
            if (buffs[i] == buff) {
                buffs[i] = 0;
                return;
            }
        }
    }

    public final void walkStep(byte mode) {
        // Mode 0 steps toward a neighbouring tile chosen by chooseNextMove; mode 1 follows a
        // findPath route and the waypoint queue.
        switch (mode) {
            case 0:
                // At the target the role switches to action 0, unless it is in a rest action,
                // which is kept.
                if (targetRow == tileRow && targetCol == tileCol) {
                    if (!isRestAction(action)) {
                        setAction((byte) 0);
                        return;
                    }
                    break;
                }
                // The 60 ticks are counted since setTarget, whether or not the role made progress;
                // the role is then placed on the target tile's screen position.
                if (stuckCount >= 60) {
                    posX = (short) IsoMap.tileToScreenX(targetRow, targetCol);
                    posY = (short) IsoMap.tileToScreenY(targetRow, targetCol);
                    setAction((byte) 0);
                    stuckCount = 0;
                    return;
                }
                // The facing is chosen first, and the step then follows that facing.
                chooseNextMove();
                moveOneStep();
                stuckCount++;
                return;
            case 1: {
                // On arrival, the next queued waypoint {row, col} becomes the target. setTarget
                // takes it as (col, row) and sets pathDirty, so the path below is rebuilt in the
                // same tick.
                if (targetRow == tileRow && targetCol == tileCol) {
                    GameCanvas2.pathFinding = false;
                    path.removeAllElements();
                    if (pendingPath.size() == 0) {
                        return;
                    }
                    short[] next = (short[]) pendingPath.elementAt(0);
                    targetRow = next[0];
                    targetCol = next[1];
                    pendingPath.removeElementAt(0);
                    if (IsoMap.mode == 1) {
                        setTarget(next[1], next[0], false);
                    } else if (IsoMap.mode == 0) {
                        setTarget(next[1], next[0], true);
                    }
                }
                // The path is rebuilt only when the target changed, not every tick.
                if (pathDirty) {
                    path = IsoMap.findPath(tileRow, tileCol, targetRow, targetCol);
                    pathDirty = false;
                }
                boolean stepping = true;
                // For the controlled role, following stops as soon as the followed party is close:
                // isNear(2) for the player, or within followRange plus both attack ranges for the
                // vehicle's target.
                if (GameCanvas2.instance.controlledRole.id == id) {
                    if (roleType == 5) {
                        if (Station.getPlayer().following && Station.getPlayer().isNear((byte) 2)) {
                            Station.getPlayer().reached = true;
                            path.removeAllElements();
                            return;
                        }
                    } else if (GameCanvas2.instance.vehicle.following) {
                        Role target = EntityManager.target;
                        if (EntityManager.isInRange(target, Station.followRange + attackRange + EntityManager.target.attackRange)) {
                            GameCanvas2.instance.vehicle.reached = true;
                            path.removeAllElements();
                            return;
                        }
                    }
                }
                // The next node sits at the end of path, and its index packs row * mapHeight +
                // col. With mapHeight 40, index 85 is row 2, col 5.
                if (path.size() > 0) {
                    GameCanvas2.pathFinding = true;
                    int last = path.size() - 1;
                    PathNode node = (PathNode) path.elementAt(last);
                    int nodeCol = node.index % IsoMap.mapHeight;
                    int nodeRow = node.index / IsoMap.mapHeight;
                    // Standing on the node drops it, and the role still steps once along its
                    // current facing this tick. Otherwise the facing becomes the one whose ahead
                    // offset leads to the node: a node one row and one column further gives facing
                    // 1 ({1, 1}).
                    if (tileCol == nodeCol && tileRow == nodeRow) {
                        path.removeElementAt(last);
                    } else if (tileCol == nodeCol - 1 && tileRow == nodeRow - 1) {
                        setFacing((byte) 1);
                    } else if (tileCol == nodeCol + 1 && tileRow == nodeRow + 1) {
                        setFacing((byte) 0);
                    } else if (tileCol == nodeCol + 1 && tileRow == nodeRow - 1) {
                        setFacing((byte) 3);
                    } else if (tileCol == nodeCol - 1 && tileRow == nodeRow + 1) {
                        setFacing((byte) 2);
                    } else if (tileCol == nodeCol && tileRow == nodeRow - 1) {
                        setFacing((byte) 7);
                    } else if (tileCol == nodeCol && tileRow == nodeRow + 1) {
                        setFacing((byte) 4);
                    } else if (tileCol == nodeCol - 1 && tileRow == nodeRow) {
                        setFacing((byte) 6);
                    } else if (tileCol == nodeCol + 1 && tileRow == nodeRow) {
                        setFacing((byte) 5);
                    } else {
                        // A node that is not an adjacent tile gives no step this tick.
                        stepping = false;
                    }
                    // When the last node is being walked and no waypoint is queued, the player's
                    // pathFinished flag is set, whichever role is walking.
                    if (last == 0 && pendingPath.size() == 0) {
                        Station.getPlayer().pathFinished = true;
                    }
                } else {
                    // An empty path first pulls the next waypoint and returns without stepping.
                    // With no waypoint either, nothing is walked, and a notice is posted once
                    // while pathNotice is set.
                    if (pendingPath.size() > 0) {
                        short[] next = (short[]) pendingPath.elementAt(0);
                        targetRow = next[0];
                        targetCol = next[1];
                        pendingPath.removeElementAt(0);
                        if (IsoMap.mode == 1) {
                            setTarget(next[1], next[0], false);
                            return;
                        }
                        if (IsoMap.mode == 0) {
                            setTarget(next[1], next[0], true);
                        }
                        return;
                    }
                    stepping = false;
                    GameCanvas2.pathFinding = false;
                    if (GameCanvas2.pathNotice) {
                        GameCanvas2.addMessage("寻径进行中，请稍后！", 4);
                        GameCanvas2.pathNotice = false;
                    }
                }
                if (stepping) {
                    moveOneStep();
                }
                break;
            }
            default:
                break;
        }
    }

    public final void followPath(byte mode) {
        // Cells are tile cells in mode 0 and world cells otherwise. Each tick steers in pixels
        // toward the first step and drops it once the role's cell equals it.
        if (pathSteps != null && pathSteps.size() >= 1) {
            int[] step = (int[]) pathSteps.elementAt(0);
            int row = step[0];
            int col = step[1];
            int dx;
            int dy;
            if (mode == 0) {
                if (col == tileCol && row == tileRow) {
                    pathSteps.removeElementAt(0);
                    return;
                }
                if (col < 0 || col > IsoMap.mapHeight || row < 0 || row > IsoMap.mapWidth) {
                    pathSteps.removeAllElements();
                }
                int px = IsoMap.tileToScreenX(row, col);
                int py = IsoMap.tileToScreenY(row, col);
                dx = px - posX;
                dy = py - posY;
            } else {
                if (col == mapCol && row == mapRow) {
                    pathSteps.removeElementAt(0);
                    return;
                }
                if (col < 0 || col > IsoMap.worldMap.maxCol || row < 0 || row > IsoMap.worldMap.maxRow) {
                    pathSteps.removeAllElements();
                }
                int px = IsoMap.worldMap.pixelX(row, col);
                int py = IsoMap.worldMap.pixelY(row, col);
                dx = px - worldX;
                dy = py - worldY;
            }
            // Direction choice, with d = |dx| - |dy|: d of 2 * tileWidth or more moves only
            // horizontally (3 right, 2 left). A d between 0 and 2 * tileWidth also adds the
            // vertical sign as altDir (1 down, 0 up). The same rules apply with dy and tileHeight.
            // When |dx| equals |dy|, the screen axis facing % 4 is kept with no second direction.
            // Example, with tileWidth 20: dx 40 and dy -10 give d = 30, below 40, so dir 3 and
            // altDir 0.
            byte dir = (byte) (facing % 4);
            int altDir = -1;
            if (abs(dx) - abs(dy) >= 2 * IsoMap.tileWidth) {
                if (dx > 0) {
                    dir = 3;
                } else if (dx < 0) {
                    dir = 2;
                }
            } else if (abs(dx) - abs(dy) > 0 && abs(dx) - abs(dy) < 2 * IsoMap.tileWidth) {
                if (abs(dx) >= abs(dy)) {
                    if (dx >= 0) {
                        dir = 3;
                    } else if (dx < 0) {
                        dir = 2;
                    } else {
                        dir = -1;
                    }
                    if (dy > 0) {
                        altDir = 1;
                    } else if (dy < 0) {
                        altDir = 0;
                    } else {
                        altDir = -1;
                    }
                } else if (abs(dx) < abs(dy)) {
                    if (dy > 0) {
                        dir = 1;
                    } else if (dy < 0) {
                        dir = 0;
                    }
                    if (dx > 0) {
                        altDir = 3;
                    } else if (dx < 0) {
                        altDir = 2;
                    } else {
                        altDir = -1;
                    }
                }
            } else if (abs(dy) - abs(dx) >= 2 * IsoMap.tileHeight) {
                if (dy > 0) {
                    dir = 1;
                } else if (dy < 0) {
                    dir = 0;
                }
            } else if (abs(dy) - abs(dx) > 0 && abs(dy) - abs(dx) < 2 * IsoMap.tileHeight) {
                if (abs(dy) >= abs(dx)) {
                    if (dy >= 0) {
                        dir = 1;
                    } else if (dy < 0) {
                        dir = 0;
                    } else {
                        dir = -1;
                    }
                    if (dx > 0) {
                        altDir = 3;
                    } else if (dx < 0) {
                        altDir = 2;
                    } else {
                        altDir = -1;
                    }
                } else if (abs(dy) < abs(dx)) {
                    if (dx > 0) {
                        dir = 3;
                    } else if (dx < 0) {
                        dir = 2;
                    }
                    if (dy > 0) {
                        altDir = 1;
                    } else if (dy < 0) {
                        altDir = 0;
                    } else {
                        altDir = -1;
                    }
                }
            }
            if (dir < 0) {
                if (altDir >= 0) {
                    dir = (byte) altDir;
                    altDir = -1;
                } else {
                    dir = 1;
                }
            }
            // Only a direct reversal (0 and 1, or 2 and 3) starts easing. nextDir is altDir when
            // there is one, otherwise a fixed perpendicular direction.
            if (dir != lastDir) {
                if (lastDir == 0 && dir == 1) {
                    pendingDir = dir;
                    if (altDir != -1) {
                        nextDir = (byte) altDir;
                    } else {
                        nextDir = 3;
                    }
                } else if (lastDir == 1 && dir == 0) {
                    pendingDir = dir;
                    if (altDir != -1) {
                        nextDir = (byte) altDir;
                    } else {
                        nextDir = 2;
                    }
                } else if (lastDir == 2 && dir == 3) {
                    pendingDir = dir;
                    if (altDir != -1) {
                        nextDir = (byte) altDir;
                    } else {
                        nextDir = 1;
                    }
                } else if (lastDir == 3 && dir == 2) {
                    pendingDir = dir;
                    if (altDir != -1) {
                        nextDir = (byte) altDir;
                    } else {
                        nextDir = 0;
                    }
                }
            }
            // A reversal is eased in by walking sideways for a few ticks first.
            if (pendingDir != -1) {
                // With turnCount 1 to 4 the role uses nextDir; on the fifth tick the wanted
                // direction is taken and easing ends.
                turnCount++;
                dir = nextDir;
                if (turnCount >= 5) {
                    turnCount = 0;
                    dir = pendingDir;
                    pendingDir = -1;
                    nextDir = -1;
                }
            }
            // lastDir records the direction actually used, including the sideways one while
            // easing.
            setFacing(dir);
            lastDir = dir;
            // In any mode but 2, a role standing on a tile of value 32 turns but does not move.
            if (IsoMap.mode != 2 && tileRow >= 0 && tileRow <= IsoMap.mapWidth && tileCol >= 0 && tileCol <= IsoMap.mapHeight
                    && IsoMap.tiles[tileRow][tileCol] == 32) {
                return;
            }
            // Both dir and altDir are applied, so a diagonal tick moves stepSize on each axis; an
            // altDir of -1 only sets the walk action.
            if (mode == 0) {
                if (col >= 0 && col <= IsoMap.mapHeight && row >= 0 && row <= IsoMap.mapWidth) {
                    shiftByDirection(dir);
                    shiftByDirection(altDir);
                }
                // The cell is recomputed after the shift, so arrival is detected in the same tick.
                setTile(IsoMap.screenToTileY(posX, posY), IsoMap.screenToTileX(posX, posY));
                if (col == tileCol && row == tileRow) {
                    pathSteps.removeElementAt(0);
                    return;
                }
            } else {
                if (col >= 0 && col <= IsoMap.worldMap.maxCol && row >= 0 && row <= IsoMap.worldMap.maxRow) {
                    shiftByDirection(dir);
                    shiftByDirection(altDir);
                }
                setTile(IsoMap.screenToTileY(posX, posY), IsoMap.screenToTileX(posX, posY));
                setMapTile(IsoMap.worldMap.colAt(worldX, worldY), IsoMap.worldMap.rowAt(worldX, worldY));
                if (col == mapCol && row == mapRow) {
                    pathSteps.removeElementAt(0);
                }
            }
            return;
        }
    }

    public final void pathTo(int row, int col, byte mode) {
        // Uses the same pixel steering as followPath toward a single target cell, without a step
        // list. It returns at once when already on the cell or when the cell is out of range, and
        // it has no tile-32 check.
        if (mode == 0) {
            if (col == tileCol && row == tileRow) {
                return;
            }
            if (col < 0 || col > IsoMap.mapHeight || row < 0 || row > IsoMap.mapWidth) {
                return;
            }
        } else {
            if (col == mapCol && row == mapRow) {
                return;
            }
            if (col < 0 || col > IsoMap.worldMap.maxCol || row < 0 || row > IsoMap.worldMap.maxRow) {
                return;
            }
        }
        int dx;
        int dy;
        if (mode == 0) {
            int px = IsoMap.tileToScreenX(row, col);
            int py = IsoMap.tileToScreenY(row, col);
            dx = px - posX;
            dy = py - posY;
        } else {
            int px = IsoMap.worldMap.pixelX(row, col);
            int py = IsoMap.worldMap.pixelY(row, col);
            dx = px - worldX;
            dy = py - worldY;
        }
        // The direction rules and reversal easing match followPath, and share lastDir, pendingDir,
        // nextDir and turnCount with it.
        byte dir = (byte) (facing % 4);
        int altDir = -1;
        if (abs(dx) - abs(dy) >= 2 * IsoMap.tileWidth) {
            if (dx > 0) {
                dir = 3;
            } else if (dx < 0) {
                dir = 2;
            }
        } else if (abs(dx) - abs(dy) > 0 && abs(dx) - abs(dy) < 2 * IsoMap.tileWidth) {
            if (abs(dx) >= abs(dy)) {
                if (dx >= 0) {
                    dir = 3;
                } else if (dx < 0) {
                    dir = 2;
                } else {
                    dir = -1;
                }
                if (dy > 0) {
                    altDir = 1;
                } else if (dy < 0) {
                    altDir = 0;
                } else {
                    altDir = -1;
                }
            } else if (abs(dx) < abs(dy)) {
                if (dy > 0) {
                    dir = 1;
                } else if (dy < 0) {
                    dir = 0;
                }
                if (dx > 0) {
                    altDir = 3;
                } else if (dx < 0) {
                    altDir = 2;
                } else {
                    altDir = -1;
                }
            }
        } else if (abs(dy) - abs(dx) >= 2 * IsoMap.tileHeight) {
            if (dy > 0) {
                dir = 1;
            } else if (dy < 0) {
                dir = 0;
            }
        } else if (abs(dy) - abs(dx) > 0 && abs(dy) - abs(dx) < 2 * IsoMap.tileHeight) {
            if (abs(dy) >= abs(dx)) {
                if (dy >= 0) {
                    dir = 1;
                } else if (dy < 0) {
                    dir = 0;
                } else {
                    dir = -1;
                }
                if (dx > 0) {
                    altDir = 3;
                } else if (dx < 0) {
                    altDir = 2;
                } else {
                    altDir = -1;
                }
            } else if (abs(dy) < abs(dx)) {
                if (dx > 0) {
                    dir = 3;
                } else if (dx < 0) {
                    dir = 2;
                }
                if (dy > 0) {
                    altDir = 1;
                } else if (dy < 0) {
                    altDir = 0;
                } else {
                    altDir = -1;
                }
            }
        }
        if (dir < 0) {
            if (altDir >= 0) {
                dir = (byte) altDir;
                altDir = -1;
            } else {
                dir = 1;
            }
        }
        if (dir != lastDir) {
            if (lastDir == 0 && dir == 1) {
                pendingDir = dir;
                if (altDir != -1) {
                    nextDir = (byte) altDir;
                } else {
                    nextDir = 3;
                }
            } else if (lastDir == 1 && dir == 0) {
                pendingDir = dir;
                if (altDir != -1) {
                    nextDir = (byte) altDir;
                } else {
                    nextDir = 2;
                }
            } else if (lastDir == 2 && dir == 3) {
                pendingDir = dir;
                if (altDir != -1) {
                    nextDir = (byte) altDir;
                } else {
                    nextDir = 1;
                }
            } else if (lastDir == 3 && dir == 2) {
                pendingDir = dir;
                if (altDir != -1) {
                    nextDir = (byte) altDir;
                } else {
                    nextDir = 0;
                }
            }
        }
        if (pendingDir != -1) {
            turnCount++;
            dir = nextDir;
            if (turnCount >= 5) {
                turnCount = 0;
                dir = pendingDir;
                pendingDir = -1;
                nextDir = -1;
            }
        }
        setFacing(dir);
        lastDir = dir;
        if (mode == 0) {
            if (col >= 0 && col <= IsoMap.mapHeight && row >= 0 && row <= IsoMap.mapWidth) {
                shiftByDirection(dir);
                shiftByDirection(altDir);
            }
            setTile(IsoMap.screenToTileY(posX, posY), IsoMap.screenToTileX(posX, posY));
            return;
        }
        if (col >= 0 && col <= IsoMap.worldMap.maxCol && row >= 0 && row <= IsoMap.worldMap.maxRow) {
            shiftByDirection(dir);
            shiftByDirection(altDir);
        }
        setTile(IsoMap.screenToTileY(posX, posY), IsoMap.screenToTileX(posX, posY));
        setMapTile(IsoMap.worldMap.colAt(worldX, worldY), IsoMap.worldMap.rowAt(worldX, worldY));
    }

    public static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    public final void shiftByDirection(int direction) {
        // Screen directions are 0 up, 1 down, 2 left and 3 right, and the screen and world
        // positions move together by stepSize. Any other value, such as -1, only sets action 1.
        setAction((byte) 1);
        switch (direction) {
            case 0:
                posY -= stepSize[1];
                worldY -= stepSize[1];
                return;
            case 1:
                posY += stepSize[1];
                worldY += stepSize[1];
                return;
            case 2:
                posX -= stepSize[0];
                worldX -= stepSize[0];
                return;
            case 3:
                posX += stepSize[0];
                worldX += stepSize[0];
                break;
            default:
                break;
        }
    }

    public final void moveOneStep() {
        // Facings 0 to 3 move along one screen axis, while their ahead offsets change both row and
        // column. Facings 4 to 7 move diagonally on screen and change only one of them. With
        // stepSize {4, 2}, facing 7 adds 4 to x and 2 to y.
        setAction((byte) 1);
        switch (facing) {
            case 0:
                posY -= stepSize[1];
                worldY -= stepSize[1];
                return;
            case 1:
                posY += stepSize[1];
                worldY += stepSize[1];
                return;
            case 2:
                posX -= stepSize[0];
                worldX -= stepSize[0];
                return;
            case 3:
                posX += stepSize[0];
                worldX += stepSize[0];
                return;
            case 4:
                posX -= stepSize[0];
                posY -= stepSize[1];
                worldX -= stepSize[0];
                worldY -= stepSize[1];
                return;
            case 5:
                posX += stepSize[0];
                posY -= stepSize[1];
                worldX += stepSize[0];
                worldY -= stepSize[1];
                return;
            case 6:
                posX -= stepSize[0];
                posY += stepSize[1];
                worldX -= stepSize[0];
                worldY += stepSize[1];
                return;
            case 7:
                posX += stepSize[0];
                posY += stepSize[1];
                worldX += stepSize[0];
                worldY += stepSize[1];
                break;
            default:
                break;
        }
    }

    private boolean tryStraight() {
        // Acts only when the target shares the tile's column or row: the straight neighbour toward
        // it is taken if walkable, and otherwise tryAlternate sidesteps. Returns false when
        // neither the row nor the column matches.
        if (targetCol == tileCol) {
            if (targetRow > tileRow) {
                if (IsoMap.isWalkable(tileRow + 1, tileCol)) {
                    setFacing((byte) 7);
                    return true;
                }
                if (tryAlternate((byte) 6, (byte) 1, (byte) 5, (byte) 1)) {
                    return true;
                }
            } else if (targetRow < tileRow) {
                if (IsoMap.isWalkable(tileRow - 1, tileCol)) {
                    setFacing((byte) 4);
                    return true;
                }
                if (tryAlternate((byte) 6, (byte) 1, (byte) 5, (byte) 1)) {
                    return true;
                }
            }
        } else if (targetRow == tileRow) {
            if (targetCol > tileCol) {
                if (IsoMap.isWalkable(tileRow, tileCol + 1)) {
                    setFacing((byte) 6);
                    return true;
                }
                if (tryAlternate((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
                    return true;
                }
            } else if (targetCol < tileCol) {
                if (IsoMap.isWalkable(tileRow, tileCol - 1)) {
                    setFacing((byte) 5);
                    return true;
                }
                if (tryAlternate((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    // True when both orthogonal neighbours on the side of the given diagonal are blocked.
    private static boolean isDiagonalClosed(int col, int row, int dir) {
        switch (dir) {
            case 0:
                if (!IsoMap.isWalkable(row - 1, col) && !IsoMap.isWalkable(row, col - 1)) {
                    return true;
                }
                break;
            case 1:
                if (!IsoMap.isWalkable(row + 1, col) && !IsoMap.isWalkable(row, col + 1)) {
                    return true;
                }
                break;
            case 2:
                if (!IsoMap.isWalkable(row - 1, col) && !IsoMap.isWalkable(row, col + 1)) {
                    return true;
                }
                break;
            case 3:
                if (!IsoMap.isWalkable(row + 1, col) && !IsoMap.isWalkable(row, col - 1)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private boolean tryDiagonal() {
        // Looks for the target on one of the four diagonals through the tile, up to 19 cells away;
        // a target 3 rows and 3 columns further gives facing 1. A walkable diagonal step is
        // accepted only when isDiagonalClosed reports its corner open, and a blocked one falls
        // back to tryAlternate.
        for (int i = 0; i < 20; i++) {
            if (targetCol - i == tileCol && targetRow - i == tileRow) {
                if (tryDirection((byte) 1)) {
                    if (!isDiagonalClosed(tileCol, tileRow, 1)) {
                        return true;
                    }
                } else if (tryAlternate((byte) 6, (byte) 0, (byte) 7, (byte) 1)) {
                    return true;
                }
            }
            if (targetCol + i == tileCol && targetRow + i == tileRow) {
                if (tryDirection((byte) 0)) {
                    if (!isDiagonalClosed(tileCol, tileRow, 0)) {
                        return true;
                    }
                } else if (tryAlternate((byte) 4, (byte) 1, (byte) 5, (byte) 0)) {
                    return true;
                }
            } else if (targetCol - i == tileCol && targetRow + i == tileRow) {
                if (tryDirection((byte) 2)) {
                    if (!isDiagonalClosed(tileCol, tileRow, 2)) {
                        return true;
                    }
                } else if (tryAlternate((byte) 4, (byte) 1, (byte) 6, (byte) 0)) {
                    return true;
                }
            } else if (targetCol + i == tileCol && targetRow - i == tileRow) {
                if (tryDirection((byte) 3)) {
                    if (!isDiagonalClosed(tileCol, tileRow, 3)) {
                        return true;
                    }
                } else if (tryAlternate((byte) 7, (byte) 1, (byte) 5, (byte) 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void chooseNextMove() {
        // Tries a diagonal line first, then a straight line. Otherwise it moves along rows
        // (moveMode 1, facings 7 and 4) or columns (moveMode 0, facings 6 and 5) toward the
        // target, and as a last resort takes the first walkable neighbour. moveMode is the axis
        // last chosen through tryStep, so a role keeps to one axis until a sidestep switches it.
        if (!tryDiagonal() && !tryStraight()) {
            if (moveMode == 1) {
                if (targetRow > tileRow) {
                    if (!tryDirection((byte) 7) && !tryAlternate((byte) 6, (byte) 1, (byte) 5, (byte) 1)) {
                        setFacing(findFreeDirection());
                        return;
                    }
                } else if (targetRow < tileRow && !tryDirection((byte) 4)
                        && !tryAlternate((byte) 6, (byte) 1, (byte) 5, (byte) 1)) {
                    setFacing(findFreeDirection());
                    return;
                }
            } else if (moveMode == 0) {
                if (targetCol > tileCol) {
                    if (!tryDirection((byte) 6) && !tryAlternate((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
                        setFacing(findFreeDirection());
                        return;
                    }
                } else if (targetCol < tileCol && !tryDirection((byte) 5)
                        && !tryAlternate((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
                    setFacing(findFreeDirection());
                }
            }
        }
    }

    private boolean tryStep(byte dir, byte mode) {
        // Like tryDirection, but also records the axis mode that chooseNextMove reads.
        if (IsoMap.isWalkable(tileRow + ahead[dir][0], tileCol + ahead[dir][1])) {
            setFacing(dir);
            moveMode = mode;
            return true;
        }
        return false;
    }

    private boolean tryAlternate(byte prefDir, byte prefMode, byte altDir, byte altMode) {
        // A coin flip decides whether the preferred sidestep is tried before the alternate. The
        // preferred one is tried again last, so the flip only matters when both are walkable.
        if (GameResources.randomInt(2) == 0 && tryStep(prefDir, prefMode)) {
            return true;
        }
        if (tryStep(altDir, altMode)) {
            return true;
        }
        if (tryStep(prefDir, prefMode)) {
            return true;
        }
        return false;
    }

    private boolean tryDirection(byte dir) {
        if (IsoMap.isWalkable(tileRow + ahead[dir][0], tileCol + ahead[dir][1])) {
            setFacing(dir);
            return true;
        }
        return false;
    }

    private byte findFreeDirection() {
        // Starts at index 1, so facing 0 is never returned; returns -1 when every neighbour is
        // blocked, which setFacing turns into 1.
        int count = ahead.length;
        for (int i = 1; i < count; i++) {
            if (IsoMap.isWalkable(tileRow + ahead[i][0], tileCol + ahead[i][1])) {
                return (byte) i;
            }
        }
        return -1;
    }

    public void paint(Graphics g) {
        // The selection marker is hidden while moving; a moving role gets a filled ellipse at
        // getX, getY instead.
        if (this == EntityManager.target && !moving) {
            drawTargetMarker(g, getX(), getY(), enemy);
        }
        if (moving) {
            g.setColor(3224372);
            g.fillArc(getX(), getY(), 20, 15, 0, 360);
        }
        // A raised shown level sinks by 2 per paint until it reaches the tile's level. From 6 with
        // level 1 it goes 4, 2, 0 and then snaps to 1.
        byte level = IsoMap.levelAt(tileRow, tileCol);
        if (shownLevel > level) {
            shownLevel -= 2;
        } else {
            shownLevel = level;
        }
        // While a role in state 2 has an attachment, each paint releases the attachment's dormant
        // entry.
        if (state == 2 && attachment != null) {
            EntityManager.removeDormant(attachment.id);
        }
        // Attachments on layer 0 draw behind the body, and those on layer 1 draw in front.
        if (attachment != null && attachment.layer == 0) {
            attachment.paint(g);
        }
        switch (roleType) {
            case 0: {
                // frameIndex is clamped here because the action or facing may have changed since
                // updateFrame advanced it.
                if (frameIndex >= motionData[sortTable[action][clampIndex(facing)]].length) {
                    frameIndex = 0;
                }
                // With showAll off, type 0 bodies are skipped unless selected; the name and icons
                // below still draw.
                if (!showAll && this != EntityManager.target) {
                    break;
                }
                int y;
                if (moving) {
                    // A moving type 0 role is drawn 50 pixels above its position.
                    y = posY - IsoMap.cameraY - 50;
                } else {
                    y = getY();
                }
                // The sort tables hold three columns per action: facings 0 and 1 each have their
                // own, and 2..7 share column 2. isMirrored mirrors facings 3, 5 and 7.
                drawFigure(g, spriteImages, frameData[motionData[sortTable[action][clampIndex(facing)]][frameIndex]], tileData,
                        equipIndex, getX(), y, isMirrored());
                break;
            }
            case 2:
            case 3:
            case 9:
            case 10:
                // Codes of 1000 and above are built from equipment like player figures. Lower
                // codes use per-sprite sheets from the sprite vectors, where sortList holds three
                // motion indexes per action.
                if (roleId >= 1000) {
                    if (frameIndex >= motionData[sortTable[action][clampIndex(facing)]].length) {
                        frameIndex = 0;
                    }
                    drawFigure(g, spriteImages, frameData[motionData[sortTable[action][clampIndex(facing)]][frameIndex]],
                            tileData, equipIndex, getX(), getY(), isMirrored());
                    break;
                }
                if (frameIndex >= ((short[]) getMotionVector(roleId)
                        .elementAt(((short[]) sortList.elementAt(roleId))[action * 3 + clampIndex(facing)])).length) {
                    frameIndex = 0;
                }
                GameResources.drawTiles(g, getImage(roleId), getFrameVector(roleId),
                        ((short[]) getMotionVector(roleId)
                                .elementAt(((short[]) sortList.elementAt(roleId))[action * 3 + clampIndex(facing)]))[frameIndex],
                        getTileVector(roleId), getX(), getY(), isMirrored());
                break;
            case 5: {
                if (frameIndex >= motionData[sortTable[action][clampIndex(facing)]].length) {
                    frameIndex = 0;
                }
                int y;
                // While moving, the height stored in the current path step lifts the figure.
                if (moving && pathSteps != null && pathSteps.size() > 0) {
                    int[] step = (int[]) pathSteps.elementAt(0);
                    int height = step[2];
                    y = posY - IsoMap.cameraY - height;
                } else {
                    y = getY();
                }
                drawFigure(g, spriteImages, frameData[motionData[sortTable[action][clampIndex(facing)]][frameIndex]], tileData,
                        equipIndex, getX(), y, isMirrored());
                break;
            }
            default:
                break;
        }
        if (attachment != null && attachment.layer == 1) {
            attachment.paint(g);
        }
        // One icon is drawn above type 5 and type 0 roles: the leader icon, cycling over three
        // frames, or otherwise a side icon, with a bar in the role's colour in jadMode 0.
        if (roleType == 5 || roleType == 0) {
            int y;
            if (moving && pathSteps != null && pathSteps.size() > 0) {
                int[] step = (int[]) pathSteps.elementAt(0);
                int height = step[2];
                y = posY - IsoMap.cameraY - height;
            } else if (moving && pathSteps == null) {
                y = posY - IsoMap.cameraY - 50;
            } else {
                y = getY();
            }
            if (id == Station.getPlayer().leaderId) {
                GameCanvas2.resources.drawIcon(g, 208 + GameCanvas2.frameCounter % 3, getX() - 5, y - nameHeight + GameCanvas2.nameOffset - 1, 0);
            } else {
                if (GameCanvas2.jadMode == 0) {
                    g.setColor(barColors[colorIndex]);
                    g.fillRect(getX() - 6, y - nameHeight + GameCanvas2.nameOffset + 0, 10, 5);
                }
                if (side == 0) {
                    GameCanvas2.resources.drawIcon(g, 211 + GameCanvas2.frameCounter % 3, getX() - 3,
                            y - nameHeight + GameCanvas2.nameOffset - 1 + 0, 0);
                } else {
                    GameCanvas2.resources.drawIcon(g, 214 + GameCanvas2.frameCounter % 3, getX() - 3,
                            y - nameHeight + GameCanvas2.nameOffset - 1 + 0, 0);
                }
            }
        }
        // Friendly type 2 names show in full in gameMode 0 or when selected; otherwise only their
        // first character shows.
        if (roleType == 2 && !enemy) {
            if (Actor.gameMode != 0 && this != EntityManager.target) {
                GameResources.drawOutlinedString(g, displayName.substring(0, 1), getX(), getY() - nameHeight, 0, 22781, 17);
            } else {
                GameResources.drawOutlinedString(g, displayName, getX(), getY() - nameHeight, 0, 22781, 17);
            }
        } else if (roleType != 9 && (Actor.gameMode == 0 || this == EntityManager.target)) {
            int color = 16776960;
            if (enemy) {
                color = 16711680;
                if (roleType == 2 && state == 14) {
                    color = 16758456;
                }
            } else if (roleType == 2) {
                color = 22781;
            }
            int y;
            if (moving && pathSteps != null && pathSteps.size() > 0) {
                int[] step = (int[]) pathSteps.elementAt(0);
                int height = step[2];
                y = posY - IsoMap.cameraY - height;
            } else if (moving && pathSteps == null) {
                y = posY - IsoMap.cameraY - 50;
            } else {
                y = getY();
            }
            GameResources.drawOutlinedString(g, displayName, getX(), y - nameHeight + 0, 0, color, 17);
            // name and title are drawn to the left of displayName, shifted by half the name width
            // plus half a word width. The title moves one more word width left when a name is
            // present.
            if (roleType == 5 || roleType == 0) {
                if (name != null) {
                    GameResources.drawOutlinedString(g, name, getX() - (getNameWidth() >> 1) - (GameCanvas2.wordWidth >> 1),
                            y - nameHeight + 0, 0, 65297, 17);
                }
                if (title != null) {
                    int titleX;
                    if (name == null) {
                        titleX = getX() - (getNameWidth() >> 1) - (GameCanvas2.wordWidth >> 1);
                    } else {
                        titleX = getX() - (getNameWidth() >> 1) - (GameCanvas2.wordWidth >> 1) - GameCanvas2.wordWidth;
                    }
                    GameResources.drawOutlinedString(g, title, titleX, y - nameHeight + 0, 0, 16711934, 17);
                }
            }
        }
        // Damage numbers draw last so they stay on top.
        drawDamage(g);
    }

    public static void drawTargetMarker(Graphics g, int x, int y, boolean hostile) {
        // Alternates between two icons on each frame; hostile targets use a different pair.
        if (hostile) {
            GameCanvas2.resources.drawIcon(g, 241 + GameCanvas2.frameCounter % 2, x - 20, y - 13, 0);
            return;
        }
        GameCanvas2.resources.drawIcon(g, 243 + GameCanvas2.frameCounter % 2, x - 20, y - 13, 0);
    }

    public final void drawDamage(Graphics g) {
        // Only the first active slot is drawn and advanced per call. Its offset rises by 7 per
        // paint below 20 and by 4 from then on: 0, 7, 14, 21, 25, 29, and then 33 clears the slot,
        // so each number is shown six times. Type 1 shows an icon instead of digits.
        for (byte slot = 0; slot < 5; slot++) {
            if (damageValue[slot] > 0) {
                if (damageType[slot] == 1) {
                    GameCanvas2.resources.drawIcon(g, 196, getX() - 8, getY() - 30 - damageOffset[slot], 0);
                } else {
                    // Centred by half of digitCount * 10, where digitCount also counts the sign
                    // glyph.
                    drawNumber(g, getX() - (digitCount(damageValue[slot]) * 10 >> 1), getY() - 30 - damageOffset[slot],
                            damageValue[slot], damageType[slot], enemy);
                }
                if (damageOffset[slot] < 20) {
                    damageOffset[slot] += 7;
                } else {
                    damageOffset[slot] += 4;
                }
                if (damageOffset[slot] >= 30) {
                    damageValue[slot] = 0;
                }
                return;
            }
        }
    }

    // Slot 0 holds the sign glyph; the remaining slots hold the decimal digits.
    public static void drawNumber(Graphics g, int x, int y, int value, byte type, boolean hostile) {
        // count is the number of digits plus one. For 123, count is 4: digits[1] = 123 / 100 = 1,
        // digits[2] = (123 - 100) / 10 = 2 and digits[3] = (123 - 20) % 10 = 3.
        byte count = digitCount(value);
        byte[] digits = new byte[count];
        for (int i = 1; i < count; i++) {
            if (i == 1) {
                digits[i] = (byte) (value / pow(10, count - 2));
            } else if (i == count - 1) {
                digits[i] = (byte) ((value - digits[i - 1] * pow(10, count - i)) % 10);
            } else {
                int consumed = 0;
                for (int j = 2; j <= i; j++) {
                    consumed += digits[j - 1] * pow(10, count - j);
                }
                digits[i] = (byte) ((value - consumed) / pow(10, count - i - 1));
            }
        }
        int base;
        // Type 3 and hostile roles use their own glyph rows. Each row has digits 0 to 9 and then
        // the sign glyph at offset 10.
        if (type == 3) {
            base = 22;
        } else if (hostile) {
            base = 33;
        } else {
            base = 2;
        }
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                GameCanvas2.resources.drawIcon(g, 195 + base + 10, x + i * 10, y, 0);
            } else {
                GameCanvas2.resources.drawIcon(g, 195 + base + digits[i], x + i * 10, y, 0);
            }
        }
    }

    public static byte digitCount(int number) {
        // Returns the decimal digit count plus one for the sign slot: 7 gives 2 and 123 gives 4.
        // Zero and negative values give 2, and values of 10^8 or more give 1.
        byte digits = 1;
        for (int i = 1; i <= 8; i++) {
            if (number < pow(10, i)) {
                digits = (byte) (i + 1);
                break;
            }
        }
        return digits;
    }

    public static int pow(int base, int exp) {
        // Plain repeated multiplication; results beyond int range wrap around.
        if (exp == 0) {
            return 1;
        }
        int result = base;
        for (int i = 1; i < exp; i++) {
            result *= base;
        }
        return result;
    }

    public final void addDamage(byte type, int value) {
        // Fills the first free slot, and type 1 stores 1 so the slot counts as used. With all five
        // busy, slot 0 is overwritten and restarts at offset 0.
        boolean full = true;
        for (byte i = 0; i < 5; i++) {
            if (damageValue[i] == 0) {
                full = false;
                damageType[i] = type;
                damageValue[i] = value;
                damageOffset[i] = 0;
                if (type == 1) {
                    damageValue[i] = 1;
                }
                break;
            }
        }
        if (full) {
            damageType[0] = type;
            damageValue[0] = value;
            damageOffset[0] = 0;
            if (type == 1) {
                damageValue[0] = 1;
            }
        }
    }

    public final void updateFrame() {
        // Advances one frame per tick and acts on wrap-around, where a rest action falls back to
        // action 0.
        switch (roleType) {
            case 0:
            case 5:
                if (++frameIndex >= motionData[sortTable[action][clampIndex(facing)]].length) {
                    frameIndex = 0;
                    if (isRestAction(action)) {
                        setAction((byte) 0);
                        return;
                    }
                }
                break;
            case 2:
            case 3:
            case 9:
            case 10:
                if (roleId >= 1000) {
                    if (++frameIndex >= motionData[sortTable[action][clampIndex(facing)]].length) {
                        frameIndex = 0;
                        if (isRestAction(action)) {
                            setAction((byte) 0);
                            return;
                        }
                        // Action 3 simply restarts at frame 0 rather than falling back.
                        if (action == 3) {
                            frameIndex = 0;
                            return;
                        }
                    }
                    break;
                }
                // Sheet sprites clamp first because setAction may have switched to a shorter
                // motion since the last tick.
                if (frameIndex >= ((short[]) getMotionVector(roleId)
                        .elementAt(((short[]) sortList.elementAt(roleId))[action * 3 + clampIndex(facing)])).length) {
                    frameIndex = 0;
                }
                if (++frameIndex >= ((short[]) getMotionVector(roleId)
                        .elementAt(((short[]) sortList.elementAt(roleId))[action * 3 + clampIndex(facing)])).length) {
                    frameIndex = 0;
                    if (isRestAction(action)) {
                        setAction((byte) 0);
                        return;
                    }
                    // When action 3 ends, type 2 sprites with id 78 or more are deactivated;
                    // others replay it.
                    if (action == 3) {
                        if (roleType == 2 && roleId >= 78) {
                            active = false;
                            return;
                        }
                        break;
                    }
                    // A finished type 2 action of 4 or above clears specialFlag first, so
                    // setAction accepts the return to action 0.
                    if (roleType == 2 && action >= 4) {
                        specialFlag = 0;
                        setAction((byte) 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void setAction(byte newAction) {
        // While moving in action 23, every change is refused; only stopping moving lets another
        // action in.
        if (moving && action == 23) {
            return;
        }
        // A switch between two rest actions is refused, so a rest animation is not restarted.
        if (isRestAction(action) && isRestAction(newAction)) {
            return;
        }
        // For type 2, an action of 4 or above with specialFlag 1 cannot be interrupted.
        if (roleType == 2) {
            if (action >= 4 && specialFlag == 1) {
                return;
            }
            specialFlag = 0;
        }
        action = newAction;
        // Rest actions are remapped in order: defaultAction unless it is 9, then back to the
        // request for sheet-drawn type 2, then 22 when mounted or 26 when riding. Later remaps
        // win.
        if (isRestAction(action)) {
            if (defaultAction != 9) {
                action = defaultAction;
            }
            if (roleType == 2 && roleId < 1000) {
                action = newAction;
            }
            if (mounted) {
                action = 22;
            } else if (riding) {
                action = 26;
            }
        }
        // The remaps below test newAction, not the remapped action, and the last match wins.
        // Mounted and moving with newAction 1 ends as 23, while mounted alone gives 6.
        if (pendingFlag) {
            if (newAction == 0) {
                action = 8;
            } else if (newAction == 1) {
                action = 9;
            }
        }
        // Entering action 3 (dying) empties hp.
        if (action == 3) {
            hp = 0;
        }
        if (mounted) {
            if (newAction == 0) {
                action = 5;
            } else if (newAction == 1) {
                action = 6;
            } else if (newAction == 4) {
                action = 21;
            }
        } else if (riding) {
            if (newAction == 0) {
                action = 24;
            } else if (newAction == 1) {
                action = 25;
            } else if (newAction == 4) {
                action = 27;
            }
        }
        if (moving && (newAction == 0 || newAction == 1 || newAction == 4)) {
            action = 23;
        }
    }

    public final boolean isMirrored() {
        if (facing != 3 && facing != 5 && facing != 7) {
            return false;
        }
        return true;
    }

    public static void loadTileData() {
        // tileData doubles as the loaded flag, so a second call does nothing. These tables must be
        // loaded before drawFigure, updateFrame or the size helpers read them.
        if (tileData != null) {
            return;
        }
        tileData = GameResources.readQuadShortTable("/tile.dat");
        spellData = GameResources.readBytes("/spell.dat");
        frameData = GameResources.readTripleMatrix("/frame.dat");
        motionData = GameResources.readShortJagged("/motion.dat");
        equipData = GameResources.readByteCube("/equip.dat");
        tileGroups = GameResources.readBytePairs("/eg.dat");
        sortTable = GameResources.readByteJagged("/sort.dat");
    }

    public static void loadSceneData() {
        // tileList doubles as the loaded flag, so repeated calls keep the first load.
        if (tileList != null) {
            return;
        }
        tileList = GameResources.readTriples("/tile1.dat", null);
        frameList = GameResources.readChunkedShorts("/frame1.dat", null);
        motionList = GameResources.readShortArrays("/motion1.dat", null);
        sortList = GameResources.readShortArrayList("/sort1.dat", null);
        npcData = GameResources.readShortJaggedByte("/npcData.dat");
    }

    public static void loadRoleImages() {
        UiSkin.readPak("role");
        int count;
        // jadMode decides how many sheets, from s0.png onward, are read: 8, 6 or 1. Every
        // spellData value that drawFigure uses must be below this count.
        if (GameCanvas2.jadMode == 2) {
            count = 8;
        } else if (GameCanvas2.jadMode == 1) {
            count = 6;
        } else {
            count = 1;
        }
        spriteImages = new Image[count];
        for (int i = 0; i < spriteImages.length; i++) {
            spriteImages[i] = UiSkin.loadImage(new StringBuffer().append("s").append(i).append(".png").toString());
        }
        markImage = UiSkin.loadImage("m.png");
    }

    public static void faceToward(Role from, Role to) {
        // Aligned roles get a straight facing: 4 when the other is in a lower row, 7 in a higher
        // row, 5 in a lower column and 6 in a higher one. Any diagonal quadrant gets 0 to 3; a
        // smaller row and column give 0. Sharing a tile leaves the facing unchanged.
        if (from.tileRow == to.tileRow || from.tileCol == to.tileCol) {
            if (from.tileRow != to.tileRow && from.tileCol == to.tileCol) {
                if (from.tileRow > to.tileRow) {
                    from.setFacing((byte) 4);
                } else {
                    from.setFacing((byte) 7);
                }
            } else if (from.tileRow == to.tileRow && from.tileCol != to.tileCol) {
                if (from.tileCol > to.tileCol) {
                    from.setFacing((byte) 5);
                } else {
                    from.setFacing((byte) 6);
                }
            }
        } else if (from.tileRow > to.tileRow && from.tileCol > to.tileCol) {
            from.setFacing((byte) 0);
        } else if (from.tileRow < to.tileRow && from.tileCol < to.tileCol) {
            from.setFacing((byte) 1);
        } else if (from.tileRow > to.tileRow && from.tileCol < to.tileCol) {
            from.setFacing((byte) 2);
        } else if (from.tileRow < to.tileRow && from.tileCol > to.tileCol) {
            from.setFacing((byte) 3);
        }
    }

    public final int getNameWidth() {
        // Sums the per-character widths of the canvas font; paint uses this to place the name and
        // title left of displayName.
        int width = 0;
        int length = displayName.length();
        for (int i = 0; i < length; i++) {
            width += GameCanvas2.instance.font.charWidth(displayName.charAt(i));
        }
        return width;
    }

    public static void drawFigure(Graphics g, Image[] images, short[] anchors, short[][] tileDefs, short[] equipment, int x, int y,
            boolean mirror) {
        // Row 0 holds plain rotations indexed by the rotation nibble, and row 1 the same rotations
        // with a horizontal mirror.
        int[][] transforms = {{UiSkin.transformNone, UiSkin.transformRot270, UiSkin.transformRot180, UiSkin.transformRot90},
                {UiSkin.transformMirrorH, UiSkin.transformRot90Mirror, UiSkin.transformFlipV, UiSkin.transformRot270Mirror}};
        // Each part is three shorts. The first has the tile id in its high byte (byte -1 means
        // empty), plus a flip flag in bits 4 to 7 and the rotation in bits 0 to 3 of its low byte;
        // the other two are the x and y offsets. Example 0x0512: tile 5, flipped, rotation 2.
        int count = anchors.length / 3;
        for (int i = 0; i < count; i++) {
            byte tileByte;
            if ((tileByte = (byte) (anchors[i * 3] >> 8)) != -1) {
                short tile;
                // Ids above 127 are stored as negative bytes and recovered with & 0xff.
                if (tileByte < 0) {
                    tile = (short) (tileByte & 0xff);
                } else {
                    tile = (short) tileByte;
                }
                byte partSlot = tileGroups[tile][1];
                byte group = tileGroups[tile][0];
                short equipped;
                byte part;
                // A negative equipment entry, or a part of -1, leaves this piece undrawn.
                if ((equipped = equipment[group]) >= 0 && (part = equipData[group][equipped][partSlot]) != -1) {
                    boolean flipped = (anchors[i * 3] & 0xff) >> 4 == 1;
                    byte rotation = (byte) (anchors[i * 3] & 0xf);
                    // Rows of tileDefs hold four shorts per part: source x, source y, width << 8 |
                    // height, and pivotX << 8 | pivotY.
                    byte width = (byte) (tileDefs[tile][part * 4 + 2] >> 8);
                    byte height = (byte) (tileDefs[tile][part * 4 + 2] & 0xff);
                    byte pivotX = (byte) (tileDefs[tile][part * 4 + 3] >> 8);
                    byte pivotY = (byte) (tileDefs[tile][part * 4 + 3] & 0xff);
                    short offsetX = anchors[i * 3 + 1];
                    short offsetY = anchors[i * 3 + 2];
                    byte anchorX = pivotX;
                    byte anchorY = pivotY;
                    byte spanX = width;
                    byte spanY = height;
                    // Quarter turns swap the drawn width and height used for the anchor.
                    if (rotation == 1 || rotation == 3) {
                        spanX = height;
                        spanY = width;
                    }
                    // Mirroring negates the x offset, toggles the flip and turns rotation r into
                    // (4 - r) % 4, so 1 and 3 swap.
                    if (mirror) {
                        flipped = mirror ^ flipped;
                        offsetX = (short) -offsetX;
                        rotation = (byte) ((4 - rotation) % 4);
                    }
                    if (flipped) {
                        anchorX = (byte) (spanX - pivotX);
                    }
                    // The anchor is the pivot moved to where it lands after the transform, so the
                    // part's pivot ends at the frame offset.
                    switch (rotation) {
                        case 1:
                            anchorX = (byte) (spanX - pivotY);
                            if (mirror) {
                                anchorY = (byte) (spanY - pivotX);
                                break;
                            }
                            anchorY = pivotY;
                            break;
                        case 2:
                            anchorY = (byte) (spanY - pivotY);
                            if (mirror) {
                                anchorX = pivotX;
                                break;
                            }
                            anchorX = (byte) (spanX - pivotX);
                            break;
                        case 3:
                            if (mirror) {
                                anchorX = pivotX;
                                break;
                            }
                            anchorX = pivotY;
                            anchorY = (byte) (spanY - pivotX);
                            break;
                        default:
                            break;
                    }
                    // An unset sheet index is replaced by 0 in the shared spellData array.
                    if (spellData[tile] == -1) {
                        spellData[tile] = 0;
                    }
                    // The last argument, 20, equals Graphics.TOP | Graphics.LEFT.
                    UiSkin.drawImageClipped(g, images[spellData[tile]], tileDefs[tile][part * 4], tileDefs[tile][part * 4 + 1],
                            width, height, transforms[flipped ? 1 : 0][rotation], x + (offsetX - anchorX),
                            y + (offsetY - anchorY), 20);
                }
            }
        }
    }

    public static int getWidth(short[] motion) {
        if (motion == null) {
            return 0;
        }
        // A motion array is an equipment array with a frame counter at length - 2. A counter of
        // 10000 or more takes its motion index from length - 3, with the frame at counter % 10000
        // and wrapping to 10000. A lower counter uses length - 4 and wraps to 0. A counter of
        // 10003 on a three-frame motion is reset to 10000, frame 0.
        int cursor = motion.length - 2;
        short frame;
        if (motion[cursor] >= 10000) {
            if (motion[cursor] % 10000 >= motionData[motion[cursor - 1]].length) {
                motion[cursor] = 10000;
            }
            frame = motionData[motion[cursor - 1]][motion[cursor] % 10000];
        } else {
            if (motion[cursor] >= motionData[motion[cursor - 2]].length) {
                motion[cursor] = 0;
            }
            frame = motionData[motion[cursor - 2]][motion[cursor]];
        }
        return getFrameWidth(frame, motion);
    }

    public static int getFrameWidth(int frame, short[] equipment) {
        // Spans from the leftmost part edge (x offset minus pivotX) to the rightmost edge;
        // rotation is not considered. With no visible part the result is -2000.
        int min = 1000;
        int max = -1000;
        int count = frameData[frame].length / 3;
        for (int i = 0; i < count; i++) {
            byte tile = (byte) (frameData[frame][i * 3] >> 8);
            if (tile != -1 && equipment[tileGroups[tile][0]] >= 0) {
                short part = equipData[tileGroups[tile][0]][equipment[tileGroups[tile][0]]][tileGroups[tile][1]];
                if (tile != -1 && part != -1) {
                    byte width = (byte) (tileData[tile][part * 4 + 2] >> 8);
                    byte pivotX = (byte) (tileData[tile][part * 4 + 3] >> 8);
                    int left = frameData[frame][i * 3 + 1] - pivotX;
                    if (min > left) {
                        min = left;
                    }
                    if (max < left + width) {
                        max = left + width;
                    }
                }
            }
        }
        return max - min;
    }

    public static int getHeight(short[] motion) {
        if (motion == null) {
            return 0;
        }
        // Uses the same counter lookup and wrap as getWidth, which can write the counter back.
        int cursor = motion.length - 2;
        short frame;
        if (motion[cursor] >= 10000) {
            if (motion[cursor] % 10000 >= motionData[motion[cursor - 1]].length) {
                motion[cursor] = 10000;
            }
            frame = motionData[motion[cursor - 1]][motion[cursor] % 10000];
        } else {
            if (motion[cursor] >= motionData[motion[cursor - 2]].length) {
                motion[cursor] = 0;
            }
            frame = motionData[motion[cursor - 2]][motion[cursor]];
        }
        return getFrameHeight(frame, motion);
    }

    public static int getFrameHeight(int frame, short[] equipment) {
        // bounds start at 0, so the origin always lies inside the measured span. y offsets are
        // negated so that up is positive.
        int[] bounds = new int[2];
        int count = frameData[frame].length / 3;
        for (int i = 0; i < count; i++) {
            byte tile = (byte) (frameData[frame][i * 3] >> 8);
            if (tile != -1 && equipment[tileGroups[tile][0]] >= 0) {
                short part = equipData[tileGroups[tile][0]][equipment[tileGroups[tile][0]]][tileGroups[tile][1]];
                if (tile != -1 && part != -1) {
                    byte rotation = (byte) (frameData[frame][i * 3] & 0xf);
                    byte height = (byte) (tileData[tile][part * 4 + 2] & 0xff);
                    byte pivotX = (byte) (tileData[tile][part * 4 + 3] >> 8);
                    byte pivotY = (byte) (tileData[tile][part * 4 + 3] & 0xff);
                    int top = -frameData[frame][i * 3 + 2];
                    byte anchorY = pivotY;
                    byte span = height;
                    // Only the anchor moves with rotation; height is not swapped for quarter
                    // turns.
                    switch (rotation) {
                        case 1:
                            anchorY = pivotY;
                            break;
                        case 2:
                            anchorY = (byte) (span - pivotY);
                            break;
                        case 3:
                            anchorY = (byte) (span - pivotX);
                            break;
                        default:
                            break;
                    }
                    if (bounds[0] < top + anchorY) {
                        bounds[0] = top + anchorY;
                    }
                    if (bounds[1] > top - (height - anchorY)) {
                        bounds[1] = top - (height - anchorY);
                    }
                }
            }
        }
        return bounds[0] - bounds[1];
    }

    public static int getSpriteHeight(int index, short spriteId) {
        // Measures the vertical extent of a sheet frame, from the smallest y offset to the largest
        // offset plus part height; a frame with no parts gives -2000.
        short min = 1000;
        int max = -1000;
        int count = ((short[]) getFrameVector(spriteId).elementAt(index)).length / 3;
        for (int i = 0; i < count; i++) {
            // In these sheet frames the part index sits above bit 6 of the first short, and the
            // size short packs width << 8 | height.
            short tile = (short) (((short[]) getFrameVector(spriteId).elementAt(index))[i * 3] >> 6);
            byte size = (byte) (((short[]) getTileVector(spriteId).elementAt(tile))[2] & 0xff);
            short offset = ((short[]) getFrameVector(spriteId).elementAt(index))[i * 3 + 2];
            if (min > offset) {
                min = offset;
            }
            if (max < offset + size) {
                max = offset + size;
            }
        }
        return max - min;
    }

    public static int getSpriteWidth(int index, short spriteId) {
        // Works like getSpriteHeight along x, using the width byte and the x offsets.
        short min = 1000;
        int max = -1000;
        int count = ((short[]) getFrameVector(spriteId).elementAt(index)).length / 3;
        for (int i = 0; i < count; i++) {
            short tile = (short) (((short[]) getFrameVector(spriteId).elementAt(index))[i * 3] >> 6);
            byte size = (byte) (((short[]) getTileVector(spriteId).elementAt(tile))[2] >> 8);
            short offset = ((short[]) getFrameVector(spriteId).elementAt(index))[i * 3 + 1];
            if (min > offset) {
                min = offset;
            }
            if (max < offset + size) {
                max = offset + size;
            }
        }
        return max - min;
    }

    public static void drawFigureAt(Graphics g, short[] motion, int x, int y, int width, int height) {
        if (motion == null) {
            return;
        }
        // The counter is advanced before the lookup, so each call shows the next frame.
        int cursor = motion.length - 2;
        motion[cursor]++;
        short frame;
        if (motion[cursor] >= 10000) {
            if (motion[cursor] % 10000 >= motionData[motion[cursor - 1]].length) {
                motion[cursor] = 10000;
            }
            frame = motionData[motion[cursor - 1]][motion[cursor] % 10000];
        } else {
            if (motion[cursor] >= motionData[motion[cursor - 2]].length) {
                motion[cursor] = 0;
            }
            frame = motionData[motion[cursor - 2]][motion[cursor]];
        }
        int frameHeight = getHeight(motion);
        // The figure is centred horizontally. Vertically its feet go at y + height - (height -
        // frameHeight) / 2, so a box of 60 and a frame of 40 put them at y + 50, centring the
        // figure.
        drawFigure(g, spriteImages, frameData[frame], tileData, motion, x + (width >> 1),
                y + (height - (height - frameHeight >> 1)), false);
    }

    public static void drawRoleIcon(Graphics g, int roleCode, int x, int y) {
        // Codes below 1000 map to a sheet sprite and show the first frame of motion entry 1, which
        // is action 0 with facing 1. The icon is centred on its width, with the foot line placed
        // height + 2 below y.
        if (roleCode < 1000) {
            short spriteId;
            int extentX = getSpriteWidth(((short[]) getMotionVector(spriteId = Dialogue.getSpriteId((short) roleCode))
                    .elementAt(((short[]) sortList.elementAt(spriteId))[1]))[0], spriteId);
            int extentY = getSpriteHeight(((short[]) getMotionVector(spriteId)
                    .elementAt(((short[]) sortList.elementAt(spriteId))[1]))[0], spriteId);
            GameResources.drawTiles(g, getImage(spriteId), getFrameVector(spriteId),
                    ((short[]) getMotionVector(spriteId).elementAt(((short[]) sortList.elementAt(spriteId))[1]))[0],
                    getTileVector(spriteId), x + (extentX >> 1), y + extentY + 2, false);
            return;
        }
        // Codes of 1000 and above use the npcData equipment array chosen by getSpriteIndex, with
        // the shared action 0, facing 1 motion.
        int width = getFrameWidth(motionData[sortTable[0][1]][0], npcData[getSpriteIndex(roleCode)]);
        int height = getFrameHeight(motionData[sortTable[0][1]][0], npcData[getSpriteIndex(roleCode)]);
        drawFigure(g, spriteImages, frameData[motionData[sortTable[0][1]][0]], tileData, npcData[getSpriteIndex(roleCode)],
                x + (width >> 1), y + height, false);
    }

    public final void reset() {
        // Drops all path state and makes the current tile the target; a diagonal facing of 4 to 7
        // becomes a random 0 to 3.
        path.removeAllElements();
        pendingPath.removeAllElements();
        targetRow = tileRow;
        targetCol = tileCol;
        if (facing >= 4) {
            facing = (byte) GameResources.randomInt(4);
        }
        pathDirty = false;
    }

    public static void drawPortraitFrame(Graphics g, short[] equipComp, int x, int y) {
        // jadMode picks which part triple of frame 0 is shown; 27, 30 and 33 each start a triple.
        // An empty equipment group draws icon 195 instead.
        int slot;
        if (GameCanvas2.jadMode == 2) {
            slot = 30;
        } else if (GameCanvas2.jadMode == 1) {
            slot = 27;
        } else {
            slot = 33;
        }
        byte tile = (byte) (frameData[0][slot] >> 8);
        if (equipComp[tileGroups[tile][0]] < 0) {
            GameCanvas2.resources.drawIcon(g, 195, x - 8, y - 7, 0);
            return;
        }
        byte part = equipData[tileGroups[tile][0]][equipComp[tileGroups[tile][0]]][tileGroups[tile][1]];
        byte width = (byte) (tileData[tile][part * 4 + 2] >> 8);
        byte height = (byte) (tileData[tile][part * 4 + 2] & 0xff);
        // Drawn untransformed and centred on x, y.
        UiSkin.drawImageClipped(g, spriteImages[spellData[tile]], tileData[tile][part * 4], tileData[tile][part * 4 + 1], width,
                height, 0, x - (width >> 1), y - (height >> 1), 20);
    }

    public static void drawPortraitAt(Graphics g, short[] equipComp, int x, int y) {
        // Picks the part as drawPortraitFrame does, but draws it with its top-left corner at x, y.
        int slot;
        if (GameCanvas2.jadMode == 2) {
            slot = 30;
        } else if (GameCanvas2.jadMode == 1) {
            slot = 27;
        } else {
            slot = 33;
        }
        byte tile = (byte) (frameData[0][slot] >> 8);
        if (equipComp[tileGroups[tile][0]] < 0) {
            GameCanvas2.resources.drawIcon(g, 195, x, y, 0);
            return;
        }
        byte part = equipData[tileGroups[tile][0]][equipComp[tileGroups[tile][0]]][tileGroups[tile][1]];
        byte width = (byte) (tileData[tile][part * 4 + 2] >> 8);
        byte height = (byte) (tileData[tile][part * 4 + 2] & 0xff);
        UiSkin.drawImageClipped(g, spriteImages[spellData[tile]], tileData[tile][part * 4], tileData[tile][part * 4 + 1], width,
                height, 0, x, y, 20);
    }

    public static int getHeadWidth(short[] equipComp) {
        byte tile = (byte) (frameData[0][27] >> 8);
        // There is no empty-slot check here, so the group's equipment entry must be 0 or more. The
        // method returns that part's width byte, and getHeadHeight returns its height byte.
        byte part = equipData[tileGroups[tile][0]][equipComp[tileGroups[tile][0]]][tileGroups[tile][1]];
        return tileData[tile][part * 4 + 2] >> 8;
    }

    public static int getHeadHeight(short[] equipComp) {
        byte tile = (byte) (frameData[0][27] >> 8);
        byte part = equipData[tileGroups[tile][0]][equipComp[tileGroups[tile][0]]][tileGroups[tile][1]];
        return tileData[tile][part * 4 + 2] & 0xff;
    }

    public void onTap(int x, int y) {}

    public void onKey(int key) {}

    public void onIdle() {}

    public static int getSpriteIndex(int index) {
        // Maps a role code to an npcData row. Codes 1000 to 1049 give 0 and 1050 to 1099 give 19.
        // Codes 1100 to 1499 cycle through 0 to 18 (1130 gives 11). From 1500, rows cycle with
        // period 23 starting at 19 (1500 gives 19, 1504 gives 0). Codes below 1000 give 0.
        int result = 0;
        if (index >= 1000 && index < 1100) {
            if (index <= 1049) {
                result = 0;
            } else {
                result = 19;
            }
        } else if (index >= 1100 && index < 1500) {
            result = index % 1100 % 19;
        } else if (index >= 1500) {
            result = (index + 19 - 1500) % 23;
        }
        return result;
    }

    public static byte clampIndex(byte b) {
        // Facings of 2 and up share sort column 2; negative values pass through unchanged.
        if (b >= 2) {
            return 2;
        }
        return b;
    }

    public static boolean isRestAction(byte b) {
        // setAction keeps these rest actions from replacing each other, and updateFrame ends them
        // after one cycle.
        if (b == 2 || (b >= 10 && b <= 20)) {
            return true;
        }
        if (b == 22) {
            return true;
        }
        return false;
    }

    public final byte getSkillLevel() {
        // Only the highest occupied slot counts: slot 0 or no slot gives 0, slots 1 to 4 give 1
        // and slots 5 to 9 give 2. Buffs in slots 0 and 6 give 2, and negative values are ignored.
        byte highestLevel = 0;
        for (int i = buffs.length - 1; i >= 0; i--) {
            if (buffs[i] > 0) {
                highestLevel = (byte) i;
                break;
            }
        }
        if (highestLevel == 0) {
            return 0;
        }
        if (highestLevel < 5) {
            return 1;
        }
        return 2;
    }

    public final void clampStats() {
        // An inconsistent pair is reset to 1/1. For example, maxHp 50 with hp 60 becomes
        // 1 and 1.
        if (hp < 0 || maxHp <= 0 || maxHp < hp) {
            maxHp = 1;
            hp = 1;
        }
        if (mp < 0 || maxMp <= 0 || maxMp < mp) {
            maxMp = 1;
            mp = 1;
        }
    }

    public static Vector getMotionVector(short spriteId) {
        // Sprite ids 78 to 999 read from the Alt vectors; every other id, including codes of 1000
        // and up, reads from the vectors loaded by loadSceneData. The frame and tile getters below
        // split ids the same way.
        if (spriteId >= 78 && spriteId < 1000) {
            return motionListAlt;
        }
        return motionList;
    }

    public static Vector getFrameVector(short spriteId) {
        if (spriteId >= 78 && spriteId < 1000) {
            return frameListAlt;
        }
        return frameList;
    }

    public static Vector getTileVector(short spriteId) {
        if (spriteId >= 78 && spriteId < 1000) {
            return tileListAlt;
        }
        return tileList;
    }

    public static Image getImage(short spriteId) {
        // Sheets for ids 78 to 999 come from imageCache under their decimal key; every other id
        // shares markImage.
        if (spriteId >= 78 && spriteId < 1000) {
            return (Image) imageCache.get(new StringBuffer().append("").append(spriteId).toString());
        }
        return markImage;
    }

    /**
     * What a player's own data and another player's share: L id, U name, S level, I hp, I mp,
     * I maxHp, I maxMp, B state, B step, B side, B colorIndex, U equipment codes.
     */
    public final void readPlayer(java.io.DataInputStream in) throws java.io.IOException {
        // Fields must be read in the order listed above. The x step comes from the step byte and
        // the y step is half of it, so 5 gives {5, 2}.
        id = in.readLong();
        displayName = in.readUTF();
        roleLevel = in.readShort();
        hp = in.readInt();
        mp = in.readInt();
        maxHp = in.readInt();
        maxMp = in.readInt();
        state = in.readByte();
        stepSize[1] = (byte) ((stepSize[0] = in.readByte()) >> 1);
        side = in.readByte();
        colorIndex = in.readByte();
        equipIndex = GameResources.parseCodes(in.readUTF());
        // nameHeight is measured from frame 0 with the new equipment, so equipIndex must be parsed
        // first and loadTileData must already have run.
        nameHeight = (short) (getFrameHeight(0, equipIndex) + GameCanvas2.lineHeight);
    }
}
