/*
 * Keeps the game's actors in a static list of at most 200 with one actor per id, plus cached,
 * pooled and dormant side lists searched by id, and one current target. updateVisibility calls
 * update on each actor, sets its active flag from state, kind and gameMode, then falls back to the
 * controlled role as target if the target is null, inactive or out of range. Target choice in
 * setTarget, selectNextTarget and chooseTarget filters through isInRange, which reads
 * GameCanvas2.instance.controlledRole, so that must be set before any of them run. All state is
 * static and shared by every caller.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Class for handling and updating game actors  
 */
public final class EntityManager {

	/**
	 * Main actor list; addEntity keeps it at 200 or fewer and replaces any actor with the same id,
	 * so ids are unique here.
	 */
	public static Vector entities = new Vector(10);
	/**
	 * Filled only in debug mode, bounded by memBudgetA and holding one actor per id.
	 */
	public static Vector cachedEntities = new Vector(10);
	public static Vector pooledEntities = new Vector(10);
	/**
	 * Not emptied by clear, so dormant actors outlive a clear; removeDormant and updateDormant
	 * look them up by id.
	 */
	public static Vector dormantEntities = new Vector(10);
	public static Role target;
	
	/**
	 * Compared squared against posX and posY offsets, so a range of 80 accepts a squared distance
	 * below 6400.
	 */
	public static int targetRange = 80;

	public static void addEntity(Actor e) {
		Actor a = null;
		int i;

		// When the list is full the new actor is dropped silently, even one that would replace an
		// existing id.
		if(entities.size() >= 200) {
			return;
		}

		// If no actor shares the id, the loop ends with i equal to the size and nothing is
		// removed.
		for(i = 0, a = null; i < entities.size(); i++) {
			a = (Actor)entities.elementAt(i);
			if(e.id == a.id) break;
		}
		// An actor of e's id already in the list is replaced; the target of that id is cleared.
		if(i < entities.size()) {
			removeEntity(a);
		}

		entities.addElement(e);
	}

	public static void removeEntity(Actor e) {
		
		if(target != null && target.id == e.id) target = null;

		// Kind 3 actors are PlayerUnits whose animator sits in the same list, so it is removed and
		// unlinked along with the unit.
		if(e.roleType == 3) {
			entities.removeElement(((PlayerUnit)e).animator);
			((PlayerUnit)e).animator = null;
		}
		entities.removeElement(e);
	}

	/**
	 * Empties the active, cached and pooled lists and the target, but leaves dormantEntities as it
	 * is.
	 */
	public static void clear() {
		target = null;
		entities.removeAllElements();
		cachedEntities.removeAllElements();
		pooledEntities.removeAllElements();
	}

	public static int getEntityCount() {
		return entities.size();
	}

	// active entity on the given tile or with one of the listed tile offsets
	public static Actor findEntityAt(short tileX, short tileY) {
		// Inactive actors never match and the first match in list order wins; an actor at tileCol
		// 5, tileRow 7 matches tileX 6, tileY 5 through offset {0, -1}.
		byte[][] offsets = {{0, 0}, {-1, 0}, {0, -1}, {-1, -1}, {-2, -1}, {-1, -2}, {-2, -2}, {-3, -2}, {-2, -3}, {-3, -3}};
		for(int i = 0, sz = entities.size(); i < sz; i++) {
			Actor a = (Actor)entities.elementAt(i);
			for(int j = 0, n = offsets.length; j < n; j++) {
				if(a.active && a.tileCol + offsets[j][0] == tileY && a.tileRow + offsets[j][1] == tileX) return a;
			}
		}
		return null;
	}

	public static Actor findEntityById(final long id) {
		int i, sz;
		Actor a = null;
		for(i = 0, sz = entities.size(), a = null; i < sz; i++) {
			a = (Actor)entities.elementAt(i);
			if(id == a.id) return a;
		}
		return null;
	}
	
	/**
	 * Inactive actors, enemies in state 2, kinds 9 and 10, and actors outside the world are
	 * out of range. Distance is squared, e.g. 30 and 40 give 2500 < 6400 for range 80.
	 */
	public static boolean isInRange(Role e, int range) {
		if(e != null && e.active) {
			if(e.enemy && e.state == 2) return false;

			// getX and getY must lie on screen, edges included, while the distance uses posX and
			// posY against the controlled role.
			if(e.roleType != 9 && e.roleType != 10 && 
				e.getX() >= 0 && e.getX() <= GameCanvas.screenWidth && e.getY() >= 0 && e.getY() <= GameCanvas.screenHeight &&
					Math.abs(e.posX - GameCanvas2.instance.controlledRole.posX) * Math.abs(e.posX - GameCanvas2.instance.controlledRole.posX) +
					Math.abs(e.posY - GameCanvas2.instance.controlledRole.posY) * Math.abs(e.posY - GameCanvas2.instance.controlledRole.posY) 
						< range * range) 
				return true;
		}
		
		return false;
	}

