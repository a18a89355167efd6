import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data file, /images.dat, with placeholder art: flat boxes of the sizes the game
 * clips, and beside it the start-up logo /g. Run from the project root:
 * java tools/MakeImagesDat.java src/main/resources/images.dat
 *
 * The layout follows the readers in order: Game.loadAssets (images), Game.initSprites and
 * Actor.loadData (animation tables), tileTypes and tileMasks (tile cell types and pixel masks), the
 * player's table, Game.loadSounds, then the levels as LevelView.loadLevel reads them. The stream
 * part is big-endian; a level is little-endian.
 */
public class MakeImagesDat {

    /**
     * Every figure frame is a 20 × 40 box drawn around a pivot at its middle, x 10.
     */
    static final int W = 20;
    static final int H = 40;
    static final int PIVOT = 10;

    // Tile numbers in the tile sheet (image 1).
    static final int EMPTY = 0;
    static final int FLOOR = 1;
    static final int LEFT_EDGE = 2;
    static final int RIGHT_EDGE = 3;
    static final int WALL = 4;

    /**
     * The whole data file is built here. Each level is built in lv first, so its length can be
     * written ahead of it.
     */
    static ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * The order of the writes is the file's layout; moving a call shifts everything read after it.
     */
    public static void main(String[] args) throws IOException {
        images();
        // The eight templates in initSprites' order, then the seven decorations.
        table(0, new int[][][] { still(0, 0, 24, 48), frames(0, 24, 48, 4, 2, 24) });                  // Trigger: exit door
        table(0, new int[][][] { still(0, 0, 16, 8), frames(0, 16, 8, 4, 2, 0), still(20, 0, 16, 8), still(40, 0, 16, 8) }); // Walker: loose floor
        table(0, new int[][][] { still(0, 0, 8, 40), strip(new int[] { 10, 30, 50 }, 8, 40, 3),
                still(50, 0, 8, 40), strip(new int[] { 30, 10 }, 8, 40, 3) });                        // Guard: gate
        table(0, new int[][][] { loop(new int[] { 0, 20 }, new int[] { 4, 16 }, 12, 40) });            // Plate: blade
        table(0, new int[][][] { bubble(0), bubble(20), bubble(40), still(0, 0, 20, 12) });            // Item: potions, sword
        table(0, chaser());                                                                           // Chaser: guard
        table(0, new int[][][] { still(0, 0, 16, 4) });                                               // Switch: pressure plate
        table(0, new int[][][] { still(0, 0, 16, 4), frames(0, 16, 12, 3, 1, 20), frames(40, 16, 12, 3, 1, -20) }); // Collector: spikes
        // The seven decoration templates share one two-frame loop.
        for (int k = 0; k < 7; k++) {
            table(0, new int[][][] { loop(new int[] { 0, 20 }, new int[] { 3, 3 }, 12, 24) });        // decorations
        }
        sections();
        table(0, player());
        sounds();
        byte[][] levels = { level1(), level2() };
        // There is one count byte, so at most 255 levels. Each length is a big-endian short, so a
        // level stays under 65536 bytes.
        out.write(levels.length);
        for (int k = 0; k < levels.length; k++) {
            shortBE(levels[k].length);
        }
        for (int k = 0; k < levels.length; k++) {
            out.write(levels[k]);
        }
        File data = new File(args.length > 0 ? args[0] : "images.dat");
        FileOutputStream file = new FileOutputStream(data);
        out.writeTo(file);
        file.close();
        // The logo Game.showLogo draws at 38,94, clipped to 101 x 22.
        file = new FileOutputStream(new File(data.getAbsoluteFile().getParentFile(), "g"));
        file.write(box(101, 22, 0x202060, 0x202060, false));
        file.close();
    }

    // ---------------------------------------------------------------- images

