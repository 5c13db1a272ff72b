/*
 * A follower sprite bound to another Role, its master, which it trails through a ten-step history
 * of positions. The constructor reads its fields from the stream, links itself as the master's
 * pet, fills the history behind the master, and chooses an appearance from roleId. update either
 * replays the history one step per call or walks toward a goal set by goTo, then goes back to
 * trailing once it stops beside its master. paint draws the name and an optional level-up bubble
 * above the sprite.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PlayerSprite extends Dialogue {

	public long masterId;
	public Role master, goal;
	/**
	 * This holds ten entries of x, y and facing. Index 0 is the oldest and is where the sprite is
	 * drawn, and index 9 is the newest.
	 */
	public short[][] trail = new short[10][3];
	public int nameColor = 0x55FE;
	public String[] levelUpText = { "升级了！" };
	public boolean trailing = true, showingMessage;

	public PlayerSprite(final DataInputStream in) {
		super();
		try {
			masterId = in.readLong();
			roleLevel = in.readShort();
			name = in.readUTF();
			roleId = in.readShort();
			nameColor = in.readInt();

			roleType = 9;
			// The followed entity must already exist under the same id, because master is
			// dereferenced right away.
			goal = master = (Role) EntityManager.findEntityById(masterId);
			master.pet = this;

			// 按朝向预先填充轨迹
			if (master.facing == 0) {
				// Pushing from i = 9 down to 0 leaves the point furthest from the master in
				// trail[0]. For facing 0, that point is 9 * stepSize[1] below the master, and
				// trail[9] is the master's own position.
				for (int i = 9; i >= 0; --i) {
					pushTrail(master.posX, master.posY + i * stepSize[1], 0);
				}
			}
			if (master.facing == 1) {
				for (int i = 9; i >= 0; --i) {
					pushTrail(master.posX, master.posY - i * stepSize[1], 1);
				}
			}
			if (master.facing == 2) {
				for (int i = 9; i >= 0; --i) {
					pushTrail(master.posX + i * stepSize[0], master.posY, 2);
				}
			}
			if (master.facing == 3) {
				for (int i = 9; i >= 0; --i) {
					pushTrail(master.posX - i * stepSize[0], master.posY, 3);
				}
			}

			// Only in these two cases is the sprite placed and added to EntityManager here.
			// Otherwise it is not added at this point.
			if (GameCanvas2.screenState == 4) {
				placeAtTrail();
			} else if (master.id != Station.getPlayer().id) {
				placeAtTrail();// 如果进入其他地图
			}

			roleId = Dialogue.toGroup(roleId);

			if (roleId < 1000) {
				// Ids 78 to 999 are remapped through sectionIndex. Unknown ids fall back to 74, and
				// the original id is kept in fallbackId.
				if (roleId < 1000 && roleId >= 78) {
					if (Dialogue.sectionIndex != null
							&& Dialogue.sectionIndex.get("" + roleId) != null) {
						roleId = Short.parseShort((String) Dialogue.sectionIndex
								.get("" + roleId));
					} else {
						fallbackId = roleId;
						roleId = 74;
					}
				}
				nameHeight = (short) (Role.getSpriteHeight(((short[]) Role.getMotionVector(roleId).elementAt(((short[]) Role.sortList.elementAt(roleId))[0]))[0], roleId) + GameCanvas2.lineHeight);
			} else {
				// Only ids of 1000 or more carry this extra UTF string, so the length of the
				// stream data depends on roleId.
				String equipData;
				if ((equipData = in.readUTF()) != null && !equipData.equals("")) {
					applyStyle(roleId, equipData);
					nameHeight = 65;
				} else {
					selectStyle(roleId);
					nameHeight = (short) (Role.getFrameHeight(0, equipIndex) + GameCanvas2.lineHeight);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Call this after the trail is filled, because the sprite is placed at trail[0]. It also
	 * registers the sprite with EntityManager and marks the tile it stands on.
	 */
	public final void placeAtTrail() {
		setPosition(trail[0][0], trail[0][1]);
		lastRow = targetRow = tileRow = IsoMap.screenToTileX(trail[0][0],
				trail[0][1]);
		lastCol = targetCol = tileCol = IsoMap
				.screenToTileY(trail[0][0], trail[0][1]);
		setFacing(master.facing);
		stepSize[1] = stepSize[0] = 4;
		EntityManager.addEntity(this);
		IsoMap.setMarker(tileRow, tileCol, true);
	}

	/**
	 * 读取人物的数据。
	 * 
	 */
	public final void readState(final DataInputStream data) {
		// This refreshes the same five fields the constructor reads. It does not relink master or
		// choose a new appearance.
		try {
			masterId = data.readLong();
			roleLevel = data.readShort();
			name = data.readUTF();
			roleId = data.readShort();
			nameColor = data.readInt();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将位置追加到轨迹末尾，其余位置依次前移
	 * 
	 * @param x
	 *            x坐标
	 * @param y
	 *            y坐标
	 * @param facing
	 *            朝向
	 */
	private void pushTrail(final int x, final int y, final int facing) {
		// The oldest entry is dropped, so the trail always holds the last ten points pushed.
		for (int i = 0; i < 9; ++i) {
			trail[i][0] = trail[i + 1][0];
			trail[i][1] = trail[i + 1][1];
			trail[i][2] = trail[i + 1][2];
		}
		trail[9][0] = (short) x;
		trail[9][1] = (short) y;
		trail[9][2] = (short) facing;
	}

	public final void goTo(final Role role) {
		goal = role;
		// The goal tile is the role's own column and the row two less than the role's row.
		setTargetClearPath(role.tileCol, (short) (role.tileRow - 2), true);
		setAction((byte) 1);// 移动
		trailing = false;
	}

	public final void update() {
		if (trailing) {
			// The sprite stands where the goal stood ten updates earlier. That point sits 10
			// pixels up and to the left of the goal, because of the offset in the push.
			setPosition(trail[0][0], trail[0][1]);
			setFacing((byte) trail[0][2]);
			pushTrail(goal.posX - 10, goal.posY - 10, goal.facing);
		} else {
			walkStep((byte) 0);
		}

		if (action == 0) {
			if (goal == master) {
				trailing = true;
				// Every entry is refilled with the master's current point, so the sprite does not
				// walk back along an old path when trailing resumes.
				for (int i = 9; i >= 0; --i) {
					pushTrail(master.posX - 10, master.posY - 10, goal.facing);
				}
				setAction((byte) 1);
			} else {
				// When it stops beside any other goal, action 2 makes later updates keep turning
				// the sprite to face that goal.
				setAction((byte) 2);
			}
		} else if (action == 2)
			Role.faceToward(this, goal);// 朝向
		setTile(IsoMap.screenToTileY(posX, posY), IsoMap.screenToTileX(posX, posY));

		// 离开原格子时清除其标记
		if (tileRow != lastRow || tileCol != lastCol) {
			IsoMap.setMarker(lastRow, lastCol, false);
			lastRow = tileRow;
			lastCol = tileCol;
			byte charHeight = IsoMap.levelAt(tileRow, tileCol);
			// lastRow and lastCol now equal the new tile, so this raises shownLevel to the new
			// tile's level whenever it was not higher.
			if (shownLevel <= charHeight)
				shownLevel = IsoMap.levelAt(lastRow, lastCol);
		}
		updateFrame();
		// The marker is set again on every update, after the old tile has been cleared.
		IsoMap.setMarker(tileRow, tileCol, true);
	}

	public final void paint(final Graphics g) {
		super.paint(g);
		if (Actor.gameMode == 0) {
			GameResources.drawOutlinedString(g, name, getX(), getY()
					- nameHeight, 0, nameColor, 17);
		} else {
			// Outside game mode 0, the name is drawn only for the local player's own follower.
			if (masterId == Station.getPlayer().id) {
				GameResources.drawOutlinedString(g, name, getX(), getY()
						- nameHeight, 0, nameColor, 17);
			}
		}
		if (showingMessage) {
			// The bubble is as wide as the text in characters, and it is centred on the sprite by
			// shifting left by half that width.
			BaseElement.drawBubble(
					g,
					levelUpText,
					levelUpText[0].length() * Bounds.charWidth,
					GameCanvas2.lineHeight + 1,
					getX()
							- (levelUpText[0].length() * Bounds.charWidth >> 1),
					getY() - nameHeight - GameCanvas2.lineHeight - 1, (byte) 0);
			// The bubble stays visible until a frame whose counter modulo 10 is 9.
			if (GameCanvas2.frameCounter % 10 > 8)
				showingMessage = false;
		}
	}
}
