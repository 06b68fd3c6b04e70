import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Writes every resource the game loads into src/main/resources, in its plainest working form:
 * flat-colour art, placeholder texts (each id's own number in the game's glyph code), silent
 * sounds and stages that hold only what the game's jobs need.
 *
 * Run from the project root: java src/tools/java/GenerateResources.java
 */
public class GenerateResources {

    static final File OUT = new File("src/main/resources");

    /** Byte sizes the code reads (GameCanvas stageFileSizes, textFileSizes and the fixed reads). */
    static final int[] STAGE_SIZE = {43138, 68618, 32076, 31370, 31002, 9089, 22418, 49048, 50492,
            9487, 71842, 39728, 45965, 9510, 57801, 66980, 50735, 31746};
    static final int[] TEXT_SIZE = {5953, 6881, 6832, 6857, 6529, 6288};
    static final int CHUNK_SIZE = 84, ANIM_SIZE = 1335, TEXT_INDEX_SIZE = 563, FONT_SIZE = 665,
            BORDER_SIZE = 1602;

    /** Sprite ids = entity types 0..50; anim.dat and sprite.dat cover all of them. */
    static final int TYPES = 51;
    /** Tile t is tile.dat frame t and shows collision attribute t (0..18). */
    static final int TILES = 19;

    // Collision attributes (plane 3 holds 38*a + 2*b + d; a uniform cell is 40*a).
    static final int HOT = 0, WARM = 1, FLOOR = 2, COOL = 3, COLD = 4, SLOPE = 5, STEP = 13,
            WALL = 14, HOLE = 15, WATER = 16, RAISED = 17, TRIGGER = 18;

    public static void main(String[] args) throws IOException {
        // Every write goes into OUT, so the directory has to exist before the first file is
        // opened.
        OUT.mkdirs();
        byte[] chunk = chunk();
        write("chunk.dat", chunk);
        write("palette.dat", palettes());
        write("shadow.dat", pad(palette(0), 46)); // one palette entry and a shadow count of 0
        write("anim.dat", anim());
        write("sprite.dat", sprites());
        write("tile.dat", tiles());
        stages();
        texts();
        fonts();
        write("title-text-border.dat", new byte[BORDER_SIZE]); // start (0,0), every step (0,0)
        write("sound.dat", sounds());
        write("music.dat", music());
        pngs();
        System.out.println("resources written to " + OUT);
    }

    // ---------------------------------------------------------------- byte helpers

    static class Buf extends ByteArrayOutputStream {
        /**
         * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so a value above 255 wraps
         * silently. Every wider helper relies on this.
         */
        Buf u8(int... v) { for (int b : v) write(b); return this; }
        /**
         * Big-endian: 0x1234 is written as 0x12 then 0x34.
         */
        Buf u16(int v) { return u8(v >> 8 & 255, v & 255); }
        /**
         * The unsigned shift keeps negative ints such as CRCs intact, so 0xAE426082 is written as
         * AE 42 60 82.
         */
        Buf u32(int v) { return u16(v >>> 16).u16(v & 0xFFFF); }
        Buf bytes(byte[] b) { write(b, 0, b.length); return this; }
        /**
         * Each char contributes only its low byte, so strings must stay within ASCII.
         */
        Buf ascii(String s) { for (char c : s.toCharArray()) write(c); return this; }
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
    }

    /**
     * Zero-fills the tail up to the exact size the game reads. Data longer than that throws
     * instead of being cut.
     */
    static byte[] pad(byte[] data, int size) {
        if (data.length > size) throw new IllegalStateException("data " + data.length + " > " + size);
        byte[] out = new byte[size];
        System.arraycopy(data, 0, out, 0, data.length);
        return out;
    }

    static int crc(byte[] b, int off, int len) {
        CRC32 c = new CRC32();
        c.update(b, off, len);
        // CRC32 returns an unsigned 32-bit value in a long. The cast keeps the low 32 bits, which
        // u32 writes back unchanged.
        return (int) c.getValue();
    }