    static void images() throws IOException {
        // There are 25 entries, and the image number is the index, so inserting one shifts every
        // later image.
        byte[][] png = new byte[25][];
        png[0] = titleSheet();
        png[1] = tileSheet();
        png[2] = box(176, 48, 0x202060, 0x202060, false);
        png[3] = sheet(365, 48, 0x3060ff, 10);
        png[4] = sheet(100, 48, 0x806020, 1);
        png[5] = sheet(100, 16, 0xc02020, 3);
        png[6] = sheet(100, 40, 0xc0c0c0, 2);
        png[7] = sheet(100, 8, 0x806040, 3);
        png[8] = sheet(100, 40, 0x808080, 4);
        png[9] = sheet(100, 4, 0xa0a060, 1);
        png[10] = sheet(100, 12, 0xe0e0e0, 4);
        png[11] = digits();
        png[12] = sheet(100, 24, 0xff8000, 2);
        png[13] = sheet(100, 24, 0xffc000, 2);
        png[14] = sheet(100, 24, 0xff4000, 2);
        png[15] = sheet(100, 12, 0xe0e0ff, 1);
        png[16] = box(174, 101, 0x604020, 0x806040, false);
        png[17] = box(598, 101, 0x405060, 0x607080, false);
        png[18] = box(176, 208, 0x100818, 0x100818, false);
        png[19] = box(61, 19, 0x2040a0, 0xffffff, false);
        png[20] = box(55, 13, 0x2040a0, 0xffffff, false);
        png[21] = sheet(290, 48, 0xd03030, 12);
        // Entries 22 to 24 are counted but not decoded.
        png[22] = png[23] = png[24] = new byte[0];
        int total = 0;
        for (int k = 0; k < png.length; k++) {
            total += png[k].length;
        }
        // The total of all PNG sizes goes in three big-endian bytes, so it must stay under 16 MiB.
        // write keeps only the low eight bits of each shift.
        out.write(png.length);
        out.write(total >> 16);
        out.write(total >> 8);
        out.write(total);
        for (int k = 0; k < png.length; k++) {
            shortBE(png[k].length);
        }
        for (int k = 0; k < png.length; k++) {
            out.write(png[k]);
        }
    }

    /** Title pieces where drawMenu clips, the life icon at (115, 149) and the guard's at (115, 155). */
    static byte[] titleSheet() throws IOException {
        // Index 3 is the life icon's red, 0xff2020, which the move test counts on screen.
        int[] palette = { 0, 0x806020, 0xffd040, 0xff2020, 0x20c020 };
        byte[] px = new byte[160 * 164];
        fill(px, 160, 0, 0, 123, 107, 1);
        fill(px, 160, 4, 4, 115, 99, 2);
        fill(px, 160, 0, 110, 121, 37, 1);
        fill(px, 160, 4, 99, 109, 10, 2);
        fill(px, 160, 0, 148, 101, 15, 1);
        fill(px, 160, 115, 149, 7, 6, 3);
        fill(px, 160, 115, 155, 7, 6, 4);
        return png(160, 164, palette, px, true);
    }

    /** Tile 0 is background, floors are a slab at rows 20 to 23, tile 4 is a wall block. */
    static byte[] tileSheet() throws IOException {
        int[] palette = { 0x181020, 0x907050, 0x604030, 0xe0c080 };
        byte[] px = new byte[224 * 96];
        // Tiles are 16 × 24, with 14 to a row of the sheet; tile t starts at x t × 16.
        for (int t = 1; t <= 3; t++) {
            fill(px, 224, t * 16, 20, 16, 4, 1);
        }
        // Edge tiles get a two-pixel light end where the slab stops.
        fill(px, 224, LEFT_EDGE * 16, 20, 2, 4, 3);
        fill(px, 224, RIGHT_EDGE * 16 + 14, 20, 2, 4, 3);
        fill(px, 224, WALL * 16, 0, 16, 24, 2);
        return png(224, 96, palette, px, false);
    }

    /** Ten 5 x 11 digits drawn from a 3 x 5 font. */
    static byte[] digits() throws IOException {
        // Each digit is 15 bits, three per row from the top, highest bit first.
        int[] font = { 0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7249, 0x7bef, 0x7bcf };
        byte[] px = new byte[50 * 11];
        for (int d = 0; d < 10; d++) {
            for (int bit = 0; bit < 15; bit++) {
                if ((font[d] >> (14 - bit) & 1) != 0) {
                    // Font bit b lands at column b % 3 and row b / 3. Each font pixel is 1 × 2,
                    // with a one-pixel margin: bit 4 of digit d fills x d × 5 + 2, y 3 to 4.
                    fill(px, 50, d * 5 + 1 + bit % 3, 1 + bit / 3 * 2, 1, 2, 1);
                }
            }
        }
        return png(50, 11, new int[] { 0x202060, 0xffffff }, px, false);
    }

