import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {

    // --- Constants ---
    static final int STATE_NORMAL = 0;
    static final int STATE_IDLE_TIMER = 1;
    static final int STATE_DEAD_ANIM = 9;
    static final int STATE_HURT = 13;
    static final int STATE_BLOCK = 14;

    private static boolean running = false;
    private static boolean paused = false;
    private static int[] spriteIndices = { 5953, 6881, 6832, 6857, 6529, 6288 };

    // --- Camera ---
    private int cameraX;
    private int cameraY;
    private int animFrame3;
    private int cameraY2;
    private int mapWidth;
    private int scrollY;
    private int cameraStartX;
    private int cameraStepX;
    private int cameraX2;
    private int cameraY3;
    private int cameraStepY;
    private int cameraTargetY;
    private boolean canResume;

    // --- Pending layer change ---
    private int energy2;
    private int ammo;
    private int health;
    private int itemCount;
    private int idleTicks;
    private int cooldown;
    private int elapsedTicks;
    private int actorFrame;
    private int mapRows;
    private int currentLayer;
    private int actionCode;
    private boolean dirty;
    private int bossHp;
    private int attackPower;
    private int cellTableOffset;
    private boolean actionDone;
    private int bestLevel;
    private int mapDataOffset;
    private int[] layerStarts;
    private int energy;
    private int mapCols;
    private int flash;
    private int pulse;

    // --- Map data ---
    private byte[] mapData;
    private int mode;
    private int dialogOffset;
    private int gold;
    private int coins;
    private boolean interacting;
    private boolean isSoundOn;
    private int boardW;
    private int entityCount;
    private int scrollX;

    // --- Entity table (33 ints per entity) ---
    private int[] entityTable;
    private int pointCount;
    private int lastX;
    private int activeSprite;

    // --- Patrolling enemy settings ---
    private int dragX;
    private int dragY;
    private int attemptCount;
    private int attemptTotal;
    private int flagMask;
    private int laneY;
    private int baseHealth;
    private int bulletY;
    private int enemyX;
    private int enemyY;
    private int enemyCount;

    // --- Cursor ---
    private int activeEntity;
    private int hoverIndex;
    private int cursorIndex;
    private int cycleLength;
    private int playerIndex;
    private int playerSprite;

    // --- Player state ---
    private int angle;
    private int angleBucket;
    private final int[] colorRgb = new int[3];
    private int baseWidth;
    private int idleCounter;
    private int animTick;
    private int animFrame2;
    private boolean hasBomb;
    private int savedX;
    private int savedY;
    private int firstEntity;
    private int[] entityLinks;
    private int[] animLengths;

    // --- Animation data ---
    private byte[] animData;
    private Graphics g2;
    private long lastFrameMs;
    private int delayCounter;
    private long startTime = System.currentTimeMillis();
    private InputStream resourceStream;
    private byte[] bonusHeader;
    private Image backImage;
    private Image backgroundImage2;
    private Image[] shadowImages;

    // --- State machine ---
    private int drawPhase;
    private int lastAction;
    private int counter;

    // --- Flags and timing ---
    private final byte[] endingStats = new byte[40];
    private int battleSubState;
    private boolean demoMode;
    private boolean isMirrored;
    private int pendingEntity = 0;

    private void switchMenuState(int state) {
        // A repeat request for the current state is ignored, except for states 9 and 13, which
        // restart so their timers and energy costs apply again.
        if (state == this.entityTable[this.activeSprite + 1] && this.entityTable[this.activeSprite + 1] != STATE_DEAD_ANIM && this.entityTable[this.activeSprite + 1] != STATE_HURT) {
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
                if (this.entityTable[this.activeSprite + 1] != STATE_IDLE_TIMER) {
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
                this.switchMenuState(STATE_HURT);
                if (this.entityTable[this.playerSprite + 31] == 0) {
                    this.consumeEnergy(2);
                    if (this.entityTable[this.activeSprite + 2] == 0) {
                        this.switchMenuState(STATE_BLOCK);
                    }
                }
                return;
            case 9:
                if (this.hasFlags(this.playerSprite, 8192)) {
                    this.consumeEnergy(8);
                } else {
                    int energy = 2;

                    if (this.entityTable[this.playerSprite + 31] == 0) {
                        energy = 4;
                    }
                    this.consumeEnergy(energy);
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

    private void switchGameState(int state) {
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
                    this.switchGameState(12);
                    return;
                }
                this.switchGameState(14);
                return;

            case 9:
                this.switchGameState(14);
                return;
        }

        this.entityTable[this.activeSprite + 1] = state;
    }

    private void switchLevelState(int state) {
        if (state == this.entityTable[this.activeSprite + 1] && this.entityTable[this.activeSprite + 1] != STATE_DEAD_ANIM && this.entityTable[this.activeSprite + 1] != STATE_HURT) {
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
                    this.switchLevelState(9);
                    // The halving happens after the state-9 energy cost has been taken. It is an
                    // unsigned shift, so 7 becomes 3. If slot 31 of the player is neither 0 nor 2,
                    // state 10 itself is stored.
                    this.entityTable[this.activeSprite + 2] >>>= 1;
                    return;
                } else if (this.entityTable[this.playerSprite + 31] == 2) {
                    this.switchLevelState(12);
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

    private final void switchBattleState(int state) {
        if (state == this.entityTable[this.activeSprite + 1] && this.entityTable[this.activeSprite + 1] != STATE_DEAD_ANIM && this.entityTable[this.activeSprite + 1] != STATE_HURT) {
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
                // onPatrolEnd and returns, so the requested state is not stored.
                ++this.attemptCount;
                if (this.attemptCount > 3) {
                    this.onPatrolEnd();
                    return;
                }
                break;

            case 12:
                this.setSpeed(0);
                this.setAnimation(4, 1);
                ++this.attemptCount;
                if (this.attemptCount > 3) {
                    this.onPatrolEnd();
                    return;
                }
                break;

            case 10:
                if (this.entityTable[this.playerSprite + 31] == 1) {
                    this.switchBattleState(13);
                } else if (this.entityTable[this.playerSprite + 31] == 0) {
                    this.switchBattleState(9);
                } else {
                    this.switchBattleState(12);
                }
                return;

            case 9:
                ++this.attemptCount;
                if (this.attemptCount > 3) {
                    this.onPatrolEnd();
                    return;
                } else {
                    this.tickCounter();
                    this.setSpeed(-1920);
                    this.entityTable[this.activeSprite + 22] = 6;
                    this.setAnimation(3, -1);
                }
                break;

            case 1:
                this.setAnimation(1, 2);
                this.setSpeed(1005);
                this.setTurnRate(this.bulletY);
                // Entering state 1 or 4 resets the attempt counter.
                this.attemptCount = 0;

                if ((this.flagMask & 512) == 0) {
                    this.clearFlags(32768);
                }
                if ((this.flagMask & 2) != 0) {
                    this.entityTable[this.activeSprite + 22] = 16;
                } else if ((this.flagMask & 4) != 0) {
                    ++this.attemptTotal;
                    this.steerTowardTarget();
                }
                break;

            case 0:
                this.setAnimation(0, -1);
                this.setSpeed(0);
                this.entityTable[this.activeSprite + 22] = this.laneY;
                this.attemptTotal = 0;
                break;

            case 3:
                this.setSpeed(0);
                this.entityTable[this.activeSprite + 24] = -1;
                this.setAnimation(0, this.baseHealth);
                this.clearFlags(31);
                this.entityTable[this.activeSprite + 22] = this.baseHealth;
                break;

            case 4:
                this.playSound(10);
                this.clearFlags(32768);
                this.attemptCount = 0;

                if ((this.flagMask & 16) != 0) {
                    this.entityTable[this.activeSprite + 22] = 16;
                    this.setSpeed(1005);
                    this.setTurnRate(this.enemyY);
                } else if ((this.flagMask & 32) != 0) {
                    this.attemptTotal++;
                    this.setSpeed(1005);
                    this.setTurnRate(this.enemyY);
                } else if ((this.flagMask & 64) != 0) {
                    this.entityTable[this.activeSprite + 22] = 16;
                    this.setSpeed(0);
                    this.setTurnRate(0);
                }

                this.setAnimation(2, 0);
                break;

            case 2:
            default:
                break;
        }

        this.entityTable[this.activeSprite + 1] = state;
    }

    private final void tickCounter() {
        // Slot 2 counts down to zero and never goes below it. Bits 64 and 128 are cleared once it
        // is zero.
        if (this.entityTable[this.activeSprite + 2] > 0) {
            this.entityTable[this.activeSprite + 2]--;
        }

        if (this.entityTable[this.activeSprite + 2] == 0) {
            this.clearFlags(192);
        }
    }

    private final boolean canSeeTarget(int ObjIndex) {

        if (this.canMove()) {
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

    private final void steerTowardTarget() {
        int actorX = this.entityTable[this.playerSprite + 3];
        int actorY = this.entityTable[this.playerSprite + 4];

        int distX = actorX - this.entityTable[this.activeSprite + 3];
        int distY = actorY - this.entityTable[this.activeSprite + 4];
        int distance;
        if ((distance = approxMagnitude(distX, distY)) != 0) {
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

    private final boolean isFacingAway() {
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

    private final void onPatrolEnd() {
        this.attemptCount = 0;

        // The counter is reset even when neither bit 128 nor bit 256 is set. In that case the
        // state stays as it was, with slot 22 already cleared by the caller.
        if ((this.flagMask & 128) != 0) {
            this.switchBattleState(4);
        } else if ((this.flagMask & 256) != 0) {
            this.switchBattleState(1);
        }
    }

    private final void moveToWaypoint() {
        // Waypoints are two unsigned bytes per index, after one leading byte. A cell is 3072 units
        // and 1536 is half a cell, so the target is the cell centre: cell 2 gives 7680.
        int targetX = (this.mapData[this.mapDataOffset + (this.cursorIndex << 1) + 1] & 255) * 3072 + 1536;
        int targetY = (this.mapData[this.mapDataOffset + (this.cursorIndex << 1) + 2] & 255) * 3072 + 1536;
        this.setTarget(targetX, targetY, true);
        this.entityTable[this.activeSprite + 22] = 0;
        this.countRaySteps();
    }

    // Counts the steps from the actor towards its target that stay on screen (at most 19).
    private final void countRaySteps() {
        int tX = this.entityTable[this.activeSprite + 8];
        int tY = this.entityTable[this.activeSprite + 9];
        int cosA = this.cosValue(this.entityTable[this.activeSprite + 11]);
        int sinA = -this.sinValue(this.entityTable[this.activeSprite + 11]);
        // The ray starts 4608 units ahead along the heading and advances 2304 units per step. The
        // loop runs until the point's projection on the heading passes the target.
        int rX = this.entityTable[this.activeSprite + 3] + (cosA * 4608 >> 8);
        int rY = this.entityTable[this.activeSprite + 4] + (sinA * 4608 >> 8);
        int advX = cosA * 2304 >> 8;
        int advY = sinA * 2304 >> 8;
        int drift = 0;
        int zigCount = 0;
        int i = 0;
        while ((rX - tX) * cosA + (rY - tY) * sinA <= 0) {
            // The bounds test uses the point from before this step's advance. The loop stops once
            // it is outside -4..176 horizontally or -4..208 vertically.
            int screenX = (rX >> 8) - this.mapWidth - 2;
            int screenY = (rY >> 8) - this.scrollY - 2;
            rX += advX;
            rY += advY;
            if (++i >= 19 || screenX <= -5 || screenX > 176 || screenY <= -5 || screenY > 208) {
                break;
            }
        }
        this.cycleLength = i;
    }

    private final void clearSelection() {
        this.hoverIndex = -1;
        this.activeEntity = -1;
    }

    private final void findTriggerAt(int col, int row) {
        int ptr = this.cellTableOffset;
        for (int layer = 0; layer != this.flash; layer++) {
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
                                this.setState(30);
                            } else {
                                this.setState(32);
                            }
                            return;
                        }
                        break;
                    case 1:
                        if (inArea) {
                            this.playSound(13);
                            // energy2 holds a cell column. Any non-zero value makes rebuildScene
                            // move the player, so a trigger at column 0 never repositions.
                            this.energy2 = this.mapData[ptr++];
                            this.ammo = this.mapData[ptr++];
                            this.health = this.entityTable[this.playerSprite + 10];
                            this.setPendingAction(this.mapData[ptr]);
                            return;
                        }
                        // Each skip must equal the payload size read by the matching branch. A
                        // wrong skip shifts every later record.
                        ptr += 3;
                        break;

                    case 2:
                        if (inArea) {
                            // On layer 0 in mode 1, this trigger may set battleSubState or queue
                            // dialogue instead of moving. In those cases no sound is played and no
                            // pending action is set.
                            boolean isFinal = 1 == this.mode && 0 == this.currentLayer;
                            if (isFinal && this.demoMode) {
                                this.battleSubState = 3;
                                return;
                            }
                            if (isFinal && this.endingStats[2] <= 2) {
                                this.dialogOffset = 2;
                                this.delayCounter = 5;
                                return;
                            }
                            this.playSound(13);
                            this.energy2 = this.mapData[ptr++];
                            this.ammo = this.mapData[ptr++];
                            this.health = this.mapData[ptr++] & 255;
                            this.setPendingAction(this.mapData[ptr]);
                            return;
                        }
                        ptr += 4;
                        break;
                    case 3:
                        if (inArea) {
                            this.playSound(13);
                            this.energy2 = this.mapData[ptr++];
                            this.ammo = this.mapData[ptr];
                            this.health = this.entityTable[this.playerSprite + 10];
                            this.setPendingAction(this.currentLayer);
                            return;
                        }
                        ptr += 2;
                        break;

                    case 4:
                        if (inArea) {
                            this.playSound(13);
                            this.energy2 = this.mapData[ptr++];
                            this.ammo = this.mapData[ptr++];
                            this.health = this.mapData[ptr] & 255;
                            this.setPendingAction(this.currentLayer);
                            return;
                        }
                        ptr += 3;
                        break;
                    case 5:
                        if (inArea) {
                            this.setState(82);
                            return;
                        }
                        break;

                    case 6:
                        if (inArea) {
                            this.setState(this.mapData[ptr]);
                            return;
                        }
                        ++ptr;
                        break;
                }
            }
        }
        // This is reached only when no trigger fired. ptr then points just past the whole trigger
        // table.
        this.bestLevel = ptr;
    }

    private final void setPendingAction(int value) {
        this.actionCode = value;
        this.dirty = true;
        this.actionDone = false;

        // A zero counter starts at 14. A counter still below 8 is mirrored around 15, so 3 becomes
        // 12. Values of 8 or more are left unchanged.
        if (0 == this.counter) {
            this.counter = 14;
        } else if (this.counter < 8) {
            this.counter = 15 - this.counter;
        }
    }

    private final void rebuildScene() {

        GameCanvas lb;
        int offset;

        if (this.interacting) {
            if (!this.isSoundOn) {
                this.resetLevel();
                this.coins = 0;
                this.gold = 0;
            }

            lb = this;
            offset = this.scrollX + lb.flash;
            // each entity record takes 33 ints
            int entityCount = lb.entityTable.length / 33;
            // activeSprite steps through records 33 ints apart and ends past the last one. It is
            // reset to playerSprite further down.
            lb.activeSprite = 0;
            int i = 0;
            for (; i < entityCount; i++) {
                final int TABLE1 = lb.entityTable[lb.activeSprite];
                // The type byte in the data is skipped because the type comes from slot 0 of the
                // record. The 5-byte step is taken whether or not the entity respawns, which keeps
                // the data aligned.
                ++offset; // скип поля с типом

                int x = (lb.mapData[offset++] & 255) << 8 | lb.mapData[offset++] & 255;
                int y = (lb.mapData[offset++] & 255) << 8 | lb.mapData[offset++] & 255;

                x *= 12;
                y *= 12;
                // A full respawn happens when isSoundOn is false. Otherwise only movable types and
                // the listed types are placed again.
                if (!lb.isSoundOn || isMovableType(TABLE1) || TABLE1 == 10 || TABLE1 == 35 || TABLE1 == 29 || TABLE1 == 43 || TABLE1 == 26) {
                    lb.spawnEntity(TABLE1, x, y);
                }

                lb.activeSprite += 33; // шаг
            }
            this.initCounters();
            this.interacting = false;
            this.isSoundOn = false;
        }
        this.activeEntity = -1;
        this.hoverIndex = -1;
        this.drawPhase = 0;
        this.cameraX = -16;
        this.cameraY = -19;
        this.currentLayer = this.actionCode;
        this.bossHp = this.layerStarts[this.actionCode];

        // The per-layer size records sit just before layerStarts[0], 3 bytes each, so layer L is
        // found (flash - L) * 3 bytes back. With flash 4 and layer 1 that is 9 bytes back. Columns
        // and rows are read unsigned; boardW is read as a signed byte.
        int mapOffset = this.layerStarts[0] - (this.flash - this.currentLayer) * 3;
        this.mapCols = this.mapData[mapOffset] & 255;
        this.energy = this.mapCols * 12;
        this.mapRows = this.mapData[mapOffset + 1] & 255;
        this.actorFrame = this.mapRows * 12;
        this.boardW = this.mapData[mapOffset + 2];
        this.attackPower = this.bossHp + this.elapsedTicks * 3;
        this.animFrame3 = 0;

        if (this.canResume) {
            this.cameraY2 = 0;
        } else {
            this.cameraStartX = 0;
            this.cameraY3 = 77824;
            this.cameraX2 = this.entityTable[this.playerSprite + 3];
            this.cameraTargetY = this.entityTable[this.playerSprite + 4];
            // Without resume, the camera pans from (0, 77824) to the player in 128 equal steps.
            // Integer division drops the remainder, so the steps can stop short of the player by
            // up to 127 units.
            this.cameraStepX = (this.cameraX2 - this.cameraStartX) / 128;
            this.cameraStepY = (this.cameraTargetY - this.cameraY3) / 128;
            this.cameraY2 = -24;
        }

        offset = this.scrollX;
        this.pointCount = 0;
        this.lastX = 0;
        // This reads actionCode + 1 per-layer counts from scrollX. Afterwards pointCount is the
        // sum for the layers before the current one, lastX includes it, and pulse is the current
        // layer's count. Counts 3,5,2 with actionCode 1 give pointCount 3, lastX 8 and pulse 5.
        for (int i = 0; i < this.actionCode + 1;) {
            this.pointCount = this.lastX;

            this.pulse = this.mapData[offset++] & 255;
            this.lastX += this.pulse;
            ++i;
        }

        if (0 != this.energy2) {
            // Cell coordinates become fixed-point positions at 12 units per cell, shifted by 8.
            // Column 5 becomes 15360.
            this.entityTable[this.playerSprite + 3] = this.energy2 * 12 << 8;
            this.entityTable[this.playerSprite + 4] = this.ammo * 12 << 8;
            this.entityTable[this.playerSprite + 10] = this.health;
            this.entityTable[this.playerSprite + 11] = this.health;

            this.activeSprite = this.playerSprite;
            this.updateFrameIndex();
            this.energy2 = 0;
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
            this.pulse++;
        }

        lb = this;
        this.firstEntity = lb.playerIndex;
        // There are two link entries per entity record. The shift applies after the division.
        int count = lb.entityTable.length / 33 << 1;

        for (int i = 0; i < count; i++) {
            lb.entityLinks[i] = -1;
        }
    }

    private static int computeSpeedTier(int speed, int limit) {
        if (122880 < limit) {
            return 0;
        }
        // A limit above 122880 always gives tier 0. Otherwise 2304 gives (2304 + 14592) / 16896 =
        // 1, and 0 gives 0.
        return (speed + 14592) / 16896;
    }

    private final void spawnEntity(final int TABLE1, final int x, final int y) {
        // Slot 21 starts as 34815 for every type. Some cases below set it to 0 under their own
        // conditions.
        entityTable[activeSprite + 21] = 34815;
        entityTable[activeSprite + 24] = -1;

        switch (TABLE1) {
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
                if (!this.isMirrored) {
                    this.entityTable[this.activeSprite + 21] = 0;
                }
                this.setAnimation(0, 1);
                break;

            case 12:
                // computeSpeedTier receives the spawn x and y here. Slot 21 is zeroed when
                // endingStats[2] is below the tier.
                if (this.endingStats[2] < computeSpeedTier(x, y)) {
                    this.entityTable[this.activeSprite + 21] = 0;
                }
                this.setAnimation(0, 1);
                break;

            case 18:
                this.setAnimation(0, 1);
                break;

            case 20:
                this.setAnimation(0, -1);
                this.entityTable[this.activeSprite + 27] = this.lastAction;
                break;

            case 28:
                if (0 != (1 & this.endingStats[progressSlot(this.mode)])) {
                    this.entityTable[this.activeSprite + 21] = 0;
                }
                this.setAnimation(0, -1);
                break;

            case 1:
                angle = 32767;
                angleBucket = 2;
                animFrame2 = -1;
                idleCounter = 0;
                animTick = 0;
                hasBomb = false;
                savedX = x;
                savedY = y;
                entityTable[activeSprite + 23] = colorRgb[1];
                entityTable[activeSprite + 31] = 1;
                entityTable[activeSprite + 32] = 1;
                // The player's slot 2 starts at twice baseWidth.
                entityTable[activeSprite + 2] = baseWidth << 1;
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
                // All patrolling types share the settings in these fields, chosen by mode >> 2.
                // The values from the last such entity spawned apply to all of them, and dragX
                // keeps that entity's record offset.
                if ((this.mode >> 2) == 1) {
                    this.dragY = 10;
                    this.flagMask = 1682;
                    this.laneY = 16;
                    this.baseHealth = 0;
                    this.bulletY = 1066;
                    this.enemyX = 21504;
                    this.enemyY = 533;
                    this.enemyCount = 9216;
                } else if ((this.mode >> 2) == 2) {
                    this.dragY = 10;
                    this.flagMask = 1682;
                    this.laneY = 16;
                    this.baseHealth = 8;
                    this.bulletY = 1066;
                    this.enemyX = 21504;
                    this.enemyY = 853;
                    this.enemyCount = 12288;
                } else if ((this.mode >> 2) == 3) {
                    this.dragY = 15;
                    this.flagMask = 1698;
                    this.laneY = 32;
                    this.baseHealth = 8;
                    this.bulletY = 1280;
                    this.enemyX = 30720;
                    this.enemyY = 1280;
                    this.enemyCount = 12288;
                } else {
                    this.dragY = 20;
                    this.flagMask = 332;
                    this.laneY = 32;
                    this.baseHealth = 0;
                    this.bulletY = 1066;
                    this.enemyX = 0;
                    this.enemyY = 640;
                    this.enemyCount = 30720;
                }
                this.attemptCount = 0;
                this.attemptTotal = 0;
                this.dragX = this.activeSprite;
                this.entityTable[this.activeSprite + 2] = this.dragY;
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
        // Heading slots 10 and 11 start equal, so the angle difference used by canSeeTarget is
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
    private final byte[] mapLabel(int w, int h, int headerLen) {
        byte[] out = new byte[40 + headerLen];
        System.arraycopy(this.bonusHeader, 16, out, STATE_NORMAL, 13);
        // Width and height overwrite the first 8 template bytes big-endian before the checksum
        // over bytes 0 to 12 is written.
        out[STATE_NORMAL] = (byte) (w >>> 24);
        out[1] = (byte) (w >> 16);
        out[2] = (byte) (w >> 8);
        out[3] = (byte) w;

        out[4] = (byte) (h >>> 24);
        out[5] = (byte) (h >> 16);
        out[6] = (byte) (h >> 8);
        out[7] = (byte) h;

        writeCrc(out, 12, 4, STATE_NORMAL, 13);
        System.arraycopy(this.bonusHeader, 57, out, 17, 15);
        // The length is stored little-endian at 28 and 29, with its one's complement at 30 and 31.
        // Only 16 bits are stored, so headerLen must stay at most 65535.
        out[28] = (byte) headerLen;
        out[29] = (byte) (headerLen >> 8);
        out[30] = ((byte) ~out[28]);
        out[31] = ((byte) ~out[29]);

        // writeZlibStream receives the enlarged length. The big-endian length at 17 to 20 is
        // written afterwards and counts the data plus 11 bytes. headerLen 100 stores 111 in a
        // 140-byte block.
        headerLen += 11;
        writeZlibStream(out, 32, headerLen, w, h);
        out[17] = (byte) (headerLen >>> 24);
        out[18] = (byte) (headerLen >> 16);
        out[19] = (byte) (headerLen >> 8);
        out[20] = (byte) headerLen;
        return out;
    }

}