    // ---------------------------------------------------------------- PNG pieces

    /** The 84-byte template: a 12x12 4-bit indexed PNG with an empty stored IDAT block. */
    static byte[] chunk() {
        // Byte count: signature 8, IHDR 25, PLTE 11, tRNS 13, IDAT 15, IEND 12 = 84.
        Buf b = new Buf();
        b.u8(0x89, 'P', 'N', 'G', 13, 10, 26, 10);
        // IHDR: 12x12, bit depth 4, colour type 3 (indexed), then default compression, filter and
        // no interlace.
        b.u32(13).ascii("IHDR").u32(12).u32(12).u8(4, 3, 0, 0, 0);
        // Offset 12 skips the 8-byte signature and the length field; 17 = 4 type bytes + 13 data
        // bytes.
        b.u32(crc(b.toByteArray(), 12, 17));
        // Declared as 48 bytes (16 colours x 3) but only colour 0 is here and no CRC follows. A
        // 45-byte palette.dat entry is exactly the missing part.
        b.u32(48).ascii("PLTE").u8(0, 0, 0);           // colour 0; colours 1..15 come from palettes
        int t = b.size();
        b.u32(1).ascii("tRNS").u8(0);                   // colour 0 is transparent
        // t + 4 skips the length field; 5 = 4 type bytes + 1 data byte.
        b.u32(crc(b.toByteArray(), t + 4, 5));
        // 95 = 2 zlib header + 5 block header + 84 row bytes + 4 Adler-32. Only the first 7 are in
        // the template.
        b.u32(95).ascii("IDAT").u8(0x78, 0x01);         // zlib header, then one stored block
        // Deflate stores LEN and its one's complement NLEN little-endian: LEN 0x0054, NLEN 0xFFAB.
        b.u8(1, 84, 0, ~84 & 255, 0xFF);                // BFINAL, LEN = 84 (12 rows of 1 + 6 bytes)
        // 0xAE426082 is the fixed CRC-32 of an IEND chunk with no data.
        b.u32(0).ascii("IEND").u32(0xAE426082);
        return check(b.toByteArray(), CHUNK_SIZE);
    }

    static byte[] check(byte[] data, int size) {
        if (data.length != size) throw new IllegalStateException("size " + data.length + " != " + size);
        return data;
    }

    /** Tile colours (palette 0): index = 1 + attribute group, plain and distinct. */
    static final int[] TILE_RGB = {0xC04020, 0xD08040, 0x80C060, 0x60A0C0, 0xC0E0FF, 0xA08060,
            0x806040, 0x707070, 0x303030, 0x101010, 0x2040C0, 0xB0B040, 0xC040C0, 0xE0E0E0, 0x409040};
    /** Sprite colours (palette 1): type t uses index 1 + t % 15. */
    static final int[] SPRITE_RGB = {0xFF4040, 0x4080FF, 0xFFFFFF, 0xFF8000, 0x00C000, 0xFFFF00,
            0x00FFFF, 0xFF00FF, 0x804000, 0x8000FF, 0x008080, 0x808000, 0xFF80C0, 0x000080, 0x404040};

    /** One palette.dat entry: RGB of colours 1..15 (45 bytes). */
    static byte[] palette(int n) {
        // Only entry 1 holds sprite colours. Entries 0 and 2..136 all repeat the tile colours.
        int[] rgb = n == 1 ? SPRITE_RGB : TILE_RGB;
        Buf b = new Buf();
        // 3 bytes per colour x 15 colours = 45 bytes. Colour 0 is never stored here.
        for (int c : rgb) b.u8(c >> 16 & 255, c >> 8 & 255, c & 255);
        return b.toByteArray();
    }

    static byte[] palettes() {
        Buf b = new Buf();
        // 137 entries x 45 bytes = 6165 bytes.
        for (int n = 0; n < 137; n++) b.bytes(palette(n));
        return b.toByteArray();
    }