	/**
	 * Null actors and enemies in state 2 are ignored; a redraw happens only when redraw is set.
	 */
	public static void setTarget(Role e, boolean redraw) {
		if(e == null) return;
		if(e.enemy && e.state == 2) return;
		
		target = e;
		// Picking a target stops the player and any vehicle from following and clears their
		// reached flag.
		Station.getPlayer().following = false;
		Station.getPlayer().reached = false;
		if(GameCanvas2.instance.vehicle != null) {
			GameCanvas2.instance.vehicle.following = false;
			GameCanvas2.instance.vehicle.reached = false;
		} 
		
		if(redraw) GameCanvas2.instance.repaintScreen();
	}
	
	// cycle to the next target in range
	public static void selectNextTarget() {
		// A null or missing target gives -1, so the scan starts at index 0.
		int i = entities.indexOf(target);
		if(i < 0) i = 0;
		int sz = entities.size();
		// Wraps with modulo from the current target, which its own id check skips; target must be
		// non-null here, since its id is read for each candidate.
		for(int j = 0; j < sz; j++) {
			Actor a = (Actor)entities.elementAt((i+j) % sz);
			if(a.roleType != 9 && a.roleType != 1 && a.id != EntityManager.target.id && 
					isInRange((Role)a, targetRange)) {
				setTarget((Role)a, true);
				break;
			}
		}
	}

	// best target
	// is one in same cell
	// is one in same facing direction
	public static boolean chooseTarget(boolean acceptAdjacent) {
		// Saved so the return value can report whether the target changed.
		Role old = target;
        int i, d = 0, dx = 0, dy = 0, oldDist = 0;

        Role best;
		int bestDist = 1000000;
		Role player;

		best = null;
		player = GameCanvas2.instance.controlledRole;
		boolean nearFound = false;
		Vector targets = new Vector();

		// Candidates skip dead enemies, the player, kinds 1 and 9 and anything out of range; a
		// later same-tile or adjacent match overwrites an earlier one.
		for(i = 0; i < entities.size(); i++) {
			Actor e = (Actor)entities.elementAt(i);
			if(e.enemy && e.state == 2) continue;
			if(e == player || e.roleType == 1 || e.roleType == 9) continue;
			if(!isInRange((Role)e, targetRange)) continue;
			targets.addElement(e);

			if(e.tileCol == player.tileCol && e.tileRow == player.tileRow) {
				best = (Role)e;
				nearFound = true;
			} else if(acceptAdjacent) {
				// also accept a kind 2 entity on a neighbouring tile
				if(Math.abs(e.tileCol - player.tileCol) <= 1 && Math.abs (e.tileRow - player.tileRow) <= 1 && 
						e.roleType == 2) {
					best = (Role)e;
					nearFound = true;
				}
			}
		}

		if(!nearFound) {
			// Facing 0 keeps roles with smaller posY, 1 larger posY, 2 smaller posX and 3 larger
			// posX; any other facing picks nothing here.
			switch(player.facing) {
			case 0:
				for(i = 0; i < targets.size(); i++) {
					Role e = (Role)targets.elementAt(i);
					if(e.enemy && e.state == 2) continue;

					// The axis across the facing counts double. Example: dx 10, dy 20 gives 40;
					// kind 2 makes it 120, a non-enemy 400.
					d = Math.abs(player.posX - e.posX)*2 + Math.abs(player.posY - e.posY);
					if(e.roleType == 2) {
						d *= 3;
					} else if(!e.enemy) {
						d *= 10;
					}
					if(bestDist > d && player.posY > e.posY) {
						bestDist = d;
						best = e;
					}
				}
				break;
			case 1:
				for(i = 0; i < targets.size(); i++) {
					Role e = (Role)targets.elementAt(i);
					if(e.enemy && e.state == 2) continue;

					d = Math.abs(player.posX - e.posX)*2 + Math.abs(player.posY - e.posY);
					if(e.roleType == 2) {
						d *= 3;
					} else if(!e.enemy) {
						d *= 10;
					}
					if(bestDist > d && player.posY < e.posY) {
						bestDist = d;
						best = e;
					}
				}
				break;
			case 2:
				for(i = 0; i < targets.size(); i++) {
					Role e = (Role)targets.elementAt(i);
					if(e.enemy && e.state == 2) continue;

					// Sideways facings double the vertical axis instead, e.g. dx 10, dy 20 gives
					// 50.
					d = Math.abs(player.posX - e.posX) + Math.abs(player.posY - e.posY)*2;
					if(e.roleType == 2) {
						d *= 3;
					} else if(!e.enemy) {
						d *= 10;
					}
					if(bestDist > d && player.posX > e.posX) {
						bestDist = d;
						best = e;
					}
				}
				break;
			case 3:
				for(i = 0; i < targets.size(); i++) {
					Role e = (Role)targets.elementAt(i);
					if(e.enemy && e.state == 2) continue;

					d = Math.abs(player.posX - e.posX) + Math.abs(player.posY - e.posY)*2;
					if(e.roleType == 2) {
						d *= 3;
					} else if(!e.enemy) {
						d *= 10;
					}
					if(bestDist > d && player.posX < e.posX) {
						bestDist = d;
						best = e;
					}
				}
				break;
			default:
				break;
			}
		}

		// With nothing found, the old target is kept, or the player if there was none.
		if(best == null) {
			best = old == null ? player : old;
		}

		// A non-enemy old target changes only when best is strictly closer by the
		// facing-weighted distance; an enemy old target is never replaced here.
		if(old != null && old != player) {
			if(!old.enemy) {
				// These weights match the switch: facing 0 or 1 gives dx 2, dy 1, and facing 2 or
				// 3 gives dx 1, dy 2.
				dx = player.facing != 2 && player.facing != 3 ? 2 : 1;
				dy = player.facing != 0 && player.facing != 1 ? 2 : 1;

				oldDist = Math.abs(player.posX - old.posX) * dx + Math.abs(player.posY - old.posY) * dy;
				if(oldDist > Math.abs(player.posX - best.posX) * dx + Math.abs(player.posY - best.posY) * dy)
					setTarget(best, true);
			}
		} else {
			setTarget(best, true);
		}

		// A best that setTarget rejects leaves target unchanged, so this returns false.
		return target != old;
	}

