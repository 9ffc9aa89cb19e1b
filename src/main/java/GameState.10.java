/*
 * Holds the whole game's shared state in static fields and drives several screens from them.
 * updateGroups, spawnGroup and createGroup turn layout rows into groups of falling pieces, keep
 * each piece's group index in step with its group's slot, and push a fall speed into every group.
 * updateOpponents moves the opponent players toward the first ball, records their hits, removes
 * balls that leave the field and counts won rounds. Text tables are loaded or indexed into
 * textData/textOffsets and read back by getText. setGameState resets common fields and then sets
 * up each state. updateEnding and paintEnding run the end-of-level sequence and hand off to the
 * result states.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState extends Canvas implements Runnable, LifecycleListener {
    static int bonusPoints = 0;
    static int endMode = 0;
    static boolean firstRun = true;
    static int[] stageCodes = {56, 56, 56, 56, 58, 60};
    static long markTime;
    static int challengeType;
    static int challengeResult;
    static int challengeCounter = 0;
    static byte[] rawData;
    static boolean[] levelsCleared;
    static boolean[] levelsUnlocked;
    static Random random = new Random();
    static int colorIndex;
    static boolean failed = false;
    static int waveCount = 0;
    static int roundsWon = 0;
    static int auxValue;
    static int stageNumber = 1;
    static int difficulty = 0;
    static int levelIndex;
    /**
     * Slot 0 is the local player; slots 2 and 3 are opponents that updateOpponents moves and
     * drawOpponents draws.
     */
    static Player[] players = new Player[4];
    static TextRenderer[] fonts;
    static long savedTime;
    static Ball[] balls;
    static int ballCount;
    static boolean untouched;
    static byte savedMode;
    static byte resumeMode;
    static byte gameMode;
    static boolean optionEnabled = true;
    static long lastTick = 0L;
    static long pauseStart = 0L;
    static int tickDelay = 16;
    static boolean running = false;
    static boolean fullRedraw = true;
    /**
     * Counted in milliseconds; the type 1 challenge fails in setGameState(19) once fewer than 120
     * whole seconds remain.
     */
    static long timeLeft = 180000L;
    static long endTimer;
    static boolean penalized = false;
    static byte launchCount = 0;
    static int subState = 0;
    static Image overlayImage;
    static int auxCounter = 0;
    static int skipRequest = 0;
    static int auxIndex = 0;
    static int[] valueTable;
    /**
     * Bit mask of pending redraw work: updates OR bits in, while some paths replace the whole
     * value.
     */
    static int dirtyFlags = 1;
    static int cursor;
    static int cursorStep;
    static int auxLength;
    static int auxPosition;
    static short[] progressFlags = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
    /**
     * Entry 5 keeps the highest clearedCount reached in game mode 2.
     */
    static long[] records = new long[57];
    static long stateTime = 0L;
    static long frameTime = 0L;
    static long gameStartTime = 0L;
    static int selectedItem = -1;
    static long idleTime;
    static Piece[] pieces;
    static boolean replayMode;
    static int ingameMusic = -1;
    static int gridSize;
    static PieceGroup[] groups = null;
    static int groupCount = 0;
    static int opponentDelay = 0;
    static boolean aimLeft = true;
    /**
     * Indexed by difficulty, as is opponentOffsets, so difficulty must stay within 0 to 4.
     */
    static int[] opponentSpeeds = {768, 768, 768, 768, 1024};
    static int[] opponentOffsets = {512, 768, 1024, 1280, 1536};
    static byte[] layoutData;
    static short[][] gridSource;
    static short[][] gridResult;
    static int[] pieceIndices;
    static int pieceIndexCount;
    static int gridRows;
    static int layoutRange;
    static int[] pieceTypes;
    static int clearedCount;
    static int[] speedParams;
    /**
     * Two text slots, each paired with the offsets at the same index of textOffsets; getText reads
     * only slot 0.
     */
    static byte[][] textData = new byte[2][];
    static short[][] textOffsets = new short[2][];
    static int stateStep;
    static int gameState;
    static boolean onLeft;
    static int endTicks;
    static int blinkTimer;
    static int blinksLeft;
    static int barTop;
    static int barBottom;
    static int nextAction;
    static int themeIndex = 0;
    static int scrollY = -76800;
    static boolean transitionDone;
    static long transitionTime;
    static int levelNumber;
    static int pendingSelection = -1;
    static int[][] themeColors;
    static boolean returnToMenu = false;
    /**
     * When this array is menuItems, state 3 takes its last two entries as the soft key labels.
     */
    static int[] mainMenuItems = {3, 598, 26, 24, 35, 36, 483, 27, 606, 32, 37, 33, 34, 3, 50};
    static int[] menuItems;
    static boolean fadeEnabled = true;
    static int scrollIndex;
    static int leftSoftKey;
    static int rightSoftKey;
    static int creditsTicks;
    static int creditsX;
    static int creditsY;
    static int creditsSpeed;
    static int creditsLimit;
    static String creditsText = null;
    static int creditsLine;
    static int creditsPages;
    static Image creditsImage;

    // Removes finished groups, spawns new ones and applies the current fall speed
    private static final void updateGroups() {
        // Group handling stays idle until the first ball exists.
        if (balls[0] == null) {
            return;
        }
        if (groupCount == 0) {
            spawnGroup(0);
        } else {
            // A finished group is removed by shifting later groups down one slot; assignGroup
            // rewrites their pieces' group index to match. index-- makes the loop re-examine the
            // group that just moved into this slot. Example: with 3 groups, if group 1 finishes,
            // group 2 becomes group 1 and groupCount drops to 2.
            for (int index = 0; index < groupCount; index++) {
                if (groups[index].isFinished()) {
                    clearedCount++;
                    dirtyFlags |= 0x80;
                    if (gameMode == 2 && clearedCount > records[5]) {
                        records[5] = clearedCount;
                    }
                    groups[index] = null;
                    for (int next = index; next < groupCount - 1; next++) {
                        groups[next] = groups[next + 1];
                        assignGroup(groups[next], next);
                    }
                    index--;
                    groupCount--;
                    groups[groupCount] = null;
                }
            }
            // Only the newest group's first non-empty member is checked, and the loop breaks after
            // it. A new group is therefore spawned at most once per call, as soon as that piece is
            // lower than 1792.
            if (groupCount > 0) {
                int[] members = groups[groupCount - 1].members;
                int index = 0;
                while (index < members.length) {
                    if (members[index] < 0) {
                        index++;
                        continue;
                    }
                    if (pieces[members[index]].y > 1792) {
                        spawnGroup(0);
                    }
                    break;
                }
            }
        }
        // The rate grows with clearedCount and is capped at speedParams[3]. The multiplication
        // happens before the division, and speedParams[4] must not be zero. Example: params 1..4 =
        // 100, 50, 300, 10 and 20 cleared gives 100 + 50*20/10 = 200; a frameTime of 16 then gives
        // 16*200/1000 = 3.
        int speed = 0;
        if (running) {
            int rate = speedParams[1] + speedParams[2] * clearedCount / speedParams[4];
            if (rate > speedParams[3]) {
                rate = speedParams[3];
            }
            speed = (int) (frameTime * rate / 1000L);
        }
        // Every group gets the same speed, which is 0 while the game is not running.
        for (int index = 0; index < groupCount; index++) {
            groups[index].params[3] = speed;
        }
    }

    /**
     * Negative member entries are empty slots and are skipped.
     */
    private static final void assignGroup(PieceGroup group, int groupIndex) {
        int[] members = group.members;
        for (int index = 0; index < members.length; index++) {
            if (members[index] >= 0) {
                pieces[members[index]].group = groupIndex;
            }
        }
    }

    private static final void spawnGroup(int offset) {
        // No new group is spawned once every group slot is in use.
        if (groupCount >= groups.length) {
            return;
        }
        int range = randomInt(layoutRange);
        // Column 0 of the result grid is cleared and column 0 of the source grid is loaded from
        // the randomly chosen layout before fillGrid runs.
        for (int row = 0; row < gridRows; row++) {
            gridResult[row][0] = -1;
            gridSource[row][0] = readLayoutCell(layoutData, 4, row, range, gridRows);
        }
        fillGrid(gridSource, gridResult, -(groupCount + 1));
        pieceIndexCount = 0;
        short last = -1;
        // Collect the distinct piece indices the grid produced
        for (int row = 0; row < gridSize; row++) {
            // A value is skipped when it equals the last index collected, even with -1 entries in
            // between. Example: 5, 5, -1, 5, 7 collects 5 and 7. Each cell is reset to -1 so the
            // next spawn starts from a clear column.
            short value = gridResult[row][0];
            if (value >= 0 && value != last) {
                last = value;
                pieceIndices[pieceIndexCount++] = value;
            }
            gridResult[row][0] = -1;
        }
        // A layout that yields no pieces creates no group.
        if (pieceIndexCount > 0) {
            createGroup(offset);
        }
    }

    private static final void createGroup(int offset) {
        Object placeholder = null;
        // Params entry 7 carries the number of members.
        groups[groupCount] = new PieceGroup((byte) 12, 0, 0, new int[]{3, 0, 0, 0, 8, 0, 0, pieceIndexCount, 0, 0, 0, 0}, (short) 0);
        // lastGroupOffset carries over the newest group's y remainder, so the new group lines up
        // with the one above it.
        int baseY = offset + lastGroupOffset();
        for (int index = 0; index < pieceIndexCount; index++) {
            groups[groupCount].members[index] = pieceIndices[index];
            Piece piece = pieces[pieceIndices[index]];
            piece.group = groupCount;
            piece.phase = 0;
            // Piece coordinates are scaled from grid units by 1792 in place. The piece must still
            // hold grid units when this runs, or it would be scaled twice.
            piece.x *= 1792;
            piece.y = piece.y * 1792 + baseY;
            piece.settled = false;
            // Pieces with attribute 20 get a random type from pieceTypes.
            if (piece.attributes[0] == 20) {
                piece.values[0] = pieceTypes[randomInt(pieceTypes.length)];
            }
        }
        groupCount++;
    }

    /**
     * Returns the first valid member's y modulo 256, or 0 when there are no groups. Example: y =
     * 5000 gives 5000 % 256 = 136.
     */
    private static final int lastGroupOffset() {
        int offset = 0;
        if (groupCount > 0) {
            int[] members = groups[groupCount - 1].members;
            for (int index = 0; index < members.length; index++) {
                if (members[index] >= 0) {
                    return pieces[members[index]].y % 256;
                }
            }
        }
        return offset;
    }

    static final void endRound() {
        // Acts only while the 0x20 flag of player 0 is clear, so repeated calls end the round
        // once.
        if ((players[0].flags & 0x20) == 0) {
            players[0].setState(32);
            finishRound();
            clearRound();
            nextAction = 3;
            running = false;
        }
    }

    private static final void releaseLevel() {
        layoutData = null;
        pieceTypes = null;
        groups = null;
        groupCount = 0;
        gridSource = (short[][]) null;
        gridResult = (short[][]) null;
        pieceIndices = null;
        speedParams = null;
    }

    // Moves the opponents, checks their hits and counts the rounds
    private static final void updateOpponents() {
        // Opponent logic runs only when an opponent exists; ball removal below still runs without
        // one.
        if (players[2] != null) {
            // While the opponent carries flag 0x20, a fresh ball is attached to player 0,
            // launchCount and ballCount are increased, and both players are put back at x 30720.
            if ((players[2].flags & 0x20) != 0) {
                balls[ballCount] = new Ball(30720, 71808, ballSpeed() / 3, ballSpeed(), (byte) 0);
                balls[ballCount].attached = true;
                balls[ballCount].owner = players[0];
                launchCount++;
                ballCount++;
                players[2].flags = 1;
                players[2].x = 30720;
                players[0].x = 30720;
            }
            for (int index = 2; index < 4; index++) {
                if (players[index] != null) {
                    players[index].update();
                }
            }
            // While the delay lasts it counts down on each running frame, even with no balls.
            // After that the opponent aims at a point offset to one side of itself and steps
            // toward the first ball outside a band of plus or minus 512. Example: difficulty 0,
            // aimLeft false, x 20000 gives a target of 20512; a ball at 25000 gives -4488, so x
            // becomes 20768 and velocity 1.
            if (running) {
                if (opponentDelay <= 0 && ballCount > 0) {
                    if (players[2].flags != 32) {
                        int target = players[2].x + opponentOffsets[difficulty];
                        if (aimLeft) {
                            target = players[2].x - opponentOffsets[difficulty];
                        }
                        if (target - balls[0].x > 512) {
                            players[2].x += -opponentSpeeds[difficulty];
                            players[2].velocity = -1;
                        } else if (target - balls[0].x < -512) {
                            players[2].x += opponentSpeeds[difficulty];
                            players[2].velocity = 1;
                        }
                        // Half the width is used so the opponent's edges, not its centre, stay
                        // within 9472 to 50432.
                        if (players[2].x - (players[2].width >> 1) < 9472) {
                            players[2].x = 9472 + (players[2].width >> 1);
                            players[2].velocity = 0;
                        } else if (players[2].x + (players[2].width >> 1) > 50432) {
                            players[2].x = 50432 - (players[2].width >> 1);
                            players[2].velocity = 0;
                        }
                    }
                    // The second opponent copies the first one's position and velocity.
                    if (players[3] != null) {
                        players[3].x = players[2].x;
                        players[3].velocity = players[2].velocity;
                    }
                } else {
                    opponentDelay--;
                }
            }
            if (ballCount > 0) {
                for (int index = 0; index < ballCount; index++) {
                    // Only balls with state at or below 0 can hit. The collide argument is the
                    // ball's offset from the opponent's centre, scaled by twice the ball speed
                    // over the width. Example: offset 1000, speed 512, width 4096 gives 250.
                    if (balls[index].state <= 0) {
                        for (int target = 2; target < 4; target++) {
                            if (players[target] != null && balls[index].canHit[target]
                                    && balls[index].collide(players[target], (balls[index].x - players[target].x) * 2 * balls[index].speed / players[target].width, false)) {
                                untouched = false;
                                players[target].hit = true;
                                players[target].hitTimer = 3;
                                players[target].hitDirection = -1;
                            }
                        }
                    }
                }
            }
        }
        if (ballCount > 0) {
            for (int index = 0; index < ballCount; index++) {
                // A removed ball is replaced by the last ball, and index-- checks the moved ball
                // in the same pass.
                if (balls[index].y + balls[index].size < 10752) {
                    ballCount--;
                    if (ballCount > 0) {
                        balls[index] = balls[ballCount];
                        index--;
                    }
                    balls[ballCount] = null;
                }
            }
            // When the last ball leaves, the round counts as won and the method returns. The
            // three-round check at the end then happens on a later call.
            if (ballCount == 0) {
                running = false;
                roundsWon++;
                dirtyFlags = 336;
                players[2].setState(32);
                return;
            }
        } else {
            running = false;
            // With no balls, a flagged opponent only sends players 0 and 1 back to x 30720.
            // Otherwise, if player 0 is not yet flagged, its round ends, and from the third wave
            // on nextAction becomes 3.
            if ((players[2].flags & 0x20) != 0) {
                for (int index = 0; index < 2; index++) {
                    if (players[index] != null) {
                        players[index].x = 30720;
                    }
                }
            } else if ((players[0].flags & 0x20) == 0) {
                players[0].setState(32);
                finishRound();
                dirtyFlags = 336;
                if (waveCount >= 3) {
                    nextAction = 3;
                }
            }
        }
        if (roundsWon >= 3) {
            endTimer = 0L;
            endMode = 0;
            setGameState(17);
        }
    }

    private static final void drawOpponents(Graphics graphics) {
        for (int index = 2; index < 4; index++) {
            if (players[index] != null) {
                players[index].draw(graphics, true);
            }
        }
    }

    /**
     * The opponent is created once; the wave and round counters are reset on every call.
     */
    private static final void initOpponent() {
        if (players[2] == null) {
            players[2] = new Player(false, 2);
            players[2].y = 11264;
            players[2].setState(1);
        }
        waveCount = 0;
        roundsWon = 0;
    }

    // Stores a text table; the offsets come as a little-endian count followed by 16-bit entries
    private static final void loadTexts(int slot, byte[] data, byte[] offsets) {
        textData[slot] = data;
        if (offsets != null) {
            // Example: offset bytes 02 00 05 00 0A 00 give count 2 and entries 5 and 10. Each
            // entry is the position just after a terminator, the same form indexTexts builds.
            int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
            textOffsets[slot] = new short[count];
            for (int index = 0; index < count; index++) {
                textOffsets[slot][index] = (short) ((offsets[index * 2 + 2] & 0xff) + ((offsets[index * 2 + 3] & 0xff) << 8));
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
        int size = textData[slot].length;
        int count = 0;
        for (int index = 0; index < size; index++) {
            byte value = textData[slot][index];
            if (value != 1 && value != 2) {
                if (value == 0) {
                    count++;
                }
            } else {
                index++;
            }
        }
        textOffsets[slot] = new short[count];
        int entry = 0;
        for (int index = 0; index < size; index++) {
            byte value = textData[slot][index];
            if (value != 1 && value != 2) {
                if (value == 0) {
                    textOffsets[slot][entry++] = (short) (index + 1);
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
        if (textData[0] != null && index >= 0 && index < textOffsets[0].length) {
            // Text n runs from the end of entry n-1 (0 for the first text) to its own entry, minus
            // the terminator. Example: with entries 5 and 10, text 1 starts at 5 and has 10 - 5 -
            // 1 = 4 bytes.
            int start = index == 0 ? 0 : textOffsets[0][index - 1] & 0xffff;
            int size = (textOffsets[0][index] & 0xffff) - start - 1;
            // An empty text gives null, which makes getString's String constructor throw, so
            // getString falls back to "???".
            if (size == 0) {
                return null;
            }
            byte[] text = new byte[size];
            System.arraycopy(textData[0], start, text, 0, size);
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
        if (newState == gameState) {
            return;
        }
        int oldState = gameState;
        gameState = newState;
        returnToMenu = false;
        // Common fields are reset before the switch, so each case can override them.
        transitionDone = false;
        transitionTime = 0L;
        cursor = -1;
        cursorStep = 1;
        stateStep = 0;
        stateTime = 0L;
        // A fade turned off by the previous state is skipped here by starting the step and timer
        // at 5000, and fades are turned back on for later changes.
        if (!fadeEnabled) {
            stateStep = 5000;
            stateTime = 5000L;
            fadeEnabled = true;
        }
        switch (newState) {
            case 1:
            case 13:
                Music.stop();
                selectedItem = -1;
                resetMenu();
                stateTime = 5000L;
                stateStep = 1;
                // Turning the fade off here makes the state change that follows skip its
                // transition.
                fadeEnabled = false;
                leftSoftKey = 3;
                rightSoftKey = 3;
                pendingSelection = -1;
                dirtyFlags |= 0x3e;
                break;
            case 2:
                if (!Music.isPlaying(12)) {
                    Music.stop();
                    Music.play(12, 1);
                }
                break;
            case 3:
                dirtyFlags = 7168;
                if (menuItems != null) {
                    leftSoftKey = menuItems[menuItems.length - 2];
                    rightSoftKey = menuItems[menuItems.length - 1];
                }
                // Coming back to the main menu from state 26 raises returnToMenu.
                if (menuItems == mainMenuItems && oldState == 26) {
                    returnToMenu = true;
                }
                break;
            case 5:
                Music.stop();
                selectedItem = -1;
                break;
            case 6:
                stateTime = 5000L;
                break;
            case 14:
                System.out.println("GAMESTATE.INGAME:");
                // Game music restarts only when it is not already playing, so returning from a
                // pause keeps it going.
                if (!Music.isPlaying(ingameMusic)) {
                    Music.stop();
                    Music.play(ingameMusic, -1);
                }
                gameStartTime = System.currentTimeMillis();
                leftSoftKey = 3;
                rightSoftKey = 53;
                dirtyFlags |= 0x10;
                break;
            case 15:
                creditsTicks = 0;
                // Addition comes before the shift, so this is (240 + width) << 8.
                creditsX = 240 + creditsImage.getWidth() << 8;
                creditsSpeed = (creditsImage.getWidth() << 8) / 10;
                creditsY = -19456;
                creditsLimit = 1996;
                // If layout throws, TextRenderer.lines keeps whatever it held before. The page
                // count then comes from that value.
                try {
                    byte[] bytes = creditsText.getBytes("UTF-8");
                    fonts[2].setStyle(2);
                    TextRenderer.lines = fonts[2].layout(bytes, 228, 76);
                } catch (Exception e) {}
                creditsLine = 0;
                // Rounds up to pages of 10. Example: 25 gives 3 pages, 20 gives 2.
                creditsPages = TextRenderer.lines[0] / 10 + 1;
                if (TextRenderer.lines[0] % 10 == 0) {
                    creditsPages--;
                }
                rightSoftKey = 57;
                break;
            case 16:
                scrollY = -76800;
                fadeEnabled = true;
                leftSoftKey = 3;
                rightSoftKey = 51;
                break;
            case 17:
                if (gameMode == 9) {
                    resumeMode = savedMode;
                }
                leftSoftKey = 3;
                rightSoftKey = 3;
                endTicks = 0;
                blinkTimer = -1;
                barTop = -180;
                barBottom = 420;
                blinksLeft = 2;
                endTimer = 0L;
                skipRequest = 0;
                // onLeft records which side of x 30720 player 0 ended on.
                if (players[0].x > 30720) {
                    onLeft = false;
                } else {
                    onLeft = true;
                }
                Music.play(21, 1);
                break;
            case 19:
                leftSoftKey = 3;
                rightSoftKey = 51;
                // Each case can only lower challengeResult to 0, when that challenge failed: type
                // 0 if penalized, type 1 if fewer than 120 seconds are left, type 2 if
                // challengeCounter is not zero.
                switch (challengeType) {
                    case 0:
                        if (penalized) {
                            challengeResult = 0;
                        }
                        return;
                    case 1:
                        if ((int) timeLeft / 1000 < 120) {
                            challengeResult = 0;
                        }
                        return;
                    case 2:
                        if (challengeCounter != 0) {
                            challengeResult = 0;
                        }
                        return;
                    default:
                        return;
                }
            case 20:
            case 21:
                stateTime = 5000L;
                stateStep = 1;
                leftSoftKey = 3;
                rightSoftKey = 51;
                // Bonus is 15 for no penalty, plus 45 in mode 9 (in replay only for a level
                // already cleared), or plus 23 in other modes. Example: no penalty, mode 9, not
                // replay gives 60.
                bonusPoints = 0;
                if (!penalized) {
                    bonusPoints += 15;
                }
                if (gameMode == 9) {
                    if (replayMode) {
                        if (levelsCleared[levelIndex]) {
                            bonusPoints += 45;
                        }
                    } else {
                        bonusPoints += 45;
                    }
                } else {
                    bonusPoints += 23;
                }
                endTimer = System.currentTimeMillis();
                break;
            case 24:
                scrollIndex = 0;
                break;
            case 25:
                leftSoftKey = 3;
                rightSoftKey = 51;
                break;
            case 26:
                resetMenu();
                // progressFlags[0] is set to 1 the first time this state is entered.
                if (progressFlags[0] == 0) {
                    progressFlags[0] = 1;
                }
                if ((oldState == 3 || oldState == 4) && menuItems == mainMenuItems) {
                    returnToMenu = true;
                }
                Music.stop();
                Music.play(13, -1);
                selectedItem = -1;
                break;
            case 27:
                dirtyFlags |= 0x3e;
                scrollIndex = 0;
                break;
            case 28:
                selectedItem = -1;
                System.out.println(" GAMESTATE.SHOP:..");
                Music.stop();
                Music.play(14, -1);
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
        idleTime = 0L;
        // endTicks advances only when no blink is running, so the bars freeze during each blink.
        // barTop rises from -150 at tick 1 to 120 at tick 10. barBottom falls from 690 to 120 at
        // tick 20. Blinks start at ticks 10 and 20, last 12 frames each, and use up the two blinks
        // set in setGameState(17).
        if (blinkTimer == -1) {
            endTicks++;
            barTop = 120 - (10 - endTicks) * 30;
            barTop = barTop > 120 ? 120 : barTop;
            barBottom = 120 + (20 - endTicks) * 30;
            barBottom = barBottom < 120 ? 120 : barBottom;
            if (endTicks != 0 && endTicks < 30 && endTicks % 10 == 0) {
                blinkTimer = 11;
                blinksLeft--;
            }
        } else {
            blinkTimer--;
        }
        // A skip is taken only after one second. It first jumps the bars to their final state;
        // once the blinks are done, a later skip moves endTimer back 5000 ms to end the particle
        // phase.
        if (skipRequest != 0 && stateTime > 1000L) {
            if (blinksLeft == 0 && blinkTimer == -1) {
                endTimer = System.currentTimeMillis() - 5000L;
            } else {
                endTicks = 30;
                barTop = 120;
                barBottom = 120;
                blinksLeft = 0;
                blinkTimer = -1;
            }
            skipRequest = 0;
        }
        // endTimer is 0 after setGameState(17), so the first pass here records the start time.
        if (endTimer < 1000L) {
            if (1 != 0) {
                endTimer = System.currentTimeMillis();
            }
        } else if (System.currentTimeMillis() - endTimer < 4000L) {
            // endTimer also goes up by 1 each frame, and that count times the particles: every 4th
            // frame and every 10th frame. random.nextInt() can be negative, so the offsets span
            // both sides of the base point.
            endTimer += 1L;
            int particleX = 30720 + random.nextInt() % 28672;
            int particleY = 38144 + random.nextInt() % 32896;
            if (endTimer % 4L == 0L) {
                spawnParticles(particleX, particleY, themeColors[themeIndex][9], -1, 16);
            }
            if (endTimer % 10L == 0L) {
                spawnParticles(30720 + random.nextInt() % 28672, 38144 + random.nextInt() % 32896, themeColors[themeIndex][8], -2,
                        10);
            }
            // After three seconds of the state, player 0 is also moved during the first second of
            // the particle phase.
            if (System.currentTimeMillis() - endTimer < 1000L && players != null && players[0] != null && stateTime > 3000L) {
                players[0].velocity = 5000;
                players[0].update();
            }
        } else if (players != null && players[0] != null && players[0].x <= 87040) {
            if (players != null && players[0] != null) {
                players[0].velocity = 5000;
                players[0].update();
            }
        } else {
            // Mode 10 maps to endMode 3, mode 9 to 0, and any other mode to 4.
            if (gameMode == 10) {
                endMode = 3;
            } else if (gameMode != 9) {
                endMode = 4;
            } else {
                endMode = 0;
            }
            switch (endMode) {
                case 0:
                    finishGame();
                    // Every seventh level, where levelIndex % 7 is 6, goes to state 21 like a
                    // failure, except level 55. Example: 13 goes to 21, while 55 goes to 20.
                    if (!failed && (levelIndex == 55 || levelIndex % 7 != 6)) {
                        setGameState(20);
                    } else {
                        setGameState(21);
                    }
                    // Score 2000 * (themeIndex + 1) is added only when not penalized, before the
                    // records are saved.
                    if (!penalized) {
                        addScore((long) (2000 * (themeIndex + 1)));
                    }
                    saveRecords();
                    break;
                case 3:
                case 4:
                    finishGame();
                    leaveGame();
                    break;
                default:
                    break;
            }
            // Overwrites the value setGameState stored, so later frames time from here.
            endTimer = System.currentTimeMillis();
        }
        updateParticles();
        requestRepaint();
    }

    private final void paintEnding(Graphics graphics) {
        drawBackground(graphics);
        graphics.setClip(0, 0, 240, 320);
        drawField(graphics);
        drawPieces(graphics, false);
        graphics.setClip(37, 42, 224, 257);
        players[0].draw(graphics, false);
        drawBalls(graphics);
        drawEffects(graphics);
        graphics.setClip(0, 42, 240, 257);
        TextRenderer.offset = 0;
        TextRenderer.offset = 0;
        graphics.setClip(0, 0, 240, 320);
        drawOverlay(graphics);
        // The panel is larger when the level failed.
        if (failed) {
            drawPanel(graphics, 1, 0, 180, 0, 160, false, false);
        } else {
            drawPanel(graphics, 1, 0, 130, 0, 160, false, false);
        }
        // Text waits until the state has run for one second.
        if (stateTime < 1000L) {
            return;
        }
        try {
            fonts[3].drawString(new String(getText(273), "UTF-8"), 120, 145, 3);
            if (failed) {
                fonts[2].drawString(new String(getText(326), "UTF-8"), 120, 175, 3);
            } else {
                String message = "";
                try {
                    int offset = 0;
                    if (themeIndex > 3) {
                        int extra = 21;
                    }
                    // In mode 9 the shown number is the level's position within its group of seven
                    // (1 to 7); other modes show levelNumber. If encoding fails, the message stays
                    // empty.
                    if (gameMode == 9) {
                        message = new StringBuffer().append(new String(getText(100), "UTF-8")).append(" ").append(levelIndex % 7 + 1)
                                .append(" ").append(new String(getText(650), "UTF-8")).toString();
                    } else {
                        message = new StringBuffer().append(new String(getText(100), "UTF-8")).append(" ").append(levelNumber).append(" ")
                                .append(new String(getText(650), "UTF-8")).toString();
                    }
                } catch (Exception e) {}
                fonts[2].drawString(message, 120, 175, 3);
            }
        } catch (Exception e) {}
        drawSoftKeys(graphics, leftSoftKey, rightSoftKey);
    }
}