    /** Rows of 4-bit pixels as the loaders read them: (w+1)>>1 bytes per row, no filter byte. */
    static byte[] pixels(int w, int h, int index) {
        // 12 px gives 6 bytes. An odd width rounds up (5 gives 3) and its last low nibble is
        // padding.
        byte[] row = new byte[(w + 1) >> 1];
        // The index fills both nibbles, so it must be 0..15. Index 0 is the transparent colour.
        java.util.Arrays.fill(row, (byte) (index << 4 | index));
        Buf b = new Buf();
        for (int y = 0; y < h; y++) b.bytes(row);
        return b.toByteArray();
    }

    /** Tile frame t (72 bytes) is one flat colour for collision attribute t. */
    static int tileColour(int attr) {
        if (attr <= COLD) return 1 + attr;      // floors and temperature zones: 1..5
        // Attributes 5..8 all map to index 6 and 9..12 to index 7, so slope tiles look alike in
        // groups of four.
        if (attr < STEP) return attr < 9 ? 6 : 7; // slopes
        return attr - 5;                         // 13..18 -> 8..13
    }

    static byte[] tiles() {
        Buf b = new Buf();
        // Frames follow attribute order, 72 bytes each (12 rows x 6), 1368 in all. stage() maps
        // tile t to frame t.
        for (int t = 0; t < TILES; t++) b.bytes(pixels(12, 12, tileColour(t)));
        return b.toByteArray();
    }

    /** sprite.dat: count, offset table (BE32 with a zero top byte), one 12x12 frame per id. */
    static byte[] sprites() {
        // 5 header bytes plus 72 pixel bytes per sprite.
        int blockSize = 1 + 4 + 72;
        Buf b = new Buf().u8(TYPES);
        // Offsets count from the file start, past the count byte and the 51 x 4 table: id 0 is at
        // 205, id 1 at 282.
        for (int id = 0; id < TYPES; id++) b.u32(1 + 4 * TYPES + id * blockSize);
        for (int id = 0; id < TYPES; id++) {
            // 1 frame; anchor ax = 6 (centre), ay = 12 (feet; also the collision height, >= 1)
            b.u8(1, 6, 12, 12, 12).bytes(pixels(12, 12, 1 + id % 15));
        }
        return b.toByteArray();
    }

    /**
     * anim.dat: count, typeAnimationOffsets (all 2, so every type shares one record), then animData:
     * two bytes [1, 0] and the record at 2: ground box ox 5, oy 5, w 10, h 10, an unused byte,
     * 7 animation headers [6 frames, 1 entry, R] all pointing at one entry "range 0x00 + six
     * times frame 0". Six frames satisfy every frame-count trap (player anim 3, type 21 anim 2,
     * type 20 frozen at the language index). The two leading bytes serve type 40, which spawns
     * without an animation: until its first update it counts animData[0] = 1 frame and draws
     * frame animData[1] = 0.
     */
    static byte[] anim() {
        Buf b = new Buf().u8(TYPES);
        // Offsets are relative to animData, which starts after the count byte and this 102-byte
        // table. 2 skips the two bytes kept for type 40.
        for (int t = 0; t < TYPES; t++) b.u16(2);
        b.u8(1, 0);
        // The ground box and the unused byte take record offsets 0..4, so the headers sit at
        // 5..25.
        b.u8(5, 5, 10, 10, 0);
        // R is the distance from a header's start to the shared entry at record offset 26: header
        // 0 gives 5 + 21, header 6 gives 23 + 3.
        for (int i = 0; i < 7; i++) b.u8(6, 1, 21 - 3 * i);
        b.u8(0, 0, 0, 0, 0, 0, 0);
        // Everything past the shared entry is zero up to 1335 bytes.
        return pad(b.toByteArray(), ANIM_SIZE);
    }

    // ---------------------------------------------------------------- stages

    static class Layer {
        final int cols, rows;
        final int[] cells;
        final List<int[]> ents = new ArrayList<int[]>();
        final Buf triggers = new Buf(), paths = new Buf();
        int triggerCount, pathCount;

