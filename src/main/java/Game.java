/*
 * Runs the whole game as static state: startup loading, the main loop, the one-character screen
 * and menu state machines, text lookup, fixed-point math, the scrolling tile map with its camera,
 * sound, and record-store saves. init must run before run; run first loads sprites, sound, fonts
 * and languages one step per pass, then each pass advances timing and dispatches input handling by
 * screenState, or by menuState while a menu is open. paint dispatches on the same two fields, so
 * input handlers and painters share fields such as currentText, the line-bound arrays, animTicks
 * and the letterbox scale. World coordinates are 15-bit fixed point, where one map cell is 1<<15,
 * one tile is 1<<14, and a cell is 20 by 14 pixels on screen. Saved data goes through
 * encodeRecords and parseArchive, which frame byte arrays with variable-length counts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Game {

	/**
	 * Loading progress from 0 to 41: run loads sprite loadStep for steps below 35, creates the
	 * sound player during steps 35 to 40, and finishes language setup when the count reaches 41;
	 * drawLoadingScreen fills the bar in proportion to loadStep/41.
	 */
	public static int loadStep = 0;
	private static final int loadBarX = GameScreen.screenWidth / 4;
	private static final int loadBarY = GameScreen.screenHeight - 20;
	private static final int loadBarWidth = GameScreen.screenWidth / 2;
	public static boolean paused = false;
	/**
	 * Seeded from the clock, so randomRange gives a different sequence on each launch.
	 */
	private static final Random random = new Random(System
			.currentTimeMillis());
	/**
	 * Text of the open dialog; drawStatLine and drawResultScreen also overwrite it while they
	 * paint, and the demo checks compare it to demoMessage.
	 */
	private static String currentText;
	private static String subText;
	public static boolean hasNitro = false;
	/**
	 * 16 means full; refillNitro sets 16 or 0, and drawPlayerHud clips the gauge image to
	 * nitroCharge pixels of height.
	 */
	public static int nitroCharge = 16;
	public static int nitroTimer = 6;
	/**
	 * Boxes are {x, y, width, height}; this dialog box is 47 pixels high and sits 18 pixels above
	 * the bottom edge.
	 */
	private static final int[] bottomBox = new int[] { 3,
			GameScreen.screenHeight - 11 - 47 - 7, GameScreen.screenWidth - 6, 47 };
	/**
	 * Mutable: drawResultScreen resets all four values and drawStatLine moves its y for each row
	 * it draws.
	 */
	private static int[] menuBox = new int[] { GameScreen.screenWidth / 8,
			(GameScreen.screenHeight - 203) / 2, GameScreen.screenWidth * 3 / 4, 203 };
	/**
	 * Width starts at 0; drawTitledBox sets it from the measured text before drawing.
	 */
	private static int[] topBox = new int[] { 3,
			bottomBox[1] - 12 + 1 - 7 - 8, 0, 19 };
	/**
	 * Filled by showDialog and drawn by the 's' screen while a script runs.
	 */
	private static int[] iconBox = new int[] { 0, 0, 0, 0 };
	/**
	 * Line bounds arrays hold text offsets: entry i is the start of visible line i and the last
	 * entry is the end of the page, so four entries give three lines; textBounds[3] equal to the
	 * text length means the last page is showing.
	 */
	private static int[] textBounds = new int[4];
	/**
	 * Count of 13-pixel lines that fit on the help screen; for a 320-pixel screen (320 - 21) / 13
	 * gives 23, and messageBounds gets one entry more to hold that many lines.
	 */
	private static final int maxLines = (GameScreen.screenHeight - 11 - 10) / 13;
	private static int[] messageBounds = new int[maxLines + 1];
	/**
	 * Fifteen entries, so the demo message shows 14 lines per page and demoBounds[14] marks the
	 * page end.
	 */
	private static int[] demoBounds = new int[15];
	/**
	 * Tall box used instead of bottomBox when the demo message is shown.
	 */
	private static final int[] wideBox = new int[] { 3,
			GameScreen.screenHeight - 11 - 191 - 7, GameScreen.screenWidth - 6, 191 };
	private static int currentMenuId = -1;
	public static boolean isDemo = false;
	public static String demoMessage;
	public static boolean demoQuit = false;
	public static String demoUrl = null;
	public static String portalText = null;
	public static boolean hasUrl = false;
	public static String buyUrl;
	public static boolean useSplash = true;
	/**
	 * Selects the handler in run and the painter in paint: 'n' loading or menu background, 'p'
	 * play, 'd' and 'y' dialogs, 'a' payout, 'b' win banner, 'h' stats, 'i' and 'm' scrolling
	 * text, 'l' level intro, 'o' final results, 's' timed splash, 'x' and 'z' credits, and 'q'
	 * ends the loop.
	 */
	public static char screenState = ' ';
	/**
	 * ' ' means no menu is open; any other letter names the open menu, read from game_menu.bin
	 * except 'L', which is built from the language list.
	 */
	public static char menuState = ' ';
	/**
	 * Row 0 holds the title text id; each later row holds an item id followed by the ids of its
	 * options, if it has any.
	 */
	private static int[][] menuItems;
	/**
	 * Maps a menu row to its slot in selectedIndex; only rows with more than one entry get a slot,
	 * numbered in row order.
	 */
	private static int[] submenuIndex;
	private static int cursorRow;
	/**
	 * Row of the cursor inside the visible window of at most 7 rows; cursorRow - scrollTop maps a
	 * visible row back to its menu row.
	 */
	private static int scrollTop;
	/**
	 * Chosen option per slot; slot 0 also holds the sound setting, where 0 means on.
	 */
	private static int[] selectedIndex;
	/**
	 * Line bounds of the menu title after trimBounds removes the empty trailing lines.
	 */
	private static int[] lineOffsets;

	/**
	 * Used only to reach getClass for resource loading; run clears it when the loop ends.
	 */
	private static Game engineInstance = new Game();

	/**
	 * Advances by the clamped frameDelta on each pass; during play lastFrameTime trails it in 62
	 * ms ticks.
	 */
	public static long gameTime;
	private static long lastFrameTime;

	/**
	 * Counts 62 ms play ticks; the hit flash, nitro blink and edge arrows time themselves from it.
	 */
	public static int tickCount = 0;

	public static int frameCount = 0;
	public static int frameDelta = 0;

	private static final int iconX = GameScreen.screenWidth / 6;
	private static final int textX = GameScreen.screenWidth - iconX;

	public static TextTable textTable;
	public static boolean textLoaded = false;
	public static int langIndex = 0;
	public static int languageCount;
	public static String[] languageNames;
	public static String[] languageLabels;
	public static boolean hasRecords;

	/**
	 * Three entries, so up to two lines; shared by drawTitledBox and the dialog shown on the
	 * splash screen.
	 */
	private static int[] tempBounds = new int[] { 0, 0, 0 };
	private static int ranking;
	/**
	 * Part of MissionState.missionScore already counted up on the payout screen.
	 */
	public static int payoutShown = 0;
	/**
	 * Score when the payout began, so the count-up can jump straight to scoreBeforePayout +
	 * missionScore.
	 */
	public static int scoreBeforePayout = 0;
	/**
	 * Bytes, read as unsigned through & 0xff wherever they enter scores; addHit freezes mapView
	 * when hitCount reaches bonusCount.
	 */
	public static byte hitCount = 0;
	public static byte bonusCount = 0;
	public static int playerScore = 0;
	public static int savedScore = 0;
	/**
	 * -1 when idle, otherwise the frame 0 to 2 of the flash that addHit starts beside the score.
	 */
	private static int flashIndex = -1;
	private static int lastFlashTick;
	/**
	 * Pixel width of the leading frame that drawDigits draws before the digits; numberWidth
	 * includes it.
	 */
	private static int digitBase = 20;
	public static int gapX = 2;
	public static int gapY = 7;
	/**
	 * Per-line character counts for the win banner plus one each; enterScreen('b') recomputes them
	 * from the text.
	 */
	public static int[] wrapLengths = new int[] { 8, 10 };
	public static int lineIndex;
	public static int charIndex;
	public static int lineX;
	public static int lineY;
	public static int shakeStep = 1;
	public static int shakeOffset = 0;
	public static int textLength;
	public static String fullText;
	/**
	 * Horizontal step of the win sprites, one eleventh of the screen width.
	 */
	public static final int rowHeight = GameScreen.screenWidth / 11;
	/**
	 * Frame counter of the win animation; it runs from 0 to 24 before any key is accepted.
	 */
	public static int wonTicks;
	public static Sprite[] wonSprites;
	private static int animTicks;
	private static int sumSpeed;
	private static int animValue;
	private static int sumHandling;
	private static int sumScore;
	private static int rankLevel;
	private static String helpText;
	private static String[] listItems;
	private static int[] listY;
	private static int listScroll;

	/**
	 * Three bytes stored as record 2: score/10 high byte, low byte, then the unlock level.
	 */
	private static byte[] saveData;
	/**
	 * One row of three bytes per mission index, stored as record 3: best rank, hits and the bonus
	 * target; summaries read rows 1 to 30.
	 */
	private static byte[][] carStats;
	private static int bestScore = 0;
	/**
	 * Maps a group menu position to a mission group; filterGroupMenu and the 'X' screen apply it
	 * the other way too.
	 */
	private static final int[] carOrder = new int[] { 0, 1, 4, 3, 2, 5 };
	private static final int sideOffsetX = GameScreen.screenWidth * 3 / 10;
	private static final int sideOffsetY = GameScreen.screenHeight * 3 / 10;
	/**
	 * Eight edge positions indexed by sectorOf: 0 right of center, then counterclockwise on screen
	 * through upper-right, top, upper-left, left, lower-left, bottom and lower-right.
	 */
	private static final int[] markerX = new int[] { GameScreen.centerX + sideOffsetX,
			GameScreen.centerX + sideOffsetX, GameScreen.centerX,
			GameScreen.centerX - sideOffsetX, GameScreen.centerX - sideOffsetX,
			GameScreen.centerX - sideOffsetX, GameScreen.centerX,
			GameScreen.centerX + sideOffsetX };
	private static final int[] markerY = new int[] { GameScreen.centerY,
			GameScreen.centerY - sideOffsetY, GameScreen.centerY - sideOffsetY,
			GameScreen.centerY - sideOffsetY, GameScreen.centerY,
			GameScreen.centerY + sideOffsetY, GameScreen.centerY + sideOffsetY,
			GameScreen.centerY + sideOffsetY };

	/**
	 * Interpolated by sqrtFixed; scaled values in [4.0, 16.0) select entries index-4 and index-3,
	 * so all 13 entries are reachable.
	 */
	private static int[] sqrtTable = new int[] { 65536, 73271, 80264, 86695,
			92681, 98304, 103621, 108679, 113511, 118146, 122606, 126909, 131072 };

	// Fixed-point sine and cosine for 0..90 degrees in 7.5 degree steps, 1.0 == 32767
	private static short[] sinTable = new short[] { 0, 4276, 8480, 12539,
			16383, 19947, 23169, 25995, 28377, 30272, 31650, 32486, 32767 };
	private static short[] cosTable = new short[] { 32767, 32486, 31650,
			30272, 28377, 25995, 23169, 19947, 16383, 12539, 8480, 4276, 0 };

	/**
	 * quarter is 12, so fullCircle is 48 steps of 7.5 degrees; degreeScale is (12 << 15) / 90 =
	 * 4369 and converts degrees to these steps in 15-bit fixed point.
	 */
	public static final int quarter = sinTable.length - 1;
	public static final int eighth = quarter / 2;
	public static final int half = quarter * 2;
	public static final int threeQuarter = quarter * 3;
	public static final int fullCircle = quarter * 4;
	public static final int degreeScale = (quarter << 15) / 90;
	/**
	 * One shared one-shot timer: dialogs, the level intro and splashes each restart it, so
	 * starting one replaces any pending deadline.
	 */
	private static long timerEnd;
	private static boolean timerActive = false;
	/**
	 * Letterbox bar height in 15-bit fixed pixels; drawScene moves currentScale toward targetScale
	 * and steps the mission script when they meet.
	 */
	private static int targetScale = 0;
	private static int currentScale = 0;
	/**
	 * Targets for setLetterbox: no bars, one fifth of the screen height, and half the height plus
	 * 62.5 pixels per bar.
	 */
	private static final int[] scaleLevels = new int[] { 0,
			(GameScreen.screenHeight << 15) / 5,
			(GameScreen.screenHeight << 14) + 2048000 };
	private static int splashId = -1;
	/**
	 * Screen restored when a splash or timed dialog ends.
	 */
	private static char savedScreen;
	private static int selectedTextId;
	/**
	 * Eight points on a circle of radius 14 around the radar center, used to pin far markers to
	 * the radar edge.
	 */
	private static final int[] dirXs = new int[8];
	private static final int[] dirYs = new int[8];
	/**
	 * The radar center: dirXs[2] is the x of the 90-step point and dirYs[0] the y of the 0-step
	 * point, giving (16, screenHeight - 17).
	 */
	private static final int anchorX;
	private static final int anchorY;
	/**
	 * Per-map radar scales indexed by mapIndex, applied by scaleCoord.
	 */
	private static final int[] radarScaleX;
	private static final int[] radarScaleY;
	public static int spinTick;
	public static int spinDir;
	/**
	 * The Car that the camera, radar, map transitions and mission checks follow.
	 */
	public static Car mapView;
	/**
	 * Result of the hitTest made on each tick; -1 when nothing is in reach.
	 */
	public static int giverInReach;
	/**
	 * Cells needed to cover the screen plus one spare, so the offscreen image can wrap; a
	 * 240-pixel width gives (240 + 19) / 20 + 1 = 13 columns and a 260-pixel image.
	 */
	private static final int mapCols;
	private static final int mapImageW;
	private static final int mapRows;
	private static final int mapImageH;
	/**
	 * Ring buffer of map cells: buffer column i holds the map column congruent to i modulo mapCols
	 * within the camera window.
	 */
	private static Image mapImage;
	private static Graphics mapGraphics;
	/**
	 * Bit layers read from /t.bin, indexed [layer][tile / 8] with bit tile % 8: layer 0 is tested
	 * by isRoadAt, layer 1 blocks movement when set, layer 2 is tested by isRoughAt.
	 */
	private static byte[][] collisionData;
	/**
	 * Half the screen in cell units; subtracting it centers the camera on the followed car.
	 */
	private static final int mapOffsetY;
	private static final int mapOffsetX;
	/**
	 * Cars the camera follows now (camA, optionally averaged with camB) and before the last
	 * setFocus, blended by blendWeight.
	 */
	private static Car camA;
	private static Car camB;
	private static Car prevCamA;
	private static Car prevCamB;
	private static int blendWeight;
	/**
	 * camOffset is the look-ahead goal set by setCameraOffset; camTarget eases toward it; camX and
	 * camY are the final clamped camera position.
	 */
	private static int camTargetX;
	private static int camTargetY;
	private static int camOffsetX;
	private static int camOffsetY;
	private static int camX;
	private static int camY;
	private static int lastMode;
	/**
	 * Milliseconds since Car.direction last changed; a longer time makes the camera ease faster.
	 */
	private static int camTimer;
	private static int camCellX;
	private static int camCellY;
	/**
	 * Slide limit and divisors used by stepCamera to turn slide into look-ahead.
	 */
	private static final int tiltLimit;
	private static final int tiltScaleY;
	private static final int tiltScaleX;
	public static boolean snapCamera;
	/**
	 * One GameMap per area, all loaded by loadMaps; getMapView returns maps[mapIndex].
	 */
	private static GameMap[] maps;
	public static int mapIndex;
	private static int prevMapId;
	private static int musicTrack;
	private static SoundPlayer soundPlayer;
	private static String[] soundSources;
	private static boolean soundOn;
	/**
	 * Sentinels compared by identity: readRecords and parseArchive return emptyRecords for an
	 * empty archive, so callers can tell it apart from null on failure.
	 */
	private static byte[] emptyBytes;
	private static byte[][] emptyRecords;
	public static RecordStore recordStore;
	private static int unlockLevel;
	private static int selectedEntry;
	public static BitmapFont font1;
	public static final byte[][] fontPalette1;
	public static BitmapFont font2;
	public static final byte[][] fontPalette2;

	static {
		// The term (32768 ± cos or sin) / 2 ranges over 0..32767, so mulFixed by 28 yields 0..27
		// and the points land inside the 28-pixel radar square at x 2 and y screenHeight - 31.
		for (int i = 0; i < 8; i++) {
			dirXs[i] = mulFixed((32768 + cosOf(eighth * i)) / 2, 28) + 2;
			dirYs[i] = mulFixed((32768 - sinOf(eighth * i)) / 2, 28) - 31 + GameScreen.screenHeight;
		}
		anchorX = dirXs[2];
		anchorY = dirYs[0];
		radarScaleX = new int[] { 70, 89, 70, 68 };
		radarScaleY = new int[] { 63, 63, 63, 42 };
		spinTick = 0;
		spinDir = 1;
		mapView = new Car((byte) 0, (byte) 0, 0);
		giverInReach = -1;
		// Map image size is whole cells, one more than needed, so a partial cell on each edge is
		// always buffered.
		mapCols = (GameScreen.screenWidth + 20 - 1) / 20 + 1;
		mapImageW = mapCols * 20;
		mapRows = (GameScreen.screenHeight + 14 - 1) / 14 + 1;
		mapImageH = mapRows * 14;
		mapImage = Image.createImage(mapImageW, mapImageH);
		mapGraphics = mapImage.getGraphics();
		collisionData = parseArchive(openResource("/t.bin"));
		// Half screen height and half screen width expressed in cells with a 15-bit fraction.
		mapOffsetY = (GameScreen.screenHeight << 14) / 14;
		mapOffsetX = (GameScreen.screenWidth << 14) / 20;
		// At full slide stepCamera's lead is screenHeight * tiltLimit / (tiltLimit * 14 >> 13),
		// which is a quarter screen in cell units; the x lead works the same way with 20.
		tiltLimit = Car.gearSpeeds[2];
		tiltScaleY = tiltLimit * 14 >> 13;
		tiltScaleX = tiltLimit * 20 >> 13;
		snapCamera = false;
		maps = new GameMap[5];
		musicTrack = -1;
		soundSources = new String[] { "0", "1", "2", "3", "4", "5" };
		soundOn = false;
		emptyBytes = new byte[0];
		emptyRecords = new byte[0][];
		// Colour data passed to the two BitmapFont constructors in loadFonts.
		fontPalette1 = new byte[][] {
				new byte[] { 0, 0, 0, -1, -1, -97, -1, -1, 0, -113, -113, 0,
						-1, -1, -52, -64, -65, 0, -16, -16, 0, -1, -1, 68, -1,
						-1, -1, 29, -84, -69, 59 },
				new byte[] { 0, 0, 0, -1, -105, -105, -1, 0, 0, -119, 0, 0, -1,
						-38, -37, -65, 0, 0, -16, 0, 0, -1, 102, 102, -1, -1,
						-1, 58, -1, -16, 81 } };
		fontPalette2 = new byte[][] {
				new byte[] { 0, 0, 0, -1, -1, -1, -91, -39, -97, -35 },
				new byte[] { 55, 55, 55, -1, -1, -1, -62, 91, 12, 70 },
				new byte[] { -4, -1, -92, -1, -1, -1, -49, -28, 15, 97 },
				new byte[] { -36, 20, 4, -1, -1, -1, -38, 39, -27, -100 } };
	}

	/**
	 * Full charge only when the followed car allows nitro, otherwise empty.
	 */
	public static final void refillNitro() {
		nitroCharge = mapView.isNitroAllowed() ? 16 : 0;
	}

	/**
	 * Opens a text dialog: textId selects the 'D' text, subId a title from 'N' and the camera
	 * focus used by drawDialog; an empty text falls back to 'D' 10 + subId. playable selects state
	 * 'y', otherwise 'd', and timed closes it after 5 seconds.
	 */
	public static final void showMenu(int textId, int subId, boolean playable,
			boolean timed, boolean resetView) {
		Car view;
		if ((view = mapView) != null && resetView) {
			view.resetState();
		}
		// In demo mode, showing text 60 arms demoQuit so the next finished dialog closes through
		// the quit path.
		if (isDemo && textId == 60) {
			demoQuit = true;
		}
		// Text 63 in demo mode shows the demo message instead; it stays answerable only when a buy
		// URL exists.
		if (isDemo && textId == 63) {
			currentText = demoMessage;
			playable = false;
			if (buyUrl != null) {
				playable = true;
			}
		} else {
			currentText = getText('D', textId);
			subText = subId == -1 ? null : getText('N', subId);
			if (currentText.equals("")) {
				currentText = getText('D', 10 + subId);
			}
		}
		currentMenuId = subId;
		// Lays out the first page; later pages come from handleInput re-running breakLines with a
		// new start offset.
		breakLines(currentText, textBounds, bottomBox[2] - 8, 0);
		if (isDemo && currentText.equals(demoMessage)) {
			breakLines(currentText, demoBounds, bottomBox[2] - 8, 0);
		}
		screenState = playable ? 'y' : 'd';
		if (timed) {
			startTimer(5);
		}
		GameScreen.resetKey();
	}

	/**
	 * Handles a dialog on the first frame of a key press only. Action 2 goes back one page, action
	 * 8 goes forward, and on the last page confirm, cancel or any key in state 'd' closes it
	 * through closeMenu; the timer from a timed dialog closes it unconfirmed.
	 */
	private static void handleInput() {
		if (timerExpired()) {
			closeMenu(false);
			return;
		}
		if (GameScreen.keyCounter == 1 && GameScreen.keyAction != -1) {
			// 1 when the visible page reaches the end of the text.
			int atEnd = textBounds[3] == currentText.length() ? 1 : 0;
			boolean confirm = GameScreen.keyAction == 10 || GameScreen.keyAction == 5;
			int cancel = GameScreen.keyAction == 11 ? 1 : 0;
			if (isDemo && currentText.equals(demoMessage)) {
				int demoAtEnd;
				// On the last page of an answerable demo message, only confirm, cancel or action 2
				// do anything.
				if ((demoAtEnd = demoBounds[14] == currentText.length() ? 1 : 0) != 0
						&& !confirm && cancel == 0
						&& GameScreen.keyAction != 2 && screenState == 'y') {
					return;
				}
				// Confirming the armed demo message opens the buy URL, and openUrl then exits the
				// app.
				if (demoAtEnd != 0 && (confirm || cancel != 0) && demoQuit) {
					if (buyUrl != null && confirm) {
						openUrl(buyUrl);
					}
					closeMenu(false);
					return;
				}
				if (screenState != 'y' && cancel != 0) {
					closeMenu(false);
					return;
				}
				if (GameScreen.keyAction == 2) {
					// Back paging: the negative start makes breakLines look for the page that ends
					// where the current page begins.
					if (demoBounds[0] != 0) {
						breakLines(currentText, demoBounds, wideBox[2] - 8,
								-demoBounds[0]);
						return;
					}
				} else if (GameScreen.keyAction == 8
						|| GameScreen.keyAction != -1 && demoAtEnd != 0) {
					if (demoAtEnd != 0) {
						if (screenState != 'y' || confirm || cancel != 0) {
							closeMenu(confirm);
							return;
						}
					} else {
						// Forward paging: the next page starts where the current one ends.
						breakLines(currentText, demoBounds, wideBox[2] - 8,
								demoBounds[14]);
					}
				}
				return;
			}
			if (atEnd != 0 && (confirm || cancel != 0) && demoQuit) {
				closeMenu(false);
				return;
			}
			if (screenState != 'y' && cancel != 0) {
				closeMenu(false);
				return;
			}
			if (GameScreen.keyAction == 2) {
				if (textBounds[0] != 0) {
					breakLines(currentText, textBounds, bottomBox[2] - 8,
							-textBounds[0]);
					return;
				}
			} else if (GameScreen.keyAction == 8
					|| GameScreen.keyAction != -1 && atEnd != 0) {
				if (atEnd != 0) {
					if (screenState != 'y' || confirm || cancel != 0) {
						closeMenu(confirm);
						return;
					}
				} else {
					breakLines(currentText, textBounds, bottomBox[2] - 8,
							textBounds[3]);
				}
			}
			return;
		}
	}

	/**
	 * Reports the answer to MissionState, returns to play, and clears Car.focus that drawDialog
	 * set for the dialog.
	 */
	private static void closeMenu(boolean confirm) {
		timerActive = false;
		screenState = 'p';
		MissionState.concludeDialog(confirm);
		GameScreen.resetKey();
		Car.focus = null;
	}

	/**
	 * Only the in-game and main menus have the sound option in slot 0, so only they resync it from
	 * soundOn.
	 */
	private static void refreshSelection() {
		if (menuState == 'G' || menuState == 'M') {
			setSoundFlag(selectedIndex, 0);
		}
	}

	/**
	 * Acts on a chosen menu item id and returns the next menuState; ' ' closes the menu because
	 * the action has moved to another screen. Ids 48 to 78 start mission level id - 47 directly,
	 * choosing the unlock level and nitro from it: id 60 gives level 13, unlock level 3 and nitro
	 * on.
	 */
	private static char handleMenuKey(int key) {
		if (key > 47 && key <= 78) {
			playerScore = 0;
			savedScore = 0;
			payoutShown = 0;
			MissionState.loadMissionSet(null);
			MissionState.resetUnlocks();
			short level;
			if ((level = (short) (key - 47)) <= 4) {
				unlockLevel = 1;
			} else if (level <= 12) {
				unlockLevel = 2;
			} else {
				unlockLevel = 3;
			}
			mapIndex = 0;
			prevMapId = 0;
			initLevel();
			setLetterbox(6);
			hasNitro = level >= 9;
			MissionState.openMission(6, level);
			return ' ';
		}
		// Item 5 exists in the main menu only when readMenuData inserted it for several languages.
		if (languageCount > 1 && menuState == 'M' && key == 5) {
			buildLanguageMessages();
			return 'L';
		}
		if (menuState == 'L') {
			// Language menu rows are numbered 1 to languageCount with ids equal to their row, so
			// id - 1 is the language index.
			langIndex = key - 1;
			selectLanguage(langIndex);
			if (useSplash) {
				return 'S';
			}
			return 'M';
		}
		switch (key) {
		case 2 :
			screenState = 'm';
			showPortalText();
			return ' ';
		case 7 :
			if (hasSaveSlot()) {
				return 'Z';
			}
			startGame();
			return ' ';
		case 8 :
			restoreProgress();
			return ' ';
		case 9 :
			return 'U';
		case 10 :
			selectedEntry = 0;
			screenState = 'h';
			return ' ';
		case 11 :
			adjustSubmenu(1);
			return 'M';
		case 14 :
			screenState = 'i';
			showHelpText();
			return ' ';
		case 15 :
			prepareCredits('z');
			return ' ';
		case 16 :
			prepareCredits('x');
			return ' ';
		case 17 :
			return 'R';
		case 18 :
			// Leaves a running mission through a script chosen by mission id; without one it stays
			// in the main menu.
			if (MissionState.returnSlot != 6 && MissionState.missionId != 0) {
				int target;
				switch (MissionState.missionId) {
				case 7 :
				case 14 :
					target = 23;
					break;
				case 31 :
					target = 34;
					break;
				default :
					target = 22;
					break;
				}
				MissionState.startScript(target);
				return ' ';
			}
			return 'M';
		case 19 :
		case 21 :
			MissionState.startScript(21);
			return ' ';
		case 20 :
			return 'G';
		case 22 :
			return 'M';
		case 23 :
			screenState = 'q';
			return menuState;
		case 24 :
			return ' ';
		case 25 :
			// Empties stored record 3; in memory, played missions keep rank 4, which computeScore
			// values at 0, and every other byte is zeroed.
			writeRecords(emptyRecords, 3);
			for (int row = 0; row < carStats.length; row++) {
				for (int col = 0; col < carStats[row].length; col++) {
					carStats[row][col] = col == 0 && carStats[row][col] != 0
							? (byte) 4
							: (byte) 0;
				}
			}
			return ' ';
		case 26 :
			setSoundEnabled(false);
			useSplash = false;
			return 'M';
		case 27 :
			setSoundEnabled(true);
			useSplash = false;
			return 'M';
		case 28 :
			return 'M';
		case 29 :
		case 30 :
		case 31 :
		case 32 :
		case 33 :
		case 34 :
			// Ids 29 to 34 are the six group entries; carOrder turns the position into the group
			// shown on the 'X' screen.
			selectedEntry = carOrder[key - 29];
			return 'X';
		case 36 :
			return 'G';
		case 37 :
			return 'M';
		case 38 :
		case 39 :
			// Resumes play with music restarted from the current track.
			updateSound();
			screenState = 'p';
			return ' ';
		case 40 :
			adjustSubmenu(1);
			return 'G';
		case 43 :
			return 'Q';
		case 44 :
			return 'V';
		case 45 :
			return 'M';
		case 46 :
			// Starting over first wipes the saved progress in records 4 and 2.
			clearSlots();
			startGame();
			return ' ';
		case 47 :
			return 'U';
		default :
			return menuState;
		}
	}

	private static void fillMenuBody(Graphics graphics, int x, int y, int width,
			int height) {
		graphics.setColor(16777195);
		graphics.fillRect(x, y, width, height);
	}

	private static void fillMenuTitle(Graphics graphics, int x, int y, int width,
			int height) {
		graphics.setColor(16777195);
		graphics.fillRect(x, y, width, height);
	}

	private static void fillRed(Graphics graphics, int x, int y, int width,
			int height) {
		graphics.setColor(16721960);
		graphics.fillRect(x, y, width, height);
	}

	/**
	 * Shows the splash for about 2 seconds and the title images until 4 seconds have passed,
	 * busy-waiting on the clock, then reads saved progress and scores. A missing record 2 gives
	 * three zero bytes; record 3 is rebuilt as 32 zeroed rows unless it holds exactly 32.
	 */
	public static final void init() {
		GameScreen.setCommand(10, " ");
		GameScreen.requestRepaint();
		long startTime = System.currentTimeMillis();
		GameScreen.setSplashPath("/capy.png");
		while (System.currentTimeMillis() < startTime + 2000L) {
		}
		GameScreen.requestRepaint();
		Sprite.getImage(30);
		Sprite.getImage(34);
		while (System.currentTimeMillis() < startTime + 4000L) {
		}
		screenState = 'n';
		byte[][] records;
		saveData = (records = readRecords(2)) != null && records != emptyRecords
				? records[0]
				: new byte[3];
		carStats = readRecords(3);
		if (carStats == null || carStats == emptyRecords
				|| carStats.length != 32) {
			carStats = new byte[32][];
			for (int i = 0; i < 32; i++) {
				carStats[i] = new byte[3];
			}
		}
		loadMaps();
	}

	/**
	 * Main loop until screenState becomes 'q'. Each pass either does one loading step, handles
	 * platform pause, or measures elapsed time and dispatches input to the open menu or to the
	 * handler for screenState, then requests a repaint; exceptions inside a pass are dropped and
	 * the loop continues.
	 */
	public static final void run() {
		lastFrameTime = System.currentTimeMillis();
		gameTime = lastFrameTime;
		while (screenState != 'q') {
			try {
				if (loadStep < 41) {
					if (loadStep < 35) {
						Sprite.getImage(loadStep);
					} else if (soundPlayer == null) {
						soundPlayer = new SoundPlayer(soundSources);
					}
					// When loading completes, a first launch with several languages opens the
					// language menu; otherwise the stored or only language is applied and menu 'S'
					// opens.
					if (++loadStep == 41) {
						loadFonts();
						loadLanguages();
						hasRecords = checkRecords();
						if (hasRecords && languageCount > 1) {
							buildLanguageMessages();
							selectMenuState('L');
						} else {
							if (languageCount == 1) {
								langIndex = 0;
							} else {
								langIndex = readRecord(1)[0];
							}
							selectLanguage(langIndex);
							selectMenuState('S');
						}
					}
					GameScreen.requestRepaint();
					continue;
				}
				// Platform pause is turned into the local paused flag with the music stopped.
				if (GameScreen.paused) {
					stopSound();
					GameScreen.paused = false;
					paused = true;
					Thread.yield();
				}
				if (paused) {
					// During play this sets action 11 so the play loop's action-11 check opens the
					// 'G' menu, unless that menu is already open; other screens wait for action 10
					// before resuming sound.
					if (screenState == 'p') {
						if (menuState != 'G') {
							GameScreen.resetKey();
							GameScreen.keyAction = 11;
						}
						paused = false;
					} else if (!textLoaded) {
						paused = false;
					} else {
						if (GameScreen.keyAction == 10) {
							paused = false;
							updateSound();
							GameScreen.resetKey();
						}
						Thread.yield();
					}
					GameScreen.requestRepaint();
					continue;
				}
				// Elapsed time since the last pass; a gap over one second is cut to 1000 ms and
				// the baseline is reset, so play does not try to catch up on the missing time.
				frameDelta = (int) (System.currentTimeMillis() - gameTime);
				if (frameDelta > 1000) {
					frameDelta = 1000;
					lastFrameTime = System.currentTimeMillis();
					gameTime = lastFrameTime;
				}
				if (frameDelta < 0) {
					frameDelta = 0;
				}
				gameTime += frameDelta;
				if (menuState != ' ') {
					moveMenuCursor();
				} else {
					if (MissionState.isScriptRunning() && GameScreen.keyAction == 11
							&& screenState != 'l' && currentScale == targetScale) {
						MissionState.stopScript();
					}
					switch (screenState) {
					case 'a' :
						handlePayoutInput();
						break;
					case 'b' :
						handleWonInput();
						break;
					case 'd' :
					case 'y' :
						handleInput();
						break;
					case 'h' :
						handleStatsKey();
						break;
					case 'i' :
						handleHelpInput();
						break;
					case 'l' :
						// The level intro ends with its 3-second timer; a mission whose record
						// byte 0 is 6 is cleared and script 19 starts.
						if (timerExpired()) {
							initLevel();
							if (MissionState.missionId != -1
									&& MissionState.missionData[MissionState.missionId
											* MissionState.recordSize + 0] == 6) {
								MissionState.clearCurrent();
								MissionState.startScript(19);
							}
						}
						break;
					case 'm' :
						handleHelpInput();
						break;
					case 'o' :
						handleBackInput();
						break;
					case 'p' : {
						int i;
						// Runs at most three 62 ms ticks per pass while lastFrameTime trails
						// gameTime; 200 ms of backlog gives three ticks and the remaining 14 ms
						// are dropped by resetting lastFrameTime.
						for (i = 0; lastFrameTime < gameTime && i < 3; i++) {
							if (GameScreen.keyAction == 11
									&& GameScreen.keyCounter == 1
									&& !MissionState.isScriptRunning()) {
								selectMenuState('G');
								break;
							}
							int step;
							if ((step = (int) (gameTime - lastFrameTime)) > 62) {
								step = 62;
							}
							tick(step);
							lastFrameTime += 62L;
							// Held-key counts advance once per tick in play, so key repeat follows
							// game time.
							GameScreen.keyCounter++;
							tickCount++;
						}
						if (i == 3) {
							lastFrameTime = gameTime;
						}
						break;
					}
					case 'x' :
					case 'z' :
						handleScrollInput();
						break;
					default :
						break;
					}
				}
				GameScreen.requestRepaint();
				frameCount++;
				// Outside play the key counter advances once per pass and the loop sleeps to
				// roughly 124 ms per pass, about eight passes a second.
				if (screenState != 'p' || menuState != ' ') {
					GameScreen.keyCounter++;
					lastFrameTime = gameTime;
					if (frameDelta < 124) {
						try {
							Thread.sleep(124 - frameDelta);
						} catch (Exception ex) {
						}
					}
				}
				Thread.sleep(10L);
			} catch (Exception ex) {
			}
		}
		Main.exitApp();
		engineInstance = null;
	}

	private static void clearScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	/**
	 * Draws the progress bar and a band shaded around y = 74: the red channel runs from 182 at the
	 * center row down to 21 at 139 rows away, with green and blue at 0.
	 */
	private static void drawLoadingScreen(Graphics graphics) {
		clearScreen(graphics);
		graphics.setColor(13512503);
		if (loadStep != 41) {
			graphics.drawRect(loadBarX - 2, loadBarY - 2,
					loadBarWidth + 4, 6);
			graphics.drawRect(loadBarX, loadBarY,
					loadBarWidth, 2);
			// Filled width is loadBarWidth * loadStep / 41; on a 240-pixel screen the bar is 120
			// pixels and step 20 fills 58.
			graphics.fillRect(loadBarX, loadBarY,
					loadBarWidth * loadStep / 41, 2);
		}
		int[] from = { 20, 0, 0 };
		int[] to = { 162, 0, 0 };
		for (int i = 0; i < 140; i++) {
			graphics.setColor((from[0] * 140 + to[0] * (140 - i)) / 140,
					(from[1] * 140 + to[1] * (140 - i)) / 140,
					(from[2] * 140 + to[2] * (140 - i)) / 140);
			graphics.drawLine(0, 74 - i, GameScreen.screenWidth, 74 - i);
			graphics.drawLine(0, 74 + i, GameScreen.screenWidth, 74 + i);
		}
		// The image is placed below the title image, raised by a third of the shortfall on screens
		// under 300 pixels tall.
		int y = Sprite.getImage(30).getHeight() + 25;
		if (GameScreen.screenHeight < 300) {
			y -= (300 - GameScreen.screenHeight) / 3;
		}
		graphics.drawImage(Sprite.getImage(34), GameScreen.screenWidth / 2, y, 17);
		graphics.drawImage(Sprite.getImage(30), GameScreen.screenWidth / 2, 0, 17);
	}

	/**
	 * Paints the screen for screenState, then the script skip hint, the open menu and the pause
	 * band on top, in that order.
	 */
	public static final void paint(Graphics graphics) {
		switch (screenState) {
		case ' ' :
			GameScreen.drawSplash(graphics);
			break;
		case 'a' :
			drawPayoutScreen(graphics);
			break;
		case 'b' :
			drawWonScreen(graphics);
			break;
		case 'd' :
		case 'y' :
			drawDialog(graphics);
			break;
		case 'h' :
			drawStats(graphics);
			break;
		case 'i' :
			drawHelpScreen(graphics);
			break;
		case 'l' :
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			graphics.drawImage(Sprite.getImage(3), GameScreen.centerX,
					GameScreen.centerY, 3);
			drawTextLine(graphics, getText('L', mapIndex), GameScreen.centerX,
					GameScreen.centerY + 2, 17);
			drawTextLine(graphics, getText('L', mapIndex + 10), GameScreen.centerX,
					GameScreen.centerY + 2 + 12, 17);
			if (!languageNames[langIndex].equals("en")) {
				drawText(graphics, getText('M', 27), GameScreen.centerX,
						GameScreen.screenHeight * 3 / 4, 17, 2);
			}
			break;
		case 'm' :
			drawHelpScreen(graphics);
			break;
		case 'n' :
			drawLoadingScreen(graphics);
			break;
		case 'o' : {
			// Counts animValue up to sumScore by 8 plus a quarter of what remains; while counting,
			// animTicks is pushed back so it stays at 10 or 11, and the result rows that need 15
			// and 20 ticks appear only after the count finishes.
			int step = 8 + (sumScore - animValue) / 4;
			if (animTicks < 20) {
				animTicks++;
			}
			if (animTicks > 10 && animValue < sumScore) {
				if (animValue + step > sumScore) {
					animValue = sumScore;
				} else {
					animValue += step;
				}
				if (animValue != sumScore) {
					animTicks--;
				}
			}
			drawResultScreen(graphics, getText('S', 9), "", true, sumSpeed,
					sumHandling, animValue, rankLevel);
			break;
		}
		case 'p' :
			drawScene(graphics);
			break;
		case 's' :
			// The splash ends inside paint: once the timer expires the saved screen returns and
			// the mission script advances.
			if (timerExpired()) {
				screenState = savedScreen;
				MissionState.stepScript();
				break;
			}
			graphics.setClip(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			if (splashId != -1) {
				graphics.drawImage(Sprite.getImage(splashId),
						GameScreen.centerX, GameScreen.centerY, 3);
				if (splashId == 32
						&& !languageNames[langIndex].equals("en")) {
					drawText(graphics, getText('M', 47), GameScreen.centerX,
							GameScreen.screenHeight * 3 / 4, 17, 2);
				}
			}
			if (MissionState.isScriptRunning() && selectedTextId != -1) {
				drawBoxFill(graphics, iconBox, 1);
				drawWrapped(graphics, getText('D', selectedTextId),
						tempBounds, (iconBox[0] + iconBox[2]) / 2 + 4,
						iconBox[1], 1, 17);
			}
			break;
		case 'x' :
		case 'z' :
			drawCredits(graphics);
			break;
		default :
			break;
		}
		// The skip hint appears only once the letterbox has finished moving, matching the
		// condition under which run lets action 11 stop the script.
		if (MissionState.isScriptRunning() && MissionState.isScriptPhase() && screenState != 'l'
				&& currentScale == targetScale) {
			String text = getText('C', 0);
			graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			int textWidth = font2.stringWidth(text);
			font2.setStyle(3);
			font2.drawString(graphics, text,
					GameScreen.screenWidth - textWidth - 4,
					GameScreen.screenHeight - font2.height - 3, 20);
		}
		if (menuState != ' ') {
			drawMenuScreen(graphics);
		}
		if (paused) {
			int bandHeight = font2.height + 4;
			graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			int bandY = (GameScreen.screenHeight - bandHeight) / 2;
			graphics.setColor(0);
			graphics.fillRect(0, bandY, GameScreen.screenWidth, bandHeight);
			graphics.fillRect(0, 0, GameScreen.screenWidth, 22);
			graphics.fillRect(0, GameScreen.screenHeight - 22,
					GameScreen.screenWidth, 22);
			drawCheckerEdge(graphics, 0, 22, GameScreen.screenWidth,
					GameScreen.screenHeight - 22);
			font2.setStyle(2);
			font2.drawString(graphics, getText('M', 38), GameScreen.centerX,
					bandY + 2 - 2, 17);
			drawSoftKeys(graphics, false);
		}
	}

	/**
	 * Draws black diagonal lines two pixels apart from the top-left corner and, while shorter than
	 * the smaller side, from the bottom-right corner; parity shifts the second set one pixel left
	 * when the spans add to an even number.
	 */
	public static final void drawCheckerEdge(Graphics graphics, int x1, int y1,
			int x2, int y2) {
		int parity = (x2 + y2 - x1 - y1) % 2 == 0 ? -1 : 0;
		graphics.setColor(0);
		for (int k = 0; k < Math.max(x2 - x1, y2 - y1) + 2; k += 2) {
			graphics.drawLine(x1, y1 + k, x1 + k, y1);
			if (k < Math.min(x2 - x1, y2 - y1)) {
				graphics.drawLine(x2 + parity, y2 - k + 1, x2 - k + parity,
						y2 + 1);
			}
		}
	}

	/**
	 * Ends a splash early without stepping the script.
	 */
	public static final void cancelSplash() {
		if (screenState == 's') {
			timerActive = false;
			screenState = savedScreen;
		}
	}

	/**
	 * Applies a chosen item id and switches menus only when the result differs from the open menu.
	 */
	public static final void drawScreenStep(int step) {
		char kind;
		if ((kind = handleMenuKey(step)) != menuState) {
			selectMenuState(kind);
		}
		GameScreen.resetKey();
	}

	/**
	 * game_menu.bin is a run of sections, each a tag character, a variable-length size and a body;
	 * sections with other tags are skipped by that size. The matching body holds a value that is
	 * skipped, the row count, then each row's length and ids. End of stream before a match throws
	 * IOException, which selectMenuState catches.
	 */
	private static int[][] readMenuData(char kind) throws IOException {
		InputStream stream = openResource("game_menu.bin");
		int read;
		while ((char) (read = stream.read()) != kind) {
			if (read == -1) {
				throw new IOException();
			}
			int skip = readVarInt(stream);
			for (int i = 0; i < skip; i++) {
				stream.read();
			}
		}
		readVarInt(stream);
		int count;
		int[][] items = new int[count = readVarInt(stream)][];
		for (int i = 0; i < count; i++) {
			int size = readVarInt(stream);
			items[i] = new int[size];
			for (int j = 0; j < size; j++) {
				items[i][j] = readVarInt(stream);
			}
		}
		stream.close();
		// The language entry goes in at row 5; the demo entry is inserted at row 5 afterwards,
		// which moves the language entry to row 6.
		if (kind == 'M' && languageCount > 1) {
			items = insertMenuItem(items, 5, 5);
		}
		if (isDemo && kind == 'M') {
			items = insertMenuItem(items, 5, 2);
		}
		return items;
	}

	/**
	 * Inserts a one-id row; with 7 rows and index 5, rows 0 to 4 stay, row 5 is {value} and old
	 * rows 5 and 6 become 6 and 7. An index past the end leaves the array unchanged.
	 */
	private static int[][] insertMenuItem(int[][] items, int index, int value) {
		if (index > items.length) {
			return items;
		}
		int length;
		int[][] result = new int[(length = items.length) + 1][];
		for (int i = 0; i < length; i++) {
			if (i < index) {
				result[i] = items[i];
			}
			if (i >= index) {
				result[i + 1] = items[i];
			}
		}
		result[index] = new int[1];
		result[index][0] = value;
		return result;
	}

	/**
	 * Bytes below 128 are the value; otherwise the low 7 bits and the next byte form a 15-bit
	 * value with bit 14 as the sign, so 0xC0 0x01 gives 0x4001 and then -16383.
	 */
	private static int readVarInt(InputStream stream) throws IOException {
		int read;
		if ((read = stream.read()) == -1) {
			throw new IOException();
		}
		if (read < 128) {
			return read;
		}
		int value;
		// OR with -1 yields -1, so an end of stream on the second byte is caught by the same test.
		if ((value = (read & 0x7f) << 8 | stream.read()) == -1) {
			throw new IOException();
		}
		if ((value & 0x4000) != 0) {
			value = 0xffff8000 | value;
		}
		return value;
	}

	/**
	 * The title may take up to four lines of the available width.
	 */
	private static void layoutTitle() {
		String title = getText('M', menuItems[0][0]);
		lineOffsets = new int[5];
		breakLines(title, lineOffsets, GameScreen.screenWidth - 6 - 8, 0);
		lineOffsets = trimBounds(lineOffsets);
	}

	/**
	 * Counts rows for selectedIndex, numbers the rows with options for submenuIndex, and places
	 * the cursor: row 1 by default, the current language in 'L', or row 2 of the main menu when
	 * saved progress exists.
	 */
	private static void resetMenuState() {
		int withItems = 0;
		for (int i = 1; i < menuItems.length; i++) {
			if (menuItems[i].length > 0) {
				withItems++;
			}
		}
		submenuIndex = new int[menuItems.length];
		int subCount = 0;
		for (int i = 1; i < menuItems.length; i++) {
			if (menuItems[i].length > 1) {
				submenuIndex[i] = subCount;
				subCount++;
			}
		}
		cursorRow = 1;
		if (menuState == 'L') {
			cursorRow = 1 + langIndex;
		}
		if (menuState == 'M' && hasSaveSlot()) {
			cursorRow = 2;
		}
		scrollTop = 1;
		selectedIndex = new int[withItems];
		for (int i = 0; i < withItems; i++) {
			selectedIndex[i] = 0;
		}
	}

	/**
	 * Opens the menu named by kind: ' ' only closes the menu, 'L' is built from the language list,
	 * other kinds are read and then filtered by game state. If the menu data cannot be read,
	 * menuState and the old items stay as they were.
	 */
	public static final void selectMenuState(char kind) {
		GameScreen.resetKey();
		if (kind == ' ') {
			menuState = kind;
			return;
		}
		if (kind == 'M') {
			// The main menu starts track 0 and uses the 'n' screen as its background.
			playTrack(0);
			screenState = 'n';
		}
		try {
			if (kind == 'L') {
				menuItems = new int[languageCount + 1][];
				for (int i = 0; i < languageCount + 1; i++) {
					menuItems[i] = new int[1];
					menuItems[i][0] = i;
				}
			} else {
				setMenu(readMenuData(kind));
			}
			switch (kind) {
			case 'G' :
				stopSound();
				filterGameMenu();
				break;
			case 'M' :
				filterMenu();
				break;
			case 'U' :
				screenState = 'n';
				filterGroupMenu();
				break;
			case 'X' :
				screenState = 'n';
				filterStatsMenu();
				break;
			default :
				break;
			}
		} catch (IOException ex) {
			return;
		}
		menuState = kind;
		resetMenuState();
		layoutTitle();
		refreshSelection();
	}

	/**
	 * Acts on key counts 1, 5, 7, 9 and so on, so a held key repeats after a short delay; confirm
	 * keys act only on count 1. Action 11 backs out by running row 0's id, unless the menu is a
	 * single plain row repeating the title.
	 */
	private static void moveMenuCursor() {
		int key = GameScreen.keyAction;
		int counter = GameScreen.keyCounter;
		if (key != 5 && key != 10 || counter == 1) {
			if (counter % 2 == 1 && counter != 3) {
				if (key == 5 || key == 10) {
					drawScreenStep(menuItems[cursorRow][0]);
				}
				if (key == 11 && (menuItems.length > 2
						|| menuItems[1].length > 1
						|| menuItems[0][0] != menuItems[1][0])) {
					drawScreenStep(menuItems[0][0]);
				}
				// A menu with one plain row has nothing to move to.
				if (menuItems.length == 2 && menuItems[1].length == 1) {
					return;
				}
				switch (key) {
				case 2 :
					// Moving up from row 1 wraps to the last row, with the window scrolled as far
					// as its 7-row limit allows.
					cursorRow--;
					scrollTop--;
					if (scrollTop < 1) {
						scrollTop = 1;
					}
					if (cursorRow < 1) {
						cursorRow = menuItems.length - 1;
						scrollTop = cursorRow;
						if (scrollTop > 7) {
							scrollTop = 7;
						}
					}
					// Entries with id 35 are placeholders and get skipped
					if (menuItems[cursorRow][0] == 35) {
						moveMenuCursor();
						return;
					}
					break;
				case 4 :
					adjustSubmenu(-1);
					return;
				case 6 :
					adjustSubmenu(1);
					break;
				case 8 :
					// Moving down past the last row wraps to row 1 with the window at the top.
					cursorRow++;
					scrollTop++;
					if (scrollTop > 7) {
						scrollTop = 7;
					}
					if (cursorRow >= menuItems.length) {
						cursorRow = 1;
						scrollTop = 1;
					}
					if (menuItems[cursorRow][0] == 35) {
						moveMenuCursor();
						return;
					}
					break;
				default :
					break;
				}
			}
		}
	}

	/**
	 * Cycles the option of the cursor row through indexes 0 to length - 2, wrapping both ways;
	 * changing slot 0 switches sound on for option 0 and off otherwise.
	 */
	private static void adjustSubmenu(int delta) {
		if (menuItems[cursorRow].length <= 1) {
			return;
		}
		int slot = submenuIndex[cursorRow];
		selectedIndex[slot] += delta;
		int last = menuItems[cursorRow].length - 2;
		if (selectedIndex[slot] < 0) {
			selectedIndex[slot] = last;
		}
		if (selectedIndex[slot] > last) {
			selectedIndex[slot] = 0;
		}
		if (slot == 0) {
			setSoundEnabled(selectedIndex[slot] == 0);
		}
	}

	/**
	 * Draws the open menu in one of five layouts: 'U' rows with group icons, 'X' rows for one
	 * group, a framed list, a bottom bar for 'S', 'R', 'Z' and 'H', or for 'L' and 'M' a three-row
	 * carousel around the cursor.
	 */
	private static void drawMenuScreen(Graphics graphics) {
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if (menuState == 'U') {
			clearScreen(graphics);
			int y = (GameScreen.screenHeight - 178) / 2;
			drawText(graphics, getText('M', menuItems[0][0]),
					GameScreen.centerX, y, 17, 2);
			y += 31;
			for (int i = 1; i < menuItems.length; i++) {
				int selected;
				if ((selected = i == cursorRow ? 1 : 0) != 0) {
					graphics.setClip(0, 0, GameScreen.screenWidth,
							GameScreen.screenHeight);
					graphics.setColor(706780);
					graphics.fillRect(iconX - 2, y - 2, 24, 24);
				}
				// Group ids 29 to 34 map to icon frames 268 to 273.
				Sprite.drawFrame(graphics, 268 + menuItems[i][0] - 29, iconX, y,
						0);
				drawText(graphics, getText('M', menuItems[i][0]),
						GameScreen.centerX + 15, y + 4, 17, selected != 0 ? 2 : 1);
				y += 25;
			}
			drawSoftKeys(graphics, true);
			return;
		}
		if (menuState == 'X') {
			clearScreen(graphics);
			int y = (GameScreen.screenHeight - 178) / 2;
			int icon = 29 + carOrder[selectedEntry];
			Sprite.drawFrame(graphics, 268 + icon - 29, iconX - 10, y, 0);
			drawText(graphics, getText('M', 28), GameScreen.centerX, y, 17, 2);
			y += 13;
			drawText(graphics, getText('M', icon), GameScreen.centerX, y, 17, 2);
			y += 20;
			for (int i = 1; i < menuItems.length; i++) {
				int selected = i == cursorRow ? 1 : 0;
				drawText(graphics, getText('M', menuItems[i][0]), iconX - 10,
						y + 4, 20, selected != 0 ? 2 : 1);
				// The second column shows option selectedIndex[0] + 1, which filterStatsMenu fills
				// with a ~-encoded score that getText prints as a number.
				drawText(graphics,
						getText('M', menuItems[i][selectedIndex[0] + 1]),
						textX + 10, y + 4, 24, selected != 0 ? 2 : 1);
				y += 20;
			}
			drawSoftKeys(graphics, true);
			return;
		}
		if (menuState != 'L' && menuState != 'M') {
			if (menuState != 'S' && menuState != 'R' && menuState != 'Z'
					&& menuState != 'H') {
				if (menuItems.length == 2 && menuItems[1].length == 1
						&& menuState != 'U') {
					drawCenterMenu(graphics);
					return;
				}
				String title = getText('M', menuItems[0][0]);
				int maxA = 0;
				int maxB = 0;
				for (int i = 1; i < menuItems.length; i++) {
					int widthA;
					if ((widthA = measureText(getText('M', menuItems[i][0]))) > maxA) {
						maxA = widthA;
					}
					for (int j = 1; j < menuItems[i].length; j++) {
						int widthB;
						if ((widthB = measureText(getText('M', menuItems[i][j]))) > maxB) {
							maxB = widthB;
						}
					}
				}
				int titleWidth = maxLineWidth(title, lineOffsets) + 8;
				int titleHeight = (lineOffsets.length - 1) * 13 + 8;
				int titleX = (GameScreen.screenWidth - titleWidth) / 2;
				int rows;
				if ((rows = menuItems.length - 1) > 7) {
					rows = 7;
				}
				// Box width is the widest label plus the widest option plus margins; at most 7
				// rows are visible.
				int boxWidth = maxA + maxB + 8 + 8 + 6;
				int boxHeight = 13 * rows + 8;
				int boxX = (GameScreen.screenWidth - boxWidth) / 2;
				// Centered with room for the title above, except over the 'n' background or in
				// menu 'R', where it sits near the bottom edge.
				int boxY = screenState != 'n' && menuState != 'R'
						? (GameScreen.screenHeight - boxHeight + titleHeight) / 2
						: GameScreen.screenHeight - 10 - boxHeight - 7;
				if (titleWidth > boxWidth) {
					boxWidth = titleWidth;
					boxX = titleX;
				} else {
					titleWidth = boxWidth;
					titleX = boxX;
				}
				int titleY = boxY - titleHeight;
				int offset = cursorRow - scrollTop;
				int innerX = boxX + 4;
				// The red bar marks the cursor's visible row, scrollTop - 1 rows below the first.
				int innerY = boxY + 4 + 1 + (scrollTop - 1) * 13;
				int innerW = boxWidth - 8;
				fillMenuBody(graphics, boxX, boxY, boxWidth, boxHeight);
				fillMenuTitle(graphics, titleX, titleY, titleWidth, titleHeight);
				graphics.setColor(0);
				graphics.drawLine(boxX, boxY - 1, boxX + boxWidth - 1, boxY - 1);
				drawPanel(graphics, titleX, titleY, boxWidth, titleHeight + boxHeight,
						1);
				fillRed(graphics, innerX, innerY, innerW, 13);
				drawMenuSoftKeys(graphics);
				drawWrapped(graphics, title, lineOffsets,
						titleX + titleWidth / 2, titleY + 4, 1, 17);
				int rowY = boxY + 4 + 1;
				for (int row = 1; row < rows + 1; row++) {
					drawTextLine(graphics, getText('M', menuItems[row + offset][0]),
							boxX + 4, rowY, 20);
					if (menuItems[row + offset].length > 1) {
						int value = selectedIndex[submenuIndex[row + offset]];
						drawTextLine(graphics,
								getText('M', menuItems[row + offset][value + 1]),
								boxWidth + boxX - 4, rowY, 24);
					}
					rowY += 13;
				}
				return;
			}
			drawBottomMenu(graphics);
			return;
		}
		// Base y of the carousel, moved up further on screens under 300 pixels tall.
		int y = GameScreen.screenHeight - 10 - 10 + (160 - GameScreen.centerY) * 5 / 4;
		y -= 18;
		if (GameScreen.screenHeight < 300) {
			y -= (300 - GameScreen.screenHeight) * 2 / 5;
		}
		if (menuItems.length > 2) {
			Sprite.drawFrame(graphics, 201, GameScreen.centerX, y, 0);
		}
		if (menuItems.length < 4) {
			y -= 6 * (4 - menuItems.length);
		}
		// With more than three items the rows cursor - 1, cursor and cursor + 1 are shown,
		// wrapping over rows 1..n, with the middle one highlighted; with fewer, all rows are shown
		// and the cursor row is highlighted. With six rows total and cursor 5, i from 2 down to 0
		// shows rows 1, 5 and 4.
		int start = 2;
		if (menuItems.length <= 4) {
			start = menuItems.length - 2;
		}
		for (int i = start; i >= 0; i--) {
			int selected = i == 1 ? 1 : 0;
			if (menuItems.length <= 4) {
				selected = i + 1 == cursorRow ? 1 : 0;
			}
			// Rows are drawn bottom-up, so higher i ends up lower on screen.
			y -= 13;
			int index = i + cursorRow - 1;
			if (menuItems.length <= 4) {
				index = i + 1;
			}
			if (index >= menuItems.length) {
				index -= menuItems.length - 1;
			}
			if (index == 0) {
				index = menuItems.length - 1;
			}
			if (menuItems[index].length != 1) {
				drawText(graphics,
						new StringBuffer()
								.append(getText('M', menuItems[index][0]))
								.append(getText('M',
										menuItems[index][selectedIndex[0] + 1]))
								.toString(), GameScreen.centerX, y, 17,
						selected != 0 ? 2 : 1);
			} else {
				drawText(graphics, getText('M', menuItems[index][0]),
						GameScreen.centerX, y, 17, selected != 0 ? 2 : 1);
			}
		}
		if (menuItems.length < 4) {
			y -= 6 * (4 - menuItems.length);
		}
		if (menuItems.length > 2) {
			Sprite.drawFrame(graphics, 202, GameScreen.centerX, y, 0);
		}
		drawSoftKeys(graphics, false);
	}

	/**
	 * Tiles border frames every 10 pixels along each edge, then draws the four corner frames over
	 * them.
	 */
	private static void drawPanel(Graphics graphics, int x, int y, int width,
			int height, int thickness) {
		int right = width - 10 - 4;
		for (int i = 4; i < right; i += 10) {
			Sprite.drawFrame(graphics, 194, x + i, y + height, 0);
			Sprite.drawFrame(graphics, 198, x + i, y, 0);
		}
		Sprite.drawFrame(graphics, 198, x + right, y, 0);
		Sprite.drawFrame(graphics, 194, x + right, y + height, 0);
		int bottom = height - 10;
		for (int i = 0; i < bottom; i += 10) {
			Sprite.drawFrame(graphics, 192, x + width, y + i, 0);
			Sprite.drawFrame(graphics, 196, x, y + i, 0);
		}
		Sprite.drawFrame(graphics, 192, x + width, y + bottom, 0);
		Sprite.drawFrame(graphics, 196, x, y + bottom, 0);
		Sprite.drawFrame(graphics, 193, x + width, y + height, 0);
		Sprite.drawFrame(graphics, 191, x + width, y, 0);
		Sprite.drawFrame(graphics, 197, x, y, 0);
		Sprite.drawFrame(graphics, 195, x, y + height, 0);
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	private static void drawBottomMenu(Graphics graphics) {
		String title = getText('M', menuItems[0][0]);
		graphics.setColor(16777215);
		graphics.fillRect(0, GameScreen.screenHeight - 35 - 1, GameScreen.screenWidth, 36);
		graphics.setColor(0);
		graphics.fillRect(0, GameScreen.screenHeight - 35, GameScreen.screenWidth,
				35);
		drawText(graphics, title, GameScreen.centerX, GameScreen.screenHeight - 35 + 2,
				17, 2);
		drawMenuSoftKeys(graphics);
	}

	/**
	 * Box for a menu with one plain row: its height is the title's lines at 13 pixels plus 1 pixel
	 * between lines, and it moves near the bottom over the 'n' or 'q' screens.
	 */
	private static void drawCenterMenu(Graphics graphics) {
		String title;
		int width = maxLineWidth(title = getText('M', menuItems[0][0]),
				lineOffsets) + 8;
		int height = (lineOffsets.length - 1) * 13
				+ (lineOffsets.length - 2) * 1 - 1 + 8;
		int x = (GameScreen.screenWidth - width) / 2;
		int y = screenState != 'n' && screenState != 'q'
				? (GameScreen.screenHeight - height) / 2
				: GameScreen.screenHeight - 10 - height - 7;
		fillMenuTitle(graphics, x, y, width, height);
		drawPanel(graphics, x, y, width, height, 1);
		drawMenuSoftKeys(graphics);
		drawWrapped(graphics, title, lineOffsets, x + 4, y + 4, 1, 20);
	}

	/**
	 * The back key is shown except in the main and language menus and in single-row menus whose
	 * item repeats the title.
	 */
	private static void drawMenuSoftKeys(Graphics graphics) {
		drawSoftKeys(graphics,
				menuState != 'M' && menuState != 'L' && (menuItems.length > 2
						|| menuItems[1].length > 1
						|| menuItems[1][0] != menuItems[0][0]));
	}

	/**
	 * Draws the soft-key frames and makes sure the platform commands exist, with blank labels.
	 */
	private static void drawSoftKeys(Graphics graphics, boolean withBack) {
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		Sprite.drawFrame(graphics, 206, 0, GameScreen.screenHeight, 0);
		if (withBack) {
			Sprite.drawFrame(graphics, 207, GameScreen.screenWidth,
					GameScreen.screenHeight, 0);
		}
		if (GameScreen.commandLeft == null) {
			GameScreen.setCommand(10, " ");
		}
		if (withBack && GameScreen.commandRight == null) {
			GameScreen.setCommand(11, " ");
		}
	}

	private static void setMenu(int[][] items) {
		menuItems = items;
	}

	/**
	 * Reads "code,label" entries from lang.txt and keeps only languages whose /text__code.txt
	 * resource opens. Kept names are packed in order: with en, xx and de where xx is missing, de
	 * overwrites slot 1 and languageCount is 2. Any failure, including a missing lang.txt, leaves
	 * languageCount unchanged.
	 */
	public static final void loadLanguages() {
		TextTable table = null;
		try {
			try {
				table = new TextTable("lang.txt", true);
			} catch (Exception ex) {
			}
			String[] langs = table.getStrings("lang");
			table.table.clear();
			System.gc();
			languageNames = new String[langs.length];
			languageLabels = new String[langs.length];
			int count = 0;
			Vector validLabels = new Vector();
			for (int i = 0; i < langs.length; i++) {
				int comma = langs[i].indexOf(",");
				languageNames[count] = langs[i].substring(0, comma);
				languageLabels[count] = langs[i].substring(comma + 1,
						langs[i].length());
				try {
					// Only languages with a bundled text file are offered
					new DataInputStream(engineInstance.getClass()
							.getResourceAsStream(new StringBuffer().append("/text__")
									.append(languageNames[count]).append(".txt")
									.toString())).close();
					System.gc();
				} catch (Exception ex) {
					continue;
				}
				validLabels.addElement(languageLabels[count]);
				count++;
			}
			languageCount = count;
			languageLabels = new String[languageCount];
			int i = 0;
			Enumeration enumeration = validLabels.elements();
			while (enumeration.hasMoreElements()) {
				languageLabels[i] = (String) enumeration.nextElement();
				i++;
			}
			System.gc();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Loads the text file for the language, then its demo and portal text, and stores the index as
	 * the one-byte record 1 that run reads on later launches.
	 */
	public static final void selectLanguage(int index) {
		Sprite.clearImage(33);
		String suffix = new StringBuffer().append("__")
				.append(languageNames[index]).toString();
		try {
			if (textTable != null) {
				textTable.table.clear();
				textTable = null;
				System.gc();
			}
			textTable = new TextTable(new StringBuffer().append("/text")
					.append(suffix).append(".txt").toString(), false);
			textLoaded = true;
		} catch (Exception ex) {
		}
		loadDemoText(index);
		try {
			byte[] bytes;
			(bytes = new byte[1])[0] = (byte) index;
			writeRecord(bytes, 1);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Sets demo mode from the "msg__code" entry of lang.txt for languageNames[langIndex], buyUrl
	 * from "url__code", the portal URL from "urls", and portalText from the language's portal
	 * file; each part fails on its own and leaves its fields as they were.
	 */
	public static final void loadDemoText(int index) {
		TextTable table;
		try {
			table = new TextTable("lang.txt", true);
		} catch (Exception ex) {
			return;
		}
		try {
			buyUrl = null;
			String[] demo = table.getStrings("demo");
			for (int i = 0; i < demo.length; i++) {
				if (demo[i].indexOf("msg__" + languageNames[langIndex]) != -1) {
					demoMessage = toAscii(afterEquals(demo[i]));
					if (demoMessage.length() > 0) {
						isDemo = true;
					}
				}
				if (demo[i].indexOf("url__" + languageNames[langIndex]) != -1) {
					buyUrl = afterEquals(demo[i]);
				}
			}
		} catch (Exception ex) {
			// A failed demo lookup leaves a default message only if none was set.
			if (demoMessage == null) {
				demoMessage = toAscii("Demo is over.");
			}
		}
		try {
			String[] urls = table.getStrings("urls");
			demoUrl = afterEquals(urls[0]);
			if (demoUrl.length() > 0) {
				hasUrl = true;
			}
		} catch (Exception ex) {
		}
		String lang = languageNames[langIndex];
		TextTable portal;
		try {
			portalText = toAscii((portal = new TextTable(new StringBuffer()
					.append("portal__").append(lang).append(".txt").toString(),
					true)).getStrings("portal")[0]);
		} catch (Exception ex) {
			return;
		}
		portal.table.clear();
		System.gc();
	}

	/**
	 * Returns the text after the first '='; with no '=' the whole text comes back.
	 */
	public static final String afterEquals(String text) {
		return text.substring(text.indexOf("=") + 1, text.length());
	}

	/**
	 * Each character found in lower is replaced by the character at the same position in upper,
	 * using its first match; 'a' becomes 'A' and unlisted characters are copied unchanged.
	 */
	public static final String toAscii(String text) {
		String lower = "abcdefghijklmnopqrstuvwxyz\u00e1??\u00e9?\u00ed?\u00f3?\u0161\u00fa??\u00fd\u017e\u00e4\u00f6\u00fc\u00f1\u00f3\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb\u00e3\u00f5\u00e7";
		String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c1??\u00c9?\u00cd?\u00d3?\u0160\u00da??\u00dd\u017d\u00c4\u00d6\u00dc\u00d1\u00d3\u00c0\u00c8\u00cc\u00d2\u00d9\u00c2\u00ca\u00ce\u00d4\u00db\u00c3\u00d5\u00c7";
		int length = text.length();
		StringBuffer buffer = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			char ch = text.charAt(i);
			int k;
			for (k = 0; k < lower.length(); k++) {
				if (lower.charAt(k) == ch) {
					buffer.append(upper.charAt(k));
					break;
				}
			}
			if (k == lower.length()) {
				buffer.append(ch);
			}
		}
		return buffer.toString();
	}

	/**
	 * A temporary text table holding only group "M", with an empty entry 0 and the labels at 1..n,
	 * so the 'L' menu can show labels before any language file is loaded.
	 */
	public static final void buildLanguageMessages() {
		String[] labels;
		(labels = new String[languageCount + 1])[0] = "";
		for (int i = 0; i < languageCount; i++) {
			labels[i + 1] = languageLabels[i];
		}
		textTable = new TextTable();
		textTable.table = new Hashtable();
		textTable.table.put("M", labels);
	}

	/**
	 * Returns text index of a group, or "" when out of range. A negative index prints ~index as a
	 * number, which menus use for scores. 'D' ids are sparse, so the gaps below an id are
	 * subtracted: id 10 maps to position 2 and id 60 to position 20; 'L' ids from 10 lose 6.
	 */
	public static final String getText(char kind, int index) {
		String special;
		if (kind == 'Z' && index == 3
				&& (special = Main.getVersion()) != null) {
			return special;
		}
		if (index < 0) {
			return new StringBuffer().append("").append(~index).toString();
		}
		int offset = 0;
		if (kind == 'L' && index >= 10) {
			offset += 6;
		}
		if (kind == 'D') {
			if (index >= 10) {
				offset += 8;
			}
			if (index >= 24) {
				offset += 6;
			}
			if (index >= 40) {
				offset += 15;
			}
			if (index >= 60) {
				offset += 11;
			}
			if (index >= 80) {
				offset += 11;
			}
			if (index >= 100) {
				offset += 12;
			}
			if (index >= 106) {
				offset++;
			}
			if (index >= 120) {
				offset += 12;
			}
			if (index >= 266) {
				offset++;
			}
			if (index >= 288) {
				offset++;
			}
			if (index >= 408) {
				offset++;
			}
			if (index >= 548) {
				offset++;
			}
			if (index >= 588) {
				offset++;
			}
			for (int t = 140; t <= 620; t += 20) {
				if (index >= t) {
					offset += 11;
				}
			}
			if (index >= 606) {
				offset++;
			}
			if (index >= 628) {
				offset++;
			}
			if (index >= 644) {
				offset += 15;
			}
			if (index >= 647) {
				offset++;
			}
			if (index >= 1000) {
				offset += 351;
			}
		}
		int position = index - offset;
		String[] texts = textTable.getStrings("" + kind);
		if (position >= texts.length) {
			return "";
		}
		String text = texts[position];
		if (isDemo && kind == 'Z' && position == 2) {
			return "CARS DEMO";
		}
		if (text == null) {
			return "";
		}
		return text;
	}

	public static final int getTextCount(char kind) {
		String[] texts;
		if ((texts = textTable.getStrings("" + kind)) != null && texts.length != 0) {
			return texts.length;
		}
		return 0;
	}

	/**
	 * Shifting left then unsigned right clears the sign bit, so the remainder is in [0, max - min)
	 * and the result in [min, max); max equal to min divides by zero.
	 */
	public static final int randomRange(int min, int max) {
		return (random.nextInt() << 1 >>> 1) % (max - min) + min;
	}

	/**
	 * Lays out pages from the start of the text until one matches: a start of 0 or more finds the
	 * page beginning there, a negative start finds the page whose last bound equals -start, which
	 * is the page before. Callers pass offsets from an earlier layout of the same text and width.
	 */
	private static void breakLines(String text, int[] bounds, int width,
			int start) {
		int first = start < 0 ? bounds.length - 1 : 0;
		int target = start < 0 ? -start : start;
		bounds[1] = 0;
		do {
			bounds[0] = bounds[1];
			breakLinesOnce(text, bounds, width);
		} while (bounds[first] != target);
	}

	/**
	 * Fills each bound after bounds[0] with the start of the next line: characters are added while
	 * the line is narrower than width, which can overshoot by up to one character. A newline ends
	 * the line and is skipped; otherwise the break moves back to just after the last space, or
	 * stays mid-word when the line has none.
	 */
	private static void breakLinesOnce(String text, int[] bounds, int width) {
		int length = text.length();
		int count = bounds.length;
		outer:
		for (int i = 1; i != count; i++) {
			int pos = bounds[i - 1];
			int used;
			for (used = 0; used < width && pos != length
					&& text.charAt(pos) != '\n'; used += font2.charWidth(
							text.charAt(pos)), pos++) {
			}
			if (used < width && pos == length) {
				bounds[i] = pos;
			} else {
				if (pos == length || text.charAt(pos) != '\n') {
					bounds[i] = pos;
					int start = bounds[i - 1];
					int back = pos;
					// Break after the last space on the line, if any
					while (true) {
						if (back == start) {
							continue outer;
						}
						if (text.charAt(back - 1) == ' ') {
							bounds[i] = back;
							continue outer;
						}
						back--;
					}
				}
				bounds[i] = pos + 1;
			}
		}
	}

	/**
	 * Cuts the bounds at the first repeated offset, which marks an empty line: {0, 12, 20, 20, 20}
	 * becomes {0, 12, 20}, two lines.
	 */
	private static int[] trimBounds(int[] bounds) {
		int cut = 0;
		for (int i = 1; i < bounds.length; i++) {
			if (bounds[i] == bounds[i - 1]) {
				cut = i;
				break;
			}
		}
		if (cut == 0) {
			return bounds;
		}
		int[] trimmed = new int[cut];
		for (int i = 0; i < trimmed.length; i++) {
			trimmed[i] = bounds[i];
		}
		return trimmed;
	}

	/**
	 * Measures each laid-out line, ignoring one leading space.
	 */
	private static int maxLineWidth(String text, int[] bounds) {
		int max = 0;
		for (int i = 0; i < bounds.length - 1; i++) {
			if (bounds[i] < text.length()) {
				int start = bounds[i];
				if (text.charAt(start) == ' ') {
					start++;
				}
				int width;
				if ((width = measureText(text.substring(start,
						bounds[i + 1]))) > max) {
					max = width;
				}
			}
		}
		return max;
	}

	/**
	 * Draws the dialog over the scene and sets the camera focus for currentMenuId on every paint;
	 * 8 switches the followed car to mode 3 instead.
	 */
	private static void drawDialog(Graphics graphics) {
		drawMessageBox(graphics, bottomBox, 20, 1);
		Car.focus = null;
		switch (currentMenuId) {
		case 7 :
			Car.focus = MissionState.dialogCar;
			return;
		case 8 :
			mapView.state.mode = 3;
			return;
		case 10 :
			Car.focus = MissionState.activeMission.getTarget(1, 0);
			return;
		case 11 :
			Car.focus = MissionState.activeMission.getTarget(3, 0);
			return;
		case 12 :
			Car.focus = MissionState.activeMission.getTarget(1, 1);
			return;
		case 13 :
			Car.focus = MissionState.activeMission.getTarget(1, 2);
			return;
		case 14 :
			Car.focus = MissionState.activeMission.getTarget(1, 3);
			break;
		default :
			break;
		}
	}

	/**
	 * Style 0 draws nothing; the demo message gets its own fill colour.
	 */
	private static void drawBoxFill(Graphics graphics, int[] box, int style) {
		if (style == 0) {
			return;
		}
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		graphics.setColor(16777195);
		if (isDemo && currentText.equals(demoMessage)) {
			graphics.setColor(8934741);
		}
		graphics.fillRect(box[0], box[1], box[2], box[3]);
		drawPanel(graphics, box[0], box[1], box[2], box[3], style);
	}

	/**
	 * With extra set, the scene is redrawn under the box, plus a portrait sprite for ids 0 to 6.
	 */
	private static void drawMessageBox(Graphics graphics, int[] box, int style,
			int extra) {
		if (extra != 0) {
			drawScene(graphics);
			switch (currentMenuId) {
			case 0 :
			case 1 :
			case 2 :
			case 3 :
			case 4 :
			case 5 :
			case 6 :
				Sprite.drawSprite(graphics, currentMenuId);
				break;
			default :
				break;
			}
		}
		drawBoxContent(graphics, box, style, extra);
	}

	/**
	 * Draws the box and the current page, frame 199 when more text follows, frame 200 when earlier
	 * pages exist, and soft keys on the last page; style bit 1 moves the text to the box center
	 * for centered anchors.
	 */
	private static void drawBoxContent(Graphics graphics, int[] box, int style,
			int extra) {
		if (isDemo && currentText.equals(demoMessage)) {
			int[] demoB = demoBounds;
			int[] demoBox;
			int x = (demoBox = wideBox)[0];
			if ((style & 1) != 0) {
				x += demoBox[2] / 2 - 4;
			}
			drawBoxFill(graphics, demoBox, extra);
			if (drawWrappedLines(graphics, currentText, demoB, x + 4,
					demoBox[1] + (demoBox == bottomBox ? 6 : 4), 1, style, 2)) {
				Sprite.drawFrame(graphics, 199, GameScreen.centerX,
						demoBox[1] + demoBox[3], 0);
			}
			if (demoB[0] != 0) {
				Sprite.drawFrame(graphics, 200, GameScreen.centerX, demoBox[1], 0);
			}
			if (demoB[14] >= currentText.length()) {
				drawSoftKeys(graphics, buyUrl != null);
			}
			return;
		}
		if (subText != null) {
			drawTitledBox(graphics, topBox, subText, false);
		}
		int x = box[0];
		if ((style & 1) != 0) {
			x += box[2] / 2 - 4;
		}
		drawBoxFill(graphics, box, extra);
		if (drawWrapped(graphics, currentText, textBounds, x + 4,
				box[1] + (box == bottomBox ? 6 : 4), 1, style)) {
			Sprite.drawFrame(graphics, 199, GameScreen.centerX,
					box[1] + box[3], 0);
		}
		if (textBounds[0] != 0) {
			Sprite.drawFrame(graphics, 200, GameScreen.centerX, box[1], 0);
		}
		if (textBounds[3] >= currentText.length() && screenState == 'y') {
			drawSoftKeys(graphics, true);
		}
		if (screenState == 'd') {
			Sprite.drawFrame(graphics, 205, GameScreen.screenWidth,
					GameScreen.screenHeight, 0);
		}
	}

	/**
	 * Sets tempBounds to one line covering the whole text and sizes the box to the text width plus
	 * 8.
	 */
	public static final void drawTitledBox(Graphics graphics, int[] box,
			String text, boolean center) {
		tempBounds[1] = text.length();
		tempBounds[2] = text.length();
		box[2] = measureText(text) + 8;
		if (center) {
			box[0] = (GameScreen.screenWidth - box[2]) / 2;
		}
		drawBoxFill(graphics, box, 1);
		drawWrapped(graphics, text, tempBounds, box[0] + 4, box[1] + 4, 1, 20);
	}

	private static boolean drawWrapped(Graphics graphics, String text,
			int[] bounds, int x, int y, int style, int anchor) {
		return drawWrappedLines(graphics, text, bounds, x, y, style, anchor, 0);
	}

	/**
	 * Draws one line per pair of bounds, 12 + style pixels apart, skipping leading spaces; it
	 * stops at the end of the text or an empty line. Returns true only when text remains past the
	 * last bound.
	 */
	private static boolean drawWrappedLines(Graphics graphics, String text,
			int[] bounds, int x, int y, int style, int anchor, int weight) {
		for (int i = 0; i < bounds.length - 1; i++) {
			if (bounds[i] >= text.length()) {
				return false;
			}
			int pos;
			for (pos = bounds[i]; pos != bounds[i + 1]
					&& text.charAt(pos) == ' '; pos++) {
			}
			if (pos == bounds[i + 1]) {
				return false;
			}
			drawText(graphics, text.substring(pos, bounds[i + 1]), x,
					y + i * (12 + style) - 1, anchor, weight);
		}
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if (bounds[bounds.length - 1] < text.length()) {
			return true;
		}
		return false;
	}

	private static int measureText(String text) {
		return font2.stringWidth(text);
	}

	public static final void drawTextLine(Graphics graphics, String text, int x,
			int y, int anchor) {
		drawText(graphics, text, x, y, anchor, 0);
	}

	/**
	 * In the main menu font1 is used, style 0 for weight 2 and 1 otherwise; elsewhere font2 uses
	 * the weight as its style.
	 */
	public static final void drawText(Graphics graphics, String text, int x,
			int y, int anchor, int weight) {
		int left = x;
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		int bold = weight == 2 ? 1 : 0;
		if (menuState == 'M') {
			font1.setStyle(bold != 0 ? 0 : 1);
			font1.drawString(graphics, text, left, y - 2, anchor);
			return;
		}
		font2.setStyle(weight);
		font2.drawString(graphics, text, left, y - 2, anchor);
	}

	private static void drawNumber(Graphics graphics, int value, int x, int y,
			int style) {
		drawDigits(graphics, new StringBuffer().append("").append(value)
				.toString(), x, y, style);
	}

	/**
	 * Draws "whole.fraction" centered; the fraction is not zero-padded.
	 */
	private static void drawScore(Graphics graphics, int whole, int fraction,
			int y) {
		String text = new StringBuffer().append(whole).append(".")
				.append(fraction).toString();
		drawDigits(graphics, text, (GameScreen.screenWidth - numberWidth(text)) / 2,
				y, 1);
	}

	/**
	 * Matches drawDigits with style 1: "1500" measures 20 + 48 - 6 = 62 pixels.
	 */
	private static int numberWidth(String text) {
		return digitBase + text.length() * 12 - 6;
	}

	/**
	 * Style 1 uses large digit frames from 107 spaced 12 pixels, other styles small frames from
	 * 118 spaced 9 pixels and raised 10; the frame is 107 or 118 plus the character code minus 48,
	 * so a '.' in style 1 gives frame 105.
	 */
	private static void drawDigits(Graphics graphics, String text, int x, int y,
			int style) {
		Sprite.drawFrame(graphics, style == 1 ? 94 : 190, x, y, 0);
		if (style != 1) {
			y -= 10;
		}
		int cx = x + digitBase;
		for (int i = 0; i < text.length(); i++) {
			Sprite.drawFrame(graphics,
					(style == 1 ? 107 : 118) + text.charAt(i) - 48, cx, y, 0);
			cx += style == 1 ? 12 : 9;
		}
	}

	private static void drawScoreHud(Graphics graphics) {
		drawNumber(graphics, playerScore, 0, 0, 0);
		if (flashIndex != -1) {
			Sprite.drawFrame(graphics, 228 + flashIndex, 2, 2, 1);
			// The flash advances one frame every two ticks and ends after frame 2.
			if (tickCount - lastFlashTick > 1) {
				lastFlashTick = tickCount;
				if (++flashIndex == 3) {
					flashIndex = -1;
				}
			}
		}
	}

	/**
	 * Drops points earned since the last save and restarts the payout baseline.
	 */
	public static final void revertScore() {
		playerScore = savedScore;
		hitCount = 0;
		scoreBeforePayout = playerScore;
	}

	public static final void addHit() {
		playerScore += 10;
		hitCount++;
		lastFlashTick = tickCount;
		flashIndex = 0;
		if (hitCount == bonusCount) {
			mapView.freeze();
		}
	}

	/**
	 * For the first 12 ticks the sprite steps right above the center; from tick 12 it steps back
	 * left below it, so tick 13 gives 13 - 2 * 2 = 9 steps.
	 */
	public static final void placeWonSprite(Sprite sprite) {
		if (wonTicks <= 12) {
			sprite.posX = wonTicks * rowHeight;
		}
		if (wonTicks >= 12) {
			sprite.posX = wonTicks * rowHeight
					- (wonTicks - 12 + 1) * rowHeight * 2;
		}
		sprite.posY = wonTicks < 12 ? GameScreen.centerY - 20
				: GameScreen.centerY + 20;
		sprite.beginDeath();
	}

	/**
	 * Switches screens and prepares its data: 'a' records the result, 'b' builds the win banner,
	 * and 'o' clears saved progress and totals every mission's stats for the final results.
	 */
	public static final void enterScreen(char kind) {
		screenState = kind;
		if (mapView != null) {
			mapView.resetState();
		}
		if (kind == 'a') {
			recordResult(MissionState.missionId,
					(byte) (MissionState.rewardTier - 0 + 1), hitCount,
					bonusCount);
			ranking = MissionState.readMissionType(MissionState.missionId);
			animTicks = 0;
			return;
		}
		if (kind == 'b') {
			wonTicks = 0;
			wonSprites = new Sprite[13];
			wonSprites[wonTicks] = new Sprite(218, 4, 0);
			placeWonSprite(wonSprites[wonTicks]);
			textLength = 0;
			fullText = getText('M', 46);
			int space;
			// The banner splits at the first space into two lines with the space removed: "AB CDE"
			// gives wrapLengths {3, 4} and "ABCDE", drawn as "AB" and "CDE".
			if ((space = fullText.indexOf(" ")) != -1) {
				wrapLengths = new int[2];
				wrapLengths[0] = space + 1;
				wrapLengths[1] = fullText.length() - space;
				fullText = new StringBuffer()
						.append(fullText.substring(0, space))
						.append(fullText.substring(space + 1, fullText.length()))
						.toString();
			} else {
				wrapLengths = new int[1];
				wrapLengths[0] = fullText.length();
			}
			textLength = fullText.length();
			return;
		}
		if (kind == 'o') {
			writeRecords(emptyRecords, 2);
			writeRecords(emptyRecords, 4);
			animTicks = 0;
			sumSpeed = 0;
			sumHandling = 0;
			animValue = 0;
			sumScore = 0;
			rankLevel = 1;
			int shift = 0;
			// shift counts rank 1 as +1, rank 2 as 0 and anything else as -1 over missions 1 to
			// 30; above 15 gives level 0, all 30 at rank 1 gives -1 with track 4, below -15 gives
			// 2, otherwise 1.
			for (int i = 1; i < 31; i++) {
				byte[] bs = carStats[i];
				sumSpeed += bs[1] & 0xff;
				sumHandling += bs[2] & 0xff;
				byte rank;
				if ((rank = bs[0]) == 1) {
					shift++;
				} else if (rank != 2) {
					shift--;
				}
				sumScore += computeScore(rank, bs[2]) * 10;
			}
			if (shift > 15) {
				rankLevel = 0;
				if (shift == 30) {
					rankLevel--;
					playTrack(4);
					return;
				}
			} else if (shift < -15) {
				rankLevel = 2;
			}
		}
	}

	/**
	 * Joins every 'Y' text with blank lines between them and lays out the first page.
	 */
	public static final void showHelpText() {
		int count = getTextCount('Y');
		StringBuffer buffer = new StringBuffer("");
		for (int i = 0; i < count; i++) {
			buffer.append(getText('Y', i));
			if (i != count - 1) {
				buffer.append("\n\n");
			}
		}
		helpText = buffer.toString();
		breakLines(helpText, messageBounds, GameScreen.screenWidth - 8, 0);
	}

	public static final void showPortalText() {
		helpText = new StringBuffer().append(getText('M', 2)).append("\n\n")
				.append(portalText).toString();
		breakLines(helpText, messageBounds, GameScreen.screenWidth - 8, 0);
	}

	/**
	 * Arrows show when earlier or later pages exist; the portal screen shows a back key when a URL
	 * can be opened.
	 */
	public static final void drawHelpScreen(Graphics graphics) {
		clearScreen(graphics);
		drawWrappedLines(graphics, helpText, messageBounds, 4, 5, 1, 20, 2);
		if (messageBounds[0] != 0) {
			Sprite.drawFrame(graphics, 200, GameScreen.centerX, 0, 0);
		}
		if (messageBounds[messageBounds.length - 1] != helpText.length()) {
			Sprite.drawFrame(graphics, 199, GameScreen.centerX,
					GameScreen.screenHeight - 11, 0);
		}
		if (screenState == 'm' && hasUrl) {
			drawSoftKeys(graphics, true);
			return;
		}
		drawSoftKeys(graphics, false);
	}

	/**
	 * On a key's first frame: on the portal screen confirm opens the URL and cancel returns;
	 * elsewhere action 2 and action 8 page back and forward, and confirm returns to the main menu.
	 */
	public static final void handleHelpInput() {
		if (GameScreen.keyCounter == 1 && GameScreen.keyAction != -1) {
			if (screenState == 'm' && hasUrl) {
				if (GameScreen.keyAction == 10 || GameScreen.keyAction == 5) {
					helpText = "";
					selectMenuState('M');
					openUrl(demoUrl);
					return;
				}
				if (GameScreen.keyAction == 11) {
					helpText = "";
					selectMenuState('M');
					return;
				}
			}
			if (GameScreen.keyAction != 10 && GameScreen.keyAction != 5) {
				if (GameScreen.keyAction == 2) {
					if (messageBounds[0] != 0) {
						breakLines(helpText, messageBounds,
								GameScreen.screenWidth - 8, -messageBounds[0]);
						return;
					}
				} else if (GameScreen.keyAction == 8
						&& messageBounds[maxLines] != helpText.length()) {
					breakLines(helpText, messageBounds,
							GameScreen.screenWidth - 8, messageBounds[maxLines]);
				}
				return;
			}
			helpText = "";
			selectMenuState('M');
			return;
		}
	}

	/**
	 * Leaves the app after handing the URL to the platform.
	 */
	public static final void openUrl(String url) {
		Main.openUrl(url);
		Main.exitApp();
	}

	/**
	 * Loads the 'X' or 'Z' text group; lines start just below the screen and 12 pixels apart,
	 * ready for drawCredits to scroll them up.
	 */
	public static final void prepareCredits(char kind) {
		screenState = kind;
		char upper;
		int count;
		listItems = new String[count = getTextCount(upper = Character.toUpperCase(kind))];
		listY = new int[count];
		for (int i = 0; i < count; i++) {
			listItems[i] = getText(upper, i);
			if (i == 0) {
				listY[i] = GameScreen.screenHeight;
			} else {
				listY[i] = listY[i - 1] + 12 + 0;
			}
		}
		listScroll = 0;
	}

	/**
	 * For 24 paints it spawns and moves sprites, reusing slot wonTicks - 12 in the second half;
	 * afterwards it shows a prompt outlined by four offset copies. The banner letters are 14
	 * pixels apart and jiggle: shakeOffset swings between -2 and 2 and alternate letters move in
	 * opposite directions.
	 */
	private static void drawWonScreen(Graphics graphics) {
		drawScene(graphics);
		if (wonTicks < 24) {
			wonTicks++;
			int slot = wonTicks < 12 ? wonTicks : wonTicks - 12;
			if (wonSprites[slot] == null) {
				wonSprites[slot] = new Sprite(218, 4, 0);
			}
			placeWonSprite(wonSprites[slot]);
			for (int i = 0; i < 12; i++) {
				if (wonSprites[i] != null) {
					wonSprites[i].drawLayer(graphics, true);
				}
			}
		} else {
			int centerX = GameScreen.centerX;
			int y = GameScreen.screenHeight - 12;
			String text = getText('C', 1);
			drawText(graphics, text, centerX + 1, y - 1, 17, 3);
			drawText(graphics, text, centerX - 1, y - 1, 17, 3);
			drawText(graphics, text, centerX + 1, y + 1, 17, 3);
			drawText(graphics, text, centerX - 1, y + 1, 17, 3);
			drawText(graphics, text, centerX, y, 17, 0);
		}
		shakeOffset += shakeStep;
		if (shakeOffset < -1 || shakeOffset > 1) {
			shakeStep *= -1;
		}
		lineIndex = 0;
		charIndex = 0;
		lineX = (GameScreen.screenWidth - ((wrapLengths[0] - 1) * 14
				+ (wrapLengths[0] - 2) * gapX)) / 2;
		lineY = (GameScreen.screenHeight - (wrapLengths.length * 14
				+ (wrapLengths.length - 1) * gapY)) / 2;
		int i = 0;
		while (i < textLength) {
			if (lineIndex < wrapLengths.length - 1
					&& charIndex == wrapLengths[lineIndex] - 1) {
				lineIndex++;
				lineX = (GameScreen.screenWidth - ((wrapLengths[lineIndex] - 1) * 14
						+ (wrapLengths[lineIndex] - 2) * gapX)) / 2;
				lineY = lineY + 14 + gapY;
				charIndex = 0;
			}
			int x = lineX;
			int y = i % 2 == 0 ? lineY + shakeOffset : lineY - shakeOffset;
			drawBoldText(graphics,
					new StringBuffer().append("").append(fullText.charAt(i))
							.toString(), x, y, 20);
			lineX = lineX + 14 + gapX;
			i++;
			charIndex++;
		}
	}

	/**
	 * Counts the mission payout up by 8 plus a twentieth of the remainder, moving playerScore
	 * along and never past scoreBeforePayout + missionScore. The medal level drops from 2 as
	 * payoutShown passes the rank 3 and rank 2 scores times 10: with bonusCount 40 those are 650
	 * and 1300.
	 */
	private static void drawPayoutScreen(Graphics graphics) {
		int step = 8 + (MissionState.missionScore - payoutShown) / 20;
		if (animTicks < 20) {
			animTicks++;
		}
		if (animTicks > 10 && payoutShown < MissionState.missionScore) {
			if (playerScore + step > scoreBeforePayout + MissionState.missionScore) {
				payoutShown = MissionState.missionScore;
				playerScore = scoreBeforePayout + MissionState.missionScore;
			} else {
				payoutShown += step;
				playerScore += step;
			}
			if (payoutShown != MissionState.missionScore) {
				animTicks--;
			}
		}
		int level = 2;
		if (payoutShown > rankScore(3) * 10) {
			level = 1;
		}
		if (payoutShown > rankScore(2) * 10) {
			level = 0;
		}
		drawScene(graphics);
		drawMissionResult(graphics, MissionState.missionId, hitCount & 0xff,
				bonusCount & 0xff, payoutShown, level);
	}

	/**
	 * Rows are 38 pixels apart from 36 below the box top, row 3 gets 23 more; the returned y, 10
	 * below the label, is where the value goes.
	 */
	private static int drawStatLine(Graphics graphics, int row, int index) {
		currentText = getText('S', index);
		menuBox[1] = (GameScreen.screenHeight - 203) / 2 + 36 + row * 38;
		if (row == 3) {
			menuBox[1] += 23;
		}
		drawTextLine(graphics, currentText, GameScreen.centerX, menuBox[1], 17);
		return menuBox[1] + 2 + 4 + 4;
	}

	/**
	 * Draws the titled box and four labelled rows whose values appear at animTicks 5, 10, 15 and
	 * 20. The total is value3 + value1 * 10, and exactly 90000 adds animated frames on both sides;
	 * value4 of -1 draws frame 231 with overlay 235.
	 */
	private static void drawResultScreen(Graphics graphics, String title,
			String subtitle, boolean clear, int value1, int value2, int value3,
			int value4) {
		if (clear) {
			clearScreen(graphics);
		}
		subText = null;
		menuBox[0] = GameScreen.screenWidth / 8;
		menuBox[1] = (GameScreen.screenHeight - 203) / 2;
		menuBox[2] = GameScreen.screenWidth * 3 / 4;
		menuBox[3] = 203;
		currentText = title;
		breakLines(currentText, textBounds, menuBox[2] - 8, 0);
		drawBoxContent(graphics, menuBox, 17, 2);
		currentText = subtitle;
		menuBox[1] += 12;
		breakLines(currentText, textBounds, menuBox[2] - 8, 0);
		drawBoxContent(graphics, menuBox, 17, 0);
		int row1 = drawStatLine(graphics, 0, clear ? 6 : 10);
		if (animTicks >= 5) {
			drawScore(graphics, value1, value2, row1 + 0);
		}
		String valueText = new StringBuffer().append("").append(value3).toString();
		int row2 = drawStatLine(graphics, 1, clear ? 7 : 11);
		if (animTicks >= 10) {
			drawDigits(graphics, valueText,
					(GameScreen.screenWidth - numberWidth(valueText)) / 2, row2 + 0, 1);
		}
		int row3 = drawStatLine(graphics, 2, clear ? 8 : 12);
		int noSpecial = value4 == -1 ? 1 : 0;
		if (animTicks >= 15) {
			if (noSpecial != 0) {
				value4 = 0;
			}
			Sprite.drawFrame(graphics, 231 + value4, GameScreen.centerX, row3, 0);
		}
		int row4 = drawStatLine(graphics, 3, clear ? 21 : 13);
		if (animTicks >= 20) {
			int total = value3 + value1 * 10;
			String totalText;
			int totalWidth = numberWidth(totalText = new StringBuffer()
					.append("").append(total).toString());
			int totalX = (GameScreen.screenWidth - totalWidth) / 2;
			drawDigits(graphics, totalText, totalX, row4 + 0, 1);
			if (total == 90000) {
				int frame = 222 + frameCount / 2 % 6;
				Sprite.drawFrame(graphics, frame, totalX - 13, row4 + 0, 0);
				Sprite.drawFrame(graphics, frame, totalX + totalWidth + 13,
						row4 + 0, 0);
			}
			if (noSpecial != 0) {
				Sprite.drawFrame(graphics, 235, GameScreen.centerX, row3, 0);
			}
		}
		drawSoftKeys(graphics, false);
	}

	public static final void drawBoldText(Graphics graphics, String text, int x,
			int y, int anchor) {
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		font1.setStyle(0);
		font1.drawString(graphics, text, x, y, anchor);
	}

	/**
	 * Mission record byte 1 chooses the group list, and the title shows the mission's 1-based
	 * place in it: mission 12 in {2, 5, 12} reads "3/3".
	 */
	private static void drawMissionResult(Graphics graphics, int index, int value1,
			int value2, int value3, int value4) {
		if (index == -1) {
			return;
		}
		byte kind = MissionState.missionData[index * MissionState.recordSize + 1];
		int position = 0;
		int[] group = new int[][] { { 1, 4, 6, 7, 15, 23, 27 },
				{ 2, 5, 12 }, { 9, 10, 16, 18 }, { 8, 11, 17, 20, 25 },
				{ 3, 14, 21, 22, 24, 29 }, { 13, 19, 26, 28, 30 } }[kind];
		for (int i = 0; i < group.length; i++) {
			if (group[i] == index) {
				position = i + 1;
				break;
			}
		}
		drawResultScreen(graphics,
				new StringBuffer().append(getText('S', kind)).append(" ")
						.append(position).append("/").append(group.length)
						.toString(),
				getText('T', ranking), false, value1, value2, value3, value4);
	}

	private static void drawCredits(Graphics graphics) {
		clearScreen(graphics);
		if (listY.length != 0) {
			if (listY[listY.length - 1] + 12 + 0 + listScroll > 0) {
				listScroll -= 2;
				for (int i = 0; i < listItems.length; i++) {
					drawText(graphics, listItems[i], GameScreen.screenWidth / 2,
							listScroll + listY[i], 17, 2);
				}
			} else {
				listItems = null;
				selectMenuState('M');
				screenState = 'n';
			}
		}
		drawSoftKeys(graphics, false);
	}

	/**
	 * After the animation, any key shows the payout when the mission came from slot 6, otherwise
	 * starts a follow-up script chosen by mission id.
	 */
	private static void handleWonInput() {
		if (GameScreen.keyCounter == 1 && GameScreen.keyAction != -1
				&& wonTicks >= 24) {
			if (MissionState.returnSlot == 6) {
				enterScreen('a');
				return;
			}
			int target;
			switch (MissionState.missionId) {
			case 7 :
				target = 31;
				break;
			case 14 :
				target = 32;
				break;
			case 24 :
				target = 33;
				break;
			case 27 :
				target = 30;
				break;
			default :
				target = 18;
				break;
			}
			MissionState.startScript(target);
			if (mapIndex == 0) {
				playTrack(1);
			}
		}
	}

	/**
	 * Confirm leaves the credits; holding action 2 scrolls back 6 pixels per pass and action 8
	 * forward 4.
	 */
	private static void handleScrollInput() {
		if (GameScreen.keyCounter == 1 && GameScreen.keyAction == 10) {
			listItems = null;
			selectMenuState('M');
			screenState = 'n';
			return;
		}
		if (GameScreen.keyCounter >= 1 && GameScreen.keyAction == 2) {
			listScroll += 6;
			return;
		}
		if (GameScreen.keyCounter >= 1 && GameScreen.keyAction == 8) {
			listScroll -= 4;
		}
	}

	private static void handleBackInput() {
		if (GameScreen.keyCounter == 1
				&& (GameScreen.keyAction == 5 || GameScreen.keyAction == 10)) {
			GameScreen.resetKey();
			prepareCredits('x');
		}
	}

	/**
	 * The first key skips the count-up; a confirm after that commits. From slot 6 it returns to
	 * the main menu; otherwise the score is committed, counters and mission cleared, progress
	 * saved and play resumed.
	 */
	private static void handlePayoutInput() {
		if (GameScreen.keyCounter == 1 && GameScreen.keyAction != -1) {
			if (payoutShown != MissionState.missionScore) {
				payoutShown = MissionState.missionScore;
				playerScore = scoreBeforePayout + MissionState.missionScore;
				animTicks = 20;
			} else if (GameScreen.keyAction == 5 || GameScreen.keyAction == 10) {
				if (MissionState.returnSlot == 6) {
					selectMenuState('M');
				} else {
					playerScore = scoreBeforePayout + MissionState.missionScore;
					savedScore = playerScore;
					scoreBeforePayout = playerScore;
					hitCount = 0;
					bonusCount = 0;
					MissionState.missionId = -1;
					saveProgress();
					screenState = 'p';
				}
			}
			GameScreen.resetKey();
		}
	}

	/**
	 * Scores a rank against the current bonus target.
	 */
	public static final int rankScore(int rank) {
		return computeScore(rank, bonusCount & 0xff);
	}

	/**
	 * Starts from 300 minus the target and halves per rank: rank 2 with target 40 gives 130; ranks
	 * outside 1 to 3 give 0.
	 */
	public static final int computeScore(int rank, int track) {
		int score = 300 - track;
		switch (rank) {
		case 1 :
			return score;
		case 2 :
			return score / 2;
		case 3 :
			return score / 4;
		default :
			return 0;
		}
	}

	/**
	 * Keeps the new rank, hits and target only if rank score plus hits beats the stored ones, both
	 * scored with the current bonusCount, then rewrites the whole table as record 3. Any
	 * exception, such as an index outside the table, is ignored.
	 */
	public static final void recordResult(int index, byte rank, byte hits,
			byte target) {
		try {
			byte[] bs = carStats[index];
			bestScore = rankScore(bs[0]) + (bs[1] & 0xff);
			if (rankScore(rank) + (hits & 0xff) > bestScore) {
				bs[0] = rank;
				bs[1] = hits;
				bs[2] = target;
			}
			writeRecords(carStats, 3);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static boolean hasSaveSlot() {
		byte[][] records;
		if ((records = readRecords(4)) != null && records != emptyRecords) {
			return true;
		}
		return false;
	}

	/**
	 * Drops item 43 unless a mission is active with status 5 and is not mission 0; the result is
	 * sized one shorter, which requires exactly one item 43.
	 */
	private static void filterGameMenu() {
		int length = menuItems.length;
		int keepResume;
		if ((keepResume = MissionState.activeMission != null
				&& MissionState.getCurrentStatus(0) == 5
				&& MissionState.missionId != 0 ? 1 : 0) == 0) {
			length--;
		}
		int[][] items = new int[length][];
		int count = 0;
		for (int i = 0; i < menuItems.length; i++) {
			if (menuItems[i][0] != 43 || keepResume != 0) {
				items[count++] = menuItems[i];
			}
		}
		setMenu(items);
	}

	/**
	 * Drops item 9 when no mission has a rank and item 8 when no progress is saved; each drop
	 * shortens the array by one, which requires each id to appear once.
	 */
	private static void filterMenu() {
		int hasScores = 0;
		boolean hasSave = hasSaveSlot();
		for (int i = 1; i < 31; i++) {
			if (carStats[i][0] != 0) {
				hasScores = 1;
				break;
			}
		}
		int length = menuItems.length;
		if (hasScores == 0) {
			length--;
		}
		if (!hasSave) {
			length--;
		}
		int[][] items = new int[length][];
		int count = 0;
		for (int i = 0; i < menuItems.length; i++) {
			if ((menuItems[i][0] != 9 || hasScores != 0)
					&& (menuItems[i][0] != 8 || hasSave)) {
				items[count++] = menuItems[i];
			}
		}
		setMenu(items);
	}

	/**
	 * The last menu row is a placeholder shown in place of any group with no ranked mission; it is
	 * dropped from the end, so group rows i = 1..n-2 read played[i - 1].
	 */
	private static void filterGroupMenu() {
		boolean[] played = new boolean[menuItems.length - 2];
		for (int i = 1; i < 31; i++) {
			if (carStats[i][0] != 0) {
				int group = MissionState.getMissionByte(i, 1);
				if (!played[carOrder[group]]) {
					played[carOrder[group]] = true;
				}
			}
		}
		int[][] items;
		(items = new int[menuItems.length - 1][])[0] = menuItems[0];
		for (int i = 1; i < menuItems.length - 1; i++) {
			items[i] = menuItems[played[i - 1] ? i : menuItems.length - 1];
		}
		setMenu(items);
	}

	/**
	 * Lists the missions of the selected group: unranked ones become {35, -1}, which
	 * moveMenuCursor skips, and ranked ones reuse their menu row with column 1 replaced by
	 * ~(points * 10), so 155 points show as 1550.
	 */
	private static void filterStatsMenu() {
		int count = 0;
		for (int i = 1; i < 31; i++) {
			if (MissionState.getMissionByte(i, 1) == selectedEntry) {
				count++;
			}
		}
		int[][] items;
		(items = new int[count + 1][])[0] = menuItems[0];
		int row = 1;
		for (int i = 1; i < 31; i++) {
			byte[] stats = carStats[i];
			if (MissionState.getMissionByte(i, 1) == selectedEntry) {
				if (stats[0] == 0) {
					items[row] = new int[] { 35, -1 };
				} else {
					items[row] = menuItems[i];
					int points = computeScore(stats[0], stats[2] & 0xff)
							+ (stats[1] & 0xff);
					// Negative values are shown as numbers by getText
					items[row][1] = ~(points * 10);
				}
				row++;
			}
		}
		setMenu(items);
	}

	/**
	 * Resets the letterbox and loads missions from records, or fresh ones when records is null, in
	 * which case the first mission opens. Nitro starts on only when mission 9's record byte 0 is
	 * 6.
	 */
	private static void startLevel(byte[][] records) {
		targetScale = 0;
		currentScale = 0;
		MissionState.loadMissionSet(records);
		MissionState.resetUnlocks();
		hasNitro = false;
		if (MissionState.missionData[9 * MissionState.recordSize + 0] == 6) {
			hasNitro = true;
		}
		mapIndex = 0;
		prevMapId = 0;
		initLevel();
		if (records == null) {
			MissionState.openMission(-1, 0);
		}
	}

	private static void startGame() {
		if (isDemo) {
			demoQuit = false;
		}
		playerScore = 0;
		payoutShown = 0;
		unlockLevel = 1;
		startLevel(null);
	}

	/**
	 * Rebuilds the score from the signed high byte and unsigned low byte: 0x01, 0x2C gives 300, so
	 * 3000 points.
	 */
	public static final boolean restoreProgress() {
		playerScore = (saveData[0] << 8 | saveData[1] & 0xff) * 10;
		unlockLevel = saveData[2];
		savedScore = playerScore;
		payoutShown = 0;
		startLevel(readRecords(4));
		return true;
	}

	public static final void clearSlots() {
		writeRecords(emptyRecords, 4);
		writeRecords(emptyRecords, 2);
	}

	/**
	 * Stores score / 10 in two bytes, so 3000 points becomes 0x01, 0x2C, then saves the mission
	 * set as record 4.
	 */
	public static final void saveProgress() {
		payoutShown = 0;
		int points = playerScore / 10;
		saveData = new byte[] { (byte) (points >> 8), (byte) (points & 0xff),
				(byte) unlockLevel };
		writeRecords(new byte[][] { saveData }, 2);
		writeRecords(MissionState.saveMissionSet(), 4);
	}

	public static final boolean isInsideSpan(int angle, int x, int y) {
		if (projectOnAngle(angle, x, y) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Dot product of (x, y) with (cos, -sin); y is negated because screen y grows downward.
	 */
	public static final int projectOnAngle(int angle, int x, int y) {
		return mulFixed(cosOf(angle), x) + mulFixed(-sinOf(angle), y);
	}

	public static final int absSum(int a, int b) {
		return (a > 0 ? a : -a) + (b > 0 ? b : -b);
	}

	/**
	 * Multiplies with a 15-bit fraction through a long: mulFixed(16384, 100) is 50.
	 */
	public static final int mulFixed(int a, int b) {
		return (int) ((long) a * b >> 15);
	}

	/**
	 * Divides with a 15-bit fraction result; b of 0 throws ArithmeticException.
	 */
	public static final int distanceScale(int a, int b) {
		return (int) (((long) a << 15) / b);
	}

	/**
	 * Moves the value into [4.0, 16.0) by factors of 4, halving the shift for the root, then
	 * interpolates between table entries. For 4.0 (131072): index 4, fraction 0, result
	 * sqrtTable[0] * 1.0 = 65536, which is 2.0.
	 */
	public static final int sqrtFixed(int value) {
		if (value == 0) {
			return 0;
		}
		if (value < 0) {
			throw new ArithmeticException();
		}
		int exp = 0;
		int scaled = value;
		while (scaled < 131072) {
			scaled <<= 2;
			exp--;
		}
		while (scaled >= 524288) {
			scaled >>= 2;
			exp++;
		}
		int index = scaled >> 15;
		int frac = scaled & 0x7fff;
		int low = sqrtTable[index - 4];
		int high = sqrtTable[index - 3];
		int result = mulFixed(low, 32768 - frac) + mulFixed(high, frac);
		if (exp < 0) {
			return result >> -exp;
		}
		return result << exp;
	}

	public static final int hypotFixed(int a, int b) {
		return sqrtFixed(mulFixed(a, a) + mulFixed(b, b));
	}

	/**
	 * Signed shortest turn in (-24, 24]: from 46 to 2 gives wrapValue(0, 48, -44) = 4.
	 */
	public static final int angleDelta(int from, int to) {
		int delta;
		if ((delta = wrapValue(0, fullCircle, to - from)) > half) {
			delta -= fullCircle;
		}
		return delta;
	}

	/**
	 * The table covers one quarter; other quarters mirror it with sign changes, so angle 30 falls
	 * in quarter 2 and gives -sinTable[6].
	 */
	public static final short sinOf(int angle) {
		int pos;
		switch ((pos = wrapValue(0, fullCircle, angle)) / quarter) {
		case 0 :
			return sinTable[pos];
		case 1 :
			return sinTable[half - pos];
		case 2 :
			return (short) -sinTable[pos - half];
		default :
			return (short) -sinTable[fullCircle - pos];
		}
	}

	public static final short cosOf(int angle) {
		int pos;
		switch ((pos = wrapValue(0, fullCircle, angle)) / quarter) {
		case 0 :
			return cosTable[pos];
		case 1 :
			return (short) -cosTable[half - pos];
		case 2 :
			return (short) -cosTable[pos - half];
		default :
			return cosTable[fullCircle - pos];
		}
	}

	/**
	 * Returns value shifted by a multiple of range into [min, min + range): wrapValue(0, 48, -50)
	 * gives -2 + 48 = 46. With a camera cell as min it picks the map cell a ring-buffer slot
	 * holds.
	 */
	public static final int wrapValue(int min, int range, int value) {
		int diff;
		if ((diff = value - min) > 0) {
			return diff % range + min;
		}
		if (diff % range == 0) {
			return min;
		}
		return diff % range + min + range;
	}

	/**
	 * Mission data is loaded before the maps.
	 */
	public static final void loadMaps() {
		MissionState.loadMissionSet(null);
		for (int i = 0; i < 5; i++) {
			maps[i] = GameMap.load(i);
		}
	}

	/**
	 * One 62 ms step of play: AI, map update, then mode 3 while something is in reach and mode 0
	 * when it leaves. Standing on a tile of 512 or more moves to map tile & ~0x200, so tile 514
	 * leads to map 2, and reaching map 3 opens mission 31.
	 */
	public static final void tick(int step) {
		AiController.processAction();
		getMapView().update(step);
		giverInReach = getMapView().hitTest(491520, mapView.getAnchorX(), mapView.getAnchorY());
		if (giverInReach == -1) {
			if (mapView.state.mode == 3) {
				mapView.state.mode = 0;
			}
		} else if (mapView.state.mode == 0 && screenState == 'p') {
			mapView.state.mode = 3;
		}
		int tile;
		if ((tile = tileIndex(mapView.getAnchorX(), mapView.getAnchorY())) >= 512) {
			int target;
			changeMap(target = tile & ~0x200);
			if (target == 3) {
				MissionState.openMission(-1, 31);
			}
		}
		MissionState.onFrame(getMapView());
	}

	private static void startTimer(int seconds) {
		timerEnd = System.currentTimeMillis() + seconds * 1000;
		timerActive = true;
	}

	private static boolean timerExpired() {
		if (timerActive && System.currentTimeMillis() >= timerEnd) {
			timerActive = false;
			return true;
		}
		return false;
	}

	/**
	 * Silences the music and shows the intro screen for 3 seconds; run then calls initLevel.
	 */
	private static void enterLevel(int index) {
		playTrack(-1);
		screenState = 'l';
		startTimer(3);
		mapView.resetState();
		flashIndex = -1;
	}

	/**
	 * Prepares the current map: places and idles the car, picks track 2 for mission 0 and track 1
	 * otherwise, notifies missions, snaps the camera and redraws the whole buffer.
	 */
	private static void initLevel() {
		getMapView().init((byte) (0xffffffdc | prevMapId));
		mapView.state.idle();
		playTrack(MissionState.missionId == 0 ? 2 : 1);
		MissionState.onPlayerReached(mapIndex);
		MissionState.stepScript();
		resetCamera();
		rebuildMap();
	}

	/**
	 * Buffer cell i gets the map cell congruent to i within the camera window, matching what
	 * scrollMap keeps up to date.
	 */
	public static final void rebuildMap() {
		for (int i = 0; i < mapCols; i++) {
			for (int j = 0; j < mapRows; j++) {
				drawTile(i, j, wrapValue(camCellX, mapCols, i),
						wrapValue(camCellY, mapRows, j));
			}
		}
	}

	/**
	 * One cell (32768) spans 20 pixels: x - camX of 49152 gives 30 pixels.
	 */
	public static final int toScreenX(int x) {
		return mulFixed(20, x - camX);
	}

	public static final int toScreenY(int y) {
		return mulFixed(14, y - camY);
	}

	/**
	 * The low two bits pick the target bar height; bit 4 jumps there at once. When no movement is
	 * needed the script steps here, otherwise drawScene steps it on arrival.
	 */
	public static final void setLetterbox(int level) {
		targetScale = scaleLevels[level & 3];
		if ((level & 4) != 0) {
			currentScale = targetScale;
		}
		if (currentScale == targetScale) {
			MissionState.stepScript();
		}
	}

	public static final void showSplash(int id, int time) {
		savedScreen = screenState;
		screenState = 's';
		splashId = id;
		selectedTextId = -1;
		startTimer(time);
	}

	/**
	 * y is a percentage of the free height: on a 320-pixel screen maxH is 292 and y = 50 puts the
	 * box at 50 * 288 / 100 + 4 = 148. The box is as wide as the screen less 6, leaving maxW at 2,
	 * so x shifts it by at most a pixel or two.
	 */
	public static final void showDialog(int x, int y, int textId, int time) {
		savedScreen = screenState;
		screenState = 's';
		selectedTextId = textId;
		String text = getText('D', textId);
		iconBox[2] = GameScreen.screenWidth - 6;
		breakLines(text, tempBounds, iconBox[2] - 8, 0);
		int maxW = GameScreen.screenWidth - 4 - iconBox[2];
		iconBox[0] = x * (maxW - 4) / 2 + 4;
		iconBox[3] = 24;
		int maxH = GameScreen.screenHeight - 4 - iconBox[3];
		iconBox[1] = y * (maxH - 4) / 100 + 4;
		startTimer(time);
	}

	/**
	 * Scrolls the map during play, then draws the ring-buffer image four times with the wrap
	 * offset so the seam is covered, the map sprites, then either the HUD or the letterbox bars.
	 * The bars move by 4096 fixed units per millisecond, about 7.75 pixels for a 62 ms frame.
	 */
	private static void drawScene(Graphics graphics) {
		if (menuState == ' ' && screenState == 'p') {
			scrollMap();
		}
		int offsetX = -wrapValue(0, mapImageW, -toScreenX(0));
		int offsetY = -wrapValue(0, mapImageH, -toScreenY(0));
		graphics.drawImage(mapImage, offsetX, offsetY, 20);
		graphics.drawImage(mapImage, mapImageW + offsetX, offsetY, 20);
		graphics.drawImage(mapImage, offsetX, mapImageH + offsetY, 20);
		graphics.drawImage(mapImage, mapImageW + offsetX, mapImageH + offsetY, 20);
		getMapView().draw(graphics);
		if (currentScale == 0) {
			drawPlayerHud(graphics);
			if (MissionState.activeMission != null) {
				MissionState.activeMission.drawMission(graphics);
			}
			drawScoreHud(graphics);
		} else {
			graphics.setColor(0);
			int bar = currentScale >> 15;
			graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			graphics.fillRect(0, 0, GameScreen.screenWidth, bar);
			graphics.fillRect(0, GameScreen.screenHeight - bar,
					GameScreen.screenWidth, bar);
		}
		int change = 4096 * frameDelta;
		if (currentScale < targetScale) {
			currentScale += change;
			if (currentScale >= targetScale) {
				currentScale = targetScale;
				MissionState.stepScript();
				return;
			}
		} else if (currentScale > targetScale) {
			currentScale -= change;
			if (currentScale <= targetScale) {
				currentScale = targetScale;
				MissionState.stepScript();
			}
		}
	}

	/**
	 * The radar moves the map frame against the scaled car position so the car stays at the
	 * center; the heading frame is one of 8 from heading * 8 / 48. Gear bits 0 to 5 light frames
	 * 95 to 100, and a full nitro gauge blinks, hidden 4 ticks out of 16.
	 */
	private static void drawPlayerHud(Graphics graphics) {
		int px = scaleCoord(mapView.getAnchorX(), true) >> 15;
		int py = scaleCoord(mapView.getAnchorY(), false) >> 15;
		graphics.setColor(7931912);
		graphics.setClip(2, GameScreen.screenHeight - 31, 28, 28);
		graphics.fillRect(2, GameScreen.screenHeight - 31, 28, 28);
		Sprite.drawFrame(graphics, 264 + mapIndex, dirXs[2] - px, dirYs[0] - py, 2);
		Sprite.drawFrame(graphics, 158 + mapView.getAnchorHeading() * 8 / fullCircle,
				dirXs[2], dirYs[0], 0);
		Sprite.drawFrame(graphics, 87, 0, GameScreen.screenHeight, 0);
		spinTick += spinDir;
		if (spinTick == 5 || spinTick == 0) {
			spinDir = -spinDir;
		}
		MissionState.drawHud(graphics, mapIndex);
		int flags = mapView.getGearMask();
		for (int i = 0; i < 6; i++) {
			if ((flags & 1 << i) != 0) {
				Sprite.drawFrame(graphics, 95 + i, 0, GameScreen.screenHeight, 0);
			}
		}
		if (hasNitro) {
			Sprite.drawFrame(graphics, 100, 0, GameScreen.screenHeight, 0);
			if (nitroCharge != 16 || tickCount % 16 < 12) {
				graphics.setClip(0, GameScreen.screenHeight - 16 + 14 - nitroCharge,
						GameScreen.screenWidth, nitroCharge);
				Sprite.drawFrame(graphics, 77, 0, GameScreen.screenHeight, 2);
				graphics.setClip(0, 0, GameScreen.screenWidth,
						GameScreen.screenHeight);
			}
		}
		if (!MissionState.isScriptRunning() && screenState == 'p') {
			Sprite.drawFrame(graphics, 174, GameScreen.screenWidth,
					GameScreen.screenHeight, 0);
		}
	}

	/**
	 * Scales a world offset by the map's radar factor relative to the map's width or height.
	 */
	private static int scaleCoord(int value, boolean horizontal) {
		int scale = horizontal ? radarScaleX[mapIndex] : radarScaleY[mapIndex];
		GameMap map = getMapView();
		return value * scale * 2 / (horizontal ? map.width : map.height);
	}

	/**
	 * Negative coordinates mean no marker. The radar pip sits at the radar center plus the scaled
	 * offset and is pinned to the ring point of its sector from 14 pixels (458752) out. An edge
	 * arrow blinks for off-screen markers unless the mission type or map hides them; in mission 9
	 * only the current step's marker type shows.
	 */
	public static final void drawMarker(Graphics graphics, int x, int y,
			int markerType) {
		if (x >= 0 && y >= 0) {
			int baseFrame = 143;
			int dx = scaleCoord(x - mapView.getAnchorX(), true);
			int dy = scaleCoord(y - mapView.getAnchorY(), false);
			if (markerType > 0) {
				baseFrame = 143 + (markerType - 1) * 3;
			}
			int frame = spinTick / 2 + baseFrame;
			int px = (dx >> 15) + anchorX;
			int py = (dy >> 15) + anchorY;
			int sector = sectorOf(dx, dy);
			if (hypotFixed(dx, dy) >= 458752) {
				px = dirXs[sector];
				py = dirYs[sector];
			}
			Sprite.drawFrame(graphics, frame, px, py, 0);
			int screenX = toScreenX(x);
			int screenY = toScreenY(y);
			int visible = 1;
			if (MissionState.activeMission == null
					|| MissionState.activeMission != null
							&& MissionState.activeMission.type != 3
							&& MissionState.activeMission.type != 5
							&& (MissionState.activeMission.type != 0
									|| MissionState.missionId == 9)
							&& mapIndex != 3) {
				if (MissionState.activeMission != null
						&& MissionState.missionId == 9
						&& MissionState.activeMission.stepIndex < MissionState.activeMission.stepCount
						&& markerType != MissionState.activeMission.stepTable[MissionState.activeMission.stepIndex]) {
					visible = 0;
				}
				// Off-screen markers get a blinking arrow at the screen edge
				if (visible != 0 && (screenX < 0 || screenX >= GameScreen.screenWidth
						|| screenY < 0 || screenY >= GameScreen.screenHeight)
						&& tickCount / 8 % 4 != 0) {
					Sprite.drawFrame(graphics, 166 + sector, markerX[sector],
							markerY[sector], 0);
				}
			}
			return;
		}
	}

	/**
	 * Returns one of 8 sectors in markerX order: the quadrant comes from the signs, then the ratio
	 * chooses axis or diagonal, the axis when one side exceeds the other by more than 79108/32768
	 * (about 2.41).
	 */
	public static final int sectorOf(int dx, int dy) {
		int sector = 2;
		if (dx < 0) {
			dx = -dx;
			sector = 3;
		}
		if (dy < 0) {
			dy = -dy;
			sector ^= 2;
		}
		int mid = 1;
		if (dx > mulFixed(dy, 79108)) {
			mid = 0;
		}
		if (dy > mulFixed(dx, 79108)) {
			mid = 2;
		}
		switch (sector) {
		case 0 :
			return mid;
		case 1 :
			return 4 - mid;
		case 3 :
			return 4 + mid;
		default :
			return (8 - mid) % 8;
		}
	}

	/**
	 * Steps the camera, then for each buffer cell compares the map cell it held before and after;
	 * only changed cells are redrawn. With 13 columns and the camera moving from cell 5 to 6, only
	 * buffer column 5 changes, from map column 5 to 18.
	 */
	public static final void scrollMap() {
		int oldCellX = camCellX;
		int oldCellY = camCellY;
		stepCamera();
		int startX1 = wrapValue(oldCellX, mapCols, 0);
		int startX2 = wrapValue(camCellX, mapCols, 0);
		int startY1 = wrapValue(oldCellY, mapRows, 0);
		int startY2 = wrapValue(camCellY, mapRows, 0);
		int endX1 = oldCellX + mapCols;
		int endY1 = oldCellY + mapRows;
		int endX2 = camCellX + mapCols;
		int endY2 = camCellY + mapRows;
		// Redraw only the cells whose map position changed
		for (int i = 0; i < mapCols; i++) {
			int x1;
			if ((x1 = startX1 + i) >= endX1) {
				x1 -= mapCols;
			}
			int x2;
			if ((x2 = startX2 + i) >= endX2) {
				x2 -= mapCols;
			}
			for (int j = 0; j < mapRows; j++) {
				int y1;
				if ((y1 = startY1 + j) >= endY1) {
					y1 -= mapRows;
				}
				int y2;
				if ((y2 = startY2 + j) >= endY2) {
					y2 -= mapRows;
				}
				if (x2 != x1 || y2 != y1) {
					drawTile(i, j, x2, y2);
				}
			}
		}
	}

	/**
	 * Each 20 by 14 cell is four 10 by 7 tiles.
	 */
	private static void drawTile(int i, int j, int mapX, int mapY) {
		for (int di = 0; di < 2; di++) {
			for (int dj = 0; dj < 2; dj++) {
				drawMapCell(i * 2 + di, j * 2 + dj,
						getMapView().getTile(mapX * 2 + di, mapY * 2 + dj));
			}
		}
	}

	/**
	 * The tile sheet has 16 tiles per row; clipping to the cell and offsetting the sheet shows one
	 * tile, so tile 35 comes from column 3, row 2.
	 */
	private static void drawMapCell(int x, int y, int tile) {
		mapGraphics.setClip(x * 10, y * 7, 10, 7);
		mapGraphics.drawImage(Sprite.getImage(9), (x - tile % 16) * 10,
				(y - tile / 16) * 7, 20);
	}

	public static final boolean isOpenAt(int x, int y) {
		return isOpenTile(getMapView().getTile(x, y));
	}

	/**
	 * Tile 511 is closed, portals of 512 and above are open, and others are open when their layer
	 * 1 bit is clear.
	 */
	private static boolean isOpenTile(int tile) {
		if (tile == 511) {
			return false;
		}
		if (tile >= 512) {
			return true;
		}
		if ((collisionData[1][tile / 8] & 1 << tile % 8) == 0) {
			return true;
		}
		return false;
	}

	public static final boolean isRoadAt(int x, int y) {
		return isInLayer(0, x, y);
	}

	public static final boolean isRoughAt(int x, int y) {
		return isInLayer(2, x, y);
	}

	/**
	 * Tiles of 511 and above are in no layer.
	 */
	private static boolean isInLayer(int layer, int x, int y) {
		int index;
		if ((index = tileIndex(x, y)) >= 511) {
			return false;
		}
		if ((collisionData[layer][index / 8] & 1 << index % 8) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * World units to tile indexes: one tile is 1 << 14.
	 */
	private static int tileIndex(int x, int y) {
		return getMapView().getTile(x >> 14, y >> 14);
	}

	/**
	 * The previous focus stays as the blend source while blendWeight climbs back to 1000.
	 */
	public static final void setFocus(Car newA, Car newB) {
		prevCamA = camA;
		prevCamB = camB;
		camA = newA;
		camB = newB;
		blendWeight = 0;
	}

	/**
	 * Mixes new and old focus in thousandths; each term is divided by 1000 before multiplying,
	 * which keeps the products within int range and truncates to multiples of 1000 units.
	 */
	private static int blendX() {
		int x1 = camA.getCameraX();
		if (camB != null) {
			x1 = (x1 + camB.getCameraX()) / 2;
		}
		if (blendWeight == 1000) {
			return x1;
		}
		int x2 = prevCamA.getCameraX();
		if (prevCamB != null) {
			x2 = (x2 + prevCamB.getCameraX()) / 2;
		}
		return x1 / 1000 * blendWeight + x2 / 1000 * (1000 - blendWeight);
	}

	private static int blendY() {
		int y1 = camA.getCameraY();
		if (camB != null) {
			y1 = (y1 + camB.getCameraY()) / 2;
		}
		if (blendWeight == 1000) {
			return y1;
		}
		int y2 = prevCamA.getCameraY();
		if (prevCamB != null) {
			y2 = (y2 + prevCamB.getCameraY()) / 2;
		}
		return y1 / 1000 * blendWeight + y2 / 1000 * (1000 - blendWeight);
	}

	/**
	 * Clamps the gap to 12288, three eighths of a cell, before scaling, so each frame moves at
	 * most that far.
	 */
	private static int scaleClamped(int value, int scale) {
		if (value > 12288) {
			value = 12288;
		} else if (value < -12288) {
			value = -12288;
		}
		return mulFixed(value, scale);
	}

	/**
	 * Snaps focus, offset and target to the followed car with no easing.
	 */
	public static final void resetCamera() {
		setFocus(mapView, null);
		blendWeight = 1000;
		setCameraOffset(0, 0);
		camTargetX = camOffsetX;
		camTargetY = camOffsetY;
		clampCamera();
	}

	/**
	 * Keeps the view inside the map: x from 0, y from 1, and the far edges at the map size less
	 * one screen; the cell fields feed scrollMap and rebuildMap.
	 */
	private static void clampCamera() {
		camX = blendX() + camTargetX;
		camY = blendY() + camTargetY;
		if (camX < 0) {
			camX = 0;
		}
		if (camY <= 0) {
			camY = 1;
		}
		int maxX = (getMapView().width << 14) - 2 * mapOffsetX - 1;
		if (camX > maxX) {
			camX = maxX;
		}
		int maxY = (getMapView().height << 14)
				- (GameScreen.screenHeight << 15) / 14 - 1;
		if (camY > maxY) {
			camY = maxY;
		}
		camCellX = camX >> 15;
		camCellY = camY >> 15;
	}

	/**
	 * Centers the car and adds a lead of dx or dy along the axis chosen by Car.direction; any
	 * change of direction restarts camTimer.
	 */
	public static final void setCameraOffset(int dx, int dy) {
		int mode;
		switch (mode = Car.direction) {
		case 0 :
		case 7 :
			camOffsetX = -mapOffsetX + dx;
			camOffsetY = -mapOffsetY;
			break;
		case 1 :
		case 2 :
			camOffsetX = -mapOffsetX;
			camOffsetY = -mapOffsetY - dy;
			break;
		case 3 :
		case 4 :
			camOffsetX = -mapOffsetX - dx;
			camOffsetY = -mapOffsetY;
			break;
		default :
			camOffsetX = -mapOffsetX;
			camOffsetY = -mapOffsetY + dy;
			break;
		}
		if (mode != lastMode) {
			camTimer = 0;
			lastMode = mode;
		}
	}

	/**
	 * The lead grows with the car's slide, up to a quarter screen. The easing fraction is
	 * frameDelta * camTimer / 3, capped at 1.0, so a 62 ms frame after 300 ms on one heading moves
	 * about 0.19 of the gap; snapCamera jumps once and is then cleared.
	 */
	private static void stepCamera() {
		camTimer += frameDelta;
		blendWeight += frameDelta;
		if (blendWeight > 1000) {
			blendWeight = 1000;
		}
		if (mapView.state.mode != 7 && !snapCamera) {
			int slide;
			if ((slide = mapView.slide) > tiltLimit) {
				slide = tiltLimit;
			}
			if (slide < -tiltLimit) {
				slide = -tiltLimit;
			}
			if (slide < 0) {
				slide = -slide;
			}
			int dy = GameScreen.screenHeight * slide / tiltScaleY;
			setCameraOffset(GameScreen.screenWidth * slide / tiltScaleX, dy);
		} else {
			setCameraOffset(0, 0);
		}
		int step;
		if ((step = frameDelta * camTimer / 3) > 32768) {
			step = 32768;
		}
		if (snapCamera) {
			camTargetX = camOffsetX;
			camTargetY = camOffsetY;
		} else {
			camTargetX += scaleClamped(camOffsetX - camTargetX, step);
			camTargetY += scaleClamped(camOffsetY - camTargetY, step);
		}
		clampCamera();
		snapCamera = false;
	}

	public static final GameMap getMapView() {
		return maps[mapIndex];
	}

	public static final void changeMap(int index) {
		prevMapId = mapIndex;
		mapIndex = index;
		enterLevel(mapIndex);
	}

	public static final int pointDeltaX(byte point, int from) {
		return toFixed(getMapView().getSpawnX(point)) - from;
	}

	public static final int pointDeltaY(byte point, int from) {
		return toFixed(getMapView().getSpawnY(point)) - from;
	}

	/**
	 * Converts a tile index to the world position of its center: tile 3 gives 49152 + 8192 =
	 * 57344.
	 */
	public static final int toFixed(int value) {
		return (value << 15) + 16384 >> 1;
	}

	private static void setSoundEnabled(boolean enabled) {
		soundOn = enabled;
		if (soundOn) {
			updateSound();
			return;
		}
		stopSound();
	}

	/**
	 * Stores 0 when sound is on and 1 when off, matching the option order in adjustSubmenu.
	 */
	private static void setSoundFlag(int[] flags, int index) {
		if (soundOn) {
			flags[index] = 0;
			return;
		}
		flags[index] = 1;
	}

	public static final void stopSoundPlayer() {
		soundPlayer.closePlayer();
	}

	/**
	 * Only a different track restarts the player; -1 is silence, tracks 4 and 5 play once and
	 * others loop.
	 */
	public static final void playTrack(int track) {
		if (track != musicTrack) {
			stopSound();
			musicTrack = track;
			updateSound();
		}
	}

	private static void updateSound() {
		if (soundOn && musicTrack != -1) {
			if (musicTrack != 4 && musicTrack != 5) {
				soundPlayer.playLoop(musicTrack);
				return;
			}
			soundPlayer.playOnce(musicTrack);
			return;
		}
	}

	private static void stopSound() {
		soundPlayer.closePlayer();
	}

	/**
	 * True on a first run, when the store is empty or record 1 cannot be read; run then offers the
	 * language menu.
	 */
	public static final boolean checkRecords() {
		try {
			recordStore = RecordStore.openRecordStore("carsdemo", true);
			if (recordStore == null || recordStore.getNumRecords() == 0) {
				closeRecordStore();
				return true;
			}
			recordStore.getRecord(1);
		} catch (Exception ex) {
			closeRecordStore();
			return true;
		}
		closeRecordStore();
		return false;
	}

	public static final void closeRecordStore() {
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		recordStore = null;
	}

	/**
	 * Returns null for an empty store or any failure, emptyRecords for a stored empty list,
	 * otherwise the decoded records.
	 */
	public static final byte[][] readRecords(int id) {
		try {
			recordStore = RecordStore.openRecordStore("carsdemo", true);
			if (recordStore.getNumRecords() != 0) {
				byte[] record = recordStore.getRecord(id);
				closeRecordStore();
				return parseArchive(new ByteArrayInputStream(record));
			}
		} catch (Exception ex) {
		}
		closeRecordStore();
		return null;
	}

	/**
	 * Falls back to a single zero byte, so language index 0.
	 */
	public static final byte[] readRecord(int id) {
		try {
			recordStore = RecordStore.openRecordStore("carsdemo", true);
			if (recordStore.getNumRecords() != 0) {
				byte[] record = recordStore.getRecord(id);
				closeRecordStore();
				return record;
			}
		} catch (Exception ex) {
		}
		closeRecordStore();
		return new byte[1];
	}

	/**
	 * Record ids start at 1 and setRecord needs an existing id, so empty records are added until
	 * id exists.
	 */
	public static final void writeRecords(byte[][] records, int id) {
		try {
			byte[] encoded = encodeRecords(records);
			recordStore = RecordStore.openRecordStore("carsdemo", true);
			while (recordStore.getNumRecords() < id) {
				recordStore.addRecord(emptyBytes, 0, 0);
			}
			recordStore.setRecord(id, encoded, 0, encoded.length);
		} catch (Exception ex) {
		}
		closeRecordStore();
	}

	public static final void writeRecord(byte[] bytes, int id) {
		try {
			recordStore = RecordStore.openRecordStore("carsdemo", true);
			while (recordStore.getNumRecords() < id) {
				recordStore.addRecord(emptyBytes, 0, 0);
			}
			recordStore.setRecord(id, bytes, 0, bytes.length);
		} catch (Exception ex) {
		}
		closeRecordStore();
	}

	/**
	 * Writes the count, then each record's length and bytes; a null list becomes the single byte
	 * 0, and null entries are replaced with emptyBytes in the caller's array.
	 */
	public static final byte[] encodeRecords(byte[][] records) {
		if (records == null) {
			return new byte[] { 0 };
		}
		try {
			ByteArrayOutputStream stream;
			writeLength(stream = new ByteArrayOutputStream(), records.length);
			for (int i = 0; i < records.length; i++) {
				if (records[i] == null) {
					records[i] = emptyBytes;
				}
				writeLength(stream, records[i].length);
				for (int j = 0; j < records[i].length; j++) {
					stream.write(records[i][j]);
				}
			}
			byte[] result = stream.toByteArray();
			stream.close();
			return result;
		} catch (IOException ex) {
			return null;
		}
	}

	/**
	 * A zero count returns the emptyRecords sentinel; an IOException returns null.
	 */
	public static final byte[][] parseArchive(InputStream stream) {
		try {
			int count;
			if ((count = readLength(stream)) == 0) {
				return emptyRecords;
			}
			byte[][] records = new byte[count][];
			for (int i = 0; i < count; i++) {
				records[i] = decodeRecord(stream);
			}
			stream.close();
			return records;
		} catch (IOException ex) {
			return null;
		}
	}

	private static byte[] decodeRecord(InputStream stream) throws IOException {
		int length;
		if ((length = readLength(stream)) == 0) {
			return emptyBytes;
		}
		byte[] bytes = new byte[length];
		// read may return fewer bytes than asked, so it repeats until the array is full.
		for (int i = 0; i < length; i += stream.read(bytes, i, length - i)) {
		}
		return bytes;
	}

	// Variable-length integer, 7 bits per byte, high bit marks continuation
	private static int readLength(InputStream stream) throws IOException {
		// Bytes 0x81, 0x00 give 1, then 1 << 7 | 0 = 128.
		int value = 0;
		int next = 128;
		while (next > 127) {
			next = stream.read();
			value = value << 7 | next & 0x7f;
		}
		return value;
	}

	private static void writeLength(OutputStream stream, int value)
			throws IOException {
		writeLengthBits(stream, value, 0);
	}

	/**
	 * Writes the high 7-bit groups first with bit 7 set and the last group without it: 300 becomes
	 * 0x82, 0x2C.
	 */
	private static void writeLengthBits(OutputStream stream, int value,
			int flag) throws IOException {
		if (value > 127) {
			writeLengthBits(stream, value >> 7, 128);
		}
		stream.write(value & 0x7f | flag);
	}

	public static final InputStream openResource(String name) {
		return engineInstance.getClass().getResourceAsStream(name);
	}

	/**
	 * Compares the sprite's side with the current unlock level; advanceLevel raises that level by
	 * one.
	 */
	public static final boolean isUnlocked(Sprite sprite) {
		if (sprite.getSide() <= unlockLevel) {
			return true;
		}
		return false;
	}

	public static final boolean isNextLevel(Sprite sprite) {
		if (sprite.getSide() == unlockLevel + 1) {
			return true;
		}
		return false;
	}

	public static final void advanceLevel() {
		unlockLevel++;
	}

	/**
	 * On a key's first frame, action 0 opens menu 'H', actions 4 and 6 cycle the group through 0
	 * to 5, and confirm returns to the main menu.
	 */
	private static void handleStatsKey() {
		if (GameScreen.keyCounter != 1) {
			return;
		}
		switch (GameScreen.keyAction) {
		case 0 :
			selectMenuState('H');
			break;
		case 4 :
			if (--selectedEntry == -1) {
				selectedEntry += 6;
				return;
			}
			break;
		case 5 :
		case 10 :
			selectMenuState('M');
			return;
		case 6 :
			if (++selectedEntry == 6) {
				selectedEntry -= 6;
				return;
			}
			break;
		default :
			break;
		}
	}

	/**
	 * Lists the selected group's missions with (rank score + hits) * 10 each, then the group total
	 * and the total over missions 1 to 30, at fixed y positions.
	 */
	private static void drawStats(Graphics graphics) {
		clearScreen(graphics);
		int y = 13;
		graphics.setColor(16777215);
		drawText(graphics, getText('S', 14), GameScreen.centerX, 13, 17, 2);
		y += 13;
		drawText(graphics, getText('S', selectedEntry), GameScreen.centerX, 26,
				17, 2);
		y += 26;
		int groupTotal = 0;
		int overall = 0;
		for (int i = 1; i < 31; i++) {
			byte[] bs = carStats[i];
			int points = (computeScore(bs[0], bs[2])
					+ bs[1]) * 10;
			overall += points;
			if (MissionState.getMissionByte(i, 1) == selectedEntry) {
				groupTotal += points;
				drawText(graphics, getText('M', 47 + i), 13, y, 20, 2);
				drawText(graphics,
						new StringBuffer().append("").append(points).toString(),
						GameScreen.screenWidth - 13, y, 24, 2);
				y += 13;
			}
		}
		drawText(graphics, getText('S', selectedEntry + 15), 13, 156, 20, 2);
		drawText(graphics,
				new StringBuffer().append("").append(groupTotal).toString(),
				GameScreen.screenWidth - 13, 156, 24, 2);
		drawText(graphics, getText('S', 21), 13, 169, 20, 2);
		drawText(graphics,
				new StringBuffer().append("").append(overall).toString(),
				GameScreen.screenWidth - 13, 169, 24, 2);
		drawSoftKeys(graphics, false);
		drawText(graphics, getText('S', 22), GameScreen.centerX, 208, 17, 2);
		Sprite.drawFrame(graphics, 203, 0, GameScreen.centerY, 0);
		Sprite.drawFrame(graphics, 204, GameScreen.screenWidth, GameScreen.centerY,
				0);
	}

	/**
	 * Loads each font on its own, so a failure in one does not stop the other.
	 */
	public static final void loadFonts() {
		try {
			font1 = new BitmapFont(fontPalette1);
			font1.load("/font1.png", "/font1.txt");
			font1.spacing = 0;
			font1.lineGap = 1;
		} catch (Exception ex) {
		}
		try {
			font2 = new BitmapFont(fontPalette2);
			font2.load("/font2.png", "/font2.txt");
			font2.spacing = 1;
			font2.lineGap = 1;
			return;
		} catch (Exception ex) {
			return;
		}
	}
}