	public static Actor getEntity(int i) {
		// Indices past the end give null; a negative index throws from elementAt.
		if(i < entities.size()) 
			return (Actor)entities.elementAt(i);
		return null;
	}
	
	// find in the dormant actors list
	private static Actor findDormantById(final long id) {
		Actor a = null;
		for(int i = 0; i < dormantEntities.size(); i++) {
			a = (Actor)dormantEntities.elementAt(i);
			if(a.id == id) return a;
		}
		return null;
	}

	// remove a dormant npc; a linked one is also detached from its partner
	public static void removeDormant(final long id) {
		Actor a = null;
		
		a = findDormantById(id);
		// Only Npcs are removed: mode 0 directly, mode 1 after unlinking its partner and clearing
		// that actor's attachment; other modes stay.
		if(a != null && a instanceof Npc) {
			if(((Npc)a).mode == 0) {
				dormantEntities.removeElement(a);
			} else if(((Npc)a).mode == 1) {
				((Npc)a).partner = null;
				Actor e = findEntityById(((Npc)a).partnerId);
				if(e != null) e.attachment = null;
				dormantEntities.removeElement(a);
			}
		}
	}
	
	public static int indexOfDormant(Actor a) {
		for(int i = 0; i < dormantEntities.size(); i++) {
			// Matches by id, so a different object with the same id counts as found.
			if(((Actor)dormantEntities.elementAt(i)).id == a.id) return i;
		}
		return -1;
	}
	
	// give a dormant npc a new id and effect
	public static void updateDormant(final long id, final long newId, int effectId) {
		Actor a = null;
		
		a = findDormantById(id);
		if(a != null && a instanceof Npc) {
			// Changing the id means later lookups must use newId.
			a.id = newId;
			((Npc)a).anchor.spriteId = effectId;
		}
	}
	
	public static Actor findCached(long id) {
		int i, sz;
		Actor a = null;
		for(i = 0, sz = cachedEntities.size(), a = null; i < sz; i++) {
			a = (Actor)cachedEntities.elementAt(i);
			if(id == a.id) return a;
		}
		return null;
	}
	
	public static Actor findPooled(long id) {
		int i, sz;
		Actor a = null;
		for(i = 0, sz = pooledEntities.size(), a = null; i < sz; i++) {
			a = (Actor)pooledEntities.elementAt(i);
			if(id == a.id) return a;
		}
		return null;
	}
	
	/**
	 * Runs only in debug mode and while below memBudgetA.
	 */
	public static void cacheEntity(Actor e) {
		if(!GameCanvas2.debugEnabled) return;
		if(cachedEntities.size() >= GameCanvas2.memBudgetA) {
			return;
		}
		
		// An existing entry with the same id is dropped and the new actor appended at the end.
		if(findCached(e.id) != null) {
			cachedEntities.removeElement(findCached(e.id));
		}
		cachedEntities.addElement(e);
	}
	
