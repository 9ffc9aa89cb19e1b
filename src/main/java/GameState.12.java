/*
 * Runs one game screen: updateState2 advances the simulation by one frame and renderFrame draws
 * it, both through a large set of static fields that other classes also read and write. Each
 * update frame ticks timers and the play clock, then steers and launches actors from key bits. It
 * moves actors, layers, blocks and effect lists, and checks for round end and stage clear before
 * finishFrame. When layer 0 carries flag 32, a nine-frame countdown in stageTick either respawns a
 * walker or ends the game. Dialog messages queued by queueMessage pause the update by switching to
 * screen 27 until they are consumed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so every instance and helper class shares one game; the instance
 * methods here only call into that shared state.
 */
public class GameState extends Canvas implements Runnable, LifecycleListener {

    static int elapsedTick = 0;
    static int savedLevel = 0;
    static boolean demoMode = false;
    static int imageIndex = 0;
    static int rgbValue = 0;
    static boolean timeEnabled = true;
    static long deleteStartMs = 0L;
    static int deleteSlot = 0;
    static int[] rowHeights = {
            56, 56, 56, 56, 58, 60
    };
    static long drawTimeout;
    static int lineIndex;
    static byte menuSelection = 0;
    static byte[] saveData;
    static boolean[] stageCleared;
    static boolean[] settings;
    static int colorTimer;
    static boolean bonusEnabled = false;
    static int graphicsMode = 0;
    static int roundCounter;
    static int speedLevel = 1;
    static int bonusScore = 0;
    /**
     * Slots 0 and 1 are steered together in updateState2 and drawn in renderFrame; slots 2 and 3
     * are drawn by drawRightPanels, and slot 2 is steered separately in processPlayerInput.
     */
    static Layer[] layers = new Layer[4];
    static Sprite[] sprites;
    static int gameType = 0;
    static boolean keepLayerOne = false;
    static long startTime;
    /**
     * Only the first actorCount entries are live; code that removes an actor moves the last live
     * one into the freed slot, so the order of the live entries is not kept.
     */
    static Walker[] actors;
    static Walker[] effects;
    static int actorCount;
    static int effectCount;
    static boolean insertFlag;
    static byte livesLeft;
    static byte difficulty;
    static byte gameMode;
    static boolean firstRun = true;
    static long outTime = 0L;
    static long totalTime = 0L;
    static int paletteSize = 16;
    static boolean paused = false;
    static boolean repaintEnabled = true;
    /**
     * Counted down by wall-clock milliseconds in updateState2 while paused is true, capped at
     * 599000 and cut by 10000 per lost round in gameMode 3; once it drops below zero it is set to
     * zero and the round ends.
     */
    static long timeLeftMs = 180000L;
    static long lastRepaint;
    static boolean clipSet = false;
    static boolean roundEnded = false;
    static byte spawnCount = 0;
    /**
     * Picks the colorTable row for the bar drawn in renderFrame (row effectStage - 1 below 10,
     * else row 3); at 4 it steps down to 3 once startPhase has counted past 100.
     */
    static byte effectStage;
    static byte blinkTimer;
    static byte startPhase;
    static int frameCount = 0;
    /**
     * Each row holds five colors, one for each of the five one-pixel lines of the bar drawn at y
     * 295 to 299.
     */
    static int[][] colorTable = {
            {3182832, 53488, 15790320, 53488, 3182832},
            {9870080, 13686786, 16776960, 13686786, 9870080},
            {6767616, 11367168, 16755203, 11367168, 6767616},
            {7602176, 12387075, 16711680, 12387075, 7602176}
    };
    static Image titleImage;
    static int lastKey = 0;
    static int keyState = 0;
    static int releasedPending = 0;
    static int keyPressed = 0;
    static int keyRepeat = 0;
    static int keyHeld = 0;
    static String message;
    static int[] scores;
    static int textIndex;
    static Graphics backBuffer2 = null;
    static Image levelImage = null;
    static int dirtyFlags = 1;
    static int pendingAction;
    static int lastKey2;
    static int lossCount;
    static int pausedMillis;
    static long elapsedMs2;
    static long levelStartMs = 0L;
    /**
     * Decremented once per frame while non-negative, so from 1 it reads 0 for exactly one frame
     * (when updateState2 tests it) and then rests at -1.
     */
    static int bonusTimer = -1;
    static int menuIndex = -1;
    static int[] cachedImage;
    static boolean autoAdvance2 = false;
    static boolean actionDone;
    static boolean canShift;
    static long frameStartMs;
    static short[][][] layerA;
    /**
     * Distinct from stageTick: while it is zero or more, updateState2 only runs updateStageTimer
     * and renderFrame draws text chunk 106.
     */
    static short StageTick = -1;
    /**
     * Compact list: the first effectCount3 entries are non-null, and params[0] of each entry is
     * the index of the blocks slot it owns, cleared when the entry is removed.
     */
    static GameEntity[] effectQueue;
    static int effectCount3;
    static Block[] blocks;
    static int blockSlots;
    static int openCount = 0;
    static int roundScore;
    static int ticksElapsed;
    static int mapHeight;
    static GameEntity[] cells = null;
    static boolean firstDraw;
    static int counter;
    static long lastSpawnTime = 0L;
    static int pendingHits = 0;
    static GameEntity[] queue;
    static int queueSize2 = 0;
    static int blockCount = -1;
    static boolean messagePending = false;
    static boolean redrawPending = false;
    static int tickCount;
    static int screenId;
    static int difficulty2 = 0;
    static int hintLimit = 0;
    static int comboCount = 0;
    static int bonusLevel = 0;
    static int cameraMode;
    static int rightStage = 0;
    static int nextPage;
    /**
     * Counts frames after layer 0 gains flag 32; resetGame sets it to 0, and at 9 the round either
     * restarts or the game ends.
     */
    static byte stageTick;
    /**
     * dialogCount queued messages live in dialogText, dialogStrings and dialogSource at indexes 0
     * to 9, while dialogShown is indexed by message slot (0 to 58) so each slot is queued at most
     * once.
     */
    static int dialogCount;
    static int[][] dialogText;
    static boolean[] dialogShown;
    static GameEntity[] dialogSource;
    static String[] dialogStrings;
    static boolean introPending;
    static boolean hasSaved = false;
    static int stageIndex = 0;
    static int[][] levelData;
    static int[][] levelSprites;
    /**
     * Frame id lists handed to showFrames when the game ends and to loadStageFrames when a level
     * is prepared.
     */
    static int[] titleFrameIds = {
            103, 104, 105, 3, 50
    };
    static int[] stageFrameIds = {
            3, 39, 38, 41, 42, 32, 24, 44, 34, 49, 50
    };
    static int buttonX;

