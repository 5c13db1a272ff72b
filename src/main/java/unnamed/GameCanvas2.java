/*
 * Runs the client as a canvas whose thread polls the shared server connection, sends a periodic
 * heartbeat and repaints on a fixed frame budget. paintScreen branches on screenState to draw the
 * splash, staged resource loading, login menu, map-loading progress, play view, ending and exit
 * pages. UI commands arrive through onFormCommand as colon-separated strings and are routed by
 * their first token to handlers that send messages, queue RequestTask work or open forms built
 * from XML templates. Most state is static and reached through instance, and setState and
 * setSubState must be used to switch screens because they reset counters, forms and readiness.
 */
package unnamed;


import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MainMidlet;

public final class GameCanvas2 extends GameCanvas implements Runnable {

	/**
	 * Target length of one loop pass in milliseconds; run() waits out the rest of it when a pass
	 * finishes early, so 80 allows about 12 passes a second.
	 */
	private static int frameDelay = 80;
	/**
	 * Measured in initResources as the width of one CJK glyph of the shared font; most text and
	 * button placement is in multiples of it.
	 */
	public static int wordWidth;
	public static int lineHeight;
	/**
	 * Set in the constructor; static methods and other classes reach the single canvas through it,
	 * so nothing may call them before construction.
	 */
	public static GameCanvas2 instance;
	public Font font;
	/**
	 * The loop in run() continues only while this field holds the running thread; stopGame clears
	 * it, so the loop exits after its current pass. It is volatile so that clearing it from
	 * another thread is seen.
	 */
	private volatile Thread gameThread;

	// 基础状态
	public static byte screenState;
	/**
	 * Sub-mode of the play screen: 0 is normal play and 1 draws a timed notice box; setSubState
	 * also restarts frameCounter.
	 */
	public static byte subState;
	/**
	 * A single timestamp slot written by setTimer and tested by checkTimer for the splash steps;
	 * paintLogo also reads it to draw its countdown.
	 */
	private long[] keyTimers = new long[1]; //按键延时
	/**
	 * Position in the login menu list; the key and pointer handlers wrap it at both ends of the
	 * platform's slot-order table.
	 */
	private byte menuIndex = 0;
	/**
	 * Created at loading step 11; painted as the world in play and behind the ending sequence.
	 */
	private IsoMap menuScene;// 演示地图
	/**
	 * The role that receives taps and drags and is drawn in the first status row; onMapChange
	 * switches it between the player and the vehicle.
	 */
	public Role controlledRole = Station.getPlayer();
	/**
	 * When non-null, onMapChange copies positions between it and the player as control passes
	 * between them.
	 */
	public PlayerUnit vehicle;
	/**
	 * Null until a login or game command opens one; replaced by those commands, and paintOverlay
	 * ends the game once it reports closed.
	 */
	public static GameConnection connection;// 游戏服务器连接
	/**
	 * Shared step counter: the resource-loading screen counts it to 34, the map-loading screen
	 * counts it as a percentage to 100.
	 */
	public static int loadProgress;
	public static String smsText;
	public static String userName;
	public static String password;
	public static String newPassword;
	public static GameResources resources = new GameResources();
	/**
	 * Background HTTP fetch started by the "htp" command.
	 */
	public HttpConnection httpTask = null;
	/**
	 * Default id restored by parseUserInfo and parseCustInfo when the reply has result code 1.
	 */
	public String userId = "b10451295";
	public String sessionKey = "";
	/**
	 * Connection mode, 0 or 1; stored under httpKey by the "cm" command and shown as one of two
	 * labels in the login form. Platform 3 forces 1 in the constructor.
	 */
	public byte netMode = 0; //联网方式
	public static String saveTx = "";
	public byte chatChannel;//聊天频道
	public String chatText;
	public int chatSenderId;
	public byte oldRole;
	/**
	 * Taken from the part of the "game" application property after its first hyphen.
	 */
	public static String channelId;//渠道id
	public static String gameId;//游戏id
	/**
	 * From the "jad" property, 1 when absent; 0 disables music and the status-row frame art, and
	 * also blocks pathing on mode-2 maps.
	 */
	public static byte jadMode;//jad类型
	/**
	 * Record-store name of the current role's hotkeys; set to the role id by loadHotkeys and the
	 * hotkey savers.
	 */
	public static String saveKey = "";
	public static String settingKey = "set";
	public static String httpKey = "http";
	public static String subgameKey = "subgame";
	public static String oldAccountKey = "old";
	public static String oldRoleKey = "oldRole";
	public static String netTipKey = "nettip";
	public static String phoneKey = "PHONE";
	/**
	 * Both vectors hold pairs of entries: the message type as a decimal string followed by the
	 * text. addMessage puts types 0 and 1 here and the rest in dialogs, and paintOverlay consumes
	 * them two entries at a time from the front.
	 */
	public static Vector chatMsgs = new Vector();
	public static Vector dialogs = new Vector();
	/**
	 * Pixels the front chat banner has moved left; it grows by 5 per overlay paint and restarts
	 * with each pass.
	 */
	private static short chatScrollX = 0;
	private static short dialogTimer = 0;
	/**
	 * Full passes the current banner has completed; type 0 is removed after two, type 1 after one.
	 */
	private byte cScrolls = 0;//聊天框滚动次数
	/**
	 * Set by initMiniMap from the screen width: 10 on 128-pixel screens, else 0; it pulls the
	 * status rows left.
	 */
	private byte layoutMode = 0;
	public static byte gridSpacing = 0;
	public static byte gridRows = 0;
	public static byte cellWidth;
	public static boolean compactLayout = false;
	/**
	 * Indexed by the message type stored with each queued message, so types run from 0 to 4.
	 */
	public int[] chatColors = {16776960, 16777215, 65280, 16711680, 16155629};
	/**
	 * Checked when map loading reaches 100: if set, the ending sequence (state 8) runs instead of
	 * play, and the flag is cleared.
	 */
	public boolean playEnding;
	/**
	 * Incremented by every paintScreen; drives blink and animation phases and the 600-frame
	 * timeout of subState 1.
	 */
	public static int frameCounter;
	public String[] reservedTexts = new String[3];
	/**
	 * The 22 setting bytes laid out in saveSettings; created at loading step 13, so commands that
	 * read it need loading to have passed that step.
	 */
	public byte[] settings;
	public byte unreadCount;//未读消息数
	public static FormPanel mainForm;
	/**
	 * Splash progress; any value of 32 or more ends the splash, so paintLogo and the pointer
	 * handler jump to 48 to leave at once.
	 */
	public int introStep;
	/**
	 * Filled from /logo/logo0.png to /logo/logo13.png by loadImages and set to null when the
	 * splash ends, freeing them.
	 */
	public static Image[] logoImages = new Image[14];
	public static Image image12;
	public static Image image13;
	public byte yecxState = 0;
	/**
	 * Rows of {x, y, kind}; paintMarkers draws only kinds 4 and 2, each with its own icon.
	 */
	public byte[][] mapMarkers;
	public static boolean soundOn;
	/**
	 * overlayActive records that a full-screen form is covering the map, so closing it can request
	 * a map rebuild.
	 */
	public static boolean overlayEnabled;
	public static boolean debugEnabled;
	public static boolean overlayActive;
	public boolean nameOverflow;
	public static String subgameId = "0";
	public byte platformType;
	public static String gameName;
	/**
	 * Loop passes since the last heartbeat; sendHeartbeat fires at 250 and the login and game
	 * commands restart it for each new connection.
	 */
	private int sendCounter = 0;
	public static boolean isChatOpen;
	/**
	 * Raw offset of the default time zone in milliseconds, read at loading step 29 and added to
	 * currentTime by paintClock.
	 */
	private long timezoneOffset;
	public static String platformName;
	private Image ltImage;
	public static boolean showPower;
	/**
	 * Values shown by paintPowerBar; skillIndex places a marker along a 60-pixel bar as a fraction
	 * of skillMax, and paintProgress resets all of them.
	 */
	public static int myHp;
	public static int maxHp;
	public static int skillIndex = -1;
	public static int skillMax = 900;
	/**
	 * Marker style: -2 hides it, while -1, 0 and 1 choose the three-frame icon families starting
	 * at 211, 208 and 214.
	 */
	public static byte markerType = -2;
	public static int markerX = 0;
	public static int markerY = 0;
	/**
	 * When set, charge and login flows skip the preliminary request task and go straight to the
	 * payment one.
	 */
	public static boolean payMode;
	public Image logonImage = null;
	/**
	 * Set when the "lookNpc" command starts a path and cleared by a tap on the map in play.
	 */
	public static boolean pathFinding;
	public static Hashtable textSegments;
	public static Hashtable textParams;
	/**
	 * Bytes of network traffic; the "flow" command reports it in kilobytes by shifting right 10,
	 * so 5,120 shows as 5k.
	 */
	public static int flowBytes = 0;
	/**
	 * When present, entry 0 is a login address "ip:port:subgame:account" and entry 1 the account
	 * name; loaded from oldAccountKey and rewritten by handleLoginCommand.
	 */
	public static String[] savedAccount = new String[2];
	public static boolean hasSavedAccount;
	/**
	 * When set, the next handleLoginCommand stores its address as the saved account and then
	 * clears this flag.
	 */
	public static boolean reqRegister;
	public static boolean autoLogon;
	/**
	 * Millisecond time of the last phone-number request; checkPhoneTime requests again once a day
	 * has passed.
	 */
	public static long phoneTime = 0L;
	public static String phoneNumber = "";
	public static boolean cacheEnabled;
	/**
	 * Memory budgets chosen once by chooseMemoryLevel from total memory and jadMode.
	 */
	public static int memSlot = 5;
	public static byte memBudgetA = 50;
	public static byte memBudgetB = 50;
	public static byte memBudgetC;
	/**
	 * Cycles 0 to 5 in the busy animation; half of it picks one of three spinner icons.
	 */
	public int animTick = 0;
	public int barX = 0;
	/**
	 * Time the last loop pass took, used to size the wait before the next one.
	 */
	public long frameMillis;
	/**
	 * Wrapped tip text shown on the map-loading screen; cleared on entering play so the next load
	 * picks a new random tip.
	 */
	public static String[] loadLines;
	/**
	 * Moves 20 per paint on the login screen and reverses above 235 or below 100.
	 */
	public int panelY = 100;
	public boolean panelDirUp = true;
	/**
	 * Half-width of the clip that reveals the selected menu item; grows by 5 per paint to two
	 * characters plus 5, and each move resets it to 0 so the item opens again from the centre.
	 */
	public int slideOffset;
	public int menuY;
	public boolean miniMapHidden;
	/**
	 * Anchor of the mini-map drawing area; initMiniMapScale moves it above the chat lines and
	 * centres the scaled map on it.
	 */
	private int mapAnchorX = GameCanvas.screenWidth - 29;
	private int mapAnchorY = 0;
	public int mapX = mapAnchorX;
	public int mapY = mapAnchorY;
	/**
	 * Scale of one tile on the mini map, times 1000, set by initMiniMapScale; drawWidth and
	 * drawHeight are the whole map's size in pixels.
	 */
	public int tileWidth = 0;
	public int tileHeight = 0;
	public int drawWidth = 0;
	public int drawHeight = 0;
	public int mapWidth = 0;
	public int mapHeight = 0;
	private Image miniMapTrim;
	private Image miniMapFrame;
	private Image iconFriend;
	private Image iconEnemy;
	/**
	 * Square mini-map panel, a quarter of the screen width, with its centre in centerX and
	 * centerY.
	 */
	public static short miniMapW;
	public static short miniMapH;
	public static short centerX;
	public static short centerY;
	/**
	 * Offsets that move the projected map so the controlled role sits at the panel centre;
	 * recomputed every mini-map paint.
	 */
	public static short shiftX;
	public static short shiftY;
	public static short miniMapX;
	public static short miniMapY;
	private Image miniMapImage;
	/**
	 * Frames since a ping was placed, or -1 when none; pingX and pingY are unshifted mini-map
	 * coordinates.
	 */
	public byte pingTimer = -1;
	public int pingX = 0;
	public int pingY = 0;
	/**
	 * Horizontal scroll of the location text when it is wider than the panel.
	 */
	public int nameScroll;
	/**
	 * Extra top margin for the banner and status rows; one line plus 4 for players at level 10 or
	 * lower after the ending is skipped by a tap.
	 */
	public int topOffset;
	/**
	 * 0 disables weather, 1 draws falling streaks, 2 draws drifting dots.
	 */
	public byte weatherMode;
	private byte dropCols = 17;
	private byte dropRows = 11;
	/**
	 * Per-drop [column][row] {x, y} positions built by initWeather.
	 */
	private int[][][] rainDrops;
	/**
	 * Camera position of the ending sequence and the point it pans toward.
	 */
	public int endX;
	public int endY;
	public int endTargetX;
	public int endTargetY;
	public int endFrame;
	public int endLine;
	public int endBarH;
	public int endBarY;
	public int endBottomY;
	public int endTopY;
	public int endTextOffset;
	/**
	 * Phase of the ending: 0 diagonal pan, 1 per-axis approach, 2 colour countdown, 3 band slide.
	 */
	public byte endState;
	/**
	 * Row 0 holds resource paths and row 1 their MIME types, index-aligned for BgmPlayer.
	 */
	public static final String[][] bgmFiles = {{"/hill.mid", "/open.mid"}, {"audio/midi", "audio/midi"}};
	public static final int[] bgmTypes = {1, 1};
	public static BgmPlayer bgmPlayer;
	/**
	 * Set by the browser thread in openUrl; the next paintScreen then calls stopGame.
	 */
	public boolean exiting;
	public int clockHour = 0;
	public int clockMinute = 0;
	/**
	 * Queue of "form" or "form.element" paths that updateNavigation opens and activates.
	 */
	public static Vector pendingNavigation;

	/**
	 * The creation order matters: the font is measured before anything lays out text, and gameId
	 * must be known before detectPlatform and the memory choice run.
	 */
	public GameCanvas2(MainMidlet m) {
		super(m);

		super.midlet = m;

		initResources();

		super.baseResources = resources;

		String game;
		// The property is split at its first hyphen, so "abc-xy" gives game id "abc" and channel
		// "xy"; the value is expected to contain a hyphen, and without the property the defaults
		// apply.
		if ((game = super.midlet.getAppProperty("game")) == null) {
			gameId = "rhas";
			channelId = "at";
		} else {
			gameId = game.substring(0, game.indexOf("-"));
			channelId = game.substring(game.indexOf("-") + 1, game.length());
		}
		/*游戏JAD配置*/
		String jad;
		if ((jad = super.midlet.getAppProperty("jad")) == null) {
			jadMode = 1;
		} else {
			jadMode = Byte.parseByte(jad);
		}

		// Depends on gameId being set just above.
		platformType = detectPlatform();

		gameName = super.midlet.getAppProperty("gn");
		if (gameName == null) {
			gameName = "all_b";
		}

		// The mini map is enabled only when the "buf" property is absent.
		IsoMap.hasMinimap = super.midlet.getAppProperty("buf") == null;
		instance = this;
		String[] account;//用户名和密码
		// Stored user name and password from the record "user", used to prefill the login form.
		if ((account = GameResources.loadStrings("user", 2)) != null) {
			userName = account[0];
			password = account[1];
		}
		String[] subgame;
		if ((subgame = GameResources.loadStrings(subgameKey, 1)) != null) {
			subgameId = subgame[0];
		}

		// Platform 3 always uses mode 1; other platforms take the first byte of the stored setting
		// if one exists.
		if (platformType == 3) {
			netMode = 1;
		} else {
			byte[] httpSetting;
			if ((httpSetting = GameResources.loadRecord(httpKey)) != null) {
				netMode = httpSetting[0];
			}
		}

		savedAccount = GameResources.loadStrings(oldAccountKey, 2);

		if (savedAccount != null) {
			hasSavedAccount = true;
		}
		byte[] role;
		if ((role = GameResources.loadRecord(oldRoleKey)) != null) {
			oldRole = role[0];
		}
		byte[] nettip;
		// The presence of the record alone clears the tip flag; its content is not read.
		if ((nettip = GameResources.loadRecord(netTipKey)) != null) {
			RequestTask.tipShown = false;
		}
		String[] phone;
		// The phone record holds a millisecond timestamp as text, then the number; a non-numeric
		// timestamp makes parseLong throw.
		if ((phone = GameResources.loadStrings(phoneKey, 2)) != null) {
			phoneTime = Long.parseLong(phone[0]);
			phoneNumber = phone[1];
		}
		platformName = System.getProperty("microedition.platform");
		if (platformName == null) {
			platformName = "N/A";
		} else {
			platformName = platformName.trim();
		}

		// All fourteen splash images are loaded here, before the first paint.
		loadImages("/logo/logo");
		if (jadMode != 0) {
			bgmPlayer = new BgmPlayer(bgmFiles[0], bgmFiles[1], bgmTypes);
		}
		// State 0 stamps the splash timer through instance, which was assigned above;
		// chooseMemoryLevel reads jadMode, parsed earlier.
		setState((byte) 0);
		chooseMemoryLevel();
	}

