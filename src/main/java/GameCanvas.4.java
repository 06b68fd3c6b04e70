import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas {
    private static boolean running;
    private static boolean gameOver;
    private Sprite cursorSprite = null;

    private long startTime = System.currentTimeMillis();

    private int mapCols;
    private int mapRows;
    private int rowStride;
    private int cycleLength;
    private byte[] mapData;
    private int mapDataOffset;
    private int firstEntity;
    private final Graphics backBufferGfx = backBuffer.getGraphics();
    private Graphics bgGraphics;
    private Graphics graphics;
    private Image cursorImage;
    private Image coinIcon;
    private Image imageBox;
    private Image imageGoal;
    private Image floatImage;
    private Image healthBarIcon;
    private Image actionIcons;
    private Image getItemImage;
    private int actionCode;
    private int cursorIndex;
    private int cameraX;
    private int cameraY;
    private int scrollX;
    private int scrollY;
    private Image[] tileImages;
    private Image[][] imgTiles;
    private byte[][] frameTable;
    private byte[] animData;
    private boolean demoMode;
    private Image fadeImageDark;
    private Image fadeImageMid;
    private Image fadeImageLight;
    private int animFrame;
    private int elapsedTicks;
    private Image arrowImage;
    private int counter;
    private int exitStep;
    private int animTick;
    private int keyState;
    private boolean paused;
    private int levelIndex;
    private int stageIndex;
    private int menuState;
    private int[] stateValues;
    private int[] mapInfo;
    // Entity records, 33 ints each
    private int[] entityTable;
    private int activeEntity;
    private int iconIndex;
    private int playerIndex;
    private int playerSprite;
    private boolean soundEnabled;
    private boolean vibrationEnabled;
    private boolean hasBomb;
    private int loadProgress;
    private int bombX;
    private int bombY;
    private int bombWidth;
    private int bombHeight;
    private int lastTile;
    private int[] entityLinks;
    private int labelPadding;
    private boolean fadingIn;

    private final void drawTrajectory(int targetX, int targetY, int mode, int count, int step) {
        int srcX = entityTable[activeEntity + 3];
        int srcY = entityTable[activeEntity + 4];
        int dx = targetX - srcX;
        int dy = targetY - srcY;
        int dist = distance(dx, dy);
        int progress = 4608;
        int unused0 = 0;
        int unused1 = 0;
        for (int k = 0; k < count; k++) {
            // Positions are 8.8 fixed point. scale is progress/dist with 8 fractional bits: dist
            // 9216 (36 px) and progress 4608 (18 px) give 128, so the dot lands halfway along dx
            // and dy.
            int scale = (progress << 8) / dist;
            int px = srcX + (dx * scale >> 8);
            int py = srcY + (dy * scale >> 8);
            int sx = (px >> 8) - cameraX - 2;
            int sy = (py >> 8) - cameraY - 2;
            int frame = mode;
            // In mode 1 only the dot whose index equals field 22 keeps frame 1; the others use
            // frame 0.
            if (mode == 1 && entityTable[activeEntity + 22] != k) {
                frame = 0;
            }
            graphics.setClip(sx, sy, 5, 5);
            graphics.drawImage(cursorImage, sx, sy - frame * 5, 20);
            progress += step;
        }
    }

    private final void drawSelectionRange() {
        if (activeEntity == -1 || mapData[mapDataOffset] == 1) return;
        byte count = mapData[mapDataOffset];
        int cx = entityTable[activeEntity + 10];
        int cy = entityTable[activeEntity + 11];
        for (int k = 0; k < count; k++) {
            if (iconIndex != k || cx != cy)
                drawTrajectory((mapData[mapDataOffset + (k << 1) + 1] & 0xff) * 3 * 1024 + 1536, (mapData[mapDataOffset + (k << 1) + 2] & 0xff) * 3 * 1024 + 1536, 2, 3, 4608);
        }
        if (cx == cy)
            drawTrajectory(entityTable[activeEntity + 8], entityTable[activeEntity + 9], 1, cycleLength, 2304);
        // Later drawing expects the clip to cover the full 176x208 screen again.
        graphics.setClip(0, 0, 176, 208);
    }

    private final void drawEntities() {
        int firstEntity = this.firstEntity;
        do {
            int off = firstEntity * 33;
            if (hasFlag(off, 2048))
                drawEntity(firstEntity);
            if (hasFlag(off, 16384)) {
                int g = off;
                GameCanvas canvas = this;
                int sprite = entityTable[g + 23];
                int x = (canvas.entityTable[g + 3] >> 8) - canvas.cameraX;
                int y = (canvas.entityTable[g + 4] >> 8) - canvas.animData[sprite + 1] + canvas.animData[sprite + 3] - canvas.cameraY;
                int x0 = x - 10;
                int y0 = y - 37;
                canvas.graphics.setClip(x0, y0, 21, 37);
                canvas.graphics.drawImage(canvas.getItemImage, x0 - canvas.entityTable[g + 27] * 21, y0, 20);
                canvas.graphics.setClip(0, 0, 176, 208);
            }
            if (hasFlag(off, 8192)) {
                int g = off;
                GameCanvas canvas = this;
                int x = (entityTable[g + 3] >> 8) - canvas.cameraX;
                int y = (canvas.entityTable[g + 4] - canvas.entityTable[g + 5] >> 8) - canvas.cameraY;
                int x0 = x - 15;
                int y0 = y - 18;
                canvas.graphics.setClip(x0, y0, 30, 26);
                // The bar cycles through four 30-pixel frames, advancing every 2 ticks.
                canvas.graphics.drawImage(canvas.healthBarIcon, x0 - (canvas.animTick >> 1) % 4 * 30, y0, 20);
                canvas.graphics.setClip(0, 0, 176, 208);
            }
            if (entityTable[off + 1] == 13) {

                int g = off;
                GameCanvas canvas = this;
                byte frame = animData[canvas.entityTable[g + 26] + canvas.entityTable[g + 27] + 1];
                int height = canvas.imgTiles[canvas.entityTable[g + 31]][frame].getHeight();
                int x = (canvas.entityTable[g + 3] >> 8) - canvas.cameraX - 14;
                int y = (canvas.entityTable[g + 4] - canvas.entityTable[g + 5] >> 8) - canvas.cameraY - height + canvas.animData[canvas.entityTable[g + 23] + 1] - 9;
                canvas.graphics.setClip(x, y, 29, 18);
                canvas.graphics.drawImage(canvas.imageGoal, x - (canvas.entityTable[g + 22] >> 1) % 3 * 29, y, 20);
                canvas.graphics.setClip(0, 0, 176, 208);
            }
            if (firstEntity != playerIndex && hasFlag(off, 4096)) {
                int g = off;
                GameCanvas canvas = this;
                byte frame = animData[canvas.entityTable[g + 26] + canvas.entityTable[g + 27] + 1];
                int sub = canvas.entityTable[g + 32];
                int x = (canvas.entityTable[g + 3] >> 8) - canvas.cameraX - canvas.frameTable[sub][frame << 1];
                int y = (canvas.entityTable[g + 4] - canvas.entityTable[g + 5] >> 8) - canvas.cameraY - canvas.frameTable[sub][(frame << 1) + 1];
                int x0 = x - 24;
                int y0 = y - 6;
                int flags = canvas.entityTable[g + 2];
                // Each 6x6 corner piece picks row 0, 6 or 12 from the sum of two flag bits. The
                // anchors 36, 20, 24 and 40 are BOTTOM|LEFT, TOP|LEFT, TOP|RIGHT and BOTTOM|RIGHT
                // around one point.
                canvas.graphics.drawRegion(canvas.imageBox, 0, ((flags >>> 7 & 1) + (flags >>> 6 & 1)) * 6, 6, 6, 0, x0, y0, 36);
                canvas.graphics.drawRegion(canvas.imageBox, 6, ((flags >>> 5 & 1) + (flags >>> 4 & 1)) * 6, 6, 6, 0, x0, y0, 20);
                canvas.graphics.drawRegion(canvas.imageBox, 12, ((flags >>> 3 & 1) + (flags >>> 2 & 1)) * 6, 6, 6, 0, x0, y0, 24);
                canvas.graphics.drawRegion(canvas.imageBox, 18, ((flags >>> 1 & 1) + (flags & 1)) * 6, 6, 6, 0, x0, y0, 40);
                canvas.graphics.setColor(16777215);
                canvas.graphics.fillRect(x - 1, y - 1, 2, 2);
            }
        } while ((firstEntity = entityLinks[(firstEntity << 1) + 1]) != -1);
    }

    private final void drawDirectionalIcon(int dir, int x, int y, int iconRow) {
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
            nextValue(4);
            graphics.drawRegion(actionIcons, (dir & 1) * 12, iconRow * 12, 12, 12, 0, curX, curY, anchor);
            curX += stepX;
            curY += stepY;
        }
        if ((dir & 1) == 0) {
            if ((dir & 2) != 0)
                drawMapRegion(x, y, x + 12, curY - y);
            else
                drawMapRegion(x, y, curX - x, y + 12);
        } else {
            drawMapRegion(min(curX, x), min(curY, y), abs(curX - x), abs(curY - y));
        }
    }

    private final void drawUnitMarkers() {
        int x = (entityTable[playerSprite + 3] >> 8) - cameraX;
        int y = (entityTable[playerSprite + 4] >> 8) - cameraY;
        int dir;
        int flag;
        if (entityTable[playerSprite + 1] == 4) {
            // Shifting by 5 maps each 32-unit band of field 10 to one direction step.
            dir = entityTable[playerSprite + 10] >> 5;
            flag = 0;
        } else {
            y -= entityTable[playerSprite + 5] >> 8;
            dir = 6;
            flag = 1;
        }
        drawDirectionalIcon(dir, x, y, flag);
        // The two neighbouring directions wrap within 0 to 7, so direction 0 also gets 1 and 7.
        drawDirectionalIcon(dir + 1 & 7, x, y, flag);
        drawDirectionalIcon(dir - 1 & 7, x, y, flag);
    }

    private final void drawSlots(int x, int count) {
        for (int k = 0; count != k; k++) {
            // Slots are 22 pixels apart; the one matching exitStep is highlighted.
            drawBanner(x, 20, k == exitStep);
            x += 22;
        }
    }

    private final void drawFade() {
        if (0 != counter || fadingIn) {
            if (fadingIn && counter < 4)
                counter++;
            // phase is (counter-1)/2. While fadingIn, counter climbs to 4 and stays there, which
            // is phase 1 and the mid image. Otherwise it drops by one each call to 0. Only counter
            // 7 or 8 reaches phase 3, the solid fill.
            int phase = counter - 1 >> 1;
            if (3 == phase) {
                graphics.setColor(2232576);
                graphics.fillRect(0, 0, 176, 208);
            } else {
                Image image;
                switch (phase) {
                    case 1:
                    case 5:
                        image = fadeImageMid;
                        break;
                    case 2:
                    case 4:
                        image = fadeImageLight;
                        break;
                    default:
                        image = fadeImageDark;
                        break;
                }
                // The overlay image is repeated every 2 pixels down the 208-pixel screen.
                for (int y = 0; y != 208; y += 2) {
                    graphics.drawImage(image, 0, y, 20);
                }
            }
            if (!fadingIn || 4 < counter)
                counter--;
        }
    }

    private final void drawHint(int x, int y) {
        if (demoMode) {
            // Outside a fade-in the hint blinks: it is hidden when animFrame mod 16 is 0 or 1.
            if (fadingIn || 0 != (animFrame >> 1 & 7)) {
                selectFont(true);
                drawText(25, x, 2, y);
            }
        }
    }

    private final void drawCoinCount(int count, int x) {
        graphics.setClip(x, 190, 7, 11);
        // The coin strip is cut into 7-pixel cells; offset 70 shows the cell starting at pixel 70
        // of the strip.
        graphics.drawImage(coinIcon, x - 70, 190, 20);
        drawNumber(count, x + 7 + 2, 190);
    }

    private final void drawCostLabel(int cost, int total, int x, int y) {
        drawNumber(cost, x, y);
        x += 7;
        // Digits are 7 pixels wide. The advance assumes cost is at most 100 and that 100 is the
        // only three-digit value; cost 45 moves 14 pixels.
        if (cost >= 10) {
            x += 7;
            if (cost == 100) {
                x += 7;
            }
        }
        graphics.setClip(x, y, 7, 11);
        graphics.drawImage(coinIcon, x - 77, y, 20);
        x += 7;
        drawNumber(total, x, y);
    }

    private final void drawEntity(int entity) {
        int base = entity * 33;
        if (!hasFlag(base, 256)) return;
        byte frame = animData[entityTable[base + 26] + entityTable[base + 27] + 1];
        int sub = entityTable[base + 32];
        int yOff = entityTable[base + 5] >> 8;
        int y = (entityTable[base + 4] >> 8) - cameraY - frameTable[sub][(frame << 1) + 1] - yOff;
        int x = (entityTable[base + 3] >> 8) - cameraX;
        Image image;
        int width = (image = imgTiles[entityTable[base + 31]][frame]).getWidth();
        int height = image.getHeight();
        int drawX;
        if (entityTable[base + 30] == 1) {
            // A mirrored frame measures its anchor offset from the right edge, so width minus the
            // stored offset is used.
            drawX = x - (width - frameTable[sub][frame << 1]);
            cursorSprite = new Sprite(image);
            // Transform 2 is Sprite.TRANS_MIRROR.
            cursorSprite.setTransform(2);
            ((Layer) cursorSprite).setPosition(drawX, y);
            cursorSprite.paint(graphics);
        } else {
            drawX = x - frameTable[sub][frame << 1];
            graphics.drawImage(image, drawX, y, 20);
        }
        // This records the on-screen box of the entity whose index is loadProgress.
        if (hasBomb && loadProgress == entity) {
            bombX = drawX;
            bombY = y;
            bombWidth = width;
            bombHeight = height;
        }
        if (entity == playerIndex && entityTable[base + 5] == 0 && lastTile == 16 && entityTable[base + 31] == 0) {
            int bx = x - 15;
            int by = (entityTable[base + 4] >> 8) - cameraY - 5;
            graphics.setClip(bx, by, 30, 13);
            graphics.drawImage(floatImage, bx, by - ((animFrame & 4) >> 2) * 13, 20);
            graphics.setClip(0, 0, 176, 208);
        }
        // drawEntities only calls this with flag 2048 set, so there this repaint is skipped.
        // Otherwise map tiles are drawn back over the entity.
        if (!hasFlag(base, 2048))
            drawMapRegion(drawX, y, width, height);
    }

    private final void drawHealthLabel(int unit, int x, int y, boolean showIcon) {
        int localX = x - cameraX;
        int localY = y - 7 - cameraY;
        if (0 < localY + 7) {
            int arrowX = localX - 5;
            int textY;
            // The label is skipped when it lies outside a loose margin around the 176x208 screen.
            if (0 < arrowX + 88 && arrowX < 264 && localY - (rowStride << 1) < 208 && (textY = localY - getTextHeight(unit)) < 208) {
                graphics.setClip(arrowX, localY, 10, 7);
                graphics.drawImage(arrowImage, arrowX, localY, 20);
                if (showIcon) {
                    // labelPadding + 11 >> 1 parses as (labelPadding+11)/2. The text is shifted
                    // left by half of the icon plus padding, so text and icon are centred
                    // together.
                    int iconX = (localX -= labelPadding + 11 >> 1) + (getTextWidth(unit) >> 1) + labelPadding;
                    graphics.setClip(iconX, textY + 2, 11, 12);
                    graphics.drawImage(arrowImage, iconX - 23, textY + 2, 20);
                }
                // Anchor 17 is TOP|HCENTER.
                drawText(unit, localX, textY, 17);
                graphics.setClip(0, 0, 176, 208);
            }
        }
    }

    private final void drawMapRegion(int x, int y, int w, int h) {
        // This converts a screen rectangle to map cells. End indices are exclusive: x+cameraX 30
        // and w 12 give columns 2 to 4. The loops use !=, so w and h must be at least 1.
        int startCol = clampValue(0, (x + cameraX) / 12, mapCols);
        int endCol = clampValue(0, (x + cameraX + w - 1) / 12 + 1, mapCols);
        int endRow = clampValue(0, (y + cameraY + h - 1) / 12 + 1, mapRows);
        for (int row = clampValue(0, (y + cameraY) / 12, mapRows); row != endRow; ++row) {
            for (int col = startCol; col != endCol; ++col) {
                int i5 = scrollX + (row * mapCols + col + elapsedTicks << 1);
                // Each cell is a big-endian 16-bit tile index; 65535 marks an empty cell.
                int tile = (mapData[i5] & 255) << 8 | mapData[i5 + 1] & 255;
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
        // Three layer entries are read, elapsedTicks bytes apart. With elapsedTicks 0, end equals
        // pos and nothing is drawn.
        int end = (pos = scrollX + (row * mapCols + col << 1)) + elapsedTicks * 3;
        for (; end != pos; pos += elapsedTicks) {
            int tile = (mapData[pos] & 255) << 8 | mapData[pos + 1] & 255;
            if (65535 != tile)
                backBufferGfx.drawImage(tileImages[tile], x, y, 20);
        }
    }
}