    /**
     * One simulation frame. It ticks timers, runs the play clock, reads key bits and steers,
     * launches or respawns actors, and moves every actor, layer, projectile, block and effect. It
     * then checks the round and stage state and calls finishFrame. The order matters:
     * countActiveBlocks must refresh blockCount before the cameraMode checks, and stageTick is
     * advanced before processPlayerInput reads it.
     */
    private final void updateState2() {
        // In stage-timer mode, the whole normal frame is skipped.
        if (StageTick >= 0) {
            updateStageTimer(StageTick);
            return;
        }
        redrawPending = false;
        if (bonusTimer >= 0) {
            bonusTimer--;
        }
        if (lastKey2 > 0) {
            lastKey2--;
        }
        // Pressing the 1048576 key bit, or reaching hintLimit combos with no pending hits while
        // layer 0 has flag 8192, advances the queue; gameMode 8 ignores the key.
        if ((keyState & 1048576) != 0 && gameMode != 8) {
            shiftQueue();
        }
        if ((layers[0].flags & 8192) != 0
                && comboCount >= hintLimit
                && pendingHits == 0) {
            shiftQueue();
        }
        // Because && binds before ||, the frame body runs when the 524288 bit is clear and
        // bonusTimer is not 0, or else when prepareLevel returns false. prepareLevel is evaluated
        // only when the key is pressed or bonusTimer is exactly 0, and if it succeeds the frame
        // ends after switching to screen 24.
        if ((keyState & 524288) == 0 && bonusTimer != 0 || !prepareLevel()) {
            // Queued dialogs take over the screen, so nothing moves until they are consumed.
            if (hasPendingDialog()) {
                return;
            }
            // In gameMode 3, running out of time ends the game via nextPage 3, which is set after
            // resetGame because resetGame sets nextPage to -1.
            if (timeLeftMs < 0L) {
                if (gameMode == 3
                        && (layers[0].flags & 32) == 0) {
                    layers[0].addFlag(32);
                    resetGame();
                    nextPage = 3;
                }
                roundEnded = true;
                timeLeftMs = 0L;
            }
            // The clock starts on the first 2064 key press after the reveal animation, and from
            // then on it measures each frame against levelStartMs.
            if (!paused) {
                if (!firstDraw && (keyState & 2064) != 0) {
                    repaintEnabled = false;
                    paused = true;
                    levelStartMs = System.currentTimeMillis();
                }
            } else {
                // Example: levelStartMs 10000 and now 10050 give elapsedTick 50, so timeLeftMs
                // drops from 180000 to 179950, and the next frame measures from 10050.
                long timeMsInLong = System.currentTimeMillis();
                elapsedTick =
                        (int) (timeMsInLong - levelStartMs);
                timeLeftMs -= (long) elapsedTick;
                if (timeLeftMs > 599000L) {
                    timeLeftMs = 599000L;
                }
                pausedMillis += elapsedTick;
                elapsedMs2 += (long) elapsedTick;
                levelStartMs = timeMsInLong;
            }
            // colorTimer reaches 129 every 129 frames, and each time every free (unattached) actor
            // gains 64 speed, so loose actors speed up over time.
            if (gameType != 1) {
                colorTimer++;
                if (colorTimer > 128) {
                    if (layers[0] != null) {
                        for (int ii = 0; ii < actorCount; ii++) {
                            if (!actors[ii].attached) {
                                Walker walker1 = actors[ii];

                                walker1.speed += 64;
                            }
                        }
                    }
                    colorTimer = 0;
                }
            }
            if (ticksElapsed > openCount) {
                openCount = ticksElapsed;
            }
            int idx;
            // Each free actor's speed cap is reset every frame to the current computeViewport
            // value.
            for (idx = 0; idx < actorCount; idx++) {
                if (actors[idx] != null) {
                    if (!actors[idx].attached) {
                        actors[idx].speedLimit = computeViewport();
                    }
                }
            }
            updateBoard();
            if ((layers[0].flags & 32) == 0) {
                if (gameMode != 0) {
                    // Key bits 1028 and 4104 steer layers 0 and 1 one way or the other in every
                    // mode except 0, which steers in processPlayerInput.
                    if ((keyPressed & 1028) != 0) {
                        for (int index = 0; index < 2; index++) {
                            if (layers[index] != null) {
                                layers[index].steer(false);
                            }
                        }
                    } else if ((keyPressed & 4104) != 0) {
                        for (int index = 0; index < 2; index++) {
                            if (layers[index] != null) {
                                layers[index].steer(true);
                            }
                        }
                    }
                }
                // Alert spawns are gated by layer 0 flag bits, a level counter and at least 300 ms
                // since lastSpawnTime.
                if ((layers[0].flags & 4) != 0
                        && bonusLevel == 3
                        && System.currentTimeMillis() - lastSpawnTime > 300L) {
                    addAlert(0);
                    spawnAlert(0, 3840);
                    if (bonusLevel >= 2) {
                        spawnAlert(0, 1);
                        spawnAlert(0, 3840);
                    }
                }
                if ((layers[0].flags & 128) != 0
                        && rightStage == 3
                        && System.currentTimeMillis() - lastSpawnTime > 300L) {
                    spawnAlert(1, 0);
                }
                if ((layers[0].flags & 8192) != 0
                        && difficulty2 == 3) {
                    spawnAlert(2, 0);
                }
                // While the launch key is held during play, deleteStartMs records the first such
                // frame, every attached actor is launched, and if none was attached layer 0 runs
                // its own effect update instead.
                if (paused && (keyState & 2064) != 0) {
                    if (deleteStartMs == 0L) {
                        deleteStartMs =
                                System.currentTimeMillis();
                    }
                    if ((layers[0].flags
                            & 8) != 0) {
                        Layer.frozen = true;
                    }
                    boolean exists = false;
                    for (idx = 0; idx < actorCount; idx++) {
                        Walker walker;

                        if (actors[idx].attached) {
                            exists = true;
                            insertFlag = true;
                            walker = actors[idx];
                            walker.launch();
                        }
                    }
                    if (!exists) {
                        Layer layer;

                        layer = layers[0];
                        layer.updateEffects();
                    }
                }
                // Key press and key release of the same 2064 bits trigger separate layer 0
                // callbacks.
                if (paused && (keyPressed & 2064) != 0) {
                    Layer layer = layers[0];

                    layer.checkSpawnEffects();
                }
                if (paused && (releasedPending & 2064) != 0) {
                    Layer layer = layers[0];

                    layer.markHit();
                }
            } else {
                // Layer 0 has flag 32, so the round is over: the playfield clip flags are set and
                // stageTick counts the nine-frame pause before respawn or game end.
                pendingAction |= 80;
                cachedImage[0] = 0;
                frameStartMs = 0L;
                stageTick++;
                if (stageTick == 9) {
                    if (nextPage == 3) {
                        SoundManager.playSound(24, 1);
                        switchScreen(3);
                        outTime = totalTime;
                        showFrames(titleFrameIds, 1);
                        drawTimeout = 0L;
                        if ((!bonusEnabled || livesLeft == 0) && gameMode == 9) {
                            // Worked example: stageIndex 2 gives 25000 + 50000 = 75000 ms, lowered
                            // to totalTime if that is smaller.
                            drawTimeout = 25000 + 25000 * stageIndex;
                            if (drawTimeout > totalTime) {
                                drawTimeout = totalTime;
                            }
                        }
                        finishGame(drawTimeout);
                    } else {
                        // Respawn: a new walker is attached to layer 0 at the start position with
                        // speed computeViewport() / 3 and cap computeViewport(). Clearing flags to
                        // 1 removes flag 32, ending the countdown.
                        actors[actorCount] =
                                new Walker(30720, 70912,
                                        computeViewport() / 3,
                                        computeViewport(), (byte) 0);
                        actors[actorCount].attached = true;
                        actors[actorCount].owner = layers[0];
                        actors[actorCount].init();
                        spawnCount++;
                        actorCount++;
                        layers[0].flags = 1;
                        for (idx = 0; idx < 2; idx++) {
                            if (layers[idx] != null) {
                                layers[idx].posX = 30720;
                            }
                        }
                    }
                    layers[0].posX = 30720;
                    layers[0].posY = 3;
                }
            }
            // Only attached actors are moved and updated here; free actors are handled by other
            // update paths.
            for (int index = 0; index < actorCount; index++) {
                Walker walker;

                if (actors[index].attached) {
                    walker = actors[index];
                    walker.move(index);
                    actors[index].update(index);
                }
            }
            for (idx = 0; idx < 2; idx++) {
                if (layers[idx] != null) {
                    layers[idx].update();
                }
            }
            updateProjectiles();
            updateCollisions();
            // In gameMode 8, once no actor is attached and cachedImage[0] is 0, one of six
            // power-ups is granted, chosen by randomInt(6).
            if (gameMode == 8
                    && layers[0] != null
                    && (layers[0].flags & 32) == 0) {
                idx = 0;
                for (int index = 0; index < actorCount; index++) {
                    if (actors[index].attached)
                        idx = 1;
                }
                if (cachedImage[0] == 0 && idx == 0) {
                    switch (randomInt(6)) {
                        case 0:
                            grantPowerUp(20, 2048);
                            break;
                        case 1:
                            grantPowerUp(11, 2);
                            break;
                        case 2:
                            grantPowerUp(20, 512);
                            break;
                        case 3:
                            grantPowerUp(9, 4);
                            break;
                        case 4:
                            grantPowerUp(13, 8192);
                            break;
                        case 5:
                            grantPowerUp(15, 8);
                            break;
                        default:
                            break;
                    }
                }
            }
            if (canShift && !actionDone) {
                shiftRows();
            }
            updateScore();
            if (gameMode == 8) {
                buttonX = 3;
            }
            // Items, bullets, cell groups, level sprites, particles, bonuses and effects stay
            // frozen during the reveal animation and until the clock has started.
            if (!firstDraw && paused) {
                updateItems();
                updateBullets();
                if (cells != null) {
                    for (int n = 0; n < cells.length; n++) {
                        if (cells[n] != null) {
                            cells[n].updateGroup();
                        }
                    }
                }
                if (levelSprites != null) {
                    for (int n = 0; n < levelSprites.length; n++) {
                        updateState(n);
                    }
                }
                updateParticles();
                updateBonuses();
                updateEffects();
            }
            // introPending is cleared before queueing, because queueMessage rejects slots below 54
            // while it is set. The second box is placed from the actor's screenY shifted right by
            // 8, so that y + h always equals 292.
            if (!firstDraw && !hasSaved && introPending && actors[0] != null) {
                introPending = false;
                queueMessage(37, 22, 224, 192, 0, null);
                queueMessage
                        (37, 284 - (actors[0].screenY >> 8), 224, 8 + (actors[0].screenY >> 8), 1, null);
            }
            // Swap-remove: a dead entry is replaced by the last one and index is stepped back so
            // the moved entry is checked too. When the removed entry was last, no swap happens.
            if (stageTick == 3) {

                for (int index = 0; index < effectCount3; index++) {
                    if (effectQueue[index].isBeyondLimit()) {
                        blocks[effectQueue[index].params[0]] = null;
                        effectQueue[index] = null;
                        effectCount3--;
                        if (index < effectCount3) {
                            effectQueue[index] = effectQueue[effectCount3];
                            effectQueue[effectCount3] = null;
                            index--;
                        }
                    }
                }
            }
            // startPhase is a byte; it counts to 101, which stays within range, before resetting.
            if (effectStage == 4) {
                startPhase++;
                if (startPhase > 100) {
                    startPhase = 0;
                    effectStage--;
                }
            }
            // countActiveBlocks must run before the cameraMode logic below, which reads the
            // blockCount it sets.
            checkRoundEnd();
            countActiveBlocks();
            idx = 0;
            for (int index = 0; index < actorCount; index++) {
                if (actors[index].attached) {
                    idx = 1;
                }
            }
            // idx is reused as a flag: 1 if any actor is attached, 0 otherwise.
            if (autoAdvance2 && cachedImage[0] == 0 && cachedImage[1] > 0 && idx == 0) {
                shiftQueue();
            }
            // With three or fewer live blocks and no layerA, cameraMode starts counting idle
            // frames. After 300 frames with no attached actor, empty cachedImage and blocks still
            // alive, it spawns effect 13 and disarms itself with -1.
            if (blockCount <= 3 && cameraMode < 0 && layerA == null && gameMode != 5) {
                cameraMode = 0;
            }
            if (cameraMode >= 0
                    && idx == 0
                    && cachedImage[0] == 0
                    && cachedImage[1] == 0
                    && blockCount > 0) {
                cameraMode++;
                if (cameraMode >= 300) {
                    blockCount = 2;
                    spawnEffect(13, 28288, 19712, true);
                    cameraMode = -1;
                }
            }
            // Mode-specific updates: bonus mode runs in addition to the game-mode handler, and the
            // handlers for modes 5, 2 and 0 exclude each other.
            if (bonusEnabled) {
                updateBonusMode();
            }
            if (gameMode == 5) {
                updateTrialMode();
            } else if (gameMode == 2) {
                updateDemoMode();
            } else if (gameMode == 0) {
                processPlayerInput();
            }
            if (!firstDraw) {
                for (int index = 0; index < blockSlots; index++) {
                    if (blocks[index] != null) {
                        blocks[index].update();
                    }
                }
            }
            // Cells with a nonzero params[15] commit their group after all movement for the frame
            // is done.
            if (cells != null) {
                for (int n = 0; n < cells.length; n++) {
                    if (cells[n] != null
                            && cells[n].params[15] != 0) {
                        cells[n].commitGroup();
                    }
                }
            }
            finishFrame();
            return;
        }
    }