        Layer(int cols, int rows) {
            this.cols = cols;
            this.rows = rows;
            cells = new int[cols * rows];
            // The default cell is 80 = 40 x FLOOR: plain floor showing tile 2.
            java.util.Arrays.fill(cells, 40 * FLOOR);
        }

        /** Fills cells x1..x2, y1..y2 (inclusive) with a uniform attribute. */
        Layer fill(int x1, int y1, int x2, int y2, int attr) {
            // 40a = 38a + 2a with d = 0, and 40a / 38 floors back to a for every a up to 18 (720 /
            // 38 = 18).
            return cells(x1, y1, x2, y2, 40 * attr);
        }

        Layer cells(int x1, int y1, int x2, int y2, int value) {
            for (int y = y1; y <= y2; y++)
                for (int x = x1; x <= x2; x++) cells[y * cols + x] = value;
            return this;
        }

        /** An entity at the centre of cell (cx, cy). */
        Layer ent(int type, int cx, int cy) {
            // 256 units make one 12-px cell, so +128 is the centre: cell 3 becomes 896 units = 42
            // px.
            return entAt(type, cx * 256 + 128, cy * 256 + 128);
        }

        /** An entity at raw position units (pixel = v * 12 / 256). */
        Layer entAt(int type, int vx, int vy) {
            ents.add(new int[] {type, vx, vy});
            return this;
        }

        /** A trigger over cells x1..x2, y1..y2; the cells get attribute 18. */
        Layer trigger(int x1, int x2, int y1, int y2, int type, int... payload) {
            // The argument order is x1, x2, y1, y2, unlike fill's x1, y1, x2, y2. The record keeps
            // the trigger order.
            fill(x1, y1, x2, y2, TRIGGER);
            // Payload length depends on the trigger type. Each value is written as one byte.
            triggers.u8(x1, x2, y1, y2, type).u8(payload);
            triggerCount++;
            return this;
        }

        /** A launcher node at cell (x, y) with its destination cells (x, y pairs). */
        Layer path(int x, int y, int... dests) {
            // The destination count is dests.length / 2, so dests holds x, y pairs.
            paths.u8(x, y, dests.length / 2).u8(dests);
            pathCount++;
            return this;
        }
    }

    static void stage(int number, int track, Layer... layers) throws IOException {
        // Sprite records: slots 0, 1, 2 are the player's forms, then every other type used, ascending.
        TreeSet<Integer> types = new TreeSet<Integer>();
        for (Layer l : layers) for (int[] e : l.ents) types.add(e[0]);
        // The player forms are removed and then re-added first, so they always hold slots 0..2,
        // even on stages without them.
        types.remove(0); types.remove(1); types.remove(2);
        List<Integer> slots = new ArrayList<Integer>();
        slots.add(0); slots.add(1); slots.add(2);
        slots.addAll(types);
        if (slots.size() > 25) throw new IllegalStateException("stage " + number + ": too many types");

        Buf b = new Buf();
        // One tile palette slot, palette 0, followed by 19 two-byte tile entries.
        b.u8(1, 0).u16(TILES);                                // tile palette slots: [palette 0]
        for (int t = 0; t < TILES; t++) b.u8(t >> 8, t & 255); // tile t = slot 0, frame t
        b.u8(1, 1).u8(slots.size());                           // sprite palette slots: [palette 1]
        // Each sprite slot is two bytes: 0, then the sprite id.
        for (int id : slots) b.u8(0, id);
        b.u8(layers.length);
        for (Layer l : layers) b.u8(l.ents.size());
        for (Layer l : layers)
            for (int[] e : l.ents) b.u8(slots.indexOf(e[0])).u16(e[1]).u16(e[2]);
        // cols and rows are single bytes, so a layer is at most 255 cells each way.
        for (Layer l : layers) b.u8(l.cols, l.rows, 0);
        // The file stores plane by plane, each plane covering every layer in order. Planes 1 and 2
        // are all 0xFFFF.
        for (int plane = 0; plane < 4; plane++)
            for (Layer l : layers)
                for (int v : l.cells)
                    b.u16(plane == 0 ? v / 38 : plane == 3 ? v : 0xFFFF); // plane 0: tile of attribute a
        for (Layer l : layers) b.u8(l.triggerCount).bytes(l.triggers.toByteArray());
        for (Layer l : layers) b.u8(l.pathCount).bytes(l.paths.toByteArray());
        int size = STAGE_SIZE[number];
        // Padding stops 5 bytes short so the trailer always ends the file at its fixed size.
        // Oversized content throws in pad.
        byte[] data = pad(b.toByteArray(), size - 5);
        Buf all = new Buf().bytes(data);
        all.u8(128, 128, 128, 128, track); // push, friction, slope pull, hop factor, music track
        write("stage-" + number + ".dat", check(all.toByteArray(), size));
    }

