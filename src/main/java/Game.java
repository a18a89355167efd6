/*
 * Runs the whole game on a full-screen canvas. A thread started by the constructor repaints and
 * services the repaint about every 70 ms, and each paint dispatches on the static gameState: logo,
 * asset load, credits, title, story and map text, level frames, menus, pause and exit screens. Key
 * callbacks only set static flags or change gameState and menu fields, so their effects show on a
 * later paint. Assets come once from one resource stream read in a fixed order, and later level
 * parsing reads the in-memory gameData through the dataPos cursor. Progress, options and best
 * times persist in a 21-byte record-store record, and level timing is shared with LevelView
 * through LevelView.startTime.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Game extends FullCanvas implements Runnable {

    /**
     * Route table for the map screen, one row per variant. Entries come in (x, width) pairs, and
     * pair k is the clip rectangle of level k's route piece. loadAssets uses row 2, whose 14
     * entries cover 7 levels, and derives offsets from it so that images[17] drawn at offsets[k]
     * puts piece k at x. The arithmetic treats images[17] as the pieces laid side by side in level
     * order with these widths.
     */
    static final byte[][] ROUTE_DATA = {
            {38, 77, 48, 87, 34, 90, 30, 115},
            {35, 90, 68, 62, 56, 77},
            {38, 77, 48, 87, 30, 115, 34, 90, 35, 90, 68, 62, 56, 77},
            {38, 77}
    };

    /**
     * Record-store names indexed by variant. With variant 2 the progress record lives in the third
     * store, so changing variant also changes which saved progress is read and written.
     */
    public static final String[] recordNames = {"PrincePart1", "PrincePart2", "PrinceFull", "PrinceDemo"};


    /**
     * Movement and action flags. keyPressed sets them from the active key layout. keyReleased
     * clears them, all at once on most layouts and one key at a time on phone 5. resetKeyFlags
     * clears them at load and, on phone 5, on every paint of the level intro.
     */
    static boolean leftKey;

    static boolean rightKey;

    static boolean upKey;

    static boolean downKey;

    static boolean selectKey;

    static boolean swordKey;

    static boolean jumpAlt;

    static boolean actionKey;

    /**
     * Cleared by resetKeyFlags and on key release. On phone 5 the release clears it only once no
     * direction is held any longer.
     */
    static boolean inputLocked;


    /**
     * Per-digit pressed state indexed by key code minus 48, so key '4' (52) uses slot 4. Only the
     * phone 5 layout sets and clears it.
     */
    static boolean[] digitDown = new boolean[10];


    /**
     * Held-direction flags. Menus read upHeld and downHeld to move the selection. On most layouts
     * any release clears them, so each press moves one row. On phone 5 they are recomputed from
     * the arrows and digits still down.
     */
    static boolean upHeld;

    static boolean downHeld;

    static boolean leftHeld;

    static boolean rightHeld;



    /**
     * Raw image block from the stream. The images are decoded from it and the level template is
     * copied out of it, and after that the reference is dropped.
     */
    static byte[] imageData = null;
    static byte[] spareData = null;
    /**
     * X positions at which images[17] is drawn on the map screen, one per level. They are derived
     * from ROUTE_DATA in loadAssets.
     */
    static int[] offsets = null;
    /**
     * Selects both the ROUTE_DATA row and the record-store name. loadAssets sets it to 2 before
     * either is used.
     */
    static byte variant;
    /**
     * Total bytes of level data. loadAssets adds each level size to it, so it relies on starting
     * at 0.
     */
    static int dataSize;
    /**
     * The data of all levels back to back, in levelSizes order. The level-data readers
     * (readUnsignedByte, readSignedByte, readLevelShort, readDigit and readString) read it at
     * dataPos.
     */
    static byte[] gameData = null;
    /**
     * After loading this equals images.length, which lets releaseResources clear every slot,
     * including images[22].
     */
    static int imageCount;
    /**
     * While this is set, the run loop neither paints nor waits; it just spins. resumeDisplay
     * reacts to it.
     */
    static boolean paused = false;
    static int frameDelay = 20;
    public static boolean exitRequested;
    /**
     * Screen state that render reads on each paint. −1 logo, 0 asset load, 1 credits, 2 title, 3
     * story text, 4 level play, 5 level finish, 6 map text before a level, 7 level start, 8 about,
     * 9 controls, 10 restart position, 11 level times, 12 pause, 13 and 14 exit screens. 15 and 16
     * are the phone menu opened from the title or from play.
     */
    static int gameState;

    /**
     * Decoded images in stream order, plus the blank images[22]. Fixed slots are read throughout:
     * 0 for title art, 16 for the text panel, 17 for the route strip, 18 for backgrounds, 19 on
     * the credits and 20 on some title layouts.
     */
    public static Image[] images = null;
    /**
     * Working copy of the level template. startLevel restores it from levelImageCopy each time,
     * and setPaletteEntry writes into it during play.
     */
    public static byte[] levelImageData = null;
    public static byte[] levelImageCopy = null;
    /**
     * Byte offset of the template entry inside imageData. It means something only while imageData
     * is still held.
     */
    static int levelImageOffset;
    /**
     * Graphics of the most recent paint, stored by render so that the static drawing helpers can
     * use it. Key handling also draws through it via drawTitle, outside paint.
     */
    static Graphics graphics;
    static DirectGraphics directGraphics;

    /**
     * The current level, or null between levels. startLevel, finishLevel, Main Menu and
     * releaseResources call release() on it before dropping it.
     */
    static LevelView level = null;

    /**
     * Tile tables read right after the image block: 336 bytes of types and 2688 (8 × 336) bytes of
     * masks.
     */
    static byte[] tileTypes;
    static byte[] tileMasks;
    /**
     * When false, updateCamera leaves the scroll targets where they are.
     */
    static boolean cameraFollow;

    static Player player = null;

    /**
     * Options stored as bytes 15 and 16 of the progress record. The menus show them as ON/OFF
     * labels.
     */
    static boolean soundOn;
    static boolean tipsOn;

    /**
     * Templates built once in initSprites, each with its image already bound.
     */
    static Trigger triggerTemplate = null;
    static Walker walkerTemplate = null;
    static Guard guardTemplate = null;
    static Plate plateTemplate = null;
    static Item itemTemplate = null;
    static Chaser chaserTemplate = null;
    static Collector collectorTemplate = null;
    static Switch switchTemplate = null;
    /**
     * Seven plain actors built in initSprites. Slots 0, 1 and 2 get images 14, 13 and 12, and
     * slots 3–6 share images[1].
     */
    static Actor[] actorPrototypes = null;

    /**
     * Paged text that startIntro shows on the map screen.
     */
    static String storyText;
    static boolean menuOpen;
    /**
     * Level count read from the stream. Several screens branch on it: 1, 3 and 4 change the title
     * layout; 7 keeps sound 6 distinct; 4 together with level 3 shows the full map panel; 1 adds a
     * final image before exit and hides the version line.
     */
    static int levelCount;
    /**
     * The level being played. savedLevel is the one Continue resumes and the one written to byte
     * 14 of the record.
     */
    static byte currentLevel;
    static byte savedLevel;
    /**
     * Page counters: the about screen runs from 0 to 2, the controls screen from 0 to helpPages +
     * 1.
     */
    static int aboutPage;
    static int helpPage;
    /**
     * 3 for phone 1, whose controls run to five pages. 2 for the other phones, which have four.
     */
    static int helpPages = 3;

    /**
     * Start time of the current timed screen. The credits last 2 s and the final image 4 s.
     */
    long stateStart;

    /**
     * Raw sound bytes, one array per sound, kept next to the Sound objects built from them.
     */
    byte[][] soundData = new byte[16][];

    /**
     * Sixteen slots. Phone 3 plays from slots 8–15 and every other phone from slots 0–7.
     */
    static Sound[] sounds = new Sound[16];

    /**
     * Chosen in loadSounds from the size of the first sound. It sets the format passed to each
     * Sound and the path playSound takes.
     */
    static boolean longSounds;

    /**
     * Length of the level template, taken from imageSizes[21].
     */
    static int levelImageSize;

    /**
     * When set, this chaser's animated health bar is drawn instead of the bar of the player's
     * current target.
     */
    static Chaser healthBarChaser;

    /**
     * Frames since the level started. startLevel resets it and runFrame counts it up.
     */
    static int frameCounter;
    /**
     * Height in pixels of each black bar drawn at the top and bottom while the sword is out. It
     * ranges from 0 to 54.
     */
    static int barHeight;

    /**
     * Buffer shared by loading and saving. loadProgress replaces it with the stored record, so its
     * length is whatever was saved.
     */
    static byte[] progressRecord = new byte[21];


    /**
     * Times in milliseconds. finishLevel adds levelTime into totalTime. showStory and showLogo
     * reset totalTime, and loadProgress restores it from the record.
     */
    static long levelTime;
    static long totalTime;
    /**
     * Used two ways. During image decoding it is the running byte offset. After that it is reset
     * to 0 and counts title frames for the prompt blink.
     */
    static int blinkTicks;
    static boolean blinkOn;
    /**
     * Height of each pause curtain. 0 starts the slide-in animation, and 104, half the screen
     * height, means fully closed.
     */
    static int pauseHeight;
    /**
     * Level time frozen at the moment of pausing. Resuming sets LevelView.startTime to now minus
     * this value, so the paused span is not counted.
     */
    static long pausedLevelTime;
    /**
     * Level time when the in-game menu opened. Resume restores LevelView.startTime from it in the
     * same way.
     */
    static long menuElapsed;
    long pausedTotalTime;
    long startMillis;
    /**
     * Best time per level in milliseconds, built from the minute/second pairs in the record.
     */
    static long[] bestTimes = new long[7];

    static int[] levelSizes = null;
    /**
     * 0 main menu, 1 in-game menu, 2 phone choice, 3 confirmation. It indexes the rows of
     * menuActions and menuSizes.
     */
    int menuKind;
    int menuIndex;
    /**
     * Menu rows per kind. Each value is both an index into menuLabels and the action code that
     * handleSelect switches on.
     */
    int[][] menuActions = new int[4][9];
    int[] menuSizes = new int[4];
    String[] menuLabels = new String[23];
    /**
     * The single stream that the byte readers use. loadStream replaces it, and loadAssets closes
     * it after the level data.
     */
    static InputStream inputStream = null;

    /**
     * Reused buffers for readByte and readShort. After a failed read they still hold the previous
     * bytes, so the old value is returned again.
     */
    static byte[] oneByteBuf = new byte[1];
    static byte[] twoBytes = new byte[2];
    /**
     * Here it only supplies a Class for getResourceAsStream.
     */
    static Object lock = new Object();
    /**
     * Cursor into gameData, advanced by each level-data reader.
     */
    static int dataPos;
    /**
     * Paging state for drawText. textPos is where the current page starts, and textEnd is where
     * the next one starts, found while drawing.
     */
    static int textX;
    static int textY;
    static int textPos;
    static int textEnd;
    static String text;
    /**
     * Tip positions and texts per level, with hintCounts giving how many each level has.
     * loadAssets fills the positions and loadHints the texts.
     */
    static short[][] hintX = null;
    static short[][] hintY = null;
    static String[][] hintTexts = null;
    static short[] hintCounts;
    /**
     * Number of sounds read from the stream. playSound's busy check and releaseResources walk this
     * many slots.
     */
    static int soundCount;
    /**
     * Set once the credits have been drawn. Before that, hiding the canvas does not pause.
     */
    boolean creditsShown;
    // key sequences typed while the options menu is open; each toggles a cheat
    static int[] godModeKeys = {42, 52, 54, 51};
    static int[] teleportKeys = {42, 56, 51, 53};
    /**
     * Position reached in each cheat sequence. Both sequences begin with star, so star advances
     * both. A key matching neither resets both to 0 and is then handled normally.
     */
    static int godModeKeyIndex;
    static int teleportKeyIndex;
    /**
     * When on, star during play calls player.teleport on every layout except phone 1, which maps
     * star to action.
     */
    static boolean teleportOn = false;
    static String godModeText = "GOD MODE";
    static String teleportText = "TELEPORT ON. * TO USE";
    /**
     * 0 means no profile has been chosen yet. Values 1–6 match the rows of the phone menu and pick
     * the key layout, hint wording, help pages and sound bank.
     */
    static int phone = 0;
    /**
     * Set at each level start. The run loop then runs 6 frames with no frame wait and clears it.
     * Phone 5 ignores movement during that time.
     */
    static boolean introActive = false;
    /**
     * Opening time of the confirmation menu, which closes itself 2 s later.
     */
    static long menuTimer;
    /**
     * Start of the current frame, used for the 70 ms wait in run.
     */
    private long frameTime = 0;
    static int introFrames = 0;

    /**
     * Makes this canvas current and starts the game thread, so PrinceOfPersia.instance must
     * already be set. run sets gameState to −1 before its first repaint, which leads to the logo.
     */
    Game() {
        Display.getDisplay(PrinceOfPersia.instance).setCurrent(this);
        new Thread(this).start();
    }


    /**
     * Draws the /g image in a 101 × 22 box centred on the 176 × 208 screen, then moves to state 0
     * so the next paint loads the assets. If the image is missing or cannot be decoded, only the
     * drawing is skipped.
     */
    private final boolean showLogo() {
        longSounds = false;
        totalTime = 0L;
        try {
            Image logo = Image.createImage("/g");
            // The pattern used throughout: reset the clip to the full screen, then intersect it
            // with the target box, so that no earlier clip carries over.
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(38, 94, 101, 22);
            graphics.drawImage(logo, 38, 94, 20);

            System.gc();
        }
        catch (Exception e1) {}

        startMillis = System.currentTimeMillis() - 1000L;
        gameState = 0;
        return true;
    }

    /**
     * Runs inside one paint, blanking the screen first. It blocks painting until it ends in state
     * 1 with menus, images, sounds, levels, hints and saved progress all in place.
     */
    private final void loadAssets() {
        int imageBlockSize = 0;
        int[] imageSizes = null;

        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0, 0, 0);
        // Forced on here. loadProgress overwrites it when a record exists.
        soundOn = true;
        // Fills the menu tables before any menu can open.
        initTables();
        resetKeyFlags();

        // Everything below reads one stream in file order: image count, block size, image sizes,
        // image bytes, tileTypes, tileMasks, the sound table (inside loadSounds), then the level
        // count, level sizes and level data. Moving or removing any read shifts every read after
        // it.
        loadStream("/images.dat");
        imageCount = (byte )readByte();
        // 24-bit big-endian size of the image block. For example, bytes 1, 2, 3 give 65 536 + 512
        // + 3 = 66 051.
        imageBlockSize = 65536 * readByte() + 256 * readByte() + readByte();
        imageSizes = new int[imageCount + 2];
        for (int k = 0; k < imageCount; k++) {
            // Each size is a big-endian 16-bit value read by readShort.
            imageSizes[k] = readShort();
        }

        // Three of the size entries are not decoded as images. The code below reads images[21]
        // and fills images[22] itself, so at least 22 images must be decoded here.
        imageCount -= 3;
        // The block holds every entry, including the undecoded ones, so afterwards the stream is
        // positioned at the tile tables.
        imageData = readBytes(imageBlockSize);
        images = new Image[imageCount + 1];
        blinkTicks = 0;

        int k2;
        // Images sit back to back in the block. With sizes 100 and 250, image 0 starts at 0, image
        // 1 at 100 and the next at 350.
        for (k2 = 0; k2 < imageCount; k2++) {
            images[k2] = Image.createImage(imageData, blinkTicks, imageSizes[k2]);
            blinkTicks += imageSizes[k2];
        }



        // Start of the last decoded entry. Its bytes are also copied out below as the level
        // template with length imageSizes[21], so both refer to the same entry when exactly 22
        // images are decoded.
        levelImageOffset = blinkTicks - imageSizes[k2 - 1];

        // images has imageCount + 1 slots, so after this increment imageCount equals its length.
        imageCount++;
        // Binds decoded images to the sprite templates, so it must follow the decode loop.
        initSprites();
        tileTypes = readBytes(336);
        tileMasks = readBytes(2688);
        player = new Player(true);
        // Must stay between the tileMasks read and the level count read, because the sound table
        // sits there in the stream.
        loadSounds();
        player.image = images[3];
        player.mirrorAxis = 365;
        levelImageSize = imageSizes[21];
        // Both buffers are sized from imageSizes[21]. levelImageData gets its bytes at each level
        // start.
        levelImageData = new byte[levelImageSize];
        levelImageCopy = new byte[levelImageSize];
        // levelImageCopy holds an untouched template. startLevel copies it over levelImageData at
        // every level start, so changes made during play never carry into the next attempt.
        System.arraycopy(imageData, levelImageOffset, levelImageCopy, 0, levelImageSize);

        // The decoded images and the copied template no longer need the raw block, so the largest
        // buffer is dropped here.
        imageData = null;
        // Mutable strip that buildHintBox paints into, so it has to exist before that call.
        images[22] = Image.createImage(96, 24);
        buildHintBox();
        // Level table layout: one count byte, then a big-endian size per level, then the level
        // bytes back to back.
        levelCount = (byte )readByte();
        levelSizes = new int[levelCount];

        for (int k3 = 0; k3 < levelCount; k3++) {
            levelSizes[k3] = readShort();
            dataSize += levelSizes[k3];
        }

        // dataSize now holds the sum of the sizes. For example, sizes 1200 and 800 give a
        // 2000-byte gameData.
        gameData = readBytes(dataSize);
        try {
            inputStream.close();
        }
        catch (Exception e1) {}
        // One extra slot is allocated and stays 0. Only slot 0 and slots 1 to levelCount − 1 are
        // set.
        offsets = new int[levelCount + 1];
        int off = 0;
        offsets[0] = 38;
        variant = 2;

        // offsets[k] is level k's x minus the widths of all earlier pieces. With row 2, offsets[1]
        // = −77 + 48 = −29 and offsets[2] = −77 − 87 + 30 = −134. Row 2 holds pairs for 7 levels,
        // which bounds the levels this loop can serve.
        for (int k4 = 1; k4 < levelCount; k4++) {
            off -= ROUTE_DATA[variant][2 * k4 - 1];
            offsets[k4] = off + ROUTE_DATA[variant][2 * k4];
        }

        hintX = new short[levelCount][];
        hintY = new short[levelCount][];
        hintTexts = new String[levelCount][];
        hintCounts = new short[levelCount];

        // Tip positions per level. A level without a case gets no arrays: hintX[k], hintY[k] and
        // hintTexts[k] stay null and hintCounts[k] stays 0.
        for (int k5 = 0; k5 < levelCount; k5++) {
            // Only levels 0, 1, 2, 3 and 6 get tips. The slot counts set here must cover every
            // slot that loadHints fills.
            switch (k5) {
                case 6:
                    hintCounts[k5] = 2;
                    hintX[k5] = new short[hintCounts[k5]];
                    hintY[k5] = new short[hintCounts[k5]];
                    hintTexts[k5] = new String[hintCounts[k5]];
                    hintX[k5][0] = 750;
                    hintY[k5][0] = 403;

                    // This text is set only here, so it does not change with the phone choice.
                    hintTexts[k5][0] = "Poison costs 1 life";
                    break;

                case 1:
                    hintCounts[k5] = 6;
                    hintX[k5] = new short[hintCounts[k5]];
                    hintY[k5] = new short[hintCounts[k5]];
                    hintTexts[k5] = new String[hintCounts[k5]];
                    hintX[k5][0] = 280;
                    hintY[k5][0] = 163;
                    hintX[k5][1] = 520;
                    hintY[k5][1] = 114;
                    hintX[k5][2] = 477;
                    hintY[k5][2] = 163;
                    hintX[k5][3] = 533;
                    hintY[k5][3] = 163;
                    hintX[k5][4] = 555;
                    hintY[k5][4] = 211;
                    hintX[k5][5] = 606;
                    hintY[k5][5] = 211;
                    break;

                case 0:
                    hintCounts[k5] = 8;
                    hintX[k5] = new short[hintCounts[k5]];
                    hintY[k5] = new short[hintCounts[k5]];
                    hintTexts[k5] = new String[hintCounts[k5]];
                    hintX[k5][0] = 43;
                    hintY[k5][0] = 163;
                    hintX[k5][1] = 75;
                    hintY[k5][1] = 163;
                    hintX[k5][2] = 119;
                    hintY[k5][2] = 163;
                    hintX[k5][3] = 157;
                    hintY[k5][3] = 208;
                    hintX[k5][4] = 205;
                    hintY[k5][4] = 163;
                    hintX[k5][5] = 260;
                    hintY[k5][5] = 115;
                    hintX[k5][6] = 379;
                    hintY[k5][6] = 115;
                    hintX[k5][7] = 467;
                    hintY[k5][7] = 115;
                    break;

                case 2:
                    hintCounts[k5] = 8;
                    hintX[k5] = new short[hintCounts[k5]];
                    hintY[k5] = new short[hintCounts[k5]];
                    hintTexts[k5] = new String[hintCounts[k5]];
                    hintX[k5][0] = 120;
                    hintY[k5][0] = 114;
                    hintX[k5][1] = 166;
                    hintY[k5][1] = 163;
                    hintX[k5][2] = 48;
                    hintY[k5][2] = 211;
                    hintX[k5][3] = 115;
                    hintY[k5][3] = 211;
                    hintX[k5][4] = 437;
                    hintY[k5][4] = 259;
                    hintX[k5][5] = 499;
                    hintY[k5][5] = 114;
                    hintX[k5][6] = 500;
                    hintY[k5][6] = 259;
                    hintX[k5][7] = 738;
                    hintY[k5][7] = 114;
                    break;

                case 3:
                    hintCounts[k5] = 1;
                    hintX[k5] = new short[hintCounts[k5]];
                    hintY[k5] = new short[hintCounts[k5]];
                    hintTexts[k5] = new String[hintCounts[k5]];
                    hintX[k5][0] = 403;
                    hintY[k5][0] = 114;
                    break;
            }
        }

        // Must follow the hint allocation above, because loadHints writes into those arrays.
        loadHints();
        // Reset after serving as a decode offset, so the title blink starts from 0.
        blinkTicks = 0;
        cameraFollow = true;
        menuOpen = false;
        // Starts the 2 s credits timer that state 1 checks.
        stateStart = System.currentTimeMillis();
        gameState = 1;

        // Defaults before loadProgress, which overwrites both when a record exists.
        currentLevel = 0;
        savedLevel = 0;
        loadProgress();
    }

    /**
     * Fills the tip texts for the first four levels from the set that matches the control scheme
     * of the chosen phone. Phones 1 and 5 have their own wording, and every other value uses the
     * default set. Each slot written must exist: levels 0 and 2 have 8 slots, level 1 has 6 and
     * level 3 has 1. It is called again whenever the scheme changes, so the texts follow the
     * chosen keys.
     */
    private static final void loadHints() {
        String h1 = "Press 4 and 6 to walk";
        String h2 = "Keep 4 and 6 pressed to run";
        String h3 = "Press 2 to Jump";
        String h4 = "Press 2 to Climb";
        String h5 = "Press 8 to climb down";
        String h6 = "Press 8 to collect potions";
        String h7 = "Potions give you max. 3 lives";
        String h8 = "Press 0 to draw your sword";
        String h9 = "Press 5 to attack";
        String h10 = "Potions give you max. 3 lives";
        String h11 = "Press 2 to parry";
        String h12 = "Keep 2 pressed to grab";
        String h13 = "Super life potions give 5 lives";
        String h14 = "5 after parry to attack faster";

        switch (phone) {
            case 1:
                h1 = "Press Left,Right to walk";
                h2 = "Keep Left,Right pressed to run";
                h3 = "Press Up to Jump";
                h4 = "Press Up to Climb";
                h5 = "Press Down to descend";
                h6 = "Press Down to collect potions";
                h7 = "Potions give you max. 3 lives";
                h8 = "Press 0/1 to draw your sword";
                h9 = "Press 3/8 to attack";
                h10 = "Potions give you max. 3 lives";
                h11 = "Press 2/9 to parry";
                h12 = "Keep Up pressed to grab";
                h13 = "Super life potions give 5 lives";
                h14 = "3/8 after parry attack faster";
                break;


            case 5:
                h1 = "Press left, right to walk";
                h2 = "Keep left,right pressed to run";
                h3 = "Press 5 to Jump";
                h4 = "Press 5 to Climb";
                h5 = "Press down to climb down";
                h6 = "Press down to collect potions";
                h7 = "Potions give you max. 3 lives";
                h8 = "Press 7 to draw your sword";
                h9 = "Press 7 to attack";
                h10 = "Potions give you max. 3 lives";
                h11 = "Press 5 to parry";
                h12 = "Keep 5 pressed to grab";
                h13 = "Super life potions give 5 lives";
                h14 = "7 after parry to attack faster";
                break;
        }

        // Fills slot 0 for levels 0–3. Each loop below fills one slot index across levels, and
        // levels without a case keep what they had. The arrays for levels 0–3 must already have
        // been allocated by loadAssets.
        for (int k1 = 0; k1 < levelCount; k1++) {
            switch (k1) {
                case 0:
                    hintTexts[k1][0] = h1;
                    break;

                case 1:
                    hintTexts[k1][0] = h5;
                    break;

                case 2:
                    hintTexts[k1][0] = h10;
                    break;

                case 3:
                    hintTexts[k1][0] = h14;
                    break;

                default:
                    continue;
            }
        }

        // Only levels 0–2 get slot 1, because level 3 has a single slot.
        for (int k1 = 0; k1 < levelCount; k1++) {
            switch (k1) {
                case 0:
                    hintTexts[k1][1] = h2;
                    break;

                case 1:
                    hintTexts[k1][1] = h5;
                    break;

                case 2:
                    hintTexts[k1][1] = h11;
                    break;
            }

        }

        for (int k1 = 0; k1 < levelCount; k1++) {
            switch (k1) {
                case 0:
                    hintTexts[k1][2] = h3;
                    break;

                case 1:
                    hintTexts[k1][2] = h6;
                    break;

                case 2:
                    hintTexts[k1][2] = h12;
                    break;
            }
        }

        for (int k1 = 0; k1 < levelCount; k1++) {
            switch (k1) {
                case 0:
                    hintTexts[k1][3] = h4;
                    break;

                case 1:
                    hintTexts[k1][3] = h7;
                    break;

                case 2:
                    hintTexts[k1][3] = h12;
                    break;
            }
        }

        for (int k1 = 0; k1 < levelCount; k1++) {
            switch (k1) {
                case 0:
                    hintTexts[k1][4] = h4;
                    break;

                case 1:
                    hintTexts[k1][4] = h8;
                    break;

                case 2:
                    hintTexts[k1][4] = h6;
                    break;
            }
        }

        for (int k1 = 0; k1 < levelCount; k1++) {
            switch (k1) {
                case 0:
                    hintTexts[k1][5] = h2;
                    break;

                case 1:
                    hintTexts[k1][5] = h9;
                    break;

                case 2:
                    hintTexts[k1][5] = h12;
                    break;
            }
        }

        // Slots 6 and 7 exist only for levels 0 and 2, which have eight slots each.
        for (int k1 = 0; k1 < levelCount; k1++) {
            switch (k1) {
                case 0:
                    hintTexts[k1][6] = h3;
                    break;

                case 2:
                    hintTexts[k1][6] = h13;
                    break;
            }
        }

        for (int k1 = 0; k1 < levelCount; k1++) {
            switch (k1) {
                case 0:
                    hintTexts[k1][7] = h3;
                    break;

                case 2:
                    hintTexts[k1][7] = h14;
                    break;
            }

        }
    }

    /**
     * Stores three values as bytes starting at offset 41 of levelImageData, three bytes per index;
     * index 2 writes offsets 47, 48 and 49. Only the low 8 bits of each value are kept.
     */
    static final void setPaletteEntry(int index, int a, int b, int c) {
        levelImageData[1 + 40 + index * 3] = (byte )a;
        levelImageData[1 + 40 + index * 3 + 1] = (byte )b;
        levelImageData[1 + 40 + index * 3 + 2] = (byte )c;
    }

    /**
     * Starts a new game. It clears the total time, returns to level 0 and shows the story in state
     * 3. Backslashes split the text into lines for drawText, and the key after the last page
     * starts level 0 through state 7.
     */
    private static final void showStory() {
        totalTime = 0L;
        currentLevel = 0;
        setText(

        "The sultan's wives\\have been kidnapped\\" +

                "by the vizier to\\carry out experiments\\" +

                "on abstinence. The\\sultan's real mad!\\" +

                "He no longer knows\\how to express his\\" +

                "desires. Seven female\\prisoners and only\\" +

                "you can set them free\\" +

                "and bring them back\\to life!\\", 30, 139);

        gameState = 3;
    }


    /**
     * drawTitle sets state 2, and the level reference is dropped here without release(). Callers
     * that may still hold a live level, such as Main Menu, call release() first. Sound 7 is played
     * only on request.
     */
    private static final void returnToTitle(boolean playSfx) {
        level = null;

        drawTitle(true);

        if (playSfx) {
            playSound(7);
        }
    }

    /**
     * Frees the previous level and images[21] before allocating the next level, so the two
     * levels are never held at once.
     */
    private final void startLevel() {
        if (level != null) {
            level.release();
        }
        level = null;
        images[21] = null;
        System.gc();
        level = new LevelView();

        // After the last level the counter wraps to 0 and the title is shown instead of a level.
        if (currentLevel == levelCount) {
            currentLevel = 0;

            returnToTitle(true);
            return;
        }
        System.arraycopy(levelImageCopy, 0, levelImageData, 0, levelImageSize);

        // The level loads after the template is restored. The intro flag then gives the run loop 6
        // frames with no wait.
        level.loadLevel(currentLevel);
        playSound(2);
        frameCounter = 0;
        introActive = true;
        gameState = 4;
    }

    /**
     * Clears every input flag. digitDown is cleared only for phone 5, the one layout that sets it.
     */
    static final void resetKeyFlags() {
        downKey = false;
        upKey = false;
        rightKey = false;
        leftKey = false;
        downHeld = false;
        upHeld = false;
        rightHeld = false;
        leftHeld = false;
        swordKey = false;
        jumpAlt = false;
        actionKey = false;
        inputLocked = false;
        selectKey = false;

        if (phone == 5)
            for (int k1 = 0; k1 < 10;)
                digitDown[k1++] = false;
    }

    /**
     * Reads the single 21-byte progress record from the store named for variant. Layout: bytes
     * 0–13 are seven (minutes, seconds) best-time pairs, 14 is the saved level, 15 sound on, 16
     * tips on, 17 phone and 18–19 total time. Any record-store exception is swallowed, and
     * the best times are then built from whatever progressRecord already holds.
     */
    private static final void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordNames[variant], true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (!enumeration.hasNextElement()) {
                // No record yet: every best time starts at 10 minutes and phone is 0, which
                // sends the player to the phone choice menu after the credits.
                for (int k1 = 0; k1 < 7; ) {
                    progressRecord[k1 * 2 + 0] = 10;
                    progressRecord[k1++ * 2 + 1] = 0;
                }

                savedLevel = 0;
                currentLevel = 0;
                soundOn = true;
                tipsOn = true;
                phone = 0;
            } else {
                // Only the first record is used, and saveProgress writes to that same record.
                progressRecord = store.getRecord(enumeration.nextRecordId());

                currentLevel = savedLevel = progressRecord[14];
                soundOn = (progressRecord[15] == 1);
                tipsOn = (progressRecord[16] == 1);
                phone = progressRecord[17];
                // Whole seconds and the remainder are stored in separate bytes and read back
                // unsigned with & 255. For example, bytes 12 and −56 give 12 × 1000 + 200 = 12 200
                // ms.
                totalTime = (progressRecord[18] & 255) * 1000L + (progressRecord[19] & 255);
                // A stored value outside 1..6 becomes 4, so only a missing record leaves
                // phone at 0.
                if (phone < 1 || phone > 6) {
                    phone = 4;
                }
            }
            enumeration.destroy();
            store.closeRecordStore();

            Runtime.getRuntime().gc();
        }
        catch (Exception e1) {}

        // Each pair is minutes, then seconds. (1, 30) gives 60 000 + 30 000 = 90 000 ms.
        int k2 = 0;
        for (int k3 = 0; k3 < 7;) {
            bestTimes[k2] = progressRecord[k3 * 2 + 0] * 60000 +
                    progressRecord[k3 * 2 + 1] * 1000;
            k2++; k3++;
        }
    }

    /**
     * Writes the options, saved level and total time into the record, then stores it as the first
     * record, adding one when the store is empty. With advance set, the saved level is the next
     * one and wraps to 0 after the last: levelCount 7 and currentLevel 6 give 0. It returns false
     * on any record-store exception, and finishLevel and Exit ignore the result.
     */
    private static final boolean saveProgress(boolean advance) {
        savedLevel = currentLevel;

        if (advance) {
            savedLevel++;
            if (savedLevel == levelCount) {
                savedLevel = 0;
            }
        }

        progressRecord[14] = savedLevel;
        progressRecord[15] = (soundOn) ? (byte) 1 : (byte) 0;
        progressRecord[16] = (tipsOn) ? (byte) 1 : (byte) 0;
        progressRecord[17] = (byte )phone;
        // Same split that loadProgress reads back: whole seconds in byte 18 and the millisecond
        // remainder in byte 19, each cast to a byte.
        progressRecord[18] = (byte )(totalTime / 1000L);
        progressRecord[19] = (byte )(totalTime % 1000L);
        boolean saved;
        try {
            RecordStore store = RecordStore.openRecordStore(recordNames[variant], true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                store.setRecord(enumeration.nextRecordId(), progressRecord, 0, 21);
            }
            else {
                store.addRecord(progressRecord, 0, 21);
            }
            enumeration.destroy();
            store.closeRecordStore();

            saved = true;
        }
        catch (Exception e1) {
            saved = false;
        }
        return saved;
    }

    /**
     * One game frame: update, scroll, draw the level, player and overlay, then the bars, HUD and
     * the chaser's health bar. frameCounter counts frames since the level started.
     */
    private final void runFrame() {
        // Update runs first so the camera and the drawing use this frame's positions. The overlay
        // is drawn after the player so that it covers the sprite.
        level.update();
        updateCamera();
        level.renderBase();
        player.draw(0);
        level.renderOverlay();

        // While the sword is drawn, black bars slide in from the top and bottom 8 px per frame up
        // to 54 px, and slide back out afterwards. 54 is not a multiple of 8, so the clamp turns
        // the step 48 → 56 into 54. On the way back, 54 → 46 … 6 → −2 is clamped to 0.
        if (player.swordDrawn) {
            if (barHeight < 54) {
                barHeight += 8;
            }
            if (barHeight > 54) {
                barHeight = 54;
            }
        }
        else {
            if (barHeight > 0) {
                barHeight -= 8;
            }
            if (barHeight < 0) {
                barHeight = 0;
            }
        }
        // The bars are drawn over the level image on every frame while they are non-zero.
        if (barHeight != 0) {
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, barHeight);
            graphics.fillRect(0, 208 - barHeight, 176, barHeight);
        }
        // The HUD and lives go on top of the bars. Lives are not drawn while the player is
        // invulnerable, which the god-mode sequence toggles.
        level.drawHud();
        if (!player.invulnerable) {
            player.drawLives();
        }
        // Only one health bar is drawn: healthBarChaser's animated bar takes priority over the
        // player's current target.
        if (healthBarChaser != null) {
            healthBarChaser.animateHealthBar();
        }
        else if (player.target != null) {
            player.target.drawHealthBar();
        }
        frameCounter++;
    }


    /**
     * Aims a 176 × 208 view centred 7 px above the player and clamps it to the level's scroll
     * range. For example, posX 300 and posY 200 give x 212 and y 89, then 94 after the +5, as long
     * as both lie inside the range. The +5 applies only strictly inside the vertical range, so at
     * the top or bottom the target sits exactly on the limit.
     */
    static final void updateCamera() {
        if (cameraFollow) {
            int camX = player.posX;
            int camY = player.posY - 7;

            camX -= 88;
            if (camX < 0) {
                camX = 0;
            }
            if (camX > level.maxScrollX) {
                camX = level.maxScrollX;
            }
            camY -= 104;
            if (camY <= 0) {
                camY = 0;
            }
            else if (camY >= level.maxScrollY) {
                camY = level.maxScrollY;
            }
            else {
                camY += 5;
            }
            level.scrollTargetX = camX;
            level.scrollTargetY = camY;
        }
    }


    /**
     * Stores the paint's Graphics and does the work of the current state. Several states set the
     * state for the next paint: showLogo leads to 0, loadAssets to 1, startLevel to 4, finishLevel
     * to 11, and 13 to 14.
     */
    private final void render(Graphics g) {
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);

        switch (gameState) {
            case -1:
                showLogo();
                break;

            case 0:
                loadAssets();
                break;

            case 1:
                // Phone 0 means no profile was saved, so the phone choice menu opens instead
                // of the plain main menu.
                if (System.currentTimeMillis() - stateStart > 2000L) {
                    System.gc();

                    if (phone == 0) {
                        returnToTitle(false);
                        gameState = 15;
                    }
                    else {
                        returnToTitle(true);
                    }
                    return;
                }
                drawCredits();
                break;

            case 2:
                // The menu is drawn over the last title frame without redrawing it, so the title
                // behind the menu stays still and does not blink.
                if (menuOpen) {
                    drawOptions();
                } else {
                    drawTitle(true);
                }
                break;

            case 3:
                // Story screen: background, then the full text panel, then the current text page
                // on top.
                graphics.setClip(0, 0, 176, 208);
                graphics.clipRect(0, 0, 176, 208);
                graphics.drawImage(images[18], 0, 0, 20);
                graphics.setClip(0, 0, 176, 208);
                graphics.clipRect(30, 33, 115, 101);
                graphics.drawImage(images[16], 30, 33, 20);
                drawText();
                break;

            case 4:
                // On phone 5, keys are dropped on every paint during the level intro.
                if (introActive && phone == 5) {
                    resetKeyFlags();
                }

                // An open in-game menu replaces the level frame, so the level is not updated while
                // the menu is shown.
                if (!menuOpen) {
                    runFrame();
                    break;
                }
                drawOptions();
                break;

            case 5:
                finishLevel();
                break;

            case 6:
                graphics.setClip(0, 0, 176, 208);
                graphics.clipRect(0, 0, 176, 208);
                graphics.drawImage(images[18], 0, 0, 20);
                // Map screen. With 4 levels, level 3 gets the whole panel. Otherwise the panel is
                // built from two halves, and this level's route piece is drawn over them.
                if (levelCount == 4 && currentLevel == 3) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(30, 33, 115, 101);
                    graphics.drawImage(images[16], 30, 33, 20);
                } else {
                    graphics.setClip(0, 0, 176, 208);
                    // Left half: because the image starts at −85, screen x 30..87 shows columns
                    // 115..172 of images[16].
                    graphics.clipRect(30, 33, 58, 101);
                    graphics.drawImage(images[16], -85, 33, 20);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(88, 33, 58, 101);
                    // The right half is drawn flipped horizontally (8192 is
                    // DirectGraphics.FLIP_HORIZONTAL) with its left edge at 261 − width. Screen x
                    // then shows source column 260 − x: x 88 shows 172 and x 145 shows 115, which
                    // mirrors the left half about the screen centre.
                    directGraphics.drawImage(images[16], -(images[16]).getWidth() + 115 + 58 + 30 + 58, 33, 20, 8192);
                    graphics.setClip(0, 0, 176, 208);
                    // Shows only this level's piece of the route strip: the clip uses its (x,
                    // width) pair, and the strip is shifted by offsets[currentLevel].
                    graphics.clipRect(ROUTE_DATA[variant][(currentLevel * 2)], 33, ROUTE_DATA[variant][1 + currentLevel * 2], 101);
                    graphics.drawImage(images[17], offsets[currentLevel], 33, 20);
                }
                drawText();
                break;

            case 7:
                startLevel();
                break;

            case 8:
                drawAbout();
                break;

            case 9:
                drawHelpScreen();
                break;

            // Calls player.resetPosition and resumes play without reloading the level.
            case 10:
                player.resetPosition();
                gameState = 4;
                break;

            case 11:
                drawTimes();
                break;

            case 12:
                drawPause();
                break;

            case 13:
                // With any level count other than 1 the game exits at once. With one level,
                // images[10] shows for 4 s first.
                if (levelCount != 1) {
                    exitRequested = true;
                    break;
                }
                graphics.setClip(0, 0, 176, 208);
                graphics.clipRect(0, 0, 176, 208);
                graphics.drawImage(images[10], 0, 0, 20);
                stateStart = System.currentTimeMillis();
                gameState = 14;
                break;

            case 14:
                if (System.currentTimeMillis() - stateStart > 4000L) {
                    exitRequested = true;
                }
                break;

            case 15:
                if (!menuOpen) {
                    drawTitle(false);
                    openMenu(2);
                    break;
                }
                drawOptions();
                break;

            case 16:
                drawOptions();
                break;
        }
    }

    /**
     * While closing, the level is redrawn and two dark-blue curtains grow 8 px per call from the
     * top and bottom; after 13 calls each is 104 px and they meet. The first call snapshots the
     * level and total times, so the times shown stay fixed while paused. After that, the paused
     * text screen is drawn.
     */
    private final void drawPause() {
        if (pauseHeight < 104) {
            if (pauseHeight == 0) {
                long nowMillis = System.currentTimeMillis();
                pausedLevelTime = nowMillis - LevelView.startTime;
                pausedTotalTime = totalTime + pausedLevelTime;
            }
            level.renderBase();
            player.draw(0);
            level.renderOverlay();
            pauseHeight += 8;
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            graphics.setColor(0, 0, 100);
            graphics.fillRect(0, 0, 176, pauseHeight);
            graphics.fillRect(0, 208 - pauseHeight, 176, pauseHeight);
        } else {
            graphics.setColor(0, 0, 100);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(255, 255, 255);
            graphics.drawString("PRINCE OF PERSIA", 90, 30, 17);
            graphics.drawString("GAME PAUSED", 90, 60, 17);
            graphics.drawString("LEVEL TIME", 90, 90, 17);
            graphics.drawString("TOTAL TIME", 90, 130, 17);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // m:ss formatting: 125 000 ms is 125 s, shown as 2:05.
            int levelSecs = (int)pausedLevelTime / 1000;
            graphics.drawString((levelSecs / 60) + ":" + (levelSecs % 60 / 10) + (levelSecs % 60 % 10), 92, 110, 17);
            int totalSecs = (int)pausedTotalTime / 1000;
            graphics.drawString((totalSecs / 60) + ":" + (totalSecs % 60 / 10) + (totalSecs % 60 % 10), 92, 150, 17);
        }
    }

    /**
     * Key codes: 48–57 are the MIDP digit keys, 42 is star and 35 is pound. −1..−4 are the
     * FullCanvas arrow keys, −5 the select key and −6/−7 the soft keys. There are three layouts:
     * phone 1, phone 5 and all other values. Any code a layout does not list, and 63586
     * outside a menu, sets exitRequested, which ends the run loop.
     */
    protected final void keyPressed(int key) {
        int handled = 0;
        // Cheat sequences are checked only in the in-game menu. A matching key is consumed and the
        // method returns early. A completed sequence toggles its effect and closes the menu.
        if (menuOpen) {
            if (key == godModeKeys[godModeKeyIndex] && menuKind == 1) {
                if (godModeKeyIndex == godModeKeys.length - 1) {
                    player.invulnerable = !player.invulnerable;
                    godModeKeyIndex = 0;
                    menuOpen = false;
                    handled = 1;
                } else {
                    godModeKeyIndex++;
                    handled = 1;
                }
            }

            if (key == teleportKeys[teleportKeyIndex] && menuKind == 1) {
                if (teleportKeyIndex == teleportKeys.length - 1) {
                    teleportOn = !teleportOn;
                    teleportKeyIndex = 0;
                    menuOpen = false;
                    handled = 1;
                } else {
                    teleportKeyIndex++;
                    handled = 1;
                }
            }
            if (handled != 0) {
                return;
            }
            godModeKeyIndex = 0;
            teleportKeyIndex = 0;
        }

        if (!menuOpen) {

            // On the title, any key opens the main menu except 63570, which exits.
            if (gameState == 2) {
                if (key != 63570) {
                    drawTitle(false);
                    openMenu(0);
                }
                else {
                    exitRequested = true;
                }
                return;
            }

            // On the times screen, any key goes to the map text for the next level.
            if (gameState == 11) {
                startIntro();
                return;
            }

            // On the pause screen, any key resumes play with the paused span left out of the level
            // clock.
            if (gameState == 12) {
                LevelView.startTime = System.currentTimeMillis() - pausedLevelTime;
                gameState = 4;
                return;
            }
        }

        if (gameState == 3 || gameState == 6) {
            // nextTextPage runs first in the condition, so the page always advances. The screen
            // ends when the text runs out or on select or space. From the map screen the level
            // number moves on first; from the story, the current level starts.
            if (!nextTextPage() || key == 32 || key == -5) {

                if (gameState == 6) {
                    currentLevel++;
                    if (currentLevel == levelCount) {
                        currentLevel = 0;
                        drawTitle(true);
                        return;
                    }
                }
                gameState = 7;
            }
            return;
        }
        // helpPage advances here and the next paint draws it. The controls screen closes after
        // the layout's last page, helpPages + 1; the about screen after its page 2.
        if (gameState == 9) {
            if (helpPage == helpPages + 1) {
                returnToTitle(true);
                return;
            }
            helpPage++;
        }

        if (gameState == 8) {

            if (aboutPage == 2) {
                returnToTitle(true);
                return;
            }
            aboutPage++;
        }

        // Layout for phone 0, 2, 3, 4 and 6. The codes listed first are ignored.
        switch (phone) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 6:
                switch (key) {
                    // These codes do nothing during play. Pound (35) still selects in a menu
                    // through the check after this switch.
                    case -50:
                    case -10:
                    case -8:
                    case 0:
                    case 35:
                    case 55:
                    case 57:
                    case 168:
                    case 169:
                        break;

                    // Soft keys select in a menu. During play they record the elapsed level time
                    // and open the in-game menu. The return skips the menu handling below.
                    case -7:
                    case -6:
                        if (menuOpen) {
                            handleSelect();
                            break;
                        }
                        if (gameState == 4) {
                            long nowMillis = System.currentTimeMillis();
                            menuElapsed = nowMillis - LevelView.startTime;
                            openMenu(1);
                        }
                        return;

                    // Select or space during play sets actionKey, and also selectKey unless
                    // player.state is 16.
                    case -5:
                    case 32:
                        if (menuOpen) {
                            handleSelect();
                            break;
                        }
                        if (gameState == 4) {
                            actionKey = true;
                            if (player.state != 16) {
                                selectKey = true;
                            }
                        }
                        break;

                    case -4:
                    case 54:
                        rightKey = true;
                        rightHeld = true;
                        break;

                    case -3:
                    case 52:
                        leftKey = true;
                        leftHeld = true;
                        break;

                    case -2:
                    case 56:
                        downKey = true;
                        downHeld = true;
                        break;

                    // Up and the digits 1–3 all count as up and as jump.
                    case -1:
                    case 49:
                    case 50:
                    case 51:
                        upKey = true;
                        jumpAlt = true;
                        upHeld = true;
                        break;

                    case 42:
                        if (teleportOn && gameState == 4) {
                            player.teleport();
                        }
                        break;

                    case 48:
                        swordKey = true;
                        break;

                    case 53:
                        actionKey = true;
                        break;

                    case 63570:
                        exitRequested = true;
                        break;

                    // There is no break here, so outside a menu this falls into default and exits.
                    // In a menu it selects through the check after the switch.
                    case 63586:
                        if (menuOpen) {
                            break;
                        }

                    default:
                        exitRequested = true;
                        break;
                }

                break;


            // Layout for phone 1: only the arrows move. Digits 0/1 set swordKey, 2/9 set
            // jumpAlt, and 3–8, star and pound set actionKey.
            case 1:
                switch (key) {
                    case -50:
                    case -10:
                    case 0:
                    case 168:
                    case 169:
                        break;

                    case -8:
                    case 35:
                    case 42:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                        actionKey = true;
                        break;

                    case -7:
                    case -6:
                        if (menuOpen) {
                            handleSelect();
                            break;
                        }
                        if (gameState == 4) {
                            long nowMillis = System.currentTimeMillis();
                            menuElapsed = nowMillis - LevelView.startTime;
                            openMenu(1);
                        }
                        return;

                    // Unlike the default layout, this layout sets selectKey whatever the player's
                    // state.
                    case -5:
                    case 32:
                        if (menuOpen) {
                            handleSelect();
                            break;
                        }
                        if (gameState == 4) {
                            actionKey = true;
                            selectKey = true;
                        }
                        break;

                    case -4:
                        rightKey = true;
                        rightHeld = true;
                        break;

                    case -3:
                        leftKey = true;
                        leftHeld = true;
                        break;

                    case -2:
                        downKey = true;
                        downHeld = true;
                        break;

                    case -1:
                        upKey = true;
                        upHeld = true;
                        break;

                    case 48:
                    case 49:
                        swordKey = true;
                        break;

                    case 50:
                    case 57:
                        jumpAlt = true;
                        upHeld = true;
                        break;

                    case 63570:
                        exitRequested = true;
                        break;

                    case 63586:
                        if (menuOpen) {
                            break;
                        }

                    default:
                        exitRequested = true;
                        break;
                }

                break;

            // Layout for phone 5 tracks each digit separately in digitDown, so keyReleased
            // can tell which keys are still held. While introActive is set, every movement key is
            // ignored.
            case 5:
                switch (key) {
                    case -50:
                    case -10:
                    case -8:
                    case 0:
                    case 35:
                    case 168:
                    case 169:
                        break;

                    case -7:
                    case -6:
                        // During the intro the soft keys do nothing.
                        if (introActive) {
                            break;
                        }

                        if (menuOpen) {
                            handleSelect();
                            break;
                        }

                        if (gameState == 4) {
                            long nowMillis = System.currentTimeMillis();
                            menuElapsed = nowMillis - LevelView.startTime;
                            openMenu(1);
                        }
                        return;

                    case -5:
                    case 32:
                        if (menuOpen) {
                            handleSelect();
                            break;
                        }
                        if (gameState == 4 && !introActive) {
                            selectKey = true;
                        }
                        break;

                    case -4:
                        if (!introActive) {
                            rightKey = true;
                        }
                        break;

                    case -3:
                        if (!introActive) {
                            leftKey = true;
                        }
                        break;

                    case -2:
                        if (!introActive) {
                            downKey = true;
                        }
                        break;

                    case -1:
                        if (!introActive) {
                            upKey = true;
                        }
                        break;

                    case 42:
                        if (teleportOn && gameState == 4) {
                            player.teleport();
                        }
                        break;

                    // While introActive is set there is no break, so control falls into the 5
                    // case, whose own check blocks it as well.
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 54:
                    case 56:
                    case 57:
                        if (!introActive) {
                            digitDown[key - 48] = true;
                            break;
                        }

                    // 5 and 7 are recorded only outside menus, because in a menu they act as
                    // select on this layout.
                    case 53:
                        if (!menuOpen && !introActive) {
                            digitDown[5] = true;
                        }
                        break;

                    case 55:
                        if (!menuOpen && !introActive) {
                            digitDown[7] = true;
                        }
                        break;

                    case 63570:
                        exitRequested = true;
                        break;

                    case 63586:
                        if (menuOpen) {
                            break;
                        }

                    default:
                        exitRequested = true;
                        break;
                }


                // The held-direction flags are derived after the switch, so a digit and its arrow
                // both count, and a 5 that is still held keeps upHeld set.
                if (key == 49 || key == 50 || key == 51 || digitDown[5] || key == -1) {
                    upHeld = true;
                }

                if (key == 52 || key == -3) {
                    leftHeld = true;
                }

                if (key == 54 || key == -4) {
                    rightHeld = true;
                }

                if (key == 56 || key == -2) {
                    downHeld = true;
                }
                break;
        }

        // Menu navigation runs after the layout switch so that it sees the held flags just set. Up
        // and down move the selection, and the listed keys select.
        if (menuOpen) {

            if (upHeld) {
                moveUp();
            }

            if (downHeld) {
                moveDown();
            }
            if (phone != 5 && (

                    key == 52 || key == 53 || key == 54 ||

                    key == 42 || key == 48 || key == 35 ||

                    key == 63586)) {

                handleSelect();
            }


            // Phone 5 adds 7 to the select keys, matching its draw-sword key.
            if (phone == 5 && (

                    key == 55 || key == 52 || key == 54 ||

                    key == 53 || key == 42 || key == 48 ||

                    key == 35 || key == 63586)) {

                handleSelect();
            }

        }
    }

    /**
     * Phone 5 clears only the released key and recomputes each held direction from the digits and
     * arrows still down. Every other layout clears all flags on any release, so letting go of one
     * of two held keys stops both.
     */
    protected final void keyReleased(int key) {
        if (phone == 5) {
            switch (key) {
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    digitDown[key - 48] = false;
                    break;

                case -4:
                    rightKey = false;
                    break;

                case -2:
                    downKey = false;
                    break;

                case -3:
                    leftKey = false;
                    break;

                case -1:
                    upKey = false;
                    break;
            }

            // selectKey is cleared on any release, since only a press sets it.
            selectKey = false;

            // Up stays held while 1, 2, 3, 5 or the up arrow is still down.
            if (!digitDown[1] && !digitDown[2] && !digitDown[3] &&

                    !digitDown[5] && !upKey) {
                upHeld = false;

            }

            if (!digitDown[4] && !leftKey) {
                leftHeld = false;

            }

            if (!digitDown[6] && !rightKey) {
                rightHeld = false;

            }

            if (!digitDown[8] && !downKey) {
                downHeld = false;

            }

            if (!upHeld && !downHeld && !rightHeld && !leftHeld) {
                inputLocked = false;

            }

        } else {

            inputLocked = false;
            selectKey = false;
            actionKey = false;
            jumpAlt = false;
            swordKey = false;
            leftKey = false;
            rightKey = false;
            downKey = false;
            upKey = false;
            upHeld = false;
            leftHeld = false;
            rightHeld = false;
            downHeld = false;
        }
    }

    /**
     * Must run after images has been decoded, because templates and actor prototypes take their
     * images from fixed slots.
     */
    private final void initSprites() {
        triggerTemplate = new Trigger(true);
        walkerTemplate = new Walker(true);
        guardTemplate = new Guard(true);
        plateTemplate = new Plate(true);
        itemTemplate = new Item(true);
        chaserTemplate = new Chaser(true);
        switchTemplate = new Switch(true);
        collectorTemplate = new Collector(true);
        triggerTemplate.image = images[4];
        walkerTemplate.image = images[7];
        guardTemplate.image = images[8];
        plateTemplate.image = images[6];
        itemTemplate.image = images[5];
        switchTemplate.image = images[9];
        collectorTemplate.image = images[10];
        actorPrototypes = new Actor[7];

        for (int k1 = 0; k1 < 7; k1++) {
            actorPrototypes[k1] = new Actor();
            actorPrototypes[k1].loadData("", true, false);
            switch (k1) {
                case 3:
                case 4:
                case 5:
                case 6:
                    actorPrototypes[k1].image = images[1];
                    break;

                case 1:
                    actorPrototypes[k1].image = images[13];
                    break;

                case 2:
                    actorPrototypes[k1].image = images[12];
                    break;

                case 0:
                    actorPrototypes[k1].image = images[14];
                    break;
            }
        }
    }

    /**
     * Draws the title screen and sets state 2. Every piece comes from images[0] clipped to a
     * different rectangle. blinkOn flips every third call, so the prompt shows for 3 frames and
     * hides for 3.
     */
    private static final void drawTitle(boolean showPrompt) {
        gameState = 2;

        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        graphics.drawImage(images[18], 0, 0, 20);
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(29, 6, 123, 107);
        directGraphics.drawImage(images[0], 29, 6, 20, 0);
        // Two layouts. With levelCount 1, 3 or 4 the second piece of images[0] moves up 5 px and
        // images[20] is added below it.
        if (levelCount != 4 && levelCount != 3 && levelCount != 1) {
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(24, 120, 123, 37);
            directGraphics.drawImage(images[0], 26, 10, 20, 0);
        } else {
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(24, 115, 123, 37);
            directGraphics.drawImage(images[0], 26, 5, 20, 0);
        }
        if (levelCount == 4 || levelCount == 3 || levelCount == 1) {
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(60, 153, 55, 13);
            graphics.drawImage(images[20], 60, 153, 20);
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(33, 170, 109, 10);
        graphics.drawImage(images[0], 29, 71, 20);
        graphics.setClip(0, 0, 176, 208);

        graphics.clipRect(38, 182, 101, 15);

        directGraphics.drawImage(images[0], 38, 34, 20, 0);
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        // Counts calls, flipping blinkOn at 3, 6, 9 and so on.
        blinkTicks++;

        if (blinkTicks % 3 == 0) {
            blinkOn = !blinkOn;
        }

        if (blinkOn && showPrompt) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(42, 185, 94, 21);
            graphics.setColor(255, 255, 255);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            graphics.drawString("PRESS ANY KEY", 88, 190, 17);
        }
    }

    /**
     * Credits screen, redrawn on each paint of state 1. It sets creditsShown, which lets
     * hideNotify pause play from then on.
     */
    private final void drawCredits() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.drawString("PRINCE OF PERSIA", 88, 10, 17);
        graphics.drawString("\u00a9 2002 BLUEFIN S.A.", 88, 26, 17);
        graphics.drawString("- UNDER LICENSE BY", 88, 42, 17);
        graphics.drawString("REDWOOD MEDIA INC.", 88, 58, 17);
        graphics.drawString("BASED ON ALEX MORGAN'S", 88, 91, 17);
        graphics.drawString("PRINCE OF PERSIA", 88, 107, 17);
        graphics.drawString("- \u00a91989 ALEX MORGAN -", 88, 123, 17);
        graphics.drawString("ALL RIGHTS RESERVED.", 88, 139, 17);
        graphics.drawString("PRINCE OF PERSIA IS A", 88, 155, 17);
        graphics.drawString("REGISTERED TRADEMARK OF", 88, 171, 17);
        graphics.drawString("ALEX MORGAN.", 88, 187, 17);
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(59, 70, 61, 19);
        graphics.drawImage(images[19], 59, 70, 20);
        creditsShown = true;
    }

    /**
     * keyPressed advances aboutPage and returns to the title after page 2. The page 0 version line
     * comes from the standard MIDlet-Version attribute and is left out when levelCount is 1.
     */
    private final void drawAbout() {
        graphics.drawImage(images[18], 0, 0, 20);
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

        switch (aboutPage) {
            case 0:
                graphics.drawString("PRINCE OF PERSIA", 88, 38, 17);
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if (levelCount != 1) {
                    graphics.drawString("Version " + PrinceOfPersia.instance.getAppProperty("MIDlet-Version"), 88, 66, 17);
                }

                graphics.drawString("\u00a9 BLUEFIN 2002", 88, 95, 17);
                graphics.drawString("Info and Support", 88, 115, 17);
                graphics.drawString("www.bluefin.example", 88, 135, 17);
                graphics.drawString("support@bluefin.example", 88, 155, 17);
                break;

            case 1:
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                graphics.drawString("GAME DESIGN:", 88, 40, 17);
                graphics.drawString("Sam Rivers", 88, 65, 17);
                graphics.drawString("ART DIRECTOR:", 88, 90, 17);
                graphics.drawString("Lee Morrow", 88, 115, 17);
                graphics.drawString("PRODUCER:", 88, 140, 17);
                graphics.drawString("Kim Avery", 88, 165, 17);
                break;

            case 2:
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                graphics.drawString("PROGRAMMING:", 88, 40, 17);
                graphics.drawString("Pat Quinn", 88, 62, 17);
                graphics.drawString("Robin Hale", 88, 76, 17);
                graphics.drawString("GRAPHICS:", 88, 98, 17);
                graphics.drawString("Dana Brook", 88, 120, 17);
                graphics.drawString("SOUND DESIGN:", 88, 144, 17);
                graphics.drawString("Jo Fenwick", 88, 166, 17);
                break;
        }
    }

    /**
     * Controls pages for the current phone: four pages for phones 2 to 6 and five for phone 1.
     * Phone 0 has no case, so only the background is drawn.
     */
    private final void drawHelpScreen() {
        graphics.drawImage(images[18], 0, 0, 20);
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

        switch (phone) {
            case 2:
            case 3:
            case 4:
            case 6:
                switch (helpPage) {
                    case 0:
                        graphics.drawString("MOVEMENT:", 88, 36, 17);
                        graphics.drawString("UP, 1, 2, 3:", 88, 52, 17);
                        graphics.drawString("DOWN, 8:", 88, 82, 17);
                        graphics.drawString("RIGHT, 6:", 88, 127, 17);
                        graphics.drawString("LEFT, 4:", 88, 157, 17);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("jump or climb", 88, 65, 17);
                        graphics.drawString("go down", 88, 95, 17);
                        graphics.drawString("drink potion", 88, 108, 17);
                        graphics.drawString("go to right", 88, 140, 17);
                        graphics.drawString("go to left", 88, 170, 17);
                        break;

                    case 1:
                        graphics.drawString("COMBAT:", 88, 37, 17);
                        graphics.drawString("0, Joystick select:", 88, 54, 17);
                        graphics.drawString("5, Joystick select:", 88, 85, 17);
                        graphics.drawString("UP, 1, 2, 3:", 88, 129, 17);
                        graphics.drawString("0:", 88, 160, 17);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("Draw sword", 88, 67, 17);
                        graphics.drawString("-if sword is drawn-", 88, 98, 17);
                        graphics.drawString("Attack", 88, 111, 17);
                        graphics.drawString("Parry", 88, 142, 17);
                        graphics.drawString("Exit combat", 88, 173, 17);
                        break;

                    case 2:
                        graphics.drawString("COMBO:", 88, 39, 17);
                        graphics.drawString("UP, 1, 2, 3", 88, 71, 17);
                        graphics.drawString("+", 88, 86, 17);
                        graphics.drawString("5, Joystick select:", 88, 101, 17);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("Block + Attack combo:", 88, 55, 17);
                        graphics.drawString("Pressing attack", 88, 118, 17);
                        graphics.drawString("immediately after", 88, 133, 17);
                        graphics.drawString("a parry triggers", 88, 148, 17);
                        graphics.drawString("a quicker attack.", 88, 163, 17);
                        break;

                    case 3:
                        graphics.drawString("EXIT", 88, 49, 17);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("To exit the game press", 88, 75, 17);
                        graphics.drawString("the Reject Call key,", 88, 88, 17);
                        graphics.drawString("the menu key, or select", 88, 101, 17);
                        graphics.drawString("Exit from the game menu.", 88, 115, 17);
                        break;
                }

                break;


            case 1:
                switch (helpPage) {
                    case 0:
                        graphics.drawString("MOVEMENT:", 88, 36, 17);
                        graphics.drawString("UP:", 88, 82, 17);
                        graphics.drawString("DOWN:", 88, 112, 17);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("jump or climb", 88, 95, 17);
                        graphics.drawString("descend, drink potion", 88, 125, 17);
                        break;

                    case 1:
                        graphics.drawString("MOVEMENT:", 88, 36, 17);
                        graphics.drawString("RIGHT:", 88, 72, 17);
                        graphics.drawString("LEFT:", 88, 115, 17);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("walk to the right", 88, 85, 17);
                        graphics.drawString("walk to the left", 88, 128, 17);
                        graphics.drawString("keep pressed to run", 88, 98, 17);
                        graphics.drawString("keep pressed to run", 88, 141, 17);
                        break;

                    case 2:
                        graphics.drawString("COMBAT:", 88, 37, 17);
                        graphics.drawString("0, 1:", 88, 54, 17);
                        graphics.drawString("3 to 8:", 88, 85, 17);
                        graphics.drawString("UP, 2, 9:", 88, 129, 17);
                        graphics.drawString("0, 1:", 88, 160, 17);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("Draw sword", 88, 67, 17);
                        graphics.drawString("-if sword is drawn-", 88, 98, 17);
                        graphics.drawString("Attack", 88, 111, 17);
                        graphics.drawString("Parry", 88, 142, 17);
                        graphics.drawString("Exit combat", 88, 173, 17);
                        break;

                    case 3:
                        graphics.drawString("COMBO:", 88, 39, 17);
                        graphics.drawString("UP, 2, 9", 88, 71, 17);
                        graphics.drawString("+", 88, 86, 17);
                        graphics.drawString("3, 8:", 88, 101, 17);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("Block + Attack combo:", 88, 55, 17);
                        graphics.drawString("Pressing attack", 88, 118, 17);
                        graphics.drawString("immediately after", 88, 133, 17);
                        graphics.drawString("a parry triggers", 88, 148, 17);
                        graphics.drawString("a quicker attack.", 88, 163, 17);
                        break;

                    case 4:
                        graphics.drawString("EXIT AND SUSPEND", 88, 39, 17);
                        // The bold words fill gaps left in the plain sentences below: "suspend"
                        // sits before "the game." on the same row, and "exit" fills the blank in
                        // "To       the game".
                        graphics.drawString("suspend", 39, 92, 20);
                        graphics.drawString("exit", 42, 145, 20);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("Press the MENU or the", 88, 65, 17);
                        graphics.drawString("Reject Call button to", 88, 78, 17);
                        graphics.drawString("the game.", 90, 92, 20);
                        graphics.drawString("You can return to the", 88, 110, 17);
                        graphics.drawString("game at any time.", 88, 123, 17);
                        graphics.drawString("To       the game, select", 28, 145, 20);
                        graphics.drawString("Exit from the menu.", 88, 158, 17);
                        break;
                }
                break;


            case 5:
                switch (helpPage) {
                    case 0:
                        graphics.drawString("MOVEMENT:", 88, 36, 17);
                        graphics.drawString("UP, 1, 2, 3, 5:", 88, 52, 17);
                        graphics.drawString("DOWN, 8:", 88, 82, 17);
                        graphics.drawString("RIGHT, 6:", 88, 127, 17);
                        graphics.drawString("LEFT, 4:", 88, 157, 17);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("jump or climb", 88, 65, 17);
                        graphics.drawString("go down", 88, 95, 17);
                        graphics.drawString("drink potion", 88, 108, 17);
                        graphics.drawString("go to right", 88, 140, 17);
                        graphics.drawString("go to left", 88, 170, 17);
                        break;

                    case 1:
                        int shift;
                        graphics.drawString("COMBAT:", 88, 37, 17);


                        graphics.drawString("7, Joystick select:", 88, 50 + (shift = 10), 17);
                        graphics.drawString("UP, 1, 2, 3, 5:", 88, 129 - shift, 17);
                        graphics.drawString("DOWN, 8:", 88, 160 - shift, 17);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("Draw sword", 88, 86 - shift, 17);
                        graphics.drawString("-if sword is drawn-", 88, 98 - shift, 17);
                        graphics.drawString("Attack", 88, 111 - shift, 17);
                        graphics.drawString("Parry", 88, 142 - shift, 17);
                        graphics.drawString("Exit combat", 88, 173 - shift, 17);
                        break;

                    case 2:
                        graphics.drawString("COMBO:", 88, 39, 17);
                        graphics.drawString("UP, 1, 2, 3, 5", 88, 71, 17);
                        graphics.drawString("+", 88, 86, 17);
                        graphics.drawString("7, Joystick select:", 88, 101, 17);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("Block + Attack combo:", 88, 55, 17);
                        graphics.drawString("Pressing attack", 88, 118, 17);
                        graphics.drawString("immediately after", 88, 133, 17);
                        graphics.drawString("a parry triggers", 88, 148, 17);
                        graphics.drawString("a quicker attack.", 88, 163, 17);
                        break;

                    case 3:
                        graphics.drawString("EXIT", 88, 49, 17);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("To exit the game press", 88, 75, 17);
                        graphics.drawString("the Reject Call key,", 88, 88, 17);
                        graphics.drawString("the menu key, or select", 88, 101, 17);
                        graphics.drawString("Exit from the game menu.", 88, 115, 17);
                        break;
                }
                break;
        }
    }

    /**
     * Times screen shown after a level: the finished level's time, its best time and the running
     * total, each as m:ss. currentLevel still names the finished level at this point.
     */
    private final void drawTimes() {
        graphics.drawImage(images[18], 0, 0, 20);
        graphics.setColor(255, 255, 255);
        graphics.drawString("Level Time", 88, 40, 17);
        graphics.drawString("Best Time", 88, 90, 17);
        graphics.drawString("Total Time", 88, 140, 17);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int levelSecs = (int)levelTime / 1000;
        graphics.drawString((levelSecs / 60) + ":" + (levelSecs % 60 / 10) + (levelSecs % 60 % 10), 88, 60, 17);
        int bestSecs = (int)bestTimes[currentLevel] / 1000;
        graphics.drawString((bestSecs / 60) + ":" + (bestSecs % 60 / 10) + (bestSecs % 60 % 10), 88, 110, 17);
        int allSecs = (int)totalTime / 1000;
        graphics.drawString((allSecs / 60) + ":" + (allSecs % 60 / 10) + (allSecs % 60 % 10), 88, 160, 17);
    }

    /**
     * Runs once in state 5. It adds the level time to the total, records a new best as a
     * minute/second pair (95 000 ms gives 1 and 35), saves with the next level as the saved one,
     * and frees the level. saveProgress then rewrites bytes 14 to 19 from the current state, so of
     * the bytes set below only the time pair keeps its value.
     */
    private final void finishLevel() {
        if (levelCount != 1) {
            playSound(6);
        }
        totalTime += levelTime;
        // With no record, every best starts at 10 minutes, so any faster finish is stored.
        if (levelTime < bestTimes[currentLevel]) {
            bestTimes[currentLevel] = levelTime;
            progressRecord[currentLevel * 2 + 0] = (byte )(levelTime / 1000L / 60L);
            progressRecord[currentLevel * 2 + 1] = (byte )(levelTime / 1000L % 60L);
            progressRecord[14] = currentLevel;
            progressRecord[17] = (byte )(totalTime / 1000L / 60L);
            progressRecord[16] = (byte )(totalTime / 1000L % 60L);
        }
        gameState = 11;
        saveProgress(true);
        if (level != null) {
            level.release();
        }
        level = null;
        System.gc();
    }

    /**
     * Map screen before the next level, with text pages taken from storyText.
     */
    private final void startIntro() {
        gameState = 6;
        setText(storyText, 30, 139);
    }

    /**
     * Builds a 96 × 24 strip of four 24 × 24 cells. Each cell copies the same area of
     * images[2], drawn at (−20 + 24·k, −24), so every cell shows source x 20..43, y 24..47.
     */
    private static final void buildHintBox() {
        Graphics g = images[22].getGraphics();
        DirectUtils.getDirectGraphics(g);

        for (int k1 = 0; k1 < 4; ) {
            g.setClip(0, 0, 176, 208);
            g.clipRect(24 * k1, 0, 24, 24);
            g.drawImage(images[2], -20 + 24 * k1++, -24, 20);
        }
    }

    /**
     * Reads the sound table from the shared stream: a count byte, big-endian sizes, then each
     * sound's bytes in order. The first size decides the format for all of them. Above 500 bytes
     * every sound gets format 5, otherwise format 1; these are the WAV and tone constants of the
     * Nokia Sound class. soundCount must not exceed the 16 slots.
     */
    private final boolean loadSounds() {
        soundCount = (byte )readByte();
        int[] soundSizes = new int[soundCount + 1];
        for (int k1 = 0; k1 < soundCount; ) {
            soundSizes[k1++] = readShort();
        }

        if (soundSizes[0] > 500) {
            longSounds = true;
        }
        else {
            longSounds = false;
        }

        if (longSounds) {
            for (int k2 = 0; k2 < soundCount; k2++) {
                soundData[k2] = readBytes(soundSizes[k2]);
                sounds[k2] = new Sound(soundData[k2], 5);
            }
        }
        else {

            for (int k3 = 0; k3 < soundCount; k3++) {
                soundData[k3] = readBytes(soundSizes[k3]);
                sounds[k3] = new Sound(soundData[k3], 1);
            }
        }
        System.gc();
        return true;
    }

    public final void paint(Graphics g) {
        render(g);
        // After drawing, the clip is reset to the full screen and the colour is set to white
        // (16777215 is 0xFFFFFF).
        g.setClip(0, 0, 176, 208);
        g.clipRect(0, 0, 176, 208);
        g.setColor(16777215);
    }

    /**
     * Makes the canvas current again once after a pause. PrinceOfPersia.paused stops later calls
     * from doing this again.
     */
    public final void resumeDisplay() {
        if (PrinceOfPersia.paused) {
            return;
        }
        if (paused) {
            PrinceOfPersia.paused = true;
            Display.getDisplay(PrinceOfPersia.instance).setCurrent(this);
        }
        repaint();
    }

    protected final void showNotify() {
    }

    /**
     * Going to the background during play, once the credits have been shown and unless the game is
     * exiting, freezes both times and goes straight to the pause screen. pauseHeight 104 skips the
     * curtain animation.
     */
    protected final void hideNotify() {
        if (!exitRequested && creditsShown && gameState == 4) {
            long nowMillis = System.currentTimeMillis();
            pausedLevelTime = nowMillis - LevelView.startTime;
            pausedTotalTime = totalTime + pausedLevelTime;
            pauseHeight = 104;
            gameState = 12;
        }
    }

    /**
     * Game loop. Each pass paints synchronously through repaint and serviceRepaints, so the state
     * changes made in paint are done before the wait. The loop ends when exitRequested is set and
     * then frees everything.
     */
    public final void run() {
        exitRequested = false;
        gameState = -1;

        while (!exitRequested) {
            // While paused the loop spins with no painting and no wait.
            if (paused) {
                continue;
            }
            frameTime = System.currentTimeMillis();
            Thread.yield();
            repaint();
            serviceRepaints();

            // During the level intro, frames follow each other with no wait. After the 6th frame
            // the flag clears and the normal pacing returns.
            if (introActive) {
                introFrames++;

                if (introFrames == 6) {
                    introFrames = 0;
                    introActive = false;
                }

                continue;
            }
            // Yields until 70 ms have passed since the frame began, about 14 frames a second. A
            // frame that took longer starts the next one at once.
            while (System.currentTimeMillis() - frameTime < 70L) {
                Thread.yield();
            }
        }
        releaseResources();
    }

    /**
     * Drops the large references, stops and releases each loaded Sound, and asks the MIDlet to
     * destroy itself. With exitRequested set, hideNotify no longer switches to the pause screen
     * during shutdown.
     */
    private final void releaseResources() {
        exitRequested = true;
        hintX = null;
        hintY = null;
        hintTexts = null;
        if (level != null) {
            level.release();
        }

        triggerTemplate = null;
        walkerTemplate = null;
        guardTemplate = null;
        plateTemplate = null;
        itemTemplate = null;
        chaserTemplate = null;
        collectorTemplate = null;
        switchTemplate = null;
        player = null;
        level = null;
        tileTypes = null;
        tileMasks = null;

        for (int k1 = 0; k1 < imageCount; k1++) {
            images[k1] = null;
        }
        images = null;
        levelImageData = null;
        levelImageCopy = null;
        menuActions = null;
        menuSizes = null;
        bestTimes = null;
        menuLabels = null;

        for (int k2 = 0; k2 < soundCount; k2++) {
            // Each sound is stopped before it is released, so one still playing is halted first.
            sounds[k2].stop();
            sounds[k2].release();
            sounds[k2] = null;
        }

        sounds = null;
        soundData = null;
        imageData = null;
        levelSizes = null;
        gameData = null;
        System.gc();
        // The fields cleared above are null from here on, so nothing may use them after this call.
        PrinceOfPersia.instance.destroyApp(true);
    }

    /**
     * Plays a sound only while sound is on. Phone 3 uses the second bank of eight, so index 2
     * becomes 10; the sounds array holds 16. Index 6 becomes 2 unless there are exactly 7 levels.
     */
    static final void playSound(int index) {
        if (phone == 3) {
            index += 8;
        }

        if (levelCount != 7 && index == 6) {
            index = 2;
        }
        if (soundOn) {
            // Tone path: getState() 0 is the Nokia SOUND_PLAYING state, so the request is dropped
            // while any sound is playing. Playback exceptions are swallowed.
            if (!longSounds) {
                for (int k1 = 0; k1 < soundCount; k1++) {
                    if (sounds[k1].getState() == 0) {
                        return;
                    }
                }

                try {
                    if (sounds[index].getState() == 0) {
                        sounds[index].stop();
                    }
                    sounds[index].play(1);
                }
                catch (Exception e1) {}
                return;
            }
            // WAV sounds skip the busy check and play straight away.
            sounds[index].play(1);
        }
    }

    /**
     * Main menu (kind 0) and in-game menu (kind 1) hold 8 rows each. The phone menu (kind 2) lists
     * labels 13–18. The confirmation menu (kind 3) has 5 rows: "Profile selected", three empty
     * labels, and the chosen phone's label in slot 4. Sound and tips rows hold the OFF code (2, 4)
     * or the ON code (3, 5), which openMenu and handleSelect keep in step with the flags.
     */
    public final void initTables() {
        menuActions[0][0] = 9;
        menuActions[0][1] = 3;
        menuActions[0][2] = 5;
        menuActions[0][3] = 11;
        menuActions[0][4] = 12;
        menuActions[0][5] = 19;
        menuActions[0][6] = 6;
        menuActions[0][7] = 1;
        menuActions[1][0] = 0;
        menuActions[1][1] = 6;
        menuActions[1][2] = 3;
        menuActions[1][3] = 5;
        menuActions[1][4] = 10;
        menuActions[1][5] = 8;
        menuActions[1][6] = 7;
        menuActions[1][7] = 19;
        menuActions[2][0] = 13;
        menuActions[2][1] = 14;
        menuActions[2][2] = 15;
        menuActions[2][3] = 16;
        menuActions[2][4] = 17;
        menuActions[2][5] = 18;
        menuActions[3][0] = 20;
        menuActions[3][1] = 21;
        menuActions[3][2] = 21;
        menuActions[3][3] = 21;
        menuActions[3][4] = 13;
        menuSizes[0] = 8;
        menuSizes[1] = 8;
        menuSizes[2] = 6;
        menuSizes[3] = 5;
        menuLabels[0] = "Resume";
        menuLabels[1] = "Continue";
        menuLabels[2] = "Sound is OFF";
        menuLabels[3] = "Sound is ON";
        menuLabels[4] = "Tips are OFF";
        menuLabels[5] = "Tips are ON";
        menuLabels[6] = "Exit";
        menuLabels[7] = "Pause";
        menuLabels[8] = "Restart";
        menuLabels[9] = "New Game";
        menuLabels[10] = "Main Menu";
        menuLabels[11] = "About";
        menuLabels[12] = "Controls";
        menuLabels[13] = "3650";
        menuLabels[14] = "3660";
        menuLabels[15] = "6600";
        menuLabels[16] = "7650";
        menuLabels[17] = "N-GAGE";
        menuLabels[18] = "I don't know/Other";
        menuLabels[19] = "Choose Phone";
        menuLabels[20] = "Profile selected";
        // Empty label for the spacer rows of the confirmation menu.
        menuLabels[21] = "";
    }

    /**
     * Opens a menu of the given kind at its first row, after syncing the sound and tips rows with
     * the current flags.
     */
    private final void openMenu(int kind) {
        this.menuKind = kind;
        menuIndex = 0;
        menuOpen = true;
        if (soundOn) {
            menuActions[0][1] = 3;
            menuActions[1][2] = 3;
        } else {
            menuActions[0][1] = 2;
            menuActions[1][2] = 2;
        }
        if (tipsOn) {
            menuActions[0][2] = 5;
            menuActions[1][3] = 5;
        } else {
            menuActions[0][2] = 4;
            menuActions[1][3] = 4;
        }
        if (this.menuKind == 3) {
            menuTimer = System.currentTimeMillis();
        }
        // The phone menu starts on the current choice: phone 1..6 maps to rows 0..5, and 0
        // maps to row 0.
        if (this.menuKind == 2) {
            menuIndex = phone - 1;
            if (menuIndex < 0) {
                menuIndex = 0;
            }
        }
    }

    /**
     * Draws a five-row wheel with the selection in the middle row, wrapping around the menu: size
     * 8 at index 0 shows rows 6, 7, 0, 1, 2. Each wrap adds or subtracts the size once, which
     * holds because every menu has at least 3 rows. Kinds 2 and 3 widen the box by 10 px on each
     * side. Kind 3 centres its text: anchor 17 is HCENTER|TOP and 20 is LEFT|TOP.
     */
    private final void drawOptions() {
        int shiftA = 0;
        int shiftB = 0;
        int anchor = 20;
        if (menuKind == 3) {
            shiftB = 10;
            anchor = 17;
        }
        if (menuKind >= 2) {
            shiftA = 10;
        }
        int textColX = 44 - shiftA + shiftB;
        if (menuKind == 3) {
            textColX = 88;
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        graphics.setColor(153, 0, 0);
        graphics.fillRect(40 - shiftA, 59, 93 + 2 * shiftA, 101);
        graphics.setColor(255, 255, 153);
        graphics.fillRect(41 - shiftA, 75, 91 + 2 * shiftA, 84);
        graphics.setColor(153, 0, 0);
        graphics.fillRect(41 - shiftA, 75, 91 + 2 * shiftA, 1);
        graphics.setColor(255, 255, 153);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        if (menuKind >= 2) {
            graphics.drawString("Choose Phone", 46, 62, 20);
        }
        else {
            graphics.drawString("Options", 65, 62, 20);
        }
        graphics.setColor(0, 0, 0);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int idxA = this.menuIndex - 2;
        int idxB = this.menuIndex - 1;
        int sel = this.menuIndex;
        int idxC = this.menuIndex + 1;
        int idxD = this.menuIndex + 2;
        if (idxA < 0) {
            idxA += menuSizes[menuKind];
        }
        if (idxB < 0) {
            idxB += menuSizes[menuKind];
        }
        if (idxC >= menuSizes[menuKind]) {
            idxC -= menuSizes[menuKind];
        }
        if (idxD >= menuSizes[menuKind]) {
            idxD -= menuSizes[menuKind];
        }
        graphics.drawString(menuLabels[menuActions[menuKind][idxA]], textColX, 80, anchor);
        graphics.drawString(menuLabels[menuActions[menuKind][idxB]], textColX, 96, anchor);
        graphics.drawString(menuLabels[menuActions[menuKind][idxC]], textColX, 128, anchor);
        graphics.drawString(menuLabels[menuActions[menuKind][idxD]], textColX, 144, anchor);
        if (menuKind <= 2) {
            graphics.setColor(153, 0, 0);
            graphics.fillRect(42 - shiftA, 109, 89 + 2 * shiftA, 17);
            graphics.setColor(255, 255, 255);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            graphics.drawString(menuLabels[menuActions[menuKind][sel]], textColX, 112, anchor);
        }
        else {
            graphics.drawString(menuLabels[menuActions[menuKind][sel]], textColX, 112, anchor);
            if (System.currentTimeMillis() - menuTimer > 2000L) {
                closeMenu();
            }
        }
    }

    /**
     * Runs the action of the selected entry. Toggles set advance so the menu stays open and shows
     * the new label. The phone choices (13..18) set phone, the help page count and the hints,
     * then replace this menu with the confirmation menu. Every other action closes the menu.
     */
    private final void handleSelect() {
        int advance = 0;
        switch (menuActions[menuKind][menuIndex]) {
            // Resume restores the level clock so the time spent in the menu is not counted.
            case 0:
                if (gameState == 4) {
                    LevelView.startTime = System.currentTimeMillis() - menuElapsed;
                }

                break;

            // Continue sends level 0 through the story first. Any other saved level starts
            // directly.
            case 1:
                currentLevel = savedLevel;
                if (currentLevel != 0) {
                    gameState = 7; break;
                }
                showStory();
                break;

            case 9:
                showStory();
                break;

            case 8:
                gameState = 10;
                break;

            // The labels are set to the opposite of the old flag before it flips, so the row shows
            // the new state at once.
            case 2:
            case 3:
                menuActions[0][1] = (soundOn) ? 2 : 3;
                menuActions[1][2] = (soundOn) ? 2 : 3;
                soundOn = !soundOn;
                advance = 1;
                break;

            case 4:
            case 5:
                menuActions[0][2] = (tipsOn) ? 4 : 5;
                menuActions[1][3] = (tipsOn) ? 4 : 5;
                tipsOn = !tipsOn;
                advance = 1;
                break;

            case 11:
                aboutPage = 0;
                graphics.drawImage(images[18], 0, 0, 20);
                gameState = 8;
                break;

            // Main Menu frees the level before showing the title.
            case 10:
                if (level != null) {
                    level.release();
                }
                level = null;
                System.gc();
                returnToTitle(true);
                break;

            // Choose Phone swaps in the phone menu and returns without closing it. State 16 means
            // play resumes afterwards; 15 means the title returns.
            case 19:
                openMenu(2);

                if (gameState == 4) {
                    gameState = 16;
                } else {
                    gameState = 15;
                }
                return;

            case 12:
                helpPage = 0;
                graphics.drawImage(images[18], 0, 0, 20);
                gameState = 9;
                break;

            // Phone 1 gets five help pages and the others four. Slot 4 of the confirmation menu
            // takes this choice's label.
            case 13:
                phone = 1;
                helpPages = 3;
                loadHints();
                menuActions[3][4] = 13;
                openMenu(3);
                return;

            case 14:
                phone = 2;
                helpPages = 2;
                loadHints();
                menuActions[3][4] = 14;
                openMenu(3);
                return;

            case 15:
                phone = 3;
                helpPages = 2;
                loadHints();
                menuActions[3][4] = 15;
                openMenu(3);
                return;

            case 16:
                phone = 4;
                helpPages = 2;
                loadHints();
                menuActions[3][4] = 16;
                openMenu(3);
                return;

            case 17:
                phone = 5;
                helpPages = 2;
                loadHints();
                menuActions[3][4] = 17;
                openMenu(3);
                return;

            case 18:
                phone = 6;
                helpPages = 2;
                loadHints();
                menuActions[3][4] = 18;
                openMenu(3);
                return;

            // Exit saves without advancing, then the exit screens run.
            case 6:
                saveProgress(false);
                gameState = 13;
                break;

            case 7:
                // pauseHeight 0 makes drawPause run the curtain animation and snapshot the times.
                pauseHeight = 0;
                gameState = 12;
                break;
        }

        if (advance == 0) {
            closeMenu();
        }
    }

    /**
     * Moves one row down, wrapping to the top. The confirmation menu (kind 3) cannot be scrolled.
     */
    private final void moveDown() {
        if (menuKind > 2) {
            return;
        }

        menuIndex++;
        if (menuIndex >= menuSizes[menuKind]) {
            menuIndex = 0;
        }
    }

    /**
     * Moves one row up, wrapping from row 0 to the last row.
     */
    private final void moveUp() {
        if (menuKind > 2) {
            return;
        }

        menuIndex--;
        if (menuIndex < 0) {
            menuIndex = menuSizes[menuKind] - 1;
        }
    }

    /**
     * Leaves the menu. State 16 resumes play, states 15 and 2 redraw the title, and other states
     * keep whatever handleSelect set.
     */
    private final void closeMenu() {
        menuOpen = false;

        if (gameState == 16) {
            gameState = 4;
        }

        if (gameState == 15) {
            returnToTitle(true);
        }

        if (gameState == 2) {
            if (menuKind == 3) {
                returnToTitle(true);
            } else {
                drawTitle(true);
            }
        }
    }

    /**
     * Points the shared stream at a resource of this application, so every stream reader reads
     * from it afterwards.
     */
    static final boolean loadStream(String path) {
        inputStream = lock.getClass().getResourceAsStream(path);
        return true;
    }

    /**
     * Reads count bytes one at a time. At the end of the stream, read() returns −1, which is
     * stored as −1. On an exception the buffer is returned with the unread rest left at 0.
     */
    private static final byte[] readBytes(int count) {
        byte[] buf = new byte[count];

        try {
            for (int k1 = 0; k1 < count; ) {
                buf[k1++] = (byte )inputStream.read();
            }
            return buf;
        }
        catch (Exception e1) {
            return buf;
        }
    }

    /**
     * Reads one unsigned byte, 0..255, from the stream. 0xC8 comes in as −56 and becomes 200.
     */
    static final int readByte() {
        try {
            inputStream.read(oneByteBuf);
        }
        catch (Exception e1) {}

        int value = oneByteBuf[0];
        if (oneByteBuf[0] < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Same unsigned conversion on gameData at dataPos, then the cursor advances.
     */
    static final int readUnsignedByte() {
        int value = gameData[dataPos++];
        if (value < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Byte at dataPos as −128..127; the cursor advances.
     */
    static final int readSignedByte() {
        return gameData[dataPos++];
    }

    /**
     * Little-endian 16-bit value from the stream: bytes 0x34 and 0x12 give 0x1234 = 4660. It
     * returns 0 on an exception.
     */
    static final int readShortLE() {
        int value = 0;
        try {
            value = inputStream.read() + (inputStream.read() << 8);
        }
        catch (Exception e1) {
            value = 0;
        }
        return value;
    }

    /**
     * Little-endian 16-bit value from gameData. The low byte is read signed, so 256 is added back
     * when it is negative: bytes 0xC8 (−56) and 0x01 give −56 + 256 = 200, then 456 = 0x1C8. The
     * high byte stays signed, so values from 0x8000 up come out negative.
     */
    static final int readLevelShort() {
        int value = gameData[dataPos++] + (gameData[dataPos++] << 8);
        if (gameData[dataPos - 2] < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Big-endian unsigned 16-bit value from the stream. Bytes 0x01 and 0xC8 give 256 − 56 = 200,
     * then 456 after the correction for the negative low byte.
     */
    static final int readShort() {
        try {
            inputStream.read(twoBytes);
        }
        catch (Exception e1) {}

        int hi = twoBytes[0];
        if (hi < 0) {
            hi += 256;
        }
        int value = (hi << 8) + twoBytes[1];
        if (twoBytes[1] < 0) {
            value += 256;
        }
        return value;
    }

    private static final void skipBytes(int count) {
        try {
            inputStream.skip(count);
        }
        catch (Exception e1) {}
    }

    /**
     * Skips a block that starts with its little-endian length.
     */
    static final void skipBlock(byte[] buf) {
        skipBytes(readShortLE());
    }

    /**
     * Skips a 2-byte field in gameData and returns the next byte as an ASCII digit: '7' (55) gives
     * 7.
     */
    static final int readDigit(int index) {
        readLevelShort();
        return readUnsignedByte() - 48;
    }

    /**
     * Length-prefixed string from gameData: a little-endian count, then one char per byte, each in
     * 0..255.
     */
    static final String readString(String init) {
        String result = "";
        int count = readLevelShort();

        for (int k1 = 0; k1 < count; k1++) {
            result += (char)readUnsignedByte();
        }
        return result;
    }

    /**
     * Starts a paged text at the given top-left. Paging restarts from the first character.
     */
    private static final void setText(String value, int x, int y) {
        textX = x;
        textY = y;
        text = value;
        textPos = 0;
        textEnd = 0;
    }

    // a backslash in the text ends a line; a page stops after its third line
    private final void drawText() {
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        graphics.setColor(255, 255, 255);
        int lineY = textY;
        int lineIdx = 0;
        int lineStart = textPos;
        int curX = textX;
        String line = "";
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int pos;
        // Lines are spaced 15 px from textY, so the story uses 139, 154 and 169. When the fourth
        // line gets its first character the loop stops, and that character's position becomes
        // textEnd, where the next page starts. A line is drawn only when its backslash is reached,
        // so the story ends with one to show its last line.
        for (pos = textPos; pos < text.length(); pos++) {
            if (text.charAt(pos) == '\\') {
                graphics.drawString(line, textX, lineY, 20);
                line = "";
                lineY += 15;
                lineIdx++;
                curX = textX;
                continue;
            }
            line += text.charAt(pos);
            if (lineIdx == 3) {
                break;
            }
            curX += 10;
        }
        textEnd = pos;
    }

    /**
     * Moves to the page that drawText found and returns false when nothing is left. It relies on
     * drawText having drawn the current page, since only drawText sets textEnd; right after
     * setText, textEnd stays 0.
     */
    private final boolean nextTextPage() {
        textPos = textEnd;
        return (textPos < text.length());
    }
}
