import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas {

    private static final int STATE_LOGO1 = 1;
    private static final int STATE_LOGO2 = 2;
    private static final int STATE_HELP = 3;
    private static final int STATE_HELP_LINK = 4;
    private static final int STATE_LOADING = 5;
    private static final int STATE_GAME = 6;
    private static final int STATE_CREDITS = 7;

    private static final int MOVE_NEUTRAL = 0;

    private static final int GEN_BUFF_MAX = 225;

    private static boolean running = false;
    private static long frameStartMs = 0L;
    private static boolean gameOver = false;
    private static int[] checkValues = {43138, 68618, 32076, 31370, 31002, 9089, 22418, 49048, 50492, 9487, 71842, 39728, 45965, 9510, 57801, 66980, 50735, 31746};
    private static int[] bonusSizes = {5953, 6881, 6832, 6857, 6529, 6288};
    private Sprite cursorSprite = null;
    private int idleTicks;
    private int spriteIdleFrameTarget;
    private int spriteIdleFrame;
    private int introStep;
    private int cellTableOffset;
    private int introStepEnd;
    private int dropX;
    private int touchStartIndex;
    private int dropY;
    private boolean canResume;
    private int scrollX;
    private int scrollY;
    private int currentLayer;
    private int touchCurrentIndex;
    private int palX;
    private int palY;
    private int palH;
    private int mapRows;
    private int palW;
    private int rotationLimit;
    private int playerLastSpriteIndex;
    private int stageCounter;
    private boolean dirty;
    private int spriteHeight;
    private int cooldown;
    private boolean flipX;
    private int spriteWidth;
    private byte[] mapData;
    private int mode;
    private int textId;
    private boolean interacting;
    private boolean alternateMusic;
    private boolean canAttack;
    private boolean skipEnabled;
    private int boardH;
    private int cellSize;
    private int frameTotal;
    private int drift;
    private int mapCols;
    private int idleFrameLimit;
    private int spriteX;
    private int[] entityTable;
    private int entityCount;
    private int entityEnd;
    private int lastX;
    private int playerIndex;
    private int playerSprite;
    private int spriteY;
    private Graphics graphics;
    private long lastFrameMs;
    private int animFrame;
    private int stateCount;
    private int delayCounter;
    private byte[] drops;
    private int drawBufferPos;
    private int moveIdx;
    private int moveType;
    private int loadedImages;
    private int frameLimit;
    private int keyHeld;
    private int keyPressedMask;
    private int keyHeld2;
    private int lastKeys;
    private long startTime = System.currentTimeMillis();
    private final Player[] players = new Player[19];
    private boolean hasSavedGame;
    private boolean hasContinue;
    private boolean playPending;
    private int errorTrack;
    private boolean errorLoop;
    private boolean resumePending;
    private boolean savedOption;
    private static boolean musicEnabled = false;
    private static int musicId = 0;
    private byte[] chunkData;
    private byte[] paletteData;
    private Image titleImage;
    private Image introImage;
    private byte[] borderData;
    private Image backgroundImage;
    private Graphics bgGraphics;
    private Image drawBuffer;
    private Image digitImageA;
    private Image digitImageB;
    private Image coinIcon;
    private Image imageDead;
    private Image imageBox;
    private Image alterationImage;
    private Image imageGoal;
    private Image floatImage;
    private Image actionIcons;
    private Image healthBarIcon;
    private Image getItemImage;
    private Image cursorImage;
    private Image thermometerImage;
    private Image energyIconImage;
    private Image imageMenu;
    private Image hashButtonImage;
    private byte[] frameBuffer;
    private Image[] tileImages;
    private boolean fadingIn;
    private int battleStartFrame;
    private boolean actionQueued;
    private int actionTimer;
    private int messageTimer2;
    private int drawPhase;
    private Image bottomBarImage;
    private int bestLevel;
    private int bonusIndex;
    private int exitStep;
    private int subMenuState;
    private int counter;
    private Image fadeImageDark;
    private Image fadeImageMid;
    private Image fadeImageLight;
    private final byte[] endingStats = new byte[40];
    private int battleSubState;
    private boolean demoMode;
    private String demoUrl;
    private boolean isTrial;
    private boolean firstLoad = true;
    private boolean loadingVisible = false;
    private String loadingText;
    private String loadingDots = ".";
    private int difficulty = 1;
    private int bestScore = 0;
    private int lastKeys2 = 0;
    private int idleFrames2 = 0;
    private boolean soundEnabledCheat = false;
    private boolean hasSaveData;
    private boolean hasPurchase = false;

    protected final void paint(Graphics g) {
        // Player state 400 is Player.STARTED. While the pause menu is shown, player 18 is stopped
        // if it is playing.
        if (fadingIn || 4 == counter) {
            if (this.players[18] != null && 400 == this.players[18].getState()) {
                try {
                    this.stopMusicPlayer();
                } catch (Exception e) {
                }
            }
        } else if (System.currentTimeMillis() - frameStartMs >= 2000L) {
            // Every 2000 ms, player 18 is restarted if it exists, is not playing and music is
            // enabled. frameStartMs is static and is reset here even when a call throws.
            try {
                if (this.players[18] != null && 400 != this.players[18].getState() && musicEnabled) {
                    this.playMusic(musicId, musicEnabled);
                    if (this.stateCount == 7) {
                        this.stopMusicPlayer();
                        this.playMusic(2, musicEnabled);
                    }

                    if (17 == this.mode && this.playerLastSpriteIndex == 1) {
                        this.stopMusicPlayer();
                        this.playMusic(2, true);
                    }
                }

                if (this.alternateMusic && gameOver) {
                    this.playMusic(3, false);
                }

                if (this.spriteY > 0 && this.spriteY < 300 && 400 != this.players[18].getState() && gameOver) {
                    this.playMusic(musicId, false);
                }

                // gameOver is cleared after each check, so the game-over tracks above are started
                // at most once per set.
                gameOver = false;
            } catch (Exception e) {
            }

            frameStartMs = System.currentTimeMillis();
        }

        this.graphics = g;

        // Rapid key changes switch to a blocked mode that ends after enough idle frames
        if (!this.soundEnabledCheat) {
            // bestScore counts changes to a different non-zero key. Holding the same key for more
            // than 2 frames resets the count, and a count above 6 turns on the block.
            if (this.lastKeys2 != this.keyHeld && this.keyHeld != 0) {
                this.bestScore++;
                this.idleFrames2 = 0;
                this.lastKeys2 = this.keyHeld;
            } else if (this.keyHeld != 0) {
                this.idleFrames2++;
            }
            if (this.keyHeld != 0) {
                if (this.idleFrames2 > 2) {
                    this.bestScore = 0;
                } else if (this.bestScore > 6) {
                    this.soundEnabledCheat = true;
                    this.loadingVisible = true;
                    this.idleFrames2 = 0;
                    this.bestScore = 0;
                }
            }
        } else {
            if (this.keyHeld == 0) {
                this.idleFrames2++;
            } else {
                this.idleFrames2 = 0;
            }
            if (this.idleFrames2 > 14) {
                this.soundEnabledCheat = false;
                this.loadingVisible = false;
                this.loadingDots = ".";
                this.difficulty = 1;
                this.idleFrames2 = 0;
                this.bestScore = 0;
                this.lastKeys2 = 0;
                this.clearKeys();
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                }
                this.counter = 4;
                this.clearKeys();
            }
            this.clearKeys();

        }

        if (!this.soundEnabledCheat) {
            // animFrame is frozen while blocked, so frame-timed transitions such as those at 24,
            // 72, 32 and 96 wait.
            this.animFrame++;
        }

        // keyHeld2 still holds ~keyHeld from the start of the previous frame, so ANDing in the
        // current keys leaves only keys that went down since then. Example: keys 0b01 held last
        // frame and 0b11 now gives keyHeld2 = 0b10. lastKeys likewise keeps keys that were down
        // last frame and are up now.
        this.keyPressedMask = ~this.keyHeld;
        this.keyHeld2 &= this.keyHeld;
        this.lastKeys &= this.keyPressedMask;

        if (!this.soundEnabledCheat) {
            this.switchState();

            switch (this.stateCount) {
                case STATE_LOGO1:
                    if (24 == this.animFrame) {
                        this.loadSounds();

                        // Bit 3 of endingStats[1] holds savedOption. The low three bits hold the
                        // language index plus one, with 0 meaning no language stored yet.
                        this.savedOption = 0 != (8 & this.endingStats[1]);
                        this.bonusIndex = 7 & this.endingStats[1];
                        if (0 == this.bonusIndex) {
                            // The values given to delayCounter (2 to 7) match the STATE_
                            // constants.
                            this.delayCounter = 2;

                            // This preselects bestLevel from the locale: fr 1, it 2, de/ge 3,
                            // es/sp 4, pt 5. Any other locale leaves bestLevel unchanged.
                            String locale = System.getProperty("microedition.locale");
                            if (null != locale) {
                                String lang = locale.substring(0, 2);
                                if ("fr".equals(lang)) {
                                    this.bestLevel = 1;
                                } else if ("it".equals(lang)) {
                                    this.bestLevel = 2;
                                } else if ("de".equals(lang) || "ge".equals(lang)) {
                                    this.bestLevel = 3;
                                } else if ("es".equals(lang) || "sp".equals(lang)) {
                                    this.bestLevel = 4;
                                } else if ("pt".equals(lang)) {
                                    this.bestLevel = 5;
                                }
                            }
                        } else {
                            this.setLanguage(this.bonusIndex - 1);
                            this.delayCounter = 3;
                        }
                    }
                    break;

                case STATE_LOGO2:
                    if (0 != (this.keyHeld2 & 1114144)) {
                        this.setLanguage(this.exitStep);
                        this.syncRecords();

                        this.delayCounter = 3;
                    } else if (0 != (this.keyHeld2 & 4110)) {
                        // Adding 6 - 1 instead of subtracting 1 keeps the modulo non-negative:
                        // entry 0 moves up to 5. The same pattern wraps the 29- and 2-entry lists
                        // below.
                        this.exitStep = (this.exitStep + 6 - 1) % 6;
                    } else if (0 != (this.keyHeld2 & 33664)) {
                        this.exitStep = (this.exitStep + 1) % 6;
                    }
                    break;

                case STATE_HELP:
                    this.hasPurchase = false;
                    if (0 != (this.keyHeld2 & 1114144)) {
                        if (0 == this.exitStep) {
                            this.isTrial = true;
                        } else {
                            this.isTrial = false;
                        }

                        this.syncRecords();

                        this.delayCounter = 4;
                    } else if (0 != (this.keyHeld2 & 37774)) {
                        // This is a two-entry toggle. Confirming on entry 0 sets isTrial.
                        this.exitStep = 1 - this.exitStep;
                    } else if (0 == this.bonusIndex && 0 != (this.keyHeld2 & 917504)) {
                        this.delayCounter = 2;
                    }
                    break;

                case STATE_HELP_LINK:
                    // This screen ends after 72 frames or on any newly pressed key. Once a stage
                    // has been recorded in endingStats[2], the next stage text is 1.
                    if (72 == this.animFrame || 0 != this.keyHeld2) {
                        if (0 != this.endingStats[2]) {
                            this.textId = 1;
                        }
                        this.delayCounter = 5;
                    }
                    break;

                case STATE_LOADING:
                    if (10 == this.moveIdx) {
                        this.delayCounter = 6;
                        break;
                    }

                    boolean cond = true;

                    switch (this.moveType) {
                        case MOVE_NEUTRAL:
                            // The first trial load mutes music. Step 11 unmutes it, restarts the
                            // stage track and re-arms firstLoad.
                            if (this.isTrial && this.firstLoad) {
                                this.muteMusic();
                                this.firstLoad = false;
                            }
                            this.drawPhase = 0;

                            this.mode = this.textId;
                            this.loadRecords();
                            // endingStats[2] keeps the highest mode reached, saved before the
                            // stage file is read.
                            this.endingStats[2] = (byte) maxValue(this.endingStats[2], this.mode);
                            this.saveState();

                            this.openResource(new StringBuffer().append("/stage-").append(this.mode).append(".dat").toString());

                            // checkValues holds the byte length of each stage file, indexed by
                            // mode. It has 18 entries, so mode must stay within 0..17, which is
                            // why the next stage is (mode + 1) % 18.
                            int size = checkValues[this.mode];

                            this.mapData = this.readBytes(0x0, size);

                            this.closeResource();

                            // The last five bytes of each stage file are parameters. Each of the
                            // first four scales a byte from 0 to 255 into a fixed range, with
                            // truncating division: width 325..1312, height 8800..14400, redux
                            // 4480..5824, depth 128..220. The fifth byte is the music track played
                            // for the stage.
                            int nStarMapW = 325 + ((this.mapData[size - 0x5] & 0xFF) * 987 / 0xff);
                            int nStarMapH = 8800 + ((this.mapData[size - 0x4] & 0xFF) * 5600 / 0xff);
                            int nStarRedux = 4480 + ((this.mapData[size - 0x3] & 0xFF) * 1344 / 0xff);
                            int nStarDepth = 128 + ((this.mapData[size - 0x2] & 0xFF) * 92 / 0xff);

                            // The values are rescaled by 12/324, and boardH also by 256. Example:
                            // width 325 gives (3900 << 8) / 324 = 3081, and height 8800 gives
                            // 105600 / 324 = 325.
                            this.boardH = (nStarMapW * 12 << 8) / 324;
                            this.cellSize = (nStarMapH * 12) / 324;
                            this.frameTotal = (nStarRedux * 12) / 324;
                            this.drift = nStarDepth;
                            if (this.canResume) {
                                this.playMusic(this.mapData[size - 0x1], true);
                            }
                            break;
                        case 1:
                            try {
                                // The images are loaded only once, guarded by bottomBarImage. A
                                // throw skips the rest of the block silently, leaving the later
                                // fields null.
                                if (this.bottomBarImage == null) {
                                    this.bottomBarImage = Image.createImage("/pause.png");

                                    Image.createImage("/box-text.png");

                                    this.fadeImageDark = Image.createImage("/shutter-25.png");

                                    this.fadeImageMid = Image.createImage("/shutter-50.png");

                                    this.fadeImageLight = Image.createImage("/shutter-75.png");

                                    this.thermometerImage = Image.createImage("/thermometer.png");
                                    this.energyIconImage = Image.createImage("/icon-state.png");
                                    this.imageMenu = Image.createImage("/button-star.png");
                                    this.hashButtonImage = Image.createImage("/button-hash.png");
                                    this.imageDead = Image.createImage("/lock.png");
                                    this.alterationImage = Image.createImage("/alteration.png");
                                    this.imageGoal = Image.createImage("/knockout.png");
                                    this.floatImage = Image.createImage("/float.png");
                                    this.actionIcons = Image.createImage("/thunder.png");
                                    this.healthBarIcon = Image.createImage("/starlight.png");
                                    this.getItemImage = Image.createImage("/getitem.png");
                                    this.cursorImage = Image.createImage("/spitting-indicator.png");
                                    this.imageBox = Image.createImage("/enemy-lifebar.png");
                                    this.digitImageA = Image.createImage("/counter-eau.png");
                                    this.digitImageB = Image.createImage("/counter-gem.png");
                                    this.coinIcon = Image.createImage("/numbers.png");
                                }

                                // This holds for modes 1, 5, 9, 13 and 17.
                                if ((this.mode & 3) == 1) {
                                    Image.createImage("/box-boss.png");
                                }
                            } catch (Throwable e) {
                            }
                            break;

                        case 2:
                            this.openResource("/chunk.dat");

                            this.chunkData = this.readBytes(0, 84);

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
                            // big-endian tile table length. Example: mapData[0] = 3 makes mapRows
                            // 4, reads bytes 4 and 5, and leaves mapRows at 6.
                            this.mapRows = (this.mapData[0] & 0xff) + 1;
                            this.loadedImages = 0;
                            this.frameLimit = -1;
                            int tableLen = (this.mapData[this.mapRows++] & 0xff) << 8 | this.mapData[this.mapRows++] & 0xff;
                            this.frameBuffer = new byte[GEN_BUFF_MAX];
                            this.tileImages = new Image[tableLen];
                            // The 84 chunk bytes are split 44 + 28 + 12 into frameBuffer at
                            // offsets 0, 93 and 213. The last piece ends at 225, exactly
                            // GEN_BUFF_MAX.
                            System.arraycopy(this.chunkData, 0, this.frameBuffer, 0, 44);
                            System.arraycopy(this.chunkData, 44, this.frameBuffer, 93, 28);
                            System.arraycopy(this.chunkData, 72, this.frameBuffer, 213, 12);
                            // tile.dat is opened here and is not closed anywhere in this switch.
                            this.openResource("/tile.dat");
                            break;
                        case 7:
                            cond = this.loadFramesStep();
                            break;
                        case 8:
                            this.loadSprites();
                            break;
                        case 9:
                            this.loadTiles();
                            break;
                        case 10:
                            this.loadOffsets();
                            break;
                        case 11:
                            this.messageTimer2 = 0;
                            this.stageCounter = 0;
                            this.rebuildScene();
                            // The loader buffers are released only after rebuildScene has run.
                            this.frameBuffer = null;
                            this.chunkData = null;
                            this.paletteData = null;
                            System.gc();
                            this.clearKeys();

                            if (this.isTrial && !this.firstLoad) {
                                this.unmuteMusic();
                                this.playMusic(this.mapData[this.mapData.length - 1], true);
                                this.firstLoad = true;
                            }

                            if (this.hasPurchase && !this.hasContinue) {
                                try {
                                    Thread.sleep(200);
                                } catch (Exception e) {
                                }
                                this.unmuteMusic();
                                this.hasPurchase = false;
                                this.playMusic(this.mapData[this.mapData.length - 1], true);
                            }
                            break;
                    }
                    // When loadFramesStep returns false, moveType stays put and step 7 runs again
                    // next frame.
                    if (cond) {
                        this.moveType++;
                    }

                    // drops is a 10-slot progress strip that runs apart from moveType. A slot
                    // marked 1 becomes 2 on the next frame and moveIdx advances, so moveIdx
                    // reaches 10 after about 20 frames. The state switch at moveIdx 10 happens
                    // before this search, so the search below always has a slot still at 0.
                    if (this.drops[this.drawBufferPos] == 1) {
                        this.drops[this.drawBufferPos]++;
                        this.moveIdx++;
                        break;
                    }

                    if ((this.drops[this.drawBufferPos] & 1) == 0) {
                        do {
                            this.drawBufferPos = this.nextRandom(10);
                        } while ((this.drops[this.drawBufferPos] != 0));
                        this.drops[this.drawBufferPos] = 1;
                    }
                    break;

                case STATE_GAME:
                    switch (this.battleSubState) {
                       case 3:
                            if (0 != (this.keyHeld2 & 1114144)) {
                                this.playSound(13);
                                this.textId = 2;
                                this.delayCounter = 5;
                            } else if (0 != (this.keyHeld2 & 655360)) {
                                this.muteMusic();
                                this.exitApp();
                            } else if (0 != (this.keyHeld2 & 262144)) {
                                this.playSound(13);
                                this.battleSubState = 0;
                            }
                            break;
                        case 4:
                            if (0 != (this.keyHeld2 & 1114144)) {
                                this.openDemoLink();
                            } else if (0 != (this.keyHeld2 & 917504)) {
                                this.playSound(13);
                                this.textId = 1;
                                this.delayCounter = 5;
                            }
                            break;
                        case 1:
                        case 2:
                        case 5:
                            if (0 != (this.keyHeld2 & 917504)) {
                                this.playSound(13);
                                this.battleSubState = 0;
                                this.fadingIn = false;

                                if (1 == this.mode) {
                                    this.drawPhase = 0;

                                    this.interacting = true;
                                } else {
                                    this.textId = 1;
                                    this.delayCounter = 5;
                                }
                            }
                            break;
                        case 6:
                            if (0 != (this.keyHeld2 & 1376288)) {
                                if (0 == (this.keyHeld2 & 262144)) {
                                    this.openDemoLink();
                                } else {
                                    this.playSound(13);
                                    this.battleSubState = 0;
                                    this.fadingIn = false;
                                    if (1 == this.mode) {
                                        this.drawPhase = 0;
                                        this.interacting = true;
                                    } else {
                                        this.textId = 1;
                                        this.delayCounter = 5;
                                    }
                                }
                            } else if (0 != (this.keyHeld2 & 655360)) {
                                this.muteMusic();
                                this.exitApp();
                            }

                            break;
                        case 7:
                            if (0 != (this.keyHeld2 & 917504)) {
                                this.muteMusic();
                                this.exitApp();
                            }
                            break;
                        default:
                            if (this.fadingIn && 4 == this.counter) {
                                switch (this.subMenuState) {
                                    case 0:
                                        if (0 != (this.keyHeld2 & 917504)) {
                                            if (this.hasPurchase) {
                                                try {
                                                    Thread.sleep(200);
                                                } catch (Exception e) {
                                                }
                                                this.unmuteMusic();
                                                this.hasPurchase = false;
                                            }

                                            this.resumeGame();
                                        } else if (0 != (this.keyHeld2 & 1114144)) {
                                            switch (this.exitStep) {
                                                case 0:
                                                    if (this.hasPurchase) {
                                                        try {
                                                            Thread.sleep(200);
                                                        } catch (Exception e) {
                                                        }
                                                        this.unmuteMusic();
                                                        this.hasPurchase = false;
                                                        this.playMusic(0, false);
                                                    }
                                                    this.resumeGame();
                                                    break;
                                                case 1:
                                                    // Modes 0 and 1 resume at once. Later modes ask for
                                                    // confirmation in sub-menu 3 first.
                                                    if (this.mode < 2) {
                                                        this.resumeGame();

                                                        if (this.hasPurchase) {
                                                            try {
                                                                Thread.sleep(200);
                                                            } catch (Exception e) {
                                                            }
                                                            this.unmuteMusic();
                                                            this.hasPurchase = false;
                                                            this.playMusic(0, false);
                                                        }

                                                        this.interacting = true;
                                                    } else {
                                                        this.subMenuState = 3;
                                                    }
                                                    break;
                                                case 2:
                                                    this.subMenuState = 1;
                                                    this.exitStep = 0;
                                                    break;
                                                case 3:
                                                    this.subMenuState = 2;
                                                    this.exitStep = 0;
                                                    break;
                                                case 4:
                                                    if (0 == this.mode) {
                                                        this.playSound(13);
                                                        this.textId = 1;
                                                        this.delayCounter = 5;
                                                    } else if (1 == this.mode) {
                                                        this.resumeGame();

                                                        this.interacting = true;
                                                    } else {
                                                        this.subMenuState = 4;
                                                    }
                                                    if (this.hasPurchase) {
                                                        try {
                                                            Thread.sleep(200);
                                                        } catch (Exception e) {
                                                        }
                                                        this.unmuteMusic();
                                                        this.hasPurchase = false;
                                                        this.playMusic(0, false);
                                                    }
                                                    break;
                                                default:
                                                    this.subMenuState = 5;
                                                    break;
                                            }
                                        } else if (0 != (this.keyHeld2 & 4110)) {
                                            this.exitStep = (this.exitStep + 6 - 1) % 6;
                                        } else if (0 != (this.keyHeld2 & 33664)) {
                                            this.exitStep = (this.exitStep + 1) % 6;
                                        }
                                        break;
                                    case 1:
                                        if (0 != (this.keyHeld2 & 917504)) {
                                            // Backing out of a sub-list returns the cursor to the
                                            // entry that opened it: 2 for list 1, 3 for list 2.
                                            this.subMenuState = 0;
                                            this.exitStep = 2;
                                        } else if (0 != (this.keyHeld2 & 4110)) {
                                            this.exitStep = (this.exitStep + 29 - 1) % 29;
                                        } else if (0 != (this.keyHeld2 & 33664)) {
                                            this.exitStep = (this.exitStep + 1) % 29;
                                        }
                                        break;
                                    case 2:
                                        if (this.hasPurchase) {
                                            try {
                                                Thread.sleep(200);
                                            } catch (Exception e) {
                                            }
                                            this.unmuteMusic();
                                            this.hasPurchase = false;
                                        }
                                        if (0 != (this.keyHeld2 & 917504)) {
                                            this.subMenuState = 0;
                                            this.exitStep = 3;
                                        } else if (0 != (this.keyHeld2 & 1114144)) {
                                            switch (this.exitStep) {
                                                case 0:
                                                    if (this.hasSavedGame) {
                                                        this.unmuteMusic();
                                                        this.playMusic(0, false);
                                                        this.isTrial = true;
                                                    } else if (this.hasContinue) {
                                                        this.muteMusic();
                                                        this.isTrial = false;

                                                    } else {
                                                        this.pauseSound();

                                                        this.playSound(14);
                                                    }
                                                    break;
                                                default:
                                                    // This cycles to the next of six languages based on
                                                    // bestLevel.
                                                    this.setLanguage((this.bestLevel + 1) % 6);
                                                    break;
                                            }
                                        } else if (0 != (this.keyHeld2 & 4110)) {
                                            this.exitStep = (this.exitStep + 2 - 1) % 2;
                                        } else if (0 != (this.keyHeld2 & 33664)) {
                                            this.exitStep = (this.exitStep + 1) % 2;
                                        }
                                        break;
                                    case 3:
                                        if (0 != (this.keyHeld2 & 917504)) {
                                            this.subMenuState = 0;
                                        } else if (0 != (this.keyHeld2 & 1114144)) {
                                            this.resumeGame();
                                            this.interacting = true;
                                        }
                                        break;
                                    case 4:
                                        if (0 != (this.keyHeld2 & 917504)) {
                                            this.subMenuState = 0;
                                        } else if (0 != (this.keyHeld2 & 1114144)) {
                                            this.playSound(13);

                                            if (this.demoMode && 1 < this.mode) {
                                                if (null == this.demoUrl) {
                                                    this.battleSubState = 5;
                                                } else {
                                                    this.battleSubState = 4;
                                                }
                                            } else {
                                                this.textId = 1;
                                                this.delayCounter = 5;
                                            }
                                        }
                                        break;

                                    case 5:
                                        if (0 != (this.keyHeld2 & 917504)) {
                                            this.subMenuState = 0;
                                        } else if (0 != (this.keyHeld2 & 1114144)) {
                                            if (this.demoMode && 1 < this.mode) {
                                                if (null == this.demoUrl) {
                                                    this.battleSubState = 7;
                                                } else {
                                                    this.battleSubState = 6;
                                                }
                                            } else {
                                                this.muteMusic();
                                                this.exitApp();
                                            }
                                        }
                                        break;
                                }
                            } else {
                                // Entity records are 33 entries wide
                                int databaseOffset = this.entityCount * 33;

                                if (this.canResume) {
                                    if (0 == this.drawPhase && 0 == this.counter) {
                                        if (0 == this.drawPhase) {
                                            // When canAttack is true, every key in 1310720 also
                                            // matches 1376288 and takes this branch. So the pause
                                            // branch below only fires while canAttack is false.
                                            if (this.canAttack && 0 != (this.keyHeld2 & 1376288)) {
                                                this.playSound(13);

                                                if (this.demoMode) {
                                                    if (null == this.demoUrl) {
                                                        this.battleSubState = 5;
                                                    } else {
                                                        this.battleSubState = 4;
                                                    }
                                                } else {
                                                    if (this.mode == 17) {
                                                        this.delayCounter = 7;
                                                        this.drawPhase = 27;
                                                        break;
                                                    }

                                                    this.textId = (this.mode + 1) % 18;
                                                    this.delayCounter = 5;
                                                }
                                                break;
                                            } else if (0 != (this.keyHeld2 & 1310720)) {
                                                this.fadingIn = true;
                                                this.battleStartFrame = this.animFrame;
                                                this.exitStep = 0;
                                                this.subMenuState = 0;
                                                this.stopAllAudio();
                                            }

                                            this.updateEntity(this.playerSprite);

                                            int nXpos = databaseOffset;
                                            // This loop walks indices entityCount..entityEnd-1
                                            // while nXpos advances one 33-entry record per index.
                                            // It ends only on equality, so entityEnd must not be
                                            // below entityCount. The player is skipped because it
                                            // was updated above.
                                            for (int a = this.entityCount; a != this.entityEnd; ++a) {
                                                if (a != this.playerIndex) {
                                                    if (this.hasFlags(nXpos, 65535)) {
                                                        this.updateEntity(nXpos);
                                                    }
                                                }
                                                nXpos += 33;
                                            }
                                        }
                                    } else {
                                        if (0 != (this.keyHeld2 & 1114144)) {
                                            // Phase 82 confirms into 83, and only closing 83
                                            // leaves interacting true (see below).
                                            if (82 == this.drawPhase) {
                                                this.drawPhase = 83;

                                                this.confirmPrompt();

                                                this.playSound(4);
                                            } else if (32 == this.drawPhase || 30 == this.drawPhase) {
                                                this.muteMusic();
                                                this.exitApp();
                                            } else if (87 == this.drawPhase) {
                                                this.scrollX = 57;
                                                this.scrollY = 57;
                                                this.currentLayer = 128;
                                                this.textId = 0;
                                                this.delayCounter = 5;
                                            } else if (89 <= this.drawPhase && this.drawPhase < 105) {
                                                this.textId = this.drawPhase - 87;
                                                this.delayCounter = 5;
                                            } else if (0 != this.drawPhase) {
                                                this.interacting = 83 == this.drawPhase;

                                                // Phase 125 and the language phases 6..11 persist
                                                // settings when closed.
                                                if (125 == this.drawPhase || 6 <= this.drawPhase && this.drawPhase < 12) {
                                                    this.syncRecords();
                                                }

                                                this.drawPhase = 0;
                                                // This leaves a 16-frame window after a dialog
                                                // closes.
                                                this.messageTimer2 = this.animFrame + 16;
                                                this.playSound(13);
                                            }
                                        } else if (0 != (this.keyHeld2 & 917504)) {
                                            if (82 == this.drawPhase) {
                                                this.drawPhase = 0;

                                                this.interacting = true;
                                                this.playSound(13);
                                            } else if (30 == this.drawPhase || 32 == this.drawPhase) {
                                                this.drawPhase = 0;
                                                this.interacting = true;
                                                this.playSound(13);
                                            } else if (87 <= this.drawPhase && this.drawPhase < 105) {
                                                this.drawPhase = 0;
                                                this.messageTimer2 = this.animFrame + 16;
                                                this.playSound(13);
                                            }
                                        } else if (125 == this.drawPhase) {
                                            if (0 != (this.keyHeld2 & 37774)) {
                                                int nPress = this.actionTimer + 1;
                                                this.actionTimer = 0;
                                                this.playSound(14);
                                            } else if (1 != this.actionTimer) {
                                                if (this.hasSavedGame) {
                                                    // Masks 8338 and 17096 share bit 128. Because 8338
                                                    // is tested first, that bit always takes the first
                                                    // branch.
                                                    if (0 != (this.keyHeld2 & 8338)) {
                                                        this.resumeSound();
                                                    } else if (0 != (this.keyHeld2 & 17096)) {
                                                        this.unmuteMusic();
                                                        this.isTrial = true;
                                                        this.resumeMusic();
                                                    }
                                                } else if (this.hasContinue) {
                                                    if (0 != (this.keyHeld2 & 8338)) {
                                                        this.pauseSound();

                                                        this.playSound(14);
                                                    } else if (0 != (this.keyHeld2 & 17096)) {
                                                        this.muteMusic();
                                                        this.isTrial = false;
                                                    }
                                                } else if (0 != (this.keyHeld2 & 8338)) {
                                                    this.unmuteMusic();
                                                    this.isTrial = true;

                                                    this.resumeMusic();
                                                } else if (0 != (this.keyHeld2 & 17096)) {
                                                    this.pauseSound();

                                                    this.playSound(14);
                                                }
                                            }
                                        } else if (46 <= this.drawPhase && this.drawPhase < 75) {
                                            if (0 != (this.keyHeld2 & 4110)) {
                                                // Phases 46..74 form a 29-entry ring: up from 46
                                                // goes to 74.
                                                this.drawPhase = 46 + (this.drawPhase - 46 + 29 - 1) % 29;

                                                this.playSound(14);
                                            } else if (0 != (this.keyHeld2 & 33664)) {
                                                this.drawPhase = 46 + (this.drawPhase - 46 + 1) % 29;

                                                this.playSound(14);
                                            }
                                        } else if (14 <= this.drawPhase && this.drawPhase < 18 || 20 <= this.drawPhase && this.drawPhase < 25) {
                                            if (0 != (this.keyHeld2 & 4110)) {
                                                if (14 == this.drawPhase) {
                                                    this.drawPhase = 24;
                                                } else if (20 == this.drawPhase) {
                                                    this.drawPhase = 17;
                                                } else {
                                                    this.drawPhase--;
                                                }
                                                this.playSound(14);
                                            } else if (0 != (this.keyHeld2 & 33664)) {
                                                if (17 == this.drawPhase) {
                                                    this.drawPhase = 20;
                                                } else if (24 == this.drawPhase) {
                                                    this.drawPhase = 14;
                                                } else {
                                                    this.drawPhase++;
                                                }
                                                this.playSound(14);
                                            }
                                        } else if (6 <= this.drawPhase && this.drawPhase < 12) {
                                            if (0 != (this.keyHeld2 & 4110)) {
                                                this.drawPhase = 6 + ((this.drawPhase - 6 + 6 - 1) % 6);

                                                // The language index is drawPhase - 6, so 0..5.
                                                this.setLanguage(this.drawPhase - 6);

                                                this.playSound(14);
                                            } else if (0 != (this.keyHeld2 & 33664)) {
                                                this.drawPhase = 6 + (this.drawPhase - 6 + 1) % 6;

                                                this.setLanguage(this.drawPhase - 6);

                                                this.playSound(14);
                                            }
                                        }

                                        // The end offset equals entityEnd * 33. While a dialog is
                                        // shown, only non-movable entities are updated.
                                        int yDb = databaseOffset + ((this.entityEnd - this.entityCount) * 33);
                                        int nIterateY = databaseOffset;
                                        while (yDb != nIterateY) {
                                            int byType = this.entityTable[nIterateY];
                                            if (!isMovableType(byType)) {
                                                if (this.hasFlags(nIterateY, 0xffff)) {
                                                    this.updateEntity(nIterateY);
                                                }
                                            }
                                            nIterateY += 33;
                                        }
                                        // Physics is held while a stage text phase (87..104) is
                                        // shown.
                                        if (this.actionQueued && (this.drawPhase < 87 || 104 < this.drawPhase)) {
                                            this.lastX = this.playerSprite;
                                            this.updatePhysics();
                                        }
                                    }
                                } else {
                                    // The first key skips the intro to its end. A key once it has
                                    // ended frees the intro images and starts play.
                                    if (this.keyHeld2 != 0) {
                                        if (this.dropX == this.dropY) {
                                            this.drawBuffer = null;
                                            this.introImage = null;
                                            this.titleImage = null;
                                            this.borderData = null;
                                            this.backgroundImage = null;
                                            this.bgGraphics = null;
                                            this.canResume = true;
                                            if (0 == this.mode) {
                                                this.setState(109);
                                            }
                                        } else {
                                            this.introStep = this.introStepEnd;
                                            this.dropX = this.dropY;
                                        }
                                    }
                                }

                                this.updateWorld();

                                // lastX is kept equal to the record offset of the entity passed to
                                // linkSprite: the player's first, then one 33-entry record per
                                // index.
                                this.lastX = this.playerSprite;

                                this.linkSprite(this.playerIndex);
                                this.lastX = databaseOffset;

                                for (int i = this.entityCount; i != this.entityEnd; ++i) {
                                    if (i != this.playerIndex) {
                                        this.linkSprite(i);
                                    }

                                    this.lastX += 33;
                                }
                            }

                            // A rebuild takes the frame and skips the music restart below.
                            if (this.dirty && 8 == this.counter) {
                                this.rebuildScene();
                                break;
                            }

                            if (this.interacting && (0 == this.counter || 4 == this.counter)) {
                                this.setPendingAction(0);

                                // The stage music track is the last byte of the stage file.
                                this.playMusic(this.mapData[this.mapData.length - 1], true);
                            }
                            break;
                    }
                    break;

                case STATE_CREDITS:
                    if (0 != (this.keyHeld2 & 1376288)) {
                        if (0 == this.drawPhase) {
                            this.textId = 1;
                            this.delayCounter = 5;
                        } else if (27 == this.drawPhase) {
                            this.drawPhase = 28;
                        } else {
                            // Without skipEnabled, track 2 is restarted when the credits start
                            // over. With it, track 1 plays at frame 32 and track 2 at frame 96.
                            if (!this.skipEnabled) {
                                this.playMusic(2, true);
                            }
                            this.drawPhase = 0;
                            this.animFrame = 0;
                        }
                    } else if (this.skipEnabled && 0 == this.drawPhase) {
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

        // The next frame's edge mask is built from keyPressedMask, taken at the start of this
        // frame, so a key pressed while this frame runs still counts as new next frame.
        this.keyHeld2 = this.keyPressedMask;
        this.lastKeys = this.keyHeld;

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

        if (this.loadingVisible) {
            // The dots cycle ".", ". .", ". . ." and then start again.
            if (this.difficulty < 3) {
                this.difficulty++;
                this.loadingDots = new StringBuffer().append(this.loadingDots).append(" .").toString();
            } else {
                this.loadingDots = ".";
                this.difficulty = 1;
            }

            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 176, 18);
            this.graphics.setColor(0xffffff);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            this.graphics.drawString(new StringBuffer().append(this.loadingText).append(this.loadingDots).toString(), 0, 0, 20);
        }

        // Frames are paced to at least 62 ms by yielding until 62 ms after the previous frame's
        // end. A slow frame runs the loop only once.
        long nFpsTime = this.lastFrameMs + 62L;
        do {
            Thread.yield();

            lastFrameMs = System.currentTimeMillis();
        } while (lastFrameMs < nFpsTime);

        // Each paint schedules the next one, so this repaint is what keeps the game loop running.
        this.repaint();

        // A set running flag opens the pause menu at its first entry.
        if (running) {
            running = false;

            this.fadingIn = true;

            this.exitStep = 0;
            this.subMenuState = 0;
            running = false;
        }
    }

    /**
     * The shown branches play track 0 then mute, unmute and resume during loading, or rebuild
     * players 0..17. Player 18 is never touched here.
     */
    protected final void showNotify() {
        if (this.hasContinue && this.stateCount != STATE_LOADING) {
            this.playMusic(0, false);
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
            }
            this.muteMusic();

            // hasPurchase marks muted music, which the pause-menu and loading paths unmute after a
            // 200 ms wait.
            this.hasPurchase = true;
        } else if (this.hasPurchase && this.stateCount == STATE_LOADING) {
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }
            this.unmuteMusic();

            this.hasPurchase = false;

            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }
            this.resumeMusic();
        } else if (this.fadingIn && !this.hasSaveData) {
            int num = 0;
            try {
                Thread.sleep(200L);

                // Each player is stopped, deallocated and closed with 25 ms gaps. Any exception,
                // including a null player, aborts the rest, and the failing index is printed.
                for (num = 0; num < 18; ++num) {
                    this.players[num].stop();
                    Thread.sleep(25L);

                    this.players[num].deallocate();
                    Thread.sleep(25L);

                    this.players[num].close();
                    Thread.sleep(25L);
                    System.out.println("show mus");
                }

            } catch (Exception e) {
                System.out.println(new StringBuffer().append("EXC: ").append(num).append("'").append(e.getMessage()).append(" ; ").append(e.toString()).toString());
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

            this.unmuteMusic();
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
        // hasSaveData suppresses the player rebuild for a single showNotify only.
        this.hasSaveData = false;

        // && binds tighter than ||: music resumes in states 5 and 4, or in state 6 while the intro
        // is still running.
        if (5 == this.stateCount || 4 == this.stateCount || !this.canResume && 6 == this.stateCount) {
            this.resumeMusic();
        }

        this.clearKeys();

        this.repaint();
    }
}