	public static void poolEntity(Actor e) {
		if(!GameCanvas2.debugEnabled) return;
		// Same as cacheEntity but bounded by memBudgetB.
		if(pooledEntities.size() >= GameCanvas2.memBudgetB) {
			return;
		}
		
		if(findPooled(e.id) != null) {
			pooledEntities.removeElement(findPooled(e.id));
		}
		pooledEntities.addElement(e);
	}
	
	public static void removeCached(long id) {
		for(int i = 0, sz = cachedEntities.size(); i < sz; i++) {
			if(id == ((Actor)cachedEntities.elementAt(i)).id) {
				// Only the first match is removed; returning at once keeps the stale size from
				// mattering.
				cachedEntities.removeElementAt(i);
				return;
			}
		}
	}
	
	public static void removePooled(long id) {
		for(int i = 0, sz = pooledEntities.size(); i < sz; i++) {
			if(id == ((Actor)pooledEntities.elementAt(i)).id) {
				pooledEntities.removeElementAt(i);
				return;
			}
		}
	}
	
	public static void logEntity(long id) {
		if(!GameCanvas2.debugEnabled) return;
		
		// Sends the id as decimal text, only in debug mode.
		GameCanvas2.connection.send(16777249, id + "");
	}

	public static void updateVisibility() {
        for(Enumeration e = entities.elements(); e.hasMoreElements();) {
            Actor a = (Actor)e.nextElement();
            // Every actor is updated before its active flag is decided.
            a.update();

            // The player is active unless in state 11 or 12.
            if(a.id == Station.getPlayer().id) {
				if(a.state != 11 && a.state != 12)
					a.active = true;  
				else a.active = false;
				continue;
			}
            if(a.roleType == 9) {
                // Another player's kind 9 sprite is active only outside gameModes 2 to 6 and while
                // its master is not in state 10, 11 or 12.
                if(((PlayerSprite)a).masterId != Station.getPlayer().id) {
                    if(Actor.gameMode != 3 && Actor.gameMode != 2 && Actor.gameMode != 4 &&
                    		Actor.gameMode != 5 && Actor.gameMode != 6) {
                        Actor master = ((PlayerSprite)a).master;
                        if(master.state != 11 && master.state != 12 && master.state != 10) {
                        	a.active = true;
                        } else {
                            a.active = false;
                        }
                    } else {
                    	a.active = false;
                    }
                    continue;
                }
                // The player's own sprite hides while the player is in state 11 or 12, otherwise
                // it falls through to active.
                if(Station.getPlayer().state == 12 || Station.getPlayer().state == 11) {
                    a.active = false;
                    continue;
                }
            } else if(a.roleType != 3) {
                // In gameMode 3, non-enemies other than kinds 2, 3 and 10 stay active only as
                // party members of the player.
                if(Actor.gameMode == 3 && a.roleType != 3 && a.roleType != 10 && a.roleType != 2 && !a.enemy) {
                    if(Station.getPlayer().findMember(a.id) == null) {
                        a.active = false;
                        continue;
                    }
                } else if(Actor.gameMode != 4 && Actor.gameMode != 5 && Actor.gameMode != 6 || a.roleType == 2) {
                    if(a.state == 11 || a.state == 12 || a.state == 10) {
                        a.active = false;
                        continue;
                    }
                    // leave the current visibility unchanged
                    if(a instanceof Role && ((Role) a).roleId >= 78 && a.state == 2) {
                        continue;
                    }
                } else if(Station.getPlayer().findMember(a.id) == null) {
                    a.active = false;
                    continue;
                }
            }
            
            // Any actor no branch skipped, kind 3 included, becomes active.
            a.active = true;
        }

        if(target == null || !target.active || !isInRange(target, targetRange)) {
            // Falls back to the controlled role without a repaint.
            setTarget(GameCanvas2.instance.controlledRole, false);
        }
    }         
    
    // set the active flag on all entities
    public static void setAllActive(boolean active) {
        for(int i = 0, sz = entities.size(); i < sz; i++) {
        	((Actor)entities.elementAt(i)).active = active;
        }
	}

	public static void drawOverlays(Graphics g) {
		Actor a;
		
		for(int i = 0, sz = entities.size(); i < sz; i++) {
			a = (Actor)entities.elementAt(i);
			// Kind 2 actors are Dialogues; only showing ones draw their lines.
			if(a.roleType == 2 && ((Dialogue)a).showing) 
				((Dialogue)a).drawLines(g);
		}
	}
	
}
