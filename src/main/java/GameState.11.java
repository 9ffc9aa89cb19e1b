/*
 * Runs a block-matching game on a Canvas, with all progress, board, input and loading state kept
 * in static fields that every method reads and writes. updateState steps through a loading
 * sequence keyed on tickCount, then shows a splash for three seconds before moving to state 3.
 * updateGame plays one tick: it ends the round when certain keys are pressed or nothing is left,
 * removes at most one actor and one queued entity per tick, applies tilt, and runs the per-frame
 * helpers. updateCell records a finished cell in progress rows of seven cells and saves.
 * mergeBlocks, findBlockAt and findNeighbor work on the tiles grid, which maps columns and rows to
 * indexes in blocks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameState extends Canvas implements Runnable, LifecycleListener {
    /**
     * Replaced during loading with the MIDlet-Version application property.
     */
    static String version = "x.x.x";
    static int menuSelection = 0;
    static int recordPhase = 0;
    static boolean finished = false;
    static int loadStep = 0;
    static boolean timeEnabled = true;
    static int[] stageLimits = {56, 56, 56, 56, 58, 60};
    static long lastFrameTime;
    static int pendingCount = 0;
    /**
     * Indexed by cellIndex and allocated with 100 entries on loading tick 7; updateCell sets an
     * entry when a boss was met.
     */
    static boolean[] unlockedFlags;
    static boolean[] bonusFlags;
    static boolean[] stageFlags;
    static int colorIndex;
    static boolean bonusEnabled = false;
    static int cursor;
    static int difficulty = 1;
    static int score = 0;
    static int cellIndex;
    static int nextCell;
    static boolean paused = false;
    /**
     * updateGame only updates the first two slots; players[0] also gates tilt through its
     * stateFlags and sets the search range in findBlockAt through its level.
     */
    static Actor[] players = new Actor[4];
    static SpriteSheet[] sprites;
    static int fillCount = 0;
    static long startTime;
    static Walker[] actors;
    static int actorCount;
    static int hudValue;
    static byte languageIndex;
    static byte stepCode;
    static byte stageId;
    static long prevStamp = 0L;
    static long nowStamp = 0L;
    static int fontHeight = 16;
    static boolean vibrationEnabled = false;
    static long timeLimit = 180000L;
    static int lives = 2;
    static byte menuState = 0;
    static byte soundVolume = 1;
    static byte startMode;
    static Image backBuffer;
    static int keysPressed = 0;
    static int keysReleased = 0;
    static int keyMask = 0;
    static int lastKey = 0;
    /**
     * Holds one entry per group of seven cells (cellIndex / 7): 1 marks a group as opened, 10
     * marks it complete, and values in between record how far into the group play has reached.
     */
    static short[] tableScript = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
    static byte[] saveBuffer;
    /**
     * Entry 16 is incremented on every updateCell call while bonusEnabled is set.
     */
    static long[] bestTimes = new long[57];
    static int eventCount;
    static long frameDelta = 0L;
    static GameEntity primaryUnit;
    static GameEntity secondaryUnit;
    /**
     * tiles[col][row] holds the index into blocks of the block covering that cell, or a negative
     * value when the cell is empty.
     */
    static short[][] tiles;
    static Block[] blocks;
    static boolean boss;
    static int pendingBonus;
    static int pendingEffects;
    /**
     * A queued entity with params[0] equal to 51 sets boss, and one above 51 sets pendingBonus to
     * params[0] - 51.
     */
    static GameEntity[] queue;
    static int queueSize = 0;
    static int tickCount;
    static int popupState = -1;
    static Image splash;
    static long splashStart = 0L;
    static int screenState = 0;
    static int stageIndex = 0;
    static int hintTimer = -1;
    static int endState = 0;
    /**
     * Each row is one moving path: index 2 is speed, indexes 3 to 10 are four corner points as x,y
     * pairs, 11 is a loop flag, 12 is the segment state and 13/14 are the current position in 8.8
     * fixed point.
     */
    static int[][] levelSprites;
    /**
     * On loading tick 1, entries equal to 35 or 36 get bit 0x20000 ORed in when the matching
     * platform feature is off, so the low value is kept.
     */
    static int[] blockedTiles = {3, 598, 26, 24, 35, 36, 483, 27, 606, 32, 37, 33, 34, 3, 50};
    static int[] unlockTiles = {28, 22, 23, 3, 50};
    static boolean autoAdvance = true;

    /**
     * Runs when a cell ends: it consumes the boss and bonus markers, advances the progress rows in
     * tableScript, picks the next cell or screen state, and always finishes with saveGame.
     */
    private void updateCell() {
        // Only copies the stamp; nowStamp itself is not changed here.
        prevStamp = nowStamp;
        if (bonusEnabled) {
            ++bestTimes[16];
        }

        int progress;
        // A boss marks both the cell itself and its position within the group (cellIndex % 7), and
        // the flag is cleared so the next cell starts without it.
        if (boss) {
            unlockedFlags[cellIndex] = true;
            stageFlags[cellIndex % 7] = true;
            boss = false;
        }

        // pendingBonus is 1-based, so a value of 3 sets bonusFlags[2]; zero means there is nothing
        // to record.
        if (pendingBonus > 0) {
            bonusFlags[pendingBonus - 1] = true;
            pendingBonus = 0;
        }

        // Recording phase 3 skips all progress handling and returns to state 1, but the save at
        // the end still runs.
        if (recordPhase == 3) {
            setState(1);
            autoAdvance = true;
        } else if (cellIndex < 56) {
            // Raises the stored progress only upward and only on stage 9: for cellIndex 9 (group
            // 1, position 2) a stored value of 3 or less becomes 4.
            if (tableScript[cellIndex / 7] <= cellIndex % 7 + 1 && stageId == 9) {
                progress = cellIndex % 7 + 2;
                tableScript[cellIndex / 7] = (short) progress;
            }

            // the last cell of a group of seven completes that group
            if (cellIndex % 7 == 6 && cellIndex != 55) {
                // The next cell is stored and saved at once here, before the group is marked
                // complete.
                if (fillCount < 7) {
                    nextCell = cellIndex + 1;
                    saveGame();
                }

                // The popup is offered only the first time a group completes; a group already at
                // 10 gives -1.
                if (tableScript[cellIndex / 7] < 10) {
                    popupState = cellIndex / 7;
                } else {
                    popupState = -1;
                }

                tableScript[cellIndex / 7] = 10;
                // Groups 0 to 6 open the next group by setting its entry to 1 and advance
                // stageIndex.
                switch (popupState) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        tableScript[popupState + 1] = 1;
                        ++stageIndex;
                        break;
                    case 7:
                        finished = true;
                        break;
                    default:
                        break;
                }

                // Popups are kept only for groups 0 to 3.
                if (popupState >= 4) {
                    popupState = -1;
                }

                // On stage 9 a finished group returns to state 1 with endState 1, or 2 once
                // finished is set.
                if (stageId == 9) {
                    setState(1);
                    endState = 1;
                    if (finished) {
                        endState = 2;
                    }
                }
            } else {
                // This branch also takes cell 55, because the group check above excludes it:
                // stages other than 9 and 10 go back to cell 1, while 9 and 10 step forward one
                // cell.
                if (stageId != 9 && stageId != 10) {
                    cellIndex = 1;
                } else {
                    ++cellIndex;
                }

                setState(13);
                hintTimer = 10;
                // Reaching cell 55 by stepping from 54 marks group 7 complete right away.
                if (cellIndex == 55) {
                    tableScript[cellIndex / 7] = 10;
                }
            }
        } else if (cellIndex == 56) {
            finished = true;
            if (stageId == 9) {
                setState(1);
                endState = 1;
                if (finished) {
                    endState = 2;
                }
            }
        } else {
            setState(1);
            endState = 1;
        }

        // Every path ends here, so a completed group that also took the fillCount branch is saved
        // twice.
        saveGame();
    }

    /**
     * Plays one tick. The input and counters it reads are set elsewhere, and it relies on actors,
     * queue and players being allocated for the stage.
     */
    private void updateGame() {
        // The round ends when any key bit in 0x80810 is pressed or when actors, pending effects
        // and the queue are all empty. Remaining actors score 1000 each and queued entities score
        // 1500 or 300, but nothing is removed here, and the rest of the tick still runs after
        // setState(17).
        if ((keysPressed & 0x80810) != 0 || actorCount == 0 && pendingEffects == 0 && queueSize == 0) {
            if (actorCount != 0) {
                addBonus((long) (actorCount * 1000));
            }

            for (int i = 0; i < queueSize; ++i) {
                if (queue[i].params[0] == 51) {
                    boss = true;
                    addBonus(1500L);
                } else if (queue[i].params[0] > 51) {
                    pendingBonus = queue[i].params[0] - 51;
                    addBonus(1500L);
                } else {
                    addBonus(300L);
                }
            }

            recordPhase = 0;
            setState(17);
        }

        int i;
        // Removes at most one actor per tick, starting from the end, on ticks 3, 6, 9 and so on (a
        // multiple of 3 above 1), and awards 1000.
        for (i = actorCount - 1; i >= 0; --i) {
            if (actors[i] != null && tickCount % 3 == 0 && tickCount > 1) {
                actors[i] = null;
                --actorCount;
                addBonus(1000L);
                break;
            }
        }

        // Drains at most one queued entity per tick, from the end, on ticks where tickCount % 3 is
        // 2, and only while queue[0].params[8] is zero. In this path a params[0] above 51 records
        // pendingBonus without adding score.
        for (i = queueSize - 1; i >= 0; --i) {
            if (queue[i] != null && queue[0].params[8] == 0 && tickCount % 3 == 2) {
                if (queue[i].params[0] == 51) {
                    boss = true;
                    addBonus(1500L);
                } else if (queue[i].params[0] > 51) {
                    pendingBonus = queue[i].params[0] - 51;
                } else {
                    addBonus(300L);
                }

                --pendingCount;
                ++eventCount;
                --queueSize;
                queue[i] = null;
                break;
            }
        }

        // Only actors marked dropping move, and each receives its own slot index.
        for (i = 0; i < actorCount; ++i) {
            if (actors[i].dropping) {
                actors[i].move(i);
            }
        }

        // Tilt is skipped while bit 0x20 of players[0].stateFlags is set. Key bits 0x404 tilt with
        // false and 0x1008 with true, and the first test wins when both are held.
        if ((players[0].stateFlags & 0x20) == 0) {
            if ((keyMask & 0x404) != 0) {
                for (i = 0; i < 2; ++i) {
                    if (players[i] != null) {
                        players[i].applyTilt(false);
                    }
                }
            } else if ((keyMask & 0x1008) != 0) {
                for (i = 0; i < 2; ++i) {
                    if (players[i] != null) {
                        players[i].applyTilt(true);
                    }
                }
            }
        }

        for (i = 0; i < 2; ++i) {
            if (players[i] != null) {
                players[i].update();
            }
        }

        // actors slow down over the first 20 ticks
        if (tickCount <= 20) {
            // The scale factor is applied again on each tick, so the slowdown compounds: a speed
            // of 100 at tick 10 becomes 50, and integer division rounds down.
            for (i = 0; i < actorCount; ++i) {
                actors[i].speed = actors[i].speed * (20 - tickCount) / 20;
                // This forces a full stop at tick 20, where the factor is already zero.
                if (tickCount >= 20) {
                    actors[i].speed = 0;
                }

                actors[i].clampSpeed();
            }
        }

        // Runs after all movement so that state, pause, soft keys, repaint, score, sleep and
        // suspend all see the finished tick.
        setGameState();
        handlePause();
        getSoftKeyLabel();
        this.queueRepaint();
        drawScore();
        this.screenSleep();
        this.suspend();
    }

    private void paintGame(Graphics graphics) {
        this.renderFrame(graphics);
    }

    /**
     * Loads the game in steps keyed on tickCount, so each case runs once as the tick counter
     * passes its value and ticks 2 and 3 do nothing. The splash timeout at the end is checked on
     * every call.
     */
    private void updateState() {
        switch (tickCount) {
            case 1:
                // Allocates the sheet array before any loadSprite call on later ticks writes into
                // it.
                sprites = new SpriteSheet[114];
                open("/d1", true);
                loadSprite(1, 1, 0);
                initDisplay();
                // Sets up 26 sound channels.
                SoundManager.initChannels(26);
                version = ((MIDlet) GloftBLB2.instance).getAppProperty("MIDlet-Version");
                // When the feature check fails, every entry equal to 35 is tagged with bit
                // 0x20000; a later ORed value no longer compares equal to 35.
                if (!Platform.isFeatureEnabled(GloftBLB2.instance)) {
                    for (int i = 0; i < blockedTiles.length; ++i) {
                        if (blockedTiles[i] == 35) {
                            blockedTiles[i] |= 0x20000;
                        }
                    }
                }

                if (!Platform.isExtraFeatureEnabled(GloftBLB2.instance)) {
                    for (int i = 0; i < blockedTiles.length; ++i) {
                        if (blockedTiles[i] == 36) {
                            blockedTiles[i] |= 0x20000;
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
                SpriteSheet.charMap = loadData(15, false);
                loadSprite(6, 6, 0);
                break;
            case 6:
                loadSprite(7, 7, 0);
                loadRecords();
                switchScreen(9, 9);
                primaryUnit = new GameEntity((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 5);
                secondaryUnit = new GameEntity((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 5);
                break;
            case 7:
                // Newly allocated Java boolean arrays already start false.
                unlockedFlags = new boolean[100];

                for (int i = 0; i < unlockedFlags.length; ++i) {
                    unlockedFlags[i] = false;
                }

                bonusFlags = new boolean[40];

                for (int i = 0; i < bonusFlags.length; ++i) {
                    bonusFlags[i] = false;
                }

                stepCode = 3;
                initBoards();
                // The 18-byte buffer is allocated before loadSettings and loadScores, and saveGame
                // follows them.
                saveBuffer = new byte[18];
                loadSettings();
                loadScores();
                saveGame();
                // The "/s" pack stays open only while the strings are read from data entries 0 and
                // 1, and is then closed.
                open("/s", true);
                loadStrings(0, loadData(0, false), loadData(1, false));
                closePack();
                // Screen state 5 starts the three-second splash timer that is checked below.
                splashStart = System.currentTimeMillis();
                screenState = 5;
                break;
            default:
                break;
        }

        // leave the splash screen after three seconds
        if (screenState == 5 && System.currentTimeMillis() - splashStart > 3000L) {
            // Switching to the menu releases sprites[1] and the splash image, so paintSplash must
            // not run after this point.
            setState(3);
            setMenuItems(unlockTiles, 2);
            SoundManager.longSoundsEnabled = false;
            SoundManager.shortSoundsEnabled = false;
            sprites[1] = null;
            splash = null;
        }
    }

    /**
     * Clears a 240 by 320 area, draws frame 8 of sprites[1] centred at 120,160, and then draws the
     * "/g.png" image over it at the top-left.
     */
    private static final void paintSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        switch (screenState) {
            default:
                sprites[1].drawFrameAt(graphics, 8, 120, 160, 0);

                try {
                    // The image is reloaded on every paint. If loading fails, the exception is
                    // ignored and splash keeps its previous value, which is null the first time.
                    splash = Image.createImage("/g.png");
                } catch (Exception e) {
                }

                graphics.drawImage(splash, 0, 0, 0);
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
        switch (levelSprites[path][12]) {
            case 0:
                dx = levelSprites[path][5] - levelSprites[path][3] << 8;
                dy = levelSprites[path][6] - levelSprites[path][4] << 8;
                target = 1;
                break;
            case 1:
                dx = levelSprites[path][7] - levelSprites[path][5] << 8;
                dy = levelSprites[path][8] - levelSprites[path][6] << 8;
                target = 2;
                break;
            case 2:
                dx = levelSprites[path][9] - levelSprites[path][7] << 8;
                dy = levelSprites[path][10] - levelSprites[path][8] << 8;
                target = 3;
                break;
            case 3:
                if (levelSprites[path][11] == 1) {
                    dx = levelSprites[path][3] - levelSprites[path][9] << 8;
                    dy = levelSprites[path][4] - levelSprites[path][10] << 8;
                    target = 0;
                } else {
                    dx = levelSprites[path][7] - levelSprites[path][9] << 8;
                    dy = levelSprites[path][8] - levelSprites[path][10] << 8;
                    target = 2;
                }
                break;
            case 10:
                dx = levelSprites[path][5] - levelSprites[path][7] << 8;
                dy = levelSprites[path][6] - levelSprites[path][8] << 8;
                target = 1;
                break;
            case 11:
                dx = levelSprites[path][3] - levelSprites[path][5] << 8;
                dy = levelSprites[path][4] - levelSprites[path][6] << 8;
                target = 0;
                break;
            default:
                break;
        }

        int distX = (levelSprites[path][13] >> 8) - levelSprites[path][3 + 2 * target];
        int distY = (levelSprites[path][14] >> 8) - levelSprites[path][4 + 2 * target];
        // Arrival means a zero-length segment or being within 2 pixels on both axes; the position
        // snaps to the corner and the state advances.
        if (dx == 0 && dy == 0 || (distX < 0 ? -distX : distX) < 2 && (distY < 0 ? -distY : distY) < 2) {
            levelSprites[path][12] += 1;
            levelSprites[path][13] = levelSprites[path][3 + 2 * target] << 8;
            levelSprites[path][14] = levelSprites[path][4 + 2 * target] << 8;
            // A non-looping path runs 0, 1, 2, 3, then 4 becomes 10, then 11, then 12 wraps to 0.
            // A looping path goes from 4 straight back to 0.
            if (levelSprites[path][12] == 4) {
                if (levelSprites[path][11] == 1) {
                    levelSprites[path][12] = 0;
                } else {
                    levelSprites[path][12] = 10;
                }
            } else if (levelSprites[path][12] == 12) {
                levelSprites[path][12] = 0;
            }
            return;
        }

        // Moves along the axis with the larger difference by speed times frameDelta milliseconds
        // in 8.8, so speed 60 with a frameDelta of 50 adds 768, which is 3 pixels. The other axis
        // is then changed by the integer slope times the new main coordinate.
        if ((dx < 0 ? -dx : dx) >= (dy < 0 ? -dy : dy)) {
            int slope = dy / (dx >> 8);
            if (dx < 0) {
                int[] point = levelSprites[path];
                point[13] = (int) (point[13] - (levelSprites[path][2] * frameDelta << 8) / 1000L);
            } else {
                int[] point = levelSprites[path];
                point[13] = (int) (point[13] + (levelSprites[path][2] * frameDelta << 8) / 1000L);
            }

            levelSprites[path][14] += slope * levelSprites[path][13];
        } else {
            int slope = dx / (dy >> 8);
            if (dy < 0) {
                int[] point = levelSprites[path];
                point[14] = (int) (point[14] - (levelSprites[path][2] * frameDelta << 8) / 1000L);
            } else {
                int[] point = levelSprites[path];
                point[14] = (int) (point[14] + (levelSprites[path][2] * frameDelta << 8) / 1000L);
            }

            levelSprites[path][13] += slope * levelSprites[path][14];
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
        if (blocks[first].col >= blocks[second].col && blocks[first].row >= blocks[second].row) {
            target = second;
            other = first;
        } else {
            target = first;
            other = second;
        }

        int col = blocks[target].col;
        int row = blocks[target].row;
        // The size runs from the anchor's corner to the other block's far edge: an anchor at
        // column 2 and a width-1 block at column 3 give a width of 2.
        int width = blocks[other].col - blocks[target].col + blocks[other].width;
        int height = blocks[other].row - blocks[target].row + blocks[other].height;
        int color = blocks[target].color;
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
        if (blocks[target].bonus[0] > 0) {
            bonus = blocks[target].bonus[0];
        } else if (blocks[other].bonus[0] > 0) {
            bonus = blocks[other].bonus[0];
        }

        blocks[target] = null;
        blocks[other] = null;
        blocks[target] = new Block(col, row, width, height, tile);
        blocks[target].index = target;
        blocks[target].bonus[0] = bonus;
        if (stageId == 9 || stageId == 10) {
            blocks[target].highlighted = true;
        }

        for (int c = col; c < col + width; ++c) {
            for (int r = row; r < row + height; ++r) {
                tiles[c][r] = (short) target;
            }
        }

        return target;
    }

    /**
     * Looks for a mergeable pair near the 8.8 x position on the given row. On success it stores
     * the pair in GameEntity.neighborBlock and GameEntity.sourceBlock and returns true.
     */
    static final boolean findBlockAt(int x, int row) {
        int range = 25;
        // The search half-width in pixels grows with players[0].level from 15 to 35, with 25 for
        // any other level.
        switch (players[0].level) {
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
        if (column >= tiles.length) {
            return false;
        }

        short block = -1;
        int neighbor = -1;
        // First tries the block under x, searching on the side of whichever of its edges is
        // nearer.
        if (tiles[column][row] >= 0 && tiles[column][row] != block) {
            int left = blocks[tiles[column][row]].col * 7 >> 8;
            int right = (blocks[tiles[column][row]].col + blocks[tiles[column][row]].width) * 7 >> 8;
            int side = 1;
            if (x - left < right - x) {
                side = 0;
            }

            neighbor = findNeighbor(tiles[column][row], minColumn, maxColumn, side);
            block = tiles[column][row];
        }

        // As a fallback, scans the window for any block lying wholly inside it and searches on the
        // side facing x. Blocks in x's own column are skipped, and the first hit ends the scan.
        if (neighbor == -1) {
            if (maxColumn > tiles.length) {
                maxColumn = tiles.length;
            }

            for (int c = minColumn; c < maxColumn; ++c) {
                if (tiles[c][row] >= 0 && blocks[tiles[c][row]].col >= minColumn
                        && blocks[tiles[c][row]].col + blocks[tiles[c][row]].width - 1 < maxColumn) {
                    if (c > column) {
                        neighbor = findNeighbor(tiles[c][row], minColumn, maxColumn, 0);
                    } else if (c < column) {
                        neighbor = findNeighbor(tiles[c][row], minColumn, maxColumn, 1);
                    }

                    if (neighbor >= 0) {
                        block = tiles[c][row];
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
        } else if (blocks[block].types[0] != 7 && blocks[block].types[0] != 6 && blocks[block].types[0] != 8 && blocks[block].types[0] != 9 && blocks[block].types[0] != 11) {
            if (blocks[block].color == 0 || blocks[block].color == 2 || blocks[block].color == 4 || blocks[block].color == 6) {
                int col = blocks[block].col;
                int row = blocks[block].row;
                int width = blocks[block].width;
                int height = blocks[block].height;
                int leftNeighbor = -1;
                int rightNeighbor = -1;
                int upperNeighbor = -1;
                short other;
                // Side 0 checks left before right and side 1 checks right before left, while side
                // 2 checks only the block above. Sideways neighbors must share the top row and the
                // height, and only the top row is probed.
                if (side == 0 && col > 0 && tiles[col - 1][row] >= 0) {
                    other = tiles[col - 1][row];
                    if (row == blocks[other].row && height == blocks[other].height && blocks[block].color == blocks[other].color && minColumn <= blocks[other].col && blocks[other].types[0] != 7 && blocks[other].types[0] != 6 && blocks[other].types[0] != 8 && blocks[other].types[0] != 9 && blocks[other].types[0] != 11) {
                        return other;
                    }
                }

                if (side != 2 && col + width < tiles.length && tiles[col + width][row] >= 0) {
                    other = tiles[col + width][row];
                    if (row == blocks[other].row && height == blocks[other].height && blocks[block].color == blocks[other].color && maxColumn >= blocks[other].col + blocks[other].width && blocks[other].types[0] != 7 && blocks[other].types[0] != 6 && blocks[other].types[0] != 8 && blocks[other].types[0] != 9 && blocks[other].types[0] != 11) {
                        return other;
                    }
                }

                if (side == 1 && col > 0 && tiles[col - 1][row] >= 0) {
                    other = tiles[col - 1][row];
                    if (row == blocks[other].row && height == blocks[other].height && blocks[block].color == blocks[other].color && minColumn <= blocks[other].col && blocks[other].types[0] != 7 && blocks[other].types[0] != 6 && blocks[other].types[0] != 8 && blocks[other].types[0] != 9 && blocks[other].types[0] != 11) {
                        return other;
                    }
                }

                // A neighbor above must share the column and the width and lie within both window
                // bounds.
                if (row > 0 && tiles[col][row - 1] >= 0) {
                    other = tiles[col][row - 1];
                    if (col == blocks[other].col && width == blocks[other].width && blocks[block].color == blocks[other].color && minColumn <= blocks[other].col && maxColumn >= blocks[other].col + blocks[other].width && blocks[other].types[0] != 7 && blocks[other].types[0] != 6 && blocks[other].types[0] != 8 && blocks[other].types[0] != 9 && blocks[other].types[0] != 11) {
                        return other;
                    }
                }
            }

            return -1;
        } else {
            return -1;
        }
    }
}
