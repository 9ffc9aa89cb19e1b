/*
 * Holds the game's shared static state and runs the loading sequence, level-data parsing, intro
 * captions and menus on one Canvas. advanceLoad is called once per step: it opens packs, loads
 * sounds, parses level records into per-type tables and loads sprites, while drawLoadingScreen
 * draws a bar from loadStep. Menus are int arrays holding a first value, item ids carrying flag
 * bits, and two soft-key label ids at the end. showScreen and popScreen move through a fixed
 * eight-deep stack of screen, menu and selection. activateScreen picks which items show or can be
 * selected from progress, unlock and mode state, then sets the selection and soft keys.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so the static helpers below and the Canvas instance share one copy of
 * every table, menu and timer.
 */
public class GameState extends Canvas implements Runnable, LifecycleListener {
    static int frameCount = 0;
    static int tickCount = 0;
    static boolean extrasEnabled = false;
    /**
     * Filled by loadLevelData from columns 6, 7 and 8 of every type 14 record, then sorted in
     * ascending signed-byte order.
     */
    static byte[] sortedLevelValues;
    /**
     * Read in groups of four per gallery item, so group g uses flags g*4 to g*4+3 and the five
     * groups need at least 20 entries.
     */
    static boolean[] unlockFlags;
    static int currentSlot = 0;
    static int stage = 1;
    static Actor[] actors = new Actor[4];
    /**
     * Indexed by sprite id; loadSprite only fills empty slots, and releaseSprites sets slots back
     * to null so they can be loaded again.
     */
    static Font[] sprites;
    static Walker[] walkers;
    static byte gameType;
    static boolean demoMode = false;
    static byte subMode = 0;
    static Image titleImage;
    static Image splashImage;
    static int anchorX;
    static int selectedOption = -1;
    /**
     * activateScreen sets this to 0x1c00, and popScreen restores savedKeyMask and then ORs 0x1c00
     * back in.
     */
    static int keyMask = 1;
    static int highlightIndex;
    static int pressedIndex;
    static int scrollX;
    static long lastTime;
    static int scrollY;
    static int cameraX;
    static int cameraY;
    static int cameraStep;
    public static boolean paused = false;
    static int bufferSize = 2048;
    /**
     * progress[0] decides which entries the main menu shows, and progress[7] == 10 enables item
     * 610 in BUILTIN_ARRAY2.
     */
    static short[] progress = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 0 };
    static Random random = new Random();
    static long menuTimeMs = 0L;
    static int currentTrack = -1;
    static int savedKeyMask;
    static GameEntity[] entities;
    static int menuTicks;
    static int screenId;
    static int stageIndex = 0;
    static boolean overlayActive = false;
    static int softKeyColor;
    /**
     * Stays -1 until the first advanceLoad call; it then counts up to 15 and stays there, and
     * drawLoadingScreen draws no bar while it is negative.
     */
    static int loadStep = -1;
    /**
     * Selects the branch taken in load steps 1, 11, 14 and 15; step 15 always resets it to 2.
     */
    static int loadMode = 0;
    static int introPage;
    // level data tables, named after the record type they are read from
    static int[][] type2Records;
    static int[][] type3Records;
    static int[][] type5Records;
    static int[][] type6Records;
    static int[][] type7Records;
    /**
     * Columns 0 and 1 hold the two values read from the four extra bytes of each type 9 record;
     * the listed values start at column 2.
     */
    static int[][] type9Records;
    static int[][] type10Records;
    static int[][] type11Records;
    static int[][] type12Records;
    static int[][] type13Records;
    static int[][] type14Records;
    // menu layouts: first value, item ids, then the two soft key labels
    static int[] BUILTIN_ARRAY = { 3, 598, 26, 24, 35, 36, 483, 27,
            606, 32, 37, 33, 34, 3, 50 };
    /**
     * Items 482 to 487 match galleryItemIds and are enabled by unlockFlags; item 610 is enabled by
     * progress[7].
     */
    static int[] BUILTIN_ARRAY2 = { 3, 482, 485, 486, 481, 487,
            610, 49, 50 };
    /**
     * Allocated in load step 1 with 102 slots, so slots 100 and 101 are its soft-key labels;
     * showScreen opens it without pushing the stack.
     */
    static int[] dynamicMenu;
    static int[] BUILTIN_ARRAY3 = { 3, 41, 42, 40, 55, 49, 50 };
    /**
     * The one icon menu that showScreen opens at selection 1 instead of 2.
     */
    static int[] BUILTIN_ARRAY4 = { 7, 8, 9, 49, 50 };
    static int[] BUILTIN_ARRAY5 = { 3, 39, 38, 41, 42, 32, 24, 44,
            34, 49, 50 };
    static int menuAnimStep;
    static int menuAnimFrame;
    static int[] currentMenu;
    static int menuSelection;
    static int menuVisibleRows;
    static int menuItemCount;
    static int selectableCount;
    static boolean animateMenu = true;
    /**
     * The stack has eight slots and stackTop -1 means empty; pushScreen does not check bounds, so
     * nesting must stay at most eight deep.
     */
    static int[] screenStack = new int[8];
    static int[][] menuStack = new int[8][];
    static int[] selectionStack = new int[8];
    static int stackTop = -1;
    static boolean loading;
    static boolean keepMusic = false;
    static int primarySoftKey;
    static int secondarySoftKey;
    static Image loadingImage;
    static int[] galleryItemIds = { 482, 485, 486, 481, 487 };

    // Reads the level records: a type byte (type 9 carries 4 extra bytes),
    // a length byte and that many 16-bit little-endian values.
    private void loadLevelData()
    {
        int i = 1;
        int j = 0;
        int recordCount = 0;
        int pos = 0;
        int m = 0;
        // Row t counts records of type t in column 0 and keeps their largest length in column 1;
        // with 15 rows, type bytes must be 0 to 14.
        int[][] counts = new int[15][2];
        // Reads chunk 1 of the currently open pack, which is why load step 2 opens "/l" just
        // before calling this.
        byte[] data = loadChunk(1, false);
        // This first pass only sizes the tables; it steps over every record without storing
        // anything.
        while(pos < data.length)
        {
            int type = data[pos++] & 0xff;
            // Type 9 records carry four header bytes between the type byte and the length byte.
            if(type == 9)
                pos += 4;
            int length = data[pos++] & 0xff;
            counts[type][0]++;
            if(length > counts[type][1])
                counts[type][1] = length;
            // Each listed value takes two bytes, so a record with length 5 is followed by 10
            // bytes.
            pos += length * 2;
            recordCount++;
        }
        int offset = 0;
        // Type 9 rows get two extra columns so the two header values fit in columns 0 and 1 next
        // to the listed values.
        counts[9][1] += 2;
        type2Records = new int[counts[2][0]][counts[2][1]];
        type3Records = new int[counts[3][0]][counts[3][1]];
        type5Records = new int[counts[5][0]][counts[5][1]];
        type6Records = new int[counts[6][0]][counts[6][1]];
        type7Records = new int[counts[7][0]][counts[7][1]];
        type9Records = new int[counts[9][0]][counts[9][1]];
        type12Records = new int[counts[12][0]][counts[12][1]];
        type13Records = new int[counts[13][0]][counts[13][1]];
        type14Records = new int[counts[14][0]][counts[14][1]];

        // Column 0 is reused as the next row to write for each type during the second pass.
        for(int t = 0; t < counts.length; t++)
            counts[t][0] = 0;

        // The second pass reads the same bytes from the start, using recordCount from the first
        // pass to know when to stop.
        for(int r = 0; r < recordCount; r++)
        {
            switch(data[offset++] & 0xff)
            {
            case 2: // '\002'
            {
                int length = data[offset++] & 0xff;
                for(int c = 0; c < length; c++)
                    type2Records[counts[2][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[2][0]++;
                break;
            }

            case 3: // '\003'
            {
                int length = data[offset++] & 0xff;
                for(int c = 0; c < length; c++)
                    type3Records[counts[3][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[3][0]++;
                break;
            }

            case 5: // '\005'
            {
                int length = data[offset++] & 0xff;
                for(int c = 0; c < length; c++)
                    type5Records[counts[5][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[5][0]++;
                break;
            }

            case 6: // '\006'
            {
                int length = data[offset++] & 0xff;
                for(int c = 0; c < length; c++)
                    type6Records[counts[6][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[6][0]++;
                break;
            }

            case 7: // '\007'
            {
                int length = data[offset++] & 0xff;
                for(int c = 0; c < length; c++)
                    type7Records[counts[7][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[7][0]++;
                break;
            }

            case 9: // '\t'
            {
                // The four header bytes are read as two 16-bit values before the length byte, in
                // the same layout the first pass skipped.
                type9Records[counts[9][0]][0] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                type9Records[counts[9][0]][1] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                int length = data[offset++] & 0xff;
                for(int c = 2; c < length; c++)
                    type9Records[counts[9][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[9][0]++;
                break;
            }

            case 10: // '\n'
            {
                int length = data[offset++] & 0xff;
                for(int c = 0; c < length; c++)
                    type10Records[counts[10][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[10][0]++;
                break;
            }

            case 11: // '\013'
            {
                int length = data[offset++] & 0xff;
                for(int c = 0; c < length; c++)
                    type11Records[counts[11][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[11][0]++;
                break;
            }

            case 12: // '\f'
            {
                int length = data[offset++] & 0xff;
                for(int c = 0; c < length; c++)
                    type12Records[counts[12][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[12][0]++;
                break;
            }

            case 13: // '\r'
            {
                int length = data[offset++] & 0xff;
                for(int c = 0; c < length; c++)
                    type13Records[counts[13][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[13][0]++;
                break;
            }

            case 14: // '\016'
            {
                int length = data[offset++] & 0xff;
                for(int c = 0; c < length; c++)
                    type14Records[counts[14][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[14][0]++;
                break;
            }

            default:
                break;
            }
        }

        // Each type 14 record gives three bytes; for t = 4 the value comes from record 1, column
        // 7. Type 14 records therefore need at least 9 columns.
        sortedLevelValues = new byte[type14Records.length * 3];
        for(int t = 0; t < sortedLevelValues.length; t++)
            sortedLevelValues[t] = (byte)type14Records[t / 3][6 + t % 3];

        // Bubble sort: every outer pass moves the largest remaining value to position t, leaving
        // the array in ascending order.
        for(int t = sortedLevelValues.length - 1; t > 0; t--) {
            for(int u = 0; u < t; u++)
                if(sortedLevelValues[u + 0] > sortedLevelValues[u + 1]) {
                    byte swap = sortedLevelValues[u + 0];
                    sortedLevelValues[u + 0] = sortedLevelValues[u + 1];
                    sortedLevelValues[u + 1] = swap;
                }
        }
    }

    /**
     * Stops all playback before dropping players, so no player in use is released. Group 2 clears
     * the fixed slot range 15 to 21, while other groups clear just the slots listed in
     * soundGroups. System.gc runs after each slot to free memory one sound at a time.
     */
    private static final void unloadSounds(int i)
    {
        SoundManager.stopAll();
        if(i == 2) {
            for(int j = 15; j <= 21; j++) {
                SoundManager.preloadedPlayers[j] = null;
                System.gc();
            }

        } else {
            for(int k = 0; k < StageTable.soundGroups[i].length; k++) {
                SoundManager.preloadedPlayers[StageTable.soundGroups[i][k]] = null;
                System.gc();
            }

        }
    }

    /**
     * Each sound id is both the chunk read from "/snd" and the player slot and priority index. For
     * group 2 the id is shifted by type6Records[stageIndex][11], so level data must already be
     * parsed and stageIndex valid.
     */
    private static final void loadSounds(int i) {
        openPack("/snd", true);

        for(int j = 0; j < StageTable.soundGroups[i].length; j++) {
            int m = 0;
            int k;
            if(i == 2) {
                k = StageTable.soundGroups[i][j] + type6Records[stageIndex][11];
            } else {
                k = StageTable.soundGroups[i][j];
            }
            SoundManager.loadSound(loadChunk(k, false), k, k >= 0 ? 2 : 1, SoundManager.priorities[k], SoundManager.verbose);
            System.gc();
        }

        // The pack is closed before returning, so later loads must open their own pack.
        closePack();
    }

    /**
     * Runs one step of the loading sequence for each call. Steps with no case (4, 6, 7, 12, 13) do
     * nothing but still advance the bar. At 15 the counter stops, so any further calls run step 15
     * again.
     */
    private void advanceLoad() {
        if(loadStep != 15)
            loadStep++;

        switch(loadStep) {
        case 1: // '\001'
            titleImage = null;
            // The last two of the 102 slots get the soft-key labels, following the same layout as
            // the built-in menus.
            dynamicMenu = new int[102];
            dynamicMenu[100] = 53;
            dynamicMenu[101] = 50;
            releaseAll();
            if(loadMode == 1) {
                setupScene(8, -1);
            } else {
                setupScene(9, 9);
            }
            System.gc();
            break;

        case 2: // '\002'
            loadingImage = null;

            // Groups 0 and 1 are loaded before the level data; group 2 is never loaded here
            // because it needs type6Records.
            loadSounds(0);
            loadSounds(1);

            openPack("/l", true);
            // loadLevelData reads chunk 1 of "/l", so it must come after the openPack call above
            // it; "/sm" is opened next for the sprite steps.
            loadLevelData();
            openPack("/sm", true);
            break;

        case 3: // '\003'
            loadSprite(13, 0, 0);
            loadSprite(14, 1, 0);
            break;

        case 5: // '\005'
            loadSprite(16, 3, 0);
            loadSprite(17, 4, 0);
            loadSprite(18, 5, 0);
            break;

        case 8: // '\b'
            // Repeated loadSprite calls for id 44 do nothing after the first, since loadSprite
            // skips filled slots.
            openPack("/sm", true);
            loadSprite(44, 31, 0);
            loadSprite(20, 7, 0);
            loadSprite(22, 9, 0);
            loadSprite(43, 30, 0);
            loadSprite(44, 31, 0);
            loadSprite(44, 31, 0);
            break;

        case 9: // '\t'
            loadSprite(19, 6, 0);
            break;

        case 10: // '\n'
            closePack();
            break;

        case 11: // '\013'
            // The splash image is loaded only on loadMode 0 and only if it is not loaded yet; on
            // failure it stays null.
            if(splashImage == null && loadMode == 0)
                try {
                    splashImage = Image.createImage("/sp");
                }
                catch(Exception exception) { }
            break;

        case 14: // '\016'
            switch(loadMode) {
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
                // Modes 1 to 3 drop the group 2 players and reload group 0; the return ends the
                // step the same way a break would.
                unloadSounds(2);
                loadSounds(0);
                return;

            default:
                return;
            }

        case 15: // '\017'
            switch(loadMode) {
            case 0: // '\0'
                setScreen(2);
                break;

            case 1: // '\001'
                startGame();
                setScreen(26);
                break;

            case 2: // '\002'
                animateMenu = true;
                // Opens the main menu at selection 1, which activateScreen replaces with item 598
                // or 26 depending on progress[0].
                activateScreen(BUILTIN_ARRAY, 1);
                if(extrasEnabled) {
                    entities = new GameEntity[5];
                    openPack("/si", true);
                    loadSprite(65, 15, 0);
                    sprites[65].buildFrameImages(0, 0, -1, -1);
                    closePack();
                }
                setScreen(3);
                break;

            case 4: // '\004'
                setScreen(22);
                break;

            default:
                break;
            }
            // After any load the mode falls back to 2, so a later load with no mode set ends on
            // the main menu; mode 3 has no case here and only does this reset.
            loadMode = 2;
            loading = false;
            break;

        default:
            break;
        }
    }

    /**
     * Fills the whole 240x320 screen first, so the background is drawn even before loading starts.
     */
    private static void drawLoadingScreen(Graphics g) {
        g.setColor(0x20523);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        if(loadStep < 0)
            return;
        // Progress is measured out of 14 steps; at step 15 drawProgress clamps the bar at full
        // width.
        drawProgress(g, 160, loadStep, 14);
    }

    private static final void drawProgress(Graphics g, int i, int j, int k) {
        drawGauge(g, 0, 0, 50, 0, 240, false, false);
        // Bar width scales to 220 pixels; for step 7 it is 220*7/14 = 110, and step 15 gives 235,
        // which is clamped to 220.
        int l = 220 * j / k;
        if(l > 220)
            l = 220;
        g.setColor(0x20523);
        g.fillRect(34, 232, 170, 16);
        // the bar sprite is revealed up to the current progress
        g.setClip(0, 0, 10 + l, 320);
        sprites[9].drawFrameAt(g, 0, 120, 240, 0);
        g.setClip(0, 0, 240, 320);
        try {
            // Chunk 106 is decoded as UTF-8; if that or the draw fails, the exception is swallowed
            // and the rest of the screen is still drawn.
            sprites[3].drawString(g, new String(getChunkBytes(106), "UTF-8"), 120, 240, 3);
        }
        catch(Exception exception) { }
    }

    /**
     * Pages up to 0 draw caption 631 with text 248 + introPage and no sprite. Pages 1 to 10 show
     * frame page-1 of sprite 16; page 3 gives frame 2, title 516 and text 548. Pages 12 to 15 use
     * fixed sprites and strings, and page 11 or any page above 15 draws nothing.
     */
    private static final void drawIntro(Graphics g) {
        if(introPage < 1)
            drawCaption(g, 2, -1, -1, 631, 248 + introPage);
        else if(introPage < 11) {
            int frame = introPage - 1;
            if(frame == 18)
                frame++;
            if(frame == 19 || frame == 19 || frame == 19 || frame == 19)
                frame -= 13;
            drawCaption(g, 2, 16, frame, 514 + frame, 546 + frame);
        } else
            switch(introPage - 11) {
                case 1: // '\001'
                    drawCaption(g, 2, 73, 0, 629, 345);
                    break;

                case 2: // '\002'
                    drawCaption(g, 2, 62, 6, 628, 347);
                    break;

                case 3: // '\003'
                    drawCaption(g, 2, 78, 12, 627, 348);
                    break;

                case 4: // '\004'
                    drawCaption(g, 2, 56, 0, 626, 350);
                    break;

                default:
                    break;
            }
    }

    /**
     * Stacks up to three blocks at x = 120 (title, sprite frame, wrapped text), each followed by a
     * 10-pixel gap, and centers them in a 200-pixel band. A negative id leaves its block out.
     */
    private static final void drawCaption(Graphics g, int fontId, int spriteId, int frame, int titleId, int textId) {
        sprites[fontId].computeLineSpacing();
        int left = 0;
        int top = 0;
        int width = 0;
        int height = 0;
        int total = 0;
        short[] lines = null;
        if(titleId >= 0)
            total += sprites[fontId].getLineHeight() + 10;
        if(spriteId >= 0) {
            // The frame bounds come back in the shared Font.frameBounds array, so they must be
            // copied before any other call fills it.
            sprites[spriteId].getFrameBounds(Font.frameBounds, frame, 0, 0, 0);
            left = Font.frameBounds[0];
            top = Font.frameBounds[1];
            width = Font.frameBounds[2] - left;
            height = Font.frameBounds[3] - top;
            total += height + 10;
        }
        if(textId >= 0) {
            // Text is wrapped to 230 pixels; the block height counts lines[0] + 1 rows of line
            // height plus line spacing.
            lines = sprites[fontId].wrapText(getChunkBytes(textId), 230, 320);
            total += (lines[0] + 1) * (sprites[fontId].getLineHeight() + sprites[fontId].getLineSpacing());
        }
        // Subtraction binds before the shift, so this is (200 - total) / 2; a total of 120 starts
        // the first block at y = 40.
        int y = 200 - total >> 1;
        if(titleId >= 0) {
            sprites[fontId].drawString(g, getString(titleId), 120, y, 17);
            y += sprites[fontId].getLineHeight() + 10;
        }
        if(spriteId >= 0) {
            // Subtracting the frame's own left offset centers it: with left -10 and width 40, x =
            // 110 and the frame spans 100 to 140.
            sprites[spriteId].drawFrameAt(g, frame, 120 - left - (width >> 1), y - top, 0);
            y += height + 10;
        }
        if(textId >= 0)
            sprites[fontId].drawWrapped(g, getChunkBytes(textId), lines, 120, y, 0, -1, 17);
    }

    /**
     * Loads a sprite from the given chunk of the current pack only when its slot is empty. Some
     * ids prebuild frame images for every palette and then drop their cache, other listed ids keep
     * images cached, and id 108 builds a fixed frame range.
     */
    private static final void loadSprite(int id, int chunk, int flags) {
        if(sprites[id] == null) {
            sprites[id] = new Font();
            sprites[id].loadData(loadChunk(chunk, false), 0);
            if(id == 77 || id == 65 || id == 18 || id == 64 || id == 20) {
                for(int l = 0; l < sprites[id].paletteCount; l++)
                    sprites[id].buildFrameImages(l, 0, -1, -1);

                if(id != 79)
                    sprites[id].clearCache();
            } else if(id == 50 || id == 58 || id == 16 || id == 78 || id == 46 || id == 71 || id == 56 || id == 75 || id == 79 || id == 67 || id == 2 || id == 3 || id == 66 || id == 19 || id == 88 || id == 83 || id == 11 || id == 99 || id == 100 || id == 62 || id == 17 || id == 70) {
                sprites[id].cacheImages = true;
            } else if(id == 108) {
                sprites[id].buildFrameRange(0, 2, -1);
            }
        }
    }

    /**
     * Clears the menu and loading sprites: ids 13, 14, 20, 22, 43, 44, and 23 to 42 in the loop.
     */
    private static final void releaseSprites() {
        sprites[20] = null;
        sprites[22] = null;
        sprites[43] = null;
        sprites[44] = null;
        sprites[13] = null;
        sprites[14] = null;
        for(int i = 0; i < 20; i++)
            sprites[23 + i] = null;

    }

    /**
     * Saves the current screen, menu and selection, then resets the selection and menu timers for
     * the next screen. When animateMenu is false, the timers start at 5000 instead of 0.
     */
    private static final void pushScreen() {
        stackTop++;
        screenStack[stackTop] = screenId;
        menuStack[stackTop] = currentMenu;
        selectionStack[stackTop] = menuSelection;
        menuSelection = 1;
        menuTicks = 0;
        menuTimeMs = 0L;
        if(!animateMenu) {
            menuTicks = 5000;
            menuTimeMs = 5000L;
        }
        menuAnimStep = 8;
        menuAnimFrame = 0;
    }

    /**
     * Requires a non-empty stack. Screen 14 is restored without reactivating its menu. Returning
     * to the main menu or BUILTIN_ARRAY5 skips the animation by setting the timers to 5000, and
     * animateMenu is set back to true afterwards.
     */
    private static final void popScreen() {
        if(screenStack[stackTop] != 14)
            activateScreen(menuStack[stackTop], selectionStack[stackTop]);
        setScreen(screenStack[stackTop]);
        stackTop--;
        menuTicks = 0;
        menuTimeMs = 0L;
        highlightIndex = -1;
        // The saved key mask comes back with the 0x1c00 bits that activateScreen always sets.
        keyMask = savedKeyMask;
        keyMask |= 0x1c00;
        if(currentMenu == BUILTIN_ARRAY5 || currentMenu == BUILTIN_ARRAY)
            animateMenu = false;
        if(!animateMenu) {
            menuTicks = 5000;
            menuTimeMs = 5000L;
            animateMenu = true;
        }
    }

    /**
     * Only menus and selections are cleared; old screen ids stay in screenStack but cannot be
     * reached once stackTop is -1.
     */
    private static final void clearScreenStack() {
        stackTop = -1;
        menuTicks = 0;
        menuTimeMs = 0L;
        for(int i = 0; i < 8; i++) {
            menuStack[i] = null;
            selectionStack[i] = 0;
        }

    }

    private static void showScreen(int[] menu) {
        // The main menu and dynamicMenu replace the current screen without a push, so popScreen
        // can never return to a screen below them.
        if(menu != BUILTIN_ARRAY && menu != dynamicMenu) {
            pushScreen();
        } else {
            menuTicks = 0;
            menuTimeMs = 0L;
        }
        // Icon menus open at selection 2, except BUILTIN_ARRAY4, which opens at 1 like list menus.
        if(isIconMenu(menu)) {
            if(menu == BUILTIN_ARRAY4) {
                activateScreen(menu, 1);
            } else {
                activateScreen(menu, 2);
            }
        } else {
            activateScreen(menu, 1);
        }
        if(!animateMenu) {
            menuTicks = 5000;
            menuTimeMs = 5000L;
        }
    }

    /**
     * Scans from index 1 to length-3, skipping the first value and the two soft keys, and compares
     * the low 16 bits so flag bits are ignored. Item 55 in BUILTIN_ARRAY3 is found at index 4; a
     * missing id gives -1.
     */
    private static final int indexOfItem(int[] menu, int id) {
        for(int j = 1; j < menu.length - 2; j++)
            if((menu[j] & 0xffff) == id)
                return j;

        return -1;
    }

    // Item flags: 0x20000 hides an item, 0x10000 and 0x80000 mark it as not selectable.
    private static void activateScreen(int[] menu, int selection) {
        keyMask = 0x1c00;
        menuAnimStep = 8;
        menuAnimFrame = 0;
        if(menu == BUILTIN_ARRAY3) {
            if(SoundManager.isSoundPlaying(12))
                SoundManager.stopAll();
            // The mask clears bits 0x10000 and 0x80000, making item 55 selectable again.
            menu[indexOfItem(menu, 55)] &= 0xfff6ffff;
        }
        if(menu == BUILTIN_ARRAY) {
            // Track 12 restarts only if it is not already playing; keepMusic suppresses this once
            // and is then cleared.
            if(!SoundManager.isSoundPlaying(12) && !keepMusic) {
                currentTrack = -1;
                SoundManager.stopAll();
                SoundManager.playSound(12, 1);
            }
            keepMusic = false;
            int item26 = indexOfItem(menu, 26);
            int item598 = indexOfItem(menu, 598);
            int item24 = indexOfItem(menu, 24);
            // With progress[0] at zero, items 26 and 24 are hidden and 598 is shown and
            // preselected; otherwise 598 is hidden and 26 becomes the default. 0xfffdffff clears
            // the hide bit 0x20000.
            if(progress[0] == 0) {
                if(item26 >= 0)
                    menu[item26] = menu[item26] | 0x20000;
                if(item24 >= 0)
                    menu[item24] = menu[item24] | 0x20000;
                if(item598 >= 0) {
                    menu[item598] = menu[item598] & 0xfffdffff;
                    if(selection == 1)
                        selection = item598;
                }
            } else {
                if(item24 >= 0)
                    menu[item24] = menu[item24] & 0xfffdffff;
                if(item598 >= 0)
                    menu[item598] = menu[item598] | 0x20000;
                if(item26 >= 0) {
                    menu[item26] = menu[item26] & 0xfffdffff;
                    if(selection == 1)
                        selection = item26;
                }
            }
        } else if(menu == BUILTIN_ARRAY5) {
            int item24 = indexOfItem(menu, 24);
            int item38 = indexOfItem(menu, 38);
            int item41 = indexOfItem(menu, 41);
            int item44 = indexOfItem(menu, 44);
            // All four items are shown first; 24, 38 and 41 are then hidden again unless gameType
            // is 9, while 44 always stays visible.
            menu[item24] = menu[item24] & 0xfffdffff;
            menu[item38] = menu[item38] & 0xfffdffff;
            menu[item41] = menu[item41] & 0xfffdffff;
            menu[item44] = menu[item44] & 0xfffdffff;
            if(gameType != 9) {
                menu[item24] = menu[item24] | 0x20000;
                menu[item38] = menu[item38] | 0x20000;
                menu[item41] = menu[item41] | 0x20000;
            }
        } else if(menu == BUILTIN_ARRAY2) {
            for(int group = 0; group < 5; group++) {
                int index = indexOfItem(menu, galleryItemIds[group]);
                if(index >= 0) {
                    boolean complete = true;
                    // A gallery item is enabled only when all four flags of its group are set;
                    // group 2 checks unlockFlags 8 to 11.
                    for(int part = 0; part < 4; part++)
                        if(!unlockFlags[group * 4 + part])
                            complete = false;

                    if(complete)
                        menu[index] = menu[index] & 0xfffeffff;
                    else
                        menu[index] = menu[index] | 0x10000;
                }
            }

            int index = indexOfItem(menu, 610);
            if(progress[7] == 10)
                menu[index] = menu[index] & 0xfffeffff;
            else
                menu[index] = menu[index] | 0x10000;
        }
        currentMenu = menu;
        menuSelection = selection;
        menuItemCount = 0;
        selectableCount = 0;
        // Counts visible items and, of those, the ones without 0x80000; for BUILTIN_ARRAY (15
        // entries) j runs from 1 to 12.
        for(int j = 1; j <= currentMenu.length - 3; j++)
            if((currentMenu[j] & 0x20000) == 0) {
                menuItemCount++;
                if((currentMenu[j] & 0x80000) == 0)
                    selectableCount++;
            }

        // Moves the selection past hidden or 0x80000 items, wrapping from length-3 back to 1. It
        // only runs when something is selectable, and 0x10000 items are not skipped.
        if(selectableCount > 0)
            while((currentMenu[menuSelection] & 0xa0000) != 0)
            {
                menuSelection++;
                if(menuSelection > currentMenu.length - 3)
                    menuSelection = 1;
            }
        menuVisibleRows = visibleRowCount();
        layoutMenu();
        pressedIndex = -1;
        highlightIndex = -1;
        // The last two menu entries become the soft-key label ids.
        primarySoftKey = currentMenu[currentMenu.length - 2];
        secondarySoftKey = currentMenu[currentMenu.length - 1];
    }

    /**
     * Draws leftKey at x = 5 and rightKey at x = 235 along the bottom edge; id 3 means no label.
     * With an overlay the bar background is skipped on screen 14, and the palette read before
     * drawing is set back at the end.
     */
    private static void drawSoftKeys(Graphics g, int rightKey, int leftKey) {
        int right = rightKey;
        int left = leftKey;
        int rightText = right;
        int fontId;
        int palette;
        if(overlayActive) {
            fontId = 2;
            palette = sprites[fontId].getPalette();
            if(screenId != 14) {
                g.setColor(softKeyColor);
                g.fillRect(0, 307, 240, 13);
                sprites[6].drawFrameAt(g, 14, 120, 307, 0);
            }
        } else {
            g.setColor(softKeyColor);
            g.fillRect(0, 307, 240, 13);
            sprites[6].drawFrameAt(g, 14, 120, 307, 0);
            fontId = 2;
            palette = sprites[fontId].getPalette();
        }
        if(left != 3)
            sprites[fontId].drawBytes(g, getChunkBytes(left), 5, 319, 36);
        if(rightText != 3)
            sprites[fontId].drawBytes(g, getChunkBytes(rightText), 235, 319, 40);
        sprites[fontId].setPalette(palette);
    }

    /**
     * Rows shown at once: 3 for the three short list menus, 7 for BUILTIN_ARRAY5, and 100 for the
     * rest, more than any layout here holds.
     */
    private static int visibleRowCount() {
        if(currentMenu == BUILTIN_ARRAY ||
                currentMenu == BUILTIN_ARRAY2 ||
                currentMenu == BUILTIN_ARRAY3)
            return 3;
        if(currentMenu == BUILTIN_ARRAY5)
            return 7;
        else
            return 100;
    }

    /**
     * The four built-in list menus use y = 88, other icon menus 176, and all remaining menus 120.
     */
    private static int screenBottomY() {
        if(currentMenu != BUILTIN_ARRAY2 && currentMenu != BUILTIN_ARRAY5 && currentMenu != BUILTIN_ARRAY && currentMenu != BUILTIN_ARRAY3)
            if(isIconMenu(currentMenu))
                return 176;
            else
                return 120;
        else
            return 88;
    }

    /**
     * Each built-in menu has a fixed height; any other menu, including dynamicMenu, gets 160.
     */
    private static int screenHeight() {
        if(currentMenu == BUILTIN_ARRAY)
            return 201;
        if(currentMenu == BUILTIN_ARRAY3)
            return 120;
        if(currentMenu == BUILTIN_ARRAY5)
            return 166;
        if(currentMenu == BUILTIN_ARRAY2)
            return 106;
        else
            return 160;
    }
}
