import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Draws into a fixed 176 by 208 area, and the full clip is restored after every clipped draw.
 */
public final class GameCanvas extends Canvas {

    private static final int ENTITY_TYPE_PLAYER = 1;
    private static final int ENTITY_TYPE_GOAL = 20;
    private static final int MODE_FREE_PLAY = 1;
    private static boolean hasPlayed = false;
    private static long runningTimeOffset = 0L;
    private static boolean isGameRunning = false;
    private static int[] ANIM_TABLE = {43138, 68618, 32076, 31370, 31002, 9089, 22418, 49048, 50492, 9487, 71842, 39728, 45965, 9510, 57801, 66980, 50735, 31746};
    /**
     * One entry per language index, 0 to 5.
     */
    private static int[] MSGTABLE = {5953, 6881, 6832, 6857, 6529, 6288};
    private Sprite cursorSprite = null;
    private int itemCount;
    private int scrollY;
    private int cameraX;
    private int cameraY;
    private int cameraStepY;
    private int cameraTargetY;
    private boolean canResume;
    private int pendingCount;
    private int cooldown;
    private int elapsedTicks;
    private int currentLayer;
    private int cellTableOffset;
    private int[] layerStarts;
    private int layerCount;
    private byte[] mapData;
    private int mode;
    private boolean canFire;
    private boolean canAttack;
    private boolean isPaused;
    private int lastX;
    private int pointCount;
    private int fadeAlpha;
    private int menuIndex;
    private int lastDrawnLevel;
    private int layoutIndex;
    private int[] spriteFrames;
    private int[] entityTable;
    private int textWidth;
    private int musicMode;
    private int activeSprite;
    private int playerIndex;
    private int playerSprite;
    private boolean soundOn;
    private boolean bossAlive;
    private final int[] colorRgb = new int[3];
    private int[] entityLinks;
    private int[] animLengths;
    private byte[] animData;
    private byte[][] frameTable;
    private byte[] mapData2;
    private MIDlet midlet;
    private Graphics graphics;
    private int animFrame;
    private int currentState;
    private int loadedImages;
    private int frameLimit;
    private InputStream resourceStream;
    private int readPos;
    private int[] cachedWidths;
    /**
     * 19 slots; hideNotify also touches index 18.
     */
    private final Player[] players = new Player[19];
    private boolean hasContinue;
    private byte[] chunkData;
    private byte[] paletteData;
    private Graphics bgGraphics;
    private Image coinIcon;
    private byte[] frameBuffer;
    private Image[] tileImages;
    private Image[] shadowImages;
    private Image[][] imgTiles;
    private final byte[] textData = new byte[7444];
    private Image font0Image;
    private final byte[] font0Data = new byte[665];
    private Image font1Image;
    private final byte[] font1Data = new byte[665];
    private Image activeFont;
    private byte[] activeMetrics;
    private int hpBarWidth;
    private int labelPadding;
    private int cursor;
    private int cursorEnd;
    private int glyphIndex;
    private boolean fadingIn;
    private int battleStartFrame;
    private int drawPhase;
    private Image imageCursor;
    private Image arrowImage;
    private Image cancelImage;
    private int bonusIndex;
    private int exitStep;
    private int subMenuState;
    private int counter;
    private String loadingText;
    private int selectedIndex = 0;
    private boolean hasSaveData;
    private boolean hasPurchase = false;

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
        if (null == this.mapData2) {
            byte[] palette = new byte[49];
            this.openResource("/shadow.dat");
            this.readFully(palette, 0, 0, 45);
            this.writeCrc(palette, 37, 7, 0, 45);
            int count = this.readByte() & 255;

            // Two bytes per shadow, read before its size.
            this.mapData2 = new byte[count << 1];
            this.shadowImages = new Image[count];

            for (int index = 0; index < count; ++index) {
                this.mapData2[index << 1] = this.readByte();
                this.mapData2[(index << 1) + 1] = this.readByte();
                int width = this.readByte() & 255;
                int height = this.readByte() & 255;
                // A width of 5 and height of 4 give 3 * 4 + 4 = 16 bytes.
                this.shadowImages[index] = this.buildImage(palette, 0, this.buildPacket(width, height, (width + 1 >> 1) * height + height));
            }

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
            this.readFully(this.paletteData, destOffset, sourceOffset, 45);
            this.writeCrc(this.paletteData, 37, 7, destOffset, 45);
            sourceOffset += 45;
            destOffset += 49;
        }