    /**
     * Mode 0 handler. Layer 2 is steered by its own key bits and layer 0 by two more, then rising
     * actors are bounced off layer 2 and those that leave the top are dropped. When the last actor
     * is gone, both layers end the round and a life is lost.
     */
    private final void processPlayerInput() {
        if (layers[2] != null) {
            if ((keyPressed & 2097280) != 0) {
                layers[2].steer(false);
            } else if ((keyPressed & 4194816) != 0) {
                layers[2].steer(true);
            }
            if ((keyPressed & 131072) != 0) {
                layers[0].steer(false);
            } else if ((keyPressed & 262144) != 0) {
                layers[0].steer(true);
            }
            layers[2].update();
            boolean land = false;
            if (actorCount > 0) {
                for (int idx = 0; idx < actorCount; idx++) {
                    if (actors[idx] != null && actors[idx].velocityY < 0) {
                        // The hit point passed to jumpOn scales the actor's offset from the layer
                        // by 2 * speedLimit / width; e.g. offset 1024, speedLimit 512 and width
                        // 4096 give 256.
                        if (actors[idx].hitBoxes[2]
                                && actors[idx].jumpOn(layers[2], (actors[idx].posX - layers[2].posX)
                                * 2
                                * actors[idx].speedLimit
                                / layers[2].width, false)) {
                            insertFlag = false;
                            layers[2].hit = true;
                            layers[2].hitTimer = 3;
                            layers[2].recoil = -1;
                        }
                        // An actor whose bottom edge (posY + halfSize) is above 10752 is removed
                        // by moving the last live actor into its slot, and idx is stepped back so
                        // the moved actor is checked in this pass.
                        if (actors[idx].posY + actors[idx].halfSize < 10752) {
                            actors[idx] = null;
                            actors[idx] = actors[actorCount - 1];
                            idx--;
                            actorCount--;
                            if (actorCount == 0) {
                                land = true;
                            }
                        }
                    }
                }
            }
            // resetGame runs before loseLife so that the nextPage 3 set by loseLife on the last
            // life is not overwritten with -1.
            if (actorCount == 0 && (layers[0].flags & 32) == 0 && (layers[2].flags & 32) == 0) {
                layers[2].addFlag(32);
                layers[0].addFlag(32);
                resetGame();
                loseLife();
                roundEnded = true;
                paused = false;
                return;
            }
            // stageTick reaches 9 in updateState2 earlier in the same frame, so layer 2 is
            // restored together with the layer 0 respawn.
            if ((layers[2].flags & 32) != 0 && stageTick == 9) {
                layers[2].reset();
                layers[2].flags = 1;
                layers[2].posX = 30720;
                layers[2].posY = 3;
            }
        }
    }