    /** A normal-stage layer: 24x24 floor, player at (3,11), the exit at (20,11). */
    static Layer normal(int exitType) {
        return new Layer(24, 24).ent(1, 3, 11).ent(exitType, 20, 11);
    }

    static void stages() throws IOException {
        // Stage 0, tutorial: 60x60 so that the tutorial door's start cell (57,57) exists.
        stage(0, 4, new Layer(60, 60).ent(1, 50, 50).ent(10, 50, 45)
                .trigger(53, 54, 49, 51, 6, 110));                      // text trigger: page 110

        // Stage 1, hub. Layer 0 puts each sign under the label the code draws at a fixed place.
        Layer hub = new Layer(46, 88).ent(1, 30, 66)
                .ent(13, 15, 59)              // info sign, label 76 at (187,700)
                .ent(14, 26, 62)              // help sign, label 45 at (314,741)
                .ent(18, 34, 62)              // sound sign, label 126 at (410,741)
                .ent(20, 41, 63)              // language sign, label 18 at (500,744)
                .ent(12, 5, 63)               // tutorial door (row > 40: tier 0), label 87
                .ent(17, 20, 66)              // up-sell only, label 35 at (242,785)
                .ent(19, 27, 71)              // demo only, label 34 at (324,842)
                .ent(10, 8, 80)               // exit
                .trigger(29, 30, 59, 60, 2, 4, 14, 64, 1) // gate, label 107/108: door layer (4,14)
                .trigger(29, 30, 83, 84, 0)   // exit prompt, label 29/31 at (360,996)
                .trigger(41, 42, 81, 82, 5);  // prompt 82, label 81 at (503,966)
        Layer doors = new Layer(96, 20).trigger(1, 2, 16, 17, 1, 30, 63, 0); // back to the hub
        // Doors are 1408 units = 66 px apart: t = 2 gives 2304 units = 108 px, t = 17 gives 23424
        // units = 1098 px.
        for (int t = 2; t <= 17; t++) doors.entAt(12, 1408 * t - 512, 10 * 256 + 128); // x = 66T-24 px
        stage(1, 6, hub, doors);

        // Normal stages 2-4, 6-8, 10-12, 14-16.
        stage(2, 7, normal(10).ent(3, 12, 6)                          // sentry enemy
                .ent(22, 6, 11).ent(23, 7, 11).ent(24, 8, 11)          // gem, water drop, heart
                .fill(5, 13, 6, 15, HOT).fill(7, 13, 8, 15, WARM)       // temperature zones
                .fill(9, 13, 10, 15, COOL).fill(11, 13, 12, 15, COLD)
                .fill(16, 14, 16, 19, WALL));                           // wall
        stage(3, 7, normal(35).ent(21, 12, 5)                         // hopper enemy
                .ent(26, 6, 11).ent(28, 7, 12)                          // star, heart container
                .fill(6, 14, 8, 16, HOLE).fill(10, 14, 13, 17, WATER)); // hole, water
        Layer slopes = normal(10).ent(27, 12, 4)                       // chaser enemy
                .ent(4, 6, 8).ent(11, 8, 8).ent(9, 10, 11);              // pushers -x, +x; bumper
        for (int i = 0; i < 8; i++) slopes.fill(4 + 2 * i, 15, 5 + 2 * i, 16, SLOPE + i); // slopes 5..12
        stage(4, 7, slopes);
        stage(6, 9, normal(35).ent(40, 12, 5)                         // flyer enemy
                .ent(31, 6, 8).ent(32, 8, 8).ent(33, 10, 8)             // pushers -y, right-up, +y
                .fill(6, 14, 8, 16, STEP).fill(10, 14, 13, 16, RAISED)); // step block, raised ground
        stage(7, 9, normal(10).ent(41, 12, 4)                         // charger enemy
                .ent(37, 6, 8).ent(38, 8, 8).ent(39, 10, 8)             // pushers
                .ent(5, 6, 14).ent(6, 8, 14).ent(7, 10, 14).ent(8, 12, 14)); // obstacles
        stage(8, 9, normal(35)
                .ent(15, 6, 14).ent(16, 8, 14).ent(34, 10, 14).ent(44, 12, 14) // obstacles
                .ent(14, 14, 14).ent(48, 16, 14)                       // silent blockers
                .ent(29, 8, 8).ent(42, 11, 8).ent(43, 14, 8));          // blocks
        stage(10, 7, normal(10)
                .entAt(25, 7 * 256 + 40, 11 * 256 + 128)                 // launcher, left of its path node's centre
                .path(7, 11, 12, 5, 12, 17, 3, 22)                      // its node and targets
                .ent(36, 5, 15).ent(45, 9, 15)                          // form pads: vapour, ice
                .fill(15, 14, 18, 17, WATER)
                .fill(2, 20, 4, 23, WALL));                              // wall down to the map's edge: a landing there sinks out
        Layer upper = new Layer(24, 24).ent(35, 12, 12)               // exit on the second layer
                .trigger(6, 7, 5, 6, 3, 16, 5)                          // same-layer jump
                .trigger(6, 7, 18, 19, 4, 16, 18, 64)                   // same-layer jump with heading
                .trigger(20, 21, 11, 12, 2, 12, 3, 192, 0);             // back to layer 0 with heading
        stage(11, 7, new Layer(24, 24).ent(1, 3, 11).ent(3, 14, 4)
                .trigger(7, 8, 10, 12, 1, 3, 11, 1), upper);            // teleport to layer 1 at (3,11)
        stage(12, 7, normal(35).ent(22, 6, 11).ent(22, 7, 11)
                .cells(9, 9, 9, 13, 38 * WALL + 2 * FLOOR + 1)          // split cells: wall / floor
                .cells(11, 9, 11, 13, 38 * FLOOR + 2 * WALL));
        stage(14, 9, normal(10).ent(3, 10, 5).ent(21, 14, 5).ent(23, 6, 11));
        stage(15, 9, normal(35).ent(27, 10, 5).ent(40, 14, 5).ent(24, 6, 11));
        stage(16, 9, normal(10).ent(41, 12, 5).ent(22, 6, 11).ent(26, 7, 11));

        // Boss stages: the boss is spawned on layer 0 (the HUD divides by its energy there).
        stage(5, 8, boss(30, 10));
        stage(9, 8, boss(46, 35));
        stage(13, 8, boss(47, 10));
        // Stage 17: the boss's death moves the player to layer 1, cell (15,46), facing up.
        // A star (26) two cells from the player: its invulnerability lets contact hurt the boss.
        stage(17, 8, boss(30, 35).ent(26, 5, 10), new Layer(20, 50).ent(10, 15, 40));
    }

