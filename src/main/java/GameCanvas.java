import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
{
	// バックバッファサイズ
	private static final int SCREEN_WIDTH			= 192;
	private static final int SCREEN_HEIGHT			= 228;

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
	private static boolean bEndFlg = false;

	// フレーム時間（ミリ秒）
	private static long g_ulPrevMs	= 0;

	private static boolean s_bChecked = false;

	private static int[] s_aiCheckSizes = {	43138, 68618, 32076, 31370, 31002, 9089, 22418, 49048, 50492, 9487, 71842,
			39728, 45965, 9510, 57801, 66980, 50735, 31746 };

	private static int[] g_ulCheckBonusSizes = {	5953, 6881, 6832, 6857, 6529, 6288 };

	private Sprite	cursor = null;

	private final Image		g_imgBackScreen = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
	private final Graphics	g_gfxBackScreen = g_imgBackScreen.getGraphics();

	private String	g_szVersion;
	private int		g_iTravelX;
	private int		g_iTravelY;
	private int		g_iOverGameWait2;
	private int		g_iTravelMaxX;
	private int		g_iObbsFrameCore;
	private int		g_iStatusNum;
	private int		g_iTravelMaxY;
	private int		g_iScrollX;
	private int		g_iScrollY;
	private int		g_iScrollMaxX;
	private int		g_iScrollMaxY;
	private int		g_iFrameCount;

	private boolean g_bScreenFreeze;
	private boolean g_bObbsAttack;

	private int g_iPlayerX;
	private int g_iPlayerY;
	private int g_iPlayerVX;
	private int g_iPlayerVY;
	private int g_iPlayerMuki;
	private int g_iPlayerWalkCnt;
	private int g_iPlayerAttack;
	private int g_iPlayerSide;
	private int g_iPlayerWaitCnt;
	private int g_iPlayerFreezeCnt;
	private int g_iPlayerObbsCnt;
	private int g_iPlayerState;
	private int g_iPlayerSlide;
	private boolean g_bPlayerJump;
	private int g_iPlayerZuko;
	private int g_iResetCnt;
	private int g_iRegionMax;
	private boolean g_bMapModoru;
	private int g_iPlayerXAdd;
	private int g_iPlayerFrizCnt;
	private int[] g_aiMapData;
	private int g_iMapWidth;
	private int g_iMapHeight;
	private int g_iMapOffsetX;
	private int g_iMapOffsetY;
	private byte[] g_abStageData;
	private int g_iStageMapNo;
	private int g_iSaveMapNo;
	private int g_iEnemyMax;
	private int g_iItemMax;
	private boolean g_bStageClear;
	private boolean g_bGameOver;
	private boolean g_bBossAppear;
	private boolean g_bBossDead;
	private boolean g_bDokanFlg;
	private int g_iScrollFlg;
	private int g_iScrollMap;
	private int g_iBulletPower;
	private int g_iNokoGot;
	private int g_iBulletCnt;
	private int g_iNokoHave;
	private int g_iBulletNumMax;
	private int g_iCoinHave;
	private int[] g_aiEnemyX;
	private int[] g_aiEnemyY;
	private int g_iPwClear;
	private int g_iGamePoseWait;
	private int g_iComboNokoNow;
	private int g_iObbsWait;
	private int g_iJump;
	private int g_iJumpV;
	private int g_iExitWait;
	private int g_iKeyWord;
	private int g_iActionPoint;
	private int g_iExitTbl;
	private int g_iAttackPoint;
	private int g_iTbl;
	private int g_iDokanWait;
	private int g_iPlayerJumpH;
	private int g_iSlideCnt;
	private int g_iQuakeCnt;
	private int g_iQuakeY;
	private int g_iFrizCnt;
	private int g_iFrizWakuCnt;
	private int g_iStageFront;
	private int g_iStageBack;
	private boolean g_bHankenMove;
	private boolean g_bPlayerSpear;
	private int g_iTimeZone;
	private final int[] g_aiLifeGauge = new int[3];
	private int g_iEnemyDefine;
	private int g_iOkimariCnt;
	private int g_iRuiGetCnt;
	private int g_iComboNeko;
	private int g_iStageTimer;
	private int g_iEyeCnt;
	private int g_iRuiCnt;
	private int g_iCoinGet;
	private boolean g_bPlayerDamage;
	private boolean g_bPlayerInvincible;
	private int g_iHankenCnt;
	private int g_iRomanCount;
	private int g_iNokoSel;
	private int g_iNokoMove;
	private int g_iNokoPay;
	private int g_iRenzoku;
	private int g_iComboNum;
	private int g_iComboTime;
	private int g_iScoreDisp;
	private int[] g_piFlagKeep;
	private int[] g_aiRomanFlag;
	private byte[] g_abFontData;
	private byte[][] g_aabMapLayers;
	private byte[] g_abTalkData;
	private MIDlet g_midLet;
	private Graphics g_gfxBack;
	private long g_lFrameTime;
	private int g_iFrame;
	private int g_iSubFrame;
	private int g_iCoinCnt;
	private byte[] g_abEventData;
	private int g_iEvent;
	private int g_iTalkIndex;
	private int g_iTalkLine;
	private int g_iTalkWait;
	private int g_iMenuSelect;
	private int g_iKeyCon;
	private int g_iKeyTrg;
	private int g_iKeyOld;
	private int g_iKeyState;
	private long g_lRandSeed = System.currentTimeMillis();

	// sin テーブル（0～64、256 = 1.0）
	private final short[] g_anSinTable = {0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109,
			115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209,
			213, 216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255,
			255, 256, 256, 256};

	private InputStream g_isResource;
	private int g_iResourcePos;
	private int[] g_aiCrcTable;
	private final Player[] g_aPlayers = new Player[19];
	private boolean g_level;
	private boolean g_bMusic;
	private int g_iMusicNo;
	private boolean g_bMusicRetry;
	private int g_iMusicRetryNo;
	private boolean g_bMusicRetryLoop;
	private boolean g_bMusicResumeFailed;
	private boolean g_bSound;
	private static boolean s_bMusicLoop;
	private static int s_iMusicIndex;
	private byte[] g_abPngHeader;
	private byte[] g_abPngPalette;
	private Image g_imgTitleText;
	private Image g_imgTitleBack;
	private byte[] g_abImageWork;
	private Image g_imgMap;
	private Graphics g_gfxMap;
	private int g_iMapDrawX;
	private int g_iMapDrawY;
	private int g_iMapDrawW;
	private int g_iMapDrawH;
	private Image g_imgTitleLogo;
	private Image g_imgHelp;
	private Image g_imgCredit;
	private Image g_imgGameOver;
	private Image g_imgYakuyoke;
	private Image g_imgBgRock;
	private Image g_imgCatchMark;
	private Image g_imgEnemy_Konen;
	private Image g_imgZuko;
	private Image g_imgKonja;
	private Image g_imgBackBoy;
	private Image g_imgBackKyoro;
	private Image g_imgBackCave;
	private Image g_imgOverBg;
	private Image g_imgFire;
	private Image g_imgSpearHead;
	private Image g_imgPlayer;
	private Image g_imgEnemy;
	private Image g_imgItem;
	private Image g_imgFont;
	private byte[] g_abEnemyAttributeTbl;
	private Image[] g_pgfxEnemys;
	private Image[] g_apImages;
	private Image[][] g_aapImgAnim;
	private Display	g_Display;
	private final byte[] g_abPngBuffer = new byte[7444];
	private Image g_imgPng;
	private final byte[] g_abSmallPng1 = new byte[665];
	private Image g_imgSmall1;
	private final byte[] g_abSmallPng2 = new byte[665];
	private Image g_imgSmall2;
	private byte[] g_abMapWork;
	private int g_iCursorX;
	private int g_iCursorY;
	private int g_iDialogX;
	private int g_iDialogY;
	private int g_iDialogW;
	private boolean g_bBackMenu;
	private int iOldMode;
	private boolean g_bEtude;
	private int g_iLoadStep;
	private int g_iLoadMax;
	private int g_iLoadWait;
	private int g_iLoadPos;
	private Image g_imgSoftKeyL;
	private Image g_imgSoftKeyR;
	private Image g_imgArrowUp;
	private Image g_imgArrowDown;
	private Image g_imgFrame;
	private int g_iDokanFlg;
	private int g_iOptionSel;
	private int g_iOptionTop;
	private int g_iOptionMax;
	private int g_iOptionWait;
	private Image g_imgMenuBg;
	private Image g_imgMenuCursor;
	private Image g_imgMenuFrame;
	private RecordStore g_rs;
	private final byte[] g_abRecord = new byte[ID_RECORD_SIZE];
	private int g_iDemoMessage;
	private boolean g_bDemoCheck;
	private String s_szUrl;
	private boolean g_bUpSell;
	private String s_szUrlUp;
	private boolean g_bDemoExpired;
	private boolean g_bFirstFrame = true;
	private boolean g_bPauseSkipFlag = false;
	private String g_szMessage;
	private String g_szDot = ".";
	private int g_iLoadingDots = 1;
	private int g_iScreenShotWait = 0;
	private int g_iRankInTimer = 0;
	private int g_iScoreAttackTimer = 0;
	private boolean g_bHelpBack = false;
	private boolean g_bControlsBack;
	private boolean g_bCreditsBack = false;

	protected GameCanvas()
	{
		g_iCoinCnt = 1;
		init();
		setFullScreenMode(true);

		// レコード初期化
		loadRecord();
	}

	/** ダイアログ画面を書く */
	private final void drawDialog(int iMes, int iInfoA, int iButtonRight, int iButtonLRight)
	{
		g_gfxBack.setColor(0x55ff);
		g_gfxBack.fillRect(0, 0, GAME_RENDER_WIDTH, GAME_RENDER_HEIGHT);

		selectFont(false);
		// The message box is centred vertically and the title is centred in the space above it,
		// clamped at 0. With a text height of 100 the box starts at 54 and the title at (54-18)>>1
		// = 18.
		final int iMesStartY = (GAME_RENDER_HEIGHT - getTextHeight(iInfoA)) >> 1;
		drawTextBox(iInfoA, iMesStartY);

		selectFont(true);
		drawText(iMes, GAME_RENDER_WIDTH / 2, maxValue(0, (iMesStartY - 18) >> 1),
				Graphics.TOP | Graphics.HCENTER);

		// A negative text id means no button on that side.
		if (iButtonLRight >= 0)
		{
			drawText(iButtonLRight, 4, GAME_RENDER_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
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
			g_iDemoMessage = 2;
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
		exitGame();
	}

	/** アップセルURLを開く */
	private final void openUpSellUrl()
	{
		playSound(13);
		// Without a URL the game keeps running and shows message 1. With one, the game exits even
		// if platformRequest fails.
		if (null == s_szUrlUp)
		{
			g_iDemoMessage = 1;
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
		exitGame();
	}

	/** 中断からの復帰 */
	private final void resumeGame()
	{
		g_bBackMenu = false;
		g_iFrame = iOldMode;
		resumeMusic();
		// Saves the current option flags without committing other unsaved record bytes.
		saveTmpRecord();
		playSound(13);
	}

	private static int computeStep(int iStep)
	{
		// Integer steps run left to right: (iStep-1)*3, then /4, then *3. iStep 1 gives 4, 3 gives
		// 7, 5 gives 13.
		return 4 + (iStep - 1) * 3 / 4 * 3;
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
			if ((ID_RECORD_SIZE != g_rs.getRecord(1, g_abRecord, 0)) || (ID_RECORD_VERSION != g_abRecord[0]))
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

		g_iEnemyDefine = 2;
		// Scans bytes 4, 7, ... 37 (twelve entries, every third byte) and adds one for each whose
		// low bit is set, so g_iEnemyDefine ends between 2 and 14. The loop stops only on
		// equality, so ID_RECORD_SIZE minus ID_RECORD_INDEX_SCORE must stay a multiple of 3.
		for (int iCnt=ID_RECORD_INDEX_SCORE; ID_RECORD_SIZE != iCnt; iCnt+=3)
		{
			if (0 != (1 & g_abRecord[iCnt]))
			{
				g_iEnemyDefine++;
			}
		}
	}

	/** レコードクリア */
	private final void resetRecord()
	{
		for (int i = 0; ID_RECORD_SIZE != i; i++)
		{
			g_abRecord[i] = 0;
		}
		g_abRecord[0] = ID_RECORD_VERSION;	// バージョン
		saveRecord();
	}

	/** レコードの各種フラグ計算 */
	private final void saveFlags()
	{
		// Byte 1 packs g_iDokanFlg + 1 in bits 0-2, g_bSound in bit 3 and g_level in bit 4.
		// g_iDokanFlg + 1 must stay within 0..7, or it spills into the flag bits.
		g_abRecord[ID_RECORD_INDEX_FLAGS] = (byte)(g_iDokanFlg + 1);

		if (g_bSound)
		{
			g_abRecord[ID_RECORD_INDEX_FLAGS] |= (1 << FLAGS_OFFSET_SOUND);
		}
		if (g_level)
		{
			g_abRecord[ID_RECORD_INDEX_FLAGS] |= (1 << FLAGS_OFFSET_SE);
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
				g_rs.addRecord(g_abRecord, 0, ID_RECORD_SIZE);
				return;
			}
			g_rs.setRecord(1, g_abRecord, 0, ID_RECORD_SIZE);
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
		System.arraycopy(g_abRecord, 0, abTmpRecord, 0, ID_RECORD_SIZE);
		// loadRecord overwrites g_abRecord with the stored copy and recomputes g_iEnemyDefine from
		// it. Only the flags reach storage; the in-memory bytes are put back afterwards.
		loadRecord();
		saveFlags();
		saveRecord();

		System.arraycopy(abTmpRecord, 0, g_abRecord, 0, ID_RECORD_SIZE);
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
			g_bDemoCheck = false;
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
						g_bDemoCheck = true;
					}
					else if ("2".equals(szMask))
					{
						g_bDemoCheck = true;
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
		g_iKeyCon |= keyToMask(iKeyCode);
	}

	protected final void keyReleased(int iKeyCode)
	{
		g_iKeyCon &= ~keyToMask(iKeyCode);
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
		g_iKeyCon = 0;
		g_iKeyTrg = 0;
		g_iKeyOld = 0;
		g_iKeyState = 0;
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
		g_iResourcePos = 0;
	}

	/** リソースの読み込み位置を進める */
	private final void skipResource(int iPos)
	{
		try
		{
			// Offsets count from the start of the stream, and a request behind the current
			// position is ignored. skip may move less than asked, so the position counts only what
			// was actually skipped.
			if (iPos > g_iResourcePos)
			{
				g_iResourcePos = (int) (g_iResourcePos + g_isResource.skip(iPos - g_iResourcePos));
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
			g_iResourcePos++;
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
		g_iResourcePos += iSize;
		return abData;
	}

	private final void readBytesIntoArray(byte[] abDest, int iDestOffset, int iOffset, int iSize)
	{
		skipResource(iOffset);
		try
		{
			g_isResource.read(abDest, iDestOffset, iSize);
		}
		catch(Throwable e)
		{
		}
		g_iResourcePos += iSize;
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
			// Header bytes come from g_abPngHeader, not abDest; both loops feed one running CRC.
			iCrc = g_aiCrcTable[(iCrc ^ g_abPngHeader[i]) & 0xff] ^ iCrc >>> 8;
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
		// The CRC covers 4 bytes at offset 61 of g_abPngHeader, then the last iChunkLength bytes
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
		g_level = false;
	}

	/** 効果音オン */
	private final void enableSound()
	{
		// Effects and music exclude each other: enabling effects turns music off.
		g_level = true;
		disableMusic();
	}

	/** 効果音再生（再生中のものがあれば鳴らさない） */
	private final void playSound(int iSound)
	{
		try
		{
			if (g_level)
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
		if (g_level)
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
		g_bMusic = false;
	}

	/** BGMオン */
	private final void enableMusic()
	{
		// Enabling music turns effects off.
		g_bMusic = true;
		disableSound();
	}

	/** BGM再生 */
	private final void playMusic(int iMusic, boolean bLoop)
	{
		// These are recorded even while music is off.
		s_bMusicLoop = bLoop;
		s_iMusicIndex = iMusic;
		try
		{
			if (g_bMusic)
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
							// Track 5 starts partway in, at (160 - g_iStageTimer) / 16 seconds. A
							// timer of 120 gives 40 * 1000000 / 16 = 2,500,000 microseconds.
							g_aPlayers[MUSIC_PLAYER].setMediaTime((160 - g_iStageTimer) * 1000000 / 16);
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
			if (Player.STARTED != g_aPlayers[MUSIC_PLAYER].getState())
			{
				g_bMusicRetry = true;
				g_iMusicRetryNo = iMusic;
				g_bMusicRetryLoop = bLoop;
			}
			return;
		}
	}

	/** BGM再開 */
	private final void resumeMusic()
	{
		if (g_bMusic)
		{
			byte bMusic;
			// Track choice: 10 with no stage loaded, 2 on stage map 17 while g_iPlayerState is 1,
			// otherwise the last byte of the stage data. Track 5 is the only one not looped.
			if (null == g_abStageData)
			{
				bMusic = 10;
			}
			else if (17 == g_iStageMapNo && 1 == g_iPlayerState)
			{
				bMusic = 2;
			}
			else
			{
				bMusic = g_abStageData[g_abStageData.length - 1];
			}
			// When the same track is already loaded it is restarted in place without reloading. A
			// failure here is only flagged in g_bMusicResumeFailed.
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
					g_bMusicResumeFailed = true;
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
		g_gfxBack.drawImage(g_imgTitleLogo, 85, 20, Graphics.TOP | Graphics.LEFT);
		g_gfxBack.drawImage(g_imgTitleBack, 13, 34, Graphics.TOP | Graphics.LEFT);
		g_gfxBack.drawImage(g_imgTitleText, 22, 42, Graphics.TOP | Graphics.LEFT);
	}
}