    /**
     * Advances every queued effect, removes those whose params[2] exceeds 81920 along with the
     * block slot they own, and shows one popup (string 653) if any effect set messagePending
     * during this pass.
     */
    private static final void updateEffects() {
        messagePending = false;
        for (int index = 0; index < effectCount3; index++) {
            effectQueue[index].updateBehavior();
            if (effectQueue[index].params[2] > 81920) {
                blocks[effectQueue[index].params[0]] = null;
                effectQueue[index] = null;
                effectCount3--;
                if (index < effectCount3) {
                    effectQueue[index] = effectQueue[effectCount3];
                    effectQueue[effectCount3] = null;
                    index--;
                }
            }
        }
        if (messagePending) {
            showPopup(loadString(653), 5, 0, false, layers[0]);
        }
    }

    /**
     * Layers 2 and 3 are drawn like layers 0 and 1: after a round ends only layer 2 is drawn, and
     * only for the first three countdown frames, with the value 64, 128 and 192 as stageTick goes
     * 0, 1, 2.
     */
    private static final void drawRightPanels(Graphics graphics) {
        if ((layers[2].flags & 32) != 0) {
            if (stageTick < 3) {
                layers[2].render(graphics, 64 * (stageTick + 1), true);
            }
        } else {
            for (int i = 2; i < 4; i++) {
                if (layers[i] != null) {
                    layers[i].render(graphics, true);
                }
            }
        }
    }

