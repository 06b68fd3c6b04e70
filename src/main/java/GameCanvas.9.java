import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
{

    // Keeps the sprite in the depth-sorted draw list while it is inside the visible area,
    // and unlinks it once it leaves.
    private final void linkSprite(int i)
    {
        GameCanvas this2 = this;

        boolean flag = false;
        if (hasFlags(this2.activeSprite, 0x4100))
        {
            int j = this2.entityTable[this2.activeSprite + 3];
            int i1 = this2.entityTable[this2.activeSprite + 4];
            int l1 = this2.entityTable[this2.activeSprite + 5];
            // A raised sprite just below the bottom edge still counts as visible: y is lowered by
            // its height (+5) before the range check.
            if (i1 > this2.idleTicks && l1 > 0)
            {
                i1 -= l1;
            }
            if (j >= this2.itemCount && j <= this2.combo && i1 >= this2.bonus && i1 <= this2.idleTicks)
            {
                flag = true;
            }
        }
        if (flag)
        {
            if (isSolidType(i))
            {
                if (!isSolidType(this.firstEntity) || this.firstEntity != i)
                {
                    // Only a sprite with no links is put at the head, so a sprite already in the
                    // list is never linked twice.
                    if (entityLinks[i << 1] == -1 && entityLinks[(i << 1) + 1] == -1)
                    {
                        entityLinks[this.firstEntity << 1] = i;
                        entityLinks[(i << 1) + 1] = this.firstEntity;
                        entityLinks[i << 1] = -1;
                        this.firstEntity = i;
                    }
                }
                return;
            }
            int k = entityTable[activeSprite + 4];
            int j1 = this.firstEntity;
            int i2 = -1;
            for (int j2 = 0; j2 < cooldown; j2++)
            {
                // Meeting i before any deeper sprite means it already sits in order. So the tail
                // is only reached by an unlinked sprite, which is appended.
                if (j1 == i)
                {
                    break;
                }
                // Solid sprites are skipped here; only non-solid ones take part in the y ordering.
                if (k < entityTable[j1 * 33 + 4] && !isSolidType(j1))
                {
                    // The old neighbours are read before i's links are overwritten; they are
                    // patched afterwards to close the gap i leaves behind.
                    int k2 = entityLinks[i << 1];
                    int l2 = entityLinks[(i << 1) + 1];
                    if (i2 != -1)
                    {
                        entityLinks[(i2 << 1) + 1] = i;
                    }
                    else
                    {
                        this.firstEntity = i;
                    }
                    entityLinks[j1 << 1] = i;
                    entityLinks[i << 1] = i2;
                    entityLinks[(i << 1) + 1] = j1;
                    if (k2 != -1)
                    {
                        entityLinks[(k2 << 1) + 1] = l2;
                    }
                    if (l2 != -1)
                    {
                        entityLinks[l2 << 1] = k2;
                    }
                    break;
                }
                int i3 = entityLinks[(j1 << 1) + 1];
                if (i3 == -1)
                {
                    entityLinks[(j1 << 1) + 1] = i;
                    entityLinks[i << 1] = j1;
                    entityLinks[(i << 1) + 1] = -1;
                    break;
                }
                i2 = j1;
                j1 = i3;
            }

        }
        else
        {
            int l = entityLinks[i << 1];
            int k1 = entityLinks[(i << 1) + 1];
            // A sprite with no links is left alone, including a head that has no neighbours.
            if (l != -1 || k1 != -1)
            {
                if (l != -1)
                {
                    entityLinks[(l << 1) + 1] = k1;
                } else
                if (k1 != -1)
                {
                    this.firstEntity = k1;
                }
                if (k1 != -1)
                {
                    entityLinks[k1 << 1] = l;
                }
                entityLinks[i << 1] = -1;
                entityLinks[(i << 1) + 1] = -1;
            }
        }
    }

    // Picks the animation direction entry whose angle range contains the sprite's heading.
    private final void updateFrameIndex()
    {
        int i = entityTable[activeSprite + 10];
        int j = entityTable[activeSprite + 25];
        byte byte0 = animData[j + 1];
        // Each direction entry is k bytes long. Its first byte packs two 16-step angles: start in
        // the low nibble, end in the high nibble. For example, 0x42 covers 32 up to 64.
        int k = animData[j] + 1;
        int l = j + animData[j + 2];
        // Headings from the last entry's end up to the first entry's start are mirrored. Because
        // of precedence this is (128 - i) & 0xff, so 100 becomes 28 and 200 becomes 184.
        if (i < 16 * (animData[l] & 0xf) && i >= 16 * (animData[l + k * (byte0 - 1)] >> 4 & 0xf))
        {
            entityTable[activeSprite + 30] = 1;
            i = 128 - i & 0xff;
        }
        else
        {
            entityTable[activeSprite + 30] = 0;
        }
        for(int i3 = 0; i3 < byte0; i3++)
        {
            int j1 = l;
            int k1 = i;
            GameCanvas this2 = this;
            byte byte1 = animData[j1];
            int l1 = 16 * (byte1 & 0xf);
            int i1 = 16 * (byte1 >> 4 & 0xf);
            boolean flag = true;
            if (l1 != i1)
            {
                // Equal start and end match every heading. A start above the end wraps past 255,
                // so it matches anything outside [end, start).
                flag = k1 >= l1 && k1 < i1 || l1 > i1 && !(k1 >= i1 && k1 < l1);
            }
            if (flag)
            {
                // If no entry matches, +26 keeps its previous value.
                entityTable[activeSprite + 26] = l;
                break;
            }
            l += k;
        }

    }

    private final void setAnimation(int i, int j)
    {
        // State 9 restarts the animation even when the index is unchanged, so every hit plays from
        // the first frame.
        if (i != entityTable[activeSprite + 24] || entityTable[activeSprite + 1] == 9)
        {
            // Each animation header is 3 bytes after a 5-byte block. Byte 2 is the offset from
            // that header to its first direction entry.
            int k = entityTable[activeSprite + 23] + 5 + i * 3;
            entityTable[activeSprite + 24] = i;
            entityTable[activeSprite + 25] = k;
            entityTable[activeSprite + 26] = k + animData[k + 2];
            entityTable[activeSprite + 27] = 0;
            resetStep(j);
        }
    }

    private final boolean isSolidType(int i)
    {
        int j = entityTable[i * 33];
        return j == 33 || j == 37 || j == 4 || j == 39 || j == 31 || j == 32 || j == 11 || j == 38 || j == 45 || j == 36;
    }

    private static boolean isMovableType(int i)
    {
        return 1 == i || 21 == i || 27 == i || 40 == i || 3 == i || 41 == i || 30 == i || 46 == i || 47 == i;
    }

    private static boolean isSpecialType(int i)
    {
        return 30 == i || 46 == i || 47 == i;
    }

    private final void setSpeed(int i)
    {
        if (i == 0)
        {
            entityTable[activeSprite + 13] = 0;
            entityTable[activeSprite + 14] = 0;
            entityTable[activeSprite + 15] = 0;
            return;
        }
        int j = cosValue(entityTable[activeSprite + 11]);
        int k = sinValue(entityTable[activeSprite + 11]);
        // cosValue and sinValue are used as 8.8 fractions. y is negated, so a positive sine moves
        // up the screen. With a cosine of 128, speed 3072 gives dx 1536.
        int l = i * j >> 8;
        int i1 = -i * k >> 8;
        int k1 = approxMagnitude(l, i1);
        entityTable[activeSprite + 13] = l;
        entityTable[activeSprite + 14] = i1;
        entityTable[activeSprite + 15] = k1;

    }

    private final void setTurnRate(int i)
    {
        entityTable[activeSprite + 16] = i;
    }

    private int getTurnRate(int i)
    {
        if (i == 1)
        {
            // 0x5555 and 0xaaaa split the 16-bit angle into thirds, and each third gets its own
            // rate. Any argument other than 1 returns the stored rate.
            if (angle < 0x5555)
            {
                return 1226;
            }
            if (0xaaaa < angle)
            {
                return 1120;
            }
            return 1173;
        } else
        {
            return entityTable[activeSprite + 16];
        }
    }

    private final void setTimer(int i)
    {
        entityTable[activeSprite + 18] = i;
    }

    private final void addOffset(int i, int j)
    {
        entityTable[activeSprite + 19] += i;
        entityTable[activeSprite + 20] += j;
    }

    private final void setFlags(int i)
    {
        entityTable[activeSprite + 21] = i;
    }


    private final void addFlags(int i)
    {
        entityTable[activeSprite + 21] |= i;
    }


    private final void clearFlags(int i)
    {
            entityTable[activeSprite + 21] &= ~i;
    }

    private final boolean hasFlags(int i, int j)
    {
        return (entityTable[i + 21] & j) != 0;
    }

    /**
     * Takes record offsets. Positions are 8.8 fixed point; animData at +23 gives x and y origin
     * (bytes 0 and 1) and width and height (bytes 2 and 3). Touching edges do not overlap.
     */
    private final boolean collides(int i, int j)
    {
        int k = entityTable[i + 23];
        int l = entityTable[j + 23];
        int i1 = (entityTable[i + 3] >> 8) - animData[k];
        int j1 = (entityTable[j + 3] >> 8) - animData[l];
        if (i1 >= j1 + animData[l + 2] || j1 >= i1 + animData[k + 2])
        {
            return false;
        }
        int k1 = (entityTable[i + 4] >> 8) - animData[k + 1];
        int l1 = (entityTable[j + 4] >> 8) - animData[l + 1];
        if (k1 >= l1 + animData[l + 3] || l1 >= k1 + animData[k + 3] || entityTable[i + 5] >> 8 >= getSpriteFrame(j) || entityTable[j + 5] >> 8 >= getSpriteFrame(i))
        {
            return false;
        }
        // A sprite in state 15 hits regardless of layer. Otherwise both sprites must be on tile
        // 17, or both off it.
        return 15 == entityTable[i + 1] || (17 == tileAtPixel(entityTable[i + 3], entityTable[i + 4])) == (17 == tileAtPixel(entityTable[j + 3], entityTable[j + 4]));
    }

    /**
     * Both axis probes start from the previous position (+6, +7), and that position is always
     * restored. Only the velocity changes, to the axis that is free, so the sprite slides along
     * whatever blocks it.
     */
    private final void moveAndCollide(int i, int j)
    {
        int k = entityTable[i + 13];
        int l = entityTable[i + 14];
        int i1 = entityTable[i + 6];
        int j1 = entityTable[i + 7];
        if (0 != k)
        {
            entityTable[i + 3] = i1 + k;
            entityTable[i + 4] = j1;
            if (!collides(i, j))
            {
                entityTable[i + 3] = i1;
                entityTable[i + 4] = j1;
                entityTable[i + 13] = k;
                entityTable[i + 14] = 0;
                entityTable[i + 15] = k;
                return;
            }
        }
        if (0 != l)
        {
            entityTable[i + 3] = i1;
            entityTable[i + 4] = j1 + l;
            if (!collides(i, j))
            {
                entityTable[i + 3] = i1;
                entityTable[i + 4] = j1;
                entityTable[i + 13] = 0;
                entityTable[i + 14] = l;
                entityTable[i + 15] = l;
                return;
            }
        }
        entityTable[i + 3] = i1;
        entityTable[i + 4] = j1;
        entityTable[i + 13] = 0;
        entityTable[i + 14] = 0;
        entityTable[i + 15] = 0;
        // changeState applies to activeSprite, so i must be the active record for this to affect
        // the right sprite.
        if (collides(i, j))
        {
            changeState(11);
        }
    }

    private final void resetStep(int i)
    {
        entityTable[activeSprite + 28] = i;
        entityTable[activeSprite + 29] = 0;
    }

    private final boolean isAtStep(int i)
    {
        // Only true on the first tick of frame i. A negative step length, as set by resetStep(-1),
        // never matches.
        return entityTable[activeSprite + 27] == i && entityTable[activeSprite + 28] >= 0 && entityTable[activeSprite + 29] == 0;
    }

    private final boolean isLastStep()
    {
        byte byte0 = animData[entityTable[activeSprite + 25]];
        return entityTable[activeSprite + 27] == byte0 - 1 && entityTable[activeSprite + 29] == entityTable[activeSprite + 28];
    }

    private final void initCounters()
    {
        drops = new byte[7];
        // drops holds 7 entries, so a baseWidth above 7 would throw.
        for (int i = 0; i < baseWidth; i++)
        {
            drops[i] = 2;
        }
    }

    private final void clearLock()
    {
        // loadProgress is an entity index, hence the * 33 compared with an offset; -1 means
        // nothing is locked.
        if (loadProgress * 33 == activeSprite)
        {
            hasBomb = false;
            loadProgress = -1;
        }
    }

    private final boolean canMove()
    {
        return !hasFlags(playerSprite, 192) || canFire;
    }

    private final void setMode(int i)
    {
        idleCounter = 0;
        entityTable[activeSprite + 23] = colorRgb[i];
        entityTable[activeSprite + 31] = i;
        entityTable[activeSprite + 32] = i;
        changeState(0);
    }

    private final void changeState(int i)
    {
        // Re-entering the current state is a no-op, so timers and animation are not reset.
        if (i == entityTable[activeSprite + 1])
        {
            return;
        }
        entityTable[activeSprite + 22] = 0;
        // fleeing falls back to canAttack unless the new state sets it.
        fleeing = canAttack;
        // Bit 0x2000 survives the flag reset to 0x87ff. Its loss is detected after the switch to
        // resume music.
        int j = entityTable[activeSprite + 21] & 0x2000;
        setFlags(0x87ff | j);
        switch (i)
        {
        case 0:
            hasBomb = false;
            loadProgress = -1;
            setAnimation(0, -1);
            break;

        case 2:
            setAnimation(1, -1);
            entityTable[activeSprite + 17] = getDefaultSpeed();
            break;

        case 6:
            setSpeed(0);
            entityTable[activeSprite + 17] = getDefaultSpeed();
            fleeing = true;
            setAnimation(1, -1);
            break;

        case 4:
            if (1 == entityTable[activeSprite + 31])
            {
                int k = loadProgress * 33;
                int l = entityTable[k + 3];
                int i1 = entityTable[k + 4];
                int j1 = approxMagnitude(entityTable[activeSprite + 3] - l, entityTable[activeSprite + 4] - i1);
                // getSpriteFrame << 7 is half the target's height in 8.8 units, so k1 is the
                // height still to cover.
                int k1 = entityTable[activeSprite + 5] - (getSpriteFrame(k) << 7);
                entityTable[activeSprite + 11] = computeAngle(l - entityTable[activeSprite + 3], i1 - entityTable[activeSprite + 4]);
                entityTable[activeSprite + 10] = entityTable[activeSprite + 11];
                if (j1 < 3072)
                {
                    setSpeed(j1);
                    entityTable[activeSprite + 17] = -k1;
                } else
                {
                    setSpeed(3072);
                    // The climb is spread over the whole steps of distance. For example, 9216 /
                    // 3072 is 3 steps, so each step rises k1 / 3. j1 is at least 3072 here, so the
                    // divisor is never zero.
                    entityTable[activeSprite + 17] = -k1 / (j1 / 3072);
                }
                hasBomb = false;
                fleeing = true;
                setAnimation(2, -1);
                break;
            }
            attackTimer = 0;
            setAnimation(2, 0);
            if (2 == entityTable[activeSprite + 31])
            {
                playSound(2);
                setSpeed(0);
                fleeing = true;
                break;
            }
            playSound(0);
            break;

        case 7:
            entityTable[activeSprite + 17] = 0;
            fleeing = true;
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
            fleeing = true;
            setSpeed(0);
            clearFlags(0x4e0 | j);
            addFlags(2048);
            setAnimation(5, 2);
            break;

        case 14:
            playSound(4);
            setSpeed(0);
        // Case 14 falls through on purpose, adding a sound and a stop to the shared setup of 17.
        case 17:
            fleeing = true;
            clearFlags(0x4e0 | j);
            setAnimation(6, 1);
            break;

        case 9:
            entityTable[activeSprite + 2]--;
            // The slot is picked after the decrement. For example, health 5 becomes 4, which
            // decrements drops[2], and 0 uses drops[0].
            drops[entityTable[activeSprite + 2] >> 1]--;
            if (0 == entityTable[activeSprite + 2])
            {
                changeState(14);
                // Return skips the state write below, because the nested call already stored 14.
                return;
            }
            playSound(6);
            setSpeed(-1536);
            fleeing = true;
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
            int l1 = this.firstEntity;
            do
            {
                int i2 = l1 * 33;
                if (l1 != playerIndex && hasFlags(i2, 192) && entityTable[i2 + 5] < 3072 && (isMovableType(entityTable[i2]) || entityTable[i2] == 43 && entityTable[activeSprite + 31] == 0) && approxMagnitude(entityTable[playerSprite + 3] - entityTable[i2 + 3], entityTable[playerSprite + 4] - entityTable[i2 + 4]) < 12288 && (!isSpecialType(entityTable[i2]) || (flagMask & 0x400) != 0))
                {
                    if (isMovableType(entityTable[i2]))
                    {
                        if (0 == entityTable[activeSprite + 31])
                        {
                            setEntityTarget(i2, entityTable[playerSprite + 3], entityTable[playerSprite + 4], true);
                        }
                        updateSprite(i2, 10);
                    } else
                    {
                        activeSprite = i2;
                        if (entityTable[activeSprite + 24] != 1)
                        {
                            setAnimation(1, 1);
                        }
                    }
                    // updateSprite and the branch above change activeSprite, so it is reset to the
                    // player before the next sprite.
                    activeSprite = playerSprite;
                }
            } while ((l1 = entityLinks[(l1 << 1) + 1]) != -1);

            fleeing = true;
            resetStep(1);
            entityTable[activeSprite + 27]++;
            break;

        case 13:
            fleeing = true;
            entityTable[activeSprite + 22] = 48;
            setAnimation(0, -1);
            break;

        case 15:
            playSound(7);
            // Replaces the 0x87ff flags set above, keeping only 0x180 and the preserved 0x2000
            // bit.
            setFlags(0x180 | j);
            // The projectile starts 2304 units ahead of activeEntity along its heading, aimed at
            // that entity's +8, +9 point.
            entityTable[activeSprite + 3] = entityTable[activeEntity + 3] + (cosValue(entityTable[activeEntity + 10]) * 2304 >> 8);
            entityTable[activeSprite + 4] = entityTable[activeEntity + 4] + (-sinValue(entityTable[activeEntity + 10]) * 2304 >> 8);
            setTarget(entityTable[activeEntity + 8], entityTable[activeEntity + 9], true);
            entityTable[activeSprite + 10] = entityTable[activeSprite + 11];
            setSpeed(4608);
            setAnimation(2, -1);
            fleeing = true;
            // Picks the direction entry right away, so the first drawn frame already faces the
            // flight angle.
            updateFrameIndex();
            break;
        }
        entityTable[activeSprite + 1] = i;
        if (0 != (j & 0x2000) && 0 == (entityTable[activeSprite + 21] & 0x2000))
        {
            resumeMusic();
        }
    }

    private int getDefaultSpeed()
    {
        if (0xaaaa < angle)
        {
            return 1365;
        } else
        {
            return 2688;
        }
    }

    private final void resetPosition()
    {
        entityTable[activeSprite + 3] = savedX;
        entityTable[activeSprite + 4] = savedY;
        entityTable[activeSprite + 5] = 0;
        entityTable[activeSprite + 17] = 0;
        setSpeed(0);
        cameraX = -16;
        cameraY = -19;
        animTick = 32;
        changeState(0);
    }

    private final boolean tryStartMove(boolean flag, int i)
    {
        // The move starts only with a running timer, on the ground (z 0), above speed 640 unless
        // forced, and within 6144 units.
        if (entityTable[activeSprite + 18] != 0 && entityTable[activeSprite + 5] == 0 && (flag || entityTable[activeSprite + 15] > 640) && i <= 6144)
        {
            playSound(7);
            changeState(2);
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
    private final void updateSprite(int i, int j)
    {
        activeSprite = i;
        switch (entityTable[activeSprite])
        {
        case 3:
            switchGameState(j);
            return;

        case 30:
        case 46:
        case 47:
            switchBattleState(j);
            return;

        case 41:
            switchLevelState(j);
            return;

        case 40:
            switchMenuState(j);
            return;

        case 21:
            applyStateOne(j);
            return;

        case 27:
            applyStateTwo(j);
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

    private final void consumeEnergy(int i)
    {
        // The unsigned shift cuts energy quickly: 200 >>> 2 is 50, and a shift of 8 clears
        // anything below 256. At zero the 192 flags drop so the sprite is no longer picked.
        entityTable[activeSprite + 2] >>>= i;
        if (entityTable[activeSprite + 2] == 0)
        {
            clearFlags(192);
        }
        addFlags(4096);
    }

    private final int findTarget(int i, int j, int k)
    {
        // -1 means the player cannot be targeted right now, 0 means not seen, 1 means seen, and 3
        // means seen and within 9216.
        if (canMove())
        {
            return -1;
        }
        int l = entityTable[playerSprite + 3];
        int i1 = entityTable[playerSprite + 4];
        // setTarget runs on every call that gets this far, even when 0 is returned.
        setTarget(l, i1, true);
        int j1 = entityTable[activeSprite + 3];
        int k1 = entityTable[activeSprite + 4];
        int l1 = approxMagnitude(l - j1, i1 - k1);
        // The heading difference is wrapped to 0..255 before the 32-step facing check.
        if (l1 < i && isWithinRange(entityTable[activeSprite + 11] - entityTable[activeSprite + 10] & 0xff, 32) && hasClearLine(j1, k1, l, i1))
        {
            if (l1 < 9216)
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

    private final int distanceToTarget()
    {
        int i = entityTable[playerSprite + 3];
        int j = entityTable[playerSprite + 4];
        return approxMagnitude(i - entityTable[activeSprite + 3], j - entityTable[activeSprite + 4]);
    }

    private final boolean updateDirection(int i, int j)
    {
        if (isAtStep(i))
        {
            return true;
        }
        int k = entityTable[activeSprite + 29];
        int l;
        // The sideways speed alternates sign each count, and it is halved on the first and last
        // count. For example, that gives -384, +768, ... ending at half.
        if ((k & 1) != 0)
        {
            l = 768;
        } else
        {
            l = -768;
        }
        if (k == 0 || k == entityTable[activeSprite + 28])
        {
            l >>= 1;
        }
        int i1 = cosValue(entityTable[activeSprite + 10]);
        int j1 = sinValue(entityTable[activeSprite + 10]);
        // (-sin, cos) is perpendicular to the heading, so this strafes instead of advancing.
        int k1 = -j1 * l >> 8;
        int l1 = i1 * l >> 8;
        int i2 = approxMagnitude(k1, l1);
        entityTable[activeSprite + 13] = k1;
        entityTable[activeSprite + 14] = l1;
        entityTable[activeSprite + 15] = i2;
        return false;
    }

    private final void applyStateOne(int i)
    {
        // States 9 and 13 may be re-entered, so repeated hits and pauses restart.
        if (i == entityTable[activeSprite + 1] && entityTable[activeSprite + 1] != 9 && entityTable[activeSprite + 1] != 13)
        {
            return;
        }
        entityTable[activeSprite + 22] = 0;
        setFlags(34815);
        clearFlags(4096);
        switch (i)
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
            int j = entityTable[activeSprite + 11];
            entityTable[activeSprite + 10] = j;
            setSpeed(0);
            setTarget(entityTable[activeSprite + 3] + (cosValue(j) * 21504 >> 8), entityTable[activeSprite + 4] - (sinValue(j) * 21504 >> 8), false);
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
                applyStateOne(13);
            } else
            if (entityTable[playerSprite + 31] == 0)
            {
                applyStateOne(9);
            } else
            {
                // Case 10 only redirects by the player's mode. The nested call stores the state,
                // hence the return.
                applyStateOne(12);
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
        entityTable[activeSprite + 1] = i;
    }

    private final void applyStateTwo(int i)
    {
        if (i == entityTable[activeSprite + 1] && entityTable[activeSprite + 1] != 9 && entityTable[activeSprite + 1] != 13)
        {
            return;
        }
        entityTable[activeSprite + 22] = 0;
        setFlags(34815);
        clearFlags(4096);
        switch (i)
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
            setTurnRate(768);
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
                resetStateTimers();
            }
            setSpeed(-1920);
            entityTable[activeSprite + 22] = 6;
            setAnimation(3, -1);
            break;

        case 10:
            if (entityTable[playerSprite + 31] == 1)
            {
                applyStateTwo(13);
            } else
            if (entityTable[playerSprite + 31] == 0)
            {
                applyStateTwo(9);
            } else
            {
                applyStateTwo(12);
                // Type 27 loses energy a second time on top of the 12 entry.
                if (entityTable[activeSprite] == 27)
                {
                    consumeEnergy(2);
                } else
                {
                    resetStateTimers();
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
            setTurnRate(384);
            setAnimation(2, 0);
            break;
        }
        entityTable[activeSprite + 1] = i;
    }





    private static boolean initialized = false;
    private static boolean suspended = false;
    private static int[] levelParams = {5953, 6881, 6832, 6857, 6529, 6288};
    private int cameraX;
    private int cameraY;
    private int mapWidth;
    private int baseHeight;
    private int baseX;
    private int baseY;
    private int animFrame;
    private int selectIndex;
    private int scrollX;
    private int scrollY;
    private int cameraStartX;
    private int cameraStepX;
    private int cameraTargetY;
    private int cameraStepY;
    private int levelIndex;
    private int itemCount;
    private int combo;
    private int bonus;
    private int idleTicks;
    private int tickCounter;
    private int elapsedTicks;
    private int totalWidth;
    private boolean goalReached;
    private int mapCols;
    private int mapRows;
    private int direction;
    private int phase;
    private int cooldown;
    private boolean isSoundOn;
    private boolean busy;
    private boolean canFire;
    private boolean canAttack;
    /**
     * 33 ints per entity: +0 type, +1 state, +2 energy, +3/+4/+5 x, y and height, +21 flags, +23
     * to +29 animation cursor.
     */
    private int entityTable[];
    private int activeSprite;
    private int flagMask;
    private int activeEntity;
    private int playerIndex;
    private int playerSprite;
    private int angle;
    private final int[] colorRgb = new int[3];
    private int baseWidth;
    private int attackTimer;
    private int idleCounter;
    private int animTick;
    private boolean fleeing;
    private boolean hasBomb;
    private int loadProgress;
    private int savedX;
    private int savedY;
    private int firstEntity;
    /**
     * Two slots per entity: [i * 2] is the previous sprite and [i * 2 + 1] the next one, with -1
     * for none.
     */
    private int entityLinks[];
    private byte animData[];
    private byte frameTable[][];
    private byte mapData[];
    private MIDlet midlet;
    private Graphics graphics;
    private long startTime;
    private byte drops[];
    private long lastFrameMs = System.currentTimeMillis();
    private byte chunkData[];
    private Image iconImage;
    private Image backgroundImage;

}