    /** A transparent sheet with boxes of one colour, 20 pixels apart, each with a lighter top. */
    static byte[] sheet(int width, int height, int colour, int boxes) throws IOException {
        byte[] px = new byte[width * height];
        // Boxes start every 24 pixels and are 20 wide, with the last one clipped. At width 100,
        // boxes start at 0, 24, 48, 72 and 96, the fifth only 4 wide, however many more boxes asks
        // for.
        for (int k = 0; k < boxes && k * 24 < width; k++) {
            int w = Math.min(20, width - k * 24);
            fill(px, width, k * 24, 0, w, height, 1);
            // The top four rows take index 2, the colour with 0x40 or-ed into each channel.
            fill(px, width, k * 24, 0, w, Math.min(4, height), 2);
        }
        return png(width, height, new int[] { 0, colour, colour | 0x404040 }, px, true);
    }

    static byte[] box(int width, int height, int colour, int border, boolean clear) throws IOException {
        byte[] px = new byte[width * height];
        // A one-pixel border of index 2 surrounds an index-1 interior; below 3 pixels across there
        // is no interior.
        fill(px, width, 0, 0, width, height, 2);
        fill(px, width, 1, 1, width - 2, height - 2, 1);
        return png(width, height, new int[] { 0, colour, border }, px, clear);
    }

