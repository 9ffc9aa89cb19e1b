/*
 * A game canvas that keeps nearly all game state in static fields, turns raw key events into bit
 * masks, loads packed resource files and builds the level background, and splits moving actors
 * into rings of copies. Key events OR bits into keyHeld; updateKeyState compares keyHeld with the
 * previous sample kept in prevKeysHeld to derive newly pressed and newly released bits, and
 * clearReleased applies releases that were deferred. loadResource reads a file's offset table into
 * chunkOffsets and cursor (and the chunk data into chunkCache if asked), and readChunk then serves
 * single chunks from that cache or from the file. buildBackground paints into the shared backImage
 * through drawHudPanel, which needs sprites[68] and must run before buildBackground releases it.
 *
 * Holds the whole game state in static fields and draws it on a MIDP Canvas. paint draws at most
 * once per raised frameReady flag and hands off to one drawing method chosen by gameScreen; drawHud
 * repaints only the HUD strips whose bits are set in hudDirty, bits that addScore and formatTime
 * set. computeSpeed derives the current speed from remainingMs, from the bounds that
 * updateSpeedLimits sets and from the decaying speedBoost boost. loadRecord and saveRecord move
 * progress through one shared byte buffer and one RMS record with little-endian helpers, so both
 * must list the fields in the same order.
 *
 * Fixed-point angle math and collision checks for moving walkers, held in static fields of the
 * game canvas. The angle helpers count 4096 units per full turn. sin reads a quarter-wave table,
 * atan2 reads an octant table, and normalizeAngle wraps angles. The collision helpers test a
 * walker's square box against layers, a 5×6 tile grid, a boss rectangle, grouped blocks, queued
 * effects and one-way or sloped tiles. They share static scratch arrays (samplePosX, samplePosY,
 * offsets, hitFlags, projection), and each call overwrites them. A caller must read one check's
 * results before starting the next, and calls must not interleave.
 *
 * Runs the game on a canvas with its own thread, keeps nearly all game state in static fields, and
 * moves walkers through the tile map with stepped collision tests. run() times each frame and
 * calls updateFrame, which hands control to the update method for the current gameScreen, then
 * paints the frame and updates audio. moveWalker splits a walker's move into short substeps and
 * calls sampleFrame at each one. sampleFrame fills the hit fields and copies them into the saved*
 * fields whenever something is hit. applyBlockMap merges those saved slots into cornerSlots, and
 * moveWalker then acts on the blocks, effects and edges found. pause, hideNotify and showNotify
 * set and clear suspended and mark flags for redraw.
 *
 * Runs per-frame game logic and part of the HUD on a Canvas, keeping all state in static fields
 * that every method reads and writes. A small item queue in cachedImage passes its head item to
 * applyHeadEffect, which sets flags on layers[0] and starts a countdown. updateHeadState runs that
 * countdown down each frame, and drawQueueSlots shows it as a border that grows around the head
 * slot. updateActors moves each Walker, bounces it off the two layers or lets a layer catch it,
 * and removes actors that fall past the bottom. hitBlock damages, breaks or spawns from a
 * block; tryActivateBlock sends a hit to every neighbour of a block, and updateEffects drops
 * effects whose block has taken more than six hits.
 *
 * Builds and tears down levels for a Canvas-based game, keeping all level state in static fields.
 * setupLevel resets counters, timers and entity arrays, picks hudDirty by gameMode and creates
 * the player walker. Tile grids are turned into Block objects in two ways: scanBlocks walks a
 * whole grid at once, while loadTileLayer rebuilds one pending layer over several calls. Both size
 * each block from actorSpec or from end-marker tiles, then hand it to addBlock, which stores it in
 * the first free slot of blocks and records it in a map. The release methods free blocks and clear
 * baseBlocks, and drawTile and fillTile find a tile's 3x3 piece set in tileIds by its code byte.
 *
 * Builds the playfield for a level from a resource pack and keeps it in shared static arrays.
 * loadLevel resets all per-level state, loads the tile tables once, then picks a loader by
 * gameMode. Modes 0 and 5 use loadRandomLayout, mode 2 uses loadMapData, and modes 1, 3, 4, 6
 * and 8 use loadChoiceLevel. Any other mode reads pack entry 2 + level, builds blocks through
 * scanBlocks, and attaches item codes and group layouts from the records after the grids. The
 * pack must be open while entries are read, and clearResource runs on every path.
 *
 * Holds the game's state in static fields and runs the per-frame parts of play. It parses level
 * records from byte arrays into level parameters, spawn positions and spawner entities. It keeps
 * fixed-size pools of particles, effects, shots and falling items; each pool is updated, painted
 * and compacted by moving its last live entry into a freed slot. Positions use 8-bit fixed point:
 * a pixel value is shifted left by 8 and read back with >> 8. Shots leave from actors[0], and
 * items made by dropItemAt fall in updateItems and take effect in collectItem, which shows a
 * popup, adds score and changes bubbles, actors, weapon level, lives or the time limit.
 *
 * Keeps a game's running state in static fields shared by every method, and updates and draws
 * several parts of it each frame. Floating text labels are shown up to five at a time, with a
 * short queue behind them. A pool of at most four short-lived particles is spawned, moved and
 * drawn. A bonus board stage has a five-by-six grid of moving cells and a crosser that drops
 * items. Tile and block neighbourhoods around a point are scored, and map data is read from a
 * resource. The board must be built by initBoard (through applyAction(1)) before updateStage or
 * paintBoard use it, and releaseBoard drops its sprites afterwards.
 *
 * Holds the whole game's shared state in static fields and drives several screens from them.
 * updateGroups, spawnGroup and createGroup turn layout rows into groups of falling pieces, keep
 * each piece's group index in step with its group's slot, and push a fall speed into every group.
 * updateOpponents moves the opponent players toward the first ball, records their hits, removes
 * balls that leave the field and counts won rounds. Text tables are loaded or indexed into
 * textBytes/textEnds and read back by getText. setGameState resets common fields and then sets
 * up each state. updateEnding and paintEnding run the end-of-level sequence and hand off to the
 * result states.
 *
 * Runs a block-matching game on a Canvas, with all progress, board, input and loading state kept
 * in static fields that every method reads and writes. updateBoot steps through a loading
 * sequence keyed on tickCount, then shows a splash for three seconds before moving to state 3.
 * updateStageClear plays one tick: it ends the round when certain keys are pressed or nothing is left,
 * removes at most one actor and one queued entity per tick, applies tilt, and runs the per-frame
 * helpers. updateCell records a finished cell in progress rows of seven cells and saves.
 * mergeBlocks, findMergePair and findNeighbor work on the tiles grid, which maps columns and rows to
 * indexes in blocks.
 *
 * Runs one game screen: updatePlay advances the simulation by one frame and renderFrame draws
 * it, both through a large set of static fields that other classes also read and write. Each
 * update frame ticks timers and the play clock, then steers and launches actors from key bits. It
 * moves actors, layers, blocks and effect lists, and checks for round end and stage clear before
 * finishFrame. When layer 0 carries flag 32, a nine-frame countdown in roundEndTicks either respawns a
 * walker or ends the game. Dialog messages queued by queueMessage pause the update by switching to
 * screen 27 until they are consumed.
 *
 * Holds the game's shared state in static fields and runs a staged level load, the end-of-level
 * bonus tally and the screens drawn around them. advanceLevelLoad moves stateStep forward one step per
 * call, from -1 up to 15. Along the way it releases the previous level, applies the stage theme
 * through applyStageTheme, fills sprite slots and picks a message before switching mode, while
 * drawOverlay shows progress. updateResults turns the remaining remainingMs into bonus points,
 * either over about twenty seconds or all at once on a key press, and drawResults paints that result.
 * releaseAll and freeResources null out buffers, entity arrays and sprite slots, and loadTitleGraphics and
 * releaseTitleGraphics add and drop the "/m" image and sprite slots 46, 48 and 49 as a pair.
 *
 * Holds the game's shared static state and runs the loading sequence, level-data parsing, intro
 * captions and menus on one Canvas. advanceLoad is called once per step: it opens packs, loads
 * sounds, parses level records into per-type tables and loads sprites, while drawLoadingScreen
 * draws a bar from endTick. Menus are int arrays holding a first value, item ids carrying flag
 * bits, and two soft-key label ids at the end. showScreen and popScreen move through a fixed
 * eight-deep stack of screen, menu and selection. activateScreen picks which items show or can be
 * selected from progress, unlock and mode state, then sets the selection and soft keys.
 *
 * Drives the menus and front-end screens of a canvas-based game from static state that every
 * method reads and writes. Each frame, tickScreen or tickLoading calls handleKeys. handleKeys
 * reads keysPressed, moves selectedIndex through the int array in currentMenu and hands chosen
 * codes to activateItem. activateItem switches layouts, toggles settings or starts a level through
 * resetLevel and setGameState. In a layout, entry 0 is never selected, entries 1 to length-3 are items
 * whose bits from 16 up are flags, and the last two entries are the soft key codes. Activation can
 * be put off through textIndex and textVisible, which activateItem always sets back to true when
 * it ends.
 *
 * Draws the game's screens on a 240x320 canvas. All of them work through static fields that the
 * drawing methods share. drawScene picks a screen each frame: the digit keypad when currentMenu
 * is the very same array as activeMenu, a menu list when the layout passes isValidLayout, and
 * an overlay otherwise. drawOpeningPanel is the animation shared by the menu: two halves slide in to the
 * centre, then split apart vertically around a filled band, timed by elapsedMs or textIndex. Once
 * that animation has finished, the static finished latch makes later drawScene and drawListMenu calls
 * return at once.
 *
 * Draws the menu overlay of a 240x320 canvas and handles menu cursor input, keeping all of its
 * state in static fields shared between the draw and input paths. drawMenu first blinks a marker
 * beside one main-screen entry, picking a position per layout. It then lays out the panel, title
 * and visible list rows, and uses the flags bit field to choose which background layers to paint.
 * The overlay is drawn once, then soundBusy short-circuits later calls. openInfoPages sets the
 * cursor range, and handleCursorKeys moves the cursor within it.
 *
 * Draws and drives several paged screens: stat and record pages, text pages split by separator
 * chunks, and single message pages. It also runs a scrolling text panel whose characters are
 * revealed over time while a backdrop slides in and out, shows a timed popup message, and applies
 * purchased option levels to game settings. All of these share static state: panelY and
 * panelWidth for paging, the sprites fonts, the careerStats record array, and the fixed-point
 * scroll fields. drawInfoPages picks a page renderer from panelHeight. showPopup must run before
 * drawPopup and updatePopup. trySpend checks costOf before changing anything and then calls
 * applyOption.
 *
 * Runs two purchase screens on a 240x320 canvas, both driven by shared static state. On each
 * frame, updateUpgradeShop reads keysPressed and moves a four-state menu: a first screen, a category
 * carousel, an item carousel and a yes/no confirmation. It slides the carousels through the signed
 * hintHeight offset and sets bit 16384 of flags whenever the picture must change. paintUpgradeShop
 * repaints only while that bit is set and then resets flags to 1. A separate shop (enterShop,
 * handleShopInput and the two buyable scans) sells twenty giftsOwned entries in five pages of
 * four, priced from their index and paid out of score.
 *
 * Paints two canvas screens from shared static state: a splash with a blinking prompt, and a paged
 * list of five pages with four items each, showing icons, wrapped names, prices, selection arrows
 * and a status line. paintShop reads tabIndex, selected, toggles, coins, scrollOffset and
 * elapsedMs, and sets rightSoftKey before handing it to drawSoftKeys. toggles must hold at least 20
 * entries, one per item, indexed as page*4+slot. updateTitleScreen leaves the screen when keysPressed
 * has any 0x810 bit set, calling activateScreen before switchState and then dropping the splash image.
 * scaleImage resizes an image by nearest-neighbour sampling of its ARGB pixels.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameState extends Canvas implements Runnable, LifecycleListener {
    static String versionText = "x.x.x";
    static int stageBonus = 0;
    static boolean firstRun = true;
    static long copyTime = 0L;
    static int closeCount = 0;
    static int storeState = 0;
    static boolean gameCompleted = false;
    static int cachedSpeed = 0;
    static int rampSpeed = 0;
    static boolean rampDone = true;
    static long speedStamp = 0L;
    static int speedBoost = 0;
    /**
     * Per-level tables indexed in parallel with destroyTable; both hold six entries.
     */
    static int[] paddleWidths = {18, 24, 30, 34, 38, 42};
    static int[] destroyTable = {56, 56, 56, 56, 58, 60};
    static long scorePenalty;
    static int challengeKind;
    static int challengeOutcome;
    static int dropCount = 0;
    static byte unlockedCount = 0;
    static byte[] sortedEffectBytes;
    static boolean[] unlockedFlags;
    static boolean[] giftsOwned;
    static boolean[] enabledFlags;
    static Random random = new Random();
    static int speedupTick;
    static boolean bonusLevel = false;
    static int roundsLost = 0;
    static int roundsWon = 0;
    static int boardState;
    static int heightStep = 1;
    static int numRecords = 0;
    static int opponentLevel = 0;
    static int currentCell;
    static int resumeCell;
    static boolean recordLoaded = false;
    /**
     * Four Actor slots.
     */
    static Actor[] paddleSlots = new Actor[4];
    static Font[] sprites;
    static boolean resourceFlag = false;
    static int widthValue = 0;
    static boolean extraPaddles = false;
    static long sizeTimer;
    /**
     * Live walkers; only indices below liveBallCount are valid, and spawnRing appends at liveBallCount.
     */
    static Walker[] liveBalls;
    static Walker[] movingBlocks;
    static int liveBallCount;
    static int movingBlockCount;
    static boolean inserting;
    static byte remainingLives;
    static byte savedLives;
    static byte gameKind;
    static boolean showLevelHelp = true;
    static long storedScore = 0L;
    static long currentScore = 0L;
    static int afterHelpState = 16;
    static boolean roundRunning = false;
    static boolean showStartPrompt = true;
    static long remainingMs = 180000L;
    static long endingStart;
    static boolean clipped = false;
    static boolean wasPenalized = false;
    static int splitCount = 2;
    static byte catchLimit = 1;
    static byte catchCount = 0;
    static byte barrierLevel;
    static byte baseBarrierLevel = 1;
    static byte barrierFlicker;
    static byte barrierTimer;
    static int barrierFrame = 0;
    static int[][] barrierColors = {{3182832, 53488, 15790320, 53488, 3182832},
            {9870080, 13686786, 16776960, 13686786, 9870080}, {6767616, 11367168, 16755203, 11367168, 6767616},
            {7602176, 12387075, 16711680, 12387075, 7602176}};
    static Image valueImage;
    static Image splashImage;
    static final int _1SEC   = 1000;
    /**
     * Key mask as it stood at the last updateKeyState call, used as the "previous frame" state.
     */
    static int prevKeysHeld = 0;
    /**
     * Bits that became held since the last updateKeyState call.
     */
    static int keysPressed = 0;
    /**
     * Bits that were held at the last sample and are no longer held.
     */
    static int keysReleased = 0;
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
    static int lastRawKey = 0;
    /**
     * Name of the resource file currently loaded by loadResource; a repeat request for the same
     * name (case ignored) is answered without reading.
     */
    static String loadedFile;
    /**
     * Chunk start offsets read from the file header; entry i+1 minus entry i gives chunk i's size,
     * so the last entry only closes the final chunk.
     */
    static int[] chunkOffsets;
    /**
     * Number of offset entries in chunkOffsets; 0 when nothing is loaded, which makes readChunk
     * reject every index.
     */
    static int offsetCount;
    /**
     * Cached chunk bytes per index when the file was loaded with data, otherwise null; empty
     * chunks stay null.
     */
    static byte[][] chunkCache;
    static int backgroundId;
    static int[][] palette = {{3414901, 7416742}, {15876608, 16744474}, {3945378, 5655485}, {2713139, 6000442},
            {7542393, 10888604}, {1654334, 3114305}, {9450496, 13269760}, {7542393, 10888604}, {3414901, 7416742}};
    /**
     * Offscreen background image and its Graphics, both replaced on every buildBackground call.
     */
    static Image backImage = null;
    static Graphics backGraphics = null;
    static Image levelImage = null;
    static Graphics levelGraphics = null;
    static int selectedIndex = -1;
    static int previousIndex = -1;
    static int hudDirty = 1;
    static int repaintMask;
    static int tickCount;
    static int lineCount;
    static long lastTick;
    static int shownSecond;
    static int orderIndex;
    static int pageIndex;
    static int shownLives;
    public static boolean suspended = false;
    static int unitCount;
    static int maxSpeed = 2048;
    static int minSpeed = 1408;
    static short[] cellStates = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
    static byte[] saveBuffer;
    static byte[] dataBuffer = null;
    public static boolean noValidSave = false;
    static short[] sineTable;
    public static byte[] arcTable;
    static boolean passedOneWay = false;
    static boolean loaded = false;
    static int cornerMask;
    static int hitMask;
    static int savedHitMask;
    static int baseMapMask;
    static int[] baseSlots = {0, 0, 0, 0};
    static int[] savedBaseSlots = {0, 0, 0, 0};
    static int[] layerMasks;
    static int[][] layerBlockSlots = null;
    static int[][] savedLayerBlockSlots = null;
    static int effectMask;
    static int[] effectSlots = {0, 0, 0, 0};
    static int[] savedEffectSlots = {0, 0, 0, 0};
    static int blockMask;
    static int[] blockSlots = {0, 0, 0, 0};
    static int[] savedBlockSlots = {0, 0, 0, 0};
    static int edgeHitMask;
    static int savedEdgeHitMask;
    static int nearbyCount;
    static int savedNearbyCount;
    static boolean[] nearbyMarks = new boolean[10];
    static boolean[] savedNearbyMarks = new boolean[10];
    static int latchCount;
    static int savedChainHits = 0;
    static int chainHits;
    static boolean crosserHit;
    static boolean savedCrosserHit;
    static boolean[] cellHits = null;
    static boolean[] pendingCellHits = null;
    static boolean[] cellRetreated = null;
    static int lockCount;
    static int goalCount = 0;
    static int layerHitMask;
    static int savedLayerHitMask;
    static int[] cornerTiles = {0, 0, 0, 0};
    static int[] cornerSlots = {0, 0, 0, 0};
    static int[] sampleTileIds = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int[] samplePosX = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int[] samplePosY = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    static byte[] topLeftSamples = {0, 1, 3, 3};
    static byte[] topRightSamples = {2, 1, 5, 5};
    static byte[] bottomLeftSamples = {6, 7, 3, 3};
    static byte[] bottomRightSamples = {8, 5, 7, 7};
    static int[] sampleOffsets = {256, 0, 0};
    static int[] closestPoint = new int[3];
    static boolean vectorReady = false;
    private static int[][] pairTable = {{1, 2}, {2, 4}, {3, 4}, {11, 8}, {5, 4}, {6, 25}, {4, 5}, {15, 5}, {10, 1}, {12, 5},
            {8, 2}, {9, 13}, {33, 10}};
    public static int[] extraIds = new int[0];
    static Random rand = new Random();
    static boolean randomSeeded = false;
    static long[] careerStats = new long[57];
    static int clockMinutes;
    static int livesLost;
    static int clockFrames;
    static int clockTicks;
    static long runTimeMs;
    static int phase;
    static int phaseStep;
    static int phaseTarget;
    static int phaseCount;
    static int phaseLimit;
    static int ballsLost;
    static long phaseStart;
    static int waveIndex;
    static int waveCount;
    static long waveStart;
    static long nowMs = 0L;
    static long lastBlinkTime;
    static boolean blinkState;
    static long stateTime = 0L;
    static long elapsedTime = 0L;
    static long prevFrameTime = 0L;
    static long idleTime = 0L;
    static boolean frameUpdated;
    static boolean exitRequested = false;
    static int focusIndex = -1;
    static int pendingMusic = -1;
    static int musicDelay = -1;
    // Set by the host's threads (pause, showNotify) and polled by the game loop: volatile, so the
    // loop sees the change.
    static volatile boolean loopSuspended = false;
    static GameEntity focusEntity;
    static GameEntity targetEntity;
    static long targetTime = -1L;
    static int itemQueueSize = 2;
    static int[] itemQueue;
    static boolean autoShift = false;
    static boolean headActive;
    static boolean queueShifted;
    static boolean queueShown;
    static boolean headIconShown;
    static long headDuration = 18800L;
    static long headTimeLeft;
    static int queueX;
    static int[] lifeCounts = {5};
    static int[] lifeLimits = {5};
    static short[][] baseTiles;
    static short[][] stripTiles;
    static short[][][] pendingLayers;
    static short animId = -1;
    static short[][][] layerTiles;
    static short[][][] layerBlocks;
    static GameEntity[] entities;
    static int entityCount;
    static short[][] pathTable;
    static short[][] baseBlocks;
    static byte[] tileCodeTable;
    static Block[] allBlocks;
    static int blockSlotCount;
    static boolean sequenceEnabled = true;
    static boolean keyCollected;
    static int giftCollected;
    static int initialBlockCount = 0;
    static int liveBlockCount;
    static int blockTotal;
    static int levelMusic = -1;
    static int savedHudMask;
    static int lockedGift;
    static int gridWidth;
    static int gridHeight;
    static int pendingLayerCount;
    static int blockLayerCount;
    static int[] spawnEntries;
    static Font tileSprite = null;
    static GameEntity[] pieceGroups = null;
    static int pieceGroupCount = 0;
    static int[] itemChoices;
    static int layerLoadStage;
    static int layerLoadRow;
    static Image levelBackdrop;
    static boolean levelDirty;
    static boolean revealing;
    static int revealRow;
    static GameEntity[] visualEffects;
    static int visualEffectCount;
    static int effectDelay;
    static GameEntity[] enemies;
    static int enemyCount;
    static long lastFireTime = 0L;
    static boolean shotSide = false;
    static GameEntity[] playerShots;
    static int playerShotCount = 0;
    static GameEntity[] fallingItems;
    static int fallingItemCount = 0;
    static int blocksLeft = -1;
    static boolean shotReady = false;
    static GameEntity[] shownLabels;
    static int shownLabelCount = 0;
    static String[] labels;
    static int[] labelValues;
    static int[] labelStyles;
    static int[] labelPosX;
    static int[] labelPosY;
    static int[] labelDirs;
    static int labelCount;
    static int labelDelay;
    static int labelTimer;
    static GameEntity[] burstParticles;
    static int burstCount;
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
    static boolean gridMovesRight;
    static boolean gridAtEdge;
    static int gridCellCount;
    static GameEntity[][] gridCells = null;
    static GameEntity cellSprite = null;
    static long nextCellAnimTime;
    static GameEntity crosserSprite = null;
    static GameEntity crosserBack = null;
    static long nextCrossTime;
    static int crosserX;
    static int crosserStep;
    static boolean crossing;
    private static final int ARC_TABLE_SIZE = 512;
    private static final int _2PI_FIXED = 4096;
    private static final int _PI_FIXED = 2048;
    static int[] cellDrops = {2, 3, 4, 5, 6, 9, 10, 11, 13, 16, 17, 18, 24, 28, 29, 30, 31};
    static int[] crosserDrops = {10, 11, 9, 6};
    static int[] rowHitPoints = {3, 3, 2, 2, 1};
    static int aiDelay = 0;
    static boolean aiAimLeft = true;
    static int[] aiSpeeds = {768, 768, 768, 768, 1024};
    static int[] aiDelays = {8, 7, 7, 6, 6};
    static int[] aiOffsets = {512, 768, 1024, 1280, 1536};
    static byte[] layoutData;
    static short[][] rowTiles;
    static short[][] rowBlocks;
    static int[] rowPieceIds;
    static int rowPieceCount;
    static int layoutWidth;
    static int layoutRows;
    static int[] pieceKinds;
    static int rowsCleared;
    static int[] rateParams;
    static byte[][] textBytes = new byte[2][];
    static short[][] textEnds = new short[2][];
    static int stateTicks;
    static int gameScreen;
    static boolean bufferDirty = false;
    public static byte volumeLevel = 1;
    static boolean endedOnLeft;
    static int endTick;
    static int barBlinkTimer;
    static int blinksLeft;
    static int endBarTop;
    static int endBarBottom;
    static int groupPopup = -1;
    static Image splashOverlay;
    static long splashStart = 0L;
    static int loadCount = 0;
    static boolean loadDone = false;
    static int specialShotMax = 0;
    static int specialShotsFired = 0;
    static boolean popupVisible = false;
    static int shotLevel = 0;
    static int popupWidth = 0;
    static int popupHeight = 0;
    static int popupIndex = 0;
    static int popupType;
    static int popupValue;
    static int scoreTick;
    static int chaseLimit = 3;
    static byte newBallLevel;
    static int stallTimer;
    static long lifeTime = 0L;
    static int shieldShotLevel = 0;
    static int roundEndAction;
    static byte roundEndTicks;
    static int dialogCount;
    static int[][] dialogBoxes;
    static boolean[] dialogUsed;
    static GameEntity[] dialogSources;
    static String[] dialogTexts;
    static boolean introHintPending;
    static boolean hintsOff = false;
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
    static int switchState;
    static int switchTicks;
    static int switchFrame;
    static boolean levelStarted;
    static boolean levelDone = false;
    static int[] levelOrder = {0, 1, 2, 5, 4, 3, 6, 7, 8};
    static int[][] levelLayouts = {{115, 105, 40, 0, -8}, {190, 90, 80, 0, -15}, {200, 44, 70, -3, -5}, {40, -60, 120, 0, -10},
            {40, 0, 0, 5, 0, -5}, {120, 25, 25, 0, -4}, {110, -70, 105, 0, -10}, {195, -65, 60, 0, -15},
            {40, 90, 100, 8, 10}};
    static int slideOffset = -76800;
    static boolean introShown;
    static long introStart;
    static int levelNameX = -240;
    boolean messageDone = false;
    static boolean stageThemed = false;
    static int paintCount;
    static boolean paintAll = false;
    static int[] themeColors = {4860111, 10175753, 2249153, -1120972799, -1122792302, 163085, -1116588543, 9119877, 82509,
            1114197};
    static int[][] gradientColors = {{-3368449, -12707990}, {-540672, -6606323}, {-5855489, -12248986}, {-4654514, -13416902},
            {-3243777, -10021525}, {-13502719, -15779545}, {-328850, -9032420}, {-28241, -11665371},
            {-16718593, -10021525}};
    static int themeColor;
    static int loadingStep = -1;
    static int loadDestination = 0;
    static boolean progressShown;
    static int tipPage;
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
    static int arrowBob;
    static int arrowPressTimer;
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
    static int arrowDirection;
    static int[] currentMenu;
    static int menuIndex;
    static int savedCursor;
    static int firstVisible;
    static int[] itemSlide = new int[14];
    static int visibleItems;
    static int menuItemCount;
    static int selectableCount;
    static int textIndex = 0;
    static boolean textVisible = true;
    static int[] stackScreens = new int[8];
    static int[][] stackMenus = new int[8][];
    static int[] stackSelections = new int[8];
    static int stackDepth = -1;
    static boolean loadInProgress;
    static boolean musicPlaying = false;
    static int musicId;
    static boolean vibration;
    static boolean vibrating;
    static int leftSoftKey;
    static int rightSoftKey;
    static int drawnLeftKey;
    static int drawnRightKey;
    static final int WIDTH        = 240;
    static final int HEIGHT       = 320;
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
    static int revealChars;
    static int backdropX;
    static int messageY;
    static int backdropStep;
    static int messageStepY;
    static int panelSelection = -1;
    static String messageText = null;
    static int messagePage;
    static int messagePages;
    static Image titleImage;
    static Image helpImage;
    static byte helpImageNum = -2;
    static byte[] popupText;
    static boolean saving;
    static int hintX;
    static int hintY;
    static int hintWidth;
    static int hintHeight;
    static int confirmChoice;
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

    protected final void keyPressed(int keyCode) {
        // Remember the raw code as well as setting its bit; repeats below only refresh the bit.
        lastRawKey = keyCode;
        keyHeld |= keyMask(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        keyHeld |= keyMask(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        // If the last updateKeyState already saw this key held, the release can apply now;
        // otherwise the bit is kept in releasedPending so the press survives until it is sampled.
        if ((prevKeysHeld & keyMask(keyCode)) != 0) {
            keyHeld &= ~keyMask(keyCode);
        } else {
            releasedPending |= keyMask(keyCode);
        }
        // 0x810 covers both key code 5 (bit 16) and the '5' key (bit 2048); releasing either
        // clears Actor.paused and every live walker's released flag.
        if ((keyMask(keyCode) & 0x810) != 0) {
            Actor.paused = false;
            for (int j = 0; j < liveBallCount; j++) {
                liveBalls[j].released = false;
            }
        }
    }

    private void updateKeyState() {
        // Edge detection against the previous sample: with previous 0101 and current 0110,
        // keysPressed becomes 0010 (newly pressed) and keysReleased 0001 (newly released); prevKeysHeld then
        // takes the current mask for the next call.
        keysPressed = ~prevKeysHeld & keyHeld;
        keysReleased = prevKeysHeld & ~keyHeld;
        prevKeysHeld = keyHeld;
    }

    private void clearReleased() {
        // Deferred releases take effect only here, so a key pressed and released between two
        // samples stays held until this runs.
        keyHeld &= ~releasedPending;
        releasedPending = 0;
    }

    // Maps a key code to its bit in the key state masks.
    private int keyMask(int keyCode) {
        // Negative codes fold to their magnitude, so for example -1 maps like 1 to bit 1; codes
        // with no case give 0 and change no mask.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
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

            case KEY_POUND:
                return 0x40000;

            case KEY_STAR:
                return 0x20000;

            case KEY_NUM0:
                return 0x10000;

            case KEY_NUM1:
                return 128;

            case KEY_NUM2:
                return 256;

            case KEY_NUM3:
                return 512;

            case KEY_NUM4:
                return 1024;

            case KEY_NUM5:
                return 2048;

            case KEY_NUM6:
                return 4096;

            case KEY_NUM7:
                return 8192;

            case KEY_NUM8:
                return 16384;

            case KEY_NUM9:
                return 32768;

            default:
                return 0;
        }
    }

    /**
     * Resets every key mask and the last raw code, so no press or release carries over.
     */
    protected final void clearKeys() {
        prevKeysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        keyHeld = 0;
        releasedPending = 0;
        lastRawKey = 0;
    }

    // Reads the chunk offset index of a packed resource file, and optionally all chunk data.
    private static final boolean loadResource(String file, boolean isNeedData) {
        // The early return only checks the name, so a file loaded earlier without data is not
        // reloaded when data is requested later.
        if (loadedFile != null && file.equalsIgnoreCase(loadedFile)) {
            return true;
        }
        // The previous file's tables are dropped before reading. message is set first and cleared
        // again if reading fails, so a failed file is read again on the next call.
        clearResource();
        loadedFile = file;
        try {
            System.gc();
            // Any Class object can open a JAR resource; a missing file gives null, the first read
            // then throws and the method returns false.
            InputStream inputStream = "a".getClass().getResourceAsStream(file);
            System.gc();
            // Header: a 2-byte little-endian entry count, then that many 4-byte little-endian
            // offsets. With count 3 and offsets {0, 10, 25}, the header is 14 bytes and there are
            // two chunks of 10 and 15 bytes.
            offsetCount = inputStream.read() & 255;
            offsetCount += (inputStream.read() & 255) << 8;

            chunkOffsets = new int[offsetCount];
            for (int i = 0; i < offsetCount; i++) {
                chunkOffsets[i] = inputStream.read() & 255;
                chunkOffsets[i] += (inputStream.read() & 255) << 8;
                chunkOffsets[i] += (inputStream.read() & 255) << 16;
                chunkOffsets[i] += (inputStream.read() & 255) << 24;
            }
            if (isNeedData) {
                chunkCache = new byte[offsetCount][];
                // Chunks are read in order straight after the header, so the file must store them
                // back to back in index order; the loop stops at cursor-1 because the last offset
                // only ends the final chunk.
                for (int i = 0; i < offsetCount - 1; i++) {
                    int temp = chunkOffsets[i + 1] - chunkOffsets[i];
                    if (temp > 0) {
                        chunkCache[i] = new byte[temp];
                        new DataInputStream(inputStream).readFully(chunkCache[i]);
                    }
                }
            }
            inputStream.close();
            inputStream = null;
            System.gc();
        } catch (Exception e) {
            // Any read failure, including a missing file, is reported as false.
            loadedFile = null;
            return false;
        }
        return true;
    }

    private static final void clearResource() {
        loadedFile = null;
        chunkOffsets = null;
        chunkCache = null;
        offsetCount = 0;
        System.gc();
    }

    private static final byte[] readChunk(int index, boolean unused) {
        // Valid indices run from 0 to cursor-2, one fewer than the offset entries; after
        // clearResource every index is rejected.
        if (index < 0 || index >= offsetCount - 1) {
            return null;
        }
        byte[] temp = null;
        int length = chunkOffsets[index + 1] - chunkOffsets[index];
        // Zero-length chunks give null rather than an empty array.
        if (length == 0) {
            return null;
        }
        // With cached data the stored array itself is returned, so callers share it with chunkCache.
        if (chunkCache != null) {
            temp = chunkCache[index];
        } else {
            try {
                InputStream inputstream = null;
                inputstream = "a".getClass().getResourceAsStream(loadedFile);
                // Without a cache, the file is reopened and positioned past the 2-byte count and
                // the 4-byte offset table, then to the chunk's own offset; for chunk 1 in the
                // 14-byte-header example that is 14 + 10 = 24 bytes.
                DataInputStream in = new DataInputStream(inputstream);
                in.skipBytes(2 + offsetCount * 4 + chunkOffsets[index]);
                temp = new byte[length];
                in.readFully(temp);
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
     * stored in backgroundId.
     */
    private static final Image buildBackground(int num) {
        Image backdrop = null;
        try {
            backImage = Image.createImage(240, 300);
            backGraphics = backImage.getGraphics();
            // The picture file is chosen by levelInfo[level][1] plus one, appended to "/bg0".
            backdrop = Image.createImage("/bg0" + (levelInfo[level][1] + 1));
        } catch (Exception e) {
        }
        // Levels without a case (4, 5 and 6) keep the Graphics' initial color for the top fill.
        switch (level) {
            case 0:
                backGraphics.setColor(9067998);
                break;
            case 1:
                backGraphics.setColor(16163367);
                break;
            case 2:
                backGraphics.setColor(5520123);
                break;
            case 3:
                backGraphics.setColor(177430);
                break;
            case 7:
                backGraphics.setColor(13395604);
                break;
            case 8:
                backGraphics.setColor(1708418);
        }
        // The 81-pixel top band is filled first so the background picture drawn next lies over it.
        backGraphics.fillRect(0, 0, 240, 81);

        backGraphics.drawImage(backdrop, 0, 0, 0);
        // The HUD frame is drawn with the palette from levelInfo[level][4] and needs sprites[68],
        // which is released straight after.
        drawHudPanel(backGraphics, levelInfo[level][4]);
        backgroundId = num;
        backdrop = null;
        // Releasing sprites[68] means drawHudPanel cannot run again until it is loaded again.
        sprites[68] = null;
        System.gc();
        return backImage;
    }

    private static final void drawHudPanel(Graphics g, int decoration) {
        // Module drawing goes to g, so it must be set before any drawFrameModules call.
        Font.setGraphics(g);
        sprites[68].setPalette(decoration);
        // Top edge: module 4 is repeated every 15 px along y=22, and the clip from x=45 to x=195
        // trims the row to the gap between the corners.
        g.setClip(45, 0, 150, 300);
        for (int c = 0; c < 16 + 127 + 64; c++) {
            sprites[68].drawFrameModules(4, 45 + c * 15, 22, 0);
        }
        // Side edges: modules 7 (x=37) and 5 (x=197) are repeated every 20 px from y=30, clipped
        // to y 30 through 215.
        g.setClip(0, 30, 240, 186);
        for (int r = 0; r < 17 + 64 + 110; r++) {
            sprites[68].drawFrameModules(5, 197, 30 + r * 20, 0);
            sprites[68].drawFrameModules(7, 37, 30 + r * 20, 0);
        }
        // The clip is restored to the full screen before the four corner modules are drawn at
        // (37,22), (197,22), (197,208) and (37,208).
        g.setClip(0, 0, 240, 320);
        sprites[68].drawFrameModules(0, 37, 22, 0);
        sprites[68].drawFrameModules(1, 197, 22, 0);

        sprites[68].drawFrameModules(2, 197, 208, 0);
        sprites[68].drawFrameModules(3, 37, 208, 0);
    }

    // Splits each of the first oldTotal actors into count copies, spread around the circle
    // (2048 units) away from the original's current direction.
    private static final void spawnRing(int count, boolean preserveOld, int oldTotal) {
        if (liveBallCount <= 0) {
            return;
        }
        // Walking down from oldTotal-1 touches only pre-existing actors, since copies are appended
        // at liveBallCount and never reprocessed.
        for (int j = oldTotal - 1; j >= 0; j--) {
            if (preserveOld) {
                liveBalls[j].shrink();
            }

            // currentDir is the heading of the original's velocity, with negative velY counting as
            // direction 0, matching how the new velocities are built below.
            int currentDir = atan2(liveBalls[j].velX, -liveBalls[j].velY);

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
                for (int k = 0; k < count && liveBallCount < 30; k++) {
                    liveBalls[liveBallCount] = new Walker(liveBalls[j]);

                    // Skips the slot holding the original's heading. Count 3 with currentDir 300:
                    // slot 0 (0..525) holds 300, so the copies use 526, 1052 and 1578, each plus a
                    // random offset below the 470 gap.
                    if (currentAngle <= currentDir && currentDir < (currentAngle + gap + 56)) {
                        currentAngle += gap + 56;
                    }
                    // The random offset from randomInt(gap) keeps the new heading inside the
                    // current slot, short of the 56-unit spacing before the next one.
                    int copyAngle = addAngle(currentAngle, randomInt(gap));
                    liveBalls[liveBallCount].velX = liveBalls[liveBallCount].speed * sin(copyAngle) >> 12;
                    // Negating the cosine term makes angle 0 point toward negative y, the same
                    // convention atan2 used above; clampSpeed then applies to the new velocity.
                    liveBalls[liveBallCount].velY = -(liveBalls[liveBallCount].speed * cos(copyAngle) >> 12);
                    liveBalls[liveBallCount].clampSpeed();
                    liveBallCount++;
                    currentAngle += gap + 56;
                }
            }
        }
    }



	public final synchronized void paint(Graphics g)
	{
		if(!frameUpdated)
			return;
		frameUpdated = false;
		try
		{
			// Screens 3 and 24 share paintScreen; any id without a case draws nothing, and the catch
			// below drops any exception a screen throws.
			switch(gameScreen)
			{
			case 0:
				paintSplash(g);
				break;

			case 1:
				drawLoadingScreen(g);
				break;

			case 2:
				paintTitleScreen(g);
				break;

			case 3:
			case 24:
				paintScreen(g);
				break;

			case 6:
				drawInfoPages(g);
				break;

			case 11:
				drawPopup(g);
				break;

			case 13:
				drawOverlay(g);
				break;

			case 14:
				renderFrame(g);
				break;

			case 15:
				drawHelpPanel(g);
				break;

			case 16:
				drawStageIntro(g);
				break;

			case 17:
				paintEnding(g);
				break;

			case 18:
				paintStageClear(g);
				break;

			case 19:
				paintNone(g);
				break;

			case 20:
				drawResults(g);
				break;

			case 21:
				drawResults(g);
				break;

			case 26:
				paintScreen(g);
				break;

			case 27:
				paintDialog(g);
				break;

			case 28:
				paintUpgradeShop(g);
				break;

			case 29:
				paintShop(g);
				break;

			default:
				break;
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Caches the ones digit of the remaining seconds and the lives count, flags a changed touch
	 * position with bit 0x10 in repaintMask, and counts cooldown down toward zero without going
	 * below it.
	 */
	private static final void tickHud() {
	// Example: remainingMs 47300 gives 47 whole seconds and a ones digit of 7.
	int sec = ((int)remainingMs / 1000) % 10;
	if(shownSecond != sec)
		shownSecond = sec;
	if(shownLives != remainingLives)
		shownLives = remainingLives;
	// The last touch position is stored, so the 0x10 request is raised only once per move.
	if(drawnLeftKey != leftSoftKey || drawnRightKey != rightSoftKey)
	{
		repaintMask |= 0x10;
		drawnLeftKey = leftSoftKey;
		drawnRightKey = rightSoftKey;
	}
	if(aiDelay > 0)
		aiDelay--;
	}
	/**
	 * Sets fonts 2 and 3 to the palette in column 3 of the current level row.
	 */
	private static final void setFontPalettes() {
	sprites[3-1].setPalette(levelInfo[level][3]);
	sprites[3-1].setPalette(levelInfo[level][3]);
	sprites[3].setPalette(levelInfo[level][3]);
	}
	/**
	 * Repaints the HUD strip at the top of the 240x320 screen. For each hudDirty bit it clips to
	 * that bit's region and repaints the 240x20 band background before drawing the text, so only
	 * that region changes.
	 */
	private static final void drawHud(Graphics g) {
		// Built only in modes 9 and 3; formatTime may set dirty bit 0x8 here, which the 0x8 check
		// further down then reads in the same call.
		String timeText = (gameKind == 9 || gameKind == 3) ? formatTime(remainingMs, true) : "";
		// 0x40 + 0x10 = 0x50, so both bits are raised in repaintMask on every HUD draw.
		repaintMask |= 0x40 + 0x10;
		setFontPalettes();
		sprites[66].setPalette(levelInfo[level][4]);
		g.setClip(0, 0, 240, 320);
		Font.setGraphics(g);
		System.out.println("_flagsBB--------" +hudDirty);

	if((hudDirty & 0x20) != 0)
	{
		drawGradient(0, 0, 240, 20, palette[levelInfo[level][4]][0], palette[levelInfo[level][4]][1], g);
		sprites[66].drawFrameModules(0, 36, 2, 0);
	}

	if((hudDirty & 0x00000002) != 0 && gameKind != 3)
	{
		g.setClip(0, 0, 34, 18+1);
		drawGradient(0, 0, 240, 20, palette[levelInfo[level][4]][0], palette[levelInfo[level][4]][1], g);
		drawLivesHud(g);
	}
	// The score region is left out in modes 2 and 5 and while bonusLevel is set.
	if((hudDirty & 0x00000004) != 0 && gameKind != 2 && !bonusLevel && gameKind != 5)
	{
		g.setClip(48+1, 12+1, 52+1, 5+1);
		drawGradient(0, 0, 240, 20, palette[levelInfo[level][4]][0], palette[levelInfo[level][4]][1], g);
		g.setClip(45, 13, 71-1, 7-1);
			drawScoreHud(g);
	}
	if((hudDirty & 0x00000008) != 0 && (gameKind == 9 || gameKind == 3))
	{
		g.setClip(130, 0, 79-1, 20-1);
		drawGradient(0, 0, 240, 20, palette[levelInfo[level][4]][0], palette[levelInfo[level][4]][1], g);
		sprites[3].setPalette(levelInfo[level][4]);
		sprites[66].drawFrameModules(2, 240, 0, 0);
		sprites[3].drawUtf8String(timeText, 180, 1, 17);
	}
	// Restores the full clip so that the region clips above do not limit the drawing that follows.
	g.setClip(0, 0, 240, 320);
	// Modes 5, 0, 3, 1 and 8 show bonusCount, while mode 2 shows rowsCleared in the same area.
	if(gameKind == 5 || gameKind == 0 || gameKind == 3 || gameKind == 1 || gameKind == 8)
	{

		if((hudDirty & 0x100) != 0)
			{
			drawGradient(0, 0,  240, 20, palette[levelInfo[level][4]][0], palette[levelInfo[level][4]][1], g);
			sprites[3-1].drawUtf8String(""+roundsWon+" : "+roundsLost, 120, 20+1, 3);
			}

		if((hudDirty & 0x40) != 0)
			{
			g.setClip(130, 0, 79-1, 20-1);
			drawGradient(0, 0, 240, 20, palette[levelInfo[level][4]][0], palette[levelInfo[level][4]][1], g);
			try
				{
					// The label text is chunk 100 decoded as UTF-8; if it can't be read the label
					// is skipped and the count is still drawn.
					sprites[3-1].drawUtf8String(new String(getText(100),"UTF-8"), 180, 0-8, 17);
				}
				catch(Exception e) {}
			sprites[3].drawUtf8String(""+paintCount, 180, 1, 17);
			}

	}
	else if(gameKind == 2)
	{
		if((hudDirty & 0x80) != 0)
		{
			g.setClip(130, 0, 78, 20-1);
			drawGradient(0, 0, 240, 20, palette[levelInfo[level][4]][0], palette[levelInfo[level][4]][1], g);
			try {
			sprites[2].drawUtf8String(new String(getText(607),"UTF-8"), 180, 0-8, 17);
			}	catch(Exception e){}
			sprites[3].drawUtf8String("" + rowsCleared, 180, 1, 17);
		}
	}
	// The touch pointer is drawn only on screen 14.
	if(gameScreen == 14)
		drawSoftKeys(g, leftSoftKey, rightSoftKey);
	}
	/**
	 * Splits the milliseconds into two-digit hour, minute and second fields. Example: 3725000
	 * gives "01:02:05", 65000 gives "01:05", and 45000 gives "0:45" with shortForm or "00:45"
	 * without it.
	 */
	private static final String formatTime(long millis, boolean shortForm) {
		int seconds = (int) millis / 1000;
		// Side effect: raises dirty bit 0x8 once per new whole second, so the time region is
		// redrawn only when its text changes.
		if (seconds != unitCount) {
			unitCount = seconds;
			hudDirty |= 0x00000008;
		}
		int hours = seconds / 3600;
		int minutes = (seconds - hours * 3600) / 60;
		int secs = seconds % 60;
		int hoursTens = hours / 10 % 10;
		hours = hours % 10;
		int minutesTens = minutes / 10 % 10;
		minutes = minutes % 10;
		int secsTens = secs / 10 % 10;
		secs = secs % 10;
		if (minutesTens + minutes == 0 && hoursTens + hours == 0 && shortForm)
			return "0:" + secsTens + secs;
		if (hoursTens + hours == 0)
			return "" + minutesTens + minutes + ":" + secsTens + secs;
		else
			return "" + hoursTens + hours + ":" + minutesTens + minutes + ":" + secsTens + secs;
	}
	private static final String formatScore(long value) {
		return formatNumber(value, true);
	}
	private static final String formatNumber(long value, boolean abbreviate) {
		return formatCompact(value, abbreviate, 0);
	}
	/**
	 * Writes value with thousands separators and, with abbreviate, drops whole groups of three
	 * digits for a K/M/B/T suffix; extraDigits raises every threshold. Example: 12345678 has 8
	 * digits, and 8 > 7 gives suffix 1, so it shows "12", separator, "345K".
	 */
	private static final String formatCompact(long value, boolean abbreviate, int extraDigits) {
		byte suffixIndex = 0;
		if (value > 0L) {
			StringBuffer digits = new StringBuffer(String.valueOf(value));
			// The number of separators for the full number: 6 digits give 2 - 1 = 1 and 7 digits
			// give 2 - 0 = 2.
			int groups = (digits.length() / 3) - (digits.length() % 3 != 0 ? 0 : 1);
			if (abbreviate) {
				if (digits.length() > 16 + extraDigits)
					suffixIndex = 4;
				else if (digits.length() > 13 + extraDigits)
					suffixIndex = 3;
				else if (digits.length() > 10 + extraDigits)
					suffixIndex = 2;
				else if (digits.length() > 7 + extraDigits)
					suffixIndex = 1;
			}
			// The digits are reversed so that dropping the low groups and inserting the separators
			// work from index 0; the second reverse restores the order.
			digits.reverse();
			StringBuffer grouped = digits.delete(0, 3 * suffixIndex);
			// insert the thousands separator between each group of three digits
			for (int k = 0; k < groups - suffixIndex; k++)
				try {
					// The + k steps past the k separators already inserted, counting each as one
					// character.
					grouped.insert((k * 3) + k + 3,
							new String(getText(329), "UTF-8"));
				} catch (Exception e) {
				}
			grouped.reverse();
			if (suffixIndex == 2)
				grouped = grouped.append("M");
			else if (suffixIndex == 1)
				grouped = grouped.append("K");
			else if (suffixIndex == 3)
				grouped = grouped.append("B");
			else if (suffixIndex == 4)
				grouped = grouped.append("T");
			return grouped.toString();
		} else {
			// Zero and negative values both give "0".
			return "0";
		}
	}
	/**
	 * Draws HUD icon frame 1 with the lives count beside it.
	 */
	private static final void drawLivesHud(Graphics g) {
		sprites[66].drawFrameModules(1, 2, 6-1, 0);
		sprites[3].drawUtf8String("" + remainingLives, 18 + 6, 2+1, 17);
	}
	/**
	 * Draws the formatted, abbreviated score at (54, 15) with the palette from column 3 of the
	 * current level row.
	 */
	private static final void drawScoreHud(Graphics g) {
		int fontIndex = 2;
		sprites[fontIndex].setPalette(levelInfo[level][3]);
		sprites[fontIndex].drawUtf8String("" + formatScore(currentScore), 54, 15, 6);
	}

	/**
	 * Adds to the score with a 13-digit cap and raises tickCount by 10, up to 30. careerStats[14]
	 * gets the uncapped amount. repaintMask bits 1 | 2 | 4 and dirty bit 0x4 ask for the score
	 * to be redrawn.
	 */
	static final void addScore(long amount) {
		currentScore += amount;
		tickCount += 10;
		if (tickCount > 30) {
			tickCount = 30;
		}
		if (currentScore > 9999999999999L) {
			currentScore = 9999999999999L;
		}
		careerStats[14] += amount;
		repaintMask |= 7;
		hudDirty |= 4;
	}

	/**
	 * Takes amount from the score and from clockMinutes and livesLost, clamping each at zero; it sets
	 * no redraw bits.
	 */
	private static final void subtractScore(long amount) {
		currentScore -= amount;
		clockMinutes = (int) (clockMinutes - amount);
		livesLost = (int) (livesLost - amount);
		if (currentScore < 0L) {
			currentScore = 0L;
		}
		if (clockMinutes < 0) {
			clockMinutes = 0;
		}
		if (livesLost < 0) {
			livesLost = 0;
		}
	}

	/**
	 * Returns the current speed. Outside modes 9, 10 and 7 it is base plus time bonus plus any
	 * boost. In those modes it steers toward a target set by the hit ratio, rising gradually. With
	 * bonusLevel it starts from a fixed 1920.
	 */
	static final int computeSpeed() {
		int unused = 0;
		int baseSpeed = minSpeed;
		// speed bonus grows as the remaining time runs out
		int timeBonus = (int) ((180000L - remainingMs) * 768L / 180000L);
		if (timeBonus < 0) {
			timeBonus = 0;
		}
		if (timeBonus > 768) {
			timeBonus = 768;
		}
		int speed = baseSpeed + timeBonus;
		// speedBoost adds 256 per unit and moves one step toward zero on each call, so a boost
		// fades. Example: 1408 + 384 + 2 * 256 = 2304, capped to 2048, and speedBoost drops to
		// 1.
		if (gameKind != 9 && gameKind != 10 && gameKind != 7) {
			if (speedBoost != 0) {
				speed += speedBoost * 256;
				if (speed > maxSpeed) {
					speed = maxSpeed;
				}
				if (speedBoost > 0) {
					speedBoost--;
				} else {
					speedBoost++;
				}
			}
			return speed;
		}
		// Returning here while initialBlockCount is 0 also keeps the divisions by initialBlockCount below from
		// running with zero.
		if (initialBlockCount == 0 && !bonusLevel) {
			return speed;
		}
		if (!bonusLevel) {
			int weighted = blockTotal - (initialBlockCount - blockTotal) * 4 / 5;
			// Example: initialBlockCount 10 and blockTotal 5 give weighted 5 - 4 = 1; with maxWidth 2048,
			// speed 1792 and timeBonus 384 the span is 640, so target = 2048 - 64 = 1984.
			int target = maxSpeed - (maxSpeed - speed + timeBonus) * weighted / initialBlockCount;
			if (target > maxSpeed) {
				target = maxSpeed;
			}
			if (rampDone) {
				// Limits each rise above the cached value to span / initialBlockCount, which is 64 in the
				// example above.
				if (target - cachedSpeed > (maxSpeed - speed + timeBonus) / initialBlockCount) {
					target = cachedSpeed + (maxSpeed - speed + timeBonus) / initialBlockCount;
				}
				// The target and any boost are applied at most once every 500 ms; between updates
				// the cached value is returned, never lower than the base speed.
				if (nowMs - speedStamp > 500L) {
					speedStamp = nowMs;
					if (speedBoost != 0) {
						target += speedBoost * 256;
						if (target < speed) {
							target = speed;
						}
						if (target > maxSpeed) {
							target = maxSpeed;
						}
						if (speedBoost > 0) {
							speedBoost--;
						} else {
							speedBoost++;
						}
					}
					cachedSpeed = target;
					return target;
				}
				if (cachedSpeed < speed) {
					cachedSpeed = speed;
				}
				return cachedSpeed;
			}
			// Without rampDone the speed ramps linearly from minSpeed to target over 25
			// seconds after speedStamp, then switches to the timed mode. Example: (1984 - 1408)
			// / 25 = 23, and 23 * 10 + 1408 = 1638 after 10 seconds.
			if (speedStamp == 0L) {
				return speed;
			}
			int elapsedSeconds = (int) ((nowMs - speedStamp) / 1000L);
			if (elapsedSeconds <= 25) {
				rampSpeed = (target - minSpeed) / 25 * elapsedSeconds + minSpeed;
				cachedSpeed = rampSpeed;
			} else {
				rampDone = true;
				speedStamp = nowMs;
			}
			return rampSpeed;
		}
		// In bonus play the speed starts at 1920, and a boost stays between the base speed and
		// maxWidth.
		int bonusSpeed = 1920;
		int offset = widthValue;
		if (speedBoost != 0) {
			bonusSpeed += speedBoost * 256;
			if (bonusSpeed < speed) {
				bonusSpeed = speed;
			}
			if (bonusSpeed > maxSpeed) {
				bonusSpeed = maxSpeed;
			}
			if (speedBoost > 0) {
				speedBoost--;
			} else {
				speedBoost++;
			}
		}
		return bonusSpeed;
	}

	/**
	 * Scales a value given per 66 ms frame by the measured frameDelta; example: 100 with
	 * frameDelta 33 gives 50.
	 */
	static final int scaleByFrame(int value) {
		return (int) (value * elapsedTime / 66L);
	}

	/**
	 * Resets the speed bounds and widens them by 256 for every 32 bonuses (or speed levels in
	 * modes 9, 10 and 7). Mode 5 uses fixed bounds and mode 6 keeps the defaults. Example:
	 * bonusCount 64 adds 512, giving 2560 and 1920; both bounds are capped at 2560.
	 */
	private static final void updateSpeedLimits() {
		maxSpeed = 2048;
		minSpeed = 1408;
		if (gameKind != 9 && gameKind != 10 && gameKind != 7) {
			if (gameKind == 5) {
				maxSpeed = 2560;
				minSpeed = 1920;
			} else if (gameKind != 6) {
				maxSpeed = 2048 + (paintCount << 8) / 32;
				minSpeed = 1408 + (paintCount << 8) / 32;
			}
		} else {
			maxSpeed = 2048 + 256 * currentCell / 32;
			minSpeed = 1408 + 256 * currentCell / 32;
		}
		if (minSpeed > 2560) {
			minSpeed = 2560;
		}
		if (maxSpeed > 2560) {
			maxSpeed = 2560;
		}
	}

	/**
	 * Reads record 1 into the shared 900-byte buffer in exactly the order saveRecord writes it.
	 * saveBuffer, unlockedFlags, giftsOwned and dialogUsed must already exist, with the lengths
	 * they had when saved, since their lengths set how many bytes are read.
	 */
	private static final void loadRecord() {
		if (dataBuffer == null) {
			dataBuffer = new byte[900];
		}
		byte[] data = dataBuffer;
		try {
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("BBD2", true);
			if (store.getNumRecords() > 0) {
				store.getRecord(1, data, 0);
				int pos = 0;
				// an unknown save format version discards the saved data
				if (data[pos++] != 8) {
					store.closeRecordStore();
					resetRecord();
					noValidSave = true;
					return;
				}
				resumeCell = data[pos++];
				for (int i = 0; i < cellStates.length; i++) {
					// Settings come back as signed bytes widened to short.
					cellStates[i] = (short) data[pos++];
				}
				for (int i = 0; i < saveBuffer.length; i++) {
					saveBuffer[i] = data[pos++];
				}
				baseBarrierLevel = 1;
				storedScore = readLong(data, pos);
				pos += 8;
				for (int i = 0; i < unlockedFlags.length; i++) {
					unlockedFlags[i] = data[pos++] != 0;
				}
				for (int i = 0; i < giftsOwned.length; i++) {
					giftsOwned[i] = data[pos++] != 0;
				}
				savedLives = data[pos++];
				for (int i = 0; i < 57; i++) {
					careerStats[i] = readLong(data, pos);
					pos += 8;
				}
				unlockedCount = data[pos++];
				vibration = data[pos++] != 0;
				vibrating = data[pos++] != 0;
				for (int i = 0; i < 59; i++) {
					dialogUsed[i] = data[pos++] != 0;
				}
				hintsOff = data[pos++] != 0;
				showLevelHelp = data[pos++] != 0;
				waveIndex = readInt(data, pos);
				pos += 4;
				waveCount = readInt(data, pos);
				pos += 4;
				phaseStart = readLong(data, pos);
				pos += 8;
				waveStart = readLong(data, pos);
				pos += 8;
				int survivalUnlocked = readInt(data, pos);
				pos += 4;
				// A stored 1 sets soundReady; any other value leaves it as it was.
				if (survivalUnlocked == 1) {
					soundReady = true;
				}
				System.out.println(" unlockSurvial ======" + survivalUnlocked);
			} else {
				noValidSave = true;
			}
			store.closeRecordStore();
		} catch (Exception e) {
			noValidSave = true;
		}
		// Runs on every path, so each level's state matches the loaded or default progress.
		for (int i = 0; i < saveBuffer.length; i++) {
			applyOption(i);
		}
	}

	/**
	 * Writes the layout loadRecord expects, starting with format marker 8. The size is the offset
	 * after the last field, so only the used part of the 900-byte buffer is stored. The first save
	 * adds the record and later saves overwrite record 1; any exception is dropped and nothing is
	 * saved.
	 */
	private static final void saveRecord() {
		if (dataBuffer == null) {
			dataBuffer = new byte[900];
		}
		byte[] data = dataBuffer;
		int pos = 0;
		data[pos++] = 8;
		try {
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("BBD2", true);
			data[pos++] = (byte) resumeCell;
			for (int i = 0; i < cellStates.length; i++) {
				data[pos++] = (byte) cellStates[i];
			}
			for (int i = 0; i < saveBuffer.length; i++) {
				data[pos++] = saveBuffer[i];
			}
			int offset = writeLong(data, pos, storedScore);
			for (int i = 0; i < unlockedFlags.length; i++) {
				data[offset++] = (byte) (unlockedFlags[i] ? 1 : 0);
			}
			for (int i = 0; i < giftsOwned.length; i++) {
				data[offset++] = (byte) (giftsOwned[i] ? 1 : 0);
			}
			data[offset++] = savedLives;
			for (int i = 0; i < 57; i++) {
				offset = writeLong(data, offset, careerStats[i]);
			}
			data[offset++] = unlockedCount;
			data[offset++] = (byte) (vibration ? 1 : 0);
			data[offset++] = (byte) (vibrating ? 1 : 0);
			for (int i = 0; i < 59; i++) {
				data[offset++] = (byte) (dialogUsed[i] ? 1 : 0);
			}
			data[offset++] = (byte) (hintsOff ? 1 : 0);
			data[offset++] = (byte) (showLevelHelp ? 1 : 0);
			// Nested writes, innermost first: waveIndex, waveCount, phaseStart, then
			// waveStart, each returning the offset for the next.
			int tail = writeLong(data, writeLong(data, writeInt(data, writeInt(data, offset, waveIndex), waveCount), phaseStart), waveStart);
			System.out.println("isPaintUnlockSurVival==========" + soundReady);
			int size;
			// The survival flag is stored as a four-byte 0 or 1, which loadRecord compares with 1.
			if (!soundReady) {
				size = writeInt(data, tail, 0);
			} else {
				size = writeInt(data, tail, 1);
			}
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, size);
			} else {
				store.setRecord(1, data, 0, size);
			}
			store.closeRecordStore();
		} catch (Exception e) {}
	}

	/**
	 * Deletes the save store and restores default progress, settings and flags in memory.
	 * saveBuffer is reallocated with 18 entries, which fixes how many level bytes the next save
	 * writes.
	 */
	private static final void resetRecord() {
		try {
			javax.microedition.rms.RecordStore.deleteRecordStore("BBD2");
			initBestTimes();
			resumeCell = 0;
			currentCell = 0;
			cellStates = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
			saveBuffer = new byte[18];
			for (int i = 0; i < saveBuffer.length; i++) {
				saveBuffer[i] = 0;
			}
			newBallLevel = 0;
			baseBarrierLevel = 1;
			catchLimit = 1;
			storedScore = 0L;
			waveIndex = 0;
			waveCount = 0;
			phaseStart = 0L;
			waveStart = 0L;
			savedLives = 3;
			for (int i = 0; i < unlockedFlags.length; i++) {
				unlockedFlags[i] = false;
			}
			for (int i = 0; i < giftsOwned.length; i++) {
				giftsOwned[i] = false;
			}
			for (int i = 0; i < 59; i++) {
				dialogUsed[i] = false;
			}
			unlockedCount = 0;
			hintsOff = false;
			for (int i = 0; i < saveBuffer.length; i++) {
				applyOption(i);
			}
		} catch (Exception e) {}
	}

	// little-endian integer write, returns the next offset
	private static final int writeInt(byte[] data, int pos, int value) {
		data[pos++] = (byte) (value & 0xff);
		data[pos++] = (byte) (value >>> 8 & 0xff);
		data[pos++] = (byte) (value >>> 16 & 0xff);
		data[pos++] = (byte) (value >>> 24 & 0xff);
		return pos;
	}

	// little-endian long write, returns the next offset
	private static final int writeLong(byte[] data, int pos, long value) {
		data[pos++] = (byte) (value & 0xffL);
		data[pos++] = (byte) (value >>> 8 & 0xffL);
		data[pos++] = (byte) (value >>> 16 & 0xffL);
		data[pos++] = (byte) (value >>> 24 & 0xffL);
		data[pos++] = (byte) (value >>> 32 & 0xffL);
		data[pos++] = (byte) (value >>> 40 & 0xffL);
		data[pos++] = (byte) (value >>> 48 & 0xffL);
		data[pos++] = (byte) (value >>> 56 & 0xffL);
		return pos;
	}

	/**
	 * Inverse of writeInt; example: bytes 0x34, 0x12, 0, 0 give 0x1234.
	 */
	private static final int readInt(byte[] data, int pos) {
		return data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 24;
	}

	/**
	 * Each byte is widened to long before shifting, because a shift of an int by 32 or more would
	 * wrap.
	 */
	private static final long readLong(byte[] data, int pos) {
		return (long) (data[pos++] & 0xff) | (long) (data[pos++] & 0xff) << 8 | (long) (data[pos++] & 0xff) << 16
				| (long) (data[pos++] & 0xff) << 24 | (long) (data[pos++] & 0xff) << 32 | (long) (data[pos++] & 0xff) << 40
				| (long) (data[pos++] & 0xff) << 48 | (long) (data[pos++] & 0xff) << 56;
	}

	/**
	 * Both resources skip a 4-byte header. Widths are little-endian 16-bit pairs, so an odd
	 * trailing byte is ignored; the arc table copies the remaining bytes as they are.
	 */
	public static final void loadTables() {
		byte[] widthData = readChunk(13, false);
		int pos = 4;
		int count = (widthData.length - 4) / 2;
		sineTable = new short[count];
		for (int i = 0; i < count; i++) {
			sineTable[i] = (short) ((widthData[pos++] & 0xff) + ((widthData[pos++] & 0xff) << 8));
		}
		byte[] arcData = readChunk(14, false);
		int arcPos = 4;
		int arcCount = arcData.length - 4;
		arcTable = new byte[arcCount];
		for (int i = 0; i < arcCount; i++) {
			arcTable[i] = arcData[arcPos++];
		}
	}

	/**
	 * nextInt % bound can be negative, so abs folds it into 0 to bound - 1; a bound of 0 throws
	 * ArithmeticException.
	 */
	static final int randomInt(int bound) {
		return Math.abs(random.nextInt() % bound);
	}




    /**
     * Bit-by-bit integer square root that returns floor(sqrt(n)). Each pass tries adding 2^i to
     * root; (root+2^i)^2 - root^2 equals (2*root + 2^i) << i. For n=10: i=1 gives tmp=4, so root=2
     * and n=6; i=0 gives tmp=5, so root=3 and n=1; result 3.
     */
    public static final int isqrt( int n )
    {
        int root = 0;

        int i = 15;
        int r2 = 1 << i;

    do {

        int tmp = root + root + r2;

        tmp <<= i;

        if ( n >= tmp ) {
            root += r2;

            n -= tmp;
        }

        r2 >>= 1;
    } while ( --i >= 0 );

        return root;
    }

   /**
    * Shifts the angle back by a quarter turn (1024 units) before the sine lookup.
    */
   public static final int cos(int angle)
    { return sin(angle - (_PI_FIXED >> 1)); }


    public static final int sin(int angle)
    {
        // Masking with 4095 wraps any int, negatives included, into 0..4095 before the quadrant
        // choice.
        angle &= _2PI_FIXED-1;

        if ( angle < 0 ) angle += _2PI_FIXED;

        // Each quadrant mirrors or negates the 0..1024 table, so sineTable needs 1025 entries.
        if ( angle <= (_PI_FIXED >> 1) )   return sineTable[angle];

        if ( angle <= _PI_FIXED )          return -sineTable[_PI_FIXED - angle];

        if ( angle <= (_PI_FIXED + (_PI_FIXED >> 1)) ) return -sineTable[angle - _PI_FIXED];

        if ( angle <= _2PI_FIXED ) return sineTable[_2PI_FIXED - angle];

        return 0;
    }
    /**
     * Returns an angle in 0..4096 units. When |x| >= |y| the table index is |y|*512/|x|; otherwise
     * the ratio is inverted and reflected about the nearest quarter turn. For x=100, y=50 the
     * index is 256 and the result is arcTable[256]*2. x=0 gives 1024 for y >= 0 and 3072
     * otherwise.
     */
    public final static int atan2(int x, int y)
    {
        if ( x == 0 )
            return (y >= 0 ? (_PI_FIXED/2) : (3*_PI_FIXED/2));

        if ( x > 0 )
        {
            if ( y >= 0 )
            {
                if ( x >= y )
                {
                    int i = (y*ARC_TABLE_SIZE / x);

                    return (((arcTable[i]&0xFF)) << 1);
                }
                else
                {
                    int i = (x*ARC_TABLE_SIZE / y);

                    return (_PI_FIXED/2) - (((arcTable[i]&0xFF)) << 1);
                }
            }
            else /* (y < 0) */
            {
                y = -y;

                if ( x >= y )
                {
                    int i = (y*ARC_TABLE_SIZE / x);

                    return _2PI_FIXED - (((arcTable[i]&0xFF)) << 1);
                }
                else
                {
                    int i = (x*ARC_TABLE_SIZE / y);

                    return (_PI_FIXED + (_PI_FIXED/2)) + (((arcTable[i]&0xFF)) << 1);
                }
            }
        }
        else /* (x < 0) */
        {
            x = -x;

            if ( y >= 0 )
            {
                if ( x >= y )
                {
                    int i = (y*ARC_TABLE_SIZE / x);

                    return _PI_FIXED - (((arcTable[i]&0xFF)) << 1);
                }
                else
                {
                    int i = (x*ARC_TABLE_SIZE / y);

                    return (_PI_FIXED/2) + (((arcTable[i]&0xFF)) << 1);
                }
            }
            else /* (y < 0) */
            {
                y = -y;

                if ( x >= y )
                {
                    int i = (y*ARC_TABLE_SIZE / x);
                    return _PI_FIXED + (((arcTable[i]&0xFF)) << 1);
                }
                else
                {
                    int i = (x*ARC_TABLE_SIZE / y);

                    return (_2PI_FIXED - (_PI_FIXED/2)) - (((arcTable[i]&0xFF)) << 1);
                }
            }
        }
    }

   /**
    * Adds or subtracts whole turns until the magnitude is at most a half turn; 3000 becomes -1096
    * and -2049 becomes 2047.
    */
   private static final int normalizeAngle(int angle)
    {
        while ( (angle < 0 ? -angle : angle) > _PI_FIXED )
            angle += (-1)*(angle < 0 ? -1 : 1)*_2PI_FIXED;

        return angle;

    }

    // Adds two angles and returns the sum minimised in range -PI..PI
    static final int addAngle(int a1, int a2)
    { return normalizeAngle(a1 + a2); }

    // Subtracts two angles and returns the difference minimised in range -PI..PI
    static final int subtractAngle(int a1, int a2)
    { return normalizeAngle(a1 - a2); }

    // Returns the angle distance between two angles
    static final int angleDistance(int a1, int a2)
    {
        // The result keeps its sign, so angleDistance(0, 100) is -100.
        int a = normalizeAngle(a1 - a2);

        if (a > _PI_FIXED) a = _2PI_FIXED - a;

        return a;
    }


    // Return true if the two rectangles intersect.
    static final boolean rectsOverlap(int x1a, int y1a, int w1, int h1,
                                      int x2a, int y2a, int w2, int h2)
    {
        // Overlap is the larger start not passing the smaller end on both axes. Because the test
        // is strict, rectangles that only share an edge count as overlapping: (0,0,10,10) and
        // (10,0,5,5) returns true.
        if ( (x1a < x2a ? x2a : x1a) >
        (x1a+w1 < x2a+w2 ? x1a+w1 : x2a+w2) )
    return false;
    if ( (y1a < y2a ? y2a : y1a) >
        (y1a+h1 < y2a+h2 ? y1a+h1 : y2a+h2) )
      return false;
    return true;
  }


 // Returns a bit per layer the walker overlaps while moving towards it.
 private final static int layerMask(Walker walker) {
    // Dead walkers and walkers without a collider never report a layer.
    if ((walker.hitFlags == null) || walker.ignoresPaddles) return 0;

    int result = 0;

    int dir = walker.velY;

    for (int i = 0; i < 4; i++) {
      if (paddleSlots[i] == null) continue;

      // Layers 0 and 1 count only when velY <= 0 if their isFollower is set, else only when velY >=
      // 0. Layers 2 and 3 count only when velY <= 0; velY 0 passes every test.
      if (!(i < 2 ? (paddleSlots[i].isFollower ? dir <= 0 : dir >= 0) : dir <= 0))
                continue;

      if (walker.overlaps(paddleSlots[i]))
        result |= (1 << i);
    }

    return result;
  }
    /**
     * Returns the OR of corner bits from the boss rectangle and the normal grid tiles the walker
     * overlaps. Returns 0 when cellHits is null.
     */
    private final static int collectTileHits(Walker walker) {
        int corners = 0;
    int cell = -1;


        if (cellHits == null) return 0;

        crosserHit = false;


    // The boss rectangle is 5120 wide, centred on crosserX, starting at y 14592.
    if (crossing && overlapsTile(walker, crosserX - 2560, 14592, 5120, 5120)) {

        corners |= cornerMask;
        crosserHit = true;
    }


    for (int y = 0; y < 5; y++) {

        for (int x = 0; x < 6; x++) {
            cell++;
            // Every cell is cleared first, so cellHits afterwards marks exactly this call's
            // overlaps.
            cellHits[cell] = false;

            if (gridCells[y][x] == null) continue;

            if (overlapsTile(walker, gridCells[y][x].posX, gridCells[y][x].posY, 5120, 2560)) {
                // Tiles with params[2] == 2 only set pendingCellHits, which this method never
                // clears, and add no corner bits.
                if (gridCells[y][x].params[2] == 2) pendingCellHits[cell] = true;
                else corners |= cornerMask;

                cellHits[cell] = true;
            }
        }
    }
        return corners;
    }

    // Marks the walkers that collide with the given one.
    private final static void updateNearby(Walker walker, int originX, int originY) {
    // Parameters originX and originY are not read. nearbyCount counts the marked entries.
    int unusedIndex = -1;

    nearbyCount = 0;
        // With no effects, nearbyMarks keeps its previous contents.
        if (movingBlockCount <= 0) return;

        // A kind-2 walker sits in effects at movingSlot. Its own slot and lower slots are cleared
        // without testing, and its partner is counted without a collision test. Only later entries
        // are tested for collision.
        if (walker.kind == 2) {
            nearbyMarks[walker.movingSlot] = false;

            for (int i = 0; i < walker.movingSlot; i++) {
                nearbyMarks[i] = false;
            }

            if (walker.partnerIndex >= 0) {

                nearbyCount++;
                nearbyMarks[walker.partnerIndex] = true;
            }

            for (int i = walker.movingSlot + 1; i < movingBlockCount; i++) {
                nearbyMarks[i] = false;

                if (walker.collidesWith(movingBlocks[i])) {
                    nearbyMarks[i] = true;
                    nearbyCount++;

                }
            }
        } else {

                for (int i = 0; i < movingBlockCount; i++) {
                    nearbyMarks[i] = false;

                    if (walker.collidesWith(movingBlocks[i])) {
                        nearbyMarks[i] = true;
                        nearbyCount++;
                    }
                }
        }
  }



    // Checks the walker's sample points against the blocks of every group.
    // 0 - top-left, 1 - top-right, 2 - bottom-left, 3 - bottom-right
    private final static int blockHits(Walker walker, int originX, int originY) {
        // Returns 0 with every slot at -1 when pieceGroups is null.
        int sample = -1;
        blockMask = 0;

        for (int i = 0; i < 4; i++) {
            blockSlots[i] = -1;
        }

        if (pieceGroups == null) return blockMask;

        sampleOffsets[1] = walker.halfSize;
        sampleOffsets[2] = walker.diameter;

        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                sample++;
                samplePosX[sample] = originX + sampleOffsets[x];
                samplePosY[sample] = originY + sampleOffsets[y];
            }
        }

        // The four corner samples are replaced by midpoints of their two edge neighbours, which
        // pulls them inward diagonally. With originX=0, halfSize=512, diameter=1024, sample 0 moves from
        // 256 to (512+256)>>1 = 384 on both axes.
        samplePosX[0] = (samplePosX[1] + samplePosX[3]) >> 1;
        samplePosY[0] = (samplePosY[1] + samplePosY[3]) >> 1;

        samplePosX[2] = (samplePosX[1] + samplePosX[5]) >> 1;
        samplePosY[2] = (samplePosY[1] + samplePosY[5]) >> 1;

        samplePosX[6] = (samplePosX[3] + samplePosX[7]) >> 1;
        samplePosY[6] = (samplePosY[3] + samplePosY[7]) >> 1;

        samplePosX[8] = (samplePosX[5] + samplePosX[7]) >> 1;
        samplePosY[8] = (samplePosY[5] + samplePosY[7]) >> 1;

        byte topLeftSample = 0;
        byte topRightSample = 0;
        byte bottomLeftSample = 0;
        byte bottomRightSample = 0;
        int blockId;

        for (int group = 0; group < pieceGroups.length; group++) {

            if (pieceGroups[group] == null) continue;
            if (pieceGroups[group].ids == null) continue;

            for (int k = 0; k < pieceGroups[group].ids.length; k++) {
                // Negative ids and empty blocks entries are skipped, so groups may contain gaps.
                if (pieceGroups[group].ids[k] < 0) continue;
                if (allBlocks[pieceGroups[group].ids[k]] == null) continue;

                blockId = pieceGroups[group].ids[k];

                // A cheap square overlap test runs before the four point loops.
                if (!allBlocks[blockId].overlapsBox(originX, originY, walker.diameter))
                    continue;

                // Each corner group checks up to four samples (a corner, two edge midpoints, the
                // last repeated) and stops at the first one inside the block. A later block
                // overwrites the slot.
                for (int x = 0; x < 4; x++) {
                    topLeftSample = topLeftSamples[x];
                    if (allBlocks[blockId].containsPoint(samplePosX[topLeftSample], samplePosY[topLeftSample])) {
                        blockSlots[0] = blockId;
                        blockMask |= 8;
                        break;
                    }
                }

                for (int x = 0; x < 4; x++) {
                    topRightSample = topRightSamples[x];
                    if (allBlocks[blockId].containsPoint(samplePosX[topRightSample], samplePosY[topRightSample])) {
                        blockSlots[1] = blockId;
                        blockMask |= 4;
                        break;
                    }
                }

                for (int x = 0; x < 4; x++) {
                    bottomLeftSample = bottomLeftSamples[x];
                    if (allBlocks[blockId].containsPoint(samplePosX[bottomLeftSample], samplePosY[bottomLeftSample])) {
                        blockSlots[2] = blockId;
                        blockMask |= 2;
                        break;
                    }
                }

                for (int x = 0; x < 4; x++) {
                    bottomRightSample = bottomRightSamples[x];
                    if (allBlocks[blockId].containsPoint(samplePosX[bottomRightSample], samplePosY[bottomRightSample])) {
                        blockSlots[3] = blockId;
                        blockMask |= 1;
                        break;
                    }
                }
            }
        }

        return blockMask;
    }

    // 0 - top-left, 1 - top-right, 2 - bottom-left, 3 - bottom-right
    private final static int effectHits(Walker walker, int originX, int originY) {
        int unusedIndex = -1;
        int sample = -1;
        effectMask = 0;

        for (int i = 0; i < 4; i++) {
            effectSlots[i] = -1;
        }

        // With an empty queue the slots stay -1 and 0 is returned.
        if (entityCount <= 0) return effectMask;

        sampleOffsets[1] = walker.halfSize;
        sampleOffsets[2] = walker.diameter;

        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                sample++;
                samplePosX[sample] = originX + sampleOffsets[x];
                samplePosY[sample] = originY + sampleOffsets[y];
            }
        }

        samplePosX[0] = (samplePosX[1] + samplePosX[3]) >> 1;
        samplePosY[0] = (samplePosY[1] + samplePosY[3]) >> 1;

        samplePosX[2] = (samplePosX[1] + samplePosX[5]) >> 1;
        samplePosY[2] = (samplePosY[1] + samplePosY[5]) >> 1;

        samplePosX[6] = (samplePosX[3] + samplePosX[7]) >> 1;
        samplePosY[6] = (samplePosY[3] + samplePosY[7]) >> 1;

        samplePosX[8] = (samplePosX[5] + samplePosX[7]) >> 1;
        samplePosY[8] = (samplePosY[5] + samplePosY[7]) >> 1;

        byte topLeftSample = 0;
        byte topRightSample = 0;
        byte bottomLeftSample = 0;
        byte bottomRightSample = 0;

        for (int i = 0; i < entityCount; i++) {

            cornerMask = 0;
            if (!entities[i].overlapsSquare(originX, originY, walker.diameter))
                continue;

            int blockId = entities[i].params[0];

           for (int x  = 0; x < 4; x++) {
                topLeftSample = topLeftSamples[x];
                if (entities[i].containsPoint(samplePosX[topLeftSample], samplePosY[topLeftSample])) {
                   effectSlots[0] = blockId;
                    effectMask |= 8;
                    break;
                }
           }

            for (int x  = 0; x < 4; x++) {
                topRightSample = topRightSamples[x];
                if (entities[i].containsPoint(samplePosX[topRightSample], samplePosY[topRightSample])) {
                    effectSlots[1] = blockId;
                    effectMask |= 4;
                    break;
                }
            }

            for (int x  = 0; x < 4; x++) {
                bottomLeftSample = bottomLeftSamples[x];
                if (entities[i].containsPoint(samplePosX[bottomLeftSample], samplePosY[bottomLeftSample])) {
                    effectSlots[2] = blockId;
                    effectMask |= 2;
                    break;
                }
            }

            for (int x  = 0; x < 4; x++) {
                bottomRightSample = bottomRightSamples[x];
                if (entities[i].containsPoint(samplePosX[bottomRightSample], samplePosY[bottomRightSample])) {
                    effectSlots[3] = blockId;
                    effectMask |= 1;
                    break;
                }
            }
        }

        return effectMask;
    }


    /**
     * Tests the nine samples against tile ids from grid, using 1792 world units per tile. Sets
     * cornerMask and cornerTiles, and returns cornerMask.
     */
    private final static int sampleHits (Walker walker, int originX, int originY, short[][] grid) {

        int cornerSample = -1;
        int sample = -1;
        cornerMask = 0;

        sampleOffsets[1] = walker.halfSize;
        sampleOffsets[2] = walker.diameter;

        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                sample++;
                samplePosX[sample] = originX + sampleOffsets[x];
                samplePosY[sample] = originY + sampleOffsets[y];
            }
        }

        samplePosX[0] = (samplePosX[1] + samplePosX[3]) >> 1;
        samplePosY[0] = (samplePosY[1] + samplePosY[3]) >> 1;

        samplePosX[2] = (samplePosX[1] + samplePosX[5]) >> 1;
        samplePosY[2] = (samplePosY[1] + samplePosY[5]) >> 1;

        samplePosX[6] = (samplePosX[3] + samplePosX[7]) >> 1;
        samplePosY[6] = (samplePosY[3] + samplePosY[7]) >> 1;

        samplePosX[8] = (samplePosX[5] + samplePosX[7]) >> 1;
        samplePosY[8] = (samplePosY[5] + samplePosY[7]) >> 1;

        boolean anySolid = false;

        for (int i = 0; i < 9; i++) {
            // sample points are turned into tile coordinates
            samplePosX[i] /= 1792;
            samplePosY[i] /= 1792;

            // sampleTileIds keeps the tile id for each sample point; negative means empty.
            sampleTileIds[i] = tileAt(samplePosX[i], samplePosY[i], grid);

            int id = sampleTileIds[i];

            // one-way and sloped blocks may let the walker through
            if (id >= 0 && 4 <= allBlocks[id].stats[0] && allBlocks[id].stats[0] <= 9
                    && checkBlock(walker, originX + walker.halfSize, originY + walker.halfSize, walker.halfSize, id) == 0) {
                sampleTileIds[i] = -1;
            }

            if (sampleTileIds[i] >= 0) anySolid = true;
        }

        // When every sample is empty, cornerTiles keeps its old values.
        if (!anySolid) return cornerMask;

        for (int i = 0; i < 4; i++) {
            cornerSample = topLeftSamples[i];

            // The slot is assigned before the test, so a corner with no solid sample is left
            // holding its last checked id, a negative value.
            if ((cornerTiles[0] = sampleTileIds[cornerSample]) >= 0) {
                cornerMask = 8;
                break;
            }
        }

        for (int i = 0; i < 4; i++) {
            cornerSample = topRightSamples[i];
            if ((cornerTiles[1] = sampleTileIds[cornerSample]) >= 0) {
                cornerMask |= 4;
                break;
            }
        }

        for (int i = 0; i < 4; i++) {
            cornerSample = bottomLeftSamples[i];
            if ((cornerTiles[2] = sampleTileIds[cornerSample]) >= 0) {
                cornerMask |= 2;
                break;
            }
        }

        for (int i = 0; i < 4; i++) {
            cornerSample = bottomRightSamples[i];
            if ((cornerTiles[3] = sampleTileIds[cornerSample]) >= 0) {
                cornerMask |= 1;
                break;
            }
        }

        return cornerMask;
    }

// Returns 0 when the walker may pass the block, 1 when the block stays solid
// and 2 when the walker touches the block's slope.
    private final static int checkBlock (Walker walker, int centerX, int centerY, int radius, int id) {
        int x, y, w, h, x1, y1, x2, y2;


        Block block = allBlocks[id];

        // Block coordinates are in tiles; multiplying by 1792 converts them to world units.
        x = block.tileX * 1792;
        y = block.tileY * 1792;
        w = block.width * 1792;
        h = block.height * 1792;

        switch (block.stats[0]) {
            case 4:
                // Shape 4 lets the walker through only while velY < 0, shape 5 only while velY >
                // 0. passedOneWay is only ever set true here.
                if (walker.velY < 0) {
                    passedOneWay = true;
                    return 0;
                }
                return 1;

            case 5:
                if (walker.velY > 0) {
                    passedOneWay = true;
                    return 0;
                }
                return 1;

            // Shapes 6 to 9 pick the diagonal from (x1,y1) to (x2,y2): 6 top-left to bottom-right,
            // 7 top-right to bottom-left, 8 bottom-right to top-left, 9 bottom-left to top-right.
            case 6: {
                x1 = x;
                y1 = y;

                int cornerX = x;
                int cornerY = y + h;

                x2 = x + w;
                y2 = y + h;

                break;
            }

            case 7: {
                x1 = x + w;
                y1 = y;

                int cornerX = x + w;
                int cornerY = y + h;

                x2 = x;
                y2 = y + h;

                break;
            }

            case 8: {
                x1 = x + w;
                y1 = y + h;

                int cornerX = x + w;
                int cornerY = y;

                x2 = x;
                y2 = y;

                break;
            }

            case 9: {
                x1 = x;
                y1 = y + h;

                int cornerX = x;
                int cornerY = y;

                x2 = x + w;
                y2 = y;

                break;
            }

            default: return 1;
        }

        // hasSlope is cleared on every slope check and set only on contact, so it reflects the latest
        // call.
        block.hasSlope = false;

        if (block.isBelowSlope(id, centerX, centerY)) {
            // Coordinates and the radius are both divided by 256 before projecting, so the
            // comparison uses one scale. A radius of 512 gives a contact threshold below 3.
            int distance = projectPoint(x1 >> 8, y1 >> 8, 0, x2 >> 8, y2 >> 8, 0, centerX >> 8, centerY >> 8, 0);

           if (Math.abs(distance) < (radius >> 8) + 1) {
                block.hasSlope = true;
               return 2;
           }
            return 0;
        }
        return 1;
   }

  // Distance from point p to the line through a and b; the projected point is left in closestPoint.
  public final static int projectPoint(int ax, int ay, int az, int bx, int by, int bz, int px, int py, int pz) {
      int dx = bx - ax;
      int dy = by - ay;
      int dz = bz - az;
      int mag = 0;

      // mag is the integer length of b - a; the projection divides by its square.
      mag = isqrt(((dx*dx) + (dy*dy) + (dz*dz)));

      long t = (long)((px - ax) * (bx - ax) + (py - ay) * (by - ay) + (pz - az) * (bz - az)) / (mag * mag);

      closestPoint[0] = (int) (ax + (t * (bx-ax)));
      closestPoint[1] = (int) (ay + (t * (by-ay)));
      closestPoint[2] = (int) (az + (t * (bz-az)));

      dx = px - closestPoint[0];
      dy = py - closestPoint[1];
      dz = pz - closestPoint[2];

      // Returned as the integer length of p minus the projected point.
      return isqrt(dx*dx + dy*dy + dz*dz);
  }

  // Sets cornerMask to the walker's corners that lie inside the rectangle.
  private final static boolean overlapsTile(Walker walker, int rectX, int rectY, int rectW, int rectH) {
    int xl;
    int yt;
    int xr;
    int yb;

    cornerMask = 0;
      // posX and posY are the walker centre, so its box runs from centre minus halfSize over
      // diameter units.
      xl = walker.posX - walker.halfSize;
      yt = walker.posY - walker.halfSize;
      xr = xl + walker.diameter;
      yb = yt + walker.diameter;


      // The pre-test shrinks the rectangle by one unit on every side, so merely touching an edge
      // is not an overlap.
      if (rectsOverlap(xl, yt, walker.diameter, walker.diameter, rectX + 1, rectY + 1, rectW - 2, rectH - 2) == false) return false;

      // The corner tests use the unshrunk rectangle, edges inclusive. For rectangle
      // (0,0,5120,2560) and a walker box at 5000,100 with diameter 512, the top-left (8) and
      // bottom-left (2) corners lie inside, so hitFlags is 10.
      cornerMask = (xl >= rectX && xl <= rectX + rectW && yt >= rectY && yt <= rectY + rectH) ? 8 : 0;
      cornerMask |= (xr >= rectX && xr <= rectX + rectW && yt >= rectY && yt <= rectY + rectH) ? 4 : 0;
      cornerMask |= (xl >= rectX && xl <= rectX + rectW && yb >= rectY && yb <= rectY + rectH) ? 2 : 0;
      cornerMask |= (xr >= rectX && xr <= rectX + rectW && yb >= rectY && yb <= rectY + rectH) ? 1 : 0;

    // A walker that overlaps but has no corner inside, such as one wider than the rectangle,
    // returns false.
    if (cornerMask == 0) return false;


    return true;
  }



    /**
     * Moves a walker from prevX/prevY to posX/posY in substeps and settles it against the first
     * obstacle. The return value is the last block index passed to hitBlock while the walker
     * is moving; in every other case it is -1. It returns -1 at once when Walker.mode is 1.
     */
    private static final int moveWalker(Walker walker) {
        if (Walker.mode == 1) {
            return -1;
        }
        int topBlock = -1;
        int bottomBlock = -1;
        walker.contactMask = -1;
        int blockedMask = 0;
        int bottomFlags = 0;
        int entityFlags = 0;
        // Only an idle walker clears the slot state here. For any other walker, saved slots from
        // an earlier hitting sample remain until a new hit overwrites them.
        if (walker.idle) {
            clearBlockSlots();
        }
        int dx = 0;
        // sampleFrame does not clear nearbyCount or latchCount itself, so they are zeroed here
        // before the first sample.
        hitMask = 0;
        nearbyCount = 0;
        latchCount = 0;
        lockCount = 0;
        layerHitMask = 0;
        Walker.paused = false;
        int fromX = walker.prevX;
        int fromY = walker.prevY;
        int origX = walker.posX;
        int origY = walker.posY;
        int lastX = fromX;
        int lastY = fromY;
        // The scan origin is offset from the position by halfSize and fixed margins. scanX/scanY
        // then move by the same amounts as posX/posY.
        int startLeft = walker.posX - walker.halfSize - 8192 - 1280;
        int startTop = walker.posY - walker.halfSize - 8192 - 2560;
        int deltaX = walker.posX - fromX;
        int deltaY = walker.posY - fromY;
        // Counts how many 1792-unit strides fit in each axis and takes the absolute value; the
        // larger count sets the number of substeps.
        int stepsX = deltaX / 1792 < 0 ? -(deltaX / 1792) : deltaX / 1792;
        int stepsY = deltaY / 1792 < 0 ? -(deltaY / 1792) : deltaY / 1792;
        int steps = stepsX;
        if (steps < stepsY) {
            steps = stepsY;
        }
        int collided = 0;
        int totalX = deltaX;
        int totalY = deltaY;
        int appliedX = 0;
        int appliedY = 0;
        if (walker.resetContact) {
            walker.lastHitIndex = -1;
            walker.contactId = -1;
        }
        // Step back to the previous position and walk forward in small increments.
        walker.posX -= deltaX;
        walker.posY -= deltaY;
        int scanX = startLeft - deltaX;
        int scanY = startTop - deltaY;
        // Adding one keeps steps at least 1, which avoids dividing by zero, and makes every
        // substep shorter than 1792 on each axis. Example: deltaX 5000 and deltaY -1000 give steps
        // 2+1=3, stepX 1666 and stepY -333, so 4998 and -999 are applied over the loop.
        steps++;
        int stepX = deltaX / steps;
        int stepY = deltaY / steps;
        for (int i = 0; i < steps; i++) {
            walker.posX += stepX;
            walker.posY += stepY;
            scanX += stepX;
            scanY += stepY;
            appliedX += stepX;
            appliedY += stepY;
            sampleFrame(walker, scanX, scanY);
            // Stops at the first substep that reports any kind of contact, leaving the walker at
            // that substep's position.
            if (hitMask != 0 || nearbyCount > 0 || latchCount > 0 || lockCount != 0 || layerHitMask != 0) {
                collided = 1;
                break;
            }
        }
        if (collided == 0) {
            // No hit was found and integer division lost nothing, so the whole move is done and
            // contact is cleared.
            if (totalX == appliedX && totalY == appliedY) {
                walker.lastHitIndex = -1;
                walker.contactId = -1;
                return -1;
            }
            // Applies the part lost to integer division, 2 and -1 in the example above, and tests
            // that final position once.
            int remainX = totalX - appliedX;
            int remainY = totalY - appliedY;
            walker.posX += remainX;
            walker.posY += remainY;
            scanX += remainX;
            scanY += remainY;
            sampleFrame(walker, scanX, scanY);
            if (hitMask == 0 && nearbyCount <= 0 && latchCount <= 0 && lockCount == 0 && layerHitMask == 0) {
                walker.lastHitIndex = -1;
                walker.contactId = -1;
                return -1;
            }
            // Marks the full move as applied so the bisection below starts from the whole
            // distance.
            appliedX = totalX;
            appliedY = totalY;
        }
        int resetX = appliedX;
        int resetY = appliedY;
        boolean moving = isMoving(walker);
        if (moving) {
            // Halve the step each pass to settle right next to the obstacle.
            while (resetX != 0 || resetY != 0) {
                resetX /= 2;
                resetY /= 2;
                if (hitMask == 0 && nearbyCount <= 0 && latchCount <= 0 && lockCount == 0 && layerHitMask == 0) {
                    int lastPosX = walker.posX;
                    int lastPosY = walker.posY;
                    walker.posX += resetX;
                    walker.posY += resetY;
                    scanX += resetX;
                    scanY += resetY;
                } else {
                    // Any hit that differs from the walker's facing is kept in blockedMask, which
                    // the wall reflection at the end uses.
                    if (hitMask != walker.prevContactMask) {
                        blockedMask = hitMask;
                        int lastPosX = walker.posX;
                        int lastPosY = walker.posY;
                    }
                    walker.posX -= resetX;
                    walker.posY -= resetY;
                    scanX -= resetX;
                    scanY -= resetY;
                }
                sampleFrame(walker, scanX, scanY);
            }
            if (hitMask == 0 && nearbyCount <= 0 && latchCount <= 0 && lockCount == 0 && layerHitMask == 0) {
                int lastPosX = walker.posX;
                int lastPosY = walker.posY;
            } else if (hitMask != walker.prevContactMask) {
                blockedMask = hitMask;
                int lastPosX = walker.posX;
                int lastPosY = walker.posY;
            }
        }
        // Bits 0 to 3 of savedLayerHitMask set the matching hitFlags. Such a hit ends the move with
        // -1, skipping block and effect handling.
        if (savedLayerHitMask != 0) {
            for (int i = 0; i < 4; i++) {
                if ((savedLayerHitMask & 1 << i) != 0) {
                    walker.hitFlags[i] = true;
                }
            }
            walker.lastHitIndex = -1;
            return walker.lastHitIndex;
        }
        if ((walker.flags & 8) != 0) {
            walker.pierceHits--;
        }
        applyBlockMap(walker);
        // Effects marked in the last hitting sample are handled first. The walker's own partner
        // only counts as a contact. Any other effect triggers hitBlock and a bounce once, and
        // storing contactId stops that effect from firing again until resetContact clears it.
        if (savedNearbyCount > 0) {
            boolean movedAway = false;
            for (int i = 0; i < movingBlockCount; i++) {
                if (savedNearbyMarks[i]) {
                    if (i == walker.partnerIndex) {
                        movedAway = true;
                    } else if (walker.contactId != movingBlocks[i].blockIndex) {
                        movedAway = true;
                        hitBlock(movingBlocks[i].blockIndex, walker, -1, 0);
                        walker.bounceOff(movingBlocks[i]);
                        walker.contactId = movingBlocks[i].blockIndex;
                        movingBlocks[i].partnerIndex = walker.movingSlot;
                    }
                    walker.resetContact = false;
                }
            }
            // If only effects were hit, the move ends here; when nothing bounced, the walker goes
            // back to its position on entry.
            if (savedHitMask == 0) {
                if (!movedAway) {
                    walker.posX = origX;
                    walker.posY = origY;
                }
                walker.lastHitIndex = -1;
                return walker.lastHitIndex;
            }
        }
        // An edge hit with no block slot and no chain is handled by bounceEdges. If that returns
        // false, the walker is restored to its entry position.
        if (savedEdgeHitMask > 0) {
            boolean noBlock = true;
            for (int i = 0; i < 4; i++) {
                if (cornerSlots[i] >= 0) {
                    noBlock = false;
                }
            }
            if (savedChainHits > 0) {
                noBlock = false;
            }
            if (noBlock) {
                if (!walker.bounceEdges(savedEdgeHitMask)) {
                    walker.posX = origX;
                    walker.posY = origY;
                }
                walker.lastHitIndex = -1;
                return walker.lastHitIndex;
            }
        }
        // Block contacts are resolved only when no chain was linked and goalCount has run out;
        // otherwise the walker reflects off blockedMask below.
        if (savedChainHits <= 0 && goalCount <= 0) {
            if ((walker.flags & 0x40) != 0) {
                for (int i = 0; i < 4; i++) {
                    if (cornerSlots[i] >= 0 && allBlocks[cornerSlots[i]].isSolidKind()) {
                        walker.bonusPct = 0;
                    }
                }
            }
            int lastFiredIndex = walker.lastHitIndex;
            int swapCount = 0;
            // Reorders the four slots according to quadrant(). Case 1 reverses {a,b,c,d} to
            // {d,c,b,a}, case 2 gives {c,d,a,b}, case 4 gives {b,a,d,c}, and any other value keeps
            // the order.
            switch (walker.quadrant()) {
                case 1:
                    {
                        int temp = cornerSlots[0];
                        cornerSlots[0] = cornerSlots[3];
                        cornerSlots[3] = temp;
                        int temp2 = cornerSlots[1];
                        cornerSlots[1] = cornerSlots[2];
                        cornerSlots[2] = temp2;
                        break;
                    }
                case 2:
                    {
                        int temp = cornerSlots[0];
                        cornerSlots[0] = cornerSlots[2];
                        cornerSlots[2] = temp;
                        int temp2 = cornerSlots[1];
                        cornerSlots[1] = cornerSlots[3];
                        cornerSlots[3] = temp2;
                        break;
                    }
                case 4:
                    {
                        int temp = cornerSlots[0];
                        cornerSlots[0] = cornerSlots[1];
                        cornerSlots[1] = temp;
                        int temp2 = cornerSlots[3];
                        cornerSlots[3] = cornerSlots[2];
                        cornerSlots[2] = temp2;
                        break;
                    }
                default:
                    break;
            }
            // When slots 1 and 2 are both filled, slot 0 is dropped.
            if (cornerSlots[1] >= 0 && cornerSlots[2] >= 0) {
                cornerSlots[0] = -1;
            }
            // Removes repeated block indices and keeps the first one, so each block is processed
            // once; {7,7,3,-1} becomes {7,-1,3,-1}.
            for (int i = 0; i < 3; i++) {
                if (cornerSlots[i] != -1) {
                    for (int j = i + 1; j < 4; j++) {
                        if (cornerSlots[i] == cornerSlots[j]) {
                            cornerSlots[j] = -1;
                        }
                    }
                }
            }
            // Slots 1 and 2 whose group[0] differs from slot 0's are made non-collidable.
            // sampleFrame restores defaultCollidable the next time a scan finds them.
            if (cornerSlots[0] >= 0) {
                if (cornerSlots[2] >= 0 && allBlocks[cornerSlots[0]].stats[0] != allBlocks[cornerSlots[2]].stats[0]) {
                    allBlocks[cornerSlots[2]].solid = false;
                }
                if (cornerSlots[1] >= 0 && allBlocks[cornerSlots[0]].stats[0] != allBlocks[cornerSlots[1]].stats[0]) {
                    allBlocks[cornerSlots[1]].solid = false;
                }
            }
            // Each remaining block goes to hitBlock, so lastFiredIndex ends as the last
            // filled slot. If no slot is filled, it keeps the walker's earlier lastHitIndex.
            for (int i = 0; i < 4; i++) {
                if (cornerSlots[i] >= 0) {
                    int slot = cornerSlots[i];
                    hitBlock(slot, walker, -1, 0);
                    walker.hitFrames = 5;
                    lastFiredIndex = slot;
                }
            }
            if (moving) {
                walker.lastHitIndex = lastFiredIndex;
                // contactMask was set by applyBlockMap: it is savedHitMask when any slot is filled and
                // -1 otherwise.
                walker.reflectOffWall(walker.contactMask, 1792, 1792, lastFiredIndex);
                return lastFiredIndex;
            }
            walker.resetContact = false;
            return -1;
        }
        walker.reflectOffWall(blockedMask, 1792, 1792, -1);
        walker.lastHitIndex = -1;
        return walker.lastHitIndex;
    }

    /**
     * Walkers without flag bits 1 and 8 always count as moving, and so does any sample that hit
     * something. A clear sample counts only if the merged saved slots hold a solid block. Calling
     * applyBlockMap here also refills cornerSlots and contactMask as a side effect.
     */
    private static final boolean isMoving(Walker walker) {
        if ((walker.flags & 9) != 0) {
            if (edgeHitMask == 0 && layerHitMask == 0 && nearbyCount <= 0 && latchCount <= 0 && lockCount == 0 && chainHits == 0) {
                applyBlockMap(walker);
                for (int i = 0; i < 4; i++) {
                    if (cornerSlots[i] >= 0 && allBlocks[cornerSlots[i]].isSolidKind()) {
                        if ((walker.flags & 8) != 0) {
                            walker.pierceHits = 0;
                        }
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Tests one position and leaves the results in the shared hit fields. A nonzero
     * layerMask result is recorded in savedLayerHitMask and returns early, skipping the map
     * scans and the copy into the saved slots.
     */
    private static final void sampleFrame(Walker walker, int x, int y) {
        hitMask = 0;
        baseMapMask = 0;
        edgeHitMask = 0;
        lockCount = 0;
        passedOneWay = false;
        layerHitMask = layerMask(walker);
        if (layerHitMask != 0) {
            savedLayerHitMask = layerHitMask;
            return;
        }
        if (!walker.idle) {
            if (pendingLayers != null) {
                for (int i = 0; i < pendingLayers.length; i++) {
                    // Each layer is scanned at the walker position shifted by entries 13 and 14 of
                    // its waveTable row. The block indices it finds come back in cornerTiles.
                    // layerMasks, layerBlockSlots, savedLayerBlockSlots and waveTable need at least
                    // pendingLayers.length rows.
                    layerMasks[i] = sampleHits(walker, x - waveTable[i][13], y - waveTable[i][14], pendingLayers[i]);
                    // When a layer reports no hit but passedOneWay was set during its scan, the sample
                    // ends at once. Later layers, the base map, sprites, edges and the saved copy
                    // are all skipped.
                    if (layerMasks[i] == 0 && passedOneWay) {
                        return;
                    }
                    passedOneWay = false;
                    if (layerMasks[i] > 0) {
                        for (int j = 0; j < 4; j++) {
                            layerBlockSlots[i][j] = cornerTiles[j];
                            if (cornerTiles[j] >= 0) {
                                // Restores collidable on every block that was found, undoing any
                                // false set by moveWalker's group check.
                                allBlocks[cornerTiles[j]].solid = allBlocks[cornerTiles[j]].defaultCollidable;
                            }
                        }
                    } else {
                        for (int j = 0; j < 4; j++) {
                            layerBlockSlots[i][j] = -1;
                        }
                    }
                    hitMask |= layerMasks[i];
                }
            }
            baseMapMask = sampleHits(walker, x, y, baseBlocks);
            if (baseMapMask > 0) {
                for (int i = 0; i < 4; i++) {
                    baseSlots[i] = cornerTiles[i];
                    if (cornerTiles[i] >= 0) {
                        allBlocks[cornerTiles[i]].solid = allBlocks[cornerTiles[i]].defaultCollidable;
                    }
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    baseSlots[i] = -1;
                }
            }
            hitMask |= baseMapMask;
            // Sprite, pair and chain results are ORed into the same mask, so any of them counts as
            // a hit for the callers.
            effectHits(walker, x, y);
            hitMask |= effectMask;
            blockHits(walker, x, y);
            hitMask |= blockMask;
            updateNearby(walker, x, y);
            chainHits = collectTileHits(walker);
            hitMask |= chainHits;
        }
        edgeHitMask = walker.edgeFlags();
        hitMask |= edgeHitMask;
        if (hitMask != 0 || nearbyCount > 0 || latchCount > 0 || lockCount != 0 || layerHitMask != 0) {
            // Keep the results of the last sample that hit something.
            savedHitMask = hitMask;
            for (int i = 0; i < 4; i++) {
                savedBaseSlots[i] = baseSlots[i];
                savedEffectSlots[i] = effectSlots[i];
                savedBlockSlots[i] = blockSlots[i];
            }
            savedNearbyCount = nearbyCount;
            for (int i = 0; i < movingBlockCount; i++) {
                savedNearbyMarks[i] = nearbyMarks[i];
            }
            if (pendingLayers != null) {
                for (int i = 0; i < pendingLayers.length; i++) {
                    for (int j = 0; j < 4; j++) {
                        savedLayerBlockSlots[i][j] = layerBlockSlots[i][j];
                    }
                }
            }
            savedEdgeHitMask = edgeHitMask;
            // moveWalker reads savedChainHits to choose between resolving blocks and reflecting off a
            // wall.
            savedChainHits = chainHits;
            if (cellHits != null) {
                savedCrosserHit = crosserHit;
                for (int i = 0; i < 30; i++) {
                    pendingCellHits[i] = cellHits[i];
                }
            }
            savedLayerHitMask = layerHitMask;
        }
    }

    /**
     * Builds cornerSlots from the saved slots, slot by slot, with a fixed order of priority: base
     * map, then sprite, then pair, then each layer in turn, later layers winning. Example: base 5,
     * sprite -1, pair 9, layer 0 -1 gives 9.
     */
    private static final void applyBlockMap(Walker walker) {
        for (int i = 0; i < 4; i++) {
            cornerSlots[i] = savedBaseSlots[i];
            if (savedEffectSlots[i] >= 0) {
                cornerSlots[i] = savedEffectSlots[i];
            }
            if (savedBlockSlots[i] >= 0) {
                cornerSlots[i] = savedBlockSlots[i];
            }
        }
        if (pendingLayers != null) {
            for (int i = 0; i < pendingLayers.length; i++) {
                int[] slots = savedLayerBlockSlots[i];
                for (int j = 0; j < 4; j++) {
                    if (slots[j] >= 0) {
                        cornerSlots[j] = slots[j];
                    }
                }
            }
        }
        walker.contactMask = -1;
        for (int i = 0; i < 4; i++) {
            if (cornerSlots[i] >= 0) {
                walker.contactMask = savedHitMask;
            }
        }
    }

    /**
     * Empties the base, sprite, pair and layer slots, both current and saved, and resets savedHitMask.
     * Counters and savedEdgeHitMask are left as they are.
     */
    private static final void clearBlockSlots() {
        savedHitMask = 0;
        for (int i = 0; i < 4; i++) {
            cornerSlots[i] = -1;
            savedBaseSlots[i] = -1;
            baseSlots[i] = -1;
            savedEffectSlots[i] = -1;
            effectSlots[i] = -1;
            savedBlockSlots[i] = -1;
            blockSlots[i] = -1;
        }
        if (pendingLayers != null) {
            for (int i = 0; i < pendingLayers.length; i++) {
                int[] saved = savedLayerBlockSlots[i];
                int[] current = layerBlockSlots[i];
                for (int j = 0; j < 4; j++) {
                    saved[j] = -1;
                    current[j] = -1;
                }
            }
        }
    }

    /**
     * Returns -1 for any cell outside gridWidth by gridHeight. The grid is indexed [x][y], so its
     * first dimension runs along the width.
     */
    static final short tileAt(int x, int y, short[][] grid) {
        if (x < 0 || x >= gridWidth || y < 0 || y >= gridHeight) return -1;
        return grid[x][y];
    }

    private static final void clearEventFlags() {
        vectorReady = false;
        SoundManager.ready = false;
    }

    /**
     * Advances animation timing and any delayed sound, then runs the update for the current
     * screen.
     */
    private final synchronized void updateFrame() {
        if (remainingLives > 99) {
            remainingLives = 99;
        }
        if (stateTicks == 0) {
            stateTime = 0L;
        }
        stateTime += elapsedTime;
        stateTicks++;
        // A 500 ms cycle drives arrowBob: 0 for phases 0 to 149, -1 to 249, -2 to 399, then -1
        // again. Example: stateTime 1320 gives phase 320 and an offset of -2.
        int phase = (int) (stateTime % 500L);
        if (phase < 150) {
            arrowBob = 0;
        } else if (phase < 250) {
            arrowBob = -1;
        } else if (phase < 400) {
            arrowBob = -2;
        } else {
            arrowBob = -1;
        }
        // Counts down the delay set in pause, so the remembered track restarts on the fifth update
        // after resuming.
        if (pendingMusic != -1) {
            musicDelay--;
            if (musicDelay == 0) {
                SoundManager.playSound(pendingMusic, -1);
                pendingMusic = -1;
            }
        }
        try {
            switch (gameScreen) {
                case 0:
                    updateBoot();
                    break;
                case 1:
                    advanceLoad();
                    break;
                case 2:
                    updateTitleScreen();
                    break;
                case 3:
                    tickScreen();
                    break;
                case 5:
                    // Screen 5 waits until the Loader is ready, then either ends the application
                    // or loads mainMenuIds as the screen order and moves to screen 3.
                    if (GameCanvas.isLoopFinished()) {
                        if (GameCanvas.isLinkChosen()) {
                            GloftBLB2.instance.destroyApp(true);
                            break;
                        }
                        activateScreen(mainMenuIds, 1);
                        setGameState(3);
                    }
                    break;
                case 6:
                    handleCursorKeys();
                    break;
                case 11:
                    updatePopup();
                    break;
                case 13:
                    advanceLevelLoad();
                    break;
                case 14:
                    updatePlay();
                    break;
                case 15:
                    updateHelpPanel();
                    break;
                case 16:
                    updateStageIntro();
                    break;
                case 17:
                    updateEnding();
                    break;
                case 18:
                    updateStageClear();
                    break;
                case 19:
                    updateNone();
                    break;
                case 20:
                    updateResults();
                    break;
                case 21:
                    updateResults();
                    break;
                case 24:
                    tickLoading();
                    break;
                case 26:
                    tickScreen();
                    break;
                case 27:
                    updateDialog();
                    break;
                case 28:
                    updateUpgradeShop();
                    break;
                case 29:
                    handleShopInput();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
    }

    /**
     * Zeroes the per-run counters that updateStats later adds into careerStats.
     */
    private static final void resetCounters() {
        livesLost = 0;
        clockFrames = 0;
        clockMinutes = 0;
        clockTicks = 0;
        runTimeMs = 0L;
        phase = 0;
        phaseStep = 0;
        phaseTarget = 0;
        phaseCount = 0;
        phaseLimit = 0;
        ballsLost = 0;
    }

    /**
     * Clears all 57 entries, then seeds offsets 0 to 3 of each record. Offset 4 stays 0, and the
     * last record spans indices 52 to 56, the end of the array.
     */
    private static final void initBestTimes() {
        for (int i = 0; i < 57; i++) careerStats[i] = 0L;

        // Eight records of five entries each, starting at index 17.
        for (int i = 0; i < 8; i++) {
            careerStats[17 + 5 * i] = 360000000L;
            careerStats[19 + 5 * i] = 360000000L;
            careerStats[18 + 5 * i] = 999999L;
            careerStats[20 + 5 * i] = 999999L;
        }
    }

    private static final void resetLapStats() {
        phaseStart = 0L;
        waveIndex = 0;
        waveCount = 0;
        waveStart = 0L;
    }

    private static final void updateStats() {
        careerStats[13] += clockMinutes;
        // Rounds runTimeMs up to a whole second: 61001 becomes 62000, while 61000 stays 61000.
        careerStats[2] += (runTimeMs + 999L) / 1000L * 1000L;
        careerStats[12] += phaseStep;
        careerStats[1] += phaseTarget;

        // On screen 17, bonusCount is raised for stages 0, 1, 3, 4, 5, 6 and 8, and the best value
        // is kept at careerStats index 6, 4, 7, 10, 8, 9 and 11 respectively. Any other stage does
        // not count.
        if (gameScreen == 17) {
            careerStats[0] += 1L;
            hudDirty |= 0x40;
            if (gameKind == 5) {
                paintCount++;
                if (paintCount > careerStats[8]) careerStats[8] = paintCount;
            }
            if (gameKind == 0) {
                paintCount++;
                if (paintCount > careerStats[6]) careerStats[6] = paintCount;
            }
            if (gameKind == 1) {
                paintCount++;
                if (paintCount > careerStats[4]) careerStats[4] = paintCount;
            }
            if (gameKind == 3) {
                paintCount++;
                if (paintCount > careerStats[7]) careerStats[7] = paintCount;
            }
            if (gameKind == 8) {
                paintCount++;
                if (paintCount > careerStats[11]) careerStats[11] = paintCount;
            }
            if (gameKind == 4) {
                paintCount++;
                if (paintCount > careerStats[10]) careerStats[10] = paintCount;
            }
            if (gameKind == 6) {
                paintCount++;
                if (paintCount > careerStats[9]) careerStats[9] = paintCount;
            }
        }

        // Stage 9 also builds up lap totals, and adds the rounded time to waveStart only while
        // bonusLevel is set.
        if (gameKind == 9) {
            phaseStart += (runTimeMs + 999L) / 1000L * 1000L;
            waveIndex += clockMinutes;
            waveCount += phaseStep;
            if (bonusLevel) {
                waveStart += (runTimeMs + 999L) / 1000L * 1000L;
                if (gameScreen == 17) onBonusRecorded();
            }
        }
    }

    private static final void onBonusRecorded() {
    }

    /**
     * Makes this canvas the current display and starts the game thread in run().
     */
    GameState() {
        javax.microedition.lcdui.Display.getDisplay(GloftBLB2.instance).setCurrent(this);
        new Thread(this).start();
        setFullScreenMode(true);
    }

    public final void run() {
        setGameState(0);
        while (!exitRequested) {
            nowMs = System.currentTimeMillis();
            elapsedTime = nowMs - prevFrameTime;
            // The clamp also covers the first frame, when prevFrameTime is still 0, and a clock
            // that moved backwards; both give 50 ms.
            if (elapsedTime > 50L || elapsedTime < 0L) {
                elapsedTime = 50L;
            }
            prevFrameTime = nowMs;
            // While suspended, updates and painting are skipped but prevFrameTime is still
            // refreshed, so the first frame after resuming sees a short delta.
            if (loopSuspended) {
                continue;
            }
            updateKeyState();
            frameUpdated = false;
            updateFrame();
            frameUpdated = true;
            if (!exitRequested) {
                // serviceRepaints makes the paint finish before clearReleased and SoundManager.playPendingSounds run.
                repaint();
                serviceRepaints();
                clearReleased();
                SoundManager.playPendingSounds();
                // A frame lasts at least the 50 ms that elapsedTime is clamped to: counters kept in
                // frames (popups, blinks, the ball's speed-ups) assume a phone's frame rate, and
                // MicroEmulator's serviceRepaints returns after a fraction of a millisecond.
                try {
                    Thread.sleep(Math.max(1L, 50L - (System.currentTimeMillis() - nowMs)));
                } catch (Exception e) {}
            }
        }
        GloftBLB2.instance.destroyApp(true);
    }

    public final void show() {
        javax.microedition.lcdui.Display.getDisplay(GloftBLB2.instance).setCurrent(this);
    }

    /**
     * Suspends the loop, stops all audio and saves pause state. A track playing on the channel
     * from getChannel(2) is remembered for restart only if it is sound 12, 13 or 14 or
     * currentMusic, and only when no sound is already pending.
     */
    public final void pause() {
        loopSuspended = true;
        repaintMask = -1;
        hudDirty |= 0x1c00;
        int channel = SoundManager.channelOf(2);
        // Remember a music track that should restart after resuming.
        if (pendingMusic == -1 && SoundManager.isChannelStarted(channel)) {
            pendingMusic = SoundManager.playingSoundIds[channel];
            if (pendingMusic != 14 && pendingMusic != 13 && pendingMusic != 12 && pendingMusic != levelMusic) {
                pendingMusic = -1;
            } else {
                musicDelay = 5;
            }
        }
        SoundManager.stopAll();
        saveRecord();
        hudDirty |= 0x3e;
        // Screens 3 and 24 with a pending dialog and no dialog delay get dialogAction 2, and a
        // resumable screen 14 gets focusIndex 2.
        switch (gameScreen) {
            case 3:
            case 24:
                if (hasPendingDialog() && textIndex <= 0) {
                    listTop = 2;
                }
                break;
            case 14:
                if (isLevelReady()) {
                    focusIndex = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing until the Loader is ready; after that it waits 30 ms, pauses and marks the game
     * interrupted.
     */
    protected final void hideNotify() {
        // MicroEmulator re-notifies a canvas set current again while it stays shown; not a real hide.
        if (isShown() || !GameCanvas.isLoopFinished()) {
            return;
        }
        try {
            Thread.sleep(30L);
        } catch (Exception e) {}
        pause();
        suspended = true;
        hudDirty |= 0x3e;
    }

    /**
     * interrupted is set even when the Loader is blocking, and that early return leaves suspended
     * true. Otherwise the loop resumes and stateTime is recorded.
     */
    protected final void showNotify() {
        suspended = true;
        // While the promotion screen is active it is shown again instead and the game stays paused.
        if (GameCanvas.showDisplay()) {
            return;
        }
        try {
            Thread.sleep(30L);
        } catch (Exception e) {}
        musicPlaying = false;
        loopSuspended = false;
        idleTime = System.currentTimeMillis();
        hudDirty |= 0x3e;
        // On screen 28 the whole flags value is replaced, which drops the bits set just above.
        if (gameScreen == 28) {
            hudDirty = 16384;
        }
    }



    /**
     * Stops every sound playing through SoundManager and leaves the game state unchanged.
     */
    public final void stop() {
        SoundManager.stopAll();
    }

    /**
     * Allocates the queue only once, so a later change to itemQueueSize has no effect until
     * cachedImage is set back to null.
     */
    private static final void resetQueue() {
        if (itemQueue == null) {
            itemQueue = new int[itemQueueSize];
        }
        for (int i = 0; i < itemQueueSize; i++) {
            itemQueue[i] = 0;
        }
        // Also stops any running countdown and clears the latches that control shifting, so the
        // next item starts from a clean state.
        queueX = 110;
        headTimeLeft = 0L;
        headActive = false;
        queueShifted = false;
        queueShown = true;
        headIconShown = false;
        // In game mode 5 the queue HUD is hidden, and drawQueueSlots then returns at once.
        if (gameKind == 5) {
            queueShown = false;
        }
    }

    // Activates the item at the head of the queue.
    private static final void applyHeadEffect() {
        // The mask covers every flag the switch below can add (2, 4, 8, 512, 8192) along with
        // others, so only the new head item's flag stays set.
        paddleSlots[0].stateFlags &= ~0x2b8e;
        // Any non-empty head restarts the full countdown, including ids that the switch does not
        // handle.
        if (itemQueue[0] > 0) {
            headTimeLeft = headDuration;
        }
        queueShifted = false;
        // Only ids 9, 11, 13, 15 and 20 set headActive; any other id leaves it false, so
        // updateHeadState may clear the head again.
        switch (itemQueue[0]) {
            case 9:
                headActive = true;
                paddleSlots[0].addFlag(4);
                paddleSlots[0].bodySprite.setAnimation((byte) 0);
                break;
            case 11:
                paddleSlots[0].addFlag(2);
                paddleSlots[0].shieldSprite.setAnimation((byte) 6);
                headActive = true;
                break;
            case 13:
                headActive = true;
                specialShotsFired = 0;
                paddleSlots[0].addFlag(8192);
                paddleSlots[0].tailSprite.setAnimation((byte) 0);
                break;
            case 15:
                resetActorSizes();
                paddleSlots[0].addFlag(8);
                headActive = true;
                break;
            case 20:
                paddleSlots[0].addFlag(512);
                paddleSlots[0].state = 6;
                paddleSlots[0].trailSprite.setAnimation((byte) 2);
                headActive = true;
                break;
            default:
                break;
        }
    }

    /**
     * Drops the head and moves each waiting item one slot forward, leaving the last slot empty.
     * The countdown always stops, even when no shift happens.
     */
    static final void shiftQueue() {
        headTimeLeft = 0L;
        // queueShifted allows one shift per head activation, because only applyHeadEffect and
        // resetQueue set it back to false. No shift happens while headActive holds.
        if (!queueShifted && !headActive) {
            queueShifted = true;
            if (!headActive) {
                for (int i = 0; i < itemQueue.length - 1; i++) {
                    itemQueue[i] = itemQueue[i + 1];
                }
                itemQueue[itemQueue.length - 1] = 0;
            }
        }
    }

    /**
     * Stores next in the lowest free slot and returns false when none is free. Slot 0 is free only
     * when slot 1 is also empty, so an item never goes to the head while another is still waiting.
     */
    private static final boolean tryEnqueue(int next, int slot) {
        SoundManager.playSound(-2, 1);
        int emptySlot = -1;
        // Scanning downward leaves the lowest empty index. With itemQueueSize 2: [0,0] gives slot 0,
        // [7,0] gives slot 1, and [0,7] gives -1.
        for (int i = itemQueue.length - 1; i >= 0; i--) {
            if (itemQueue[i] == 0) {
                if (i == 0) {
                    // Reading index 1 requires a queue of at least two slots.
                    if (itemQueue[1] == 0) {
                        emptySlot = i;
                    }
                } else {
                    emptySlot = i;
                }
            }
        }
        if (emptySlot == -1) {
            return false;
        }
        itemQueue[emptySlot] = next;
        // Filling the head applies its effect at once; filling a later slot only queues HUD
        // messages sized for the 18-pixel head box and the 12-pixel small box.
        if (emptySlot == 0) {
            if (!headActive) {
                applyHeadEffect();
            }
        } else {
            queueMessage(queueX, 0, 18, 18, 6, null);
            queueMessage(queueX - 13, 0, 12, 12, 7, null);
        }
        return true;
    }

    /**
     * Called once per frame. It chooses leftSoftKey from the queue state and sets the blink state that
     * drawQueueSlots uses.
     */
    private static final void updateHeadState() {
        headIconShown = false;
        // The countdown runs only while paused is true and the head holds an item; with an empty
        // head the countdown is dropped.
        if (headTimeLeft > 0L && roundRunning) {
            if (itemQueue[0] > 0) {
                leftSoftKey = 605;
                headTimeLeft -= elapsedTime;
            } else {
                headTimeLeft = 0L;
            }
        } else {
            // leftSoftKey becomes 596 when an item is waiting and autoShift is off, and 3
            // otherwise.
            if (itemQueue[1] > 0 && !autoShift) {
                leftSoftKey = 596;
            } else {
                leftSoftKey = 3;
            }
            // Clears the head unless its effect is still active.
            if (!headActive) {
                itemQueue[0] = 0;
            }
        }
        // blink while the remaining time is short
        if (headTimeLeft > 5000L || nowMs % 1000L < 500L) {
            // Example: with 3000 left and nowMs 12700, 12700 % 1000 = 700, so the icon is hidden
            // for that half-second.
            headIconShown = true;
        }
    }

    /**
     * Needs stageIndex, levelInfo and sprites set, because the palette and icon sprites are looked
     * up by the stage.
     */
    private static final void drawQueueSlots(Graphics g) {
        if (!queueShown) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        // Five positions are always painted, so slots beyond the queue length are blanked instead
        // of keeping old pixels.
        sprites[67].setPalette(levelInfo[level][4]);
        for (int i = 0; i < 5; i++) {
            if (i < itemQueue.length) {
                // The head is a 20-pixel box (drawRect 19 spans 20 pixels) with a centred icon;
                // its frame index is the item id minus 1.
                if (i == 0) {
                    g.setColor(gradientColors[levelInfo[level][4]][0]);
                    g.drawRect(queueX, 0, 19, 19);
                    g.setColor(gradientColors[levelInfo[level][4]][1]);
                    g.fillRect(queueX + 1, 1, 18, 18);
                    if (itemQueue[0] > 0) {
                        if (headIconShown) {
                            sprites[16].drawFrameAt(g, itemQueue[i] - 1, queueX + 9, 0, 0);
                        }
                    } else if (itemQueue[1] > 0 && headIconShown) {
                        // With an empty head and an item waiting, a blinking "5" is drawn in place
                        // of an icon.
                        sprites[3].drawUtf8String("5", queueX + 26 - 4 - 12, 10, 3);
                    }
                    if (headTimeLeft > 0L) {
                        // Perimeter progress runs from 0 to 76, four sides of 19. Example:
                        // frameTime 18800 with 9400 left gives 9400*76/18800 = 38, so two sides
                        // are shown.
                        drawTimerBorder((int) (((headDuration - headTimeLeft) * 76L) / headDuration), g);
                    }
                } else {
                    g.setColor(gradientColors[levelInfo[level][4]][0]);
                    // Waiting slot i is an 11-pixel box at queueX - 13*i; with queueX 110, slot 1 sits
                    // at 97.
                    g.drawRect(queueX - (i * 13), 0, 10, 10);
                    g.setColor(gradientColors[levelInfo[level][4]][1]);
                    g.fillRect((queueX - (i * 13)) + 1, 1, 9, 9);
                    if (itemQueue[i] > 0) {
                        sprites[17].drawFrameAt(g, itemQueue[i] - 1, queueX - (i * 13), 0, 0);
                    }
                }
            } else {
                // Positions past the queue length get only the fill colour and no border.
                g.setColor(gradientColors[levelInfo[level][4]][1]);
                g.fillRect((queueX - (i * 13)) + 1, 1, 9, 9);
            }
        }
    }

    // Erases the head slot's frame clockwise as the timer runs down.
    private static final void drawTimerBorder(int px, Graphics g) {
        // Paints the fill colour over every part of the border past px, going clockwise from the
        // top-left corner. Only the first px pixels of the frame stay visible, so the visible
        // border grows as more time elapses.
        g.setColor(gradientColors[levelInfo[level][4]][1]);
        // Example: px 45 takes the third branch. The bottom line from queueX to queueX+12 and the
        // whole left side are painted over, leaving 19+19+7 pixels of border.
        if (px < 19) {
            g.drawLine(queueX + px, 0, queueX + 19, 0);
            g.drawLine(queueX + 19, 0, queueX + 19, 19);
            g.drawLine(queueX, 19, queueX + 19, 19);
            g.drawLine(queueX, 0, queueX, 19);
        } else if (px < 38) {
            g.drawLine(queueX + 19, 0 + (px - 19), queueX + 19, 19);
            g.drawLine(queueX, 19, queueX + 19, 19);
            g.drawLine(queueX, 0, queueX, 19);
        } else if (px < 57) {
            g.drawLine(queueX, 19, (queueX + 19) - (px - 38), 19);
            g.drawLine(queueX, 0, queueX, 19);
        } else {
            g.drawLine(queueX, 0, queueX, (19 + 0) - (px - 57));
        }
    }

    /**
     * Runs once per frame. It handles the size timer, moves every actor that is not being carried,
     * resolves hits against layers 0 and 1, then applies the floor bounce and removal.
     */
    private final void updateActors() {
        if (liveBallCount > careerStats[3]) {
            careerStats[3] = liveBallCount;
        }
        if (liveBalls[0] != null) {
            // While sizeTimer is positive the actors keep their current size. After it expires,
            // except in mode 4, any actor not at diameter 1792 or with a flag in 0x77 gets
            // resetSize.
            if (sizeTimer > 0L) {
                sizeTimer -= elapsedTime;
            } else if (gameKind != 4) {
                for (int i = 0; i < liveBallCount; i++) {
                    if (liveBalls[i].diameter != 1792 || (liveBalls[i].flags & 0x77) != 0) {
                        liveBalls[i].resetSize();
                    }
                }
            }
        }
        // Starts at 30 and loses one for each live actor, but only while paddleSlots[0] is exploding.
        popupType = 30;
        if (paddleSlots[0].exploding) {
            for (int i = 0; i < liveBallCount; i++) {
                if (liveBalls[i].alive) {
                    popupType--;
                }
            }
        }
        // hitFlags are cleared before move and update set them again, so a hit counts only in the
        // frame it happens.
        for (int i = 0; i < liveBallCount; i++) {
            for (int k = 0; k < 4; k++) {
                liveBalls[i].hitFlags[k] = false;
            }
            // Dropping actors are carried by their owner layer and skip all movement and collision
            // here.
            if (!liveBalls[i].onPaddle) {
                liveBalls[i].move(i);
                moveWalker(liveBalls[i]);
                liveBalls[i].prevContactMask = liveBalls[i].contactMask;
                liveBalls[i].prevX = liveBalls[i].posX;
                liveBalls[i].prevY = liveBalls[i].posY;
                liveBalls[i].update(i);
                for (int paddle = 0; paddle < 2; paddle++) {
                    if (liveBalls[i].hitFlags[paddle]) {
                        if (paddleSlots[paddle].isFollower) {
                            // The bounce angle scales with the offset from the layer centre.
                            // Example: an offset of half the sprite width gives 2*(w/2)*speed/w =
                            // speed, and a centred hit gives 0.
                            if (liveBalls[i].bounceOnPaddle(paddleSlots[paddle], ((2 * (liveBalls[i].posX - paddleSlots[paddle].posX)) * liveBalls[i].speedLimit) / paddleSlots[1].boxWidth, false)) {
                                paddleSlots[paddle].landed = true;
                                paddleSlots[paddle].fallCounter = 3;
                                paddleSlots[paddle].fallStep = -1;
                            }
                        } else {
                            // A hit on a non-player layer flips the scroll direction and starts a
                            // cooldown chosen by the level.
                            aiAimLeft = !aiAimLeft;
                            aiDelay = aiDelays[opponentLevel];
                            // When the actor's top edge is below the layer's y, the actor came
                            // from underneath. Its horizontal velocity is reversed once per
                            // descent, and bounced stays set until a normal landing clears it.
                            if (liveBalls[i].posY - liveBalls[i].halfSize > paddleSlots[paddle].posY) {
                                if (!liveBalls[i].bounced && liveBalls[i].velY > 0) {
                                    liveBalls[i].bounced = true;
                                    liveBalls[i].velX = -liveBalls[i].velX;
                                }
                            } else if ((paddleSlots[paddle].stateFlags & 2) != 0 && paddleSlots[paddle].sparkTimer <= 0L && catchCount < catchLimit && (prevKeysHeld & 0x800) == 0) {
                                // the player catches the actor
                                paddleSlots[paddle].landed = true;
                                paddleSlots[paddle].fallCounter = -3;
                                paddleSlots[paddle].fallStep = 1;
                                catchCount++;
                                // While carried, velX holds the actor's horizontal offset from its
                                // owner instead of a speed.
                                liveBalls[i].velX = liveBalls[i].posX - paddleSlots[paddle].posX;
                                liveBalls[i].velY = 0;
                                liveBalls[i].onPaddle = true;
                                liveBalls[i].owner = paddleSlots[paddle];
                            } else {
                                liveBalls[i].bounced = false;
                                if (liveBalls[i].bounceOnPaddle(paddleSlots[paddle], ((2 * (liveBalls[i].posX - paddleSlots[paddle].posX)) * liveBalls[i].speedLimit) / paddleSlots[paddle].boxWidth, true)) {
                                    // A landing further than a quarter of the width from centre
                                    // halves the horizontal speed, but only for actors with
                                    // dampOnLand.
                                    if (liveBalls[i].dampOnLand && Math.abs(liveBalls[i].posX - paddleSlots[paddle].posX) > paddleSlots[paddle].boxWidth / 4) {
                                        liveBalls[i].velX /= 2;
                                    }
                                    paddleSlots[paddle].landed = true;
                                    // Only the actor at index 0 sets inserting.
                                    if (i == 0) {
                                        inserting = true;
                                    }
                                    paddleSlots[paddle].fallCounter = -3;
                                    paddleSlots[paddle].fallStep = 1;
                                }
                            }
                        }
                    }
                }
                // Bounces the actor back up from the floor line, clamping it so its bottom edge
                // rests on the line.
                if (barrierLevel > 0 && liveBalls[i].velY > 0 && liveBalls[i].posY + liveBalls[i].halfSize > 76032) {
                    liveBalls[i].velY = -liveBalls[i].velY;
                    liveBalls[i].posY = 76032 - liveBalls[i].halfSize;
                    if (barrierLevel < 4) {
                        barrierLevel--;
                    }
                    liveBalls[i].endChain();
                    liveBalls[i].contactId = 1007;
                }
                // actor fell out of the field
                if (liveBalls[i].posY - liveBalls[i].halfSize > 81920) {
                    // 81920 is 320 << 8, the 320-pixel height used by drawQueueSlots' clip in 8.8
                    // fixed point. An actor whose top edge passes it is removed by moving the last
                    // actor into its slot.
                    if (gameKind == 5) {
                        liveBallCount--;
                        ballsLost++;
                        if (liveBallCount > 0) {
                            liveBalls[i] = liveBalls[liveBallCount];
                            // Stepping i back makes the loop process the actor just moved into
                            // slot i, which has not been updated this frame.
                            i--;
                        } else {
                            // In mode 5 losing the last actor raises a frame counter and sets
                            // redraw flag bits 0x3e.
                            roundsLost++;
                            hudDirty |= 0x3e;
                        }
                        liveBalls[liveBallCount] = null;
                    } else {
                        liveBallCount--;
                        ballsLost++;
                        // In other modes the method returns as soon as no actors remain.
                        if (liveBallCount <= 0) {
                            return;
                        }
                        liveBalls[i] = liveBalls[liveBallCount];
                        liveBalls[liveBallCount] = null;
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Sets the first min(liveBallCount, chaseLimit) actors to diameter 1792, one tile, with a half
     * size of 896.
     */
    static final void resetActorSizes() {
        int limit = liveBallCount < chaseLimit ? liveBallCount : chaseLimit;
        for (int i = 0; i < limit; i++) {
            liveBalls[i].diameter = 1792;
            liveBalls[i].halfSize = 896;
        }
    }

    /**
     * partnerIndex is reset for every effect before any effect moves, so links from the previous
     * frame never carry over.
     */
    private final void updateFallingEffects() {
        for (int i = 0; i < movingBlockCount; i++) {
            movingBlocks[i].partnerIndex = -1;
        }
        for (int i = 0; i < movingBlockCount; i++) {
            // An effect is removed once its block's pressure passes 6; hitBlock raises
            // pressure for blocks whose stats[0] is 22.
            if (allBlocks[movingBlocks[i].blockIndex].pressure > 6) {
                removeEffect(i);
                // After a swap the same index is checked again; if the removed effect was the last
                // one, no step back is needed.
                if (i < movingBlockCount) {
                    i--;
                }
            } else {
                movingBlocks[i].fall();
                movingBlocks[i].lastHitIndex = -1;
                movingBlocks[i].contactId = -1;
                movingBlocks[i].movingSlot = i;
                moveWalker(movingBlocks[i]);
                movingBlocks[i].prevX = movingBlocks[i].posX;
                movingBlocks[i].prevY = movingBlocks[i].posY;
            }
        }
    }

    private static final void removeEffect(int i) {
        // Spawns effect 56 at the top-left corner of the effect's bounding box, then clears both
        // the block entry and the effect.
        spawnEffect((short) 56, 0, 0, movingBlocks[i].posX - movingBlocks[i].halfSize, movingBlocks[i].posY - movingBlocks[i].halfSize);
        allBlocks[movingBlocks[i].blockIndex] = null;
        movingBlocks[i] = null;
        movingBlockCount--;
        // Keeps effects packed by moving the last entry into the freed index.
        if (i < movingBlockCount) {
            movingBlocks[i] = movingBlocks[movingBlockCount];
            movingBlocks[movingBlockCount] = null;
        }
    }

    // Triggers every distinct block bordering the given block once.
    static final int tryActivateBlock(int index, short[][] map) {
        // Returns -1 when the block is missing, its stats[0] is not 2, or its cooldown is still
        // positive; otherwise it triggers neighbours and returns 1.
        if (allBlocks[index] == null) {
            return -1;
        }
        if (allBlocks[index].stats[0] == 2) {
            if (allBlocks[index].timer > 0) {
                return -1;
            }
            // Brings a negative cooldown up to 0.
            allBlocks[index].timer = 0;
            int col = allBlocks[index].tileX;
            int row = allBlocks[index].tileY;
            int width = allBlocks[index].width;
            int height = allBlocks[index].height;
            // Holds up to 20 distinct neighbour indexes so that a neighbour touching several edges
            // is hit only once. If more than 20 appear, the extra ones are not recorded and may be
            // hit again.
            int[] handled = new int[20];
            for (int i = 0; i < handled.length; i++) {
                handled[i] = -1;
            }
            // Scans the rows just above and just below the block from col-1 to col+width, which
            // includes the four corners. Example: col 3, width 2 scans x = 2..5.
            for (int x = col - 1; x <= col + width; x++) {
                if (x >= 0 && x < map.length) {
                    // Bounds are checked against the map size, and a cell value above -1 names a
                    // neighbouring block. Each new neighbour gets 30 damage from source 2 with no
                    // walker.
                    if (row - 1 >= 0 && row - 1 < map[0].length && map[x][row - 1] > -1) {
                        short neighbor = map[x][row - 1];
                        boolean seen = false;
                        for (int k = 0; k < handled.length; k++) {
                            if (neighbor == handled[k]) {
                                seen = true;
                            }
                        }
                        if (!seen) {
                            for (int k = 0; k < handled.length; k++) {
                                if (handled[k] == -1) {
                                    handled[k] = neighbor;
                                    break;
                                }
                            }
                            hitBlock(neighbor, null, 30, 2);
                        }
                    }
                    if (row + height >= 0 && row + height < map[0].length && map[x][row + height] > -1) {
                        short neighbor = map[x][row + height];
                        boolean seen = false;
                        for (int k = 0; k < handled.length; k++) {
                            if (neighbor == handled[k]) {
                                seen = true;
                            }
                        }
                        if (!seen) {
                            for (int k = 0; k < handled.length; k++) {
                                if (handled[k] == -1) {
                                    handled[k] = neighbor;
                                    break;
                                }
                            }
                            hitBlock(neighbor, null, 30, 2);
                        }
                    }
                }
            }
            // Scans the columns just left and right of the block over its own rows; the corners
            // were already covered by the row scan.
            for (int y = row; y < row + height; y++) {
                if (y >= 0 && y < map[0].length) {
                    if (col - 1 >= 0 && col - 1 < map.length && map[col - 1][y] > -1) {
                        short neighbor = map[col - 1][y];
                        boolean seen = false;
                        for (int k = 0; k < handled.length; k++) {
                            if (neighbor == handled[k]) {
                                seen = true;
                            }
                        }
                        if (!seen) {
                            for (int k = 0; k < handled.length; k++) {
                                if (handled[k] == -1) {
                                    handled[k] = neighbor;
                                    break;
                                }
                            }
                            hitBlock(neighbor, null, 30, 2);
                        }
                    }
                    if (col + width >= 0 && col + width < map.length && map[col + width][y] > -1) {
                        short neighbor = map[col + width][y];
                        boolean seen = false;
                        for (int k = 0; k < handled.length; k++) {
                            if (neighbor == handled[k]) {
                                seen = true;
                            }
                        }
                        if (!seen) {
                            for (int k = 0; k < handled.length; k++) {
                                if (handled[k] == -1) {
                                    handled[k] = neighbor;
                                    break;
                                }
                            }
                            hitBlock(neighbor, null, 30, 2);
                        }
                    }
                }
            }
            return 1;
        }
        return -1;
    }

    // Applies a hit to a block; coordinates use 8.8 fixed point with 1792 (7 << 8) per tile.
    static final void hitBlock(int index, Walker walker, int damage, int source) {
        // A walker's chainCount is read before any increment below, so every effect from this
        // call gets the same count.
        int counter = 0;
        if (walker != null) {
            counter = walker.chainCount;
        }
        int offsetCol = 0;
        int offsetRow = 0;
        // A negative index or a missing block makes the whole call do nothing.
        if (index >= 0 && allBlocks[index] != null) {
            if (walker != null) {
                if (gameKind == 0) {
                    allBlocks[index].lastUpward = walker.upward;
                }
                allBlocks[index].hitBy(walker);
            }
            if (allBlocks[index].layer > 0) {
                // A block on another layer uses that layer's origin, converted from fixed point to
                // whole units with >> 8, to offset every position below.
                offsetCol = waveTable[allBlocks[index].layer - 1][13] >> 8;
                offsetRow = waveTable[allBlocks[index].layer - 1][14] >> 8;
                short[][] map = layerBlocks[allBlocks[index].layer - 1];
            } else {
                short[][] map = baseBlocks;
            }
            // Kinds 10 and 11 must first be placed at the walker's position relative to the layer.
            // If placement fails the call ends before any damage is done.
            switch (allBlocks[index].type) {
                case 10:
                case 11:
                    if (walker != null) {
                        if (!allBlocks[index].isInside(walker.posX - (offsetCol << 8), walker.posY - (offsetRow << 8))) {
                            return;
                        }
                        allBlocks[index].combo = walker.chainCount;
                        walker.chainCount++;
                    } else if (source == 1) {
                        switch (allBlocks[index].stats[0]) {
                            case 16:
                            case 17:
                            case 18:
                                return;
                            default:
                                break;
                        }
                    }
                    // A block in a slot stores col and row as fixed-point coordinates plus an
                    // offset; otherwise they are tile indexes scaled by 1792. Example: col 2 gives
                    // 3584 + 9472 = 13056, which is (2*7+37) << 8.
                    if (allBlocks[index].stats[0] == -1) {
                        if (allBlocks[index].ownerIndex >= 0) {
                            spawnMarker(allBlocks[index].tileX + 9472 + (offsetCol << 8) + allBlocks[index].shiftX, allBlocks[index].tileY + 10752 + (offsetRow << 8) + allBlocks[index].shiftY, levelInfo[level][8], index, counter);
                            break;
                        }
                        spawnMarker((allBlocks[index].tileX * 1792) + 9472 + (offsetCol << 8), (allBlocks[index].tileY * 1792) + 10752 + (offsetRow << 8), levelInfo[level][8], index, counter);
                        break;
                    }
                    // A negative cooldown is cleared here; only stats[0] 2 restarts it at 5 with
                    // an effect, and a hit with no walker sets it to 1.
                    if (allBlocks[index].timer < 0) {
                        if (allBlocks[index].stats[0] == 2) {
                            allBlocks[index].timer = 5;
                            spawnMarker((allBlocks[index].tileX * 1792) + 9472 + (offsetCol << 8), (allBlocks[index].tileY * 1792) + 10752 + (offsetRow << 8), levelInfo[level][8], index, counter);
                            break;
                        }
                        if (walker == null) {
                            allBlocks[index].timer = 1;
                            break;
                        }
                        allBlocks[index].timer = 0;
                    }
                    break;
                default:
                    break;
            }
            // Damage -1 asks for the default: 10, or 20 for source 1 during a bonus level,
            // replaced by walker.computeDamage() when a walker is given.
            if (damage == -1) {
                damage = 10;
                if (source == 1 && shotLevel > 0) {
                    damage = 20;
                }
                if (walker != null) {
                    damage = walker.computeDamage();
                }
            }
            levelDirty = true;
            // Saved so that a spawning block whose countdown has not run out can get its hit
            // points back below.
            int savedHits = allBlocks[index].hitPoints;
            int effectId = -1;
            // These branches exclude each other; kinds 19, 22 and block kind 12 take no damage
            // here, so they break only if their hits are already 0 or below.
            if (allBlocks[index].stats[0] == 19) {
                allBlocks[index].linked = true;
                activateGroup(allBlocks[index].layer, allBlocks[index].ownerIndex);
                allBlocks[index].flipped = true;
            } else if (allBlocks[index].stats[0] == 22) {
                allBlocks[index].pressure++;
            } else if (allBlocks[index].drawable) {
                allBlocks[index].hitPoints -= damage;
                // A damaged block with kinds[3] 0 and fewer than two neighbours breaks at once,
                // whatever damage remains.
                if (allBlocks[index].stats[3] == 0 && allBlocks[index].countCells() < 2) {
                    allBlocks[index].hitPoints = -1;
                }
            } else if (allBlocks[index].type == 12) {
                allBlocks[index].locked = true;
            }
            // On a break the kind chooses the effect: kinds 2 and 3 use levelInfo column 9, kinds
            // 0, 1 and 4 to 7 use column 8, and other kinds get no effect or sound.
            if (allBlocks[index].hitPoints <= 0) {
                switch (allBlocks[index].type) {
                    case 0:
                    case 1:
                        effectId = levelInfo[level][8];
                        SoundManager.playSound(-2, 1);
                        break;
                    case 2:
                    case 3:
                        effectId = levelInfo[level][9];
                        SoundManager.playSound(-2, 1);
                        break;
                    case 4:
                    case 5:
                        effectId = levelInfo[level][8];
                        SoundManager.playSound(-2, 1);
                        break;
                    case 6:
                    case 7:
                        effectId = levelInfo[level][8];
                        SoundManager.playSound(-2, 1);
                        break;
                    default:
                        break;
                }
                if (effectId >= 0) {
                    if (allBlocks[index].ownerIndex >= 0) {
                        spawnMarker(allBlocks[index].tileX + 9472 + (offsetCol << 8) + allBlocks[index].shiftX, allBlocks[index].tileY + 10752 + (offsetRow << 8) + allBlocks[index].shiftY, effectId, index, counter);
                    } else {
                        spawnMarker((allBlocks[index].tileX * 1792) + 9472 + (offsetCol << 8), (allBlocks[index].tileY * 1792) + 10752 + (offsetRow << 8), effectId, index, counter);
                    }
                }
                // A spawning block (stats[0] 3 with pending set) acts only when it has no effect
                // or its effect has finished.
                if (allBlocks[index].stats[0] == 3 && allBlocks[index].pendingEntity != null) {
                    if (allBlocks[index].extraEffect == null || allBlocks[index].extraEffect.state == 0) {
                        spawnMarker((allBlocks[index].tileX * 1792) + 9472 + (offsetCol << 8), (allBlocks[index].tileY * 1792) + 10752 + (offsetRow << 8), levelInfo[level][8], index, counter);
                        int spawnCount = allBlocks[index].takeBonus();
                        // When the countdown is over, the block is removed for good and
                        // spreadBlock is run on the map of the block's own layer.
                        if (allBlocks[index].bonusesLeft <= 0) {
                            allBlocks[index].hitPoints = -1;
                            allBlocks[index].pendingEntity = null;
                            if (allBlocks[index].layer == 0) {
                                addBlock(allBlocks[index].tileX, allBlocks[index].tileY, allBlocks[index].width, allBlocks[index].height, randomRange(6, 5), baseBlocks, allBlocks[index].layer);
                            } else {
                                addBlock(allBlocks[index].tileX, allBlocks[index].tileY, allBlocks[index].width, allBlocks[index].height, randomRange(6, 5), layerBlocks[allBlocks[index].layer - 1], allBlocks[index].layer);
                            }
                        }
                        if (spawnCount > 0) {
                            // Spawns at the bottom centre of the block's tile: half a tile (896)
                            // right and one tile down from its top-left corner.
                            dropItemAt(spawnCount, (allBlocks[index].tileX * 1792) + 896 + 9472, (allBlocks[index].tileY + 1) * 1792 + 10752, offsetCol, offsetRow, true);
                        }
                    }
                    // While the countdown is positive, the block gets back its hit points and a
                    // negative cooldown, so it survives this hit.
                    if (allBlocks[index].bonusesLeft > 0) {
                        allBlocks[index].hitPoints = savedHits;
                        allBlocks[index].timer = -1;
                    }
                }
                // A block that stays broken with a negative cooldown is given cooldown 0 and takes
                // the walker's next link index.
                if (allBlocks[index].hitPoints <= 0 && allBlocks[index].timer < 0) {
                    allBlocks[index].timer = 0;
                    if (walker != null) {
                        allBlocks[index].combo = walker.chainCount;
                        walker.chainCount++;
                    }
                }
            } else {
                // A block that survives with hit points left moves on through advance().
                allBlocks[index].upgrade();
            }
            // Creates an effect entity only when the block's spec asks for one and no earlier
            // effect is still running.
            if (index >= 0 && allBlocks[index] != null && enemyTable[allBlocks[index].dataIndex][12] >= 0 && (allBlocks[index].extraEffect == null || allBlocks[index].extraEffect.state == 0)) {
                allBlocks[index].extraEffect = new GameEntity((byte) 1, 0, 0, new int[]{enemyTable[allBlocks[index].dataIndex][13], 0, 0},
                        (short) (byte) (69 + (byte) enemyTable[allBlocks[index].dataIndex][8]));
                // Uses (col*7+37) << 8 and (row*7+42) << 8, the same origin as 9472 and 10752
                // above, but without the layer offsets.
                allBlocks[index].extraEffect.setPosition(allBlocks[index].tileX * 7 + 37 << 8, allBlocks[index].tileY * 7 + 39 + 1 + 2 << 8);
            }
            levelDirty = true;
        }
    }



	/**
	 * Sets activation to 1 on every type-19 block of a group, but only when each such block is
	 * already removed or has activation of 0 or more; one type-19 block with activation -1 that is
	 * not removed leaves the whole group unchanged. A groupId of 0 or more takes the blocks from
	 * pieceGroups[groupId].ids; a negative groupId instead scans all blocks whose group equals layerIndex.
	 */
	private static final void activateGroup(int layerIndex, int groupId)
	{
		boolean condition = true;

		if (groupId >= 0)
		{
			int[] ids = pieceGroups[groupId].ids;

			Block b;

			for (int i = 0; i < ids.length; i++)
			{
				if (ids[i] >= 0)
				{
					b = allBlocks[ids[i]];

					if (b.stats[0] == 19)
					{
						if (b.rewarded || b.ownerIndex >= 0) continue;

						condition = false;

						break;
					}
				}
			}

			if (condition)
			{
				for (int i = 0; i < ids.length; i++)
				{
					if (ids[i] >= 0)
					{
						b = allBlocks[ids[i]];

						if (b.stats[0] == 19)
						{
							b.ownerIndex = 1;
						}
					}
				}
			}
		}
		else
		{
			for (int i = 0; i < blockSlotCount; i++)
			{
				if (allBlocks[i] == null) continue;

				if (allBlocks[i].layer == layerIndex && allBlocks[i].stats[0] == 19)
				{
					if (allBlocks[i].rewarded || allBlocks[i].ownerIndex >= 0) continue;

					condition = false;

					break;
				}
			}

			if (condition)
			{
				for (int i = 0; i < blockSlotCount; i++)
				{
					if (allBlocks[i] == null) continue;

					if (allBlocks[i].layer == layerIndex && allBlocks[i].stats[0] == 19)
					{
						allBlocks[i].ownerIndex = 1;
					}
				}
			}
		}
	}

	private static final void setupLevel(int level)
	{
		bonusLevel = false;

		if ((gameKind == 9 || gameKind == 10 || gameKind == 7) && level == 56)
		{
			bonusLevel = true;

			widthValue = 1;
		}

		if (gameKind == 9)
		{
			// Taken before currentCell is overwritten below, so it holds the previous level.
			resumeCell = currentCell;

			setFontPalettes();
		}

		updateSpeedLimits();

		currentScore = storedScore;

		tickCount = 0;

		sequenceEnabled = true;

		keyCollected = false;
		giftCollected = 0;

		rampDone = true;

		speedBoost = 0;

		levelDirty = true;

		revealRow = 0;
		introHintPending = true;
		shotReady = false;

		resetQueue();

		resetCounters();

		barrierLevel = 0;
		barrierTimer = 0;
		barrierFlicker = 0;

		// The added time builds on the budget left from the previous level, so 180000 becomes
		// 210000.
		if (gameKind == 3 && paintCount > 1)
		{
			remainingMs += 30000L;
		}

		else remainingMs = 180000L;

		wasPenalized = false;

		dropCount = 0;

		// Set before initEntities and loadLevel, which run after it.
		currentCell = level;

		initEntities();

		if (bonusLevel)
		{
			roundsLost = 0;
			roundsWon = 0;
		}

		movingBlocks = new Walker[10];
		movingBlockCount = 0;

		loadLevel(level);

		sizeTimer = 0L;

		liveBalls = new Walker[32];
		visualEffects = new GameEntity[170];
		enemies = new GameEntity[150];
		playerShots = new GameEntity[50];
		fallingItems = new GameEntity[50];
		shownLabels = new GameEntity[5];
		burstParticles = new GameEntity[5];

		GameEntity.names = new String[5];
		labels = new String[5];
		labelValues = new int[5];
		labelStyles = new int[5];
		labelPosX = new int[5];
		labelPosY = new int[5];
		labelDirs = new int[5];

		labelCount = 0;
		labelDelay = 0;

		labelTimer = 7;

		roundRunning = false;
		showStartPrompt = true;

		stallTimer = -1;

		paddleSlots[0] = new Actor(false, 0);

		catchCount = 1;

		// Modes 9 and 3 start from 62 and the others from 1. Modes 5, 2, 0, 1 and 8 then replace
		// this below, so only the remaining modes keep the starting value.
		hudDirty = (gameKind != 9 && gameKind != 3) ? 1 : 62;

		System.out.println(" mode = " + gameKind + " " + 3);

		if (gameKind == 5)
		{
			initOpponent();

			hudDirty = 336;
		}

		else if (gameKind == 2)
		{
			initGroups();

			hudDirty = 182;
		}

		else if (gameKind == 0)
		{
			paddleSlots[2] = new Actor(false, 2);
			paddleSlots[2].posY = 11264;

			paddleSlots[2].addFlag(1);

			hudDirty = 118;
		}

		else if (gameKind == 1 || gameKind == 8)
		{
			hudDirty = 118;
		}

		savedHudMask = hudDirty;

		if (extraPaddles)
		{
			paddleSlots[3] = new Actor(false, 3);
			paddleSlots[3].jumpY = 38400;
			paddleSlots[3].posY = 11264;
			paddleSlots[3].addFlag(1);

			paddleSlots[1] = new Actor(false, 1);
			paddleSlots[1].jumpY = -38400;
			paddleSlots[1].addFlag(1);
		}

		// Creates the player walker at the first layer's x with speed computeSpeed()/3. It goes in at
		// the current liveBallCount, which is then advanced past it.
		liveBalls[liveBallCount] = new Walker(paddleSlots[0].posX, 72320, computeSpeed() / 3, computeSpeed(), (byte) 0);

		liveBalls[liveBallCount].onPaddle = true;
		liveBalls[liveBallCount].owner = paddleSlots[0];

		// gameMode 0 skips the difficulty flags, and any newBallLevel other than 1 to 3 adds none.
		if (gameKind != 0)
		{
			switch (newBallLevel)
			{
				case 1:
					liveBalls[liveBallCount].applyFlags(256);

					break;

				case 2:
					liveBalls[liveBallCount].applyFlags(2);

					break;

				case 3:
					liveBalls[liveBallCount].applyFlags(1);

					break;

				default:
					break;
			}
		}

		liveBalls[liveBallCount].attachTo();
		liveBallCount++;

		orderIndex = -1;
		pageIndex = -1;
		lastTick = -1L;
		shownSecond = -1;
		shownLives = -1;
		keyHeld = 0;
		keysPressed = 0;
		keysReleased = 0;

		repaintMask = -1;

		SoundManager.stopAll();

		if (bonusLevel)
		{
			applyAction(widthValue);

			levelMusic = 22;
		}

		else levelMusic = 15 + levelInfo[GameState.level][11];

		// A level of another size cannot reuse the cached level image
		if (selectedIndex != gridWidth || previousIndex != gridHeight)
		{
			levelImage = null;
			levelGraphics = null;
		}

		// Redraws the back buffer into the reused level image, clipped to the map size in 7-pixel
		// tiles plus 2 rows of pixels.
		if (levelImage != null && levelBackdrop != null && levelGraphics != null)
		{
			levelGraphics.setClip(0, 0, gridWidth * 7, gridHeight * 7 + 2);

			levelGraphics.drawImage(levelBackdrop, -37, -42, 0);
		}

		System.gc();
	}

	/**
	 * Builds one pending tile layer over several calls: first releases the current blocks and effects,
	 * then places one column per call, then attaches the spawn entries of that layer.
	 **/
	private static final void loadTileLayer(int frameIndex)
	{
		if (pendingLayers == null || frameIndex >= pendingLayers.length || pendingLayers[frameIndex] == null) return;

		// Stage 0 clears everything placed so far: every block referenced by baseBlocks, the effect
		// queue and the effect walkers.
		if (layerLoadStage == 0)
		{
			for (int i = 0; i < baseBlocks.length; i++)
			{
				for (int col = 0; col < baseBlocks[i].length; col++)
				{
					releaseBlock(baseBlocks[i][col], 0);
				}
			}

			for (int i = 0; i < entityCount; i++)
				entities[i] = null;

			entityCount = 0;

			// removeEffect removes the entry, so the same index is released again
			for (int i = 0; i < movingBlockCount; i++)
			{
				removeEffect(i); i--;
			}

			layerLoadStage++;
		}

		else if (layerLoadStage == 1)
		{
			if (layerLoadRow < pendingLayers[frameIndex][0].length)
			{
				for (int i = 0; i < pendingLayers[frameIndex].length; i++)
				{
					// Tile references are stored 1-based in the low byte, so 0 becomes -1 and the
					// cell is skipped.
					int index = (pendingLayers[frameIndex][i][layerLoadRow] & 0xff) - 1;

					if (index >= 0)
					{
						int specIndex = findTileIndex(tileCodeTable[index] & 0x0F, (tileCodeTable[index] & 0xff) >> 4);

						if (specIndex >= 0)
						{
							int lastX;
							int lastY;
							boolean rightFound = false;

							// When actorSpec gives neither rows (index 6) nor columns (index 7),
							// both sizes are found by scanning from the block's own cell to the
							// first marker. If no marker is found, the loop leaves j at the row
							// count or k at the column count.
							if (enemyTable[specIndex][6] == 0 && enemyTable[specIndex][7] == 0)
							{
								// Block size is given by end markers: 14 closes the rows, 15 the columns
								for (lastX = i; lastX < pendingLayers[frameIndex].length; lastX++)
								{
									if (pendingLayers[frameIndex][lastX][layerLoadRow] > 0
											&& (((tileCodeTable[pendingLayers[frameIndex][lastX][layerLoadRow] - 1] & 0xff) >> 4) == 14))
									{
										rightFound = true;

										break;
									}
								}

								for (lastY = layerLoadRow; lastY < pendingLayers[frameIndex][0].length; lastY++)
								{
									if (pendingLayers[frameIndex][i][lastY] > 0
											&& (((tileCodeTable[pendingLayers[frameIndex][i][lastY] - 1] & 0xff) >> 4) == 15))
									{
										rightFound = true;

										break;
									}
								}
							}

							else if (enemyTable[specIndex][6] == 0)
							{
								lastY = layerLoadRow;

								for (lastX = i; lastX < pendingLayers[frameIndex].length
										&& !(pendingLayers[frameIndex][lastX][layerLoadRow] > 0
												&& (((tileCodeTable[pendingLayers[frameIndex][lastX][layerLoadRow] - 1] & 0xff) >> 4) == 14)); lastX++);
							}

							else if (enemyTable[specIndex][7] == 0)
							{
								lastX = i;

								for (lastY = layerLoadRow; lastY < pendingLayers[frameIndex][0].length
										&& !(pendingLayers[frameIndex][i][lastY] > 0
										&& ((tileCodeTable[pendingLayers[frameIndex][i][lastY] - 1] & 0xff) >> 4) == 15); lastY++);
							}

							else
							{
								// A fixed size from actorSpec gives the last row and column
								// directly; for example, rows 2 and columns 3 at row 4, column 5
								// give j = 5 and k = 7.
								lastX = i + enemyTable[specIndex][6] - 1;
								lastY = layerLoadRow + enemyTable[specIndex][7] - 1;

								rightFound = true;
							}

							// A low nibble of 15 removes rather than places: it frees the block
							// and every cell whose position falls on this tile.
							if ((tileCodeTable[index] & 0x0F) == 15)
							{
								if (baseBlocks[i][layerLoadRow] >= 0)
								{
									releaseBlock(baseBlocks[i][layerLoadRow], 0);
								}

								for (int groupIndex = 0; groupIndex < pieceGroups.length; groupIndex++)
								{
									if (pieceGroups[groupIndex] != null && pieceGroups[groupIndex].params[1] / 1792 == i && pieceGroups[groupIndex].params[2] / 1792 == layerLoadRow)
									{
										releaseGroup(groupIndex);
									}
								}
							}

							else
							{
								// Frees whatever overlaps the new block, markers included, before
								// adding it, so the grid never holds two blocks on one cell.
								releaseRegion(i, layerLoadRow, lastX + 1, lastY + 1);

								addBlock(i, layerLoadRow, lastX - i + 1, lastY - layerLoadRow + 1, pendingLayers[frameIndex][i][layerLoadRow] & 0xff, baseBlocks, 0);
							}
						}
					}
				}

				layerLoadRow++;
			}

			else
			{
				layerLoadStage++;
			}
		}

		else if (layerLoadStage == 2)
		{
			for (int i = 0; i < spawnEntries.length / 4; i++)
			{
				if (spawnEntries[i * 4] == frameIndex + 1)
				{
					if (baseBlocks[spawnEntries[i * 4 + 1]][spawnEntries[i * 4 + 2]] >= 0)
					{
						for (int j = 0; j < 4; j++)
						{
							// Takes the first zero entry among the block's four spawn slots; a
							// fifth spawn for the same block is dropped.
							if (allBlocks[baseBlocks[spawnEntries[i * 4 + 1]][spawnEntries[i * 4 + 2]]].bonusItems[j] == 0)
							{
								allBlocks[baseBlocks[spawnEntries[i * 4 + 1]][spawnEntries[i * 4 + 2]]].bonusItems[j] = (short) spawnEntries[i * 4 + 3];

								break;
							}
						}
					}
				}
			}

			pendingLayers[frameIndex] = null;

			boolean allCleared = true;

			for (int i = 0; i < pendingLayers.length; i++)
			{
				if (pendingLayers[i] != null)
				{
					allCleared = false;

					break;
				}
			}

			// pendingLayers becomes null only once every pending layer has been consumed.
			if (allCleared)
			{
				pendingLayers = null;
			}

			animId = -1;
		}
	}

	/**
	 * Frees every block whose index is found from fromX to toX and from fromY to toY; both end
	 * values are exclusive.
	 */
	private static final void releaseRegion(int fromX, int fromY, int toX, int toY)
	{
		for (int j = fromX; j < toX; j++)
		{
			for (int k = fromY; k < toY; k++)
			{
				if (baseBlocks[j][k] >= 0)
				{
					releaseBlock(baseBlocks[j][k], 0);
				}
			}
		}
	}

	/**
	 * Frees each block listed by the cell with status -1, so baseBlocks is not scanned, then clears
	 * the cell slot.
	 */
	private static final void releaseGroup(int groupIndex)
	{
		if (pieceGroups[groupIndex] != null && pieceGroups[groupIndex].ids != null)
		{
			for (int j = 0; j < pieceGroups[groupIndex].ids.length; j++)
			{
				if (pieceGroups[groupIndex].ids[j] >= 0)
				{
					releaseBlock(pieceGroups[groupIndex].ids[j], -1);
				}
			}

			pieceGroups[groupIndex] = null;
		}
	}

	/** Frees a block and, for status 0, clears its entries in the base map **/
	private static final void releaseBlock(int blockIndex, int statusCode)
	{
		if (blockIndex >= 0 && allBlocks[blockIndex] != null)
		{
			allBlocks[blockIndex].setLink(null);
			allBlocks[blockIndex].overlay = null;
			allBlocks[blockIndex].animEntity = null;
			allBlocks[blockIndex].extraEffect = null;

			allBlocks[blockIndex] = null;
		}

		// Any other status leaves baseBlocks untouched, as releaseGroup does with -1.
		if (statusCode == 0)
		{
			for (int j = 0; j < baseBlocks.length; j++)
			{
				for (int k = 0; k < baseBlocks[0].length; k++)
				{
					if (baseBlocks[j][k] == blockIndex)
					{
						baseBlocks[j][k] = -1;
					}
				}
			}
		}
	}

	/**
	 * Places blocks for a whole grid column by column, with the same sizing rules as stage 1 of
	 * loadTileLayer. Each block is recorded in map under groupId, and nothing is freed first.
	 */
	private static final void scanBlocks(short[][] tiles, short[][] map, int groupId)
	{
		int index = 0;
		int lastX;
		int lastY;
		int specIndex = -1;

		for (int y = 0; y < tiles[0].length; y++)
		{
			for (int x = 0; x < tiles.length; x++)
			{
				lastX = 0;
				index = (tiles[x][y] & 0xff) - 1;

				if (index >= 0)
				{
					specIndex = findTileIndex(tileCodeTable[index] & 0x0F, (tileCodeTable[index] & 0xff) >> 4);

					if (specIndex >= 0)
					{
						boolean rightFound = false;

						if (enemyTable[specIndex][6] == 0 && enemyTable[specIndex][7] == 0)
						{
							for (lastX = x; lastX < tiles.length; lastX++)
							{
								if (tiles[lastX][y] > 0
										&& (((tileCodeTable[tiles[lastX][y] - 1] & 0xff) >> 4) == 14))
								{
									rightFound = true;

									break;
								}
							}

							for (lastY = y; lastY < tiles[0].length; lastY++)
							{
								if (tiles[x][lastY] > 0
										&& (((tileCodeTable[tiles[x][lastY] - 1] & 0xff) >> 4) == 15))
								{
									rightFound = true;

									break;
								}
							}
						}

						else if (enemyTable[specIndex][6] == 0)
						{
							lastY = y;

							for (lastX = x; lastX < tiles.length; lastX++)
							{
								if (tiles[lastX][y] > 0
										&& (((tileCodeTable[tiles[lastX][y] - 1] & 0xff) >> 4) == 14))
								{
									rightFound = true;

									break;
								}
							}
						}

						else if (enemyTable[specIndex][7] == 0)
						{
							lastX = x;

							for (lastY = y; lastY < tiles[0].length
									&& !(tiles[x][lastY] > 0
									&& ((tileCodeTable[tiles[x][lastY] - 1] & 0xff) >> 4) == 15); lastY++);
						}

						else
						{
							lastX = x + enemyTable[specIndex][6] - 1;
							lastY = y + enemyTable[specIndex][7] - 1;

							rightFound = true;
						}

						addBlock(x, y, lastX - x + 1, lastY - y + 1, tiles[x][y] & 0xff, map, groupId);
					}
				}
			}
		}
	}

	/**
	 * tw and th are passed the row and column spans counted by the callers. clockFrames counts
	 * placed blocks: one for category 10 or below unless typeData[0] is 2, and one for a
	 * single-cell block or two for a larger one in categories 11 to 40.
	 */
	private static final void addBlock(int tx, int ty, int tw, int th, int tileRef, short[][] map, int groupId)
	{
		if (allBlocks == null)
		{
			return;
		}

		int slot;

		for (slot = 0; slot < allBlocks.length && allBlocks[slot] != null; slot++);

		int specIndex = findTileIndex(tileCodeTable[tileRef - 1] & 0x0F, (tileCodeTable[tileRef - 1] & 0xff) >> 4);

		if (specIndex >= 0)
		{
			allBlocks[slot] = new Block(tx, ty, tw, th, specIndex);

			if (allBlocks[slot].type <= 10)
			{
				if (allBlocks[slot].stats[0] != 2)
				{
					clockFrames++;
				}
			}

			else if (allBlocks[slot].type <= 40)
			{
				if (tw <= 1 && th <= 1)
				{
					clockFrames++;
				}

				else clockFrames += 2;
			}

			allBlocks[slot].gridMark = slot;
			allBlocks[slot].layer = groupId;

			// A negative group carries a link index instead
			if (groupId < 0)
			{
				// For example, -3 becomes linkIndex 2 with group 0.
				allBlocks[slot].ownerIndex = -groupId - 1;
				allBlocks[slot].layer = 0;
			}
		}

		byte code = tileCodeTable[tileRef - 1];

		// The scan keeps the last cell in tileIds whose code matches the block's tile, which is
		// the corner of its piece set.
		for (int j = 0; j < pathTable.length; j++)
		{
			for (int k = 0; k < pathTable[0].length; k++)
			{
				if ((pathTable[j][k] & 0xff) > 0 && (tileCodeTable[(pathTable[j][k] & 0xff) - 1] & 0xff) == (code & 0xff))
				{
					allBlocks[slot].tileRow = j;
					allBlocks[slot].tileCol = k;
				}
			}
		}

		if (allBlocks[slot].type == 13)
		{
			if (movingBlockCount < 10)
			{
				// Centers the effect on the block using 1792 units per tile: tx 2 and tw 2 give
				// 9472 + 3584 + 1792 = 14848.
				movingBlocks[movingBlockCount] = new Walker(9472 + tx * 1792 + (tw * 1792 >> 1), 10752 + ty * 1792 + (th * 1792 >> 1), 0, 0, (byte) 2);
				movingBlocks[movingBlockCount].blockIndex = slot;
				movingBlocks[movingBlockCount].animState = 0;
				movingBlockCount++;
			}
		}

		else if (allBlocks[slot].type == 12)
		{
			// Effect-queue blocks and effect walkers are not written into the map; only other
			// behaviors call applyTo. The queue holds at most 30 entries, and later ones are
			// skipped.
			if (entityCount < 30)
			{
				entities[entityCount++] = new GameEntity((byte) 11, 0, 0,
						new int[] { slot, tx * 1792, ty * 1792, tw * 1792, th * 1792, allBlocks[slot].stats[0] }, (short) 62);
			}
		}

		else
		{
			allBlocks[slot].markGrid(map);
		}

		if (slot >= blockSlotCount)
		{
			blockSlotCount = slot + 1;
		}
	}

	/**
	 * Returns the first actorSpec row whose tile number (index 1) and frame (index 2) both match,
	 * or -1.
	 */
	static final int findTileIndex(int tileNo, int tileFrame)
	{
		for (int k = 0; k < enemyTable.length; k++)
		{
			if (tileNo == enemyTable[k][1] && tileFrame == enemyTable[k][2])
			{
				return k;
			}
		}

		return -1;
	}

	/** Tile codes keep the frame in the high nibble and the tile number in the low one **/
	private static final int findTileCode(int tileNo, int tileFrame)
	{
		for (int i = 0; i < tileCodeTable.length; i++)
		{
			if (tileCodeTable[i] == (byte) ((byte) ((byte) tileFrame << 4) ^ (byte) tileNo))
				return i + 1;
		}

		return -1;
	}

	/**
	 * When xTile or yTile is negative, the piece set is found by searching tileIds for the code
	 * built from fTile and fType.
	 */
	static final void drawTile(Graphics g, int fTile, int fType, int ox, int oy, int tileWidth, int tileHeight, int xTile, int yTile)
	{
		byte tileNo = (byte) fTile;

		byte tileFrame = (byte) ((byte) fType << 4);

		byte code = (byte) (tileFrame ^ tileNo);

		if (xTile < 0 || yTile < 0)
		{
			for (int j = 0; j < pathTable.length; j++)
			{
				for (int k = 0; k < pathTable[0].length; k++)
				{
					if ((pathTable[j][k] & 0xff) > 0 && (tileCodeTable[(pathTable[j][k] & 0xff) - 1] & 0xff) == (code & 0xff))
					{
						xTile = j;
						yTile = k;
					}
				}
			}
		}

		if (xTile >= 0)
		{
			// Types 7 to 10 with tile numbers below 5 always draw two 7-pixel pieces side by side,
			// whatever the requested size.
			if (fType >= 7 && fType <= 10 && fTile < 5)
			{
				tileSprite.drawFrameAt(g, pathTable[xTile][yTile] - 1, ox, oy, 0);

				tileSprite.drawFrameAt(g, pathTable[xTile + 1][yTile] - 1, ox + 7, oy, 0);
			}

			else
			{
				// Edge pieces come from the first and last entry, inner pieces from the middle one
				for (int x = 0; x < tileWidth; x++)
				{
					for (int y = 0; y < tileHeight; y++)
					{
						int offX, offY;

						// For a width of 4, columns 0, 1, 2 and 3 take pieces 0, 1, 1 and 2; a
						// width of 1 only takes piece 0.
						if (x == 0)
							offX = 0;

						else if (x == tileWidth - 1)
							offX = 2;

						else offX = 1;

						if (y == 0)
							offY = 0;

						else if (y == tileHeight - 1)
							offY = 2;

						else offY = 1;

						// Piece ids of 0 mark an empty piece and are not drawn; others are shifted
						// down by one for the renderer.
						if (pathTable[xTile + offX][yTile + offY] > 0)
							tileSprite.drawFrameAt(g, pathTable[xTile + offX][yTile + offY] - 1, ox + x * 7, oy + y * 7, 0);
					}
				}
			}
		}
	}

	/**
	 * Uses the same piece layout as drawTile but fills each non-empty piece with a solid white 7x7
	 * rectangle instead of drawing it.
	 */
	static final void fillTile(Graphics g, int fTile, int fType, int ox, int oy, int tileWidth, int tileHeight, int filterSide)
	{
		int xTile = -1, yTile = -1;

		byte tileNo = (byte) fTile;

		byte tileFrame = (byte) ((byte) fType << 4);

		byte code = (byte) (tileFrame ^ tileNo);

		// Always searches for the piece set, since this method takes no tile position.
		for (int j = 0; j < pathTable.length; j++)
		{
			for (int k = 0; k < pathTable[0].length; k++)
			{
				if ((pathTable[j][k] & 0xff) > 0 && (tileCodeTable[(pathTable[j][k] & 0xff) - 1] & 0xff) == (code & 0xff))
				{
					xTile = j;
					yTile = k;
				}
			}
		}

		if (xTile >= 0)
		{
			g.setColor(16777215);

			if (fType >= 7 && fType <= 10 && fTile < 5)
			{
				g.fillRect(ox, oy, 7, 7);
				g.fillRect(ox + 7, oy, 7, 7);
			}

			else
			{
				for (int xOff = 0; xOff < tileWidth; xOff++)
				{
					for (int yOff = 0; yOff < tileHeight; yOff++)
					{
						int x, y;

						if (xOff == 0)
							x = 0;

						else if (xOff == tileWidth - 1)
							x = 2;

						else x = 1;

						if (yOff == 0)
							y = 0;

						else if (yOff == tileHeight - 1)
							y = 2;

						else y = 1;

						if (pathTable[xTile + x][yTile + y] > 0)
							g.fillRect(ox + xOff * 7, oy + yOff * 7, 7, 7);
					}
				}
			}
		}
	}



  /**
   * Parses the given level into the static grids, blocks, spawn and sprite tables, then loads
   * images for any locked entry the level refers to.
   */
  private static final void loadLevel(int level) {
    lockedGift = 0;
    pixelBuffer = null;
    pieceGroups = null;
    pieceGroupCount = 0;
    savedHudMask = 1;
    // A previous level image is drawn once more into backGraphics before its reference is dropped.
    if (levelImage != null) {
      backGraphics.setClip(0, 0, 240, 300);
      backGraphics.drawImage(levelImage, 37, 22, 0);
    }
    levelImage = null;
    levelGraphics = null;
    revealing = true;
    revealRow = 0;
    allBlocks = null;
    // Each level starts with a fresh 1000-slot block table, which scanBlocks fills for the base
    // grid, the layers and the groups in that order.
    allBlocks = new Block[1000];
    blockSlotCount = 0;
    baseTiles = null;
    baseBlocks = null;
    layerTiles = null;
    layerBlocks = null;
    layerMasks = null;
    layerBlockSlots = null;
    savedLayerBlockSlots = null;
    entities = new GameEntity[30];
    entityCount = 0;
    // Every readChunk call below depends on this open pack; it is closed at the end even when
    // a loader caught an exception.
    loadResource("/l", false);
    // The tile tables load only when one of them is missing, so later levels reuse them.
    if (tileCodeTable == null || pathTable == null) {
      tileCodeTable = readChunk(0, false);
      for (int i = 0; i < tileCodeTable.length; i++) {
        tileCodeTable[i] = (byte) (tileCodeTable[i] & 0xFF);
      }
      // Grid entries start with width and height bytes, then two unused bytes, so the row-major
      // cells begin at offset 4.
      byte[] data = readChunk(59, false);
      byte w = data[0];
      byte h = data[1];
      pathTable = new short[w][h];
      byte[] tiles = new byte[w * h];
      System.arraycopy(data, 4, tiles, 0, w * h);
      for (int i = 0; i < h; i++) {
        for (int j = 0; j < w; j++) {
          pathTable[j][i] = (short) (nextTileValue(tiles[j + i * w]) & 0xFF);
        }
      }
    }
    // Modes 0 and 5 take the random layout; mode 2 and the choice modes have their own loaders.
    if (gameKind != 0 && gameKind != 5) {
      if (gameKind == 2) {
        loadMapData(level);
      } else if (gameKind != 3 && gameKind != 8 && gameKind != 1 && gameKind != 4 && gameKind != 6) {
        try {
          pendingLayerCount = 0;
          blockLayerCount = 0;
          // Level 0 reads entry 2, level 1 reads entry 3, and so on; the header bytes are read
          // signed here.
          byte[] data = readChunk(2 + level, false);
          gridWidth = data[0];
          gridHeight = data[1];
          pendingLayerCount = data[2];
          blockLayerCount = data[3];
          byte[] tiles = new byte[gridWidth * gridHeight];
          System.arraycopy(data, 4, tiles, 0, gridWidth * gridHeight);
          // baseTiles holds the shifted tile values, where 0 means empty, and baseBlocks starts at
          // -1 so scanBlocks can record block indices.
          baseTiles = new short[gridWidth][gridHeight];
          baseBlocks = new short[gridWidth][gridHeight];
          for (int i = 0; i < baseBlocks.length; i++) {
            for (int j = 0; j < baseBlocks[0].length; j++) {
              baseBlocks[i][j] = -1;
            }

          }
          initialBlockCount = 0;
          for (int i = 0; i < gridHeight; i++) {
            for (int j = 0; j < gridWidth; j++) {
              // For example, a stored byte of 5 becomes 6, and 0xFF becomes 0 (empty).
              baseTiles[j][i] = (short) (nextTileValue(tiles[j + i * gridWidth]) & 0xFF);

              if (baseTiles[j][i] != 0) {
                initialBlockCount++;
              }
            }
          }

          int length = data.length;
          int offset = 4 + gridWidth * gridHeight;
          pendingLayers = null;
          layerTiles = null;
          animId = -1;
          // Layer arrays exist only for positive counts, so levels with no extra layers leave
          // pendingLayers and layerTiles null.
          if (pendingLayerCount > 0) {
            pendingLayers = new short[pendingLayerCount][][];
          }
          if (blockLayerCount > 0) {
            layerTiles = new short[blockLayerCount][][];
          }
          for (int l = 0; l < pendingLayerCount + blockLayerCount; l++) {
            // Layer l follows the base grid and the layers before it; with a 10x20 map, layer 0
            // starts at 204 and layer 1 at 404.
            int start = 4 + gridWidth * gridHeight * (l + 1);
            byte[] layer = new byte[gridWidth * gridHeight];
            System.arraycopy(data, start, layer, 0, gridWidth * gridHeight);
            // The first pendingLayerCount layers fill pendingLayers and the rest fill layerTiles.
            if (l < pendingLayerCount) {
              pendingLayers[l] = new short[gridWidth][gridHeight];
            } else {
              layerTiles[l - pendingLayerCount] = new short[gridWidth][gridHeight];
            }
            for (int y = 0; y < gridHeight; y++) {
              for (int x = 0; x < gridWidth; x++) {
                if (l < pendingLayerCount) {
                  pendingLayers[l][x][y] = (short) (nextTileValue(layer[x + y * gridWidth]) & 0xFF);
                } else {
                  layerTiles[l - pendingLayerCount][x][y] = (short) (nextTileValue(layer[x + y * gridWidth]) & 0xFF);
                }
              }
            }
          }
          // The base grid's blocks get layer id 0; each layerTiles layer gets id l + 1, and groups get
          // negative ids.
          scanBlocks(baseTiles, baseBlocks, 0);
          spawnEntries = new int[100];
          // Each layerTiles layer gets its own -1 filled index grid, so item records can find that
          // layer's blocks.
          if (blockLayerCount > 0) {
            layerBlocks = new short[blockLayerCount][][];
            layerMasks = new int[4];
            layerBlockSlots = new int[blockLayerCount][4];
            savedLayerBlockSlots = new int[blockLayerCount][4];
            for (int l = 0; l < blockLayerCount; l++) {
              layerBlocks[l] = new short[gridWidth][gridHeight];
              for (int x = 0; x < gridWidth; x++) {
                for (int y = 0; y < gridHeight; y++) {
                  layerBlocks[l][x][y] = -1;
                }
              }
              scanBlocks(layerTiles[l], layerBlocks[l], l + 1);
            }
          }
          int spawnIndex = 0;
          pieceGroups = new GameEntity[10];
          int spriteIndex = 0;
          if (layerTiles != null && layerTiles.length > 0) {
            waveTable = new int[layerTiles.length][];
          } 
          // Records start three bytes past the end of the last grid.
          int dataStart = 4 + gridWidth * gridHeight * (pendingLayerCount + blockLayerCount + 1) + 3;
          if (dataStart < length) {
            byte[] tail = new byte[length - dataStart];
            System.arraycopy(data, dataStart, tail, 0, length - dataStart);
            int pos = 0;
            // Each record starts with a type byte: 20 and 21 place items, 30, 22 and 31 go to
            // helpers that return the next position, 8 lists sprite values, and 1 is skipped as
            // three bytes.
            while (pos < tail.length) {
              if (tail[pos] == 20 || tail[pos] == 21) {
                int codeBank = 0;
                if (tail[pos] == 21) {
                  codeBank = 1;
                }
                // An item record holds the type, one skipped byte, little-endian 16-bit x and y,
                // one skipped byte, and a 16-bit code.
                pos += 2;
                int itemX = (tail[pos++] & 0xFF) + ((tail[pos++] & 0xFF) << 8);
                int itemY = (tail[pos++] & 0xFF) + ((tail[pos++] & 0xFF) << 8);
                // Values above 32768 become negative; for example, 65530 becomes -6.
                if (itemX > 32768) {
                  itemX -= 65536;
                }
                if (itemY > 32768) {
                  itemY -= 65536;
                }
                int layerNo = 0;
                int spare = 0;
                // Positions are divided by 7 to get cells; for example, x = 35 lands in column 5.
                int cx = itemX / 7;
                int cy = itemY / 7;
                pos++;
                // The code is stored plus one, plus 50 for type 21; a raw 3 in a type 21 record
                // gives 54.
                int code = (tail[pos++] & 0xFF) + ((tail[pos++] & 0xFF) << 8) + 1 + codeBank * 50;
                // For code 54, giftsOwned[2] is checked: if it is false, lockedGift becomes 3;
                // if it is true, the code becomes 0 (no item).
                if (codeBank == 1 && code > 51) {
                  if (!giftsOwned[code - 51 - 1]) {
                    lockedGift = code - 51;
                  } else {
                    code = 0;
                  }
                }
                if (cy >= 0 && cx >= 0) {
                  // Rows past the map are split by gridHeight; with height 20, cy = 45 stores 2 and
                  // 5 with the column and code.
                  if (cy >= gridHeight) {
                    // Entries below the map are kept as spawn points
                    int spawnLayer = cy / gridHeight;
                    int spawnRow = cy % gridHeight;
                    spawnEntries[spawnIndex * 4] = spawnLayer;
                    spawnEntries[spawnIndex * 4 + 1] = cx;
                    spawnEntries[spawnIndex * 4 + 2] = spawnRow;
                    spawnEntries[spawnIndex * 4 + 3] = code;
                    spawnIndex++;
                  } else {
                    // Columns past the width pick a layer; with width 10, cx = 23 gives layer 2,
                    // column 3, which is looked up in layerBlocks[1].
                    if (cx >= gridWidth) {
                      layerNo = cx / gridWidth;
                      cx %= gridWidth;
                    }
                    if (layerNo == 0) {
                      if (baseBlocks[cx][cy] >= 0) {
                        // The code goes into the first empty slot of four; it is dropped if all
                        // are full or no block starts in that cell.
                        for (int slot = 0; slot < 4; slot++) {
                          if (allBlocks[baseBlocks[cx][cy]].bonusItems[slot] == 0) {
                            allBlocks[baseBlocks[cx][cy]].bonusItems[slot] = code;
                            break;
                          }
                        }
                      }
                    } else if (layerBlocks != null && layerBlocks[layerNo - 1] != null && layerBlocks[layerNo - 1][cx][cy] >= 0) {
                      for (int slot = 0; slot < 4; slot++) {
                        if (allBlocks[layerBlocks[layerNo - 1][cx][cy]].bonusItems[slot] == 0) {
                          allBlocks[layerBlocks[layerNo - 1][cx][cy]].bonusItems[slot] = code;
                          break;
                        }
                      }
                    }
                  }
                }
              } else if (tail[pos] == 30) {
                pos = readSpawner(tail, pos);
              } else if (tail[pos] == 22) {
                pos = readSpawnData(tail, pos);
              } else if (tail[pos] == 31) {
                pos = readSpawnPoint(tail, pos);
              } else if (tail[pos] == 8) {
                // A sprite record holds a count byte, then that many 16-bit values, each cast to
                // short so they come out sign-extended.
                pos++;
                int spriteCount = tail[pos++] & 0xFF;
                waveTable[spriteIndex] = new int[spriteCount + 3];
                for (int k = 0; k < spriteCount; k++) {
                  waveTable[spriteIndex][k] = (short) ((tail[pos++] & 0xFF) + ((tail[pos++] & 0xFF) << 8));
                }
                // Entries 13 and 14 are entries 3 and 4 shifted left by 8.
                waveTable[spriteIndex][13] = waveTable[spriteIndex][3] << 8;
                waveTable[spriteIndex][14] = waveTable[spriteIndex][4] << 8;
                spriteIndex++;
              } else if (tail[pos] == 1) {
                pos += 3;
              }
            }
          }
          // The layout loop below starts scanning at the first empty block slot, which is past the
          // base and layer blocks.
          int firstFree = 0;

          for (int bi = 0; bi < allBlocks.length; bi++) {
            if (allBlocks[bi] == null) {
              firstFree = bi;
              break;
            }
          }
          for (int g = 0; g < pieceGroupCount; g++) {
            if (pieceGroups[g] != null) {
              // Each group reads its own grid entry, 60 + params[8], in the same format as the
              // base grid.
              byte[] groupData = readChunk(60 + pieceGroups[g].params[8], false);
              int groupWidth = groupData[0] & 0xFF;
              int groupHeight = groupData[1] & 0xFF;
              short[][] groupTiles = new short[groupWidth][groupHeight];
              short[][] groupBlocks = new short[groupWidth][groupHeight];
              byte[] gridBytes = new byte[groupWidth * groupHeight];
              System.arraycopy(groupData, 4, gridBytes, 0, groupWidth * groupHeight);
              for (int gy = 0; gy < groupHeight; gy++) {
                for (int gx = 0; gx < groupWidth; gx++) {
                  groupTiles[gx][gy] = (short) (nextTileValue(gridBytes[gx + gy * groupWidth]) & 0xFF);
                }
              }
              scanBlocks(groupTiles, groupBlocks, -(g + 1));
              int groupLength = groupData.length;
              int groupOffset = 4 + groupWidth * groupHeight;
              if (groupOffset < groupLength) {
                byte[] groupTail = new byte[groupLength - groupOffset];
                System.arraycopy(groupData, groupOffset, groupTail, 0, groupLength - groupOffset);
                int groupPos = 0;
                while (groupPos < groupTail.length) {
                  // Group item records use the same byte layout as the level tail, but skip the
                  // unlock check, the spawn rows and the layer columns.
                  if (groupTail[groupPos] == 20 || groupTail[groupPos] == 21) {
                    int groupCodeBank = 0;
                    if (groupTail[groupPos] == 21) {
                      groupCodeBank = 1;
                    }
                    groupPos += 2;
                    int groupItemX = (groupTail[groupPos++] & 0xFF) + ((groupTail[groupPos++] & 0xFF) << 8);
                    int groupItemY = (groupTail[groupPos++] & 0xFF) + ((groupTail[groupPos++] & 0xFF) << 8);
                    if (groupItemX > 32768) {
                      groupItemX -= 65536;
                    }
                    if (groupItemY > 32768) {
                      groupItemY -= 65536;
                    }
                    int px = 0;
                    int py = 0;
                    int cellCx = groupItemX / 7;
                    int cellCy = groupItemY / 7;
                    groupPos++;
                    int groupCode = (groupTail[groupPos++] & 0xFF) + ((groupTail[groupPos++] & 0xFF) << 8) + 1 + groupCodeBank * 50;
                    if (cellCy >= 0 && cellCx >= 0 && groupBlocks[cellCx][cellCy] >= 0) {
                      for (int slot = 0; slot < 4; slot++) {
                        if (allBlocks[groupBlocks[cellCx][cellCy]].bonusItems[slot] == 0) {
                          allBlocks[groupBlocks[cellCx][cellCy]].bonusItems[slot] = groupCode;
                          break;
                        }
                      }
                    }
                  } else if (groupTail[groupPos] == 1) {
                    groupPos += 3;
                  }
                }
              }
              // index counts the block slots handed to this group, up to params[9]; alive counts
              // the blocks kept.
              int index = 0;
              int alive = 0;

              // Lay out the group's blocks along a line or a circle
              for (int shift = 0, j = firstFree; j < allBlocks.length; j++) {
                if (allBlocks[j] != null) {
                  // Blocks past the group's params[9] limit are removed and clockFrames is reduced:
                  // 1 for kind up to 10, 1 for a one-cell block of kind up to 40, 2 for larger
                  // ones, and nothing for type 14.
                  if (index >= pieceGroups[g].params[9]) {
                    if (allBlocks[j].type != 14) {
                      if (allBlocks[j].type <= 10) {
                        clockFrames--;
                      } else if (allBlocks[j].type <= 40) {
                        if (allBlocks[j].width == 1 && allBlocks[j].height == 1) {
                          clockFrames--;
                        } else {
                          clockFrames -= 2;
                        }
                      }
                    }
                    allBlocks[j] = null;
                  } else {
                    // Mode 0 stacks the blocks in a column centred on params[1]; the sign of
                    // params[12] makes them grow down or up, and each block is also offset by (j -
                    // firstFree) * params[12].
                    if (pieceGroups[g].params[0] == 0) {
                      if (allBlocks[j].type != 14) {
                        allBlocks[j].tileX = pieceGroups[g].params[1] - (allBlocks[j].width * 1792 >> 1);
                        if (pieceGroups[g].params[12] >= 0) {
                          allBlocks[j].tileY = pieceGroups[g].params[2] + shift * 1792;
                        } else {
                          allBlocks[j].tileY = pieceGroups[g].params[2] - shift * 1792;
                        }

                        allBlocks[j].tileY += (j - firstFree) * pieceGroups[g].params[12];
                        pieceGroups[g].ids[index] = j;

                      }

                      // shift grows even for a type 14 block, so the space it took stays empty
                      // after it is removed.
                      shift += allBlocks[j].height;

                      // A type 14 block still uses a member slot, which is set to -1.
                      if (allBlocks[j].type == 14) {
                        allBlocks[j] = null;
                        pieceGroups[g].ids[index] = -1;
                      }

                      if (allBlocks[j] != null) {
                        alive++;
                      }

                      index++;
                    } 

                    else if (pieceGroups[g].params[0] == 1) {
                      // Mode 1 lines the blocks up left to right from params[1], stepping y by
                      // index * params[12] and centring each block vertically.
                      if (allBlocks[j].type != 14) {
                        allBlocks[j].tileX = (pieceGroups[g].params[1]) + (shift * 1792);
                        allBlocks[j].tileY = (pieceGroups[g].params[2]) + (index * pieceGroups[g].params[12]) - (allBlocks[j].height * 1792 >> 1);
                        pieceGroups[g].ids[index] = j;
                      }

                      shift += allBlocks[j].width;

                      if (allBlocks[j].type == 14) {
                        allBlocks[j] = null;
                        pieceGroups[g].ids[index] = -1;
                      }

                      if (allBlocks[j] != null) {
                        alive++;
                      }

                      index++;
                    } 

                    else if (pieceGroups[g].params[0] == 2 || pieceGroups[g].params[0] == 4) {
                      // Modes 2 and 4 place the blocks on a circle; with params[9] = 8, the angles
                      // step by 512, and params[12] is the radius used with sin and cos scaled
                      // down by 12 bits.
                      if (allBlocks[j].type != 14) {
                        allBlocks[j].orbitAngle = (4096 / pieceGroups[g].params[9]) * index;
                        allBlocks[j].orbitRadius = pieceGroups[g].params[12];

                        allBlocks[j].tileX = pieceGroups[g].params[1] + ((sin(allBlocks[j].orbitAngle) * allBlocks[j].orbitRadius) >> 12) - (allBlocks[j].width * 1792 >> 1);
                        allBlocks[j].tileY = pieceGroups[g].params[2] - ((cos(allBlocks[j].orbitAngle) * allBlocks[j].orbitRadius) >> 12) - (allBlocks[j].height * 1792 >> 1);

                        pieceGroups[g].ids[index] = j;

                      } 

                      else {
                        pieceGroups[g].ids[index] = -1;
                        allBlocks[j] = null;

                      }

                      if (allBlocks[j] != null) {
                        alive++;
                      }

                      index++;
                    }
                  }
                }
              }

              // The next group starts scanning after the blocks this group kept.
              firstFree += alive;
            }

          }
        } catch (Exception e) {
          baseTiles = null;
        }
      } else {
        loadChoiceLevel();
      }
    } else {
      loadRandomLayout();
    }

    clearResource();
    // A locked item code means images must load from "/sm"; values above 16 are reduced by 12, so
    // 18 becomes 6 and loads the range 28 and 15.
    if (lockedGift > 0) {
      loadResource("/sm", true);
      if (lockedGift > 16) {
        lockedGift -= 12;
      }
      loadSprite(23 + lockedGift - 1, 10 + lockedGift - 1, 0);
      clearResource();
    }

    System.gc();
  }

  /**
   * Maps byte -1 to 0 (empty) and adds one to any other value; 127 wraps to -128, which callers
   * mask back to 128.
   */
  private static final byte nextTileValue(byte value) {
    if (value == -1) {
      return 0;
    }
    return (byte) (value + 1);
  }

  /**
   * Reads the cell at offset + col + row * width with the same mapping, masked so the result is 0
   * to 255.
   */
  private static final short tileAtIndex(byte[] data, int offset, int col, int row, int width) {
    byte raw = data[offset + col + row * width];
    if (raw == -1) {
      return 0;
    }
    return (short) ((raw + 1) & 0xFF);
  }

  /**
   * Builds a 20-row map from randomly stacked three-row strips of pack entry 79, then gives each
   * block whose props[0] is 20 a random item code from a table chosen by gameMode.
   */
  private static final void loadChoiceLevel() {
    switch (gameKind) {
      case 1:
      case 6:
        // In this table, 6 appears seven times out of 38 entries, and 22 five times.
        itemChoices = new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 15, 16, 17, 18, 20, 22, 23, 24, 28, 29, 30, 31, 1, 1, 6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9};
        break;
      case 3:
        itemChoices = new int[]{32, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 15, 16, 17, 18, 20, 22, 23, 24, 28, 29, 30, 31, 32, 32, 22, 22, 22, 22, 9, 9, 9};
        break;
      case 4:
        itemChoices = new int[]{1, 4, 5, 7, 9, 10, 11, 13, 20, 20, 29, 30, 31, 1, 1, 9, 9, 9};
        break;
      case 8:
        itemChoices = new int[]{10, 10, 4, 4, 4, 10, 10, 2, 3, 10, 10, 5, 6, 6, 6, 10, 10, 12, 16, 22, 24, 27, 28, 29, 30, 31, 12, 10, 10};
        break;
      default:
        itemChoices = new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 15, 16, 17, 18, 20, 22, 23, 24, 28, 29, 30, 31, 1, 1, 6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9};
        break;
    }
    try {
      pendingLayerCount = 0;
      blockLayerCount = 0;
      byte[] data = readChunk(79, false);
      gridWidth = (data[0] & 0xFF);
      gridHeight = (data[1] & 0xFF);
      byte[] tiles = new byte[gridWidth * gridHeight];
      System.arraycopy(data, 4, tiles, 0, gridWidth * gridHeight);
      stripTiles = new short[gridWidth][gridHeight];
      // The grids are always 20 rows high whatever the entry's own height, and gridHeight is set to
      // match afterwards.
      baseTiles = new short[gridWidth][20];
      baseBlocks = new short[gridWidth][20];
      for (int i = 0; i < baseBlocks.length; i++) {
        for (int j = 0; j < baseBlocks[0].length; j++) {
          baseBlocks[i][j] = -1;
        }

      }
      initialBlockCount = 0;
      for (int i = 0; i < gridHeight; i++) {
        for (int j = 0; j < gridWidth; j++) {
          stripTiles[j][i] = (short) (nextTileValue(tiles[j + i * gridWidth]) & 0xFF);
        }
      }
      // Bytes after the strip library go to parseLevelData.
      parseLevelData(data, 4 + gridWidth * gridHeight);
      pendingLayers = null;
      layerTiles = null;
      // Stack up to four randomly picked three-row strips
      int nextRow = 1;
      int highPicked = 0;
      for (int stripNo = 0; stripNo < 4; stripNo++) {
        int pick;
        // The first strip, and every strip after a high pick, draws from randomInt(75); the others
        // draw from randomInt(85), and a pick of 75 or more sets the flag.
        if (stripNo == 0 || highPicked != 0) {
          pick = randomInt(75);
        } else {
          pick = randomInt(85);
        }
        if (pick >= 75) {
          highPicked = 1;
        }
        // A gap of randomInt(3) rows comes before each strip, and a strip is copied only while col
        // is below 17, so rows col..col+2 stay inside 20. For example, col 1 plus gap 2 fills rows
        // 3 to 5, and the next strip starts from 6.
        nextRow += randomInt(3);
        if (nextRow < 17) {
          for (int r = 0; r < 3; r++) {
            for (int c = 0; c < gridWidth; c++) {
              // Strip pick comes from source rows pick * 3 to pick * 3 + 2.
              baseTiles[c][nextRow + r] = stripTiles[c][pick * 3 + r];
              if (baseTiles[c][r] != 0) {
                initialBlockCount++;
              }
            }
          }
          nextRow += 3;
        }
      }
      gridHeight = 20;
      scanBlocks(baseTiles, baseBlocks, 0);
      int idx = 0;
      for (int k = 0; k < allBlocks.length; k++) {
        // Only items[0] is set, and any code already there is overwritten.
        if (allBlocks[k] != null && allBlocks[k].stats[0] == 20) {
          allBlocks[k].bonusItems[0] = itemChoices[randomInt(itemChoices.length)];
        }
      }
    } catch (Exception e) {
      baseTiles = null;
    }
  }

  /**
   * Builds a 20-row map from a pair of three-row strips in pack entry 80 with one strip from entry
   * 81 between them, then assigns random item codes from a fixed table.
   */
  private static final void loadRandomLayout() {
    itemChoices = new int[]{2, 3, 6, 16, 17, 18, 22, 23, 24, 28,
            4, 5, 29, 30, 31, 27, 12,
            4, 5, 29, 30, 31, 27, 12,
            4, 5, 29, 30, 31, 27, 12};
    try {
      pendingLayers = null;
      layerTiles = null;
      pendingLayerCount = 0;
      blockLayerCount = 0;
      byte[] data = readChunk(80, false);
      gridWidth = (data[0] & 0xFF);
      gridHeight = (data[1] & 0xFF);
      baseTiles = new short[gridWidth][20];
      baseBlocks = new short[gridWidth][20];
      for (int i = 0; i < baseBlocks.length; i++) {
        for (int j = 0; j < baseBlocks[0].length; j++) {
          baseBlocks[i][j] = -1;
        }
      }

      initialBlockCount = 0;

      // With span 0, the strips fill rows 8-10, 11-13 (extra) and 14-16; with span 2, they fill
      // rows 6-8, 10-12 (extra) and 14-16.
      int span = 2 * randomInt(2);
      int firstRow = 8 - span;
      // startRow is a multiple of 6, so the pair is taken from rows startRow..+2 and
      // startRow+3..+5 of the entry.
      int startRow = randomInt(gridHeight / 6) * 6;

      for (int rowInStrip = 0; rowInStrip < 3; rowInStrip++) {
        for (int col = 0; col < gridWidth; col++) {
          baseTiles[col][firstRow + rowInStrip] = tileAtIndex(data, 4, col, startRow + rowInStrip, gridWidth);
          baseTiles[col][firstRow + span + 6 + rowInStrip] = tileAtIndex(data, 4, col, 3 + startRow + rowInStrip, gridWidth);
          if (baseTiles[col][rowInStrip] != 0) {
            initialBlockCount += 2;
          }
        }
      }

      byte[] extra = readChunk(81, false);
      int middleRow = firstRow + (3 + span / 2);
      // Entry 81 is indexed with entry 80's width, and its row is a multiple of 3 below entry 80's
      // height.
      int extraRow = randomInt(gridHeight / 3) * 3;

      for (int r = 0; r < 3; r++) {
        for (int c = 0; c < gridWidth; c++) {
          baseTiles[c][middleRow + r] = tileAtIndex(extra, 4, c, extraRow + r, gridWidth);
          if (baseTiles[c][r] != 0) {
            initialBlockCount++;
          }
        }
      }

      // gridHeight now matches the 20-row arrays for every later use.
      gridHeight = 20;
      scanBlocks(baseTiles, baseBlocks, 0);
      int idx = 0;
      for (int k = 0; k < allBlocks.length; k++) {
        if (allBlocks[k] != null && allBlocks[k].stats[0] == 20) {
          allBlocks[k].bonusItems[0] = itemChoices[randomInt(itemChoices.length)];
        }
      }
    } catch (Exception e) {
      baseTiles = null;
    }
  }



    /**
     * Walks the record stream by its tag byte: tag 1 is skipped as a three-byte record, and tag 32
     * is handed to readLevelParams, which returns the offset just past its record.
     */
    private static final void parseLevelData(byte[] data, int offset) {
        int dataLength = data.length;
        while (offset < dataLength) {
            switch (data[offset]) {
                case 1:
                    offset += 3;
                    continue;
                case 32:
                    offset = readLevelParams(data, offset);
                    continue;
                default:
                    continue;
            }
        }
    }

    // reads five 16-bit little-endian values
    private static final int readLevelParams(byte[] data, int offset) {
        // The seven bytes skipped are the tag and header of the record, so the whole record is 17
        // bytes long. Example: bytes 0x34, 0x12 give 0x34 + (0x12 << 8) = 4660.
        offset += 7;
        // A new array is made on each call, so a second tag-32 record replaces the earlier
        // parameters.
        rateParams = new int[5];
        rateParams[0] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        rateParams[1] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        rateParams[2] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        rateParams[3] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        rateParams[4] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        return offset;
    }

    /**
     * Reads a record of 11 bytes: 2 header bytes, signed x and y, one skipped byte, then width and
     * height, which are read only to advance the offset.
     */
    private static final int readSpawnPoint(byte[] data, int offset) {
        offset += 2;
        int x = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        int y = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        // values above 32768 are negative 16-bit numbers
        if (x > 32768) {
            // Example: 65534 becomes -2.
            x -= 65536;
        }
        if (y > 32768) {
            y -= 65536;
        }
        offset++;
        int width = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        int height = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        // A null spawnEntries starts a fresh two-entry array at index 0; a non-null array is written
        // at the current spawnDataIndex.
        if (pixelBuffer == null) {
            pixelCount = 0;
            pixelBuffer = new int[2];
        }
        // 9472 and 10752 are 37 and 42 shifted left by 8, the same left and top used by the shot
        // and item clip rectangles, so the point is stored in fixed point relative to that corner.
        // Example: x = 10 gives 9472 + 2560 = 12032, which is pixel 47.
        pixelBuffer[pixelCount++] = 9472 + (x << 8);
        pixelBuffer[pixelCount++] = 10752 + (y << 8);
        return offset;
    }

    /**
     * Reads a 25-byte record into a new 11-entry spawnEntries. Entries 0 and 1 are signed and
     * converted to fixed point, entries 6 to 8 are converted to fixed point, and the rest are kept
     * as raw unsigned 16-bit values.
     */
    private static final int readSpawnData(byte[] data, int offset) {
        pixelBuffer = new int[11];
        offset += 2;
        pixelBuffer[0] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        if (pixelBuffer[0] > 32768) {
            pixelBuffer[0] -= 65536;
        }
        // The sign is applied before the shift so that negative coordinates stay negative in fixed
        // point, for example -2 becomes -512.
        pixelBuffer[0] <<= 8;
        pixelBuffer[1] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        if (pixelBuffer[1] > 32768) {
            pixelBuffer[1] -= 65536;
        }
        pixelBuffer[1] <<= 8;
        offset++;
        pixelBuffer[2] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        pixelBuffer[3] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        pixelBuffer[4] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        pixelBuffer[5] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        pixelBuffer[6] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        pixelBuffer[6] <<= 8;
        pixelBuffer[7] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        pixelBuffer[7] <<= 8;
        pixelBuffer[8] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        pixelBuffer[8] <<= 8;
        pixelBuffer[9] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        pixelBuffer[10] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        return offset;
    }

    /**
     * Reads a 27-byte spawner record: header, x, y, one skipped byte, then ten 16-bit values. It
     * relies on spawners already holding an array with at least ten slots.
     */
    private static final int readSpawner(byte[] data, int offset) {
        offset += 2;
        int x = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        int y = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        offset++;
        int type = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        int angle = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        int period = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        int rangeMin = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        int rangeMax = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        int amount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        int velocityX = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        int velocityY = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        int gravity = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        // For these four fields, any value of 256 or more is read as a negative 16-bit number, so
        // 65535 becomes -1.
        if (velocityX >= 256) {
            velocityX -= 65536;
        }
        if (velocityY >= 256) {
            velocityY -= 65536;
        }
        if (gravity >= 256) {
            gravity -= 65536;
        }
        if (angle >= 256) {
            angle -= 65536;
        }
        // Only ten spawners are kept; later records are still read so the returned offset stays
        // correct, but they are dropped.
        if (pieceGroupCount < 10) {
            pieceGroups[pieceGroupCount] = new GameEntity((byte) 12, 0, 0,
                    new int[]{type, x, y, angle, 1024, amount, rangeMin, rangeMax, period, velocityX << 8, velocityY << 8, gravity << 8}, (short) 0);
            // degrees converted to a 4096-step circle
            if ((pieceGroups[pieceGroupCount].params[0] == 2 || pieceGroups[pieceGroupCount].params[0] == 4) && angle != 0) {
                // Example: 90 degrees gives (90 << 12) / 360 = 1024 and 180 gives 2048.
                pieceGroups[pieceGroupCount].params[6] = (angle << 12) / 360;
            }
            pieceGroupCount++;
        }
        return offset;
    }

    // draws a vertical gradient between two RGB colours, one line per row
    private static final void drawGradient(int x, int y, int width, int height, int fromColor, int toColor, Graphics graphics) {
        // Each channel is held with 8 fractional bits: red is shifted down into bits 8 to 15,
        // green is already there and blue is shifted up, so per-row steps smaller than one colour
        // unit still add up.
        int red = (fromColor & 0xff0000) >> 8;
        int green = fromColor & 0xff00;
        int blue = (fromColor & 0xff) << 8;
        // A height of 0 throws ArithmeticException here. The steps are truncated, so the last row
        // can stop short of toColor. Example: black to 0xFF0000 over 255 rows gives redStep 0xFF00
        // / 255 = 256, one red unit per row.
        int redStep = (((toColor & 0xff0000) >> 8) - red) / height;
        int greenStep = ((toColor & 0xff00) - green) / height;
        int blueStep = (((toColor & 0xff) << 8) - blue) / height;
        int row = 0;
        int lineY = y;
        while (row < height) {
            // Each channel's integer part is moved back to its RGB position: red from bits 8 to 15
            // up to bits 16 to 23, and blue down to bits 0 to 7.
            graphics.setColor((red & 0xff00) << 8 | green & 0xff00 | blue >> 8);
            graphics.drawLine(x, lineY, x + width, lineY);
            red += redStep;
            green += greenStep;
            blue += blueStep;
            row++;
            lineY++;
        }
    }

    /**
     * Rebuilds or refreshes the block counts as the flags require, then always paints the frame
     * and levelBackdrop at y = 20.
     */
    private static final void paintLevel(Graphics graphics) {
        System.out.println("&&&&&&&&& PaintLevel image is null : " + (levelImage == null));
        if (revealing) {
            if (levelImage == null) {
                // The image is made only once, at 7 pixels per column and row plus 2 extra rows.
                // Its counters are set to -1 and stay there if blocks is null, because countBlocks
                // then changes nothing.
                levelImage = Image.createImage(gridWidth * 7, gridHeight * 7 + 2);
                liveBlockCount = -1;
                blockTotal = -1;
                initialBlockCount = 0;
                levelGraphics = levelImage.getGraphics();
                levelGraphics.setClip(0, 0, gridWidth * 7, gridHeight * 7 + 2);
                // levelBackdrop is drawn shifted by (-37, -22), so its point (37, 22) lands on the
                // level image's origin.
                levelGraphics.drawImage(levelBackdrop, -37, -22, 0);
            }
            countBlocks(true);
            levelDirty = false;
            // Without bonusLevel, revealing stays set and every call recounts and stores
            // initialBlockCount again.
            if (bonusLevel) {
                revealing = false;
            }
        } else if (levelDirty) {
            int mode = 1;
            Font.setGraphics(backGraphics);
            countBlocks(false);
            levelDirty = false;
        }
        Font.setGraphics(graphics);
        graphics.drawImage(levelBackdrop, 0, 20, 0);
    }

    /**
     * Counts the non-null blocks among the first blockSlotCount slots and how many of them are live
     * (drawable; checkRoundEnd takes a life only while some are). When allBlocks is null, the earlier counts are kept.
     */
    private static final void countBlocks(boolean storeInitial) {
        if (allBlocks != null) {
            liveBlockCount = 0;
            blockTotal = 0;
            for (int index = 0; index < blockSlotCount; index++) {
                if (allBlocks[index] != null) {
                    if (allBlocks[index].drawable) {
                        liveBlockCount++;
                    }
                    blockTotal++;
                }
            }
            if (storeInitial) {
                initialBlockCount = blockTotal;
            }
        }
    }

    /**
     * Because the last particle is moved into the freed slot, the order of particles changes.
     * index-- makes the moved particle update in this same pass.
     */
    private static final void updateParticles() {
        for (int index = 0; index < enemyCount; index++) {
            if (enemies[index] != null) {
                enemies[index].update();
                // finished entries are replaced by the last one
                if (enemies[index].state == 0) {
                    enemyCount--;
                    enemies[index] = enemies[enemyCount];
                    enemies[enemyCount] = null;
                    index--;
                }
            }
        }
    }

    /**
     * No null check is made here, so it relies on every slot below enemyCount holding a
     * particle, which the compaction in updateParticles keeps.
     */
    private static final void paintParticles(Graphics graphics) {
        for (int index = 0; index < enemyCount; index++) {
            enemies[index].drawFaded(graphics);
        }
    }

    /**
     * Adds an effect unless 170 are already live. Every kind except 58 is refused while
     * effectDelay is negative and sets it back to 0 when accepted.
     */
    static final void spawnEffect(short kind, int valueX, int valueY, int x, int y) {
        if (visualEffectCount >= 170) {
            return;
        }
        // kind 58 ignores the cooldown
        if (kind != 58) {
            if (effectDelay < 0) {
                return;
            }
            effectDelay = 0;
        }
        GameEntity effect = new GameEntity((byte) 1, x, y, new int[]{valueX, valueY, 0}, kind);
        visualEffects[visualEffectCount] = effect;
        visualEffectCount++;
    }

    private static final void updateEffects() {
        updateParticles();
        // The cooldown counts the ticks since the last accepted effect that was not kind 58.
        effectDelay++;
        for (int index = 0; index < visualEffectCount; index++) {
            if (visualEffects[index] != null) {
                visualEffects[index].update();
                if (visualEffects[index].state == 0) {
                    visualEffectCount--;
                    visualEffects[index] = visualEffects[visualEffectCount];
                    visualEffects[visualEffectCount] = null;
                    index--;
                }
            }
        }
    }

    private static final void paintEffects(Graphics graphics) {
        paintParticles(graphics);
        for (int index = 0; index < visualEffectCount; index++) {
            visualEffects[index].drawFaded(graphics);
        }
        if (visualEffects[169] != null) {
            visualEffects[169].drawFaded(graphics);
        }
        // Painting ends by setting this clip for whatever is drawn next.
        graphics.setClip(0, 20, 240, 282);
    }

    /**
     * Fires with offset 0, which also switches the side used for the next type 0 shot.
     */
    static final void fireShot(int shotType) {
        fireShotOffset(shotType, 0);
    }

    /**
     * Adds a shot at the player unless 20 are in flight. Type 2 also needs specialShotsUsed below
     * specialShotLimit and no other shot in flight, and it fires without the sound.
     */
    static final void fireShotOffset(int shotType, int yOffset) {
        if (playerShotCount >= 20) {
            return;
        }
        if (shotType == 2) {
            if (specialShotsFired >= specialShotMax) {
                return;
            }
            if (playerShotCount > 0) {
                return;
            }
            specialShotsFired++;
        }
        if (shotType != 2) {
            SoundManager.playSound(-2, 1);
        }
        lastFireTime = System.currentTimeMillis();
        // Offsets above 1 keep the current side, so extra shots fired with an offset in the same
        // volley come out on the side of the first one.
        if (yOffset <= 1) {
            shotSide = !shotSide;
        }
        int shotX = 0;
        if (shotType == 0) {
            // alternates between the two sides of the player
            if (shotSide) {
                // Shift has lower precedence than + and -, so the whole pixel sum is shifted back
                // to fixed point. Example: x = 100 << 8 and width 20 give 105 on this side and 95
                // on the other.
                shotX = (paddleSlots[0].posX >> 8) + (paddleSlots[0].getWidth() >> 1) - 5 << 8;
            } else {
                shotX = (paddleSlots[0].posX >> 8) - (paddleSlots[0].getWidth() >> 1) + 5 << 8;
            }
        } else if (shotType == 1) {
            shotX = paddleSlots[0].posX;
        } else if (shotType == 2) {
            shotX = paddleSlots[0].posX;
        }
        int shotY = paddleSlots[0].posY;
        paddleSlots[0].landed = true;
        // Recoil: a 3 px dip that comes back by 1 px a frame, as when a ball is caught (a step
        // of -3 alone never returned to 0, so the paddle sank off the screen).
        paddleSlots[0].fallCounter = -3;
        paddleSlots[0].fallStep = 1;
        if (shotType == 0) {
            // 2560 is 10 pixels, so type 0 shots start 10 pixels above the player.
            shotY -= 2560;
        }
        GameEntity shot = new GameEntity((byte) 4, shotX, shotY + yOffset, new int[]{shotType}, (short) -1);
        playerShots[playerShotCount++] = shot;
    }

    /**
     * Moves every shot and removes finished ones by moving the last shot into the freed slot, then
     * checks that slot again.
     */
    private static final void updateShots() {
        for (int index = 0; index < playerShotCount; index++) {
            playerShots[index].updateShot();
            if (playerShots[index].state == 0) {
                playerShotCount--;
                playerShots[index] = playerShots[playerShotCount];
                playerShots[playerShotCount] = null;
                index--;
            }
        }
    }

    private final void paintShots(Graphics graphics) {
        graphics.setClip(37, 42, 224, 257);
        for (int index = 0; index < playerShotCount; index++) {
            playerShots[index].render(graphics);
        }
    }

    /**
     * Sets shots itself to null, so shots must be given a new array before the next fireShot,
     * which writes into it directly.
     */
    private static final void clearShots() {
        for (int index = 0; index < playerShotCount; index++) {
            playerShots[index] = null;
        }
        playerShots = null;
        playerShotCount = 0;
    }

    private static final int dropItem(int type, int x, int y, boolean fallsDown) {
        return dropItemAt(type, x, y, 0, 0, fallsDown);
    }

    /**
     * Returns -1 when the drop is refused and the type actually dropped otherwise. It returns 0
     * without creating anything for types 34 to 50. The offsets are in pixels and the position is
     * in fixed point.
     */
    static final int dropItemAt(int type, int x, int y, int offsetX, int offsetY, boolean fallsDown) {
        if (type == 0) {
            return -1;
        }
        if (blocksLeft < 2 && type < 51) {
            return -1;
        }
        // Types 51 and above (the level key at 51, gifts above it) drop only when gameType is 9.
        if (type >= 51 && gameKind != 9) {
            return -1;
        }
        // Every seven levels share four gift slots, two levels per slot. Examples: level 9 gives 4
        // + 1 = 5, level 48 gives 24 + 3 = 27, and level 49 gives 28, which becomes 16.
        int giftSlot = currentCell / 7 * 4 + (currentCell - currentCell / 7 * 7) / 2;
        if (giftSlot >= 28) {
            giftSlot -= 12;
        }
        System.out.println("myGift: " + giftSlot);
        if (type > 51 && giftsOwned[giftSlot]) {
            return -1;
        }
        if (type == 51 && unlockedFlags[currentCell]) {
            return -1;
        }
        int droppedType = 0;
        int fallValue = 0;
        if (fallsDown) {
            fallValue = 1;
        }
        // Extra lives still falling count with the current lives, so with 98 lives and one already
        // falling, a new type 1 turns into type 8 (points).
        if (type == 1) {
            // extra lives already falling count towards the limit of 99
            int lifeCount = remainingLives;
            for (int index = 0; index < fallingItemCount; index++) {
                if (fallingItems[index].params[0] == 1) {
                    lifeCount++;
                }
            }
            if (lifeCount >= 99) {
                type = 8;
            }
        }
        // Only ordinary items get the offset and count toward dropCount. Key and gift items
        // use kind 19 instead of 18 and stay at the exact position given.
        if (type <= 33) {
            int itemX = x + (offsetX << 8);
            int itemY = y + (offsetY << 8);
            droppedType = type;
            GameEntity item = new GameEntity((byte) 2, itemX, itemY, new int[]{droppedType, fallValue}, (short) 18);
            fallingItems[fallingItemCount++] = item;
            dropCount++;
        } else if (type >= 51) {
            droppedType = type;
            GameEntity item = new GameEntity((byte) 2, x, y, new int[]{droppedType, fallValue}, (short) 19);
            fallingItems[fallingItemCount++] = item;
        }
        return droppedType;
    }

    /**
     * Moves every item, then removes it or collects it. collectItem removes the item itself, so
     * both paths step index back to check the entry moved into that slot.
     */
    private static final void updateItems() {
        for (int index = 0; index < fallingItemCount; index++) {
            fallingItems[index].update();
            // Items whose data[9] is 0 are dropped once they rise above pixel row 42 - data[6],
            // and can be caught by actors[2] when it exists and its state lacks bit 0x20.
            if (fallingItems[index].params[9] == 0) {
                if (fallingItems[index].posY >> 8 < 42 - fallingItems[index].params[6]) {
                    fallingItemCount--;
                    fallingItems[index] = fallingItems[fallingItemCount];
                    fallingItems[fallingItemCount] = null;
                    index--;
                } else if (paddleSlots[2] != null && (paddleSlots[2].stateFlags & 0x20) == 0 && fallingItems[index].isCaughtBy(paddleSlots[2])) {
                    collectItem(index, paddleSlots[2]);
                    index--;
                }
            } else if (fallingItems[index].posY >> 8 > 299 - fallingItems[index].params[6] + 72) {
                fallingItemCount--;
                fallingItems[index] = fallingItems[fallingItemCount];
                fallingItems[fallingItemCount] = null;
                index--;
            } else if ((paddleSlots[0].stateFlags & 0x20) == 0 && fallingItems[index].isCaughtBy(paddleSlots[0]) && fallingItems[index].posY < 81920) {
                collectItem(index, paddleSlots[0]);
                index--;
            }
        }
    }

    /**
     * Shows the item's popup, applies its effect to the actor, bubbles or game state, then removes
     * it by moving the last item into its slot and counts it in itemsCollected.
     */
    private static final void collectItem(int index, Actor actor) {
        int type = fallingItems[index].params[0];
        if (fallingItems[index].state == 2) {
            SoundManager.playSound(-2, 1);
        }
        if (type >= 51) {
            // When level is above 3, gift texts come from resources 12 further on. Example:
            // type 52 reads resource 276 normally and 288 in those styles, while the key, type 51,
            // always reads 275.
            if (level > 3) {
                if (type == 51) {
                    showResourceText(224 + type, levelInfo[level][3], 1, true, actor);
                } else {
                    showResourceText(224 + type + 12, levelInfo[level][3], 1, true, actor);
                }
            } else {
                showResourceText(224 + type, levelInfo[level][3], 1, true, actor);
            }
        } else {
            switch (type) {
                case 7:
                case 9:
                case 11:
                case 13:
                case 15:
                case 20:
                    // These types use a popup duration of 3 instead of 5. The text resource is 58
                    // + type, so type 7 reads resource 65.
                    showResourceText(59 + type - 1, levelInfo[level][3], 3, true, actor);
                    break;
                case 8:
                    try {
                        int basePoints = 500;
                        int points;
                        // The points follow the same rule as in case 8 below: level-based in game
                        // types 7, 9 and 10, stage-based in type 2, and round-based otherwise.
                        // Example: roundNumber 2 gives 1500.
                        if (gameKind != 9 && gameKind != 10 && gameKind != 7) {
                            if (gameKind == 2) {
                                points = 500 * (paintCount + 1);
                            } else {
                                points = 500 * (rowsCleared + 1);
                            }
                        } else {
                            points = 500 * (currentCell + 1);
                        }
                        enqueueEntry(applyTextPrefix(formatScore(points)), levelInfo[level][3], 5, true, actor);
                        break;
                    } catch (Exception e) {
                        break;
                    }
                default:
                    showResourceText(59 + type - 1, levelInfo[level][3], 5, true, actor);
                    break;
            }
            // Every item below 51 is worth 300 points on top of its own effect; keys and gifts add
            // their 1500 in the second switch.
            addScore(300L);
        }
        dropCount--;
        switch (type) {
            case 1:
                if (remainingLives < 99) {
                    remainingLives++;
                    hudDirty |= 2;
                }
                break;
            // Types 2 and 3 change every bubble's speed by 256 in opposite directions and keep
            // speedLevel in step, so picking up one of each cancels out.
            case 2:
                for (int bubbleIndex = 0; bubbleIndex < liveBallCount; bubbleIndex++) {
                    liveBalls[bubbleIndex].speed += 256;
                    liveBalls[bubbleIndex].clampSpeed();
                }
                speedBoost++;
                break;
            case 3:
                for (int bubbleIndex = 0; bubbleIndex < liveBallCount; bubbleIndex++) {
                    liveBalls[bubbleIndex].speed -= 256;
                    liveBalls[bubbleIndex].clampSpeed();
                }
                speedBoost--;
                break;
            case 4:
                actor.levelUp();
                SoundManager.playSound(-2, 1);
                break;
            case 5:
                SoundManager.playSound(-2, 1);
                actor.levelDown();
                break;
            case 6:
                for (int bubbleIndex = 0; bubbleIndex < liveBallCount; bubbleIndex++) {
                    if (liveBalls[bubbleIndex].onPaddle) {
                        liveBalls[bubbleIndex].launch();
                    }
                }
                spawnRing(splitCount, false, 1);
                break;
            case 7:
                paddleSlots[1] = new Actor(true, 1);
                break;
            case 8:
                if (gameKind != 9 && gameKind != 10 && gameKind != 7) {
                    if (gameKind == 2) {
                        addScore((long) (500 * (paintCount + 1)));
                        break;
                    }
                    addScore((long) (500 * (rowsCleared + 1)));
                    break;
                }
                addScore((long) (500 * (currentCell + 1)));
                break;
            case 9:
                {
                    tryEnqueue(9, 4);
                    break;
                }
            case 10:
                // Below the base level, outside game type 8, the weapon is restored to
                // baseBarrierLevel, and a level of 0 or less also sets barrierFlicker to 14 and
                // restarts barrierFrame. Example: level 0 with base 1 becomes 1. Otherwise the level
                // rises by one, up to 4.
                if (barrierLevel < baseBarrierLevel && gameKind != 8) {
                    if (barrierLevel <= 0) {
                        barrierFlicker = 14;
                        barrierFrame = 0;
                    }
                    barrierLevel = baseBarrierLevel;
                    break;
                }
                if (barrierLevel < 4) {
                    barrierLevel++;
                }
                break;
            case 11:
                {
                    tryEnqueue(11, 2);
                    break;
                }
            case 12:
                actor.invulnTimer = 10000L;
                actor.addFlag(64);
                break;
            case 13:
                {
                    tryEnqueue(13, 8192);
                    break;
                }
            case 15:
                {
                    tryEnqueue(15, 8);
                    break;
                }
            case 16:
                for (int bubbleIndex = 0; bubbleIndex < liveBallCount; bubbleIndex++) {
                    if (liveBalls[bubbleIndex].effect == 0) {
                        liveBalls[bubbleIndex].applyFlags(128);
                    }
                }
                break;
            case 17:
                // Only takes effect when at least one bubble exists and the first bubble's size is
                // above 1280.
                if (liveBallCount > 0 && liveBalls[0].diameter > 1280) {
                    for (int bubbleIndex = 0; bubbleIndex < liveBallCount; bubbleIndex++) {
                        if (liveBalls[bubbleIndex].onPaddle) {
                            liveBalls[bubbleIndex].launch();
                        }
                    }
                    spawnRing(2, true, liveBallCount);
                }
                break;
            case 18:
                for (int bubbleIndex = 0; bubbleIndex < liveBallCount; bubbleIndex++) {
                    if (liveBalls[bubbleIndex].effect == 0) {
                        liveBalls[bubbleIndex].applyFlags(256);
                    }
                }
                break;
            case 20:
                {
                    tryEnqueue(20, 2048);
                    break;
                }
            case 22:
                for (int bubbleIndex = 0; bubbleIndex < liveBallCount; bubbleIndex++) {
                    liveBalls[bubbleIndex].applyFlags(1);
                }
                break;
            case 23:
                for (int bubbleIndex = 0; bubbleIndex < liveBallCount; bubbleIndex++) {
                    liveBalls[bubbleIndex].applyFlags(2);
                }
                break;
            case 24:
                for (int bubbleIndex = 0; bubbleIndex < liveBallCount; bubbleIndex++) {
                    liveBalls[bubbleIndex].applyFlags(4);
                }
                break;
            case 27:
                // Picking this up while slowTime is running turns it off instead of renewing it.
                if (actor.slowTimer > 0L) {
                    actor.slowTimer = 0L;
                    break;
                }
                actor.slowTimer = 10000L;
                break;
            case 28:
                for (int bubbleIndex = 0; bubbleIndex < liveBallCount; bubbleIndex++) {
                    liveBalls[bubbleIndex].applyFlags(64);
                }
                break;
            case 29:
                actor.stunTimer = 10000L;
                break;
            case 30:
                actor.sparkTimer = 1000L;
                break;
            case 31:
                actor.reverseTimer = 10000L;
                break;
            case 32:
                // Extends the current limit instead of resetting it, so two pickups add 20000.
                remainingMs += 10000L;
                break;
            case 51:
                keyCollected = true;
                addScore(1500L);
                break;
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
                SoundManager.playSound(11, 1);
                // Gift types 52 to 83 map to giftCollected values 1 to 32.
                giftCollected = fallingItems[index].params[0] - 51;
                addScore(1500L);
                break;
            default:
                break;
        }
        // The last item is moved into the freed slot, so callers must check this index again.
        fallingItemCount--;
        fallingItems[index] = fallingItems[fallingItemCount];
        fallingItems[fallingItemCount] = null;
        unitCount++;
    }

    private static final void paintItems(Graphics graphics) {
        graphics.setClip(37, 42, 224, 262);
        for (int index = 0; index < fallingItemCount; index++) {
            fallingItems[index].drawEntity(graphics);
        }
        // The clip is reset to the whole 240 by 320 screen after the items are drawn.
        graphics.setClip(0, 0, 240, 320);
    }

    // shows the text of a UTF-8 resource as a popup; failures are ignored
    private static final void showResourceText(int resourceId, int palette, int priority, boolean highlighted, Actor actor) {
        try {
            enqueueEntry(new String(getText(resourceId), "UTF-8"), palette, priority, highlighted, actor);
        } catch (Exception e) {}
    }



   // Shows a label entity at once, or queues it while the previous one is still fresh.
   static final void enqueueEntry(String name, int palette, int priority, boolean highlighted, Actor source) {
      int flag = 0;
      if (shownLabelCount > 0 && flag == 0) {
         for(int i = 0; i < shownLabelCount; ++i) {
            if (GameEntity.names[i].equals(name)) {
               return;
            }
         }

         if (priority > labelTimer) {
            return;
         }

         for(int i = 0; i < shownLabelCount; ++i) {
            if (shownLabels[i].params[5] == 0) {
               // Swap-with-last removal: the last label moves into slot i, its params[0] is set to
               // the new slot, and --i re-checks that slot; label order is not kept.
               --shownLabelCount;
               shownLabels[i] = shownLabels[shownLabelCount];
               shownLabels[i].params[0] = i;
               GameEntity.names[i] = GameEntity.names[shownLabelCount];
               shownLabels[shownLabelCount] = null;
               GameEntity.names[shownLabelCount] = null;
               --i;
            }
         }

         labelTimer = priority;
         labelDelay = 10;
      }

      if (shownLabelCount < 5) {
         for(int i = 0; i < shownLabelCount; ++i) {
            if (GameEntity.names[i] == name) {
               return;
            }
         }

         if (labelDelay >= 10) {
            GameEntity.names[shownLabelCount] = name;
            int style = 0;
            if (flag != 0) {
               style = 1;
            }

            // Labels appear 18176 below the source. For paddleSlots[0] they appear 2048 + 18176 above
            // it with direction 1, so the two sides move apart.
            int posY = source.posY + 18176;
            int direction = -1;
            if (source == paddleSlots[0]) {
               posY = source.posY - 2048 - 18176;
               direction = 1;
            }

            // Shown labels start at x 30720, while queued ones keep the source's posX.
            GameEntity entity = new GameEntity((byte)3, 30720, posY, new int[]{shownLabelCount, palette, style, direction}, (short)-1);
            shownLabels[shownLabelCount] = entity;
            ++shownLabelCount;
            entity = null;
            labelDelay = 0;
         } else if (labelCount < 5) {
            labels[labelCount] = name;
            labelValues[labelCount] = palette;
            labelStyles[labelCount] = 0;
            labelPosX[labelCount] = source.posX;
            if (source == paddleSlots[0]) {
               labelPosY[labelCount] = source.posY - 2048 - 18176;
               labelDirs[labelCount] = 1;
            } else {
               labelPosY[labelCount] = source.posY + 18176;
               labelDirs[labelCount] = -1;
            }

            if (flag != 0) {
               labelStyles[labelCount] = 1;
            }

            ++labelCount;
         }
      } else if (flag == 0) {
         // All five slots are taken, so the limit falls back to 7 for later calls.
         labelTimer = 7;
      }

   }

   /**
    * Call once per frame; every call advances labelDelay, so queued labels come out at most once every
    * 10 calls. The head of the queue is shown only while fewer than five labels are up, and the
    * rest shift down one slot.
    */
   private final void updateQueue() {
      ++labelDelay;
      if (labelDelay >= 10 && labelCount > 0 && shownLabelCount < 5) {
         GameEntity.names[shownLabelCount] = labels[0];
         GameEntity entity = new GameEntity((byte)3, labelPosX[0], labelPosY[0], new int[]{shownLabelCount, labelValues[0], labelStyles[0], labelDirs[0]}, (short)-1);
         shownLabels[shownLabelCount] = entity;
         ++shownLabelCount;
         entity = null;
         labelDelay = 0;
         --labelCount;

         for(int i = 0; i < labelCount; ++i) {
            labels[i] = labels[i + 1];
            labelValues[i] = labelValues[i + 1];
            labelStyles[i] = labelStyles[i + 1];
            labelPosX[i] = labelPosX[i + 1];
            labelPosY[i] = labelPosY[i + 1];
            labelDirs[i] = labelDirs[i + 1];
         }

         labels[labelCount] = null;
         labelValues[labelCount] = 0;
         labelStyles[labelCount] = 0;
      }

      // Each label's lifetime is ticked, and labels reaching state 0 are removed with the same
      // swap-with-last step as in enqueueEntry.
      for(int i = 0; i < shownLabelCount; ++i) {
         shownLabels[i].tickLifetime();
         if (shownLabels[i].state == 0) {
            --shownLabelCount;
            shownLabels[i] = shownLabels[shownLabelCount];
            shownLabels[i].params[0] = i;
            GameEntity.names[i] = GameEntity.names[shownLabelCount];
            shownLabels[shownLabelCount] = null;
            GameEntity.names[shownLabelCount] = null;
            --i;
         }
      }

   }

   private final void drawLabels(Graphics graphics) {
      for(int i = 0; i < shownLabelCount; ++i) {
         shownLabels[i].drawLabel(graphics);
      }

   }

   /**
    * Directions 3 to 7 choose a base angle and shift the start point; 0 to 2 and unknown values
    * keep angle 0 at (x, y). Each particle's speed is ((randomInt(2) result) + 1) << 8, since
    * shift binds looser than addition, and odd-numbered particles add 256. Its angle is the base
    * offset by randomInt(1024) - 512. Spawning stops early once four particles exist.
    */
   static final void spawnParticleBurst(int x, int y, int direction, int tint, int frame, int frameSpread, int count) {
      int startX = x;
      int startY = y;
      int baseAngle = 0;
      switch(direction) {
      case 0:
      case 1:
      case 2:
      default:
         break;
      case 3:
         baseAngle = 3072;
         startY = y + 2560;
         break;
      case 4:
         baseAngle = 2560;
         startX = x - 1280;
         startY = y + 2560;
         break;
      case 5:
         baseAngle = 3584;
         startX = x + 1280;
         startY = y + 2560;
         break;
      case 6:
         baseAngle = 2048;
         startX = x - 2560;
         break;
      case 7:
         baseAngle = 0;
         startX = x + 2560;
      }

      for(int i = 0; i < count && burstCount < 4; ++i) {
         int speed = (randomInt(2) < 0 ? -randomInt(2) : randomInt(2)) + 1 << 8;
         if ((i & 1) != 0) {
            speed += 256;
         }

         int angle = addAngle(baseAngle, randomInt(1024) - 512);
         // The speed is split into x and y parts from sin and cos of the angle; the result is
         // shifted right 12 and the y part negated.
         int velocityX = speed * sin(angle) >> 12;
         int velocityY = -(speed * cos(angle) >> 12);
         GameEntity bubble = new GameEntity((byte)6, startX, startY, new int[]{velocityX, velocityY, tint, 2}, (short)65);
         // A positive frameSpread picks a random frame from frame upward, and otherwise every
         // particle uses frame.
         if (frameSpread <= 0) {
            bubble.setAnimation((byte)frame);
         } else {
            bubble.setAnimation((byte)(frame + randomInt(frameSpread)));
         }

         burstParticles[burstCount] = bubble;
         ++burstCount;
      }

   }

   /**
    * Spawns at most one particle, since total is 1, and only while cellIndex is non-negative and
    * the pool has room. The point moves by 896, half of the 1792 cell size used in damageNearbyTiles.
    * Mode -2 replaces tint with the current stage's levelInfo entry 8.
    */
   private static final void spawnMarker(int x, int y, int tint, int mode, int amount) {
      int total = 1;
      x += 896;
      y += 896;

      for(int i = 0; i < total; ++i) {
         if (burstCount >= 4) {
            break;
         }

         if (currentCell >= 0) {
            if (mode == -2) {
               tint = levelInfo[level][8];
            }

            GameEntity marker = new GameEntity((byte)6, x, y, new int[]{0, 0, tint, 2}, (short)65);
            burstParticles[burstCount] = marker;
            ++burstCount;
            marker.setAnimation((byte)0);
         }
      }

   }

   /**
    * Particles reaching state 0 after applyPhysics are removed by swapping in the last one, so
    * draw order changes.
    */
   private static final void tickEffects() {
      for(int i = 0; i < burstCount; ++i) {
         if (burstParticles[i] != null) {
            burstParticles[i].applyPhysics();
            if (burstParticles[i].state == 0) {
               --burstCount;
               burstParticles[i] = burstParticles[burstCount];
               burstParticles[burstCount] = null;
               --i;
            }
         }
      }

   }

   private static final void drawEffects(Graphics graphics) {
      for(int i = 0; i < burstCount; ++i) {
         if (burstParticles[i] != null) {
            burstParticles[i].drawFaded(graphics);
         }
      }

   }

   /**
    * Dialog flags 54 to 58 are cleared first, the same range paintBoard queues as 54 + stage, so
    * those messages can show again. Only action 1 does more: it builds the board.
    */
   private static final void applyAction(int action) {
      for(int i = 54; i < 59; ++i) {
         dialogUsed[i] = false;
      }

      switch(action) {
      case 1:
         initBoard();
      default:
      }
   }

   private static final void updateStage() {
      switch(widthValue) {
      case 1:
         tickBoard();
      default:
      }
   }

   /**
    * Does nothing unless bonusLevel is set; stage 1 draws the board.
    */
   private static final void paintBoard(Graphics graphics) {
      if (bonusLevel) {
         queueMessage(0, 0, 0, 0, 54 + widthValue, null);
         switch(widthValue) {
         case 1:
            drawBoard(graphics);
         default:
         }
      }
   }

   private static final void unloadStage() {
      releaseBoard();
   }

   /**
    * Sets the low three bits of repaintMask each tick. It does nothing more while paddleSlots[0]
    * carries flag 32, which updateGrid sets when a cell touches it. boardState acts as a sub-state
    * here. In state 0 it waits: an empty grid ends the board, and roundRunning starts play with the
    * crosser held back 10000 time units. State 1 runs the crosser and the grid. State 2 frees the
    * board and switches to screen 17.
    */
   private static final void tickBoard() {
      repaintMask |= 7;
      if ((paddleSlots[0].stateFlags & 32) == 0) {
         cellSprite.advance();
         crosserBack.advance();
         crosserSprite.advance();
         if (nowMs > nextCellAnimTime) {
            // The idle sprite picks one of animations 0 to 2 again after a random wait of 5000 to
            // 9999 time units.
            nextCellAnimTime = nowMs + (long)(5000 + randomInt(5000));
            cellSprite.setAnimation((byte)(0 + randomInt(3)));
         }

         Walker player = liveBalls[0];
         switch(boardState) {
         case 0:
            if (player == null) {
               break;
            }

            if (isGridEmpty()) {
               boardState = 2;
            } else if (roundRunning) {
               boardState = 1;
               nextCrossTime = nowMs + 10000L;
            }
            break;
         case 1:
            if (player == null) {
               break;
            }

            updateBoss();
            updateGrid();
            break;
         case 2:
            releaseBoard();
            storeState = 0;
            setGameState(17);
         }

      }
   }

   /**
    * While moving, animation 7 plays when hitTest or inputPressed triggers it. When it finishes,
    * the crosser stops and drops a random crosserDrops item at (crosserX, 17152). Otherwise it advances
    * crosserStep per call and stops past -5120 or 66560. inputPressed is cleared on every moving
    * tick, so a press counts only for the tick it is seen. When idle, after nextCrossTime it
    * restarts from a random side at 512 per tick.
    */
   private static final void updateBoss() {
      if (crossing) {
         if (crosserSprite.animation == 7) {
            if (crosserSprite.isAnimationDone()) {
               crossing = false;
               crosserSprite.forceAnimation((byte)(5 + randomInt(2)));
               int index = randomInt(crosserDrops.length);
               dropItem(crosserDrops[index], crosserX, 17152, true);
            }
         } else if (crosserHit) {
            crosserSprite.setAnimation((byte)7);
         } else {
            crosserX += crosserStep;
            if (crosserStep < 0 && crosserX < -5120 || crosserStep > 0 && 66560 < crosserX) {
               crossing = false;
            }
         }

         crosserHit = false;
      } else if (nowMs > nextCrossTime) {
         nextCrossTime = nowMs + (long)randomInt(10000);
         crossing = true;
         if ((randomInt(2) & 1) == 0) {
            crosserX = -5120;
            crosserStep = 512;
         } else {
            crosserX = 66560;
            crosserStep = -512;
         }

         crosserSprite.forceAnimation((byte)(5 + randomInt(2)));
      }

   }

   /**
    * The speed comes from last frame's gridCellCount, because the count is reset after: fewer than 10
    * cells give 512, fewer than 20 give 384, otherwise 256. This is scaled by scaleByFrame and
    * signed by gridMovesRight.
    */
   private static final void updateGrid() {
      boolean cleared = true;
      int speed = 256;
      if (gridCellCount < 10) {
         speed += 256;
      } else if (gridCellCount < 20) {
         speed += 128;
      }

      int step;
      if (gridMovesRight) {
         step = scaleByFrame(speed);
      } else {
         step = -scaleByFrame(speed);
      }

      int index = -1;
      gridCellCount = 0;

      int row;
      int col;
      for(row = 0; row < 5; ++row) {
         for(col = 0; col < 6; ++col) {
            ++index;
            if (gridCells[row][col] != null) {
               gridCells[row][col].moveBy(step, gridAtEdge);
               // A live cell (params[1] >= 0) touching paddleSlots[0] is removed. The player is flagged
               // 32, a life is lost, and the board returns to the waiting state.
               if (gridCells[row][col].params[1] >= 0 && gridCells[row][col].touchesPaddle(paddleSlots[0])) {
                  gridCells[row][col] = null;
                  paddleSlots[0].addFlag(32);
                  resetGame();
                  loseLife();
                  boardState = 0;
                  roundRunning = false;
               } else {
                  ++gridCellCount;
                  // pendingCellHits is used up on every visit. A set flag makes the cell retreat
                  // and play a sound only if the previous frame's flag did not. A flag held every
                  // frame therefore triggers on alternate frames, and cellRetreated records which.
                  if (pendingCellHits[index]) {
                     pendingCellHits[index] = false;
                     if (!cellRetreated[index]) {
                        SoundManager.playSound(-2, 1);
                        cellRetreated[index] = true;
                        gridCells[row][col].takeHit();
                     } else {
                        cellRetreated[index] = false;
                     }
                  } else {
                     cellRetreated[index] = false;
                  }

                  // A cell with negative params[1] is removed and drops a random cellDrops item
                  // with probability 1 in 2. Cells below y 81920 are removed with no drop.
                  if (gridCells[row][col].params[1] < 0) {
                     if (randomInt(2) == 1) {
                        int type = randomInt(cellDrops.length);
                        dropItem(cellDrops[type], gridCells[row][col].posX, gridCells[row][col].posY, true);
                     }

                     gridCells[row][col] = null;
                  } else if (gridCells[row][col].posY > 81920) {
                     gridCells[row][col] = null;
                  }

                  // A cell removed this frame still counts, so the board ends on the next frame
                  // after the last cell goes.
                  cleared = false;
               }
            }
         }
      }

      if (cleared) {
         boardState = 2;
      } else {
         // gridAtEdge is cleared and then rechecked through checkEdges. The scan stops as soon as
         // gridAtEdge is true, and the value is passed to moveBy on the next frame.
         gridAtEdge = false;

         edgeCheck:
         for(row = 0; row < 5; ++row) {
            for(col = 0; col < 6; ++col) {
               if (gridCells[row][col] != null) {
                  gridCells[row][col].checkEdges();
                  if (gridAtEdge) {
                     break edgeCheck;
                  }
               }
            }
         }

      }
   }

   private static final boolean isGridEmpty() {
      for(int row = 0; row < 5; ++row) {
         for(int col = 0; col < 6; ++col) {
            if (gridCells[row][col] != null) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Tests the box against the moving crosser first, then against the first grid cell it overlaps.
    * The crosser's box is 5120 square, centred on crosserX and starting at y 14592, and a hit starts
    * animation 7 for updateBoss. Each cell's box is 5120 by 2560 from its position, and a hit
    * makes that cell retreat. Returns true on the first hit, so one box affects at most one
    * target.
    */
   static final boolean hitTest(int x, int y, int width, int height) {
      int row;
      int col;
      if (crossing && rectsOverlap(x, y, width, height, crosserX - 2560, 14592, 5120, 5120)) {
         if (crosserSprite.animation != 7) {
            crosserSprite.setAnimation((byte)7);
         }

         return true;
      } else {
         for(row = 0; row < 5; ++row) {
            for(col = 0; col < 6; ++col) {
               if (gridCells[row][col] != null && rectsOverlap(x, y, width, height, gridCells[row][col].posX, gridCells[row][col].posY, 5120, 2560)) {
                  gridCells[row][col].takeHit();
                  return true;
               }
            }
         }

         return false;
      }
   }

   private static final void drawBoard(Graphics graphics) {
      // The clip keeps board drawing inside a 224 by 257 pixel area at (37, 42).
      graphics.setClip(37, 42, 224, 257);
      int row;
      int col;
      if (crossing) {
         crosserBack.setPosition(crosserX, 17152);
         crosserBack.draw(graphics);
         crosserSprite.setPosition(crosserX, 17152);
         crosserSprite.draw(graphics);
      }

      for(row = 0; row < 5; ++row) {
         for(col = 0; col < 6; ++col) {
            if (gridCells[row][col] != null) {
               gridCells[row][col].drawCell(graphics);
            }
         }
      }

      if (liveBalls[0] != null) {
         // actors[0] is made visible only while it is painted here, and is hidden again after.
         liveBalls[0].visible = true;
         liveBalls[0].draw(graphics);
         liveBalls[0].visible = false;
      }

   }

   /**
    * Sprites and arrays are loaded only when sprites[109] is null, which holds at first and again
    * after releaseBoard. Every call still resets the board.
    */
   private static final void initBoard() {
      if (sprites[109] == null) {
         loadResource("/sb", true);
         loadSprite(109, 8, 0);
         loadSprite(110, 9, 0);
         clearResource();
         cellSprite = new GameEntity((byte)1, 0, 0, new int[]{0, 0, 1}, (short)109);
         gridCells = new GameEntity[5][6];
         crosserSprite = new GameEntity((byte)1, 0, 0, new int[]{0, 0, 1}, (short)109);
         crosserBack = new GameEntity((byte)1, 0, 0, new int[]{0, 0, 1}, (short)110);
         cellHits = new boolean[30];
         pendingCellHits = new boolean[30];
         cellRetreated = new boolean[30];
      }

      resetBoard();
   }

   /**
    * Builds 30 cells: six columns 6400 apart starting at x 12160 (30720 - 18560), and five rows
    * 5120 apart starting at y 20992. Row r gets rowHitPoints[r] as params[0], so the first two rows
    * get 3 and the last gets 1. gridCellCount starts at 30 so the first updateGrid uses the slowest
    * speed.
    */
   private static final void resetBoard() {
      boardState = 0;
      gridMovesRight = true;
      gridAtEdge = false;
      int startX = 30720 - 18560;
      int rowY = 20992;

      int col;
      for(int row = 0; row < 5; ++row) {
         for(col = 0; col < 6; ++col) {
            gridCells[row][col] = new GameEntity((byte)13, startX + col * 6400, rowY, new int[]{rowHitPoints[row]}, (short)109);
         }

         rowY += 5120;
      }

      for(col = 0; col < 30; ++col) {
         cellRetreated[col] = false;
      }

      crossing = false;
      nextCellAnimTime = nowMs + (long)(5000 + randomInt(5000));
      cellSprite.setAnimation((byte)(0 + randomInt(3)));
      gridCellCount = 30;
   }

   /**
    * Frees everything initBoard loads except grid, so initBoard reloads the sprites next time.
    */
   private static final void releaseBoard() {
      sprites[109] = null;
      sprites[110] = null;
      cellSprite = null;
      cellHits = null;
      pendingCellHits = null;
      cellRetreated = null;
      crosserSprite = null;
      crosserBack = null;
      System.gc();
   }

   /**
    * Runs four passes around (x, y) in order: tile neighbourhood scoring, block hit rings, pulling
    * effects toward the point, then marking blocks under animation-2 entities.
    */
   static final void explodeAt(int x, int y) {
      damageNearbyTiles(x, y);
      damageGroupBlocks(x, y);
      applyAttraction(x, y);
      markHitBlocks(x, y);
   }

   /**
    * Layer 0 is baseBlocks at (x, y). Each layerBlocks layer uses the point shifted by entries 13 and 14
    * of its layerOffsets row. Tiles are indexed [col][row] in 1792 units, and a 5-by-5
    * neighbourhood is scanned with negative tiles skipped.
    */
   private static final void damageNearbyTiles(int x, int y) {
      int layerCount = 1;
      if (layerBlocks != null) {
         layerCount += layerBlocks.length;
      }

      short[][] tiles = baseBlocks;

      for(int layer = 0; layer < layerCount; ++layer) {
         int localX = x;
         int localY = y;
         if (layer > 0) {
            tiles = layerBlocks[layer - 1];
            localX = x - waveTable[layer - 1][13];
            localY = y - waveTable[layer - 1][14];
         }

         int centerCol = localX / 1792;
         int centerRow = localY / 1792;

         for(int col = centerCol - 2; col <= centerCol + 2; ++col) {
            if (col >= 0 && col < tiles.length) {
               for(int row = centerRow - 2; row <= centerRow + 2; ++row) {
                  if (row >= 0 && row < tiles[0].length && tiles[col][row] >= 0) {
                     // Weight falls by 5 per column and row step from the centre. The centre tile
                     // gets 40, an edge neighbour 35 and a far corner 20.
                     hitBlock(tiles[col][row], (Walker)null, 40 - (col - centerCol < 0 ? -(col - centerCol) : col - centerCol) * 5 - (row - centerRow < 0 ? -(row - centerRow) : row - centerRow) * 5, 2);
                  }
               }
            }
         }

         // This runs once per layer, so several layers can spawn several markers, up to the pool
         // limit of four.
         spawnMarker(x, y, levelInfo[level][8], -1, 16);
      }

   }

   private static final void damageGroupBlocks(int x, int y) {
      if (pieceGroups != null) {
         for(int i = 0; i < pieceGroups.length; ++i) {
            GameEntity cell = pieceGroups[i];
            if (cell != null && cell.ids != null) {
               for(int j = 0; j < cell.ids.length; ++j) {
                  int blockId = cell.ids[j];
                  if (blockId >= 0 && allBlocks[blockId] != null) {
                     checkBlockHits(blockId, x, y);
                  }
               }
            }
         }

      }
   }

   /**
    * Rings shrink by 3584 per step: widths 8960, 5376 and 1792 centred on (x, y). Each overlapping
    * ring adds 10, and the loop stops at the first miss. A block touched only by the outer ring
    * gets 10 + 10 = 20, and one under the centre gets 40. Block bounds use columns and rows of
    * 1792 from origin plus offset.
    */
   private static final void checkBlockHits(int blockId, int x, int y) {
      Block block = allBlocks[blockId];
      int damage = 0;
      int left = x - 4480;
      int top = y - 4480;
      int width = 8960;
      int height = 8960;

      // Each smaller, more central ring that still overlaps the block adds damage.
      for(int ring = 0; ring <= 2 && rectsOverlap(left, top, width, height, block.tileX + block.orbitRadius, block.tileY + block.orbitAngle, block.width * 1792, block.height * 1792); ++ring) {
         damage += 10;
         left += 1792;
         top += 1792;
         width -= 3584;
         height -= 3584;
      }

      if (damage > 0) {
         hitBlock(blockId, (Walker)null, 10 + damage, 2);
      }
   }

   private static final void applyAttraction(int x, int y) {
      // The point is shifted by (9472, 10752) before distances are measured.
      x += 9472;
      y += 10752;

      for(int i = 0; i < movingBlockCount; ++i) {
         Walker effect = movingBlocks[i];
         int blockId = effect.blockIndex;
         int size = effect.halfSize;
         int dx = effect.posX - x;
         int dy = effect.posY - y;
         // Squares are shifted right 8 to keep them in int range, and the thresholds use the same
         // scale. For example, with size 0 and dx = dy = 2560 the distance is 51200. That is
         // inside the outer limit 112896 ((5376^2) >> 8) but above 50176 ((3584^2) >> 8), so the
         // pull is one third and pressure grows by 5.
         int distanceSq = (dx * dx >> 8) + (dy * dy >> 8);
         if (distanceSq <= (size + 5376) * (size + 5376) >> 8) {
            int pull = scaleByFrame(896);
            if (distanceSq > (size + 3584) * (size + 3584) >> 8) {
               pull /= 3;
               allBlocks[blockId].pressure += 5;
            } else if (distanceSq > (size + 1792) * (size + 1792) >> 8) {
               pull = (pull << 1) / 3;
               allBlocks[blockId].pressure += 6;
            } else {
               allBlocks[blockId].pressure += 7;
            }

            // Once a block's pressure exceeds 6 the effect is removed, and i is stepped back so
            // the slot is checked again. From zero pressure, one outer-band visit leaves 5 and
            // still pulls, and the next visit removes the effect.
            if (allBlocks[blockId].pressure > 6) {
               removeEffect(i);
               --i;
            } else {
               effect.moveToward(x, y, pull);
            }
         }
      }

   }

   /**
    * The 8960 square centred on (x, y) marks the block at params[0] of each overlapping
    * animation-2 entity.
    */
   private static final void markHitBlocks(int x, int y) {
      x -= 4480;
      y -= 4480;
      int width = 8960;
      int height = 8960;

      for(int i = 0; i < entityCount; ++i) {
         GameEntity entity = entities[i];
         if (entity.animation == 2 && entity.overlapsRect(x, y, width, height)) {
            allBlocks[entity.params[0]].triggered = true;
         }
      }

   }

   /**
    * Bytes 0 and 1 are read as unsigned header values: layoutWidth is the map width, and gridHeight is
    * fixed at 20. baseBlocks starts with every cell at -1, which damageNearbyTiles treats as empty. Tile
    * parsing starts after a 4-byte header and a layoutWidth by layoutRows block.
    */
   private static final void loadMapData(int level) {
      try {
         pendingLayers = null;
         layerTiles = null;
         pendingLayerCount = 0;
         blockLayerCount = 0;
         pieceKinds = new int[]{4, 4, 4, 1, 2, 3, 5, 6, 6, 6, 9, 9, 11, 12, 13, 15, 16, 22, 24, 27, 28, 29, 30, 31, 11, 12, 15, 15, 10, 10};
         layoutData = readChunk(82, false);
         layoutWidth = layoutData[0] & 255;
         layoutRows = layoutData[1] & 255;
         gridWidth = layoutWidth;
         gridHeight = 20;
         baseTiles = new short[layoutWidth][gridHeight];
         baseBlocks = new short[layoutWidth][gridHeight];

         for(int col = 0; col < baseBlocks.length; ++col) {
            for(int row = 0; row < baseBlocks[0].length; ++row) {
               baseBlocks[col][row] = -1;
            }
         }

         parseLevelData(layoutData, 4 + layoutWidth * layoutRows);
      } catch (Exception e) {
         // On any failure rateParams is left null; the other fields set before the failure keep
         // their new values.
         baseTiles = null;
      }
   }

   /**
    * The tag, group and id tables are sized by rowPieceCount, and up to 36 cells are kept. Rows are
    * built from the top down. rowY starts at rateParams[0] * 1792 and drops 1792 before each
    * spawnGroup call, so a value of 3 builds rows at 3584, 1792 and 0.
    */
   private static final void initGroups() {
      rowTiles = new short[layoutWidth][1];
      rowBlocks = new short[layoutWidth][1];
      rowPieceIds = new int[layoutWidth];
      pieceGroups = new GameEntity[36];
      pieceGroupCount = 0;
      initialBlockCount = 0;
      int rowY = rateParams[0] * 1792;

      for(int i = 0; i < rateParams[0]; ++i) {
         rowY -= 1792;
         spawnGroup(rowY);
      }

   }



    // Removes finished groups, spawns new ones and applies the current fall speed
    private static final void updateGroups() {
        // Group handling stays idle until the first ball exists.
        if (liveBalls[0] == null) {
            return;
        }
        if (pieceGroupCount == 0) {
            spawnGroup(0);
        } else {
            // A finished group is removed by shifting later groups down one slot; assignGroup
            // rewrites their pieces' group index to match. index-- makes the loop re-examine the
            // group that just moved into this slot. Example: with 3 groups, if group 1 finishes,
            // group 2 becomes group 1 and pieceGroupCount drops to 2.
            for (int index = 0; index < pieceGroupCount; index++) {
                if (pieceGroups[index].isEmpty()) {
                    rowsCleared++;
                    hudDirty |= 0x80;
                    if (gameKind == 2 && rowsCleared > careerStats[5]) {
                        careerStats[5] = rowsCleared;
                    }
                    pieceGroups[index] = null;
                    for (int next = index; next < pieceGroupCount - 1; next++) {
                        pieceGroups[next] = pieceGroups[next + 1];
                        assignGroup(pieceGroups[next], next);
                    }
                    index--;
                    pieceGroupCount--;
                    pieceGroups[pieceGroupCount] = null;
                }
            }
            // Only the newest group's first non-empty member is checked, and the loop breaks after
            // it. A new group is therefore spawned at most once per call, as soon as that piece is
            // lower than 1792.
            if (pieceGroupCount > 0) {
                int[] members = pieceGroups[pieceGroupCount - 1].ids;
                int index = 0;
                while (index < members.length) {
                    if (members[index] < 0) {
                        index++;
                        continue;
                    }
                    if (allBlocks[members[index]].tileY > 1792) {
                        spawnGroup(0);
                    }
                    break;
                }
            }
        }
        // The rate grows with rowsCleared and is capped at rateParams[3]. The multiplication
        // happens before the division, and rateParams[4] must not be zero. Example: params 1..4 =
        // 100, 50, 300, 10 and 20 cleared gives 100 + 50*20/10 = 200; a frameTime of 16 then gives
        // 16*200/1000 = 3.
        int speed = 0;
        if (roundRunning) {
            int rate = rateParams[1] + rateParams[2] * rowsCleared / rateParams[4];
            if (rate > rateParams[3]) {
                rate = rateParams[3];
            }
            speed = (int) (elapsedTime * rate / 1000L);
        }
        // Every group gets the same speed, which is 0 while the game is not running.
        for (int index = 0; index < pieceGroupCount; index++) {
            pieceGroups[index].params[3] = speed;
        }
    }

    /**
     * Negative member entries are empty slots and are skipped.
     */
    private static final void assignGroup(GameEntity group, int groupIndex) {
        int[] members = group.ids;
        for (int index = 0; index < members.length; index++) {
            if (members[index] >= 0) {
                allBlocks[members[index]].ownerIndex = groupIndex;
            }
        }
    }

    private static final void spawnGroup(int offset) {
        // No new group is spawned once every group slot is in use.
        if (pieceGroupCount >= pieceGroups.length) {
            return;
        }
        int layoutIndex = randomInt(layoutRows);
        // Column 0 of the result grid is cleared and column 0 of the source grid is loaded from
        // the randomly chosen layout before scanBlocks runs.
        for (int row = 0; row < layoutWidth; row++) {
            rowBlocks[row][0] = -1;
            rowTiles[row][0] = tileAtIndex(layoutData, 4, row, layoutIndex, layoutWidth);
        }
        scanBlocks(rowTiles, rowBlocks, -(pieceGroupCount + 1));
        rowPieceCount = 0;
        short last = -1;
        // Collect the distinct piece indices the grid produced
        for (int row = 0; row < gridWidth; row++) {
            // A value is skipped when it equals the last index collected, even with -1 entries in
            // between. Example: 5, 5, -1, 5, 7 collects 5 and 7. Each cell is reset to -1 so the
            // next spawn starts from a clear column.
            short value = rowBlocks[row][0];
            if (value >= 0 && value != last) {
                last = value;
                rowPieceIds[rowPieceCount++] = value;
            }
            rowBlocks[row][0] = -1;
        }
        // A layout that yields no pieces creates no group.
        if (rowPieceCount > 0) {
            createGroup(offset);
        }
    }

    private static final void createGroup(int offset) {
        Object placeholder = null;
        // Params entry 7 carries the number of members.
        pieceGroups[pieceGroupCount] = new GameEntity((byte) 12, 0, 0, new int[]{3, 0, 0, 0, 8, 0, 0, rowPieceCount, 0, 0, 0, 0}, (short) 0);
        // lastGroupOffset carries over the newest group's y remainder, so the new group lines up
        // with the one above it.
        int baseY = offset + lastGroupOffset();
        for (int index = 0; index < rowPieceCount; index++) {
            pieceGroups[pieceGroupCount].ids[index] = rowPieceIds[index];
            Block piece = allBlocks[rowPieceIds[index]];
            piece.ownerIndex = pieceGroupCount;
            piece.phase = 0;
            // Piece coordinates are scaled from grid units by 1792 in place. The piece must still
            // hold grid units when this runs, or it would be scaled twice.
            piece.tileX *= 1792;
            piece.tileY = piece.tileY * 1792 + baseY;
            piece.settled = false;
            // Pieces with attribute 20 get a random type from pieceKinds.
            if (piece.stats[0] == 20) {
                piece.stats[0] = pieceKinds[randomInt(pieceKinds.length)];
            }
        }
        pieceGroupCount++;
    }

    /**
     * Returns the first valid member's y modulo 256, or 0 when there are no groups. Example: y =
     * 5000 gives 5000 % 256 = 136.
     */
    private static final int lastGroupOffset() {
        int offset = 0;
        if (pieceGroupCount > 0) {
            int[] members = pieceGroups[pieceGroupCount - 1].ids;
            for (int index = 0; index < members.length; index++) {
                if (members[index] >= 0) {
                    return allBlocks[members[index]].tileY % 256;
                }
            }
        }
        return offset;
    }

    static final void endRound() {
        // Acts only while the 0x20 flag of player 0 is clear, so repeated calls end the round
        // once.
        if ((paddleSlots[0].stateFlags & 0x20) == 0) {
            paddleSlots[0].addFlag(32);
            resetGame();
            unloadStage();
            roundEndAction = 3;
            roundRunning = false;
        }
    }

    private static final void releaseGroups() {
        layoutData = null;
        pieceKinds = null;
        pieceGroups = null;
        pieceGroupCount = 0;
        rowTiles = null;
        rowBlocks = null;
        rowPieceIds = null;
        rateParams = null;
    }

    // Moves the opponents, checks their hits and counts the rounds
    private static final void updateOpponents() {
        // Opponent logic runs only when an opponent exists; ball removal below still runs without
        // one.
        if (paddleSlots[2] != null) {
            // While the opponent carries flag 0x20, a fresh ball is attached to player 0,
            // catchCount and liveBallCount are increased, and both players are put back at x 30720.
            if ((paddleSlots[2].stateFlags & 0x20) != 0) {
                liveBalls[liveBallCount] = new Walker(30720, 71808, computeSpeed() / 3, computeSpeed(), (byte) 0);
                liveBalls[liveBallCount].onPaddle = true;
                liveBalls[liveBallCount].owner = paddleSlots[0];
                catchCount++;
                liveBallCount++;
                paddleSlots[2].stateFlags = 1;
                paddleSlots[2].posX = 30720;
                paddleSlots[0].posX = 30720;
            }
            for (int index = 2; index < 4; index++) {
                if (paddleSlots[index] != null) {
                    paddleSlots[index].update();
                }
            }
            // While the delay lasts it counts down on each running frame, even with no balls.
            // After that the opponent aims at a point offset to one side of itself and steps
            // toward the first ball outside a band of plus or minus 512. Example: difficulty 0,
            // aiAimLeft false, x 20000 gives a target of 20512; a ball at 25000 gives -4488, so x
            // becomes 20768 and velocity 1.
            if (roundRunning) {
                if (aiDelay <= 0 && liveBallCount > 0) {
                    if (paddleSlots[2].stateFlags != 32) {
                        int target = paddleSlots[2].posX + aiOffsets[opponentLevel];
                        if (aiAimLeft) {
                            target = paddleSlots[2].posX - aiOffsets[opponentLevel];
                        }
                        if (target - liveBalls[0].posX > 512) {
                            paddleSlots[2].posX += -aiSpeeds[opponentLevel];
                            paddleSlots[2].tilt = -1;
                        } else if (target - liveBalls[0].posX < -512) {
                            paddleSlots[2].posX += aiSpeeds[opponentLevel];
                            paddleSlots[2].tilt = 1;
                        }
                        // Half the width is used so the opponent's edges, not its centre, stay
                        // within 9472 to 50432.
                        if (paddleSlots[2].posX - (paddleSlots[2].boxWidth >> 1) < 9472) {
                            paddleSlots[2].posX = 9472 + (paddleSlots[2].boxWidth >> 1);
                            paddleSlots[2].tilt = 0;
                        } else if (paddleSlots[2].posX + (paddleSlots[2].boxWidth >> 1) > 50432) {
                            paddleSlots[2].posX = 50432 - (paddleSlots[2].boxWidth >> 1);
                            paddleSlots[2].tilt = 0;
                        }
                    }
                    // The second opponent copies the first one's position and velocity.
                    if (paddleSlots[3] != null) {
                        paddleSlots[3].posX = paddleSlots[2].posX;
                        paddleSlots[3].tilt = paddleSlots[2].tilt;
                    }
                } else {
                    aiDelay--;
                }
            }
            if (liveBallCount > 0) {
                for (int index = 0; index < liveBallCount; index++) {
                    // Only balls with state at or below 0 can hit. The collide argument is the
                    // ball's offset from the opponent's centre, scaled by twice the ball speed
                    // over the width. Example: offset 1000, speed 512, width 4096 gives 250.
                    if (liveBalls[index].velY <= 0) {
                        for (int target = 2; target < 4; target++) {
                            if (paddleSlots[target] != null && liveBalls[index].hitFlags[target]
                                    && liveBalls[index].bounceOnPaddle(paddleSlots[target], (liveBalls[index].posX - paddleSlots[target].posX) * 2 * liveBalls[index].speedLimit / paddleSlots[target].boxWidth, false)) {
                                inserting = false;
                                paddleSlots[target].landed = true;
                                paddleSlots[target].fallCounter = 3;
                                paddleSlots[target].fallStep = -1;
                            }
                        }
                    }
                }
            }
        }
        if (liveBallCount > 0) {
            for (int index = 0; index < liveBallCount; index++) {
                // A removed ball is replaced by the last ball, and index-- checks the moved ball
                // in the same pass.
                if (liveBalls[index].posY + liveBalls[index].halfSize < 10752) {
                    liveBallCount--;
                    if (liveBallCount > 0) {
                        liveBalls[index] = liveBalls[liveBallCount];
                        index--;
                    }
                    liveBalls[liveBallCount] = null;
                }
            }
            // When the last ball leaves, the round counts as won and the method returns. The
            // three-round check at the end then happens on a later call.
            if (liveBallCount == 0) {
                roundRunning = false;
                roundsWon++;
                hudDirty = 336;
                paddleSlots[2].addFlag(32);
                return;
            }
        } else {
            roundRunning = false;
            // With no balls, a flagged opponent only sends players 0 and 1 back to x 30720.
            // Otherwise, if player 0 is not yet flagged, its round ends, and from the third wave
            // on nextAction becomes 3.
            if ((paddleSlots[2].stateFlags & 0x20) != 0) {
                for (int index = 0; index < 2; index++) {
                    if (paddleSlots[index] != null) {
                        paddleSlots[index].posX = 30720;
                    }
                }
            } else if ((paddleSlots[0].stateFlags & 0x20) == 0) {
                paddleSlots[0].addFlag(32);
                resetGame();
                hudDirty = 336;
                if (roundsLost >= 3) {
                    roundEndAction = 3;
                }
            }
        }
        if (roundsWon >= 3) {
            endingStart = 0L;
            closeCount = 0;
            setGameState(17);
        }
    }

    private static final void drawOpponents(Graphics graphics) {
        for (int index = 2; index < 4; index++) {
            if (paddleSlots[index] != null) {
                paddleSlots[index].render(graphics, true);
            }
        }
    }

    /**
     * The opponent is created once; the wave and round counters are reset on every call.
     */
    private static final void initOpponent() {
        if (paddleSlots[2] == null) {
            paddleSlots[2] = new Actor(false, 2);
            paddleSlots[2].posY = 11264;
            paddleSlots[2].addFlag(1);
        }
        roundsLost = 0;
        roundsWon = 0;
    }

    // Stores a text table; the offsets come as a little-endian count followed by 16-bit entries
    private static final void loadTexts(int slot, byte[] data, byte[] offsets) {
        textBytes[slot] = data;
        if (offsets != null) {
            // Example: offset bytes 02 00 05 00 0A 00 give count 2 and entries 5 and 10. Each
            // entry is the position just after a terminator, the same form indexTexts builds.
            int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
            textEnds[slot] = new short[count];
            for (int index = 0; index < count; index++) {
                textEnds[slot][index] = (short) ((offsets[index * 2 + 2] & 0xff) + ((offsets[index * 2 + 3] & 0xff) << 8));
            }
        } else {
            indexTexts(slot);
        }
    }

    // Builds the offsets from zero terminators; bytes 1 and 2 escape the byte that follows them
    private static final void indexTexts(int slot) {
        // The first pass counts terminators and the second pass stores index + 1 for each one.
        // Both passes skip the byte after 1 or 2, so an escaped zero does not end a string. Bytes
        // after the last zero get no entry. Example: 'H','i',0,1,0,'x',0 gives entries 3 and 7.
        int size = textBytes[slot].length;
        int count = 0;
        for (int index = 0; index < size; index++) {
            byte value = textBytes[slot][index];
            if (value != 1 && value != 2) {
                if (value == 0) {
                    count++;
                }
            } else {
                index++;
            }
        }
        textEnds[slot] = new short[count];
        int entry = 0;
        for (int index = 0; index < size; index++) {
            byte value = textBytes[slot][index];
            if (value != 1 && value != 2) {
                if (value == 0) {
                    textEnds[slot][entry++] = (short) (index + 1);
                }
            } else {
                index++;
            }
        }
    }

    /**
     * A null argument counts as empty, so two nulls give an empty array.
     */
    private static final byte[] concat(byte[] first, byte[] second) {
        int firstLength = 0;
        int secondLength = 0;
        if (first != null) {
            firstLength = first.length;
        }
        if (second != null) {
            secondLength = second.length;
        }
        byte[] result = new byte[firstLength + secondLength];
        if (first != null) {
            System.arraycopy(first, 0, result, 0, firstLength);
        }
        if (second != null) {
            System.arraycopy(second, 0, result, firstLength, secondLength);
        }
        return result;
    }

    private static final byte[] appendUtf8(byte[] data, String text) {
        try {
            // If encoding fails, the result is null and the existing data is lost.
            return concat(data, text.getBytes("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    static final byte[] getText(int index) {
        if (textBytes[0] != null && index >= 0 && index < textEnds[0].length) {
            // Text n runs from the end of entry n-1 (0 for the first text) to its own entry, minus
            // the terminator. Example: with entries 5 and 10, text 1 starts at 5 and has 10 - 5 -
            // 1 = 4 bytes.
            int start = index == 0 ? 0 : textEnds[0][index - 1] & 0xffff;
            int size = (textEnds[0][index] & 0xffff) - start - 1;
            // An empty text gives null, which makes getString's String constructor throw, so
            // getString falls back to "???".
            if (size == 0) {
                return null;
            }
            byte[] text = new byte[size];
            System.arraycopy(textBytes[0], start, text, 0, size);
            return text;
        }
        // An out-of-range index, or slot 0 not yet loaded, gives a single space byte.
        byte[] text = new byte[1];
        text[0] = 32;
        return text;
    }

    private static final String getString(int index) {
        try {
            return new String(getText(index), "UTF-8");
        } catch (Exception e) {
            return "???";
        }
    }

    private static final void setGameState(int newState) {
        // Entering the current state again does nothing, so no fields are reset.
        if (newState == gameScreen) {
            return;
        }
        int oldState = gameScreen;
        gameScreen = newState;
        hudFlag = false;
        // Common fields are reset before the switch, so each case can override them.
        introShown = false;
        introStart = 0L;
        repaintMask = -1;
        tickCount = 1;
        stateTicks = 0;
        stateTime = 0L;
        // A fade turned off by the previous state is skipped here by starting the step and timer
        // at 5000, and fades are turned back on for later changes.
        if (!textVisible) {
            stateTicks = 5000;
            stateTime = 5000L;
            textVisible = true;
        }
        switch (newState) {
            case 1:
            case 13:
                SoundManager.stopAll();
                focusIndex = -1;
                clearScreenStack();
                stateTime = 5000L;
                stateTicks = 1;
                // Turning the fade off here makes the state change that follows skip its
                // transition.
                textVisible = false;
                leftSoftKey = 3;
                rightSoftKey = 3;
                loadingStep = -1;
                hudDirty |= 0x3e;
                break;
            case 2:
                if (!SoundManager.isSoundPlaying(12)) {
                    SoundManager.stopAll();
                    SoundManager.playSound(12, 1);
                }
                break;
            case 3:
                hudDirty = 7168;
                if (currentMenu != null) {
                    leftSoftKey = currentMenu[currentMenu.length - 2];
                    rightSoftKey = currentMenu[currentMenu.length - 1];
                }
                // Coming back to the main menu from state 26 raises returnToMenu.
                if (currentMenu == mainMenuIds && oldState == 26) {
                    hudFlag = true;
                }
                break;
            case 5:
                SoundManager.stopAll();
                focusIndex = -1;
                break;
            case 6:
                stateTime = 5000L;
                break;
            case 14:
                System.out.println("GAMESTATE.INGAME:");
                // Game music restarts only when it is not already playing, so returning from a
                // pause keeps it going.
                if (!SoundManager.isSoundPlaying(levelMusic)) {
                    SoundManager.stopAll();
                    SoundManager.playSound(levelMusic, -1);
                }
                idleTime = System.currentTimeMillis();
                leftSoftKey = 3;
                rightSoftKey = 53;
                hudDirty |= 0x10;
                break;
            case 15:
                revealChars = 0;
                // Addition comes before the shift, so this is (240 + width) << 8.
                backdropX = 240 + helpImage.getWidth() << 8;
                backdropStep = (helpImage.getWidth() << 8) / 10;
                messageY = -19456;
                messageStepY = 1996;
                // If layout throws, TextRenderer.lines keeps whatever it held before. The page
                // count then comes from that value.
                try {
                    byte[] bytes = messageText.getBytes("UTF-8");
                    sprites[2].setPalette(2);
                    Font.lineBreaks = sprites[2].wrapText(bytes, 228, 76);
                } catch (Exception e) {}
                messagePage = 0;
                // Rounds up to pages of 10. Example: 25 gives 3 pages, 20 gives 2.
                messagePages = Font.lineBreaks[0] / 10 + 1;
                if (Font.lineBreaks[0] % 10 == 0) {
                    messagePages--;
                }
                rightSoftKey = 57;
                break;
            case 16:
                slideOffset = -76800;
                textVisible = true;
                leftSoftKey = 3;
                rightSoftKey = 51;
                break;
            case 17:
                if (gameKind == 9) {
                    savedLives = remainingLives;
                }
                leftSoftKey = 3;
                rightSoftKey = 3;
                endTick = 0;
                barBlinkTimer = -1;
                endBarTop = -180;
                endBarBottom = 420;
                blinksLeft = 2;
                endingStart = 0L;
                keysPressed = 0;
                // endedOnLeft records which side of x 30720 player 0 ended on.
                if (paddleSlots[0].posX > 30720) {
                    endedOnLeft = false;
                } else {
                    endedOnLeft = true;
                }
                SoundManager.playSound(21, 1);
                break;
            case 19:
                leftSoftKey = 3;
                rightSoftKey = 51;
                // Each case can only lower challengeOutcome to 0, when that challenge failed: type
                // 0 if penalized, type 1 if fewer than 120 seconds are left, type 2 if
                // dropCount is not zero.
                switch (challengeKind) {
                    case 0:
                        if (wasPenalized) {
                            challengeOutcome = 0;
                        }
                        return;
                    case 1:
                        if ((int) remainingMs / 1000 < 120) {
                            challengeOutcome = 0;
                        }
                        return;
                    case 2:
                        if (dropCount != 0) {
                            challengeOutcome = 0;
                        }
                        return;
                    default:
                        return;
                }
            case 20:
            case 21:
                stateTime = 5000L;
                stateTicks = 1;
                leftSoftKey = 3;
                rightSoftKey = 51;
                // Bonus is 15 for no penalty, plus 45 in mode 9 (in replay only for a level
                // already cleared), or plus 23 in other modes. Example: no penalty, mode 9, not
                // replay gives 60.
                stageBonus = 0;
                if (!wasPenalized) {
                    stageBonus += 15;
                }
                if (gameKind == 9) {
                    if (keyCollected) {
                        if (unlockedFlags[currentCell]) {
                            stageBonus += 45;
                        }
                    } else {
                        stageBonus += 45;
                    }
                } else {
                    stageBonus += 23;
                }
                endingStart = System.currentTimeMillis();
                break;
            case 24:
                musicId = 0;
                break;
            case 25:
                leftSoftKey = 3;
                rightSoftKey = 51;
                break;
            case 26:
                clearScreenStack();
                // cellStates[0] is set to 1 the first time this state is entered.
                if (cellStates[0] == 0) {
                    cellStates[0] = 1;
                }
                if ((oldState == 3 || oldState == 4) && currentMenu == mainMenuIds) {
                    hudFlag = true;
                }
                SoundManager.stopAll();
                SoundManager.playSound(13, -1);
                focusIndex = -1;
                break;
            case 27:
                hudDirty |= 0x3e;
                musicId = 0;
                break;
            case 28:
                focusIndex = -1;
                System.out.println(" GAMESTATE.SHOP:..");
                SoundManager.stopAll();
                SoundManager.playSound(14, -1);
                break;
            default:
                break;
        }
    }

    private final void updateNone() {}

    private final void paintNone(Graphics graphics) {}

    // Runs the end-of-level sequence: blinking bars, particles, then the result screen
    private final void updateEnding() {
        // Resetting idleTime keeps the idle timer from running during this sequence.
        headTimeLeft = 0L;
        // endTicks advances only when no blink is running, so the bars freeze during each blink.
        // barTop rises from -150 at tick 1 to 120 at tick 10. barBottom falls from 690 to 120 at
        // tick 20. Blinks start at ticks 10 and 20, last 12 frames each, and use up the two blinks
        // set in setGameState(17).
        if (barBlinkTimer == -1) {
            endTick++;
            endBarTop = 120 - (10 - endTick) * 30;
            endBarTop = endBarTop > 120 ? 120 : endBarTop;
            endBarBottom = 120 + (20 - endTick) * 30;
            endBarBottom = endBarBottom < 120 ? 120 : endBarBottom;
            if (endTick != 0 && endTick < 30 && endTick % 10 == 0) {
                barBlinkTimer = 11;
                blinksLeft--;
            }
        } else {
            barBlinkTimer--;
        }
        // A skip is taken only after one second. It first jumps the bars to their final state;
        // once the blinks are done, a later skip moves endingStart back 5000 ms to end the particle
        // phase.
        if (keysPressed != 0 && stateTime > 1000L) {
            if (blinksLeft == 0 && barBlinkTimer == -1) {
                endingStart = System.currentTimeMillis() - 5000L;
            } else {
                endTick = 30;
                endBarTop = 120;
                endBarBottom = 120;
                blinksLeft = 0;
                barBlinkTimer = -1;
            }
            keysPressed = 0;
        }
        // endingStart is 0 after setGameState(17), so the first pass here records the start time.
        if (endingStart < 1000L) {
            endingStart = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - endingStart < 4000L) {
            // endingStart also goes up by 1 each frame, and that count times the particles: every 4th
            // frame and every 10th frame. random.nextInt() can be negative, so the offsets span
            // both sides of the base point.
            endingStart += 1L;
            int particleX = 30720 + random.nextInt() % 28672;
            int particleY = 38144 + random.nextInt() % 32896;
            if (endingStart % 4L == 0L) {
                spawnMarker(particleX, particleY, levelInfo[level][9], -1, 16);
            }
            if (endingStart % 10L == 0L) {
                spawnMarker(30720 + random.nextInt() % 28672, 38144 + random.nextInt() % 32896, levelInfo[level][8], -2,
                        10);
            }
            // After three seconds of the state, player 0 is also moved during the first second of
            // the particle phase.
            if (System.currentTimeMillis() - endingStart < 1000L && paddleSlots != null && paddleSlots[0] != null && stateTime > 3000L) {
                paddleSlots[0].tilt = 5000;
                paddleSlots[0].update();
            }
        } else if (paddleSlots != null && paddleSlots[0] != null && paddleSlots[0].posX <= 87040) {
            if (paddleSlots != null && paddleSlots[0] != null) {
                paddleSlots[0].tilt = 5000;
                paddleSlots[0].update();
            }
        } else {
            // Mode 10 maps to endMode 3, mode 9 to 0, and any other mode to 4.
            if (gameKind == 10) {
                closeCount = 3;
            } else if (gameKind != 9) {
                closeCount = 4;
            } else {
                closeCount = 0;
            }
            switch (closeCount) {
                case 0:
                    updateStats();
                    // Every seventh level, where levelIndex % 7 is 6, goes to state 21 like a
                    // failure, except level 55. Example: 13 goes to 21, while 55 goes to 20.
                    if (!bonusLevel && (currentCell == 55 || currentCell % 7 != 6)) {
                        setGameState(20);
                    } else {
                        setGameState(21);
                    }
                    // Score 2000 * (themeIndex + 1) is added only when not penalized, before the
                    // records are saved.
                    if (!wasPenalized) {
                        addScore((long) (2000 * (level + 1)));
                    }
                    saveRecord();
                    break;
                case 3:
                case 4:
                    updateStats();
                    showResults();
                    break;
                default:
                    break;
            }
            // Overwrites the value setGameState stored, so later frames time from here.
            endingStart = System.currentTimeMillis();
        }
        tickEffects();
        requestRepaint();
    }

    private final void paintEnding(Graphics graphics) {
        setClipForState(graphics);
        graphics.setClip(0, 0, 240, 320);
        paintLevel(graphics);
        drawBlocks(graphics, false);
        graphics.setClip(37, 42, 224, 257);
        paddleSlots[0].render(graphics, false);
        drawBalls(graphics);
        drawEffects(graphics);
        graphics.setClip(0, 42, 240, 257);
        Font.charSpacing = 0;
        graphics.setClip(0, 0, 240, 320);
        drawOverlay(graphics);
        // The panel is larger when the level failed.
        if (bonusLevel) {
            drawOpeningPanel(graphics, 1, 0, 180, 0, 160, false, false);
        } else {
            drawOpeningPanel(graphics, 1, 0, 130, 0, 160, false, false);
        }
        // Text waits until the state has run for one second.
        if (stateTime < 1000L) {
            return;
        }
        try {
            sprites[3].drawUtf8String(new String(getText(273), "UTF-8"), 120, 145, 3);
            if (bonusLevel) {
                sprites[2].drawUtf8String(new String(getText(326), "UTF-8"), 120, 175, 3);
            } else {
                String message = "";
                try {
                    // In mode 9 the shown number is the level's position within its group of seven
                    // (1 to 7); other modes show paintCount. If encoding fails, the message stays
                    // empty.
                    if (gameKind == 9) {
                        message = new String(getText(100), "UTF-8") + " " + (currentCell % 7 + 1)
                                + " " + new String(getText(650), "UTF-8");
                    } else {
                        message = new String(getText(100), "UTF-8") + " " + paintCount + " "
                                + new String(getText(650), "UTF-8");
                    }
                } catch (Exception e) {}
                sprites[2].drawUtf8String(message, 120, 175, 3);
            }
        } catch (Exception e) {}
        drawSoftKeys(graphics, leftSoftKey, rightSoftKey);
    }



    /**
     * Runs when a cell ends: it consumes the boss and bonus markers, advances the progress rows in
     * cellStates, picks the next cell or screen state, and always finishes with saveRecord.
     */
    private void updateCell() {
        // Only copies the stamp; currentScore itself is not changed here.
        storedScore = currentScore;
        if (bonusLevel) {
            ++careerStats[16];
        }

        int progress;
        // A boss marks both the cell itself and its position within the group (cellIndex % 7), and
        // the flag is cleared so the next cell starts without it.
        if (keyCollected) {
            unlockedFlags[currentCell] = true;
            enabledFlags[currentCell % 7] = true;
            keyCollected = false;
        }

        // giftCollected is 1-based, so a value of 3 sets bonusFlags[2]; zero means there is nothing
        // to record.
        if (giftCollected > 0) {
            giftsOwned[giftCollected - 1] = true;
            giftCollected = 0;
        }

        // Recording phase 3 skips all progress handling and returns to state 1, but the save at
        // the end still runs.
        if (storeState == 3) {
            setGameState(1);
            textVisible = true;
        } else if (currentCell < 56) {
            // Raises the stored progress only upward and only on stage 9: for cellIndex 9 (group
            // 1, position 2) a stored value of 3 or less becomes 4.
            if (cellStates[currentCell / 7] <= currentCell % 7 + 1 && gameKind == 9) {
                progress = currentCell % 7 + 2;
                cellStates[currentCell / 7] = (short) progress;
            }

            // the last cell of a group of seven completes that group
            if (currentCell % 7 == 6 && currentCell != 55) {
                // The next cell is stored and saved at once here, before the group is marked
                // complete.
                if (widthValue < 7) {
                    resumeCell = currentCell + 1;
                    saveRecord();
                }

                // The popup is offered only the first time a group completes; a group already at
                // 10 gives -1.
                if (cellStates[currentCell / 7] < 10) {
                    groupPopup = currentCell / 7;
                } else {
                    groupPopup = -1;
                }

                cellStates[currentCell / 7] = 10;
                // Groups 0 to 6 open the next group by setting its entry to 1 and advance
                // stageIndex.
                switch (groupPopup) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        cellStates[groupPopup + 1] = 1;
                        ++level;
                        break;
                    case 7:
                        gameCompleted = true;
                        break;
                    default:
                        break;
                }

                // Popups are kept only for groups 0 to 3.
                if (groupPopup >= 4) {
                    groupPopup = -1;
                }

                // On stage 9 a finished group returns to state 1 with loadDestination 1, or 2 once
                // finished is set.
                if (gameKind == 9) {
                    setGameState(1);
                    loadDestination = 1;
                    if (gameCompleted) {
                        loadDestination = 2;
                    }
                }
            } else {
                // This branch also takes cell 55, because the group check above excludes it:
                // stages other than 9 and 10 go back to cell 1, while 9 and 10 step forward one
                // cell.
                if (gameKind != 9 && gameKind != 10) {
                    currentCell = 1;
                } else {
                    ++currentCell;
                }

                setGameState(13);
                loadingStep = 10;
                // Reaching cell 55 by stepping from 54 marks group 7 complete right away.
                if (currentCell == 55) {
                    cellStates[currentCell / 7] = 10;
                }
            }
        } else if (currentCell == 56) {
            gameCompleted = true;
            if (gameKind == 9) {
                setGameState(1);
                loadDestination = 1;
                if (gameCompleted) {
                    loadDestination = 2;
                }
            }
        } else {
            setGameState(1);
            loadDestination = 1;
        }

        // Every path ends here, so a completed group that also took the widthValue branch is saved
        // twice.
        saveRecord();
    }

    /**
     * Plays one tick. The input and counters it reads are set elsewhere, and it relies on actors,
     * queue and players being allocated for the stage.
     */
    private void updateStageClear() {
        // The round ends when any key bit in 0x80810 is pressed or when actors, pending effects
        // and the queue are all empty. Remaining actors score 1000 each and queued entities score
        // 1500 or 300, but nothing is removed here, and the rest of the tick still runs after
        // setGameState(17).
        if ((keysPressed & 0x80810) != 0 || liveBallCount == 0 && liveBlockCount == 0 && fallingItemCount == 0) {
            if (liveBallCount != 0) {
                addScore((long) (liveBallCount * 1000));
            }

            for (int i = 0; i < fallingItemCount; ++i) {
                if (fallingItems[i].params[0] == 51) {
                    keyCollected = true;
                    addScore(1500L);
                } else if (fallingItems[i].params[0] > 51) {
                    giftCollected = fallingItems[i].params[0] - 51;
                    addScore(1500L);
                } else {
                    addScore(300L);
                }
            }

            storeState = 0;
            setGameState(17);
        }

        int i;
        // Removes at most one actor per tick, starting from the end, on ticks 3, 6, 9 and so on (a
        // multiple of 3 above 1), and awards 1000.
        for (i = liveBallCount - 1; i >= 0; --i) {
            if (liveBalls[i] != null && stateTicks % 3 == 0 && stateTicks > 1) {
                liveBalls[i] = null;
                --liveBallCount;
                addScore(1000L);
                break;
            }
        }

        // Drains at most one queued entity per tick, from the end, on ticks where tickCount % 3 is
        // 2, and only while queue[0].params[8] is zero. In this path a params[0] above 51 records
        // giftCollected without adding score.
        for (i = fallingItemCount - 1; i >= 0; --i) {
            if (fallingItems[i] != null && fallingItems[0].params[8] == 0 && stateTicks % 3 == 2) {
                if (fallingItems[i].params[0] == 51) {
                    keyCollected = true;
                    addScore(1500L);
                } else if (fallingItems[i].params[0] > 51) {
                    giftCollected = fallingItems[i].params[0] - 51;
                } else {
                    addScore(300L);
                }

                --dropCount;
                ++phaseCount;
                --fallingItemCount;
                fallingItems[i] = null;
                break;
            }
        }

        // Only actors marked dropping move, and each receives its own slot index.
        for (i = 0; i < liveBallCount; ++i) {
            if (liveBalls[i].onPaddle) {
                liveBalls[i].move(i);
            }
        }

        // Tilt is skipped while bit 0x20 of paddleSlots[0].stateFlags is set. Key bits 0x404 tilt with
        // false and 0x1008 with true, and the first test wins when both are held.
        if ((paddleSlots[0].stateFlags & 0x20) == 0) {
            if ((keyHeld & 0x404) != 0) {
                for (i = 0; i < 2; ++i) {
                    if (paddleSlots[i] != null) {
                        paddleSlots[i].applyTilt(false);
                    }
                }
            } else if ((keyHeld & 0x1008) != 0) {
                for (i = 0; i < 2; ++i) {
                    if (paddleSlots[i] != null) {
                        paddleSlots[i].applyTilt(true);
                    }
                }
            }
        }

        for (i = 0; i < 2; ++i) {
            if (paddleSlots[i] != null) {
                paddleSlots[i].update();
            }
        }

        // actors slow down over the first 20 ticks
        if (stateTicks <= 20) {
            // The scale factor is applied again on each tick, so the slowdown compounds: a speed
            // of 100 at tick 10 becomes 50, and integer division rounds down.
            for (i = 0; i < liveBallCount; ++i) {
                liveBalls[i].speed = liveBalls[i].speed * (20 - stateTicks) / 20;
                // This forces a full stop at tick 20, where the factor is already zero.
                if (stateTicks >= 20) {
                    liveBalls[i].speed = 0;
                }

                liveBalls[i].clampSpeed();
            }
        }

        // Runs after all movement so that state, pause, soft keys, repaint, score, sleep and
        // suspend all see the finished tick.
        tickHud();
        updateHeadState();
        updateShots();
        this.updateActors();
        updateParticles();
        this.updateFallingEffects();
        this.updateQueue();
    }

    private void paintStageClear(Graphics graphics) {
        this.renderFrame(graphics);
    }

    /**
     * Loads the game in steps keyed on tickCount, so each case runs once as the tick counter
     * passes its value and ticks 2 and 3 do nothing. The splash timeout at the end is checked on
     * every call.
     */
    private void updateBoot() {
        switch (stateTicks) {
            case 1:
                // Allocates the sheet array before any loadSprite call on later ticks writes into
                // it.
                sprites = new Font[114];
                loadResource("/d1", true);
                loadSprite(1, 1, 0);
                clearKeys();
                // Sets up 26 sound channels.
                SoundManager.initChannels(26);
                versionText = GloftBLB2.instance.getAppProperty("MIDlet-Version");
                // When the feature check fails, every entry equal to 35 is tagged with bit
                // 0x20000; a later ORed value no longer compares equal to 35.
                if (!GameCanvas.tryStart(GloftBLB2.instance)) {
                    for (int i = 0; i < mainMenuIds.length; ++i) {
                        if (mainMenuIds[i] == 35) {
                            mainMenuIds[i] |= 0x20000;
                        }
                    }
                }

                if (!GameCanvas.tryStartLive(GloftBLB2.instance)) {
                    for (int i = 0; i < mainMenuIds.length; ++i) {
                        if (mainMenuIds[i] == 36) {
                            mainMenuIds[i] |= 0x20000;
                        }
                    }
                }
                break;
            case 4:
                loadSprite(2, 2, 0);
                loadSprite(3, 3, 0);
                break;
            case 5:
                loadSprite(4, 4, 0);
                loadSprite(5, 5, 0);
                Font.charMap = readChunk(15, false);
                loadSprite(6, 6, 0);
                break;
            case 6:
                loadSprite(7, 7, 0);
                loadTables();
                applyStageTheme(9, 9);
                focusEntity = new GameEntity((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 5);
                targetEntity = new GameEntity((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 5);
                break;
            case 7:
                // Newly allocated Java boolean arrays already start false.
                unlockedFlags = new boolean[100];

                for (int i = 0; i < unlockedFlags.length; ++i) {
                    unlockedFlags[i] = false;
                }

                giftsOwned = new boolean[40];

                for (int i = 0; i < giftsOwned.length; ++i) {
                    giftsOwned[i] = false;
                }

                savedLives = 3;
                initBoards();
                // The 18-byte buffer is allocated before loadRecord and loadScores, and saveRecord
                // follows them.
                saveBuffer = new byte[18];
                loadRecord();
                loadRecord();
                saveRecord();
                // The "/s" pack stays open only while the strings are read from data entries 0 and
                // 1, and is then closed.
                loadResource("/s", true);
                loadTexts(0, readChunk(0, false), readChunk(1, false));
                clearResource();
                // Screen state 5 starts the three-second splash timer that is checked below.
                splashStart = System.currentTimeMillis();
                loadCount = 5;
                break;
            default:
                break;
        }

        // leave the splash screen after three seconds
        if (loadCount == 5 && System.currentTimeMillis() - splashStart > 3000L) {
            // Switching to the menu releases sprites[1] and the splash image, so paintSplash must
            // not run after this point.
            setGameState(3);
            activateScreen(exitMenuIds, 2);
            SoundManager.longSoundsEnabled = false;
            SoundManager.shortSoundsEnabled = false;
            sprites[1] = null;
            splashOverlay = null;
        }
    }

    /**
     * Clears a 240 by 320 area, draws frame 8 of sprites[1] centred at 120,160, and then draws the
     * "/g.png" image over it at the top-left.
     */
    private static final void paintSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        switch (loadCount) {
            default:
                sprites[1].drawFrameAt(graphics, 8, 120, 160, 0);

                try {
                    // The image is reloaded on every paint. If loading fails, the exception is
                    // ignored and splash keeps its previous value, which is null the first time.
                    splashOverlay = Image.createImage("/g.png");
                } catch (Exception e) {
                }

                graphics.drawImage(splashOverlay, 0, 0, 0);
                return;
        }
    }

    // moves along the path's corner points; positions are 8.8 fixed point
    private static final void moveSegment(int path) {
        int dx = 0;
        int dy = 0;
        int target = 1;
        // Segment states 0 to 3 head toward corners 1, 2, 3 and then either back to corner 0 (loop
        // flag 1) or to corner 2. States 10 and 11 return toward corners 1 and 0. Corner k sits at
        // indexes 3 + 2k and 4 + 2k.
        switch (waveTable[path][12]) {
            case 0:
                dx = waveTable[path][5] - waveTable[path][3] << 8;
                dy = waveTable[path][6] - waveTable[path][4] << 8;
                target = 1;
                break;
            case 1:
                dx = waveTable[path][7] - waveTable[path][5] << 8;
                dy = waveTable[path][8] - waveTable[path][6] << 8;
                target = 2;
                break;
            case 2:
                dx = waveTable[path][9] - waveTable[path][7] << 8;
                dy = waveTable[path][10] - waveTable[path][8] << 8;
                target = 3;
                break;
            case 3:
                if (waveTable[path][11] == 1) {
                    dx = waveTable[path][3] - waveTable[path][9] << 8;
                    dy = waveTable[path][4] - waveTable[path][10] << 8;
                    target = 0;
                } else {
                    dx = waveTable[path][7] - waveTable[path][9] << 8;
                    dy = waveTable[path][8] - waveTable[path][10] << 8;
                    target = 2;
                }
                break;
            case 10:
                dx = waveTable[path][5] - waveTable[path][7] << 8;
                dy = waveTable[path][6] - waveTable[path][8] << 8;
                target = 1;
                break;
            case 11:
                dx = waveTable[path][3] - waveTable[path][5] << 8;
                dy = waveTable[path][4] - waveTable[path][6] << 8;
                target = 0;
                break;
            default:
                break;
        }

        int distX = (waveTable[path][13] >> 8) - waveTable[path][3 + 2 * target];
        int distY = (waveTable[path][14] >> 8) - waveTable[path][4 + 2 * target];
        // Arrival means a zero-length segment or being within 2 pixels on both axes; the position
        // snaps to the corner and the state advances.
        if (dx == 0 && dy == 0 || (distX < 0 ? -distX : distX) < 2 && (distY < 0 ? -distY : distY) < 2) {
            waveTable[path][12] += 1;
            waveTable[path][13] = waveTable[path][3 + 2 * target] << 8;
            waveTable[path][14] = waveTable[path][4 + 2 * target] << 8;
            // A non-looping path runs 0, 1, 2, 3, then 4 becomes 10, then 11, then 12 wraps to 0.
            // A looping path goes from 4 straight back to 0.
            if (waveTable[path][12] == 4) {
                if (waveTable[path][11] == 1) {
                    waveTable[path][12] = 0;
                } else {
                    waveTable[path][12] = 10;
                }
            } else if (waveTable[path][12] == 12) {
                waveTable[path][12] = 0;
            }
            return;
        }

        // Moves along the axis with the larger difference by speed times frameDelta milliseconds
        // in 8.8, so speed 60 with a frameDelta of 50 adds 768, which is 3 pixels. The other axis
        // is then changed by the integer slope times the new main coordinate.
        if ((dx < 0 ? -dx : dx) >= (dy < 0 ? -dy : dy)) {
            int slope = dy / (dx >> 8);
            if (dx < 0) {
                int[] point = waveTable[path];
                point[13] = (int) (point[13] - (waveTable[path][2] * elapsedTime << 8) / 1000L);
            } else {
                int[] point = waveTable[path];
                point[13] = (int) (point[13] + (waveTable[path][2] * elapsedTime << 8) / 1000L);
            }

            waveTable[path][14] += slope * waveTable[path][13];
        } else {
            int slope = dx / (dy >> 8);
            if (dy < 0) {
                int[] point = waveTable[path];
                point[14] = (int) (point[14] - (waveTable[path][2] * elapsedTime << 8) / 1000L);
            } else {
                int[] point = waveTable[path];
                point[14] = (int) (point[14] + (waveTable[path][2] * elapsedTime << 8) / 1000L);
            }

            waveTable[path][13] += slope * waveTable[path][14];
        }
    }

    /**
     * Joins two blocks into one rectangle at the upper-left block's index. The other slot is left
     * null, every covered cell in tiles points at the new block, and the surviving index is
     * returned.
     */
    static final int mergeBlocks(int first, int second) {
        int lastCol = -1;
        int lastRow = -1;
        int target;
        int other;
        // If first lies at or below and to the right of second, second becomes the anchor.
        if (allBlocks[first].tileX >= allBlocks[second].tileX && allBlocks[first].tileY >= allBlocks[second].tileY) {
            target = second;
            other = first;
        } else {
            target = first;
            other = second;
        }

        int col = allBlocks[target].tileX;
        int row = allBlocks[target].tileY;
        // The size runs from the anchor's corner to the other block's far edge: an anchor at
        // column 2 and a width-1 block at column 3 give a width of 2.
        int width = allBlocks[other].tileX - allBlocks[target].tileX + allBlocks[other].width;
        int height = allBlocks[other].tileY - allBlocks[target].tileY + allBlocks[other].height;
        int color = allBlocks[target].dataIndex;
        int tile = -1;
        // The tile kind is 1 when both sides are larger than one cell, 3 for a wide block and 2
        // for a tall one; a 1x1 result keeps tile -1.
        if (width > 1 && height > 1) {
            tile = findTileIndex(color / 2, 1);
        } else if (width > 1) {
            tile = findTileIndex(color / 2, 3);
        } else if (height > 1) {
            tile = findTileIndex(color / 2, 2);
        }

        int bonus = 0;
        // The anchor's bonus wins when both blocks carry one.
        if (allBlocks[target].bonusItems[0] > 0) {
            bonus = allBlocks[target].bonusItems[0];
        } else if (allBlocks[other].bonusItems[0] > 0) {
            bonus = allBlocks[other].bonusItems[0];
        }

        allBlocks[target] = null;
        allBlocks[other] = null;
        allBlocks[target] = new Block(col, row, width, height, tile);
        allBlocks[target].gridMark = target;
        allBlocks[target].bonusItems[0] = bonus;
        if (gameKind == 9 || gameKind == 10) {
            allBlocks[target].bonusReady = true;
        }

        for (int c = col; c < col + width; ++c) {
            for (int r = row; r < row + height; ++r) {
                baseBlocks[c][r] = (short) target;
            }
        }

        return target;
    }

    /**
     * Looks for a mergeable pair near the 8.8 x position on the given row. On success it stores
     * the pair in GameEntity.neighborBlock and GameEntity.sourceBlock and returns true.
     */
    static final boolean findMergePair(int x, int row) {
        int range = 25;
        // The search half-width in pixels grows with paddleSlots[0].level from 15 to 35, with 25 for
        // any other level.
        switch (paddleSlots[0].level) {
            case 1:
                range = 15;
                break;
            case 2:
                range = 20;
                break;
            case 3:
                range = 25;
                break;
            case 4:
                range = 30;
                break;
            case 5:
                range = 35;
                break;
            default:
                break;
        }

        // Columns are 7 pixels wide after removing the 9472 offset and the 8.8 shift. For example,
        // 30 pixels gives column 4, and with range 25 minColumn becomes 1 (5 / 7 rounded up, since
        // 5 % 7 > 2) and maxColumn becomes 7.
        int column = (x - 9472 >> 8) / 7;
        int minColumn = ((x - 9472 >> 8) - range) / 7;
        if (((x - 9472 >> 8) - range) % 7 > 2) {
            minColumn++;
        }

        int maxColumn = ((x - 9472 >> 8) + range) / 7;
        if (((x - 9472 >> 8) + range) % 7 > 7) {
            maxColumn++;
        }

        if (minColumn < 0) {
            minColumn = 0;
        }

        boolean found = false;
        int leftCol = -1;
        int rightCol = -1;
        int leftBlock = -1;
        int rightBlock = -1;
        int bestDist = -1;
        int bestBlock = -1;
        if (column >= baseBlocks.length) {
            return false;
        }

        short block = -1;
        int neighbor = -1;
        // First tries the block under x, searching on the side of whichever of its edges is
        // nearer.
        if (baseBlocks[column][row] >= 0 && baseBlocks[column][row] != block) {
            int left = allBlocks[baseBlocks[column][row]].tileX * 7 >> 8;
            int right = (allBlocks[baseBlocks[column][row]].tileX + allBlocks[baseBlocks[column][row]].width) * 7 >> 8;
            int side = 1;
            if (x - left < right - x) {
                side = 0;
            }

            neighbor = findNeighbor(baseBlocks[column][row], minColumn, maxColumn, side);
            block = baseBlocks[column][row];
        }

        // As a fallback, scans the window for any block lying wholly inside it and searches on the
        // side facing x. Blocks in x's own column are skipped, and the first hit ends the scan.
        if (neighbor == -1) {
            if (maxColumn > baseBlocks.length) {
                maxColumn = baseBlocks.length;
            }

            for (int c = minColumn; c < maxColumn; ++c) {
                if (baseBlocks[c][row] >= 0 && allBlocks[baseBlocks[c][row]].tileX >= minColumn
                        && allBlocks[baseBlocks[c][row]].tileX + allBlocks[baseBlocks[c][row]].width - 1 < maxColumn) {
                    if (c > column) {
                        neighbor = findNeighbor(baseBlocks[c][row], minColumn, maxColumn, 0);
                    } else if (c < column) {
                        neighbor = findNeighbor(baseBlocks[c][row], minColumn, maxColumn, 1);
                    }

                    if (neighbor >= 0) {
                        block = baseBlocks[c][row];
                        found = true;
                    }
                }

                if (found) {
                    break;
                }
            }
        }

        if (neighbor >= 0 && block >= 0) {
            GameEntity.neighborBlock = neighbor;
            GameEntity.sourceBlock = block;
            return true;
        }

        return false;
    }

    // returns a block of the same color and size beside the given one, or -1
    private static final int findNeighbor(int block, int minColumn, int maxColumn, int side) {
        // Blocks of type 6, 7, 8, 9 or 11, or with a color other than 0, 2, 4 or 6, never match,
        // either as the source or as the neighbor.
        if (block < 0) {
            return -1;
        } else if (allBlocks[block].stats[0] != 7 && allBlocks[block].stats[0] != 6 && allBlocks[block].stats[0] != 8 && allBlocks[block].stats[0] != 9 && allBlocks[block].stats[0] != 11) {
            if (allBlocks[block].dataIndex == 0 || allBlocks[block].dataIndex == 2 || allBlocks[block].dataIndex == 4 || allBlocks[block].dataIndex == 6) {
                int col = allBlocks[block].tileX;
                int row = allBlocks[block].tileY;
                int width = allBlocks[block].width;
                int height = allBlocks[block].height;
                int leftNeighbor = -1;
                int rightNeighbor = -1;
                int upperNeighbor = -1;
                short other;
                // Side 0 checks left before right and side 1 checks right before left, while side
                // 2 checks only the block above. Sideways neighbors must share the top row and the
                // height, and only the top row is probed.
                if (side == 0 && col > 0 && baseBlocks[col - 1][row] >= 0) {
                    other = baseBlocks[col - 1][row];
                    if (row == allBlocks[other].tileY && height == allBlocks[other].height && allBlocks[block].dataIndex == allBlocks[other].dataIndex && minColumn <= allBlocks[other].tileX && allBlocks[other].stats[0] != 7 && allBlocks[other].stats[0] != 6 && allBlocks[other].stats[0] != 8 && allBlocks[other].stats[0] != 9 && allBlocks[other].stats[0] != 11) {
                        return other;
                    }
                }

                if (side != 2 && col + width < baseBlocks.length && baseBlocks[col + width][row] >= 0) {
                    other = baseBlocks[col + width][row];
                    if (row == allBlocks[other].tileY && height == allBlocks[other].height && allBlocks[block].dataIndex == allBlocks[other].dataIndex && maxColumn >= allBlocks[other].tileX + allBlocks[other].width && allBlocks[other].stats[0] != 7 && allBlocks[other].stats[0] != 6 && allBlocks[other].stats[0] != 8 && allBlocks[other].stats[0] != 9 && allBlocks[other].stats[0] != 11) {
                        return other;
                    }
                }

                if (side == 1 && col > 0 && baseBlocks[col - 1][row] >= 0) {
                    other = baseBlocks[col - 1][row];
                    if (row == allBlocks[other].tileY && height == allBlocks[other].height && allBlocks[block].dataIndex == allBlocks[other].dataIndex && minColumn <= allBlocks[other].tileX && allBlocks[other].stats[0] != 7 && allBlocks[other].stats[0] != 6 && allBlocks[other].stats[0] != 8 && allBlocks[other].stats[0] != 9 && allBlocks[other].stats[0] != 11) {
                        return other;
                    }
                }

                // A neighbor above must share the column and the width and lie within both window
                // bounds.
                if (row > 0 && baseBlocks[col][row - 1] >= 0) {
                    other = baseBlocks[col][row - 1];
                    if (col == allBlocks[other].tileX && width == allBlocks[other].width && allBlocks[block].dataIndex == allBlocks[other].dataIndex && minColumn <= allBlocks[other].tileX && maxColumn >= allBlocks[other].tileX + allBlocks[other].width && allBlocks[other].stats[0] != 7 && allBlocks[other].stats[0] != 6 && allBlocks[other].stats[0] != 8 && allBlocks[other].stats[0] != 9 && allBlocks[other].stats[0] != 11) {
                        return other;
                    }
                }
            }

            return -1;
        } else {
            return -1;
        }
    }



    /**
     * One simulation frame. It ticks timers, runs the play clock, reads key bits and steers,
     * launches or respawns actors, and moves every actor, layer, projectile, block and effect. It
     * then checks the round and stage state and calls finishFrame. The order matters:
     * countActiveBlocks must refresh blockCount before the stallTimer checks, and roundEndTicks is
     * advanced before processPlayerInput reads it.
     */
    private final void updatePlay() {
        // In stage-timer mode, the whole normal frame is skipped.
        if (animId >= 0) {
            loadTileLayer(animId);
            return;
        }
        pixelsReady = false;
        if (focusIndex >= 0) {
            focusIndex--;
        }
        if (tickCount > 0) {
            tickCount--;
        }
        // Pressing the 1048576 key bit, or reaching hintLimit combos with no pending hits while
        // layer 0 has flag 8192, advances the queue; gameMode 8 ignores the key.
        if ((keysPressed & 1048576) != 0 && gameKind != 8) {
            shiftQueue();
        }
        if ((paddleSlots[0].stateFlags & 8192) != 0
                && specialShotsFired >= specialShotMax
                && playerShotCount == 0) {
            shiftQueue();
        }
        // Because && binds before ||, the frame body runs when the 524288 bit is clear and
        // focusIndex is not 0, or else when prepareLevel returns false. prepareLevel is evaluated
        // only when the key is pressed or focusIndex is exactly 0, and if it succeeds the frame
        // ends after switching to screen 24.
        if ((keysPressed & 524288) == 0 && focusIndex != 0 || !prepareLevel()) {
            // Queued dialogs take over the screen, so nothing moves until they are consumed.
            if (hasPendingDialog()) {
                return;
            }
            // In gameMode 3, running out of time ends the game via roundEndAction 3, which is set after
            // resetGame because resetGame sets roundEndAction to -1.
            if (remainingMs < 0L) {
                if (gameKind == 3
                        && (paddleSlots[0].stateFlags & 32) == 0) {
                    paddleSlots[0].addFlag(32);
                    resetGame();
                    roundEndAction = 3;
                }
                wasPenalized = true;
                remainingMs = 0L;
            }
            // The clock starts on the first 2064 key press after the reveal animation, and from
            // then on it measures each frame against idleTime.
            if (!roundRunning) {
                if (!revealing && (keysPressed & 2064) != 0) {
                    showStartPrompt = false;
                    roundRunning = true;
                    idleTime = System.currentTimeMillis();
                }
            } else {
                // Example: idleTime 10000 and now 10050 give elapsedTick 50, so remainingMs
                // drops from 180000 to 179950, and the next frame measures from 10050.
                long nowMs = System.currentTimeMillis();
                closeCount =
                        (int) (nowMs - idleTime);
                remainingMs -= (long) closeCount;
                if (remainingMs > 599000L) {
                    remainingMs = 599000L;
                }
                clockTicks += closeCount;
                runTimeMs += (long) closeCount;
                idleTime = nowMs;
            }
            // speedupTick reaches 129 every 129 frames, and each time every free (unattached) actor
            // gains 64 speed, so loose actors speed up over time.
            if (widthValue != 1) {
                speedupTick++;
                if (speedupTick > 128) {
                    if (paddleSlots[0] != null) {
                        for (int actorIndex = 0; actorIndex < liveBallCount; actorIndex++) {
                            if (!liveBalls[actorIndex].onPaddle) {
                                Walker freeWalker = liveBalls[actorIndex];

                                freeWalker.speed += 64;
                            }
                        }
                    }
                    speedupTick = 0;
                }
            }
            if (blockTotal > initialBlockCount) {
                initialBlockCount = blockTotal;
            }
            int idx;
            // Each free actor's speed cap is reset every frame to the current computeViewport
            // value.
            for (idx = 0; idx < liveBallCount; idx++) {
                if (liveBalls[idx] != null) {
                    if (!liveBalls[idx].onPaddle) {
                        liveBalls[idx].speedLimit = computeSpeed();
                    }
                }
            }
            tickHud();
            if ((paddleSlots[0].stateFlags & 32) == 0) {
                if (gameKind != 0) {
                    // Key bits 1028 and 4104 steer layers 0 and 1 one way or the other in every
                    // mode except 0, which steers in processPlayerInput.
                    if ((keyHeld & 1028) != 0) {
                        for (int index = 0; index < 2; index++) {
                            if (paddleSlots[index] != null) {
                                paddleSlots[index].applyTilt(false);
                            }
                        }
                    } else if ((keyHeld & 4104) != 0) {
                        for (int index = 0; index < 2; index++) {
                            if (paddleSlots[index] != null) {
                                paddleSlots[index].applyTilt(true);
                            }
                        }
                    }
                }
                // Alert spawns are gated by layer 0 flag bits, a level counter and at least 300 ms
                // since lastSpawnTime.
                if ((paddleSlots[0].stateFlags & 4) != 0
                        && shotLevel == 3
                        && System.currentTimeMillis() - lastFireTime > 300L) {
                    fireShot(0);
                    fireShotOffset(0, 3840);
                    if (shotLevel >= 2) {
                        fireShotOffset(0, 1);
                        fireShotOffset(0, 3840);
                    }
                }
                if ((paddleSlots[0].stateFlags & 128) != 0
                        && shieldShotLevel == 3
                        && System.currentTimeMillis() - lastFireTime > 300L) {
                    fireShotOffset(1, 0);
                }
                if ((paddleSlots[0].stateFlags & 8192) != 0
                        && loadCount == 3) {
                    fireShotOffset(2, 0);
                }
                // While the launch key is held during play, speedStamp records the first such
                // frame, every attached actor is launched, and if none was attached layer 0 runs
                // its own effect update instead.
                if (roundRunning && (keysPressed & 2064) != 0) {
                    if (speedStamp == 0L) {
                        speedStamp =
                                System.currentTimeMillis();
                    }
                    if ((paddleSlots[0].stateFlags
                            & 8) != 0) {
                        Actor.paused = true;
                    }
                    boolean exists = false;
                    for (idx = 0; idx < liveBallCount; idx++) {
                        Walker walker;

                        if (liveBalls[idx].onPaddle) {
                            exists = true;
                            inserting = true;
                            walker = liveBalls[idx];
                            walker.launch();
                        }
                    }
                    if (!exists) {
                        Actor layer;

                        layer = paddleSlots[0];
                        layer.updateEffects();
                    }
                }
                // Key press and key release of the same 2064 bits trigger separate layer 0
                // callbacks.
                if (roundRunning && (keyHeld & 2064) != 0) {
                    Actor layer = paddleSlots[0];

                    layer.checkSpawnEffects();
                }
                if (roundRunning && (keysReleased & 2064) != 0) {
                    Actor layer = paddleSlots[0];

                    layer.markHit();
                }
            } else {
                // Layer 0 has flag 32, so the round is over: the playfield clip flags are set and
                // roundEndTicks counts the nine-frame pause before respawn or game end.
                repaintMask |= 80;
                itemQueue[0] = 0;
                headTimeLeft = 0L;
                roundEndTicks++;
                if (roundEndTicks == 9) {
                    if (roundEndAction == 3) {
                        SoundManager.playSound(24, 1);
                        setGameState(3);
                        storedScore = currentScore;
                        activateScreen(resultMenuIds, 1);
                        scorePenalty = 0L;
                        if ((!bonusLevel || remainingLives == 0) && gameKind == 9) {
                            // Worked example: stageIndex 2 gives 25000 + 50000 = 75000 ms, lowered
                            // to currentScore if that is smaller.
                            scorePenalty = 25000 + 25000 * level;
                            if (scorePenalty > currentScore) {
                                scorePenalty = currentScore;
                            }
                        }
                        subtractScore(scorePenalty);
                    } else {
                        // Respawn: a new walker is attached to layer 0 at the start position with
                        // speed computeViewport() / 3 and cap computeViewport(). Clearing flags to
                        // 1 removes flag 32, ending the countdown.
                        liveBalls[liveBallCount] =
                                new Walker(30720, 70912,
                                        computeSpeed() / 3,
                                        computeSpeed(), (byte) 0);
                        liveBalls[liveBallCount].onPaddle = true;
                        liveBalls[liveBallCount].owner = paddleSlots[0];
                        liveBalls[liveBallCount].attachTo();
                        catchCount++;
                        liveBallCount++;
                        paddleSlots[0].stateFlags = 1;
                        for (idx = 0; idx < 2; idx++) {
                            if (paddleSlots[idx] != null) {
                                paddleSlots[idx].posX = 30720;
                            }
                        }
                    }
                    paddleSlots[0].posX = 30720;
                    paddleSlots[0].posY = 3;
                }
            }
            // Only attached actors are moved and updated here; free actors are handled by other
            // update paths.
            for (int index = 0; index < liveBallCount; index++) {
                Walker walker;

                if (liveBalls[index].onPaddle) {
                    walker = liveBalls[index];
                    walker.move(index);
                    liveBalls[index].update(index);
                }
            }
            for (idx = 0; idx < 2; idx++) {
                if (paddleSlots[idx] != null) {
                    paddleSlots[idx].update();
                }
            }
            updateActors();
            updateFallingEffects();
            // In gameMode 8, once no actor is attached and cachedImage[0] is 0, one of six
            // power-ups is granted, chosen by randomInt(6).
            if (gameKind == 8
                    && paddleSlots[0] != null
                    && (paddleSlots[0].stateFlags & 32) == 0) {
                idx = 0;
                for (int index = 0; index < liveBallCount; index++) {
                    if (liveBalls[index].onPaddle)
                        idx = 1;
                }
                if (itemQueue[0] == 0 && idx == 0) {
                    switch (randomInt(6)) {
                        case 0:
                            tryEnqueue(20, 2048);
                            break;
                        case 1:
                            tryEnqueue(11, 2);
                            break;
                        case 2:
                            tryEnqueue(20, 512);
                            break;
                        case 3:
                            tryEnqueue(9, 4);
                            break;
                        case 4:
                            tryEnqueue(13, 8192);
                            break;
                        case 5:
                            tryEnqueue(15, 8);
                            break;
                        default:
                            break;
                    }
                }
            }
            if (queueShifted && !headActive) {
                applyHeadEffect();
            }
            updateHeadState();
            if (gameKind == 8) {
                leftSoftKey = 3;
            }
            // Items, bullets, cell groups, level sprites, particles, bonuses and effects stay
            // frozen during the reveal animation and until the clock has started.
            if (!revealing && roundRunning) {
                updateItems();
                updateShots();
                if (pieceGroups != null) {
                    for (int n = 0; n < pieceGroups.length; n++) {
                        if (pieceGroups[n] != null) {
                            pieceGroups[n].updateGroup();
                        }
                    }
                }
                if (waveTable != null) {
                    for (int n = 0; n < waveTable.length; n++) {
                        moveSegment(n);
                    }
                }
                updateParticles();
                updateQueue();
                updateEffectQueue();
            }
            // introPending is cleared before queueing, because queueMessage rejects slots below 54
            // while it is set. The second box is placed from the actor's screenY shifted right by
            // 8, so that y + h always equals 292.
            if (!revealing && !hintsOff && introHintPending && liveBalls[0] != null) {
                introHintPending = false;
                queueMessage(37, 22, 224, 192, 0, null);
                queueMessage
                        (37, 284 - (liveBalls[0].diameter >> 8), 224, 8 + (liveBalls[0].diameter >> 8), 1, null);
            }
            // Swap-remove: a dead entry is replaced by the last one and index is stepped back so
            // the moved entry is checked too. When the removed entry was last, no swap happens.
            if (roundEndTicks == 3) {

                for (int index = 0; index < entityCount; index++) {
                    if (entities[index].isBeyondLimit()) {
                        allBlocks[entities[index].params[0]] = null;
                        entities[index] = null;
                        entityCount--;
                        if (index < entityCount) {
                            entities[index] = entities[entityCount];
                            entities[entityCount] = null;
                            index--;
                        }
                    }
                }
            }
            // barrierTimer is a byte; it counts to 101, which stays within range, before resetting.
            if (barrierLevel == 4) {
                barrierTimer++;
                if (barrierTimer > 100) {
                    barrierTimer = 0;
                    barrierLevel--;
                }
            }
            // countActiveBlocks must run before the stallTimer logic below, which reads the
            // blockCount it sets.
            checkRoundEnd();
            countActiveBlocks();
            idx = 0;
            for (int index = 0; index < liveBallCount; index++) {
                if (liveBalls[index].onPaddle) {
                    idx = 1;
                }
            }
            // idx is reused as a flag: 1 if any actor is attached, 0 otherwise.
            if (autoShift && itemQueue[0] == 0 && itemQueue[1] > 0 && idx == 0) {
                shiftQueue();
            }
            // With three or fewer live blocks and no pendingLayers, stallTimer starts counting idle
            // frames. After 300 frames with no attached actor, empty cachedImage and blocks still
            // alive, it spawns effect 13 and disarms itself with -1.
            if (blocksLeft <= 3 && stallTimer < 0 && pendingLayers == null && gameKind != 5) {
                stallTimer = 0;
            }
            if (stallTimer >= 0
                    && idx == 0
                    && itemQueue[0] == 0
                    && itemQueue[1] == 0
                    && blocksLeft > 0) {
                stallTimer++;
                if (stallTimer >= 300) {
                    blocksLeft = 2;
                    dropItem(13, 28288, 19712, true);
                    stallTimer = -1;
                }
            }
            // Mode-specific updates: bonus mode runs in addition to the game-mode handler, and the
            // handlers for modes 5, 2 and 0 exclude each other.
            if (bonusLevel) {
                updateStage();
            }
            if (gameKind == 5) {
                updateOpponents();
            } else if (gameKind == 2) {
                updateGroups();
            } else if (gameKind == 0) {
                processPlayerInput();
            }
            if (!revealing) {
                for (int index = 0; index < blockSlotCount; index++) {
                    if (allBlocks[index] != null) {
                        allBlocks[index].update();
                    }
                }
            }
            // Cells with a nonzero params[15] commit their group after all movement for the frame
            // is done.
            if (pieceGroups != null) {
                for (int n = 0; n < pieceGroups.length; n++) {
                    if (pieceGroups[n] != null
                            && pieceGroups[n].params[15] != 0) {
                        pieceGroups[n].commitGroup();
                    }
                }
            }
            tickEffects();
            return;
        }
    }

    /**
     * Mode 0 handler. Layer 2 is steered by its own key bits and layer 0 by two more, then rising
     * actors are bounced off layer 2 and those that leave the top are dropped. When the last actor
     * is gone, both layers end the round and a life is lost.
     */
    private final void processPlayerInput() {
        if (paddleSlots[2] != null) {
            if ((keyHeld & 2097280) != 0) {
                paddleSlots[2].applyTilt(false);
            } else if ((keyHeld & 4194816) != 0) {
                paddleSlots[2].applyTilt(true);
            }
            if ((keyHeld & 131072) != 0) {
                paddleSlots[0].applyTilt(false);
            } else if ((keyHeld & 262144) != 0) {
                paddleSlots[0].applyTilt(true);
            }
            paddleSlots[2].update();
            boolean land = false;
            if (liveBallCount > 0) {
                for (int idx = 0; idx < liveBallCount; idx++) {
                    if (liveBalls[idx] != null && liveBalls[idx].velY < 0) {
                        // The hit point passed to bounceOnPaddle scales the actor's offset from the layer
                        // by 2 * speedLimit / width; e.g. offset 1024, speedLimit 512 and width
                        // 4096 give 256.
                        if (liveBalls[idx].hitFlags[2]
                                && liveBalls[idx].bounceOnPaddle(paddleSlots[2], (liveBalls[idx].posX - paddleSlots[2].posX)
                                * 2
                                * liveBalls[idx].speedLimit
                                / paddleSlots[2].boxWidth, false)) {
                            inserting = false;
                            paddleSlots[2].landed = true;
                            paddleSlots[2].fallCounter = 3;
                            paddleSlots[2].fallStep = -1;
                        }
                        // An actor whose bottom edge (posY + halfSize) is above 10752 is removed
                        // by moving the last live actor into its slot, and idx is stepped back so
                        // the moved actor is checked in this pass.
                        if (liveBalls[idx].posY + liveBalls[idx].halfSize < 10752) {
                            liveBalls[idx] = null;
                            liveBalls[idx] = liveBalls[liveBallCount - 1];
                            idx--;
                            liveBallCount--;
                            if (liveBallCount == 0) {
                                land = true;
                            }
                        }
                    }
                }
            }
            // resetGame runs before loseLife so that the roundEndAction 3 set by loseLife on the last
            // life is not overwritten with -1.
            if (liveBallCount == 0 && (paddleSlots[0].stateFlags & 32) == 0 && (paddleSlots[2].stateFlags & 32) == 0) {
                paddleSlots[2].addFlag(32);
                paddleSlots[0].addFlag(32);
                resetGame();
                loseLife();
                wasPenalized = true;
                roundRunning = false;
                return;
            }
            // roundEndTicks reaches 9 in updatePlay earlier in the same frame, so layer 2 is
            // restored together with the layer 0 respawn.
            if ((paddleSlots[2].stateFlags & 32) != 0 && roundEndTicks == 9) {
                paddleSlots[2].reset();
                paddleSlots[2].stateFlags = 1;
                paddleSlots[2].posX = 30720;
                paddleSlots[2].level = 3;
            }
        }
    }

    /**
     * Advances every queued effect, removes those whose params[2] exceeds 81920 along with the
     * block slot they own, and shows one popup (string 653) if any effect set shotReady
     * during this pass.
     */
    private static final void updateEffectQueue() {
        shotReady = false;
        for (int index = 0; index < entityCount; index++) {
            entities[index].updateBehavior();
            if (entities[index].params[2] > 81920) {
                allBlocks[entities[index].params[0]] = null;
                entities[index] = null;
                entityCount--;
                if (index < entityCount) {
                    entities[index] = entities[entityCount];
                    entities[entityCount] = null;
                    index--;
                }
            }
        }
        if (shotReady) {
            enqueueEntry(getString(653), 5, 0, false, paddleSlots[0]);
        }
    }

    /**
     * Layers 2 and 3 are drawn like layers 0 and 1: after a round ends only layer 2 is drawn, and
     * only for the first three countdown frames, with the value 64, 128 and 192 as roundEndTicks goes
     * 0, 1, 2.
     */
    private static final void drawRightPanels(Graphics graphics) {
        if ((paddleSlots[2].stateFlags & 32) != 0) {
            if (roundEndTicks < 3) {
                paddleSlots[2].renderDebug(graphics, 64 * (roundEndTicks + 1), true);
            }
        } else {
            for (int i = 2; i < 4; i++) {
                if (paddleSlots[i] != null) {
                    paddleSlots[i].render(graphics, true);
                }
            }
        }
    }

    /**
     * Draws one frame: background, status text, HUD, then the clipped playfield (blocks, items,
     * bullets, particles, bonuses, score, mode panels, effect bar, layers, actors), then dialogs
     * and foreground at full screen. It sets repaintMask bits 80 and resets hudDirty to 1 when
     * done.
     */
    private final void renderFrame(Graphics graphics) {
        repaintMask |= 80;
        setClipForState(graphics);
        paintLevel(graphics);
        if (animId >= 0) {
            sprites[2].drawUtf8String
                    (new String(getText(106)), 120, 311, 3);
        }
        // The blinking prompt shows on 4 of every 8 ticks (tickCount % 8 from 0 to 3); if decoding
        // fails the text is skipped for that frame.
        if (showStartPrompt
                && !revealing
                && stateTicks % 8 < 4) {
            try {
                sprites[2].drawUtf8String(new String(getText(101),
                        "UTF-8"), 120, 311, 3);
            } catch (Exception e) {
            }
        }
        if (gameScreen == 14) {
            graphics.setColor(0);
            graphics.fillRect(0, 318, 240, 2);
        }
        drawHud(graphics);
        // Playfield clip from y 20 down to the bottom; the HUD above it is left alone.
        graphics.setClip(0, 20, 240, 300);
        drawBlocks(graphics, false);

        paintItems(graphics);
        paintShots(graphics);
        paintEffects(graphics);
        paintBoard(graphics);

        drawQueueSlots(graphics);
        if (gameKind == 5) {
            drawOpponents(graphics);
        } else if (gameKind == 0) {
            drawRightPanels(graphics);
        }

        // The bar spans x 37 to 196 (240 - 37 - 7). It flickers while pierceHits runs down from 9,
        // with alpha dropped to a random value from 96 when pierceHits % (1 to 4) is 0, and a new
        // flicker starts at random when frameCount % 20 is 2.
        if (barrierLevel > 0) {
            int lineX;
            if (barrierFrame < 8) {
                lineX = 37;
            } else {
                lineX = 37;
            }
            int alpha = 255;
            if (barrierFlicker > 0) {
                barrierFlicker--;
                if (barrierFlicker % (randomInt(4) + 1) < 1) {
                    alpha = 96 + randomInt(64);
                }
            }
            if (barrierFrame % 20 == 2 && randomInt(2) == 1) {
                barrierFlicker = 9;
            }
            for (int k = 0; k < 5; k++) {
                if (barrierLevel < 10) {
                    graphics.setColor(alpha << 24 | barrierColors[barrierLevel - 1][k]);
                } else {
                    graphics.setColor(alpha << 24 | barrierColors[3][k]);
                }
                graphics.drawLine(lineX, 295 + k, 240 - lineX - 7, 295 + k);
            }
            barrierFrame++;
        }
        // After a round ends, layer 0 is drawn only for the first three countdown frames, with 64,
        // 128 and 192.
        if ((paddleSlots[0].stateFlags & 32) != 0) {
            if (roundEndTicks < 3) {
                paddleSlots[0].renderDebug(graphics, 64 * (roundEndTicks + 1), false);
            }
        } else {
            for (int i = 0; i < 2; i++) {
                if (paddleSlots[i] != null) {
                    paddleSlots[i].render(graphics, false);
                }
            }
        }
        for (int i = 0; i < liveBallCount; i++) {
            if (liveBalls[i] != null) {
                liveBalls[i].render(graphics, i);
            }
        }
        // Clip is widened back to the full 240x320 screen for the overlays.
        graphics.setClip(0, 0, 240, 320);
        drawDialogs(graphics);
        drawLabels(graphics);
        hudDirty = 1;
    }

    /**
     * True only on screen 14 with at least one life left; prepareLevel depends on it.
     */
    private static final boolean isLevelReady() {
        if (gameScreen == 14 && remainingLives > 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets up the current stage: stops sound, applies the stage palette from column 3 of levelInfo
     * to sprite sets 2 and 3, loads the stage frames and switches to screen 24. Returns false
     * without side effects when the level is not ready.
     */
    private static final boolean prepareLevel() {
        if (!isLevelReady()) {
            return false;
        }
        pendingMusic = -1;
        SoundManager.stopAll();
        sprites[2].setPalette(levelInfo
                [level][3]);
        sprites[3].setPalette(levelInfo
                [level][3]);
        showScreen(gameMenuIds);
        setGameState(24);
        return true;
    }

    /**
     * Chooses the clip from the repaintMask bits, most complete set first. Example:
     * repaintMask 80 fails the 87 and 7 tests but matches 80, giving (0, 20, 240, 300).
     */
    static final void setClipForState(Graphics graphics) {
        if ((repaintMask & 87) == 87) {
            graphics.setClip(0, 0, 240, 320);
        } else if ((repaintMask & 7) == 7) {
            graphics.setClip(0, 0, 240, 298);
        } else if ((repaintMask & 80) != 0) {
            graphics.setClip(0, 20, 240, 300);
        } else {
            graphics.setClip(0, 20, 240, 282);
        }
    }

    /**
     * Ends the round when no actor is left in modes other than 0 and 5, unless layer 0 is already
     * ending (flag 32). The penalty is 10 s in gameMode 3 and a life elsewhere. In bonus mode
     * gameType 7 skips it, and outside bonus mode it applies only when edgeHitMask is nonzero.
     */
    private static final void checkRoundEnd() {
        if (gameKind == 0 || gameKind == 5 || liveBallCount != 0 || (paddleSlots[0].stateFlags & 32) != 0) {
            return;
        }
        System.out.println("-----------------------------------");
        if (bonusLevel) {
            if (widthValue != 7) {
                paddleSlots[0].addFlag(32);
                resetGame();
                boardState = 0;
                if (gameKind == 3) {
                    remainingMs -= 10000L;
                    if (remainingMs < 0L) {
                        remainingMs = 0L;
                    }
                } else {
                    loseLife();
                }
            }
        } else {
            if (liveBlockCount != 0) {
                hudDirty |= 2;
                if (gameKind == 3) {
                    remainingMs -= 10000L;
                    if (remainingMs <= 0L) {
                        remainingMs = 0L;
                    }
                } else {
                    loseLife();
                }
                speedBoost = 0;
                cachedSpeed = computeSpeed();
                rampDone = false;
                rampSpeed = 1408;
                speedStamp = 0L;
            }
            wasPenalized = true;
            // The flag mask clears several layer 0 bits before flag 32 is added, so per-round
            // states do not carry into the countdown.
            paddleSlots[0].stateFlags &= -11151;
            paddleSlots[0].addFlag(32);
            resetGame();
            roundRunning = false;
        }
        // Checked after resetGame, which clears roundEndAction, so the game-over page survives. Example
        // in gameMode 3: 7000 ms left minus 10000 is clamped to 0 and leads to roundEndAction 3.
        if (remainingLives <= 0) {
            resetGame();
            roundEndAction = 3;
        }
        if (gameKind == 3 && remainingMs <= 0L) {
            roundEndAction = 3;
        }
    }

    /**
     * Bonus and demo modes pin blockCount at 5, so they never clear the stage here and never arm
     * stallTimer, which needs 3 or fewer.
     */
    private static final void countActiveBlocks() {
        if (bonusLevel || gameKind == 2) {
            blocksLeft = 5;
            return;
        }
        blocksLeft = 0;
        for (int n = 0; n < blockSlotCount; n++) {
            if (allBlocks[n] != null) {
                if (allBlocks[n].drawable) {
                    blocksLeft++;
                }
            }
        }
        // With no live blocks, the stage is cleared (screen 18) unless a queued entity with
        // params[0] of 51 or more is still waiting.
        if (blocksLeft == 0 && animId < 0 && gameKind != 5) {
            boolean waitingBoss = false;
            for (int n = 0; n < fallingItemCount; n++) {
                if (fallingItems[n] != null && fallingItems[n].params[0] >= 51) {
                    waitingBoss = true;
                }
            }
            if (!waitingBoss) {
                setGameState(18);
            }
        }
    }

    /**
     * Clears the round: roundEndAction -1, countdown restarted at roundEndTicks 0, all actors dropped, layer
     * 0 reset, and layer 1 removed unless extraPaddles is set. Callers that need game over set
     * roundEndAction 3 after this call.
     */
    static final void resetGame() {
        int idx;
        roundEndAction = -1;
        roundEndTicks = 0;
        headActive = false;
        wasPenalized = true;
        for (idx = 0; idx < liveBalls.length; idx++) {
            if (liveBalls[idx] != null) {
                liveBalls[idx] = null;
            }
        }
        liveBallCount = 0;
        paddleSlots[0].reset();
        if (!extraPaddles) {
            paddleSlots[1] = null;
        }
    }

    /**
     * remainingLives is a byte, so it can go to zero or below, which is why the game-over check uses <=
     * 0; hudDirty bit 2 marks the lives display for redraw.
     */
    static final void loseLife() {
        livesLost++;
        roundRunning = false;
        remainingLives--;
        hudDirty |= 2;
        if (remainingLives <= 0) {
            roundEndAction = 3;
        }
        SoundManager.playSound(-2, 1);

    }

    /**
     * Draws blocks, effect-queue entries and effects. With z set, every block is first marked
     * dirty and the effect queue is skipped. Destroyed blocks whose timer is 0 are removed from
     * blocks while drawing.
     */
    private static final void drawBlocks(Graphics graphics, boolean redrawAll) {
        graphics.setClip(0, 0, 240, 320);
        // During the reveal animation, the level image is copied to the back buffer down to 49 +
        // counter * 7, 7 pixels below the sweep line at 42 + counter * 7.
        if (revealing && gameScreen != 24) {
            backGraphics.setClip(0, 0, 240, 49 + revealRow * 7);
            backGraphics.drawImage(levelImage, 37, 22, 0);
            backGraphics.setClip(0, 0, 240, 320);
        }
        if (redrawAll) {
            for (int n = 0; n < blockSlotCount; n++) {
                if (allBlocks[n] != null) {
                    allBlocks[n].redraw = true;
                    allBlocks[n].render(graphics);
                    if (allBlocks[n].timer == 0 && allBlocks[n].rewarded) {
                        allBlocks[n] = null;
                    }
                }
            }
        } else {
            for (int n = 0; n < blockSlotCount; n++) {
                if (allBlocks[n] != null) {
                    allBlocks[n].render(graphics);
                    if (allBlocks[n].timer == 0 && allBlocks[n].rewarded) {
                        allBlocks[n] = null;
                    }
                }
            }
            for (int n = 0; n < entityCount; n++) {

                entities[n].drawAtWorld(graphics);
            }
        }
        // Effects are clipped to the revealed part only. Example: counter 10 gives a clip height
        // of 112, and the sweep sprite is drawn at y 112.
        if (revealing) {
            backGraphics.setClip(0, 0, 240, 42 + revealRow * 7);
            graphics.setClip(0, 0, 240, 42 + revealRow * 7);
        }
        for (int n = 0; n < movingBlockCount; n++) {
            movingBlocks[n].draw(graphics);
        }
        if (revealing) {
            for (int n = 0; n < blockSlotCount; n++) {
                if (allBlocks[n] != null) {
                    allBlocks[n].redraw = true;
                }
            }
            graphics.setClip(37, 0, 224, 320);
            sprites[57].drawFrameModules(0, 120, 42 + revealRow * 7, 0);
            if (gameScreen != 24) {
                revealRow++;
            }
            // The reveal advances 7 pixels per frame except on screen 24, and it ends once counter
            // passes gridHeight, which starts the clock gate in updatePlay.
            if (revealRow > gridHeight) {
                revealing = false;
            }
        }
        graphics.setClip(0, 0, 240, 320);
        backGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Resets the dialog system for a new level: no messages queued, the intro message pending, and
     * all 59 slots unshown.
     */
    private final void initBoards() {
        dialogCount = 0;
        introHintPending = true;
        dialogBoxes = new int[10][];
        dialogUsed = new boolean[59];
        dialogSources = new GameEntity[59];
        dialogTexts = new String[59];
        for (int i = 0; i < 59; i++) {
            dialogUsed[i] = false;
            dialogSources[i] = null;
            dialogTexts[i] = null;
        }
    }

    /**
     * While any message is queued, control goes to screen 27 and the caller skips the rest of its
     * frame.
     */
    private final boolean hasPendingDialog() {
        if (dialogCount <= 0) {
            return false;
        }
        setGameState(27);
        return true;
    }

    /**
     * Queues a text box at (x, y, w, h) for message slot, loading text chunk 332 + slot. Only
     * gameMode 9 shows messages, each slot at most once.
     */
    static final void queueMessage(int x, int y, int w, int h, int slot, GameEntity source) {
        if (dialogUsed[slot] || gameKind != 9) {
            return;
        }
        // Slots 54 and above bypass this suppression during bonus mode, before the intro has been
        // queued, or once hasSaved is set.
        if (slot < 54
                && (bonusLevel || introHintPending ||
                hintsOff)) {
            return;
        }
        // At most 10 messages wait at once; further ones are dropped and their slot stays unshown,
        // so they can be queued later.
        if (dialogCount == 10) {
            return;
        }
        try {
            dialogTexts[dialogCount] =
                    new String(getText(332 + slot), "UTF-8");
        } catch (Exception exception) {
        }
        dialogBoxes[dialogCount] = new int[5];
        dialogBoxes[dialogCount][0] = x;
        dialogBoxes[dialogCount][1] = y;
        dialogBoxes[dialogCount][2] = w;
        dialogBoxes[dialogCount][3] = h;
        try {
            short[] sizeInfo =
                    sprites[2]
                            .wrapText
                                    (dialogTexts
                                                    [dialogCount]
                                            .getBytes("UTF-8"), 230, 320);
            sprites[2].computeLineSpacing();
            // Stored text height is the wrapped line count times the line pitch; e.g. 3 lines at
            // pitch 16 give 48. A failure here leaves the value 0.
            dialogBoxes[dialogCount][4] =
                    sizeInfo[0] * (sprites[2].getLineHeight() + sprites[2].getLineSpacing());
        } catch (Exception exception) {
        }
        dialogSources[dialogCount] = source;
        // The slot is marked shown even if loading or measuring the text failed, so it is never
        // queued again.
        dialogUsed[slot] = true;
        dialogCount++;
    }



  /**
   * Pays out remainingMs as bonus in three ways. Between 1 s and 21 s after endingStart it
   * pays in 1000-unit steps, one per call. After 21 s it pays the rest in one lump. On a key press
   * it pays everything at once.
   */
  private final void updateResults() {
    if (System.currentTimeMillis() - endingStart > 1000L && System.currentTimeMillis() - endingStart <= 21000L) {
      // The elapsed time here is always over 1000, so after the cap it is always 100.
      int interval = (int)(System.currentTimeMillis() - endingStart);
      if (interval > 100)
        interval = 100;
      if (interval > 0) {
        // With remainingMs 2500, the first call leaves 1500 and adds 10, the second leaves 500
        // and adds 10. The third takes the else branch and adds 10 * 5 = 50, ending at 0.
        if (this.remainingMs - 1000L >= 0L) {
          this.remainingMs -= 1000L;
          addScore(10L);
          // Sets repaint bits so the changing score is redrawn on each step.
          hudDirty |= 0x3e;
        } else {
          addScore((long) (10 * (int) (this.remainingMs / 100L)));
          
          this.remainingMs = 0L;
        } 
      } else {
        this.remainingMs = 0L;
      } 
    } else if (System.currentTimeMillis() - endingStart > 21000L) {
      // Pays 100 per whole 10000 still left. For example, 180000 gives 18 * 100 = 1800.
      addScore(this.remainingMs / 10000L * 100L);
      this.remainingMs = 0L;
    } 
    // Keys in mask 0x80810 skip the tally. The rest is paid as 10 per whole 1000, and updateCell
    // runs whether or not anything remained.
    if ((this.keysPressed & 0x80810) != 0) {
      if (this.remainingMs > 0L) {
        addScore((long) (10 * (int) (this.remainingMs / 1000L)));
        this.remainingMs = 0L;
        updateCell();
      } else {
        updateCell();
      } 
    } 
  }

  /**
   * Paints the results screen: level backdrop and blocks, a gauge, a wrapped heading, then the
   * time, score and target lines. In stage 9 it also draws status icons. It ends by setting
   * redraw.
   */
  private final void drawResults(Graphics g) {
      setClipForState(g);
      Font.setGraphics(g);

      g.setClip(0, 0, 240, 320);
      paintLevel(g);
      drawBlocks(g, false);

      g.setClip(0, 0, 240, 320);
      drawOpeningPanel(g, 1, 0, 130, 0, 160, false, false);
      int baseY = 100;

      // The wrapped run table from wrapText must be built from the same bytes that drawWrapped
      // then draws. The text is centred at x 120 within the 240-wide screen.
      short[] runs = sprites[3].wrapText(getText(45), 240, 320);
      sprites[3].drawWrapped(Font.getGraphics(), getText(45), runs, 120, baseY + 12 + 2, 0, -1, 3);

      Font font = this.sprites[3];
      font.charSpacing = 0;
      try {
        // Any exception here, such as a decoding failure, is swallowed, and the remaining text
        // lines of this block are skipped.
        this.sprites[2].drawUtf8String(new String(getText(107), "UTF-8") + formatTime(runTimeMs + 999L, false), 60, baseY + 30, 17);
        this.sprites[2].drawUtf8String(new String(getText(652), "UTF-8") + " " + (this.remainingMs / 1000L * 10L), 180, baseY + 30, 17);
        if (!wasPenalized) {
          // The target shown is 2000 per level. For example, levelIndex 2 shows 6000. The line is
          // hidden while wasPenalized is true.
          this.sprites[2].drawUtf8String(new String(getText(46), "UTF-8") + " " + applyTextPrefix(formatScore(2000 * (level + 1))), 120, baseY + 45, 17);      
        }
      } catch (Exception ex) {}
      
      if (gameKind == 9) {
        int yOffset = 0;
        // When an extra is held, its sprite sits at y 90 and pushes the icons below it down by 30.
        if (giftCollected > 0) {
          this.sprites[23 + this.pendingLayerCount - 1].drawFrameAt(g, 0, 90, 169, 0);
          yOffset = 30;
        }
        // A locked cell shows frame 28. With gridMovesRight it adds frame 29 for 250 ms of every 500
        // ms of stateTime. An unlocked cell shows both frames steadily.
        if (!this.unlockedFlags[currentCell]) {
          if (this.keyCollected) {
            this.sprites[11].drawFrameAt(g, 28, 120 + yOffset, 169, 0);
            if (this.stateTime % 500L < 250L)
              this.sprites[11].drawFrameAt(g, 29, 120 + yOffset, 169, 0); 
          } else {
            this.sprites[11].drawFrameAt(g, 28, 120 + yOffset, 169, 0);
          } 
        } else {
          this.sprites[11].drawFrameAt(g, 28, 120 + yOffset, 169, 0);
          this.sprites[11].drawFrameAt(g, 29, 120 + yOffset, 169, 0);
        } 
      } 
      drawSoftKeys(g, leftSoftKey, rightSoftKey);
      setClipForState(g);
      this.progressShown = true;
    }

  /**
   * Does nothing until stateTime reaches 1000. A key press then starts a 500 ms delay, during
   * which slideOffset slides by 2560 per call and frameDelta is subtracted from the timer.
   */
  private static final void updateStageIntro() {
    if (stateTime < 1000L)
      return; 
    scrollLocked = false;
    if ((keysPressed & 0x80810) != 0 && textIndex <= 0)
      textIndex = 500; 
    if (textIndex > 0 || !textVisible) {
      GameState.slideOffset += 2560;
      textIndex = (int)(textIndex - elapsedTime);
      if (textIndex <= 0 || !textVisible) {
        if (GameState.slideOffset > -1280) {
          setGameState(14);
        } else {
          // Keeps the timer positive so later calls go on sliding until the offset passes -1280
          // and mode 14 is entered.
          textIndex = 1;
        } 
      } 
    } 
  }

  private static final void drawStageIntro(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.drawImage(backImage, 0, 20, 0);
    if (messageText != null && stateTime < 600L) {
      // While stateTime is under 600, this gauge argument grows toward 160. At stateTime 200 it is
      // 160 - 400/16 = 135, and at 0 it is 160 - 37 = 123. After that messageText is cleared.
      drawOpeningPanel(g, 1, 0, 100, 0, (int)(160L - (600L - stateTime) / 16L), true, false);
    } else {
      messageText = null;
      drawOpeningPanel(g, 1, 0, 100, 0, 160, false, false);
    } 
    if (textIndex > 0)
      GameState.paddleSlots[0].render(g, false); 
    setClipForState(g);
    drawHud(g);
    // Text is held back while the delay slide runs and during the first 1000 idle ticks.
    if (textIndex > 0 || stateTime < 1000L) {
      return;
    }
    int yOffset = 0;
    Font.setGraphics(g);
    if (gameKind != 9 && gameKind != 10) {
      Font font = GameState.sprites[3];
      font.charSpacing = 0;
      try {
        // Picks the stage's text chunk. Stages with no case, such as 4, 6 and 7, keep chunk 272.
        int i = 272;
        switch (gameKind) {
        case 3:
          i = 481;
          break;
        case 0:
          i = 482;
          break;
        case 1:
          i = 485;
          break;
        case 2:
          i = 486;
          break;
        case 5:
          i = 487;
          break;
        case 8:
          i = 610;
          break;
        } 
        GameState.sprites[3].drawUtf8String(new String(getText(i), "UTF-8"), 120, 160, 3);
      } catch (Exception exception) {}
      font = GameState.sprites[3];
      font.charSpacing = 0;
    } else {
      Font font = sprites[3];
      font.charSpacing = 0;
      GameState.sprites[3].setLineSpacing(0);
      try {
        // In stages 9 and 10 this shows the level's title, chunk 91 + levelIndex, wrapped to 200
        // pixels.
        String s = new String(getText(91 + level), "UTF-8");
        short[] runs = GameState.sprites[3].wrapText(s.getBytes("UTF-8"), 200, 320);
        GameState.sprites[3].drawWrapped(g, s.getBytes("UTF-8"), runs, 120, 151 - yOffset, 0, -1, 3);
        font = GameState.sprites[3];
        font.charSpacing = 0;
        // Cell 56 is labelled 8. Any other cell is labelled cellIndex % 7 + 1, so cell 15 shows 2.
        if (currentCell == 56) {
          sprites[2].drawUtf8String(new String(getText(100), "UTF-8") + " 8", 120, 169 + yOffset, 3);
        } else {
          GameState.sprites[2].drawUtf8String(new String(getText(100), "UTF-8") + " " + (currentCell % 7 + 1), 120, 169 + yOffset, 3);
        } 
      } catch (Exception exception) {}
    } 
    drawSoftKeys(g, leftSoftKey, rightSoftKey);
  }

  /**
   * Reloads the theme for sprite slots 2, 3, 6, 7, 9 and 11 for the given stage; the second
   * argument is not read. Stage 9 gives the text slots 2 and 3 theme 8, colour entry 0, slots 6
   * and 7 theme 9 (7 also loads 10), slot 9 theme 10 and slot 11 theme 8. Stage 8 keeps theme 8 on
   * slots 2, 3 and 11 and uses 8 elsewhere. Every other stage uses its own number everywhere and
   * sets customTheme.
   */
  private static final void applyStageTheme(int stage, int unused) {
    if (stage == 9) {
      stageThemed = false;
      // The frames are nulled before applyTheme in each branch, and slots 9 and 11 are reloaded
      // between loadResource("/d1") and closeStore().
      sprites[2].imageCache = null;
      sprites[2].setPalette(8);
      sprites[3].imageCache = null;
      sprites[3].setPalette(8);
      themeColor = themeColors[0];
      sprites[6].imageCache = null;
      sprites[6].buildPaletteImages(9);
      sprites[6].setPalette(9);
      sprites[7].imageCache = null;
      sprites[7].buildPaletteImages(9);
      sprites[7].buildPaletteImages(10);
      sprites[7].setPalette(9);
      loadResource("/d1", true);
      sprites[9] = null;
      loadSprite(9, 9, 0);
      sprites[9].setPalette(10);
      sprites[11] = null;
      loadSprite(11, 11, 0);
      sprites[11].setPalette(8);
      clearResource();
    } else if (stage == 8) {
      stageThemed = false;
      sprites[2].imageCache = null;
      sprites[2].setPalette(8);
      sprites[3].imageCache = null;
      sprites[3].setPalette(8);
      themeColor = themeColors[stage];
      sprites[6].imageCache = null;
      sprites[6].buildPaletteImages(stage);
      sprites[6].setPalette(stage);
      sprites[7].imageCache = null;
      sprites[7].buildPaletteImages(stage);
      sprites[7].setPalette(stage);
      loadResource("/d1", true);
      sprites[9] = null;
      loadSprite(9, 9, 0);
      sprites[9].setPalette(stage);
      sprites[11] = null;
      loadSprite(11, 11, 0);
      sprites[11].setPalette(8);
      clearResource();
    } else {
      stageThemed = true;
      sprites[2].imageCache = null;
      sprites[2].setPalette(stage);
      sprites[3].imageCache = null;
      sprites[3].setPalette(stage);
      themeColor = themeColors[stage];
      sprites[6].imageCache = null;
      sprites[6].buildPaletteImages(stage);
      sprites[6].setPalette(stage);
      sprites[7].imageCache = null;
      sprites[7].buildPaletteImages(stage);
      sprites[7].setPalette(stage);
      loadResource("/d1", true);
      sprites[9] = null;
      loadSprite(9, 9, 0);
      sprites[9].setPalette(stage);
      sprites[11] = null;
      loadSprite(11, 11, 0);
      sprites[11].setPalette(stage);
      clearResource();
    }
  }

  private final void resetState(int n) {
  }

  /**
   * Each call runs one loading step, so the work spreads over frames while drawOverlay shows
   * stateStep. Steps 12 and 13 match no case and just pass, and step 15 repeats until tipPage
   * is cleared.
   */
  private final void advanceLevelLoad() {
    if (loadingStep != 15) loadingStep++;
    
    switch (loadingStep) {
      case 0:
        this.tipPage = -1;
        // Saves levelIndex here; step 6 passes it to buildBackground.
        this.widthValue = this.level;
        this.levelNameX = -240;
        this.messageDone = false;
        splashImage = null;
        progressShown = true;
        break;
      case 1:
        // Drops the previous level before the new stage theme is applied.
        releaseGroups();
        releaseTitleGraphics();
        unloadSounds(0);
        sprites[65] = null;
        // Column 3 of a levelInfo row holds the stage, and column 0 holds the level number used
        // for help images and message ids.
        int stage = levelInfo[level][3 /* stage index */];
        applyStageTheme(stage, -1);
        progressShown = true;
        break;
      case 2:
        loadResource("/si", true);
        loadSprite(16, 3, 0);
        loadSprite(17, 4, 0);
        loadSprite(56, 6, 0);
        loadSprite(62, 12, 0);
        // A non-negative tipPage makes drawOverlay show drawStatus, and step 15 waits for a
        // key before continuing.
        this.tipPage = randomInt(11);
        break;
      case 3:
        loadSprite(50, 0, 0);
        loadSprite(66 - 10, 6, 0);
        loadSprite(66 - 8, 8, 0);
        loadSprite(66 - 9, 7, 0);
        break;
      case 4:
        loadSprite(64, 14, 0);
        break;
      case 5:
        loadSprite(67, 17, 0);
        loadSprite(66, 16, 0);
        loadSprite(65, 15, 0);
        break;
      case 6:
        loadSprite(68, 18, 0);
        this.levelBackdrop = buildBackground(this.widthValue);
        resetState(this.level);
        break;
      case 7:
        clearResource();
        loadResource("/si1", true);
        loadSprite(71, 3, 0);
        loadSprite(78, 10, 0);
        loadSprite(73, 5, 0);
        loadSprite(80, 11, 0);
        loadSprite(70, 2, 0);
        loadSprite(75, 7, 0);
        loadSprite(77, 9, 0);
        loadSprite(79, 11, 2);
        loadSprite(82, 14, 0);
        loadSprite(83, 15, 0);
        loadSprite(85, 17, 0);
        loadSprite(88, 20, 0);
        loadSprite(89, 21, 0);
        loadSprite(90, 22, 0);
        return;
      case 8:
        clearResource();
        loadResource("/si2", true);
        break;
      case 9:
        loadSprite(66 + 33, 5, 0);
        loadSprite(66 + 34, 6, 0);
        
        clearResource();
        loadSounds(2);
        return;
      case 10:
        if (helpImage == null && showLevelHelp) {
          int levelNum = this.levelInfo[this.level][0];
          loadHelpImage(levelNum);
        } 
        break;
      case 11:
        setupLevel(this.currentCell);
        return;
      case 14:
        if (gameKind == 10 || (gameKind == 9 && !showLevelHelp)) {
          messageDone = true;
        } else {
          // Chooses a message from cellIndex % 7 and the stage. For stage 9, cell 14 (remainder 0)
          // with level number 2 gives 490 + 6 = 496. For stage 3, cell 0 gives 578 + 6 = 584.
          // Remainders with no case leave -1, which marks messageDone.
          int messageId = -1;
          switch (this.currentCell % 7) {
            case 0:
              if (this.gameKind == 9 || this.gameKind == 10) {
                int index = this.levelInfo[this.level][0];
                messageId = 490 + index * 3 + 0;
              } else {
                int index = this.gameKind;
                messageId = 578 + index * 2;
              } 
              break;
            case 3:
              {
                int index = this.levelInfo[this.level][0];
                messageId = 490 + index * 3 + 1;
              }
              break;
            case 7:
              if (this.gameKind == 9) {
                int index = this.levelInfo[this.level][0];
                messageId = 490 + index * 3 + 2;
              } else if (this.level == 0) {
                int index = this.gameKind;
                messageId = 578 + index * 2;
              } 
              break;
          } 
          this.messageDone = true;
          if (messageId >= 0) {
            messageText = getString(messageId);
            this.messageDone = false;
          } 
          
          // A missing help image also counts as a failed load, so step 15 goes to mode 16.
          if (helpImage == null)
            this.messageDone = true;
        }
        loadInProgress = true;
        // Asks for collection after the large resource loads of the earlier steps.
        System.gc();
        break;
      case 15:
        // Keys in mask 0x810 end the wait on tipPage.
        if (this.tipPage >= 0 && (this.keysPressed & 0x810) != 0)
          this.tipPage = -1; 
        if (this.tipPage == -1) {
          this.progressShown = false;
          // A failed load goes straight to mode 16. Otherwise afterHelpState is set to 16, the help
          // image is made sure of, and mode 15 is entered.
          if (this.messageDone) {
            setGameState(16);
          } else {
            afterHelpState = 16;
            textVisible = true;
            if (this.helpImage == null) {
              int levelNum = this.levelInfo[this.level][0];
              loadHelpImage(levelNum);
            } 
            setGameState(15);
          } 
          SoundManager.playSound(levelMusic, -1);
        } 
        break;
    }
  }

  private static final void loadHelpImage(int levelNum) {
      // loads the image "/h<levelNum>" unless that one is already loaded
      if (helpImageNum != levelNum && levelNum < 7 || helpImage == null) {
          helpImage = null;
          try {
              helpImage = Image.createImage("/h" + levelNum);
          } catch (Exception ex) { }
          // The id is recorded even when loading fails, but the null backdrop makes the next call
          // try again.
          helpImageNum = (byte) levelNum;
      }
  }

  /**
   * Draws nothing until advanceLevelLoad has run once, since stateStep starts at -1.
   */
  private static final void drawOverlay(Graphics g) {
      if (loadingStep < 0)
        return;

      g.setClip(0, 0, 240, 320);
      g.setColor(132387);
      g.fillRect(0, 0, 240, 320);

      if (tipPage >= 0)
         drawLoadingTip(g);

      // At step 15 with a menu pending, prompt text 101 blinks at the bottom. Otherwise the
      // progress icon for the current stateStep is drawn.
      if (tipPage >= 0 && loadingStep == 15) {
          if (blinkEvery(500L))
            sprites[2].drawUtf8String(getString(101), 120, 300, 3);
      } else if (progressShown) {
          drawProgress(g, 160, loadingStep, 14);
      }
  }

    /**
     * Flips blinkState each time delay ms of nowMs have passed since the last flip. With 500 the
     * text is shown for 500 ms and hidden for 500 ms. It only advances as nowMs is updated.
     */
    private static final boolean blinkEvery(long delay) {
      if (nowMs - lastBlinkTime >= delay) {
        blinkState = !blinkState;
        lastBlinkTime = nowMs;
      } 
    
      return blinkState;
    }

    /**
     * Frees the level's graphics, calls freeResources and clearGraphics, then drops the offscreen
     * buffers and many sprite slots. Slots 46, 48 and 49 are left to releaseTitleGraphics.
     */
    private static final void releaseAll() {
        releaseImages();

        freeResources();
        releaseSprites();

        levelBackdrop = null;
        levelImage = null;
        levelGraphics = null;
        backImage = null;
        backGraphics = null;

        sprites[67] = null;
        
        tileSprite = null;

        sprites[58] = null;
        sprites[19] = null;
        sprites[50] = null;
        sprites[79] = null;
        sprites[86] = null;
        sprites[66] = null;
        sprites[96] = null;
        sprites[56] = null;
        sprites[70] = null;
        sprites[63] = null;
        sprites[64] = null;
        sprites[59] = null;
        sprites[60] = null;
        sprites[61] = null;
        sprites[62] = null;
        sprites[73] = null;
        sprites[78] = null;
        sprites[77] = null;
        sprites[75] = null;
        sprites[51] = null;
        sprites[71] = null;
        sprites[52] = null;
        sprites[65] = null;
        sprites[79] = null;
        sprites[82] = null;
        sprites[83] = null;
        sprites[99] = null;
        sprites[100] = null;
        sprites[85] = null;
        sprites[94] = null;
        sprites[84] = null;
        sprites[88] = null;
        sprites[89] = null;
        sprites[90] = null;
        sprites[80] = null;
    }

  /**
   * Each entity array has its first count entries nulled before the array is dropped, and its
   * counter is reset even when the array was already null.
   */
  private static final void freeResources() {
      // layers
      for (int i = 0; i < 4; i++) {
          paddleSlots[i] = null;
      }

      if (liveBalls != null) {
          for (int i = 0; i < liveBallCount; i++) {
              liveBalls[i] = null;
          }
          liveBalls = null;
      }

      if (movingBlocks != null) {
          for (int i = 0; i < movingBlockCount; i++) {
              movingBlocks[i] = null;
          }
          movingBlocks = null;
      }

      if (visualEffects != null) {
          for (int i = 0; i < visualEffectCount; i++) {
              visualEffects[i] = null;
          }
          visualEffects = null;
      }
      visualEffectCount = 0;

      if (enemies != null) {
          // Clears a fixed 150 entries, so explosions must have at least 150 elements whenever it
          // is non-null.
          for (int i = 0; i < 150; i++) {
              enemies[i] = null;
          }
          enemies = null;
      }
      enemyCount = 0;
      clearShots();
      
      if (fallingItems != null) {
          for (int i = 0; i < fallingItemCount; i++) {
              fallingItems[i] = null;
          }
          fallingItems = null;
      }
      
      if (shownLabels != null) {      
          for (int i = 0; i < shownLabelCount; i++) {
              shownLabels[i] = null;
          }
          shownLabels = null;
          
          // The parallel per-NPC arrays are dropped only when npcs itself was non-null.
          GameEntity.names = null;
          labels = null;
          labelValues = null;
          labelStyles = null;
          labelPosX = null;
          labelPosY = null;
          labelDirs = null;
      }
      
      if (burstParticles != null) {
          for (int i = 0; i < burstCount; i++) {
              burstParticles[i] = null;
          }
          burstParticles = null;
      }

      liveBallCount = 0;
      fallingItemCount = 0;
      shownLabelCount = 0;
      burstCount = 0;

      entities = null;
      entityCount = 0;

      Actor.debugImage = null;
      Actor.debugGraphics = null;
  }

  /**
   * Opens "/sm1" and fills sprite slots 46, 48 and 49; releaseTitleGraphics clears those same slots. A
   * missing "/m" image is ignored and leaves backgroundImage unchanged.
   */
  static void loadTitleGraphics() {
      loadResource("/sm1", true);
      splashImage = null;
      try {
        titleImage = Image.createImage("/m");
      } catch (Exception exception) {} 

      loadSprite(46, 1, 0);
      loadSprite(48, 3, 0);
      loadSprite(49, 4, 0);
    }
    
    static void releaseTitleGraphics() {
      titleImage = null;
      sprites[46] = null;
      sprites[48] = null;
      sprites[49] = null;
    }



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
        byte[] data = readChunk(1, false);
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
        enemyTable = new int[counts[2][0]][counts[2][1]];
        itemTable = new int[counts[3][0]][counts[3][1]];
        bossTable = new int[counts[5][0]][counts[5][1]];
        levelInfo = new int[counts[6][0]][counts[6][1]];
        pathInfo = new int[counts[7][0]][counts[7][1]];
        spawnTable = new int[counts[9][0]][counts[9][1]];
        skillTable = new int[counts[12][0]][counts[12][1]];
        stageTable = new int[counts[13][0]][counts[13][1]];
        effectTable = new int[counts[14][0]][counts[14][1]];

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
                    enemyTable[counts[2][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[2][0]++;
                break;
            }

            case 3: // '\003'
            {
                int length = data[offset++] & 0xff;
                for(int c = 0; c < length; c++)
                    itemTable[counts[3][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[3][0]++;
                break;
            }

            case 5: // '\005'
            {
                int length = data[offset++] & 0xff;
                for(int c = 0; c < length; c++)
                    bossTable[counts[5][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[5][0]++;
                break;
            }

            case 6: // '\006'
            {
                int length = data[offset++] & 0xff;
                for(int c = 0; c < length; c++)
                    levelInfo[counts[6][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[6][0]++;
                break;
            }

            case 7: // '\007'
            {
                int length = data[offset++] & 0xff;
                for(int c = 0; c < length; c++)
                    pathInfo[counts[7][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[7][0]++;
                break;
            }

            case 9: // '\t'
            {
                // The four header bytes are read as two 16-bit values before the length byte, in
                // the same layout the first pass skipped.
                spawnTable[counts[9][0]][0] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                spawnTable[counts[9][0]][1] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                int length = data[offset++] & 0xff;
                for(int c = 2; c < length; c++)
                    spawnTable[counts[9][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[9][0]++;
                break;
            }

            case 10: // '\n'
            {
                int length = data[offset++] & 0xff;
                for(int c = 0; c < length; c++)
                    rewardTable[counts[10][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[10][0]++;
                break;
            }

            case 11: // '\013'
            {
                int length = data[offset++] & 0xff;
                for(int c = 0; c < length; c++)
                    shopTable[counts[11][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[11][0]++;
                break;
            }

            case 12: // '\f'
            {
                int length = data[offset++] & 0xff;
                for(int c = 0; c < length; c++)
                    skillTable[counts[12][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[12][0]++;
                break;
            }

            case 13: // '\r'
            {
                int length = data[offset++] & 0xff;
                for(int c = 0; c < length; c++)
                    stageTable[counts[13][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[13][0]++;
                break;
            }

            case 14: // '\016'
            {
                int length = data[offset++] & 0xff;
                for(int c = 0; c < length; c++)
                    effectTable[counts[14][0]][c] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

                counts[14][0]++;
                break;
            }

            default:
                break;
            }
        }

        // Each type 14 record gives three bytes; for t = 4 the value comes from record 1, column
        // 7. Type 14 records therefore need at least 9 columns.
        sortedEffectBytes = new byte[effectTable.length * 3];
        for(int t = 0; t < sortedEffectBytes.length; t++)
            sortedEffectBytes[t] = (byte)effectTable[t / 3][6 + t % 3];

        // Bubble sort: every outer pass moves the largest remaining value to position t, leaving
        // the array in ascending order.
        for(int t = sortedEffectBytes.length - 1; t > 0; t--) {
            for(int u = 0; u < t; u++)
                if(sortedEffectBytes[u + 0] > sortedEffectBytes[u + 1]) {
                    byte swap = sortedEffectBytes[u + 0];
                    sortedEffectBytes[u + 0] = sortedEffectBytes[u + 1];
                    sortedEffectBytes[u + 1] = swap;
                }
        }
    }

    /**
     * Stops all playback before dropping players, so no player in use is released. Group 2 clears
     * the fixed slot range 15 to 21, while other groups clear just the slots listed in
     * soundGroups. System.gc runs after each slot to free memory one sound at a time.
     */
    private static final void unloadSounds(int group)
    {
        SoundManager.stopAll();
        if(group == 2) {
            for(int slot = 15; slot <= 21; slot++) {
                SoundManager.preloadedPlayers[slot] = null;
                System.gc();
            }

        } else {
            for(int index = 0; index < StageTable.soundGroups[group].length; index++) {
                SoundManager.preloadedPlayers[StageTable.soundGroups[group][index]] = null;
                System.gc();
            }

        }
    }

    /**
     * Each sound id is both the chunk read from "/snd" and the player slot and priority index. For
     * group 2 the id is shifted by levelInfo[level][11], so level data must already be
     * parsed and level valid.
     */
    private static final void loadSounds(int group) {
        loadResource("/snd", true);

        for(int index = 0; index < StageTable.soundGroups[group].length; index++) {
            int m = 0;
            int soundId;
            if(group == 2) {
                soundId = StageTable.soundGroups[group][index] + levelInfo[level][11];
            } else {
                soundId = StageTable.soundGroups[group][index];
            }
            SoundManager.loadSound(readChunk(soundId, false), soundId, soundId >= 0 ? 2 : 1, SoundManager.priorities[soundId], SoundManager.preloadSounds);
            System.gc();
        }

        // The pack is closed before returning, so later loads must open their own pack.
        clearResource();
    }

    /**
     * Runs one step of the loading sequence for each call. Steps with no case (4, 6, 7, 12, 13) do
     * nothing but still advance the bar. At 15 the counter stops, so any further calls run step 15
     * again.
     */
    private void advanceLoad() {
        if(loadingStep != 15)
            loadingStep++;

        switch(loadingStep) {
        case 1: // '\001'
            valueImage = null;
            // The last two of the 102 slots get the soft-key labels, following the same layout as
            // the built-in menus.
            activeMenu = new int[102];
            activeMenu[100] = 53;
            activeMenu[101] = 50;
            releaseAll();
            if(loadDestination == 1) {
                applyStageTheme(8, -1);
            } else {
                applyStageTheme(9, 9);
            }
            System.gc();
            break;

        case 2: // '\002'
            titleImage = null;

            // Groups 0 and 1 are loaded before the level data; group 2 is never loaded here
            // because it needs levelInfo.
            loadSounds(0);
            loadSounds(1);

            loadResource("/l", true);
            // loadLevelData reads chunk 1 of "/l", so it must come after the loadResource call above
            // it; "/sm" is opened next for the sprite steps.
            loadLevelData();
            loadResource("/sm", true);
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
            loadResource("/sm", true);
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
            clearResource();
            break;

        case 11: // '\013'
            // The splash image is loaded only on loadDestination 0 and only if it is not loaded yet; on
            // failure it stays null.
            if(splashImage == null && loadDestination == 0)
                try {
                    splashImage = Image.createImage("/sp");
                }
                catch(Exception exception) { }
            break;

        case 14: // '\016'
            switch(loadDestination) {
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
            switch(loadDestination) {
            case 0: // '\0'
                setGameState(2);
                break;

            case 1: // '\001'
                startGame();
                setGameState(26);
                break;

            case 2: // '\002'
                textVisible = true;
                // Opens the main menu at selection 1, which activateScreen replaces with item 598
                // or 26 depending on progress[0].
                activateScreen(mainMenuIds, 1);
                if(gameCompleted) {
                    burstParticles = new GameEntity[5];
                    loadResource("/si", true);
                    loadSprite(65, 15, 0);
                    sprites[65].buildModuleImages(0, 0, -1, -1);
                    clearResource();
                }
                setGameState(3);
                break;

            case 4: // '\004'
                setGameState(22);
                break;

            default:
                break;
            }
            // After any load the mode falls back to 2, so a later load with no mode set ends on
            // the main menu; mode 3 has no case here and only does this reset.
            loadDestination = 2;
            loadInProgress = false;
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
        if(loadingStep < 0)
            return;
        // Progress is measured out of 14 steps; at step 15 drawProgress clamps the bar at full
        // width.
        drawProgress(g, 160, loadingStep, 14);
    }

    private static final void drawProgress(Graphics g, int centerY, int stepIndex, int stepCount) {
        drawOpeningPanel(g, 0, 0, 50, 0, 240, false, false);
        // Bar width scales to 220 pixels; for step 7 it is 220*7/14 = 110, and step 15 gives 235,
        // which is clamped to 220.
        int barWidth = 220 * stepIndex / stepCount;
        if(barWidth > 220)
            barWidth = 220;
        g.setColor(0x20523);
        g.fillRect(34, 232, 170, 16);
        // the bar sprite is revealed up to the current progress
        g.setClip(0, 0, 10 + barWidth, 320);
        sprites[9].drawFrameAt(g, 0, 120, 240, 0);
        g.setClip(0, 0, 240, 320);
        try {
            // Chunk 106 is decoded as UTF-8; if that or the draw fails, the exception is swallowed
            // and the rest of the screen is still drawn.
            sprites[3].drawString(g, new String(getText(106), "UTF-8"), 120, 240, 3);
        }
        catch(Exception exception) { }
    }

    /**
     * Pages up to 0 draw caption 631 with text 248 + tipPage and no sprite. Pages 1 to 10 show
     * frame page-1 of sprite 16; page 3 gives frame 2, title 516 and text 548. Pages 12 to 15 use
     * fixed sprites and strings, and page 11 or any page above 15 draws nothing.
     */
    private static final void drawLoadingTip(Graphics g) {
        if(tipPage < 1)
            drawCaption(g, 2, -1, -1, 631, 248 + tipPage);
        else if(tipPage < 11) {
            int frame = tipPage - 1;
            if(frame == 18)
                frame++;
            if(frame == 19 || frame == 19 || frame == 19 || frame == 19)
                frame -= 13;
            drawCaption(g, 2, 16, frame, 514 + frame, 546 + frame);
        } else
            switch(tipPage - 11) {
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
            // The frame bounds come back in the shared Font.boundsBuffer array, so they must be
            // copied before any other call fills it.
            sprites[spriteId].measureFrame(Font.boundsBuffer, frame, 0, 0, 0);
            left = Font.boundsBuffer[0];
            top = Font.boundsBuffer[1];
            width = Font.boundsBuffer[2] - left;
            height = Font.boundsBuffer[3] - top;
            total += height + 10;
        }
        if(textId >= 0) {
            // Text is wrapped to 230 pixels; the block height counts lines[0] + 1 rows of line
            // height plus line spacing.
            lines = sprites[fontId].wrapText(getText(textId), 230, 320);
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
            sprites[fontId].drawWrapped(g, getText(textId), lines, 120, y, 0, -1, 17);
    }

    /**
     * Loads a sprite from the given chunk of the current pack only when its slot is empty. Some
     * ids prebuild frame images for every palette and then drop their cache, other listed ids keep
     * images cached, and id 108 builds a fixed frame range.
     */
    private static final void loadSprite(int id, int chunk, int flags) {
        if(sprites[id] == null) {
            sprites[id] = new Font();
            sprites[id].loadData(readChunk(chunk, false), 0);
            if(id == 77 || id == 65 || id == 18 || id == 64 || id == 20) {
                for(int palette = 0; palette < sprites[id].paletteCount; palette++)
                    sprites[id].buildModuleImages(palette, 0, -1, -1);

                if(id != 79)
                    sprites[id].freePixelData();
            } else if(id == 50 || id == 58 || id == 16 || id == 78 || id == 46 || id == 71 || id == 56 || id == 75 || id == 79 || id == 67 || id == 2 || id == 3 || id == 66 || id == 19 || id == 88 || id == 83 || id == 11 || id == 99 || id == 100 || id == 62 || id == 17 || id == 70) {
                sprites[id].cacheImages = true;
            } else if(id == 108) {
                sprites[id].buildAllPaletteImages(0, 2, -1);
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
     * the next screen. When textVisible is false, the timers start at 5000 instead of 0.
     */
    private static final void pushScreen() {
        stackDepth++;
        stackScreens[stackDepth] = gameScreen;
        stackMenus[stackDepth] = currentMenu;
        stackSelections[stackDepth] = menuIndex;
        menuIndex = 1;
        stateTicks = 0;
        stateTime = 0L;
        if(!textVisible) {
            stateTicks = 5000;
            stateTime = 5000L;
        }
        listTop = 8;
        arrowDirection = 0;
    }

    /**
     * Requires a non-empty stack. Screen 14 is restored without reactivating its menu. Returning
     * to the main menu or gameMenuIds skips the animation by setting the timers to 5000, and
     * textVisible is set back to true afterwards.
     */
    private static final void popScreen() {
        if(stackScreens[stackDepth] != 14)
            activateScreen(stackMenus[stackDepth], stackSelections[stackDepth]);
        setGameState(stackScreens[stackDepth]);
        stackDepth--;
        stateTicks = 0;
        stateTime = 0L;
        repaintMask = -1;
        // The mode's full HUD mask that setupLevel saved in savedHudMask comes back (all of the HUD is
        // redrawn on return to play), with the 0x1c00 bits that activateScreen always sets.
        hudDirty = savedHudMask;
        hudDirty |= 0x1c00;
        if(currentMenu == gameMenuIds || currentMenu == mainMenuIds)
            textVisible = false;
        if(!textVisible) {
            stateTicks = 5000;
            stateTime = 5000L;
            textVisible = true;
        }
    }

    /**
     * Only menus and selections are cleared; old screen ids stay in stackScreens but cannot be
     * reached once stackDepth is -1.
     */
    private static final void clearScreenStack() {
        stackDepth = -1;
        stateTicks = 0;
        stateTime = 0L;
        for(int i = 0; i < 8; i++) {
            stackMenus[i] = null;
            stackSelections[i] = 0;
        }

    }

    private static void showScreen(int[] menu) {
        // The main menu and activeMenu replace the current screen without a push, so popScreen
        // can never return to a screen below them.
        if(menu != mainMenuIds && menu != activeMenu) {
            pushScreen();
        } else {
            stateTicks = 0;
            stateTime = 0L;
        }
        // Icon menus open at selection 2, except aboutMenuIds, which opens at 1 like list menus.
        if(isIconMenu(menu)) {
            if(menu == aboutMenuIds) {
                activateScreen(menu, 1);
            } else {
                activateScreen(menu, 2);
            }
        } else {
            activateScreen(menu, 1);
        }
        if(!textVisible) {
            stateTicks = 5000;
            stateTime = 5000L;
        }
    }

    /**
     * Scans from index 1 to length-3, skipping the first value and the two soft keys, and compares
     * the low 16 bits so flag bits are ignored. Item 55 in settingsMenuIds is found at index 4; a
     * missing id gives -1.
     */
    private static final int indexOfItem(int[] menu, int id) {
        for(int index = 1; index < menu.length - 2; index++)
            if((menu[index] & 0xffff) == id)
                return index;

        return -1;
    }

    // Item flags: 0x20000 hides an item, 0x10000 and 0x80000 mark it as not selectable.
    private static void activateScreen(int[] menu, int selection) {
        hudDirty = 0x1c00;
        listTop = 8;
        arrowDirection = 0;
        if(menu == settingsMenuIds) {
            if(SoundManager.isSoundPlaying(12))
                SoundManager.stopAll();
            // The mask clears bits 0x10000 and 0x80000, making item 55 selectable again.
            menu[indexOfItem(menu, 55)] &= 0xfff6ffff;
        }
        if(menu == mainMenuIds) {
            // Track 12 restarts only if it is not already playing; musicPlaying suppresses this once
            // and is then cleared.
            if(!SoundManager.isSoundPlaying(12) && !musicPlaying) {
                levelMusic = -1;
                SoundManager.stopAll();
                SoundManager.playSound(12, 1);
            }
            musicPlaying = false;
            int item26 = indexOfItem(menu, 26);
            int item598 = indexOfItem(menu, 598);
            int item24 = indexOfItem(menu, 24);
            // With progress[0] at zero, items 26 and 24 are hidden and 598 is shown and
            // preselected; otherwise 598 is hidden and 26 becomes the default. 0xfffdffff clears
            // the hide bit 0x20000.
            if(cellStates[0] == 0) {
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
        } else if(menu == gameMenuIds) {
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
            if(gameKind != 9) {
                menu[item24] = menu[item24] | 0x20000;
                menu[item38] = menu[item38] | 0x20000;
                menu[item41] = menu[item41] | 0x20000;
            }
        } else if(menu == pauseMenuIds) {
            for(int group = 0; group < 5; group++) {
                int index = indexOfItem(menu, pauseIds[group]);
                if(index >= 0) {
                    boolean complete = true;
                    // A gallery item is enabled only when all four flags of its group are set;
                    // group 2 checks giftsOwned 8 to 11.
                    for(int part = 0; part < 4; part++)
                        if(!giftsOwned[group * 4 + part])
                            complete = false;

                    if(complete)
                        menu[index] = menu[index] & 0xfffeffff;
                    else
                        menu[index] = menu[index] | 0x10000;
                }
            }

            int index = indexOfItem(menu, 610);
            if(cellStates[7] == 10)
                menu[index] = menu[index] & 0xfffeffff;
            else
                menu[index] = menu[index] | 0x10000;
        }
        currentMenu = menu;
        menuIndex = selection;
        menuItemCount = 0;
        selectableCount = 0;
        // Counts visible items and, of those, the ones without 0x80000; for mainMenuIds (15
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
            while((currentMenu[menuIndex] & 0xa0000) != 0)
            {
                menuIndex++;
                if(menuIndex > currentMenu.length - 3)
                    menuIndex = 1;
            }
        visibleItems = visibleRowCount();
        updateScroll();
        tickCount = -1;
        repaintMask = -1;
        // The last two menu entries become the soft-key label ids.
        leftSoftKey = currentMenu[currentMenu.length - 2];
        rightSoftKey = currentMenu[currentMenu.length - 1];
    }

    /**
     * Draws leftKey at x = 5 and rightKey at x = 235 along the bottom edge; id 3 means no label.
     * With an overlay the bar background is skipped on screen 14, and the palette read before
     * drawing is set back at the end.
     */
    private static void drawSoftKeys(Graphics g, int rightKey, int leftKey) {
        int fontId;
        int palette;
        if(stageThemed) {
            fontId = 2;
            palette = sprites[fontId].getPalette();
            if(gameScreen != 14) {
                g.setColor(themeColor);
                g.fillRect(0, 307, 240, 13);
                sprites[6].drawFrameAt(g, 14, 120, 307, 0);
            }
        } else {
            g.setColor(themeColor);
            g.fillRect(0, 307, 240, 13);
            sprites[6].drawFrameAt(g, 14, 120, 307, 0);
            fontId = 2;
            palette = sprites[fontId].getPalette();
        }
        if(leftKey != 3)
            sprites[fontId].drawBytes(g, getText(leftKey), 5, 319, 36);
        if(rightKey != 3)
            sprites[fontId].drawBytes(g, getText(rightKey), 235, 319, 40);
        sprites[fontId].setPalette(palette);
    }

    /**
     * Rows shown at once: 3 for the three short list menus, 7 for gameMenuIds, and 100 for the
     * rest, more than any layout here holds.
     */
    private static int visibleRowCount() {
        if(currentMenu == mainMenuIds ||
                currentMenu == pauseMenuIds ||
                currentMenu == settingsMenuIds)
            return 3;
        if(currentMenu == gameMenuIds)
            return 7;
        else
            return 100;
    }

    /**
     * The four built-in list menus use y = 88, other icon menus 176, and all remaining menus 120.
     */
    private static int menuCenterY() {
        if(currentMenu != pauseMenuIds && currentMenu != gameMenuIds && currentMenu != mainMenuIds && currentMenu != settingsMenuIds)
            if(isIconMenu(currentMenu))
                return 176;
            else
                return 120;
        else
            return 88;
    }

    /**
     * Each built-in menu has a fixed height; any other menu, including activeMenu, gets 160.
     */
    private static int screenHeight() {
        if(currentMenu == mainMenuIds)
            return 201;
        if(currentMenu == settingsMenuIds)
            return 120;
        if(currentMenu == gameMenuIds)
            return 166;
        if(currentMenu == pauseMenuIds)
            return 106;
        else
            return 160;
    }



    // Menus whose selection stops at the ends instead of wrapping around.
    private static boolean isListMenu(int[] layout) {
        return layout == exitMenuIds || layout == soundMenuIds || layout == modeMenuIds || layout == shopMenuIds || layout == skillMenuIds || layout == aboutMenuIds || layout == rankMenuIds || layout == resultMenuIds || layout == helpMenuIds || layout == saveMenuIds;
    }

    /**
     * Returns the bytes of text chunk id. Ids 40 to 43 get a second chunk appended, 29 or 30,
     * picked by the matching setting, so an item shows its current on/off value. Id 41 runs the
     * opposite way to the others: it picks 30 when hasSaved is true.
     */
    private static final byte[] getMenuText(int id) {
        if (id == 42) {
            return concat(getText(id), getText(SoundManager.longSoundsEnabled ? 29 : 30));
        } else if (id == 43) {
            return concat(getText(id), getText(SoundManager.shortSoundsEnabled ? 29 : 30));
        } else if (id == 41) {
            return concat(getText(id), getText(hintsOff ? 30 : 29));
        } else if (id == 40) {
            return concat(getText(id), getText(showLevelHelp ? 29 : 30));
        } else {
            // Id 103 first copies prevFrameTime into timeLimit and calls refreshText, then builds its
            // text as a string.
            if (id == 103) {
                storedScore = currentScore;
                saveRecord();

                try {
                    String text = "";
                    // A scorePenalty of zero means no best time is recorded, so chunk 651 is used
                    // instead of the header line and the formatted time.
                    if (scorePenalty != 0L) {
                        text = text + new String(getText(102), "UTF-8") + "\n";
                        text = text + new String(getText(265), "UTF-8") + " " + applyTextPrefix(formatTime(scorePenalty, false)) + "\n" + "\n";
                    } else {
                        text = text + new String(getText(651), "UTF-8") + "\n";
                    }

                    text = text + new String(getText(103), "UTF-8");
                    return text.getBytes("UTF-8");
                } catch (Exception e) {
                }
            }

            // Also reached when building the id 103 text throws, because the catch block is empty.
            // The caller then gets the plain chunk 103 without the best-time lines.
            return getText(id);
        }
    }

    // The last two entries of a layout are the soft key actions.
    private static final void updateButtons() {
        leftSoftKey = currentMenu[currentMenu.length - 2];
        rightSoftKey = currentMenu[currentMenu.length - 1];
        // An entry flagged 65536 cannot be activated, so a soft key coded 50, which acts as
        // confirm, is turned into 3 (no action). Any other soft key code is left as it is.
        if ((currentMenu[menuIndex] & 65536) != 0) {
            if (leftSoftKey == 50) {
                leftSoftKey = 3;
            }

            if (rightSoftKey == 50) {
                rightSoftKey = 3;
            }
        }

    }

    /**
     * Sets firstVisible so that about half of visibleItems items sit above the selection. It counts
     * only entries without flag 131072, and it marks tickCount when the window moves. When all
     * items fit, the window starts at 1, the first selectable entry.
     */
    private static void updateScroll() {
        int half = visibleItems / 2;
        int firstIndex;
        if (menuItemCount > visibleItems) {
            int above = 0;

            int i;
            // Walks back from the item just above the selection, stopping at index 1 or after half
            // counted items. Example: visibleItems 5, so half is 2; with selectedIndex 6 and no
            // flags, the loop stops at i=4, so firstIndex=5.
            for(i = menuIndex - 1; i > 0 && above < half; --i) {
                if ((currentMenu[i] & 131072) == 0) {
                    ++above;
                }
            }

            firstIndex = i + 1;
            int below = 0;

            // The scan below starts one step further down when visibleItems is odd, which leaves a
            // row for the selected item itself. It stops before the two soft key entries.
            for(int j = menuIndex + visibleItems % 2; j <= currentMenu.length - 3 && below < half; ++j) {
                if ((currentMenu[j] & 131072) == 0) {
                    ++below;
                }
            }

            // When fewer than half items exist below, the window moves up by the shortfall. In the
            // example above, if no items remain below, below=0 and newStart=5-2=3.
            int newStart = firstIndex - (half - below);
            if (newStart != firstVisible) {
                firstVisible = newStart;
                tickCount = 1;
            }
        } else {
            firstVisible = 1;
        }

    }

    /**
     * Runs once per frame on a menu screen. It applies cursor moves, soft keys and confirm to
     * currentMenu. While textIndex is still running, or textVisible is off, it skips all of
     * that and only counts down to the deferred activation.
     */
    private static void handleKeys() {
        // Input is ignored until a second of elapsedMs has passed, so a key still held from the
        // previous screen does nothing.
        if (stateTime < 1000L) {
            return;
        }
        if (textIndex <= 0 && textVisible) {
            int oldIndex = menuIndex;
            int oldOffset = savedCursor;
            int slotIndex;
            if (currentMenu == activeMenu) {
                // Level grid: rows step by 10, columns wrap within their row.
                if ((keysPressed & 257) != 0) {
                    menuIndex = (menuIndex + 90) % 100;
                } else if ((keysPressed & 16386) != 0) {
                    menuIndex = (menuIndex + 10) % 100;
                } else if ((keysPressed & 1028) != 0) {
                    // Column wrap example: from 20, (20+99)%100 is 19; 19 ends in 9, so 8 is
                    // added, giving 27. Each row therefore cycles through columns 0 to 7.
                    menuIndex = (menuIndex + 99) % 100;
                    if (menuIndex % 10 == 9) {
                        menuIndex = (menuIndex + 8) % 100;
                    }
                } else if ((keysPressed & 4104) != 0) {
                    // From 27, adding 1 gives 28; 28 ends in 8, so 8 is subtracted, giving 20 and
                    // wrapping back to the row's first column.
                    menuIndex = (menuIndex + 1) % 100;
                    if (menuIndex % 10 == 8) {
                        menuIndex = (menuIndex - 8) % 100;
                    }
                }
            } else if (selectableCount > 0) {
                // Eases each slot height toward its target by 2 per frame, which gives a grow and
                // shrink animation when the selection changes.
                for(slotIndex = 0; slotIndex < 14; ++slotIndex) {
                    if (slotIndex != menuIndex && itemSlide[slotIndex] > 0) {
                        itemSlide[slotIndex] -= 2;
                    } else if (slotIndex == menuIndex && itemSlide[slotIndex] < 12) {
                        itemSlide[slotIndex] += 2;
                    }
                }

                // An arrow press only arms arrowPressTimer when it is negative. Further presses are
                // ignored until the pending step has run, so each press moves at most one item.
                if ((keysPressed & 257) != 0) {
                    hudDirty |= 8192;
                    if (arrowPressTimer < 0) {
                        arrowDirection = -1;
                        arrowPressTimer = 2;
                    }
                } else if ((keysPressed & 16386) != 0) {
                    hudDirty |= 8192;
                    if (arrowPressTimer < 0) {
                        arrowDirection = 1;
                        arrowPressTimer = 2;
                    }
                } else if ((keysPressed & 1028) != 0 || (keysPressed & 4104) != 0) {
                }
            }

            // Soft keys are checked first and take priority over confirm in the same frame. A slot
            // holding 3 is skipped.
            if ((keysPressed & 1048576) != 0) {
                if (leftSoftKey != 3) {
                    activateItem(leftSoftKey);
                }
            } else if ((keysPressed & 524288) != 0) {
                if (rightSoftKey != 3) {
                    activateItem(rightSoftKey);
                }
            } else if ((keysPressed & 2064) != 0) {
                // Entries flagged 65536 ignore confirm, although repaintMask is still marked.
                repaintMask |= 32;
                if ((currentMenu[menuIndex] & 65536) == 0) {
                    if (currentMenu == activeMenu) {
                        helpImage = null;
                        // A grid index becomes a cell number at seven cells per row. Example:
                        // selectedIndex 23 gives cellIndex 2*7+3=17 and stageIndex 17/7=2.
                        // stageIndex is set twice, and the second value, taken from cellIndex, is
                        // the one kept.
                        currentCell = menuIndex / 10 * 7 + menuIndex % 10;
                        level = menuIndex / 10;
                        textVisible = false;
                        level = currentCell / 7;
                        gameKind = 9;
                        resetLevel(currentCell / 7);
                        setGameState(13);
                    } else if (selectableCount > 0 && textIndex <= 0) {
                        switch(currentMenu[menuIndex]) {
                            case 6:
                            case 8:
                            case 9:
                            case 12:
                            case 15:
                            case 18:
                            case 24:
                            case 27:
                            case 32:
                            case 33:
                            case 34:
                            case 37:
                            case 38:
                            case 40:
                            case 41:
                            case 42:
                            case 43:
                            case 44:
                            case 483:
                                textVisible = false;
                                activateItem(currentMenu[menuIndex]);
                                break;
                            default:
                                // Codes not listed here are not run at once. textIndex is set to
                                // 500 so that the else branch below activates the item once it has
                                // counted down.
                                textIndex = 500;
                        }
                    }
                }
            }

            // arrowPressTimer is set to 2 on the press and drops by one each frame, so the step happens
            // on the third frame after the press, and arrowPressTimer then goes back to -1.
            if (arrowPressTimer == 0) {
                if (arrowDirection == 1) {
                    do {
                        ++menuIndex;
                        // Past the last item, which sits at length-3, menu layouts stop at the end
                        // and the others wrap to 1. The do-while then also skips entries carrying
                        // any of the flag bits in 1703936.
                        if (menuIndex > currentMenu.length - 3) {
                            if (isListMenu(currentMenu)) {
                                --menuIndex;
                            } else {
                                menuIndex = 1;
                            }
                        }
                    } while((currentMenu[menuIndex] & 1703936) != 0);

                    updateScroll();
                } else if (arrowDirection == -1) {
                    do {
                        --menuIndex;
                        // Index 0 is never selectable. Going up from 1 either stays there or wraps
                        // to the last item, length-3.
                        if (menuIndex <= 0) {
                            if (isListMenu(currentMenu)) {
                                ++menuIndex;
                            } else {
                                menuIndex = currentMenu.length - 3;
                            }
                        }
                    } while((currentMenu[menuIndex] & 1703936) != 0);

                    updateScroll();
                }

                // Any real move restarts the cursor animation state and asks for a redraw.
                if (oldIndex != menuIndex || oldOffset != savedCursor) {
                    scrollOffset = 0;
                    listTop = 5;
                    repaintMask |= 32;
                    tickCount = 1;
                    pendingSound = 0;
                    lastSound = -1;
                }
            }

            if (arrowPressTimer >= 0) {
                --arrowPressTimer;
            }

            if (menuIndex != oldIndex) {
                soundBusy = false;
            }
        } else {
            // Counts the deferred activation down by the frame time. It fires as soon as the timer
            // runs out, or at once if textVisible was turned off. textVisible comes back on at the
            // end of activateItem, so the next frame handles keys normally again.
            textIndex -= elapsedTime;
            if (textIndex <= 0 || !textVisible) {
                activateItem(currentMenu[menuIndex]);
            }
        }

    }

    /**
     * Runs the action for one layout code, either a selected item or a soft key. Codes flagged
     * 65536 are ignored. Many actions swap the layout or call setGameState, and a few start a level by
     * setting gameMode, stageIndex and cellIndex before resetLevel and setGameState(13).
     */
    private static void activateItem(int code) {
        if ((code & 65536) != 0) {
            return;
        }

        // Clearing the flag bits above 16 leaves the action number the switch uses. The flag
        // checks earlier have already used those bits.
        int action = code & 0xffff;

        soundBusy = false;
        switch(action) {
            case 1:
                popScreen();
                popupText = null;
                if (currentMenu == activeMenu) {
                    saveRecord();

                    try {
                        showPopup((new String(getText(265), "UTF-8") + " " + formatTime(1000000L, false)).getBytes("UTF-8"), false);
                    } catch (Exception e) {
                    }
                }
                break;
            case 2:
            case 6:
            case 12:
            case 15:
            case 18:
            case 21:
            case 49:
                if (currentMenu == settingsMenuIds) {
                    saveRecord();
                }

                if (currentMenu == pauseMenuIds || currentMenu == settingsMenuIds) {
                    musicPlaying = true;
                    textVisible = false;
                }

                // From the credit layout this always sets quitRequested. From the level layout it
                // does so only when no transition is running.
                if (currentMenu == saveMenuIds && !loadInProgress || currentMenu == aboutMenuIds) {
                    musicPlaying = true;
                }

                popScreen();
                break;
            case 5:
                if (gameKind == 9 && stageThemed) {
                    savedLives = remainingLives;
                }

                saveRecord();
                setGameState(1);
                break;
            case 8:
                showLevelHelp = true;
                showScreen(helpMenuIds);
                break;
            case 9:
                showLevelHelp = false;
                showScreen(helpMenuIds);
                break;
            case 11:
                if (gameKind == 9 && stageThemed) {
                    savedLives = remainingLives;
                }

                saveRecord();
                loadDestination = 1;
                setGameState(1);
                break;
            case 14:
                savedLives = remainingLives;
                saveRecord();
                exitRequested = true;
                break;
            case 17:
                // Lowers remainingLives to savedLives so it can never exceed the saved value when play
                // resumes.
                if (remainingLives > savedLives) {
                    remainingLives = savedLives;
                }

                setGameState(13);
                loadingStep = 10;
                break;
            case 20:
                resetRecord();
                popScreen();
                popupText = getText(56);
                break;
            case 22:
                SoundManager.longSoundsEnabled = true;
                SoundManager.shortSoundsEnabled = true;
                saveRecord();
                loadTitleGraphics();
                setGameState(1);
                break;
            case 23:
                SoundManager.longSoundsEnabled = false;
                SoundManager.shortSoundsEnabled = false;
                saveRecord();
                loadTitleGraphics();
                setGameState(1);
                break;
            case 24:
                if (!stageThemed) {
                    startGame(); // the grid, as every other way into the hub builds it first
                    setGameState(26);
                } else {
                    showScreen(skillMenuIds);
                }
                break;
            case 26:
                gameKind = 9;
                SoundManager.stopAll();
                helpImage = null;
                // Values 28 to 48 move forward 21 cells before the stage is worked out, and the
                // stage is capped at 7. Example: resumeCell 30 becomes 51, and 51/7 is 7; resumeCell
                // 10 stays 10, giving stage 1.
                if (resumeCell >= 28 && resumeCell < 49) {
                    resumeCell += 21;
                }

                level = resumeCell / 7;
                if (level > 7) {
                    level = 7;
                }

                resetLevel(level);
                currentCell = resumeCell;
                setGameState(13);
                break;
            case 27:
                showScreen(settingsMenuIds);
                break;
            case 31:
                gameKind = 10;
                SoundManager.stopAll();
                int index = 0;
                int lastStage = 0;

                // Finds the highest of the first seven stages with a positive cellStates value; it
                // is 0 when none has one.
                for(int stage = 0; stage < 7; ++stage) {
                    if (cellStates[stage] > 0) {
                        lastStage = stage;
                    }
                }

                // The cell is a random column plus a random stage up to lastStage, times seven.
                // Example: picks 3 and 2 give index 17, so stageIndex 2.
                index = randomInt(6) + randomInt(lastStage + 1) * 7;
                level = index / 7;
                resetLevel(level);
                currentCell = index;
                setGameState(13);
                break;
            case 32:
                openInfoPages(0, 32);
                break;
            case 33:
                openInfoPages(1, 33);
                break;
            case 34:
                showScreen(saveMenuIds);
                break;
            case 35:
                setGameState(5);
                repaintMask = -1;
                tickCount = -1;
                vibration = true;
                saveRecord();
                GameCanvas.setListener(GloftBLB2.game);
                GameCanvas.launch(GloftBLB2.instance, GloftBLB2.game);
                break;
            case 36:
                setGameState(5);
                repaintMask = -1;
                tickCount = -1;
                vibrating = true;
                saveRecord();
                GameCanvas.setListener(GloftBLB2.game);
                GameCanvas.launchLive(GloftBLB2.instance, GloftBLB2.game);
                break;
            case 37:
                openInfoPages(2, 37);
                break;
            case 38:
                showScreen(rankMenuIds);
                break;
            case 39:
                popScreen();
                repaintMask = -1;
                tickCount = -1;
                break;
            case 40:
                showLevelHelp = !showLevelHelp;
                break;
            case 41:
                hintsOff = !hintsOff;
                break;
            case 42:
                SoundManager.longSoundsEnabled = !SoundManager.longSoundsEnabled;
                SoundManager.shortSoundsEnabled = !SoundManager.shortSoundsEnabled;
                if (SoundManager.longSoundsEnabled) {
                    SoundManager.playSound(4, 1);
                } else {
                    SoundManager.stopAll();
                }
                break;
            case 44:
                if (stageThemed) {
                    showScreen(shopMenuIds);
                } else {
                    activateScreen(mainMenuIds, 1);
                    setGameState(3);
                }
                break;
            case 50:
                // Code 50 is the confirm soft key, so it repeats the confirm handling from
                // handleKeys on the current selection, including the 500 ms deferral for codes not
                // listed.
                if (selectableCount > 0 && textIndex <= 0) {
                    switch(currentMenu[menuIndex]) {
                        case 6:
                        case 8:
                        case 9:
                        case 12:
                        case 15:
                        case 18:
                        case 24:
                        case 27:
                        case 32:
                        case 33:
                        case 34:
                        case 37:
                        case 38:
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                        case 483:
                            textVisible = false;
                            activateItem(currentMenu[menuIndex]);
                            break;
                        default:
                            textIndex = 500;
                    }
                }
                break;
            case 53:
                if (currentMenu == activeMenu) {
                    showScreen(optionMenuIds);
                } else {
                    popScreen();
                }
                break;
            case 55:
                showScreen(soundMenuIds);
                break;
            case 104:
                if (gameKind == 9) {
                    // In mode 9, a remainingLives of zero or less is saved as 3 instead.
                    if (remainingLives <= 0) {
                        savedLives = 3;
                    } else {
                        savedLives = remainingLives;
                    }
                }

                storedScore = currentScore;
                saveRecord();
                resetLevel(level);
                setupLevel(currentCell);
                setGameState(16);
                // timeLimit is set again after resetLevel and loadCell, so the second refreshText
                // sees prevFrameTime even if those calls changed it.
                storedScore = currentScore;
                saveRecord();
                break;
            case 105:
                if (gameKind == 9) {
                    if (remainingLives <= 0) {
                        savedLives = 3;
                    } else {
                        savedLives = remainingLives;
                    }
                }

                storedScore = currentScore;
                setGameState(1);
                saveRecord();
                break;
            case 331:
                // Marks every unlock flag and sets every cellStates entry to 10, then sets
                // timeLimit to 50000000 before showing the level grid.
                for(index = 0; index < unlockedFlags.length; ++index) {
                    unlockedFlags[index] = true;
                }

                for(index = 0; index < cellStates.length; ++index) {
                    cellStates[index] = 10;
                }

                storedScore = 50000000L;
                saveRecord();
                showScreen(activeMenu);
                break;
            case 481:
                gameKind = 3;
                SoundManager.stopAll();
                index = randomInt(4);
                // A random result of 4 is mapped to stage 7. Any other result is used directly as
                // the stage, and the level starts at cell stage*7.
                if (index == 4) {
                    index = 7;
                }

                level = index;
                resetLevel(index);
                currentCell = index * 7;
                setGameState(13);
                break;
            case 482:
                gameKind = 0;
                SoundManager.stopAll();
                index = randomInt(4);
                if (index == 4) {
                    index = 7;
                }

                level = index;
                currentCell = index * 7;
                resetLevel(index);
                setGameState(13);
                break;
            case 483:
                showScreen(pauseMenuIds);
                break;
            case 485:
                gameKind = 1;
                SoundManager.stopAll();
                index = randomInt(4);
                if (index == 4) {
                    index = 7;
                }

                level = index;
                currentCell = index * 7;
                resetLevel(index);
                setGameState(13);
                break;
            case 486:
                gameKind = 2;
                SoundManager.stopAll();
                index = randomInt(4);
                if (index == 4) {
                    index = 7;
                }

                level = index;
                currentCell = index * 7;
                resetLevel(index);
                setGameState(13);
                break;
            case 487:
                gameKind = 5;
                SoundManager.stopAll();
                index = randomInt(4);
                if (index == 4) {
                    index = 7;
                }

                level = index;
                currentCell = index * 7;
                resetLevel(index);
                setGameState(13);
                break;
            case 598:
                level = 0;
                showScreen(aboutMenuIds);
                break;
            case 601:
                hintsOff = false;
                startGame();
                applyStageTheme(8, -1);
                setGameState(26);
                break;
            case 602:
                hintsOff = true;
                startGame();
                applyStageTheme(8, -1);
                setGameState(26);
                break;
            case 606:
                enterShop();
                setGameState(29);
                break;
            case 610:
                // The flag is set just before it is tested, so this branch always runs. It starts
                // a mode 8 level on a random stage.
                hudFlag = true;
                if (hudFlag) {
                    gameKind = 8;
                    SoundManager.stopAll();
                    index = randomInt(4);
                    if (index == 4) {
                        index = 7;
                    }

                    level = index;
                    resetLevel(index);
                    currentCell = index * 7;
                    setGameState(13);
                }
        }

        // Reached after every action that does not return early. It ends any deferral that started
        // with textVisible set to false.
        textVisible = true;
    }

    /**
     * Per-frame update for ordinary menu screens. It advances the cursor animation, shows queued
     * text and runs the intro effects, and on every screen except mainMenuIds it then handles
     * keys.
     */
    private static void tickScreen() {
        ++listTop;
        // Keeps calling switchScreen(9, 9) only during the first tick or two of a fade. After that
        // the fade flag is cleared for good.
        if (stateTicks <= 1 && tablesLoaded) {
            applyStageTheme(9, 9);
        } else {
            tablesLoaded = false;
        }

        int phase = (int)(stateTime % 500L);
        if (currentMenu != modeMenuIds) {
            if (popupText != null) {
                showPopup(popupText, false);
            }
        }

        if (currentMenu == mainMenuIds && gameCompleted) {
            if (stateTime > 1000L) {
                // nextInt can be negative, so the remainder lies in ±28671 and ±32895. X therefore
                // ranges from 2049 to 59391 and Y from 5249 to 71039.
                int burstX = 30720 + random.nextInt() % 28672;
                int burstY = 38144 + random.nextInt() % 32896;
                if (stateTicks % 4 == 0) {
                    spawnMarker(burstX, burstY, randomInt(4), -1, 16);
                }

                if (stateTicks % 10 == 0) {
                    burstX = 30720 + random.nextInt() % 28672;
                    burstY = 38144 + random.nextInt() % 32896;
                    spawnMarker(burstX, burstY, randomInt(4), -2, 10);
                }

                tickEffects();
                // 526352 is 524288 plus 2064, so either the right soft key or a confirm key ends
                // the effects, as does an earlier skip.
                if ((keysPressed & 526352) != 0 || soundReady) {
                    gameCompleted = false;
                    burstParticles = null;
                    // soundReady becomes true after 5 seconds when a start succeeds, or after 4
                    // seconds when it does not. It is checked for both start calls.
                    if (stateTime > 5000L && GameCanvas.tryStart(GloftBLB2.instance)) {
                        soundReady = true;
                    } else if (!GameCanvas.tryStart(GloftBLB2.instance) && stateTime > 4000L) {
                        soundReady = true;
                    }

                    if (stateTime > 5000L && GameCanvas.tryStartLive(GloftBLB2.instance)) {
                        soundReady = true;
                    } else if (!GameCanvas.tryStartLive(GloftBLB2.instance) && stateTime > 4000L) {
                        soundReady = true;
                    }

                    // A successful start locks the screen the same way as action 35: it clears the
                    // pending values to -1, sets state 5 and launches.
                    if (GameCanvas.tryStart(GloftBLB2.instance)) {
                        repaintMask = -1;
                        tickCount = -1;
                        vibration = true;
                        saveRecord();
                        setGameState(5);
                        GameCanvas.setListener(GloftBLB2.game);
                        GameCanvas.launch(GloftBLB2.instance, GloftBLB2.game);
                    }
                }
            }
            // This screen always returns before handleKeys, so menu navigation never runs while
            // these effects are showing.
            return;
        }

        if (currentMenu == activeMenu) {
        }

        handleKeys();
    }

    /**
     * Per-frame update for a loading screen. musicId counts up to 10 and then stops, so it
     * cannot overflow.
     */
    private static void tickLoading() {
        ++listTop;
        if (musicId < 10) {
            ++musicId;
        }

        // Keys are ignored until the counter reaches 9. Starting from 0, the first eight ticks
        // skip input, and handling begins on the ninth.
        if (musicId >= 9) {
            handleKeys();
        }

    }



    /**
     * Time-driven open animation centred at x=120 and startY. Passing -1 for both upperLast and lowerLast
     * selects one alternate frame set, and -2 for both selects another; in those cases the upperLast and
     * lowerLast loops draw nothing, since i=0 fails i<=-1. unused is not read. The blinking parameter hides
     * the static field of the same name. Each call also sets the animations of focusEntity and
     * targetEntity, so both must be non-null.
     */
    private static final void drawOpeningPanel(Graphics g, int upperLast, int lowerLast, int halfLen, int unused, int startY, boolean blinking, boolean doBlink) {
        g.setColor(themeColor);
        Font.setGraphics(g);
        int altFramesA = 0, altFramesB = 0;
        if (upperLast == -1 && lowerLast == -1) altFramesA = 1;
        if (upperLast == -2 && lowerLast == -2) altFramesB = 1;
        // A non-positive textIndex means the timeline follows elapsedMs: 0-600 ms slide, 600-1000
        // ms vertical opening, then the final pose. Otherwise textIndex drives a similar
        // sequence.
        if (textIndex <= 0) {
            focusEntity.setAnimation((byte) upperLast);
            targetEntity.setAnimation((byte) (7 + lowerLast));
            if (stateTime < 600) {
                // Turns 0 into 1 before the divisions by elapsedMs below, so the first frame
                // cannot divide by zero.
                if (stateTime == 0) stateTime = 1;
                // Offset k = 240*200/elapsedMs, worked out in long arithmetic. For example, at 400
                // ms k=120, so the left half is at x=160 and the right half at x=80. Both halves
                // meet at x=120 as elapsedMs nears 600, where k=80. This test holds only while
                // k>320, which means elapsedMs<150.
                if (200 - 240L * 200 / stateTime < -120 && blinking) {
                    sprites[6].drawFrameAt(g, 13, 120, startY, 0);
                    sprites[6].drawFrameAt(g, 14, 120, startY, 0);
                }
                sprites[6].drawFrameAt(g, 13, 200 - (int)(240L * 200 / stateTime) + 240, startY, 0);
                sprites[6].drawFrameAt(g, 14, 40 + (int)(240L * 200 / stateTime) - 240, startY, 0);
                if (altFramesA != 0) {
                    sprites[6].drawFrameAt(g, 23, 40 + (int)(240L * 200 / stateTime), startY, 0);
                    sprites[6].drawFrameAt(g, 24, 200 - (int)(240L * 200 / stateTime), startY, 0);
                } else if (altFramesB != 0) {
                    sprites[6].drawFrameAt(g, 25, 40 + (int)(240L * 200 / stateTime), startY, 0);
                    sprites[6].drawFrameAt(g, 26, 200 - (int)(240L * 200 / stateTime), startY, 0);
                } else {
                    sprites[6].drawFrameAt(g, 1 + upperLast, 40 + (int)(240L * 200 / stateTime), startY, 0);
                    sprites[6].drawFrameAt(g, 7 + lowerLast, 200 - (int)(240L * 200 / stateTime), startY, 0);
                }
            } else if (stateTime < 1000) {
                if (altFramesA != 0) {
                    // The vertical offset grows linearly from 0 to halfLen/2 over 600-1000 ms; the
                    // *240/240 leaves the value unchanged. With halfLen=100 at 800 ms: 200*50/400
                    // = 25 px above and below startY.
                    sprites[6].drawFrameAt(g, 23, 120, startY - (int)((stateTime - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    sprites[6].drawFrameAt(g, 24, 120, startY + (int)((stateTime - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    // At 600 ms the two extra frames start 100 px out from centre, and they reach
                    // x=120 at 700 ms, when they are replaced by their settled frames.
                    if (stateTime < 700) {
                        sprites[7].drawFrameAt(g, 28, (int)(120 - stateTime + 700), startY - (int)((stateTime - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                        sprites[7].drawFrameAt(g, 26, (int)(120 + stateTime - 700), startY + (int)((stateTime - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    } else {
                        sprites[7].drawFrameAt(g, 27, 120, startY + (int)((stateTime - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                        sprites[7].drawFrameAt(g, 29, 120, startY - (int)((stateTime - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    }
                } else if (altFramesB != 0) {
                    sprites[6].drawFrameAt(g, 25, 120, startY - (int)((stateTime - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    sprites[6].drawFrameAt(g, 26, 120, startY + (int)((stateTime - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    if (stateTime < 700) {
                        sprites[7].drawFrameAt(g, 35, (int)(120 - stateTime + 700), startY - (int)((stateTime - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                        sprites[7].drawFrameAt(g, 33, (int)(120 + stateTime - 700), startY + (int)((stateTime - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    } else {
                        sprites[7].drawFrameAt(g, 34, 120, startY + (int)((stateTime - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                        sprites[7].drawFrameAt(g, 36, 120, startY - (int)((stateTime - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    }
                } else {
                    sprites[6].drawFrameAt(g, 1 + upperLast, 120, startY - (int)((stateTime - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    sprites[6].drawFrameAt(g, 7 + lowerLast, 120, startY + (int)((stateTime - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                }
                // Item i of the upper half slides in from the right. It starts 100*(i+1) px from
                // centre at 600 ms and reaches x=120 at 600+100*(i+1) ms. From then on it is drawn
                // as frame 12+i.
                for (int i = 0; i <= upperLast; i++) {
                    if (stateTime < 600 + 100 * (i + 1)) {
                        sprites[7].drawFrameAt(g, i, (int)(120 - stateTime + (600 + 100 * (i + 1))), startY - (int)((stateTime - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    } else {
                        sprites[7].drawFrameAt(g, 12 + i, 120, startY - (int)((stateTime - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    }
                }
                // Same scheme for the lower half, sliding in from the left; frame 6+i turns into
                // frame 18+i once it arrives.
                for (int i = 0; i <= lowerLast; i++) {
                    if (stateTime < 600 + 100 * (i + 1)) {
                        sprites[7].drawFrameAt(g, 6 + i, (int)(120 + stateTime - (600 + 100 * (i + 1))), startY + (int)((stateTime - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    } else {
                        sprites[7].drawFrameAt(g, 18 + i, 120, startY + (int)((stateTime - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    }
                }
                // fill band between the halves, growing as they open
                g.fillRect(0, startY - (int)((stateTime - 600) * (halfLen >> 1) / 400 * 240 / 240) + 1, 240, (int)(((stateTime - 600) * halfLen / 400 * 240 / 240) >> 1 << 1));
            } else {
                // Settled pose: both halves sit a fixed halfLen/2 from startY.
                if (altFramesA != 0) {
                    sprites[6].drawFrameAt(g, 23, 120, startY - (halfLen >> 1), 0);
                    sprites[6].drawFrameAt(g, 24, 120, startY + (halfLen >> 1), 0);
                    sprites[7].drawFrameAt(g, 27, 120, startY + (halfLen >> 1), 0);
                    sprites[7].drawFrameAt(g, 29, 120, startY - (halfLen >> 1), 0);
                } else if (altFramesB != 0) {
                    sprites[6].drawFrameAt(g, 25, 120, startY - (halfLen >> 1), 0);
                    sprites[6].drawFrameAt(g, 26, 120, startY + (halfLen >> 1), 0);
                    sprites[7].drawFrameAt(g, 34, 120, startY + (halfLen >> 1), 0);
                    sprites[7].drawFrameAt(g, 36, 120, startY - (halfLen >> 1), 0);
                } else {
                    sprites[6].drawFrameAt(g, 1 + upperLast, 120, startY - (halfLen >> 1), 0);
                    sprites[6].drawFrameAt(g, 7 + lowerLast, 120, startY + (halfLen >> 1), 0);
                }
                for (int i = 0; i <= upperLast; i++) {
                    sprites[7].drawFrameAt(g, 12 + i, 120, startY - (halfLen >> 1), 0);
                }
                for (int i = 0; i <= lowerLast; i++) {
                    sprites[7].drawFrameAt(g, 18 + i, 120, startY + (halfLen >> 1), 0);
                }
                // fill band at full size
                g.fillRect(0, startY - (halfLen >> 1) + 1, 240, halfLen >> 1 << 1);
            }
        } else {
            if (textIndex < 200) {
                // Offset here is 16000/textIndex. textIndex is positive in this branch, so the
                // division is defined. At textIndex=100 the halves are at x=200 and x=40, and
                // they meet at x=120 as textIndex nears 200.
                if (200 - 16000 / textIndex < -120 && doBlink) {
                    sprites[6].drawFrameAt(g, 13, 120, startY, 0);
                    sprites[6].drawFrameAt(g, 14, 120, startY, 0);
                }
                sprites[6].drawFrameAt(g, 13, 200 - 16000 / textIndex + 240, startY, 0);
                sprites[6].drawFrameAt(g, 14, 40 + 16000 / textIndex - 240, startY, 0);
                if (altFramesA != 0) {
                    sprites[6].drawFrameAt(g, 23, 40 + 16000 / textIndex, startY, 0);
                } else if (altFramesB != 0) {
                    sprites[6].drawFrameAt(g, 25, 40 + 16000 / textIndex, startY, 0);
                } else {
                    sprites[6].drawFrameAt(g, 1 + upperLast, 40 + 16000 / textIndex, startY, 0);
                }
                if (altFramesA != 0) {
                    sprites[6].drawFrameAt(g, 24, 200 - 16000 / textIndex, startY, 0);
                } else if (altFramesB != 0) {
                    sprites[6].drawFrameAt(g, 26, 200 - 16000 / textIndex, startY, 0);
                } else {
                    sprites[6].drawFrameAt(g, 7 + lowerLast, 200 - 16000 / textIndex, startY, 0);
                }
            } else if (textIndex <= 500) {
                if (altFramesA != 0) {
                    // Over textIndex 200-500 the opening offset grows from 0 to halfLen/2,
                    // linearly across 300 units. For example, halfLen=100 at textIndex=350 gives
                    // 150*50/300 = 25.
                    sprites[6].drawFrameAt(g, 23, 120, startY - (textIndex - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                } else if (altFramesB != 0) {
                    sprites[6].drawFrameAt(g, 25, 120, startY - (textIndex - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                } else {
                    sprites[6].drawFrameAt(g, 1 + upperLast, 120, startY - (textIndex - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                }
                // Upper items reach the centre when textIndex equals 200+100*(i+1); before that
                // they are drawn to the right of x=120.
                for (int i = 0; i <= upperLast; i++) {
                    if (textIndex < 200 + 100 * (i + 1)) {
                        sprites[7].drawFrameAt(g, i, 120 - textIndex + (200 + 100 * (i + 1)), startY - (textIndex - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                    } else {
                        sprites[7].drawFrameAt(g, 12 + i, 120, startY - (textIndex - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                    }
                }
                if (altFramesA != 0) {
                    sprites[6].drawFrameAt(g, 24, 120, startY + (textIndex - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                    sprites[7].drawFrameAt(g, 26, 120 + textIndex - 300, startY + (textIndex - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                    sprites[7].drawFrameAt(g, 28, -textIndex + 300, startY - (textIndex - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                } else if (altFramesB != 0) {
                    sprites[6].drawFrameAt(g, 26, 120, startY + (textIndex - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                    if (textIndex < 300) {
                        sprites[7].drawFrameAt(g, 33, 120 + textIndex - 300, startY + (textIndex - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                        sprites[7].drawFrameAt(g, 35, 120 - textIndex + 300, startY - (textIndex - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                    } else {
                        sprites[7].drawFrameAt(g, 33, 120, startY + (textIndex - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                        sprites[7].drawFrameAt(g, 35, 120, startY - (textIndex - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                    }
                } else {
                    sprites[6].drawFrameAt(g, 7 + lowerLast, 120, startY + (textIndex - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                }
                for (int i = 0; i <= lowerLast; i++) {
                    if (textIndex < 200 + 100 * (i + 1)) {
                        sprites[7].drawFrameAt(g, 6 + i, 120 + textIndex - (200 + 100 * (i + 1)), startY + (textIndex - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                    } else {
                        sprites[7].drawFrameAt(g, 18 + i, 120, startY + (textIndex - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                    }
                }
                // Band height is twice the offset, rounded down to an even number by >>1<<1; the
                // top edge sits one pixel below the upper half.
                g.fillRect(0, startY - (textIndex - 200) * (halfLen >> 1) / 300 * 240 / 240 + 1, 240, (textIndex - 200) * halfLen / 300 * 240 / 240 >> 1 << 1);
            } else {
                // Final pose for textIndex above 500; unlike the elapsedMs branch, this one draws
                // no band.
                if (altFramesA != 0) {
                    sprites[6].drawFrameAt(g, 23, 120, startY - (halfLen >> 1), 0);
                    sprites[6].drawFrameAt(g, 24, 120, startY + (halfLen >> 1), 0);
                    sprites[7].drawFrameAt(g, 27, 120, startY + (halfLen >> 1), 0);
                    sprites[7].drawFrameAt(g, 29, 120, startY - (halfLen >> 1), 0);
                } else if (altFramesB != 0) {
                    sprites[6].drawFrameAt(g, 25, 120, startY - (halfLen >> 1), 0);
                    sprites[6].drawFrameAt(g, 26, 120, startY + (halfLen >> 1), 0);
                    sprites[7].drawFrameAt(g, 34, 120, startY + (halfLen >> 1), 0);
                    sprites[7].drawFrameAt(g, 36, 120, startY - (halfLen >> 1), 0);
                } else {
                    sprites[6].drawFrameAt(g, 1 + upperLast, 120, startY - (halfLen >> 1), 0);
                    sprites[6].drawFrameAt(g, 7 + lowerLast, 120, startY + (halfLen >> 1), 0);
                }
                for (int i = 0; i <= upperLast; i++) {
                    sprites[7].drawFrameAt(g, 12 + i, 120, startY - (halfLen >> 1), 0);
                }
                for (int i = 0; i <= lowerLast; i++) {
                    sprites[7].drawFrameAt(g, 18 + i, 120, startY + (halfLen >> 1), 0);
                }
            }
        }
    }

    /**
     * Per-frame entry point. advanceFrame runs before any drawing, and the full-screen clip is
     * reset so that no clip left over from an earlier painter cuts off this screen.
     */
    private static void drawScene(Graphics graphics) {
        if (soundBusy) return;
        advanceFrame();
        graphics.setClip(0, 0, 240, 320);
        // Compares references, not contents: an equal array that is a different object falls
        // through to isValidLayout.
        if (currentMenu == activeMenu) {
            drawKeypad(graphics, false);
        } else if (isListMenu(currentMenu)) {
            drawListMenu(graphics, false);
        } else {
            drawMenu(graphics, true);
        }
        // Sets the latch only once textIndex is done and elapsedMs has passed the 1000 ms
        // opening, so the animation always plays through before drawing stops.
        if (textIndex <= 0 && stateTime >= 1000) {
            soundBusy = true;
        }
    }

    /**
     * Painter's order matters, since each layer covers the one before it. The backdrop image is
     * anchored top-left at y=20 (anchor 20 is TOP|LEFT), and the actors are clipped to start below
     * that 20-pixel strip. The mode panels come next, and paddleSlots[0] is drawn last so that it sits
     * on top.
     */
    private static void paintDialog(Graphics graphics) {
        setClipForState(graphics);
        paintLevel(graphics);
        graphics.drawImage(backImage, 0, 20, Graphics.TOP | Graphics.LEFT);
        drawHud(graphics);
        drawBlocks(graphics, false);
        graphics.setClip(0, 20, 240, 320);
        for (int i = 0; i < liveBallCount; i++) {
            liveBalls[i].render(graphics, i);
        }
        drawPlayfieldLayers(graphics);
        drawDialogs(graphics);
        if (gameKind == 5) {
            drawOpponents(graphics);
        } else if (gameKind == 0) {
            drawRightPanels(graphics);
        }
        paddleSlots[0].render(graphics, false);
        // paddleSlots[0] is drawn a second time with true only when a second layer exists and is
        // flagged as the player.
        if (paddleSlots[1] != null && paddleSlots[1].isFollower) {
            paddleSlots[0].render(graphics, true);
        }
    }

    private static void paintListMenu(Graphics graphics) {
        drawListMenu(graphics, true);
    }

    /**
     * Menu list screen. It draws the gauge animation first and draws the text rows only after that
     * animation has finished. currentMenu[0] holds the title text id in its low 16 bits. Entries
     * 1 through length-3 are the rows, each with a text id in its low 16 bits; the last two
     * entries are not drawn as rows. highlight is not read.
     */
    private static void drawListMenu(Graphics graphics, boolean highlight) {
        if (soundBusy) return;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0x13084A);
        graphics.fillRect(0, 0, 240, 320);
        Font.setGraphics(graphics);
        int rowX = menuCenterX();
        int panelCenterY = menuCenterY();
        sprites[2].setLineSpacing(2);
        // Example: a line spacing of 2 and a line height of 14 give rowHeight 23; with 3 items,
        // listHeight = 3*23-2 = 67, which is used as the list's height.
        int rowHeight = sprites[2].getLineSpacing() + sprites[2].getLineHeight() + 7;
        int pad = 0;
        int listHeight = menuItemCount * rowHeight - sprites[2].getLineSpacing();
        int listTop = panelCenterY - listHeight / 2;
        // The gauge opens to the list height plus 50, centred 10 px above panelCenterY,
        // with upperLast=2 and lowerLast=3, so three upper items and four lower items slide in.
        drawOpeningPanel(graphics, 2, 3, listHeight + 50, 0, panelCenterY - 10, false, false);
        // Until the animation ends, only the gauge is shown.
        if (textIndex > 0 || stateTime < 1000) return;

        int header = listTop + (sprites[2].getLineHeight() / 2 - 7);

        // A title id of 3 in the low 16 bits means there is no title; any other id is wrapped and
        // drawn in white at x=60, just under the header line.
        if ((currentMenu[0] & 0xFFFF) != 3) {
            sprites[2].setLineSpacing(2);
            byte[] titleText = getMenuText(currentMenu[0]);
            Font tmp = sprites[2];
            Font.setGraphics(graphics);
            short[] wrap = sprites[2].wrapText(titleText, 80, 320);
            int wrapH = listHeight + wrap[0] * (sprites[2].getLineSpacing() + sprites[2].getLineHeight());
            sprites[2].drawLines(titleText, wrap, 60, header + 3, 0, 0xFFFFFFFF, 3);
        }

        // Row i is centred at bottomPad+(i-1)*rowHeight, so row 1 starts half a row above the
        // header line.
        int bottomPad = header - (rowHeight >> 1);
        int firstRow = 1;
        int count = currentMenu.length - 3;
        int baseX = maxTextWidth(2, currentMenu);
        sprites[9].getModuleWidth(1);
        for (int i = firstRow; i <= count; i++) {
            int entry = currentMenu[i];
            int prevX = baseX + itemSlide[i];
            int curX = rowX;
            if (i != menuIndex) {
                // non-selected menu item background
                sprites[9].drawFrameAt(graphics, 24, curX, bottomPad + (i - 1) * rowHeight, 0);
                sprites[2].drawBytes(graphics, getMenuText(entry & 0xFFFF), rowX, bottomPad + (i - 1) * rowHeight, 3);
            } else {
                sprites[9].drawFrameAt(graphics, 6, curX, bottomPad + (i - 1) * rowHeight, 0);
                sprites[3].drawBytes(graphics, getMenuText(entry & 0xFFFF), rowX, bottomPad + (i - 1) * rowHeight, 3);
                // arrowBob is set to -1 only for the arrow positions, which moves the idle
                // arrows 1 px toward the row, and is then restored, so other readers of the shared
                // field never see the -1.
                int saved = arrowBob;
                arrowBob = -1;
                // Rows after the first get an arrow above them at x=210 and the first row gets one
                // below. Frames 13 and 14 are used when arrowPressTimer is set and arrowDirection points that
                // way; frames 9 and 10 are used otherwise.
                if (i > 1) {
                    if (arrowPressTimer >= 0 && arrowDirection == -1) {
                        sprites[9].drawFrameAt(graphics, 13, 210, bottomPad + (i - 1) * rowHeight - (rowHeight >> 1), 0);
                    } else {
                        sprites[9].drawFrameAt(graphics, 9, 210, bottomPad + (i - 1) * rowHeight - (rowHeight >> 1) - arrowBob, 0);
                    }
                } else {
                    if (arrowPressTimer >= 0 && arrowDirection == 1) {
                        sprites[9].drawFrameAt(graphics, 14, 210, bottomPad + (i - 1) * rowHeight + (rowHeight >> 1), 0);
                    } else {
                        sprites[9].drawFrameAt(graphics, 10, 210, bottomPad + (i - 1) * rowHeight + (rowHeight >> 1) + arrowBob, 0);
                    }
                }
                arrowBob = saved;
            }
        }
        drawSoftKeys(graphics, leftSoftKey, rightSoftKey);
        if (textIndex > 0 || stateTime < 1000) return;
        // Once the list has been drawn with the animation done, the latch stops further redraws by
        // this method and by drawScene.
        soundBusy = true;
    }

    /**
     * Digit keypad: a 9-by-10 grid where cell (column i, row j) has index j*10+i, so valid
     * selections run 0-98 with a ones digit of 0-8. Columns 0-6 are labelled 1-7 and columns 7 and
     * 8 are labelled B and C. The selected cell gets a green 20x20 box behind it. selectedIndex/10
     * gives the row whose toggles are drawn at y=202.
     */
    private static void drawKeypad(Graphics graphics, boolean highlight) {
        int saved = menuIndex;
        Font.setGraphics(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 10; j++) {
                if (j * 10 + i == menuIndex) {
                    graphics.setColor(0xFF00);
                    graphics.fillRect(40 + 20 * i, 10 + 15 * j, 20, 20);
                }
                if (i == 7) {
                    sprites[2].drawUtf8String("B", 50 + 20 * i, 20 + 15 * j, 3);
                } else if (i == 8) {
                    sprites[2].drawUtf8String("C", 50 + 20 * i, 20 + 15 * j, 3);
                } else {
                    sprites[2].drawUtf8String("" + (i + 1), 50 + 20 * i, 20 + 15 * j, 3);
                }
            }
        }
        drawToggles(graphics, 0, menuIndex / 10, 202);
        graphics.setClip(0, 0, 240, 320);
        Font.setGraphics(graphics);
        drawSoftKeys(graphics, leftSoftKey, rightSoftKey);
    }

    /**
     * Draws one row's toggle strip, shifted 5 px left, with the clip moved to match. It reads
     * cellStates[col] and unlockedFlags[col*7] through [col*7+6]; for example, col=3 reads flags
     * 21-27. With rows 0-9, unlockedFlags needs at least 70 entries. The full-screen clip is
     * restored at the end.
     */
    private final static void drawToggles(Graphics graphics, int x, int group, int y) {
        int extraX = -5;
        graphics.setClip(x + extraX, 0, 240, 320);
        int sum = 0;
        for (int i = 0; i < cellStates.length; i++) {
            if (cellStates[i] > 0) sum += cellStates[i];
        }
        int alpha = (100 - sum) * 255 / 100;
        sprites[11].drawFrameModules(9, 112 + x + extraX, y, 0);
        sprites[11].drawFrameModules(17 + cellStates[group], 112 + x + extraX, y, 0);
        sprites[11].drawFrameModules(0, 112 + x + extraX, y + 2, 0);
        for (int i = 0; i < 7; i++) {
            if (unlockedFlags[group * 7 + i]) {
                // A lit flag blinks only when the static blinking field and its enabledFlags entry
                // are both set. It is then hidden for the first 251 ms of each 500 ms cycle, where
                // elapsedMs%500 is at most 250.
                if (stateTime % 500 > 250 || !levelDirty || !enabledFlags[i]) {
                    sprites[11].drawFrameModules(1 + i, 112 + x + extraX, y + 2, 0);
                }
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private static void paintPanelMenu(Graphics graphics) {
        drawMenu(graphics, true);
    }



	/**
	 * Paints the menu: the layout-specific blinking marker, then either a bottom status strip or
	 * the full panel with title, visible rows and options hint.
	 */
	private static void drawMenu(Graphics g, boolean fillBackground) {
		if (currentMenu == mainMenuIds) {
			if (GameCanvas.tryStart(GloftBLB2.instance)) {
				int dx = 0;
				int dy = 0;
				int w = 0;
				int h = 0;
				// The marker x comes from the width of item 4's text in font 3, plus 60. For
				// example, a width of 40 gives dx 100, so case 1 draws at (92, 200).
				int fourthItem = currentMenu[4];
				dx = 0;
				try {
					dx = 5 + sprites[3].getTextWidth(new String(getMenuText(fourthItem & '\uffff'), "UTF-8"));
				} catch (Exception e) {
					System.out.println("------- e: " + e);
				}

				dx += 55;
				dy = 200;
				w = 29;
				h = 10;
				int savedColor = g.getColor();
				if (!vibration) {
					// Blink: the marker sprite shows in the second half of each second, and a
					// 29x10 box drawn 4 pixels higher covers that spot in the first half.
					if (nowMs % 1000L > 500L) {
						System.out.println(menuIndex);
						switch (menuIndex) {
							case 1:
								try {
									sprites[14].drawFrameModules(0, dx - 8, dy, 0);
								} catch (Exception e) {
									System.out.println("e: " + e);
								}
								break;
							case 2:
								try {
									sprites[14].drawFrameModules(0, dx - 8, dy + 18, 0);
								} catch (Exception e) {
									System.out.println("e: " + e);
								}
								break;
							case 3:
								try {
									sprites[14].drawFrameModules(0, dx - 8, dy + 18, 0);
								} catch (Exception e) {
									System.out.println("e: " + e);
								}
								break;
							case 4:
								try {
									sprites[14].drawFrameModules(0, dx - 55, dy, 0);
								} catch (Exception e) {
									System.out.println("e: " + e);
								}
								break;
							case 5:
								try {
									sprites[14].drawFrameModules(0, dx - 8, dy - 21, 0);
								} catch (Exception e) {
									System.out.println("e: " + e);
								}
								break;
							default:
								break;
						}
					} else {
						switch (menuIndex) {
							case 1:
								g.setColor(74, 40, 207);
								g.setClip(0, 0, 240, 320);
								g.fillRect(dx - 8, dy - 4, w, h);
								g.setColor(savedColor);
								break;
							case 2:
								g.setColor(74, 40, 207);
								g.setClip(0, 0, 240, 320);
								g.fillRect(dx - 8, dy - 4 + 18, w, h);
								g.setColor(savedColor);
								break;
							case 3:
								g.setColor(74, 40, 207);
								g.setClip(0, 0, 240, 320);
								g.fillRect(dx - 8, dy - 4 + 18, w, h);
								g.setColor(savedColor);
								break;
							case 4:
								g.setColor(0, 102, 153);
								g.setClip(0, 0, 240, 320);
								g.fillRect(dx - 55, dy - 4, w, h);
								g.setColor(savedColor);
								break;
							case 5:
								g.setColor(74, 40, 207);
								g.setClip(0, 0, 240, 320);
								g.fillRect(dx - 8, dy - 21 - 4, w, h);
								g.setColor(savedColor);
								break;
							default:
								break;
						}
					}
				}
			}

			// Same scheme for the secondary layout, gated by vibrating and using its own offsets per
			// selected index.
			if (GameCanvas.tryStartLive(GloftBLB2.instance)) {
				int dx = 0;
				int dy = 0;
				int w = 0;
				int h = 0;
				int fourthItem = currentMenu[4];
				dx = 0;
				try {
					dx = 5 + sprites[3].getTextWidth(new String(getMenuText(fourthItem & '\uffff'), "UTF-8"));
				} catch (Exception e) {
					System.out.println("------- e: " + e);
				}

				dx += 55;
				dy = 200;
				w = 29;
				h = 10;
				int savedColor = g.getColor();
				if (!vibrating) {
					if (nowMs % 1000L > 500L) {
						System.out.println(menuIndex);
						switch (menuIndex) {
							case 1:
								try {
									sprites[14].drawFrameModules(0, dx - 8, dy + 20, 0);
								} catch (Exception e) {
									System.out.println("e: " + e);
								}
								break;
							case 4:
								try {
									sprites[14].drawFrameModules(0, dx - 8, dy + 18, 0);
								} catch (Exception e) {
									System.out.println("e: " + e);
								}
								break;
							case 5:
								try {
									sprites[14].drawFrameModules(0, dx - 25 - 8, dy, 0);
								} catch (Exception e) {
									System.out.println("e: " + e);
								}
								break;
							case 6:
								try {
									sprites[14].drawFrameModules(0, dx - 8, dy - 20, 0);
								} catch (Exception e) {
									System.out.println("e: " + e);
								}
								break;
							default:
								break;
						}
					} else {
						// Cases 1 and 4 and the default leave the block directly. Case 5 draws its
						// own box and then falls through to the shared one, while case 6 draws
						// only the shared one.
						badge: {
							switch (menuIndex) {
								case 1:
									g.setColor(74, 40, 207);
									g.setClip(0, 0, 240, 320);
									g.fillRect(dx - 8, dy - 4 + 20, w, h);
									g.setColor(savedColor);
									break badge;
								case 4:
									g.setColor(74, 40, 207);
									g.setClip(0, 0, 240, 320);
									g.fillRect(dx - 8, dy - 4 + 18, w, h);
									g.setColor(savedColor);
									break badge;
								case 5:
									g.setColor(0, 102, 153);
									g.setClip(0, 0, 240, 320);
									g.fillRect(dx - 25 - 8, dy - 4, w, h);
									g.setColor(savedColor);
									break;
								case 6:
									break;
								default:
									break badge;
							}

							// cases 5 and 6 both end with this rectangle
							g.setColor(74, 40, 207);
							g.setClip(0, 0, 240, 320);
							g.fillRect(dx - 8, dy - 4 - 20, w, h);
							g.setColor(savedColor);
						}
					}
				}
			}
		}

		if (soundBusy) {
			return;
		} else {
			// With idleTimer 0 and tablesLoaded set, only a 15-pixel strip at y 305 is drawn, with a
			// frame and text chunk 106.
			advanceFrame();
			if (stateTicks == 0 && tablesLoaded) {
				g.setColor(themeColor);
				g.fillRect(0, 305, 240, 15);
				sprites[6].drawFrameAt(g, 14, 120, 305, 0);
				sprites[2].drawText(getText(106), 120, 312, 3);
			} else {
				g.setClip(0, 0, 240, 320);
				Font.setGraphics(g);
				int numItems = menuItemCount;
				if (currentMenu != null && (65535 & currentMenu[0]) != 3) {
					numItems = menuItemCount + 1;
				}

				int panelX = menuCenterX();
				int panelY = menuCenterY();
				sprites[2].setLineSpacing(10);
				// Row pitch: spacing 10 plus line height plus 3. With a line height of 12 it is
				// 25.
				int itemHeight = sprites[2].getLineSpacing() + sprites[2].getLineHeight() + 3;
				int titleWrapHeight = 0;
				// The spacing after the last row is dropped and the block is capped at visibleItems
				// rows. For example, itemCount 6, visibleItems 4 and pitch 25 give 4*25-10 = 90.
				int listHeight = menuItemCount * itemHeight - sprites[2].getLineSpacing();
				if (menuItemCount > GameState.visibleItems) {
					listHeight = GameState.visibleItems * itemHeight - sprites[2].getLineSpacing();
				}

				// Titled screens get 10 extra pixels for the gap under the title.
				if ((65535 & currentMenu[0]) != 3) {
					listHeight += 10;
				}

				int baseY = panelY - listHeight / 2;
				int poiY = 0;
				if ((65535 & currentMenu[0]) != 3) {
					// The first element of wrapText's result is used as the line count at width
					// 80, times the line pitch.
					titleWrapHeight = sprites[2].wrapText(getMenuText(currentMenu[0]), 80, 320)[0] * (sprites[2].getLineSpacing() + sprites[2].getLineHeight());
				}

				// 7168 covers bits 1024, 2048 and 4096, so any of those layers clears the whole
				// screen first when fillBackground is set.
				if ((hudDirty & 7168) != 0 && fillBackground) {
					g.setColor(1247306);
					g.fillRect(0, 0, 240, 320);
				}

				if ((hudDirty & 1024) != 0 && currentMenu == mainMenuIds) {
					// Palette 10 is applied only for the two side frames and the bottom frame,
					// then restored.
					int palette = sprites[7].getPalette();
					sprites[7].setPalette(10);
					sprites[7].drawFrameAt(g, 30, 0, 55, 0);
					sprites[7].drawFrameAt(g, 31, 240, 55, 0);
					if (!gameCompleted) {
						sprites[7].drawFrameAt(g, 32, 120, 320, 0);
					}

					sprites[7].setPalette(palette);
				}

				if ((hudDirty & 2048) != 0) {
					if (currentMenu == mainMenuIds) {
						if (gameCompleted) {
							if (soundReady) {
								return;
							}

							// The end sequence draws its panel, bubbles and timed texts, then
							// returns before the list is drawn.
							drawOpeningPanel(g, 2, 0, listHeight + 40 + titleWrapHeight, 0, panelY, false, false);
							if (burstParticles != null) {
								for (int i = 0; i < burstCount; ++i) {
									burstParticles[i].drawFaded(g);
								}
							}

							// Timeline in ms: 2000 to 3000 blinks chunk 273 every 250, 3000 to
							// 5000 shows text 648, 4000 to 5000 adds chunk 610, and after 5000
							// text 649 shows in either layout.
							if (stateTime > 1000L) {
								if (stateTime > 2000L && stateTime < 3000L && stateTime % 500L >= 250L) {
									sprites[3].drawText(getText(273), 120, 170, 3);
								}

								if (stateTime > 3000L && stateTime < 5000L) {
									short[] lines = sprites[2].wrapText(getMenuText(648), 240, 320);
									sprites[2].drawWrapped(g, getMenuText(648), lines, 120, 165, 0, -1, 17);
								}

								if (stateTime > 4000L && stateTime < 5000L) {
									sprites[3].drawText(getText(610), 120, 215, 3);
								}

								if (stateTime > 5000L && GameCanvas.tryStart(GloftBLB2.instance)) {
									short[] lines = sprites[2].wrapText(getMenuText(649), 240, 320);
									sprites[2].drawWrapped(g, getMenuText(649), lines, 120, 170, 0, -1, 17);
								}

								if (stateTime > 5000L && GameCanvas.tryStartLive(GloftBLB2.instance)) {
									short[] lines = sprites[2].wrapText(getMenuText(649), 240, 320);
									sprites[2].drawWrapped(g, getMenuText(649), lines, 120, 170, 0, -1, 17);
								}
							}

							if (stateTime > 1000L) {
								drawSoftKeys(g, 3, 26);
							}

							return;
						}

						// Main panels add 40 to the list block, other screens add 30, and the
						// options screen uses a fixed 240 centred on y 160.
						drawOpeningPanel(g, 2, 0, listHeight + 40 + titleWrapHeight, 0, panelY, false, false);
					} else if (currentMenu == pauseMenuIds) {
						drawOpeningPanel(g, 1, 0, 240, 0, 160, false, false);
					} else {
						drawOpeningPanel(g, 1, 0, listHeight + 30 + titleWrapHeight, 0, panelY, false, false);
					}

					drawSoftKeys(g, leftSoftKey, rightSoftKey);
				}

				if ((hudDirty & 4096) != 0 && currentMenu == mainMenuIds) {
					if (stateTime < 1000L) {
						// Slides the header down from y -50 to 0 during the first second. At 500
						// ms it sits at -25.
						sprites[20].drawFrameAt(g, 0, 120, -50 + (int) (stateTime / 20L), 0);
					} else {
						sprites[20].drawFrameAt(g, 0, 120, 0, 0);
					}
				}

				if ((hudDirty & 8192) != 0) {
					int vh1 = 0;
					int vh2 = 0;
					int vh3 = 0;
					int blockHeight;
					if (currentMenu == mainMenuIds) {
						blockHeight = listHeight + 40 + titleWrapHeight;
					} else if (currentMenu == pauseMenuIds) {
						blockHeight = 240;
					} else {
						blockHeight = listHeight + 30 + titleWrapHeight;
					}

					g.setColor(themeColor);
					int top = (currentMenu == pauseMenuIds ? 160 : panelY) - (blockHeight >> 1) + 1;
					// Height is rounded down to even and the top is centred: blockHeight 131 gives
					// height 130 and top panelY-64.
					int height = (blockHeight >> 1) << 1;
					g.setClip(0, top, 240, height);
					g.fillRect(0, top, 240, height);
				}

				if (stateTime > 1000L) {
					hudDirty = 1;
				}

				// The title and rows wait until textIndex has run out and a full second has
				// passed.
				if (textIndex <= 0 && stateTime >= 1000L) {
					// title above the item list
					if ((65535 & currentMenu[0]) != 3) {
						int fontIndex = 3;
						sprites[fontIndex].setLineSpacing(2);
						byte[] title = getMenuText(currentMenu[0]);
						Font font = sprites[fontIndex];
						Font.setGraphics(g);
						short[] lines = sprites[fontIndex].wrapText(title, 80, 320);
						int titleHeight = lines[0] * (sprites[fontIndex].getLineSpacing() + sprites[fontIndex].getLineHeight());
						int totalHeight = listHeight + titleHeight;
						// The title is centred half its height plus 5 above the list top, then
						// baseY is moved below it with a further 10-pixel gap.
						int titleY = baseY - (titleHeight / 2 + 5);
						sprites[fontIndex].drawLines(title, lines, panelX, titleY, 0, -1, 3);
						baseY = titleY + titleHeight;
						baseY += 10;
					}

					int itemY = baseY + sprites[2].getLineHeight() / 2;
					int first = 1;
					int last = currentMenu.length - 3;
					int offset = 0;
					// When items exceed visibleItems, only visibleItems rows starting at firstVisible are
					// drawn.
					if (menuItemCount > GameState.visibleItems) {
						int anchorX = panelX;
						first = firstVisible;
						last = first + GameState.visibleItems - 1;
					}

					int rowOffset = 0;
					int maxWidth = maxTextWidth(2, currentMenu);
					sprites[9].setPalette(1);
					int row = 1;

					for (int i = first; i <= last; ++i) {
						int index = i;
						int entry = currentMenu[index];
						// Entries with bit 131072 set draw nothing and do not advance row, so
						// later items move up.
						if ((131072 & entry) != 0) {
							// hidden entries widen the visible window
							if (menuItemCount > GameState.visibleItems) {
								++last;
							}
						} else if ((131072 & entry) == 0) {
							int textX = panelX - (maxWidth + itemSlide[index]) / 2;
							int palette = sprites[9].getPalette();
							// Highlight bar for the selected row uses palette 9 when the entry
							// carries bit 65536.
							if (index == menuIndex) {
								if ((65536 & currentMenu[menuIndex]) != 0) {
									sprites[9].setPalette(9);
								}

								sprites[9].drawFrameAt(g, 0, panelX, itemY + (row - 1) * itemHeight, 0);
								sprites[9].setPalette(palette);
								int savedOffset = arrowBob;
								// With scrollOffset forced to -1, the idle arrows (frames 9 and
								// 10) sit 1 pixel closer to the row. Frames 13 and 14 replace them
								// while arrowPressTimer is non-negative in the matching
								// arrowDirection.
								arrowBob = -1;
								if (arrowPressTimer >= 0 && arrowDirection == -1) {
									sprites[9].drawFrameAt(g, 13, 215, itemY + (row - 1) * itemHeight - (itemHeight >> 1) + 2, 0);
								} else {
									sprites[9].drawFrameAt(g, 9, 215, itemY + (row - 1) * itemHeight - (itemHeight >> 1) - arrowBob + 2, 0);
								}

								if (arrowPressTimer >= 0 && arrowDirection == 1) {
									sprites[9].drawFrameAt(g, 14, 215, itemY + (row - 1) * itemHeight + (itemHeight >> 1), 0);
								} else {
									sprites[9].drawFrameAt(g, 10, 215, itemY + (row - 1) * itemHeight + (itemHeight >> 1) + arrowBob, 0);
								}

								arrowBob = savedOffset;
							}

							int fontIndex = 3;
							int textCenterX = panelX;
							if (index == menuIndex) {
								// Selected text is drawn only while cooldown exceeds 4. Palette 11
								// is used for entries 35 and 36 of the main screen or for bit
								// 65536, otherwise palette 8.
								if (listTop > 4) {
									sprites[3].setPalette(8);
									int special = currentMenu == mainMenuIds && (currentMenu[menuIndex] == 35 || currentMenu[menuIndex] == 36) ? 1 : 0;
									int outerPalette = sprites[3].getPalette();
									if (special != 0) {
										sprites[3].setPalette(11);
									}

									int innerPalette = sprites[3].getPalette();
									if ((65536 & currentMenu[menuIndex]) != 0) {
										sprites[3].setPalette(11);
									}

									sprites[3].drawBytes(g, getMenuText(65535 & entry), 5, itemY + (row - 1) * itemHeight, 6);
									// Restoring inner and then outer leaves the font on palette 8,
									// because outerPalette was read after palette 8 was set.
									sprites[3].setPalette(innerPalette);
									sprites[3].setPalette(outerPalette);
								}
							} else {
								// Unselected rows are drawn right-anchored at x 160 in font 2, and
								// a 16x8 box at x 172 marks entries with bit 65536.
								sprites[2].setPalette(3);
								int special = currentMenu == mainMenuIds && (currentMenu[index] == 35 || currentMenu[index] == 36) ? 1 : 0;
								int oldPalette = sprites[2].getPalette();
								if (special != 0) {
									sprites[2].setPalette(10);
								}

								sprites[2].drawBytes(g, getMenuText(65535 & entry), 160, itemY + (row - 1) * itemHeight, 10);
								if ((65536 & currentMenu[index]) != 0) {
									g.setColor(12259601);
									g.fillRect(172, itemY + (row - 1) * itemHeight - 4, 16, 8);
								}

								sprites[2].setPalette(oldPalette);
							}

							++row;
						}
					}

					if (currentMenu == pauseMenuIds) {
						sprites[6].drawFrameAt(g, 14, 120, 183, 0);

						try {
							sprites[2].setLineSpacing(2);
							// The hint chunk is 579 + 2*hint, with hint = selectedIndex-1 remapped
							// 4 to 5 and 5 to 8. For example, selectedIndex 6 gives hint 8 and
							// chunk 595. Any text failure just skips the hint.
							int hint = menuIndex - 1;
							switch (hint) {
								case 4:
									hint = 5;
									break;
								case 5:
									hint = 8;
									break;
								default:
									break;
							}

							String hintText = new String(getText(579 + hint * 2), "UTF-8");
							short[] lines = sprites[2].wrapText(hintText.getBytes("UTF-8"), 240, 320);
							sprites[2].drawWrapped(g, hintText.getBytes("UTF-8"), lines, 120, 187, 0, -1, 17);
						} catch (Exception e) {
						}
					}

					if (textIndex <= 0 && stateTime >= 1000L) {
						// Set once the list has been drawn, so later calls stop at the early
						// return above.
						soundBusy = true;
					}
				}
			}
		}
	}

	/**
	 * loadInProgress takes priority, then list screens, then the activeMenu keypad, and anything else
	 * falls back to paintPanelMenu.
	 */
	private static void paintScreen(Graphics g) {
		if (loadInProgress) {
			drawScene(g);
		} else if (isListMenu(currentMenu)) {
			paintListMenu(g);
		} else if (currentMenu == activeMenu) {
			drawKeypad(g, false);
		} else {
			paintPanelMenu(g);
		}
	}

	private static final void drawPanelAt(Graphics g, int width, int height) {
		// Centres the frame on (120, 160) and always applies the high bits to the fill.
		drawFramedRect(g, 120, 160, width, height, 4456538, true);
	}

	private static final void drawFramedRect(Graphics g, int centerX, int centerY, int width, int height, int fillColor, boolean forceFill) {
		if (fillColor != 0 || forceFill) {
			// ORs in the top bits 0xA0000000 when a fill is requested or forced.
			fillColor |= -1610612736;
		}

		// Converts centre to corner, for example width 100 at centre 120 gives left 70. The fill
		// is inset by one pixel.
		int left = centerX - (width >> 1);
		int top = centerY - (height >> 1);
		Font.setGraphics(g);
		g.setColor(fillColor);
		g.fillRect(left + 1, top + 1, width - 1, height - 1);
		for (int pass = 0; pass < 3; pass++) {
			switch (pass) {
				case 0:
					g.setColor(8080638);
					break;
				case 1:
					g.setColor(3724031);
					break;
				case 2:
					g.setColor(9915588);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Widest label among entries 1 to length-3. Entry 1 is measured with the given font and the
	 * rest with font 2. On an exception, the widest label found so far is returned.
	 */
	private static final int maxTextWidth(int fontIndex, int[] menu) {
		int maxWidth = 0;

		try {
			int len = 2;
			int end = menu.length - 3;
			String text = new String(getMenuText(65535 & menu[1]), "UTF-8");
			maxWidth = sprites[fontIndex].getTextWidth(text);

			for (int i = len; i <= end; ++i) {
				String temp = new String(getMenuText(65535 & menu[i]), "UTF-8");
				temp = new String(getMenuText(65535 & menu[i]), "UTF-8");
				if (maxWidth < sprites[2].getTextWidth(temp)) {
					maxWidth = sprites[2].getTextWidth(temp);
				}
			}
		} catch (Exception e) {
		}

		return maxWidth;
	}

	/**
	 * Chunk 328 is a pattern. If it starts with "X", its remainder is appended, for example "X!"
	 * turns text into text+"!". Otherwise everything but its last character is prefixed. Any
	 * failure returns the text unchanged.
	 */
	private static final String applyTextPrefix(String text) {
		try {
			String mask = new String(getText(328), "UTF-8");
			if (mask.indexOf("X") == 0) {
				text = text.concat(mask.substring(1));
			} else {
				text = mask.substring(0, mask.length() - 1).concat(text);
			}
		} catch (Exception e) {
		}

		return text;
	}

	private static void openInfoPages(int pageType, int itemCode) {
		// Enters phase 6 and resets the cursor to 0, then sets the cursor range from pageType.
		setGameState(6);
		stateTicks = 1;
		panelY = 0;
		panelWidth = 1;
		panelHeight = pageType;
		panelRow = itemCode;
		int i;
		if (pageType == 1) {
			// For type 1, the range is 1 plus the number of chunks 110 to 246 that consist of the
			// single byte 42.
			for (i = 0; i < 137; ++i) {
				byte[] chunk = getText(110 + i);
				if (chunk != null && chunk.length == 1 && chunk[0] == 42) {
					++panelWidth;
				}
			}
		} else if (pageType == 0) {
			// Type 0 uses 16 positions and any other type 7. panelHeight and panelX both keep pageType.
			panelWidth = 16;
		} else {
			panelWidth = 7;
		}

		panelX = pageType;
	}

	private static void handleCursorKeys() {
		// Mask 1028 moves up and 4104 moves down. Both clamp at the ends instead of wrapping.
		if ((keysPressed & 1028) != 0) {
			--panelY;
			if (panelY < 0) {
				panelY = 0;
			}
		}

		if ((keysPressed & 4104) != 0) {
			++panelY;
			if (panelY >= panelWidth) {
				panelY = panelWidth - 1;
			}
		}

		// Checked after the moves, so a move in the same frame still applies before ready is
		// cleared and phase 3 is entered.
		if ((keysPressed & 1048576) != 0) {
			textVisible = false;
			setGameState(3);
		}
	}



    /**
     * Renders a stats page chosen by panelY: page 0 shows overall totals, pages 1 to 5 show
     * one stage's records, and any later page shows further counters. Every page ends with an
     * "n/m" counter and arrows.
     */
    private static final void drawStageInfo(final Graphics g) {
        sprites[2].setLineSpacing(1);
        short[] lineOffsets;
        // first page: overall totals
        if (panelY < 1) {
            // All three page kinds start with the same wrapped header chunk, centred at x 120.
            lineOffsets = sprites[3].wrapText(getText(271), 208, 320);
            sprites[3].drawLines(getText(271), lineOffsets, 120, 68, 0, -1, 3);
            sprites[2].drawText(getText(639), 8, 95, 6);
            sprites[2].drawText(getText(633), 8, 113, 6);
            sprites[2].drawText(getText(640), 8, 131, 6);
            sprites[2].drawText(getText(641), 8, 149, 6);
            sprites[2].drawText(getText(635), 8, 167, 6);
            sprites[2].drawText(getText(634), 8, 185, 6);
            sprites[2].drawText(getText(644), 8, 203, 6);
            sprites[2].drawText(getText(642), 8, 221, 6);
            sprites[2].drawText(getText(643), 8, 239, 6);
            sprites[2].drawUtf8String("" + careerStats[0], 215, 95, 10);
            sprites[2].drawUtf8String(formatTime(careerStats[2], false), 215, 113, 10);
            sprites[2].drawUtf8String("" + careerStats[1], 215, 131, 10);
            sprites[2].drawUtf8String("" + careerStats[3], 215, 149, 10);
            sprites[2].drawUtf8String("" + formatScore(careerStats[12]), 215, 167, 10);
            sprites[2].drawUtf8String("" + careerStats[13], 215, 185, 10);
            sprites[2].drawUtf8String(applyTextPrefix(formatScore(careerStats[14])), 215, 203, 10);
            sprites[2].drawUtf8String(applyTextPrefix(formatScore(careerStats[15])), 215, 221, 10);
            sprites[2].drawUtf8String("" + careerStats[16], 215, 239, 10);
        }
        // pages 1..5: per-stage records, the fifth page shows stage 7
        else if (panelY < 6) {
            // Maps the page to a stage block. For example, panelY 2 gives stage 1, while
            // panelY 5 gives 4 and then jumps to stage 7, so the pages cover stages 0 to 3
            // and 7.
            int stageIndex = panelY - 1;
            if (stageIndex == 4) {
                stageIndex = 7;
            }
            lineOffsets = sprites[3].wrapText(getText(271), 208, 320);
            sprites[3].drawLines(getText(271), lineOffsets, 120, 68, 0, -1, 3);
            sprites[3].drawText(getText(91 + stageIndex), 120, 95, 3);
            sprites[2].drawText(getText(633), 8, 135, 6);
            // A stored value of 360000000 for a time, or 999999 for a count, means no record yet
            // and is drawn as "-". For stage 7 the slots read are 52, 53 and 55, plus 54 below.
            if (careerStats[17 + 5 * stageIndex] == 360000000L) {
                sprites[2].drawUtf8String("-", 215, 135, 10);
            } else {
                sprites[2].drawUtf8String(formatTime(careerStats[17 + 5 * stageIndex], false), 215, 135, 10);
            }
            sprites[2].drawText(getText(634), 8, 153, 6);
            if (careerStats[18 + 5 * stageIndex] == 999999L) {
                sprites[2].drawUtf8String("-", 215, 153, 10);
            } else {
                sprites[2].drawUtf8String("" + careerStats[18 + 5 * stageIndex], 215, 153, 10);
            }
            sprites[2].drawText(getText(635), 8, 171, 6);
            if (careerStats[20 + 5 * stageIndex] == 999999L) {
                sprites[2].drawUtf8String("-", 215, 171, 10);
            } else {
                sprites[2].drawUtf8String("" + formatScore(careerStats[20 + 5 * stageIndex]), 215, 171, 10);
            }
            // Only stage 7 shows the extra time held at offset 2 of its block.
            if (stageIndex == 7) {
                sprites[2].drawText(getText(636), 8, 189, 6);
                if (careerStats[19 + 5 * stageIndex] == 360000000L) {
                    sprites[2].drawUtf8String("-", 215, 189, 10);
                } else {
                    sprites[2].drawUtf8String(formatTime(careerStats[19 + 5 * stageIndex], false), 215, 189, 10);
                }
            }
        }
        // last page: further counters
        else {
            lineOffsets = sprites[3].wrapText(getText(271), 208, 320);
            sprites[3].drawLines(getText(271), lineOffsets, 120, 68, 0, -1, 3);
            sprites[2].drawText(getText(483), 8, 95, 6);
            sprites[2].drawText(getText(485), 8, 113, 6);
            sprites[2].drawText(getText(482), 8, 131, 6);
            sprites[2].drawText(getText(481), 8, 149, 6);
            sprites[2].drawText(getText(487), 8, 167, 6);
            sprites[2].drawText(getText(486), 8, 185, 6);
            sprites[2].drawText(getText(610), 8, 203, 6);
            sprites[2].drawText(getText(645), 215, 95, 10);
            sprites[2].drawUtf8String("" + careerStats[4], 215, 113, 10);
            sprites[2].drawUtf8String("" + careerStats[6], 215, 131, 10);
            sprites[2].drawUtf8String("" + careerStats[7], 215, 149, 10);
            sprites[2].drawUtf8String("" + careerStats[8], 215, 167, 10);
            sprites[2].drawUtf8String("" + careerStats[5], 215, 185, 10);
            sprites[2].drawUtf8String("" + careerStats[11], 215, 203, 10);
        }
        try {
            // The counter is centred at x 120. The arrows sit half the counter width plus
            // scrollOffset to each side; for example, a textWidth of 30 with scrollOffset 2 puts
            // them at 103 and 137. An arrow is drawn only when a previous or next page exists.
            sprites[2].drawUtf8String("" + (panelY + 1) + "/" + panelWidth, 120, 289, 3);
            if (panelY > 0) {
                sprites[9].drawFrameAt(g, 12, 120 - (sprites[2].textWidth >> 1) - arrowBob, 289, 0);
            }
            if (panelY < panelWidth - 1) {
                sprites[9].drawFrameAt(g, 11, 120 + (sprites[2].textWidth >> 1) + arrowBob, 289, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows one page of a run of lineCount chunks starting at textBase, where single-'*' chunks
     * end each page, and draws the title chunk textBase-1 on the first page only.
     */
    private static final void drawTextPage(final Graphics g) {
        sprites[2].setLineSpacing(1);
        int firstLine = 0;
        int endLine = 0;
        int separatorCount = 0;
        // a chunk holding a single '*' separates the pages
        if (panelY != 0) {
            // Finds the first chunk after the panelY-th separator. For chunks A,B,*,C,D,*,E
            // and panelY 1, this gives b=3; if there are fewer separators, b stays 0.
            for (int lineIndex = 0; lineIndex < panelColumn; ++lineIndex) {
                final byte[] lineText = getText(panelRows + lineIndex);
                if (lineText != null && lineText.length == 1 && lineText[0] == 42) {
                    ++separatorCount;
                    if (separatorCount == panelY) {
                        firstLine = lineIndex + 1;
                        break;
                    }
                }
            }
        }
        endLine = panelColumn;
        // The search starts at b+1, so the page's own first chunk never counts as its end. In the
        // example above it stops at index 5, and the page shows C and D; with no later separator,
        // the page runs to lineCount.
        for (int lineIndex = firstLine + 1; lineIndex < panelColumn; ++lineIndex) {
            final byte[] lineText = getText(panelRows + lineIndex);
            if (lineText != null && lineText.length == 1 && lineText[0] == 42) {
                endLine = lineIndex;
                break;
            }
        }
        String emptyText = "";
        try {
            byte[] pageText = emptyText.getBytes("UTF-8");
            for (int lineIndex = firstLine; lineIndex < endLine; ++lineIndex) {
                // Joins the page's chunks into one buffer, putting a newline between lines but not
                // after the last one.
                byte[] lineText = concat(pageText, getText(panelRows + lineIndex));
                if (lineIndex == 0 && panelRows == 110) {
                    lineText = appendUtf8(lineText, GameState.versionText);
                }
                if (lineIndex != endLine - 1) {
                    lineText = appendUtf8(lineText, "\n");
                }
                // After each chunk, two bytes are appended and then overwritten with the values 1
                // and -1, so that pair follows every line in the buffer.
                pageText = appendUtf8(lineText, "  ");
                pageText[pageText.length - 2] = 1;
                pageText[pageText.length - 1] = -1;
            }
            short[] lineOffsets;
            if (panelY == 0) {
                lineOffsets = sprites[3].wrapText(getText(panelRows - 1), 240, 320);
                sprites[3].drawLines(getText(panelRows - 1), lineOffsets, 120, 102, 0, -1, 3);
            }
            // The body is drawn with spacing 3, and the previous spacing is restored afterwards so
            // later text on this font keeps its own spacing.
            int savedSpacing = sprites[2].getLineSpacing();
            sprites[2].setLineSpacing(3);
            lineOffsets = sprites[2].wrapText(pageText, 208, 320);
            sprites[2].drawLines(pageText, lineOffsets, 120, 155, 0, -1, 3);
            sprites[2].setLineSpacing(savedSpacing);
            sprites[2].drawUtf8String("" + (panelY + 1) + "/" + panelWidth, 120, 289, 3);
            if (panelY > 0) {
                sprites[9].drawFrameAt(g, 12, 120 - (sprites[2].textWidth >> 1) - arrowBob, 289, 0);
            }
            if (panelY < panelWidth - 1) {
                sprites[9].drawFrameAt(g, 11, 120 + (sprites[2].textWidth >> 1) + arrowBob, 289, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws message chunk 248+panelY as left-aligned text at x 16. Any exception skips the
     * rest of the page, including the counter.
     */
    private static final void drawMessage(final Graphics g) {
        sprites[2].setLineSpacing(1);
        try {
            byte[] text = new String(getText(248 + panelY), "UTF-8").getBytes("UTF-8");
            int savedSpacing = sprites[2].getLineSpacing();
            sprites[2].setLineSpacing(5);
            short[] lineOffsets = sprites[2].wrapText(text, 208, 320);
            sprites[2].drawLines(text, lineOffsets, 16, 158, 0, -1, 6);
            sprites[2].setLineSpacing(savedSpacing);
            sprites[2].drawUtf8String("" + (panelY + 1) + "/" + panelWidth, 120, 289, 3);
            if (panelY > 0) {
                sprites[9].drawFrameAt(g, 12, 120 - (sprites[2].textWidth >> 1) - arrowBob, 289, 0);
            }
            if (panelY < panelWidth - 1) {
                sprites[9].drawFrameAt(g, 11, 120 + (sprites[2].textWidth >> 1) + arrowBob, 289, 0);
            }
        } catch (Exception utf_error) {
        }
    }

    /**
     * Clears the screen and draws a frame gauge whose height depends on panelHeight, then dispatches
     * to the matching page renderer.
     */
    private static final void drawInfoPages(final Graphics g) {
        // If sound 12 is still playing, all sound stops before the page is shown.
        if (SoundManager.isSoundPlaying(12)) {
            SoundManager.stopAll();
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (panelHeight == 2) {
            drawOpeningPanel(g, 1, 0, 200, 0, 150, false, false);
        } else if (panelHeight == 1) {
            drawOpeningPanel(g, 1, 0, 204, 0, 148, false, false);
        } else {
            drawOpeningPanel(g, 1, 0, 180, 0, 160, false, false);
        }
        sprites[2].setLineSpacing(2);
        // Text pages always use chunks 110 to 246, with the title at 109; the other page types
        // keep whatever lineCount and textBase already hold.
        if (panelHeight == 1) {
            panelColumn = 137;
            panelRows = 110;
        }
        drawSoftKeys(g, 49, 3);
        if (panelHeight == 1) {
            drawTextPage(g);
        } else if (panelHeight == 0) {
            drawMessage(g);
        } else {
            drawStageInfo(g);
        }
    }

    /**
     * Advances the scrolling text panel by one tick: it reveals more characters, eases the panel
     * in or out, reads keys after the intro, and closes the screen when the delay timer runs out.
     */
    private void updateHelpPanel() {
        // Each call reveals 384/256 = 1.5 characters.
        revealChars += 384;
        // The button position is 24 in mode 9 when cellIndex is a multiple of 7, and 44 in modes
        // other than 7 and 9; otherwise it is left as it was.
        if (currentCell % 7 == 0 && gameKind == 9) {
            leftSoftKey = 24;
        } else if (gameKind != 9 && gameKind != 7) {
            leftSoftKey = 44;
        }
        if (!messageDone) {
            // Slides in at half of frameDelta per call, clamped at 0. For example, with a
            // frameDelta of 40 the full 240 pixels take 12 calls.
            levelNameX = (int) (levelNameX + elapsedTime / 2L);
            if (levelNameX > 0) {
                levelNameX = 0;
            }
        }
        if (stateTicks > 10) {
            // Until a second has passed, keys are ignored and this call returns early, which also
            // skips the closing animation below.
            if (stateTime < 1000L) {
                return;
            }
            // The 0x100000 key leaves through setGameState(1) with an loadDestination that depends on the
            // mode; in mode 9 with cellIndex not a multiple of 7, or in mode 7, it does nothing.
            if ((keysPressed & 0x100000) != 0) {
                if (currentCell % 7 == 0 && gameKind == 9) {
                    loadDestination = 1;
                    setGameState(1);
                } else if (gameKind != 9 && gameKind != 7) {
                    loadDestination = 2;
                    setGameState(1);
                }
            } else if ((keysPressed & 0x80810) != 0) {
                // first press reveals the whole page, the next one turns it
                int length = 0;
                // Pages hold 10 wrapped lines, and lineBreaks comes from the last drawHelpText
                // call. On the last page, the limit is the text length minus the offset stored for
                // the page's first line; otherwise it is the entry at (messagePage+1)*20-1.
                if (messagePages == 1) {
                    length = messageText.length();
                } else if (Font.lineBreaks[0] < (messagePage + 1) * 10) {
                    length = messageText.length() - Font.lineBreaks[messagePage * 10 * 2 - 1];
                } else {
                    length = Font.lineBreaks[(messagePage + 1) * 10 * 2 - 1];
                }
                // If not everything is shown yet, the whole text is revealed at once; otherwise
                // the reveal restarts on the next page.
                if (revealChars >> 8 < length) {
                    revealChars = messageText.length() << 8;
                } else {
                    revealChars = 0;
                    ++messagePage;
                    if (messagePage == messagePages) {
                        messageDone = true;
                        // The 500 timer starts only if it is not already running.
                        if (textIndex <= 0) {
                            textIndex = 500;
                        }
                    }
                }
                // A value of -1 is nonzero, so drawHelpPanel repaints its full background on the next
                // frame.
                repaintMask = -1;
            }
        } else {
            // During the first 10 ticks the backdrop moves left and the text moves down by one
            // step per tick; closing runs the same steps in reverse.
            backdropX -= backdropStep;
            messageY += messageStepY;
            repaintMask = -1;
        }
        if (messageDone) {
            messageY -= messageStepY;
            backdropX += backdropStep;
            levelNameX -= (int) (elapsedTime / 2L);
            if (textIndex > 0) {
                // When the timer expires, the screen switches to the state held in afterHelpState and
                // the backdrop image is released.
                textIndex = (int) (textIndex - elapsedTime);
                if (textIndex <= 0) {
                    panelSelection = -1;
                    setGameState(GameState.afterHelpState);
                    helpImage = null;
                }
            }
        }
    }

    /**
     * Paints the scrolling panel screen. The background layer is repainted only when repaintMask
     * is nonzero, and the text is drawn only once the intro second has passed and no close timer
     * is running.
     */
    private final void drawHelpPanel(final Graphics g) {
        if (repaintMask != 0) {
            drawGradient(0, 0, 240, 20, palette[levelInfo[level][4]][0], palette[levelInfo[level][4]][1], g);
            g.drawImage(GameState.backImage, 0, 20, Graphics.TOP | Graphics.LEFT);
            if (messageDone && textIndex < 200) {
                // While closing, the gauge grows as the timer runs down; for example, textIndex
                // 50 gives 95+150/6=120, and it reaches 128 at zero.
                drawOpeningPanel(g, 1, 3, 124, 0, 95 + (200 - textIndex) / 6, false, true);
            } else {
                drawOpeningPanel(g, 1, 3, 124, 0, 95, false, true);
            }
            // Modes 9 and 10 add a filled strip with the stage name and toggles, which slide in
            // with scrollX.
            if (gameKind == 9 || gameKind == 10) {
                g.setColor(GameState.themeColor);
                g.fillRect(0, 250, 240, 53);
                sprites[6].drawFrameAt(g, 14, 120, 250, 0);
                sprites[3].drawText(getText(91 + GameState.level), levelNameX, 242, 6);
                drawToggles(g, levelNameX, GameState.level, 221);
            }
            drawHelpImage(g);
            drawSoftKeys(g, leftSoftKey, rightSoftKey);
        }
        if (textIndex > 0 || stateTime < 1000L) {
            return;
        }
        drawHelpText();
    }

    private static final void drawHelpImage(final Graphics g) {
        Font.setGraphics(g);
        g.setClip(0, 0, 240, 320);
        // The backdrop's x comes from the fixed-point creditsEnd, so 240<<8 puts it at x 240.
        g.drawImage(helpImage, backdropX >> 8, 308, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Rewraps the text every frame into the shared SpriteFont.lineBreaks, which updateScroll
     * reads, and then draws the current 10-line page up to the revealed character limit.
     */
    private static final void drawHelpText() {
        try {
            final byte[] textBytes = messageText.getBytes("UTF-8");
            sprites[2].setPalette(levelInfo[level][3]);
            sprites[2].setLineSpacing(2);
            Font.lineBreaks = sprites[2].wrapText(textBytes, 228, 320);
            short pageStart = 0;
            if (messagePage != 0) {
                // The offset of the page's first line is added to the revealed count, because
                // creditsPos counts characters from the start of the page.
                pageStart = Font.lineBreaks[messagePage * 10 * 2 - 1];
            }
            // The y position is 46 plus the fixed-point creditsSpeedY, so the text moves with the
            // panel animation.
            sprites[2].drawLinesWithLimit(textBytes, Font.lineBreaks, 12, 16 + (messageY >> 8) + 10 + 20, messagePage * 10, 10, 20, pageStart + (revealChars >> 8));
        } catch (Exception utf_error2) {
        }
    }

    /**
     * Opens the popup by saving the current state first, so that popScreen in updatePopup can
     * return to it. saveFirst asks for a save on the popup's first tick.
     */
    private static final void showPopup(final byte[] text, final boolean saveFirst) {
        pushScreen();
        GameState.popupText = text;
        GameState.saving = saveFirst;
        setGameState(11);
        tickCount = -1;
    }

    private static final void drawPopup(final Graphics g) {
        g.setColor(858189);
        g.fillRect(0, 0, 240, 320);
        if (GameState.currentMenu != GameState.settingsMenuIds && GameState.currentMenu == GameState.activeMenu) {
            try {
                drawKeypad(g, true);
            } catch (Exception ex) {
            }
        }
        g.setClip(0, 0, 240, 320);
        sprites[2].computeLineSpacing();
        final short[] lineOffsets = sprites[2].wrapText(GameState.popupText, 140, 320);
        sprites[2].setLineSpacing(1);
        // The panel height is the line count times (spacing plus line height) plus 10. For
        // example, 3 lines with spacing 1 and height 12 give 49.
        drawPanelAt(g, 140, (sprites[2].getLineSpacing() + sprites[2].getLineHeight()) * lineOffsets[0] + 10);
        // text blinks every fifth tick
        if (GameState.stateTicks % 5 != 0) {
            sprites[2].drawWrapped(g, GameState.popupText, lineOffsets, 120, 160, 0, -1, 3);
        }
    }

    private static final void updatePopup() {
        // The save runs once, on tick 1, and the flag is cleared so it cannot repeat.
        if (GameState.stateTicks == 1 && GameState.saving) {
            GameState.saving = false;
            saveRecord();
        }
        // Keys are ignored for the first 4 ticks so that the key which opened the popup does not
        // close it at once.
        if (GameState.stateTicks < 5) {
            return;
        }
        if (GameState.stateTicks == 5) {
            tickCount = -1;
        }
        // Any key, or more than 100 ticks, closes the popup and restores the saved state.
        if (GameState.keysPressed != 0 || GameState.stateTicks > 100) {
            GameState.popupText = null;
            tickCount = -1;
            popScreen();
        }
    }

    /**
     * Turns option n's saved level into its game setting. Options 9, 11 and anything above 13
     * change nothing, and for the table-based options a level above 3 leaves the setting as it
     * was.
     */
    private static final void applyOption(final int optionIndex) {
        switch (optionIndex) {
            case 0: {
                GameState.baseBarrierLevel = (byte) (GameState.saveBuffer[optionIndex] + 1);
                break;
            }
            case 1: {
                // The setting grows with the level; for example, level 2 gives a queue size of 4.
                GameState.itemQueueSize = 2 + GameState.saveBuffer[optionIndex];
                break;
            }
            case 2: {
                if (GameState.saveBuffer[optionIndex] == 0) {
                    GameState.headDuration = 23500L;
                    break;
                }
                if (GameState.saveBuffer[optionIndex] == 1) {
                    GameState.headDuration = 23500L;
                    break;
                }
                if (GameState.saveBuffer[optionIndex] == 2) {
                    GameState.headDuration = 28200L;
                    break;
                }
                if (GameState.saveBuffer[optionIndex] == 3) {
                    GameState.headDuration = 1471228928L;
                    break;
                }
                break;
            }
            case 3: {
                GameState.autoShift = false;
                if (GameState.saveBuffer[optionIndex] == 1) {
                    GameState.autoShift = true;
                }
                break;
            }
            case 4: {
                GameState.shieldShotLevel = GameState.saveBuffer[optionIndex];
                break;
            }
            case 5: {
                GameState.shotLevel = GameState.saveBuffer[optionIndex];
                break;
            }
            case 6: {
                if (GameState.saveBuffer[optionIndex] == 0) {
                    GameState.chaseLimit = 1;
                    break;
                }
                if (GameState.saveBuffer[optionIndex] == 1) {
                    GameState.chaseLimit = 2;
                    break;
                }
                if (GameState.saveBuffer[optionIndex] == 2) {
                    GameState.chaseLimit = 4;
                    break;
                }
                if (GameState.saveBuffer[optionIndex] == 3) {
                    GameState.chaseLimit = 30;
                    break;
                }
                break;
            }
            case 7: {
                if (GameState.saveBuffer[optionIndex] == 0) {
                    GameState.tabCount = 4;
                    break;
                }
                if (GameState.saveBuffer[optionIndex] == 1) {
                    GameState.tabCount = 5;
                    break;
                }
                if (GameState.saveBuffer[optionIndex] == 2) {
                    GameState.tabCount = 6;
                    break;
                }
                if (GameState.saveBuffer[optionIndex] == 3) {
                    GameState.tabCount = 100;
                    break;
                }
                break;
            }
            case 8: {
                GameState.loadCount = GameState.saveBuffer[optionIndex];
                // Hint limits are 3, 6 and 8, and level 3 shares the value of level 2.
                switch (GameState.loadCount) {
                    case 0: {
                        GameState.specialShotMax = 3;
                        break;
                    }
                    case 1: {
                        GameState.specialShotMax = 6;
                        break;
                    }
                    case 2:
                    case 3: {
                        GameState.specialShotMax = 8;
                        break;
                    }
                }
                break;
            }
            case 10: {
                if (GameState.saveBuffer[optionIndex] == 0) {
                    GameState.catchLimit = 1;
                    break;
                }
                if (GameState.saveBuffer[optionIndex] == 1) {
                    GameState.catchLimit = 2;
                    break;
                }
                if (GameState.saveBuffer[optionIndex] == 2) {
                    GameState.catchLimit = 4;
                    break;
                }
                if (GameState.saveBuffer[optionIndex] == 3) {
                    GameState.catchLimit = 30;
                    break;
                }
                break;
            }
            case 12: {
                GameState.splitCount = 2 + GameState.saveBuffer[optionIndex];
                break;
            }
            case 13: {
                GameState.newBallLevel = GameState.saveBuffer[optionIndex];
                break;
            }
        }
    }

    /**
     * Checks, and when buy is true performs, the purchase of option optionIndex. It returns whether the
     * purchase is possible. Options 14 and 15 are consumables that add 1 or 5 to savedLives, capped
     * at 99; every other option raises its level until it reaches shopTable[optionIndex][2].
     */
    private static final boolean trySpend(final int optionIndex, final boolean buy) {
        long balance = -1L;
        boolean possible = false;
        if (optionIndex == 14) {
            balance = costOf(optionIndex, 0);
            // Consumables are refused once savedLives reaches 99. A count of 98 plus 5 gives 103,
            // which is then clamped back to 99.
            if (balance >= 0L && GameState.savedLives < 99) {
                if (buy) {
                    GameState.storedScore = balance;
                    ++GameState.savedLives;
                    if (GameState.savedLives > 99) {
                        GameState.savedLives = 99;
                    }
                    // Index 15 of careerStats keeps a running total of everything spent, in the same
                    // units as storedScore.
                    GameState.careerStats[15] += GameState.shopTable[optionIndex][3] * 1000;
                }
                possible = true;
            }
        } else if (optionIndex == 15) {
            balance = costOf(optionIndex, 0);
            if (balance >= 0L && GameState.savedLives < 99) {
                if (buy) {
                    GameState.storedScore = balance;
                    GameState.savedLives += 5;
                    if (GameState.savedLives > 99) {
                        GameState.savedLives = 99;
                    }
                    GameState.careerStats[15] += GameState.shopTable[optionIndex][3] * 1000;
                }
                possible = true;
            }
        } else if (GameState.saveBuffer[optionIndex] < GameState.shopTable[optionIndex][2]) {
            // The cost row is chosen by the option's current level, so each level can have its own
            // price and requirement.
            balance = costOf(optionIndex, GameState.saveBuffer[optionIndex]);
            if (balance >= 0L) {
                if (buy) {
                    GameState.storedScore = balance;
                    GameState.careerStats[15] += GameState.shopTable[optionIndex][3 + GameState.saveBuffer[optionIndex]] * 1000;
                    ++GameState.saveBuffer[optionIndex];
                }
                possible = true;
            }
        }
        // applyOption runs whenever b is true, even when nothing was bought.
        if (buy) {
            applyOption(optionIndex);
        }
        return possible;
    }

    private static final int countUnlocked() {
        int count = 0;
        for (int i = 0; i < GameState.unlockedFlags.length; ++i) {
            if (GameState.unlockedFlags[i]) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Returns the balance left after buying level tier of option optionIndex, or -1 if too few flags are
     * unlocked. The requirement is shopTable[optionIndex][6+tier]*5/8, capped at 35; for example, 20 needs 12
     * flags, while 64 would need 40 and is capped to 35. The price is shopTable[optionIndex][3+tier]
     * thousands, so a balance of 5000 and a price of 2 leave 3000, and a price above the balance
     * gives a negative result that trySpend rejects.
     */
    private static final long costOf(final int optionIndex, final int tier) {
        int required = GameState.shopTable[optionIndex][6 + tier] * 5 / 8;
        if (required > 35) {
            required = 35;
        }
        if (countUnlocked() < required) {
            return -1L;
        }
        return GameState.storedScore - GameState.shopTable[optionIndex][3 + tier] * 1000;
    }

    /**
     * Stores the current unlocked-flag count before saving, clears the per-session counters,
     * returns to menu page 0, and puts the backdrop back at the right edge.
     */
    private static final void resetShopState() {
        GameState.unlockedCount = (byte) countUnlocked();
        saveRecord();
        GameState.hintWidth = 0;
        GameState.hintX = 0;
        GameState.hintY = 0;
        GameState.hintHeight = 0;
        GameState.hintTimer = 0;
        setShopPage(0);
        setSoftKeys(44, 31, 0);
        GameState.backdropX = 240 << 8;
        GameState.hudDirty = 16384;
    }



    /**
     * Runs one frame of menu logic: it first advances any slide in progress, then handles the keys
     * for the current hintWidth. Every visible change sets flags to 16384 so that paintUpgradeShop
     * repaints.
     */
    private final void updateUpgradeShop() {
        // Any nonzero offset is forced to 61 or -61 here, so when frameDelta is not negative the
        // threshold tests below pass on this same call and the slide completes in one frame.
        if (hintHeight > 0) {
            hintHeight = 61;
        }
        if (hintHeight < 0) {
            hintHeight = -61;
        }
        if (hintHeight > 0) {
            // Positive offset: when it passes 60, the selection steps to the previous entry,
            // wrapping around; adding length - 1 keeps the modulo non-negative, so index 0 goes to
            // length - 1.
            hintHeight = (int) ((long) hintHeight + (elapsedTime / 5));
            if (hintHeight > 60) {
                if (hintWidth == 1) {
                    hintX = (hintX + tabOrder.length - 1) % tabOrder.length;
                } else if (hintWidth == 2) {
                    hintY = (hintY + tabGroups[hintX].length - 1) % tabGroups[hintX].length;
                }
                hintHeight = 0;
                hudDirty = 16384;
            }
        }
        if (hintHeight < 0) {
            // Negative offset: when it passes -60, the selection steps to the next entry; for
            // example, hintY 4 in a five-entry row wraps to 0.
            hintHeight = (int) ((long) hintHeight - (elapsedTime / 5));
            if (hintHeight < -60) {
                if (hintWidth == 1) {
                    hintX = (hintX + 1) % tabOrder.length;
                } else if (hintWidth == 2) {
                    hintY = (hintY + 1) % tabGroups[hintX].length;
                }
                hintHeight = 0;
                hudDirty = 16384;
            }
        }
        switch (hintWidth) {
            case 0:
                if (hintTimer > 0) {
                    hintTimer = (int) ((long) hintTimer + (elapsedTime / 10) * 240 / 240);
                    hudDirty = 16384;
                }
                // Leaving the first screen fixes hintTimer at 30 whatever the line above computed,
                // and opens the category carousel.
                if ((keysPressed & 0x810) != 0 || (keysPressed & 0x80000) != 0) {
                    hudDirty = 16384;
                    if (hintTimer == 0) {
                        hintTimer = (int) ((long) hintTimer + (elapsedTime / 10) * 240 / 240);
                    }
                    hintTimer = 30;
                    hintWidth = 1;
                }
                // Calls startGame and then switchScreen(26); this is the exit from both the first
                // screen and the category screen.
                if ((keysPressed & 0x100000) != 0) {
                    startGame();
                    setGameState(26);
                }
                break;
            case 1:
                // Input is read only while no slide is running, so a key held during a slide
                // cannot skip entries.
                if (hintHeight == 0) {
                    if ((keysPressed & 0x1008) != 0) {
                        // A slide toward the next entry starts only when one exists; the redraw
                        // flag is set either way.
                        if (hintX < tabOrder.length - 1) {
                            hintHeight = (int) ((long) hintHeight - (elapsedTime / 5));
                        }
                        hudDirty = 16384;
                    }
                    if ((keysPressed & 0x404) != 0) {
                        if (hintX > 0) {
                            hintHeight = (int) ((long) hintHeight + (elapsedTime / 5));
                        }
                        hudDirty = 16384;
                    }
                    // Confirming a category opens its item carousel; hintY keeps its old
                    // value, because only the back key at state 2 resets it to 0.
                    if ((keysPressed & 0x810) != 0 || (keysPressed & 0x80000) != 0) {
                        hudDirty = 16384;
                        hintWidth = 2;
                    }
                }
                if ((keysPressed & 0x100000) != 0) {
                    hudDirty = 16384;
                    startGame();
                    setGameState(26);
                }
                break;
            case 2:
                if (hintHeight == 0) {
                    if ((keysPressed & 0x1008) != 0) {
                        if (hintY < tabGroups[hintX].length - 1) {
                            hintHeight = (int) ((long) hintHeight - (elapsedTime / 5));
                        }
                        hudDirty = 16384;
                    }
                    if ((keysPressed & 0x404) != 0) {
                        if (hintY > 0) {
                            hintHeight = (int) ((long) hintHeight + (elapsedTime / 5));
                        }
                        hudDirty = 16384;
                    }
                    if ((keysPressed & 0x810) != 0 || (keysPressed & 0x80000) != 0) {
                        hudDirty = 16384;
                        // trySpend is called with false before the dialog opens, and the dialog
                        // appears only when it returns true; the actual purchase call with true
                        // happens in state 3.
                        if (trySpend(tabGroups[hintX][hintY], false)) {
                            hintWidth = 3;
                            confirmChoice = 1;
                        }
                    }
                }
                if ((keysPressed & 0x100000) != 0) {
                    hudDirty = 16384;
                    // Going back resets hintY, so the next category always opens at its first
                    // item.
                    hintY = 0;
                    hintWidth = 1;
                }
                break;
            case 3:
                // Bits 0x101 select choice 0 and bits 0x4002 select choice 1; when both are set,
                // choice 0 wins because of the else.
                if ((keysPressed & 0x101) != 0) {
                    confirmChoice = 0;
                    hudDirty = 16384;
                } else if ((keysPressed & 0x4002) != 0) {
                    confirmChoice = 1;
                    hudDirty = 16384;
                }
                if ((keysPressed & 0x810) != 0 || (keysPressed & 0x80000) != 0) {
                    // Only choice 0 buys: trySpend runs with true and the result is saved at once.
                    // Both choices then return to the item carousel.
                    if (confirmChoice == 0) {
                        trySpend(tabGroups[hintX][hintY], true);
                        saveRecord();
                    }
                    hintWidth = 2;
                    hudDirty = 16384;
                }
                if ((keysPressed & 0x100000) != 0) {
                    hintWidth = 2;
                    hudDirty = 16384;
                }
                break;
        }
    }

    /**
     * Repaints the whole menu screen, but only while bit 16384 of flags is set. It works out the
     * selected item's tier, price and affordability and then draws the carousels, texts, level
     * pips and soft keys for the current hintWidth.
     */
    private final void paintUpgradeShop(Graphics graphics) {
        if ((hudDirty & 16384) != 0) {
            // Next purchasable tier of the selected item, or -1 when nothing can be bought; it
            // selects the price, requirement and text columns below.
            int upgradeTier = -1;
            // Starts true and is cleared whenever the price, the coin requirement or the item
            // state rules out a purchase; the pips and soft keys read it afterwards.
            boolean canAfford = true;
            long upgradePrice = 0L;
            // The palette of font 2 is saved here so that each colour change below can be undone
            // with it.
            int savedPalette = sprites[2].getPalette();
            graphics.setColor(858189);
            graphics.fillRect(0, 0, 240, 320);
            if (hintWidth == 3) {
                drawOpeningPanel(graphics, 1, 0, 100, 0, 160, false, false);
            } else {
                // Outside the confirmation dialog, the gauge geometry follows hintTimer; at hintTimer 30
                // the third argument is 100 + 5 + 120 = 225 and the fifth is 130 - 30 - 20 = 80.
                drawOpeningPanel(graphics, -1, -1, 100 + 5 + 4 * hintTimer, 0, 130 - hintTimer - 20, false, false);
            }
            switch (hintWidth) {
                case 1:
                    graphics.setColor(-579285981);
                    graphics.fillRect(0, 89 + 5, 240, 14);
                    break;
                case 2:
                    // Kind 0 always offers tier 0; kind 1 offers tier 0 only while its saveBuffer
                    // level is 0; kind 3 offers the owned level as the next tier until that level
                    // reaches 3.
                    switch (shopTable[tabGroups[hintX][hintY]][2]) {
                        case 0:
                            upgradeTier = 0;
                            break;
                        case 1:
                            if (saveBuffer[tabGroups[hintX][hintY]] == 0) {
                                upgradeTier = 0;
                                break;
                            } else {
                                upgradeTier = -1;
                                break;
                            }
                        case 3:
                            if (saveBuffer[tabGroups[hintX][hintY]] == 3) {
                                upgradeTier = -1;
                                break;
                            } else {
                                upgradeTier = saveBuffer[tabGroups[hintX][hintY]];
                                break;
                            }
                    }
                    if (shopTable[tabGroups[hintX][hintY]][2] == 0 && savedLives == 99) {
                        upgradeTier = -1;
                        canAfford = false;
                    }
                    // Only used when upgradeTier is at least 0; tier 1, for example, reads column
                    // 4, and a stored 12 gives a price of 12000.
                    upgradePrice = shopTable[tabGroups[hintX][hintY]][3 + upgradeTier] * 1000;
                    graphics.setColor(-579285981);
                    graphics.fillRect(0, 34, 240, 14);
                    graphics.fillRect(0, 36 + 105, 240, 14);
                    if (upgradeTier >= 0) {
                        sprites[9].drawFrameAt(graphics, 20, 135, 163, 0);
                        sprites[9].drawFrameAt(graphics, 21, 25, 163, 0);
                        break;
                    }
                    break;
            }
            graphics.drawImage(helpImage, (backdropX >> 8) + hintTimer - 18, 320, Graphics.BOTTOM | Graphics.RIGHT);
            // The condition reduces to elapsedMs < 1000, so the screen stops after the backdrop;
            // the return also skips the reset of flags at the end, so the next call repaints
            // again.
            if ((textIndex > 0 || stateTime < 1000L) && stateTime < 1000L) {
                return;
            }
            // Coins the player has, compared below against each item's coin requirement.
            int rawCoins = countUnlocked();
            // The score and coin header is drawn only once the first screen has finished sliding
            // to 30.
            if (hintTimer == 30) {
                sprites[9].drawFrameAt(graphics, 22, 0, 0, 0);
                sprites[9].drawFrameAt(graphics, 19, 154, 0, 0);
                sprites[2].setPalette(1);
                sprites[2].drawUtf8String("" + applyTextPrefix(formatScore(storedScore)), 209, 8, 10);
                sprites[22].drawFrameAt(graphics, 0, 15, 8, 0);
                sprites[2].drawUtf8String("X " + rawCoins, 28, 8, 6);
                sprites[2].setPalette(savedPalette);
            }
            // Markers at x -40, 30, 170, 240 and 310, shifted by the slide offset, stand for
            // neighbouring entries that exist. The centre slot at 100 uses frame 1 at rest and
            // frame 4 while sliding.
            if (hintWidth != 3) {
                if (hintWidth == 1 && hintX > 1) {
                    sprites[9].drawFrameAt(graphics, 4, -40 + hintHeight, 270, 0);
                } else if (hintWidth == 2 && hintY > 1) {
                    sprites[9].drawFrameAt(graphics, 4, -40 + hintHeight, 220, 0);
                }
                if (hintWidth == 1 && hintX > 0) {
                    sprites[9].drawFrameAt(graphics, 4, 30 + hintHeight, 270, 0);
                } else if (hintWidth == 2 && hintY > 0) {
                    sprites[9].drawFrameAt(graphics, 4, 30 + hintHeight, 220, 0);
                }
                if (hintWidth == 1 && hintX < tabOrder.length - 1) {
                    sprites[9].drawFrameAt(graphics, 4, 140 + 30 + hintHeight, 270, 0);
                } else if (hintWidth == 2 && hintY < tabGroups[hintX].length - 1) {
                    sprites[9].drawFrameAt(graphics, 4, 140 + 30 + hintHeight, 220, 0);
                }
                if (hintWidth == 1 && hintX < tabOrder.length - 2) {
                    sprites[9].drawFrameAt(graphics, 4, 140 + 30 + 70 + hintHeight, 270, 0);
                } else if (hintWidth == 2 && hintY < tabGroups[hintX].length - 2) {
                    sprites[9].drawFrameAt(graphics, 4, 140 + 30 + 70 + hintHeight, 220, 0);
                }
                if (hintWidth == 1 && hintX < tabOrder.length - 3) {
                    sprites[9].drawFrameAt(graphics, 4, 140 + 30 + 70 + 70 + hintHeight, 270, 0);
                } else if (hintWidth == 2 && hintY < tabGroups[hintX].length - 3) {
                    sprites[9].drawFrameAt(graphics, 4, 140 + 30 + 70 + 70 + hintHeight, 220, 0);
                }
                if (hintWidth == 1 && hintX < tabOrder.length - 4) {
                    sprites[9].drawFrameAt(graphics, 4, 140 + 30 + 70 + 70 + 70 + hintHeight, 270, 0);
                } else if (hintWidth == 2 && hintY < tabGroups[hintX].length - 4) {
                    sprites[9].drawFrameAt(graphics, 4, 140 + 30 + 70 + 70 + 70 + hintHeight, 220, 0);
                }
                if (hintWidth == 1) {
                    if (hintHeight == 0) {
                        sprites[9].drawFrameAt(graphics, 1, 100 + hintHeight, 270, 0);
                        if (hintX > 0) {
                            // The side arrows appear only at rest and only toward directions that
                            // still have entries.
                            sprites[9].drawFrameAt(graphics, 12, 76 - arrowBob + 2, 270, 0);
                        }
                        if (hintX < tabOrder.length - 1) {
                            sprites[9].drawFrameAt(graphics, 11, 125 + arrowBob - 4, 270, 0);
                        }
                    } else {
                        sprites[9].drawFrameAt(graphics, 4, 100 + hintHeight, 270, 0);
                    }
                } else if (hintWidth == 2) {
                    if (hintHeight == 0) {
                        sprites[9].drawFrameAt(graphics, 1, 100 + hintHeight, 220, 0);
                        if (hintY > 0) {
                            sprites[9].drawFrameAt(graphics, 12, 76 - arrowBob + 2, 220, 0);
                        }
                        if (hintY < tabGroups[hintX].length - 1) {
                            sprites[9].drawFrameAt(graphics, 11, 125 + arrowBob - 4, 220, 0);
                        }
                    } else {
                        sprites[9].drawFrameAt(graphics, 4, 100 + hintHeight, 220, 0);
                    }
                }
            }
            if (hintWidth == 0) {
                if (hintTimer == 0) {
                    sprites[2].setLineSpacing(2);
                    // Each wrapped paragraph is laid out by wrapText first, because drawWrapped is
                    // passed the break table Font.lineBreaks that the wrap fills in.
                    sprites[2].wrapText(getText(264), 240 - 30, 320);
                    try {
                        sprites[2].drawWrapped(graphics, new String(getText(264), "UTF-8").getBytes("UTF-8"), Font.lineBreaks, 10, 130 + 0, 0, -1, 6);
                    } catch (Exception e2) {
                    }
                }
            } else if (hintWidth == 2) {
                try {
                    sprites[3].setPalette(10);
                    // Title chunk ids are 461 plus the item id, so they follow item ids directly
                    // rather than going through textIds.
                    sprites[3].drawText(getText(461 + tabGroups[hintX][hintY]), 8, 40, 6);
                    sprites[3].drawUtf8String(new String(getText(611), "UTF-8"), 8, 148, 6);
                    sprites[3].setPalette(savedPalette);
                } catch (Exception e3) {
                }
                sprites[2].setLineSpacing(2);
                sprites[2].wrapText(getText(textIds[tabGroups[hintX][hintY]]), 240 - 7, 320);
                try {
                    sprites[2].drawWrapped(graphics, new String(getText(textIds[tabGroups[hintX][hintY]]), "UTF-8").getBytes("UTF-8"), Font.lineBreaks, 7, 49, 0, -1, 20);
                } catch (Exception e4) {
                }
                if (upgradeTier >= 0) {
                    // The tier text is the chunk after the description plus the tier; for item 1
                    // (description 407) at tier 2, that is chunk 410.
                    sprites[2].wrapText(getText(1 + textIds[tabGroups[hintX][hintY]] + upgradeTier), 240 - 30 + hintTimer, 320);
                    try {
                        sprites[2].drawWrapped(graphics, new String(getText(1 + textIds[tabGroups[hintX][hintY]] + upgradeTier), "UTF-8").getBytes("UTF-8"), Font.lineBreaks, 7, 95, 0, -1, 20);
                    } catch (Exception e5) {
                    }
                    // The price is drawn in palette 8 when score is short and in palette 1
                    // otherwise; a shortfall also clears canAfford.
                    if (upgradePrice > storedScore) {
                        sprites[2].setPalette(8);
                        canAfford = false;
                    } else {
                        sprites[2].setPalette(1);
                    }
                    sprites[2].drawUtf8String(" " + applyTextPrefix(formatScore(shopTable[tabGroups[hintX][hintY]][3 + upgradeTier] * 1000)), 60 + 31, 140 + 27, 6);
                    sprites[2].setPalette(savedPalette);
                    // The coin requirement is five eighths of the stat, capped at 35; a stat of 40
                    // gives 200 / 8 = 25, and a stat of 64 gives 40, which the cap lowers to 35.
                    int requiredCoins = (shopTable[tabGroups[hintX][hintY]][6 + upgradeTier] * 5) / 8;
                    if (requiredCoins > 35) {
                        requiredCoins = 35;
                    }
                    if (rawCoins < requiredCoins) {
                        sprites[22].drawFrameAt(graphics, 1, 15, 140 + 27, 0);
                        sprites[2].setPalette(8);
                        canAfford = false;
                    } else {
                        sprites[22].drawFrameAt(graphics, 0, 15, 140 + 27, 0);
                        sprites[2].setPalette(1);
                    }
                    sprites[2].drawUtf8String("X " + requiredCoins, 25, 140 + 27, 6);
                    sprites[2].setPalette(savedPalette);
                } else {
                    // With no tier left, the item shows chunk 274 when its kind is 0 and chunk 266
                    // otherwise, and it can never be bought.
                    canAfford = false;
                    if (shopTable[tabGroups[hintX][hintY]][2] == 0) {
                        try {
                            sprites[2].wrapText(getText(274), 240 - 30 + hintTimer, 320);
                            sprites[2].drawWrapped(graphics, new String(getText(274), "UTF-8").getBytes("UTF-8"), Font.lineBreaks, 10, 140 + 25, 0, -1, 20);
                        } catch (Exception e6) {
                        }
                    } else {
                        sprites[2].drawText(getText(266), 10, 140 + 25, 20);
                    }
                }
                // Eight slots at x = -40 + 70 * itemSlot plus the offset, so slot 2 sits at x 100 and
                // shows the selected entry; for example, hintY 1 places entry 0 at x 30 and
                // entry 2 at x 170.
                for (int itemSlot = 0; itemSlot < 8; itemSlot++) {
                    if ((itemSlot - 2) + hintY >= 0 && (itemSlot - 2) + hintY < tabGroups[hintX].length) {
                        int iconY = 270 - 50;
                        // The selected item is drawn 5 pixels higher only at rest and only for
                        // upgradable kinds, that is, kind greater than 0.
                        if (itemSlot == 2 && hintHeight == 0 && shopTable[tabGroups[hintX][hintY]][2] > 0) {
                            iconY = 215;
                        }
                        // Sprite 44 frames 4 and above are item icons, offset by the item id;
                        // frames 0..3 are the category icons drawn in the category carousel.
                        sprites[44].drawFrameAt(graphics, 4 + tabGroups[hintX][(((itemSlot + hintY) + tabGroups[hintX].length) - 2) % tabGroups[hintX].length], (-40 + (70 * itemSlot)) + hintHeight, iconY, 0);
                    }
                }
                if (hintHeight == 0) {
                    // Level pips: owned levels use frame 0. The next level uses frame 1, 2 or 3
                    // when affordable and frame 4, 5 or 6 otherwise, and the levels after it use 5
                    // and 6. Kind 3 places its three pips at x 83, 100 and 117.
                    switch (shopTable[tabGroups[hintX][hintY]][2]) {
                        case 1:
                            if (saveBuffer[tabGroups[hintX][hintY]] == 1) {
                                sprites[43].drawFrameAt(graphics, 0, 100, 220, 0);
                                break;
                            } else if (canAfford) {
                                sprites[43].drawFrameAt(graphics, 1, 100, 220, 0);
                                break;
                            } else {
                                sprites[43].drawFrameAt(graphics, 4, 100, 220, 0);
                                break;
                            }
                        case 3:
                            if (saveBuffer[tabGroups[hintX][hintY]] == 3) {
                                sprites[43].drawFrameAt(graphics, 0, 100 - 17, 220, 0);
                                sprites[43].drawFrameAt(graphics, 0, 100, 220, 0);
                                sprites[43].drawFrameAt(graphics, 0, 100 + 17, 220, 0);
                                break;
                            } else if (saveBuffer[tabGroups[hintX][hintY]] == 2) {
                                sprites[43].drawFrameAt(graphics, 0, 100 - 17, 220, 0);
                                sprites[43].drawFrameAt(graphics, 0, 100, 220, 0);
                                if (canAfford) {
                                    sprites[43].drawFrameAt(graphics, 3, 100 + 17, 220, 0);
                                    break;
                                } else {
                                    sprites[43].drawFrameAt(graphics, 6, 100 + 17, 220, 0);
                                    break;
                                }
                            } else if (saveBuffer[tabGroups[hintX][hintY]] == 1) {
                                sprites[43].drawFrameAt(graphics, 0, 100 - 17, 220, 0);
                                sprites[43].drawFrameAt(graphics, 6, 100 + 17, 220, 0);
                                if (canAfford) {
                                    sprites[43].drawFrameAt(graphics, 2, 100, 220, 0);
                                    break;
                                } else {
                                    sprites[43].drawFrameAt(graphics, 5, 100, 220, 0);
                                    break;
                                }
                            } else if (saveBuffer[tabGroups[hintX][hintY]] == 0) {
                                sprites[43].drawFrameAt(graphics, 5, 100, 220, 0);
                                sprites[43].drawFrameAt(graphics, 6, 100 + 17, 220, 0);
                                if (canAfford) {
                                    sprites[43].drawFrameAt(graphics, 1, 100 - 17, 220, 0);
                                    break;
                                } else {
                                    sprites[43].drawFrameAt(graphics, 4, 100 - 17, 220, 0);
                                    break;
                                }
                            } else {
                                break;
                            }
                    }
                }
                graphics.setColor(-579285981);
                graphics.fillRect(76, 11 + 240, 48, 38);
                // Redraws the current category icon over a filled box at the centre of the lower
                // strip, so the item screen still shows which category is open.
                sprites[44].drawFrameAt(graphics, hintX, 100, 270, 0);
            } else if (hintWidth == 1) {
                try {
                    sprites[2].setLineSpacing(2);
                    sprites[2].wrapText(getText(394), 240 - 7, 320);
                    sprites[2].drawWrapped(graphics, new String(getText(394), "UTF-8").getBytes("UTF-8"), Font.lineBreaks, 10, 30 + 0, 0, -1, 20);
                    // Category body text is chunk 399 + hintX and its title is 395 +
                    // hintX, so four categories use chunks 395..402.
                    sprites[2].wrapText(getText(399 + hintX), 240 - 70, 320);
                    sprites[2].drawWrapped(graphics, new String(getText(399 + hintX), "UTF-8").getBytes("UTF-8"), Font.lineBreaks, 10, 120 + 0, 0, -1, 20);
                } catch (Exception e7) {
                }
                sprites[3].setPalette(10);
                sprites[3].drawText(getText(395 + hintX), 8, 100, 6);
                sprites[3].setPalette(savedPalette);
                // Same eight-slot layout as the item carousel, but with category icons at y 270.
                for (int categorySlot = 0; categorySlot < 8; categorySlot++) {
                    if ((categorySlot - 2) + hintX >= 0 && (categorySlot - 2) + hintX < tabOrder.length) {
                        sprites[44].drawFrameAt(graphics, (((categorySlot + hintX) + tabOrder.length) - 2) % tabOrder.length, (-40 + (70 * categorySlot)) + hintHeight, 270, 0);
                    }
                }
            }
            if (hintWidth == 3) {
                sprites[2].drawText(getText(0), 70, 120, 17);
                // The (25 * choice * 320) / 320 terms equal 25 * choice, so choice 1 swaps the two
                // row frames: frame 6 moves to y 185 and frame 24 to y 160.
                sprites[9].drawFrameAt(graphics, 6, 76, 160 + ((((25 * confirmChoice) * 320) / 320) + 0), 0);
                sprites[9].drawFrameAt(graphics, 24, 76, 185 - ((((25 * confirmChoice) * 320) / 320) + 0), 0);
                if (confirmChoice == 0) {
                    // The cursor sits at 169 + scrollOffset for choice 0 and at 175 - scrollOffset
                    // for choice 1.
                    sprites[9].drawFrameAt(graphics, 10, 110, ((169 + (((25 * confirmChoice) * 320) / 320)) + 0) + arrowBob, 0);
                } else {
                    sprites[9].drawFrameAt(graphics, 9, 110, ((150 + (((25 * confirmChoice) * 320) / 320)) + 0) - arrowBob, 0);
                }
                // The highlighted row is drawn with font 3 and the other row with font 2; chunk 1
                // always sits at y 160 and chunk 2 at y 185.
                if (confirmChoice == 0) {
                    sprites[3].drawText(getText(1), 76, 160, 3);
                    sprites[2].drawText(getText(2), 76, 185, 3);
                } else {
                    sprites[3].drawText(getText(2), 76, 185, 3);
                    sprites[2].drawText(getText(1), 76, 160, 3);
                }
            }
            if (hintWidth == 2) {
                // Soft key label 3 is used whenever the item cannot be bought; otherwise the label
                // depends on the kind, with kinds 1 and 3 sharing one.
                if (upgradeTier < 0 || !canAfford) {
                    drawSoftKeys(graphics, 49, 3);
                } else {
                    switch (shopTable[tabGroups[hintX][hintY]][2]) {
                        case 0:
                            drawSoftKeys(graphics, 49, 480);
                            break;
                        case 1:
                        case 3:
                            drawSoftKeys(graphics, 49, 479);
                            break;
                    }
                }
            } else if (hintWidth == 1) {
                drawSoftKeys(graphics, 49, 50);
            } else if (hintWidth == 3) {
                drawSoftKeys(graphics, 49, 50);
            } else if (hintWidth == 0) {
                drawSoftKeys(graphics, 49, 51);
            }
            sprites[3].drawText(getText(99), 120 + 0, 320, 33);
        }
        // Reached on every path except the early return above, so one repaint uses up one redraw
        // request.
        hudDirty = 1;
    }

    /**
     * Prepares the shop: it starts on page 0 with the first buyable slot selected, then loads
     * twenty sprites from the /sm pack before closing it.
     */
    private static final void enterShop() {
        rightSoftKey = 3;
        leftSoftKey = 49;
        tabIndex = 0;
        // Must be -1 before the scan, because findNextBuyable starts looking at selected + 1; this
        // way slot 0 is checked.
        tabOffset = -1;
        tabOffset = findNextBuyable();
        loadResource("/sm", true);
        // 32 - 4 - 8 leaves 20 iterations, so loadSprite receives first arguments 23..42 and
        // second arguments 10..29.
        int spriteCount = 32;
        spriteCount -= 4;
        spriteCount -= 8;
        for (int index = 0; index < spriteCount; index++) {
            loadSprite(23 + index, index + 10, 0);
        }
        clearResource();
    }

    /**
     * Handles one frame of shop input. The key checks are separate ifs, so several bits set in the
     * same frame are all handled in this order.
     */
    private static final void handleShopInput() {
        tabTimer = 0;
        // Counts the unbought entries on this page that score can pay for; an entry's price is
        // 100000 + 25000 * its overall index, so index 5 costs 225000.
        for (int i = 0; i < 4; i++) {
            int idx = i + (tabIndex * 4);
            if (!giftsOwned[idx] && storedScore >= 100000 + (25000 * idx)) {
                tabTimer++;
            }
        }
        int ownedInPage = 0;
        for (int pageSlot = 0; pageSlot < 4; pageSlot++) {
            if (giftsOwned[pageSlot + (4 * tabIndex)]) {
                ownedInPage++;
            }
        }
        if ((keysPressed & 0x100000) != 0) {
            // Leaving does not return from this method, so the checks below still run on this
            // frame.
            musicPlaying = true;
            textVisible = false;
            leaveShop();
        }
        if ((keysPressed & 0x1008) != 0) {
            // Pages wrap from 4 to 0, and the selection is then rescanned from slot 0 of the new
            // page.
            tabIndex = (tabIndex + 1) % 5;
            tabOffset = -1;
            tabOffset = findNextBuyable();
        }
        if ((keysPressed & 0x810) != 0 || (keysPressed & 0x80000) != 0) {
            if (tabOffset >= 0) {
                // A purchase sets the flag, takes the price from score, adds it to careerStats[15]
                // and saves at once.
                giftsOwned[tabOffset + (tabIndex * 4)] = true;
                storedScore -= (long) (100000 + (25000 * (tabOffset + (tabIndex * 4))));
                careerStats[15] = careerStats[15] + ((long) (100000 + (25000 * (tabOffset + (tabIndex * 4)))));
                saveRecord();
                // The first scan continues after the bought slot. If it finds nothing, selected is
                // now -1, so the second scan starts at slot 0 and can reach cheaper slots to the
                // left.
                tabOffset = findNextBuyable();
                if (tabOffset == -1) {
                    tabOffset = findNextBuyable();
                }
            } else if (ownedInPage == 4) {
                showMessage(pauseIds[tabIndex]);
            }
        }
        if ((keysPressed & 0x404) != 0) {
            // Adding 5 before subtracting keeps the value non-negative, so page 0 wraps to 4.
            tabIndex = (tabIndex + 5) - 1;
            tabIndex %= 5;
            tabOffset = -1;
            tabOffset = findNextBuyable();
        }
        if ((keysPressed & 0x4002) != 0) {
            // Moving the selection keeps the current slot when no later buyable slot exists.
            int next = findNextBuyable();
            if (next >= 0) {
                tabOffset = next;
            }
        }
        if ((keysPressed & 0x101) != 0) {
            int prev = findPrevBuyable();
            if (prev >= 0) {
                tabOffset = prev;
            }
        }
    }

    /**
     * Returns the first slot after selected on the current page that is unbought and affordable,
     * or -1. When selected is -1 the scan covers slots 0..3.
     */
    private static final int findNextBuyable() {
        int start = tabOffset;
        for (int pageSlot = start + 1; pageSlot < 4; pageSlot++) {
            int idx = pageSlot + (tabIndex * 4);
            if (!giftsOwned[idx] && storedScore >= 100000 + (25000 * idx)) {
                return pageSlot;
            }
        }
        return -1;
    }

    private static final int findPrevBuyable() {
        int start = tabOffset;
        // A selection of -1 is treated as 4, so a backward scan with nothing selected starts at
        // slot 3.
        if (start < 0) {
            start = 4;
        }
        // Uses the same buyability test as findNextBuyable, walking down to slot 0 and returning
        // -1 when no slot passes.
        for (int pageSlot = start - 1; pageSlot >= 0; pageSlot--) {
            int idx = pageSlot + (tabIndex * 4);
            if (!giftsOwned[idx] && storedScore >= 100000 + (25000 * idx)) {
                return pageSlot;
            }
        }
        return -1;
    }



    private void paintTitleScreen(Graphics g) {
        // Clears to black and centres the splash (anchor 3 is HCENTER|VCENTER); the bar spans y
        // 268..282, so the prompt drawn at y 275 sits in its middle (268 + 14/2).
        g.setClip(0, 0, WIDTH, HEIGHT);
        g.setColor(0x000000);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.drawImage(
                splashImage,
                WIDTH / 2,
                HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);

        g.setColor(0x99080873); // translucent bar behind the prompt
        g.setClip(0, 0, WIDTH, HEIGHT);
        g.fillRect(17, 268, 235, 14);

        if (blinkEvery(500L) ) {
            sprites[2].drawUtf8String(getString(101),
                    WIDTH / 2, 275, 3);
        }
    }

    private final void paintShop(Graphics g) {
        // ---- background -----------------------------------------------
        g.setColor(0x0D184D);
        g.fillRect(0, 0, WIDTH, HEIGHT);

        drawOpeningPanel(g, 0, 0, 260, 0, 0x94, false, false);

        // ---- splash intro
        if (stateTime < _1SEC) return;
        // Reached only once elapsedMs is at least _1SEC, so for the first second only the
        // background and gauge show; the title id is 0x62 on page 4, otherwise 0x5B+tabIndex
        // (page 2 gives 0x5D).
        g.setColor(0xFF006097);
        // top header
        g.fillRect(20, 24, 200, 21);
                // centred title
                sprites[3].drawText(
                    getText(tabIndex == 4 ? 0x62 : (0x5B + tabIndex)),
                    WIDTH / 2, 34, 3);

                // arrows
                sprites[9].drawFrameAt(g, 12, 20 - arrowBob, 34, 0);
                // The arrows move apart as scrollOffset grows, the left one at 20-scrollOffset and
                // the right one at 220+scrollOffset, so they bob symmetrically.
                sprites[9].drawFrameAt(g, 11, 220 + arrowBob, 34, 0);

                sprites[9].drawFrameAt(g, 19, 186, 4, 0);

                // top-right coins
                sprites[2].drawUtf8String(applyTextPrefix(formatScore(storedScore)),
                        228, 0 + 10, 10);

                // 4 items per page
                for (int i = 0; i < 4; i++) {
                    // textOffset is 12 on page 4 and 0 elsewhere, so the name id is
                    // 0x114+itemAbsIdx+textOffset; page 4 slot 0 gives 0x114+16+12 = 0x114+28, and
                    // page 1 slot 2 gives 0x114+6.
                    int textOffset = (tabIndex == 4 ? 3 : 0) * 4;
                    // Ranges 0..19; it also picks the icon sprites[0x17+itemAbsIdx], so sprites
                    // needs at least 43 entries.
                    int itemAbsIdx = (tabIndex) * 4 + i;

                    // Icon box, brighter once the item is owned
                    if(giftsOwned[itemAbsIdx]){
                        g.setColor(0xFF006097);
                        // Rows are 50 px apart and the icon box of row i spans y 50+50i to 80+50i;
                        // row 0 runs 50..80 and row 3 runs 200..230.
                        g.fillRect(12, 65 + i * 50 - 15, 36, 30);
                        sprites[0x17 + itemAbsIdx].drawFrameAt(g, 0, 0x1E, 65 + i * 50 - 21 + 7, 0);
                    }else{
                        g.setColor(0xFF210C42);
                        g.fillRect(12, 65 + i * 50 - 15, 36, 30);
                        sprites[0x17 + itemAbsIdx].drawFrameAt(g, 0, 0x1E, 65 + i * 50 - 21 + 7, 0);
                    }

                    if(i == tabOffset) {
                        g.setColor(0xFF006097);
                        // The highlight bar starts at y 52+50i, x 58, and is 173 px wide (0xAD).
                        g.fillRect(58, 0x34 + i * 0x32, 0xAD, 30);

                        // up/down arrows where another item can be selected
                        if (findPrevBuyable() != -1) {
                            // The up and down arrows appear only when prevSelectableItem or
                            // findNextBuyable return something other than -1, and they bob with
                            // scrollOffset.
                            sprites[9].drawFrameAt(g, 9, 206, 0x34 + i * 0x32 - arrowBob, 0);
                        }
                        if (findNextBuyable() != -1) {
                            sprites[9].drawFrameAt(g, 10, 206, 0x34 + i * 0x32 + 0x1E - 1 + arrowBob, 0);
                        }
                    }
                    if(tabOffset >= 0) {
                        rightSoftKey = 480;
                    }else {
                        rightSoftKey = 3;
                    }
                    sprites[2].setLineSpacing(2);

                    // Item name, wrapped
                    int textX = 64;
                    int textY = 0 + 0x34 + i * 0x32 + 2;

                    int maxWidth = 0x00A3;

                    short[] lines = sprites[2].wrapText(getText(0x114 + itemAbsIdx + textOffset), maxWidth, 50);
                    sprites[2].drawLines(getText(0x114 + itemAbsIdx + textOffset), lines, textX, textY, 0, -1, 20);

                    int tabForTotal = (tabIndex == 4 ? 7 : tabIndex) * 4 + i;
                    // Prices rise linearly with the absolute index: item 0 costs 100000, item 5
                    // costs 225000 and item 19 costs 575000.
                    int itemPrice = 100000 + 25000 * itemAbsIdx;
                    int priceY = 0 + 0x34 + i * 0x32 + 30 - 3;
                    // Owned items show text 0x267 in place of a price; an unowned selected item
                    // also gets text 0x268 at the right edge, next to its price.
                    if (giftsOwned[itemAbsIdx]) {
                        sprites[2].drawText(getText(0x267), 63, priceY, 36);
                    } else if (i == tabOffset) {
                        try { sprites[3].drawUtf8String(new String(getText(0x268), "UTF-8"), 226, 0x34 + i * 0x32 + 30, 40); } catch (Exception e) {}
                        sprites[2].drawUtf8String(applyTextPrefix(formatScore(itemPrice)),
                                63, priceY, 36);
                    } else {
                        sprites[2].drawUtf8String(applyTextPrefix(formatScore(itemPrice)),
                                63, priceY, 36);
                    }
                }

                // Centered button
                sprites[3].drawText(
                    getText(pauseIds[tabIndex]),
                    WIDTH / 2, HEIGHT - 76, 3);
                // Counts owned items on the current page to choose between the all-owned text
                // (0x265) and text 0x261.
                int ownedCount = 0;

                for (int pageSlot = 0; pageSlot < 4; pageSlot++) {
                    if(giftsOwned[pageSlot + tabIndex*4]){
                        ownedCount++;
                    }
                }
                if(ownedCount == 4){
                        try { sprites[2].drawUtf8String(new String(getText(0x265), "UTF-8"), WIDTH / 2, HEIGHT - 56, 3); } catch (Exception e) {}
                    rightSoftKey = 25;
                }else{
                    // The font's palette is saved so that the switch to palette 11 for this line
                    // does not carry over to later draws with sprites[3].
                    int savedPalette = sprites[3].getPalette();
                    try {
                       sprites[3].setPalette(11);
                    sprites[3].drawUtf8String(
                    new String(getText(0x261), "UTF-8"),
                    WIDTH / 2, HEIGHT - 56, 3);
                    sprites[3].setPalette(savedPalette);
                    } catch (Exception e) {}
                }
                // Page indicator
                sprites[2].drawUtf8String((tabIndex + 1) + " / " + 5, WIDTH - 40, HEIGHT - 30, 3);
                drawSoftKeys(g, leftSoftKey, rightSoftKey);
    }

    /**
     * Copies every pixel out with getRGB, resamples it, and builds the result with alpha
     * processing enabled so that transparent pixels stay transparent.
     */
    static final Image scaleImage(Image src, int newW, int newH)
    {
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        int[] srcRgb = new int[srcW * srcH];
        src.getRGB(srcRgb, 0, srcW, 0, 0, srcW, srcH);
        int[] dstRgb = GameState.resampleArgb(srcRgb, srcW, srcH, newW, newH);
        return Image.createRGBImage(dstRgb, newW, newH, true);
    }

    // Nearest-neighbour resampling of ARGB pixels
    static final int[] resampleArgb(int[] src, int srcW, int srcH, int dstW, int dstH)
    {
        int[] dst = new int[dstW * dstH];
        for (int dy = 0; dy < dstH; dy++) {
            // Integer division floors, so sy stays below srcH for every dy < dstH; doubling a
            // height of 2 to 4 maps rows 0,1,2,3 to 0,0,1,1, and halving 100 to 50 maps dy 10 to
            // sy 20.
            int sy = dy * srcH / dstH;
            for (int dx = 0; dx < dstW; dx++) {
                int sx = dx * srcW / dstW;
                dst[dy * dstW + dx] = src[sy * srcW + sx];
            }
        }
        return dst;
    }

    private void updateTitleScreen()
    {
        // Any set bit of the 0x810 mask triggers the exit; otherwise nothing changes.
        if ( ( keysPressed & 0x810 ) != 0 )
        {
            activateScreen(mainMenuIds,1);
            setGameState(3);
            // Clears the splash reference once the state has switched, so the image is no longer
            // held by this class.
            splashImage = null;
            return;
        }
    }

	/** Returns base plus a random offset below range, e.g. randomRange(6, 5) gives 6 to 10 (a tile ref for addBlock). */
	static final int randomRange(int base, int range) {
		return base + randomInt(range);
	}

	/** Prepares a fresh attempt from the menu: stage index, lives from savedLives in mode 9 (3 otherwise), streak counter reset. */
	private static final void resetLevel(int stage) {
		level = stage;
		// Mode 9 carries the lives bought or kept in savedLives; every other mode starts with 3.
		if (gameKind == 9 && savedLives > 0) {
			remainingLives = savedLives;
		} else {
			remainingLives = 3;
		}
		// bonusCount is the run's streak of cleared levels, which updateStats raises and compares
		// with the best streak, so a new attempt starts it again from zero.
		paintCount = 0;
		roundEndAction = -1;
		roundEndTicks = 0;
	}

	/** Opens the level grid (screen 26 follows) on the cell last played: mode 9 and the selection at resumeCell. */
	private static final void startGame() {
		gameKind = 9;
		// A cell number becomes a grid index at seven cells per row of ten, the reverse of
		// handleKeys: cell 17 gives selection 2*10+3 = 23.
		int cell = resumeCell;
		if (cell < 0 || cell > 55) {
			cell = 0;
		}
		currentCell = cell;
		level = cell / 7;
		if (level > 7) {
			level = 7;
		}
		activateScreen(activeMenu, cell / 7 * 10 + cell % 7);
	}

	/** Icon menus: a text row at index 1 over the choices (dialog menus). They open at selection 2 and sit at y 176. */
	private static final boolean isIconMenu(int[] menu) {
		return menu == exitMenuIds || menu == soundMenuIds || menu == shopMenuIds || menu == skillMenuIds || menu == aboutMenuIds || menu == rankMenuIds || menu == resultMenuIds || menu == helpMenuIds || menu == saveMenuIds;
	}

	/** Screen 27: after a short delay a key consumes the head dialog message; with none left, play goes back to screen 14. */
	private final void updateDialog() {
		// musicId was set to 0 by setGameState(27) and counts ticks on this screen.
		if (musicId < 10) {
			++musicId;
		}
		if (dialogCount <= 0) {
			setGameState(14);
			return;
		}
		if (musicId >= 9 && (keysPressed & 0x180810) != 0) {
			// Drops the head and moves the waiting messages one slot forward.
			for (int i = 0; i < dialogCount - 1; i++) {
				dialogTexts[i] = dialogTexts[i + 1];
				dialogBoxes[i] = dialogBoxes[i + 1];
				dialogSources[i] = dialogSources[i + 1];
			}
			dialogCount--;
			dialogTexts[dialogCount] = null;
			dialogBoxes[dialogCount] = null;
			dialogSources[dialogCount] = null;
			musicId = 0;
			hudDirty |= 0x3e;
			if (dialogCount <= 0) {
				setGameState(14);
			}
		}
	}

	/** Draws the head queued dialog message: a frame around its rectangle and its wrapped text in a box at the other half of the screen. */
	private static final void drawDialogs(Graphics g) {
		if (dialogCount <= 0 || dialogBoxes[0] == null) {
			return;
		}
		int[] box = dialogBoxes[0];
		g.setClip(0, 0, 240, 320);
		g.setColor(0xFFFF00);
		g.drawRect(box[0], box[1], box[2] - 1, box[3] - 1);
		if (dialogTexts[0] == null) {
			return;
		}
		// The text box goes just below the marked area when it sits in the top half, just above it
		// otherwise, so it covers neither the marked thing nor the paddle row (y 284-292).
		int height = box[4] + 8;
		int top = (box[1] + box[3] / 2 < 160) ? Math.min(box[1] + box[3] + 4, 280 - height) : Math.max(box[1] - height - 4, 22);
		g.setColor(0x13084A);
		g.fillRect(4, top, 232, height);
		g.setColor(0xFFFFFF);
		g.drawRect(4, top, 231, height - 1);
		try {
			byte[] text = dialogTexts[0].getBytes("UTF-8");
			short[] runs = sprites[2].wrapText(text, 230, 320);
			sprites[2].drawWrapped(g, text, runs, 120, top + 4, 0, -1, 17);
		} catch (Exception e) {
		}
	}

	/** Leaves the shop (screen 29): frees its 20 sprites 23..42 and goes back to the main menu on item 606. */
	private static final void leaveShop() {
		for (int i = 0; i < 20; i++) {
			sprites[23 + i] = null;
		}
		saveRecord();
		activateScreen(mainMenuIds, indexOfItem(mainMenuIds, 606));
		setGameState(3);
	}

	/** Shows text id in the popup (screen 11), which returns to this screen when closed. */
	private static final void showMessage(int id) {
		showPopup(getText(id), false);
	}

	/** Sets the shop page and selects its first buyable slot. */
	private static final void setShopPage(int page) {
		tabIndex = page;
		tabOffset = -1;
		tabOffset = findNextBuyable();
	}

	/** Sets the soft-key label ids (right, left) and the shop key timer. */
	private static final void setSoftKeys(int rightKey, int leftKey, int timer) {
		leftSoftKey = rightKey;
		rightSoftKey = leftKey;
		tabTimer = timer;
	}

	/** Ends a board of mode 10 or another non-campaign mode after its ending: the results page (20, with the +23 bonus of those modes), whose updateCell loads the next board and saves. */
	private static final void showResults() {
		setGameState(20);
	}

	/** Marks the HUD and playfield for redraw at the end of an ending tick. */
	private static final void requestRepaint() {
		showStartPrompt = true;
		hudDirty |= 0x3e;
	}

	/** Draws the balls (actors 0..liveBallCount) in the current clip. */
	private static final void drawBalls(Graphics g) {
		for (int i = 0; i < liveBallCount; i++) {
			if (liveBalls[i] != null) {
				liveBalls[i].render(g, i);
			}
		}
	}

	/** X centre of the menu rows and panel. */
	private static final int menuCenterX() {
		return 120;
	}

	/** Menu animation tick run first by the menu painters: advances the two gauge entities whose animations drawOpeningPanel selects. */
	private static final void advanceFrame() {
		// Both are built on load tick 6 as looping type-1 entities; drawOpeningPanel only sets their
		// animation, so nothing else moves them on.
		if (focusEntity != null) {
			focusEntity.advance();
		}
		if (targetEntity != null) {
			targetEntity.advance();
		}
	}

	/** Playfield layers of the frozen game under the dialog (screen 27): items, particles and bullets, then the queue slots, as renderFrame draws them. */
	private static final void drawPlayfieldLayers(Graphics g) {
		paintItems(g);
		paintEffects(g);
		drawQueueSlots(g);
		// Back to the playfield clip that paintDialog set before the actors.
		g.setClip(0, 20, 240, 300);
	}

	/** Frees the level sprites that advanceLevelLoad loads and releaseAll does not drop itself: queue icons 16/17, 57 and the frame panel 68. */
	private static final void releaseImages() {
		sprites[16] = null;
		sprites[17] = null;
		sprites[57] = null;
		sprites[68] = null;
	}

	/** Empties the entity lists (balls, bullets, explosions, items, shots, sparks, markers) that setupLevel allocates anew next, as freeResources does. */
	private static final void initEntities() {
		liveBallCount = visualEffectCount = enemyCount = fallingItemCount = shownLabelCount = 0;
		playerShotCount = 0;
		burstCount = 0;
	}
}