        this.closeResource();
    }

    private void setLanguage(int languageIndex) {
        bonusIndex = languageIndex;

        if (bonusIndex == 0) {
            loadingText = "Please wait";
        }

        if (bonusIndex == 1) {
            loadingText = "S'il vous plait attendre";
        }

        if (bonusIndex == 2) {
            loadingText = "Favore attendere";
        }

        if (bonusIndex == 3) {
            loadingText = "Bitte warten";
        }

        if (bonusIndex == 4) {
            loadingText = "Espera, por favor";
        }

        if (bonusIndex == 5) {
            loadingText = "Por favor espere";
        }

        // MSGTABLE has six entries, so languageIndex must be 0 to 5 or this throws.
        loadResource(new StringBuffer().append("/text-").append(languageIndex).append(".dat").toString(), textData, 563, MSGTABLE[languageIndex]);

        if (MODE_FREE_PLAY == mode) {
            // activeSprite doubles as the loop variable and ends equal to entityTable.length.
            for (activeSprite = 0; entityTable.length != activeSprite; activeSprite += 33) {
                if (ENTITY_TYPE_GOAL == entityTable[activeSprite]) {
                    entityTable[activeSprite + 27] = bonusIndex;
                }
            }

            // Keeps phases 6 to 11 pointing at the entry for the new language.
            if (6 <= drawPhase && drawPhase < 12) {
                drawPhase = languageIndex + 6;
            }
        }
    }

    private boolean loadFramesStep() {
        // Each tile uses two map bytes, so this resumes right after the tiles built by earlier
        // calls.
        int pos = this.cooldown + (this.loadedImages << 1);
        int count;
        int remaining;
        // At most count/8 + 1 tiles are built per call. For 40 tiles that is 6 per call over 7
        // calls, so the caller repeats until this returns true.
        for (count = this.tileImages.length, remaining = (count / 8) + 1; remaining > 0 && loadedImages < count; --remaining) {
            // The high nibble of the first byte picks one of the 16 palette numbers stored from
            // mapData[1].
            int tilePaletteIndex = this.mapData[((this.mapData[pos] & 240) >> 4) + 1] & 255;
            System.arraycopy(this.paletteData, tilePaletteIndex * 49, this.frameBuffer, 44, 49);

            int limit;
            // The low nibble and the next byte form a 12-bit frame number (0 to 4095). Frame data
            // is re-read only when it differs from the last one, so repeated frames reuse
            // frameBuffer with only the palette swapped.
            if (frameLimit != (limit = (this.mapData[pos++] & 15) << 8 | this.mapData[pos++] & 255)) {
                this.frameLimit = limit;
                this.skipTo(72 * this.frameLimit);
                this.writeZlibStream(this.frameBuffer, 121, 95, 12, 12);
            }

            try {
                this.tileImages[this.loadedImages] = Image.createImage(this.frameBuffer, 0, 225);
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
        this.imgTiles = new Image[spriteCount][];
        if (0 != spriteCount) {
            this.openResource("/sprite.dat");
            byte[] offsetTable = new byte[(int) this.readByte() << 2];

            this.readFully(offsetTable, 0, this.readPos, offsetTable.length);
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
                    this.skipTo((offsetTable[spriteId << 2] & 255) << 32 | (offsetTable[(spriteId << 2) + 1] & 255) << 16 | (offsetTable[(spriteId << 2) + 2] & 255) << 8 | offsetTable[(spriteId << 2) + 3] & 255);
                    packets = new byte[frameCount = this.readByte() & 255][];
                    frameSets[frameSetIndex] = new byte[frameCount << 1];
                } else {
                    frameCount = packets.length;
                }

                this.spriteFrames[slot + 1] = frameSetIndex;
                this.imgTiles[spriteIndex] = new Image[frameCount];
                Image[] images = this.imgTiles[spriteIndex];
                byte[] frameOffsets = frameSets[frameSetIndex];

                for (int frame = 0; frame < frameCount; ++frame) {
                    if (lastSpriteId != spriteId) {
                        frameOffsets[frame << 1] = this.readByte();
                        frameOffsets[(frame << 1) + 1] = this.readByte();
                        int width = this.readByte() & 255;
                        int height = this.readByte() & 255;
                        // For a 5 by 4 frame the packet is (8 >> 1) * 4 = 16 bytes.
                        packets[frame] = this.buildPacket(width, height, (width + 3 >> 1) * height);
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
     * Must run after loadSprites and loadAnimations. It uses spriteFrames and animLengths and then
     * drops both, so a second call without reloading throws.
     */
    private void loadEntities() {
        this.layerCount = this.mapData[this.readPos++];
        this.layoutIndex = this.readPos;

        int total = 0;
        int index;
        for (index = this.layerCount; index > 0; --index) {
            total += this.mapData[this.readPos++] & 255;
        }

        this.entityLinks = new int[total << 1];
        // Each entity takes 33 ints. Slot 0 is the type, 23 the animation length, 31 the sprite
        // slot and 32 the frame set index; setLanguage writes slot 27 for goals.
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
            this.entityTable[this.activeSprite + 23] = this.animLengths[type];
            this.entityTable[this.activeSprite + 31] = spriteSlot;
            this.entityTable[this.activeSprite + 32] = this.spriteFrames[(spriteSlot << 1) + 1];
            this.spawnEntity(type, x, y);
            this.activeSprite += 33;
        }

        this.animLengths = null;
        this.spriteFrames = null;
    }

    private void loadOffsets() {
        this.layerStarts = new int[this.layerCount];
        // Layer data begins after three header bytes per layer.
        int base = this.readPos + (this.layerCount * 3);

        for (int layer = 0; layer < this.layerCount; ++layer) {
            this.layerStarts[layer] = base + this.elapsedTicks;
            // Each cell takes two bytes. Starting from zero, layers of 10x8 and 5x4 start at base
            // and base+160. Their total of 200 puts cellTableOffset at base+800.
            this.elapsedTicks += (this.mapData[this.readPos++] & 255) * (this.mapData[this.readPos++] & 255) << 1;
            ++this.readPos;
        }

        this.cellTableOffset = base + (this.elapsedTicks << 2);
        // One past the last valid layer index.
        this.currentLayer = this.layerCount;
        this.findTriggerAt(-1, -1);
    }

    private void loadAnimations() {
        this.openResource("/anim.dat");
        // This is a signed byte, so the count must stay below 128.
        byte count = this.readByte();

        this.animLengths = new int[count];

        for (int i = 0; i < count; ++i) {
            this.animLengths[i] = (this.readByte() & 255) << 8 | this.readByte() & 255;
        }

        // Only the first load fills colorRgb and animData; later loads refresh animLengths only.
        if (null == this.animData) {
            for (int i = 0; i < 3; ++i) {
                // The file needs at least three entries for this copy.
                this.colorRgb[i] = this.animLengths[i];
            }

            // Reads up to byte 1335, relying on readPos to track how much has been consumed.
            this.animData = this.readBytes(this.readPos, 1335 - this.readPos);
        }

        this.closeResource();
    }

    private void drawPanel(int centerY, int height) {
        graphics.setColor(16777215);
        // The rings sit one pixel apart, white at x 9 and 12 and blue at 10 and 11, with the fill
        // from 13. For height 20 the fill covers rows centerY-2 to centerY+21 and the outer ring
        // spans centerY-6 to centerY+25.
        graphics.drawRect(9, centerY - 2 - 4, 157, height + 2 + 2 + 7);
        graphics.drawRect(12, centerY - 2 - 1, 151, height + 2 + 2 + 1);

        graphics.setColor(2068437);
        graphics.drawRect(10, centerY - 2 - 3, 155, height + 2 + 2 + 5);
        graphics.drawRect(11, centerY - 2 - 2, 153, height + 2 + 2 + 3);

        graphics.setColor(13822451);
        graphics.fillRect(13, centerY - 2, 150, height + 2 + 2);
    }

    private void drawMessage(int textIndex, int scroll, boolean addPadding) {
        int width = getTextHeight(textIndex);

        drawPanel(50, width);
        // Anchor 20 is TOP | LEFT.
        drawText(textIndex, 15, 50, 20);
        if (addPadding) {
            drawScrollMarkers(46, width + 2 + 2 + 2 + 2);
        }
    }

    private void drawTextBox(int textIndex, int y) {
        drawPanel(y, getTextHeight(textIndex));
        // Anchor 17 is TOP | HCENTER, and x 88 is the middle of the 176-pixel width.
        drawText(textIndex, 88, y, 17);
    }

    private void selectFont(boolean useFont0) {
        // All text drawing uses hpBarWidth as the line height and labelPadding as the width of a
        // space.
        if (useFont0) {
            activeFont = font0Image;
            activeMetrics = font0Data;
            hpBarWidth = 18;
            labelPadding = 3;
            return;
        }

        activeFont = font1Image;
        activeMetrics = font1Data;
        hpBarWidth = 13;
        labelPadding = 2;
    }

    private void drawScrollMarkers(int scroll, int width) {
        graphics.setClip(83, scroll - 7, 10, width + 7 + 7);
        graphics.drawImage(arrowImage, 83, scroll - 7 - 6, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(arrowImage, 83, scroll + width, Graphics.TOP | Graphics.LEFT);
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

    private void drawNavIcons(boolean left, boolean right) {
        if (left) {
            graphics.drawImage(cancelImage, 152, 184, Graphics.TOP | Graphics.LEFT);
        }
        if (right) {
            graphics.drawImage(imageCursor, 3, 184, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawText(int textIndex, int x, int y, int align) {
        byte[] glyphData = textData;

        int ptr = getGlyphOffset(textIndex);
        cursor = x;
        cursorEnd = y;
        // Each string starts with a length byte followed by glyph indices, where 255 is a space
        // and 254 a line break.
        int end = (glyphData[ptr] & 255) + ptr + 1;
        // The bits are the MIDP anchors: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER. The vertical
        // offset is computed once for the whole text; the horizontal one is recomputed for every
        // line.
        if (0 != (align & 8)) {
            cursor -= measureTextWidth(ptr);
        } else if (0 != (align & 1)) {
            cursor -= measureLineWidth(ptr + 1, end) >> 1;
        }
        if (0 != (align & 32)) {
            cursorEnd -= measureTextHeight(ptr);
        } else if (0 != (align & 2)) {
            cursorEnd -= measureTextHeight(ptr) >> 1;
        }

        for (++ptr; ptr != end; ++ptr) {
            glyphIndex = glyphData[ptr] & 255;
            if (255 == glyphIndex) {
                cursor += labelPadding;
            } else if (254 == glyphIndex) {
                if (0 != (align & 8)) {
                    cursor = x - measureTextWidth(ptr + 1);
                } else if (0 != (align & 1)) {
                    cursor = x - (measureLineWidth(ptr + 1, end) >> 1);
                } else {
                    cursor = x;
                }
                // hpBarWidth serves as the line height.
                cursorEnd += hpBarWidth;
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
    private int getGlyphOffset(int index) {
        byte[] data = textData;
        int i1 = index << 1;
        if (18 <= index) {
            i1 += 527;
        }
        return (data[i1] << 8) | (data[i1 + 1] & 255);
    }

    private int measureTextHeight(int ptr) {
        // The height is one line plus one per 254 marker, so two breaks give 3 * hpBarWidth.
        int result = hpBarWidth;
        int end = (textData[ptr++] & 255) + ptr;
        while (ptr != end) {
            if (254 == (textData[ptr++] & 255)) {
                result += hpBarWidth;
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
                lineWidth += labelPadding;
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
                lineWidth += labelPadding;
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
        return measureTextHeight(getGlyphOffset(textIndex));
    }

    private int getTextWidth(int textIndex) {
        return measureTextWidth(getGlyphOffset(textIndex));
    }

    private void drawString(String text, int x, int y, int align) {
        this.cursor = 15;
        this.cursorEnd = y;
        int length = text.length();
        for (int i = 0; i != length; ++i) {
            // Characters are used directly as glyph indices, so only values below 133 are valid.
            this.glyphIndex = text.charAt(i);
            if (32 == this.glyphIndex) {
                this.cursor += this.labelPadding;
            } else if (10 == this.glyphIndex) {
                this.cursor = 15;
                this.cursorEnd += this.hpBarWidth;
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
        int y = cursorEnd + metrics[base];
        int width = metrics[base + 1];
        int height = metrics[base + 2];

        // The clip exposes only this glyph's cell while the whole font image is drawn shifted.
        graphics.setClip(cursor, y, width, height);
        graphics.drawImage(activeFont, cursor - (metrics[base + 3] & 255), y - (metrics[base + 4] & 255),
                Graphics.LEFT | Graphics.TOP);
        cursor += width - 1;
    }

    /**
     * coinIcon is a strip of 7-pixel digits, and shifting it left by digit*7 under a 7-pixel clip
     * shows one digit. Values 0 to 100 are handled, with 100 drawn as 1, 0, 0.
     */
    private void drawNumber(int number, int x, int y) {
        if (10 <= number) {
            int digit;
            if (100 == number) {
                graphics.setClip(x, y, 7, 11);
                graphics.drawImage(coinIcon, x - 7, y, Graphics.LEFT | Graphics.TOP);
                x += 7;
                digit = 0;
            } else {
                digit = number / 10;
            }
            graphics.setClip(x, y, 7, 11);
            graphics.drawImage(coinIcon, x - digit * 7, y, Graphics.LEFT | Graphics.TOP);
            x += 7;
        }
        int digit = number % 10;
        graphics.setClip(x, y, 7, 11);
        graphics.drawImage(coinIcon, x - digit * 7, y, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * MIDP calls this when the canvas leaves the screen. With hasContinue set, it blocks the
     * calling thread for about 700 ms.
     */
    protected void hideNotify() {
        if (5 == currentState) {
            hasPlayed = true;
        }
        isGameRunning = true;
        try {
            // Any exception here, including one from an empty slot, is ignored.
            players[18].getMediaTime();
        } catch (Exception e) {
        }
        if (hasContinue) {
            playMusic(0, false);
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
            }
            muteMusic();
            hasPurchase = true;
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }
        }
        if (canResume && !canAttack && 6 == currentState) {
            fadingIn = true;
            hasSaveData = true;
            // Records the frame at which the canvas was hidden.
            battleStartFrame = animFrame;
            exitStep = 0;
            subMenuState = 0;
            counter = 4;
        }
        clearKeys();
        stopAllAudio();
    }

    private void exitApp() {
        // notifyDestroyed does not invoke destroyApp, so records are written first.
        syncRecords();
        midlet.notifyDestroyed();
    }

}