    /**
     * There is no clipping: the rectangle must lie inside the image.
     */
    static void fill(byte[] px, int width, int x, int y, int w, int h, int index) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                px[j * width + i] = (byte) index;
            }
        }
    }

    /** An 8-bit indexed PNG: IHDR, PLTE right after it, tRNS when index 0 is clear, IDAT, IEND. */
    static byte[] png(int width, int height, int[] palette, byte[] px, boolean clear) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        int32(ihdr, width);
        int32(ihdr, height);
        // Bit depth 8 and colour type 3 (palette); compression, filter and interlace are 0.
        ihdr.write(new byte[] { 8, 3, 0, 0, 0 });
        chunk(file, "IHDR", ihdr.toByteArray());
        byte[] plte = new byte[palette.length * 3];
        for (int k = 0; k < palette.length; k++) {
            plte[k * 3] = (byte) (palette[k] >> 16);
            plte[k * 3 + 1] = (byte) (palette[k] >> 8);
            plte[k * 3 + 2] = (byte) palette[k];
        }
        chunk(file, "PLTE", plte);
        if (clear) {
            // A one-entry tRNS makes index 0 fully transparent; PNG keeps the entries not listed
            // opaque.
            chunk(file, "tRNS", new byte[] { 0 });
        }
        // Each scanline gets a leading filter byte of 0 (none), hence width + 1 bytes a row.
        byte[] raw = new byte[(width + 1) * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(px, y * width, raw, y * (width + 1) + 1, width);
        }
        // Deflater's default output is zlib-wrapped, which IDAT requires.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        chunk(file, "IDAT", idat.toByteArray());
        chunk(file, "IEND", new byte[0]);
        return file.toByteArray();
    }

    static void chunk(ByteArrayOutputStream file, String type, byte[] data) throws IOException {
        int32(file, data.length);
        byte[] name = type.getBytes("US-ASCII");
        file.write(name);
        file.write(data);
        // The CRC covers the type and data but not the length, as PNG specifies.
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        int32(file, (int) crc.getValue());
    }

    static void int32(ByteArrayOutputStream s, int v) {
        s.write(v >> 24);
        s.write(v >> 16);
        s.write(v >> 8);
        s.write(v);
    }

    // ---------------------------------------------------------------- animation tables

    /**
     * One sequence is { looping, then per frame srcX, srcY, width, height, duration, moveX, moveY,
     * pivotX }. Moves are applied on entering a frame and on each tick it shows, so a frame moves
     * duration * move pixels.
     */
    static int[] seq(boolean looping, int... frames) {
        int[] s = new int[frames.length + 1];
        s[0] = looping ? 1 : 0;
        System.arraycopy(frames, 0, s, 1, frames.length);
        return s;
    }

    static int[][] still(int srcX, int srcY, int w, int h) {
        // A single still frame of duration 0, with the pivot at half width.
        return new int[][] { { 0 }, { srcX, srcY, w, h, 0, 0, 0, w / 2 } };
    }

    /** count frames of one size, step pixels apart from srcX, each shown for duration ticks. */
    static int[][] frames(int srcX, int w, int h, int count, int duration, int step) {
        int[][] s = new int[count + 1][];
        s[0] = new int[] { 0 };
        for (int k = 0; k < count; k++) {
            s[k + 1] = new int[] { srcX + k * step, 0, w, h, duration, 0, 0, w / 2 };
        }
        return s;
    }

    static int[][] strip(int[] srcX, int w, int h, int duration) {
        int[][] s = new int[srcX.length + 1][];
        s[0] = new int[] { 0 };
        for (int k = 0; k < srcX.length; k++) {
            s[k + 1] = new int[] { srcX[k], 0, w, h, duration, 0, 0, w / 2 };
        }
        return s;
    }

    static int[][] loop(int[] srcX, int[] duration, int w, int h) {
        int[][] s = strip(srcX, w, h, 0);
        s[0][0] = 1;
        for (int k = 0; k < srcX.length; k++) {
            s[k + 1][4] = duration[k];
        }
        return s;
    }

    static int[][] bubble(int srcX) {
        return loop(new int[] { srcX, srcX }, new int[] { 3, 3 }, 12, 16);
    }

    /** A figure's sequence: frames of the 20 x 40 box, each { srcX, duration, moveX, moveY }. */
    static int[][] figure(boolean looping, int[]... f) {
        int[][] s = new int[f.length + 1][];
        s[0] = new int[] { looping ? 1 : 0 };
        for (int k = 0; k < f.length; k++) {
            s[k + 1] = new int[] { f[k][0], 0, W, H, f[k][1], f[k][2], f[k][3], PIVOT };
        }
        return s;
    }

    static int[][] repeat(int count, int srcX, int duration, int moveX, int moveY) {
        int[][] s = new int[count + 1][];
        s[0] = new int[] { 0 };
        for (int k = 0; k < count; k++) {
            // Frames alternate between srcX and srcX + 24: for srcX 24 they are 24, 48, 24, 48.
            s[k + 1] = new int[] { srcX + k % 2 * 24, 0, W, H, duration, moveX, moveY, PIVOT };
        }
        return s;
    }

    static int[][] looped(int[][] s) {
        s[0][0] = 1;
        return s;
    }

    /** Every sequence index Player uses, 0 to 25. */
    static int[][][] player() {
        int[][][] p = new int[26][][];
        p[0] = figure(false, new int[] { 0, 0, 0, 0 });                       // stand
        p[1] = repeat(4, 24, 2, 1, 0);                                          // start to move
        p[2] = repeat(4, 24, 2, 3, 0);                                          // run, first stride
        p[3] = repeat(3, 24, 2, 1, 0);                                          // stop running
        p[4] = repeat(8, 48, 2, 0, 0);                                          // jump in place
        p[5] = repeat(3, 0, 1, 0, 0);                                           // turn
        p[6] = repeat(4, 72, 1, 0, -3);                                         // jump up to the ledge: 12 up
        p[7] = figure(false, new int[] { 96, 0, 0, 0 });                      // hang
        p[8] = repeat(3, 0, 1, 0, 0);                                           // land
        p[9] = repeat(6, 72, 2, 0, -3);                                         // pull up: 36 up
        // 1 × 1 + 6 × 2 × 3 = 37.
        p[10] = figure(false, new int[] { 96, 1, 0, 1 }, new int[] { 96, 2, 0, 3 }, new int[] { 96, 2, 0, 3 },
                new int[] { 96, 2, 0, 3 }, new int[] { 96, 2, 0, 3 }, new int[] { 96, 2, 0, 3 },
                new int[] { 96, 2, 0, 3 });                                     // climb down: 37 down
        p[11] = figure(false, new int[] { 48, 0, 0, 0 });                     // fall
        p[12] = repeat(6, 120, 2, 0, 0);                                        // die
        p[13] = repeat(3, 24, 2, 1, 0);                                         // careful step
        p[14] = repeat(4, 144, 1, 0, 0);                                        // draw the sword
        p[15] = repeat(4, 144, 1, 0, 0);                                        // sheathe
        p[16] = figure(false, new int[] { 144, 0, 0, 0 });                    // stance
        p[17] = repeat(3, 144, 1, 2, 0);                                        // advance
        p[18] = repeat(3, 144, 1, -2, 0);                                       // retreat
        p[19] = repeat(7, 168, 1, 0, 0);                                        // attack: lunges 4,
        for (int k = 1; k <= 4; k++) {
            p[19][k][5] = 1;                                                    // strikes at frame 4
        }
        p[20] = repeat(5, 192, 1, 0, 0);                                        // parry
        p[21] = repeat(4, 120, 1, -1, 0);                                       // hit
        int[][] jump = new int[11][];
        jump[0] = new int[] { 0 };
        for (int k = 0; k < 10; k++) {
            // Frames 0 to 4 move 6 for 2 ticks, 12 each, 60 in all; frames 5 to 9 move 2 for 2
            // ticks, 20 in all.
            jump[k + 1] = new int[] { 48 + k % 2 * 24, 0, W, H, 2, k < 5 ? 6 : 2, 0, PIVOT };
        }
        p[22] = jump;                                                           // running jump: 60, then 20
        p[23] = repeat(3, 0, 1, 0, 0);                                          // turn while running
        p[24] = looped(repeat(4, 24, 2, 4, 0));                                 // run
        p[25] = repeat(6, 216, 2, 0, 0);                                        // drink: it acts
        // Index 4 is the fourth frame, because index 0 holds the looping flag.
        p[25][4][4] = 1;                                                        // on frame 3's one tick
        return p;
    }

    /** Every sequence index Chaser uses, 0 to 12. */
    static int[][][] chaser() {
        int[][][] c = new int[13][][];
        c[0] = repeat(3, 24, 2, 2, 0);                                          // start to walk
        c[1] = looped(repeat(2, 24, 2, 2, 0));                                  // walk
        c[2] = repeat(2, 0, 1, 0, 0);                                           // stop
        c[3] = repeat(2, 0, 1, 0, 0);
        c[4] = figure(false, new int[] { 48, 0, 0, 0 });                      // fall
        c[5] = figure(false, new int[] { 144, 0, 0, 0 });                     // stance
        c[6] = repeat(3, 144, 1, 2, 0);                                         // advance
        c[7] = repeat(7, 168, 1, 0, 0);                                         // attack, strikes at frame 4
        c[8] = repeat(4, 192, 2, 0, 0);                                         // set back
        c[9] = repeat(3, 120, 1, -2, 0);                                        // hurt
        c[10] = figure(false, new int[] { 120, 1, 0, 0 });                    // fall away
        c[11] = repeat(5, 120, 2, 0, 0);                                        // defeat (player's sheet)
        c[12] = repeat(3, 144, 1, -2, 0);                                       // step back
        return c;
    }

    /** Header block (empty), render layer, then the sequences. */
    static void table(int direction, int[][][] seqs) {
        // A table is two zero bytes, the direction byte, then the count as a big-endian short. A
        // sequence is its looping byte, its frame count, seven big-endian shorts per frame and a
        // pivot byte. Negative moves go out as 16-bit two's complement.
        out.write(0);
        out.write(0);
        out.write(direction);
        shortBE(seqs.length);
        for (int[][] s : seqs) {
            out.write(s[0][0]);
            shortBE(s.length - 1);
            for (int k = 1; k < s.length; k++) {
                for (int v = 0; v < 7; v++) {
                    shortBE(s[k][v]);
                }
                out.write(s[k][7]);
            }
        }
    }

    // ---------------------------------------------------------------- tile cells

    /** tileTypes: 28 x 12 cell types of 8 x 8; tileMasks: 28 bytes x 96 rows of pixel bits. */
    static void sections() {
        // 336 = 28 × 12 cells and 2688 = 28 × 96 mask bytes: the 224 × 96 tile sheet in 8 × 8
        // cells and in single-bit pixels.
        byte[] a = new byte[336];
        byte[] b = new byte[2688];
        java.util.Arrays.fill(a, (byte) -1);
        for (int t = FLOOR; t <= RIGHT_EDGE; t++) {
            // A tile is two cells wide, so tile t owns cells 2t and 2t + 1. Cell row 2 covers
            // pixel rows 16 to 23, where the slab is.
            a[t * 2 + 2 * 28] = (byte) (t == LEFT_EDGE ? 15 : 1);
            a[t * 2 + 1 + 2 * 28] = (byte) (t == RIGHT_EDGE ? 14 : 1);
            for (int y = 20; y < 24; y++) {
                b[t * 2 + y * 28] = (byte) 255;
                b[t * 2 + 1 + y * 28] = (byte) 255;
            }
        }
        for (int row = 0; row < 3; row++) {
            // Cell rows 0 to 2 cover pixels 0 to 23, the wall block's full height.
            a[WALL * 2 + row * 28] = 3;
            a[WALL * 2 + 1 + row * 28] = 3;
        }
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
    }

    // ---------------------------------------------------------------- sounds

    /** Sixteen short 8 kHz 8-bit mono WAVs, each a different tone. */
    static void sounds() throws IOException {
        byte[][] wav = new byte[16][];
        for (int k = 0; k < 16; k++) {
            // 2400 samples at 8000 bytes a second play for 300 ms, the length the Sound stub reads
            // through the byte rate at offset 28.
            int samples = 2400;
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            s.write("RIFF".getBytes("US-ASCII"));
            // The file length less 8: 36 more header bytes plus the data.
            int32LE(s, 36 + samples);
            s.write("WAVEfmt ".getBytes("US-ASCII"));
            int32LE(s, 16);
            // PCM format, one channel, 8000 Hz, 8000 bytes a second, 1-byte blocks, 8 bits.
            s.write(1); s.write(0);
            s.write(1); s.write(0);
            int32LE(s, 8000);
            int32LE(s, 8000);
            s.write(1); s.write(0);
            s.write(8); s.write(0);
            s.write("data".getBytes("US-ASCII"));
            int32LE(s, samples);
            // A square wave with a period of 8 + 2k samples: 1000 Hz for k 0 down to about 210 Hz
            // for k 15.
            int period = 8 + k * 2;
            for (int i = 0; i < samples; i++) {
                // Unsigned 8-bit samples swing 32 either side of the 128 midpoint.
                s.write(i % period < period / 2 ? 160 : 96);
            }
            wav[k] = s.toByteArray();
        }
        out.write(16);
        for (int k = 0; k < 16; k++) {
            // Lengths are big-endian shorts, so each WAV must stay under 65536 bytes.
            shortBE(wav[k].length);
        }
        for (int k = 0; k < 16; k++) {
            out.write(wav[k]);
        }
    }

    static void int32LE(ByteArrayOutputStream s, int v) {
        s.write(v);
        s.write(v >> 8);
        s.write(v >> 16);
        s.write(v >> 24);
    }

    // ---------------------------------------------------------------- levels

    static ByteArrayOutputStream lv;

    static void floor(byte[] map, int width, int row, int from, int to, boolean leftEdge, boolean rightEdge) {
        for (int col = from; col <= to; col++) {
            map[row * width + col] = FLOOR;
        }
        // The edge tiles then overwrite the end columns.
        if (leftEdge) {
            map[row * width + from] = LEFT_EDGE;
        }
        if (rightEdge) {
            map[row * width + to] = RIGHT_EDGE;
        }
    }

    /** A feet height on the floor of tile row r. */
    static int feet(int row) {
        // Tile rows are 24 pixels and the slab starts at row 20, so feet rest on pixel 19: row 6
        // gives 163.
        return row * 24 + 19;
    }

    /**
     * Level 1, 60 x 13 tiles; floors on rows 6, 8, 10 and 12 (feet at y 163, 211, 259, 307). From
     * the start: climb down at x 123, climb up at x 196 (row 6's ledges), a loose floor, spikes, a
     * gap with a 96-pixel drop below, a blade, a pressure plate and its gate, the three potions,
     * the guard before a deep pit (144 pixels), the sword and the exit door.
     */
    static byte[] level1() {
        int w = 60;
        int h = 13;
        // The map is row-major with one tile number per byte. Width and height go out as single
        // bytes, so each stays under 256.
        byte[] map = new byte[w * h];
        floor(map, w, 6, 1, 7, false, true);
        floor(map, w, 6, 12, 14, true, false);
        floor(map, w, 6, 16, 21, false, false);
        floor(map, w, 6, 24, 48, true, false);
        floor(map, w, 6, 51, 59, false, false);
        floor(map, w, 8, 1, 16, false, false);
        floor(map, w, 8, 24, 27, true, false);
        floor(map, w, 10, 17, 30, false, false);
        floor(map, w, 12, 1, 59, false, false);
        beginLevel(w, h, map);
        decorations(new int[][] { { 100, 140 }, { 600, 140 } });
        // Start x 40 is where the move tests expect the player.
        points(40, feet(6), 904, feet(6), 856, feet(6));
        doors(40, feet(6), 904, feet(6));
        count(1);                                   // blade
        shortLE(440); shortLE(feet(6)); shortLE(0);
        count(1);                                   // spikes
        // 6 × 24 + 24 = 168, the bottom of tile row 6; the plate below uses 166 and the loose
        // floor 169.
        shortLE(280); shortLE(6 * 24 + 24); lv.write(0);
        count(1);                                   // gate, open for 60 ticks
        shortLE(520); shortLE(feet(6)); shortLE(60);
        count(1);                                   // pressure plate opening gate 0
        shortLE(0); shortLE(488); shortLE(6 * 24 + 22);
        count(1);                                   // guard facing left: 3 health, delays in ms
        shortLE(768); shortLE(feet(6)); lv.write(0); lv.write(3);
        shortLE(1500); shortLE(1000); shortLE(2000);
        count(4);                                   // potions +1, 5 lives, poison; the sword last
        lv.write(2); shortLE(568); shortLE(feet(6));
        lv.write(0); shortLE(600); shortLE(feet(6));
        lv.write(1); shortLE(632); shortLE(feet(6));
        lv.write(3); shortLE(856); shortLE(feet(6));
        count(1);                                   // loose floor
        shortLE(248); shortLE(6 * 24 + 25); lv.write(0);
        return endLevel("The first gate\\is behind you.\\A guard waits in\\the next hall.\\");
    }

    /** Level 2, one screen: the start, a potion and the exit door. */
    static byte[] level2() {
        int w = 12;
        int h = 9;
        byte[] map = new byte[w * h];
        floor(map, w, 6, 1, 11, false, false);
        beginLevel(w, h, map);
        decorations(new int[0][]);
        points(40, feet(6), 150, feet(6), 40, feet(6));
        doors(40, feet(6), 150, feet(6));
        // Every section of level 1 is still written, in the same order, with no blade, spikes,
        // gate, plate or guard.
        count(0);
        count(0);
        count(0);
        count(0);
        count(0);
        count(1);
        lv.write(2); shortLE(100); shortLE(feet(6));
        count(0);
        return endLevel("You are free.\\The palace is\\behind you.\\");
    }

    static void beginLevel(int w, int h, byte[] map) {
        lv = new ByteArrayOutputStream();
        lv.write(w);
        lv.write(h);
        lv.write(map, 0, map.length);
        count(0);                                   // no palette entries: image 21 stays as it is
    }

    /** One template of decoration 0, then the objects at the given points. */
    static void decorations(int[][] at) {
        shortLE(0);
        count(1);
        shortLE(0);
        lv.write('0');
        count(at.length);
        for (int[] p : at) {
            shortLE(p[0]);
            shortLE(p[1]);
            shortLE(0);
            lv.write(0);
        }
    }

    static void points(int startX, int startY, int endX, int endY, int exitX, int exitY) {
        shortLE(startX); shortLE(startY);
        shortLE(endX); shortLE(endY);
        shortLE(exitX); shortLE(exitY);
    }

    static void doors(int x0, int y0, int x1, int y1) {
        shortLE(x0); shortLE(y0);
        shortLE(x1); shortLE(y1);
    }

    static void count(int n) {
        shortLE(n);
    }

    static byte[] endLevel(String text) {
        shortLE(0);
        // Each char goes out as one byte, so the text must be 8-bit; its length is a little-endian
        // short.
        shortLE(text.length());
        for (int k = 0; k < text.length(); k++) {
            lv.write(text.charAt(k));
        }
        return lv.toByteArray();
    }

    /**
     * Little-endian, low byte first. write keeps only the low eight bits, so negative values come
     * out as 16-bit two's complement.
     */
    static void shortLE(int v) {
        lv.write(v);
        lv.write(v >> 8);
    }

    /**
     * Big-endian, for the stream part of the file.
     */
    static void shortBE(int v) {
        out.write(v >> 8);
        out.write(v);
    }
}