    /**
     * Draws one frame: background, status text, HUD, then the clipped playfield (blocks, items,
     * bullets, particles, bonuses, score, mode panels, effect bar, layers, actors), then dialogs
     * and foreground at full screen. It sets pendingAction bits 80 and resets dirtyFlags to 1 when
     * done.
     */
    private final void renderFrame(Graphics graphics) {
        pendingAction |= 80;
        drawBackground(graphics);
        if (StageTick >= 0) {
            sprites[2].drawUtf8String
                    (new String(getChunkBytes(106)), 120, 311, 3);
        }
        // The blinking prompt shows on 4 of every 8 ticks (tickCount % 8 from 0 to 3); if decoding
        // fails the text is skipped for that frame.
        if (repaintEnabled
                && !firstDraw
                && tickCount % 8 < 4) {
            try {
                sprites[2].drawUtf8String(new String(getChunkBytes(101),
                        "UTF-8"), 120, 311, 3);
            } catch (Exception e) {
            }
        }
        if (screenId == 14) {
            graphics.setColor(0);
            graphics.fillRect(0, 318, 240, 2);
        }
        drawHud(graphics);
        // Playfield clip from y 20 down to the bottom; the HUD above it is left alone.
        graphics.setClip(0, 20, 240, 300);
        drawBlocks(graphics, false);

        drawItems(graphics);
        drawBullets(graphics);
        drawParticles(graphics);
        drawBonuses(graphics);

        drawScore(graphics);
        if (gameMode == 5) {
            drawTrialMode(graphics);
        } else if (gameMode == 0) {
            drawRightPanels(graphics);
        }

        // The bar spans x 37 to 196 (240 - 37 - 7). It flickers while blinkTimer runs down from 9,
        // with alpha dropped to a random value from 96 when blinkTimer % (1 to 4) is 0, and a new
        // flicker starts at random when frameCount % 20 is 2.
        if (effectStage > 0) {
            int lineX;
            if (frameCount < 8) {
                lineX = 37;
            } else {
                lineX = 37;
            }
            int alpha = 255;
            if (blinkTimer > 0) {
                blinkTimer--;
                if (blinkTimer % (randomInt(4) + 1) < 1) {
                    alpha = 96 + randomInt(64);
                }
            }
            if (frameCount % 20 == 2 && randomInt(2) == 1) {
                blinkTimer = 9;
            }
            for (int k = 0; k < 5; k++) {
                if (effectStage < 10) {
                    graphics.setColor(alpha << 24 | colorTable[effectStage - 1][k]);
                } else {
                    graphics.setColor(alpha << 24 | colorTable[3][k]);
                }
                graphics.drawLine(lineX, 295 + k, 240 - lineX - 7, 295 + k);
            }
            frameCount++;
        }
        // After a round ends, layer 0 is drawn only for the first three countdown frames, with 64,
        // 128 and 192.
        if ((layers[0].flags & 32) != 0) {
            if (stageTick < 3) {
                layers[0].render(graphics, 64 * (stageTick + 1), false);
            }
        } else {
            for (int i = 0; i < 2; i++) {
                if (layers[i] != null) {
                    layers[i].render(graphics, false);
                }
            }
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].render(graphics, i);
            }
        }
        // Clip is widened back to the full 240x320 screen for the overlays.
        graphics.setClip(0, 0, 240, 320);
        drawDialogs(graphics);
        drawForeground(graphics);
        dirtyFlags = 1;
    }

    /**
     * True only on screen 14 with at least one life left; prepareLevel depends on it.
     */
    private static final boolean isLevelReady() {
        if (screenId == 14 && livesLeft > 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets up the current stage: stops sound, applies the stage palette from column 3 of levelData
     * to sprite sets 2 and 3, loads the stage frames and switches to screen 24. Returns false
     * without side effects when the level is not ready.
     */
    private static final boolean prepareLevel() {
        if (!isLevelReady()) {
            return false;
        }
        menuIndex = -1;
        SoundManager.stopAll();
        sprites[2].setPalette(levelData
                [stageIndex][3]);
        sprites[3].setPalette(levelData
                [stageIndex][3]);
        loadStageFrames(stageFrameIds);
        switchScreen(24);
        return true;
    }

    /**
     * Chooses the clip from the pendingAction bits, most complete set first. Example:
     * pendingAction 80 fails the 87 and 7 tests but matches 80, giving (0, 20, 240, 300).
     */
    static final void setClipForState(Graphics graphics) {
        if ((pendingAction & 87) == 87) {
            graphics.setClip(0, 0, 240, 320);
        } else if ((pendingAction & 7) == 7) {
            graphics.setClip(0, 0, 240, 298);
        } else if ((pendingAction & 80) != 0) {
            graphics.setClip(0, 20, 240, 300);
        } else {
            graphics.setClip(0, 20, 240, 282);
        }
    }

    /**
     * Ends the round when no actor is left in modes other than 0 and 5, unless layer 0 is already
     * ending (flag 32). The penalty is 10 s in gameMode 3 and a life elsewhere. In bonus mode
     * gameType 7 skips it, and outside bonus mode it applies only when roundScore is nonzero.
     */
    private static final void checkRoundEnd() {
        if (gameMode == 0 || gameMode == 5 || actorCount != 0 || (layers[0].flags & 32) != 0) {
            return;
        }
        System.out.println("-----------------------------------");
        if (bonusEnabled) {
            if (gameType != 7) {
                layers[0].addFlag(32);
                resetGame();
                roundCounter = 0;
                if (gameMode == 3) {
                    timeLeftMs -= 10000L;
                    if (timeLeftMs < 0L) {
                        timeLeftMs = 0L;
                    }
                } else {
                    loseLife();
                }
            }
        } else {
            if (roundScore != 0) {
                dirtyFlags |= 2;
                if (gameMode == 3) {
                    timeLeftMs -= 10000L;
                    if (timeLeftMs <= 0L) {
                        timeLeftMs = 0L;
                    }
                } else {
                    loseLife();
                }
                deleteSlot = 0;
                imageIndex = computeViewport();
                timeEnabled = false;
                rgbValue = 1408;
                deleteStartMs = 0L;
            }
            roundEnded = true;
            // The flag mask clears several layer 0 bits before flag 32 is added, so per-round
            // states do not carry into the countdown.
            layers[0].flags &= -11151;
            layers[0].addFlag(32);
            resetGame();
            paused = false;
        }
        // Checked after resetGame, which clears nextPage, so the game-over page survives. Example
        // in gameMode 3: 7000 ms left minus 10000 is clamped to 0 and leads to nextPage 3.
        if (livesLeft <= 0) {
            resetGame();
            nextPage = 3;
        }
        if (gameMode == 3 && timeLeftMs <= 0L) {
            nextPage = 3;
        }
    }

    /**
     * Bonus and demo modes pin blockCount at 5, so they never clear the stage here and never arm
     * cameraMode, which needs 3 or fewer.
     */
    private static final void countActiveBlocks() {
        if (bonusEnabled || gameMode == 2) {
            blockCount = 5;
            return;
        }
        blockCount = 0;
        for (int n = 0; n < blockSlots; n++) {
            if (blocks[n] != null) {
                if (blocks[n].alive) {
                    blockCount++;
                }
            }
        }
        // With no live blocks, the stage is cleared (screen 18) unless a queued entity with
        // params[0] of 51 or more is still waiting.
        if (blockCount == 0 && StageTick < 0 && gameMode != 5) {
            boolean waitingBoss = false;
            for (int n = 0; n < queueSize2; n++) {
                if (queue[n] != null && queue[n].params[0] >= 51) {
                    waitingBoss = true;
                }
            }
            if (!waitingBoss) {
                switchScreen(18);
            }
        }
    }

    /**
     * Clears the round: nextPage -1, countdown restarted at stageTick 0, all actors dropped, layer
     * 0 reset, and layer 1 removed unless keepLayerOne is set. Callers that need game over set
     * nextPage 3 after this call.
     */
    static final void resetGame() {
        int idx;
        nextPage = -1;
        stageTick = 0;
        actionDone = false;
        roundEnded = true;
        for (idx = 0; idx < actors.length; idx++) {
            if (actors[idx] != null) {
                actors[idx] = null;
            }
        }
        actorCount = 0;
        layers[0].reset();
        if (!keepLayerOne) {
            layers[1] = null;
        }
    }

    /**
     * livesLeft is a byte, so it can go to zero or below, which is why the game-over check uses <=
     * 0; dirtyFlags bit 2 marks the lives display for redraw.
     */
    static final void loseLife() {
        lossCount++;
        paused = false;
        livesLeft--;
        dirtyFlags |= 2;
        if (livesLeft <= 0) {
            nextPage = 3;
        }
        SoundManager.playSound(-2, 1);

    }

    /**
     * Draws blocks, effect-queue entries and effects. With z set, every block is first marked
     * dirty and the effect queue is skipped. Destroyed blocks whose timer is 0 are removed from
     * blocks while drawing.
     */
    private static final void drawBlocks(Graphics graphics, boolean z) {
        graphics.setClip(0, 0, 240, 320);
        // During the reveal animation, the level image is copied to the back buffer down to 49 +
        // counter * 7, 7 pixels below the sweep line at 42 + counter * 7.
        if (firstDraw && screenId != 24) {
            backBuffer2.setClip(0, 0, 240, 49 + counter * 7);
            backBuffer2.drawImage(levelImage, 37, 22, 0);
            backBuffer2.setClip(0, 0, 240, 320);
        }
        if (z) {
            for (int n = 0; n < blockSlots; n++) {
                if (blocks[n] != null) {
                    blocks[n].dirty = true;
                    blocks[n].draw(graphics);
                    if (blocks[n].timer == 0 && blocks[n].destroyed) {
                        blocks[n] = null;
                    }
                }
            }
        } else {
            for (int n = 0; n < blockSlots; n++) {
                if (blocks[n] != null) {
                    blocks[n].draw(graphics);
                    if (blocks[n].timer == 0 && blocks[n].destroyed) {
                        blocks[n] = null;
                    }
                }
            }
            for (int n = 0; n < effectCount3; n++) {

                effectQueue[n].drawAtWorld(graphics);
            }
        }
        // Effects are clipped to the revealed part only. Example: counter 10 gives a clip height
        // of 112, and the sweep sprite is drawn at y 112.
        if (firstDraw) {
            backBuffer2.setClip(0, 0, 240, 42 + counter * 7);
            graphics.setClip(0, 0, 240, 42 + counter * 7);
        }
        for (int n = 0; n < effectCount; n++) {
            effects[n].draw(graphics);
        }
        if (firstDraw) {
            for (int n = 0; n < blockSlots; n++) {
                if (blocks[n] != null) {
                    blocks[n].dirty = true;
                }
            }
            graphics.setClip(37, 0, 224, 320);
            sprites[57].drawFrame(0, 120, 42 + counter * 7, 0);
            if (screenId != 24) {
                counter++;
            }
            // The reveal advances 7 pixels per frame except on screen 24, and it ends once counter
            // passes mapHeight, which starts the clock gate in updateState2.
            if (counter > mapHeight) {
                firstDraw = false;
            }
        }
        graphics.setClip(0, 0, 240, 320);
        backBuffer2.setClip(0, 0, 240, 320);
    }

    /**
     * Resets the dialog system for a new level: no messages queued, the intro message pending, and
     * all 59 slots unshown.
     */
    private final void initBoards() {
        dialogCount = 0;
        introPending = true;
        dialogText = new int[10][];
        dialogShown = new boolean[59];
        dialogSource = new GameEntity[59];
        dialogStrings = new String[59];
        for (int i = 0; i < 59; i++) {
            dialogShown[i] = false;
            dialogSource[i] = null;
            dialogStrings[i] = null;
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
        switchScreen(27);
        return true;
    }

    /**
     * Queues a text box at (x, y, w, h) for message slot, loading text chunk 332 + slot. Only
     * gameMode 9 shows messages, each slot at most once.
     */
    static final void queueMessage(int x, int y, int w, int h, int slot, GameEntity source) {
        if (dialogShown[slot] || gameMode != 9) {
            return;
        }
        // Slots 54 and above bypass this suppression during bonus mode, before the intro has been
        // queued, or once hasSaved is set.
        if (slot < 54
                && (bonusEnabled || introPending ||
                hasSaved)) {
            return;
        }
        // At most 10 messages wait at once; further ones are dropped and their slot stays unshown,
        // so they can be queued later.
        if (dialogCount == 10) {
            return;
        }
        try {
            dialogStrings[dialogCount] =
                    new String(getChunkBytes(332 + slot), "UTF-8");
        } catch (Exception exception) {
        }
        dialogText[dialogCount] = new int[5];
        dialogText[dialogCount][0] = x;
        dialogText[dialogCount][1] = y;
        dialogText[dialogCount][2] = w;
        dialogText[dialogCount][3] = h;
        try {
            short[] sizeInfo =
                    sprites[2]
                            .wrapText
                                    (dialogStrings
                                                    [dialogCount]
                                            .getBytes("UTF-8"), 230, 320);
            sprites[2].computeLineSpacing();
            // Stored text height is the wrapped line count times the line pitch; e.g. 3 lines at
            // pitch 16 give 48. A failure here leaves the value 0.
            dialogText[dialogCount][4] =
                    sizeInfo[0] * (sprites[2].getLineHeight() + sprites[2].getProgress());
        } catch (Exception exception) {
        }
        dialogSource[dialogCount] = source;
        // The slot is marked shown even if loading or measuring the text failed, so it is never
        // queued again.
        dialogShown[slot] = true;
        dialogCount++;
    }
}
