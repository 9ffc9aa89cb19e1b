/*
 * Runs per-frame game logic and part of the HUD on a Canvas, keeping all state in static fields
 * that every method reads and writes. A small item queue in cachedImage passes its head item to
 * applyHeadEffect, which sets flags on layers[0] and starts a countdown. updateHeadState runs that
 * countdown down each frame, and drawQueueSlots shows it as a border that grows around the head
 * slot. updateActors moves each Walker, bounces it off the two layers or lets a layer catch it,
 * and removes actors that fall past the bottom. processEntity damages, breaks or spawns from a
 * block; tryActivateBlock sends a hit to every neighbour of a block, and updateEffects drops
 * effects whose block has taken more than six hits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState extends Canvas implements Runnable, LifecycleListener {
    static String version = "x.x.x";
    static boolean appendFlag = true;
    static int closeCounter = 0;
    static int recordStoreCount = 0;
    static boolean concatFlag = false;
    static int screenWidth = 0;
    static int screenHeight = 0;
    static boolean timeEnabled = true;
    static int[] tileIds = {56, 56, 56, 56, 58, 60};
    static long imageTimer;
    static int posCounter;
    static int equalsCounter = 0;
    static byte animCode = 0;
    static boolean bonusEnabled = false;
    static int frmCounter = 0;
    static int levelMode;
    static int levelIndex = 0;
    /**
     * Slots 0 and 1 are the surfaces that actors can hit in updateActors; slot 0 also receives the
     * flags set by the head queue item.
     */
    static Actor[] layers = new Actor[4];
    static Font[] sprites;
    static long execTime;
    /**
     * Live actors fill indexes 0..actorCount-1 with no gaps; a removal moves the last actor into
     * the gap, so the order is not stable.
     */
    static Walker[] actors;
    /**
     * Packed the same way as actors, with effectCount entries; each effect points at a block
     * through blockIndex.
     */
    static Walker[] effects;
    static int actorCount;
    static int effectCount;
    static boolean insertFlag;
    static byte lengthValue;
    static byte gameMode;
    static boolean paused = false;
    static boolean needsRepaint = true;
    static byte maxStrikes = 1;
    /**
     * Counts catches; a layer may catch an actor only while this is below maxStrikes.
     */
    static byte mode = 0;
    /**
     * Floor bounces left; a value of 4 or more is never decremented, so it allows unlimited
     * bounces.
     */
    static byte remainingHits;
    static Image background;
    static int borderConfig = 0;
    static int keyState = 0;
    static int lastKey = 0;
    static int rowIndex = 0;
    static int itemCount2 = 0;
    static int[] choiceRows;
    static Graphics levelGraphics = null;
    static int cachedWidth = -1;
    static int redrawFlags = 1;
    static int timerA;
    /**
     * Index 3 holds the highest actorCount that updateActors has seen.
     */
    static long[] bestTimes = new long[57];
    static int powerUps;
    static long nowTime = 0L;
    static long frameDelta = 0L;
    static int queueSize = 2;
    /**
     * The item queue: 0 marks an empty slot, index 0 is the active head item, and higher indexes
     * wait their turn.
     */
    static int[] cachedImage;
    static boolean autoAdvance2 = false;
    static boolean actionDone;
    static boolean canShift;
    static boolean hudVisible;
    static boolean timerVisible;
    /**
     * Length of the head item's countdown in the same units as frameDelta; drawQueueSlots divides
     * elapsed time by it.
     */
    static long frameTime = 18800L;
    /**
     * Time remaining on the head item, counted down toward 0; 0 means no countdown is running.
     */
    static long frameStartMs;
    /**
     * Left x of the large head slot; each queued slot i is drawn 13 pixels further left per index.
     */
    static int hudX;
    /**
     * Maps are indexed [column][row], and a cell value above -1 is an index into blocks.
     */
    static short[][][] layerC;
    static short[][] baseMap;
    /**
     * Indexed by the values stored in the maps; a null entry means the block is gone.
     */
    static Block[] blocks;
    static int openCount;
    static boolean dirty;
    static int cooldownFrames = 0;
    static boolean scrollRight = true;
    /**
     * Indexed by levelIndex when an actor hits a non-player layer, so levelIndex must stay within
     * 0..4.
     */
    static int[] soundPattern = {8, 7, 7, 6, 6};
    static int comboCount = 0;
    static int bonusLevel = 0;
    static int availableCount;
    static int maxActors = 3;
    static int stageIndex = 0;
    /**
     * One pair per palette: [0] is the slot border colour and [1] is the slot fill colour;
     * levelData[stageIndex][4] picks the row.
     */
    static int[][] colorPalette = {{-3368449, -12707990}, {-540672, -6606323}, {-5855489, -12248986}, {-4654514, -13416902},
            {-3243777, -10021525}, {-13502719, -15779545}, {-328850, -9032420}, {-28241, -11665371},
            {-16718593, -10021525}};
    static int[][] actorSpec;
    static int[][] levelData;
    static int[][] levelSprites;
    static int buttonX;

    /**
     * Stops every sound playing through SoundManager and leaves the game state unchanged.
     */
    public final void stop() {
        SoundManager.stopAll();
    }

    /**
     * Allocates the queue only once, so a later change to queueSize has no effect until
     * cachedImage is set back to null.
     */
    private static final void resetQueue() {
        if (cachedImage == null) {
            cachedImage = new int[queueSize];
        }
        for (int i = 0; i < queueSize; i++) {
            cachedImage[i] = 0;
        }
        // Also stops any running countdown and clears the latches that control shifting, so the
        // next item starts from a clean state.
        hudX = 110;
        frameStartMs = 0L;
        actionDone = false;
        canShift = false;
        hudVisible = true;
        timerVisible = false;
        // In game mode 5 the queue HUD is hidden, and drawQueueSlots then returns at once.
        if (gameMode == 5) {
            hudVisible = false;
        } else if (bonusEnabled) {
        }
    }

    // Activates the item at the head of the queue.
    private static final void applyHeadEffect() {
        // The mask covers every flag the switch below can add (2, 4, 8, 512, 8192) along with
        // others, so only the new head item's flag stays set.
        layers[0].stateFlags &= ~0x2b8e;
        // Any non-empty head restarts the full countdown, including ids that the switch does not
        // handle.
        if (cachedImage[0] > 0) {
            frameStartMs = frameTime;
        }
        canShift = false;
        // Only ids 9, 11, 13, 15 and 20 set actionDone; any other id leaves it false, so
        // updateHeadState may clear the head again.
        switch (cachedImage[0]) {
            case 9:
                actionDone = true;
                layers[0].addFlag(4);
                layers[0].bodySprite.setAnimation((byte) 0);
                break;
            case 11:
                layers[0].addFlag(2);
                layers[0].shieldSprite.setAnimation((byte) 6);
                actionDone = true;
                break;
            case 13:
                actionDone = true;
                comboCount = 0;
                layers[0].addFlag(8192);
                layers[0].tailSprite.setAnimation((byte) 0);
                break;
            case 15:
                freezeActors();
                layers[0].addFlag(8);
                actionDone = true;
                break;
            case 20:
                layers[0].addFlag(512);
                layers[0].state = 6;
                layers[0].trailSprite.setAnimation((byte) 2);
                actionDone = true;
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
        frameStartMs = 0L;
        // canShift allows one shift per head activation, because only applyHeadEffect and
        // resetQueue set it back to false. No shift happens while actionDone holds.
        if (!canShift && !actionDone) {
            canShift = true;
            if (!actionDone) {
                for (int i = 0; i < cachedImage.length - 1; i++) {
                    cachedImage[i] = cachedImage[i + 1];
                }
                cachedImage[cachedImage.length - 1] = 0;
            }
        }
    }

    /**
     * Stores next in the lowest free slot and returns false when none is free. Slot 0 is free only
     * when slot 1 is also empty, so an item never goes to the head while another is still waiting.
     */
    private static final boolean tryEnqueue(int next, int slot) {
        SoundManager.play(-2, 1);
        int emptySlot = -1;
        // Scanning downward leaves the lowest empty index. With queueSize 2: [0,0] gives slot 0,
        // [7,0] gives slot 1, and [0,7] gives -1.
        for (int i = cachedImage.length - 1; i >= 0; i--) {
            if (cachedImage[i] == 0) {
                if (i == 0) {
                    // Reading index 1 requires a queue of at least two slots.
                    if (cachedImage[1] == 0) {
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
        cachedImage[emptySlot] = next;
        // Filling the head applies its effect at once; filling a later slot only queues HUD
        // messages sized for the 18-pixel head box and the 12-pixel small box.
        if (emptySlot == 0) {
            if (!actionDone) {
                applyHeadEffect();
            }
        } else {
            queueMessage(hudX, 0, 18, 18, 6, null);
            queueMessage(hudX - 13, 0, 12, 12, 7, null);
        }
        return true;
    }

    /**
     * Called once per frame. It chooses buttonX from the queue state and sets the blink state that
     * drawQueueSlots uses.
     */
    private static final void updateHeadState() {
        timerVisible = false;
        // The countdown runs only while paused is true and the head holds an item; with an empty
        // head the countdown is dropped.
        if (frameStartMs > 0L && paused) {
            if (cachedImage[0] > 0) {
                buttonX = 605;
                frameStartMs -= frameDelta;
            } else {
                frameStartMs = 0L;
            }
        } else {
            // buttonX becomes 596 when an item is waiting and autoAdvance2 is off, and 3
            // otherwise.
            if (cachedImage[1] > 0 && !autoAdvance2) {
                buttonX = 596;
            } else {
                buttonX = 3;
            }
            // Clears the head unless its effect is still active.
            if (!actionDone) {
                cachedImage[0] = 0;
            }
        }
        // blink while the remaining time is short
        if (frameStartMs > 5000L || nowTime % 1000L < 500L) {
            // Example: with 3000 left and nowTime 12700, 12700 % 1000 = 700, so the icon is hidden
            // for that half-second.
            timerVisible = true;
        }
    }

    /**
     * Needs stageIndex, levelData and sprites set, because the palette and icon sprites are looked
     * up by the stage.
     */
    private static final void drawQueueSlots(Graphics g) {
        if (!hudVisible) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        // Five positions are always painted, so slots beyond the queue length are blanked instead
        // of keeping old pixels.
        sprites[67].setPalette(levelData[stageIndex][4]);
        for (int i = 0; i < 5; i++) {
            if (i < cachedImage.length) {
                // The head is a 20-pixel box (drawRect 19 spans 20 pixels) with a centred icon;
                // its frame index is the item id minus 1.
                if (i == 0) {
                    g.setColor(colorPalette[levelData[stageIndex][4]][0]);
                    g.drawRect(hudX, 0, 19, 19);
                    g.setColor(colorPalette[levelData[stageIndex][4]][1]);
                    g.fillRect(hudX + 1, 1, 18, 18);
                    if (cachedImage[0] > 0) {
                        if (timerVisible) {
                            sprites[16].drawFrameAt(g, cachedImage[i] - 1, hudX + 9, 0, 0);
                        }
                    } else if (cachedImage[1] > 0 && timerVisible) {
                        // With an empty head and an item waiting, a blinking "5" is drawn in place
                        // of an icon.
                        sprites[3].drawUtf8String("5", hudX + 26 - 4 - 12, 10, 3);
                    }
                    if (frameStartMs > 0L) {
                        // Perimeter progress runs from 0 to 76, four sides of 19. Example:
                        // frameTime 18800 with 9400 left gives 9400*76/18800 = 38, so two sides
                        // are shown.
                        drawTimerBorder((int) (((frameTime - frameStartMs) * 76L) / frameTime), g);
                    }
                } else {
                    g.setColor(colorPalette[levelData[stageIndex][4]][0]);
                    // Waiting slot i is an 11-pixel box at hudX - 13*i; with hudX 110, slot 1 sits
                    // at 97.
                    g.drawRect(hudX - (i * 13), 0, 10, 10);
                    g.setColor(colorPalette[levelData[stageIndex][4]][1]);
                    g.fillRect((hudX - (i * 13)) + 1, 1, 9, 9);
                    if (cachedImage[i] > 0) {
                        sprites[17].drawFrameAt(g, cachedImage[i] - 1, hudX - (i * 13), 0, 0);
                    }
                }
            } else {
                // Positions past the queue length get only the fill colour and no border.
                g.setColor(colorPalette[levelData[stageIndex][4]][1]);
                g.fillRect((hudX - (i * 13)) + 1, 1, 9, 9);
            }
        }
    }

    // Erases the head slot's frame clockwise as the timer runs down.
    private static final void drawTimerBorder(int px, Graphics g) {
        // Paints the fill colour over every part of the border past px, going clockwise from the
        // top-left corner. Only the first px pixels of the frame stay visible, so the visible
        // border grows as more time elapses.
        g.setColor(colorPalette[levelData[stageIndex][4]][1]);
        // Example: px 45 takes the third branch. The bottom line from hudX to hudX+12 and the
        // whole left side are painted over, leaving 19+19+7 pixels of border.
        if (px < 19) {
            g.drawLine(hudX + px, 0, hudX + 19, 0);
            g.drawLine(hudX + 19, 0, hudX + 19, 19);
            g.drawLine(hudX, 19, hudX + 19, 19);
            g.drawLine(hudX, 0, hudX, 19);
        } else if (px < 38) {
            g.drawLine(hudX + 19, 0 + (px - 19), hudX + 19, 19);
            g.drawLine(hudX, 19, hudX + 19, 19);
            g.drawLine(hudX, 0, hudX, 19);
        } else if (px < 57) {
            g.drawLine(hudX, 19, (hudX + 19) - (px - 38), 19);
            g.drawLine(hudX, 0, hudX, 19);
        } else {
            g.drawLine(hudX, 0, hudX, (19 + 0) - (px - 57));
        }
    }

    /**
     * Runs once per frame. It handles the size timer, moves every actor that is not being carried,
     * resolves hits against layers 0 and 1, then applies the floor bounce and removal.
     */
    private final void updateActors() {
        if (actorCount > bestTimes[3]) {
            bestTimes[3] = actorCount;
        }
        if (actors[0] != null) {
            // While execTime is positive the actors keep their current size. After it expires,
            // except in mode 4, any actor not at diameter 1792 or with a flag in 0x77 gets
            // resetSize.
            if (execTime > 0L) {
                execTime -= frameDelta;
            } else if (gameMode != 4) {
                for (int i = 0; i < actorCount; i++) {
                    if (actors[i].diameter != 1792 || (actors[i].flags & 0x77) != 0) {
                        actors[i].resetSize();
                    }
                }
            }
        }
        // Starts at 30 and loses one for each live actor, but only while layers[0] is exploding.
        availableCount = 30;
        if (layers[0].exploding) {
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].alive) {
                    availableCount--;
                }
            }
        }
        // hitFlags are cleared before move and update set them again, so a hit counts only in the
        // frame it happens.
        for (int i = 0; i < actorCount; i++) {
            for (int k = 0; k < 4; k++) {
                actors[i].hitFlags[k] = false;
            }
            // Dropping actors are carried by their owner layer and skip all movement and collision
            // here.
            if (!actors[i].dropping) {
                actors[i].move(i);
                computeActorState(actors[i]);
                actors[i].facing = actors[i].lastIndex;
                actors[i].prevX = actors[i].posX;
                actors[i].prevY = actors[i].posY;
                actors[i].update(i);
                for (int p = 0; p < 2; p++) {
                    if (actors[i].hitFlags[p]) {
                        if (layers[p].isPlayer) {
                            // The bounce angle scales with the offset from the layer centre.
                            // Example: an offset of half the sprite width gives 2*(w/2)*speed/w =
                            // speed, and a centred hit gives 0.
                            if (actors[i].jumpOn(layers[p], ((2 * (actors[i].posX - layers[p].posX)) * actors[i].speed) / layers[1].spriteWidth, false)) {
                                layers[p].landed = true;
                                layers[p].fallCounter = 3;
                                layers[p].fallStep = -1;
                            }
                        } else {
                            // A hit on a non-player layer flips the scroll direction and starts a
                            // cooldown chosen by the level.
                            scrollRight = !scrollRight;
                            cooldownFrames = soundPattern[levelIndex];
                            // When the actor's top edge is below the layer's y, the actor came
                            // from underneath. Its horizontal velocity is reversed once per
                            // descent, and bounced stays set until a normal landing clears it.
                            if (actors[i].posY - actors[i].halfSize > layers[p].posY) {
                                if (!actors[i].bounced && actors[i].velY > 0) {
                                    actors[i].bounced = true;
                                    actors[i].velX = -actors[i].velX;
                                }
                            } else if ((layers[p].stateFlags & 2) != 0 && layers[p].sparkTimer <= 0L && mode < maxStrikes && (borderConfig & 0x800) == 0) {
                                // the player catches the actor
                                layers[p].landed = true;
                                layers[p].fallCounter = -3;
                                layers[p].fallStep = 1;
                                mode++;
                                // While carried, velX holds the actor's horizontal offset from its
                                // owner instead of a speed.
                                actors[i].velX = actors[i].posX - layers[p].posX;
                                actors[i].velY = 0;
                                actors[i].dropping = true;
                                actors[i].owner = layers[p];
                            } else {
                                actors[i].bounced = false;
                                if (actors[i].jumpOn(layers[p], ((2 * (actors[i].posX - layers[p].posX)) * actors[i].speed) / layers[p].spriteWidth, true)) {
                                    // A landing further than a quarter of the width from centre
                                    // halves the horizontal speed, but only for actors with
                                    // dampOnLand.
                                    if (actors[i].dampOnLand && Math.abs(actors[i].posX - layers[p].posX) > layers[p].spriteWidth / 4) {
                                        actors[i].velX /= 2;
                                    }
                                    layers[p].landed = true;
                                    // Only the actor at index 0 sets insertFlag.
                                    if (i == 0) {
                                        insertFlag = true;
                                    }
                                    layers[p].fallCounter = -3;
                                    layers[p].fallStep = 1;
                                }
                            }
                        }
                    }
                }
                // Bounces the actor back up from the floor line, clamping it so its bottom edge
                // rests on the line.
                if (remainingHits > 0 && actors[i].velY > 0 && actors[i].posY + actors[i].halfSize > 76032) {
                    actors[i].velY = -actors[i].velY;
                    actors[i].posY = 76032 - actors[i].halfSize;
                    if (remainingHits < 4) {
                        remainingHits--;
                    }
                    actors[i].wakeUp();
                    actors[i].pathTimer = 1007;
                }
                // actor fell out of the field
                if (actors[i].posY - actors[i].halfSize > 81920) {
                    // 81920 is 320 << 8, the 320-pixel height used by drawQueueSlots' clip in 8.8
                    // fixed point. An actor whose top edge passes it is removed by moving the last
                    // actor into its slot.
                    if (gameMode == 5) {
                        actorCount--;
                        powerUps++;
                        if (actorCount > 0) {
                            actors[i] = actors[actorCount];
                            // Stepping i back makes the loop process the actor just moved into
                            // slot i, which has not been updated this frame.
                            i--;
                        } else {
                            // In mode 5 losing the last actor raises a frame counter and sets
                            // redraw flag bits 0x3e.
                            frmCounter++;
                            redrawFlags |= 0x3e;
                        }
                        actors[actorCount] = null;
                    } else {
                        actorCount--;
                        powerUps++;
                        // In other modes the method returns as soon as no actors remain, whatever
                        // openCount holds.
                        if (actorCount <= 0) {
                            if (openCount > 0) {
                                return;
                            }
                            return;
                        }
                        actors[i] = actors[actorCount];
                        actors[actorCount] = null;
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Sets the first min(actorCount, maxActors) actors to diameter 1792, one tile, with a half
     * size of 896.
     */
    static final void freezeActors() {
        int limit = actorCount < maxActors ? actorCount : maxActors;
        for (int i = 0; i < limit; i++) {
            actors[i].diameter = 1792;
            actors[i].halfSize = 896;
        }
    }

    /**
     * partnerIndex is reset for every effect before any effect moves, so links from the previous
     * frame never carry over.
     */
    private final void updateEffects() {
        for (int i = 0; i < effectCount; i++) {
            effects[i].partnerIndex = -1;
        }
        for (int i = 0; i < effectCount; i++) {
            // An effect is removed once its block's hitCount passes 6; processEntity raises
            // hitCount for blocks whose kinds[0] is 22.
            if (blocks[effects[i].blockIndex].hitCount > 6) {
                removeEffect(i);
                // After a swap the same index is checked again; if the removed effect was the last
                // one, no step back is needed.
                if (i < effectCount) {
                    i--;
                }
            } else {
                effects[i].fall();
                effects[i].lastHitIndex = -1;
                effects[i].pathTimer = -1;
                effects[i].targetIndex = i;
                computeActorState(effects[i]);
                effects[i].prevX = effects[i].posX;
                effects[i].prevY = effects[i].posY;
            }
        }
    }

    private static final void removeEffect(int i) {
        // Spawns effect 56 at the top-left corner of the effect's bounding box, then clears both
        // the block entry and the effect.
        addEffect((short) 56, 0, 0, effects[i].posX - effects[i].halfSize, effects[i].posY - effects[i].halfSize);
        blocks[effects[i].blockIndex] = null;
        effects[i] = null;
        effectCount--;
        // Keeps effects packed by moving the last entry into the freed index.
        if (i < effectCount) {
            effects[i] = effects[effectCount];
            effects[effectCount] = null;
        }
    }

    // Triggers every distinct block bordering the given block once.
    static final int tryActivateBlock(int index, short[][] map) {
        // Returns -1 when the block is missing, its kinds[0] is not 2, or its cooldown is still
        // positive; otherwise it triggers neighbours and returns 1.
        if (blocks[index] == null) {
            return -1;
        }
        if (blocks[index].kinds[0] == 2) {
            if (blocks[index].cooldown > 0) {
                return -1;
            }
            // Brings a negative cooldown up to 0.
            blocks[index].cooldown = 0;
            int col = blocks[index].col;
            int row = blocks[index].row;
            int width = blocks[index].width;
            int height = blocks[index].height;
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
                            processEntity(neighbor, null, 30, 2);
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
                            processEntity(neighbor, null, 30, 2);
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
                            processEntity(neighbor, null, 30, 2);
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
                            processEntity(neighbor, null, 30, 2);
                        }
                    }
                }
            }
            return 1;
        }
        return -1;
    }

    // Applies a hit to a block; coordinates use 8.8 fixed point with 1792 (7 << 8) per tile.
    static final void processEntity(int index, Walker walker, int damage, int source) {
        // A walker's idleCounter is read before any increment below, so every effect from this
        // call gets the same count.
        int counter = 0;
        if (walker != null) {
            counter = walker.idleCounter;
        }
        int offsetCol = 0;
        int offsetRow = 0;
        // A negative index or a missing block makes the whole call do nothing.
        if (index >= 0 && blocks[index] != null) {
            if (walker != null) {
                if (gameMode == 0) {
                    blocks[index].lastUpward = walker.upward;
                }
                blocks[index].bindTo(walker);
            }
            if (blocks[index].worldIndex > 0) {
                // A block on another layer uses that layer's origin, converted from fixed point to
                // whole units with >> 8, to offset every position below.
                offsetCol = levelSprites[blocks[index].worldIndex - 1][13] >> 8;
                offsetRow = levelSprites[blocks[index].worldIndex - 1][14] >> 8;
                short[][] map = layerC[blocks[index].worldIndex - 1];
            } else {
                short[][] map = baseMap;
            }
            // Kinds 10 and 11 must first be placed at the walker's position relative to the layer.
            // If placement fails the call ends before any damage is done.
            switch (blocks[index].kind) {
                case 10:
                case 11:
                    if (walker != null) {
                        if (!blocks[index].placeAt(walker.posX - (offsetCol << 8), walker.posY - (offsetRow << 8))) {
                            return;
                        }
                        blocks[index].linkIndex = walker.idleCounter;
                        walker.idleCounter++;
                    } else if (source == 1) {
                        switch (blocks[index].kinds[0]) {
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
                    if (blocks[index].kinds[0] == -1) {
                        if (blocks[index].slot >= 0) {
                            playEffect(blocks[index].col + 9472 + (offsetCol << 8) + blocks[index].offsetX, blocks[index].row + 10752 + (offsetRow << 8) + blocks[index].offsetY, levelData[stageIndex][8], index, counter);
                            break;
                        }
                        playEffect((blocks[index].col * 1792) + 9472 + (offsetCol << 8), (blocks[index].row * 1792) + 10752 + (offsetRow << 8), levelData[stageIndex][8], index, counter);
                        break;
                    }
                    // A negative cooldown is cleared here; only kinds[0] 2 restarts it at 5 with
                    // an effect, and a hit with no walker sets it to 1.
                    if (blocks[index].cooldown < 0) {
                        if (blocks[index].kinds[0] == 2) {
                            blocks[index].cooldown = 5;
                            playEffect((blocks[index].col * 1792) + 9472 + (offsetCol << 8), (blocks[index].row * 1792) + 10752 + (offsetRow << 8), levelData[stageIndex][8], index, counter);
                            break;
                        }
                        if (walker == null) {
                            blocks[index].cooldown = 1;
                            break;
                        }
                        blocks[index].cooldown = 0;
                    }
                    break;
                default:
                    break;
            }
            // Damage -1 asks for the default: 10, or 20 for source 1 during a bonus level,
            // replaced by walker.computeSpeed() when a walker is given.
            if (damage == -1) {
                damage = 10;
                if (source == 1 && bonusLevel > 0) {
                    damage = 20;
                }
                if (walker != null) {
                    damage = walker.computeSpeed();
                }
            }
            dirty = true;
            // Saved so that a spawning block whose countdown has not run out can get its hit
            // points back below.
            int savedHits = blocks[index].hits;
            int effectId = -1;
            // These branches exclude each other; kinds 19, 22 and block kind 12 take no damage
            // here, so they break only if their hits are already 0 or below.
            if (blocks[index].kinds[0] == 19) {
                blocks[index].linked = true;
                linkBlocks(blocks[index].worldIndex, blocks[index].slot);
                blocks[index].marked = true;
            } else if (blocks[index].kinds[0] == 22) {
                blocks[index].hitCount++;
            } else if (blocks[index].damaged) {
                blocks[index].hits -= damage;
                // A damaged block with kinds[3] 0 and fewer than two neighbours breaks at once,
                // whatever damage remains.
                if (blocks[index].kinds[3] == 0 && blocks[index].neighborCount() < 2) {
                    blocks[index].hits = -1;
                }
            } else if (blocks[index].kind == 12) {
                blocks[index].locked = true;
            }
            // On a break the kind chooses the effect: kinds 2 and 3 use levelData column 9, kinds
            // 0, 1 and 4 to 7 use column 8, and other kinds get no effect or sound.
            if (blocks[index].hits <= 0) {
                switch (blocks[index].kind) {
                    case 0:
                    case 1:
                        effectId = levelData[stageIndex][8];
                        SoundManager.play(-2, 1);
                        break;
                    case 2:
                    case 3:
                        effectId = levelData[stageIndex][9];
                        SoundManager.play(-2, 1);
                        break;
                    case 4:
                    case 5:
                        effectId = levelData[stageIndex][8];
                        SoundManager.play(-2, 1);
                        break;
                    case 6:
                    case 7:
                        effectId = levelData[stageIndex][8];
                        SoundManager.play(-2, 1);
                        break;
                    default:
                        break;
                }
                if (effectId >= 0) {
                    if (blocks[index].slot >= 0) {
                        playEffect(blocks[index].col + 9472 + (offsetCol << 8) + blocks[index].offsetX, blocks[index].row + 10752 + (offsetRow << 8) + blocks[index].offsetY, effectId, index, counter);
                    } else {
                        playEffect((blocks[index].col * 1792) + 9472 + (offsetCol << 8), (blocks[index].row * 1792) + 10752 + (offsetRow << 8), effectId, index, counter);
                    }
                }
                // A spawning block (kinds[0] 3 with pending set) acts only when it has no effect
                // or its effect has finished.
                if (blocks[index].kinds[0] == 3 && blocks[index].pending != null) {
                    if (blocks[index].effect == null || blocks[index].effect.state == 0) {
                        playEffect((blocks[index].col * 1792) + 9472 + (offsetCol << 8), (blocks[index].row * 1792) + 10752 + (offsetRow << 8), levelData[stageIndex][8], index, counter);
                        int spawnCount = blocks[index].spawnAmount();
                        // When the countdown is over, the block is removed for good and
                        // spreadBlock is run on the map of the block's own layer.
                        if (blocks[index].countdown <= 0) {
                            blocks[index].hits = -1;
                            blocks[index].pending = null;
                            if (blocks[index].worldIndex == 0) {
                                spreadBlock(blocks[index].col, blocks[index].row, blocks[index].width, blocks[index].height, randomRange(6, 5), baseMap, blocks[index].worldIndex);
                            } else {
                                spreadBlock(blocks[index].col, blocks[index].row, blocks[index].width, blocks[index].height, randomRange(6, 5), layerC[blocks[index].worldIndex - 1], blocks[index].worldIndex);
                            }
                        }
                        if (spawnCount > 0) {
                            // Spawns at the bottom centre of the block's tile: half a tile (896)
                            // right and one tile down from its top-left corner.
                            spawnSprite(spawnCount, (blocks[index].col * 1792) + 896 + 9472, (blocks[index].row + 1) * 1792 + 10752, offsetCol, offsetRow, true);
                        }
                    }
                    // While the countdown is positive, the block gets back its hit points and a
                    // negative cooldown, so it survives this hit.
                    if (blocks[index].countdown > 0) {
                        blocks[index].hits = savedHits;
                        blocks[index].cooldown = -1;
                    }
                }
                // A block that stays broken with a negative cooldown is given cooldown 0 and takes
                // the walker's next link index.
                if (blocks[index].hits <= 0 && blocks[index].cooldown < 0) {
                    blocks[index].cooldown = 0;
                    if (walker != null) {
                        blocks[index].linkIndex = walker.idleCounter;
                        walker.idleCounter++;
                    }
                }
            } else {
                // A block that survives with hit points left moves on through advance().
                blocks[index].advance();
            }
            // Creates an effect entity only when the block's spec asks for one and no earlier
            // effect is still running.
            if (index >= 0 && blocks[index] != null && actorSpec[blocks[index].spec][12] >= 0 && (blocks[index].effect == null || blocks[index].effect.state == 0)) {
                blocks[index].effect = new GameEntity((byte) 1, 0, 0, new int[]{actorSpec[blocks[index].spec][13], 0, 0},
                        (short) (byte) (69 + (byte) actorSpec[blocks[index].spec][8]));
                // Uses (col*7+37) << 8 and (row*7+42) << 8, the same origin as 9472 and 10752
                // above, but without the layer offsets.
                blocks[index].effect.setPosition(blocks[index].col * 7 + 37 << 8, blocks[index].row * 7 + 39 + 1 + 2 << 8);
            }
            dirty = true;
        }
    }
}
