/*
 * A game canvas that keeps nearly all game state in static fields, turns raw key events into bit
 * masks, loads packed resource files and builds the level background, and splits moving actors
 * into rings of copies. Key events OR bits into keyHeld; updateKeyState compares keyHeld with the
 * previous sample kept in cursorX to derive newly pressed and newly released bits, and
 * clearReleased applies releases that were deferred. loadResource reads a file's offset table into
 * choiceRows and cursor (and the chunk data into cellGrid if asked), and readChunk then serves
 * single chunks from that cache or from the file. buildBackground paints into the shared backImage
 * through drawHudPanel, which needs sprites[68] and must run before buildBackground releases it.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState extends Canvas implements Runnable, LifecycleListener {
    static String versionText = "x.x.x";
    static int recordCount = 0;
    static boolean firstRun = true;
    static long copyTime = 0L;
    static int closeCount = 0;
    static int storeState = 0;
    static boolean joined = false;
    static int imageCount = 0;
    static int rgbCount = 0;
    static boolean timerEnabled = true;
    static long deleteTime = 0L;
    static int deleteState = 0;
    /**
     * Per-level tables indexed in parallel with destroyTable; both hold six entries.
     */
    static int[] levelThresholds = {18, 24, 30, 34, 38, 42};
    static int[] destroyTable = {56, 56, 56, 56, 58, 60};
    static long drawStamp;
    static int drawCount;
    static int rectCount;
    static int matchCount = 0;
    static byte matchMode = 0;
    static byte[] fillBytes;
    static boolean[] unlockedFlags;
    static boolean[] flagsArray;
    static boolean[] enabledFlags;
    static Random random = new Random();
    static int colorIndex;
    static boolean pendingFlag = false;
    static int displayMode = 0;
    static int graphicsMode = 0;
    static int comboCount;
    static int heightStep = 1;
    static int numRecords = 0;
    static int bonus = 0;
    static int depth;
    static int rgbValue;
    static boolean recordLoaded = false;
    /**
     * Four Actor slots.
     */
    static Actor[] layers = new Actor[4];
    static Font[] sprites;
    static boolean resourceFlag = false;
    static int widthValue = 0;
    static boolean indexed = false;
    static long startTime;
    /**
     * Live walkers; only indices below actorCount are valid, and spawnRing appends at actorCount.
     */
    static Walker[] actors;
    static Walker[] spareActors;
    static int actorCount;
    static int spareCount;
    static boolean inserting;
    static byte lengthCode;
    static byte nextCode;
    static byte kindCode;
    static boolean storeOpen = true;
    static long outStamp = 0L;
    static long printStamp = 0L;
    static int readSize = 16;
    static boolean locked = false;
    static boolean repaintFlag = true;
    static long reverseMs = 180000L;
    static long serviceStamp;
    static boolean clipped = false;
    static boolean colored = false;
    static int currentScreen = 2;
    static byte fullScreenMode = 1;
    static byte modeByte = 0;
    static byte recordByte;
    static byte skipStep = 1;
    static byte sleepByte;
    static byte startByte;
    static int subIndex = 0;
    static int[][] colorRows = {{3182832, 53488, 15790320, 53488, 3182832},
            {9870080, 13686786, 16776960, 13686786, 9870080}, {6767616, 11367168, 16755203, 11367168, 6767616},
            {7602176, 12387075, 16711680, 12387075, 7602176}};
    static Image valueImage;
    static Image splashImage;
    /**
     * Key mask as it stood at the last updateKeyState call, used as the "previous frame" state.
     */
    static int cursorX = 0;
    /**
     * Bits that became held since the last updateKeyState call.
     */
    static int keyState = 0;
    /**
     * Bits that were held at the last sample and are no longer held.
     */
    static int lastKey = 0;
    /**
     * Bits currently held, built up by keyPressed and keyRepeated.
     */
    static int keyHeld = 0;
    /**
     * Releases of keys whose press has not yet been sampled; held back so a quick tap still shows
     * up as pressed once.
     */
    static int releasedPending = 0;
    /**
     * Raw key code of the most recent press.
     */
    static int itemCount2 = 0;
    /**
     * Name of the resource file currently loaded by loadResource; a repeat request for the same
     * name (case ignored) is answered without reading.
     */
    static String message;
    /**
     * Chunk start offsets read from the file header; entry i+1 minus entry i gives chunk i's size,
     * so the last entry only closes the final chunk.
     */
    static int[] choiceRows;
    /**
     * Number of offset entries in choiceRows; 0 when nothing is loaded, which makes readChunk
     * reject every index.
     */
    static int cursor;
    /**
     * Cached chunk bytes per index when the file was loaded with data, otherwise null; empty
     * chunks stay null.
     */
    static byte[][] cellGrid;
    static int cursorY;
    static int[][] palette = {{3414901, 7416742}, {15876608, 16744474}, {3945378, 5655485}, {2713139, 6000442},
            {7542393, 10888604}, {1654334, 3114305}, {9450496, 13269760}, {7542393, 10888604}, {3414901, 7416742}};
    /**
     * Offscreen background image and its Graphics, both replaced on every buildBackground call.
     */
    static Image backImage = null;
    static Graphics backBuffer2 = null;
    static Image levelImage = null;
    static Graphics levelGraphics = null;
    static int selectedIndex = -1;
    static int previousIndex = -1;
    static int stepSize = 1;
    static int heading;
    static int tickCount;
    static int lineCount;
    static long lastTick;
    static int itemNumber;
    static int orderIndex;
    static int pageIndex;
    static int queueSize;
    public static boolean suspended = false;
    static int unitCount;
    static int angleRange = 2048;
    static int limitValue = 1408;
    static short[] cellStates = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
    static byte[] saveBuffer;
    static byte[] dataBuffer = null;
    public static boolean gamePaused = false;
    static short[] charWidths;
    public static byte[] arcTable;
    static boolean hasSaveData = false;
    static boolean loaded = false;
    static int landed;
    static int spawnTotal;
    static int airCount;
    static int exitCount;
    static int[] slotValues = {0, 0, 0, 0};
    static int[] slotTargets = {0, 0, 0, 0};
    static int[] slotOrder;
    static int[][] tileMap = (int[][]) null;
    static int[][] tileFlags = (int[][]) null;
    static int tileCount;
    static int[] laneX = {0, 0, 0, 0};
    static int[] laneY = {0, 0, 0, 0};
    static int laneCount;
    static int[] laneSpeed = {0, 0, 0, 0};
    static int[] laneTimer = {0, 0, 0, 0};
    static int roundScore;
    static int roundTime;
    static int roundBest;
    static int roundIndex;
    static boolean[] keyFlags = new boolean[10];
    static boolean[] keyLatch = new boolean[10];
    static int latchCount;
    static int comboTimer = 0;
    static int comboMax;
    static boolean comboActive;
    static boolean comboShown;
    static boolean[] doneFlags = null;
    static boolean[] seenFlags = null;
    static boolean[] lockFlags = null;
    static int lockCount;
    static int goalCount = 0;
    static int goalIndex;
    static int goalTarget;
    static int[] teamScores = {0, 0, 0, 0};
    static int[] teamBonus = {0, 0, 0, 0};
    static int[] stageScores = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int[] stageStars = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int[] stageTimes = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    static byte[] upMoves = {0, 1, 3, 3};
    static byte[] leftMoves = {2, 1, 5, 5};
    static byte[] rightMoves = {6, 7, 3, 3};
    static byte[] downMoves = {8, 5, 7, 7};
    static int[] scaleVector = {256, 0, 0};
    static int[] workVector = new int[3];
    static boolean vectorReady = false;
    private static int[][] pairTable = {{1, 2}, {2, 4}, {3, 4}, {11, 8}, {5, 4}, {6, 25}, {4, 5}, {15, 5}, {10, 1}, {12, 5},
            {8, 2}, {9, 13}, {33, 10}};
    public static int[] extraIds = new int[0];
    static Random rand = new Random();
    static boolean randomSeeded = false;
    static long[] timeStamps = new long[57];
    static int clockMinutes;
    static int clockSeconds;
    static int clockFrames;
    static int clockTicks;
    static long clockStart;
    static int phase;
    static int phaseStep;
    static int phaseTarget;
    static int phaseCount;
    static int phaseLimit;
    static int phaseDelay;
    static long phaseStart;
    static int waveIndex;
    static int waveCount;
    static long waveStart;
    static long pauseTime = 0L;
    static long resumeTime = 0L;
    static long elapsedTime = 0L;
    static long bonusTime = 0L;
    static long idleTime = 0L;
    static boolean idle;
    static boolean idleShown = false;
    static int focusIndex = -1;
    static int focusRow = -1;
    static int focusColumn = -1;
    static boolean focusLocked = false;
    static Entity focusEntity;
    static Entity targetEntity;
    static long targetTime = -1L;
    static int targetStep = 2;
    static int[] targetIds;
    static boolean targeting = false;
    static boolean moving;
    static boolean jumping;
    static boolean falling;
    static boolean landing;
    static long roundLength = 18800L;
    static long roundStart;
    static int roundLeft;
    static int[] lifeCounts = {5};
    static int[] lifeLimits = {5};
    static short[][] frameTable;
    static short[][] frameOffsets;
    static short[][][] animTable;
    static short animId = -1;
    static short[][][] animFrames;
    static short[][][] animBoxes;
    static Entity[] entities;
    static int entityCount;
    static short[][] pathTable;
    static short[][] pathSteps;
    static byte[] pathFlags;
    static Sequence[] sequences;
    static int sequenceCount;
    static boolean sequenceEnabled = true;
    static boolean sequenceDone;
    static int sequenceIndex;
    static int sequenceStep = 0;
    static int sequenceTime;
    static int sequenceLength;
    static int menuSelection = -1;
    static int menuX;
    static int menuY;
    static int menuWidth;
    static int menuHeight;
    static int menuTop;
    static int menuCount;
    static int[] menuItems;
    static Font menuFont = null;
    static Entity[] effects = null;
    static int effectCount = 0;
    static int[] effectIds;
    static int effectX;
    static int effectY;
    static Image effectImage;
    static boolean effectShown;
    static boolean effectFading;
    static int fadeLevel;
    static Entity[] bullets;
    static int bulletCount;
    static int bulletTimer;
    static Entity[] enemies;
    static int enemyCount;
    static long enemyTime = 0L;
    static boolean enemyWave = false;
    static Entity[] pickups;
    static int pickupCount = 0;
    static Entity[] shots;
    static int shotCount = 0;
    static int shotTarget = -1;
    static boolean shotReady = false;
    static Entity[] sparks;
    static int sparkCount = 0;
    static String[] labels;
    static int[] labelX;
    static int[] labelY;
    static int[] labelColor;
    static int[] labelTime;
    static int[] labelIds;
    static int labelCount;
    static int labelIndex;
    static int labelTimer;
    static Entity[] markers;
    static int markerCount;
    static int[] flashColors = {16711680, 16773120, 255};
    static int[] pixels = null;
    static byte[] pixelBytes = null;
    static int[] pixelBuffer = null;
    static int pixelCount = 0;
    static int[] pixelSize = new int[2];
    static boolean pixelsReady = false;
    static int shakeX = 0;
    static int shakeY = 0;
    static int shakeTime = 0;
    static int shakePower = 0;
    static byte shakeMode = -1;
    static int shakeCount = 0;
    static boolean bossActive;
    static boolean bossDefeated;
    static int bossHealth;
    static Entity[][] bossParts = (Entity[][]) null;
    static Entity boss = null;
    static long bossTime;
    static Entity leader = null;
    static Entity follower = null;
    static long followTime;
    static int followX;
    static int followY;
    static boolean following;
    static int[] specialLevels = {2, 3, 4, 5, 6, 9, 10, 11, 13, 16, 17, 18, 24, 28, 29, 30, 31};
    static int[] specialIds = {10, 11, 9, 6};
    static int[] difficultyLives = {3, 3, 2, 2, 1};
    static int difficulty = 0;
    static boolean easyMode = true;
    static int[] speedTable = {768, 768, 768, 768, 1024};
    static int[] delayTable = {8, 7, 7, 6, 6};
    static int[] rangeTable = {512, 768, 1024, 1280, 1536};
    static byte[] mapBytes;
    static short[][] mapLayers;
    static short[][] mapObjects;
    static int[] mapOffsets;
    static int mapWidth;
    static int mapHeight;
    static int mapIndex;
    static int[] mapColors;
    static int mapColorCount;
    static int[] mapTiles;
    static byte[][] bufferBytes = new byte[2][];
    static short[][] bufferShorts = new short[2][];
    static int bufferIndex;
    static int bufferLength;
    static boolean bufferDirty = false;
    public static byte volumeLevel = 1;
    static boolean loading;
    static int loadStep;
    static int loadTotal;
    static int loadX;
    static int loadY;
    static int loadWidth;
    static int loadTarget = -1;
    static Image loadImage;
    static long loadStart = 0L;
    static int loadCount = 0;
    static boolean loadDone = false;
    static int popupX = 0;
    static int popupY = 0;
    static boolean popupVisible = false;
    static int popupTime = 0;
    static int popupWidth = 0;
    static int popupHeight = 0;
    static int popupIndex = 0;
    static int popupType;
    static int popupValue;
    static int lives = 3;
    static byte lifeState;
    static int lifeTimer;
    static long lifeTime = 0L;
    static int continues = 0;
    static int continueTimer;
    static byte stageState;
    static int stageTimer;
    static int[][] stageData;
    static boolean[] stageCleared;
    static Entity[] stageEntities;
    static String[] stageNames;
    static boolean stageReady;
    static boolean stageLoaded = false;
    static int scrollX;
    static int scrollY;
    static int scrollSpeed;
    static int scrollTarget;
    static int scrollLimit;
    static long scrollTime;
    static boolean scrolling;
    static boolean scrollLocked = false;
    static int scrollStep = 0;
    static int[] iconOffsets = {-26, 10, 67, -26, 10, 67};
    static int level = 0;
    static boolean levelStarted;
    static boolean levelDone = false;
    static int[] levelOrder = {0, 1, 2, 5, 4, 3, 6, 7, 8};
    static int[][] levelLayouts = {{115, 105, 40, 0, -8}, {190, 90, 80, 0, -15}, {200, 44, 70, -3, -5}, {40, -60, 120, 0, -10},
            {40, 0, 0, 5, 0, -5}, {120, 25, 25, 0, -4}, {110, -70, 105, 0, -10}, {195, -65, 60, 0, -15},
            {40, 90, 100, 8, 10}};
    static int introOffset = -76800;
    static boolean introShown;
    static long introStart;
    static int introX = -240;
    boolean painted = false;
    static boolean paintPending = false;
    static int paintCount;
    static boolean paintAll = false;
    static int[] colorCodes = {4860111, 10175753, 2249153, -1120972799, -1122792302, 163085, -1116588543, 9119877, 82509,
            1114197};
    static int[][] gradientColors = {{-3368449, -12707990}, {-540672, -6606323}, {-5855489, -12248986}, {-4654514, -13416902},
            {-3243777, -10021525}, {-13502719, -15779545}, {-328850, -9032420}, {-28241, -11665371},
            {-16718593, -10021525}};
    static int gradientIndex;
    static int gradientTarget = -1;
    static int gradientStep = 0;
    static boolean gradientActive;
    static int gradientTime;
    static int[][] enemyTable;
    static int[][] itemTable;
    static int[][] bossTable;
    static int[][] levelInfo;
    static int[][] waveTable;
    static int[][] pathInfo;
    static int[][] spawnTable;
    static int[][] rewardTable;
    static int[][] shopTable;
    static int[][] skillTable;
    static int[][] stageTable;
    static int[][] effectTable;
    static boolean tablesLoaded = false;
    static final int[] levelOffsets = {-175, -160, -145, -130, -115, -100, -85, -70, -55, -40};
    static final int[] levelNums = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    static boolean hudFlag = false;
    static int[] mainMenuIds = {3, 598, 26, 24, 35, 36, 483, 27, 606, 32, 37, 33, 34, 3, 50};
    static int[] pauseMenuIds = {3, 482, 485, 486, 481, 487, 610, 49, 50};
    static int[] optionMenuIds = {3, 24, 331, 3, 50};
    static int[] exitMenuIds = {28, 22, 23, 3, 50};
    static int[] itemTimers = new int[10];
    static int[] itemCounts = new int[10];
    static int menuScroll;
    static int menuCursor;
    static int scrollOffset = 0;
    static int[] activeMenu;
    static int[] settingsMenuIds = {3, 41, 42, 40, 55, 49, 50};
    static int[] soundMenuIds = {19, 20, 21, 49, 50};
    static int[] helpMenuIds = {599, 601, 602, 49, 50};
    static int[] aboutMenuIds = {7, 8, 9, 49, 50};
    static int[] resultMenuIds = {103, 104, 105, 3, 50};
    static int[] rankMenuIds = {16, 17, 18, 49, 50};
    static int[] shopMenuIds = {4, 5, 6, 49, 50};
    static int[] skillMenuIds = {10, 11, 12, 49, 50};
    static int[] gameMenuIds = {3, 39, 38, 41, 42, 32, 24, 44, 34, 49, 50};
    static int[] modeMenuIds = {0, 1, 2, 3, 50};
    static int[] saveMenuIds = {13, 14, 15, 49, 50};
    static int listTop;
    static int listCount;
    static int[] listItems;
    static int listIndex;
    static int listOffset;
    static int listSize;
    static int[] listValues = new int[14];
    static int textX;
    static int textY;
    static int textWidth;
    static int textIndex = 0;
    static boolean textVisible = true;
    static int[] channelIds = new int[8];
    static int[][] channelData = new int[8][];
    static int[] channelState = new int[8];
    static int currentChannel = -1;
    static boolean musicOn;
    static boolean musicPlaying = false;
    static int musicId;
    static boolean vibration;
    static boolean vibrating;
    static int vibrateTime;
    static int vibrateStart;
    static int soundId;
    static int soundTime;
    private static int pendingSound = 0;
    private static int soundQueue = 0;
    private static int lastSound = -1;
    static boolean soundReady = false;
    private static boolean soundBusy = false;
    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;
    static int panelRow;
    static int panelColumn;
    static int panelRows;
    static int panelColumns;
    static int panelCell;
    static int panelGap;
    static int panelFrame;
    static int panelTimer;
    static int panelSelection = -1;
    static String panelTitle = null;
    static int titleX;
    static int titleY;
    static Image titleImage;
    static Image logoImage;
    static byte saveState = -2;
    static byte[] saveData;
    static boolean saving;
    static int hintX;
    static int hintY;
    static int hintWidth;
    static int hintHeight;
    static int hintIndex;
    static int hintTimer;
    static int[] tabOrder = {0, 1, 2, 3};
    static int[] textIds = {403, 407, 411, 415, 417, 421, 425, 429, 433, 437, 441, 445, 449, 453, 457, 459};
    static int[][] tabGroups = {{0, 1, 2, 3}, {5, 6, 7, 8, 10}, {12, 13}, {14, 15}};
    static int tabCount = 4;
    static int tabIndex;
    static int tabOffset;
    static int tabTimer;
    static int[] pauseIds = {482, 485, 486, 481, 487};
    public static int[] pauseOffsets = {-50, -58, -15, -33, -58};
    static boolean pauseShown = false;

    public final void onStart() {
    }

    /**
     * Stopping or hiding silences every sound; onStart and onShow do nothing, so sound is not
     * resumed here.
     */
    public final void onStop() {
        SoundManager.stopAll();
    }

    public final void onHide() {
        SoundManager.stopAll();
    }

    public final void onShow() {
    }

    protected final void keyPressed(int i) {
        // Remember the raw code as well as setting its bit; repeats below only refresh the bit.
        itemCount2 = i;
        keyHeld |= keyMask(i);
    }

    protected final void keyRepeated(int i) {
        keyHeld |= keyMask(i);
    }

    protected final void keyReleased(int i) {
        // If the last updateKeyState already saw this key held, the release can apply now;
        // otherwise the bit is kept in releasedPending so the press survives until it is sampled.
        if ((cursorX & keyMask(i)) != 0) {
            keyHeld &= ~keyMask(i);
        } else {
            releasedPending |= keyMask(i);
        }
        // 0x810 covers both key code 5 (bit 16) and the '5' key (bit 2048); releasing either
        // clears Actor.paused and every live walker's released flag.
        if ((keyMask(i) & 0x810) != 0) {
            Actor.paused = false;
            for (int j = 0; j < actorCount; j++) {
                actors[j].released = false;
            }
        }
    }

    private void updateKeyState() {
        // Edge detection against the previous sample: with previous 0101 and current 0110,
        // keyState becomes 0010 (newly pressed) and lastKey 0001 (newly released); cursorX then
        // takes the current mask for the next call.
        keyState = ~cursorX & keyHeld;
        lastKey = cursorX & (keyHeld ^ 0xffffffff);
        cursorX = keyHeld;
    }

    private void clearReleased() {
        // Deferred releases take effect only here, so a key pressed and released between two
        // samples stays held until this runs.
        keyHeld &= ~releasedPending;
        releasedPending = 0;
    }

    // Maps a key code to its bit in the key state masks.
    private int keyMask(int i) {
        // Negative codes fold to their magnitude, so for example -1 maps like 1 to bit 1; codes
        // with no case give 0 and change no mask.
        if (i < 0) {
            i = -i;
        }
        switch (i) {
            case -14:
                return 0x400000;

            case -13:
                return 0x200000;

            case -6:
                return 32;

            case 1: // '\001'
                return 1;

            case 2: // '\002'
                return 2;

            case 3: // '\003'
                return 4;

            case 4: // '\004'
                return 8;

            case 5: // '\005'
                return 16;

            case 6: // '\006'
                return 0x80000;

            case 7: // '\007'
                return 0x100000;

            case 35: // '#'
                return 0x40000;

            case 42: // '*'
                return 0x20000;

            case 48: // '0'
                return 0x10000;

            case 49: // '1'
                return 128;

            case 50: // '2'
                return 256;

            case 51: // '3'
                return 512;

            case 52: // '4'
                return 1024;

            case 53: // '5'
                return 2048;

            case 54: // '6'
                return 4096;

            case 55: // '7'
                return 8192;

            case 56: // '8'
                return 16384;

            case 57: // '9'
                return 32768;

            default:
                return 0;
        }
    }

    /**
     * Resets every key mask and the last raw code, so no press or release carries over.
     */
    protected final void clearKeys() {
        cursorX = 0;
        keyState = 0;
        lastKey = 0;
        keyHeld = 0;
        releasedPending = 0;
        itemCount2 = 0;
    }

    // Reads the chunk offset index of a packed resource file, and optionally all chunk data.
    private static final boolean loadResource(String file, boolean isNeedData) {
        // The early return only checks the name, so a file loaded earlier without data is not
        // reloaded when data is requested later.
        if (message != null && file.equalsIgnoreCase(message)) {
            return true;
        }
        // The previous file's tables are dropped before reading, and message is set first so it
        // names the file even if reading fails.
        clearResource();
        message = file;
        try {
            System.gc();
            // Any Class object can open a JAR resource; a missing file gives null, the first read
            // then throws and the method returns false.
            InputStream inputStream = "a".getClass().getResourceAsStream(file);
            System.gc();
            // Header: a 2-byte little-endian entry count, then that many 4-byte little-endian
            // offsets. With count 3 and offsets {0, 10, 25}, the header is 14 bytes and there are
            // two chunks of 10 and 15 bytes.
            cursor = inputStream.read() & 255;
            cursor += (inputStream.read() & 255) << 8;

            choiceRows = new int[cursor];
            for (int i = 0; i < cursor; i++) {
                choiceRows[i] = inputStream.read() & 255;
                choiceRows[i] += (inputStream.read() & 255) << 8;
                choiceRows[i] += (inputStream.read() & 255) << 16;
                choiceRows[i] += (inputStream.read() & 255) << 24;
            }
            if (isNeedData) {
                cellGrid = new byte[cursor][];
                // Chunks are read in order straight after the header, so the file must store them
                // back to back in index order; the loop stops at cursor-1 because the last offset
                // only ends the final chunk.
                for (int i = 0; i < cursor - 1; i++) {
                    int temp = choiceRows[i + 1] - choiceRows[i];
                    if (temp > 0) {
                        cellGrid[i] = new byte[temp];
                        inputStream.read(cellGrid[i]);
                    }
                }
            }
            inputStream.close();
            inputStream = null;
            System.gc();
        } catch (Exception e) {
            // Any read failure, including a missing file, is reported as false.
            return false;
        }
        return true;
    }

    private static final void clearResource() {
        message = null;
        choiceRows = null;
        cellGrid = null;
        cursor = 0;
        System.gc();
    }

    private static final byte[] readChunk(int i, boolean flag) {
        // Valid indices run from 0 to cursor-2, one fewer than the offset entries; after
        // clearResource every index is rejected.
        if (i < 0 || i >= cursor - 1) {
            return null;
        }
        byte[] temp = null;
        int j = choiceRows[i + 1] - choiceRows[i];
        // Zero-length chunks give null rather than an empty array.
        if (j == 0) {
            return null;
        }
        // With cached data the stored array itself is returned, so callers share it with cellGrid.
        if (cellGrid != null) {
            temp = cellGrid[i];
        } else {
            try {
                InputStream inputstream = null;
                inputstream = "a".getClass().getResourceAsStream(message);
                // Without a cache, the file is reopened and positioned past the 2-byte count and
                // the 4-byte offset table, then to the chunk's own offset; for chunk 1 in the
                // 14-byte-header example that is 14 + 10 = 24 bytes.
                inputstream.skip(2 + cursor * 4 + choiceRows[i]);
                temp = new byte[j];
                inputstream.read(temp);
                inputstream.close();
                inputstream = null;
            } catch (Exception e) {
            }
            System.gc();
        }
        return temp;
    }

    /**
     * Paints the current level's background into a fresh 240x300 image and returns it; num is
     * stored in cursorY.
     */
    private static final Image buildBackground(int num) {
        Image tmp2 = null;
        try {
            backImage = Image.createImage(240, 300);
            backBuffer2 = backImage.getGraphics();
            // The picture file is chosen by levelInfo[level][1] plus one, appended to "/bg0".
            tmp2 = Image.createImage("/bg0" + (levelInfo[level][1] + 1));
        } catch (Exception localException3) {
        }
        // Levels without a case (4, 5 and 6) keep the Graphics' initial color for the top fill.
        switch (level) {
            case 0:
                backBuffer2.setColor(9067998);
                break;
            case 1:
                backBuffer2.setColor(16163367);
                break;
            case 2:
                backBuffer2.setColor(5520123);
                break;
            case 3:
                backBuffer2.setColor(177430);
                break;
            case 7:
                backBuffer2.setColor(13395604);
                break;
            case 8:
                backBuffer2.setColor(1708418);
        }
        // The 81-pixel top band is filled first so the background picture drawn next lies over it.
        backBuffer2.fillRect(0, 0, 240, 81);

        backBuffer2.drawImage(tmp2, 0, 0, 0);
        // The HUD frame is drawn with the palette from levelInfo[level][4] and needs sprites[68],
        // which is released straight after.
        drawHudPanel(backBuffer2, levelInfo[level][4]);
        cursorY = num;
        tmp2 = null;
        // Releasing sprites[68] means drawHudPanel cannot run again until it is loaded again.
        sprites[68] = null;
        System.gc();
        return backImage;
    }

    private static final void drawHudPanel(Graphics g, int decoration) {
        // Module drawing goes to g, so it must be set before any drawCharModules call.
        Font.setGraphics(g);
        sprites[68].setPalette(decoration);
        // Top edge: module 4 is repeated every 15 px along y=22, and the clip from x=45 to x=195
        // trims the row to the gap between the corners.
        g.setClip(45, 0, 150, 300);
        for (int c = 0; c < 16 + 127 + 64; c++) {
            sprites[68].drawCharModules(4, 45 + c * 15, 22, 0);
        }
        // Side edges: modules 7 (x=37) and 5 (x=197) are repeated every 20 px from y=30, clipped
        // to y 30 through 215.
        g.setClip(0, 30, 240, 186);
        for (int r = 0; r < 17 + 64 + 110; r++) {
            sprites[68].drawCharModules(5, 197, 30 + r * 20, 0);
            sprites[68].drawCharModules(7, 37, 30 + r * 20, 0);
        }
        // The clip is restored to the full screen before the four corner modules are drawn at
        // (37,22), (197,22), (197,208) and (37,208).
        g.setClip(0, 0, 240, 320);
        sprites[68].drawCharModules(0, 37, 22, 0);
        sprites[68].drawCharModules(1, 197, 22, 0);

        sprites[68].drawCharModules(2, 197, 208, 0);
        sprites[68].drawCharModules(3, 37, 208, 0);
    }

    // Splits each of the first oldTotal actors into count copies, spread around the circle
    // (2048 units) away from the original's current direction.
    private static final void spawnRing(int count, boolean preserveOld, int oldTotal) {
        if (actorCount <= 0) {
            return;
        }
        // Walking down from oldTotal-1 touches only pre-existing actors, since copies are appended
        // at actorCount and never reprocessed.
        for (int j = oldTotal - 1; j >= 0; j--) {
            if (preserveOld) {
                actors[j].shrink();
            }

            // currentDir is the heading of the original's velocity, with negative velY counting as
            // direction 0, matching how the new velocities are built below.
            int currentDir = atan2(actors[j].velX, -actors[j].velY);

            int gap;
            // When the heading lies on the circle, one of count+1 equal slots is set aside for it.
            // For count 3 the gap is (2048-168)/4 = 470 and each slot spans 470+56 = 526 units.
            if (0 <= currentDir && currentDir <= 2048) {
                gap = (2048 - count * 56) / (count + 1);
            } else {
                // Otherwise no slot can match the heading, so count slots share the circle: for
                // count 3 the gap is (2048-112)/3 = 645.
                gap = (2048 - (count - 1) * 56) / count;
            }
            int currentAngle = 0;
            // A non-positive gap (count 37 or more) leaves too little room, and no copies are
            // made.
            if (gap > 0) {
                // Copies stop once 30 actors exist, even mid-ring.
                for (int k = 0; k < count && actorCount < 30; k++) {
                    actors[actorCount] = new Walker(actors[j]);

                    // Skips the slot holding the original's heading. Count 3 with currentDir 300:
                    // slot 0 (0..525) holds 300, so the copies use 526, 1052 and 1578, each plus a
                    // random offset below the 470 gap.
                    if (currentAngle <= currentDir && currentDir < (currentAngle + gap + 56)) {
                        currentAngle += gap + 56;
                    }
                    // The random offset from randomInt(gap) keeps the new heading inside the
                    // current slot, short of the 56-unit spacing before the next one.
                    int rr = addAngle(currentAngle, randomInt(gap));
                    actors[actorCount].velX = actors[actorCount].speed * sin(rr) >> 12;
                    // Negating the cosine term makes angle 0 point toward negative y, the same
                    // convention atan2 used above; clampSpeed then applies to the new velocity.
                    actors[actorCount].velY = -(actors[actorCount].speed * cos(rr) >> 12);
                    actors[actorCount].clampSpeed();
                    actorCount++;
                    currentAngle += gap + 56;
                }
            }
        }
    }
}
