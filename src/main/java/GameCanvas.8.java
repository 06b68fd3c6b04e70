import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas {
    private static boolean staticFlag = false;
    private static boolean staticToggle = false;
    private static int[] bonusSizes = { 5953, 6881, 6832, 6857, 6529, 6288 };
    private int animTick;
    private int boardWidth;
    private int baseWidth;
    private int dialogWidth;
    private int mapRows;
    private int cursorY;
    private int bestLevel;
    private int actorFrame;
    private int stateTimer;
    private int ammo;
    private int health;
    private int bossFlags2;
    private int animFrame2;
    private int enemyBase;
    private int scrollX;
    private int scrollY;
    private int viewWidth;
    private int viewHeight;
    private boolean isSoundOn;
    private int tileCount;
    private int map2;
    private int menuIndex;
    private byte[] mapData;
    private int currentLevel;
    private int nextLevel;
    private int levelScore;
    private int coins;
    private boolean interacting;
    private boolean halted;
    private boolean canFire;
    private boolean canAttack;
    private int spriteCount;
    /**
     * Flat entity records of 33 ints each. An entity's record starts at entity*33, and
     * activeSprite, playerSprite and the offsets in the loops are those start indices. Slots 3/4
     * are position, 6/7 the previous position and 8/9 a target point, all in 8.8 fixed point (>>8
     * gives pixels).
     */
    private int[] entityTable;
    private int activeSprite;
    private int attemptCount;
    private int attemptTotal;
    private int flagMask;
    private int enemyX;
    private int enemyCount;
    private int activeEntity;
    private int hoverIndex;
    private int cursorX;
    private int specialLevel;
    private int playerIndex;
    private int playerSprite;
    private int angle;
    private boolean canScrollLeft;
    private boolean bossAlive;
    private int angleBucket;
    private int baseHealth;
    private int idleCounter;
    private int lineHeight;
    private int energy;
    private int cooldown;
    private int energy2;
    private int message;
    private int messageBuffer;
    private boolean fleeing;
    private boolean hasBomb;
    private int loadProgress;
    private int lastTile;
    private int firstEntity;
    /**
     * Two ints per entity. Slot (i<<1)+1 holds the next entity index, and -1 ends the list that
     * starts at firstEntity.
     */
    private int[] entityLinks;
    private byte[] animData;
    private byte[][] frameTable;
    private MIDlet midlet;
    private Graphics graphics;
    private long lastFrameMs;
    private int delayCounter;
    private int keyHeld;
    private int keyHeld2;
    private long startTimeMs = System.currentTimeMillis();
    private byte[] extraData;
    private Image iconImage;
    private Image backImage;
    private Image mapNumImage;
    private Image keysImage;
    private Image[][] imgTiles;
    /**
     * Slot 2 holds the highest level reached plus one, and slot 3 the full-health bonus bits.
     * saveSlotOffset gives each level's best score at +1 and best coins at +2. Everything is
     * stored as a signed byte (-128..127).
     */
    private final byte[] saveData = new byte[40];

    // 更新当前实体的逻辑
    private final void updateEntity(int index) {
        activeSprite = index;
        int entityType = entityTable[activeSprite];
        GameCanvas self = this;

        // 推进帧动画
        int animIndex;
        // Slot 28 is the frame delay and slot 29 counts up to it. A negative delay freezes the
        // frame. With a delay of 2 the counter runs 0, 1, 2 and the frame advances on every third
        // call. With a delay of 0 it advances on every call.
        if ((animIndex = entityTable[self.activeSprite + 28]) >= 0) {
            int animationTimer;
            if ((animationTimer = self.entityTable[self.activeSprite + 29]) == animIndex) {
                // animData at the index in slot 25 gives the frame count, so slot 27 runs from 0
                // to count-1 and then wraps.
                byte frameCount = self.animData[self.entityTable[self.activeSprite + 25]];
                if (self.entityTable[self.activeSprite + 27] == frameCount - 1) { // animFrame等于最后一帧
                    self.entityTable[self.activeSprite + 27] = 0; // 回到第一帧
                } else {
                    self.entityTable[self.activeSprite + 27]++;
                }
                animationTimer = 0;
            } else {
                animationTimer++;
            }
            self.entityTable[self.activeSprite + 29] = animationTimer;
        }

        // A "break update" leaves the whole entity switch and keeps the state as it is. A plain
        // "break" out of an inner state switch falls through to the reset call after that switch
        // (changeState, switchGameState, applyStateOne and the like), which puts the entity back
        // in state 0. When editing a case, choose between the two on purpose.
        update: switch (entityType) {
            case 1:
                {
                    if (0 != self.entityTable[self.activeSprite + 22]) {
                        self.entityTable[self.activeSprite + 22]--;
                    }
                    // Counts down to -1 and stops there. Values >= 0 mean it is still running.
                    if (0 <= self.idleCounter) {
                        self.idleCounter--;
                    }
                    // When cooldown reaches 0, the player's 8192 flag is cleared and the music
                    // resumes. Otherwise cooldown counts down by one each tick.
                    if (0 == self.cooldown) {
                        if (self.hasFlags(self.playerSprite, 8192)) {
                            self.clearFlags(8192);
                            self.resumeMusic();
                        }
                    } else {
                        self.cooldown--;
                    }
                    if (0 != self.energy) {
                        self.energy--;
                    }
                    if (0 <= self.energy2) {
                        // energy2 is a six-tick counter. Setting it to 0 runs it through 0..5, and
                        // after 5 it becomes -1, where it stays. The reset at the mode change
                        // below takes effect from the next tick, because this increment has
                        // already run in this call.
                        if (6 == self.energy2 + 1) {
                            self.energy2 = -1;
                        } else {
                            self.energy2++;
                        }
                    }

                    if (!self.canFire && !self.fleeing) {
                        int targetAngle;
                        // 更新目标方向
                        switch (self.angleBucket) {
                            case 0:
                                self.canScrollLeft = true;
                                self.bossAlive = self.angle < 21845;
                                targetAngle = 0;
                                break;
                            case 1:
                                self.canScrollLeft = true;
                                self.bossAlive = self.angle < 43690;
                                targetAngle = self.angle < 21845 ? 0 : 32767;
                                break;
                            case 2:
                                self.canScrollLeft = 21845 < self.angle;
                                self.bossAlive = self.angle < 43690;
                                targetAngle = 32767;
                                break;
                            case 3:
                                self.canScrollLeft = 21845 < self.angle;
                                self.bossAlive = true;
                                targetAngle = 43690 < self.angle ? 65535 : 32767;
                                break;
                            default:
                                self.canScrollLeft = 43690 < self.angle;
                                self.bossAlive = true;
                                targetAngle = 65535;
                                break;
                        }

                        // 按键直接切换，否则逐步转向目标方向
                        int clampedAngle;
                        // The keys snap one zone at once. Otherwise the angle moves 125 per tick
                        // toward the target, so a full swing from 0 to 32767 takes 263 ticks.
                        // maxValue and minValue stop it from passing the target.
                        if (0 != (self.keyHeld2 & 0x400)) {
                            if (self.canScrollLeft) {
                                clampedAngle = self.angle < 43690 ? 0 : 32767;
                                self.angle = clampedAngle;
                            }
                        } else if (0 != (self.keyHeld2 & 0x800)) {
                            if (self.bossAlive) {
                                clampedAngle = self.angle < 21845 ? 32767 : 65535;
                                self.angle = clampedAngle;
                            }
                        } else if (targetAngle < self.angle) {
                            clampedAngle = maxValue(targetAngle, self.angle - 125);
                            self.angle = clampedAngle;
                        } else {
                            clampedAngle = minValue(targetAngle, self.angle + 125);
                            self.angle = clampedAngle;
                        }

                        // 根据方向更新模式
                        int newMode = self.angle < 21845 ? 0 : (43690 < self.angle ? 2 : 1);
                        if (newMode != self.entityTable[self.activeSprite + 31]) {
                            self.setMode(newMode);
                            // 按玩家当前帧计算特效位置
                            byte animFrameId = self.animData[self.entityTable[self.playerSprite + 26] + self.entityTable[self.playerSprite + 27] + 1];

                            int vFrameIdx = self.entityTable[self.playerSprite + 32];

                            // Positions are 8.8 fixed point, so >>8 turns them into pixels.
                            // frameTable holds x,y pairs per frame id at [id*2] and [id*2+1]. The
                            // height in slot 5 is subtracted from y so that raised sprites draw
                            // higher.
                            int animVtxOffsetX = (self.entityTable[self.playerSprite + 3] >> 8) - self.frameTable[vFrameIdx][animFrameId << 1];
                            int animVtxLeft = ((self.entityTable[self.playerSprite + 4] - self.entityTable[self.playerSprite + 5]) >> 8) - self.frameTable[vFrameIdx][(animFrameId << 1) + 1];

                            Image animImg = self.imgTiles[self.entityTable[self.playerSprite + 31]][animFrameId];
                            int animWidth = animImg.getWidth();
                            int animHeight = animImg.getHeight();

                            // The effect's top-left is the drawn frame's centre shifted back 15
                            // and 17 pixels. For a frame at x 100 and 40 pixels wide, message =
                            // 100 + 20 - 15 = 105.
                            self.message = animVtxOffsetX + (animWidth >> 1) - 15;
                            self.messageBuffer = animVtxLeft + (animHeight >> 1) - 17;
                            self.energy2 = 0;
                        }

                        // This walk timer stays set only while a direction key is held; with no
                        // key it is reset to 0 below.
                        self.setTimer(1005);

                        // 更新实体朝向
                        if (0 != (self.keyHeld & 4110)) {
                            if (0 != (self.keyHeld & 8338)) {
                                self.entityTable[self.activeSprite + 11] = 96;
                            } else if (0 != (self.keyHeld & 16968)) {
                                self.entityTable[self.activeSprite + 11] = 32;
                            } else {
                                self.entityTable[self.activeSprite + 11] = 64;
                            }
                        } else if (0 != (self.keyHeld & 33152)) {
                            if (0 != (self.keyHeld & 8338)) {
                                self.entityTable[self.activeSprite + 11] = 160;
                            } else if (0 != (self.keyHeld & 16968)) {
                                self.entityTable[self.activeSprite + 11] = 224;
                            } else {
                                self.entityTable[self.activeSprite + 11] = 192;
                            }
                        } else if (0 != (self.keyHeld & 8338)) {
                            self.entityTable[self.activeSprite + 11] = 128;
                        } else if (0 != (self.keyHeld & 16968)) {
                            self.entityTable[self.activeSprite + 11] = 0;
                        } else {
                            self.setTimer(0);
                        }
                    }

                    if (self.hasFlags(self.activeSprite, 512)) {
                        // Flag 1024 is cleared on tile 15, or on tile 16 only while height is 0.
                        // On any other tile it is set again every tick.
                        if (self.lastTile == 15
                                || (self.lastTile == 16
                                        && self.entityTable[self.activeSprite + 5] == 0)) {
                            self.clearFlags(1024);
                        } else {
                            self.addFlags(1024);
                        }
                    }
                    // 状态机更新
                    switch (self.entityTable[self.activeSprite + 1]) {
                        case 0:
                            if (!self.fleeing) {
                                // Attacks start only on the ground (slot 5 is 0). Mode 1 always
                                // opens the aim state 2. The other modes wait until the energy
                                // cooldown has reached 0.
                                if ((self.keyHeld2 & 65568) != 0
                                        && (self.entityTable[self.activeSprite + 5] == 0)) {
                                    if (self.entityTable[self.activeSprite + 31] == 1) {
                                        self.changeState(2);
                                    } else if (self.energy == 0) {
                                        self.changeState(4);
                                    }
                                } else if ((self.keyHeld2 & 1) != 0 && self.energy == 0) {
                                    self.changeState(6);
                                }
                            }
                            break update;
                        case 2:
                            if (self.entityTable[self.activeSprite + 31] == 1) {
                                // 查找最近且视线可达的目标
                                int entity = self.firstEntity;
                                // The search radius starts at 12288, which is 48 pixels in 8.8
                                // fixed point. It shrinks to each closer hit, so the last hit
                                // recorded is the nearest one.
                                int dis = 12288;
                                // This is a do-while, so firstEntity must be a real entity and not
                                // -1: it is read before any end-of-list check. The same holds for
                                // every list walk in this method.
                                do {
                                    int offset = entity * 33;
                                    int sweepDis;
                                    // A candidate must be a live target (flag bits 192), sit lower
                                    // than the player in slot 5, be nearer than the best so far,
                                    // and have a clear line. The costly line check runs last, only
                                    // once the cheaper tests pass.
                                    if (entity != self.playerIndex && isMovableType(self.entityTable[offset]) && self.hasFlags(offset, 192)
                                            && self.entityTable[self.activeSprite + 5] > self.entityTable[offset + 5]
                                            && (sweepDis = approxMagnitude(self.entityTable[self.playerSprite + 3] - self.entityTable[offset + 3],
                                                    self.entityTable[self.playerSprite + 4] - self.entityTable[offset + 4])) < dis
                                            && self.hasClearLine(self.entityTable[self.activeSprite + 3], self.entityTable[self.activeSprite + 4],
                                                    self.entityTable[offset + 3], self.entityTable[offset + 4])) {
                                        dis = sweepDis;
                                        self.hasBomb = true;
                                        self.loadProgress = entity;
                                    }
                                } while ((entity = self.entityLinks[(entity << 1) + 1]) != -1);

                                // An attack only fires on the nearest-target state once the scan
                                // has flagged a target and the attack key is held. loadProgress
                                // keeps that target's entity number.
                                if (self.hasBomb && 0 != (self.keyHeld2 & 65568)) {
                                    self.changeState(4);
                                    break update;
                                }
                            } else if (self.entityTable[self.playerSprite + 31] == 2 && (self.keyHeld2 & 65568) != 0
                                    && self.entityTable[self.activeSprite + 17] < -682) {
                                self.setAnimation(1, -1);
                                self.entityTable[self.activeSprite + 17] = 512;
                                break update;
                            }
                            if (self.entityTable[self.activeSprite + 17] <= 0) {
                                self.setAnimation(0, -1);
                            }
                            // The state resets only once the player is grounded and no longer
                            // rising. Until then it stays in state 2.
                            if (self.entityTable[self.activeSprite + 5] == 0 && self.entityTable[self.activeSprite + 17] <= 0) {
                                break;
                            }
                            break update;
                        case 4:
                            switch (self.entityTable[self.activeSprite + 31]) {
                                case 0:
                                    if ((self.keyHeld2 & 65568) != 0) {
                                        self.energy = 3;
                                        self.changeState(0);
                                        break;
                                    }
                                    self.lineHeight++;
                                    // Mode 0 charges for 64 ticks and then enters state 13.
                                    // Releasing into the attack key sets energy to 3, a three-tick
                                    // lockout before the next attack.
                                    if (self.lineHeight == 64) {
                                        self.changeState(13);
                                    }
                                    break;
                                case 1:
                                    if (self.entityTable[self.activeSprite + 5] == 0) {
                                        int speed = self.entityTable[self.activeSprite + 15];
                                        int turnRate = self.getTurnRate(self.entityTable[self.activeSprite]);
                                        // On landing, speed is capped at this type's turn rate, so
                                        // the jump speed does not carry over into ground movement.
                                        if (speed > turnRate) {
                                            self.setSpeed(turnRate);
                                        }
                                        self.changeState(0);
                                    }
                                    break;
                                case 2:
                                    {
                                        self.lineHeight++;
                                        // The mode 2 swing lasts 10 ticks, and targets are tested
                                        // on every one of them. It ends with the same three-tick
                                        // energy lockout.
                                        if (self.lineHeight == 10) {
                                            self.energy = 3;
                                            self.changeState(0);
                                            break;
                                        }
                                        // 攻击扇区：朝向单位向量与半角余弦
                                        int dirX = self.cosine(self.entityTable[self.activeSprite + 10]);
                                        int dirY = -self.sine(self.entityTable[self.activeSprite + 10]);
                                        // The & 0xff wraps on headings make them a 0-255 circle,
                                        // so 32 is one eighth of it. The test dot(d, dir) >= |d| *
                                        // |dir| * cos(32) / 256 accepts targets within that angle
                                        // either side of the facing.
                                        int threshold = approxMagnitude(dirX, dirY) * self.cosine(32) >> 8;
                                        int entity = self.firstEntity;
                                        do {
                                            int offset = entity * 33;
                                            // Type 40 is never hit. Targets must be below height
                                            // 3072 (12 pixels) and be either a movable type or
                                            // type 29. Only movable types take damage state 12;
                                            // type 29 only starts its animation 1, and only if it
                                            // is not already on it.
                                            if (entity != self.playerIndex && self.entityTable[offset] != 40 && self.hasFlags(offset, 192)
                                                    && self.entityTable[offset + 5] < 3072
                                                    && (isMovableType(self.entityTable[offset]) || self.entityTable[offset] == 29)) {
                                                int ddx = self.entityTable[offset + 3] - self.entityTable[self.playerSprite + 3];
                                                int ddy = self.entityTable[offset + 4] - self.entityTable[self.playerSprite + 4];
                                                int dis;
                                                // Both sides scale with |d|, so the sector test
                                                // needs no square root. The hit radius is again
                                                // 12288 (48 pixels).
                                                if ((dis = approxMagnitude(ddx, ddy)) < 12288 && ddx * dirX + ddy * dirY >= dis * threshold) {
                                                    if (isMovableType(self.entityTable[offset])) {
                                                        self.updateSprite(offset, 12);
                                                    } else {
                                                        // setAnimation acts on activeSprite, so the helper
                                                        // is aimed at the target record and then pointed
                                                        // back at playerSprite. Whatever it held on entry,
                                                        // activeSprite is playerSprite after this loop.
                                                        self.activeSprite = offset;
                                                        if (self.entityTable[self.activeSprite + 24] != 1) {
                                                            self.setAnimation(1, 1);
                                                        }
                                                        self.activeSprite = self.playerSprite;
                                                    }
                                                }
                                            }
                                        } while ((entity = self.entityLinks[(entity << 1) + 1]) != -1);
                                        self.activeSprite = self.playerSprite;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break update;
                        case 6:
                            if (self.entityTable[self.activeSprite + 17] <= 0) {
                                self.changeState(7);
                            }
                            break update;
                        case 7:
                            {
                                if (2 == self.entityTable[self.activeSprite + 31]) {
                                    self.lineHeight++;
                                    if (self.lineHeight == 10) {
                                        self.changeState(8);
                                        break update;
                                    }
                                    int entity = self.firstEntity;
                                    do {
                                        int offset = entity * 33;
                                        if (entity != self.playerIndex && self.entityTable[offset] != 40 && self.hasFlags(offset, 192)
                                                && self.entityTable[self.activeSprite + 5] > self.entityTable[offset + 5]
                                                && (isMovableType(self.entityTable[offset]) || self.entityTable[offset] == 29)
                                                && approxMagnitude(self.entityTable[self.playerSprite + 3] - self.entityTable[offset + 3],
                                                        self.entityTable[self.playerSprite + 4] - self.entityTable[offset + 4]) < 12288
                                                && self.entityTable[offset + 1] != 12) {
                                            if (isMovableType(self.entityTable[offset])) {
                                                self.updateSprite(offset, 10);
                                            } else {
                                                self.activeSprite = offset;
                                                if (self.entityTable[self.activeSprite + 24] != 1) {
                                                    self.setAnimation(1, 1);
                                                }
                                                self.activeSprite = self.playerSprite;
                                            }
                                        }
                                    } while ((entity = self.entityLinks[(entity << 1) + 1]) != -1);
                                    break update;
                                }
                                // Mode 0 at step 1 or mode 1 at step 3 plays the sound, sets flags
                                // 31 and drives down at -3072 in slot 17. The state waits in 7
                                // until the player lands.
                                if (self.entityTable[self.activeSprite + 31] == 0 && self.isAtStep(1)
                                        || self.entityTable[self.activeSprite + 31] == 1 && self.isAtStep(3)) {
                                    self.playSound(1);
                                    self.addFlags(31);
                                    self.entityTable[self.activeSprite + 17] = -3072;
                                    self.startAnimation(-1);
                                    break update;
                                }
                                if (self.entityTable[self.activeSprite + 5] == 0) {
                                    self.changeState(8);
                                }
                                break update;
                            }
                        case 8:
                            // A finished slam sets energy to 6, a longer lockout than the 3 after
                            // other attacks.
                            if (self.entityTable[self.activeSprite + 31] == 2 && self.entityTable[self.activeSprite + 5] == 0 || self.isLastStep()) {
                                self.energy = 6;
                                break;
                            }
                            break update;
                        case 9:
                            // The hurt timer in slot 22 is counted down at the top of this case.
                            // When it reaches 0, 32 ticks of cooldown begin before the 8192 flag
                            // is cleared.
                            if (self.entityTable[self.activeSprite + 22] == 0) {
                                self.cooldown = 32;
                                break;
                            }
                            break update;
                        case 11:
                            if (self.isLastStep()) {
                                if (self.canFire) {
                                    // canAttack works as a once-only guard, so this level-end save
                                    // runs a single time even though state 11 is checked every
                                    // tick.
                                    if (!self.canAttack) {
                                        self.clearFlags(1792);
                                        if (self.currentLevel == 0) {
                                            // With 18 levels (0..17), level 0 always leads to
                                            // level 1. delayCounter 5 holds the change for five
                                            // counts.
                                            self.nextLevel = (self.currentLevel + 1) % 18;
                                            self.delayCounter = 5;
                                        } else {
                                            self.canAttack = true;
                                            self.playMusic(3, false);
                                            if (17 != self.currentLevel) {
                                                // 记录本关最好成绩
                                                int slot = saveSlotOffset(self.currentLevel);
                                                // (byte) keeps only the low 8 bits, so best scores
                                                // and coins are kept only while they fit -128..127.
                                                // A score of 200 would be stored as -56 and compared
                                                // as -56 later.
                                                self.saveData[slot + 1] = (byte) maxValue(self.saveData[slot + 1], self.levelScore);
                                                self.saveData[slot + 2] = (byte) maxValue(self.saveData[slot + 2], self.coins);
                                            }
                                        }
                                        if (17 != self.currentLevel) {
                                            // Level 17 is never recorded as reached, nor given a
                                            // best score here.
                                            self.saveData[2] = (byte) maxValue(self.saveData[2], self.currentLevel + 1);
                                            self.saveState();
                                        }
                                    }
                                    break update;
                                }
                                self.resetPosition();
                                break update;
                            }
                            if (!self.canFire && 1 == self.entityTable[self.activeSprite + 27]) {
                                self.playSound(5);
                            }
                            break update;
                        case 13:
                            if (self.entityTable[self.activeSprite + 22] != 0) {
                                if ((self.entityTable[self.activeSprite + 22] & 1) != 0) {
                                    // While the timer in slot 22 runs, the desired heading is set
                                    // an eighth turn past the current one on odd ticks, which
                                    // makes the entity spin. The same pattern appears in the other
                                    // types' state 13.
                                    self.entityTable[self.activeSprite + 11] = self.entityTable[self.activeSprite + 10] + 32 & 0xff;
                                }
                                break update;
                            }
                            break;
                        case 14:
                            if (self.isLastStep()) {
                                // Clearing all 16 flag bits removes the entity from every flag
                                // test, and interacting and halted stop play.
                                self.clearFlags(65535);
                                self.interacting = true;
                                self.halted = true;
                            }
                            break update;
                        case 15:
                            {
                                // 移向目标点，足够近时落到目标点
                                self.setTarget(self.entityTable[self.activeSprite + 8], self.entityTable[self.activeSprite + 9], true);
                                self.setSpeed(4608);
                                int dis = approxMagnitude(
                                        self.entityTable[self.activeSprite + 8] - self.entityTable[self.activeSprite + 3],
                                        self.entityTable[self.activeSprite + 9] - self.entityTable[self.activeSprite + 4]);
                                // The snap distance equals the 4608 speed set just above. Once one
                                // step would reach the point, the entity is placed exactly on it,
                                // with height and vertical speed zeroed.
                                if (dis <= 4608) {
                                    self.clearSelection();
                                    self.setSpeed(0);
                                    self.entityTable[self.activeSprite + 3] = self.entityTable[self.activeSprite + 8];
                                    self.entityTable[self.activeSprite + 4] = self.entityTable[self.activeSprite + 9];
                                    self.entityTable[self.activeSprite + 5] = 0;
                                    self.entityTable[self.activeSprite + 17] = 0;
                                    break;
                                }
                                break update;
                            }
                        case 17:
                            if (self.isLastStep()) {
                                self.resetPosition();
                            }
                            break update;
                        default:
                            break;
                    }
                    // 重置状态
                    self.changeState(0);
                    break;
                }
            case 3:
                switch (self.entityTable[self.activeSprite + 1]) {
                    case 0:
                        // Types 3, 40 and 41 react only when canMove() is false, the player is
                        // within range (18432 is 72 pixels) and the line is clear.
                        if (!self.canMove() && approxMagnitude(
                                self.entityTable[self.playerSprite + 3] - self.entityTable[self.activeSprite + 3],
                                self.entityTable[self.playerSprite + 4] - self.entityTable[self.activeSprite + 4]) < 18432
                                && self.hasClearLine(self.entityTable[self.activeSprite + 3], self.entityTable[self.activeSprite + 4],
                                        self.entityTable[self.playerSprite + 3], self.entityTable[self.playerSprite + 4])) {
                            self.switchGameState(3);
                        }
                        break update;
                    case 1:
                        if (!self.canMove() && approxMagnitude(
                                self.entityTable[self.playerSprite + 3] - self.entityTable[self.activeSprite + 3],
                                self.entityTable[self.playerSprite + 4] - self.entityTable[self.activeSprite + 4]) < 18432
                                && self.hasClearLine(self.entityTable[self.activeSprite + 3], self.entityTable[self.activeSprite + 4],
                                        self.entityTable[self.playerSprite + 3], self.entityTable[self.playerSprite + 4])) {
                            self.setTarget(self.entityTable[self.playerSprite + 3], self.entityTable[self.playerSprite + 4], true);
                            self.setTimer(711);
                            break update;
                        }
                        // Losing sight of the player or range sends the type 3 chase to state 5.
                        // It only returns to 0 after that animation ends.
                        self.switchGameState(5);
                        break update;
                    case 3:
                        if (self.isLastStep()) {
                            self.switchGameState(1);
                        }
                        break update;
                    case 5:
                        if (self.isLastStep()) {
                            break;
                        }
                        break update;
                    case 12:
                    case 14:
                        if (self.isLastStep()) {
                            self.clearFlags(65535);
                        }
                        break update;
                    default:
                        break;
                }
                self.switchGameState(0);
                break;
            case 9:
                if (self.isAtStep(0)) {
                    self.startAnimation(-1);
                }
                break;
            case 10:
            case 35:
                switch (self.entityTable[self.activeSprite + 1]) {
                    case 0:
                        // 21504 is 84 pixels. Slot 1 is written directly as 16 instead of through
                        // a switch helper, and any state other than 0 or 16 falls back to 0.
                        if (approxMagnitude(
                                self.entityTable[self.playerSprite + 3] - self.entityTable[self.activeSprite + 3],
                                self.entityTable[self.playerSprite + 4] - self.entityTable[self.activeSprite + 4]) <= 21504) {
                            self.entityTable[self.activeSprite + 1] = 16;
                            self.startAnimation(1);
                        }
                        break;
                    case 16:
                        if (self.isLastStep()) {
                            self.startAnimation(-1);
                        }
                        break;
                    default:
                        self.entityTable[self.activeSprite + 1] = 0;
                        break;
                }
                break;
            case 21:
                if (self.entityTable[self.activeSprite + 22] > 0) {
                    self.entityTable[self.activeSprite + 22]--;
                }
                switch (self.entityTable[self.activeSprite + 1]) {
                    case 0:
                    case 1:
                        {
                            int target;
                            // findTarget returns the state to enter, or a negative value when
                            // nothing is found, in which case the state is kept. For state 1, step
                            // 0 stops to animate and step 1 hops forward at 576 with 1152 upward.
                            if ((target = self.findTarget(15360, 9216, 32)) >= 0) {
                                self.applyStateOne(target);
                                if (target == 1) {
                                    if (self.isAtStep(0)) {
                                        self.startAnimation(2);
                                        self.setSpeed(0);
                                    } else if (self.isAtStep(1)) {
                                        self.startAnimation(4);
                                        self.setSpeed(576);
                                        self.entityTable[self.activeSprite + 17] = 1152;
                                    }
                                }
                            }
                            break update;
                        }
                    case 3:
                        if (self.updateDirection(1, 768)) {
                            self.applyStateOne(4);
                        }
                        break update;
                    case 4:
                        {
                            // 仍在移动且未越过目标点时继续
                            int posX = self.entityTable[self.activeSprite + 3];
                            int posY = self.entityTable[self.activeSprite + 4];
                            int prevX = self.entityTable[self.activeSprite + 6];
                            int prevY = self.entityTable[self.activeSprite + 7];
                            int moveX = self.entityTable[self.activeSprite + 13];
                            int moveY = self.entityTable[self.activeSprite + 14];
                            int speed = self.entityTable[self.activeSprite + 15];
                            int toTargetX = self.entityTable[self.activeSprite + 8] - self.entityTable[self.activeSprite + 3];
                            int toTargetY = self.entityTable[self.activeSprite + 9] - self.entityTable[self.activeSprite + 4];
                            // The move continues while the entity has speed, has moved since the
                            // last tick, and its move vector (slots 13/14) still points toward the
                            // target. A dot product <= 0 means it has passed the target.
                            if (speed != 0 && (posX != prevX || posY != prevY)
                                    && moveX * toTargetX + moveY * toTargetY > 0) {
                                break update;
                            }
                            self.applyStateOne(5);
                            break update;
                        }
                    case 5:
                        if (self.isAtStep(0)) {
                            break;
                        }
                        break update;
                    case 9:
                        if (self.isAtStep(0)) {
                            // Slot 2 is health. At 0 the entity goes to the death state 14;
                            // otherwise it resumes.
                            if (self.entityTable[self.activeSprite + 2] == 0) {
                                self.applyStateOne(14);
                            } else {
                                self.applyStateOne(0);
                            }
                        }
                        break update;
                    case 12:
                        // The hurt state 12 is held while the player, in mode 2, is still in state
                        // 4 or 7. It ends only after that attack ends, which is what keeps one
                        // attack from hitting several times.
                        if (self.isLastStep() && (self.entityTable[self.playerSprite + 31] != 2
                                || self.entityTable[self.playerSprite + 1] != 4 && self.entityTable[self.playerSprite + 1] != 7)) {
                            if (self.entityTable[self.activeSprite + 2] == 0) {
                                self.applyStateOne(14);
                            } else {
                                self.applyStateOne(13);
                            }
                        }
                        break update;
                    case 13:
                        if (self.entityTable[self.activeSprite + 22] != 0) {
                            if ((self.entityTable[self.activeSprite + 22] & 1) != 0) {
                                self.entityTable[self.activeSprite + 11] = self.entityTable[self.activeSprite + 10] + 32 & 0xff;
                            }
                            break update;
                        }
                        break;
                    case 14:
                        if (self.isLastStep()) {
                            self.clearFlags(65535);
                        }
                        break update;
                    default:
                        break;
                }
                self.applyStateOne(0);
                break;
            case 22:
                switch (self.entityTable[self.activeSprite + 24]) {
                    case 0:
                        // A delay of -1 in slot 28 means the first animation has stopped. Only
                        // then does the entity check its tile and start animation 1.
                        if (self.entityTable[self.activeSprite + 28] == -1) {
                            if (self.tileAtPixel(self.entityTable[self.activeSprite + 3], self.entityTable[self.activeSprite + 4]) == 15) {
                                self.clearFlags(1024);
                            }
                            self.startAnimation(1);
                        }
                        break;
                    case 1:
                        if (self.isAtStep(0)) {
                            self.clearFlags(65535);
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
                if (self.entityTable[self.activeSprite + 22] > 0) {
                    self.entityTable[self.activeSprite + 22]--;
                    // 按剩余计时选择动画帧
                    self.entityTable[self.activeSprite + 27] = (10 - self.entityTable[self.activeSprite + 22] >> 1) % 10;
                    break;
                }
                // With the timer spent, the entity is removed only if it carries flag 16384;
                // otherwise it stays on its last frame.
                if (self.hasFlags(self.activeSprite, 16384)) {
                    self.clearFlags(65535);
                }
                break;
            case 25:
                // Only the entity held in activeEntity runs this menu. Its inputs are read once
                // the heading in slot 10 has reached the desired heading in slot 11.
                if (activeEntity == self.activeSprite) {
                    if (self.entityTable[self.activeSprite + 10] == self.entityTable[self.activeSprite + 11]) {
                        byte var13;
                        // mapData[map2] is the number of choices and must be at least 1, since it
                        // is used as a modulus below. A single choice, or the confirm key, sends
                        // the player to state 15 at once. Setting activeEntity to -1 ends the
                        // menu.
                        if ((var13 = self.mapData[self.map2]) == 1 || (self.keyHeld2 & 65568) != 0) {
                            self.activeSprite = self.playerSprite;
                            self.changeState(15);
                            self.activeSprite = self.activeEntity;
                            self.hoverIndex = self.activeEntity;
                            self.activeEntity = -1;
                            break;
                        }

                        // specialLevel must not be 0, because it is the modulus for this cycling
                        // counter.
                        self.entityTable[self.activeSprite + 22] = (self.entityTable[self.activeSprite + 22] + 1) % self.specialLevel;
                        if ((self.keyHeld2 & 25306) != 0) {
                            if ((self.keyHeld2 & 16968) != 0) {
                                // cursorX wraps within 0..count-1. With 3 choices, moving left
                                // from 0 gives 2, and moving right from 2 gives 0. Slot 12 records
                                // the last direction: 0 for left, 1 for right.
                                self.cursorX--;
                                if (self.cursorX < 0) {
                                    self.cursorX = var13 - 1;
                                }
                                self.entityTable[self.activeSprite + 12] = 0;
                            } else if ((self.keyHeld2 & 8338) != 0) {
                                self.cursorX = (self.cursorX + 1) % var13;
                                self.entityTable[self.activeSprite + 12] = 1;
                            }

                            self.moveToWaypoint();
                        }
                        break;
                    }
                    self.stepAngle(false);
                }
                break;
            case 27:
                if (self.entityTable[self.activeSprite + 22] > 0) {
                    self.entityTable[self.activeSprite + 22]--;
                }
                switch (self.entityTable[self.activeSprite + 1]) {
                    case 0:
                    case 1:
                        {
                            int target;
                            if ((target = self.findTarget(21504, 9216, 32)) >= 0) {
                                self.switchChaseState(target);
                                if (target == 1) {
                                    self.setTimer(1005);
                                }
                            }
                            break update;
                        }
                    case 3:
                        self.setTarget(self.entityTable[self.playerSprite + 3], self.entityTable[self.playerSprite + 4], true);
                        if (self.updateDirection(0, 768)) {
                            self.switchChaseState(4);
                        }
                        break update;
                    case 4:
                        // The chase lasts while canMove() is false and the timer in slot 22 is
                        // still running. Once the animation ends with the player more than 21504
                        // (84 pixels) away, the break resets it to 0.
                        if (!self.canMove() && self.entityTable[self.activeSprite + 22] != 0) {
                            self.setTarget(self.entityTable[self.playerSprite + 3], self.entityTable[self.playerSprite + 4], true);
                            if (self.isLastStep() && approxMagnitude(
                                    self.entityTable[self.activeSprite + 8] - self.entityTable[self.activeSprite + 3],
                                    self.entityTable[self.activeSprite + 9] - self.entityTable[self.activeSprite + 4]) > 21504) {
                                break;
                            }
                            self.setTimer(1005);
                            break update;
                        }
                        self.switchChaseState(0);
                        break update;
                    case 9:
                        if (self.entityTable[self.activeSprite + 22] == 0) {
                            if (self.entityTable[self.activeSprite + 2] == 0) {
                                self.switchChaseState(14);
                            } else {
                                self.switchChaseState(0);
                            }
                        }
                        break update;
                    case 12:
                        if (self.isLastStep() && (self.entityTable[self.playerSprite + 31] != 2
                                || self.entityTable[self.playerSprite + 1] != 4 && self.entityTable[self.playerSprite + 1] != 7)) {
                            if (self.entityTable[self.activeSprite + 2] == 0) {
                                self.switchChaseState(14);
                            } else {
                                self.switchChaseState(13);
                            }
                        }
                        break update;
                    case 13:
                        if (self.entityTable[self.activeSprite + 22] != 0) {
                            if ((self.entityTable[self.activeSprite + 22] & 1) != 0) {
                                self.entityTable[self.activeSprite + 11] = self.entityTable[self.activeSprite + 10] + 32 & 0xff;
                            }
                            break update;
                        }
                        break;
                    case 14:
                        if (self.isLastStep()) {
                            self.clearFlags(65535);
                        }
                        break update;
                    default:
                        break;
                }
                self.switchChaseState(0);
                break;
            case 29:
                switch (self.entityTable[self.activeSprite + 24]) {
                    case 1:
                        if (self.isAtStep(0)) {
                            self.clearFlags(34815);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 30:
            case 46:
            case 47:
                if (self.entityTable[self.activeSprite + 22] > 0) {
                    self.entityTable[self.activeSprite + 22]--;
                }

                switch (self.entityTable[self.activeSprite + 1]) {
                    case 0:
                        // flagMask selects the behaviour. Bit 2 triggers only within enemyX, bit 4
                        // triggers on sight, bit 8 adds a sideways slot 17 value, and bits 16, 32
                        // and 64 pick the attack in state 3. The timer in slot 22 must be 0 before
                        // a new trigger.
                        if (self.canSeeTarget(32) && self.entityTable[self.activeSprite + 22] == 0) {
                            if ((self.flagMask & 2) != 0) {
                                if (self.distanceToTarget() <= self.enemyX) {
                                    self.switchBattleState(1);
                                }
                            } else if ((self.flagMask & 4) != 0) {
                                self.switchBattleState(1);
                            }
                        }
                        break update;
                    case 1:
                        {
                            int storageM321 = self.entityTable[self.activeSprite + 3];
                            int storageM32 = self.entityTable[self.activeSprite + 4];
                            int prevX = self.entityTable[self.activeSprite + 6];
                            int prevY = self.entityTable[self.activeSprite + 7];
                            int storageM322 = self.entityTable[self.activeSprite + 15];

                            // This state holds while canMove() is false and either the animation
                            // is still running or the entity is still moving.
                            if (!self.canMove()
                                    && (!self.isLastStep()
                                            || storageM322 != 0 && (storageM321 != prevX || storageM32 != prevY))) {
                                if ((self.flagMask & 2) != 0) {
                                    // Called only for its effect here; the result is not used.
                                    self.canSeeTarget(32);
                                    if (self.entityTable[self.activeSprite + 22] == 0 && self.isLastStep()) {
                                        int distance = self.distanceToTarget();
                                        if (distance <= self.enemyCount) {
                                            self.switchBattleState(3);
                                        } else if (distance > self.enemyX) {
                                            self.switchBattleState(0);
                                        }
                                    }
                                } else if ((self.flagMask & 4) != 0 && self.isFacingAway()) {
                                    // A turn-away counts as one attempt. The first four pick a new
                                    // heading in place; the fifth clears the count and attacks.
                                    self.attemptTotal++;
                                    if (self.attemptTotal <= 4) {
                                        self.setSpeed(0);
                                        self.chooseHeading();
                                    } else {
                                        self.attemptTotal = 0;
                                        self.switchBattleState(3);
                                    }
                                }

                                self.setTimer(1005);
                                if ((self.flagMask & 8) != 0) {
                                    // The odd or even attempt count alternates slot 17 between 341
                                    // and -341.
                                    if ((self.attemptTotal & 1) != 0) {
                                        self.entityTable[self.activeSprite + 17] = 341;
                                    } else {
                                        self.entityTable[self.activeSprite + 17] = -341;
                                    }
                                }
                                break update;
                            }

                            self.switchBattleState(0);
                            break update;
                        }
                    case 3:
                        if ((self.flagMask & 64) != 0) {
                            self.switchBattleState(4);
                            break update;
                        }
                        if ((self.flagMask & 16) != 0) {
                            self.setTarget(self.entityTable[self.playerSprite + 3], self.entityTable[self.playerSprite + 4], true);
                        } else if ((self.flagMask & 32) != 0) {
                            self.chooseHeading();
                        }

                        if (self.updateDirection(0, 768)) {
                            self.switchBattleState(4);
                        }
                        break update;
                    case 4:
                        if (!self.canMove()) {
                            int storageM321 = self.entityTable[self.activeSprite + 3];
                            int storageM32 = self.entityTable[self.activeSprite + 4];
                            int storageM322 = self.entityTable[self.activeSprite + 6];
                            int var11 = self.entityTable[self.activeSprite + 7];
                            int speed = self.entityTable[self.activeSprite + 15];

                            if ((self.flagMask & 16) != 0) {
                                // These attacks end once the animation has finished and the entity
                                // has either no speed or has not moved since the last tick.
                                if (self.isLastStep() && (speed == 0 || storageM321 == storageM322 && storageM32 == var11)) {
                                    self.switchBattleState(0);
                                    break update;
                                }

                                self.canSeeTarget(32);
                                if (self.entityTable[self.activeSprite + 22] == 0 && self.isLastStep()
                                        && self.distanceToTarget() > self.enemyCount) {
                                    self.switchBattleState(0);
                                }

                                self.setTimer(1005);
                                break update;
                            }
                            if ((self.flagMask & 32) != 0) {
                                if (self.isLastStep() && (speed == 0 || storageM321 == storageM322 && storageM32 == var11)) {
                                    self.switchBattleState(0);
                                    break update;
                                }

                                if (self.isFacingAway()) {
                                    if (self.attemptTotal < 4) {
                                        self.switchBattleState(3);
                                    } else {
                                        self.switchBattleState(0);
                                    }
                                }

                                self.setTimer(1005);
                                break update;
                            }
                            if ((self.flagMask & 64) != 0) {
                                if (self.entityTable[self.activeSprite + 22] == 0 && self.isLastStep()) {
                                    break;
                                }

                                // On the ground and within 10752 (42 pixels), the player is sent
                                // to this entity's position and put in state 9.
                                if (self.entityTable[self.activeSprite + 5] == 0 && self.distanceToTarget() < 10752) {
                                    self.setEntityTarget(self.playerSprite, storageM321, storageM32, true);
                                    self.activeSprite = self.playerSprite;
                                    self.changeState(9);
                                }
                            }
                            break update;
                        }
                        break;
                    case 9:
                        if (self.entityTable[self.activeSprite + 22] == 0) {
                            if (self.entityTable[self.activeSprite + 2] == 0) {
                                self.switchBattleState(14);
                            } else if (self.attemptCount >= 3) {
                                self.onPatrolEnd();
                            } else {
                                self.switchBattleState(0);
                            }
                        }
                        break update;
                    case 12:
                        if (self.isLastStep() && (self.entityTable[self.playerSprite + 31] != 2
                                || self.entityTable[self.playerSprite + 1] != 4 && self.entityTable[self.playerSprite + 1] != 7)) {
                            if (self.entityTable[self.activeSprite + 2] == 0) {
                                self.switchBattleState(14);
                            } else if (self.attemptCount >= 3) {
                                self.onPatrolEnd();
                            } else {
                                self.switchBattleState(0);
                            }
                        }
                        break update;
                    case 13:
                        if (self.entityTable[self.activeSprite + 22] == 0) {
                            if (self.attemptCount >= 3) {
                                self.onPatrolEnd();
                                break update;
                            }
                            self.switchBattleState(0);
                            break update;
                        }
                        if ((self.entityTable[self.activeSprite + 22] & 1) != 0) {
                            self.entityTable[self.activeSprite + 11] = self.entityTable[self.activeSprite + 10] + 32 & 0xff;
                        }
                        break update;
                    case 14:
                        if (self.isLastStep()) {
                            // 满血通关时记录奖励位
                            if (self.entityTable[self.playerSprite + 2] == self.baseHealth << 1) {
                                self.saveData[3] |= 1 << (self.currentLevel - 5) / 4;
                            }
                            self.saveData[2] = (byte) maxValue(self.saveData[2], self.currentLevel + 1);
                            self.saveState();
                            if (17 == self.currentLevel) {
                                self.clearFlags(1792);
                                // On level 17 the first pass sets fleeing and starts music 2.
                                // Later passes wait for cooldown 0 and the player in state 0
                                // before clearing fleeing and entering mode 1 with fresh values.
                                if (self.fleeing) {
                                    if (0 == self.cooldown && 0 == self.entityTable[self.playerSprite + 1]) {
                                        self.fleeing = false;
                                        self.stateTimer = 15;
                                        self.ammo = 46;
                                        self.health = 64;
                                        self.enterMode(1);
                                    }
                                } else {
                                    self.fleeing = true;
                                    self.playMusic(2, true);
                                }
                            } else {
                                self.clearFlags(65535);
                                self.canFire = true;
                                // Setting canAttack here makes the player's state 11 skip its own
                                // save path, since the save has already run just above.
                                self.canAttack = true;
                                self.fleeing = true;
                                self.playMusic(3, false);
                            }
                        }
                        break update;
                    default:
                        break;
                }
                self.switchBattleState(0);
                break;
            case 40:
                if (self.entityTable[self.activeSprite + 22] > 0) {
                    self.entityTable[self.activeSprite + 22]--;
                }
                switch (self.entityTable[self.activeSprite + 1]) {
                    case 0:
                        // Only at height 12288 or above does it zero slot 17. It then either
                        // starts the chase or circles, turning 6 per tick at speed 768.
                        if (self.entityTable[self.activeSprite + 5] >= 12288) {
                            self.entityTable[self.activeSprite + 17] = 0;
                            if (!self.canMove() && approxMagnitude(
                                    self.entityTable[self.playerSprite + 3] - self.entityTable[self.activeSprite + 3],
                                    self.entityTable[self.playerSprite + 4] - self.entityTable[self.activeSprite + 4]) < 12288
                                    && isWithinRange(self.entityTable[self.activeSprite + 11] - self.entityTable[self.activeSprite + 10] & 255, 32)
                                    && self.hasClearLine(self.entityTable[self.activeSprite + 3], self.entityTable[self.activeSprite + 4],
                                            self.entityTable[self.playerSprite + 3], self.entityTable[self.playerSprite + 4])) {
                                self.switchMenuState(1);
                            } else {
                                self.entityTable[self.activeSprite + 11] = self.entityTable[self.activeSprite + 10] - 6 & 255;
                                self.setSpeed(768);
                            }
                        }
                        break update;
                    case 1:
                        {
                            int distance;
                            if ((distance = approxMagnitude(
                                    self.entityTable[self.playerSprite + 3] - self.entityTable[self.activeSprite + 3],
                                    self.entityTable[self.playerSprite + 4] - self.entityTable[self.activeSprite + 4])) <= 12288 // 追击距离
                                    && self.hasClearLine(self.entityTable[self.activeSprite + 3], self.entityTable[self.activeSprite + 4],
                                            self.entityTable[self.playerSprite + 3], self.entityTable[self.playerSprite + 4])) {
                                // Closer than 3072 (12 pixels) it switches to state 3 rather than
                                // keep steering.
                                if (distance < 3072) {
                                    self.switchMenuState(3);
                                    break update;
                                }
                                self.setTarget(self.entityTable[self.playerSprite + 3], self.entityTable[self.playerSprite + 4], true);
                                self.setTimer(711);
                                break update;
                            }
                            self.switchMenuState(0);
                            break update;
                        }
                    case 3:
                        if (self.entityTable[self.activeSprite + 22] == 0) {
                            self.switchMenuState(4);
                        }
                        break update;
                    case 4:
                        if (self.entityTable[self.activeSprite + 5] == 0) {
                            self.switchMenuState(5);
                        }
                        break update;
                    case 5:
                        if (self.isAtStep(0)) {
                            // Setting slot 24 to -1 marks no current animation before the reset to
                            // state 0.
                            self.entityTable[self.activeSprite + 24] = -1;
                            break;
                        }
                        break update;
                    case 9:
                        if (self.entityTable[self.activeSprite + 22] == 0) {
                            if (self.entityTable[self.activeSprite + 2] == 0) {
                                self.switchMenuState(14);
                            } else {
                                self.switchMenuState(0);
                            }
                        }
                        break update;
                    case 13:
                        if (self.entityTable[self.activeSprite + 22] != 0) {
                            if ((self.entityTable[self.activeSprite + 22] & 1) != 0) {
                                self.entityTable[self.activeSprite + 11] = self.entityTable[self.activeSprite + 10] + 32 & 0xff;
                            }
                            break update;
                        }
                        break;
                    case 14:
                        if (self.isLastStep()) {
                            self.clearFlags(65535);
                        }
                        break update;
                    default:
                        break;
                }
                self.switchMenuState(0);
                break;
            case 41:
                if (self.entityTable[self.activeSprite + 22] > 0) {
                    self.entityTable[self.activeSprite + 22]--;
                }

                switch (self.entityTable[self.activeSprite + 1]) {
                    case 0:
                        self.setTarget(self.entityTable[self.playerSprite + 3], self.entityTable[self.playerSprite + 4], true);
                        if (!self.canMove()
                                && approxMagnitude(self.entityTable[self.playerSprite + 3] - self.entityTable[self.activeSprite + 3],
                                        self.entityTable[self.playerSprite + 4] - self.entityTable[self.activeSprite + 4]) < 18432
                                && isWithinRange(self.entityTable[self.activeSprite + 11] - self.entityTable[self.activeSprite + 10] & 255, 32)
                                && self.hasClearLine(self.entityTable[self.activeSprite + 3], self.entityTable[self.activeSprite + 4],
                                        self.entityTable[self.playerSprite + 3], self.entityTable[self.playerSprite + 4])) {
                            self.switchLevelState(1);
                        }
                        break update;
                    case 1:
                        {
                            // 停住、原地不动或已越过玩家时结束冲刺
                            int posX = self.entityTable[self.activeSprite + 3];
                            int posY = self.entityTable[self.activeSprite + 4];
                            int prevX = self.entityTable[self.activeSprite + 6];
                            int prevY = self.entityTable[self.activeSprite + 7];
                            int moveX = self.entityTable[self.activeSprite + 13];
                            int moveY = self.entityTable[self.activeSprite + 14];
                            int speed = self.entityTable[self.activeSprite + 15];
                            int NextStepVX = self.entityTable[self.playerSprite + 3] - self.entityTable[self.activeSprite + 3];
                            int NextStepVY = self.entityTable[self.playerSprite + 4] - self.entityTable[self.activeSprite + 4];
                            // The charge ends when the entity stops, has not moved since the last
                            // tick, or has passed the player (dot product <= 0). setTimer(711)
                            // still runs on that tick.
                            if (speed == 0 || posX == prevX && posY == prevY || moveX * NextStepVX + moveY * NextStepVY <= 0) {
                                self.switchLevelState(0);
                            }
                            self.setTimer(711);
                            break update;
                        }
                    case 9:
                        if (self.entityTable[self.activeSprite + 22] == 0) {
                            if (self.entityTable[self.activeSprite + 2] == 0) {
                                self.switchLevelState(14);
                            } else {
                                self.switchLevelState(0);
                            }
                        }
                        break update;
                    case 12:
                        if (self.isLastStep() && (self.entityTable[self.playerSprite + 31] != 2
                                || self.entityTable[self.playerSprite + 1] != 4 && self.entityTable[self.playerSprite + 1] != 7)) {
                            if (self.entityTable[self.activeSprite + 2] == 0) {
                                self.switchLevelState(14);
                            } else {
                                self.switchLevelState(13);
                            }
                        }
                        break update;
                    case 13:
                        if (self.entityTable[self.activeSprite + 22] != 0) {
                            if ((self.entityTable[self.activeSprite + 22] & 1) != 0) {
                                self.entityTable[self.activeSprite + 11] = self.entityTable[self.activeSprite + 10] + 32 & 0xff;
                            }
                            break update;
                        }
                        break;
                    case 14:
                        if (self.isLastStep()) {
                            self.clearFlags(65535);
                        }
                        break update;
                    default:
                        break;
                }
                self.switchLevelState(0);
                break;
            case 43:
                switch (self.entityTable[self.activeSprite + 24]) {
                    case 1:
                        if (self.isAtStep(0)) {
                            self.clearFlags(34815);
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

        updateFrameIndex();
    }
}