    static Layer boss(int type, int exitType) {
        return new Layer(20, 20).ent(1, 3, 10).ent(type, 12, 10).ent(exitType, 10, 17);
    }

    // ---------------------------------------------------------------- texts and fonts

    /** A placeholder string in glyph code: the id's digits ('0'..'9' = glyphs 48..57). */
    static byte[] string(String glyphs) {
        // A length byte, then the characters: "7" becomes [1, '7'].
        return new Buf().u8(glyphs.length()).ascii(glyphs).toByteArray();
    }

    static void texts() throws IOException {
        // text.dat: offsets of ids 0..17 (absolute in textData, which starts with this file).
        Buf table = new Buf(), strings = new Buf();
        for (int id = 0; id < 18; id++) {
            // 18 two-byte offsets fill the first 36 bytes: id 0 is at 36, id 9 at 54, and id 10 at
            // 56 (ids 10..17 take three bytes each).
            table.u16(36 + strings.size());
            strings.bytes(string(String.valueOf(id)));
        }
        write("text.dat", pad(table.bytes(strings.toByteArray()).toByteArray(), TEXT_INDEX_SIZE));

        // text-N.dat: offsets of ids 18..126 (textData holds this file at 563), then strings.
        for (int lang = 0; lang < 6; lang++) {
            table = new Buf();
            strings = new Buf();
            for (int id = 18; id <= 126; id++) {
                // 109 ids x 2 = 218 table bytes, so id 18's string sits at 563 + 218 = 781 in
                // textData.
                table.u16(TEXT_INDEX_SIZE + 218 + strings.size());
                // Id 105 is the door label: the code writes two digits into glyphs 1 and 3.
                strings.bytes(string(id == 105 ? "1-1" : id + "." + lang));
            }
            write("text-" + lang + ".dat", pad(table.bytes(strings.toByteArray()).toByteArray(), TEXT_SIZE[lang]));
        }
    }