	/**
	 * Loads the role's hotkey codes from the record named by its id. A record of 18 bytes or fewer
	 * counts as absent, and then every slot is copied from the presets. Otherwise the UTF-8 text
	 * is split on commas and fills the slots row by row, slot [i][j] taking codes[j + i *
	 * rowLength]; with rows of 9, slot [1][2] takes codes[11]. The split must yield an entry for
	 * every slot.
	 */
	public static void loadHotkeys(long roleId) {
		saveKey = Long.toString(roleId);
		byte[] record;
		if ((record = GameResources.loadRecord(saveKey)) != null && record.length <= 18) {
			record = null;
		}
		String text = null;
		if (record != null) {
			try {
				text = new String(record, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String[] codes;
		if ((codes = GameResources.splitString(text, ',')) == null) {
			for (int i = 0; i < GameResources.presetCodes.length; i++) {// a copy: the hotkeys change, the presets stay (g:rbk)
				System.arraycopy(GameResources.presetCodes[i], 0, Station.getPlayer().slotCodes[i], 0, GameResources.presetCodes[i].length);
			}
			return;
		}
		for (int i = 0; i < Station.getPlayer().slotCodes.length; i++) {
			int len = Station.getPlayer().slotCodes[i].length;
			for (int j = 0; j < len; j++) {
				Station.getPlayer().slotCodes[i][j] = codes[j + i * len];
			}
		}
	}

	/**
	 * Stores the new screen and runs that screen's entry steps; states without a branch here, such
	 * as 1, 7 or 100, only store the value.
	 */
	public final void setState(byte state) {
		screenState = state;
		// Entering play resets the loading counters so the next map load starts at 0 and draws a
		// new tip, then restarts track 0 if sound is on.
		if (state == 4) {
			loadProgress = 0;
			loadLines = null;
			subState = 0;
			if (soundOn && bgmPlayer != null) {
				bgmPlayer.play(0, 1, true);
			}
		} else if (state == 3) {//开始加载动画
			if (loadLines == null) {
				loadLines = wrapMainText(GameResources.getString(
						GameResources.iconIds[GameResources.randomInt(GameResources.iconIds.length)]));
			}
			instance.showForm(null);
			MapPacket.ready = false;
			loadProgress = 0;
			setReady(true);
		} else if (state == 0) {//开始介绍
			instance.setTimer((byte) 0);
		} else if (state == 2) {
			chatMsgs.removeAllElements();
			dialogs.removeAllElements();
			chatScrollX = 0;
			dialogTimer = 0;
			connection = null;
			saveTx = "";
			instance.setReady(true);
			instance.showForm(null);
			if (soundOn && bgmPlayer != null) {
				bgmPlayer.play(0, 1, true);
			}
		}

		// The login backdrop image is kept only on the login screen; paintLoadingScreen and
		// paintLogon reload it when needed.
		if (state != 2) {
			logonImage = null;
		}
	}

	/**
	 * Switches the play sub-mode, restarts the frame count that times subState 1, closes forms and
	 * clears the map-ready flag.
	 */
	public static void setSubState(byte state) {
		subState = state;
		frameCounter = 0;
		instance.showForm(null);
		MapPacket.ready = false;
	}

	/**
	 * When control returns to the player from the vehicle, the player takes the vehicle's position
	 * and target and must recompute its path. On the world map (mode 1), handing control to a
	 * type-3 role copies the player's position into the vehicle, so vehicle must already be set.
	 */
	public final void onMapChange(Role next) {
		if (vehicle != null && next == Station.getPlayer()) {//地图切换
			Station.getPlayer().posX = vehicle.posX;
			Station.getPlayer().posY = vehicle.posY;
			Station.getPlayer().targetRow = vehicle.targetRow;
			Station.getPlayer().targetCol = vehicle.targetCol;
			vehicle = null;
			Station.getPlayer().pathDirty = true;
		}
		if (IsoMap.mode == 1 && next.roleType == 3) {
			vehicle.posX = Station.getPlayer().posX;
			vehicle.posY = Station.getPlayer().posY;
			vehicle.targetRow = Station.getPlayer().targetRow;
			vehicle.targetCol = Station.getPlayer().targetCol;
			vehicle.worldX = Station.getPlayer().worldX;
			vehicle.worldY = Station.getPlayer().worldY;
			vehicle.tileRow = Station.getPlayer().tileRow;
			vehicle.tileCol = Station.getPlayer().tileCol;
		}
		controlledRole = next;
	}

	/**
	 * In play, lifting the pointer clears the pressed flag and idles the controlled role; drags
	 * pass only the y coordinate on to it.
	 */
	public final void onPointerReleased(int x, int y) {
		if (screenState == 4) {
			super.pointerDown = false;
			controlledRole.onIdle();
		}
	}

	public final void onPointerDragged(int x, int y) {
		if (screenState == 4) {
			controlledRole.onKey(y);
		}
	}

	/**
	 * Routes taps by screen; the splash only accepts taps on its sound prompt at introStep 1.
	 */
	public final void onPointerPressed(int x, int y) {
		if (screenState == 0) {
			if (introStep == 1) {
				// The shift binds after the subtraction, so the left button covers x below
				// (screenWidth - 120) / 2 in the bottom 50 pixels; on a 240-wide screen that is x
				// < 60, and the right button is x > 180. Platform 1 continues to the animated
				// logo, other platforms jump to 48 and end the splash.
				if (y > screenHeight - 50 && x < screenWidth - 120 >> 1) {
					soundOn = true;
					if (platformType == 1) {
						introStep++;
						return;
					}
					introStep = 48;
					return;
				}
				if (y > screenHeight - 50 && x > screenWidth + 120 >> 1) {
					soundOn = false;
					if (platformType == 1) {
						introStep++;
						return;
					}
					introStep = 48;
					return;
				}
			}
		} else {
			if (screenState == 7) {
				ConfigStore.pointerPressed(x, y);
				return;
			}
			if (screenState == 4) {//游戏
				// The small corner region holds the menu icon, so a tap there opens the main menu
				// instead of moving the role.
				if (isOkArea(x, y)) {
					mainForm.handle(null);
					showForm(mainForm);
					setReady(true);
					repaintScreen();
					return;
				}
				controlledRole.onTap(x, y);
				pathFinding = false;
				return;
			}
			// The menu shows five rows 20 pixels apart around menuY + 20, where the selected item
			// sits. A tap inside the centre column on the row directly above or two above moves
			// the selection back one or two and then activates the new item; any other tap above
			// just steps back one. Taps below mirror this, and a tap on the selected row activates
			// it. With 5 items at index 0, tapping the item above selects index 4 and runs it.
			if (screenState == 2) {//游戏菜单
				int len;
				if (platformType == 1) {
					len = GameResources.slotOrderExtra.length;
				} else if (platformType == 3) {
					len = GameResources.slotOrder.length;
				} else {
					len = GameResources.slotOrderAlt.length;
				}
				// Width of the tappable centre column, four glyphs; the shift binds after the
				// addition or subtraction, so its edges are (screenWidth - gap) / 2 and
				// (screenWidth + gap) / 2.
				int gap = wordWidth * 4;
				if (y < menuY + 20) {
					if (y > menuY && y < menuY + 20
							&& x > screenWidth - gap >> 1
							&& x < screenWidth + gap >> 1) {
						slideOffset = 0;
						menuIndex = (byte) ((menuIndex + len - 1) % len);
					} else {
						if (y <= menuY - 20 || y >= menuY
								|| x <= screenWidth - gap >> 1
								|| x >= screenWidth + gap >> 1) {
							slideOffset = 0;
							menuIndex--;
							if (menuIndex < 0) {
								menuIndex = (byte) (len - 1);
								return;
							}
							return;
						}
						slideOffset = 0;
						menuIndex = (byte) ((menuIndex + len - 2) % len);
					}
				} else if (y > menuY + 40) {
					if (y > menuY + 40 && y < menuY + 60
							&& x > screenWidth - gap >> 1
							&& x < screenWidth + gap >> 1) {
						slideOffset = 0;
						menuIndex = (byte) ((menuIndex + len + 1) % len);
					} else {
						if (y <= menuY + 60 || y >= menuY + 80
								|| x <= screenWidth - gap >> 1
								|| x >= screenWidth + gap >> 1) {
							slideOffset = 0;
							menuIndex++;
							if (menuIndex == len) {
								menuIndex = 0;
								return;
							}
							return;
						}
						slideOffset = 0;
						menuIndex = (byte) ((menuIndex + len + 2) % len);
					}
				}
				handleMenuSelect();
				return;
			}
			// Exit page: the bottom-left 50-pixel square opens the promotion page, the
			// bottom-right one quits.
			if (screenState == 10) {//退出选择
				if (y > screenHeight - 50 && x < 50) {
					openUrl(getPromoUrl());
					return;
				}
				if (y > screenHeight - 50 && x > screenWidth - 50) {
					stopGame();
					return;
				}
			} else if (screenState == 9) {
				if (y > screenHeight - 50 && x < 50) {
					setState((byte) 2);
					repaintScreen();
					return;
				}
				if (y > screenHeight - 50 && x > screenWidth - 50) {
					setState((byte) 10);
					repaintScreen();
					return;
				}
			} else if (screenState == 8) {//结局
				EntityManager.setAllActive(true);
				IsoMap.rebuildMap = true;
				setState((byte) 4);
				if (Station.getPlayer().roleLevel <= 10) {
					topOffset = Bounds.lineHeight + 4;
				} else {
					topOffset = 0;
				}
				initMiniMap();
				endState = 0;
			}
		}
	}

	/**
	 * 判断坐标是否在聊天框区域
	 */
	private static boolean isOkArea(int x, int y) {
		// True for a 17-pixel square near the bottom-right corner, the spot where paintGame draws
		// icon 62 when no form is open.
		if (x > screenWidth - 20
				&& y > screenHeight - 41
				&& x < screenWidth - 3
				&& y < screenHeight - 24) {
			return true;
		}
		return false;
	}

	/**
	 * Called for each repaint; every frame is cleared to black before the per-state painter runs.
	 */
	public final void paintScreen(Graphics g) {
		if (exiting) {
			stopGame();
		}
		// The counter returns to 0 on reaching the largest int, so the modulo phases taken from it
		// never go negative.
		if (frameCounter++ >= Integer.MAX_VALUE) {
			frameCounter = 0;
		}
		// Counts frames since the last reset; at exactly 40 one keep-alive is sent, then the count
		// parks at 45 so nothing more is sent until saveSettings sets it to 0 again.
		if (++Actor.idleTicks >= 40) {
			if (connection != null && !connection.isClosed() && Actor.idleTicks == 40) {
				connection.send(16777239, null);//保持连接
			}
			Actor.idleTicks = 45;
		}
		// Requests full-screen mode while the canvas is shorter than the screen size the layout
		// uses.
		if (getHeight() < screenHeight) {
			setFullScreenMode(true);
		}
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		switch (screenState) {
			case 0://开始介绍
				paintSplash(g);
				return;
			case 1://各种加载
				paintLoading(g);
				return;
			case 2://登录界面
				paintLogon(g);
				return;
			case 3:
				paintProgress(g);
				return;
			case 4://游戏界面主
				paintGame(g);
				return;
			case 7:
				ConfigStore.paint(g);
				return;
			case 8://剧情面板
				paintEnding(g);
				return;
			// Exit confirmation by keys: key 18 moves to the exit page, except on channels
			// starting with "dj", which open the promotion page directly; keys 17 and 14 return to
			// login.
			case 9:
				if (image13 == null) {
					image13 = GameResources.loadResourceImage("/logo/logo13.png");
				}
				g.drawImage(image13, screenWidth >> 1, screenHeight - lineHeight * 2, 17);
				g.setColor(0xffffff);
				g.drawString("否", wordWidth, screenHeight - lineHeight - (lineHeight >> 1), 0x14);
				g.drawString("是", screenWidth - (wordWidth * 2), screenHeight - lineHeight - (lineHeight >> 1), 0x14);
				// Parsed as (screenHeight - 3 * lineHeight) / 2 because the shift binds last.
				g.drawString("确认退出", screenWidth >> 1, screenHeight - lineHeight * 2 - lineHeight >> 1, 0x11);

				if (isKeyPressed((byte) 18)) {
					if (channelId.startsWith("dj")) {
						openUrl(getPromoUrl());
						return;
					}
					setState((byte) 10);
					repaintScreen();
					return;
				}
				if (!isKeyPressed((byte) 17)
						&& !isKeyPressed((byte) 14)) {
					break;
				}
				setState((byte) 2);
				repaintScreen();
				return;
			case 10://退出选择
			{
				String[] mess = new String[3];
				// detectPlatform yields only 0, 1 or 3, so one of the named cases fills all three
				// lines.
				switch (platformType) {
					case 0:
						if (channelId.equals("sy")) {
							mess[0] = "更多热门游戏";
							mess[1] = "尽在云端游戏";
							mess[2] = "wap.portal-one.example/?p=slcy000";
							break;
						}
						mess[0] = "更多精彩游戏";
						mess[1] = "尽在星河互动";
						mess[2] = "games.example";
						break;
					case 1:
						mess[0] = "更多精彩游戏";
						mess[1] = "尽在游戏频道";
						mess[2] = "wap.portal-three.example";
						break;
					case 3:
						mess[0] = "更多精彩游戏";
						mess[1] = "尽在游戏频道";
						mess[2] = "igame.js.vnet.cn";
						break;
					default:
						break;
				}
				// Platform 3 draws only the text and buttons; the other platforms lazily load two
				// images.
				if (platformType != 3) {
					if (image12 == null) {
						image12 = GameResources.loadResourceImage("/logo/logo12.png");
					}
					if (image13 == null) {
						image13 = GameResources.loadResourceImage("/logo/logo13.png");
					}
					g.drawImage(image12, screenWidth >> 1, screenHeight >> 1, 0x03);
					g.drawImage(image13, screenWidth >> 1, screenHeight - lineHeight * 2, 17);
				}
				g.setColor(0xffffff);
				g.drawString("更多", wordWidth, screenHeight - lineHeight - (lineHeight >> 1), 0x14);
				g.drawString("退出", screenWidth - (wordWidth * 3), screenHeight - lineHeight - (lineHeight >> 1), 0x14);
				// Parsed as (screenHeight - 5 * lineHeight) / 2, which centres the three lines
				// above the button row; at height 320 with 16-pixel lines it starts at 120.
				int y = screenHeight - lineHeight * 2 - lineHeight * 3 >> 1;
				for (int h = 0; h < 3; h++) {
					g.drawString(mess[h], screenWidth >> 1, y + h * lineHeight, 0x11);
				}
				if (isKeyPressed((byte) 17)
						|| isKeyPressed((byte) 14)) {
					openUrl(getPromoUrl());
					return;
				} else if (isKeyPressed((byte) 18)) {
					stopGame();
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Drawn over the current screen: a busy indicator while not ready, then the scrolling chat
	 * banner and the dialog box. It also runs the request queue and ends the game once the
	 * connection reports closed.
	 */
	public final void paintOverlay(Graphics g) {
		if (!isReady()) {
			/*-------------------加载中动画---------------------*/
			animTick++;
			if (animTick > 5) {
				animTick = 0;
			}

			resources.drawIcon(g, 6, GameCanvas.screenWidth - 20, 20, 0);
			resources.drawIcon(g, 14, GameCanvas.screenWidth - 30, 20, 0);

			// Half of animTick selects one of icons 11, 12 and 13, and the first two ticks nudge
			// its x position.
			resources.drawIcon(g, animTick / 2 + 11, animTick == 0 ? GameCanvas.screenWidth - 13 : animTick == 1 ? GameCanvas.screenWidth - 14 : GameCanvas.screenWidth - 21, 15, 0);
			// The bar is 60% of the width, centred; at width 240 it is 144 pixels wide starting at
			// 48.
			int barWidth = (GameCanvas.screenWidth * 6 / 10);
			int barLeft = (GameCanvas.screenWidth - barWidth) / 2;
			/*----------------进度条填充底色-----------------------*/
			g.setColor(BaseElement.palette[BaseElement.theme][1]);//背景色
			// The shift binds last, so the bar top is (screenHeight - lineHeight - 2) / 2.
			g.fillRect(barLeft, screenHeight - lineHeight - 2 >> 1, barWidth, 9);

			//底边框
			resources.drawStyledBox(g, barLeft, screenHeight - lineHeight - 2 >> 1, barWidth, 9, 0x03);

			// The clip is saved and then narrowed to the bar interior, inset 5 pixels, so the
			// moving block is cut at the edges; it is restored afterwards.
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			g.setClip(barLeft + 5, screenHeight - lineHeight - 2 >> 1, barWidth - 10, 9);

			g.setColor(BaseElement.palette[BaseElement.theme][26]);
			// 0 marks a fresh start; the block begins just left of the bar and moves 10 per paint
			// until it passes the bar's right end (192 on a 240-wide screen), then starts over.
			if (barX == 0) {
				barX = barLeft - 16;
			}
			g.fillRect(barX, (screenHeight - lineHeight - 2 >> 1) + 3, 16, 4);

			//动画
			barX += 10;
			if (barX >= screenWidth - barLeft) {
				barX = barLeft - 16;
			}
			g.setClip(cx, cy, cw, ch);

			String busyText = "联网中，请稍后……";
			if (screenWidth <= 140) {
				busyText = "请稍后……";
			}
			GameResources.drawOutlinedString(g, busyText,
					(GameCanvas.screenWidth - font.stringWidth(busyText)) / 2,
					(screenHeight - lineHeight - 2 >> 1) - lineHeight, 0, BaseElement.palette[BaseElement.theme][3], 20);
		} else {
			// Resetting the block position while ready makes the next busy period start from the
			// left again.
			barX = 0;
		}
		int bubbleHeight = font.getHeight() + 4;
		int dialogIndex = 0;
		// Shows only the front banner message; at the top during map loading and below topOffset
		// in play.
		if (chatMsgs.size() > 0) {
			byte channel = (byte) Integer.parseInt(chatMsgs.elementAt(dialogIndex).toString());
			String content;
			if ((content = chatMsgs.elementAt(dialogIndex + 1).toString()) != null) {

				int width = font.stringWidth(content);
				chatScrollX += 5;
				int bubY = 0;
				if (screenState == 3) {
					bubY = 0;
				} else if (screenState == 4) {
					bubY = topOffset;
				}
				g.setColor(0);
				g.fillRect(0, bubY, screenWidth, bubbleHeight);
				g.setColor(chatColors[channel]);
				g.drawString(content, screenWidth - chatScrollX, (bubbleHeight - lineHeight) / 2 + bubY, 0x14);

				resources.drawStyledBox(g, 0, bubY, screenWidth, bubbleHeight, 0x03);
				// A pass completes when the text's right end crosses the left edge: on a 240-wide
				// screen, 100-pixel text needs a scroll of 340, which takes 68 paints.
				if ((screenWidth - chatScrollX) + width <= 0) {
					cScrolls++;
					chatScrollX = 0;
				}

				// Type 0 messages stay for two full passes and type 1 for one; removing two
				// entries drops the type and its text together.
				if ((channel == 0 && cScrolls >= 2)
						|| (channel == 1 && cScrolls >= 1)) {
					chatMsgs.removeElementAt(dialogIndex);
					chatMsgs.removeElementAt(dialogIndex);
					chatScrollX = 0;
					cScrolls = 0;
				}
			}
		}

		// The front dialog is wrapped to screenWidth - 20 and drawn in a box whose bottom sits 30
		// pixels above the screen bottom, growing upward with the line count.
		if (dialogs.size() > 0) {
			int dialogY = screenHeight - 30, wrapWidth = screenWidth - 20;
			byte chatType = (byte) Integer.parseInt(dialogs.elementAt(dialogIndex).toString());
			String promptText;
			String[] promptLines;
			promptText = dialogs.elementAt(dialogIndex + 1).toString();
			promptLines = BaseElement.wrapText(promptText, wrapWidth, font);
			bubbleHeight = promptLines.length * font.getHeight() + 4;
			dialogY -= bubbleHeight;
			g.setColor(0);
			g.fillRect(10, dialogY, wrapWidth, bubbleHeight + 5);
			g.setColor(chatColors[chatType]);

			for (int i = 0; i < promptLines.length; i++) {
				g.drawString(promptLines[i], screenWidth >> 1, 2 + dialogY + i * font.getHeight(), 17);
			}
			resources.drawStyledBox(g, 8, dialogY - 2, wrapWidth + 4, bubbleHeight + 6, 0x03);
			dialogTimer++;
			// A dialog stays for 6 overlay paints; the two fixed success and failure texts stay
			// four times longer, for 21.
			int tick = 5;
			if (promptText.equals("操作成功") || promptText.equals("操作失败")) {
				tick = tick * 4;
			}
			if (dialogTimer > tick) {
				dialogs.removeElementAt(dialogIndex);
				dialogs.removeElementAt(dialogIndex);
				dialogTimer = 0;
			}
		}

		// Request tasks advance once per overlay paint, so they only progress while the canvas is
		// painting.
		RequestQueue.process();
		// A closed connection ends the game back to the login screen and opens an error message on
		// top of it.
		if (connection != null && connection.isClosed()) {
			endGame((byte) 0);
			showMessage("连接服务器失败，请重新登录！");
		}
	}

	/**
	 * Game loop. Each pass services an open connection, repaints synchronously when shown, or
	 * keeps chat and cooldowns ticking when hidden in play, then sleeps out the rest of
	 * frameDelay.
	 */
	public final void run() {
		Thread thread = Thread.currentThread();

		while (thread == gameThread) {
			try {
				if (connection != null && !connection.isClosed()) {
					connection.poll();// 连接服务器
					// The heartbeat is counted in loop passes, so its interval depends on
					// frameDelay.
					sendHeartbeat();
				}
				long millis = System.currentTimeMillis();

				if (isShown()) {
					// Pending navigation is handled on even frame counts only, which gives an
					// opened form a pass to appear before its element is activated.
					if (frameCounter % 2 == 0) {
						updateNavigation();
					}

					// serviceRepaints blocks until the paint finishes, so painting and the loop's
					// own logic never overlap.
					repaint();
					serviceRepaints();
				} else if (screenState == 4) {
					ChatLog.update();
					if (ChatLog.worldChatCooldown++ > Integer.MAX_VALUE - 5) {
						ChatLog.worldChatCooldown = 250;
					}
					if (ChatLog.chatCooldown++ > Integer.MAX_VALUE - 5) {
						ChatLog.chatCooldown = 30;
					}
				}
				// A pass that took 30 milliseconds waits 50; one that took longer yields instead.
				// Any exception is printed and the loop continues.
				frameMillis = System.currentTimeMillis() - millis;
				if (frameMillis < frameDelay) {
					synchronized (this) {
						this.wait(frameDelay - frameMillis);
					}
				} else {
					Thread.yield();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates the loop thread on first call and starts it.
	 */
	public final synchronized void startGame() {
		if (gameThread == null) {
			gameThread = new Thread(this);
		}
		gameThread.start();
	}

	/**
	 * Clearing the thread field ends run() after its current pass, then the application is told it
	 * has been destroyed.
	 */
	public final void stopGame() {
		gameThread = null;
		super.midlet.notifyDestroyed();
	}

	private void initResources() {
		// Font constants 0, 0 and 8 are the system face, plain style and small size; the width is
		// measured on a CJK glyph so text layout fits such characters.
		font = Font.getFont(0, 0, 8);
		wordWidth = (byte) font.charWidth('中');
		lineHeight = (byte) font.getHeight();
		Bounds.setFont(font);
	}

	/**
	 * Splash sequence. Platform 3 shows a white page with its own image for 2 seconds, then logo 6
	 * for 2 seconds, then the sound prompt. Other platforms show logo 6 for 2 seconds, then the
	 * sound prompt; only platform 1 moves on to the animated steps 2 to 31, one step per paint,
	 * because the prompt sends the rest straight to 48.
	 */
	private void paintSplash(Graphics g) {
		// Left edge of a 176-pixel layout centred on the screen; 32 on a 240-wide screen.
		int xLeft = (screenWidth - 176) >> 1;

		if (platformType == 3) {
			switch (introStep) {
				case 0:
					if (ltImage == null) {
						ltImage = GameResources.loadResourceImage("/logo/lt.png");
					}
					g.setColor(0xffffff);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(ltImage, (screenWidth) >> 1, (screenHeight) >> 1, 0x03);

					if (checkTimer(2000, (byte) 0)) {
						introStep++;
						setTimer((byte) 0);
					}
					break;
				case 1:
					g.drawImage(logoImages[6], (screenWidth) >> 1, (screenHeight) >> 1, 0x03);

					if (checkTimer(2000, (byte) 0)) {
						introStep++;
						setTimer((byte) 0);
					}
					break;
				case 2:
					paintLogo(g);
					break;
				default:
					break;
			}
		} else {
			if (introStep == 0) {
				g.drawImage(logoImages[6], (screenWidth) >> 1, (screenHeight) >> 1, 0x03);

				if (checkTimer(2000, (byte) 0)) {
					introStep++;
					setTimer((byte) 0);
				}
			} else if (introStep == 1) {
				paintLogo(g);
			} else if (introStep >= 2 && introStep < 10) {
				g.drawImage(logoImages[7], (screenWidth) >> 1, (screenHeight) >> 1, 0x03);
				g.drawImage(logoImages[2], xLeft + 34, (screenHeight) >> 1, 0x03);
				g.drawImage(logoImages[0], xLeft + 86, (screenHeight) >> 1, 0x03);
				g.drawImage(logoImages[1], xLeft + 138, (screenHeight) >> 1, 0x03);
				introStep++;
			} else if (introStep >= 10 && introStep <= 20) {
				g.drawImage(logoImages[7], (screenWidth) >> 1, (screenHeight) >> 1, 0x03);
				// Steps 10 to 20 cycle three image sets by step modulo 3, one pixel to the right.
				if (introStep % 3 == 0) {
					g.drawImage(logoImages[5], xLeft + 34, (screenHeight) >> 1, 0x03);
					g.drawImage(logoImages[5], xLeft + 86, (screenHeight) >> 1, 0x03);
					g.drawImage(logoImages[5], xLeft + 138, (screenHeight) >> 1, 0x03);
				} else if (introStep % 3 == 1) {
					g.drawImage(logoImages[8], xLeft + 34 + 1, (screenHeight) >> 1, 0x03);
					g.drawImage(logoImages[9], xLeft + 86 + 1, (screenHeight) >> 1, 0x03);
					g.drawImage(logoImages[8], xLeft + 138 + 1, (screenHeight) >> 1, 0x03);
				} else if (introStep % 3 == 2) {
					g.drawImage(logoImages[9], xLeft + 34 + 1, (screenHeight) >> 1, 0x03);
					g.drawImage(logoImages[8], xLeft + 86 + 1, (screenHeight) >> 1, 0x03);
					g.drawImage(logoImages[9], xLeft + 138 + 1, (screenHeight) >> 1, 0x03);
				}
				introStep++;
			} else if (introStep >= 21 && introStep <= 31) {
				g.drawImage(logoImages[7], (screenWidth) >> 1, (screenHeight) >> 1, 0x03);
				g.drawImage(logoImages[3], xLeft + 34, (screenHeight) >> 1, 0x03);
				g.drawImage(logoImages[2], xLeft + 86, (screenHeight) >> 1, 0x03);
				g.drawImage(logoImages[4], xLeft + 139, (screenHeight) >> 1, 0x03);
				introStep++;
			}
		}
		// Ending the splash releases the logo images and moves to the resource-loading state.
		if (introStep >= 32) {
			introStep = 0;
			logoImages = null;
			setState((byte) 1);
			System.gc();
		}
	}

	/**
	 * Sound prompt: keys 17 or 14 turn sound on and start track 1, key 18 turns it off, and after
	 * 3 seconds without a choice sound stays off. Platform 1 then continues the splash; other
	 * platforms end it.
	 */
	private void paintLogo(Graphics g) {
		g.drawImage(logoImages[6], (screenWidth) >> 1, (screenHeight) / 6, 17);
		g.drawImage(logoImages[10], (screenWidth) >> 1, (screenHeight) - 60, 17);
		if (!isKeyPressed((byte) 17)
				&& !isKeyPressed((byte) 14)) {
			if (isKeyPressed((byte) 18)) {
				if (platformType == 1) {
					introStep++;
				} else {
					introStep = 48;
				}
				soundOn = false;
			}
		} else {
			if (platformType == 1) {
				introStep++;
			} else {
				introStep = 48;
			}
			soundOn = true;
			if (bgmPlayer != null) {
				bgmPlayer.play(1, 1, true);
			}
		}
		if (checkTimer(3000, (byte) 0)) {
			if (platformType == 1) {
				introStep++;
			} else {
				introStep = 48;
			}
			soundOn = false;
		}

		g.setColor(0xffffff);
		long time = System.currentTimeMillis();
		// The countdown rounds up: with 2,400 ms left it shows 3, with 400 ms left it shows 1.
		if ((keyTimers[0] + 3000L - time) > 0L) {
			g.drawString("" + ((keyTimers[0] + 3000L - time) / 1000L + 1L), (screenWidth) >> 1, (screenHeight) - 25, 0x11);
		}
	}

	/**
	 * Fills every slot of logoImages from the path prefix plus the index and ".png".
	 */
	private static void loadImages(String str) {
		int arrayLength = logoImages.length;
		for (int i = 0; i < arrayLength; i++) {
			logoImages[i] = GameResources.loadResourceImage(new StringBuffer(str).append(i).append(".png").toString());
		}
	}

	/**
	 * Performs one initialisation step on each odd progress value, one per paint, then advances
	 * the counter. The order is a dependency chain: the main form exists before its menu is
	 * loaded, chat is set up before settings are applied, and the UI pack loaded at 17 is released
	 * at 29.
	 */
	private void paintLoading(Graphics g) {
		switch (loadProgress) {
			case 3:
				initWeather();
				break;
			case 5:
				mainForm = new FormPanel(this, this);
				break;
			case 7:
				try {
					String menuPath = "";
					if (platformType == 1) {
						menuPath = "/xml/mainMenu_zw.xml";
					} else if (platformType == 0) {
						menuPath = "/xml/mainMenu.xml";
					} else if (platformType == 3) {
						menuPath = "/xml/mainMenu_dx.xml";
					}
					// Each platform has its own menu file; a failure is printed and loading
					// continues with an empty main form.
					mainForm.load(readEncodedResource(menuPath), "form");
				} catch (Exception e) {
					System.out.println("load mainForm error");
				}
				break;
			case 9:
				ChatLog.initChat();
				if (screenWidth <= 180) {
					nameOverflow = true;
				}
				break;
			case 11:
				menuScene = new IsoMap();
				IsoMap.viewWidth = screenWidth;
				break;
			case 13:
				initSettings();
				break;
			case 15:
				loadSetUi();
				break;
			case 17:
				UiSkin.loadPack("xfui");
				break;
			case 19:
				GameResources.loadPack("sui");
				break;
			case 21:
				Role.loadRoleImages();
				break;
			case 23:
				Role.loadTileData();
				break;
			case 25:
				Role.loadSceneData();
				break;
			case 27:
				Effects.init();
				break;
			case 29: {
				TimeZone zone = TimeZone.getDefault();
				timezoneOffset = zone.getRawOffset();
				UiSkin.releaseData();
				break;
			}
			default:
				break;
		}
		// paintLoadingScreen switches to the login screen as soon as the counter reaches 34.
		if (++loadProgress >= 34) {
			loadProgress = 34;
		}
		paintLoadingScreen(g, loadProgress);
	}

	/**
	 * Map-loading screen. The counter rises by 1 per paint up to 20, then by 5, so it reaches 25,
	 * 30 and then 35 to 100. It holds at 30 until the map data is ready, and each listed value
	 * runs its setup step once.
	 */
	private void paintProgress(Graphics g) {
		boolean enterSent = false;

		g.setColor(0x00);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffff);
		if (!IsoMap.mapName.equals("")) {
			g.drawString("即将进入" + IsoMap.mapName, screenWidth >> 1, screenHeight >> 1, 0x11);
		}

		g.drawString("请稍候……" + loadProgress + "%", screenWidth >> 1, screenHeight - lineHeight - 10, 0x11);
		int len = loadLines.length;

		for (int i = 0; i < len; i++) {
			g.drawString(loadLines[i], screenWidth >> 1, 20 + lineHeight * i, 0x11);
		}
		// The figure walks through one motion sequence, indexed by the progress counter.
		int step = loadProgress % (Role.motionData[Role.sortTable[6][2]]).length;
		short frame = Role.motionData[Role.sortTable[6][2]][step];
		short[] equip;
		// Shows the player's own equipment when it is known, otherwise the first NPC appearance.
		if (Station.getPlayer().equipIndex != null) {
			equip = Station.getPlayer().equipIndex;
		} else {
			equip = Role.npcData[0];
		}

		Role.drawFigure(g, Role.spriteImages, Role.frameData[frame], Role.tileData, equip, screenWidth >> 1, screenHeight - 2 * lineHeight - 10, true);
		if (loadProgress < 20) {
			loadProgress++;
		} else {
			loadProgress += 5;
		}

		// 地图数据未到齐时停在30%
		if (!MapPacket.isReady() && loadProgress >= 30) {
			loadProgress = 30;
		}
		switch (loadProgress) {
			case 5:
				Effects.start();
				IsoMap.viewHeight = screenHeight - 20 - (lineHeight + 2) * ChatLog.linesLimit;
				break;
			case 10:
				MapLoader.reset();
				Effects.stop();
				markerType = -2;
				markerX = 0;
				markerY = 0;
				showPower = false;
				myHp = 0;
				maxHp = 0;
				skillIndex = -1;
				break;
			case 20:
				mainForm.setFocus(mainForm.findById("man"));
				break;
			case 45:
				initMiniMapScale();
				break;
			case 50:
				System.gc();
				break;
			case 80:
				connection.send(33554434, null);
				enterSent = true;
				break;
			default:
				break;
		}

		// At 100 any pending handler runs, then the player enters play or the ending. Two named
		// maps use a one-line chat area, other maps the stored default, and a dead player gets the
		// death form.
		if (loadProgress >= 100) {
			if (Station.getPlayer().handler != null) {
				Station.getPlayer().handler.handle(null);
			}
			if (!enterSent) {
				connection.send(33554434, null);
			}

			if (!playEnding) {
				if (!IsoMap.mapName.equals("盘龙岛")
						&& !IsoMap.mapName.equals("卧虎村")) {
					setChatLines(ChatLog.defaultLines);
				} else {
					setChatLines((byte) 1);
				}
				setState((byte) 4);
				initMiniMap();
				IsoMap.rebuildMap = true;
				setReady(true);
				Station.getPlayer().lastUpdated = 0;
				if (Station.getPlayer().state == 2) {//是死亡状态
					instance.loadXmlResource("/xml/deathatn.xml");
				}
			} else {
				setState((byte) 8);//结局
				initEnding();
				playEnding = false;
			}

			Station.getPlayer().setState((byte) 1);
		}
	}

	/**
	 * Wraps to the screen width less a 10-pixel margin using the shared font.
	 */
	public static String[] wrapMainText(String text) {
		return BaseElement.wrapText(text, screenWidth - 10, instance.font);
	}

	/**
	 * Draws the backdrop centred above the bottom 90 pixels and a 68-pixel progress bar; status *
	 * 3 + 1 maps step 33 to 100%, and step 17 shows 52%, a 35-pixel fill.
	 */
	private void paintLoadingScreen(Graphics g, int status) {
		g.setColor(16234851);
		if (logonImage == null) {
			logonImage = GameResources.loadResourceImage("/logon0.png");
		}

		int resY = (screenHeight - 90 - logonImage.getHeight()) >> 1;
		int resX = (screenWidth) >> 1;
		g.drawImage(logonImage, resX, resY, 17);

		// Reaching the final step switches to the login screen before the bar is drawn.
		if (loadProgress >= 34) {
			setState((byte) 2);
			return;
		}
		g.drawString("载入中... " + (status * 3 + 1) + "%", (screenWidth) >> 1, (screenHeight) - 50, 0x11);
		g.drawRect((screenWidth - 72) >> 1, (screenHeight) - 30, 71, 5);
		g.fillRect(((screenWidth - 72) >> 1) + 2, (screenHeight) - 28, 68 * (status * 3 + 1) / 100, 2);
	}

	/**
	 * The menu is drawn only when no form is open or the open form is not opaque, and keys are
	 * read only when no form is open.
	 */
	private void paintLogon(Graphics g) {
		if (super.form == null || (super.form != null && !super.form.isOpaque())) {
			if (logonImage == null) {
				logonImage = GameResources.loadResourceImage("/logon0.png");
			}

			int resY = (screenHeight - 90 - logonImage.getHeight()) >> 1;
			int resX = (screenWidth) >> 1;

			// Screens taller than 230 pixels place the menu 100 pixels from the bottom, smaller
			// ones 82.
			menuY = screenHeight > 230 ? screenHeight - 100 : screenHeight - 82;

			if (panelDirUp) {
				panelY += 20;
			} else {
				panelY -= 20;
			}

			if (panelY > 235) {
				panelDirUp = false;
			} else if (panelY < 100) {
				panelDirUp = true;
			}

			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(logonImage, resX, resY, 17);

			paintMenuList(g, menuY);

			g.setColor(16740368);

			g.drawString("版本:" + Version.versionName + Version.versionCode, (screenWidth) >> 1, 5, 17);
			if (super.form == null) {
				updateMenu();
			}
		}
	}

	/**
	 * Draws two items above and two below the selection, wrapping around the list; with four items
	 * at index 0, the rows show items 2, 3, 0, 1 and 2. The selected item is drawn through a clip
	 * that widens with slideOffset.
	 */
	private void paintMenuList(Graphics g, int top) {
		String[] drawItems;
		if (platformType == 1) {
			drawItems = GameResources.getStrings(GameResources.slotOrderExtra);
		} else if (platformType == 3) {
			drawItems = GameResources.getStrings(GameResources.slotOrder);
		} else {
			drawItems = GameResources.getStrings(GameResources.slotOrderAlt);
		}

		if (slideOffset < (Bounds.charWidth * 2 + 5)) {
			slideOffset += 5;
		}
		//左三角
		resources.drawIcon(g, 69, ((screenWidth) >> 1) - slideOffset - resources.widthOf(69), top + 20, 0);
		//右三角
		resources.drawIcon(g, 69, ((screenWidth) >> 1) + slideOffset, top + 20, UiSkin.transformMirrorH);

		int topIdx = menuIndex - 1 < 0 ? drawItems.length - 1 : menuIndex - 1, nextIndex = menuIndex + 1 > drawItems.length - 1 ? 0 : menuIndex + 1;
		GameResources.drawOutlinedString(g, drawItems[topIdx],
				(screenWidth >> 1), top, 0, 16740368, 17);
		GameResources.drawOutlinedString(g, drawItems[topIdx - 1 < 0 ? drawItems.length - 1 : topIdx - 1],
				(screenWidth >> 1), top - 20, 0, 16740368, 17);

		GameResources.drawOutlinedString(g, drawItems[nextIndex],
				(screenWidth >> 1), top + 40, 0, 16740368, 17);
		GameResources.drawOutlinedString(g, drawItems[nextIndex + 1 > drawItems.length - 1 ? 0 : nextIndex + 1],
				(screenWidth >> 1), top + 60, 0, 16740368, 17);

		g.setClip((screenWidth >> 1) - slideOffset, top + 20, slideOffset * 2, Bounds.lineHeight);
		GameResources.drawOutlinedString(g, drawItems[menuIndex],
				(screenWidth >> 1), top + 20, 0, 16580352, 17);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Keys 14 or 17 stop music and run the selection; keys 10 and 11 move it with wrap-around.
	 */
	private void updateMenu() {
		if (GameCanvas.isInputBlocked()) {
			return;
		}
		int len;
		if (platformType == 1) {
			len = GameResources.slotOrderExtra.length;
		} else if (platformType == 3) {
			len = GameResources.slotOrder.length;
		} else {
			len = GameResources.slotOrderAlt.length;
		}
		if (isKeyPressed((byte) 14) || isKeyPressed((byte) 17)) {
			if (bgmPlayer != null) {
				bgmPlayer.stop();
			}
			handleMenuSelect();
			panelY = 0;
		} else if (isKeyPressed((byte) 10)) {
			slideOffset = 0;
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = (byte) (len - 1);
			}
		} else if (isKeyPressed((byte) 11)) {
			slideOffset = 0;
			menuIndex++;
			if (menuIndex == len) {
				menuIndex = 0;
			}
		}
		repaintScreen();
	}

	/**
	 * The menu position is mapped through the platform's slot-order table to an action id, so the
	 * same index can mean different actions on different platforms.
	 */
	private void handleMenuSelect() {
		short selKey;
		if (platformType == 1) {
			selKey = GameResources.slotOrderExtra[menuIndex];
		} else if (platformType == 3) {
			selKey = GameResources.slotOrder[menuIndex];
		} else {
			selKey = GameResources.slotOrderAlt[menuIndex];
		}
		switch (selKey) {
			case 0:
				openLogonForm();
				break;
			case 1:
				if (platformType == 3) {
					loadXmlResource("/xml/gamehelp_dx.xml");
				} else {
					loadXmlResource("/xml/gamehelp.xml");
				}
				break;
			case 2:
			case 60:
				loadXmlResource("/xml/about.xml");
				break;
			case 3:
				setState((byte) 9);
				break;
			case 53:
				RequestTask guestTask = new RequestTask((byte) 13);
				RequestQueue.enqueue(guestTask);
				break;
			case 54:
			case 58:
				openCharge();
				break;
			case 55:
				setState((byte) 10);
				break;
			case 56://联网方式
				if (platformType == 3) {
					loadXmlResource("/xml/setCm_dx.xml");
				} else {
					loadXmlResource("/xml/setCm.xml");
				}
				FormPanel cmForm = findForm("cm");
				if (cmForm != null) {
					BaseElement current = cmForm.findById(new StringBuffer().append(netMode).append("").toString());
					if (current != null) {
						cmForm.setFocus(current);
					}
				}
				break;
			case 57:
				openBind();
				break;
			case 59:
				checkPhoneTime();
				// Quick start: with no stored user a registration request runs and its login
				// result will be saved; with a saved account the stored address is used to connect
				// at once; otherwise a plain login request runs.
				if (userName == null) {
					reqRegister = true;
					RequestQueue.enqueue(new RequestTask((byte) 18));
				} else if (hasSavedAccount) {
					autoLogon = true;
					handleLoginCommand(new StringBuffer(savedAccount[0]));
				} else {
					RequestQueue.enqueue(new RequestTask((byte) 1));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 打开充值
	 */
	private void openCharge() {
		// Opens the charge flow. Platform 0 loads the charge page through request type 7.
		// Platforms 1 and 3 go straight to task 12 when payMode is set, or first run task 10 or 17
		// chained to 12; platform 1 refuses in mode 1.
		RequestTask chReq = null;
		switch (platformType) {
			case 0:
				chReq = new RequestTask((byte) 7);
				chReq.setUrl("http://203.0.113.10/passport/ui?ui=charge.xml&passport=" + userName
						+ "&game=" + gameId + "&subgame" + subgameId
						+ "&chanId=" + channelId);
				break;
			case 1:
				if (netMode == 1) {
					showMessage("CMNET联网方式不能充值,请在主菜单切换CMWAP联网方式");
					return;
				}
				if (payMode) {
					chReq = new RequestTask((byte) 12);
				} else {
					chReq = new RequestTask((byte) 10);
					chReq.setNext((byte) 12);
				}
				break;
			case 3:
				if (payMode) {
					chReq = new RequestTask((byte) 12);
				} else {
					chReq = new RequestTask((byte) 17);
					chReq.setNext((byte) 12);
				}
				break;
			default:
				return;
		}
		RequestQueue.enqueue(chReq);
	}

	/**
	 * 打开绑定
	 */
	private static void openBind() {
		// Opens the binding page through request type 7 with mode 0.
		RequestTask bdReq = new RequestTask((byte) 7);
		bdReq.mode = 0;
		bdReq.setUrl("http://203.0.113.10/passport/ui?ui=bind.xml");
		RequestQueue.enqueue(bdReq);
	}

	/**
	 * Play screen. In subState 0 it handles keys, updates visibility and chat, then draws the
	 * world and UI unless a full-screen form covers them. subState 1 draws the same scene with a
	 * notice box and returns to 0 after 600 frames, about 48 seconds at the nominal frame rate.
	 */
	private void paintGame(Graphics g) {
		switch (subState) {
			case 0x00:
				handleGameInput();
				EntityManager.updateVisibility();
				ChatLog.update();//聊天

				if (super.form != null && super.form.isFullScreen()) {
					if (overlayEnabled && !overlayActive) {
						overlayActive = true;
					}
					Effects.paint(g);
				} else {
					// When a full-screen form closes, the map is rebuilt because the form painted
					// over it.
					if (overlayActive) {
						IsoMap.rebuildMap = true;
						overlayActive = false;
					}
					menuScene.paint(g);

					Effects.paint(g);
					paintMain(g);//UI
					if (super.form == null) {
						resources.drawIcon(g, 62, screenWidth - 20, screenHeight - 41, UiSkin.transformFlipV);
						InputState.paused = super.pointerDown;
					} else {
						resources.drawIcon(g, 62, screenWidth - 20, screenHeight - Bounds.lineHeight - 2, 0);
					}

					if (unreadCount > 0) {
						int y;

						// The unread badge sits just above the chat lines, or at a fixed height
						// when the chat display mode hides them.
						if (ChatLog.displayMode == 1) {
							y = screenHeight - 20 - 26;
						} else {
							y = (screenHeight - 20 - 26) - ChatLog.linesLimit * (lineHeight + 2);
						}
						resources.drawIcon(g, 63, 12, y, 0);
						resources.drawNumber(g, unreadCount, 2, y);
					}

					paintClock(g, false);
				}
				if (super.form == null) {
					isChatOpen = true;
				}
				break;
			case 0x01:
				if (frameCounter >= 600) {
					setSubState((byte) 0x00);
				}
				menuScene.paint(g);

				Effects.paint(g);
				paintMain(g);

				g.setColor(BaseElement.palette[BaseElement.theme][7]);
				g.fillRect((screenWidth - 100) >> 1, ((screenHeight - 30) >> 1) - 15, 100, 30);
				resources.drawStyledBox(g, (screenWidth - 100) >> 1, ((screenHeight - 30) >> 1) - 15, 100, 30, 0x03);
				g.setColor(0xffffff);

				g.drawString(GameResources.getString(4), screenWidth >> 1, ((screenHeight - 30) >> 1) - 15 + ((30 - lineHeight) >> 1), 17);
				break;
			default:
				break;
		}
		// The cooldowns count paints; before they could overflow they are reset to the same limits
		// the "say" command tests.
		if (ChatLog.worldChatCooldown++ > Integer.MAX_VALUE - 5) {
			ChatLog.worldChatCooldown = 250;
		}
		if (ChatLog.chatCooldown++ > Integer.MAX_VALUE - 5) {
			ChatLog.chatCooldown = 30;
		}
	}

	/**
	 * Only acts when ready, the player is not locked and no form is open: key 18 opens the main
	 * menu, key 15 opens the chat form.
	 */
	private void handleGameInput() {
		if (!isReady()) {
			return;
		}
		if (Station.getPlayer().locked) {
			return;
		}
		if (super.form == null) {
			if (screenState == 7) {
				return;
			}
			if (isKeyPressed((byte) 18)) {
				mainForm.handle(null);
				showForm(mainForm);
				setReady(true);
				repaintScreen();
				return;
			}
			if (isKeyPressed((byte) 15)) {
				refreshChatSettings();
			}
		}
	}

	/*---------------------主逻辑--------------------------*/
	/**
	 * 显示表单
	 */
	public final void openForm(InputStream dataBytes) {
		// A null stream, for example from a missing template, opens nothing.
		if (dataBytes == null) {
			return;
		}
		showFormFrom(dataBytes);
	}

	/**
	 * @param xmlPath xml路径
	 */
	public final void loadXmlResource(String xmlPath) {
		showFormFrom(readEncodedResource(xmlPath));
	}

	/**
	 * 读取加密的XML：4字节长度后接按位取反的内容
	 */
	public final InputStream readEncodedResource(String input) {
		// Reads a resource stored as a 4-byte big-endian length followed by that many bytes, each
		// XORed with 255; a stored 0xC3 becomes 0x3C. On an IOException the result is null, which
		// the callers treat as nothing to open.
		try {
			InputStream is;
			is = this.getClass().getResourceAsStream(input);
			int length, i;
			byte[] data;
			length = ((is.read() & 255) << 24) | ((is.read() & 255) << 16)
					| ((is.read() & 255) << 8) | (is.read() & 255);
			data = new byte[length];

			for (i = 0; i < length; i++) {
				data[i] = (byte) (is.read() ^ 255);
			}
			is.close();
			return new ByteArrayInputStream(data);

		} catch (IOException e) {
			return null;
		}
	}

	//从流中解析出表单 注意解析前流要解码
	public final FormPanel parseForm(InputStream input) {
		// Returns null if the stream does not parse as a form.
		FormPanel fm = new FormPanel(this, this);
		try {
			fm.load(input, "form");
		} catch (Exception e) {
			e.printStackTrace();
			fm = null;
		}
		return fm;
	}

	//显示表单
	private void showFormFrom(InputStream input) {
		// Forms marked upMarked get this canvas as their overlay. If a form is already shown, the
		// top form receives the new one, otherwise the new one becomes the shown form.
		FormPanel fm;
		if ((fm = parseForm(input)) == null) {
			return;
		}
		if (fm.upMarked) {
			fm.overlay = this;
		}

		if (topForm() != null) {
			topForm().handle(fm);
		} else {
			showForm(fm);
		}
		setReady(true);
	}

	/**
	 * The first colon token chooses the handler by its first letter: "r" region, "u" server, "n"
	 * login, "g" client actions, "c" game server; for example "g:pop:/xml/reg.xml" reaches
	 * handleActionCommand as "pop:/xml/reg.xml". Other prefixes are ignored.
	 */
	public final void onFormCommand(BaseElement comp, String action) {
		StringBuffer actionText = new StringBuffer(action);
		String type = UiElement.readToken(actionText, ':');
		if (type.startsWith("r")) {
			handleRegionCommand(actionText);
		} else if (type.startsWith("u")) {
			handleServerCommand(actionText);
		} else if (type.startsWith("n")) {
			handleLoginCommand(actionText);
		} else if (type.startsWith("g")) {
			handleActionCommand(actionText);
		} else if (type.startsWith("c")) {
			handleGameCommand(actionText);
		}
	}

	/**
	 * "sm:<hex>:<payload>" sends while staying ready; "<hex>:<payload>" shows the busy indicator
	 * until a reply. The type is parsed as hexadecimal, so "1a" sends type 26, and whatever
	 * remains in the buffer is the payload.
	 */
	private void handleRegionCommand(StringBuffer sb) {
		String t = UiElement.readToken(sb, ':');
		int type;
		if (t.equals("sm")) {
			type = Integer.parseInt(UiElement.readToken(sb, ':'), 16);
			setReady(true);
		} else {
			type = Integer.parseInt(t, 16);
			setReady(false);
		}
		connection.send(type, sb.toString());
	}

	private void handleServerCommand(StringBuffer sb) {
		String hex = UiElement.readToken(sb, ':');
		int type = Integer.parseInt(hex, 16);
		setReady(true);
		connection.send(type, sb.toString());
	}

	/**
	 * Expects "ip:port:subgame:account". When reqRegister is set, the address and account are
	 * stored as the saved account along with the subgame. A new connection is opened and sent two
	 * opening messages; for autoLogon three more follow and map loading starts.
	 */
	private void handleLoginCommand(StringBuffer sb) {
		setReady(false);
		String ip = UiElement.readToken(sb, ':');
		String port = UiElement.readToken(sb, ':');
		String sgId = UiElement.readToken(sb, ':');
		String accName = UiElement.readToken(sb, ':');
		subgameId = sgId;
		if (reqRegister) {
			if (savedAccount == null) {
				savedAccount = new String[2];
			}
			savedAccount[0] = new StringBuffer().append(ip).append(":")
					.append(port).append(":").append(sgId).append(":").append(accName)
					.toString();
			savedAccount[1] = accName;
			GameResources.saveStrings(new String[]{subgameId}, subgameKey);
			GameResources.saveStrings(new String[]{savedAccount[0],
					savedAccount[1]}, oldAccountKey);
			reqRegister = false;
		}

		String addr = "socket://" + ip + ":" + port;
		GameConnection old = connection;// closed after the new one is set: a tap runs this beside the game loop, which ends the game on a closed one
		connection = new GameConnection(addr);
		if (old != null) {
			old.close();
		}

		connection.send(16777233, subgameId);
		connection.send(16777216, null);
		if (autoLogon) {
			connection.send(301989890, null);
			connection.send(50331652, null);
			connection.send(50331655, null);
			setState((byte) 3);
		}
		sendCounter = 0;
		hasSavedAccount = savedAccount != null;
	}

	private void handleGameCommand(StringBuffer sb) {
		setReady(false);
		String code = UiElement.readToken(sb, ':');
		String hostPort = UiElement.readToken(sb, ':');
		if (!sb.toString().equals("")) {
			hostPort = new StringBuffer().append(hostPort).append(":").append(sb.toString()).toString();
		}
		if (connection != null) {
			connection.close();
		}
		String addr = "socket://" + hostPort;
		connection = new GameConnection(addr);
		int type = Integer.parseInt(code, 16);
		connection.send(type, code);
		sendCounter = 0;
	}

	/*--------------------------客户端操作-------------------------*/
	private void handleActionCommand(StringBuffer str) {
		String act = UiElement.readToken(str, ':');

		if (act.equals("exit")) {
			// Exit kinds: 0 logs out to the login screen; 1 and 2 close forms and show the timed
			// notice, 1 also telling the server; 3 requests the player's own map position.
			String p = UiElement.readToken(str, ':');
			byte kind = Byte.parseByte(p);
			if (kind == 0) {
				connection.send(16777217, null);
				endGame((byte) 0);
			} else if (kind == 1) {
				showForm(null);
				setSubState((byte) 1);
				connection.send(16777225, null);
			} else if (kind == 2) {
				showForm(null);
				setSubState((byte) 1);
			} else if (kind == 3) {//地图我的位置
				Station.viewMode = 3;
				setReady(false);
				connection.send(100663321, null);
			}
			return;
		} else if (act.equals("exit1")) {
			endGame((byte) 0);
			return;
		} else if (act.equals("state")) {
			String p = UiElement.readToken(str, ':');
			setState(Byte.parseByte(p));
			return;
		} else if (act.equals("subs")) {
			String p = UiElement.readToken(str, ':');
			setSubState(Byte.parseByte(p));
			return;
		} else if (act.equals("skill2")) {
			UiElement el = (UiElement) findForm("sk").focusedItem;
			RecordSkill skill = Station.findItem(UiSkin.getField(el.value, 8));
			String text = GameResources.readTextResource("/xml/skillDetail.xml");
			text = UiSkin.replaceAll(text, "$name", skill.name);
			text = UiSkin.replaceAll(text, "$lev", new StringBuffer().append(skill.level).append("/")
					.append(skill.maxLevel).toString());
			text = UiSkin.replaceAll(text, "$rl", new StringBuffer().append(skill.requiredLevel).append("").toString());
			text = UiSkin.replaceAll(text, "$ty", GameResources.getStrings(GameResources.skillTypeIds)[skill.type]);
			if (skill.castTime == 0) {
				text = UiSkin.replaceAll(text, "$sg", "无");
			} else {
				text = UiSkin.replaceAll(text, "$sg",
						new StringBuffer().append(Integer.toString(skill.castTime)).append("秒").toString());
			}

			if (skill.cooldown == 0) {
				text = UiSkin.replaceAll(text, "$cd", "无");
			} else {
				text = UiSkin.replaceAll(text, "$cd",
						new StringBuffer().append(Integer.toString(skill.cooldown)).append("秒").toString());
			}
			int cost = skill.getCost();
			if (cost == 0) {
				text = UiSkin.replaceAll(text, "$mp", "无");
			} else {
				text = UiSkin.replaceAll(text, "$mp", Integer.toString(cost));
			}
			text = UiSkin.replaceAll(text, "$pic", new StringBuffer().append(skill.iconId).append("").toString());
			text = UiSkin.replaceAll(text, "$de", skill.description);
			byte preLevel = skill.preLevel;
			String preCode = skill.preCode;
			String preText;
			if (preCode.equals("-1")) {
				preText = "无";
			} else {
				RecordSkill preSkill = Station.findItem(preCode);
				preText = new StringBuffer().append(preSkill.name).append(preLevel)
						.append("级").toString();
			}
			text = UiSkin.replaceAll(text, "$ps", preText);

			openForm(UiSkin.toUtfStream(text));
			return;
		} else if (act.equals("team")) {
			openTeamForm();
			return;
		} else if (act.equals("team1")) {
			String p = UiElement.readToken(str, ':');
			openForm(UiSkin.toUtfStream(Station.getPlayer().teamInfo(p)));
			return;
		} else if (act.equals("import")) {
			importSkills();
			return;
		} else if (act.equals("export")) {
			exportSettings(str);
			return;
		} else if (act.equals("say")) {//发送到服务器
			// Tokens: channel, text, sender id, sender name. Channel 6 checks setting 9 and needs
			// more than 250 paints since the last world message; channels other than 5 check
			// setting channel + 4 and need more than 30; channel 5 skips both checks.
			chatChannel = Byte.parseByte(UiElement.readToken(str, ':'));
			if (chatChannel == 6) {
				if (settings[9] == 1) {
					showMessage("该频道已关闭");
					return;
				}
				if (ChatLog.worldChatCooldown <= 250) {
					showMessage("您说话太快了，喝口茶歇会吧^_^");
					return;
				}
			} else if (chatChannel != 5) {
				if (settings[chatChannel + 4] == 1) {
					showMessage("该频道已关闭");
					return;
				}
				if (ChatLog.chatCooldown <= 30) {
					showMessage("您说话太快了，喝口茶歇会吧^_^");
					return;
				}
			}
			String chatStr = UiElement.readToken(str, ':');
			String senderIdStr = UiElement.readToken(str, ':');
			String senderName = UiElement.readToken(str, ':');
			if (chatStr != null && chatStr.length() > 0) {
				chatText = chatStr;
				if (chatStr != null) {
					chatSenderId = Integer.parseInt(senderIdStr);
				}
				// Channel 0 is logged locally and, for sender id 0, prefixed with the sender name
				// before sending; other channels go out with a different message type.
				if (chatChannel != 0) {
					connection.send(301989888, null);
				} else {
					ChatLog.addMessage(chatChannel, chatSenderId, senderName, chatStr, true);
					if (chatSenderId == 0) {
						chatText = new StringBuffer().append(senderName).append(":").append(chatText).toString();
					}
					connection.send(301989889, null);
				}
				if (chatChannel == 6) {
					ChatLog.worldChatCooldown = 0;
					return;
				}
				ChatLog.chatCooldown = 0;
			}
			return;
		} else if (act.equals("pop")) {
			String p = UiElement.readToken(str, ':');
			loadXmlResource(p);
			if ("/xml/reg.xml".equals(p)) {
				fillLoginForm();
			} else if ("/xml/guestReg.xml".equals(p)) {
				FormPanel fp = findForm("login");
				if (fp != null) {
					String phone = randomPhone(7);//手机号
					BaseElement nameField;
					if ((nameField = fp.findById("name")) != null) {
						((InputField) nameField).setText(phone);
						((InputField) fp.findById("password")).setText(phone);
						((InputField) fp.findById("password1")).setText(phone);
						((InputField) fp.findById("ni"))
								.setText(phone.substring(phone.length() - 6, phone.length()));
						fp.setFocus(fp.findById("sub"));
					}
				}
			}
			return;
		} else if (act.equals("register")) {
			userName = UiElement.readToken(str, ':');
			password = UiElement.readToken(str, ':');
			RequestTask task = new RequestTask((byte) 0);
			task.setNext((byte) 2);
			RequestQueue.enqueue(task);
			return;
		} else if (act.equals("modifypd")) {
			userName = UiElement.readToken(str, ':');
			password = UiElement.readToken(str, ':');
			newPassword = UiElement.readToken(str, ':');
			RequestQueue.enqueue(new RequestTask((byte) 5));
			return;
		} else if (act.equals("logon")) {
			reqRegister = true;
			userName = UiElement.readToken(str, ':');
			password = UiElement.readToken(str, ':');
			autoLogon = false;
			RequestTask chReq = null;
			if (platformType == 3) {
				if (!payMode) {
					chReq = new RequestTask((byte) 17);
				}
			} else {
				checkPhoneTime();
				if (netMode == 0 && platformType == 1 && !payMode) {
					chReq = new RequestTask((byte) 10);
				}
			}
			if (chReq != null) {
				chReq.setNext((byte) 1);
				RequestQueue.enqueue(chReq);
				return;
			}
			RequestQueue.enqueue(new RequestTask((byte) 1));
		} else if ("get".equals(act)) {
			userName = UiElement.readToken(str, ':');
			password = UiElement.readToken(str, ':');
			checkPhoneTime();
			reqRegister = false;
			return;
		} else if (act.equals("creatRole")) {
			loadXmlResource("/xml/creatRole.xml");
			return;
		} else if (act.equals("enter")) {
			// The remainder is an index into the role tables: column 6 gives the equipment codes,
			// and the chosen role id is stored so it is preselected next time.
			final String code = str.toString();

			Station.getPlayer().equipIndex = GameResources.parseCodes(
					Version.roleTable[Integer.parseInt(code)][6]);

			oldRole = Version.roleIds[Integer.parseInt(code)];//保存选中角色
			Station.getPlayer().setState((byte) 0);
			Station.getPlayer().syncSlots();
			GameResources.saveRecord(new byte[]{oldRole}, oldRoleKey);
			connection.send(16777219, null);
			connection.send(301989890, null);
			connection.send(50331652, null);
			connection.send(50331655, null);
			setState((byte) 3);
			return;
		} else if (act.equals("family")) {
			String p = UiElement.readToken(str, ':');
			loadXmlResource(p);
			return;
		} else if (act.equals("priChat")) {//点击好友
			refreshChatSettings();
			ChatLog.chatForm.selectIndex("1");
			((InputField) ChatLog.chatForm.findById("othName"))
					.setText(EntityManager.target.displayName);

			InputField talkField = (InputField) ChatLog.chatForm.findById("talk1");
			if (talkField != null) {
				ChatLog.chatForm.setFocus(talkField);
				talkField.attach(ChatLog.chatForm, true);
			}
			return;
		} else if (act.equals("addbarChat")) {
			if (ChatLog.lastIncoming) {
				updatePriChat();
				ChatLog.lastIncoming = false;
			}
			return;
		} else if (act.equals("barChat")) {
			String chatSenderName = UiElement.readToken(str, ':');
			String senderIdStr = UiElement.readToken(str, ':');
			String chatStr = UiElement.readToken(str, ':');
			if (chatStr == null || chatStr.length() <= 0) {
				return;
			}
			chatText = chatStr;
			if (senderIdStr != null) {
				chatSenderId = Integer.parseInt(senderIdStr);
			}
			ChatLog.addMessage((byte) 0, chatSenderId, chatSenderName, chatStr, true);
			connection.send(301989889, null);
			updatePriChat();
			return;
		} else if (act.equals("trade")) {
			showMessage("请求已发送，等待对方接受");
			return;
		} else if (act.equals("chat")) {
			refreshChatSettings();
			return;
		} else if (act.equals("lookNpc")) {//点击任务 寻径
			// Expects "x,y"; zero coordinates become 1, and mode-2 maps refuse pathing when
			// jadMode is 0. The ping receives the coordinates in the order (y, x), the reverse of
			// the path target.
			String position = UiElement.readToken(str, ':');
			int comma = position.indexOf(",");
			short tileX = Short.parseShort(position.substring(0, comma));
			short tileY = Short.parseShort(position.substring(comma + 1, position.length()));
			if (tileX == 0) {
				tileX++;
			}
			if (tileY == 0) {
				tileY++;
			}
			if (jadMode == 0 && IsoMap.mode == 2) {
				showMessage("此地图不支持寻径");
				return;
			}
			//寻路
			setPing(tileY, tileX);
			controlledRole.setTargetClearPath(tileX, tileY, false);
			pathFinding = true;
			return;
		} else if (act.equals("setting")) {
			// Expects 22 colon-separated values, one per setting byte, in storage order.
			for (int i = 0; i < 22; i++) {
				settings[i] = (byte) Integer.parseInt(UiElement.readToken(str, ':'));
			}
			applySettings(settings);
			connection.send(301989890, null);
			connection.send(50331652, null);
			connection.send(50331655, null);
			return;
		} else if (act.equals("worldmap")) {
			enterWorld();
			return;
		} else if (act.equals("cm")) {
			// Stores the chosen connection mode as a one-byte record.
			netMode = (byte) Integer.parseInt(UiElement.readToken(str, ':'));
			byte[] record = {netMode};
			GameResources.saveRecord(record, httpKey);
			return;
		} else if (act.equals("back")) {
			if (connection != null) {
				connection.close();
			}
			setState((byte) 2);
			return;
		} else if (act.equals("chaUI")) {
			BaseElement.theme = (byte) Integer.parseInt(UiElement.readToken(str, ':'));
			return;
		} else if (act.equals("help")) {
			String xml = GameResources.readTextResource("/xml/helpc.xml");
			xml = UiSkin.replaceAll(xml, "$tl", UiElement.readToken(str, ':'));
			xml = UiSkin.replaceAll(xml, "$con", UiElement.readToken(str, ':'));
			openForm(UiSkin.toUtfStream(xml));
			return;
		} else if (act.equals("popSet")) {
			String skillxml = buildSkillList();
			String xml = GameResources.readTextResource("/xml/setform.xml");
			xml = UiSkin.replaceAll(xml, "$skill", skillxml);
			String hotkeyCode = Station.getPlayer().slotCodes[0][4];

			//默认修理技能
			String flag = UiSkin.getField(hotkeyCode, 0);
			if (flag.equals("0") || flag.equals("1")) {
				xml = UiSkin.replaceAll(xml, "$skname", UiSkin.getField(hotkeyCode, 2));
				xml = UiSkin.replaceAll(xml, "$defsk", hotkeyCode);
				xml = UiSkin.replaceAll(xml, "$sktime", new StringBuffer().append("").append(
						Station.getPlayer().repairRate).toString());
			} else {
				xml = UiSkin.replaceAll(xml, "$skname", "选择技能");
				xml = UiSkin.replaceAll(xml, "$defsk", "-1");
				xml = UiSkin.replaceAll(xml, "$sktime", "0");
			}
			FormPanel setForm = new FormPanel(this, this);
			try {
				setForm.load(UiSkin.toUtfStream(xml), "form");
			} catch (Exception e) {
				System.out.println("loadsetForm error");
			}
			//初始化表项
			BaseElement fe;
			Group common = setForm.findChildByName("cc");//常用设置
			Group channels = setForm.findChildByName("tban");//频道开关
			settings[1] = Actor.gameMode;
			for (int i = 0; i < 22; i++) {
				if (i < 4) {
					if ((fe = setForm.findById(new StringBuffer().append(i)
							.append("").toString())) instanceof UiElement) {
						((UiElement) fe).text = GameResources.menuLabels[i][settings[i]];
						((UiElement) fe).value = new StringBuffer().append(settings[i]).append("").toString();
					}
				} else if (i < 10) {
					if ((fe = common.findById(new StringBuffer().append(i)
							.append("").toString())) instanceof UiElement) {
						((UiElement) fe).text = GameResources.menuLabels[4][settings[i]];
						((UiElement) fe).value = new StringBuffer().append(settings[i]).append("").toString();
					}
				} else if (i < 12) {
					if ((fe = setForm.findById(new StringBuffer().append(i)
							.append("").toString())) instanceof UiElement) {
						((UiElement) fe).text = i == 10 ? GameResources.menuLabels[4][(byte) (soundOn ? 0 : 1)]
								: GameResources.menuLabels[5][ChatLog.linesLimit];
						((UiElement) fe).value = i == 10 ? (new StringBuffer()).append((byte) (soundOn ? 0 : 1)).append("").toString()
								: (new StringBuffer()).append(ChatLog.linesLimit).append("").toString();
					}
				} else if (i < 13) {
					if ((fe = setForm.findById(new StringBuffer().append(i)
							.append("").toString())) instanceof UiElement) {
						((UiElement) fe).text = GameResources.menuLabels[2][settings[i]];
						((UiElement) fe).value = new StringBuffer().append(settings[i]).append("").toString();
					}
				} else if (i < 20) {
					if ((fe = channels.findById(new StringBuffer().append(i)
							.append("").toString())) instanceof UiElement) {
						((UiElement) fe).text = GameResources.menuLabels[4][settings[i]];
						((UiElement) fe).value = new StringBuffer().append(settings[i]).append("").toString();
					}
				} else {
					if ((fe = setForm.findById(new StringBuffer().append(i)
							.append("").toString())) instanceof UiElement) {
						((UiElement) fe).text = GameResources.menuLabels[6][settings[i]];
						((UiElement) fe).value = new StringBuffer().append(settings[i]).append("").toString();
					}
				}
			}
			setForm.handle(null);
			showForm(setForm);
			setReady(true);
			return;
		} else if (act.equals("chatset")) {
			// Channel switches only: settings 4 to 9.
			for (int i = 4; i < 10; i++) {
				String value = UiElement.readToken(str, ':');
				settings[i] = Byte.parseByte(value);
			}
			applySettings(settings);
			connection.send(301989890, null);
			return;
		} else if (act.equals("pri")) {//好友列表进行私聊
			UiElement.readToken(str, ':');
			String name = UiElement.readToken(str, ':');
			ChatLog.chatForm.selectIndex("1");
			((InputField) ChatLog.chatForm.findById("othName")).setText(name);//改好友名字
			InputField talkField = (InputField) ChatLog.chatForm.findById("talk1");
			if (talkField != null) {
				ChatLog.chatForm.setFocus(talkField);
				talkField.attach(ChatLog.chatForm, true);
			}
			return;
		} else if (act.equals("chach")) {
			String value = UiElement.readToken(str, ':');
			byte channel = (byte) Integer.parseInt(value);
			ChatLog.switchChannel(channel);
			return;
		} else if (act.equals("adduic")) {
			// Reads nine hex colours into custom palette 4, with entry 5 forced to 0; "ff8800"
			// stores 0xff8800. A parse failure stops the loop with earlier entries already
			// replaced and leaves the theme unchanged; success selects theme 4 and saves the
			// colours.
			boolean ok = true;
			for (int i = 0; i < 10; i++) {
				if (i == 5) {
					BaseElement.palette[4][i] = 0;
				} else {
					try {
						BaseElement.palette[4][i] = Integer.parseInt(UiElement.readToken(str, ':'),
								16) & 0xffffff;
					} catch (Exception e) {
						System.out.println("iserroe");
						ok = false;
						break;
					}
				}
			}
			if (ok) {
				BaseElement.theme = 4;
				saveUiColors();
			}
			return;
		} else if (act.equals("send")) {
			// Tokens: message code, target number, then the rest of the buffer as text.
			String tempCode = UiElement.readToken(str, ':');
			String tempNum = UiElement.readToken(str, ':');
			String code = str.toString();

			SmsSender.send(Integer.parseInt(tempCode), code, tempNum);
			return;
		} else if (act.equals("send1")) {
			SmsSender.pendingId = Integer.parseInt(UiElement.readToken(str, ':'));
			RequestQueue.enqueue(new RequestTask((byte) 11));
			return;
		} else if (act.equals("send2")) {
			if (platformType == 0) {
				if (!payMode) {
					RequestTask chReq = new RequestTask((byte) 10);
					chReq.setNext((byte) 20);
					RequestQueue.enqueue(chReq);
				}
				setReady(false);
				connection.send(16777231, null);
				return;
			}
			loadXmlResource("/xml/banHelp.xml");
			return;
		} else if (act.equals("imitateDown")) {
			RequestTask task = new RequestTask((byte) 15);
			task.setNext((byte) 16);
			RequestQueue.enqueue(task);
			return;
		} else if (act.equals("sendC")) {
			String value = UiElement.readToken(str, ':');
			Station.viewMode = Byte.parseByte(value);
			connection.send(100663321, null);
			return;
		} else if (act.equals("rbk")) {
			// Resets the visible hotkey cells to the presets: cell "<9*i+j>a" shows preset [i][j],
			// whose code field minus 50 indexes skillEntries, so code 52 uses entry 2. Presets
			// starting with "-1" are left as they are.
			Group hotkeyForm = findForm("ssk");
			if (hotkeyForm != null) {
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < 9; j++) {
						if (!GameResources.presetCodes[i][j].startsWith("-1")) {
							UiElement slot = (UiElement) hotkeyForm.findById(new StringBuffer().append(9 * i + j).append("a").toString());
							short code = Short.parseShort(UiSkin.getField(GameResources.presetCodes[i][j], 1));
							slot.setPicId(Integer.parseInt(GameResources.skillEntries[code - 50][1]));
							slot.text = GameResources.skillEntries[code - 50][2];//name
							slot.value = GameResources.skillEntries[code - 50][0];
						}
					}
				}
			}
			return;
		} else if (act.equals("clsnet")) {//断开连接
			connection.close();
			return;
		} else if (act.equals("upd")) {
			String host = UiElement.readToken(str, ':');
			openUrl(new StringBuffer().append("http://").append(host).toString());
			return;
		} else if (act.equals("del")) {//删除角色
			// The first token is skipped; the second indexes the role table, whose column 7 names
			// the record to delete.
			UiElement.readToken(str, ':');
			GameResources.deleteRecord(Version.roleTable[Integer.parseInt(UiElement.readToken(str, ':'))][7]);
			return;
		} else if (act.equals("chr")) {//打开充值
			openCharge();
			return;
		} else if (act.equals("chr1")) {
			// In play the charge request goes to the game server; elsewhere the charge task chain
			// runs as in openCharge for platforms 1 and 3.
			if (screenState == 4) {//游戏中
				setReady(false);
				connection.send(16777231, null);
				return;
			}
			RequestTask chReq;
			if (payMode) {
				chReq = new RequestTask((byte) 12);
			} else {
				chReq = new RequestTask((byte) 10);
				chReq.setNext((byte) 12);
			}
			RequestQueue.enqueue(chReq);
			return;
		} else if (act.equals("sms")) {
			String tempNum = UiElement.readToken(str, ':');
			smsText = UiElement.readToken(str, ':');
			SmsSender.send(Integer.parseInt(tempNum), smsText, SmsSender.senderNumber);
			return;
		} else if (act.equals("lchr")) {
			RequestTask chReq = new RequestTask((byte) 4);
			chReq.setData(str);
			RequestQueue.enqueue(chReq);
			return;
		}
		//跳转绑定按钮
		else if (act.equals("lo2")) {
			openBind();
			return;
		}
		//登录绑定
		else if (act.equals("lo3")) {
			userName = UiElement.readToken(str, ':');
			password = UiElement.readToken(str, ':');
			RequestTask lgTask = new RequestTask((byte) 1);
			RequestQueue.enqueue(lgTask);
			return;
		}
		//跳转绑定成功
		else if (act.equals("bdste")) {
			FormPanel bindForm = instance.findForm("bd");
			if (bindForm != null) {
				bindForm.handle(bindForm.findChildByName("bdste"));
			}
			Group bindDone = instance.findForm("bdste");
			if (bindDone != null) {
				((InputField) bindDone.findById("n")).setText(userName);
			}
			return;
		}
		//查询绑定
		else if (act.equals("lo4")) {
			String bindUser = UiElement.readToken(str, ':');
			RequestTask bdTask = new RequestTask((byte) 21);
			bdTask.setUrl(new StringBuffer().append("http://203.0.113.10/passport/getBindStatus?user=")
					.append(bindUser).append("&game=").append(gameId).append("&o_type=stream_s&detail=1")
					.toString());
			RequestQueue.enqueue(bdTask);
			return;
		} else if (act.equals("vsm")) {
			try {
				super.midlet.platformRequest(
						new StringBuffer().append("http://").append(UiElement.readToken(str, ':')).toString());
			} catch (ConnectionNotFoundException e) {
				setReady(true);
				System.out.println("访问网站出错！");
				e.printStackTrace();
			}
			setReady(true);
			return;
		} else if (act.equals("htp")) {
			setReady(false);
			httpTask = null;
			httpTask = new HttpConnection(new StringBuffer().append("http://").append(str.toString()).toString(), null, netMode);
			httpTask.start();
			return;
		} else if (act.equals("compa")) {
			// Tokens: URL, then the request task type as a decimal byte.
			String url = UiElement.readToken(str, ':');
			String taskType = UiElement.readToken(str, ':');
			RequestTask rq = new RequestTask(Byte.parseByte(taskType));
			rq.setUrl(url);
			RequestQueue.enqueue(rq);
			return;
		}
		//入码
		else if ("idk".equals(act)) {
			parseUserInfo(UiElement.readToken(str, ':'));
			return;
		}
		//进入充值联网方式选择
		else if ("ldc".equals(act)) {
			RequestTask rq = new RequestTask((byte) 7);
			rq.setUrl(new StringBuffer().append("http://203.0.113.10/passport/passport/ui?ui=charge.xml&passport=").append(userName)
					.append("&game=").append(gameId).append("&subgame").append(subgameId)
					.append("&chanId=").append(channelId).append("&userId=").append(userId)
					.append("&key=").append(sessionKey).toString());
			RequestQueue.enqueue(rq);
			return;
		}
		//余额查询
		else if ("yecx".equals(act)) {
			yecxState = Byte.parseByte(UiElement.readToken(str, ':'));
			RequestTask rq = new RequestTask((byte) 6);
			RequestQueue.enqueue(rq);
			return;
		}
		//交易
		else if ("query".equals(act)) {
			RequestTask rq = new RequestTask((byte) 8);
			String dj = UiElement.readToken(str, ':');
			String jejid = UiElement.readToken(str, ':');
			String dddj = UiElement.readToken(str, ':');
			rq.setQuery(dj, jejid, dddj);
			RequestQueue.enqueue(rq);
			return;
		}
		//点数查询
		else if ("bcds".equals(act)) {
			loadXmlResource("/xml/dianMenu.xml");
			return;
		} else if ("world".equals(act)) {
			// A nonzero argument asks the server for the configuration page and waits; zero opens
			// ConfigStore directly.
			byte k = Byte.parseByte(UiElement.readToken(str, ':'));
			if (k != 0) {
				connection.send(33554437, ConfigStore.getUrl());
				setReady(false);
				return;
			}
			ConfigStore.open();
		}
		//推荐下载
		else if ("tuijian".equals(act)) {
			RequestTask rq = new RequestTask((byte) 9);
			String target = UiElement.readToken(str, ':');
			str.toString();
			rq.setTarget(target);
			RequestQueue.enqueue(rq);
			return;
		}
		/*-------------快捷键--------*/
		else if ("popAutoSk".equals(act)) {
			String skillxml = buildSkillList();
			String xml = GameResources.readTextResource("/xml/autoskill.xml");
			xml = UiSkin.replaceAll(xml, "$skill", skillxml);
			String hotkeyCode = Station.getPlayer().slotCodes[0][4];

			String flag = UiSkin.getField(hotkeyCode, 0);
			if (flag.equals("0") || flag.equals("1")) {
				xml = UiSkin.replaceAll(xml, "$skname", UiSkin.getField(hotkeyCode, 2));
				xml = UiSkin.replaceAll(xml, "$defsk", hotkeyCode);
				xml = UiSkin.replaceAll(xml, "$sktime", new StringBuffer().append("").append(
						Station.getPlayer().repairRate).toString());
			} else {
				xml = UiSkin.replaceAll(xml, "$skname", "选择技能");
				xml = UiSkin.replaceAll(xml, "$defsk", "-1");
				xml = UiSkin.replaceAll(xml, "$sktime", "0");
			}
			FormPanel autoForm = new FormPanel(this, this);
			try {
				autoForm.load(UiSkin.toUtfStream(xml), "form");
			} catch (Exception e) {
				System.out.println("loadsetForm error");
			}
			autoForm.handle(null);
			if (topForm() != null) {
				topForm().handle(autoForm);
			} else {
				showForm(autoForm);
			}
			setReady(true);
			return;
		} else if ("saveAutoSk".equals(act)) {
			settings[21] = Byte.parseByte(str.toString());
			applySettings(settings);
			return;
		} else if ("autoskill".equals(act)) {//修理的时间
			// A non-empty code is bound to hotkey slot [0][4] with row 0 selected; an empty one
			// restores that preset and clears the repair rate.
			String autoSkill = str.toString();
			if (!autoSkill.equals("")) {
				Station.getPlayer().selRow = 0;
				Station.getPlayer().setSlot((byte) 0, (byte) 4, autoSkill);
				return;
			}
			Station.getPlayer().setSlot((byte) 0, (byte) 4, GameResources.presetCodes[0][4]);
			Station.getPlayer().repairRate = 0;
		} else if ("flow".equals(act)) {
			showMessage("您此次游戏已使用流量" + (flowBytes >> 10) + "k");
			return;
		} else if ("nettip".equals(act)) {
			GameResources.saveRecord(new byte[]{1}, netTipKey);
			RequestTask.tipShown = false;
			return;
		}
		// 标记为1表示要支付
		else if ("zw".equals(act)) {
			// Runs task 10 only in mode 0 without payMode; fund flag "1" chains task 20 after it.
			String fundFlag = UiElement.readToken(str, ':');
			if (netMode == 0 && !payMode) {
				RequestTask task = new RequestTask((byte) 10);
				if ("1".equals(fundFlag)) {
					task.setNext((byte) 20);
				}
				RequestQueue.enqueue(task);
			}
		}
	}

	/**
	 * Prefills the registration form's name and both password fields with the same phone-like
	 * string and focuses its submit button.
	 */
	private void fillLoginForm() {
		FormPanel fm = findForm("login");
		if (fm != null) {
			String phone = randomPhone(7);//手机号
			BaseElement nameField;
			if ((nameField = fm.findById("name")) != null) {
				((InputField) nameField).setText(phone);
				((InputField) fm.findById("password")).setText(phone);
				((InputField) fm.findById("password1")).setText(phone);
				fm.setFocus(fm.findById("sub"));
			}
		}
	}

	/**
	 * With configuration data already held, the canvas switches directly to state 7 and notifies
	 * the server; otherwise it requests the data and waits busy. State 7 is set without setState,
	 * so no entry steps run.
	 */
	public final void enterWorld() {
		if (ConfigStore.data != null) {
			screenState = 7;
			ConfigStore.open();
			setReady(true);
			showForm(null);
			connection.send(637534208, "");
			return;
		}
		connection.send(33554435, null);
		connection.send(637534208, "");
		setReady(false);
	}

	/**
	 * Inserts the latest private message at the top of the "prichart" list in the "bar" form; the
	 * list is cut to 9 children first, so it never holds more than 10.
	 */
	private void updatePriChat() {
		BaseElement fe;
		Group gp;
		if (topForm() != null
				&& (gp = topForm().findForm("bar")) != null
				&& (fe = gp.findById("prichart")) != null
				&& fe instanceof Form) {
			BaseElement item = BaseElement.createFrom(
					UiSkin.toUtfStream(ChatLog.lastMessage),
					GameCanvas2.instance, GameCanvas2.instance);
			if (((Form) fe).childCount > 9) {
				((Form) fe).childCount = 9;
			}
			((Form) fe).insert(item, 0);
		}
	}

	/**
	 * 获取打开浏览器的网址
	 */
	private String getPromoUrl() {
		// Builds the promotion page for the platform; on platform 0 the default page carries game,
		// subgame, channel and, when known, the user name as query fields. Any other platform
		// gives an empty string.
		StringBuffer sb = new StringBuffer();
		switch (platformType) {
			case 0:
				if ("sy".equals(channelId)) {
					sb.append("http://wap.portal-one.example/?p=slcy000");
				} else if (channelId.startsWith("dj")) {
					sb.append("http://promo.portal-two.example/a091111_netgame_forum_promotion/index.pih?fid=3715&cid=108");
				} else {
					sb.append("http://games.example/more?");
					sb.append("game=").append(gameId);
					sb.append("&subgame=").append(subgameId);
					if (userName != null) {
						sb.append("&passport=").append(userName);
					}
					sb.append("&chanId=").append(channelId);
				}
				break;
			case 1:
				sb.append("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
				break;
			case 3:
				sb.append("http:// igame.js.vnet.cn");
				break;
			default:
				break;
		}

		return sb.toString();
	}

	/**
	 * Loads one of three team forms: not in a team, team leader, or team member.
	 */
	public final void openTeamForm() {
		if (!Station.getPlayer().inTeam()) {
			loadXmlResource("/xml/team0.xml");
			return;
		}
		if (Station.getPlayer().isLeader) {
			loadXmlResource("/xml/team1.xml");
			return;
		}
		loadXmlResource("/xml/team2.xml");
	}

	/**
	 * Applies the settings and then stores all 22 bytes.
	 */
	private void applySettings(byte[] data) {
		saveSettings(data);
		GameResources.saveRecord(data, settingKey);
	}

	/**
	 * Byte layout: 0 theme, 1 game mode, 2 page mode, 3 chat display mode, 4 to 9 channel mutes,
	 * 10 sound (0 is on), 11 chat lines, 12 page index, 20 show every role (0 is yes), 21 repair
	 * rate. idleTicks is reset so the keep-alive timing restarts.
	 */
	private void saveSettings(byte[] data) {
		BaseElement.theme = data[0];
		Actor.gameMode = data[1];
		Actor.idleTicks = 0;
		Station.getPlayer().pageMode = data[2];
		Station.getPlayer().pageIndex = data[12];
		for (int i = 0; i < 6; i++) {
			ChatLog.channelMuted[i + i / 5] = data[4 + i];// settings 4-8: channels 0-4, 9: the world channel 6 (as g:say and 0x12000002)
		}
		// Sound is applied only in play; during loading the splash choice stands.
		if (screenState == 4) { //游戏状态
			soundOn = data[10] == 0;
			if (bgmPlayer != null) {
				if (!soundOn) {
					bgmPlayer.stop();
				} else {
					bgmPlayer.play(0, 1, true);
				}
			}
		}
		ChatLog.setDisplayMode(data[3]);
		// Chat display mode 1 hides the chat lines, so the map gets their height; either way the
		// result becomes the default line count for later maps.
		if (ChatLog.displayMode == 1) {
			setChatLines((byte) 0);
		} else {
			setChatLines(data[11]);
		}

		ChatLog.defaultLines = ChatLog.linesLimit;

		Role.showAll = data[20] == 0;
		Station.getPlayer().repairRate = data[21];
		UiSkin.loadExtraSprites();
	}

	/**
	 * Defaults are theme 3, the current game mode and one chat line. A shorter stored record is
	 * copied over the defaults, so a 20-byte record keeps the defaults for bytes 20 and 21; an
	 * equal or longer one replaces the array. With no record the map height is set from the
	 * current line count.
	 */
	private void initSettings() {
		settings = new byte[22];
		settings[0] = 3;
		settings[1] = Actor.gameMode;
		settings[11] = 1;
		byte[] stored;
		if ((stored = GameResources.loadRecord(settingKey)) != null) {
			if (stored.length < settings.length) {
				System.arraycopy(stored, 0, settings, 0, stored.length);
			} else {
				settings = stored;
			}
		} else {
			IsoMap.viewHeight = screenHeight
					- 20
					- (lineHeight + 2)
					* ChatLog.linesLimit;
		}
		saveSettings(settings);
	}

	/**
	 * Stores the ten colours of palette 4 as 30 bytes, red, green and blue for each; loadSetUi
	 * rebuilds them the same way and returns whether the record existed.
	 */
	private static void saveUiColors() {
		byte[] txColors = new byte[30];
		for (int i = 0; i < 10; i++) {
			txColors[i * 3 + 0] = (byte) ((BaseElement.palette[4][i] >> 16) & 0xff);
			txColors[i * 3 + 1] = (byte) ((BaseElement.palette[4][i] >> 8) & 0xff);
			txColors[i * 3 + 2] = (byte) ((BaseElement.palette[4][i]) & 0xff);
		}
		GameResources.saveRecord(txColors, "SetUi");
	}

	private static boolean loadSetUi() {
		byte[] loaded;
		if ((loaded = GameResources.loadRecord("SetUi")) != null) {
			for (int i = 0; i < 10; i++) {
				BaseElement.palette[4][i] = 0;
				BaseElement.palette[4][i] |= (loaded[i * 3 + 0] & 0xff) << 16;
				BaseElement.palette[4][i] |= (loaded[i * 3 + 1] & 0xff) << 8;
				BaseElement.palette[4][i] |= loaded[i * 3 + 2] & 0xff;
			}
			return true;
		}
		return false;
	}

	/**
	 * Wraps the text in the message template and opens it.
	 */
	public final void showMessage(String message) {
		String xml = GameResources.readTextResource("/xml/message.xml");
		xml = UiSkin.replaceAll(xml, "$text", message);
		openForm(UiSkin.toUtfStream(xml));
		setReady(true);
	}

	/**
	 * Shows each channel switch as off for setting 1 and on otherwise, opens the chat form and
	 * reselects the current channel.
	 */
	private void refreshChatSettings() {
		Group gp2 = ChatLog.chatForm.findChildByName("set");
		for (int i = 4; i < 10; i++) {
			((InputField) gp2.findById(Integer.toString(i))).setText(settings[i] == 1 ? "关" : "开");
			((InputField) gp2.findById(Integer.toString(i))).setValue(settings[i] == 1 ? "1" : "0");
		}

		showForm(ChatLog.chatForm);
		ChatLog.switchChannel(ChatLog.currentChannel);
		setReady(true);
		repaintScreen();
	}

	/**
	 * 导入快捷键
	 */
	private void importSkills() {
		Vector ks = new Vector();
		for (int i = 0, l = Station.catalog.items.length; i < l; i++) {
			RecordSkill is = Station.catalog.items[i];
			if (is.level > 0 && is.type != 0) {
				ks.addElement(new StringBuffer().append("0:").append(is.code).append(":")
						.append(is.name).append(":").append(is.iconId).toString());
			}
		}
		if (Station.skills != null) {
			for (int i = 0, l = Station.skills.length; i < l; i++) {
				RecordSkill is = Station.skills[i];
				if (is.level > 0 && is.type != 0) {
					ks.addElement(new StringBuffer().append("1:").append(is.code).append(":")
							.append(is.name).append(":").append(is.iconId).toString());
				}
			}
		}
		for (int i = 0, l = GameResources.skillEntries.length; i < l; i++) {
			ks.addElement(GameResources.skillEntries[i][0]);
		}
		String cellTemplate = "<td><a nm='$nm' pic='$pic' cmd='' val='$v1:$v2' type='cell' oc='ope()'></a></td>";
		StringBuffer rows = new StringBuffer();
		int n;
		// Rounds the row count up to whole rows of nine.
		if (ks.size() % 9 == 0) {
			n = ks.size() / 9;
		} else {
			n = ks.size() / 9 + 1;
		}
		for (int i = 0; i < n; i++) {
			rows.append("<tr>");
			for (int j = 0; j < 9; j++) {
				int idx = i * 9 + j;
				String fun = null;
				if (idx < ks.size()) {
					String ty = UiSkin.getField((String) ks.elementAt(idx), 0);
					String code = UiSkin.getField((String) ks.elementAt(idx), 1);
					if (ty.equals("0")) {
						RecordSkill skill = Station.findItem(code);
						fun = UiSkin.replaceAll(cellTemplate, "$nm", (String) ks.elementAt(idx));
						fun = UiSkin.replaceAll(fun, "$pic", Integer.toString(skill.iconId));
						fun = UiSkin.replaceAll(fun, "$v1", skill.name);
						fun = UiSkin.replaceAll(fun, "$v2", skill.description);
					} else if (ty.equals("1")) {
						RecordSkill skill = Station.findSkill(code);
						fun = UiSkin.replaceAll(cellTemplate, "$nm", (String) ks.elementAt(idx));
						fun = UiSkin.replaceAll(fun, "$pic", new StringBuffer().append("").append(skill.iconId).toString());
						fun = UiSkin.replaceAll(fun, "$v1", skill.name);
						fun = UiSkin.replaceAll(fun, "$v2", skill.description);
					} else if (ty.equals("2")) {//保存在本地的快捷键
						fun = UiSkin.replaceAll(cellTemplate, "$nm", (String) ks.elementAt(idx));
						fun = UiSkin.replaceAll(fun, "$pic", GameResources.skillEntries[Short.parseShort(code) - 50][1]);
						fun = UiSkin.replaceAll(fun, "$v1", GameResources.skillEntries[Short.parseShort(code) - 50][2]);
						fun = UiSkin.replaceAll(fun, "$v2", GameResources.skillEntries[Short.parseShort(code) - 50][3]);
					}
				} else {
					fun = UiSkin.replaceAll(cellTemplate, "$pic", Integer.toString(10000));
					fun = UiSkin.replaceAll(fun, "$v1", "");
					fun = UiSkin.replaceAll(fun, "$v2", "");
				}
				rows.append(fun);
			}
			rows.append("</tr>");
		}

		String xml = GameResources.readTextResource("/xml/skillKey.xml");
		xml = UiSkin.replaceAll(xml, "$fun", rows.toString());
		openForm(UiSkin.toUtfStream(xml));
		Group hotkeyForm = findForm("ssk");
		if (hotkeyForm != null) {
			// Cell ids run row after row, so slot [i][j] is cell j + i * rowLength.
			for (int i = 0; i < Station.getPlayer().slotCodes.length; i++) {
				for (int j = 0, l = Station.getPlayer().slotCodes[i].length; j < l; j++) {
					UiElement slot = (UiElement) hotkeyForm.findById(new StringBuffer().append(j + i * l).append("a").toString());
					String hotkeyCode = Station.getPlayer().slotCodes[i][j];
					String ty = UiSkin.getField(hotkeyCode, 0);
					String code = UiSkin.getField(hotkeyCode, 1);
					String name = UiSkin.getField(hotkeyCode, 2);
					String iconId = UiSkin.getField(hotkeyCode, 3);
					if (slot != null && !ty.equals("-1")) {
						slot.value = hotkeyCode;
						if (ty.equals("0")) {
							RecordSkill skill = Station.findItem(code);//存在道具的可能
							if (skill != null) {
								slot.text = skill.name;
								slot.setPicId(skill.iconId);
							}
						} else if (ty.equals("1")) {
							short icon = Short.parseShort(iconId);
							slot.text = name;
							slot.setPicId(icon);
						} else if (ty.equals("2")) {
							slot.text = GameResources.skillEntries[Short.parseShort(code) - 50][2];//name
							slot.setPicId(Integer.parseInt(GameResources.skillEntries[Short.parseShort(code) - 50][1]));
						}
					}
				}
			}
		}
	}

	/**
	 * 构造选择快捷键技能列表
	 */
	private static String buildSkillList() {
		Vector ks = new Vector();
		for (int i = 0, l = Station.catalog.items.length; i < l; i++) {
			RecordSkill is = Station.catalog.items[i];
			if (is.level > 0 && is.type != 0) {
				ks.addElement(new StringBuffer().append("0:").append(is.code).append(":")
						.append(is.name).append(":").append(is.iconId).toString());
			}
		}
		if (Station.skills != null) {
			for (int i = 0, l = Station.skills.length; i < l; i++) {
				RecordSkill is = Station.skills[i];
				if (is.level > 0 && is.type != 0) {
					ks.addElement(new StringBuffer().append("1:").append(is.code).append(":")
							.append(is.name).append(":").append(is.iconId).toString());
				}
			}
		}
		String cellTemplate = "<td><a nm='$nm' pic='$pic' cmd='' val='$v:$desc' type='cell' oc='ope()'></a></td>";
		StringBuffer rows = new StringBuffer();
		int n;
		if (ks.size() % 9 == 0) {
			n = ks.size() / 9;
		} else {
			n = ks.size() / 9 + 1;
		}
		for (int i = 0; i < n; i++) {
			rows.append("<tr>");
			for (int j = 0; j < 9; j++) {
				int idx = i * 9 + j;
				String fun = null;
				if (idx < ks.size()) {
					String ty = UiSkin.getField((String) ks.elementAt(idx), 0);
					String code = UiSkin.getField((String) ks.elementAt(idx), 1);
					if (ty.equals("0")) {
						RecordSkill skill = Station.findItem(code);
						fun = UiSkin.replaceAll(cellTemplate, "$nm", new StringBuffer().append("").append(idx).toString());
						fun = UiSkin.replaceAll(fun, "$pic", Integer.toString(skill.iconId));
						fun = UiSkin.replaceAll(fun, "$v", (String) ks.elementAt(idx));
						fun = UiSkin.replaceAll(fun, "$desc", skill.description);
					} else if (ty.equals("1")) {
						RecordSkill skill = Station.findSkill(code);
						fun = UiSkin.replaceAll(cellTemplate, "$nm", new StringBuffer().append("").append(idx).toString());
						fun = UiSkin.replaceAll(fun, "$pic", new StringBuffer().append("").append(skill.iconId).toString());
						fun = UiSkin.replaceAll(fun, "$v", (String) ks.elementAt(idx));
						fun = UiSkin.replaceAll(fun, "$desc", skill.description);
					}
				} else {
					UiSkin.replaceAll(cellTemplate, "$nm", new StringBuffer().append("").append(idx).toString());
					fun = UiSkin.replaceAll(cellTemplate, "$pic", Integer.toString(10000));
					fun = UiSkin.replaceAll(fun, "$v", "-1");
					fun = UiSkin.replaceAll(fun, "$desc", "");
				}
				rows.append(fun);
			}
			rows.append("</tr>");
		}
		return rows.toString();
	}

	/**
	 * Parses the comma-separated codes into the player's slots row by row, then stores the text as
	 * given under the role id.
	 */
	private static void exportSettings(StringBuffer str) {
		try {
			saveKey = Long.toString(Station.getPlayer().id);
			String[] codes = GameResources.splitString(str.toString(), ',');
			for (int i = 0; i < Station.getPlayer().slotCodes.length; i++) {
				int len = Station.getPlayer().slotCodes[i].length;
				for (int j = 0; j < len; j++) {
					Station.getPlayer().slotCodes[i][j] = codes[j + i * len];
				}
			}

			byte[] bytes = str.toString().getBytes("UTF-8");
			GameResources.saveRecord(bytes, saveKey);

			Station.getPlayer().syncSlots();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as exportSettings, except the parsed codes are joined again before storing.
	 */
	private static void saveHotkeyCodes(StringBuffer str) {
		try {
			saveKey = Long.toString(Station.getPlayer().id);
			String[] codes = GameResources.splitString(str.toString(), ',');
			for (int i = 0; i < Station.getPlayer().slotCodes.length; i++) {
				int len = Station.getPlayer().slotCodes[i].length;
				for (int j = 0; j < len; j++) {
					Station.getPlayer().slotCodes[i][j] = codes[j + i * len];
				}
			}
			String joined = GameResources.joinString(codes, ',');
			byte[] bytes = joined.getBytes("UTF-8");
			GameResources.saveRecord(bytes, saveKey);
			Station.getPlayer().syncSlots();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins every slot code with commas and drops the trailing one, so slots "a", "b", "c" become
	 * "a,b,c"; at least one slot must exist.
	 */
	public final void saveHotkeys() {
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < Station.getPlayer().slotCodes.length; i++) {
			for (int j = 0; j < Station.getPlayer().slotCodes[i].length; j++) {
				str.append(Station.getPlayer().slotCodes[i][j]);
				str.append(",");
			}
		}
		str.deleteCharAt(str.length() - 1);
		saveHotkeyCodes(str);
	}

	//处理图片绘制，sk:技能，ask:宠技能
	public final void onFormItemPaint(FormPanel formPanel, Graphics g, int xPos, int yPos) {
		// For the role-select form "sr", focusing an item whose id starts with "p" and whose value
		// is a role index fills labels s0 to s3 from that role's table row.
		if (!"sk".equals(formPanel.id) && !"ask".equals(formPanel.id)) {
			if ("sr".equals(formPanel.id)) {
				if (Version.roleTable == null || Version.roleTable.length == 0) {
					return;
				}
				String act;
				byte ty;
				if (formPanel.focusedItem != null && (act = formPanel.focusedItem.id) != null && act.startsWith("p")
						&& (ty = Byte.parseByte(((UiElement) formPanel.focusedItem).value)) >= 0) {
					for (int i = 0; i < 3; i++) {
						((UiElement) formPanel.findById(new StringBuffer().append("s").append(i).toString())).text = Version.roleTable[ty][i];
					}
					((UiElement) formPanel.findById("s3")).text = new StringBuffer().append(Version.roleTable[ty][3])
							.append(Version.roleTable[ty][5]).append(Version.roleTable[ty][4]).toString();
				}
			}
			return;
		}
		UiElement focused;
		if ((focused = (UiElement) formPanel.focusedItem) == null) {
			return;
		}
		if (!focused.id.equals("newsa")) {
			g.setColor(BaseElement.palette[BaseElement.theme][3]);
			// The focused value holds colon fields: 0 current level, 1 maximum, 7 bonus, 9 name. A
			// skill named "Fire" at 3 of 5 with bonus 1 draws "Fire3/5+1", followed by text 21 and
			// the point total. Key 15 runs the form's point script.
			String code = focused.value;
			int cur = Integer.parseInt(UiSkin.getField(code, 0));
			int max = Integer.parseInt(UiSkin.getField(code, 1));
			int plus = Integer.parseInt(UiSkin.getField(code, 7));
			String name = UiSkin.getField(code, 9);
			UiElement el = (UiElement) formPanel.findById("skillPoints");
			int totalPoints = Integer.parseInt(el.value);
			g.drawString(new StringBuffer().append(name).append(cur).append("/").append(max)
					.append(plus == 0 ? "" : new StringBuffer().append("+").append(plus).toString())
					.append(GameResources.getString(21)).append(totalPoints).toString(), xPos + 2, yPos + 2, 20);
			if (isKeyPressed((byte) 15)) {
				formPanel.getScript().run("processSkillPoint()");
			}
		}
	}

	/**
	 * True once millis have passed since the stamp in slot r, and then clears the slot; a cleared
	 * slot reads as long expired.
	 */
	private final boolean checkTimer(int millis, byte r) {
		if (keyTimers[r] + millis > System.currentTimeMillis()) {
			return false;
		}
		keyTimers[r] = 0L;
		return true;
	}

	private final void setTimer(byte index) {
		keyTimers[index] = System.currentTimeMillis();
	}

	/*---------------小地图-----------------*/

	private void initMiniMap() {
		miniMapTrim = null;
		miniMapFrame = null;
		iconFriend = null;
		iconEnemy = null;
		miniMapW = (short) (screenWidth >> 2);
		miniMapH = miniMapW;
		miniMapX = (short) (GameCanvas.screenWidth - miniMapW - 10);
		miniMapY = (short) (5 + topOffset);
		centerX = (short) (miniMapX + miniMapW / 2);
		centerY = (short) (miniMapY + miniMapH / 2);

		try {
			miniMapTrim = Image.createImage("/ui/smallMaptrim.png");
			miniMapFrame = Image.createImage("/ui/smallMapFrom.png");
			iconFriend = Image.createImage("/ui/icon0.png");
			iconEnemy = Image.createImage("/ui/icon1.png");
		} catch (Exception e) {
		}

		if (screenWidth == 128) {
			layoutMode = 10;
			gridSpacing = 2;
			compactLayout = true;
			gridRows = 14;
		} else {
			if (screenWidth == 176) {
				gridSpacing = 22;
			} else {
				gridSpacing = 40;
			}
			layoutMode = 0;
			gridRows = 16;
			compactLayout = false;
		}
		cellWidth = (byte) ((GameCanvas.screenWidth - gridSpacing - 9 * gridRows) / 8);
		if (miniMapImage == null) {
			try {
				miniMapImage = createMiniMapImage();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Fits the map into 50 by 25 pixels in fixed point times 1000, with tile height half of tile
	 * width. A 100 by 80 map is wider, so tileWidth is 50000 / 100 = 500, tileHeight 250 and
	 * drawHeight 250 * 80 / 1000 = 20. A zero dimension leaves the previous scale in place.
	 */
	private void initMiniMapScale() {
		mapAnchorX = GameCanvas.screenWidth - 35;
		mapAnchorY = GameCanvas.screenHeight - 20 - 35 - ChatLog.linesLimit * (lineHeight + 2);

		mapWidth = IsoMap.mapWidth;
		mapHeight = IsoMap.mapHeight;
		if (mapWidth == 0) {
			return;
		}
		if (mapHeight == 0) {
			return;
		}
		if (mapWidth > mapHeight) {
			drawWidth = 50;
			tileWidth = drawWidth * 1000;
			tileWidth /= mapWidth;
			tileHeight = tileWidth >> 1;
			drawHeight = tileHeight * mapHeight;
			drawHeight /= 1000;
		} else {
			drawHeight = 25;
			tileHeight = drawHeight * 1000;
			tileHeight /= mapHeight;
			tileWidth = tileHeight << 1;
			drawWidth = tileWidth * mapWidth;
			drawWidth /= 1000;
		}
		mapX = mapAnchorX - (drawWidth >> 1);
		mapY = mapAnchorY - (drawHeight >> 1);

		shiftX = (short) (centerX - toScreenX(controlledRole.tileRow, controlledRole.tileCol));
		shiftY = (short) (centerY - toScreenY(controlledRole.tileRow, controlledRole.tileCol));
	}

	/**
	 * Isometric projection: each step of row minus column moves tileWidth / 500 pixels, half a
	 * tile in the times-1000 scale; with tileWidth 500, tile (10, 4) lands 6 pixels right of the
	 * map centre.
	 */
	private int toScreenX(int tx, int ty) {
		return (tx - ty) * tileWidth / 500 + (drawWidth >> 1) + mapX;
	}

	/**
	 * Recomputes mapY from the current chat line count on every call, so a change in chat lines
	 * moves the map without a rescale.
	 */
	private int toScreenY(int tx, int ty) {
		mapY = GameCanvas.screenHeight - 20 - 35 - ChatLog.linesLimit * (lineHeight + 2) - (drawHeight >> 1);
		return (tx + ty) * tileHeight / 500 + mapY;
	}

	/**
	 * Fills a panel-sized image with one colour and passes it through tintImage for a translucent
	 * background.
	 */
	private Image createMiniMapImage() {
		Image img = Image.createImage(miniMapW + 5, miniMapH + 5);

		Graphics gImg = img.getGraphics();
		gImg.setColor(5795439);
		gImg.fillRect(0, 0, miniMapW + 5, miniMapH + 5);

		return tintImage(img, 2002284143, miniMapW + 5, miniMapH + 5);
	}

	// 与掩码完全匹配的像素只保留掩码位，生成半透明底图
	private static Image tintImage(Image result, int maskColor, int w, int h) {
		int[] rgb = new int[w * h];
		result.getRGB(rgb, 0, w, 0, 0, w, h);

		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & maskColor) == maskColor) {
				rgb[i] &= maskColor;
			}
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	/**
	 * Recentres the projection on the controlled role, then draws the background and markers
	 * inside a clip one pixel larger than the panel, with the frame drawn last.
	 */
	private void paintMiniMap(Graphics g) {
		if (miniMapHidden) {
			return;
		}
		shiftX = (short) (centerX - toScreenX(controlledRole.tileRow, controlledRole.tileCol));
		shiftY = (short) (centerY - toScreenY(controlledRole.tileRow, controlledRole.tileCol));
		int[][] corners = {{0, 0}, {mapWidth, 0}, {mapWidth, mapHeight}, {0, mapHeight}};
		int[] cornerX = new int[4];
		int[] cornerY = new int[4];
		for (int i = 0; i < 4; i++) {
			cornerX[i] = toScreenX(corners[i][0], corners[i][1]) + shiftX;
			cornerY[i] = toScreenY(corners[i][0], corners[i][1]) + shiftY;
		}

		g.setClip(miniMapX - 1, miniMapY - 1, miniMapImage.getWidth() + 2, miniMapImage.getHeight() + 2);
		g.drawImage(miniMapImage, miniMapX, miniMapY, 0);
		paintMarkers(g);
		paintNpcDots(g);
		paintTeamDots(g);
		paintPing(g);//信号点
		paintSelfMarker(g, markerX, markerY);
		paintTargetMarker(g, markerX, markerY);
		paintMiniMapFrame(g);

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private void paintMiniMapFrame(Graphics g) {
		g.drawRegion(miniMapTrim, 0, 0, miniMapTrim.getWidth(), miniMapTrim.getHeight(), 5, miniMapX + 15, miniMapY, 6);
		g.drawRegion(miniMapTrim, 0, 0, miniMapTrim.getWidth(), miniMapTrim.getHeight(), 7, miniMapX + 15, miniMapY + miniMapImage.getHeight(), 6);
		g.drawRegion(miniMapTrim, 0, 0, miniMapTrim.getWidth(), miniMapTrim.getHeight(), 4, miniMapX + miniMapImage.getWidth() - 15, miniMapY, 10);
		g.drawRegion(miniMapTrim, 0, 0, miniMapTrim.getWidth(), miniMapTrim.getHeight(), 6, miniMapX + miniMapImage.getWidth() - 15, miniMapY + miniMapImage.getHeight(), 10);
		g.drawImage(miniMapTrim, miniMapX, miniMapY + miniMapImage.getHeight() - 15, 33);
		g.drawRegion(miniMapTrim, 0, 0, miniMapTrim.getWidth(), miniMapTrim.getHeight(), 2, miniMapX + miniMapImage.getWidth(), miniMapY + miniMapImage.getHeight() - 15, 33);
		g.drawRegion(miniMapTrim, 0, 0, miniMapTrim.getWidth(), miniMapTrim.getHeight(), 1, miniMapX, miniMapY + 15, 17);
		g.drawRegion(miniMapTrim, 0, 0, miniMapTrim.getWidth(), miniMapTrim.getHeight(), 3, miniMapX + miniMapImage.getWidth(), miniMapY + 15, 17);
		//圈圈
		g.drawImage(miniMapFrame, miniMapX - 1, miniMapY + miniMapImage.getHeight() + 1, 36);
		g.drawRegion(miniMapFrame, 0, 0, miniMapFrame.getWidth(), miniMapFrame.getHeight(), 5, miniMapX - 1, miniMapY - 1, 0);
		g.drawRegion(miniMapFrame, 0, 0, miniMapFrame.getWidth(), miniMapFrame.getHeight(), 3, miniMapX + miniMapImage.getWidth() + 1, miniMapY - 1, 24);
		g.drawRegion(miniMapFrame, 0, 0, miniMapFrame.getWidth(), miniMapFrame.getHeight(), 6, miniMapX + miniMapImage.getWidth() + 1, miniMapY + miniMapImage.getHeight() + 1, 40);
	}

	/**
	 * Draws the marker on the mini map; coordinates are passed in the order (y, x), and icon
	 * families advance one frame per paint.
	 */
	private void paintSelfMarker(Graphics g, int x, int y) {
		int playerX = toScreenX(y, x) + shiftX;
		int playerY = toScreenY(y, x) + shiftY;
		if (markerType == -2) {
			return;
		}
		if (markerType == -1) {
			resources.drawIcon(g, 211 + frameCounter % 3, playerX - 3, playerY - 2, 0);
			return;
		}
		if (markerType == 0) {
			resources.drawIcon(g, 208 + frameCounter % 3, playerX - 3, playerY - 2, 0);
			return;
		}
		if (markerType == 1) {
			resources.drawIcon(g, 214 + frameCounter % 3, playerX - 3, playerY - 2, 0);
		}
	}

	/**
	 * Places the same marker on the main map in world coordinates, raised by the tile elevation.
	 */
	private static void paintTargetMarker(Graphics g, int x, int y) {
		int playerX = IsoMap.tileToScreenX(y, x) - IsoMap.cameraX;
		int playerY = IsoMap.tileToScreenY(y, x) - IsoMap.cameraY - IsoMap.levelAt(y, x) * IsoMap.elevationScale;
		if (markerType == -2) {
			return;
		}
		if (markerType == -1) {
			resources.drawIcon(g, 211 + frameCounter % 3, playerX - 3, playerY - 2, 0);
			return;
		}
		if (markerType == 0) {
			resources.drawIcon(g, 208 + frameCounter % 3, playerX - 3, playerY - 2, 0);
			return;
		}
		if (markerType == 1) {
			resources.drawIcon(g, 214 + frameCounter % 3, playerX - 3, playerY - 2, 0);
		}
	}

	/**
	 * NPC slots at (-1, -1) are skipped; dots outside the panel are pinned to its edge.
	 */
	private void paintNpcDots(Graphics g) {
		g.setColor(16524288);
		int len = IsoMap.npcPositions.length;
		for (int i = 0; i < len; i++) {
			int x = IsoMap.npcPositions[i][0];
			int y = IsoMap.npcPositions[i][1];
			if (x != -1 || y != -1) {
				int[] point = clampToMiniMap(toScreenX(x, y) + shiftX, toScreenY(x, y) + shiftY);
				g.fillRect(point[0], point[1], 3, 3);
			}
		}
	}

	/**
	 * The player is always drawn at the panel centre; up to four team members follow.
	 */
	private void paintTeamDots(Graphics g) {
		g.setColor(130823);
		g.fillRect(centerX, centerY, 4, 4);
		g.setColor(87551);
		for (int i = 0; i < 4; i++) {
			paintMemberDot(g, Station.getPlayer().teamMembers[i]);
		}
	}

	/**
	 * Only members in the controlled role's scene and with non-negative tiles are drawn.
	 */
	private void paintMemberDot(Graphics g, Role role) {
		if (role == null) {
			return;
		}
		if (role.sceneId != controlledRole.sceneId) {
			return;
		}
		short tx = role.tileRow;
		short ty = role.tileCol;
		if (tx >= 0 && ty >= 0) {
			int[] point = clampToMiniMap(toScreenX(tx, ty) + shiftX, toScreenY(tx, ty) + shiftY);
			g.fillRect(point[0], point[1], 4, 4);
		}
	}

	/**
	 * The ping blinks, visible when its timer modulo 5 is 3 or 4, and clears after about 100
	 * frames.
	 */
	private final void paintPing(Graphics g) {
		if (pingTimer >= 0) {
			if (pingTimer++ > 100) {
				pingTimer = -1;
			}

			if (pingTimer % 5 > 2) {
				int[] point = clampToMiniMap(pingX + shiftX, pingY + shiftY);
				g.setColor(9782028);
				g.fillRect(point[0], point[1], 3, 3);
			}
		}
	}

	/**
	 * Stores unshifted coordinates, so the ping follows the map as the shift changes.
	 */
	private void setPing(short tx, short ty) {
		pingTimer = 0;
		pingX = toScreenX(tx, ty);
		pingY = toScreenY(tx, ty);
	}

	/**
	 * Clamps a point onto the panel rectangle: a point left of and above the panel lands on its
	 * top-left corner, and a point to the right at mid height lands on the right edge at the same
	 * height.
	 */
	private int[] clampToMiniMap(int x, int y) {
		int[] rt = new int[2];
		if (y <= miniMapY) {
			if (miniMapX >= x) {
				rt[0] = miniMapX;
				rt[1] = miniMapY;
			} else if (x > miniMapX && x < miniMapX + miniMapW) {
				rt[0] = x;
				rt[1] = miniMapY;
			} else {
				rt[0] = miniMapX + miniMapW;
				rt[1] = miniMapY;
			}
		} else if (y > miniMapY && y < miniMapY + miniMapH) {
			if (miniMapX >= x) {
				rt[0] = miniMapX;
				rt[1] = y;
			} else if (x > miniMapX && x < miniMapX + miniMapW) {
				rt[0] = x;
				rt[1] = y;
			} else {
				rt[0] = miniMapX + miniMapW;
				rt[1] = y;
			}
		} else {
			if (miniMapX >= x) {
				rt[0] = miniMapX;
				rt[1] = miniMapY + miniMapH;
			} else if (x > miniMapX && x < miniMapX + miniMapW) {
				rt[0] = x;
				rt[1] = miniMapY + miniMapH;
			} else {
				rt[0] = miniMapX + miniMapW;
				rt[1] = miniMapY + miniMapH;
			}
		}
		return rt;
	}

	/**
	 * Friend and enemy markers, kinds 4 and 2, get a blue dot and their icon, clamped to the
	 * panel.
	 */
	private final void paintMarkers(Graphics g) {
		if (mapMarkers == null) {
			return;
		}

		int len = mapMarkers.length;
		for (int i = 0; i < len; i++) {
			if (mapMarkers[i][2] == 4 || mapMarkers[i][2] == 2) {
				int x = toScreenX(mapMarkers[i][0], mapMarkers[i][1]) + shiftX;
				int y = toScreenY(mapMarkers[i][0], mapMarkers[i][1]) + shiftY;
				g.setColor(0x0000ff);
				int[] point = clampToMiniMap(x, y);
				g.fillRect(point[0], point[1], 4, 4);
				if (mapMarkers[i][2] == 4) {
					g.drawImage(iconFriend, point[0] + 2, point[1], 0x11);
				} else {
					g.drawImage(iconEnemy, point[0] + 2, point[1], 0x11);
				}
			}
		}
	}

	/**
	 * Draws the UI layers in order: overlays, weather, the mini map (not in game mode 5), chat,
	 * the controlled role's status, then either the target's status or the location text.
	 */
	private void paintMain(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		EntityManager.drawOverlays(g);
		paintWeather(g);
		byte k;
		if (Actor.gameMode != 5) {
			paintMiniMap(g);
			k = (byte) miniMapImage.getHeight();
		} else {
			k = 0;
		}

		ChatLog.paint(g, ChatLog.displayMode);//聊天
		paintPlayerRow(g, controlledRole, 12 - layoutMode, topOffset, 18);//主控

		if (EntityManager.target != null && EntityManager.target != controlledRole) {
			paintPlayerRow(g, EntityManager.target, 95 - 3 * layoutMode, topOffset, 18);
		} else {
			String str;
			// Sub-maps (mode 0) show the map name with tile coordinates, other modes the world
			// name with world coordinates.
			if (IsoMap.mode == 0) {//子地图
				str = new StringBuffer().append(IsoMap.mapName)
						.append("(").append(controlledRole.tileRow).append(",")
						.append(controlledRole.tileCol).append(")")
						.toString();
			} else {
				str = new StringBuffer().append(WorldInfo.worldName)
						.append("(").append(controlledRole.worldX)
						.append(",").append(controlledRole.worldY).append(")")
						.toString();
			}

			g.setColor(7668);
			if (font.stringWidth(str) > miniMapW + 10) {
				nameOverflow = true;
			} else {
				nameOverflow = false;
			}

			// Text wider than the panel plus 10 scrolls left 4 pixels per paint; on restart
			// nameScroll becomes miniMapX - screenWidth, which places the text at the right screen
			// edge.
			if (nameOverflow) {
				g.setClip(miniMapX - 10, miniMapY + k + 4, GameCanvas.screenWidth - (miniMapX - 10), 20);
				GameResources.drawOutlinedString(g, str, miniMapX - nameScroll, miniMapY + k + 4, 10066329, 7668, 20);
				g.setClip(0, 0, screenWidth, screenHeight);

				nameScroll += 4;
				if (miniMapX - nameScroll + font.stringWidth(str) < miniMapX) {
					nameScroll = miniMapX - GameCanvas.screenWidth;
				}
			} else {
				GameResources.drawOutlinedString(g, str, miniMapX + miniMapImage.getWidth() / 2, miniMapY + k + 4, 10066329, 7668, 17);
			}
		}

		Station.getPlayer().paintMenu(g);
		Station.getPlayer().paintMembers(g);
		paintPowerBar(g);
	}

	/**
	 * Lays out two values and a 60-pixel three-colour bar by screen width; the white marker sits
	 * at skillIndex * 60 / skillMax, so 450 of 900 lands at 30.
	 */
	private static void paintPowerBar(Graphics g) {
		if (showPower) {
			int left = 100;
			int barLeft = 150;
			if (screenWidth > 176) {
				left -= 20;
			} else if (screenWidth > 140 && screenWidth <= 176) {
				left = (screenWidth - 140) / 2;
				barLeft = left + 70;
			} else {
				left = (screenWidth - 120) / 2;
				barLeft = left + 50;
			}
			resources.drawIcon(g, 211 + frameCounter % 3, left, 27, 0);
			g.setColor(255);
			g.drawString("" + myHp, left + 6, 22, 20);
			resources.drawIcon(g, 214 + frameCounter % 3, left, 45, 0);
			g.setColor(16711680);
			g.drawString("" + maxHp, left + 6, 40, 20);
			g.setColor(16305493);
			g.drawRect(barLeft, 35, 60, 6);
			g.setColor(255);
			g.fillRect(barLeft + 1, 36, 20, 5);
			g.setColor(5527131);
			g.fillRect(barLeft + 21, 36, 19, 5);
			g.setColor(16711680);
			g.fillRect(barLeft + 40, 36, 20, 5);
			g.setColor(16777215);
			g.fillRect(barLeft + skillIndex * 60 / skillMax, 34, 2, 9);
			resources.drawIcon(g, 211 + frameCounter % 3, barLeft - 7, 36, 0);
			resources.drawIcon(g, 214 + frameCounter % 3, barLeft + 63, 36, 0);
		}
	}

	/**
	 * Integer power by repeated multiplication; b of 0 gives 1.
	 */
	private static long pow(int a, int b) {
		long result = 1L;
		for (int i = 0; i < b; i++) {
			result *= a;
		}
		return result;
	}

	/**
	 * Draws one status row: buffs, frame art, portrait, level, and health and mana lines. The row
	 * drops one line when a chat banner is showing.
	 */
	public final void paintPlayerRow(Graphics g, Role actor, int x, int y, int barWidth) {
		if (actor == null) {
			return;
		}
		if (chatMsgs.size() > 0) {
			y += Bounds.lineHeight + 4;
		}
		int len = actor.buffs.length;
		for (int i = 0; i < len; i++) {
			// Buff icons sit 14 pixels apart; rows near the top are pushed below the portrait.
			if (actor.buffs[i] != 0) {
				resources.drawIcon(g, actor.buffs[i], x + i * 14,
						y < 22 ? y + 20 : y + 4 + 4 + i / 5 * 11, 0);
			}
		}

		actor.clampStats();

		g.setClip(0, 0, screenWidth, screenHeight);
		if (jadMode != 0) {
			g.setColor(0);
			g.fillRect(x + 37, y + 9, barWidth, 11);
			g.setColor(10262150);
			g.drawLine(x + 37, y + 10, x + 37 + barWidth, y + 10);
			g.drawLine(x + 37, y + 18, x + 37 + barWidth, y + 18);
		}

		if (actor.roleType == 0) {
			if (Station.getPlayer().leaderId == actor.id && barWidth == 18) {
				resources.drawIcon(g, 13, x + 43, y + 1, 0);
			} else if (Station.getPlayer().isFriend(actor) && barWidth == 18) {
				resources.drawIcon(g, actor.side == 0 ? 17 : 20, x + 43, y + 1, 0);
			}
		}

		if (jadMode != 0) {
			resources.drawIcon(g, 9, x, y, 0);
			resources.drawIcon(g, 26, x + 37 + barWidth, y + 9, 0);
		}

		if (actor.roleType != 5 && actor.roleType != 0) {
			if (actor.roleType == 2) {
				if (actor.roleId >= 1000) {
					Station.getPlayer();
					Role.drawPortraitFrame(g, actor.equipIndex, x + 11, y + 11);
				} else {
					resources.drawIcon(g, 195, x + 3, y + 5, 0);
				}
			} else if (actor.roleType == 3) {
				resources.drawIcon(g, 247, x + 3, y + 5, 0);
			}
		} else {
			Station.getPlayer();
			Role.drawPortraitFrame(g, actor.equipIndex, x + 11, y + 11);
		}

		resources.drawNumber(g, actor.roleLevel, x + 25, y + 2);

		if (controlledRole == actor && Role.effectKind > 0) {
			if (jadMode != 0) {
				resources.drawIcon(g, 27, x + 37, y, 0);
			}
			resources.drawNumber(g, Role.effectKind, x + 40, y + 2);
		}
		// Health line length is hp * (barWidth + 17) / maxHp, so barWidth 18 with 50 of 100 draws
		// 17 pixels; maxHp must be nonzero.
		int k = actor.hp * (barWidth + 17) / actor.maxHp;

		// 防止乘法溢出时的进度条长度
		if (actor.hp > pow(2, 31) / (barWidth + 17)) {
			k = barWidth + 17;
		}
		if (k > 0) {
			g.setColor(16711680);
			g.drawLine(x + 27, y + 12, x + 27 + k, y + 12);
			g.setColor(16731648);
			g.drawLine(x + 27, y + 13, x + 27 + k, y + 13);
		}

		if (actor.isLeader) {
			resources.drawIcon(g, 248, x, y, 0);
		}

		// Mana lines use barWidth + 8; vehicles (type 3) show the player's mana instead of their
		// own.
		if (actor.roleType != 3) {
			if ((k = actor.mp * (barWidth + 8) / actor.maxMp) > 0) {
				g.setColor(44799);
				g.drawLine(x + 27, y + 15, x + 27 + k, y + 15);
				g.setColor(26367);
				g.drawLine(x + 27, y + 16, x + 27 + k, y + 16);
			}
		} else if ((k = Station.getPlayer().mp * (barWidth + 8) / Station.getPlayer().maxMp) > 0) {
			g.setColor(44799);
			g.drawLine(x + 27, y + 15, x + 27 + k, y + 15);
			g.setColor(26367);
			g.drawLine(x + 27, y + 16, x + 27 + k, y + 16);
		}
	}

	/**
	 * Spaces columns every 16 pixels, the last pinned to width - 2, and rows 30 to 44 pixels
	 * apart; the weather itself starts off.
	 */
	private void initWeather() {
		weatherMode = 0;
		dropCols = (byte) (screenWidth / 16 + 1);
		dropRows = (byte) (screenHeight / 30 + 1);
		rainDrops = new int[dropCols][dropRows][2];
		for (int i = 0; i < dropCols; i++) {
			for (int j = 0; j < dropRows; j++) {
				if (i == dropCols - 1) {
					rainDrops[i][j][0] = screenWidth - 2;
				} else {
					rainDrops[i][j][0] = 2 + i * screenWidth / (dropCols - 1);
				}
				rainDrops[i][j][1] = j * (30 + GameResources.randomInt(15));
			}
		}
	}

	/**
	 * Rain falls 10 pixels per paint and snow 1 with a random sideways step. Rain in three of
	 * every four columns respawns from a random height above the bottom, which varies the streaks;
	 * other drops reset just above the top once past the bottom.
	 */
	private void paintWeather(Graphics g) {
		if (weatherMode == 0) {
			return;
		}
		g.setColor(0xffffff);
		for (int i = 0; i < dropCols; i++) {
			for (int j = 0; j < dropRows; j++) {
				rainDrops[i][j][1] += (byte) (weatherMode == 2 ? 1 : 10);
				if ((weatherMode == 1 && rainDrops[i][j][1] > screenHeight - (i % 4 == 0 ? 0
						: GameResources.randomInt((screenHeight >> 1) - 20)))
						|| (weatherMode == 2 && rainDrops[i][j][1] > screenHeight)) {
					if (i == dropCols - 1) {
						rainDrops[i][j][0] = screenWidth - 2;
					} else {
						rainDrops[i][j][0] = 2 + i * screenWidth / (dropCols - 1);
					}
					rainDrops[i][j][1] = -10 + GameResources.randomInt(10);
				}
				if (weatherMode == 2) {
					if (GameResources.randomInt(10) > 4) {
						rainDrops[i][j][0]++;
					} else {
						rainDrops[i][j][0]--;
					}
					g.drawRect(rainDrops[i][j][0], rainDrops[i][j][1], 1, 1);
				} else if (weatherMode == 1) {
					g.drawLine(rainDrops[i][j][0], rainDrops[i][j][1],
							rainDrops[i][j][0], rainDrops[i][j][1] + 2);
				}
			}
		}
	}

	/**
	 * Clears locks, dormant entities, chat, music and messages. State 0 closes the connection and
	 * returns to the login form; state 1 clears entities and stores state 100, which has no entry
	 * steps in setState.
	 */
	public final void endGame(byte state) {
		if (Station.getPlayer().locked) {
			Station.getPlayer().locked = false;
		}

		EntityManager.dormantEntities.removeAllElements();
		Station.getPlayer().pendingAction = null;
		unreadCount = 0;//未读消息数
		ChatLog.reset();
		Station.getPlayer().setState((byte) 0);
		if (bgmPlayer != null) {
			bgmPlayer.stop();
		}
		Role.effectKind = 0;
		clearMessages();
		Station.getPlayer().handler = null;
		switch (state) {
			case 0:
				System.out.println("结束游戏出错");
				if (connection != null) {
					connection.close();
				}
				EntityManager.clear();
				showForm(null);
				loadProgress = 0;
				setState((byte) 2);
				openLogonForm();
				return;
			case 1:
				EntityManager.clear();
				setState((byte) 100);
				break;
			default:
				break;
		}
	}

	/**
	 * Picks the platform's login template. For platforms other than 3, placeholders receive the
	 * connection mode label, the saved account's address and name, and which check script to run.
	 * Afterwards the "logon" form is filled with fixed credentials on platform 3 or the stored
	 * ones elsewhere, so that form must exist.
	 */
	private void openLogonForm() {
		autoLogon = false;
		String lgPath;
		if (platformType == 3) {
			lgPath = "logon_dx";
		} else if (platformType == 0) {
			lgPath = "logon_fw";
		} else {
			lgPath = "logon_zw";
		}
		if (platformType != 3) {
			String xml = GameResources.readTextResource(
					new StringBuffer().append("/xml/").append(lgPath).append(".xml").toString());
			xml = UiSkin.replaceAll(xml, "$net", netMode == 0 ? "CMWAP" : "CMNET");
			if (hasSavedAccount) {
				xml = UiSkin.replaceAll(xml, "$act",
						new StringBuffer().append("n:").append(savedAccount[0]).toString());
				xml = UiSkin.replaceAll(xml, "$oc", "check1()");
				xml = UiSkin.replaceAll(xml, "$old", savedAccount[1]);
			} else {
				xml = UiSkin.replaceAll(xml, "$oc", "check()");
				xml = UiSkin.replaceAll(xml, "$old", "无");
			}
			openForm(UiSkin.toUtfStream(xml));
		} else {
			loadXmlResource(new StringBuffer().append("/xml/")
					.append(lgPath).append(".xml").toString());
		}
		if (platformType == 3) {
			((InputField) findForm("logon").findById("name")).setText("DEMO_USER");
			((InputField) findForm("logon").findById("password")).setText(
					InputField.encodePassword("PASSWORD_PLACEHOLDER"));
			((InputField) findForm("logon").findById("password")).setValue("PASSWORD_PLACEHOLDER");
		} else if (userName != null) {
			((InputField) findForm("logon").findById("name")).setText(userName);
			((InputField) findForm("logon").findById("password")).setText(
					InputField.encodePassword(password));
			((InputField) findForm("logon").findById("password")).setValue(password);
		}
		setReady(true);
	}

	/**
	 * Starts the camera at a fixed point and targets another. For a 320-pixel screen the bands are
	 * endBarY 150, endBarH 34, endBottomY 136 and endTopY 184, with the text centred inside the
	 * lower band.
	 */
	private void initEnding() {
		endX = 2520 / 5;
		endY = 610 / 5;

		endTargetX = 4500 / 5;
		endTargetY = 1500 / 5;

		endLine = 1;
		endBarY = (screenHeight >> 1) - 10;
		endBarH = (screenHeight - endBarY) / 5;
		endBottomY = screenHeight - endBarH - endBarY;
		endTopY = endBarH + endBarY;
		endTextOffset = (endBottomY - lineHeight * 5) >> 1;

		EntityManager.setAllActive(false);

		IsoMap.setCameraPosition(endX, endY);
	}

	/**
	 * The camera pans diagonally until either axis passes the first target, is then retargeted to
	 * centre on the player, and approaches each axis until it clamps. A colour countdown follows,
	 * then the lower band slides down 4 per paint; the sequence ends when it leaves the screen or
	 * key 15 skips it.
	 */
	private void paintEnding(Graphics g) {
		int[] colorTextColors = {3156250, 3811610, 4204826, 4860186, 5253402, 5908762, 6301978, 6957338, 7361588,
				8016948, 8419146, 9074506, 9467722, 10123082, 657769, 11184489, 11564874, 12220234, 12626281, 13281641};

		switch (endState) {
			case 0:
				if ((endX < endTargetX) && (endY < endTargetY)) {
					endX += Station.getPlayer().stepSize[0];
					endY += Station.getPlayer().stepSize[1];
				} else {
					endTargetX = Station.getPlayer().posX - (IsoMap.viewWidth >> 1);
					endTargetY = Station.getPlayer().posY - (IsoMap.viewHeight >> 1) - IsoMap.elevationScale * IsoMap.levelAt(Station.getPlayer().tileRow, Station.getPlayer().tileCol);
					endState = 1;
				}
				break;
			case 1:
				if (endX < endTargetX) {
					endX += Station.getPlayer().stepSize[0];
				} else {
					endX = endTargetX;
				}

				if (endY < endTargetY) {
					endY += Station.getPlayer().stepSize[1];
				} else {
					endY = endTargetY;
				}

				if ((endX == endTargetX) && (endY == endTargetY)) {
					endState = 2;
					endFrame = colorTextColors.length;
				}
				break;
			case 2:
				endFrame--;
				if (endFrame == 0) {
					endState = 3;
				}
				break;
			case 3:
				endTopY += 4;
				endBarH--;
				break;
			default:
				break;
		}
		menuScene.paint(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		ChatLog.paintMessages(g, ChatLog.linesLimit);
		Station.getPlayer().paintMenu(g);

		g.setClip(0, 0, screenWidth, screenHeight);

		paintGradient(g, 0, endBarH);
		paintGradient(g, endTopY, endBottomY);

		IsoMap.setCameraPosition(endX, endY);
		String[] details = {"隋兵动地来，君王尚晏安。",
				"须知天下窄，不及井中宽。",
				"楼外烽交白，溪边血染丹。",
				"无情是残月，依旧凭栏干。",
		};
		// Outside phase 2, one full pass through the 20 colours reveals the next line, and the
		// newest line cycles through the colours while earlier ones stay fixed.
		if (endState != 2) {
			endFrame++;
			if (endFrame >= colorTextColors.length) {
				endFrame = 0;
				endLine++;
			}
		}

		if (endState != 3) {
			int lines = details.length;
			for (int i = 0; i < (endLine > lines ? lines : endLine); i++) {
				if (endState != 2) {
					if (endLine <= lines) {
						if (i + 1 == endLine) {
							g.setColor(colorTextColors[endFrame]);
						} else {
							g.setColor(13085033);//字体颜色
						}
					} else {
						g.setColor(13085033);//字体颜色
					}
				} else {
					// In phase 2 every line takes a colour from the countdown, chosen by frame
					// modulo the line count.
					g.setColor(colorTextColors[endFrame % lines]);
				}
				g.drawString(details[i], screenWidth >> 1, endTopY + endTextOffset + i * lineHeight, 0x11);
			}
		}

		resources.drawStyledBox(g, 0, 0, screenWidth, screenHeight, 0x01);
		if (endState != 3) {
			g.setColor(0xffffff);
			g.drawString("九州", screenWidth >> 1, 8, 0x11);
			g.drawString("按*键跳过", screenWidth >> 1, screenHeight - lineHeight - 8, 0x11);
		}

		if (endTopY >= screenHeight || isKeyPressed((byte) 15)) {
			EntityManager.setAllActive(true);
			IsoMap.rebuildMap = true;
			setState((byte) 4);
			initMiniMap();
			repaintScreen();
			if (Station.getPlayer().state == 2) {//是死亡状态
				instance.loadXmlResource("/xml/deathatn.xml");
			}
		}
	}

	/**
	 * Fills height one-pixel rows blended from theme colour 0 to colour 1.
	 */
	private static void paintGradient(Graphics g, int y, int height) {
		for (int i = 0; i < height; i++) {
			int col = BaseElement.gradientColor(
					BaseElement.palette[BaseElement.theme][0],
					BaseElement.palette[BaseElement.theme][1], i, height);

			g.setColor(col);
			g.fillRect(0, y + i, screenWidth, 1);
		}
	}

	/**
	 * Types 0 and 1 go to the banner queue, others to dialogs; each message is two entries, so a
	 * queue over 30 entries drops its oldest message.
	 */
	public static void addMessage(String text, int type) {
		Vector vector;
		if (type <= 1) {
			vector = chatMsgs;
		} else {
			vector = dialogs;
		}
		vector.addElement(Integer.toString(type));
		vector.addElement(text);
		if (vector.size() > 0x1e) {
			vector.removeElementAt(0);
			vector.removeElementAt(0);
		}
	}

	private static void clearMessages() {
		chatMsgs.removeAllElements();
		dialogs.removeAllElements();
	}

	/**
	 * Music is stopped both when the canvas is hidden and when it is shown again.
	 */
	public final void hideNotify() {
		if (bgmPlayer != null) {
			bgmPlayer.stop();
		}
		repaintScreen();
	}

	public final void showNotify() {
		if (bgmPlayer != null) {
			bgmPlayer.stop();
		}
		repaintScreen();
	}

	/**
	 * 取出第which行文本，不存在时返回null
	 */
	private static String extractLine(String msg, int which) {
		String result;
		if (!(result = msg.replace('\r', '\n')).endsWith("\n")) {
			result = new StringBuffer().append(result).append("\n").toString();
		}
		if (result != null) {
			for (int i = 0; i < which; i++) {
				if (result.indexOf('\n') + 1 <= result.length()) {
					result = result.substring(result.indexOf('\n') + 1);
				}
			}

			if (result.indexOf('\n') != -1) {
				result = result.substring(0, result.indexOf('\n'));
			} else {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Reads "name=value" lines for the id, key and result; result "1" restores the default id and
	 * clears the key.
	 */
	public final void parseUserInfo(String str) {
		String curLine;
		String hRet = "";
		for (int line = 0; (curLine = extractLine(str, line)) != null; line++) {
			if (curLine.startsWith("userId=")) {
				userId = curLine.substring(curLine.indexOf("userId=") + 7);
			} else if (curLine.startsWith("key=")) {
				sessionKey = curLine.substring(curLine.indexOf("key=") + 4);
			} else if (curLine.startsWith("hRet=")) {
				hRet = curLine.substring(curLine.indexOf("hRet=") + 5);
			}
		}
		if (userId == null || hRet.equals("1")) {
			userId = "b10451295";
			sessionKey = "";
		}
	}

	/**
	 * Like parseUserInfo, but also takes the phone number and reads the key from a different
	 * field.
	 */
	public final void parseCustInfo(String str) {
		String curLine;
		String hRet = "";
		for (int line = 0; (curLine = extractLine(str, line)) != null; line++) {
			if (curLine.startsWith("custId=")) {
				userId = curLine.substring(curLine.indexOf("custId=") + 7);
			} else if (curLine.startsWith("mobilePhone=")) {
				phoneNumber = curLine.substring(curLine.indexOf("mobilePhone=") + 12);
			} else if (curLine.startsWith("hRet=")) {
				hRet = curLine.substring(curLine.indexOf("hRet=") + 5);
			} else if (curLine.startsWith("md5code=")) {
				sessionKey = curLine.substring(curLine.indexOf("md5code=") + 8);
			}
		}
		if (userId == null || hRet.equals("1")) {
			userId = "b10451295";
			sessionKey = "";
		}
	}

	/**
	 * 打开浏览器
	 */
	private void openUrl(final String url) {
		// The request runs on its own thread; it sets exiting so the next paint also stops the
		// game, then stops it itself after handing over the URL.
		if (url == null) {
			return;
		}

		Thread thread = new Thread() {
			public final void run() {
				try {
					exiting = true;
					midlet.platformRequest(url);
					stopGame();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Drops the oldest messages down to the new line count and recomputes the map height as
	 * screenHeight - 20 - (lineHeight + 2) * lines: 320 - 20 - 18 * 3 = 246. It also runs when the
	 * height is still 0 even if the count is unchanged.
	 */
	private static void setChatLines(byte setting) {
		if (setting != ChatLog.linesLimit || IsoMap.viewHeight == 0) {
			if (ChatLog.messages.size() > setting) {
				byte limit = (byte) (ChatLog.messages.size() - setting);
				for (int i = 0; i < limit; i++) {
					ChatLog.messages.removeElementAt(0);
					ChatLog.messageColors.removeElementAt(0);
				}
			}
			ChatLog.linesLimit = setting;
			IsoMap.viewHeight = screenHeight - 20 - (lineHeight + 2) * ChatLog.linesLimit;
			IsoMap.rebuildMap = true;
		}
	}

	/**
	 * Sends the current time every 250 loop passes, about 20 seconds at the nominal frame rate.
	 */
	private final void sendHeartbeat() {
		sendCounter++;
		if (sendCounter >= 250) {
			connection.send(16777224, Long.toString(GameCanvas.currentTime));
			System.out.println("发送在线消息:" + sendCounter);
			sendCounter = 0;
		}
	}

	/**
	 * Draws the clock above the chat lines and a row of channel lights. The hour and minute are
	 * refreshed every 50 frames from currentTime plus the zone offset, and minutes below 10 get a
	 * drawn leading 0.
	 */
	public final void paintClock(Graphics g, boolean small) {
		if (screenState != 4) {
			return;
		}
		int top, left = GameCanvas.screenWidth - 44;

		if (!small) {
			if (ChatLog.displayMode == 1) {
				top = GameCanvas.screenHeight - 20 - 20;
			} else {
				top = (GameCanvas.screenHeight - 20 - 20) - ChatLog.linesLimit * (lineHeight + 2);
			}
		} else {
			top = (GameCanvas.screenHeight - 15);
			left = (GameCanvas.screenWidth >> 1) - 25;
		}

		long time = GameCanvas.currentTime + timezoneOffset;
		if (frameCounter % 50 == 0) {
			clockHour = (int) ((time / 3600000L) % 24L);
			clockMinute = (int) ((time / 60000L) % 60L);
		}

		resources.drawNumber(g, clockHour, left - 4, top);

		resources.drawIcon(g, 174, left + 6, top, 0);//:

		if (clockMinute > 9) {
			resources.drawNumber(g, clockMinute, left + 12, top);
		} else {
			resources.drawNumber(g, 0, left + 7, top);
			resources.drawNumber(g, clockMinute, left + 12, top);
		}

		// Channel lights 0 to 6 skip 5 and swap 2 and 3; light 6 sits left of the clock. A channel
		// with unread messages shows green on every fourth frame.
		for (int i = 0; i < 7; i++) {
			if (i != 5) {
				int idx = i == 2 ? 3 : (i == 3 ? 2 : i);
				if (ChatLog.unreadFlags[idx] && frameCounter % 4 == 0) {
					g.setColor(0x00, 0xff, 0x00);
				} else {
					g.setColor(0x00, 0x00, 0xFF);
				}
				if (i != 6) {
					g.fillRect(left + i * 5, top + 8, 4, 2);//频道
					g.setColor(9736079);
					g.drawRect(left + i * 5 - 1, top + 7, 5, 3);
				} else {
					g.fillRect(left - 5, top + 8, 4, 2);
					g.setColor(9736079);
					g.drawRect(left - 6, top + 7, 5, 3);
				}
			}
		}
	}

	public static boolean isDemo() {
		return false;
	}

	/**
	 * Returns the stored number unless it is empty or a fixed sample value, otherwise length
	 * random digits.
	 */
	private static String randomPhone(int length) {
		if (phoneNumber != null && !"".equals(phoneNumber) && !"13900001111".equals(phoneNumber)) {
			return phoneNumber;
		}
		StringBuffer digits = new StringBuffer();
		for (int i = 0; i < length; i++) {
			digits.append(GameResources.randomInt(10));
		}
		return digits.toString();
	}

	public final void pause() {
	}

	/**
	 * Maps the game id to a platform type: "rhas" gives 1, "rhdx" gives 3, anything else 0; the
	 * default game id therefore gives 1.
	 */
	private static byte detectPlatform() {
		if ("rhas".equals(gameId)) {
			return 1;
		}
		if ("rhdx".equals(gameId)) {
			return 3;
		}
		return 0;
	}

	/**
	 * Looks in the shown form stack first, then the main menu form, then the chat form.
	 */
	private FormPanel getFormOrNull(String formId) {
		FormPanel fm = null;
		if (super.form != null) {
			fm = findForm(formId);
		}
		if (fm != null) {
			return fm;
		}
		FormPanel found;
		if ((found = mainForm.findForm(formId)) != null) {
			return found;
		}
		return ChatLog.chatForm.findForm(formId);
	}

	/**
	 * With no form open, the first queued path's form is shown but the entry stays queued; on a
	 * later call the entry is removed and its element focused and pressed. For "main.bag", one
	 * call shows "main" and the next activates "bag". An unknown form clears the whole queue.
	 */
	private void updateNavigation() {
		if (pendingNavigation != null && pendingNavigation.size() > 0) {
			FormPanel fm = null;
			BaseElement el = null;
			String path;
			String formId;
			String elementId = null;
			int nav;
			if (super.form == null) {
				if ((nav = (path = (String) pendingNavigation.elementAt(0)).indexOf('.')) != -1) {
					formId = path.substring(0, nav);
					path.substring(nav + 1);
				} else {
					formId = path;
				}
				if (formId != null) {
					fm = getFormOrNull(formId);
				}
				if (fm == null) {
					pendingNavigation.removeAllElements();
					return;
				}
				showForm(fm);
				return;
			}
			path = (String) pendingNavigation.elementAt(0);
			pendingNavigation.removeElementAt(0);
			if ((nav = path.indexOf('.')) != -1) {
				formId = path.substring(0, nav);
				elementId = path.substring(nav + 1);
			} else {
				formId = path;
			}
			if (formId != null) {
				fm = getFormOrNull(formId);
			}
			if (elementId != null && fm != null) {
				el = fm.findById(elementId);
			}
			if (fm == null) {
				pendingNavigation.removeAllElements();
				return;
			}
			if (el != null) {
				fm.setFocus(el);
				el.handlePointer(1, 1);
			}
		}
	}

	private void checkPhoneTime() {
		long cur;
		// In mode 0 the phone number is requested again once a full day, 86,400,000 ms, has passed
		// since the last request.
		if (netMode == 0 && ((cur = new Date().getTime()) - phoneTime) / 1000L / 60L / 60L / 24L >= 1L) {
			RequestQueue.enqueue(new RequestTask((byte) 0));
			phoneTime = cur;
			System.out.println("取了电话号码！");
		}
	}

	/**
	 * Sets memory budgets from total memory minus a jadMode minimum. With jadMode 1 the minimum is
	 * 1,800 KB, so a 2,100 KB total leaves 300 KB and memMA 100, giving budget C 50 and slot 0.
	 * Graded budgets apply when memMA is under 300 and the minimum is met; every other case takes
	 * the top budgets.
	 */
	private static void chooseMemoryLevel() {
		long totalRam = Runtime.getRuntime().totalMemory();
		long minRam = 0L;
		boolean lowMem = false;
		if (jadMode == 2) {
			minRam = 1024 * 2500;
		} else if (jadMode == 1) {
			minRam = 1024 * 1800;
		} else if (jadMode == 0) {
			minRam = 1024 * 1100;
		}
		if (totalRam < minRam) {
			lowMem = true;
		}
		int freeMemKB = (int) (totalRam - minRam) / 1024;
		int memMA = freeMemKB - 200;
		if (memMA < 300 && !lowMem) {
			if (memMA >= 200) {
				memBudgetC = 100;
				memBudgetA = 50;
				memBudgetB = 50;
				memSlot = (memMA - 200) / 5;
			} else if (memMA >= 100) {
				memBudgetC = 50;
				memBudgetA = 50;
				memBudgetB = 50;
				memSlot = (memMA - 100) / 5;
			} else if (memMA >= 80) {
				memBudgetC = 30;
				memBudgetA = 50;
				memBudgetB = 50;
				memSlot = (memMA - 80) / 5;
			} else if (memMA >= 50) {
				memBudgetC = 30;
				memBudgetA = 20;
				memBudgetB = 20;
				memSlot = (memMA - 50) / 5;
			} else if (memMA >= 30) {
				memBudgetC = 30;
				memBudgetA = 0;
				memBudgetB = 0;
				memSlot = (memMA - 30) / 5;
			} else if (memMA >= 0) {
				memBudgetC = (byte) (memMA);
				memBudgetA = 0;
				memBudgetB = 0;
				memSlot = 0;
			} else {
				memBudgetA = 0;
				memBudgetB = 0;
				memSlot = 0;
				memBudgetC = 0;
			}
		} else {
			memBudgetC = 100;
			memBudgetA = 50;
			memBudgetB = 50;
			memSlot = 20;
		}
	}

	// 寻径请求已发出、路线未到
	public static boolean pathNotice;
	// 队长/阵营标记相对名字顶端的纵向偏移
	public static int nameOffset = -8;
}
