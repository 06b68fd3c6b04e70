import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Draws into a fixed 176 by 208 area, and the full clip is restored after every clipped draw.
 */
public final class GameCanvas extends Canvas
{
	// バックバッファサイズ
	private static final int BACK_BUFFER_WIDTH			= 192;
	private static final int BACK_BUFFER_HEIGHT			= 228;

	// 描画領域
	private static final int GAME_RENDER_WIDTH		= 176;
	private static final int GAME_RENDER_HEIGHT	= 208;

	// 効果音の数（プレイヤ配列の最後はBGM用）
	private static final int NUM_SOUND_FX		= 18;
	private static final int MUSIC_PLAYER		= 18;

	// レコード
	private static final int ID_RECORD_SIZE			= 40;
	private static final byte ID_RECORD_VERSION		= 3;
	private static final int ID_RECORD_INDEX_FLAGS	= 1;
	private static final int ID_RECORD_INDEX_SCORE	= 4;
	private static final int FLAGS_OFFSET_SOUND		= 3;
	private static final int FLAGS_OFFSET_SE		= 4;

	// ゲーム状態
	private static boolean hiddenWhileLoading = false;

	// フレーム時間（ミリ秒）
	private static long lastMusicCheckMs	= 0;

	private static boolean hiddenSinceMusicCheck = false;

	private static int[] stageFileSizes = {	43138, 68618, 32076, 31370, 31002, 9089, 22418, 49048, 50492, 9487, 71842,
			39728, 45965, 9510, 57801, 66980, 50735, 31746 };

	/**
	 * One entry per language index, 0 to 5.
	 */
	private static int[] textFileSizes = {	5953, 6881, 6832, 6857, 6529, 6288 };

	private Sprite	transformSprite = null;

	/**
	 * The buffer is 16 pixels wider and 20 taller than the 176x208 screen, which leaves room for
	 * wrap-around scrolling.
	 */
	private final Image		backBuffer = Image.createImage(BACK_BUFFER_WIDTH, BACK_BUFFER_HEIGHT);
	private final Graphics	backBufferGfx = backBuffer.getGraphics();

	private String	g_szVersion;
	// Tile coordinates of the area already drawn
	// --- Camera ---
	private int		drawnTileCol;
	private int		drawnTileRow;
	// Smoothed look-ahead offset of the view
	private int		lookAheadX;
	private int		lookAheadY;
	// View position in pixels
	private int		cameraX;
	private int		cameraY;
	// Pan of the view when it does not follow the player
	private int		panX;
	private int		panStepX;
	private int		panTargetX;
	private int		panY;
	private int		panStepY;
	private int		panTargetY;

	private boolean introDone;
	private boolean liftView;

	// --- Pending layer change ---
	private int pendingCol;
	private int pendingRow;
	private int pendingHeading;
	// Bounds
	private int boundsMinX;
	private int boundsMaxX;
	private int boundsMinY;
	private int boundsMaxY;
	private int tileTableOffset;
	private int planeStride;
	private int mapHeightPx;
	private int mapRows;
	private int currentLayer;
	private int pendingLayer;
	private boolean rebuildRequested;
	private int layerDataOffset;
	private int attributePlaneOffset;
	private int triggerTableOffset;
	private boolean triggerFired;
	private int pathDataOfs;
	private int pathNodeOffset;
	private int[] layerStarts;
	private int mapWidthPx;
	private int mapCols;
	private int layerCount;
	private int layerEntityCount;
	// --- Map data ---
	private byte[] mapData;
	private int currentStage;
	private int stageToLoad;
	private int gemCount;
	private int waterDropCount;
	private boolean respawnRequested;
	private boolean partialRespawn;
	private boolean goalReached;
	private boolean stageCleared;
	private boolean perfectEnding;
	private int layerExtraByte;
	private int pushForce;
	private int friction;
	private int slopePull;
	private int hopFactor;
	// Step chosen by computeSlideStep
	private int slideX;
	private int slideY;
	private int spawnTableOffset;
	private int[] spriteFrames;
	// Entity records, 33 ints each
	/**
	 * Flat entity records of 33 ints each. An entity's record starts at entity*33, and
	 * activeSprite, playerSprite and the offsets in the loops are those start indices. Slots 3/4
	 * are position, 6/7 the previous position and 8/9 a target point, all in 8.8 fixed point (>>8
	 * gives pixels).
	 */
	/**
	 * 33 ints per entity: +0 type, +1 state, +2 energy, +3/+4/+5 x, y and height, +21 flags, +23
	 * to +29 animation cursor.
	 */
	// --- Entity table (33 ints per entity) ---
	private int[] entityTable;
	private int layerEntityStart;
	private int layerEntityEnd;
	// Current entity
	private int activeSprite;
	// --- Boss behaviour settings ---
	private int bossOffset;
	private int bossMaxEnergy;
	private int bossHitCount;
	private int bossChargeCount;
	private int bossPatternFlags;
	private int bossRestTime;
	private int bossAimDelay;
	private int bossChaseTurnRate;
	private int bossTriggerRange;
	private int bossAttackTurnRate;
	private int bossAttackRange;
	// --- Launcher ---
	private int attachedLauncher;
	private int releasedLauncher;
	private int selectedWaypoint;
	private int trajectoryDotCount;
	private int playerIndex;
	private int playerSprite;
	// --- Player state ---
	private int temperature;
	private boolean canCoolDown;
	private boolean canWarmUp;
	private int temperatureZone;
	private final int[] formAnimationOffsets = new int[3];
	private int maxHearts;
	private int pushCooldown;
	private int attackTimer;
	private int attackLockout;
	private int invulnerabilityTimer;
	private int formChangeFrame;
	private int formChangeX;
	private int formChangeY;
	private boolean inputLocked;
	private boolean hasLockTarget;
	private int lockTargetIndex;
	private int respawnX;
	private int respawnY;
	private int playerTile;
	private int lockBoxX;
	private int lockBoxY;
	private int lockBoxWidth;
	private int lockBoxHeight;
	// First entity
	private int firstEntity;
	/**
	 * Two ints per entity. Slot (i<<1)+1 holds the next entity index, and -1 ends the list that
	 * starts at firstEntity.
	 */
	/**
	 * Two slots per entity: [i * 2] is the previous sprite and [i * 2 + 1] the next one, with -1
	 * for none.
	 */
	private int[] entityLinks;
	private int[] typeAnimationOffsets;
	// --- Animation data ---
	private byte[] animData;
	private byte[][] frameTable;
	private byte[] shadowOffsets;
	private MIDlet g_midLet;
	private Graphics graphics;
	private long lastFrameMs;
	private int animFrame;
	private int currentState;
	private int requestedState;
	private byte[] lifeBarFill;
	private int loadingSlot;
	private int loadingSlotsFilled;
	private int loadingStep;
	private int loadedImages;
	private int decodedTileFrame;
	private int keyHeld;
	private int keysUp;
	private int newlyPressedKeys;
	private int newlyReleasedKeys;
	private long g_lRandSeed = System.currentTimeMillis();

	// sin テーブル（0～64、256 = 1.0）
	private final short[] g_anSinTable = {0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109,
			115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209,
			213, 216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255,
			255, 256, 256, 256};

	private InputStream g_isResource;
	private int readPos;
	private int[] g_aiCrcTable;
	/**
	 * 19 slots; hideNotify also touches index 18.
	 */
	private final Player[] g_aPlayers = new Player[19];
	private boolean soundEffectsOn;
	private boolean musicOn;
	private int g_iMusicNo;
	private boolean playPending;
	private int errorTrack;
	private boolean errorLoop;
	private boolean resumePending;
	private boolean storedSoundFlag;
	private static boolean musicLooped;
	private static int musicId;
	private byte[] chunkData;
	private byte[] paletteData;
	// Images and resources
	private Image titleTextImage;
	private Image titleBackImage;
	private byte[] borderData;
	private Image titleRevealImage;
	private Graphics titleRevealGraphics;
	private int borderTraceX;
	private int borderTraceY;
	private int borderRevealX;
	private int borderRevealY;
	private Image titleRainbowImage;
	private Image lifebarImage;
	private Image waterdropImage;
	private Image waterCounterImage;
	private Image gemCounterImage;
	private Image numbersImage;
	private Image lockImage;
	private Image enemyLifebarImage;
	private Image alterationImage;
	private Image knockoutImage;
	private Image floatImage;
	private Image thunderImage;
	private Image starlightImage;
	private Image getItemImage;
	private Image spittingIndicatorImage;
	private Image thermometerImage;
	private Image stateIconImage;
	private Image starButtonImage;
	private Image hashButtonImage;
	private Image endingImage;
	private byte[] tilePngBuffer;
	// Images
	private Image[] tileImages;
	private Image[] shadowImages;
	private Image[][] spriteFrameImages;
	private Display	g_Display;
	// Fonts
	private final byte[] textData = new byte[7444];
	private Image font0Image;
	private final byte[] font0Data = new byte[665];
	private Image font1Image;
	private final byte[] font1Data = new byte[665];
	private Image activeFont;
	private byte[] activeMetrics;
	private int textLineHeight;
	private int spaceWidth;
	private int textCursorX;
	private int textCursorY;
	private int glyphIndex;
	private boolean pauseMenuOpen;
	private int pausedAnimFrame;
	private boolean signPageFired;
	private int pendingPage;
	private int soundPanelRow;
	private int pageRearmFrame;
	// --- State machine ---
	private int currentPage;
	private Image okImage;
	private Image pauseImage;
	private Image arrowImage;
	private Image cancelImage;
	// Flags
	private Image choiceIconsImage;
	private int currentLanguage;
	private int storedLanguageCode;
	private int menuCursor;
	private int pauseSubMenu;
	private int shutterStep;
	private Image shutter25Image;
	private Image shutter50Image;
	private Image shutter75Image;
	private RecordStore g_rs;
	// Save record
	/**
	 * Slot 2 holds the highest level reached plus one, and slot 3 the full-health bonus bits.
	 * stageRecordOffset gives each level's best gems at +1 and best drops at +2. Everything is
	 * stored as a signed byte (-128..127).
	 */
	// --- Flags and timing ---
	private final byte[] recordData = new byte[ID_RECORD_SIZE];
	private int battleSubState;
	private boolean demoMode;
	private String s_szUrl;
	private boolean g_bUpSell;
	private String s_szUrlUp;
	private boolean musicWanted;
	private boolean loadMuteArmed = true;
	private boolean waitTextVisible = false;
	private String waitText = "Please wait";
	private String waitDots = ".";
	private int waitDotCount = 1;
	private int keyChangeCount = 0;
	private int lastChangedKeys = 0;
	private int keyCalmFrames = 0;
	private boolean keyMashBlocked = false;
	private boolean pauseOpenedOnHide;
	private boolean musicMutedByInterrupt = false;

	protected GameCanvas()
	{
		requestedState = STATE_LOGO;
		setFullScreenMode(true);

		// レコード初期化
		loadRecord();
	}

	/** ダイアログ画面を書く */
	private final void drawDialog(int titleTextId, int bodyTextId, int iButtonRight, int leftButtonTextId)
	{
		graphics.setColor(0x55ff);
		graphics.fillRect(0, 0, GAME_RENDER_WIDTH, GAME_RENDER_HEIGHT);

		selectFont(false);
		// The message box is centred vertically and the title is centred in the space above it,
		// clamped at 0. With a text height of 100 the box starts at 54 and the title at (54-18)>>1
		// = 18.
		final int bodyTopY = (GAME_RENDER_HEIGHT - getTextHeight(bodyTextId)) >> 1;
		drawTextBox(bodyTextId, bodyTopY);

		selectFont(true);
		drawText(titleTextId, GAME_RENDER_WIDTH / 2, maxValue(0, (bodyTopY - 18) >> 1),
				Graphics.TOP | Graphics.HCENTER);

		// A negative text id means no button on that side.
		if (leftButtonTextId >= 0)
		{
			drawText(leftButtonTextId, 4, GAME_RENDER_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (iButtonRight >= 0)
		{
			drawText(iButtonRight, GAME_RENDER_WIDTH - 4,
					GAME_RENDER_HEIGHT, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/** デモ版URLを開く */
	private final void openDemoUrl()
	{
		playSound(13);
		// Without a URL the game keeps running and shows message 2. With one, the game exits even
		// if platformRequest fails.
		if (null == s_szUrl)
		{
			battleSubState = 2;
			return;
		}
		try
		{
			g_midLet.platformRequest(s_szUrl);
		}
		catch(Throwable e)
		{
		}
		disableMusic();
		exitApp();
	}

	/** アップセルURLを開く */
	private final void openUpSellUrl()
	{
		playSound(13);
		// Without a URL the game keeps running and shows message 1. With one, the game exits even
		// if platformRequest fails.
		if (null == s_szUrlUp)
		{
			battleSubState = 1;
			return;
		}
		try
		{
			g_midLet.platformRequest(s_szUrlUp);
		}
		catch(Throwable e)
		{
		}
		disableMusic();
		exitApp();
	}

	/** 中断からの復帰 */
	private final void resumeGame()
	{
		pauseMenuOpen = false;
		animFrame = pausedAnimFrame;
		resumeMusic();
		// Saves the current option flags without committing other unsaved record bytes.
		saveTmpRecord();
		playSound(13);
	}

	private static int stageRecordOffset(int stage)
	{
		// Integer steps run left to right: (stage-1)*3, then /4, then *3. stage 1 gives 4, 3 gives
		// 7, 5 gives 13.
		return 4 + (stage - 1) * 3 / 4 * 3;
	}

	/** レコード読み込み */
	private final void loadRecord()
	{
		try
		{
			g_rs = RecordStore.openRecordStore(" ", true);
			// Only record 1 is used. A record that is not exactly 40 bytes, or whose first byte is
			// not ID_RECORD_VERSION, is wiped. An exception, such as a missing record on first
			// run, also wipes it.
			if ((ID_RECORD_SIZE != g_rs.getRecord(1, recordData, 0)) || (ID_RECORD_VERSION != recordData[0]))
			{
				resetRecord();
			}
		}
		catch(Throwable e)
		{
			// If the store could not be opened, g_rs is null and saveRecord's catch swallows the
			// failure, so only the in-memory copy is reset.
			resetRecord();
		}

		maxHearts = 2;
		// Scans bytes 4, 7, ... 37 (twelve entries, every third byte) and adds one for each whose
		// low bit is set, so maxHearts ends between 2 and 14. The loop stops only on
		// equality, so ID_RECORD_SIZE minus ID_RECORD_INDEX_SCORE must stay a multiple of 3.
		for (int iCnt=ID_RECORD_INDEX_SCORE; ID_RECORD_SIZE != iCnt; iCnt+=3)
		{
			if (0 != (1 & recordData[iCnt]))
			{
				maxHearts++;
			}
		}
	}

	/** レコードクリア */
	private final void resetRecord()
	{
		for (int i = 0; ID_RECORD_SIZE != i; i++)
		{
			recordData[i] = 0;
		}
		recordData[0] = ID_RECORD_VERSION;	// バージョン
		saveRecord();
	}

	/** レコードの各種フラグ計算 */
	private final void saveFlags()
	{
		// Byte 1 packs currentLanguage + 1 in bits 0-2, storedSoundFlag in bit 3 and soundEffectsOn in bit 4.
		// currentLanguage + 1 must stay within 0..7, or it spills into the flag bits.
		recordData[ID_RECORD_INDEX_FLAGS] = (byte)(currentLanguage + 1);

		if (storedSoundFlag)
		{
			recordData[ID_RECORD_INDEX_FLAGS] |= (1 << FLAGS_OFFSET_SOUND);
		}
		if (soundEffectsOn)
		{
			recordData[ID_RECORD_INDEX_FLAGS] |= (1 << FLAGS_OFFSET_SE);
		}
	}

	/** レコードセーブ（追加または上書き） */
	private final void saveRecord()
	{
		try
		{
			// On an empty store addRecord creates record 1, and later calls overwrite it with
			// setRecord. Failures are ignored and leave the stored data as it was.
			if (0 == g_rs.getNumRecords())
			{
				g_rs.addRecord(recordData, 0, ID_RECORD_SIZE);
				return;
			}
			g_rs.setRecord(1, recordData, 0, ID_RECORD_SIZE);
			return;
		}
		catch(Throwable e)
		{
			// セーブ失敗
			return;
		}
	}

	/** レコード保存 */
	private final void saveRecords()
	{
		saveFlags();
		saveRecord();
	}

	/** 現在のレコード内容を退避したまま、保存済みレコードにフラグだけ書き込む */
	private final void saveTmpRecord()
	{
		byte[] abTmpRecord = new byte[ID_RECORD_SIZE];

		// 一時退避
		System.arraycopy(recordData, 0, abTmpRecord, 0, ID_RECORD_SIZE);
		// loadRecord overwrites recordData with the stored copy and recomputes maxHearts from
		// it. Only the flags reach storage; the in-memory bytes are put back afterwards.
		loadRecord();
		saveFlags();
		saveRecord();

		System.arraycopy(abTmpRecord, 0, recordData, 0, ID_RECORD_SIZE);
	}

	public final void attachMidlet(MIDlet midlet)
	{
		// App properties are read on the first call only; later calls just make this canvas
		// current again.
		if (null == g_midLet)
		{
			g_midLet = midlet;
			g_szVersion = "Version " + g_midLet.getAppProperty("MIDlet-Version");
			String szRev = g_midLet.getAppProperty("Revision");
			if (null != szRev)
			{
				g_szVersion += " build ";
				g_szVersion += szRev;
			}
			demoMode = false;
			s_szUrl = null;
			String szMask = g_midLet.getAppProperty("ms-demoMode");
			if (null != szMask)
			{
				String szUrl = g_midLet.getAppProperty("ms-demoUrl");
				if (null != szUrl)
				{
					// Mode "1" turns on the demo check without keeping the URL, and "2" also keeps
					// it for openDemoUrl. Both need ms-demoUrl to be present.
					if ("1".equals(szMask))
					{
						demoMode = true;
					}
					else if ("2".equals(szMask))
					{
						demoMode = true;
						s_szUrl = szUrl;
					}
				}
			}

			g_bUpSell = false;
			s_szUrlUp = null;
			szMask = g_midLet.getAppProperty("ms-upSell");
			if (null != szMask)
			{
				String szUrl = g_midLet.getAppProperty("ms-upSellUrl");
				if (null != szUrl)
				{
					// The same rule applies to the up-sell settings and openUpSellUrl.
					if ("1".equals(szMask))
					{
						g_bUpSell = true;
					}
					else if ("2".equals(szMask))
					{
						g_bUpSell = true;
						s_szUrlUp = szUrl;
					}
				}
			}
		}

		g_Display = Display.getDisplay(midlet);
		g_Display.setCurrent(this);

		repaint();
	}

	protected final void keyPressed(int iKeyCode)
	{
		// Held keys are kept as a bitmask; a press sets the key's bit and a release clears it.
		keyHeld |= keyToMask(iKeyCode);
	}

	protected final void keyReleased(int iKeyCode)
	{
		keyHeld &= ~keyToMask(iKeyCode);
	}

	/**
	 * Repeats need no handling, since the bit stays set while the key is held.
	 */
	protected final void keyRepeated(int key)
	{
	}

	/** キー状態クリア */
	private final void clearKeys()
	{
		keyHeld = 0;
		keysUp = 0;
		newlyPressedKeys = 0;
		newlyReleasedKeys = 0;
	}

	/** キーコードをビットマスクに変換 */
	private static int keyToMask(int iKeyCode)
	{
		// Digit keys '0'-'9' (Canvas.KEY_NUM0 to KEY_NUM9) map to bits 0-9, '*' to bit 10, '#' to
		// bit 11, and the listed negative codes to bits 12-20. Any other code gives 0 and never
		// sets a bit.
		if (48 <= iKeyCode && iKeyCode <= 57)
		{
			return 1 << (iKeyCode - 48);
		}
		switch (iKeyCode)
		{
			case -11:
				return 262144;
			case -8:
				return 131072;
			case -7:
				return 524288;
			case -6:
				return 1048576;
			case -5:
				return 65536;
			case -4:
				return 16384;
			case -3:
				return 8192;
			case -2:
				return 32768;
			case -1:
				return 4096;
			case 35:
				return 2048;
			case 42:
				return 1024;
			default:
				return 0;
		}
	}

	/** 乱数（0 ～ iRange-1） */
	private final int random(int iRange)
	{
		// Same 48-bit linear congruential step as java.util.Random. Shifting by 17 keeps the top
		// 31 bits, so the int is never negative and the result lies in 0..iRange-1. An iRange of
		// zero throws ArithmeticException.
		g_lRandSeed = g_lRandSeed * 25214903917L + 11L & 0xffffffffffffL;
		return (int) (g_lRandSeed >>> 17) % iRange;
	}

	private static int absValue(int iValue)
	{
		// Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
		if (iValue >= 0)
		{
			return iValue;
		}
		return -iValue;
	}

	private static int clamp(int iMin, int iValue, int iMax)
	{
		if (iValue < iMin)
		{
			return iMin;
		}
		if (iMax < iValue)
		{
			return iMax;
		}
		return iValue;
	}

	private static int maxValue(int iA, int iB)
	{
		if (iA < iB)
		{
			return iB;
		}
		return iA;
	}

	private static int minValue(int iA, int iB)
	{
		if (iA < iB)
		{
			return iA;
		}
		return iB;
	}

	/** 距離の近似値 */
	private static int approxDistance(int iDx, int iDy)
	{
		if (iDx < 0)
		{
			iDx = -iDx;
		}
		if (iDy < 0)
		{
			iDy = -iDy;
		}
		if (iDx > iDy)
		{
			// Octagonal estimate: the larger axis times 123/128 plus the smaller axis times
			// 51/128. For (3,4): (4*123 + 3*51) >> 7 = 645 >> 7 = 5.
			return iDx * 123 + iDy * 51 >> 7;
		}
		return iDy * 123 + iDx * 51 >> 7;
	}

	/** sin（角度は 256 で一周） */
	private final int sin(int iAngle)
	{
		// The table holds a quarter wave; the other quarters mirror and negate it. sin(64) = 256,
		// sin(96) = table[32] = 181, sin(192) = -256.
		int iIndex = iAngle & 0xff;
		if (iIndex <= 128)
		{
			if (iIndex <= 64)
			{
				return g_anSinTable[iIndex];
			}
			return g_anSinTable[128 - iIndex];
		}
		if (iIndex <= 192)
		{
			return -g_anSinTable[iIndex - 128];
		}
		return -g_anSinTable[256 - iIndex];
	}

	/** cos（角度は 256 で一周） */
	private int cos(int iAngle)
	{
		// Adding a quarter turn (64) lets cos reuse the sin lookup.
		int iIndex = iAngle + 64 & 0xff;
		if (iIndex <= 128)
		{
			if (iIndex <= 64)
			{
				return g_anSinTable[iIndex];
			}
			return g_anSinTable[128 - iIndex];
		}
		if (iIndex <= 192)
		{
			return -g_anSinTable[iIndex - 128];
		}
		return -g_anSinTable[256 - iIndex];
	}

	/** ベクトルの角度の近似値（256 で一周） */
	private static int getAngle(int iX, int iY)
	{
		// Screen y points down here: (1,0) gives 0, (0,-1) gives 64, (-1,0) gives 128 and (0,1)
		// gives 192, matching sin and cos below. Between those points the angle is linear in the
		// coordinate ratio, not exact.
		if (iY < 0)
		{
			if (iX < 0)
			{
				if (iX == -iY)
				{
					return 96;
				}
				return 96 + 32 * (iX - iY) / (iX + iY) & 0xff;
			}
			if (iX == iY)
			{
				return 32;
			}
			return 32 - 32 * (iX + iY) / (iX - iY) & 0xff;
		}
		if (iX < 0)
		{
			if (iX == iY)
			{
				return 160;
			}
			return 160 - 32 * (iX + iY) / (iX - iY) & 0xff;
		}
		// This check catches (0,0), which returns 224; without it the division below would be by
		// zero.
		if (iX == -iY)
		{
			return 224;
		}
		return 224 + 32 * (iX - iY) / (iX + iY) & 0xff;
	}

	/** リソースを開く */
	private final void openResource(String szName)
	{
		g_isResource = getClass().getResourceAsStream(szName);
		readPos = 0;
	}

	/** リソースの読み込み位置を進める */
	private final void skipResource(int iPos)
	{
		try
		{
			// Offsets count from the start of the stream, and a request behind the current
			// position is ignored. skip may move less than asked, so the position counts only what
			// was actually skipped.
			if (iPos > readPos)
			{
				readPos = (int) (readPos + g_isResource.skip(iPos - readPos));
			}
			return;
		}
		catch(Throwable e)
		{
			return;
		}
	}

	private final byte readResourceByte()
	{
		byte bData = 0;
		try
		{
			bData = (byte) g_isResource.read();
			readPos++;
		}
		catch(Throwable e)
		{
		}
		return bData;
	}

	private final byte[] readBytesFromJar(int iOffset, int iSize)
	{
		skipResource(iOffset);
		byte[] abData = new byte[iSize];
		int iRead = 0;
		// read may return fewer bytes than asked, so this loops until iSize bytes are in.
		while (iRead != iSize)
		{
			try
			{
				iRead += g_isResource.read(abData, iRead, iSize - iRead);
			}
			catch(Throwable e)
			{
			}
		}
		readPos += iSize;
		return abData;
	}

	private final void readBytesIntoArray(byte[] abDest, int iDestOffset, int iOffset, int iSize)
	{
		skipResource(iOffset);
		try
		{
			// read may return fewer bytes than asked, so this loops until iSize bytes are in.
			for (int iRead = 0; iRead != iSize; )
			{
				iRead += g_isResource.read(abDest, iDestOffset + iRead, iSize - iRead);
			}
		}
		catch(Throwable e)
		{
		}
		readPos += iSize;
	}

	/** ヘッダ部とデータ部の CRC32 を計算し、データの直後に書き込む */
	private final void writeCrc(byte[] abDest, int iHeadOffset, int iHeadLength, int iDataOffset, int iDataLength)
	{
		// Builds the standard reflected CRC-32 table (polynomial 0xEDB88320) once. closeResource
		// drops it, so the next call builds it again.
		if (null == g_aiCrcTable)
		{
			g_aiCrcTable = new int[256];
			for (int n = 0; n != 256; n++)
			{
				int iCrc = n;
				for (int k = 8; k != 0; k--)
				{
					if (0 == (iCrc & 1))
					{
						iCrc >>>= 1;
					}
					else
					{
						iCrc = 0xedb88320 ^ iCrc >>> 1;
					}
				}
				g_aiCrcTable[n] = iCrc;
			}
		}
		int iCrc = -1;
		int iHeadEnd = iHeadOffset + iHeadLength;
		for (int i = iHeadOffset; i < iHeadEnd; i++)
		{
			// Header bytes come from chunkData, not abDest; both loops feed one running CRC.
			iCrc = g_aiCrcTable[(iCrc ^ chunkData[i]) & 0xff] ^ iCrc >>> 8;
		}
		int iDataEnd = iDataOffset + iDataLength;
		for (int i = iDataOffset; i != iDataEnd; i++)
		{
			iCrc = g_aiCrcTable[(iCrc ^ abDest[i]) & 0xff] ^ iCrc >>> 8;
		}
		int iResult = ~iCrc;
		// Stored big-endian right after the data, so abDest must reach index iDataEnd + 3.
		abDest[iDataEnd] = (byte) (iResult >> 24);
		abDest[iDataEnd + 1] = (byte) (iResult >> 16);
		abDest[iDataEnd + 2] = (byte) (iResult >> 8);
		abDest[iDataEnd + 3] = (byte) iResult;
	}

	/** 画像の各行をリソースから読み込み、行頭のフィルタバイト・Adler32・CRC32 を付けて組み立てる */
	private final void readImageData(byte[] abDest, int iStart, int iChunkLength, int iWidth, int iHeight)
	{
		int iPos = iStart;
		int iAdlerA = 1;
		int iAdlerB = 0;
		for (int iLine = 0; iLine < iHeight; iLine++)
		{
			// Each row starts with filter byte 0 and holds (iWidth+1)>>1 bytes, two pixels per
			// byte, so a width of 5 reads 3 bytes. The filter byte adds 0 to A but still advances
			// B, so it is part of the Adler-32 sum.
			abDest[iPos] = 0;
			iAdlerB = (iAdlerB + iAdlerA) % 65521;
			iPos++;
			int iLineEnd = iPos + (iWidth + 1 >> 1);
			for (; iPos < iLineEnd; iPos++)
			{
				byte bData = readResourceByte();
				iAdlerA = (iAdlerA + (bData & 0xff)) % 65521;
				iAdlerB = (iAdlerB + iAdlerA) % 65521;
				abDest[iPos] = bData;
			}
		}
		// Adler-32 is stored big-endian as B then A, that is (B << 16) | A.
		abDest[iPos++] = (byte) (iAdlerB >> 8);
		abDest[iPos++] = (byte) iAdlerB;
		abDest[iPos++] = (byte) (iAdlerA >> 8);
		abDest[iPos++] = (byte) iAdlerA;
		// The CRC covers 4 bytes at offset 61 of chunkData, then the last iChunkLength bytes
		// written, which end at iPos. abDest needs 4 more bytes after iPos to hold it.
		writeCrc(abDest, 61, 4, iPos - iChunkLength, iChunkLength);
	}

	/** リソースを閉じる */
	private final void closeResource()
	{
		if (g_isResource != null)
		{
			try
			{
				g_isResource.close();
			}
			catch(Throwable e)
			{
			}
		}
		g_isResource = null;
		System.gc();
		g_aiCrcTable = null;
		System.gc();
	}

	/** リソースを読み込む */
	private final void loadResource(String szName, byte[] abDest, int iOffset, int iSize)
	{
		openResource(szName);
		int iEnd = iOffset + iSize;
		// Loops until abDest is filled from iOffset up to iOffset + iSize, since one read may
		// return fewer bytes.
		while (iOffset != iEnd)
		{
			try
			{
				iOffset += g_isResource.read(abDest, iOffset, iEnd - iOffset);
			}
			catch(Throwable e)
			{
			}
		}
		closeResource();
	}

	/** 効果音オフ */
	private final void disableSound()
	{
		stopSounds();
		soundEffectsOn = false;
	}

	/** 効果音オン */
	private final void enableSound()
	{
		// Effects and music exclude each other: enabling effects turns music off.
		soundEffectsOn = true;
		disableMusic();
	}

	/** 効果音再生（再生中のものがあれば鳴らさない） */
	private final void playSound(int iSound)
	{
		try
		{
			if (soundEffectsOn)
			{
				// Only one effect sounds at a time. A request made while any effect player is
				// STARTED is dropped, not queued. If the players were never created, the exception
				// is swallowed and nothing plays.
				for (int i = 0; i != NUM_SOUND_FX; i++)
				{
					if (Player.STARTED == g_aPlayers[i].getState())
					{
						return;
					}
				}
				g_aPlayers[iSound].start();
				return;
			}
			return;
		}
		catch(Throwable e)
		{
			return;
		}
	}

	/** 効果音停止 */
	private final void stopSounds()
	{
		if (soundEffectsOn)
		{
			try
			{
				for (int i = 0; i != NUM_SOUND_FX; i++)
				{
					g_aPlayers[i].stop();
				}
				return;
			}
			catch(Throwable e)
			{
				return;
			}
		}
	}

	/** 効果音読み込み */
	private final void loadSounds()
	{
		try
		{
			InputStream isSound = getClass().getResourceAsStream("/sound.dat");
			for (int i = 0; i != NUM_SOUND_FX; i++)
			{
				// sound.dat holds NUM_SOUND_FX entries, each a 2-byte big-endian length followed
				// by AMR data, in sound-number order.
				byte[] abData = new byte[isSound.read() << 8 | isSound.read()];
				isSound.read(abData);
				g_aPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(abData), "audio/amr");
				g_aPlayers[i].prefetch();
			}
			isSound.close();
			return;
		}
		catch(Throwable e)
		{
			return;
		}
	}

	/** BGMオフ */
	private final void disableMusic()
	{
		stopMusic();
		musicOn = false;
	}

	/** BGMオン */
	private final void enableMusic()
	{
		// Enabling music turns effects off.
		musicOn = true;
		disableSound();
	}

	/** BGM再生 */
	private final void playMusic(int iMusic, boolean bLoop)
	{
		// These are recorded even while music is off.
		musicLooped = bLoop;
		musicId = iMusic;
		try
		{
			if (musicOn)
			{
				boolean bLoad;
				if (null == g_aPlayers[MUSIC_PLAYER])
				{
					bLoad = true;
				}
				else if (iMusic == g_iMusicNo)
				{
					bLoad = false;
					// Media time is in microseconds. A repeat request for the loaded track rewinds
					// it only after 3 seconds of play; before that it keeps playing.
					if (3000000L < g_aPlayers[MUSIC_PLAYER].getMediaTime())
					{
						g_aPlayers[MUSIC_PLAYER].setMediaTime(0L);
					}
				}
				else
				{
					bLoad = true;
					g_aPlayers[MUSIC_PLAYER].close();
				}
				if (bLoad)
				{
					InputStream isMusic = getClass().getResourceAsStream("/music.dat");
					for (int i = 0; iMusic != i; i++)
					{
						// music.dat is a run of entries, each a 2-byte big-endian length followed
						// by its data. Earlier entries are skipped by their lengths.
						isMusic.skip(isMusic.read() << 8 | isMusic.read());
					}
					byte[] abData = new byte[isMusic.read() << 8 | isMusic.read()];
					isMusic.read(abData);
					isMusic.close();
					g_aPlayers[MUSIC_PLAYER] = Manager.createPlayer(new ByteArrayInputStream(abData), "audio/midi");
					g_aPlayers[MUSIC_PLAYER].prefetch();
					g_iMusicNo = iMusic;
				}
				if (Player.STARTED != g_aPlayers[MUSIC_PLAYER].getState())
				{
					// A loop count of -1 repeats without end.
					g_aPlayers[MUSIC_PLAYER].setLoopCount(bLoop ? -1 : 1);
					try
					{
						if (5 == iMusic)
						{
							// Track 5 starts partway in, at (160 - invulnerabilityTimer) / 16 seconds. A
							// timer of 120 gives 40 * 1000000 / 16 = 2,500,000 microseconds.
							g_aPlayers[MUSIC_PLAYER].setMediaTime((160 - invulnerabilityTimer) * 1000000 / 16);
						}
					}
					catch(Throwable e)
					{
					}
					g_aPlayers[MUSIC_PLAYER].start();
				}
			}
			return;
		}
		catch(Throwable e)
		{
			// 再生できなかった場合は後で再試行
			if (null == g_aPlayers[MUSIC_PLAYER] || Player.STARTED != g_aPlayers[MUSIC_PLAYER].getState())
			{
				playPending = true;
				errorTrack = iMusic;
				errorLoop = bLoop;
			}
			return;
		}
	}

	/** BGM再開 */
	private final void resumeMusic()
	{
		if (musicOn)
		{
			byte bMusic;
			// Track choice: 10 with no stage loaded, 2 on stage map 17 while currentLayer is 1,
			// otherwise the last byte of the stage data. Track 5 is the only one not looped.
			if (null == mapData)
			{
				bMusic = 10;
			}
			else if (17 == currentStage && 1 == currentLayer)
			{
				bMusic = 2;
			}
			else
			{
				bMusic = mapData[mapData.length - 1];
			}
			// When the same track is already loaded it is restarted in place without reloading. A
			// failure here is only flagged in resumePending.
			if (null != g_aPlayers[MUSIC_PLAYER] && bMusic == g_iMusicNo)
			{
				try
				{
					if (Player.STARTED != g_aPlayers[MUSIC_PLAYER].getState())
					{
						g_aPlayers[MUSIC_PLAYER].start();
					}
					return;
				}
				catch(Throwable e)
				{
					resumePending = true;
					return;
				}
			}
			playMusic(bMusic, 5 != bMusic);
			return;
		}
	}

	/** BGM停止 */
	private final void stopMusic()
	{
		try
		{
			g_aPlayers[MUSIC_PLAYER].getMediaTime();
		}
		catch(Exception e)
		{
		}
		if (null != g_aPlayers[MUSIC_PLAYER])
		{
			try
			{
				g_aPlayers[MUSIC_PLAYER].stop();
				return;
			}
			catch(Throwable e)
			{
				return;
			}
		}
	}

	/** 全サウンド停止 */
	private final void stopAllAudio()
	{
		stopMusic();
		stopSounds();
	}

	/** タイトル画像描画 */
	private final void drawTitle()
	{
		graphics.drawImage(titleRainbowImage, 85, 20, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(titleBackImage, 13, 34, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(titleTextImage, 22, 42, Graphics.TOP | Graphics.LEFT);
	}

    private static final int   TRACK_MENU        =  10;
    private static final int   SFX_MENU          =  15;

    private final void drawLifeBar( int x, int y, int cellCount )
    {
        for ( int i = cellCount - 1; i >= 0; --i )
        {
            graphics.setClip( x, y, 12, 17 );

            int offset;
            if ( 0 != ( i & 1 ) )
            {
                // The last-drawn segment uses frame 0 or 12, the others 24 or 36, alternating by
                // parity.
                offset = ( i == cellCount - 1 ) ? 0 : 24;
            }
            else
            {
                offset = ( i == cellCount - 1 ) ? 12 : 36;
            }
            graphics.drawImage( lifebarImage, x - offset, y, Graphics.LEFT | Graphics.TOP );

            byte drop;
            if ( 0 != (drop = lifeBarFill[ i ]) )
            {
                graphics.setClip( x - 1, y + 14, 12, 13 );
                // A drop value of n selects gauge frame n - 1, for example 3 gives a shift of 24
                // pixels; 0 draws no drop.
                graphics.drawImage( waterdropImage, x - 1 - (drop - 1) * 12, y + 14, Graphics.LEFT | Graphics.TOP );
            }
            x += 12;
        }
        // The end cap is taken from offset 48, one frame past the segment frames.
        graphics.setClip( x, y, 12, 17 );
        graphics.drawImage( lifebarImage, x - 48, y, Graphics.LEFT | Graphics.TOP );
        graphics.setClip( 0, 0, 176, 208 );
    }

	private final void openPage( int page )
	{
        playSound( SFX_MENU );
		currentPage = page;
	}

	private final void switchState() {
        // A transition happens only when the requested state differs from the current one;
        // repeated calls with no new request do nothing.
        if ( requestedState != currentState ) {
            // Every failure is swallowed. If the first switch throws, currentState stays unchanged
            // and the switch is retried on the next call; if a load in the second switch throws,
            // currentState has already moved and the remaining loads are not retried.
            try {
                // Release what the state being left holds
                switch ( currentState ) {
                    case STATE_LOGO:
                        loadResource( "/text.dat", textData, 0, 563 );
                        font0Image = Image.createImage( "/font-0.png" );
                        loadResource( "/font-0.dat", font0Data, 0, 665 );
                        font1Image = Image.createImage( "/font-1.png" );
                        loadResource( "/font-1.dat", font1Data, 0, 665 );

                        arrowImage   = Image.createImage( "/arrow.png" );
                        cancelImage  = Image.createImage( "/cancel.png" );
                        okImage  = Image.createImage( "/ok.png" );

                        break;

                    case STATE_TITLE:
                    	choiceIconsImage = null;
                        animFrame = 0;
                        break;

                    case STATE_GAME:
                        battleSubState = 0;

                        layerStarts    = null;
                        mapData      = null;

                        entityTable    = null;
                        frameTable  = null;
                        spriteFrameImages      = null;
                        tileImages  = null;
                        entityLinks    = null;
                        currentLayer    = -1;
                        planeStride        = 0;
                        gemCount        = 0;
                        waterDropCount    = 0;

                        goalReached  = false;
                        stageCleared = false;

                        if ( 1 == ( currentStage & 3 ) )
                        {
                        }
                        break;

                    case STATE_ENDING:
                        endingImage = null;
                        break;
                }

                // From here on, currentState names the state being entered.
                currentState = requestedState;

                // Load what the new state needs
                switch ( currentState )
                {
                    case STATE_LOGO:
                        titleTextImage = Image.createImage( "/konami-mask.png" );
                        titleBackImage = Image.createImage( "/konami.png" );
                        animFrame = 0;
                        break;
                    case STATE_LANGUAGE:
                    	// The step count starts at the current language index here but at 0 for the
                    	// sound toggle.
                    	menuCursor = currentLanguage;
                        choiceIconsImage = Image.createImage( "/flag.png" );
                        break;
                    case STATE_SOUND_CHOICE:
                    	menuCursor = 0;
                        choiceIconsImage = Image.createImage( "/sound.png" );
                        break;

                    case STATE_TITLE:
                        titleTextImage             = Image.createImage( "/title-text.png"     );
                        titleBackImage             = Image.createImage( "/title-back.png"       );
                        titleRainbowImage      = Image.createImage( "/title-rainbow.png"  );
                        lifebarImage             = Image.createImage( "/lifebar.png"    );
                        waterdropImage            = Image.createImage(       "/waterdrop.png"    );

                        openResource( "/title-text-border.dat" );
                        borderData = readBytesFromJar(  0, 1602 );
                        closeResource();

                        titleRevealImage = Image.createImage( 126, 41 );
                        titleRevealGraphics = titleRevealImage.getGraphics();

                        animFrame = 0;
                        // The first two border bytes seed both the cursor and the effect end
                        // point.
                        borderTraceX        = borderData[  0 ];
                        borderRevealX = borderTraceX;
                        borderTraceY        = borderData[ 1 ];
                        borderRevealY = borderTraceY;
                        playMusic( TRACK_MENU, true );
                        break;
                    case STATE_LOADING:
                        pauseMenuOpen  = false;
                        shutterStep = 0;
                        lifeBarFill     = new byte[ 10 ];
                        loadingSlotsFilled = 0;
                        loadingStep = 0;
                        break;

                    case STATE_GAME:
                        cameraX = 0;
                        cameraY  = 0;
                        refillHearts();
                        break;

                    case STATE_ENDING:
                        endingImage = Image.createImage( "/ending.png" );
                        // Skipping needs both byte 3 equal to 15 and every triple below to pass;
                        // any one mismatch clears perfectEnding again.
                        if ( 15 == recordData[ 3 ] )
                        {
                        	perfectEnding = true;
                        }
                        else
                        {
                        	perfectEnding = false;
                        }
                        // Every record triple must hold 100 and 8 in its last two bytes
                        for ( int i = 4; 40 != i; i += 3 )
                        {
                            if ( 100 != recordData[ i + 1 ] || 8 != recordData[ i + 2 ] )
                            {
                            	perfectEnding = false;
                            }
                        }
                        if ( perfectEnding )
                        {
                        	animFrame = 0;
                        }
                        break;
                }
            } catch ( Throwable t ) {}
            // This runs after every transition, so images just set to null can be reclaimed before
            // the next state allocates its own.
            System.gc();
        }
    }

  private final void paintState() {
    int i = 0;
    switch (this.currentState) {
      case 1:
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 0, 176, 208);
        if (this.animFrame < 8) {
          // Over frames 0..7 each channel fades from white. At frame 4 this is red 204, green 128,
          // blue 138.
          this.graphics.setColor(255 - (102 * this.animFrame >> 3), 255 - (255 * this.animFrame >> 3), 255 - (235 * this.animFrame >> 3));
          this.graphics.fillRect(44, 93, 100, 21);
          this.graphics.drawImage(this.titleTextImage, 44, 93, 20);
          break;
        }
        this.graphics.drawImage(this.titleBackImage, 44, 93, 20);
        break;
      case 2:
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 0, 176, 208);
        selectFont(true);
        i = 38;
        // There are six rows, 22 pixels apart, from y 38 to y 148.
        for (int row = 0; row != 6; row++) {
          drawBanner(i, 20, (row == this.menuCursor));
          this.graphics.setClip(41, i + 2, 25, 17);
          // choiceIconsImage is a strip of 17-pixel-high frames. Shifting it up by row*17 inside the
          // 25x17 clip shows frame `row`.
          this.graphics.drawImage(this.choiceIconsImage, 41, i + 2 - row * 17, 20);
          drawText(row, 74, i + 11, 6);
          i += 22;
        } 
        drawScrollMarkers(38, 132);
        drawNavIcons(false, true);
        break;
      case 3:
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 0, 176, 208);
        selectFont(true);
        drawBanner(62, 40, (0 == this.menuCursor));
        this.graphics.setClip(37, 64, 40, 37);
        this.graphics.drawImage(this.choiceIconsImage, 37, 64, 20);
        drawText(122, 82, 83, 6);
        drawBanner(104, 40, (1 == this.menuCursor));
        this.graphics.setClip(37, 111, 40, 28);
        this.graphics.drawImage(this.choiceIconsImage, 37, 74, 20);
        drawText(121, 82, 125, 6);
        drawScrollMarkers(62, 84);
        drawNavIcons((this.storedLanguageCode == 0), true);
        break;
      case 4:
        if (this.animFrame < 56) {
          this.graphics.setColor(16777215);
        } else if (this.animFrame < 72) {
          // Frames 56..71 fade from white toward blue. At frame 60 (n = 4) this is red 191, green
          // 213, blue 255.
          this.graphics.setColor(255 - (this.animFrame - 56 << 4), 255 - (170 * (this.animFrame - 56) >> 4), 255);
        } else {
          this.graphics.setColor(22015);
        } 
        this.graphics.fillRect(0, 0, 176, 208);
        if (this.animFrame < 40) {
          if (this.animFrame < 25) {
            this.titleRevealGraphics.setColor(48127);
            // borderData holds 64 bytes per frame, read as signed dx,dy pairs from k+2. The path
            // is drawn one pixel per pair over frames 0..24.
            for (int j = this.animFrame + 1 << 6, k = this.animFrame << 6; k != j; k += 2) {
              this.titleRevealGraphics.fillRect(this.borderTraceX, this.borderTraceY, 1, 1);
              this.borderTraceX += this.borderData[k + 2];
              this.borderTraceY += this.borderData[k + 3];
            } 
          } 
          if (this.animFrame >= 15) {
            // Starting 15 frames behind, a second pass walks the same path and repaints a 7x7
            // square of titleTextImage at each point. It ends at frame 39.
            for (int j = this.animFrame - 14 << 6, k = this.animFrame - 15 << 6; k != j; k += 2) {
              this.titleRevealGraphics.setClip(this.borderRevealX - 3, this.borderRevealY - 3, 7, 7);
              this.titleRevealGraphics.drawImage(this.titleTextImage, 0, 0, 20);
              this.borderRevealX += this.borderData[k + 2];
              this.borderRevealY += this.borderData[k + 3];
            } 
            // Reset the clip to the 126x41 area so later drawing into titleRevealImage is not cut
            // to the last 7x7 square.
            this.titleRevealGraphics.setClip(0, 0, 126, 41);
          } 
          this.graphics.drawImage(this.titleRevealImage, 22, 42, 20);
        } else {
          if (this.animFrame < 48) {
            // The reveal band grows from 0 to 45 pixels over frames 40..47 and stays centred on y
            // 60.
            int bandHeight = (this.animFrame - 40) * 52 >> 3;
            this.graphics.setClip(0, 60 - (bandHeight >> 1), 176, bandHeight);
          } else {
            this.graphics.drawImage(this.titleRainbowImage, 85, 20, 20);
            if (this.animFrame < 56) {
              // The arc start moves from 350 down to 260 degrees in 22.5-degree steps over frames
              // 48..55. It uses the colour set by the ramp above.
              this.graphics.fillArc(77, 20, 77, 77, 350 - (180 * (this.animFrame - 48) >> 3), 170);
            }
          } 
          this.graphics.drawImage(this.titleBackImage, 13, 34, 20);
          this.graphics.setClip(0, 0, 176, 208);
          this.graphics.drawImage(this.titleTextImage, 22, 42, 20);
        } 
        // This runs once per interruption: the flag is cleared after the pause and music restart. The
        // sleep blocks painting for 200 ms.
        if (this.musicMutedByInterrupt) {
          try {
            Thread.sleep(200L);
          } catch (Exception exception) {}
          this.enableMusic();
          this.musicMutedByInterrupt = false;
          this.resumeMusic();
        } 
        drawHint(172, 24);
        break;
      case 5:
        this.graphics.setColor(22015);
        this.graphics.fillRect(0, 0, 176, 208);
        if (this.introDone) {
          this.selectFont(true);
          this.drawText(87 + this.stageToLoad, 88, 52, 3);
          i = 95;
        } else {
          this.drawTitle();
          i = 157;
        } 
        this.drawLifeBar(22, i, 10);
        drawHint(172, 24);
        break;
      case 6:
        // Every branch of this case returns, so nothing falls through into case 7.
        switch (this.battleSubState) {
          case 1:
            drawDialog(35, 33, 38, -1);
            return;
          case 2:
            drawDialog(34, 42, 38, -1);
            return;
          case 3:
            drawDialog(40, 41, 36, 39);
            return;
          case 4:
            drawDialog(43, 44, 38, 37);
            return;
          case 5:
            drawDialog(43, 42, 38, -1);
            return;
          case 6:
            drawDialog(43, 44, 36, 37);
            return;
          case 7:
            drawDialog(43, 42, 36, -1);
            return;
          default: {
            // the scrolling back buffer wraps around, so it is copied in four pieces
            i = this.cameraX % 192;
            int widthToEdge = 192 - i;
            int wrapY = this.cameraY % 228;
            int heightToEdge = 228 - wrapY;
            this.graphics.drawRegion(this.backBuffer, i, wrapY, widthToEdge, heightToEdge, 0, 0, 0, 20);
            this.graphics.drawRegion(this.backBuffer, 0, wrapY, i, heightToEdge, 0, widthToEdge, 0, 20);
            this.graphics.drawRegion(this.backBuffer, 0, 0, i, wrapY, 0, widthToEdge, heightToEdge, 20);
            this.graphics.drawRegion(this.backBuffer, i, 0, widthToEdge, wrapY, 0, 0, heightToEdge, 20);
            // Markers go under the entities for action 4 and over them for action 7 (see the
            // second check below).
            if (this.entityTable[this.playerSprite + 31] == 2 && this.entityTable[this.playerSprite + 1] == 4)
              this.drawThunder(); 
            // Entities form a list linked through entityLinks, with the next index at 2*entity+1
            // and -1 as the end. The do-while needs firstEntity to be a real entity.
            int entity = this.firstEntity;
            do {
              // Flag 2048 hides an entity. The player is skipped on odd ticks to blink, unless
              // flag 8192 is set on its sprite record.
              if (!this.hasFlags(entity * 33, 2048) && ((entity != this.playerIndex || (this.invulnerabilityTimer & 0x1) == 0 || this.hasFlags(this.playerSprite, 8192))))
                this.drawEntity(entity); 
            } while ((entity = this.entityLinks[(entity << 1) + 1]) != -1);
            if (this.entityTable[this.playerSprite + 31] == 2 && this.entityTable[this.playerSprite + 1] == 7)
              this.drawThunder(); 
            if (this.hasLockTarget) {
              this.graphics.drawImage(this.lockImage, this.lockBoxX - 10, this.lockBoxY - 10, 0);
              // The corner image is drawn unrotated at top-left, then with Sprite transforms 5
              // (ROT90), 3 (ROT180) and 6 (ROT270) for the other three corners. A new Sprite is
              // built on every paint.
              this.transformSprite = new Sprite(this.lockImage);
              this.transformSprite.setTransform(5);
              ((Layer)this.transformSprite).setPosition(this.lockBoxX + this.lockBoxWidth + 3, this.lockBoxY - 10);
              this.transformSprite.paint(this.graphics);
              this.transformSprite.setTransform(3);
              ((Layer)this.transformSprite).setPosition(this.lockBoxX + this.lockBoxWidth + 3, this.lockBoxY + this.lockBoxHeight + 3);
              this.transformSprite.paint(this.graphics);
              this.transformSprite.setTransform(6);
              ((Layer)this.transformSprite).setPosition(this.lockBoxX - 10, this.lockBoxY + this.lockBoxHeight + 3);
              this.transformSprite.paint(this.graphics);
            } 
            if (this.formChangeFrame >= 0) {
              int screenX = this.formChangeX - this.cameraX;
              int screenY = this.formChangeY - this.cameraY;
              // Only the 31x35 frame is culled against the 176x208 screen. Each frame column
              // (formChangeFrame >> 1) lasts two ticks, and a negative formChangeFrame means nothing is
              // shown.
              if (screenX + 31 >= 0 && screenX < 176 && screenY + 35 >= 0 && screenY < 208) {
                this.graphics.setClip(screenX, screenY, 31, 35);
                this.graphics.drawImage(this.alterationImage, screenX - 31 * (this.formChangeFrame >> 1), screenY, 20);
                this.graphics.setClip(0, 0, 176, 208);
              } 
            } 
            this.drawEntities();
            this.drawLauncherPaths();
            if (this.stageCleared) {
              this.selectFont(true);
              if (1 == (this.currentStage & 0x3)) {
                this.drawPanel(153, 18);
                this.drawText(77, 88, 153, 17);
              } else {
                this.drawPanel(131, 40);
                this.drawText(77, 88, 131, 17);
                this.graphics.drawImage(this.waterCounterImage, 28, 151, 20);
                this.drawCountOutOf(this.waterDropCount, 8, 48, 155);
                // The count is shifted left 3 pixels per extra digit: gemCount 5 gives x 92, gemCount 42
                // gives 89, gemCount 100 gives 86.
                int gemIconX = 92;
                if (this.gemCount >= 10) {
                  gemIconX -= 3;
                  if (this.gemCount == 100)
                    gemIconX -= 3; 
                } 
                this.graphics.drawImage(this.gemCounterImage, gemIconX, 151, 20);
                this.drawCountOutOf(this.gemCount, 100, gemIconX + 11 + 2, 155);
              }
              this.drawNavIcons(false, true);
              return;
            } 
            if (this.introDone) {
              if (1 == this.currentStage) {
                this.selectFont(true);
                if (0 == this.currentLayer) {
                  drawMapLabel(76, 187, 700, false);
                  drawMapLabel(45, 314, 741, false);
                  drawMapLabel(126, 410, 741, false);
                  drawMapLabel(18, 500, 744, false);
                  drawMapLabel(87, 63, 752, false);
                  if (this.g_bUpSell)
                    drawMapLabel(35, 242, 785, false); 
                  if (this.demoMode) {
                    drawMapLabel(107, 360, 708, false);
                    drawMapLabel(34, 324, 842, false);
                    drawMapLabel(29, 360, 996, false);
                  } else {
                    drawMapLabel(108, 360, 708, false);
                    drawMapLabel(31, 360, 996, false);
                  } 
                  drawMapLabel(81, 503, 966, false);
                } else {
                  int end = this.layerEntityEnd * 33;
                  for (int base = this.layerEntityStart * 33; base != end; base += 33) {
                    if (12 == this.entityTable[base] && 0 != this.entityTable[base + 21]) {
                      int posX = this.entityTable[base + 3];
                      int posY = this.entityTable[base + 4];
                      int level = doorStage(posX, posY);
                      boolean highlighted;
                      if (1 == (level & 0x3)) {
                        // Levels with (level & 3) == 1 test a bit of recordData[3]. Level 9 tests
                        // bit 1 and level 5 tests bit 0.
                        highlighted = 0 != (this.recordData[3] & 1 << (level - 5) / 4);
                      } else {
                        int recordOffset = stageRecordOffset(level);
                        highlighted = 100 == this.recordData[recordOffset + 1] && 8 == this.recordData[recordOffset + 2];
                      } 
                      // This rewrites the two digit bytes of shared text entry 105 in place.
                      // textData[labelTextStart] is its length byte, so labelTextEnd is its last byte; draw each label
                      // right after writing it or the next write wins.
                      int stageOrdinal = level - 2, labelTextStart = this.getTextOffset(105);
                      int labelTextEnd = labelTextStart + (this.textData[labelTextStart] & 0xff);
                      // write the two digits of the label into the text data
                      this.textData[labelTextEnd - 2] = (byte)(49 + stageOrdinal / 4);
                      // 49 is ASCII '1', so stageOrdinal = 5 (level 7) writes "2" and "2".
                      this.textData[labelTextEnd] = (byte)(49 + stageOrdinal % 4);
                      // Positions are fixed-point with 8 fraction bits, so >> 8 gives pixels.
                      drawMapLabel(105, posX >> 8, (posY >> 8) - 24, highlighted);
                    } 
                  } 
                } 
              } 
              graphics.drawImage(this.thermometerImage, 4, 10, 20);
              // 21845 and 43690 are one and two thirds of 65535, so the two buttons are cut off at
              // the ends of the temperature range.
              if (21845 < this.temperature && this.canCoolDown)
                this.graphics.drawImage(this.starButtonImage, 2, 1, 20); 
              if (this.temperature < 43690 && this.canWarmUp)
                this.graphics.drawImage(this.hashButtonImage, 62, 1, 20); 
              // temperature 0..65535 maps to x 4..61. temperature*57 stays well inside int range.
              int n = 4 + this.temperature * 57 / 65535;
              this.graphics.setClip(n, 0, 14, 14);
              // stateIconImage holds 14-pixel frames chosen by field 31 of the player sprite
              // record.
              this.graphics.drawImage(this.stateIconImage, n - 14 * this.entityTable[this.playerSprite + 31], 0, 20);
              // Buckets 0..4 give x 4, 18, 33, 48 and 63.
              n = 4 + this.temperatureZone * 59 / 4;
              this.graphics.setClip(n, 15, 12, 13);
              this.graphics.drawImage(this.waterdropImage, n, 15, 20);
              this.graphics.setClip(0, 0, 176, 208);
              if (1 < this.currentStage) {
                this.drawHint(91, 20);
                // The row is right-aligned: maxHearts 3 gives x 130.
                this.drawLifeBar(178 - (this.maxHearts + 1) * 12, 0, this.maxHearts);
                if (1 == (this.currentStage & 0x3)) {
                  if (0 == this.currentLayer) {
                    this.graphics.setColor(14596830);
                    this.graphics.drawRect(28, 188, 119, 9);
                    this.graphics.drawRect(30, 190, 115, 5);
                    this.graphics.setColor(3215409);
                    this.graphics.drawRect(29, 189, 117, 7);
                    // The bar fills 114 pixels in proportion to the value over bossMaxEnergy, so bossMaxEnergy
                    // must not be zero.
                    n = 114 * this.entityTable[this.bossOffset + 2] / this.bossMaxEnergy;
                    this.graphics.setColor(16724787);
                    this.graphics.fillRect(31, 191, n, 4);
                    if (n < 144) {
                      this.graphics.setColor(5583701);
                      this.graphics.fillRect(n + 31, 191, 114 - n, 4);
                    } 
                  } 
                } else {
                  this.graphics.drawImage(this.waterCounterImage, 137, 184, 20);
                  this.drawHudCount(this.waterDropCount, 157);
                  this.graphics.drawImage(this.gemCounterImage, 72, 184, 20);
                  this.drawHudCount(this.gemCount, 85);
                } 
              } else {
                this.drawHint(172, 24);
              } 
              if (0 != this.currentPage) {
                this.selectFont(false);
                // Panel height is the text height plus extra room. Phases 87..104 get 15 more,
                // plus 15 for phase 87 or every fourth phase and 26 for the others, which show the
                // cost row.
                n = this.getTextHeight(this.currentPage);
                if (125 == this.currentPage) {
                  n += 15;
                } else if (87 <= this.currentPage && this.currentPage < 105) {
                  n += 15;
                  if (87 == this.currentPage || 1 == (this.currentPage - 87 & 0x3)) {
                    n += 15;
                  } else {
                    n += 26;
                  } 
                } 
                // Panels always end at y 173, so taller text moves the top up.
                int panelTop = 173 - n;
                this.drawPanel(panelTop, n);
                int textX;
                int anchor;
                if (87 <= this.currentPage && this.currentPage < 105) {
                  textX = 88;
                  anchor = 17;
                } else {
                  textX = 15;
                  anchor = 20;
                } 
                this.drawText(this.currentPage, textX, panelTop, anchor);
                if (!this.pauseMenuOpen || 4 != this.shutterStep)
                  this.drawNavIcons((30 == this.currentPage || 32 == this.currentPage || 82 == this.currentPage || (87 <= this.currentPage && this
                      .currentPage < 105)), true); 
                // Phase 125 and phases 6..11, 14..17, 20..24 and 46..74 take the else branch with
                // scroll markers. Of the rest, only 87..104 draw anything more.
                if (125 != this.currentPage && (14 > this.currentPage || this.currentPage >= 18) && (20 > this.currentPage || this.currentPage >= 25)
                    && (46 > this.currentPage || this.currentPage >= 75) && (6 > this.currentPage || this.currentPage >= 12)) {
                  if (87 <= this.currentPage && this.currentPage < 105) {
                    if (87 != this.currentPage && 1 != (this.currentPage - 87 & 0x3)) {
                      int recordOffset = stageRecordOffset(this.currentPage - 87);
                      this.gemCount = this.recordData[recordOffset + 1];
                      this.waterDropCount = this.recordData[recordOffset + 2];
                      int rowY = panelTop + n - 15 - 2 - 20;
                      this.graphics.drawImage(this.waterCounterImage, 28, rowY, 20);
                      this.drawCountOutOf(this.waterDropCount, 8, 48, rowY + 4);
                      int gemIconX = 92;
                      if (this.gemCount >= 10) {
                        gemIconX -= 3;
                        if (this.gemCount == 100)
                          gemIconX -= 3; 
                      } 
                      this.graphics.drawImage(this.gemCounterImage, gemIconX, rowY, 20);
                      this.drawCountOutOf(this.gemCount, 100, gemIconX + 11 + 2, rowY + 4);
                    } 
                    this.drawText(106, 88, panelTop + n - 15, 17);
                  }
                } else {
                  if (125 != this.currentPage) {
                    this.drawScrollMarkers(panelTop - 2 - 2, n + 2 + 2 + 2 + 2);
                  }
                  if (14 == this.currentPage) {
                    this.drawString(this.g_szVersion, 15, panelTop + 15, 20);
                  } else if (125 == this.currentPage) {
                    // Rows are 15 pixels apart, and soundPanelRow picks the row that gets the side
                    // arrows.
                    int rowY = this.soundPanelRow * 15 + panelTop + 15 + 2 + 2;
                    this.graphics.setClip(textX + 8, rowY, 7, 10);
                    this.graphics.drawImage(this.arrowImage, textX + 8 - 16, rowY, 20);
                    this.graphics.setClip(176 - textX - 8 - 7, rowY, 7, 10);
                    this.graphics.drawImage(this.arrowImage, 176 - textX - 8 - 7 - 10, rowY, 20);
                    // Text 119 is used with sound effects on, 120 with music on, and 121 otherwise.
                    this.drawText(this.soundEffectsOn ? 119 : (this.musicOn ? 120 : 121), textX + 19, panelTop + 15 + 1, 20);
                  } 
                } 
                this.graphics.setClip(0, 0, 176, 208);
              } else if (!this.pauseMenuOpen || 4 != this.shutterStep) {
                this.graphics.drawImage(this.pauseImage, 3, 192, 20);
              } 
              drawFade();
              // This submenu is shown while pauseMenuOpen with shutterStep 4. The bottom bar and nav icons
              // above are left out in that same state.
              if (pauseMenuOpen && 4 == this.shutterStep) {
                this.selectFont(false);
                switch (this.pauseSubMenu) {
                  case 0:
                    this.drawTextBox(80, 13);
                    this.drawMenuRows(51, 6);
                    this.selectFont(true);
                    this.drawText(19, 88, 62, 3);
                    this.drawText(84, 88, 84, 3);
                    this.drawText(45, 88, 106, 3);
                    this.drawText(86, 88, 128, 3);
                    this.drawText(78, 88, 150, 3);
                    if (this.demoMode) {
                      this.drawText(29, 88, 172, 3);
                    } else {
                      this.drawText(31, 88, 172, 3);
                    } 
                    this.drawScrollMarkers(51, 132);
                    break;
                  case 1:
                    this.drawTextBox(45, 13);
                    this.drawMessage(46 + this.menuCursor, 50, true);
                    this.drawNavIcons(true, false);
                    return;
                  case 2:
                    this.drawTextBox(86, 13);
                    this.drawMenuRows(51, 2);
                    this.selectFont(true);
                    this.drawText(this.soundEffectsOn ? 119 : (this.musicOn ? 120 : 121), 88, 62, 3);
                    this.drawText(6 + this.currentLanguage, 88, 84, 3);
                    this.drawScrollMarkers(51, 44);
                    break;
                  case 3:
                    this.drawTextBox(84, 13);
                    this.drawMessage(85, 50, false);
                    break;
                  case 4:
                    this.drawTextBox(78, 13);
                    this.drawMessage(79, 50, false);
                    break;
                  case 5:
                    if (this.demoMode) {
                      this.drawTextBox(29, 13);
                      this.drawMessage(30, 50, false);
                      break;
                    } 
                    this.drawTextBox(31, 13);
                    this.drawMessage(32, 50, false);
                    break;
                  default:
                    return;
                } 
                this.drawNavIcons(true, true);
              } 
              return;
            } 
            drawTitle();
            drawHint(172, 24);
            selectFont(false);
            drawText(13, 88, 208 - (this.textLineHeight << 1), 3);
            // The prompt appears only once the camera reaches its target, and then blinks. It is
            // hidden 2 of every 16 frames.
            if (this.panY == this.panTargetY && 0 != (this.animFrame >> 1 & 0x7))
              drawText(75, 88, 208 - this.textLineHeight * 6, 3); 
            if (this.musicMutedByInterrupt) {
              try {
                Thread.sleep(200L);
              } catch (Exception exception) {}
              this.enableMusic();
              this.musicMutedByInterrupt = false;
              this.resumeMusic();
              return;
            } 
            return;
          }
        } 
      case 7:
        // The colour bands are mirrored top and bottom and step from the edges toward the middle
        // panel.
        graphics.setColor(15649928);
        this.graphics.fillRect(0, 0, 176, 20);
        this.graphics.fillRect(0, 188, 176, 20);
        this.graphics.setColor(15654314);
        this.graphics.fillRect(0, 20, 176, 7);
        this.graphics.fillRect(0, 181, 176, 7);
        this.graphics.setColor(16772812);
        this.graphics.fillRect(0, 27, 176, 6);
        this.graphics.fillRect(0, 175, 176, 6);
        this.graphics.setColor(16777181);
        this.graphics.fillRect(0, 33, 176, 5);
        this.graphics.fillRect(0, 170, 176, 5);
        this.graphics.setColor(16777198);
        this.graphics.fillRect(0, 38, 176, 132);
        if (0 == this.currentPage) {
          this.graphics.drawImage(this.endingImage, 9, 104, 6);
          this.selectFont(true);
          int textWidth = this.getTextWidth(26);
          // (176 - w) >> 1 centres the text. A width of 100 gives x 38.
          int textX = (176 - textWidth) >> 1;
          this.drawText(26, textX, 197, 6);
          // The arrows are hidden up to frame 32, blink the same way until frame 96, and stay on
          // after that.
          if (this.perfectEnding && (96 < this.animFrame || (32 < this.animFrame && 0 != (this.animFrame >> 1 & 0x7)))) {
            int left = textX - 2 - 11;
            int right = textX + textWidth + 2;
            this.graphics.setClip(left, 191, 11, 12);
            this.graphics.drawImage(this.arrowImage, left - 23, 191, 20);
            this.graphics.setClip(right, 191, 11, 12);
            this.graphics.drawImage(this.arrowImage, right - 23, 191, 20);
            this.graphics.setClip(0, 0, 176, 208);
          } 
        } else {
          this.selectFont(false);
          this.drawText(this.currentPage, 88, 104, 3);
        } 
        drawNavIcons(false, true);
        break;
      default:
        break;
    } 
  }

    private final void drawTrajectory(int targetX, int targetY, int dotFrame, int count, int step) {
        int srcX = entityTable[attachedLauncher + 3];
        int srcY = entityTable[attachedLauncher + 4];
        int dx = targetX - srcX;
        int dy = targetY - srcY;
        int dist = approxDistance(dx, dy);
        int progress = 4608;
        for (int k = 0; k < count; k++) {
            // Positions are 8.8 fixed point. scale is progress/dist with 8 fractional bits: dist
            // 9216 (36 px) and progress 4608 (18 px) give 128, so the dot lands halfway along dx
            // and dy.
            int scale = (progress << 8) / dist;
            int px = srcX + (dx * scale >> 8);
            int py = srcY + (dy * scale >> 8);
            int sx = (px >> 8) - cameraX - 2;
            int sy = (py >> 8) - cameraY - 2;
            int frame = dotFrame;
            // In dotFrame 1 only the dot whose index equals field 22 keeps frame 1; the others use
            // frame 0.
            if (dotFrame == 1 && entityTable[attachedLauncher + 22] != k) {
                frame = 0;
            }
            graphics.setClip(sx, sy, 5, 5);
            graphics.drawImage(spittingIndicatorImage, sx, sy - frame * 5, 20);
            progress += step;
        }
    }

    private final void drawLauncherPaths() {
        if (attachedLauncher == -1 || mapData[pathNodeOffset] == 1) return;
        byte count = mapData[pathNodeOffset];
        int heading = entityTable[attachedLauncher + 10];
        int targetHeading = entityTable[attachedLauncher + 11];
        for (int k = 0; k < count; k++) {
            if (selectedWaypoint != k || heading != targetHeading)
                drawTrajectory((mapData[pathNodeOffset + (k << 1) + 1] & 0xff) * 3 * 1024 + 1536, (mapData[pathNodeOffset + (k << 1) + 2] & 0xff) * 3 * 1024 + 1536, 2, 3, 4608);
        }
        if (heading == targetHeading)
            drawTrajectory(entityTable[attachedLauncher + 8], entityTable[attachedLauncher + 9], 1, trajectoryDotCount, 2304);
        // Later drawing expects the clip to cover the full 176x208 screen again.
        graphics.setClip(0, 0, 176, 208);
    }

    private final void drawEntities() {
        int entity = this.firstEntity;
        do {
            int off = entity * 33;
            if (hasFlags(off, 2048))
                drawEntity(entity);
            if (hasFlags(off, 16384)) {
                int base = off;
                int animRecord = entityTable[base + 23];
                int x = (this.entityTable[base + 3] >> 8) - this.cameraX;
                int y = (this.entityTable[base + 4] >> 8) - this.animData[animRecord + 1] + this.animData[animRecord + 3] - this.cameraY;
                int x0 = x - 10;
                int y0 = y - 37;
                this.graphics.setClip(x0, y0, 21, 37);
                this.graphics.drawImage(this.getItemImage, x0 - this.entityTable[base + 27] * 21, y0, 20);
                this.graphics.setClip(0, 0, 176, 208);
            }
            if (hasFlags(off, 8192)) {
                int base = off;
                int x = (entityTable[base + 3] >> 8) - this.cameraX;
                int y = (this.entityTable[base + 4] - this.entityTable[base + 5] >> 8) - this.cameraY;
                int x0 = x - 15;
                int y0 = y - 18;
                this.graphics.setClip(x0, y0, 30, 26);
                // The bar cycles through four 30-pixel frames, advancing every 2 ticks.
                this.graphics.drawImage(this.starlightImage, x0 - (this.invulnerabilityTimer >> 1) % 4 * 30, y0, 20);
                this.graphics.setClip(0, 0, 176, 208);
            }
            if (entityTable[off + 1] == 13) {

                int base = off;
                byte frame = animData[this.entityTable[base + 26] + this.entityTable[base + 27] + 1];
                int height = this.spriteFrameImages[this.entityTable[base + 31]][frame].getHeight();
                int x = (this.entityTable[base + 3] >> 8) - this.cameraX - 14;
                int y = (this.entityTable[base + 4] - this.entityTable[base + 5] >> 8) - this.cameraY - height + this.animData[this.entityTable[base + 23] + 1] - 9;
                this.graphics.setClip(x, y, 29, 18);
                this.graphics.drawImage(this.knockoutImage, x - (this.entityTable[base + 22] >> 1) % 3 * 29, y, 20);
                this.graphics.setClip(0, 0, 176, 208);
            }
            if (entity != playerIndex && hasFlags(off, 4096)) {
                int base = off;
                byte frame = animData[this.entityTable[base + 26] + this.entityTable[base + 27] + 1];
                int frameSet = this.entityTable[base + 32];
                int x = (this.entityTable[base + 3] >> 8) - this.cameraX - this.frameTable[frameSet][frame << 1];
                int y = (this.entityTable[base + 4] - this.entityTable[base + 5] >> 8) - this.cameraY - this.frameTable[frameSet][(frame << 1) + 1];
                int x0 = x - 24;
                int y0 = y - 6;
                int enemyEnergy = this.entityTable[base + 2];
                // Each 6x6 corner piece picks row 0, 6 or 12 from the sum of two flag bits. The
                // anchors 36, 20, 24 and 40 are BOTTOM|LEFT, TOP|LEFT, TOP|RIGHT and BOTTOM|RIGHT
                // around one point.
                this.graphics.drawRegion(this.enemyLifebarImage, 0, ((enemyEnergy >>> 7 & 1) + (enemyEnergy >>> 6 & 1)) * 6, 6, 6, 0, x0, y0, 36);
                this.graphics.drawRegion(this.enemyLifebarImage, 6, ((enemyEnergy >>> 5 & 1) + (enemyEnergy >>> 4 & 1)) * 6, 6, 6, 0, x0, y0, 20);
                this.graphics.drawRegion(this.enemyLifebarImage, 12, ((enemyEnergy >>> 3 & 1) + (enemyEnergy >>> 2 & 1)) * 6, 6, 6, 0, x0, y0, 24);
                this.graphics.drawRegion(this.enemyLifebarImage, 18, ((enemyEnergy >>> 1 & 1) + (enemyEnergy & 1)) * 6, 6, 6, 0, x0, y0, 40);
                this.graphics.setColor(16777215);
                this.graphics.fillRect(x - 1, y - 1, 2, 2);
            }
        } while ((entity = entityLinks[(entity << 1) + 1]) != -1);
    }

    private final void drawThunderRay(int dir, int x, int y, int iconRow) {
        int count;
        int anchor;
        int stepX;
        int stepY;
        // Bit 0 selects a diagonal: 3 icons 10 pixels apart. Otherwise 4 icons 12 pixels apart
        // span 48 pixels. Bits 1 and 2 pick the axis and side.
        if ((dir & 1) == 0) {
            count = 4;
            anchor = 20;
            if ((dir & 2) != 0) {
                x = x - 6;
                stepX = 0;
                stepY = 12;
                if ((dir & 4) == 0)
                    y = y - 48;
            } else {
                y = y - 6;
                stepX = 12;
                stepY = 0;
                if ((dir & 4) != 0)
                    x = x - 48;
            }
        } else {
            count = 3;
            if ((dir & 2) != 0) {
                anchor = 20;
                stepX = 10;
                stepY = 10;
                if ((dir & 4) == 0) {
                    x = x - 30;
                    y = y - 30;
                }
            } else if ((dir & 4) != 0) {
                anchor = 24;
                stepX = -10;
                stepY = 10;
            } else {
                anchor = 36;
                stepX = 10;
                stepY = -10;
            }
        }
        int curX = x;
        int curY = y;
        for (int k = 0; k < count; k++) {
            random(4);
            graphics.drawRegion(thunderImage, (dir & 1) * 12, iconRow * 12, 12, 12, 0, curX, curY, anchor);
            curX += stepX;
            curY += stepY;
        }
        if ((dir & 1) == 0) {
            if ((dir & 2) != 0)
                drawMapRegion(x, y, 12, curY - y);
            else
                drawMapRegion(x, y, curX - x, 12);
        } else {
            drawMapRegion(minValue(curX, x), minValue(curY, y), absValue(curX - x), absValue(curY - y));
        }
    }

    private final void drawThunder() {
        int x = (entityTable[playerSprite + 3] >> 8) - cameraX;
        int y = (entityTable[playerSprite + 4] >> 8) - cameraY;
        int dir;
        int iconRow;
        if (entityTable[playerSprite + 1] == 4) {
            // Shifting by 5 maps each 32-unit band of field 10 to one direction step.
            dir = entityTable[playerSprite + 10] >> 5;
            iconRow = 0;
        } else {
            y -= entityTable[playerSprite + 5] >> 8;
            dir = 6;
            iconRow = 1;
        }
        drawThunderRay(dir, x, y, iconRow);
        // The two neighbouring directions wrap within 0 to 7, so direction 0 also gets 1 and 7.
        drawThunderRay(dir + 1 & 7, x, y, iconRow);
        drawThunderRay(dir - 1 & 7, x, y, iconRow);
    }

    private final void drawMenuRows(int y, int count) {
        for (int k = 0; count != k; k++) {
            // Slots are 22 pixels apart; the one matching menuCursor is highlighted.
            drawBanner(y, 20, k == menuCursor);
            y += 22;
        }
    }

    private final void drawFade() {
        if (0 != shutterStep || pauseMenuOpen) {
            if (pauseMenuOpen && shutterStep < 4)
                shutterStep++;
            // phase is (shutterStep-1)/2. While pauseMenuOpen, shutterStep climbs to 4 and stays there, which
            // is phase 1 and the mid image. Otherwise it drops by one each call to 0. Only shutterStep
            // 7 or 8 reaches phase 3, the solid fill.
            int phase = shutterStep - 1 >> 1;
            if (3 == phase) {
                graphics.setColor(2232576);
                graphics.fillRect(0, 0, 176, 208);
            } else {
                Image image;
                switch (phase) {
                    case 1:
                    case 5:
                        image = shutter50Image;
                        break;
                    case 2:
                    case 4:
                        image = shutter75Image;
                        break;
                    default:
                        image = shutter25Image;
                        break;
                }
                // The overlay image is repeated every 2 pixels down the 208-pixel screen.
                for (int y = 0; y != 208; y += 2) {
                    graphics.drawImage(image, 0, y, 20);
                }
            }
            if (!pauseMenuOpen || 4 < shutterStep)
                shutterStep--;
        }
    }

    private final void drawHint(int x, int anchor) {
        if (demoMode) {
            // Outside a fade-in the hint blinks: it is hidden when animFrame mod 16 is 0 or 1.
            if (pauseMenuOpen || 0 != (animFrame >> 1 & 7)) {
                selectFont(true);
                drawText(25, x, 2, anchor);
            }
        }
    }

    private final void drawHudCount(int count, int x) {
        graphics.setClip(x, 190, 7, 11);
        // The digit strip is cut into 7-pixel cells; offset 70 shows the cell starting at pixel 70
        // of the strip.
        graphics.drawImage(numbersImage, x - 70, 190, 20);
        drawNumber(count, x + 7 + 2, 190);
    }

    private final void drawCountOutOf(int count, int total, int x, int y) {
        drawNumber(count, x, y);
        x += 7;
        // Digits are 7 pixels wide. The advance assumes count is at most 100 and that 100 is the
        // only three-digit value; count 45 moves 14 pixels.
        if (count >= 10) {
            x += 7;
            if (count == 100) {
                x += 7;
            }
        }
        graphics.setClip(x, y, 7, 11);
        graphics.drawImage(numbersImage, x - 77, y, 20);
        x += 7;
        drawNumber(total, x, y);
    }

    private final void drawEntity(int entity) {
        int base = entity * 33;
        if (!hasFlags(base, 256)) return;
        byte frame = animData[entityTable[base + 26] + entityTable[base + 27] + 1];
        int frameSet = entityTable[base + 32];
        int yOff = entityTable[base + 5] >> 8;
        int y = (entityTable[base + 4] >> 8) - cameraY - frameTable[frameSet][(frame << 1) + 1] - yOff;
        int x = (entityTable[base + 3] >> 8) - cameraX;
        Image image;
        int width = (image = spriteFrameImages[entityTable[base + 31]][frame]).getWidth();
        int height = image.getHeight();
        int drawX;
        if (entityTable[base + 30] == 1) {
            // A mirrored frame measures its anchor offset from the right edge, so width minus the
            // stored offset is used.
            drawX = x - (width - frameTable[frameSet][frame << 1]);
            transformSprite = new Sprite(image);
            // Transform 2 is Sprite.TRANS_MIRROR.
            transformSprite.setTransform(2);
            ((Layer) transformSprite).setPosition(drawX, y);
            transformSprite.paint(graphics);
        } else {
            drawX = x - frameTable[frameSet][frame << 1];
            graphics.drawImage(image, drawX, y, 20);
        }
        // This records the on-screen box of the entity whose index is lockTargetIndex.
        if (hasLockTarget && lockTargetIndex == entity) {
            lockBoxX = drawX;
            lockBoxY = y;
            lockBoxWidth = width;
            lockBoxHeight = height;
        }
        if (entity == playerIndex && entityTable[base + 5] == 0 && playerTile == 16 && entityTable[base + 31] == 0) {
            int bx = x - 15;
            int by = (entityTable[base + 4] >> 8) - cameraY - 5;
            graphics.setClip(bx, by, 30, 13);
            graphics.drawImage(floatImage, bx, by - ((animFrame & 4) >> 2) * 13, 20);
            graphics.setClip(0, 0, 176, 208);
        }
        // drawEntities only calls this with flag 2048 set, so there this repaint is skipped.
        // Otherwise map tiles are drawn back over the entity.
        if (!hasFlags(base, 2048))
            drawMapRegion(drawX, y, width, height);
    }

    private final void drawMapLabel(int labelTextId, int x, int y, boolean showIcon) {
        int localX = x - cameraX;
        int localY = y - 7 - cameraY;
        if (0 < localY + 7) {
            int arrowX = localX - 5;
            int textY;
            // The label is skipped when it lies outside a loose margin around the 176x208 screen.
            if (0 < arrowX + 88 && arrowX < 264 && localY - (textLineHeight << 1) < 208 && (textY = localY - getTextHeight(labelTextId)) < 208) {
                graphics.setClip(arrowX, localY, 10, 7);
                graphics.drawImage(arrowImage, arrowX, localY, 20);
                if (showIcon) {
                    // spaceWidth + 11 >> 1 parses as (spaceWidth+11)/2. The text is shifted
                    // left by half of the icon plus padding, so text and icon are centred
                    // together.
                    int iconX = (localX -= spaceWidth + 11 >> 1) + (getTextWidth(labelTextId) >> 1) + spaceWidth;
                    graphics.setClip(iconX, textY + 2, 11, 12);
                    graphics.drawImage(arrowImage, iconX - 23, textY + 2, 20);
                }
                // Anchor 17 is TOP|HCENTER.
                drawText(labelTextId, localX, textY, 17);
                graphics.setClip(0, 0, 176, 208);
            }
        }
    }

    private final void drawMapRegion(int x, int y, int w, int h) {
        // This converts a screen rectangle to map cells. End indices are exclusive: x+cameraX 30
        // and w 12 give columns 2 to 4. The loops use !=, so w and h must be at least 1.
        int startCol = clamp(0, (x + cameraX) / 12, mapCols);
        int endCol = clamp(0, (x + cameraX + w - 1) / 12 + 1, mapCols);
        int endRow = clamp(0, (y + cameraY + h - 1) / 12 + 1, mapRows);
        for (int row = clamp(0, (y + cameraY) / 12, mapRows); row != endRow; ++row) {
            for (int col = startCol; col != endCol; ++col) {
                int cellPos = layerDataOffset + (row * mapCols + col + planeStride << 1);
                // Each cell is a big-endian 16-bit tile index; 65535 marks an empty cell.
                int tile = (mapData[cellPos] & 255) << 8 | mapData[cellPos + 1] & 255;
                if (65535 != tile)
                    graphics.drawImage(tileImages[tile], col * 12 - cameraX, row * 12 - cameraY, 20);
            }
        }
    }

    // Draws the stacked tile layers of one map cell into the back buffer
    private final void drawTile(int col, int row) {
        // The back buffer wraps every 16 columns and 19 rows of 12-pixel cells, which is 192 by
        // 228 pixels.
        int x = col % 16 * 12;
        int y = row % 19 * 12;
        int pos;
        // Three layer entries are read, planeStride bytes apart. With planeStride 0, end equals
        // pos and nothing is drawn.
        int end = (pos = layerDataOffset + (row * mapCols + col << 1)) + planeStride * 3;
        for (; end != pos; pos += planeStride) {
            int tile = (mapData[pos] & 255) << 8 | mapData[pos + 1] & 255;
            if (65535 != tile)
                backBufferGfx.drawImage(tileImages[tile], x, y, 20);
        }
    }

	// Moves the view, draws the tiles that scroll in and handles contacts between entities
	private final void updateViewAndCollisions() {
		if (introDone) {
			int leadX = 32 * cos(entityTable[playerSprite + 11]) >> 8;
			int leadY = -37 * sin(entityTable[playerSprite + 11]) >> 8;
			// The look-ahead offset moves at most 3 px per call toward the facing-based lead, so
			// turning does not jerk the view.
			if (leadX < this.lookAheadX) {
				this.lookAheadX -= minValue(this.lookAheadX - leadX, 3);
			} else {
				this.lookAheadX += minValue(leadX - this.lookAheadX, 3);
			}
			if (leadY < lookAheadY) {
				lookAheadY -= minValue(lookAheadY - leadY, 3);
			} else {
				lookAheadY += minValue(leadY - lookAheadY, 3);
			}
			this.cameraX = clamp(0, (entityTable[playerSprite + 3] >> 8) - 88 + this.lookAheadX, mapWidthPx - 176);
			int viewY = clamp(0, (entityTable[playerSprite + 4] >> 8) - 104 + lookAheadY, mapHeightPx - 208);
			if (liftView) {
				int height = entityTable[playerSprite + 5] >> 8;
				if (0 == height) {
					liftView = false;
				} else if ((viewY -= height) < cameraY) {
					viewY = cameraY;
				}
			}
			cameraY = viewY;
		} else {
			// Completion is judged by Y alone, and both axes then snap to the target together.
			if (panY + panStepY >= panTargetY) {
				this.panX = this.panTargetX;
				panY = panTargetY;
			} else {
				this.panX += panStepX;
				panY += panStepY;
			}
			this.cameraX = clamp(0, (this.panX >> 8) - 88, mapWidthPx - 176);
			cameraY = clamp(0, (panY >> 8) - 104 + lookAheadY, mapHeightPx - 208);
		}
		// The tile origin is capped so the 16 x 19 tile area (192 x 228 px) drawn around the 176 x
		// 208 view stays inside the map.
		int tileX = minValue(this.cameraX, mapWidthPx - 192) / 12;
		int tileY = minValue(cameraY, mapHeightPx - 228) / 12;
		if (tileX != this.drawnTileCol) {
			int fromCol;
			int toCol;
			if (tileX < this.drawnTileCol) {
				fromCol = tileX;
				toCol = this.drawnTileCol;
			} else {
				// Only the newly exposed columns are drawn. For example, drawnTileCol 3 and tileX 5
				// draw columns 19 and 20, and moving left draws tileX up to drawnTileCol - 1.
				fromCol = this.drawnTileCol + 16;
				toCol = tileX + 16;
			}
			for (; toCol != fromCol; fromCol++) {
				int rowEnd = tileY + 19;
				for (int row = tileY; rowEnd != row; row++) {
					drawTile(fromCol, row);
				}
			}
			this.drawnTileCol = tileX;
		}
		if (tileY != this.drawnTileRow) {
			int fromRow;
			int toRow;
			if (tileY < this.drawnTileRow) {
				fromRow = tileY;
				toRow = this.drawnTileRow;
			} else {
				// Rows use the already updated tileX, so the strip matches the new column range.
				fromRow = this.drawnTileRow + 19;
				toRow = tileY + 19;
			}
			for (; toRow != fromRow; fromRow++) {
				int colEnd = tileX + 16;
				for (int col = tileX; colEnd != col; col++) {
					drawTile(col, fromRow);
				}
			}
			this.drawnTileRow = tileY;
		}
		if (this.cameraX < 12) {
			this.boundsMinX = 0;
		} else {
			// The contact bounds extend 24 px (6144) left and 12 px up past the view, both in
			// 8-bit fixed point. They clamp to 0 near the map edge.
			this.boundsMinX = (this.cameraX << 8) - 6144;
		}
		if (this.cameraY < 12) {
			this.boundsMinY = 0;
		} else {
			this.boundsMinY = this.cameraY - 12 << 8;
		}
		this.boundsMaxX = this.boundsMinX + 102400;
		this.boundsMaxY = this.boundsMinY + 71680;
		// Cleared every call, so any trigger contact must recur each frame to keep an action
		// pending.
		pendingPage = 0;
		// entityLinks holds two ints per entity, and the second one is the next index, with -1 ending
		// the list. Each pair is visited once, later entity against earlier.
		for (int first = this.firstEntity; -1 != first; first = entityLinks[(first << 1) + 1]) {
			int firstOfs = first * 33;
			int firstType = entityTable[firstOfs];
			for (int second = entityLinks[(first << 1) + 1]; -1 != second; second = entityLinks[(second << 1) + 1]) {
				int secondOfs = second * 33;
				int secondType = entityTable[secondOfs];
				// Put the player, else a movable entity, first
				int order;
				if (firstType == 1) {
					order = 0;
				} else if (secondType == 1) {
					order = 1;
				} else if (isMovableType(firstType)) {
					order = 0;
				} else {
					if (!isMovableType(secondType)) {
						continue;
					}
					order = 1;
				}
				int typeA;
				int typeB;
				int ofsA;
				int ofsB;
				if (order == 0) {
					typeA = firstType;
					typeB = secondType;
					ofsA = firstOfs;
					ofsB = secondOfs;
				} else {
					typeA = secondType;
					typeB = firstType;
					ofsA = secondOfs;
					ofsB = firstOfs;
				}
				boolean movableA = isMovableType(typeA);
				boolean movableB = isMovableType(typeB);
				// Side A needs flag 64 to touch a movable B and flag 128 to touch a non-movable B,
				// and B needs the same flags toward A. The pair is skipped unless both sides
				// accept.
				if ((hasFlags(ofsA, 64) || !movableB) && (hasFlags(ofsA, 128) || movableB) && (hasFlags(ofsB, 64) || !movableA)
						&& (hasFlags(ofsB, 128) || movableA)) {
					if (typeA == 1) {
						if (collides(ofsA, ofsB)) {
							int type = typeB;
							int other = ofsB;
							this.activeSprite = this.playerSprite;
							switch (type) {
								case 4:
								case 11:
								case 31:
								case 32:
								case 33:
								case 37:
								case 38:
								case 39:
									// 43690 is two thirds of 65535. Above it these tiles do not
									// push the player.
									if (this.temperature <= 43690) {
										int pushX;
										int pushY;
										if (type == 31) {
											pushX = 0;
											pushY = -this.pushForce;
										} else if (type == 32) {
											pushX = this.pushForce * this.cos(19) >> 8;
											pushY = -this.pushForce * this.sin(19) >> 8;
										} else if (type == 11) {
											pushX = this.pushForce;
											pushY = 0;
										} else if (type == 38) {
											pushX = this.pushForce * this.cos(19) >> 8;
											pushY = this.pushForce * this.sin(19) >> 8;
										} else if (type == 33) {
											pushX = 0;
											pushY = this.pushForce;
										} else if (type == 37) {
											pushX = -this.pushForce * this.cos(19) >> 8;
											pushY = this.pushForce * this.sin(19) >> 8;
										} else if (type == 4) {
											pushX = -this.pushForce;
											pushY = 0;
										} else {
											pushX = -this.pushForce * this.cos(19) >> 8;
											pushY = -this.pushForce * this.sin(19) >> 8;
										}
										int velX = this.entityTable[this.activeSprite + 13];
										int velY = this.entityTable[this.activeSprite + 14];
										int speed = this.entityTable[this.activeSprite + 15];
										// The push is skipped while the cooldown is non-negative
										// and the player is already moving with a non-negative
										// component along the push.
										if (this.pushCooldown >= 0 && speed != 0 && velX * pushX + velY * pushY >= 0) {
											continue;
										}
										this.addPush(pushX, pushY);
										this.pushCooldown = 5;
										this.playSound(0);
									}
									continue;
								case 5:
								case 6:
								case 7:
								case 8:
								case 15:
								case 16:
								case 34:
								case 44:
									this.setEntityTarget(this.playerSprite, this.entityTable[other + 6], this.entityTable[other + 7], true);
									this.setSpeed(-maxValue(586, this.entityTable[this.playerSprite + 15]));
									break;
								case 9:
									{
										// Bounce the player off a round obstacle
										int otherX = this.entityTable[other + 3];
										int otherY = this.entityTable[other + 4];
										int playerX = this.entityTable[this.playerSprite + 3];
										int playerY = this.entityTable[this.playerSprite + 4];
										int velX = this.entityTable[this.playerSprite + 13];
										int velY = this.entityTable[this.playerSprite + 14];
										int zero = 0;
										int dx = playerX - otherX;
										int dy = playerY - otherY;
										int dist;
										// Bounces only while the player moves toward the obstacle
										// centre, so a player already leaving is not bounced back
										// in.
										if ((dist = approxDistance(dx, dy)) != 0 && velX * dx + velY * dy <= 0) {
											int dxSq = dx * dx >> 8;
											int dySq = dy * dy >> 8;
											int cos2 = dxSq - dySq;
											int sin2a;
											int sin2b = sin2a = dx * dy >> 7;
											int negCos2 = dySq - dxSq;
											// Reflects the velocity off the normal (dx, dy): v -
											// 2(v·n)n/|n|². The >>8 and >>7 keep the squares and
											// the doubled cross term on the same scale, so the sum
											// of squares cancels that scale.
											int reflX = -(velX * cos2 + velY * sin2a) / (dxSq + dySq);
											int reflY = -(velX * sin2b + velY * negCos2) / (dxSq + dySq);
											int newVelX = reflX;
											int newVelY = reflY;
											int newSpeed = approxDistance(newVelX, newVelY);
											// dx * scale >> 8 gives a push of length 606720 >> 8 =
											// 2370 fixed-point units (about 9.3 px) along the
											// normal, whatever the distance. dist is known to be
											// non-zero here.
											int scale = 606720 / dist;
											this.addPush(dx * scale >> 8, dy * scale >> 8);
											this.entityTable[this.playerSprite + 13] = newVelX;
											this.entityTable[this.playerSprite + 14] = newVelY;
											this.entityTable[this.playerSprite + 15] = newSpeed;
											this.playSound(17);
											this.activeSprite = other;
											this.resetStep(1);
										}
										continue;
									}
								case 10:
								case 35:
									this.goalReached = true;
									this.activeSprite = this.playerSprite;
									this.setPlayerState(11);
									break;
								case 12:
									if (0 == this.currentPage) {
										this.pendingPage = 87 + doorStage(this.entityTable[other + 3], this.entityTable[other + 4]);
									}
									break;
								case 13:
									if (0 == this.currentPage) {
										this.pendingPage = 14;
									}
									break;
								case 14:
								case 48:
									if (1 == this.currentStage && 0 == this.currentPage) {
										this.pendingPage = 46;
										break;
									}
									this.pendingPage = Integer.MAX_VALUE;
									break;
								case 17:
									this.openUpSellUrl();
									this.pendingPage = Integer.MAX_VALUE;
									break;
								case 18:
									if (0 == this.currentPage) {
										this.pendingPage = 125;
										this.soundPanelRow = 0;
									}
									break;
								case 19:
									this.openDemoUrl();
									this.pendingPage = Integer.MAX_VALUE;
									break;
								case 20:
									if (0 == this.currentPage) {
										this.pendingPage = 6 + this.currentLanguage;
									}
									break;
								case 22:
									this.gemCount++;
									this.activeSprite = other;
									this.setAnimation(1, 1);
									this.clearFlags(1248);
									this.addFlags(2048);
									continue;
								case 23:
									this.playSound(16);
									this.waterDropCount++;
									this.entityTable[other + 27] = 0;
									this.entityTable[other + 22] = 10;
									this.entityTable[other + 21] = 16384;
									continue;
								case 24:
									{
										this.playSound(15);
										int heartCap = this.maxHearts << 1;
										int hearts = this.entityTable[this.playerSprite + 2];
										if (heartCap != hearts) {
											int added = 0;
											// Hearts count in halves, so maxHearts << 1 is the
											// cap. Each added half bumps its heart's slot. For
											// example, 5 halves with cap 8 bump slots 2 and 3 and
											// end at 7.
											for (; added < 2 && hearts < heartCap; hearts++, added++) {
												this.lifeBarFill[hearts >> 1]++;
											}
											this.entityTable[this.playerSprite + 2] = hearts;
										}
										this.entityTable[other + 27] = 0;
										this.entityTable[other + 22] = 10;
										this.entityTable[other + 21] = 16384;
										continue;
									}
								case 25:
									if (this.releasedLauncher != other) {
										this.temperature = 32767;
										this.setForm(1);
										this.clearFlags(34815);
										this.inputLocked = true;
										this.canCoolDown = false;
										this.canWarmUp = false;
										this.activeSprite = other;
										this.attachedLauncher = other;
										this.releasedLauncher = -1;
										this.selectedWaypoint = 0;
										// 3072 is one 12 px tile in 8-bit fixed point.
										int tileCol = this.entityTable[this.playerSprite + 3] / 3072;
										int tileRow = this.entityTable[this.playerSprite + 4] / 3072;
										int searchCol = tileCol;
										// Find the nearest node of the current path group
										int best = Integer.MAX_VALUE;
										int pos = this.pathDataOfs;
										for (int group = 0; group != this.layerCount; group++) {
											// Path data per group: a node count byte, then for
											// each node x, y and a link count byte followed by
											// that many byte pairs. Every group is walked because
											// groups have no fixed size.
											for (int nodes = this.mapData[pos++]; 0 != nodes; nodes--) {
												int nodeX = this.mapData[pos++] & 0xff;
												int nodeY = this.mapData[pos++] & 0xff;
												int dist;
												if (this.currentLayer == group && (dist = approxDistance(nodeX - searchCol, nodeY - tileRow)) < best) {
													// pathNodeOffset is left pointing at the node's link
													// count byte, just past x and y.
													this.pathNodeOffset = pos;
													best = dist;
												}
												// The left operand reads the link count and advances
												// pos first, so this skips the count byte plus two
												// bytes per link.
												pos = (this.mapData[pos++] << 1) + pos;
											}
										}
										this.alignToPath();
										this.aimAtWaypoint();
										int angleDiff;
										// Angles wrap at 256. A difference below 128 selects
										// direction 0 and above 128 direction 1. Exactly 128 keeps
										// the old value.
										if ((angleDiff = this.entityTable[this.activeSprite + 10] - this.entityTable[this.activeSprite + 11] & 0xff) < 128) {
											this.entityTable[this.activeSprite + 12] = 0;
											continue;
										}
										if (128 < angleDiff) {
											this.entityTable[this.activeSprite + 12] = 1;
										}
									}
									continue;
								case 26:
									this.invulnerabilityTimer = 160;
									this.addFlags(8192);
									this.entityTable[other + 27] = 0;
									this.entityTable[other + 22] = 10;
									this.entityTable[other + 21] = 16384;
									break;
								case 28:
									this.playSound(15);
									// maxHearts never goes past 7. Filling hearts uses
									// this.activeSprite, which is still the player here. The HUD's
									// lifeBarFill are refilled with it, new heart included.
									if (this.maxHearts + 1 <= 7) {
										this.maxHearts++;
										this.entityTable[this.activeSprite + 2] = this.maxHearts << 1;
										this.refillHearts();
									}
									this.recordData[stageRecordOffset(this.currentStage)] |= 1;
									this.saveRecord();
									this.entityTable[other + 27] = 0;
									this.entityTable[other + 22] = 10;
									this.entityTable[other + 21] = 16384;
									break;
								case 29:
								case 42:
								case 43:
									if (this.temperature > 43690) {
										if (type == 42) {
											continue;
										}
										if (type == 29) {
											this.activeSprite = other;
											this.setAnimation(1, 1);
										}
									}
									if (this.temperature < 21845 && type == 43 && this.entityTable[this.playerSprite + 1] == 4) {
										this.activeSprite = other;
										this.setAnimation(1, 1);
									}
									if (type == 42) {
										// Copies fields 6 and 7 back into the position, stops X
										// motion, then steps one pixel vertically away from the
										// other entity until the boxes no longer overlap.
										this.entityTable[this.playerSprite + 3] = this.entityTable[this.playerSprite + 6];
										this.entityTable[this.playerSprite + 4] = this.entityTable[this.playerSprite + 7];
										int otherY = this.entityTable[other + 4];
										int playerY = this.entityTable[this.playerSprite + 4];
										this.entityTable[this.playerSprite + 13] = 0;
										int stepY;
										if (playerY < otherY) {
											stepY = -256;
										} else {
											stepY = 256;
										}
										while (this.collides(this.playerSprite, other)) {
											this.entityTable[this.playerSprite + 4] += stepY;
										}
									} else {
										this.slideOffObstacle(this.playerSprite, other);
									}
									this.activeSprite = this.playerSprite;
									if (this.entityTable[this.activeSprite + 1] == 15) {
										this.forgetLauncher();
										this.setPlayerState(0);
										int posX = this.entityTable[this.activeSprite + 3];
										int posY = this.entityTable[this.activeSprite + 4];
										int tile;
										if ((tile = this.tileAtPoint(posX, posY)) == 13) {
											int offset = this.distanceToStepBottom(posX, posY);
											this.entityTable[this.activeSprite + 4] += offset;
											this.entityTable[this.activeSprite + 5] += offset;
											this.liftView = true;
										}
									}
									continue;
								case 36:
									this.temperature = 65535;
									break;
								case 45:
									this.temperature = 0;
									break;
								default:
									break;
							}
							if (isMovableType(type)) {
								if (!this.hasFlags(this.playerSprite, 8192) && (this.entityTable[this.playerSprite + 1] != 4 || !this.hasFlags(other, 32768))) {
									if (this.entityTable[other + 1] != 9) {
										if (this.entityTable[this.playerSprite + 1] != 9 && this.invulnerabilityTimer == 0) {
											this.setEntityTarget(this.playerSprite, this.entityTable[other + 6], this.entityTable[other + 7], true);
											this.setPlayerState(9);
										}
										if (this.entityTable[other + 1] == 4) {
											this.activeSprite = other;
											switch (type) {
												case 21:
													this.setHopperState(5);
													break;
												case 27:
													this.setChaserState(0);
													break;
												case 40:
													this.setFlyerState(0);
													break;
												default:
													break;
											}
										}
									}
								} else {
									if (this.entityTable[this.playerSprite + 31] == 1 && this.entityTable[this.playerSprite + 1] == 4) {
										this.setSpeed(0);
										this.setPlayerState(2);
									}
									this.setEntityTarget(other, this.entityTable[this.playerSprite + 6], this.entityTable[this.playerSprite + 7], true);
									this.setEnemyState(other, 9);
									if (this.entityTable[other + 2] > 0) {
										this.playSound(3);
									}
								}
							}
						}
					} else if (!movableB && collides(ofsA, ofsB)) {
						int type = typeB;
						int other = ofsB;
						int movable = ofsA;
						switch (type) {
							case 29:
							case 42:
							case 43:
								this.slideOffObstacle(movable, other);
								break;
							default:
								break;
						}
					}
				}
			}
			// signPageFired makes a pending action fire once. It is released only after a frame with
			// no trigger contact. Integer.MAX_VALUE fires with no message.
			if (0 == currentPage) {
				if (0 == pendingPage) {
					signPageFired = false;
				} else if (!signPageFired && pageRearmFrame < animFrame) {
					setSpeed(-maxValue(586, entityTable[playerSprite + 15]));
					if (Integer.MAX_VALUE != pendingPage) {
						openPage(pendingPage);
					}
					signPageFired = true;
				}
			}
		}
	}

	// Puts the launcher on the centre of its path node, whose cell sits just before the link count
	private final void alignToPath() {
		entityTable[activeSprite + 3] = (mapData[pathNodeOffset - 2] & 0xff) * 3072 + 1536;
		entityTable[activeSprite + 4] = (mapData[pathNodeOffset - 1] & 0xff) * 3072 + 1536;
	}

	// Tile type at a fixed-point map position, -1 outside the map
	private final int tileAtPoint(int x, int y) {
		// Negative coordinates are rejected before dividing, since % and / would round toward zero
		// into column or row 0.
		if (x >= 0 && y >= 0) {
			int px = x >> 8;
			int py = y >> 8;
			int subX = px % 12;
			int subY = py % 12;
			int col = px / 12;
			int row = py / 12;
			if (col < mapCols && row < mapRows) {
				int ofs = attributePlaneOffset + (col + row * mapCols << 1);
				int cell = (mapData[ofs] & 0xff) << 8 | mapData[ofs + 1] & 0xff;
				// The low bit selects the diagonal that splits the cell into two tiles
				if (0 == (cell & 1)) {
					// With bit 0 clear, the half below the anti-diagonal (12 - subY < subX) takes
					// b. With the bit set, the half above the main diagonal takes a.
					if (12 - subY < subX * 12 / 12) {
						return (cell >> 1) % 19;
					}
					return cell / 38;
				}
				if (subY < subX * 12 / 12) {
					return cell / 38;
				}
				return (cell >> 1) % 19;
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Same split rule as tileAtPoint, with the cell and in-cell offsets given directly. Negative
	 * indices return -1.
	 */
	private final int tileAt(int col, int row, int subX, int subY) {
		if (col >= 0 && col < mapCols && row >= 0 && row < mapRows) {
			int ofs = attributePlaneOffset + (col + row * mapCols << 1);
			int cell = (mapData[ofs] & 0xff) << 8 | mapData[ofs + 1] & 0xff;
			if (0 == (cell & 1)) {
				if (12 - subY < subX * 12 / 12) {
					return (cell >> 1) % 19;
				}
				return cell / 38;
			}
			if (subY < subX * 12 / 12) {
				return cell / 38;
			}
			return (cell >> 1) % 19;
		}
		return -1;
	}

	// Returns 14 if the edge of the box facing the movement touches a tile of type 14
	private final int checkEdgeTiles(int moveX, int moveY, int left, int right, int top, int bottom) {
		// The column edge is tested before the row edge. A zero movement on an axis skips that
		// edge.
		int columnHit = -1;
		int rowHit = -1;
		if (moveX > 0) {
			columnHit = scanColumn(right, top, bottom);
		} else if (moveX < 0) {
			columnHit = scanColumn(left, top, bottom);
		}
		if (columnHit == 14) {
			return 14;
		}
		if (moveY > 0) {
			rowHit = scanRow(bottom, left, right);
		} else if (moveY < 0) {
			rowHit = scanRow(top, left, right);
		}
		if (rowHit == 14) {
			return 14;
		}
		return -1;
	}

	private final int scanColumn(int x, int top, int bottom) {
		int px = x >> 8;
		int py = top >> 8;
		int endY = bottom >> 8;
		int col = px / 12;
		int subX = px % 12;
		int y = py;
		int row = py / 12;
		int subY = py % 12;
		// Walks one pixel at a time from top to bottom inclusive, crossing into the next row every
		// 12 px. Only tile 14 stops the scan.
		while (y <= endY) {
			if (14 == tileAt(col, row, subX, subY)) {
				return 14;
			}
			y++;
			if (++subY >= 12) {
				subY = 0;
				row++;
			}
		}
		return -1;
	}

   // Scans a horizontal run of tiles and reports 14 if any of them is tile 14
   private final int scanRow(int y, int left, int right) {
      // Coordinates are 8.8 fixed point. The map is split into tiles of 12 by 12 pixels, addressed
      // by tile and pixel.
      int py = y >> 8;
      int px = left >> 8;
      int endX = right >> 8;
      int row = py / 12;
      int subY = py % 12;
      int x = px;
      int col = px / 12;

      for(int subX = px % 12; x <= endX; ++x) {
         if(14 == this.tileAt(col, row, subX, subY)) {
            return 14;
         }

         ++subX;
         if(subX >= 12) {
            subX = 0;
            ++col;
         }
      }

      return -1;
   }

   /**
    * Samples the segment every 768 units (3 pixels) and fails on tile 14 or 13, or wherever the
    * tile-17 state differs from the start. Example: length 3000 is checked at ratios 65, 131 and
    * 196 out of 256. Both endpoints must also agree on tile 17.
    */
   private final boolean hasClearLine(int fromX, int fromY, int toX, int toY) {
      int dx = toX - fromX;
      int dy = toY - fromY;
      int length = approxDistance(dx, dy);
      boolean startRaised = 17 == this.tileAtPoint(fromX, fromY);

      for(int step = 768; step < length; step += 768) {
         int ratio = (step << 8) / length;
         int tile;
         if((tile = this.tileAtPoint(fromX + (dx * ratio >> 8), fromY + (dy * ratio >> 8))) == 14 || tile == 13) {
            return false;
         }

         if(startRaised != (17 == tile)) {
            return false;
         }
      }

      boolean endRaised = 17 == this.tileAtPoint(toX, toY);
      if(startRaised == endRaised) {
         return true;
      } else {
         return false;
      }
   }

   // Picks a passable step: axis-aligned first, then the move rotated 45 degrees either way
   private final void computeSlideStep(int x, int y, int moveX, int moveY) {
      int currentTile = this.tileAtPoint(x, y);
      // A diagonal move tries pure X and then pure Y before any rotation.
      if(moveX != 0 && moveY != 0) {
         int nextTile = this.tileAtPoint(x + moveX, y);
         if(isPassable(currentTile, nextTile)) {
            this.slideX = moveX;
            this.slideY = 0;
            return;
         }

         nextTile = this.tileAtPoint(x, y + moveY);
         if(isPassable(currentTile, nextTile)) {
            this.slideX = 0;
            this.slideY = moveY;
            return;
         }
      }

      // A zero move leaves nothing to rotate, and this check keeps the rotated magnitude out of
      // the divisor.
      int length = approxDistance(moveX, moveY);
      if(length == 0) {
         this.slideX = 0;
         this.slideY = 0;
      } else {
         // (x - y, x + y) is the move turned 45 degrees, which also grows it; scale brings it back
         // to the original length in 1/256 steps.
         int rotatedX = -moveY + moveX;
         int rotatedY = moveX + moveY;
         int scale = (length << 8) / approxDistance(rotatedX, rotatedY);
         int candidateX = rotatedX * scale >> 8;
         int candidateY = rotatedY * scale >> 8;
         int candidateTile = this.tileAtPoint(x + candidateX, y + candidateY);
         if(isPassable(currentTile, candidateTile)) {
            this.slideX = candidateX;
            this.slideY = candidateY;
         } else {
            rotatedX = moveY + moveX;
            rotatedY = -moveX + moveY;
            scale = (length << 8) / approxDistance(rotatedX, rotatedY);
            candidateX = rotatedX * scale >> 8;
            candidateY = rotatedY * scale >> 8;
            candidateTile = this.tileAtPoint(x + candidateX, y + candidateY);
            if(isPassable(currentTile, candidateTile)) {
               this.slideX = candidateX;
               this.slideY = candidateY;
            } else {
               this.slideX = 0;
               this.slideY = 0;
            }
         }
      }
   }

   /**
    * Tiles 13 to 16 always block. Tile 17 can be entered only from tile 17 and left only for tiles
    * 0 to 4.
    */
   private static boolean isPassable(int fromTile, int toTile) {
      if(toTile != 14 && toTile != 13 && toTile != 15 && toTile != 16) {
         if(fromTile == 17 || toTile != 17) {
            if(fromTile != 17 || toTile <= 4) {
               return true;
            }

            return false;
         }
      }

      return false;
   }

   private int getFrameHeight(int entity) {
      // Entity is the base index of a record in entityTable. Slots 26 and 27 together select a
      // byte in animData.
      byte frameIndex = this.animData[this.entityTable[entity + 26] + this.entityTable[entity + 27] + 1];
      int frameSet = this.entityTable[entity + 32];
      // Frame entries come in pairs, and this reads the second value of the pair.
      return this.frameTable[frameSet][frameIndex * 2 + 1];
   }

   private final int distanceToStepTop(int x, int y) {
      int px = x >> 8;
      int py = y >> 8;
      int col = px / 12;
      int subX = px % 12;
      int row = py / 12;
      int subY = py % 12;

      while(13 == this.tileAt(col, row, subX, subY)) {
         --py;
         --subY;
         if(subY < 0) {
            subY = 11;
            --row;
         }
      }

      // The distance in 8.8 units from y up to the first non-13 row above it.
      return y - (py << 8);
   }

   private final int distanceToStepBottom(int x, int y) {
      int px = x >> 8;
      int py = y >> 8;
      int col = px / 12;
      int subX = px % 12;
      int row = py / 12;
      int subY = py % 12;

      while(13 == this.tileAt(col, row, subX, subY)) {
         ++py;
         ++subY;
         if(subY >= 12) {
            subY = 0;
            ++row;
         }
      }

      // The distance in 8.8 units from y down to the first non-13 row below it.
      return (py << 8) - y;
   }

   // Height of the first run of tile 13 below y within range, or -1 if tile 14 comes first or none is found
   private int findStepHeight(int x, int y, int range) {
      int px = x >> 8;
      int startY = y >> 8;
      int py = startY;
      // The range is in 8.8 units, and the scan includes the last row.
      int endY = startY + (range >> 8);
      int col = px / 12;
      int subX = px % 12;
      int row = startY / 12;
      int subY = startY % 12;

      while(py <= endY) {
         int tile = this.tileAt(col, row, subX, subY);
         if(tile == 13) {
            int rowPixelY = py << 8;
            return this.distanceToStepTop(x, rowPixelY) + this.distanceToStepBottom(x, rowPixelY);
         }

         if(tile == 14) {
            return -1;
         }

         ++py;
         ++subY;
         if(subY >= 12) {
            subY = 0;
            ++row;
         }
      }

      return -1;
   }

   private final void setTarget(int targetX, int targetY, boolean updateAngle) {
      if(updateAngle) {
         // Slot 11 holds the target angle, taken from the target's offset from the position in
         // slots 3 and 4.
         this.entityTable[this.activeSprite + 11] = getAngle(targetX - this.entityTable[this.activeSprite + 3], targetY - this.entityTable[this.activeSprite + 4]);
      }

      this.entityTable[this.activeSprite + 8] = targetX;
      this.entityTable[this.activeSprite + 9] = targetY;
   }

   private final void setEntityTarget(int entity, int targetX, int targetY, boolean updateAngle) {
      if(updateAngle) {
         this.entityTable[entity + 11] = getAngle(targetX - this.entityTable[entity + 3], targetY - this.entityTable[entity + 4]);
      }
      this.entityTable[entity + 8] = targetX;
      this.entityTable[entity + 9] = targetY;
   }

   // Angles are in 256 steps per turn, so the difference wraps around
   private static boolean isWithinRange(int angleDiff, int limit) {
      // The difference is expected in 0..255, and either way around the circle counts.
      if(angleDiff <= limit || 256 - angleDiff <= limit) {
         return true;
      } else {
         return false;
      }
   }

   // Turns the active entity's angle toward its target angle by its type's turn rate
   private final void stepAngle(boolean chooseDirection) {
      int currentAngle = this.entityTable[this.activeSprite + 10];
      int targetAngle = this.entityTable[this.activeSprite + 11];
      if(currentAngle != targetAngle) {
         byte turnRate;
         switch(this.entityTable[this.activeSprite]) {
         case 1:
            turnRate = 32;
            break;
         case 3:
            turnRate = 16;
            break;
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 22:
         case 23:
         case 24:
         case 26:
         case 28:
         case 29:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
         case 42:
         case 43:
         case 44:
         case 45:
         case 48:
         case 49:
         case 50:
         // With a rate of 0 the angle never reaches a different target, so these types do not
         // turn.
         default:
            turnRate = 0;
            break;
         case 21:
            turnRate = 6;
            break;
         case 25:
            turnRate = 16;
            break;
         case 27:
            turnRate = 10;
            break;
         case 30:
            turnRate = 10;
            break;
         case 40:
            turnRate = 16;
            break;
         case 41:
            turnRate = 8;
            break;
         case 46:
            turnRate = 10;
            break;
         case 47:
            turnRate = 10;
         }

         byte rate = turnRate;
         int turnDirection = this.entityTable[this.activeSprite + 12];
         // The difference wraps into 0..255, where values below 128 mean the angle is past the
         // target. Example: angle 10 and target 250 give 16. At rate 32 it snaps to the target,
         // and at rate 6 it turns down to 4.
         int angleDiff = currentAngle - targetAngle & 255;
         if(isWithinRange(angleDiff, rate)) {
            this.entityTable[this.activeSprite + 10] = targetAngle;
         } else {
            if(chooseDirection) {
               if(angleDiff < 128) {
                  turnDirection = 0;
               } else if(128 < angleDiff) {
                  turnDirection = 1;
               }
            }

            if(turnDirection == 1) {
               this.entityTable[this.activeSprite + 10] = currentAngle + rate & 255;
            } else {
               this.entityTable[this.activeSprite + 10] = currentAngle - rate & 255;
            }
         }

         this.entityTable[this.activeSprite + 12] = turnDirection;
      }

   }

	/**
	 * Advances the entity at activeSprite by one tick. It moves the entity through the tile map
	 * in sub-steps and resolves slopes, walls and triggers. It then applies force, TIME2, friction
	 * and a speed cap, and writes the results back. Positions and velocities are 8.8 fixed point.
	 */
	private final void updatePhysics() {
		stepAngle(true);
		int targetAngle = entityTable[activeSprite + 11];
		int boxDataOffset = entityTable[activeSprite + 23];

		// The movement bounds come from four bytes at boxDataOffset. minX and minY are the low limits,
		// maxX and maxY the high ones, all shifted into 8.8.
		int minX = animData[boxDataOffset] << 8;
		int minY = animData[boxDataOffset + 1] << 8;
		int maxX = (mapWidthPx - animData[boxDataOffset + 2] << 8) + minX;
		int maxY = (mapHeightPx - animData[boxDataOffset + 3] << 8) + minY;
		// boxLeft to boxBottom are the box edges relative to the position, used only for collision tests.
		int boxLeft = -(animData[boxDataOffset] << 8);
		int boxTop = -(animData[boxDataOffset + 1] << 8);
		int boxRight = boxLeft + (animData[boxDataOffset + 2] << 8);
		int boxBottom = boxTop + (animData[boxDataOffset + 3] << 8);
		int type = entityTable[activeSprite];
		int posX = entityTable[activeSprite + 3];
		int posY = entityTable[activeSprite + 4];
		int height = entityTable[activeSprite + 5];
		int vx = entityTable[activeSprite + 13];
		int vy = entityTable[activeSprite + 14];
		int speed = entityTable[activeSprite + 15];
		int verticalSpeed = entityTable[activeSprite + 17];
		int force = entityTable[activeSprite + 18];
		int pushX = entityTable[activeSprite + 19];
		int pushY = entityTable[activeSprite + 20];
		int slopePullX = 0;
		int slopePullY = 0;
		// Slots 6 and 7 keep the position from before this tick.
		entityTable[activeSprite + 6] = posX;
		entityTable[activeSprite + 7] = posY;
		int startTile;
		int currentTile = startTile = tileAtPoint(posX, posY);
		// Each pass consumes 256, so the loop runs ceil(speed / 256) times and at least once. For
		// example, speed 600 gives passes at 600, 344 and 88.
		int remainingDistance = speed;

		do {
			int prevX = posX;
			int prevY = posY;
			int prevTile = currentTile;
			int stepX = 0;
			int stepY = 0;
			// This is the unit direction in 8.8. With speed zero the step stays zero and no
			// division happens.
			if (speed != 0) {
				stepX = (vx << 8) / speed;
				stepY = (vy << 8) / speed;
			}
			// slope tiles bend the step and pull the entity downhill
			switch (tileAtPoint(posX, posY)) {
				case 5:
					if (height == 0) {
						slopePullY = slopePull;
					} else if (hasFlags(activeSprite, 4)) {
						// 181/256 is about 0.707 and 362/256 about 1.414, so height moves by the
						// step divided by about 1.414 while stepY is multiplied by about 1.414.
						height += stepY * 181 >> 8;
					}
					stepY = stepY * 362 >> 8;
					break;
				case 6:
					{
						int cos = cos(-8);
						int sin = sin(-8);
						int rotatedY = (stepX = stepX * cos - stepY * sin >> 8) * sin + stepY * cos >> 8;
						if (height == 0) {
							slopePullX = -(slopePull * cos(32) >> 8);
							slopePullY = slopePull * sin(32) >> 8;
						} else if (hasFlags(activeSprite, 4)) {
							height -= (stepX * cos(32) - rotatedY * sin(32) >> 8) * 181 >> 8;
						}
						stepY = rotatedY * 362 >> 8;
						break;
					}
				case 7:
					{
						int skewedX = stepX + (-stepY * 181 >> 8);
						int skewedY = stepY * 181 >> 8;
						int cos = cos(-32);
						int sin = sin(-32);
						int rotatedY = (stepX = skewedX * cos - skewedY * sin >> 8) * sin + skewedY * cos >> 8;
						if (height == 0) {
							slopePullX = -slopePull;
						} else if (hasFlags(activeSprite, 4)) {
							height -= stepX * 181 >> 8;
						}
						stepY = rotatedY * 362 >> 8;
						break;
					}
				case 8:
					{
						int cos = cos(8);
						int sin = sin(8);
						int rotatedY = (stepX = stepX * cos - stepY * sin >> 8) * sin + stepY * cos >> 8;
						if (height == 0) {
							slopePullX = -(slopePull * cos(32) >> 8);
							slopePullY = -(slopePull * sin(32) >> 8);
						} else if (hasFlags(activeSprite, 4)) {
							height -= (stepX * cos(-32) - rotatedY * sin(-32) >> 8) * 181 >> 8;
						}
						stepY = rotatedY * 120 >> 8;
						break;
					}
				case 9:
					if (height == 0) {
						slopePullY = -slopePull;
					} else if (hasFlags(activeSprite, 4)) {
						height -= stepY * 181 >> 8;
					}
					stepY = stepY * 90 >> 8;
					break;
				case 10:
					{
						int cos = cos(-8);
						int sin = sin(-8);
						int rotatedY = (stepX = stepX * cos - stepY * sin >> 8) * sin + stepY * cos >> 8;
						if (height == 0) {
							slopePullX = slopePull * cos(32) >> 8;
							slopePullY = -(slopePull * sin(32) >> 8);
						} else if (hasFlags(activeSprite, 4)) {
							height += (stepX * cos(32) - rotatedY * sin(32) >> 8) * 181 >> 8;
						}
						stepY = rotatedY * 120 >> 8;
						break;
					}
				case 11:
					{
						int skewedX = stepX + (stepY * 181 >> 8);
						int skewedY = stepY * 181 >> 8;
						int cos = cos(32);
						int sin = sin(32);
						int rotatedY = (stepX = skewedX * cos - skewedY * sin >> 8) * sin + skewedY * cos >> 8;
						if (height == 0) {
							slopePullX = slopePull;
						} else if (hasFlags(activeSprite, 4)) {
							height += stepX * 181 >> 8;
						}
						stepY = rotatedY * 362 >> 8;
						break;
					}
				case 12:
					{
						int cos = cos(8);
						int sin = sin(8);
						int rotatedY = (stepX = stepX * cos - stepY * sin >> 8) * sin + stepY * cos >> 8;
						if (height == 0) {
							slopePullX = slopePull * cos(32) >> 8;
							slopePullY = slopePull * sin(32) >> 8;
						} else if (hasFlags(activeSprite, 4)) {
							height += (stepX * cos(-32) - rotatedY * sin(-32) >> 8) * 181 >> 8;
						}
						stepY = rotatedY * 362 >> 8;
						break;
					}
				default:
					break;
			}
			int nextX;
			int nextY;
			// A remainder below 256 is scaled, so the last pass moves only the rest of the speed.
			if (remainingDistance < 256) {
				nextX = posX + (stepX * remainingDistance >> 8);
				nextY = posY + (stepY * remainingDistance >> 8);
			} else {
				nextX = posX + stepX;
				nextY = posY + stepY;
			}
			int unclampedX = nextX;
			int unclampedY = nextY;
			// A move that gets clamped counts as blocked in the test below.
			posX = clamp(minX, nextX, maxX);
			posY = clamp(minY, nextY, maxY);
			if (remainingDistance - 256 < 0) {
				remainingDistance = 0;
			} else {
				remainingDistance -= 256;
			}
			// Only entities with flag 32 get collision response; the others pass through every
			// tile.
			if (hasFlags(activeSprite, 32)) {
				if (unclampedX != posX || unclampedY != posY || 14 == checkEdgeTiles(posX - prevX, posY - prevY,
						clamp(minX, posX + boxLeft, maxX), clamp(minX, posX + boxRight, maxX),
						clamp(minY, posY + boxTop, maxY), clamp(minY, posY + boxBottom, maxY))) {
					// blocked: try sliding along a single axis from the previous position
					int prevLeft = clamp(minX, prevX + boxLeft, maxX);
					int prevRight = clamp(minX, prevX + boxRight, maxX);
					int prevTop = clamp(minY, prevY + boxTop, maxY);
					int prevBottom = clamp(minY, prevY + boxBottom, maxY);
					int slideTop = prevTop;
					int slideRight = prevRight;
					int slideLeft = prevLeft;
					int slideVy = vy;
					int slideVx = vx;
					int resultX = 0;
					int resultY = 0;
					int resultMag = 0;
					// A diagonal velocity tries its X part alone, then its Y part alone. The first
					// free part becomes the new velocity, and if neither is free the entity stops.
					if (slideVx != 0 && slideVy != 0) {
						int candidateVx = slideVx;
						if (14 != this.checkEdgeTiles(candidateVx, 0, slideLeft + candidateVx, slideRight + candidateVx, slideTop, prevBottom)) {
							this.slideX = candidateVx;
							this.slideY = 0;
						} else {
							int candidateVy = slideVy;
							if (14 != this.checkEdgeTiles(0, candidateVy, slideLeft, slideRight, slideTop + candidateVy, prevBottom + candidateVy)) {
								this.slideX = 0;
								this.slideY = candidateVy;
							} else {
								approxDistance(slideVx, slideVy);
								this.slideX = 0;
								this.slideY = 0;
							}
						}
					} else {
						approxDistance(slideVx, slideVy);
						this.slideX = 0;
						this.slideY = 0;
					}
					// Restoring the previous position matters because stepX and stepY are
					// recomputed from vx and vy on the next pass, so the entity then moves along
					// the free axis.
					posX = prevX;
					posY = prevY;
					vx = slideX;
					vy = slideY;
					speed = approxDistance(vx, vy);
				}
				switch (currentTile = tileAtPoint(posX, posY)) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
						// When coming off tile 17, the entity drops by the step height found
						// from the old position. A non-positive distance rebounds it.
						if (17 == prevTile) {
							int dropHeight;
							if ((dropHeight = findStepHeight(prevX, prevY, 30720)) <= 0) {
								computeSlideStep(prevX, prevY, vx, vy);
								posX = prevX;
								posY = prevY;
								vx = slideX;
								vy = slideY;
								speed = approxDistance(vx, vy);
								break;
							}
							posY += dropHeight;
							height += dropHeight;
							if (type == 1) {
								liftView = true;
								if (tryAutoJump(false, 0)) {
									verticalSpeed = entityTable[activeSprite + 17];
								}
							}
						}
						if (type == 1) {
							if (height == 0) {
								respawnX = posX;
								respawnY = posY;
							}
							// For tiles 0 to 4, temperatureZone is 4 minus the tile.
							if (currentTile == 4) {
								temperatureZone = 0;
								break;
							}
							if (currentTile == 3) {
								temperatureZone = 1;
								break;
							}
							if (currentTile == 2) {
								temperatureZone = 2;
								break;
							}
							if (currentTile == 1) {
								temperatureZone = 3;
								break;
							}
							if (currentTile == 0) {
								temperatureZone = 4;
							}
						}
						break;

					case 13:
						{
							int toY = posY;
							int toX = posX;
							int fromY = prevY;
							int fromX = prevX;
							int distanceToTop = distanceToStepTop(toX, toY);
							int distanceToBottom;
							int stepHeight = (distanceToBottom = this.distanceToStepBottom(toX, toY)) + distanceToTop;
							int stepHeightFromRaised;
							int farStepHeightFromRaised;
							int stepHeightFromGround;
							int lift;
							// A negative lift takes the step height below. Otherwise lift is the
							// sum of the top and bottom snaps, and the lookup path depends on
							// whether the old position was on tile 17.
							if ((lift = this.tileAtPoint(fromX, fromY) == 17
									? (stepHeightFromRaised = this.findStepHeight(fromX, fromY, distanceToBottom)) > 0 ? -maxValue(stepHeightFromRaised, distanceToBottom)
									: this.tileAtPoint(toX, toY + distanceToBottom) != 17
											&& (farStepHeightFromRaised = this.findStepHeight(fromX, fromY, 30720)) > 0
											? -maxValue(farStepHeightFromRaised, distanceToBottom) : stepHeight
									: (stepHeightFromGround = this.findStepHeight(fromX, fromY, distanceToBottom)) > 0 ? -maxValue(stepHeightFromGround, distanceToBottom)
											: stepHeight) < 0) {
								if (isBossType(type)) {
									computeSlideStep(prevX, prevY, vx, vy);
									posX = prevX;
									posY = prevY;
									vx = slideX;
									vy = slideY;
									speed = approxDistance(vx, vy);
									break;
								}
								posY -= lift;
								height -= lift;
								// push down until the entity is out of the wall tiles
								while (true) {
									int landingTile = tileAtPoint(posX, posY);
									if (13 != landingTile && 14 != landingTile) {
										if (type == 1) {
											liftView = true;
											if (tryAutoJump(false, 0)) {
												verticalSpeed = entityTable[activeSprite + 17];
											}
										}
										break;
									}
									posY += 8;
									height += 8;
								}
								break;
							}
							// A climb at least as large as height cannot be absorbed, so the entity
							// rebounds instead.
							if (height <= lift) {
								computeSlideStep(prevX, prevY, vx, vy);
								posX = prevX;
								posY = prevY;
								vx = slideX;
								vy = slideY;
								speed = approxDistance(vx, vy);
								if (type == 1 && tryAutoJump(false, lift)) {
									verticalSpeed = entityTable[activeSprite + 17];
								}
								break;
							}
							posY -= lift;
							height -= lift;
							break;
						}

					case 14:
						do {
							// The entity sinks a full 256 at a time. A result of -1 from
							// tileAtPoint means it has left the map.
							posY += 256;
							currentTile = tileAtPoint(posX, posY);
						} while (14 == currentTile);
						if (-1 == currentTile) {
							handleOutOfMap();
						}
						break;

					case 15:
						if (isBossType(type)) {
							computeSlideStep(prevX, prevY, vx, vy);
							posX = prevX;
							posY = prevY;
							vx = slideX;
							vy = slideY;
							speed = approxDistance(vx, vy);
						}
						break;

					case 17:
						if (prevTile <= 4) {
							int climbHeight;
							if ((climbHeight = findStepHeight(posX, posY, 30720)) <= 0 || height <= climbHeight) {
								computeSlideStep(prevX, prevY, vx, vy);
								posX = prevX;
								posY = prevY;
								vx = slideX;
								vy = slideY;
								// Unlike the other rebounds, the speed here is kept at 256 or
								// more.
								speed = maxValue(256, approxDistance(vx, vy));
								break;
							}
							posY -= climbHeight;
							height -= climbHeight;
						}
						if (type == 1 && height == 0) {
							respawnX = posX;
							respawnY = posY;
						}
						break;

					case 18:
						if (1 == type && height == 0 && !triggerFired) {
							// Triggers are looked up in cells of 3072, which is 12 times 256.
							// triggerFired blocks a repeat until a type-1 entity ends a tick off
							// tile 18.
							fireTriggerAt(posX / 3072, posY / 3072);
							triggerFired = true;
						}
						break;
					default:
						break;
				}
			}
		} while (0 != remainingDistance);
		if (1 == type && currentTile != 18) {
			triggerFired = false;
		}
		if (hasFlags(activeSprite, 32)) {
			int endTile = tileAtPoint(posX, posY);
			if (type == 1 && height == 0 && endTile != startTile) {
				// moving onto a slope against its direction gives a small hop
				int diagonalThreshold = speed * 132 >> 8;
				boolean movingRight = vx > 0;
				boolean movingLeft = vx < 0;
				boolean movingDown = vy > 0;
				boolean movingUp = vy < 0;
				boolean movingDownRight = vx + vy > diagonalThreshold;
				boolean movingDownLeft = -vx + vy > diagonalThreshold;
				boolean movingUpLeft = -vx - vy > diagonalThreshold;
				boolean movingUpRight = vx - vy > diagonalThreshold;
				boolean endOnFlat = endTile < 5 || endTile == 15 || endTile == 16 || endTile == 17;
				boolean givesHop = false;
				if (startTile < 5) {
					if (endTile == 5 && movingDown || endTile == 9 && movingUp
							|| endTile == 7 && movingLeft || endTile == 11 && movingRight
							|| endTile == 6 && movingDownLeft || endTile == 12 && movingDownRight
							|| endTile == 8 && movingUpLeft || endTile == 10 && movingUpRight) {
						givesHop = true;
					}
				} else if (startTile == 5) {
					if (endOnFlat && movingUp || endTile == 9 && movingUp || endTile == 6
							&& movingLeft || endTile == 12 && movingRight) {
						givesHop = true;
					}
				} else if (startTile == 6) {
					if (endOnFlat && movingUpRight || endTile == 5 && movingDownRight
							|| endTile == 10 && movingUpRight || endTile == 7 && movingUpLeft) {
						givesHop = true;
					}
				} else if (startTile == 7) {
					if (endOnFlat && movingRight || endTile == 6 && movingDown
							|| endTile == 8 && movingUp || endTile == 11 && movingRight) {
						givesHop = true;
					}
				} else if (startTile == 8) {
					if (endOnFlat && movingDownRight || endTile == 9 && movingUpRight
							|| endTile == 12 && movingDownRight || endTile == 7 && movingDownLeft) {
						givesHop = true;
					}
				} else if (startTile == 9) {
					if (endOnFlat && movingDown || endTile == 5 && movingDown
							|| endTile == 8 && movingLeft || endTile == 10 && movingRight) {
						givesHop = true;
					}
				} else if (startTile == 10) {
					if (endOnFlat && movingDownLeft || endTile == 9 && movingUpLeft
							|| endTile == 6 && movingDownLeft || endTile == 11 && movingDownRight) {
						givesHop = true;
					}
				} else if (startTile == 11) {
					if (endOnFlat && movingLeft || endTile == 12 && movingDown
							|| endTile == 10 && movingUp || endTile == 7 && movingLeft) {
						givesHop = true;
					}
				} else if (startTile == 12 && (endOnFlat && movingUpLeft || endTile == 5 && movingDownLeft
						|| endTile == 8 && movingUpLeft || endTile == 11 && movingUpRight)) {
					givesHop = true;
				}
				if (givesHop) {
					// The hop grows with both speed and hopFactor.
					verticalSpeed += speed * hopFactor >> 8;
				}
			}
			if (endTile == 15 || endTile == 16) {
				switch (type) {
					case 1:
						if (height == 0 && verticalSpeed == 0) {
							if (startTile != endTile && tryAutoJump(true, 0)) {
								verticalSpeed = entityTable[activeSprite + 17];
								break;
							}
							if (endTile == 15) {
								// 300288 is 1173 times 256, so decel scales the speed back to
								// about 1173 before state 11.
								if (speed > 1173) {
									int decel = 300288 / speed;
									vx = ((vx * decel) >> 8);
									vy = ((vy * decel) >> 8);
									speed = approxDistance(vx, vy);
								}
								setPlayerState(11);
								break;
							}
							// 256 * 256 / 3 is 21845, and twice that is 43690; the same thresholds
							// appear below.
							if (temperature >= 256 * 256 / 3) {
								setPlayerState(17);
							}
						}
						break;

					case 3:
						setSentryState(14);
						break;

					case 21:
						setHopperState(14);
						break;

					case 27:
						setChaserState(14);
						break;

					case 41:
						setChargerState(14);
						break;
					default:
						break;
				}
			}

			if (type == 1) {
				playerTile = endTile;
			}
		}
		// verticalSpeed is added to height, and a negative result clears both. With flag 1, verticalSpeed then
		// drops by 578, or by only 144 for a type-1 entity whose temperature is above 43690.
		if (height != 0 || verticalSpeed != 0) {
			if ((height += verticalSpeed) < 0) {
				verticalSpeed = 0;
				height = 0;
			} else if (hasFlags(activeSprite, 1)) {
				verticalSpeed -= (type == 1) && (256 * 256 / 3 * 2 < temperature) ? 144
						: 578;
			}
		}
		int inertia;
		// inertia divides the applied force: by 4 below temperature 21845, by 3 up to 43690, otherwise by 1.
		switch (type) {
			case 1:
				if (temperature < 21845) {
					inertia = 256 * 4;
				} else if (43690 >= temperature) {
					inertia = 256 * 3;
				} else {
					inertia = 256;
				}
				break;

			case 3:
			case 21:
			case 27:
			case 30:
			case 40:
			case 41:
			case 46:
			case 47:
				inertia = 256;
				break;
			default:
				inertia = 256;
				break;
		}
		int mass = inertia;
		int maxSpeed = getMaxSpeed(type);
		int forceX = force * cos(targetAngle) >> 8;
		int forceY = -force * sin(targetAngle) >> 8;
		// With flag 16, a force along the motion is cut so speed does not pass maxSpeed. For example,
		// maxSpeed 2000, speed 1800, mass 256 and force 400 give allowedForce 200 and forceScale 128, which halves
		// the force. The scaling branch needs speed below maxSpeed, which implies a positive force, so
		// the division is never by zero.
		if (hasFlags(activeSprite, 1 << 4)
				&& forceX * vx + forceY * vy > 0 && speed + (force << 8)
				/ mass > maxSpeed) {
			if (speed >= maxSpeed) {
				forceX = forceY = 0;
			} else {
				int allowedForce = (maxSpeed - speed) * mass >> 8;
				int forceScale = (allowedForce << 8) / force;
				forceX = (forceX * forceScale) >> 8;
				forceY = (forceY * forceScale) >> 8;
			}
		}
		vx += (((forceX + pushX) << 8) / mass);
		vy += (((forceY + pushY) << 8) / mass);
		if (hasFlags(activeSprite, 1 << 1)) {
			vx += slopePullX;
			vy += slopePullY;
		}
		speed = approxDistance(vx, vy);
		// Friction applies only with height zero and flag 8. It lowers the speed by friction over
		// mass and keeps the direction; a smaller speed becomes zero.
		if (height == 0 && hasFlags(activeSprite, 1 << 3)) {
			int frictionLoss = (friction << 8) / mass;
			if (speed > frictionLoss) {
				int frictionScale = ((speed - frictionLoss) << 8) / speed;
				vx = ((vx * frictionScale) >> 8);
				vy = ((vy * frictionScale) >> 8);
				speed = approxDistance(vx, vy);
			} else {
				vx = vy = 0;
				speed = 0;
			}
		}
		// 2446592 is 9557 times 256, so any speed above 9557 is scaled back to about 9557.
		if (speed > 9557) {
			int speedCapScale = 2446592 / speed;
			vx = ((vx * speedCapScale) >> 8);
			vy = ((vy * speedCapScale) >> 8);
			speed = approxDistance(vx, vy);
		}

		entityTable[activeSprite + 3] = posX;
		entityTable[activeSprite + 4] = posY;
		entityTable[activeSprite + 5] = height;
		entityTable[activeSprite + 13] = vx;
		entityTable[activeSprite + 14] = vy;
		entityTable[activeSprite + 15] = speed;
		entityTable[activeSprite + 17] = verticalSpeed;
		// The force slots are cleared, so each force lasts one tick and must be set again before
		// the next call.
		entityTable[activeSprite + 18] = 0;
		entityTable[activeSprite + 19] = 0;
		entityTable[activeSprite + 20] = 0;
	}

	// Whatever sinks through a wall out of the map is lost there: the player falls and comes back
	// at its last safe spot, anything else is removed.
	private final void handleOutOfMap() {
		if (activeSprite == playerSprite) {
			setPlayerState(11);
		} else {
			clearFlags(65535);
		}
	}

    // 更新当前实体的逻辑
    private final void updateEntity(int entityOffset) {
        activeSprite = entityOffset;
        int entityType = entityTable[activeSprite];

        // 推进帧动画
        int entityFrameDelay;
        // Slot 28 is the frame delay and slot 29 counts up to it. A negative delay freezes the
        // frame. With a delay of 2 the counter runs 0, 1, 2 and the frame advances on every third
        // call. With a delay of 0 it advances on every call.
        if ((entityFrameDelay = entityTable[this.activeSprite + 28]) >= 0) {
            int animationTimer;
            if ((animationTimer = this.entityTable[this.activeSprite + 29]) == entityFrameDelay) {
                // animData at the index in slot 25 gives the frame count, so slot 27 runs from 0
                // to count-1 and then wraps.
                byte frameCount = this.animData[this.entityTable[this.activeSprite + 25]];
                if (this.entityTable[this.activeSprite + 27] == frameCount - 1) { // animFrame等于最后一帧
                    this.entityTable[this.activeSprite + 27] = 0; // 回到第一帧
                } else {
                    this.entityTable[this.activeSprite + 27]++;
                }
                animationTimer = 0;
            } else {
                animationTimer++;
            }
            this.entityTable[this.activeSprite + 29] = animationTimer;
        }

        // A "break update" leaves the whole entity switch and keeps the state as it is. A plain
        // "break" out of an inner state switch falls through to the reset call after that switch
        // (setPlayerState, setSentryState, setHopperState and the like), which puts the entity back
        // in state 0. When editing a case, choose between the two on purpose.
        update: switch (entityType) {
            case 1:
                {
                    if (0 != this.entityTable[this.activeSprite + 22]) {
                        this.entityTable[this.activeSprite + 22]--;
                    }
                    // Counts down to -1 and stops there. Values >= 0 mean it is still running.
                    if (0 <= this.pushCooldown) {
                        this.pushCooldown--;
                    }
                    // When invulnerabilityTimer reaches 0, the player's 8192 flag is cleared and the music
                    // resumes. Otherwise invulnerabilityTimer counts down by one each tick.
                    if (0 == this.invulnerabilityTimer) {
                        if (this.hasFlags(this.playerSprite, 8192)) {
                            this.clearFlags(8192);
                            this.resumeMusic();
                        }
                    } else {
                        this.invulnerabilityTimer--;
                    }
                    if (0 != this.attackLockout) {
                        this.attackLockout--;
                    }
                    if (0 <= this.formChangeFrame) {
                        // formChangeFrame is a six-tick counter. Setting it to 0 runs it through 0..5, and
                        // after 5 it becomes -1, where it stays. The reset at the form change
                        // below takes effect from the next tick, because this increment has
                        // already run in this call.
                        if (6 == this.formChangeFrame + 1) {
                            this.formChangeFrame = -1;
                        } else {
                            this.formChangeFrame++;
                        }
                    }

                    if (!this.goalReached && !this.inputLocked) {
                        int targetTemperature;
                        // 更新目标方向
                        switch (this.temperatureZone) {
                            case 0:
                                this.canCoolDown = true;
                                this.canWarmUp = this.temperature < 21845;
                                targetTemperature = 0;
                                break;
                            case 1:
                                this.canCoolDown = true;
                                this.canWarmUp = this.temperature < 43690;
                                targetTemperature = this.temperature < 21845 ? 0 : 32767;
                                break;
                            case 2:
                                this.canCoolDown = 21845 < this.temperature;
                                this.canWarmUp = this.temperature < 43690;
                                targetTemperature = 32767;
                                break;
                            case 3:
                                this.canCoolDown = 21845 < this.temperature;
                                this.canWarmUp = true;
                                targetTemperature = 43690 < this.temperature ? 65535 : 32767;
                                break;
                            default:
                                this.canCoolDown = 43690 < this.temperature;
                                this.canWarmUp = true;
                                targetTemperature = 65535;
                                break;
                        }

                        // 按键直接切换，否则逐步转向目标方向
                        int nextTemperature;
                        // The keys snap one zone at once. Otherwise the temperature moves 125 per tick
                        // toward the target, so a full swing from 0 to 32767 takes 263 ticks.
                        // maxValue and minValue stop it from passing the target.
                        if (0 != (this.newlyPressedKeys & 0x400)) {
                            if (this.canCoolDown) {
                                nextTemperature = this.temperature < 43690 ? 0 : 32767;
                                this.temperature = nextTemperature;
                            }
                        } else if (0 != (this.newlyPressedKeys & 0x800)) {
                            if (this.canWarmUp) {
                                nextTemperature = this.temperature < 21845 ? 32767 : 65535;
                                this.temperature = nextTemperature;
                            }
                        } else if (targetTemperature < this.temperature) {
                            nextTemperature = maxValue(targetTemperature, this.temperature - 125);
                            this.temperature = nextTemperature;
                        } else {
                            nextTemperature = minValue(targetTemperature, this.temperature + 125);
                            this.temperature = nextTemperature;
                        }

                        // 根据方向更新模式
                        int newMode = this.temperature < 21845 ? 0 : (43690 < this.temperature ? 2 : 1);
                        if (newMode != this.entityTable[this.activeSprite + 31]) {
                            this.setForm(newMode);
                            // 按玩家当前帧计算特效位置
                            byte animFrameId = this.animData[this.entityTable[this.playerSprite + 26] + this.entityTable[this.playerSprite + 27] + 1];

                            int playerFrameSet = this.entityTable[this.playerSprite + 32];

                            // Positions are 8.8 fixed point, so >>8 turns them into pixels.
                            // frameTable holds x,y pairs per frame id at [id*2] and [id*2+1]. The
                            // height in slot 5 is subtracted from y so that raised sprites draw
                            // higher.
                            int playerFrameLeft = (this.entityTable[this.playerSprite + 3] >> 8) - this.frameTable[playerFrameSet][animFrameId << 1];
                            int playerFrameTop = ((this.entityTable[this.playerSprite + 4] - this.entityTable[this.playerSprite + 5]) >> 8) - this.frameTable[playerFrameSet][(animFrameId << 1) + 1];

                            Image animImg = this.spriteFrameImages[this.entityTable[this.playerSprite + 31]][animFrameId];
                            int animWidth = animImg.getWidth();
                            int animHeight = animImg.getHeight();

                            // The effect's top-left is the drawn frame's centre shifted back 15
                            // and 17 pixels. For a frame at x 100 and 40 pixels wide, formChangeX =
                            // 100 + 20 - 15 = 105.
                            this.formChangeX = playerFrameLeft + (animWidth >> 1) - 15;
                            this.formChangeY = playerFrameTop + (animHeight >> 1) - 17;
                            this.formChangeFrame = 0;
                        }

                        // This walk timer stays set only while a direction key is held; with no
                        // key it is reset to 0 below.
                        this.setDriveForce(1005);

                        // 更新实体朝向
                        if (0 != (this.keyHeld & 4110)) {
                            if (0 != (this.keyHeld & 8338)) {
                                this.entityTable[this.activeSprite + 11] = 96;
                            } else if (0 != (this.keyHeld & 16968)) {
                                this.entityTable[this.activeSprite + 11] = 32;
                            } else {
                                this.entityTable[this.activeSprite + 11] = 64;
                            }
                        } else if (0 != (this.keyHeld & 33152)) {
                            if (0 != (this.keyHeld & 8338)) {
                                this.entityTable[this.activeSprite + 11] = 160;
                            } else if (0 != (this.keyHeld & 16968)) {
                                this.entityTable[this.activeSprite + 11] = 224;
                            } else {
                                this.entityTable[this.activeSprite + 11] = 192;
                            }
                        } else if (0 != (this.keyHeld & 8338)) {
                            this.entityTable[this.activeSprite + 11] = 128;
                        } else if (0 != (this.keyHeld & 16968)) {
                            this.entityTable[this.activeSprite + 11] = 0;
                        } else {
                            this.setDriveForce(0);
                        }
                    }

                    if (this.hasFlags(this.activeSprite, 512)) {
                        // Flag 1024 is cleared on tile 15, or on tile 16 only while height is 0.
                        // On any other tile it is set again every tick.
                        if (this.playerTile == 15
                                || (this.playerTile == 16
                                        && this.entityTable[this.activeSprite + 5] == 0)) {
                            this.clearFlags(1024);
                        } else {
                            this.addFlags(1024);
                        }
                    }
                    // 状态机更新
                    switch (this.entityTable[this.activeSprite + 1]) {
                        case 0:
                            if (!this.inputLocked) {
                                // Attacks start only on the ground (slot 5 is 0). Form 1 always
                                // opens the aim state 2. The other forms wait until the attackLockout
                                // cooldown has reached 0.
                                if ((this.newlyPressedKeys & 65568) != 0
                                        && (this.entityTable[this.activeSprite + 5] == 0)) {
                                    if (this.entityTable[this.activeSprite + 31] == 1) {
                                        this.setPlayerState(2);
                                    } else if (this.attackLockout == 0) {
                                        this.setPlayerState(4);
                                    }
                                } else if ((this.newlyPressedKeys & 1) != 0 && this.attackLockout == 0) {
                                    this.setPlayerState(6);
                                }
                            }
                            break update;
                        case 2:
                            if (this.entityTable[this.activeSprite + 31] == 1) {
                                // 查找最近且视线可达的目标
                                int entity = this.firstEntity;
                                // The search radius starts at 12288, which is 48 pixels in 8.8
                                // fixed point. It shrinks to each closer hit, so the last hit
                                // recorded is the nearest one.
                                int nearestDistance = 12288;
                                // This is a do-while, so firstEntity must be a real entity and not
                                // -1: it is read before any end-of-list check. The same holds for
                                // every list walk in this method.
                                do {
                                    int offset = entity * 33;
                                    int candidateDistance;
                                    // A candidate must be a live target (flag bits 192), sit lower
                                    // than the player in slot 5, be nearer than the best so far,
                                    // and have a clear line. The costly line check runs last, only
                                    // once the cheaper tests pass.
                                    if (entity != this.playerIndex && isMovableType(this.entityTable[offset]) && this.hasFlags(offset, 192)
                                            && this.entityTable[this.activeSprite + 5] > this.entityTable[offset + 5]
                                            && (candidateDistance = approxDistance(this.entityTable[this.playerSprite + 3] - this.entityTable[offset + 3],
                                                    this.entityTable[this.playerSprite + 4] - this.entityTable[offset + 4])) < nearestDistance
                                            && this.hasClearLine(this.entityTable[this.activeSprite + 3], this.entityTable[this.activeSprite + 4],
                                                    this.entityTable[offset + 3], this.entityTable[offset + 4])) {
                                        nearestDistance = candidateDistance;
                                        this.hasLockTarget = true;
                                        this.lockTargetIndex = entity;
                                    }
                                } while ((entity = this.entityLinks[(entity << 1) + 1]) != -1);

                                // An attack only fires on the nearest-target state once the scan
                                // has flagged a target and the attack key is held. lockTargetIndex
                                // keeps that target's entity number.
                                if (this.hasLockTarget && 0 != (this.newlyPressedKeys & 65568)) {
                                    this.setPlayerState(4);
                                    break update;
                                }
                            } else if (this.entityTable[this.playerSprite + 31] == 2 && (this.newlyPressedKeys & 65568) != 0
                                    && this.entityTable[this.activeSprite + 17] < -682) {
                                this.setAnimation(1, -1);
                                this.entityTable[this.activeSprite + 17] = 512;
                                break update;
                            }
                            if (this.entityTable[this.activeSprite + 17] <= 0) {
                                this.setAnimation(0, -1);
                            }
                            // The state resets only once the player is grounded and no longer
                            // rising. Until then it stays in state 2.
                            if (this.entityTable[this.activeSprite + 5] == 0 && this.entityTable[this.activeSprite + 17] <= 0) {
                                break;
                            }
                            break update;
                        case 4:
                            switch (this.entityTable[this.activeSprite + 31]) {
                                case 0:
                                    if ((this.newlyPressedKeys & 65568) != 0) {
                                        this.attackLockout = 3;
                                        this.setPlayerState(0);
                                        break;
                                    }
                                    this.attackTimer++;
                                    // Mode 0 charges for 64 ticks and then enters state 13.
                                    // Releasing into the attack key sets attackLockout to 3, a three-tick
                                    // lockout before the next attack.
                                    if (this.attackTimer == 64) {
                                        this.setPlayerState(13);
                                    }
                                    break;
                                case 1:
                                    if (this.entityTable[this.activeSprite + 5] == 0) {
                                        int speed = this.entityTable[this.activeSprite + 15];
                                        int turnRate = this.getMaxSpeed(this.entityTable[this.activeSprite]);
                                        // On landing, speed is capped at this type's turn rate, so
                                        // the jump speed does not carry over into ground movement.
                                        if (speed > turnRate) {
                                            this.setSpeed(turnRate);
                                        }
                                        this.setPlayerState(0);
                                    }
                                    break;
                                case 2:
                                    {
                                        this.attackTimer++;
                                        // The form 2 swing lasts 10 ticks, and targets are tested
                                        // on every one of them. It ends with the same three-tick
                                        // attackLockout lockout.
                                        if (this.attackTimer == 10) {
                                            this.attackLockout = 3;
                                            this.setPlayerState(0);
                                            break;
                                        }
                                        // 攻击扇区：朝向单位向量与半角余弦
                                        int dirX = this.cos(this.entityTable[this.activeSprite + 10]);
                                        int dirY = -this.sin(this.entityTable[this.activeSprite + 10]);
                                        // The & 0xff wraps on headings make them a 0-255 circle,
                                        // so 32 is one eighth of it. The test dot(d, dir) >= |d| *
                                        // |dir| * cos(32) / 256 accepts targets within that angle
                                        // either side of the facing.
                                        int threshold = approxDistance(dirX, dirY) * this.cos(32) >> 8;
                                        int entity = this.firstEntity;
                                        do {
                                            int offset = entity * 33;
                                            // Type 40 is never hit. Targets must be below height
                                            // 3072 (12 pixels) and be either a movable type or
                                            // type 29. Only movable types take damage state 12;
                                            // type 29 only starts its animation 1, and only if it
                                            // is not already on it.
                                            if (entity != this.playerIndex && this.entityTable[offset] != 40 && this.hasFlags(offset, 192)
                                                    && this.entityTable[offset + 5] < 3072
                                                    && (isMovableType(this.entityTable[offset]) || this.entityTable[offset] == 29)) {
                                                int ddx = this.entityTable[offset + 3] - this.entityTable[this.playerSprite + 3];
                                                int ddy = this.entityTable[offset + 4] - this.entityTable[this.playerSprite + 4];
                                                int targetDistance;
                                                // Both sides scale with |d|, so the sector test
                                                // needs no square root. The hit radius is again
                                                // 12288 (48 pixels).
                                                if ((targetDistance = approxDistance(ddx, ddy)) < 12288 && ddx * dirX + ddy * dirY >= targetDistance * threshold) {
                                                    if (isMovableType(this.entityTable[offset])) {
                                                        this.setEnemyState(offset, 12);
                                                    } else {
                                                        // setAnimation acts on activeSprite, so the helper
                                                        // is aimed at the target record and then pointed
                                                        // back at playerSprite. Whatever it held on entry,
                                                        // activeSprite is playerSprite after this loop.
                                                        this.activeSprite = offset;
                                                        if (this.entityTable[this.activeSprite + 24] != 1) {
                                                            this.setAnimation(1, 1);
                                                        }
                                                        this.activeSprite = this.playerSprite;
                                                    }
                                                }
                                            }
                                        } while ((entity = this.entityLinks[(entity << 1) + 1]) != -1);
                                        this.activeSprite = this.playerSprite;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break update;
                        case 6:
                            if (this.entityTable[this.activeSprite + 17] <= 0) {
                                this.setPlayerState(7);
                            }
                            break update;
                        case 7:
                            {
                                if (2 == this.entityTable[this.activeSprite + 31]) {
                                    this.attackTimer++;
                                    if (this.attackTimer == 10) {
                                        this.setPlayerState(8);
                                        break update;
                                    }
                                    int entity = this.firstEntity;
                                    do {
                                        int offset = entity * 33;
                                        if (entity != this.playerIndex && this.entityTable[offset] != 40 && this.hasFlags(offset, 192)
                                                && this.entityTable[this.activeSprite + 5] > this.entityTable[offset + 5]
                                                && (isMovableType(this.entityTable[offset]) || this.entityTable[offset] == 29)
                                                && approxDistance(this.entityTable[this.playerSprite + 3] - this.entityTable[offset + 3],
                                                        this.entityTable[this.playerSprite + 4] - this.entityTable[offset + 4]) < 12288
                                                && this.entityTable[offset + 1] != 12) {
                                            if (isMovableType(this.entityTable[offset])) {
                                                this.setEnemyState(offset, 10);
                                            } else {
                                                this.activeSprite = offset;
                                                if (this.entityTable[this.activeSprite + 24] != 1) {
                                                    this.setAnimation(1, 1);
                                                }
                                                this.activeSprite = this.playerSprite;
                                            }
                                        }
                                    } while ((entity = this.entityLinks[(entity << 1) + 1]) != -1);
                                    break update;
                                }
                                // Form 0 at step 1 or form 1 at step 3 plays the sound, sets flags
                                // 31 and drives down at -3072 in slot 17. The state waits in 7
                                // until the player lands.
                                if (this.entityTable[this.activeSprite + 31] == 0 && this.isAtStep(1)
                                        || this.entityTable[this.activeSprite + 31] == 1 && this.isAtStep(3)) {
                                    this.playSound(1);
                                    this.addFlags(31);
                                    this.entityTable[this.activeSprite + 17] = -3072;
                                    this.resetStep(-1);
                                    break update;
                                }
                                if (this.entityTable[this.activeSprite + 5] == 0) {
                                    this.setPlayerState(8);
                                }
                                break update;
                            }
                        case 8:
                            // A finished slam sets attackLockout to 6, a longer lockout than the 3 after
                            // other attacks.
                            if (this.entityTable[this.activeSprite + 31] == 2 && this.entityTable[this.activeSprite + 5] == 0 || this.isLastStep()) {
                                this.attackLockout = 6;
                                break;
                            }
                            break update;
                        case 9:
                            // The hurt timer in slot 22 is counted down at the top of this case.
                            // When it reaches 0, 32 ticks of cooldown begin before the 8192 flag
                            // is cleared.
                            if (this.entityTable[this.activeSprite + 22] == 0) {
                                this.invulnerabilityTimer = 32;
                                break;
                            }
                            break update;
                        case 11:
                            if (this.isLastStep()) {
                                if (this.goalReached) {
                                    // stageCleared works as a once-only guard, so this level-end save
                                    // runs a single time even though state 11 is checked every
                                    // tick.
                                    if (!this.stageCleared) {
                                        this.clearFlags(1792);
                                        if (this.currentStage == 0) {
                                            // With 18 levels (0..17), level 0 always leads to
                                            // level 1. requestedState 5 loads that stage the next
                                            // frame.
                                            this.stageToLoad = (this.currentStage + 1) % 18;
                                            this.requestedState = STATE_LOADING;
                                        } else {
                                            this.stageCleared = true;
                                            this.playMusic(3, false);
                                            if (17 != this.currentStage) {
                                                // 记录本关最好成绩
                                                int recordOffset = stageRecordOffset(this.currentStage);
                                                // (byte) keeps only the low 8 bits, so best scores
                                                // and drops are kept only while they fit -128..127.
                                                // A score of 200 would be stored as -56 and compared
                                                // as -56 later.
                                                this.recordData[recordOffset + 1] = (byte) maxValue(this.recordData[recordOffset + 1], this.gemCount);
                                                this.recordData[recordOffset + 2] = (byte) maxValue(this.recordData[recordOffset + 2], this.waterDropCount);
                                            }
                                        }
                                        if (17 != this.currentStage) {
                                            // Level 17 is never recorded as reached, nor given a
                                            // best score here.
                                            this.recordData[2] = (byte) maxValue(this.recordData[2], this.currentStage + 1);
                                            this.saveRecord();
                                        }
                                    }
                                    break update;
                                }
                                this.resetPosition();
                                break update;
                            }
                            if (!this.goalReached && 1 == this.entityTable[this.activeSprite + 27]) {
                                this.playSound(5);
                            }
                            break update;
                        case 13:
                            if (this.entityTable[this.activeSprite + 22] != 0) {
                                if ((this.entityTable[this.activeSprite + 22] & 1) != 0) {
                                    // While the timer in slot 22 runs, the desired heading is set
                                    // an eighth turn past the current one on odd ticks, which
                                    // makes the entity spin. The same pattern appears in the other
                                    // types' state 13.
                                    this.entityTable[this.activeSprite + 11] = this.entityTable[this.activeSprite + 10] + 32 & 0xff;
                                }
                                break update;
                            }
                            break;
                        case 14:
                            if (this.isLastStep()) {
                                // Clearing all 16 flag bits removes the entity from every flag
                                // test, and respawnRequested and partialRespawn stop play.
                                this.clearFlags(65535);
                                this.respawnRequested = true;
                                this.partialRespawn = true;
                            }
                            break update;
                        case 15:
                            {
                                // 移向目标点，足够近时落到目标点
                                this.setTarget(this.entityTable[this.activeSprite + 8], this.entityTable[this.activeSprite + 9], true);
                                this.setSpeed(4608);
                                int distanceToPoint = approxDistance(
                                        this.entityTable[this.activeSprite + 8] - this.entityTable[this.activeSprite + 3],
                                        this.entityTable[this.activeSprite + 9] - this.entityTable[this.activeSprite + 4]);
                                // The snap distance equals the 4608 speed set just above. Once one
                                // step would reach the point, the entity is placed exactly on it,
                                // with height and vertical speed zeroed.
                                if (distanceToPoint <= 4608) {
                                    this.forgetLauncher();
                                    this.setSpeed(0);
                                    this.entityTable[this.activeSprite + 3] = this.entityTable[this.activeSprite + 8];
                                    this.entityTable[this.activeSprite + 4] = this.entityTable[this.activeSprite + 9];
                                    this.entityTable[this.activeSprite + 5] = 0;
                                    this.entityTable[this.activeSprite + 17] = 0;
                                    break;
                                }
                                break update;
                            }
                        case 17:
                            if (this.isLastStep()) {
                                this.resetPosition();
                            }
                            break update;
                        default:
                            break;
                    }
                    // 重置状态
                    this.setPlayerState(0);
                    break;
                }
            case 3:
                switch (this.entityTable[this.activeSprite + 1]) {
                    case 0:
                        // Types 3, 40 and 41 react only when isPlayerUntargetable() is false, the player is
                        // within range (18432 is 72 pixels) and the line is clear.
                        if (!this.isPlayerUntargetable() && approxDistance(
                                this.entityTable[this.playerSprite + 3] - this.entityTable[this.activeSprite + 3],
                                this.entityTable[this.playerSprite + 4] - this.entityTable[this.activeSprite + 4]) < 18432
                                && this.hasClearLine(this.entityTable[this.activeSprite + 3], this.entityTable[this.activeSprite + 4],
                                        this.entityTable[this.playerSprite + 3], this.entityTable[this.playerSprite + 4])) {
                            this.setSentryState(3);
                        }
                        break update;
                    case 1:
                        if (!this.isPlayerUntargetable() && approxDistance(
                                this.entityTable[this.playerSprite + 3] - this.entityTable[this.activeSprite + 3],
                                this.entityTable[this.playerSprite + 4] - this.entityTable[this.activeSprite + 4]) < 18432
                                && this.hasClearLine(this.entityTable[this.activeSprite + 3], this.entityTable[this.activeSprite + 4],
                                        this.entityTable[this.playerSprite + 3], this.entityTable[this.playerSprite + 4])) {
                            this.setTarget(this.entityTable[this.playerSprite + 3], this.entityTable[this.playerSprite + 4], true);
                            this.setDriveForce(711);
                            break update;
                        }
                        // Losing sight of the player or range sends the type 3 chase to state 5.
                        // It only returns to 0 after that animation ends.
                        this.setSentryState(5);
                        break update;
                    case 3:
                        if (this.isLastStep()) {
                            this.setSentryState(1);
                        }
                        break update;
                    case 5:
                        if (this.isLastStep()) {
                            break;
                        }
                        break update;
                    case 12:
                    case 14:
                        if (this.isLastStep()) {
                            this.clearFlags(65535);
                        }
                        break update;
                    default:
                        break;
                }
                this.setSentryState(0);
                break;
            case 9:
                if (this.isAtStep(0)) {
                    this.resetStep(-1);
                }
                break;
            case 10:
            case 35:
                switch (this.entityTable[this.activeSprite + 1]) {
                    case 0:
                        // 21504 is 84 pixels. Slot 1 is written directly as 16 instead of through
                        // a switch helper, and any state other than 0 or 16 falls back to 0.
                        if (approxDistance(
                                this.entityTable[this.playerSprite + 3] - this.entityTable[this.activeSprite + 3],
                                this.entityTable[this.playerSprite + 4] - this.entityTable[this.activeSprite + 4]) <= 21504) {
                            this.entityTable[this.activeSprite + 1] = 16;
                            this.resetStep(1);
                        }
                        break;
                    case 16:
                        if (this.isLastStep()) {
                            this.resetStep(-1);
                        }
                        break;
                    default:
                        this.entityTable[this.activeSprite + 1] = 0;
                        break;
                }
                break;
            case 21:
                if (this.entityTable[this.activeSprite + 22] > 0) {
                    this.entityTable[this.activeSprite + 22]--;
                }
                switch (this.entityTable[this.activeSprite + 1]) {
                    case 0:
                    case 1:
                        {
                            int sightState;
                            // findTarget returns the state to enter, or a negative value when
                            // nothing is found, in which case the state is kept. For state 1, step
                            // 0 stops to animate and step 1 hops forward at 576 with 1152 upward.
                            if ((sightState = this.findTarget(15360, 9216, 32)) >= 0) {
                                this.setHopperState(sightState);
                                if (sightState == 1) {
                                    if (this.isAtStep(0)) {
                                        this.resetStep(2);
                                        this.setSpeed(0);
                                    } else if (this.isAtStep(1)) {
                                        this.resetStep(4);
                                        this.setSpeed(576);
                                        this.entityTable[this.activeSprite + 17] = 1152;
                                    }
                                }
                            }
                            break update;
                        }
                    case 3:
                        if (this.strafeUntilFrame(1, 768)) {
                            this.setHopperState(4);
                        }
                        break update;
                    case 4:
                        {
                            // 仍在移动且未越过目标点时继续
                            int posX = this.entityTable[this.activeSprite + 3];
                            int posY = this.entityTable[this.activeSprite + 4];
                            int prevX = this.entityTable[this.activeSprite + 6];
                            int prevY = this.entityTable[this.activeSprite + 7];
                            int moveX = this.entityTable[this.activeSprite + 13];
                            int moveY = this.entityTable[this.activeSprite + 14];
                            int speed = this.entityTable[this.activeSprite + 15];
                            int toTargetX = this.entityTable[this.activeSprite + 8] - this.entityTable[this.activeSprite + 3];
                            int toTargetY = this.entityTable[this.activeSprite + 9] - this.entityTable[this.activeSprite + 4];
                            // The move continues while the entity has speed, has moved since the
                            // last tick, and its move vector (slots 13/14) still points toward the
                            // target. A dot product <= 0 means it has passed the target.
                            if (speed != 0 && (posX != prevX || posY != prevY)
                                    && moveX * toTargetX + moveY * toTargetY > 0) {
                                break update;
                            }
                            this.setHopperState(5);
                            break update;
                        }
                    case 5:
                        if (this.isAtStep(0)) {
                            break;
                        }
                        break update;
                    case 9:
                        if (this.isAtStep(0)) {
                            // Slot 2 is health. At 0 the entity goes to the death state 14;
                            // otherwise it resumes.
                            if (this.entityTable[this.activeSprite + 2] == 0) {
                                this.setHopperState(14);
                            } else {
                                this.setHopperState(0);
                            }
                        }
                        break update;
                    case 12:
                        // The hurt state 12 is held while the player, in form 2, is still in state
                        // 4 or 7. It ends only after that attack ends, which is what keeps one
                        // attack from hitting several times.
                        if (this.isLastStep() && (this.entityTable[this.playerSprite + 31] != 2
                                || this.entityTable[this.playerSprite + 1] != 4 && this.entityTable[this.playerSprite + 1] != 7)) {
                            if (this.entityTable[this.activeSprite + 2] == 0) {
                                this.setHopperState(14);
                            } else {
                                this.setHopperState(13);
                            }
                        }
                        break update;
                    case 13:
                        if (this.entityTable[this.activeSprite + 22] != 0) {
                            if ((this.entityTable[this.activeSprite + 22] & 1) != 0) {
                                this.entityTable[this.activeSprite + 11] = this.entityTable[this.activeSprite + 10] + 32 & 0xff;
                            }
                            break update;
                        }
                        break;
                    case 14:
                        if (this.isLastStep()) {
                            this.clearFlags(65535);
                        }
                        break update;
                    default:
                        break;
                }
                this.setHopperState(0);
                break;
            case 22:
                switch (this.entityTable[this.activeSprite + 24]) {
                    case 0:
                        // A delay of -1 in slot 28 means the first animation has stopped. Only
                        // then does the entity check its tile and start animation 1.
                        if (this.entityTable[this.activeSprite + 28] == -1) {
                            if (this.tileAtPoint(this.entityTable[this.activeSprite + 3], this.entityTable[this.activeSprite + 4]) == 15) {
                                this.clearFlags(1024);
                            }
                            this.resetStep(1);
                        }
                        break;
                    case 1:
                        if (this.isAtStep(0)) {
                            this.clearFlags(65535);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 23:
            case 24:
            case 26:
            case 28:
                if (this.entityTable[this.activeSprite + 22] > 0) {
                    this.entityTable[this.activeSprite + 22]--;
                    // 按剩余计时选择动画帧
                    this.entityTable[this.activeSprite + 27] = (10 - this.entityTable[this.activeSprite + 22] >> 1) % 10;
                    break;
                }
                // With the timer spent, the entity is removed only if it carries flag 16384;
                // otherwise it stays on its last frame.
                if (this.hasFlags(this.activeSprite, 16384)) {
                    this.clearFlags(65535);
                }
                break;
            case 25:
                // Only the entity held in attachedLauncher runs this menu. Its inputs are read once
                // the heading in slot 10 has reached the desired heading in slot 11.
                if (attachedLauncher == this.activeSprite) {
                    if (this.entityTable[this.activeSprite + 10] == this.entityTable[this.activeSprite + 11]) {
                        byte choiceCount;
                        // mapData[pathNodeOffset] is the number of choices and must be at least 1, since it
                        // is used as a modulus below. A single choice, or the confirm key, sends
                        // the player to state 15 at once. Setting attachedLauncher to -1 ends the
                        // menu.
                        if ((choiceCount = this.mapData[this.pathNodeOffset]) == 1 || (this.newlyPressedKeys & 65568) != 0) {
                            this.activeSprite = this.playerSprite;
                            this.setPlayerState(15);
                            this.activeSprite = this.attachedLauncher;
                            this.releasedLauncher = this.attachedLauncher;
                            this.attachedLauncher = -1;
                            break;
                        }

                        // trajectoryDotCount must not be 0, because it is the modulus for this cycling
                        // counter.
                        this.entityTable[this.activeSprite + 22] = (this.entityTable[this.activeSprite + 22] + 1) % this.trajectoryDotCount;
                        if ((this.newlyPressedKeys & 25306) != 0) {
                            if ((this.newlyPressedKeys & 16968) != 0) {
                                // selectedWaypoint wraps within 0..count-1. With 3 choices, moving left
                                // from 0 gives 2, and moving right from 2 gives 0. Slot 12 records
                                // the last direction: 0 for left, 1 for right.
                                this.selectedWaypoint--;
                                if (this.selectedWaypoint < 0) {
                                    this.selectedWaypoint = choiceCount - 1;
                                }
                                this.entityTable[this.activeSprite + 12] = 0;
                            } else if ((this.newlyPressedKeys & 8338) != 0) {
                                this.selectedWaypoint = (this.selectedWaypoint + 1) % choiceCount;
                                this.entityTable[this.activeSprite + 12] = 1;
                            }

                            this.aimAtWaypoint();
                        }
                        break;
                    }
                    this.stepAngle(false);
                }
                break;
            case 27:
                if (this.entityTable[this.activeSprite + 22] > 0) {
                    this.entityTable[this.activeSprite + 22]--;
                }
                switch (this.entityTable[this.activeSprite + 1]) {
                    case 0:
                    case 1:
                        {
                            int sightState;
                            if ((sightState = this.findTarget(21504, 9216, 32)) >= 0) {
                                this.setChaserState(sightState);
                                if (sightState == 1) {
                                    this.setDriveForce(1005);
                                }
                            }
                            break update;
                        }
                    case 3:
                        this.setTarget(this.entityTable[this.playerSprite + 3], this.entityTable[this.playerSprite + 4], true);
                        if (this.strafeUntilFrame(0, 768)) {
                            this.setChaserState(4);
                        }
                        break update;
                    case 4:
                        // The chase lasts while isPlayerUntargetable() is false and the timer in slot 22 is
                        // still running. Once the animation ends with the player more than 21504
                        // (84 pixels) away, the break resets it to 0.
                        if (!this.isPlayerUntargetable() && this.entityTable[this.activeSprite + 22] != 0) {
                            this.setTarget(this.entityTable[this.playerSprite + 3], this.entityTable[this.playerSprite + 4], true);
                            if (this.isLastStep() && approxDistance(
                                    this.entityTable[this.activeSprite + 8] - this.entityTable[this.activeSprite + 3],
                                    this.entityTable[this.activeSprite + 9] - this.entityTable[this.activeSprite + 4]) > 21504) {
                                break;
                            }
                            this.setDriveForce(1005);
                            break update;
                        }
                        this.setChaserState(0);
                        break update;
                    case 9:
                        if (this.entityTable[this.activeSprite + 22] == 0) {
                            if (this.entityTable[this.activeSprite + 2] == 0) {
                                this.setChaserState(14);
                            } else {
                                this.setChaserState(0);
                            }
                        }
                        break update;
                    case 12:
                        if (this.isLastStep() && (this.entityTable[this.playerSprite + 31] != 2
                                || this.entityTable[this.playerSprite + 1] != 4 && this.entityTable[this.playerSprite + 1] != 7)) {
                            if (this.entityTable[this.activeSprite + 2] == 0) {
                                this.setChaserState(14);
                            } else {
                                this.setChaserState(13);
                            }
                        }
                        break update;
                    case 13:
                        if (this.entityTable[this.activeSprite + 22] != 0) {
                            if ((this.entityTable[this.activeSprite + 22] & 1) != 0) {
                                this.entityTable[this.activeSprite + 11] = this.entityTable[this.activeSprite + 10] + 32 & 0xff;
                            }
                            break update;
                        }
                        break;
                    case 14:
                        if (this.isLastStep()) {
                            this.clearFlags(65535);
                        }
                        break update;
                    default:
                        break;
                }
                this.setChaserState(0);
                break;
            case 29:
                switch (this.entityTable[this.activeSprite + 24]) {
                    case 1:
                        if (this.isAtStep(0)) {
                            this.clearFlags(34815);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 30:
            case 46:
            case 47:
                if (this.entityTable[this.activeSprite + 22] > 0) {
                    this.entityTable[this.activeSprite + 22]--;
                }

                switch (this.entityTable[this.activeSprite + 1]) {
                    case 0:
                        // bossPatternFlags selects the behaviour. Bit 2 triggers only within bossTriggerRange, bit 4
                        // triggers on sight, bit 8 adds a sideways slot 17 value, and bits 16, 32
                        // and 64 pick the attack in state 3. The timer in slot 22 must be 0 before
                        // a new trigger.
                        if (this.canSeePlayer(32) && this.entityTable[this.activeSprite + 22] == 0) {
                            if ((this.bossPatternFlags & 2) != 0) {
                                if (this.distanceToPlayer() <= this.bossTriggerRange) {
                                    this.setBossState(1);
                                }
                            } else if ((this.bossPatternFlags & 4) != 0) {
                                this.setBossState(1);
                            }
                        }
                        break update;
                    case 1:
                        {
                            int posX = this.entityTable[this.activeSprite + 3];
                            int posY = this.entityTable[this.activeSprite + 4];
                            int prevX = this.entityTable[this.activeSprite + 6];
                            int prevY = this.entityTable[this.activeSprite + 7];
                            int speed = this.entityTable[this.activeSprite + 15];

                            // This state holds while isPlayerUntargetable() is false and either the animation
                            // is still running or the entity is still moving.
                            if (!this.isPlayerUntargetable()
                                    && (!this.isLastStep()
                                            || speed != 0 && (posX != prevX || posY != prevY))) {
                                if ((this.bossPatternFlags & 2) != 0) {
                                    // Called only for its effect here; the result is not used.
                                    this.canSeePlayer(32);
                                    if (this.entityTable[this.activeSprite + 22] == 0 && this.isLastStep()) {
                                        int distance = this.distanceToPlayer();
                                        if (distance <= this.bossAttackRange) {
                                            this.setBossState(3);
                                        } else if (distance > this.bossTriggerRange) {
                                            this.setBossState(0);
                                        }
                                    }
                                } else if ((this.bossPatternFlags & 4) != 0 && this.isMovingAwayFromTarget()) {
                                    // A turn-away counts as one attempt. The first four pick a new
                                    // heading in place; the fifth clears the count and attacks.
                                    this.bossChargeCount++;
                                    if (this.bossChargeCount <= 4) {
                                        this.setSpeed(0);
                                        this.aimAtPlayer();
                                    } else {
                                        this.bossChargeCount = 0;
                                        this.setBossState(3);
                                    }
                                }

                                this.setDriveForce(1005);
                                if ((this.bossPatternFlags & 8) != 0) {
                                    // The odd or even attempt count alternates slot 17 between 341
                                    // and -341.
                                    if ((this.bossChargeCount & 1) != 0) {
                                        this.entityTable[this.activeSprite + 17] = 341;
                                    } else {
                                        this.entityTable[this.activeSprite + 17] = -341;
                                    }
                                }
                                break update;
                            }

                            this.setBossState(0);
                            break update;
                        }
                    case 3:
                        if ((this.bossPatternFlags & 64) != 0) {
                            this.setBossState(4);
                            break update;
                        }
                        if ((this.bossPatternFlags & 16) != 0) {
                            this.setTarget(this.entityTable[this.playerSprite + 3], this.entityTable[this.playerSprite + 4], true);
                        } else if ((this.bossPatternFlags & 32) != 0) {
                            this.aimAtPlayer();
                        }

                        if (this.strafeUntilFrame(0, 768)) {
                            this.setBossState(4);
                        }
                        break update;
                    case 4:
                        if (!this.isPlayerUntargetable()) {
                            int posX = this.entityTable[this.activeSprite + 3];
                            int posY = this.entityTable[this.activeSprite + 4];
                            int prevX = this.entityTable[this.activeSprite + 6];
                            int prevY = this.entityTable[this.activeSprite + 7];
                            int speed = this.entityTable[this.activeSprite + 15];

                            if ((this.bossPatternFlags & 16) != 0) {
                                // These attacks end once the animation has finished and the entity
                                // has either no speed or has not moved since the last tick.
                                if (this.isLastStep() && (speed == 0 || posX == prevX && posY == prevY)) {
                                    this.setBossState(0);
                                    break update;
                                }

                                this.canSeePlayer(32);
                                if (this.entityTable[this.activeSprite + 22] == 0 && this.isLastStep()
                                        && this.distanceToPlayer() > this.bossAttackRange) {
                                    this.setBossState(0);
                                }

                                this.setDriveForce(1005);
                                break update;
                            }
                            if ((this.bossPatternFlags & 32) != 0) {
                                if (this.isLastStep() && (speed == 0 || posX == prevX && posY == prevY)) {
                                    this.setBossState(0);
                                    break update;
                                }

                                if (this.isMovingAwayFromTarget()) {
                                    if (this.bossChargeCount < 4) {
                                        this.setBossState(3);
                                    } else {
                                        this.setBossState(0);
                                    }
                                }

                                this.setDriveForce(1005);
                                break update;
                            }
                            if ((this.bossPatternFlags & 64) != 0) {
                                if (this.entityTable[this.activeSprite + 22] == 0 && this.isLastStep()) {
                                    break;
                                }

                                // On the ground and within 10752 (42 pixels), the player is sent
                                // to this entity's position and put in state 9.
                                if (this.entityTable[this.activeSprite + 5] == 0 && this.distanceToPlayer() < 10752) {
                                    this.setEntityTarget(this.playerSprite, posX, posY, true);
                                    this.activeSprite = this.playerSprite;
                                    this.setPlayerState(9);
                                }
                            }
                            break update;
                        }
                        break;
                    case 9:
                        if (this.entityTable[this.activeSprite + 22] == 0) {
                            if (this.entityTable[this.activeSprite + 2] == 0) {
                                this.setBossState(14);
                            } else if (this.bossHitCount >= 3) {
                                this.onBossHitLimit();
                            } else {
                                this.setBossState(0);
                            }
                        }
                        break update;
                    case 12:
                        if (this.isLastStep() && (this.entityTable[this.playerSprite + 31] != 2
                                || this.entityTable[this.playerSprite + 1] != 4 && this.entityTable[this.playerSprite + 1] != 7)) {
                            if (this.entityTable[this.activeSprite + 2] == 0) {
                                this.setBossState(14);
                            } else if (this.bossHitCount >= 3) {
                                this.onBossHitLimit();
                            } else {
                                this.setBossState(0);
                            }
                        }
                        break update;
                    case 13:
                        if (this.entityTable[this.activeSprite + 22] == 0) {
                            if (this.bossHitCount >= 3) {
                                this.onBossHitLimit();
                                break update;
                            }
                            this.setBossState(0);
                            break update;
                        }
                        if ((this.entityTable[this.activeSprite + 22] & 1) != 0) {
                            this.entityTable[this.activeSprite + 11] = this.entityTable[this.activeSprite + 10] + 32 & 0xff;
                        }
                        break update;
                    case 14:
                        if (this.isLastStep()) {
                            // 满血通关时记录奖励位
                            if (this.entityTable[this.playerSprite + 2] == this.maxHearts << 1) {
                                this.recordData[3] |= 1 << (this.currentStage - 5) / 4;
                            }
                            this.recordData[2] = (byte) maxValue(this.recordData[2], this.currentStage + 1);
                            this.saveRecord();
                            if (17 == this.currentStage) {
                                this.clearFlags(1792);
                                // On level 17 the first pass sets inputLocked and starts music 2.
                                // Later passes wait for invulnerabilityTimer 0 and the player in state 0
                                // before clearing inputLocked and entering mode 1 with fresh values.
                                if (this.inputLocked) {
                                    if (0 == this.invulnerabilityTimer && 0 == this.entityTable[this.playerSprite + 1]) {
                                        this.inputLocked = false;
                                        this.pendingCol = 15;
                                        this.pendingRow = 46;
                                        this.pendingHeading = 64;
                                        this.requestLayerChange(1);
                                    }
                                } else {
                                    this.inputLocked = true;
                                    this.playMusic(2, true);
                                }
                            } else {
                                this.clearFlags(65535);
                                this.goalReached = true;
                                // Setting stageCleared here makes the player's state 11 skip its own
                                // save path, since the save has already run just above.
                                this.stageCleared = true;
                                this.inputLocked = true;
                                this.playMusic(3, false);
                            }
                        }
                        break update;
                    default:
                        break;
                }
                this.setBossState(0);
                break;
            case 40:
                if (this.entityTable[this.activeSprite + 22] > 0) {
                    this.entityTable[this.activeSprite + 22]--;
                }
                switch (this.entityTable[this.activeSprite + 1]) {
                    case 0:
                        // Only at height 12288 or above does it zero slot 17. It then either
                        // starts the chase or circles, turning 6 per tick at speed 768.
                        if (this.entityTable[this.activeSprite + 5] >= 12288) {
                            this.entityTable[this.activeSprite + 17] = 0;
                            if (!this.isPlayerUntargetable() && approxDistance(
                                    this.entityTable[this.playerSprite + 3] - this.entityTable[this.activeSprite + 3],
                                    this.entityTable[this.playerSprite + 4] - this.entityTable[this.activeSprite + 4]) < 12288
                                    && isWithinRange(this.entityTable[this.activeSprite + 11] - this.entityTable[this.activeSprite + 10] & 255, 32)
                                    && this.hasClearLine(this.entityTable[this.activeSprite + 3], this.entityTable[this.activeSprite + 4],
                                            this.entityTable[this.playerSprite + 3], this.entityTable[this.playerSprite + 4])) {
                                this.setFlyerState(1);
                            } else {
                                this.entityTable[this.activeSprite + 11] = this.entityTable[this.activeSprite + 10] - 6 & 255;
                                this.setSpeed(768);
                            }
                        }
                        break update;
                    case 1:
                        {
                            int distance;
                            if ((distance = approxDistance(
                                    this.entityTable[this.playerSprite + 3] - this.entityTable[this.activeSprite + 3],
                                    this.entityTable[this.playerSprite + 4] - this.entityTable[this.activeSprite + 4])) <= 12288 // 追击距离
                                    && this.hasClearLine(this.entityTable[this.activeSprite + 3], this.entityTable[this.activeSprite + 4],
                                            this.entityTable[this.playerSprite + 3], this.entityTable[this.playerSprite + 4])) {
                                // Closer than 3072 (12 pixels) it switches to state 3 rather than
                                // keep steering.
                                if (distance < 3072) {
                                    this.setFlyerState(3);
                                    break update;
                                }
                                this.setTarget(this.entityTable[this.playerSprite + 3], this.entityTable[this.playerSprite + 4], true);
                                this.setDriveForce(711);
                                break update;
                            }
                            this.setFlyerState(0);
                            break update;
                        }
                    case 3:
                        if (this.entityTable[this.activeSprite + 22] == 0) {
                            this.setFlyerState(4);
                        }
                        break update;
                    case 4:
                        if (this.entityTable[this.activeSprite + 5] == 0) {
                            this.setFlyerState(5);
                        }
                        break update;
                    case 5:
                        if (this.isAtStep(0)) {
                            // Setting slot 24 to -1 marks no current animation before the reset to
                            // state 0.
                            this.entityTable[this.activeSprite + 24] = -1;
                            break;
                        }
                        break update;
                    case 9:
                        if (this.entityTable[this.activeSprite + 22] == 0) {
                            if (this.entityTable[this.activeSprite + 2] == 0) {
                                this.setFlyerState(14);
                            } else {
                                this.setFlyerState(0);
                            }
                        }
                        break update;
                    case 13:
                        if (this.entityTable[this.activeSprite + 22] != 0) {
                            if ((this.entityTable[this.activeSprite + 22] & 1) != 0) {
                                this.entityTable[this.activeSprite + 11] = this.entityTable[this.activeSprite + 10] + 32 & 0xff;
                            }
                            break update;
                        }
                        break;
                    case 14:
                        if (this.isLastStep()) {
                            this.clearFlags(65535);
                        }
                        break update;
                    default:
                        break;
                }
                this.setFlyerState(0);
                break;
            case 41:
                if (this.entityTable[this.activeSprite + 22] > 0) {
                    this.entityTable[this.activeSprite + 22]--;
                }

                switch (this.entityTable[this.activeSprite + 1]) {
                    case 0:
                        this.setTarget(this.entityTable[this.playerSprite + 3], this.entityTable[this.playerSprite + 4], true);
                        if (!this.isPlayerUntargetable()
                                && approxDistance(this.entityTable[this.playerSprite + 3] - this.entityTable[this.activeSprite + 3],
                                        this.entityTable[this.playerSprite + 4] - this.entityTable[this.activeSprite + 4]) < 18432
                                && isWithinRange(this.entityTable[this.activeSprite + 11] - this.entityTable[this.activeSprite + 10] & 255, 32)
                                && this.hasClearLine(this.entityTable[this.activeSprite + 3], this.entityTable[this.activeSprite + 4],
                                        this.entityTable[this.playerSprite + 3], this.entityTable[this.playerSprite + 4])) {
                            this.setChargerState(1);
                        }
                        break update;
                    case 1:
                        {
                            // 停住、原地不动或已越过玩家时结束冲刺
                            int posX = this.entityTable[this.activeSprite + 3];
                            int posY = this.entityTable[this.activeSprite + 4];
                            int prevX = this.entityTable[this.activeSprite + 6];
                            int prevY = this.entityTable[this.activeSprite + 7];
                            int moveX = this.entityTable[this.activeSprite + 13];
                            int moveY = this.entityTable[this.activeSprite + 14];
                            int speed = this.entityTable[this.activeSprite + 15];
                            int toPlayerX = this.entityTable[this.playerSprite + 3] - this.entityTable[this.activeSprite + 3];
                            int toPlayerY = this.entityTable[this.playerSprite + 4] - this.entityTable[this.activeSprite + 4];
                            // The charge ends when the entity stops, has not moved since the last
                            // tick, or has passed the player (dot product <= 0). setDriveForce(711)
                            // still runs on that tick.
                            if (speed == 0 || posX == prevX && posY == prevY || moveX * toPlayerX + moveY * toPlayerY <= 0) {
                                this.setChargerState(0);
                            }
                            this.setDriveForce(711);
                            break update;
                        }
                    case 9:
                        if (this.entityTable[this.activeSprite + 22] == 0) {
                            if (this.entityTable[this.activeSprite + 2] == 0) {
                                this.setChargerState(14);
                            } else {
                                this.setChargerState(0);
                            }
                        }
                        break update;
                    case 12:
                        if (this.isLastStep() && (this.entityTable[this.playerSprite + 31] != 2
                                || this.entityTable[this.playerSprite + 1] != 4 && this.entityTable[this.playerSprite + 1] != 7)) {
                            if (this.entityTable[this.activeSprite + 2] == 0) {
                                this.setChargerState(14);
                            } else {
                                this.setChargerState(13);
                            }
                        }
                        break update;
                    case 13:
                        if (this.entityTable[this.activeSprite + 22] != 0) {
                            if ((this.entityTable[this.activeSprite + 22] & 1) != 0) {
                                this.entityTable[this.activeSprite + 11] = this.entityTable[this.activeSprite + 10] + 32 & 0xff;
                            }
                            break update;
                        }
                        break;
                    case 14:
                        if (this.isLastStep()) {
                            this.clearFlags(65535);
                        }
                        break update;
                    default:
                        break;
                }
                this.setChargerState(0);
                break;
            case 43:
                switch (this.entityTable[this.activeSprite + 24]) {
                    case 1:
                        if (this.isAtStep(0)) {
                            this.clearFlags(34815);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Physics runs only for movable types that have any of the low 8 flag bits set. The frame
        // index is updated for every entity.
        if (isMovableType(entityType) && hasFlags(activeSprite, 255)) {
            updatePhysics();
        }

        updateFacingEntry();
    }

    // Keeps the sprite in the depth-sorted draw list while it is inside the visible area,
    // and unlinks it once it leaves.
    private final void linkSprite(int entityIndex)
    {

        boolean inView = false;
        if (hasFlags(this.activeSprite, 0x4100))
        {
            int x = this.entityTable[this.activeSprite + 3];
            int y = this.entityTable[this.activeSprite + 4];
            int height = this.entityTable[this.activeSprite + 5];
            // A raised sprite just below the bottom edge still counts as visible: y is lowered by
            // its height (+5) before the range check.
            if (y > this.boundsMaxY && height > 0)
            {
                y -= height;
            }
            if (x >= this.boundsMinX && x <= this.boundsMaxX && y >= this.boundsMinY && y <= this.boundsMaxY)
            {
                inView = true;
            }
        }
        if (inView)
        {
            if (isFloorType(entityIndex))
            {
                if (!isFloorType(this.firstEntity) || this.firstEntity != entityIndex)
                {
                    // Only a sprite with no links is put at the head, so a sprite already in the
                    // list is never linked twice.
                    if (entityLinks[entityIndex << 1] == -1 && entityLinks[(entityIndex << 1) + 1] == -1)
                    {
                        entityLinks[this.firstEntity << 1] = entityIndex;
                        entityLinks[(entityIndex << 1) + 1] = this.firstEntity;
                        entityLinks[entityIndex << 1] = -1;
                        this.firstEntity = entityIndex;
                    }
                }
                return;
            }
            int sortY = entityTable[activeSprite + 4];
            int node = this.firstEntity;
            int prevNode = -1;
            for (int j2 = 0; j2 < layerEntityCount; j2++)
            {
                // Meeting entityIndex before any deeper sprite means it already sits in order. So the tail
                // is only reached by an unlinked sprite, which is appended.
                if (node == entityIndex)
                {
                    break;
                }
                // Solid sprites are skipped here; only non-solid ones take part in the y ordering.
                if (sortY < entityTable[node * 33 + 4] && !isFloorType(node))
                {
                    // The old neighbours are read before entityIndex's links are overwritten; they are
                    // patched afterwards to close the gap entityIndex leaves behind.
                    int oldPrev = entityLinks[entityIndex << 1];
                    int oldNext = entityLinks[(entityIndex << 1) + 1];
                    if (prevNode != -1)
                    {
                        entityLinks[(prevNode << 1) + 1] = entityIndex;
                    }
                    else
                    {
                        this.firstEntity = entityIndex;
                    }
                    entityLinks[node << 1] = entityIndex;
                    entityLinks[entityIndex << 1] = prevNode;
                    entityLinks[(entityIndex << 1) + 1] = node;
                    if (oldPrev != -1)
                    {
                        entityLinks[(oldPrev << 1) + 1] = oldNext;
                    }
                    if (oldNext != -1)
                    {
                        entityLinks[oldNext << 1] = oldPrev;
                    }
                    break;
                }
                int nextNode = entityLinks[(node << 1) + 1];
                if (nextNode == -1)
                {
                    entityLinks[(node << 1) + 1] = entityIndex;
                    entityLinks[entityIndex << 1] = node;
                    entityLinks[(entityIndex << 1) + 1] = -1;
                    break;
                }
                prevNode = node;
                node = nextNode;
            }

        }
        else
        {
            int prev = entityLinks[entityIndex << 1];
            int next = entityLinks[(entityIndex << 1) + 1];
            // A sprite with no links is left alone, including a head that has no neighbours.
            if (prev != -1 || next != -1)
            {
                if (prev != -1)
                {
                    entityLinks[(prev << 1) + 1] = next;
                } else
                if (next != -1)
                {
                    this.firstEntity = next;
                }
                if (next != -1)
                {
                    entityLinks[next << 1] = prev;
                }
                entityLinks[entityIndex << 1] = -1;
                entityLinks[(entityIndex << 1) + 1] = -1;
            }
        }
    }

    // Picks the animation direction entry whose angle range contains the sprite's heading.
    private final void updateFacingEntry()
    {
        int heading = entityTable[activeSprite + 10];
        int animHeader = entityTable[activeSprite + 25];
        byte directionCount = animData[animHeader + 1];
        // Each direction entry is entryLength bytes long. Its first byte packs two 16-step angles: start in
        // the low nibble, end in the high nibble. For example, 0x42 covers 32 up to 64.
        int entryLength = animData[animHeader] + 1;
        int entry = animHeader + animData[animHeader + 2];
        // Headings from the last entry's end up to the first entry's start are mirrored. Because
        // of precedence this is (128 - heading) & 0xff, so 100 becomes 28 and 200 becomes 184.
        if (heading < 16 * (animData[entry] & 0xf) && heading >= 16 * (animData[entry + entryLength * (directionCount - 1)] >> 4 & 0xf))
        {
            entityTable[activeSprite + 30] = 1;
            heading = 128 - heading & 0xff;
        }
        else
        {
            entityTable[activeSprite + 30] = 0;
        }
        for(int i3 = 0; i3 < directionCount; i3++)
        {
            int currentEntry = entry;
            int testHeading = heading;
            byte angleRange = animData[currentEntry];
            int rangeStart = 16 * (angleRange & 0xf);
            int rangeEnd = 16 * (angleRange >> 4 & 0xf);
            boolean matches = true;
            if (rangeStart != rangeEnd)
            {
                // Equal start and end match every heading. A start above the end wraps past 255,
                // so it matches anything outside [end, start).
                matches = testHeading >= rangeStart && testHeading < rangeEnd || rangeStart > rangeEnd && !(testHeading >= rangeEnd && testHeading < rangeStart);
            }
            if (matches)
            {
                // If no entry matches, +26 keeps its previous value.
                entityTable[activeSprite + 26] = entry;
                break;
            }
            entry += entryLength;
        }

    }

    private final void setAnimation(int animation, int delay)
    {
        // State 9 restarts the animation even when the index is unchanged, so every hit plays from
        // the first frame.
        if (animation != entityTable[activeSprite + 24] || entityTable[activeSprite + 1] == 9)
        {
            // Each animation header is 3 bytes after a 5-byte block. Byte 2 is the offset from
            // that header to its first direction entry.
            int header = entityTable[activeSprite + 23] + 5 + animation * 3;
            entityTable[activeSprite + 24] = animation;
            entityTable[activeSprite + 25] = header;
            entityTable[activeSprite + 26] = header + animData[header + 2];
            entityTable[activeSprite + 27] = 0;
            resetStep(delay);
        }
    }

    private final boolean isFloorType(int entityIndex)
    {
        int type = entityTable[entityIndex * 33];
        return type == 33 || type == 37 || type == 4 || type == 39 || type == 31 || type == 32 || type == 11 || type == 38 || type == 45 || type == 36;
    }

    private static boolean isMovableType(int type)
    {
        return 1 == type || 21 == type || 27 == type || 40 == type || 3 == type || 41 == type || 30 == type || 46 == type || 47 == type;
    }

    private static boolean isBossType(int type)
    {
        return 30 == type || 46 == type || 47 == type;
    }

    private final void setSpeed(int speed)
    {
        if (speed == 0)
        {
            entityTable[activeSprite + 13] = 0;
            entityTable[activeSprite + 14] = 0;
            entityTable[activeSprite + 15] = 0;
            return;
        }
        int cosHeading = cos(entityTable[activeSprite + 11]);
        int sinHeading = sin(entityTable[activeSprite + 11]);
        // cos and sin are used as 8.8 fractions. y is negated, so a positive sine moves
        // up the screen. With a cosine of 128, speed 3072 gives dx 1536.
        int velocityX = speed * cosHeading >> 8;
        int velocityY = -speed * sinHeading >> 8;
        int magnitude = approxDistance(velocityX, velocityY);
        entityTable[activeSprite + 13] = velocityX;
        entityTable[activeSprite + 14] = velocityY;
        entityTable[activeSprite + 15] = magnitude;

    }

    private final void setMaxSpeed(int maxSpeed)
    {
        entityTable[activeSprite + 16] = maxSpeed;
    }

    private int getMaxSpeed(int type)
    {
        if (type == 1)
        {
            // 0x5555 and 0xaaaa split the 16-bit angle into thirds, and each third gets its own
            // rate. Any argument other than 1 returns the stored rate.
            if (temperature < 0x5555)
            {
                return 1226;
            }
            if (0xaaaa < temperature)
            {
                return 1120;
            }
            return 1173;
        } else
        {
            return entityTable[activeSprite + 16];
        }
    }

    private final void setDriveForce(int force)
    {
        entityTable[activeSprite + 18] = force;
    }

    private final void addPush(int pushX, int pushY)
    {
        entityTable[activeSprite + 19] += pushX;
        entityTable[activeSprite + 20] += pushY;
    }

    private final void setFlags(int flags)
    {
        entityTable[activeSprite + 21] = flags;
    }

    private final void addFlags(int mask)
    {
        entityTable[activeSprite + 21] |= mask;
    }

    private final void clearFlags(int mask)
    {
            entityTable[activeSprite + 21] &= ~mask;
    }

    private final boolean hasFlags(int entityOffset, int mask)
    {
        return (entityTable[entityOffset + 21] & mask) != 0;
    }

    /**
     * Takes record offsets. Positions are 8.8 fixed point; animData at +23 gives x and y origin
     * (bytes 0 and 1) and width and height (bytes 2 and 3). Touching edges do not overlap.
     */
    private final boolean collides(int entityA, int entityB)
    {
        int boxA = entityTable[entityA + 23];
        int boxB = entityTable[entityB + 23];
        int leftA = (entityTable[entityA + 3] >> 8) - animData[boxA];
        int leftB = (entityTable[entityB + 3] >> 8) - animData[boxB];
        if (leftA >= leftB + animData[boxB + 2] || leftB >= leftA + animData[boxA + 2])
        {
            return false;
        }
        int topA = (entityTable[entityA + 4] >> 8) - animData[boxA + 1];
        int topB = (entityTable[entityB + 4] >> 8) - animData[boxB + 1];
        if (topA >= topB + animData[boxB + 3] || topB >= topA + animData[boxA + 3] || entityTable[entityA + 5] >> 8 >= getFrameHeight(entityB) || entityTable[entityB + 5] >> 8 >= getFrameHeight(entityA))
        {
            return false;
        }
        // A sprite in state 15 hits regardless of layer. Otherwise both sprites must be on tile
        // 17, or both off it.
        return 15 == entityTable[entityA + 1] || (17 == tileAtPoint(entityTable[entityA + 3], entityTable[entityA + 4])) == (17 == tileAtPoint(entityTable[entityB + 3], entityTable[entityB + 4]));
    }

    /**
     * Both axis probes start from the previous position (+6, +7), and that position is always
     * restored. Only the velocity changes, to the axis that is free, so the sprite slides along
     * whatever blocks it.
     */
    private final void slideOffObstacle(int mover, int obstacle)
    {
        int velocityX = entityTable[mover + 13];
        int velocityY = entityTable[mover + 14];
        int prevX = entityTable[mover + 6];
        int prevY = entityTable[mover + 7];
        if (0 != velocityX)
        {
            entityTable[mover + 3] = prevX + velocityX;
            entityTable[mover + 4] = prevY;
            if (!collides(mover, obstacle))
            {
                entityTable[mover + 3] = prevX;
                entityTable[mover + 4] = prevY;
                entityTable[mover + 13] = velocityX;
                entityTable[mover + 14] = 0;
                entityTable[mover + 15] = absValue(velocityX);
                return;
            }
        }
        if (0 != velocityY)
        {
            entityTable[mover + 3] = prevX;
            entityTable[mover + 4] = prevY + velocityY;
            if (!collides(mover, obstacle))
            {
                entityTable[mover + 3] = prevX;
                entityTable[mover + 4] = prevY;
                entityTable[mover + 13] = 0;
                entityTable[mover + 14] = velocityY;
                entityTable[mover + 15] = absValue(velocityY);
                return;
            }
        }
        entityTable[mover + 3] = prevX;
        entityTable[mover + 4] = prevY;
        entityTable[mover + 13] = 0;
        entityTable[mover + 14] = 0;
        entityTable[mover + 15] = 0;
        // setPlayerState applies to activeSprite, so mover must be the active record for this to affect
        // the right sprite.
        if (collides(mover, obstacle))
        {
            setPlayerState(11);
        }
    }

    private final void resetStep(int delay)
    {
        entityTable[activeSprite + 28] = delay;
        entityTable[activeSprite + 29] = 0;
    }

    private final boolean isAtStep(int frame)
    {
        // Only true on the first tick of that frame. A negative step length, as set by resetStep(-1),
        // never matches.
        return entityTable[activeSprite + 27] == frame && entityTable[activeSprite + 28] >= 0 && entityTable[activeSprite + 29] == 0;
    }

    private final boolean isLastStep()
    {
        byte frameCount = animData[entityTable[activeSprite + 25]];
        return entityTable[activeSprite + 27] == frameCount - 1 && entityTable[activeSprite + 29] == entityTable[activeSprite + 28];
    }

    private final void refillHearts()
    {
        lifeBarFill = new byte[7];
        // lifeBarFill holds 7 entries, so a maxHearts above 7 would throw.
        for (int i = 0; i < maxHearts; i++)
        {
            lifeBarFill[i] = 2;
        }
    }

    private final void clearLock()
    {
        // lockTargetIndex is an entity index, hence the * 33 compared with an offset; -1 means
        // nothing is locked.
        if (lockTargetIndex * 33 == activeSprite)
        {
            hasLockTarget = false;
            lockTargetIndex = -1;
        }
    }

    private final boolean isPlayerUntargetable()
    {
        return !hasFlags(playerSprite, 192) || goalReached;
    }

    private final void setForm(int form)
    {
        attackLockout = 0;
        entityTable[activeSprite + 23] = formAnimationOffsets[form];
        entityTable[activeSprite + 31] = form;
        entityTable[activeSprite + 32] = form;
        setPlayerState(0);
    }

    private final void setPlayerState(int state)
    {
        // Re-entering the current state is a no-op, so timers and animation are not reset.
        if (state == entityTable[activeSprite + 1])
        {
            return;
        }
        entityTable[activeSprite + 22] = 0;
        // inputLocked falls back to stageCleared unless the new state sets it.
        inputLocked = stageCleared;
        // Bit 0x2000 survives the flag reset to 0x87ff. Its loss is detected after the switch to
        // resume music.
        int starFlag = entityTable[activeSprite + 21] & 0x2000;
        setFlags(0x87ff | starFlag);
        switch (state)
        {
        case 0:
            hasLockTarget = false;
            lockTargetIndex = -1;
            setAnimation(0, -1);
            break;

        case 2:
            setAnimation(1, -1);
            entityTable[activeSprite + 17] = getJumpSpeed();
            break;

        case 6:
            setSpeed(0);
            entityTable[activeSprite + 17] = getJumpSpeed();
            inputLocked = true;
            setAnimation(1, -1);
            break;

        case 4:
            if (1 == entityTable[activeSprite + 31])
            {
                int lockOffset = lockTargetIndex * 33;
                int lockX = entityTable[lockOffset + 3];
                int lockY = entityTable[lockOffset + 4];
                int distance = approxDistance(entityTable[activeSprite + 3] - lockX, entityTable[activeSprite + 4] - lockY);
                // getFrameHeight << 7 is half the target's height in 8.8 units, so heightToCover is the
                // height still to cover.
                int heightToCover = entityTable[activeSprite + 5] - (getFrameHeight(lockOffset) << 7);
                entityTable[activeSprite + 11] = getAngle(lockX - entityTable[activeSprite + 3], lockY - entityTable[activeSprite + 4]);
                entityTable[activeSprite + 10] = entityTable[activeSprite + 11];
                if (distance < 3072)
                {
                    setSpeed(distance);
                    entityTable[activeSprite + 17] = -heightToCover;
                } else
                {
                    setSpeed(3072);
                    // The climb is spread over the whole steps of distance. For example, 9216 /
                    // 3072 is 3 steps, so each step rises heightToCover / 3. distance is at least 3072 here, so the
                    // divisor is never zero.
                    entityTable[activeSprite + 17] = -heightToCover / (distance / 3072);
                }
                hasLockTarget = false;
                inputLocked = true;
                setAnimation(2, -1);
                break;
            }
            attackTimer = 0;
            setAnimation(2, 0);
            if (2 == entityTable[activeSprite + 31])
            {
                playSound(2);
                setSpeed(0);
                inputLocked = true;
                break;
            }
            playSound(0);
            break;

        case 7:
            entityTable[activeSprite + 17] = 0;
            inputLocked = true;
            clearFlags(1);
            if (2 == entityTable[activeSprite + 31])
            {
                playSound(2);
                attackTimer = 0;
                setAnimation(3, 0);
                break;
            }
            setAnimation(3, 1);
            break;

        case 11:
            inputLocked = true;
            setSpeed(0);
            clearFlags(0x4e0 | starFlag);
            addFlags(2048);
            setAnimation(5, 2);
            break;

        case 14:
            playSound(4);
            setSpeed(0);
        // Case 14 falls through on purpose, adding a sound and a stop to the shared setup of 17.
        case 17:
            inputLocked = true;
            clearFlags(0x4e0 | starFlag);
            setAnimation(6, 1);
            break;

        case 9:
            entityTable[activeSprite + 2]--;
            // The slot is picked after the decrement. For example, health 5 becomes 4, which
            // decrements lifeBarFill[2], and 0 uses lifeBarFill[0].
            lifeBarFill[entityTable[activeSprite + 2] >> 1]--;
            if (0 == entityTable[activeSprite + 2])
            {
                setPlayerState(14);
                // Return skips the state write below, because the nested call already stored 14.
                return;
            }
            playSound(6);
            setSpeed(-1536);
            inputLocked = true;
            entityTable[activeSprite + 22] = 3;
            setAnimation(4, -1);
            break;

        case 8:
            if (2 == entityTable[activeSprite + 31])
            {
                setAnimation(0, -1);
                break;
            }
            // Assumes the active sprite is the player and the list is not empty, since the
            // do-while reads firstEntity without a check.
            int entity = this.firstEntity;
            do
            {
                int entityOffset = entity * 33;
                if (entity != playerIndex && hasFlags(entityOffset, 192) && entityTable[entityOffset + 5] < 3072 && (isMovableType(entityTable[entityOffset]) || entityTable[entityOffset] == 43 && entityTable[activeSprite + 31] == 0) && approxDistance(entityTable[playerSprite + 3] - entityTable[entityOffset + 3], entityTable[playerSprite + 4] - entityTable[entityOffset + 4]) < 12288 && (!isBossType(entityTable[entityOffset]) || (bossPatternFlags & 0x400) != 0))
                {
                    if (isMovableType(entityTable[entityOffset]))
                    {
                        if (0 == entityTable[activeSprite + 31])
                        {
                            setEntityTarget(entityOffset, entityTable[playerSprite + 3], entityTable[playerSprite + 4], true);
                        }
                        setEnemyState(entityOffset, 10);
                    } else
                    {
                        activeSprite = entityOffset;
                        if (entityTable[activeSprite + 24] != 1)
                        {
                            setAnimation(1, 1);
                        }
                    }
                    // setEnemyState and the branch above change activeSprite, so it is reset to the
                    // player before the next sprite.
                    activeSprite = playerSprite;
                }
            } while ((entity = entityLinks[(entity << 1) + 1]) != -1);

            inputLocked = true;
            resetStep(1);
            entityTable[activeSprite + 27]++;
            break;

        case 13:
            inputLocked = true;
            entityTable[activeSprite + 22] = 48;
            setAnimation(0, -1);
            break;

        case 15:
            playSound(7);
            // Replaces the 0x87ff flags set above, keeping only 0x180 and the preserved 0x2000
            // bit.
            setFlags(0x180 | starFlag);
            // The projectile starts 2304 units ahead of attachedLauncher along its heading, aimed at
            // that entity's +8, +9 point.
            entityTable[activeSprite + 3] = entityTable[attachedLauncher + 3] + (cos(entityTable[attachedLauncher + 10]) * 2304 >> 8);
            entityTable[activeSprite + 4] = entityTable[attachedLauncher + 4] + (-sin(entityTable[attachedLauncher + 10]) * 2304 >> 8);
            setTarget(entityTable[attachedLauncher + 8], entityTable[attachedLauncher + 9], true);
            entityTable[activeSprite + 10] = entityTable[activeSprite + 11];
            setSpeed(4608);
            setAnimation(2, -1);
            inputLocked = true;
            // Picks the direction entry right away, so the first drawn frame already faces the
            // flight angle.
            updateFacingEntry();
            break;
        }
        entityTable[activeSprite + 1] = state;
        if (0 != (starFlag & 0x2000) && 0 == (entityTable[activeSprite + 21] & 0x2000))
        {
            resumeMusic();
        }
    }

    private int getJumpSpeed()
    {
        if (0xaaaa < temperature)
        {
            return 1365;
        } else
        {
            return 2688;
        }
    }

    private final void resetPosition()
    {
        entityTable[activeSprite + 3] = respawnX;
        entityTable[activeSprite + 4] = respawnY;
        entityTable[activeSprite + 5] = 0;
        entityTable[activeSprite + 17] = 0;
        setSpeed(0);
        drawnTileCol = -16;
        drawnTileRow = -19;
        invulnerabilityTimer = 32;
        setPlayerState(0);
    }

    private final boolean tryAutoJump(boolean anySpeed, int climbHeight)
    {
        // The move starts only with a running timer, on the ground (z 0), above speed 640 unless
        // forced, and within 6144 units.
        if (entityTable[activeSprite + 18] != 0 && entityTable[activeSprite + 5] == 0 && (anySpeed || entityTable[activeSprite + 15] > 640) && climbHeight <= 6144)
        {
            playSound(7);
            setPlayerState(2);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Leaves activeSprite pointing at record i after it returns. Types with no handler are
     * ignored.
     */
    private final void setEnemyState(int entityOffset, int state)
    {
        activeSprite = entityOffset;
        switch (entityTable[activeSprite])
        {
        case 3:
            setSentryState(state);
            return;

        case 30:
        case 46:
        case 47:
            setBossState(state);
            return;

        case 41:
            setChargerState(state);
            return;

        case 40:
            setFlyerState(state);
            return;

        case 21:
            setHopperState(state);
            return;

        case 27:
            setChaserState(state);
            return;

        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 42:
        case 43:
        case 44:
        case 45:
        default:
            return;
        }
    }

    private final void consumeEnergy(int shift)
    {
        // The unsigned shift cuts energy quickly: 200 >>> 2 is 50, and a shift of 8 clears
        // anything below 256. At zero the 192 flags drop so the sprite is no longer picked.
        entityTable[activeSprite + 2] >>>= shift;
        if (entityTable[activeSprite + 2] == 0)
        {
            clearFlags(192);
        }
        addFlags(4096);
    }

    private final int findTarget(int sightRange, int closeRange, int facingRange)
    {
        // -1 means the player cannot be targeted right now, 0 means not seen, 1 means seen, and 3
        // means seen and within 9216.
        if (isPlayerUntargetable())
        {
            return -1;
        }
        int playerX = entityTable[playerSprite + 3];
        int playerY = entityTable[playerSprite + 4];
        // setTarget runs on every call that gets this far, even when 0 is returned.
        setTarget(playerX, playerY, true);
        int actorX = entityTable[activeSprite + 3];
        int actorY = entityTable[activeSprite + 4];
        int distance = approxDistance(playerX - actorX, playerY - actorY);
        // The heading difference is wrapped to 0..255 before the 32-step facing check.
        if (distance < sightRange && isWithinRange(entityTable[activeSprite + 11] - entityTable[activeSprite + 10] & 0xff, 32) && hasClearLine(actorX, actorY, playerX, playerY))
        {
            if (distance < 9216)
            {
                return 3;
            } else
            {
                return 1;
            }
        } else
        {
            return 0;
        }
    }

    private final int distanceToPlayer()
    {
        int playerX = entityTable[playerSprite + 3];
        int playerY = entityTable[playerSprite + 4];
        return approxDistance(playerX - entityTable[activeSprite + 3], playerY - entityTable[activeSprite + 4]);
    }

    private final boolean strafeUntilFrame(int endFrame, int strafeSpeed)
    {
        if (isAtStep(endFrame))
        {
            return true;
        }
        int tick = entityTable[activeSprite + 29];
        int sideSpeed;
        // The sideways speed alternates sign each count, and it is halved on the first and last
        // count. For example, that gives -384, +768, ... ending at half.
        if ((tick & 1) != 0)
        {
            sideSpeed = 768;
        } else
        {
            sideSpeed = -768;
        }
        if (tick == 0 || tick == entityTable[activeSprite + 28])
        {
            sideSpeed >>= 1;
        }
        int cosHeading = cos(entityTable[activeSprite + 10]);
        int sinHeading = sin(entityTable[activeSprite + 10]);
        // (sin, cos) is perpendicular to the heading (cos, -sin), so this strafes instead of
        // advancing.
        int velocityX = sinHeading * sideSpeed >> 8;
        int velocityY = cosHeading * sideSpeed >> 8;
        int speed = approxDistance(velocityX, velocityY);
        entityTable[activeSprite + 13] = velocityX;
        entityTable[activeSprite + 14] = velocityY;
        entityTable[activeSprite + 15] = speed;
        return false;
    }

    private final void setHopperState(int state)
    {
        // States 9 and 13 may be re-entered, so repeated hits and pauses restart.
        if (state == entityTable[activeSprite + 1] && entityTable[activeSprite + 1] != 9 && entityTable[activeSprite + 1] != 13)
        {
            return;
        }
        entityTable[activeSprite + 22] = 0;
        setFlags(34815);
        clearFlags(4096);
        switch (state)
        {
        case 0:
            setAnimation(0, -1);
            setSpeed(0);
            break;

        case 1:
            setAnimation(1, 2);
            setSpeed(0);
            break;

        case 3:
            setAnimation(2, 8);
            int heading = entityTable[activeSprite + 11];
            entityTable[activeSprite + 10] = heading;
            setSpeed(0);
            setTarget(entityTable[activeSprite + 3] + (cos(heading) * 21504 >> 8), entityTable[activeSprite + 4] - (sin(heading) * 21504 >> 8), false);
            clearFlags(8);
            break;

        case 5:
            resetStep(4);
            entityTable[activeSprite + 27]++;
            entityTable[activeSprite + 17] = 1152;
            setSpeed(-768);
            break;

        case 9:
            if (hasFlags(playerSprite, 8192))
            {
                consumeEnergy(8);
            } else
            {
                consumeEnergy(2);
            }
            setSpeed(-1920);
            setAnimation(3, 1);
            break;

        case 10:
            if (entityTable[playerSprite + 31] == 1)
            {
                setHopperState(13);
            } else
            if (entityTable[playerSprite + 31] == 0)
            {
                setHopperState(9);
            } else
            {
                // Case 10 only redirects by the player's form. The nested call stores the state,
                // hence the return.
                setHopperState(12);
            }
            return;

        case 12:
            consumeEnergy(2);
            setSpeed(0);
            addFlags(4096);
            setAnimation(4, 1);
            break;

        case 13:
            setSpeed(0);
            entityTable[activeSprite + 22] = 48;
            setAnimation(0, -1);
            break;

        case 14:
            playSound(12);
            clearLock();
            clearFlags(192);
            setSpeed(0);
            setAnimation(5, 2);
            break;

        case 4:
            playSound(9);
            // A negative step length keeps isAtStep false for this whole state.
            resetStep(-1);
            setSpeed(3072);
            clearFlags(32776);
            break;

        case 2:
        case 6:
        case 7:
        case 8:
        case 11:
        default:
            break;
        }
        entityTable[activeSprite + 1] = state;
    }

    private final void setChaserState(int state)
    {
        if (state == entityTable[activeSprite + 1] && entityTable[activeSprite + 1] != 9 && entityTable[activeSprite + 1] != 13)
        {
            return;
        }
        entityTable[activeSprite + 22] = 0;
        setFlags(34815);
        clearFlags(4096);
        switch (state)
        {
        case 2:
        case 5:
        case 6:
        case 7:
        case 8:
        case 11:
        default:
            break;

        case 0:
            setAnimation(0, -1);
            setSpeed(0);
            break;

        case 1:
            setAnimation(1, 2);
            setMaxSpeed(768);
            break;

        case 3:
            setSpeed(0);
            // Clearing the stored index forces setAnimation to restart even if animation 0 is
            // already playing.
            entityTable[activeSprite + 24] = -1;
            setAnimation(0, 5);
            clearFlags(31);
            break;

        case 9:
            if (entityTable[activeSprite] == 27)
            {
                if (hasFlags(playerSprite, 8192))
                {
                    consumeEnergy(8);
                } else
                {
                    consumeEnergy(2);
                }
            } else
            {
                loseOneEnergy();
            }
            setSpeed(-1920);
            entityTable[activeSprite + 22] = 6;
            setAnimation(3, -1);
            break;

        case 10:
            if (entityTable[playerSprite + 31] == 1)
            {
                setChaserState(13);
            } else
            if (entityTable[playerSprite + 31] == 0)
            {
                setChaserState(9);
            } else
            {
                setChaserState(12);
                // Type 27 loses energy a second time on top of the 12 entry.
                if (entityTable[activeSprite] == 27)
                {
                    consumeEnergy(2);
                } else
                {
                    loseOneEnergy();
                }
            }
            return;

        case 12:
            setSpeed(0);
            setAnimation(4, 1);
            break;

        case 13:
            setSpeed(0);
            entityTable[activeSprite + 22] = 48;
            setAnimation(0, -1);
            break;

        case 14:
            playSound(12);
            clearLock();
            setSpeed(0);
            clearFlags(704);
            setAnimation(5, 1);
            break;

        case 4:
            playSound(10);
            clearFlags(32768);
            entityTable[activeSprite + 22] = 32;
            setMaxSpeed(384);
            setAnimation(2, 0);
            break;
        }
        entityTable[activeSprite + 1] = state;
    }

    // --- Constants ---
    static final int STATE_CHASE = 1;
    static final int STATE_KNOCKBACK = 9;
    static final int STATE_DIZZY = 13;
    static final int STATE_DYING = 14;

    private void setFlyerState(int state) {
        // A repeat request for the current state is ignored, except for states 9 and 13, which
        // restart so their timers and energy costs apply again.
        if (state == this.entityTable[this.activeSprite + 1] && this.entityTable[this.activeSprite + 1] != STATE_KNOCKBACK && this.entityTable[this.activeSprite + 1] != STATE_DIZZY) {
            return;
        }

        // Slot 22 is cleared before the branch. States that need a timer set it again below, and
        // all others start from 0.
        this.entityTable[this.activeSprite + 22] = 0;
        this.setFlags(34800);
        this.clearFlags(4096);
        switch (state) {
            case 4:
                this.playSound(11);
                this.clearFlags(32768);
                this.entityTable[this.activeSprite + 17] = -3072;
                this.setAnimation(1, 0);
                break;

            case 14:
                this.playSound(12);
                this.clearLock();
                this.setSpeed(0);
                this.clearFlags(704);
                this.setAnimation(3, 1);
                break;

            case 13:
                this.entityTable[this.activeSprite + 17] = -3072;
                this.setSpeed(0);
                this.entityTable[this.activeSprite + 22] = 48;
                this.setAnimation(0, -1);
                break;

            case 0:
                if (this.entityTable[this.activeSprite + 1] != STATE_CHASE) {
                    this.entityTable[this.activeSprite + 17] = 576;
                    this.setSpeed(0);
                }
                this.setAnimation(0, 1);
                break;

            case 5:
                this.setAnimation(0, 4);
                break;

            case 2:
            default:
                break;

            case 1:
                this.setTarget(this.entityTable[this.playerSprite + 3], this.entityTable[this.playerSprite + 4], true);
                this.setSpeed(768);
                this.setAnimation(0, 1);
                break;

            case 10:
                // State 10 is never stored here. It becomes 13, and after the energy cost it
                // becomes 14 once slot 2 reaches zero. The return keeps slot 1 at the state set by
                // the recursive call.
                this.setFlyerState(STATE_DIZZY);
                if (this.entityTable[this.playerSprite + 31] == 0) {
                    this.consumeEnergy(2);
                    if (this.entityTable[this.activeSprite + 2] == 0) {
                        this.setFlyerState(STATE_DYING);
                    }
                }
                return;
            case 9:
                if (this.hasFlags(this.playerSprite, 8192)) {
                    this.consumeEnergy(8);
                } else {
                    int energyShift = 2;

                    if (this.entityTable[this.playerSprite + 31] == 0) {
                        energyShift = 4;
                    }
                    this.consumeEnergy(energyShift);
                }

                this.setSpeed(-1920);
                this.entityTable[this.activeSprite + 22] = 4;
                this.setAnimation(2, -1);
                break;

            case 3:
                this.setSpeed(0);
                this.entityTable[this.activeSprite + 22] = 8;
                break;
        }

        this.entityTable[this.activeSprite + 1] = state;

    }

    private void setSentryState(int state) {
        // Unlike the other switch methods, this one ignores a repeat of every state, including 9
        // and 13.
        if (state == this.entityTable[this.activeSprite + 1]) {
            return;
        }

        this.entityTable[this.activeSprite + 22] = 0;
        this.setFlags(34815);
        this.clearFlags(4096);

        switch (state) {
            case 12:
                this.setSpeed(0);
                this.clearFlags(704);
                this.setAnimation(3, 1);
                break;

            case 14:
                this.setSpeed(0);
                this.clearFlags(704);
                this.setAnimation(4, 1);
                break;

            case 0:
                this.setFlags(1);
                this.setAnimation(1, -1);
                break;
            case 5:
                this.setSpeed(0);
                this.setFlags(257);
                this.setAnimation(2, 1);
                break;

            case 2:
            case 4:
                break;

            case 1:
                this.setTarget(this.entityTable[this.playerSprite + 3], this.entityTable[this.playerSprite + 4], true);
                this.setSpeed(768);
                this.setAnimation(0, 0);
                break;

            case 3:
                this.setFlags(257);
                this.resetStep(1);
                break;

            case 10:
                // States 10 and 9 are never stored. They redirect to 12 or 14 and return before
                // slot 1 is overwritten.
                if (this.entityTable[this.playerSprite + 31] == 2) {
                    this.setSentryState(12);
                    return;
                }
                this.setSentryState(14);
                return;

            case 9:
                this.setSentryState(14);
                return;
        }

        this.entityTable[this.activeSprite + 1] = state;
    }

    private void setChargerState(int state) {
        if (state == this.entityTable[this.activeSprite + 1] && this.entityTable[this.activeSprite + 1] != STATE_KNOCKBACK && this.entityTable[this.activeSprite + 1] != STATE_DIZZY) {
            return;
        }

        this.entityTable[this.activeSprite + 22] = 0;
        this.setFlags(34815);
        this.clearFlags(4096);

        switch (state) {
            case 14:
                this.playSound(12);
                this.clearLock();
                this.setSpeed(0);
                this.clearFlags(704);
                this.setAnimation(4, 2);
                break;

            case 0:
                this.setAnimation(0, -1);
                break;

            case 1:
                this.playSound(8);
                this.setTarget(this.entityTable[this.playerSprite + 3], this.entityTable[this.playerSprite + 4], true);
                this.setSpeed(1920);
                this.setAnimation(1, 1);
                break;

            case 12:
                this.setSpeed(0);
                this.setAnimation(3, 1);
                break;

            // Empty handler
            case 3:
            case 5:
                break;

            case 10:
                if (this.entityTable[this.playerSprite + 31] == 0) {
                    this.setChargerState(9);
                    // The halving happens after the state-9 energy cost has been taken. It is an
                    // unsigned shift, so 7 becomes 3. If slot 31 of the player is neither 0 nor 2,
                    // state 10 itself is stored.
                    this.entityTable[this.activeSprite + 2] >>>= 1;
                    return;
                } else if (this.entityTable[this.playerSprite + 31] == 2) {
                    this.setChargerState(12);
                    this.consumeEnergy(1);
                    return;
                }
                break;

            case 9:
                if (this.hasFlags(this.playerSprite, 8192)) {
                    this.consumeEnergy(8);
                } else {
                    this.consumeEnergy(1);
                }

                this.setSpeed(-1920);
                this.entityTable[this.activeSprite + 22] = 6;
                this.setAnimation(2, -1);
                break;

            case 13:
                this.setSpeed(0);
                this.entityTable[this.activeSprite + 22] = 48;
                this.setAnimation(0, -1);
                break;
        }
        this.entityTable[this.activeSprite + 1] = state;
    }

    private final void setBossState(int state) {
        if (state == this.entityTable[this.activeSprite + 1] && this.entityTable[this.activeSprite + 1] != STATE_KNOCKBACK && this.entityTable[this.activeSprite + 1] != STATE_DIZZY) {
            return;
        }

        this.entityTable[this.activeSprite + 22] = 0;
        this.setFlags(34815);
        this.clearFlags(4096);
        switch (state) {
            case 14:
                this.playSound(12);
                this.clearLock();
                this.setSpeed(0);
                this.clearFlags(704);
                this.setAnimation(5, 1);
                break;

            case 5:
                break;

            case 13:
                this.entityTable[this.activeSprite + 22] = 48;
                this.setSpeed(0);
                this.setAnimation(0, -1);
                // States 13, 12 and 9 each count as an attempt. The fourth entry hands over to
                // onBossHitLimit and returns, so the requested state is not stored.
                ++this.bossHitCount;
                if (this.bossHitCount > 3) {
                    this.onBossHitLimit();
                    return;
                }
                break;

            case 12:
                this.setSpeed(0);
                this.setAnimation(4, 1);
                ++this.bossHitCount;
                if (this.bossHitCount > 3) {
                    this.onBossHitLimit();
                    return;
                }
                break;

            case 10:
                if (this.entityTable[this.playerSprite + 31] == 1) {
                    this.setBossState(13);
                } else if (this.entityTable[this.playerSprite + 31] == 0) {
                    this.setBossState(9);
                } else {
                    this.setBossState(12);
                }
                return;

            case 9:
                ++this.bossHitCount;
                if (this.bossHitCount > 3) {
                    this.onBossHitLimit();
                    return;
                } else {
                    this.loseOneEnergy();
                    this.setSpeed(-1920);
                    this.entityTable[this.activeSprite + 22] = 6;
                    this.setAnimation(3, -1);
                }
                break;

            case 1:
                this.setAnimation(1, 2);
                this.setSpeed(1005);
                this.setMaxSpeed(this.bossChaseTurnRate);
                // Entering state 1 or 4 resets the attempt counter.
                this.bossHitCount = 0;

                if ((this.bossPatternFlags & 512) == 0) {
                    this.clearFlags(32768);
                }
                if ((this.bossPatternFlags & 2) != 0) {
                    this.entityTable[this.activeSprite + 22] = 16;
                } else if ((this.bossPatternFlags & 4) != 0) {
                    ++this.bossChargeCount;
                    this.aimAtPlayer();
                }
                break;

            case 0:
                this.setAnimation(0, -1);
                this.setSpeed(0);
                this.entityTable[this.activeSprite + 22] = this.bossRestTime;
                this.bossChargeCount = 0;
                break;

            case 3:
                this.setSpeed(0);
                this.entityTable[this.activeSprite + 24] = -1;
                this.setAnimation(0, this.bossAimDelay);
                this.clearFlags(31);
                this.entityTable[this.activeSprite + 22] = this.bossAimDelay;
                break;

            case 4:
                this.playSound(10);
                this.clearFlags(32768);
                this.bossHitCount = 0;

                if ((this.bossPatternFlags & 16) != 0) {
                    this.entityTable[this.activeSprite + 22] = 16;
                    this.setSpeed(1005);
                    this.setMaxSpeed(this.bossAttackTurnRate);
                } else if ((this.bossPatternFlags & 32) != 0) {
                    this.bossChargeCount++;
                    this.setSpeed(1005);
                    this.setMaxSpeed(this.bossAttackTurnRate);
                } else if ((this.bossPatternFlags & 64) != 0) {
                    this.entityTable[this.activeSprite + 22] = 16;
                    this.setSpeed(0);
                    this.setMaxSpeed(0);
                }

                this.setAnimation(2, 0);
                break;

            case 2:
            default:
                break;
        }

        this.entityTable[this.activeSprite + 1] = state;
    }

    private final void loseOneEnergy() {
        // Slot 2 counts down to zero and never goes below it. Bits 64 and 128 are cleared once it
        // is zero.
        if (this.entityTable[this.activeSprite + 2] > 0) {
            this.entityTable[this.activeSprite + 2]--;
        }

        if (this.entityTable[this.activeSprite + 2] == 0) {
            this.clearFlags(192);
        }
    }

    private final boolean canSeePlayer(int facingRange) {

        if (this.isPlayerUntargetable()) {
            return false;
        }
        int targetX = this.entityTable[this.playerSprite + 3];
        int targetY = this.entityTable[this.playerSprite + 4];
        this.setTarget(targetX, targetY, true);
        int actorX = this.entityTable[this.activeSprite + 3];
        int actorY = this.entityTable[this.activeSprite + 4];
        // The &255 mask wraps the heading difference into 0..255. For example, 10 - 250 = -240
        // masks to 16.
        int deltaAngle = this.entityTable[this.activeSprite + 11] - this.entityTable[this.activeSprite + 10];

        if (isWithinRange(deltaAngle & 255, 32) && this.hasClearLine(actorX, actorY, targetX, targetY)) {
            return true;
        }
        return false;
    }

    private final void aimAtPlayer() {
        int playerX = this.entityTable[this.playerSprite + 3];
        int playerY = this.entityTable[this.playerSprite + 4];

        int distX = playerX - this.entityTable[this.activeSprite + 3];
        int distY = playerY - this.entityTable[this.activeSprite + 4];
        int distance;
        if ((distance = approxDistance(distX, distY)) != 0) {
            // 4718592 / distance, shifted by 8, places the target about 18432 units from the actor
            // along the line to the player. A distance of 9216 gives scale 512, which doubles the
            // offset and lands past the player. A zero distance targets the player directly to
            // avoid dividing by zero.
            int scale = 4718592 / distance;
            this.setTarget(this.entityTable[this.activeSprite + 3] + (distX * scale >> 8), this.entityTable[this.activeSprite + 4] + (distY * scale >> 8), true);
        } else {
            this.setTarget(this.entityTable[this.playerSprite + 3], this.entityTable[this.playerSprite + 4], true);
        }

    }

    private final boolean isMovingAwayFromTarget() {
        int actorX = this.entityTable[this.activeSprite + 3];
        int actorY = this.entityTable[this.activeSprite + 4];
        int velX = this.entityTable[this.activeSprite + 13];
        int velY = this.entityTable[this.activeSprite + 14];
        int targetX = this.entityTable[this.activeSprite + 8];
        int targetY = this.entityTable[this.activeSprite + 9];
        // This is true only when velocity points away from the target. Zero velocity gives false.
        int dot = velX * (targetX - actorX) + velY * (targetY - actorY);
        if (dot < 0) {
            return true;
        }
        return false;
    }

    private final void onBossHitLimit() {
        this.bossHitCount = 0;

        // The counter is reset even when neither bit 128 nor bit 256 is set. In that case the
        // state stays as it was, with slot 22 already cleared by the caller.
        if ((this.bossPatternFlags & 128) != 0) {
            this.setBossState(4);
        } else if ((this.bossPatternFlags & 256) != 0) {
            this.setBossState(1);
        }
    }

    private final void aimAtWaypoint() {
        // Waypoints are two unsigned bytes per index, after one leading byte. A cell is 3072 units
        // and 1536 is half a cell, so the target is the cell centre: cell 2 gives 7680.
        int targetX = (this.mapData[this.pathNodeOffset + (this.selectedWaypoint << 1) + 1] & 255) * 3072 + 1536;
        int targetY = (this.mapData[this.pathNodeOffset + (this.selectedWaypoint << 1) + 2] & 255) * 3072 + 1536;
        this.setTarget(targetX, targetY, true);
        this.entityTable[this.activeSprite + 22] = 0;
        this.countRaySteps();
    }

    // Counts the steps from the actor towards its target that stay on screen (at most 19).
    private final void countRaySteps() {
        int targetX = this.entityTable[this.activeSprite + 8];
        int targetY = this.entityTable[this.activeSprite + 9];
        int cosA = this.cos(this.entityTable[this.activeSprite + 11]);
        int sinA = -this.sin(this.entityTable[this.activeSprite + 11]);
        // The ray starts 4608 units ahead along the heading and advances 2304 units per step. The
        // loop runs until the point's projection on the heading passes the target.
        int dotX = this.entityTable[this.activeSprite + 3] + (cosA * 4608 >> 8);
        int dotY = this.entityTable[this.activeSprite + 4] + (sinA * 4608 >> 8);
        int advX = cosA * 2304 >> 8;
        int advY = sinA * 2304 >> 8;
        int dotCount = 0;
        while ((dotX - targetX) * cosA + (dotY - targetY) * sinA <= 0) {
            // The bounds test uses the point from before this step's advance. The loop stops once
            // it is outside -4..176 horizontally or -4..208 vertically.
            int screenX = (dotX >> 8) - this.cameraX - 2;
            int screenY = (dotY >> 8) - this.cameraY - 2;
            dotX += advX;
            dotY += advY;
            if (++dotCount >= 19 || screenX <= -5 || screenX > 176 || screenY <= -5 || screenY > 208) {
                break;
            }
        }
        this.trajectoryDotCount = dotCount;
    }

    private final void forgetLauncher() {
        this.releasedLauncher = -1;
        this.attachedLauncher = -1;
    }

    private final void fireTriggerAt(int col, int row) {
        int ptr = this.triggerTableOffset;
        for (int layer = 0; layer != this.layerCount; layer++) {
            // Each layer starts with a record count byte. A record is four signed, inclusive
            // bounds, a type byte, then a payload whose size depends on the type: 0 and 5 have
            // none, 6 has 1, 3 has 2, 1 and 4 have 3, 2 has 4. Records on other layers or outside
            // the area are still stepped over, so the pointer stays aligned for the next record.
            for (int count = (this.mapData[ptr++]); 0 != count; --count) {
                byte x1 = this.mapData[ptr++];
                byte x2 = this.mapData[ptr++];
                byte y1 = this.mapData[ptr++];
                byte y2 = this.mapData[ptr++];
                boolean inArea = layer == this.currentLayer && x1 <= col && col <= x2 && y1 <= row && row <= y2;

                switch (this.mapData[ptr++]) {
                    case 0:
                        if (inArea) {
                            if (this.demoMode) {
                                this.openPage(30);
                            } else {
                                this.openPage(32);
                            }
                            return;
                        }
                        break;
                    case 1:
                        if (inArea) {
                            this.playSound(13);
                            // pendingCol holds a cell column. Any non-zero value makes rebuildScene
                            // move the player, so a trigger at column 0 never repositions.
                            this.pendingCol = this.mapData[ptr++];
                            this.pendingRow = this.mapData[ptr++];
                            this.pendingHeading = this.entityTable[this.playerSprite + 10];
                            this.requestLayerChange(this.mapData[ptr]);
                            return;
                        }
                        // Each skip must equal the payload size read by the matching branch. A
                        // wrong skip shifts every later record.
                        ptr += 3;
                        break;

                    case 2:
                        if (inArea) {
                            // On layer 0 in stage 1, this trigger may set battleSubState or queue
                            // dialogue instead of moving. In those cases no sound is played and no
                            // pending action is set.
                            boolean isFinal = 1 == this.currentStage && 0 == this.currentLayer;
                            if (isFinal && this.demoMode) {
                                this.battleSubState = 3;
                                return;
                            }
                            if (isFinal && this.recordData[2] <= 2) {
                                this.stageToLoad = 2;
                                this.requestedState = STATE_LOADING;
                                return;
                            }
                            this.playSound(13);
                            this.pendingCol = this.mapData[ptr++];
                            this.pendingRow = this.mapData[ptr++];
                            this.pendingHeading = this.mapData[ptr++] & 255;
                            this.requestLayerChange(this.mapData[ptr]);
                            return;
                        }
                        ptr += 4;
                        break;
                    case 3:
                        if (inArea) {
                            this.playSound(13);
                            this.pendingCol = this.mapData[ptr++];
                            this.pendingRow = this.mapData[ptr];
                            this.pendingHeading = this.entityTable[this.playerSprite + 10];
                            this.requestLayerChange(this.currentLayer);
                            return;
                        }
                        ptr += 2;
                        break;

                    case 4:
                        if (inArea) {
                            this.playSound(13);
                            this.pendingCol = this.mapData[ptr++];
                            this.pendingRow = this.mapData[ptr++];
                            this.pendingHeading = this.mapData[ptr] & 255;
                            this.requestLayerChange(this.currentLayer);
                            return;
                        }
                        ptr += 3;
                        break;
                    case 5:
                        if (inArea) {
                            this.openPage(82);
                            return;
                        }
                        break;

                    case 6:
                        if (inArea) {
                            this.openPage(this.mapData[ptr]);
                            return;
                        }
                        ++ptr;
                        break;
                }
            }
        }
        // This is reached only when no trigger fired. ptr then points just past the whole trigger
        // table.
        this.pathDataOfs = ptr;
    }

    private final void requestLayerChange(int layer) {
        this.pendingLayer = layer;
        this.rebuildRequested = true;
        this.triggerFired = false;

        // A zero shutterStep starts at 14. A shutterStep still below 8 is mirrored around 15, so 3 becomes
        // 12. Values of 8 or more are left unchanged.
        if (0 == this.shutterStep) {
            this.shutterStep = 14;
        } else if (this.shutterStep < 8) {
            this.shutterStep = 15 - this.shutterStep;
        }
    }

    private final void rebuildScene() {

        int offset;

        if (this.respawnRequested) {
            if (!this.partialRespawn) {
                this.loadRecord();
                this.waterDropCount = 0;
                this.gemCount = 0;
            }

            offset = this.spawnTableOffset + this.layerCount;
            // each entity record takes 33 ints
            int recordCount = this.entityTable.length / 33;
            // activeSprite steps through records 33 ints apart and ends past the last one. It is
            // reset to playerSprite further down.
            this.activeSprite = 0;
            int i = 0;
            for (; i < recordCount; i++) {
                final int type = this.entityTable[this.activeSprite];
                // The type byte in the data is skipped because the type comes from slot 0 of the
                // record. The 5-byte step is taken whether or not the entity respawns, which keeps
                // the data aligned.
                ++offset; // скип поля с типом

                int x = (this.mapData[offset++] & 255) << 8 | this.mapData[offset++] & 255;
                int y = (this.mapData[offset++] & 255) << 8 | this.mapData[offset++] & 255;

                x *= 12;
                y *= 12;
                // A full respawn happens when partialRespawn is false. Otherwise only movable types and
                // the listed types are placed again.
                if (!this.partialRespawn || isMovableType(type) || type == 10 || type == 35 || type == 29 || type == 43 || type == 26) {
                    this.spawnEntity(type, x, y);
                }

                this.activeSprite += 33; // шаг
            }
            this.refillHearts();
            this.respawnRequested = false;
            this.partialRespawn = false;
        }
        this.attachedLauncher = -1;
        this.releasedLauncher = -1;
        this.currentPage = 0;
        this.drawnTileCol = -16;
        this.drawnTileRow = -19;
        this.currentLayer = this.pendingLayer;
        this.layerDataOffset = this.layerStarts[this.pendingLayer];

        // The per-layer size records sit just before layerStarts[0], 3 bytes each, so layer L is
        // found (layerCount - L) * 3 bytes back. With layerCount 4 and layer 1 that is 9 bytes back. Columns
        // and rows are read unsigned; layerExtraByte is read as a signed byte.
        int mapOffset = this.layerStarts[0] - (this.layerCount - this.currentLayer) * 3;
        this.mapCols = this.mapData[mapOffset] & 255;
        this.mapWidthPx = this.mapCols * 12;
        this.mapRows = this.mapData[mapOffset + 1] & 255;
        this.mapHeightPx = this.mapRows * 12;
        this.layerExtraByte = this.mapData[mapOffset + 2];
        this.attributePlaneOffset = this.layerDataOffset + this.planeStride * 3;
        this.lookAheadX = 0;

        if (this.introDone) {
            this.lookAheadY = 0;
        } else {
            this.panX = 0;
            this.panY = 77824;
            this.panTargetX = this.entityTable[this.playerSprite + 3];
            this.panTargetY = this.entityTable[this.playerSprite + 4];
            // Without resume, the camera pans from (0, 77824) to the player in 128 equal steps.
            // Integer division drops the remainder, so the steps can stop short of the player by
            // up to 127 units.
            this.panStepX = (this.panTargetX - this.panX) / 128;
            this.panStepY = (this.panTargetY - this.panY) / 128;
            this.lookAheadY = -24;
        }

        offset = this.spawnTableOffset;
        this.layerEntityStart = 0;
        this.layerEntityEnd = 0;
        // This reads pendingLayer + 1 per-layer counts from spawnTableOffset. Afterwards recordCount is the
        // sum for the layers before the current one, layerEntityEnd includes it, and layerEntityCount is the current
        // layer's count. Counts 3,5,2 with pendingLayer 1 give recordCount 3, layerEntityEnd 8 and layerEntityCount 5.
        for (int i = 0; i < this.pendingLayer + 1;) {
            this.layerEntityStart = this.layerEntityEnd;

            this.layerEntityCount = this.mapData[offset++] & 255;
            this.layerEntityEnd += this.layerEntityCount;
            ++i;
        }

        if (0 != this.pendingCol) {
            // Cell coordinates become fixed-point positions at 12 units per cell, shifted by 8.
            // Column 5 becomes 15360.
            this.entityTable[this.playerSprite + 3] = this.pendingCol * 12 << 8;
            this.entityTable[this.playerSprite + 4] = this.pendingRow * 12 << 8;
            this.entityTable[this.playerSprite + 10] = this.pendingHeading;
            this.entityTable[this.playerSprite + 11] = this.pendingHeading;

            this.activeSprite = this.playerSprite;
            this.updateFacingEntry();
            this.pendingCol = 0;
        }

        // Velocity and motion slots of the player are zeroed on every rebuild, so no movement
        // carries over between layers.
        this.entityTable[this.playerSprite + 13] = 0;
        this.entityTable[this.playerSprite + 14] = 0;
        this.entityTable[this.playerSprite + 15] = 0;
        this.entityTable[this.playerSprite + 17] = 0;
        this.entityTable[this.playerSprite + 18] = 0;
        this.entityTable[this.playerSprite + 19] = 0;
        this.entityTable[this.playerSprite + 20] = 0;

        this.activeSprite = this.playerSprite;
        this.addFlags(31);
        if (0 != this.currentLayer) {
            this.layerEntityCount++;
        }

        this.firstEntity = this.playerIndex;
        // There are two link entries per entity record. The shift applies after the division.
        int count = this.entityTable.length / 33 << 1;

        for (int i = 0; i < count; i++) {
            this.entityLinks[i] = -1;
        }
    }

    private static int doorStage(int doorX, int doorY) {
        if (122880 < doorY) {
            return 0;
        }
        // A doorY above 122880 always gives stage 0. Otherwise 2304 gives (2304 + 14592) / 16896 =
        // 1, and 0 gives 0.
        return (doorX + 14592) / 16896;
    }

    private final void spawnEntity(final int entityType, final int x, final int y) {
        // Slot 21 starts as 34815 for every type. Some cases below set it to 0 under their own
        // conditions.
        entityTable[activeSprite + 21] = 34815;
        entityTable[activeSprite + 24] = -1;

        switch (entityType) {
            case 3:
                entityTable[activeSprite + 2] = 255;
                entityTable[activeSprite + 16] = 768;
                this.setAnimation(0, -1);

                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 22:
            case 32:
            case 34:
            case 42:
                setAnimation(0, -1);

                break;

            case 19:
                if (!demoMode) {
                    this.entityTable[this.activeSprite + 21] = 0;
                }
                this.setAnimation(0, -1);
                break;

            case 17:
                if (!this.g_bUpSell) {
                    this.entityTable[this.activeSprite + 21] = 0;
                }
                this.setAnimation(0, 1);
                break;

            case 12:
                // doorStage receives the spawn x and y here. Slot 21 is zeroed when
                // recordData[2] is below the tier.
                if (this.recordData[2] < doorStage(x, y)) {
                    this.entityTable[this.activeSprite + 21] = 0;
                }
                this.setAnimation(0, 1);
                break;

            case 18:
                this.setAnimation(0, 1);
                break;

            case 20:
                this.setAnimation(0, -1);
                this.entityTable[this.activeSprite + 27] = this.currentLanguage;
                break;

            case 28:
                if (0 != (1 & this.recordData[stageRecordOffset(this.currentStage)])) {
                    this.entityTable[this.activeSprite + 21] = 0;
                }
                this.setAnimation(0, -1);
                break;

            case 1:
                temperature = 32767;
                temperatureZone = 2;
                formChangeFrame = -1;
                attackLockout = 0;
                invulnerabilityTimer = 0;
                hasLockTarget = false;
                respawnX = x;
                respawnY = y;
                entityTable[activeSprite + 23] = formAnimationOffsets[1];
                entityTable[activeSprite + 31] = 1;
                entityTable[activeSprite + 32] = 1;
                // The player's slot 2 starts at twice maxHearts.
                entityTable[activeSprite + 2] = maxHearts << 1;
                entityTable[activeSprite + 16] = 0;
                this.setAnimation(0, -1);

                break;

            case 43:
                this.setAnimation(0, -1);
                this.addFlags(34815);
                break;

            case 29:
                this.setAnimation(0, 1);
                this.addFlags(34815);
                break;

            case 21:
                entityTable[activeSprite + 2] = 255;
                entityTable[activeSprite + 16] = 576;
                this.setAnimation(0, -1);
                break;

            case 27:
                entityTable[activeSprite + 2] = 255;
                entityTable[activeSprite + 16] = 768;
                this.setAnimation(0, -1);
                break;

            case 40:
                entityTable[activeSprite + 2] = 255;
                entityTable[activeSprite + 16] = 768;
                break;

            case 41:
                entityTable[activeSprite + 2] = 255;
                entityTable[activeSprite + 16] = 1920;
                this.setAnimation(0, -1);
                break;

            case 36:
            case 45:
                this.setAnimation(0, 2);
                break;

            case 46:
            case 47:
            case 30:
                // All boss types share the settings in these fields, chosen by currentStage >> 2.
                // The values from the last such entity spawned apply to all of them, and bossOffset
                // keeps that entity's record offset.
                if ((this.currentStage >> 2) == 1) {
                    this.bossMaxEnergy = 10;
                    this.bossPatternFlags = 1682;
                    this.bossRestTime = 16;
                    this.bossAimDelay = 0;
                    this.bossChaseTurnRate = 1066;
                    this.bossTriggerRange = 21504;
                    this.bossAttackTurnRate = 533;
                    this.bossAttackRange = 9216;
                } else if ((this.currentStage >> 2) == 2) {
                    this.bossMaxEnergy = 10;
                    this.bossPatternFlags = 1682;
                    this.bossRestTime = 16;
                    this.bossAimDelay = 8;
                    this.bossChaseTurnRate = 1066;
                    this.bossTriggerRange = 21504;
                    this.bossAttackTurnRate = 853;
                    this.bossAttackRange = 12288;
                } else if ((this.currentStage >> 2) == 3) {
                    this.bossMaxEnergy = 15;
                    this.bossPatternFlags = 1698;
                    this.bossRestTime = 32;
                    this.bossAimDelay = 8;
                    this.bossChaseTurnRate = 1280;
                    this.bossTriggerRange = 30720;
                    this.bossAttackTurnRate = 1280;
                    this.bossAttackRange = 12288;
                } else {
                    this.bossMaxEnergy = 20;
                    this.bossPatternFlags = 332;
                    this.bossRestTime = 32;
                    this.bossAimDelay = 0;
                    this.bossChaseTurnRate = 1066;
                    this.bossTriggerRange = 0;
                    this.bossAttackTurnRate = 640;
                    this.bossAttackRange = 30720;
                }
                this.bossHitCount = 0;
                this.bossChargeCount = 0;
                this.bossOffset = this.activeSprite;
                this.entityTable[this.activeSprite + 2] = this.bossMaxEnergy;
                this.entityTable[this.activeSprite + 16] = 0;
                this.setAnimation(0, -1);
                break;

            case 2:
            case 4:
            case 5:
            case 23:
            case 24:
            case 25:
            case 26:
            case 31:
            case 33:
            case 37:
            case 38:
            case 39:
            case 44:
            default:
                setAnimation(0, -1);
        }
        // State -1 matches no real state, so the first call to any switch*State method never takes
        // the early return.
        entityTable[activeSprite + 1] = -1;

        entityTable[activeSprite + 3] = x;
        entityTable[activeSprite + 4] = y;

        entityTable[activeSprite + 5] = 0;
        entityTable[activeSprite + 6] = x;
        entityTable[activeSprite + 7] = y;
        entityTable[activeSprite + 8] = x;
        entityTable[activeSprite + 9] = y;
        // Heading slots 10 and 11 start equal, so the angle difference used by canSeePlayer is
        // zero at spawn.
        entityTable[activeSprite + 10] = 192;
        entityTable[activeSprite + 11] = 192;
        entityTable[activeSprite + 12] = 0;
        entityTable[activeSprite + 13] = 0;
        entityTable[activeSprite + 14] = 0;
        entityTable[activeSprite + 15] = 0;
        entityTable[activeSprite + 17] = 0;
        entityTable[activeSprite + 18] = 0;
        entityTable[activeSprite + 19] = 0;
        entityTable[activeSprite + 20] = 0;
        entityTable[activeSprite + 22] = 0;
    }

    // Builds a block from the header template: the two sizes with a checksum,
    // then a length field with its complement, followed by the data written in place.
    private final byte[] buildIhdrAndIdat(int w, int h, int rawDataLength) {
        byte[] out = new byte[40 + rawDataLength];
        System.arraycopy(this.chunkData, 16, out, 0, 13);
        // Width and height overwrite the first 8 template bytes big-endian before the checksum
        // over bytes 0 to 12 is written.
        out[0] = (byte) (w >>> 24);
        out[1] = (byte) (w >> 16);
        out[2] = (byte) (w >> 8);
        out[3] = (byte) w;

        out[4] = (byte) (h >>> 24);
        out[5] = (byte) (h >> 16);
        out[6] = (byte) (h >> 8);
        out[7] = (byte) h;

        writeCrc(out, 12, 4, 0, 13);
        System.arraycopy(this.chunkData, 57, out, 17, 15);
        // The length is stored little-endian at 28 and 29, with its one's complement at 30 and 31.
        // Only 16 bits are stored, so rawDataLength must stay at most 65535.
        out[28] = (byte) rawDataLength;
        out[29] = (byte) (rawDataLength >> 8);
        out[30] = ((byte) ~out[28]);
        out[31] = ((byte) ~out[29]);

        // readImageData receives the enlarged length. The big-endian length at 17 to 20 is
        // written afterwards and counts the data plus 11 bytes. rawDataLength 100 stores 111 in a
        // 140-byte block.
        rawDataLength += 11;
        readImageData(out, 32, rawDataLength, w, h);
        out[17] = (byte) (rawDataLength >>> 24);
        out[18] = (byte) (rawDataLength >> 16);
        out[19] = (byte) (rawDataLength >> 8);
        out[20] = (byte) rawDataLength;
        return out;
    }

    private static final int ENTITY_TYPE_PLAYER = 1;
    private static final int ENTITY_TYPE_LANGUAGE_SIGN = 20;
    private static final int STAGE_HUB = 1;

    // Assembles an image file from the header template, a palette block and packed pixel data.
    private Image buildImage(byte[] palette, int paletteIndex, byte[] packet) {
        // The image is a fixed 101-byte frame plus the packet. A 40-byte packet gives 141 bytes:
        // 106 header bytes, 23 data bytes and 12 trailing bytes. A packet shorter than 17 bytes
        // makes dataLength negative, and arraycopy throws.
        int dataLength = packet.length - 17;
        byte[] imageData = new byte[101 + packet.length];
        System.arraycopy(chunkData, 0, imageData, 0, 44);
        // This must run after the 44-byte header copy, because it overwrites bytes 16 to 32 of
        // that header with the packet's first 17 bytes.
        System.arraycopy(packet, 0, imageData, 16, 17);
        System.arraycopy(palette, paletteIndex * 49, imageData, 44, 49);
        System.arraycopy(chunkData, 44, imageData, 93, 13);
        System.arraycopy(packet, 17, imageData, 106, dataLength);
        System.arraycopy(chunkData, 72, imageData, dataLength + 106, 12);
        Image image = null;
        try {
            // Any decoding failure is swallowed, so callers get null instead of an exception.
            image = Image.createImage(imageData, 0, imageData.length);
        } catch (Throwable e) {
        }
        return image;
    }

    private void loadShadows() {
        // Loads only once; later calls keep the first result.
        if (null == this.shadowOffsets) {
            byte[] palette = new byte[49];
            this.openResource("/shadow.dat");
            this.readBytesIntoArray(palette, 0, 0, 45);
            this.writeCrc(palette, 37, 7, 0, 45);
            int count = this.readResourceByte() & 255;

            // Two bytes per shadow, read before its size.
            this.shadowOffsets = new byte[count << 1];
            this.shadowImages = new Image[count];

            for (int index = 0; index < count; ++index) {
                this.shadowOffsets[index << 1] = this.readResourceByte();
                this.shadowOffsets[(index << 1) + 1] = this.readResourceByte();
                int width = this.readResourceByte() & 255;
                int height = this.readResourceByte() & 255;
                // A width of 5 and height of 4 give 3 * 4 + 4 = 16 bytes.
                this.shadowImages[index] = this.buildImage(palette, 0, this.buildIhdrAndIdat(width, height, (width + 1 >> 1) * height + height));
            }
            this.closeResource();
        }
    }

    private void loadPalette() {
        int sourceOffset = 0;
        int destOffset = 0;

        // Holds 137 entries, each 45 bytes read into a 49-byte slot. Entry n starts at n * 49, as
        // buildImage expects.
        this.paletteData = new byte[49 * 137];
        this.openResource("/palette.dat");

        for (int i = 0; i < 137; ++i) {
            this.readBytesIntoArray(this.paletteData, destOffset, sourceOffset, 45);
            this.writeCrc(this.paletteData, 37, 7, destOffset, 45);
            sourceOffset += 45;
            destOffset += 49;
        }

        this.closeResource();
    }

    private void setLanguage(int languageIndex) {
        currentLanguage = languageIndex;

        if (currentLanguage == 0) {
            waitText = "Please wait";
        }

        if (currentLanguage == 1) {
            waitText = "S'il vous plait attendre";
        }

        if (currentLanguage == 2) {
            waitText = "Favore attendere";
        }

        if (currentLanguage == 3) {
            waitText = "Bitte warten";
        }

        if (currentLanguage == 4) {
            waitText = "Espera, por favor";
        }

        if (currentLanguage == 5) {
            waitText = "Por favor espere";
        }

        // textFileSizes has six entries, so languageIndex must be 0 to 5 or this throws.
        loadResource(new StringBuffer().append("/text-").append(languageIndex).append(".dat").toString(), textData, 563, textFileSizes[languageIndex]);

        if (STAGE_HUB == currentStage) {
            // activeSprite doubles as the loop variable and ends equal to entityTable.length.
            for (activeSprite = 0; entityTable.length != activeSprite; activeSprite += 33) {
                if (ENTITY_TYPE_LANGUAGE_SIGN == entityTable[activeSprite]) {
                    entityTable[activeSprite + 27] = currentLanguage;
                }
            }

            // Keeps phases 6 to 11 pointing at the entry for the new language.
            if (6 <= currentPage && currentPage < 12) {
                currentPage = languageIndex + 6;
            }
        }
    }

    private boolean loadFramesStep() {
        // Each tile uses two map bytes, so this resumes right after the tiles built by earlier
        // calls.
        int pos = this.tileTableOffset + (this.loadedImages << 1);
        int count;
        int remaining;
        // At most count/8 + 1 tiles are built per call. For 40 tiles that is 6 per call over 7
        // calls, so the caller repeats until this returns true.
        for (count = this.tileImages.length, remaining = (count / 8) + 1; remaining > 0 && loadedImages < count; --remaining) {
            // The high nibble of the first byte picks one of the 16 palette numbers stored from
            // mapData[1].
            int tilePaletteIndex = this.mapData[((this.mapData[pos] & 240) >> 4) + 1] & 255;
            System.arraycopy(this.paletteData, tilePaletteIndex * 49, this.tilePngBuffer, 44, 49);

            int frameNumber;
            // The low nibble and the next byte form a 12-bit frame number (0 to 4095). Frame data
            // is re-read only when it differs from the last one, so repeated frames reuse
            // tilePngBuffer with only the palette swapped.
            if (decodedTileFrame != (frameNumber = (this.mapData[pos++] & 15) << 8 | this.mapData[pos++] & 255)) {
                this.decodedTileFrame = frameNumber;
                this.skipResource(72 * this.decodedTileFrame);
                this.readImageData(this.tilePngBuffer, 121, 95, 12, 12);
            }

            try {
                this.tileImages[this.loadedImages] = Image.createImage(this.tilePngBuffer, 0, TILE_PNG_SIZE);
            } catch (Throwable e) {
            }

            // This advances even when createImage failed, leaving a null tile, so the loop always
            // ends.
            ++this.loadedImages;
        }

        if (this.loadedImages == count) {
            this.closeResource();
            this.readPos = pos;
            return true;
        } else {
            return false;
        }
    }

    private void loadSprites() {
        int headerPos = this.readPos;
        int paletteTable = headerPos + 1;
        int pos = paletteTable + (this.mapData[headerPos] & 255);
        int lastSpriteId = -1;
        int frameSetIndex = -1;
        // This holds at most 25 frame sets, so a 26th change of sprite id throws.
        byte[][] frameSets = new byte[25][];

        int spriteCount = this.mapData[pos++] & 255;
        // Two ints per sprite, the id and the frame set index, which loadEntities reads back.
        this.spriteFrames = new int[spriteCount << 1];
        this.spriteFrameImages = new Image[spriteCount][];
        if (0 != spriteCount) {
            this.openResource("/sprite.dat");
            byte[] offsetTable = new byte[(int) this.readResourceByte() << 2];

            this.readBytesIntoArray(offsetTable, 0, this.readPos, offsetTable.length);
            byte[][] packets = null;

            for (int spriteIndex = 0; spriteIndex < spriteCount; ++spriteIndex) {
                int slot = spriteIndex << 1;
                // The high nibble selects one of the palette numbers listed right after the header
                // byte.
                int paletteIndex = this.mapData[paletteTable + ((this.mapData[pos++] >> 4) & 15)] & 255;
                int spriteId = this.mapData[pos++] & 255;

                this.spriteFrames[slot] = spriteId;
                int frameCount;
                // New frames are read only when the id differs from the previous sprite's.
                // Consecutive sprites with the same id share packets and frame set, each rebuilt
                // with its own palette. A repeat that is not adjacent gets a new set.
                if (lastSpriteId != spriteId) {
                    ++frameSetIndex;
                    this.skipResource((offsetTable[spriteId << 2] & 255) << 32 | (offsetTable[(spriteId << 2) + 1] & 255) << 16 | (offsetTable[(spriteId << 2) + 2] & 255) << 8 | offsetTable[(spriteId << 2) + 3] & 255);
                    packets = new byte[frameCount = this.readResourceByte() & 255][];
                    frameSets[frameSetIndex] = new byte[frameCount << 1];
                } else {
                    frameCount = packets.length;
                }

                this.spriteFrames[slot + 1] = frameSetIndex;
                this.spriteFrameImages[spriteIndex] = new Image[frameCount];
                Image[] images = this.spriteFrameImages[spriteIndex];
                byte[] frameOffsets = frameSets[frameSetIndex];

                for (int frame = 0; frame < frameCount; ++frame) {
                    if (lastSpriteId != spriteId) {
                        frameOffsets[frame << 1] = this.readResourceByte();
                        frameOffsets[(frame << 1) + 1] = this.readResourceByte();
                        int width = this.readResourceByte() & 255;
                        int height = this.readResourceByte() & 255;
                        // For a 5 by 4 frame the packet is (8 >> 1) * 4 = 16 bytes.
                        packets[frame] = this.buildIhdrAndIdat(width, height, (width + 3 >> 1) * height);
                    }

                    images[frame] = this.buildImage(this.paletteData, paletteIndex, packets[frame]);
                }

                lastSpriteId = spriteId;
            }

            this.closeResource();
            ++frameSetIndex;
            this.frameTable = new byte[frameSetIndex][];

            for (int index = 0; index < frameSetIndex; ++index) {
                this.frameTable[index] = frameSets[index];
            }

        }

        // This moves past the sprite records even when there are none.
        this.readPos = pos;
    }

    /**
     * Must run after loadSprites and loadAnimations. It uses spriteFrames and typeAnimationOffsets and then
     * drops both, so a second call without reloading throws.
     */
    private void loadEntities() {
        this.layerCount = this.mapData[this.readPos++];
        this.spawnTableOffset = this.readPos;

        int total = 0;
        int index;
        for (index = this.layerCount; index > 0; --index) {
            total += this.mapData[this.readPos++] & 255;
        }

        this.entityLinks = new int[total << 1];
        // Each entity takes 33 ints. Slot 0 is the type, 23 the animation offset, 31 the sprite
        // slot and 32 the frame set index; setLanguage writes slot 27 for signs.
        this.entityTable = new int[total * 33];
        this.activeSprite = 0;

        for (index = 0; index < total; ++index) {
            int spriteSlot = this.mapData[this.readPos++] & 255;
            int type = this.spriteFrames[spriteSlot << 1];
            // Coordinates are 16-bit big-endian cell numbers scaled by 12, so cell 3 gives 36.
            int x = ((this.mapData[this.readPos++] & 255) << 8 | this.mapData[this.readPos++] & 255) * 12;
            int y = ((this.mapData[this.readPos++] & 255) << 8 | this.mapData[this.readPos++] & 255) * 12;

            // If several entities have the player type, the last one wins.
            if (ENTITY_TYPE_PLAYER == type) {
                this.playerIndex = index;
                this.playerSprite = this.activeSprite;
            }

            this.entityTable[this.activeSprite] = type;
            this.entityTable[this.activeSprite + 23] = this.typeAnimationOffsets[type];
            this.entityTable[this.activeSprite + 31] = spriteSlot;
            this.entityTable[this.activeSprite + 32] = this.spriteFrames[(spriteSlot << 1) + 1];
            this.spawnEntity(type, x, y);
            this.activeSprite += 33;
        }

        this.typeAnimationOffsets = null;
        this.spriteFrames = null;
    }

    private void loadOffsets() {
        this.layerStarts = new int[this.layerCount];
        // Layer data begins after three header bytes per layer.
        int base = this.readPos + (this.layerCount * 3);

        for (int layer = 0; layer < this.layerCount; ++layer) {
            this.layerStarts[layer] = base + this.planeStride;
            // Each cell takes two bytes. Starting from zero, layers of 10x8 and 5x4 start at base
            // and base+160. Their total of 200 puts triggerTableOffset at base+800.
            this.planeStride += (this.mapData[this.readPos++] & 255) * (this.mapData[this.readPos++] & 255) << 1;
            ++this.readPos;
        }

        this.triggerTableOffset = base + (this.planeStride << 2);
        // One past the last valid layer index.
        this.currentLayer = this.layerCount;
        this.fireTriggerAt(-1, -1);
    }

    private void loadAnimations() {
        this.openResource("/anim.dat");
        // This is a signed byte, so the count must stay below 128.
        byte count = this.readResourceByte();

        this.typeAnimationOffsets = new int[count];

        for (int i = 0; i < count; ++i) {
            this.typeAnimationOffsets[i] = (this.readResourceByte() & 255) << 8 | this.readResourceByte() & 255;
        }

        // Only the first load fills formAnimationOffsets and animData; later loads refresh typeAnimationOffsets only.
        if (null == this.animData) {
            for (int i = 0; i < 3; ++i) {
                // The file needs at least three entries for this copy.
                this.formAnimationOffsets[i] = this.typeAnimationOffsets[i];
            }

            // Reads up to byte 1335, relying on readPos to track how much has been consumed.
            this.animData = this.readBytesFromJar(this.readPos, 1335 - this.readPos);
        }

        this.closeResource();
    }

    private void drawPanel(int textTop, int height) {
        graphics.setColor(16777215);
        // The rings sit one pixel apart, white at x 9 and 12 and blue at 10 and 11, with the fill
        // from 13. For height 20 the fill covers rows textTop-2 to textTop+21 and the outer ring
        // spans textTop-6 to textTop+25.
        graphics.drawRect(9, textTop - 2 - 4, 157, height + 2 + 2 + 7);
        graphics.drawRect(12, textTop - 2 - 1, 151, height + 2 + 2 + 1);

        graphics.setColor(2068437);
        graphics.drawRect(10, textTop - 2 - 3, 155, height + 2 + 2 + 5);
        graphics.drawRect(11, textTop - 2 - 2, 153, height + 2 + 2 + 3);

        graphics.setColor(13822451);
        graphics.fillRect(13, textTop - 2, 150, height + 2 + 2);
    }

    private void drawMessage(int textIndex, int scroll, boolean showScrollMarkers) {
        int textHeight = getTextHeight(textIndex);

        drawPanel(50, textHeight);
        // Anchor 20 is TOP | LEFT.
        drawText(textIndex, 15, 50, 20);
        if (showScrollMarkers) {
            drawScrollMarkers(46, textHeight + 2 + 2 + 2 + 2);
        }
    }

    private void drawTextBox(int textIndex, int y) {
        drawPanel(y, getTextHeight(textIndex));
        // Anchor 17 is TOP | HCENTER, and x 88 is the middle of the 176-pixel width.
        drawText(textIndex, 88, y, 17);
    }

    private void selectFont(boolean useFont0) {
        // All text drawing uses textLineHeight as the line height and spaceWidth as the width of a
        // space.
        if (useFont0) {
            activeFont = font0Image;
            activeMetrics = font0Data;
            textLineHeight = 18;
            spaceWidth = 3;
            return;
        }

        activeFont = font1Image;
        activeMetrics = font1Data;
        textLineHeight = 13;
        spaceWidth = 2;
    }

    private void drawScrollMarkers(int areaTop, int areaHeight) {
        graphics.setClip(83, areaTop - 7, 10, areaHeight + 7 + 7);
        graphics.drawImage(arrowImage, 83, areaTop - 7 - 6, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(arrowImage, 83, areaTop + areaHeight, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawBanner(int y, int height, boolean highlight) {
        graphics.setClip(0, 0, 176, 208);

        graphics.setColor(5920589);
        graphics.fillRect(0, y + 1 + height - 1, 176, 1);

        graphics.setColor(highlight ? 220575 : 10063983);
        graphics.fillRect(0, y + 1, 176, 1);
        graphics.fillRect(0, y + 1 + height - 2, 176, 1);

        graphics.setColor(highlight ? 5552383 : 12760983);
        graphics.fillRect(0, y + 1 + 1, 176, 2);
        graphics.fillRect(0, y + 1 + height - 4, 176, 2);

        // For height 20 this gives 6 rows in the upper shade and 7 in the lower.
        int halfHeight = height - 7 >> 1;
        graphics.setColor(highlight ? 13564927 : 14535875);
        graphics.fillRect(0, y + 1 + 3, 176, halfHeight);

        graphics.setColor(highlight ? 9631743 : 14535875);
        graphics.fillRect(0, y + 1 + halfHeight + 3, 176, height - 7 - halfHeight);
    }

    private void drawNavIcons(boolean showCancel, boolean showOk) {
        if (showCancel) {
            graphics.drawImage(cancelImage, 152, 184, Graphics.TOP | Graphics.LEFT);
        }
        if (showOk) {
            graphics.drawImage(okImage, 3, 184, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawText(int textIndex, int x, int y, int align) {
        byte[] glyphData = textData;

        int ptr = getTextOffset(textIndex);
        textCursorX = x;
        textCursorY = y;
        // Each string starts with a length byte followed by glyph indices, where 255 is a space
        // and 254 a line break.
        int end = (glyphData[ptr] & 255) + ptr + 1;
        // The bits are the MIDP anchors: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER. The vertical
        // offset is computed once for the whole text; the horizontal one is recomputed for every
        // line.
        if (0 != (align & 8)) {
            textCursorX -= measureTextWidth(ptr);
        } else if (0 != (align & 1)) {
            textCursorX -= measureLineWidth(ptr + 1, end) >> 1;
        }
        if (0 != (align & 32)) {
            textCursorY -= measureTextHeight(ptr);
        } else if (0 != (align & 2)) {
            textCursorY -= measureTextHeight(ptr) >> 1;
        }

        for (++ptr; ptr != end; ++ptr) {
            glyphIndex = glyphData[ptr] & 255;
            if (255 == glyphIndex) {
                textCursorX += spaceWidth;
            } else if (254 == glyphIndex) {
                if (0 != (align & 8)) {
                    textCursorX = x - measureLineWidth(ptr + 1, end);
                } else if (0 != (align & 1)) {
                    textCursorX = x - (measureLineWidth(ptr + 1, end) >> 1);
                } else {
                    textCursorX = x;
                }
                // textLineHeight serves as the line height.
                textCursorY += textLineHeight;
            } else {
                drawGlyph();
            }
        }

        // drawGlyph leaves the clip narrowed to the last glyph, so the full 176x208 clip is
        // restored here.
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Offsets are two-byte big-endian values. From index 18 on they sit 527 bytes further, so
     * index 18 reads bytes 563 and 564. The high byte is not masked, so offsets must stay below
     * 32768.
     */
    private int getTextOffset(int textIndex) {
        byte[] data = textData;
        int tableOffset = textIndex << 1;
        if (18 <= textIndex) {
            tableOffset += 527;
        }
        return (data[tableOffset] << 8) | (data[tableOffset + 1] & 255);
    }

    private int measureTextHeight(int ptr) {
        // The height is one line plus one per 254 marker, so two breaks give 3 * textLineHeight.
        int result = textLineHeight;
        int end = (textData[ptr++] & 255) + ptr;
        while (ptr != end) {
            if (254 == (textData[ptr++] & 255)) {
                result += textLineHeight;
            }
        }
        return result;
    }

    private int measureTextWidth(int ptr) {
        int maxWidth = 0;
        int lineWidth = 1;
        int end = (textData[ptr++] & 255) + ptr;
        while (ptr != end) {
            byte charByte = textData[ptr++];
            char charNum = (char) (charByte & 255);
            if (255 == charNum) {
                lineWidth += spaceWidth;
                continue;
            }
            if (254 != charNum) {
                // Glyphs overlap by one pixel, matching drawGlyph's advance of width - 1; each
                // line starts at 1 to count its final pixel.
                lineWidth += activeMetrics[charNum * 5 + 1] - 1;
                continue;
            }
            if (maxWidth < lineWidth) {
                maxWidth = lineWidth;
            }
            lineWidth = 1;
        }
        if (maxWidth < lineWidth) {
            maxWidth = lineWidth;
        }
        return maxWidth;
    }

    private int measureLineWidth(int ptr, int end) {
        int lineWidth = 1;
        while (ptr != end) {
            byte charByte = textData[ptr++];
            char charNum = (char) (charByte & 255);
            if (255 == charNum) {
                lineWidth += spaceWidth;
                continue;
            }
            if (254 == charNum) {
                break;
            }
            lineWidth += activeMetrics[charNum * 5 + 1] - 1;
        }
        return lineWidth;
    }

    private int getTextHeight(int textIndex) {
        return measureTextHeight(getTextOffset(textIndex));
    }

    private int getTextWidth(int textIndex) {
        return measureTextWidth(getTextOffset(textIndex));
    }

    private void drawString(String text, int x, int y, int align) {
        this.textCursorX = 15;
        this.textCursorY = y;
        int length = text.length();
        for (int i = 0; i != length; ++i) {
            // Characters are used directly as glyph indices, so only values below 133 are valid.
            this.glyphIndex = text.charAt(i);
            if (32 == this.glyphIndex) {
                this.textCursorX += this.spaceWidth;
            } else if (10 == this.glyphIndex) {
                this.textCursorX = 15;
                this.textCursorY += this.textLineHeight;
            } else {
                drawGlyph();
            }
        }

        this.graphics.setClip(0, 0, 176, 208);
    }

    private void drawGlyph() {
        byte[] metrics = activeMetrics;
        // Each glyph has five metric bytes: y offset, width, height, and its unsigned x and y in
        // the font image. The 665 bytes hold 133 glyphs, so indices must stay below 133.
        int base = glyphIndex * 5;
        int y = textCursorY + metrics[base];
        int width = metrics[base + 1];
        int height = metrics[base + 2];

        // The clip exposes only this glyph's cell while the whole font image is drawn shifted.
        graphics.setClip(textCursorX, y, width, height);
        graphics.drawImage(activeFont, textCursorX - (metrics[base + 3] & 255), y - (metrics[base + 4] & 255),
                Graphics.LEFT | Graphics.TOP);
        textCursorX += width - 1;
    }

    /**
     * numbersImage is a strip of 7-pixel digits, and shifting it left by digit*7 under a 7-pixel clip
     * shows one digit. Values 0 to 100 are handled, with 100 drawn as 1, 0, 0.
     */
    private void drawNumber(int number, int x, int y) {
        if (10 <= number) {
            int digit;
            if (100 == number) {
                graphics.setClip(x, y, 7, 11);
                graphics.drawImage(numbersImage, x - 7, y, Graphics.LEFT | Graphics.TOP);
                x += 7;
                digit = 0;
            } else {
                digit = number / 10;
            }
            graphics.setClip(x, y, 7, 11);
            graphics.drawImage(numbersImage, x - digit * 7, y, Graphics.LEFT | Graphics.TOP);
            x += 7;
        }
        int digit = number % 10;
        graphics.setClip(x, y, 7, 11);
        graphics.drawImage(numbersImage, x - digit * 7, y, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * MIDP calls this when the canvas leaves the screen. With musicOn set, it blocks the
     * calling thread for about 700 ms.
     */
    protected void hideNotify() {
        if (STATE_LOADING == currentState) {
            hiddenWhileLoading = true;
        }
        hiddenSinceMusicCheck = true;
        try {
            // Any exception here, including one from an empty slot, is ignored.
            g_aPlayers[MUSIC_PLAYER].getMediaTime();
        } catch (Exception e) {
        }
        if (musicOn) {
            playMusic(0, false);
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
            }
            disableMusic();
            musicMutedByInterrupt = true;
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }
        }
        if (introDone && !stageCleared && STATE_GAME == currentState) {
            pauseMenuOpen = true;
            pauseOpenedOnHide = true;
            // Records the frame at which the canvas was hidden.
            pausedAnimFrame = animFrame;
            menuCursor = 0;
            pauseSubMenu = 0;
            shutterStep = 4;
        }
        clearKeys();
        stopAllAudio();
    }

    private void exitApp() {
        // notifyDestroyed does not invoke destroyApp, so records are written first.
        saveRecords();
        g_midLet.notifyDestroyed();
    }

    private static final int STATE_LOGO = 1;
    private static final int STATE_LANGUAGE = 2;
    private static final int STATE_SOUND_CHOICE = 3;
    private static final int STATE_TITLE = 4;
    private static final int STATE_LOADING = 5;
    private static final int STATE_GAME = 6;
    private static final int STATE_ENDING = 7;

    private static final int LOAD_STEP_STAGE_FILE = 0;

    private static final int TILE_PNG_SIZE = 225;

    // Prompt 82 confirmed: the progress is erased, the language and sound settings are kept.
    // Closing page 83 then restarts the layer, which reads the record again.
    private final void eraseProgress() {
        this.resetRecord();
        this.saveRecords();
    }

    protected final void paint(Graphics g) {
        // While the pause menu is shown, the music player (MUSIC_PLAYER) is stopped
        // if it is playing.
        if (pauseMenuOpen || 4 == shutterStep) {
            if (this.g_aPlayers[MUSIC_PLAYER] != null && Player.STARTED == this.g_aPlayers[MUSIC_PLAYER].getState()) {
                try {
                    this.stopMusic();
                } catch (Exception e) {
                }
            }
        } else if (System.currentTimeMillis() - lastMusicCheckMs >= 2000L) {
            // Every 2000 ms, player 18 is restarted if it exists, is not playing and music is
            // enabled. lastMusicCheckMs is static and is reset here even when a call throws.
            try {
                if (this.g_aPlayers[MUSIC_PLAYER] != null && Player.STARTED != this.g_aPlayers[MUSIC_PLAYER].getState() && musicLooped) {
                    this.playMusic(musicId, musicLooped);
                    if (this.currentState == STATE_ENDING) {
                        this.stopMusic();
                        this.playMusic(2, musicLooped);
                    }

                    if (17 == this.currentStage && this.currentLayer == 1) {
                        this.stopMusic();
                        this.playMusic(2, true);
                    }
                }

                if (this.goalReached && hiddenSinceMusicCheck) {
                    this.playMusic(3, false);
                }

                if (this.invulnerabilityTimer > 0 && this.invulnerabilityTimer < 300 && Player.STARTED != this.g_aPlayers[MUSIC_PLAYER].getState() && hiddenSinceMusicCheck) {
                    this.playMusic(musicId, false);
                }

                // hiddenSinceMusicCheck is cleared after each check, so the one-shot tracks above are started
                // at most once per set.
                hiddenSinceMusicCheck = false;
            } catch (Exception e) {
            }

            lastMusicCheckMs = System.currentTimeMillis();
        }

        this.graphics = g;

        // Rapid key changes switch to a blocked mode that ends after enough idle frames
        if (!this.keyMashBlocked) {
            // keyChangeCount counts changes to a different non-zero key. Holding the same key for more
            // than 2 frames resets the count, and a count above 6 turns on the block.
            if (this.lastChangedKeys != this.keyHeld && this.keyHeld != 0) {
                this.keyChangeCount++;
                this.keyCalmFrames = 0;
                this.lastChangedKeys = this.keyHeld;
            } else if (this.keyHeld != 0) {
                this.keyCalmFrames++;
            }
            if (this.keyHeld != 0) {
                if (this.keyCalmFrames > 2) {
                    this.keyChangeCount = 0;
                } else if (this.keyChangeCount > 6) {
                    this.keyMashBlocked = true;
                    this.waitTextVisible = true;
                    this.keyCalmFrames = 0;
                    this.keyChangeCount = 0;
                }
            }
        } else {
            if (this.keyHeld == 0) {
                this.keyCalmFrames++;
            } else {
                this.keyCalmFrames = 0;
            }
            if (this.keyCalmFrames > 14) {
                this.keyMashBlocked = false;
                this.waitTextVisible = false;
                this.waitDots = ".";
                this.waitDotCount = 1;
                this.keyCalmFrames = 0;
                this.keyChangeCount = 0;
                this.lastChangedKeys = 0;
                this.clearKeys();
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                }
                this.shutterStep = 4;
                this.clearKeys();
            }
            this.clearKeys();

        }

        if (!this.keyMashBlocked) {
            // animFrame is frozen while blocked, so frame-timed transitions such as those at 24,
            // 72, 32 and 96 wait.
            this.animFrame++;
        }

        // newlyPressedKeys still holds ~keyHeld from the start of the previous frame, so ANDing in the
        // current keys leaves only keys that went down since then. Example: keys 0b01 held last
        // frame and 0b11 now gives newlyPressedKeys = 0b10. newlyReleasedKeys likewise keeps keys that were down
        // last frame and are up now.
        this.keysUp = ~this.keyHeld;
        this.newlyPressedKeys &= this.keyHeld;
        this.newlyReleasedKeys &= this.keysUp;

        if (!this.keyMashBlocked) {
            this.switchState();

            switch (this.currentState) {
                case STATE_LOGO:
                    if (24 == this.animFrame) {
                        this.loadSounds();

                        // Bit 3 of recordData[1] holds storedSoundFlag. The low three bits hold the
                        // language index plus one, with 0 meaning no language stored yet.
                        this.storedSoundFlag = 0 != (8 & this.recordData[1]);
                        this.storedLanguageCode = 7 & this.recordData[1];
                        if (0 == this.storedLanguageCode) {
                            // The values given to requestedState (2 to 7) match the STATE_
                            // constants.
                            this.requestedState = STATE_LANGUAGE;

                            // This preselects currentLanguage from the locale: fr 1, it 2, de/ge 3,
                            // es/sp 4, pt 5. Any other locale leaves currentLanguage unchanged.
                            String locale = System.getProperty("microedition.locale");
                            if (null != locale) {
                                String lang = locale.substring(0, 2);
                                if ("fr".equals(lang)) {
                                    this.currentLanguage = 1;
                                } else if ("it".equals(lang)) {
                                    this.currentLanguage = 2;
                                } else if ("de".equals(lang) || "ge".equals(lang)) {
                                    this.currentLanguage = 3;
                                } else if ("es".equals(lang) || "sp".equals(lang)) {
                                    this.currentLanguage = 4;
                                } else if ("pt".equals(lang)) {
                                    this.currentLanguage = 5;
                                }
                            }
                        } else {
                            this.setLanguage(this.storedLanguageCode - 1);
                            this.requestedState = STATE_SOUND_CHOICE;
                        }
                    }
                    break;

                case STATE_LANGUAGE:
                    if (0 != (this.newlyPressedKeys & 1114144)) {
                        this.setLanguage(this.menuCursor);
                        this.saveRecords();

                        this.requestedState = STATE_SOUND_CHOICE;
                    } else if (0 != (this.newlyPressedKeys & 4110)) {
                        // Adding 6 - 1 instead of subtracting 1 keeps the modulo non-negative:
                        // entry 0 moves up to 5. The same pattern wraps the 29- and 2-entry lists
                        // below.
                        this.menuCursor = (this.menuCursor + 6 - 1) % 6;
                    } else if (0 != (this.newlyPressedKeys & 33664)) {
                        this.menuCursor = (this.menuCursor + 1) % 6;
                    }
                    break;

                case STATE_SOUND_CHOICE:
                    this.musicMutedByInterrupt = false;
                    if (0 != (this.newlyPressedKeys & 1114144)) {
                        if (0 == this.menuCursor) {
                            this.musicWanted = true;
                            this.enableMusic();
                        } else {
                            this.musicWanted = false;
                        }

                        this.saveRecords();

                        this.requestedState = STATE_TITLE;
                    } else if (0 != (this.newlyPressedKeys & 37774)) {
                        // This is a two-entry toggle. Confirming on entry 0 sets musicWanted.
                        this.menuCursor = 1 - this.menuCursor;
                    } else if (0 == this.storedLanguageCode && 0 != (this.newlyPressedKeys & 917504)) {
                        this.requestedState = STATE_LANGUAGE;
                    }
                    break;

                case STATE_TITLE:
                    // This screen ends after 72 frames or on any newly pressed key. Once a stage
                    // has been recorded in recordData[2], the next stage text is 1.
                    if (72 == this.animFrame || 0 != this.newlyPressedKeys) {
                        if (0 != this.recordData[2]) {
                            this.stageToLoad = 1;
                        }
                        this.requestedState = STATE_LOADING;
                    }
                    break;

                case STATE_LOADING:
                    if (10 == this.loadingSlotsFilled) {
                        this.requestedState = STATE_GAME;
                        break;
                    }

                    boolean stepDone = true;

                    switch (this.loadingStep) {
                        case LOAD_STEP_STAGE_FILE:
                            // The first armed load mutes music. Step 11 unmutes it, restarts the
                            // stage track and re-arms loadMuteArmed.
                            if (this.musicWanted && this.loadMuteArmed) {
                                this.disableMusic();
                                this.loadMuteArmed = false;
                            }
                            this.currentPage = 0;

                            this.currentStage = this.stageToLoad;
                            this.loadRecord();
                            // recordData[2] keeps the highest currentStage reached, saved before the
                            // stage file is read.
                            this.recordData[2] = (byte) maxValue(this.recordData[2], this.currentStage);
                            this.saveRecord();

                            this.openResource(new StringBuffer().append("/stage-").append(this.currentStage).append(".dat").toString());

                            // stageFileSizes holds the byte length of each stage file, indexed by
                            // currentStage. It has 18 entries, so currentStage must stay within 0..17, which is
                            // why the next stage is (currentStage + 1) % 18.
                            int size = stageFileSizes[this.currentStage];

                            this.mapData = this.readBytesFromJar(0x0, size);

                            this.closeResource();

                            // The last five bytes of each stage file are parameters. Each of the
                            // first four scales a byte from 0 to 255 into a fixed range, with
                            // truncating division: push 325..1312, friction 8800..14400, pull
                            // 4480..5824, hop 128..220. The fifth byte is the music track played
                            // for the stage.
                            int pushForceSetting = 325 + ((this.mapData[size - 0x5] & 0xFF) * 987 / 0xff);
                            int frictionSetting = 8800 + ((this.mapData[size - 0x4] & 0xFF) * 5600 / 0xff);
                            int slopePullSetting = 4480 + ((this.mapData[size - 0x3] & 0xFF) * 1344 / 0xff);
                            int hopFactorSetting = 128 + ((this.mapData[size - 0x2] & 0xFF) * 92 / 0xff);

                            // The values are rescaled by 12/324, and pushForceSetting also by 256. Example:
                            // push 325 gives (3900 << 8) / 324 = 3081, and friction 8800 gives
                            // 105600 / 324 = 325.
                            this.pushForce = (pushForceSetting * 12 << 8) / 324;
                            this.friction = (frictionSetting * 12) / 324;
                            this.slopePull = (slopePullSetting * 12) / 324;
                            this.hopFactor = hopFactorSetting;
                            if (this.introDone) {
                                this.playMusic(this.mapData[size - 0x1], true);
                            }
                            break;
                        case 1:
                            try {
                                // The images are loaded only once, guarded by pauseImage. A
                                // throw skips the rest of the block silently, leaving the later
                                // fields null.
                                if (this.pauseImage == null) {
                                    this.pauseImage = Image.createImage("/pause.png");

                                    Image.createImage("/box-text.png");

                                    this.shutter25Image = Image.createImage("/shutter-25.png");

                                    this.shutter50Image = Image.createImage("/shutter-50.png");

                                    this.shutter75Image = Image.createImage("/shutter-75.png");

                                    this.thermometerImage = Image.createImage("/thermometer.png");
                                    this.stateIconImage = Image.createImage("/icon-state.png");
                                    this.starButtonImage = Image.createImage("/button-star.png");
                                    this.hashButtonImage = Image.createImage("/button-hash.png");
                                    this.lockImage = Image.createImage("/lock.png");
                                    this.alterationImage = Image.createImage("/alteration.png");
                                    this.knockoutImage = Image.createImage("/knockout.png");
                                    this.floatImage = Image.createImage("/float.png");
                                    this.thunderImage = Image.createImage("/thunder.png");
                                    this.starlightImage = Image.createImage("/starlight.png");
                                    this.getItemImage = Image.createImage("/getitem.png");
                                    this.spittingIndicatorImage = Image.createImage("/spitting-indicator.png");
                                    this.enemyLifebarImage = Image.createImage("/enemy-lifebar.png");
                                    this.waterCounterImage = Image.createImage("/counter-eau.png");
                                    this.gemCounterImage = Image.createImage("/counter-gem.png");
                                    this.numbersImage = Image.createImage("/numbers.png");
                                }

                                // This holds for modes 1, 5, 9, 13 and 17.
                                if ((this.currentStage & 3) == 1) {
                                    Image.createImage("/box-boss.png");
                                }
                            } catch (Throwable e) {
                            }
                            break;

                        case 2:
                            this.openResource("/chunk.dat");

                            this.chunkData = this.readBytesFromJar(0, 84);

                            this.closeResource();
                            break;
                        case 3:
                            this.loadShadows();
                            break;
                        case 4:
                            this.loadAnimations();
                            break;
                        case 5:
                            this.loadPalette();
                            break;
                        case 6:
                            // mapData[0] is a header length: the two bytes after it hold the
                            // big-endian tile table length. Example: mapData[0] = 3 makes tileTableOffset
                            // 4, reads bytes 4 and 5, and leaves tileTableOffset at 6.
                            this.tileTableOffset = (this.mapData[0] & 0xff) + 1;
                            this.loadedImages = 0;
                            this.decodedTileFrame = -1;
                            int tileCount = (this.mapData[this.tileTableOffset++] & 0xff) << 8 | this.mapData[this.tileTableOffset++] & 0xff;
                            this.tilePngBuffer = new byte[TILE_PNG_SIZE];
                            this.tileImages = new Image[tileCount];
                            // The 84 chunk bytes are split 44 + 28 + 12 into tilePngBuffer at
                            // offsets 0, 93 and 213. The last piece ends at 225, exactly
                            // TILE_PNG_SIZE.
                            System.arraycopy(this.chunkData, 0, this.tilePngBuffer, 0, 44);
                            System.arraycopy(this.chunkData, 44, this.tilePngBuffer, 93, 28);
                            System.arraycopy(this.chunkData, 72, this.tilePngBuffer, 213, 12);
                            // tile.dat is opened here and is not closed anywhere in this switch.
                            this.openResource("/tile.dat");
                            break;
                        case 7:
                            stepDone = this.loadFramesStep();
                            break;
                        case 8:
                            this.loadSprites();
                            break;
                        case 9:
                            this.loadEntities();
                            break;
                        case 10:
                            this.loadOffsets();
                            break;
                        case 11:
                            this.pageRearmFrame = 0;
                            this.pendingLayer = 0;
                            this.rebuildScene();
                            // The loader buffers are released only after rebuildScene has run.
                            this.tilePngBuffer = null;
                            this.chunkData = null;
                            this.paletteData = null;
                            System.gc();
                            this.clearKeys();

                            if (this.musicWanted && !this.loadMuteArmed) {
                                this.enableMusic();
                                this.playMusic(this.mapData[this.mapData.length - 1], true);
                                this.loadMuteArmed = true;
                            }

                            if (this.musicMutedByInterrupt && !this.musicOn) {
                                try {
                                    Thread.sleep(200);
                                } catch (Exception e) {
                                }
                                this.enableMusic();
                                this.musicMutedByInterrupt = false;
                                this.playMusic(this.mapData[this.mapData.length - 1], true);
                            }
                            break;
                    }
                    // When loadFramesStep returns false, loadingStep stays put and step 7 runs again
                    // next frame.
                    if (stepDone) {
                        this.loadingStep++;
                    }

                    // lifeBarFill is a 10-slot progress strip that runs apart from loadingStep. A slot
                    // marked 1 becomes 2 on the next frame and loadingSlotsFilled advances, so loadingSlotsFilled
                    // reaches 10 after about 20 frames. The state switch at loadingSlotsFilled 10 happens
                    // before this search, so the search below always has a slot still at 0.
                    if (this.lifeBarFill[this.loadingSlot] == 1) {
                        this.lifeBarFill[this.loadingSlot]++;
                        this.loadingSlotsFilled++;
                        break;
                    }

                    if ((this.lifeBarFill[this.loadingSlot] & 1) == 0) {
                        do {
                            this.loadingSlot = this.random(10);
                        } while ((this.lifeBarFill[this.loadingSlot] != 0));
                        this.lifeBarFill[this.loadingSlot] = 1;
                    }
                    break;

                case STATE_GAME:
                    switch (this.battleSubState) {
                       case 3:
                            if (0 != (this.newlyPressedKeys & 1114144)) {
                                this.playSound(13);
                                this.stageToLoad = 2;
                                this.requestedState = STATE_LOADING;
                            } else if (0 != (this.newlyPressedKeys & 655360)) {
                                this.disableMusic();
                                this.exitApp();
                            } else if (0 != (this.newlyPressedKeys & 262144)) {
                                this.playSound(13);
                                this.battleSubState = 0;
                            }
                            break;
                        case 4:
                            if (0 != (this.newlyPressedKeys & 1114144)) {
                                this.openDemoUrl();
                            } else if (0 != (this.newlyPressedKeys & 917504)) {
                                this.playSound(13);
                                this.stageToLoad = 1;
                                this.requestedState = STATE_LOADING;
                            }
                            break;
                        case 1:
                        case 2:
                        case 5:
                            if (0 != (this.newlyPressedKeys & 917504)) {
                                this.playSound(13);
                                this.battleSubState = 0;
                                this.pauseMenuOpen = false;

                                if (1 == this.currentStage) {
                                    this.currentPage = 0;

                                    this.respawnRequested = true;
                                } else {
                                    this.stageToLoad = 1;
                                    this.requestedState = STATE_LOADING;
                                }
                            }
                            break;
                        case 6:
                            if (0 != (this.newlyPressedKeys & 1376288)) {
                                if (0 == (this.newlyPressedKeys & 262144)) {
                                    this.openDemoUrl();
                                } else {
                                    this.playSound(13);
                                    this.battleSubState = 0;
                                    this.pauseMenuOpen = false;
                                    if (1 == this.currentStage) {
                                        this.currentPage = 0;
                                        this.respawnRequested = true;
                                    } else {
                                        this.stageToLoad = 1;
                                        this.requestedState = STATE_LOADING;
                                    }
                                }
                            } else if (0 != (this.newlyPressedKeys & 655360)) {
                                this.disableMusic();
                                this.exitApp();
                            }

                            break;
                        case 7:
                            if (0 != (this.newlyPressedKeys & 917504)) {
                                this.disableMusic();
                                this.exitApp();
                            }
                            break;
                        default:
                            if (this.pauseMenuOpen && 4 == this.shutterStep) {
                                switch (this.pauseSubMenu) {
                                    case 0:
                                        if (0 != (this.newlyPressedKeys & 917504)) {
                                            if (this.musicMutedByInterrupt) {
                                                try {
                                                    Thread.sleep(200);
                                                } catch (Exception e) {
                                                }
                                                this.enableMusic();
                                                this.musicMutedByInterrupt = false;
                                            }

                                            this.resumeGame();
                                        } else if (0 != (this.newlyPressedKeys & 1114144)) {
                                            switch (this.menuCursor) {
                                                case 0:
                                                    if (this.musicMutedByInterrupt) {
                                                        try {
                                                            Thread.sleep(200);
                                                        } catch (Exception e) {
                                                        }
                                                        this.enableMusic();
                                                        this.musicMutedByInterrupt = false;
                                                        this.playMusic(0, false);
                                                    }
                                                    this.resumeGame();
                                                    break;
                                                case 1:
                                                    // Modes 0 and 1 resume at once. Later modes ask for
                                                    // confirmation in sub-menu 3 first.
                                                    if (this.currentStage < 2) {
                                                        this.resumeGame();

                                                        if (this.musicMutedByInterrupt) {
                                                            try {
                                                                Thread.sleep(200);
                                                            } catch (Exception e) {
                                                            }
                                                            this.enableMusic();
                                                            this.musicMutedByInterrupt = false;
                                                            this.playMusic(0, false);
                                                        }

                                                        this.respawnRequested = true;
                                                    } else {
                                                        this.pauseSubMenu = 3;
                                                    }
                                                    break;
                                                case 2:
                                                    this.pauseSubMenu = 1;
                                                    this.menuCursor = 0;
                                                    break;
                                                case 3:
                                                    this.pauseSubMenu = 2;
                                                    this.menuCursor = 0;
                                                    break;
                                                case 4:
                                                    if (0 == this.currentStage) {
                                                        this.playSound(13);
                                                        this.stageToLoad = 1;
                                                        this.requestedState = STATE_LOADING;
                                                    } else if (1 == this.currentStage) {
                                                        this.resumeGame();

                                                        this.respawnRequested = true;
                                                    } else {
                                                        this.pauseSubMenu = 4;
                                                    }
                                                    if (this.musicMutedByInterrupt) {
                                                        try {
                                                            Thread.sleep(200);
                                                        } catch (Exception e) {
                                                        }
                                                        this.enableMusic();
                                                        this.musicMutedByInterrupt = false;
                                                        this.playMusic(0, false);
                                                    }
                                                    break;
                                                default:
                                                    this.pauseSubMenu = 5;
                                                    break;
                                            }
                                        } else if (0 != (this.newlyPressedKeys & 4110)) {
                                            this.menuCursor = (this.menuCursor + 6 - 1) % 6;
                                        } else if (0 != (this.newlyPressedKeys & 33664)) {
                                            this.menuCursor = (this.menuCursor + 1) % 6;
                                        }
                                        break;
                                    case 1:
                                        if (0 != (this.newlyPressedKeys & 917504)) {
                                            // Backing out of a sub-list returns the cursor to the
                                            // entry that opened it: 2 for list 1, 3 for list 2.
                                            this.pauseSubMenu = 0;
                                            this.menuCursor = 2;
                                        } else if (0 != (this.newlyPressedKeys & 4110)) {
                                            this.menuCursor = (this.menuCursor + 29 - 1) % 29;
                                        } else if (0 != (this.newlyPressedKeys & 33664)) {
                                            this.menuCursor = (this.menuCursor + 1) % 29;
                                        }
                                        break;
                                    case 2:
                                        if (this.musicMutedByInterrupt) {
                                            try {
                                                Thread.sleep(200);
                                            } catch (Exception e) {
                                            }
                                            this.enableMusic();
                                            this.musicMutedByInterrupt = false;
                                        }
                                        if (0 != (this.newlyPressedKeys & 917504)) {
                                            this.pauseSubMenu = 0;
                                            this.menuCursor = 3;
                                        } else if (0 != (this.newlyPressedKeys & 1114144)) {
                                            switch (this.menuCursor) {
                                                case 0:
                                                    if (this.soundEffectsOn) {
                                                        this.enableMusic();
                                                        this.playMusic(0, false);
                                                        this.musicWanted = true;
                                                    } else if (this.musicOn) {
                                                        this.disableMusic();
                                                        this.musicWanted = false;

                                                    } else {
                                                        this.enableSound();

                                                        this.playSound(14);
                                                    }
                                                    break;
                                                default:
                                                    // This cycles to the next of six languages based on
                                                    // currentLanguage.
                                                    this.setLanguage((this.currentLanguage + 1) % 6);
                                                    break;
                                            }
                                        } else if (0 != (this.newlyPressedKeys & 4110)) {
                                            this.menuCursor = (this.menuCursor + 2 - 1) % 2;
                                        } else if (0 != (this.newlyPressedKeys & 33664)) {
                                            this.menuCursor = (this.menuCursor + 1) % 2;
                                        }
                                        break;
                                    case 3:
                                        if (0 != (this.newlyPressedKeys & 917504)) {
                                            this.pauseSubMenu = 0;
                                        } else if (0 != (this.newlyPressedKeys & 1114144)) {
                                            this.resumeGame();
                                            this.respawnRequested = true;
                                        }
                                        break;
                                    case 4:
                                        if (0 != (this.newlyPressedKeys & 917504)) {
                                            this.pauseSubMenu = 0;
                                        } else if (0 != (this.newlyPressedKeys & 1114144)) {
                                            this.playSound(13);

                                            if (this.demoMode && 1 < this.currentStage) {
                                                if (null == this.s_szUrl) {
                                                    this.battleSubState = 5;
                                                } else {
                                                    this.battleSubState = 4;
                                                }
                                            } else {
                                                this.stageToLoad = 1;
                                                this.requestedState = STATE_LOADING;
                                            }
                                        }
                                        break;

                                    case 5:
                                        if (0 != (this.newlyPressedKeys & 917504)) {
                                            this.pauseSubMenu = 0;
                                        } else if (0 != (this.newlyPressedKeys & 1114144)) {
                                            if (this.demoMode && 1 < this.currentStage) {
                                                if (null == this.s_szUrl) {
                                                    this.battleSubState = 7;
                                                } else {
                                                    this.battleSubState = 6;
                                                }
                                            } else {
                                                this.disableMusic();
                                                this.exitApp();
                                            }
                                        }
                                        break;
                                }
                            } else {
                                // Entity records are 33 entries wide
                                int firstRecordOffset = this.layerEntityStart * 33;

                                if (this.introDone) {
                                    if (0 == this.currentPage && 0 == this.shutterStep) {
                                        if (0 == this.currentPage) {
                                            // When stageCleared is true, every key in 1310720 also
                                            // matches 1376288 and takes this branch. So the pause
                                            // branch below only fires while stageCleared is false.
                                            if (this.stageCleared && 0 != (this.newlyPressedKeys & 1376288)) {
                                                this.playSound(13);

                                                if (this.demoMode) {
                                                    if (null == this.s_szUrl) {
                                                        this.battleSubState = 5;
                                                    } else {
                                                        this.battleSubState = 4;
                                                    }
                                                } else {
                                                    if (this.currentStage == 17) {
                                                        this.requestedState = STATE_ENDING;
                                                        this.currentPage = 27;
                                                        break;
                                                    }

                                                    this.stageToLoad = (this.currentStage + 1) % 18;
                                                    this.requestedState = STATE_LOADING;
                                                }
                                                break;
                                            } else if (0 != (this.newlyPressedKeys & 1310720)) {
                                                this.pauseMenuOpen = true;
                                                this.pausedAnimFrame = this.animFrame;
                                                this.menuCursor = 0;
                                                this.pauseSubMenu = 0;
                                                this.stopAllAudio();
                                            }

                                            this.updateEntity(this.playerSprite);

                                            int recordOffset = firstRecordOffset;
                                            // This loop walks indices layerEntityStart..layerEntityEnd-1
                                            // while recordOffset advances one 33-entry record per index.
                                            // It ends only on equality, so layerEntityEnd must not be
                                            // below layerEntityStart. The player is skipped because it
                                            // was updated above.
                                            for (int entityIndex = this.layerEntityStart; entityIndex != this.layerEntityEnd; ++entityIndex) {
                                                if (entityIndex != this.playerIndex) {
                                                    if (this.hasFlags(recordOffset, 65535)) {
                                                        this.updateEntity(recordOffset);
                                                    }
                                                }
                                                recordOffset += 33;
                                            }
                                        }
                                    } else {
                                        if (0 != (this.newlyPressedKeys & 1114144)) {
                                            // Phase 82 confirms into 83, and only closing 83
                                            // leaves respawnRequested true (see below).
                                            if (82 == this.currentPage) {
                                                this.currentPage = 83;

                                                this.eraseProgress();

                                                this.playSound(4);
                                            } else if (32 == this.currentPage || 30 == this.currentPage) {
                                                this.disableMusic();
                                                this.exitApp();
                                            } else if (87 == this.currentPage) {
                                                this.pendingCol = 57;
                                                this.pendingRow = 57;
                                                this.pendingHeading = 128;
                                                this.stageToLoad = 0;
                                                this.requestedState = STATE_LOADING;
                                            } else if (89 <= this.currentPage && this.currentPage < 105) {
                                                this.stageToLoad = this.currentPage - 87;
                                                this.requestedState = STATE_LOADING;
                                            } else if (0 != this.currentPage) {
                                                this.respawnRequested = 83 == this.currentPage;

                                                // Phase 125 and the language phases 6..11 persist
                                                // settings when closed.
                                                if (125 == this.currentPage || 6 <= this.currentPage && this.currentPage < 12) {
                                                    this.saveRecords();
                                                }

                                                this.currentPage = 0;
                                                // This leaves a 16-frame window after a dialog
                                                // closes.
                                                this.pageRearmFrame = this.animFrame + 16;
                                                this.playSound(13);
                                            }
                                        } else if (0 != (this.newlyPressedKeys & 917504)) {
                                            if (82 == this.currentPage) {
                                                this.currentPage = 0;

                                                this.respawnRequested = true;
                                                this.playSound(13);
                                            } else if (30 == this.currentPage || 32 == this.currentPage) {
                                                this.currentPage = 0;
                                                this.respawnRequested = true;
                                                this.playSound(13);
                                            } else if (87 <= this.currentPage && this.currentPage < 105) {
                                                this.currentPage = 0;
                                                this.pageRearmFrame = this.animFrame + 16;
                                                this.playSound(13);
                                            }
                                        } else if (125 == this.currentPage) {
                                            if (0 != (this.newlyPressedKeys & 37774)) {
                                                this.soundPanelRow = 0;
                                                this.playSound(14);
                                            } else if (1 != this.soundPanelRow) {
                                                if (this.soundEffectsOn) {
                                                    // Masks 8338 and 17096 share bit 128. Because 8338
                                                    // is tested first, that bit always takes the first
                                                    // branch.
                                                    if (0 != (this.newlyPressedKeys & 8338)) {
                                                        this.disableSound();
                                                    } else if (0 != (this.newlyPressedKeys & 17096)) {
                                                        this.enableMusic();
                                                        this.musicWanted = true;
                                                        this.resumeMusic();
                                                    }
                                                } else if (this.musicOn) {
                                                    if (0 != (this.newlyPressedKeys & 8338)) {
                                                        this.enableSound();

                                                        this.playSound(14);
                                                    } else if (0 != (this.newlyPressedKeys & 17096)) {
                                                        this.disableMusic();
                                                        this.musicWanted = false;
                                                    }
                                                } else if (0 != (this.newlyPressedKeys & 8338)) {
                                                    this.enableMusic();
                                                    this.musicWanted = true;

                                                    this.resumeMusic();
                                                } else if (0 != (this.newlyPressedKeys & 17096)) {
                                                    this.enableSound();

                                                    this.playSound(14);
                                                }
                                            }
                                        } else if (46 <= this.currentPage && this.currentPage < 75) {
                                            if (0 != (this.newlyPressedKeys & 4110)) {
                                                // Phases 46..74 form a 29-entry ring: up from 46
                                                // goes to 74.
                                                this.currentPage = 46 + (this.currentPage - 46 + 29 - 1) % 29;

                                                this.playSound(14);
                                            } else if (0 != (this.newlyPressedKeys & 33664)) {
                                                this.currentPage = 46 + (this.currentPage - 46 + 1) % 29;

                                                this.playSound(14);
                                            }
                                        } else if (14 <= this.currentPage && this.currentPage < 18 || 20 <= this.currentPage && this.currentPage < 25) {
                                            if (0 != (this.newlyPressedKeys & 4110)) {
                                                if (14 == this.currentPage) {
                                                    this.currentPage = 24;
                                                } else if (20 == this.currentPage) {
                                                    this.currentPage = 17;
                                                } else {
                                                    this.currentPage--;
                                                }
                                                this.playSound(14);
                                            } else if (0 != (this.newlyPressedKeys & 33664)) {
                                                if (17 == this.currentPage) {
                                                    this.currentPage = 20;
                                                } else if (24 == this.currentPage) {
                                                    this.currentPage = 14;
                                                } else {
                                                    this.currentPage++;
                                                }
                                                this.playSound(14);
                                            }
                                        } else if (6 <= this.currentPage && this.currentPage < 12) {
                                            if (0 != (this.newlyPressedKeys & 4110)) {
                                                this.currentPage = 6 + ((this.currentPage - 6 + 6 - 1) % 6);

                                                // The language index is currentPage - 6, so 0..5.
                                                this.setLanguage(this.currentPage - 6);

                                                this.playSound(14);
                                            } else if (0 != (this.newlyPressedKeys & 33664)) {
                                                this.currentPage = 6 + (this.currentPage - 6 + 1) % 6;

                                                this.setLanguage(this.currentPage - 6);

                                                this.playSound(14);
                                            }
                                        }

                                        // The end offset equals layerEntityEnd * 33. While a dialog is
                                        // shown, only non-movable entities are updated.
                                        int endRecordOffset = firstRecordOffset + ((this.layerEntityEnd - this.layerEntityStart) * 33);
                                        int recordOffset = firstRecordOffset;
                                        while (endRecordOffset != recordOffset) {
                                            int entityType = this.entityTable[recordOffset];
                                            if (!isMovableType(entityType)) {
                                                if (this.hasFlags(recordOffset, 0xffff)) {
                                                    this.updateEntity(recordOffset);
                                                }
                                            }
                                            recordOffset += 33;
                                        }
                                        // Physics is held while a stage text phase (87..104) is
                                        // shown.
                                        if (this.signPageFired && (this.currentPage < 87 || 104 < this.currentPage)) {
                                            this.activeSprite = this.playerSprite;
                                            this.updatePhysics();
                                        }
                                    }
                                } else {
                                    // The first key skips the intro to its end. A key once it has
                                    // ended frees the intro images and starts play.
                                    if (this.newlyPressedKeys != 0) {
                                        if (this.panY == this.panTargetY) {
                                            this.titleRainbowImage = null;
                                            this.titleBackImage = null;
                                            this.titleTextImage = null;
                                            this.borderData = null;
                                            this.titleRevealImage = null;
                                            this.titleRevealGraphics = null;
                                            this.introDone = true;
                                            if (0 == this.currentStage) {
                                                this.openPage(109);
                                            }
                                        } else {
                                            this.panX = this.panTargetX;
                                            this.panY = this.panTargetY;
                                        }
                                    }
                                }

                                this.updateViewAndCollisions();

                                // activeSprite is kept equal to the record offset of the entity passed to
                                // linkSprite: the player's first, then one 33-entry record per
                                // index.
                                this.activeSprite = this.playerSprite;

                                this.linkSprite(this.playerIndex);
                                this.activeSprite = firstRecordOffset;

                                for (int i = this.layerEntityStart; i != this.layerEntityEnd; ++i) {
                                    if (i != this.playerIndex) {
                                        this.linkSprite(i);
                                    }

                                    this.activeSprite += 33;
                                }
                            }

                            // A rebuild takes the frame and skips the music restart below.
                            if (this.rebuildRequested && 8 == this.shutterStep) {
                                this.rebuildScene();
                                break;
                            }

                            if (this.respawnRequested && (0 == this.shutterStep || 4 == this.shutterStep)) {
                                this.requestLayerChange(0);

                                // The stage music track is the last byte of the stage file.
                                this.playMusic(this.mapData[this.mapData.length - 1], true);
                            }
                            break;
                    }
                    break;

                case STATE_ENDING:
                    if (0 != (this.newlyPressedKeys & 1376288)) {
                        if (0 == this.currentPage) {
                            this.stageToLoad = 1;
                            this.requestedState = STATE_LOADING;
                        } else if (27 == this.currentPage) {
                            this.currentPage = 28;
                        } else {
                            // Without perfectEnding, track 2 is restarted when the credits start
                            // over. With it, track 1 plays at frame 32 and track 2 at frame 96.
                            if (!this.perfectEnding) {
                                this.playMusic(2, true);
                            }
                            this.currentPage = 0;
                            this.animFrame = 0;
                        }
                    } else if (this.perfectEnding && 0 == this.currentPage) {
                        if (32 == this.animFrame) {
                            this.playMusic(1, false);
                        } else if (96 == this.animFrame) {
                            this.playMusic(2, true);
                        }
                    }
                    break;
            }
        }

        // Drawing follows the logic, so each frame shows the state just updated.
        this.paintState();

        // The next frame's edge mask is built from keysUp, taken at the start of this
        // frame, so a key pressed while this frame runs still counts as new next frame.
        this.newlyPressedKeys = this.keysUp;
        this.newlyReleasedKeys = this.keyHeld;

        // A pending resume wins over a pending play, and both flags are cleared either way.
        if (this.resumePending) {
            this.playPending = false;
            this.resumePending = false;
            this.resumeMusic();
        } else if (this.playPending) {
            this.playPending = false;
            this.resumePending = false;
            this.playMusic(this.errorTrack, this.errorLoop);
        }

        if (this.waitTextVisible) {
            // The dots cycle ".", ". .", ". . ." and then start again.
            if (this.waitDotCount < 3) {
                this.waitDotCount++;
                this.waitDots = new StringBuffer().append(this.waitDots).append(" .").toString();
            } else {
                this.waitDots = ".";
                this.waitDotCount = 1;
            }

            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 176, 18);
            this.graphics.setColor(0xffffff);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            this.graphics.drawString(new StringBuffer().append(this.waitText).append(this.waitDots).toString(), 0, 0, 20);
        }

        // Frames are paced to at least 62 ms by yielding until 62 ms after the previous frame's
        // end. A slow frame runs the loop only once.
        long nextFrameMs = this.lastFrameMs + 62L;
        do {
            Thread.yield();

            lastFrameMs = System.currentTimeMillis();
        } while (lastFrameMs < nextFrameMs);

        // Each paint schedules the next one, so this repaint is what keeps the game loop running.
        this.repaint();

        // A set hiddenWhileLoading flag opens the pause menu at its first entry.
        if (hiddenWhileLoading) {
            hiddenWhileLoading = false;

            this.pauseMenuOpen = true;

            this.menuCursor = 0;
            this.pauseSubMenu = 0;
            hiddenWhileLoading = false;
        }
    }

    /**
     * The shown branches play track 0 then mute, unmute and resume during loading, or rebuild
     * players 0..17. Player 18 is never touched here.
     */
    protected final void showNotify() {
        if (this.musicOn && this.currentState != STATE_LOADING) {
            this.playMusic(0, false);
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
            }
            this.disableMusic();

            // musicMutedByInterrupt marks muted music, which the pause-menu and loading paths unmute after a
            // 200 ms wait.
            this.musicMutedByInterrupt = true;
        } else if (this.musicMutedByInterrupt && this.currentState == STATE_LOADING) {
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }
            this.enableMusic();

            this.musicMutedByInterrupt = false;

            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }
            this.resumeMusic();
        } else if (this.pauseMenuOpen && !this.pauseOpenedOnHide) {
            int effectPlayerIndex = 0;
            try {
                Thread.sleep(200L);

                // Each player is stopped, deallocated and closed with 25 ms gaps. Any exception,
                // including a null player, aborts the rest, and the failing index is printed.
                for (effectPlayerIndex = 0; effectPlayerIndex < NUM_SOUND_FX; ++effectPlayerIndex) {
                    this.g_aPlayers[effectPlayerIndex].stop();
                    Thread.sleep(25L);

                    this.g_aPlayers[effectPlayerIndex].deallocate();
                    Thread.sleep(25L);

                    this.g_aPlayers[effectPlayerIndex].close();
                    Thread.sleep(25L);
                    System.out.println("show mus");
                }

            } catch (Exception e) {
                System.out.println(new StringBuffer().append("EXC: ").append(effectPlayerIndex).append("'").append(e.getMessage()).append(" ; ").append(e.toString()).toString());
            }

            try {
                Thread.sleep(200L);
            } catch (Exception e) {
            }

            this.loadSounds();

            try {
                Thread.sleep(200L);
            } catch (Exception e) {
            }

            this.enableMusic();
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
        // pauseOpenedOnHide suppresses the player rebuild for a single showNotify only.
        this.pauseOpenedOnHide = false;

        // && binds tighter than ||: music resumes in states 5 and 4, or in state 6 while the intro
        // is still running.
        if (STATE_LOADING == this.currentState || STATE_TITLE == this.currentState || !this.introDone && STATE_GAME == this.currentState) {
            this.resumeMusic();
        }

        this.clearKeys();

        this.repaint();
    }
}