    /**
     * font-N.dat: 133 glyphs x [yoff, width, height, srcX, srcY]; glyph g sits in cell (g%16, g/16)
     * of font-N.png. Each glyph is a flat block one pixel narrower than its advance (width - 1).
     */
    static void fonts() throws IOException {
        font(0, 8, 12, 7, 12, 2);  // menu font, line height 18
        font(1, 7, 10, 6, 9, 2);   // body font, line height 13
    }

    static void font(int n, int cellW, int cellH, int w, int h, int yoff) throws IOException {
        Buf b = new Buf();
        // 16 cells per row and 9 rows, since 133 glyphs need 8 full rows plus 5.
        BufferedImage img = new BufferedImage(16 * cellW, 9 * cellH, BufferedImage.TYPE_INT_ARGB);
        for (int g = 0; g < 133; g++) {
            // Source positions are single bytes. In font 0 the largest x is 120 and the largest y
            // is 96.
            int x = g % 16 * cellW, y = g / 16 * cellH;
            b.u8(yoff, w, h, x, y);
            for (int py = 0; py < h; py++)
                for (int px = 0; px < w - 2; px++) img.setRGB(x + px, y + py, 0xFF203060);
        }
        // 133 glyphs x 5 bytes = 665.
        write("font-" + n + ".dat", check(b.toByteArray(), FONT_SIZE));
        ImageIO.write(img, "png", new File(OUT, "font-" + n + ".png"));
    }

    // ---------------------------------------------------------------- sound

    /** 18 entries [len BE16][AMR-NB: "#!AMR\n" + one 12.2 kbit/s frame of silence]. */
    static byte[] sounds() {
        Buf b = new Buf();
        for (int i = 0; i < 18; i++) {
            // 0x3C is the AMR-NB header for mode 7 (12.2 kbit/s) with the quality bit set. That
            // mode's frame is 1 + 31 bytes.
            byte[] amr = new Buf().ascii("#!AMR\n").u8(0x3C).bytes(new byte[31]).toByteArray();
            // Each entry is 2 + 38 = 40 bytes, 720 in all.
            b.u16(amr.length).bytes(amr);
        }
        return b.toByteArray();
    }

