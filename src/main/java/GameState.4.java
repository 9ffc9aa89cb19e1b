/*
 * Runs the game on a canvas with its own thread, keeps nearly all game state in static fields, and
 * moves walkers through the tile map with stepped collision tests. run() times each frame and
 * calls updateFrame, which hands control to the update method for the current screenId, then
 * paints the frame and updates audio. moveWalker splits a walker's move into short substeps and
 * calls sampleFrame at each one. sampleFrame fills the hit fields and copies them into the saved*
 * fields whenever something is hit. applyBlockMap merges those saved slots into curSlots, and
 * moveWalker then acts on the blocks, effects and edges found. pause, hideNotify and showNotify
 * set and clear suspended and mark flags for redraw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState extends Canvas implements Runnable, LifecycleListener {

    static String versionName = "x.x.x";
    static int recordAdded = 0;
    static long tickAccum = 0L;
    static int[] sizeSteps = {18, 24, 30, 34, 38, 42};
    static boolean bonusEnabled = false;
    static int displayIndex = 0;
    static int heightIndex = 1;
    static Panel[] panels = new Panel[4];
    static int widthIndex = 0;
    static boolean lookupFlag = false;
    static Walker[] walkers;
    static Walker[] effects;
    static int effectCount;
    static boolean insertPending;
    static byte lifeCount;
    static byte nextValue;
    static byte stageId;
    static boolean storeEnabled = true;
    static boolean repaintNeeded = true;
    static long timeLimit = 180000L;
    static long serviceTime;
    static boolean clipFlag = false;
    static boolean colorFlag = false;
    static int currentIndex = 2;
    static byte fullScreenFlag = 1;
    static byte mode = 0;
    static byte recordSlot;
    static byte skipFlag = 1;
    static byte sleepState;
    static byte startMode;
    static int subIndex = 0;
    static Image backgroundImage;
    static Image overlayImage;
    static int originX = 0;
    static int originY = 0;
    static byte[][] dataTables;
    static int[][] gradientColors = {{3414901, 7416742}, {15876608, 16744474}, {3945378, 5655485}, {2713139, 6000442},
            {7542393, 10888604}, {1654334, 3114305}, {9450496, 13269760}, {7542393, 10888604}, {3414901, 7416742}};
    static Image bufferImage = null;
    static Graphics bufferGraphics = null;
    static Image backImage = null;
    static Graphics backGraphics = null;
    static int flags = 1;
    static int lastKey;
    static int layoutIndex;
    public static boolean interrupted = false;
    static short[] tileValues = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
    static byte[] byteBuffer;
    static byte[] extraData = null;
    public static boolean gamePaused = false;
    public static byte[] arcTable;
    static boolean hasMoved = false;
    static int jumpIndex;
    static int collisionMask;
    static int lastMask;
    static int baseMapHit;
    /**
     * This and the other four-entry slot arrays hold block indices, with -1 for an empty slot, as
     * the >= 0 tests show. The unsaved arrays describe the latest sample. The saved* copies are
     * written only when a sample hits something, so they keep the last sample that hit.
     */
    static int[] newSlots = {0, 0, 0, 0};
    static int[] savedBaseSlots = {0, 0, 0, 0};
    static int[] layerHits;
    static int[][] layerSlots = (int[][]) null;
    static int[][] savedLayerSlots = (int[][]) null;
    static int spriteHit;
    static int[] spriteSlots = {0, 0, 0, 0};
    static int[] savedSpriteSlots = {0, 0, 0, 0};
    static int pairHit;
    static int[] pairSlots = {0, 0, 0, 0};
    static int[] savedPairSlots = {0, 0, 0, 0};
    static int edgeHit;
    static int savedEdgeHit;
    static int collideCount;
    static int savedCollideCount;
    /**
     * sampleFrame copies the first effectCount entries into activeMarks, so effectCount must not
     * exceed 10.
     */
    static boolean[] contactMarks = new boolean[10];
    static boolean[] activeMarks = new boolean[10];
    static int blockedCount;
    static int linkCount = 0;
    static int chainCount;
    static boolean wallHit;
    static boolean savedWallHit;
    /**
     * When this is non-null, sampleFrame copies 30 entries into savedContactFlags, so both arrays
     * need at least 30 entries.
     */
    static boolean[] contactFlags = null;
    static boolean[] savedContactFlags = null;
    static int pushCount;
    static int lockTimer = 0;
    static int hitBlock;
    static int savedHitBlock;
    static int[] tempSlots = {0, 0, 0, 0};
    static int[] curSlots = {0, 0, 0, 0};
    static boolean eventPending = false;
    /**
     * initBestTimes seeds indices 17 to 56 as eight five-entry records. updateStats adds run
     * totals into indices 0 to 13.
     */
    static long[] bestTimes = new long[57];
    static int bonusCounterA;
    static int lossCount;
    static int shotsFired;
    static int pausedMillis;
    static long elapsedMs;
    static int bonusCounterB;
    static int killCount;
    static int distance;
    static int eventCount;
    static int deathCount;
    static int powerUps;
    static long bonusTotalA;
    static int bestLapCount;
    static int bestLapScore;
    static long bestPenalty;
    static long frameStart = 0L;
    static long animTime = 0L;
    static long frameDelta = 0L;
    static long lastFrameTime = 0L;
    static long resumeTime = 0L;
    static boolean updateComplete;
    static boolean quitRequested = false;
    static int resumeAction = -1;
    static int pendingSound = -1;
    static int soundDelay = -1;
    static boolean suspended = false;
    static short[][][] layerMaps;
    static short[][] baseMap;
    static Block[] blocks;
    static int currentMusic = -1;
    static int mapWidth;
    static int mapHeight;
    static int frameCount;
    static int screenId;
    static int bonusCount;
    static int[][] levelSprites;
    /**
     * On screen 5, updateFrame passes this to setScreenOrder once the Loader is ready.
     */
    static int[] startupSequence = {3, 598, 26, 24, 35, 36, 483, 27, 606, 32, 37, 33, 34, 3, 50};
    static int bobOffset;
    static int[] dialogData;
    static int dialogAction;
    static int dialogDelay = 0;
    private static boolean menuLocked = false;

    /**
     * Moves a walker from prevX/prevY to posX/posY in substeps and settles it against the first
     * obstacle. The return value is the last block index passed to processEntity while the walker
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
        // sampleFrame does not clear collideCount or blockedCount itself, so they are zeroed here
        // before the first sample.
        collisionMask = 0;
        collideCount = 0;
        blockedCount = 0;
        pushCount = 0;
        hitBlock = 0;
        Walker.paused = false;
        int x1 = walker.prevX;
        int y1 = walker.prevY;
        int origX = walker.posX;
        int origY = walker.posY;
        int lastX = x1;
        int lastY = y1;
        // The scan origin is offset from the position by halfSize and fixed margins. scanX/scanY
        // then move by the same amounts as posX/posY.
        int startLeft = walker.posX - walker.halfSize - 8192 - 1280;
        int startTop = walker.posY - walker.halfSize - 8192 - 2560;
        int deltaX = walker.posX - x1;
        int deltaY = walker.posY - y1;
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
            if (collisionMask != 0 || collideCount > 0 || blockedCount > 0 || pushCount != 0 || hitBlock != 0) {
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
            if (collisionMask == 0 && collideCount <= 0 && blockedCount <= 0 && pushCount == 0 && hitBlock == 0) {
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
                if (collisionMask == 0 && collideCount <= 0 && blockedCount <= 0 && pushCount == 0 && hitBlock == 0) {
                    int lastPosX = walker.posX;
                    int lastPosY = walker.posY;
                    walker.posX += resetX;
                    walker.posY += resetY;
                    scanX += resetX;
                    scanY += resetY;
                } else {
                    // Any hit that differs from the walker's facing is kept in blockedMask, which
                    // the wall reflection at the end uses.
                    if (collisionMask != walker.facing) {
                        blockedMask = collisionMask;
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
            if (collisionMask == 0 && collideCount <= 0 && blockedCount <= 0 && pushCount == 0 && hitBlock == 0) {
                int lastPosX = walker.posX;
                int lastPosY = walker.posY;
            } else if (collisionMask != walker.facing) {
                blockedMask = collisionMask;
                int lastPosX = walker.posX;
                int lastPosY = walker.posY;
            }
        }
        // Bits 0 to 3 of savedHitBlock set the matching hitFlags. Such a hit ends the move with
        // -1, skipping block and effect handling.
        if (savedHitBlock != 0) {
            for (int i = 0; i < 4; i++) {
                if ((savedHitBlock & 1 << i) != 0) {
                    walker.hitFlags[i] = true;
                }
            }
            walker.lastHitIndex = -1;
            return walker.lastHitIndex;
        }
        if ((walker.flags & 8) != 0) {
            walker.blinkTimer--;
        }
        applyBlockMap(walker);
        // Effects marked in the last hitting sample are handled first. The walker's own partner
        // only counts as a contact. Any other effect triggers processEntity and a bounce once, and
        // storing contactId stops that effect from firing again until resetContact clears it.
        if (savedCollideCount > 0) {
            boolean movedAway = false;
            for (int i = 0; i < effectCount; i++) {
                if (activeMarks[i]) {
                    if (i == walker.partnerIndex) {
                        movedAway = true;
                    } else if (walker.contactId != effects[i].blockIndex) {
                        movedAway = true;
                        processEntity(effects[i].blockIndex, walker, -1, 0);
                        walker.bounceOff(effects[i]);
                        walker.contactId = effects[i].blockIndex;
                        effects[i].partnerIndex = walker.targetIndex;
                    }
                    walker.resetContact = false;
                }
            }
            // If only effects were hit, the move ends here; when nothing bounced, the walker goes
            // back to its position on entry.
            if (lastMask == 0) {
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
        if (savedEdgeHit > 0) {
            boolean noBlock = true;
            for (int i = 0; i < 4; i++) {
                if (curSlots[i] >= 0) {
                    noBlock = false;
                }
            }
            if (linkCount > 0) {
                noBlock = false;
            }
            if (noBlock) {
                if (!walker.bounceEdges(savedEdgeHit)) {
                    walker.posX = origX;
                    walker.posY = origY;
                }
                walker.lastHitIndex = -1;
                return walker.lastHitIndex;
            }
        }
        // Block contacts are resolved only when no chain was linked and lockTimer has run out;
        // otherwise the walker reflects off blockedMask below.
        if (linkCount <= 0 && lockTimer <= 0) {
            if ((walker.flags & 0x40) != 0) {
                for (int i = 0; i < 4; i++) {
                    if (curSlots[i] >= 0 && blocks[curSlots[i]].isSolid()) {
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
                        int temp = curSlots[0];
                        curSlots[0] = curSlots[3];
                        curSlots[3] = temp;
                        int temp2 = curSlots[1];
                        curSlots[1] = curSlots[2];
                        curSlots[2] = temp2;
                        break;
                    }
                case 2:
                    {
                        int temp = curSlots[0];
                        curSlots[0] = curSlots[2];
                        curSlots[2] = temp;
                        int temp2 = curSlots[1];
                        curSlots[1] = curSlots[3];
                        curSlots[3] = temp2;
                        break;
                    }
                case 4:
                    {
                        int temp = curSlots[0];
                        curSlots[0] = curSlots[1];
                        curSlots[1] = temp;
                        int temp2 = curSlots[3];
                        curSlots[3] = curSlots[2];
                        curSlots[2] = temp2;
                        break;
                    }
                default:
                    break;
            }
            // When slots 1 and 2 are both filled, slot 0 is dropped.
            if (curSlots[1] >= 0 && curSlots[2] >= 0) {
                curSlots[0] = -1;
            }
            // Removes repeated block indices and keeps the first one, so each block is processed
            // once; {7,7,3,-1} becomes {7,-1,3,-1}.
            for (int i = 0; i < 3; i++) {
                if (curSlots[i] != -1) {
                    for (int j = i + 1; j < 4; j++) {
                        if (curSlots[i] == curSlots[j]) {
                            curSlots[j] = -1;
                        }
                    }
                }
            }
            // Slots 1 and 2 whose group[0] differs from slot 0's are made non-collidable.
            // sampleFrame restores defaultCollidable the next time a scan finds them.
            if (curSlots[0] >= 0) {
                if (curSlots[2] >= 0 && blocks[curSlots[0]].group[0] != blocks[curSlots[2]].group[0]) {
                    blocks[curSlots[2]].collidable = false;
                }
                if (curSlots[1] >= 0 && blocks[curSlots[0]].group[0] != blocks[curSlots[1]].group[0]) {
                    blocks[curSlots[1]].collidable = false;
                }
            }
            // Each remaining block goes to processEntity, so lastFiredIndex ends as the last
            // filled slot. If no slot is filled, it keeps the walker's earlier lastHitIndex.
            for (int i = 0; i < 4; i++) {
                if (curSlots[i] >= 0) {
                    int slot = curSlots[i];
                    processEntity(slot, walker, -1, 0);
                    walker.targetY = 5;
                    lastFiredIndex = slot;
                }
            }
            if (moving) {
                walker.lastHitIndex = lastFiredIndex;
                // contactMask was set by applyBlockMap: it is lastMask when any slot is filled and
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
     * applyBlockMap here also refills curSlots and contactMask as a side effect.
     */
    private static final boolean isMoving(Walker walker) {
        if ((walker.flags & 9) != 0) {
            if (edgeHit == 0 && hitBlock == 0 && collideCount <= 0 && blockedCount <= 0 && pushCount == 0 && chainCount == 0) {
                applyBlockMap(walker);
                for (int i = 0; i < 4; i++) {
                    if (curSlots[i] >= 0 && blocks[curSlots[i]].isSolid()) {
                        if ((walker.flags & 8) != 0) {
                            walker.blinkTimer = 0;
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
     * checkCollisions result is recorded in savedHitBlock and returns early, skipping the map
     * scans and the copy into the saved slots.
     */
    private static final void sampleFrame(Walker walker, int x, int y) {
        collisionMask = 0;
        baseMapHit = 0;
        edgeHit = 0;
        pushCount = 0;
        hasMoved = false;
        hitBlock = checkCollisions(walker);
        if (hitBlock != 0) {
            savedHitBlock = hitBlock;
            return;
        }
        if (!walker.idle) {
            if (layerMaps != null) {
                for (int i = 0; i < layerMaps.length; i++) {
                    // Each layer is scanned at the walker position shifted by entries 13 and 14 of
                    // its levelSprites row. The block indices it finds come back in tempSlots.
                    // layerHits, layerSlots, savedLayerSlots and levelSprites need at least
                    // layerMaps.length rows.
                    layerHits[i] = scanRegion(walker, x - levelSprites[i][13], y - levelSprites[i][14], layerMaps[i]);
                    // When a layer reports no hit but hasMoved was set during its scan, the sample
                    // ends at once. Later layers, the base map, sprites, edges and the saved copy
                    // are all skipped.
                    if (layerHits[i] == 0 && hasMoved) {
                        return;
                    }
                    hasMoved = false;
                    if (layerHits[i] > 0) {
                        for (int j = 0; j < 4; j++) {
                            layerSlots[i][j] = tempSlots[j];
                            if (tempSlots[j] >= 0) {
                                // Restores collidable on every block that was found, undoing any
                                // false set by moveWalker's group check.
                                blocks[tempSlots[j]].collidable = blocks[tempSlots[j]].defaultCollidable;
                            }
                        }
                    } else {
                        for (int j = 0; j < 4; j++) {
                            layerSlots[i][j] = -1;
                        }
                    }
                    collisionMask |= layerHits[i];
                }
            }
            baseMapHit = scanRegion(walker, x, y, baseMap);
            if (baseMapHit > 0) {
                for (int i = 0; i < 4; i++) {
                    newSlots[i] = tempSlots[i];
                    if (tempSlots[i] >= 0) {
                        blocks[tempSlots[i]].collidable = blocks[tempSlots[i]].defaultCollidable;
                    }
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    newSlots[i] = -1;
                }
            }
            collisionMask |= baseMapHit;
            // Sprite, pair and chain results are ORed into the same mask, so any of them counts as
            // a hit for the callers.
            checkSprites(walker, x, y);
            collisionMask |= spriteHit;
            checkPairs(walker, x, y);
            collisionMask |= pairHit;
            checkHits(walker, x, y);
            chainCount = checkBlockHit(walker);
            collisionMask |= chainCount;
        }
        edgeHit = walker.edgeFlags();
        collisionMask |= edgeHit;
        if (collisionMask != 0 || collideCount > 0 || blockedCount > 0 || pushCount != 0 || hitBlock != 0) {
            // Keep the results of the last sample that hit something.
            lastMask = collisionMask;
            for (int i = 0; i < 4; i++) {
                savedBaseSlots[i] = newSlots[i];
                savedSpriteSlots[i] = spriteSlots[i];
                savedPairSlots[i] = pairSlots[i];
            }
            savedCollideCount = collideCount;
            for (int i = 0; i < effectCount; i++) {
                activeMarks[i] = contactMarks[i];
            }
            if (layerMaps != null) {
                for (int i = 0; i < layerMaps.length; i++) {
                    for (int j = 0; j < 4; j++) {
                        savedLayerSlots[i][j] = layerSlots[i][j];
                    }
                }
            }
            savedEdgeHit = edgeHit;
            // moveWalker reads linkCount to choose between resolving blocks and reflecting off a
            // wall.
            linkCount = chainCount;
            if (contactFlags != null) {
                savedWallHit = wallHit;
                for (int i = 0; i < 30; i++) {
                    savedContactFlags[i] = contactFlags[i];
                }
            }
            savedHitBlock = hitBlock;
        }
    }

    /**
     * Builds curSlots from the saved slots, slot by slot, with a fixed order of priority: base
     * map, then sprite, then pair, then each layer in turn, later layers winning. Example: base 5,
     * sprite -1, pair 9, layer 0 -1 gives 9.
     */
    private static final void applyBlockMap(Walker walker) {
        for (int i = 0; i < 4; i++) {
            curSlots[i] = savedBaseSlots[i];
            if (savedSpriteSlots[i] >= 0) {
                curSlots[i] = savedSpriteSlots[i];
            }
            if (savedPairSlots[i] >= 0) {
                curSlots[i] = savedPairSlots[i];
            }
        }
        if (layerMaps != null) {
            for (int i = 0; i < layerMaps.length; i++) {
                int[] slots = savedLayerSlots[i];
                for (int j = 0; j < 4; j++) {
                    if (slots[j] >= 0) {
                        curSlots[j] = slots[j];
                    }
                }
            }
        }
        walker.contactMask = -1;
        for (int i = 0; i < 4; i++) {
            if (curSlots[i] >= 0) {
                walker.contactMask = lastMask;
            }
        }
    }

    /**
     * Empties the base, sprite, pair and layer slots, both current and saved, and resets lastMask.
     * Counters and savedEdgeHit are left as they are.
     */
    private static final void clearBlockSlots() {
        lastMask = 0;
        for (int i = 0; i < 4; i++) {
            curSlots[i] = -1;
            savedBaseSlots[i] = -1;
            newSlots[i] = -1;
            savedSpriteSlots[i] = -1;
            spriteSlots[i] = -1;
            savedPairSlots[i] = -1;
            pairSlots[i] = -1;
        }
        if (layerMaps != null) {
            for (int i = 0; i < layerMaps.length; i++) {
                int[] saved = savedLayerSlots[i];
                int[] current = layerSlots[i];
                for (int j = 0; j < 4; j++) {
                    saved[j] = -1;
                    current[j] = -1;
                }
            }
        }
    }

    /**
     * Returns -1 for any cell outside mapWidth by mapHeight. The grid is indexed [x][y], so its
     * first dimension runs along the width.
     */
    static final short tileAt(int x, int y, short[][] grid) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) return -1;
        return grid[x][y];
    }

    private static final void clearEventFlags() {
        eventPending = false;
        Audio.busy = false;
    }

    /**
     * Advances animation timing and any delayed sound, then runs the update for the current
     * screen.
     */
    private final synchronized void updateFrame() {
        if (lifeCount > 99) {
            lifeCount = 99;
        }
        if (frameCount == 0) {
            animTime = 0L;
        }
        animTime += frameDelta;
        frameCount++;
        // A 500 ms cycle drives bobOffset: 0 for phases 0 to 149, -1 to 249, -2 to 399, then -1
        // again. Example: animTime 1320 gives phase 320 and an offset of -2.
        int phase = (int) (animTime % 500L);
        if (phase < 150) {
            bobOffset = 0;
        } else if (phase < 250) {
            bobOffset = -1;
        } else if (phase < 400) {
            bobOffset = -2;
        } else {
            bobOffset = -1;
        }
        // Counts down the delay set in pause, so the remembered track restarts on the fifth update
        // after resuming.
        if (pendingSound != -1) {
            soundDelay--;
            if (soundDelay == 0) {
                Audio.play(pendingSound, -1);
                pendingSound = -1;
            }
        }
        try {
            switch (screenId) {
                case 0:
                    updateScreen0();
                    break;
                case 1:
                    updateScreen1();
                    break;
                case 2:
                    updateScreen2();
                    break;
                case 3:
                    updateScreen3();
                    break;
                case 5:
                    // Screen 5 waits until the Loader is ready, then either ends the application
                    // or loads startupSequence as the screen order and moves to screen 3.
                    if (Loader.isReady()) {
                        if (Loader.exitRequested()) {
                            GloftBLB2.instance.destroyApp(true);
                            break;
                        }
                        setScreenOrder(startupSequence, 1);
                        setScreen(3);
                    }
                    break;
                case 6:
                    updateScreen6();
                    break;
                case 11:
                    updateScreen11();
                    break;
                case 13:
                    updateScreen13();
                    break;
                case 14:
                    updateScreen14();
                    break;
                case 15:
                    updateScreen15();
                    break;
                case 16:
                    updateScreen16();
                    break;
                case 17:
                    updateScreen17();
                    break;
                case 18:
                    updateScreen18();
                    break;
                case 19:
                    updateScreen19();
                    break;
                case 20:
                    updateScreen20();
                    break;
                case 21:
                    updateScreen21();
                    break;
                case 24:
                    updateScreen24();
                    break;
                case 26:
                    updateScreen26();
                    break;
                case 27:
                    updateScreen27();
                    break;
                case 28:
                    updateScreen28();
                    break;
                case 29:
                    updateScreen29();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
    }

    /**
     * Zeroes the per-run counters that updateStats later adds into bestTimes.
     */
    private static final void resetCounters() {
        lossCount = 0;
        shotsFired = 0;
        bonusCounterA = 0;
        pausedMillis = 0;
        elapsedMs = 0L;
        bonusCounterB = 0;
        killCount = 0;
        distance = 0;
        eventCount = 0;
        deathCount = 0;
        powerUps = 0;
    }

    /**
     * Clears all 57 entries, then seeds offsets 0 to 3 of each record. Offset 4 stays 0, and the
     * last record spans indices 52 to 56, the end of the array.
     */
    private static final void initBestTimes() {
        for (int i = 0; i < 57; i++) bestTimes[i] = 0L;

        // Eight records of five entries each, starting at index 17.
        for (int i = 0; i < 8; i++) {
            bestTimes[17 + 5 * i] = 360000000L;
            bestTimes[19 + 5 * i] = 360000000L;
            bestTimes[18 + 5 * i] = 999999L;
            bestTimes[20 + 5 * i] = 999999L;
        }
    }

    private static final void resetLapStats() {
        bonusTotalA = 0L;
        bestLapCount = 0;
        bestLapScore = 0;
        bestPenalty = 0L;
    }

    private static final void updateStats() {
        bestTimes[13] += (long) bonusCounterA;
        // Rounds elapsedMs up to a whole second: 61001 becomes 62000, while 61000 stays 61000.
        bestTimes[2] += (elapsedMs + 999L) / 1000L * 1000L;
        bestTimes[12] += (long) killCount;
        bestTimes[1] += (long) distance;

        // On screen 17, bonusCount is raised for stages 0, 1, 3, 4, 5, 6 and 8, and the best value
        // is kept at bestTimes index 6, 4, 7, 10, 8, 9 and 11 respectively. Any other stage does
        // not count.
        if (screenId == 17) {
            bestTimes[0] += 1L;
            flags |= 0x40;
            if (stageId == 5) {
                bonusCount++;
                if (bonusCount > bestTimes[8]) bestTimes[8] = bonusCount;
            }
            if (stageId == 0) {
                bonusCount++;
                if (bonusCount > bestTimes[6]) bestTimes[6] = bonusCount;
            }
            if (stageId == 1) {
                bonusCount++;
                if (bonusCount > bestTimes[4]) bestTimes[4] = bonusCount;
            }
            if (stageId == 3) {
                bonusCount++;
                if (bonusCount > bestTimes[7]) bestTimes[7] = bonusCount;
            }
            if (stageId == 8) {
                bonusCount++;
                if (bonusCount > bestTimes[11]) bestTimes[11] = bonusCount;
            }
            if (stageId == 4) {
                bonusCount++;
                if (bonusCount > bestTimes[10]) bestTimes[10] = bonusCount;
            }
            if (stageId == 6) {
                bonusCount++;
                if (bonusCount > bestTimes[9]) bestTimes[9] = bonusCount;
            }
        }

        // Stage 9 also builds up lap totals, and adds the rounded time to bestPenalty only while
        // bonusEnabled is set.
        if (stageId == 9) {
            bonusTotalA += (elapsedMs + 999L) / 1000L * 1000L;
            bestLapCount += bonusCounterA;
            bestLapScore += killCount;
            if (bonusEnabled) {
                bestPenalty += (elapsedMs + 999L) / 1000L * 1000L;
                if (screenId == 17) onBonusRecorded();
            }
        }
    }

    private static final void onBonusRecorded() {
    }

    /**
     * Makes this canvas the current display and starts the game thread in run().
     */
    GameState() {
        Display.getDisplay(GloftBLB2.instance).setCurrent(this);
        new Thread(this).start();
        setFullScreenMode(true);
    }

    public final void run() {
        setScreen(0);
        while (!quitRequested) {
            frameStart = System.currentTimeMillis();
            frameDelta = frameStart - lastFrameTime;
            // The clamp also covers the first frame, when lastFrameTime is still 0, and a clock
            // that moved backwards; both give 50 ms.
            if (frameDelta > 50L || frameDelta < 0L) {
                frameDelta = 50L;
            }
            lastFrameTime = frameStart;
            // While suspended, updates and painting are skipped but lastFrameTime is still
            // refreshed, so the first frame after resuming sees a short delta.
            if (suspended) {
                continue;
            }
            beginFrame();
            int shouldUpdate = 1;
            updateComplete = false;
            if (shouldUpdate != 0) {
                updateFrame();
            }
            updateComplete = true;
            if (!quitRequested) {
                // serviceRepaints makes the paint finish before endFrame and Audio.update run.
                repaint();
                serviceRepaints();
                endFrame();
                Audio.update();
            }
        }
        GloftBLB2.instance.destroyApp(true);
    }

    public final void show() {
        Display.getDisplay(GloftBLB2.instance).setCurrent(this);
    }

    /**
     * Suspends the loop, stops all audio and saves pause state. A track playing on the channel
     * from getChannel(2) is remembered for restart only if it is sound 12, 13 or 14 or
     * currentMusic, and only when no sound is already pending.
     */
    public final void pause() {
        suspended = true;
        lastKey = -1;
        flags |= 0x1c00;
        int channel = Audio.getChannel(2);
        // Remember a music track that should restart after resuming.
        if (pendingSound == -1 && Audio.isPlaying(channel)) {
            pendingSound = Audio.channelSounds[channel];
            if (pendingSound != 14 && pendingSound != 13 && pendingSound != 12 && pendingSound != currentMusic) {
                pendingSound = -1;
            } else {
                soundDelay = 5;
            }
        }
        Audio.stopAll();
        savePauseState();
        flags |= 0x3e;
        // Screens 3 and 24 with a pending dialog and no dialog delay get dialogAction 2, and a
        // resumable screen 14 gets resumeAction 2.
        switch (screenId) {
            case 3:
            case 24:
                if (hasPendingDialog(dialogData) && dialogDelay <= 0) {
                    dialogAction = 2;
                }
                break;
            case 14:
                if (isResumable()) {
                    resumeAction = 2;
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
        if (!Loader.isReady()) {
            return;
        }
        try {
            Thread.sleep(30L);
        } catch (Exception e) {}
        pause();
        interrupted = true;
        flags |= 0x3e;
    }

    /**
     * interrupted is set even when the Loader is blocking, and that early return leaves suspended
     * true. Otherwise the loop resumes and resumeTime is recorded.
     */
    protected final void showNotify() {
        interrupted = true;
        if (Loader.isBlocking()) {
            return;
        }
        try {
            Thread.sleep(30L);
        } catch (Exception e) {}
        menuLocked = false;
        suspended = false;
        resumeTime = System.currentTimeMillis();
        flags |= 0x3e;
        // On screen 28 the whole flags value is replaced, which drops the bits set just above.
        if (screenId == 28) {
            flags = 16384;
        }
    }
}