    /** Tracks 0..10, each [len BE16][SMF format 0: one short note and the end of track]. */
    static byte[] music() {
        Buf b = new Buf();
        for (int track = 0; track <= 10; track++) {
            // Note-on at delta 0, note-off after 0x60 = 96 ticks (one quarter note at the division
            // below), then end of track. Keys run 60..70, one per track.
            byte[] events = new Buf().u8(0x00, 0x90, 60 + track, 64, 0x60, 0x80, 60 + track, 64,
                    0x00, 0xFF, 0x2F, 0x00).toByteArray();
            // Format 0, one track, 96 ticks per quarter note. Each file is 14 + 8 + 12 = 34 bytes.
            byte[] midi = new Buf().ascii("MThd").u32(6).u16(0).u16(1).u16(96)
                    .ascii("MTrk").u32(events.length).bytes(events).toByteArray();
            b.u16(midi.length).bytes(midi);
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- PNG files

    static void png(String name, int w, int h, int argb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        ImageIO.write(img, "png", new File(OUT, name));
    }

    static void pngs() throws IOException {
        int clear = 0x00000000;
        png("konami.png", 100, 21, 0xFFC00000);       // logo, at (44,93)
        png("konami-mask.png", 100, 21, clear);       // over the 100x21 colour ramp
        png("flag.png", 25, 102, 0xFF4060C0);         // 6 flags of 25x17
        png("sound.png", 40, 65, 0xFF40A040);         // on: rows 0..36, off: rows 37..64
        png("title-text.png", 126, 41, 0xFFFFC000);
        png("title-back.png", 150, 60, 0xFF2060C0);
        png("title-rainbow.png", 77, 40, 0xFFC060C0);
        png("lifebar.png", 60, 17, 0xFFE02020);       // 5 cells of 12x17
        png("waterdrop.png", 24, 13, 0xFF2080FF);     // 2 cells of 12x13
        png("arrow.png", 34, 13, 0xFF000000);         // arrows and marker cells
        png("ok.png", 20, 20, 0xFF00A000);
        png("cancel.png", 20, 20, 0xFFA00000);
        png("ending.png", 158, 132, 0xFF80C0FF);
        png("pause.png", 170, 14, 0xFF303030);        // bottom soft-key bar at (3,192)
        png("box-text.png", 8, 8, 0xFFFFFFFF);        // loaded and discarded
        png("box-boss.png", 8, 8, 0xFFFFFFFF);        // loaded and discarded
        // Alpha 0x40, 0x80 and 0xC0 give about 25, 50 and 75 percent cover.
        png("shutter-25.png", 176, 2, 0x40000000);    // fade patterns, tiled every 2 px
        png("shutter-50.png", 176, 2, 0x80000000);
        png("shutter-75.png", 176, 2, 0xC0000000);
        png("thermometer.png", 72, 8, 0xFFA0A0A0);    // at (4,10)
        png("icon-state.png", 42, 14, 0xFF2080FF);    // 3 cells of 14x14, one per form
        png("button-star.png", 10, 10, 0xFFFFFFFF);
        png("button-hash.png", 10, 10, 0xFFFFFFFF);
        png("lock.png", 7, 7, 0xFFFF0000);            // corner marks (also rotated)
        png("alteration.png", 93, 35, 0x80FFFFFF);    // 3 cells of 31x35
        png("knockout.png", 87, 18, 0xFFFFFF00);      // 3 cells of 29x18
        png("float.png", 30, 26, 0x8080C0FF);         // 2 cells of 30x13
        png("thunder.png", 24, 24, 0xFFFFFF00);       // drawRegion 12x12 at up to (12,12)
        png("starlight.png", 120, 26, 0x80FFFF80);    // 4 cells of 30x26
        png("getitem.png", 126, 37, 0x80FFFFFF);      // 6 cells of 21x37
        png("spitting-indicator.png", 5, 15, 0xFFFFFFFF); // 3 cells of 5x5
        png("enemy-lifebar.png", 24, 18, 0xFFFF0000); // drawRegion 6x6 at up to (18,12)
        png("counter-eau.png", 18, 17, 0xFF2080FF);
        png("counter-gem.png", 11, 17, 0xFF00C000);
        png("numbers.png", 84, 11, 0xFFFFFFFF);       // 0-9, 'x', '/' in 7x11 cells
    }
}
