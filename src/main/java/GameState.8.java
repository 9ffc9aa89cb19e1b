/*
 * Holds the game's state in static fields and runs the per-frame parts of play. It parses level
 * records from byte arrays into level parameters, spawn positions and spawner entities. It keeps
 * fixed-size pools of particles, effects, shots and falling items; each pool is updated, painted
 * and compacted by moving its last live entry into a freed slot. Positions use 8-bit fixed point:
 * a pixel value is shifted left by 8 and read back with >> 8. Shots leave from actors[0], and
 * items made by dropItemAt fall in updateItems and take effect in collectItem, which shows a
 * popup, adds score and changes bubbles, actors, weapon level, lives or the time limit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState extends Canvas implements Runnable, LifecycleListener {
    static int tickCount = 0;
    static boolean soundEnabled = true;
    static int speedLevel = 0;
    static int gameMode;
    static int itemsOnScreen = 0;
    static boolean[] levelKeyTaken;
    static boolean[] giftTaken;
    static boolean buildLevelOnce = false;
    static int stageNumber;
    static int bonusCount = 0;
    static int currentLevel;
    static boolean recordLoaded = false;
    /**
     * Only slots 0, 1 and 2 are used here: shots leave from actors[0], item type 7 creates
     * actors[1], and actors[2] may be null but can pick up some items.
     */
    static Actor[] actors = new Actor[4];
    static boolean resourcesLoaded = false;
    static int scrollOffset = 0;
    static boolean paused = false;
    static long startTime;
    static Bubble[] bubbles;
    static int bubbleCount;
    static boolean inputLocked;
    static byte lives;
    static byte difficulty;
    static byte gameType;
    static boolean firstRun = true;
    static long lastTick = 0L;
    static long elapsedTime = 0L;
    static int frameDelay = 16;
    static boolean needsRepaint = true;
    static long timeLimit = 180000L;
    static long pauseTime;
    static boolean clipEnabled = false;
    static boolean flashActive = false;
    static int popSize = 2;
    static byte weaponLevel;
    static byte baseWeaponLevel = 1;
    static byte weaponState;
    static byte menuIndex;
    static int weaponStep = 0;
    /**
     * Four schemes of five RGB colours each, and every row is symmetric: the first colour equals
     * the fifth and the second equals the fourth.
     */
    static int[][] colorSchemes = {{3182832, 53488, 15790320, 53488, 3182832},
            {9870080, 13686786, 16776960, 13686786, 9870080}, {6767616, 11367168, 16755203, 11367168, 6767616},
            {7602176, 12387075, 16711680, 12387075, 7602176}};
    static Image backgroundImage;
    static int menuSelection = 0;
    static int menuScroll = 0;
    static String message;
    static Image bufferImage = null;
    static Graphics bufferGraphics = null;
    static Image levelImage = null;
    static Graphics levelGraphics = null;
    /**
     * Bit 2 is set by collectItem when lives changes.
     */
    static int hudDirtyFlags = 1;
    static int itemsCollected;
    static Block[] blocks;
    static int blockCount;
    static boolean keyCollected;
    static int collectedGift;
    static int initialBlocks = 0;
    static int brokenBlocks;
    static int totalBlocks;
    static int levelColumns;
    static int levelRows;
    static Entity[] spawners = null;
    static int spawnerCount = 0;
    static Image frameImage;
    static boolean levelDirty;
    static boolean rebuildLevel;
    static Entity[] effects;
    static int effectCount;
    static int effectCooldown;
    static Entity[] particles;
    static int particleCount;
    static long lastShotTime = 0L;
    static boolean shotSide = false;
    static Entity[] shots;
    static int shotCount = 0;
    static Entity[] items;
    static int itemCount = 0;
    /**
     * While this is below 2, dropItemAt refuses every ordinary item type (below 51), so the
     * starting value of -1 blocks them.
     */
    static int dropLevel = -1;
    /**
     * Filled either as a two-entry spawn point by readSpawnPoint or as an eleven-entry record by
     * readSpawnData; each call replaces or extends the same array.
     */
    static int[] spawnData = null;
    static int spawnDataIndex = 0;
    static int roundNumber;
    static int[] levelParams;
    static int specialShotLimit = 0;
    static int specialShotsUsed = 0;
    static int styleIndex = 0;
    static int stageIndex;
    static int[][] textStyles;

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
        levelParams = new int[5];
        levelParams[0] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        levelParams[1] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        levelParams[2] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        levelParams[3] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        levelParams[4] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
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
        // A null spawnData starts a fresh two-entry array at index 0; a non-null array is written
        // at the current spawnDataIndex.
        if (spawnData == null) {
            spawnDataIndex = 0;
            spawnData = new int[2];
        }
        // 9472 and 10752 are 37 and 42 shifted left by 8, the same left and top used by the shot
        // and item clip rectangles, so the point is stored in fixed point relative to that corner.
        // Example: x = 10 gives 9472 + 2560 = 12032, which is pixel 47.
        spawnData[spawnDataIndex++] = 9472 + (x << 8);
        spawnData[spawnDataIndex++] = 10752 + (y << 8);
        return offset;
    }

    /**
     * Reads a 25-byte record into a new 11-entry spawnData. Entries 0 and 1 are signed and
     * converted to fixed point, entries 6 to 8 are converted to fixed point, and the rest are kept
     * as raw unsigned 16-bit values.
     */
    private static final int readSpawnData(byte[] data, int offset) {
        spawnData = new int[11];
        offset += 2;
        spawnData[0] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        if (spawnData[0] > 32768) {
            spawnData[0] -= 65536;
        }
        // The sign is applied before the shift so that negative coordinates stay negative in fixed
        // point, for example -2 becomes -512.
        spawnData[0] <<= 8;
        spawnData[1] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        if (spawnData[1] > 32768) {
            spawnData[1] -= 65536;
        }
        spawnData[1] <<= 8;
        offset++;
        spawnData[2] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        spawnData[3] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        spawnData[4] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        spawnData[5] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        spawnData[6] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        spawnData[6] <<= 8;
        spawnData[7] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        spawnData[7] <<= 8;
        spawnData[8] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        spawnData[8] <<= 8;
        spawnData[9] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
        spawnData[10] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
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
        if (spawnerCount < 10) {
            spawners[spawnerCount] = new Entity((byte) 12, 0, 0,
                    new int[]{type, x, y, angle, 1024, amount, rangeMin, rangeMax, period, velocityX << 8, velocityY << 8, gravity << 8}, (short) 0);
            // degrees converted to a 4096-step circle
            if ((spawners[spawnerCount].data[0] == 2 || spawners[spawnerCount].data[0] == 4) && angle != 0) {
                // Example: 90 degrees gives (90 << 12) / 360 = 1024 and 180 gives 2048.
                spawners[spawnerCount].data[6] = (angle << 12) / 360;
            }
            spawnerCount++;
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
     * and frameImage at y = 20.
     */
    private static final void paintLevel(Graphics graphics) {
        System.out.println(new StringBuffer().append("&&&&&&&&& PaintLevel image is null : ").append(levelImage == null)
                .toString());
        if (rebuildLevel) {
            if (levelImage == null) {
                // The image is made only once, at 7 pixels per column and row plus 2 extra rows.
                // Its counters are set to -1 and stay there if blocks is null, because countBlocks
                // then changes nothing.
                levelImage = Image.createImage(levelColumns * 7, levelRows * 7 + 2);
                brokenBlocks = -1;
                totalBlocks = -1;
                initialBlocks = 0;
                levelGraphics = levelImage.getGraphics();
                levelGraphics.setClip(0, 0, levelColumns * 7, levelRows * 7 + 2);
                // frameImage is drawn shifted by (-37, -22), so its point (37, 22) lands on the
                // level image's origin.
                levelGraphics.drawImage(frameImage, -37, -22, 0);
            }
            countBlocks(true);
            levelDirty = false;
            // Without buildLevelOnce, rebuildLevel stays set and every call recounts and stores
            // initialBlocks again.
            if (buildLevelOnce) {
                rebuildLevel = false;
            }
        } else if (levelDirty) {
            int mode = 1;
            Renderer.paintFrame(bufferGraphics);
            countBlocks(false);
            levelDirty = false;
        }
        Renderer.paintFrame(graphics);
        graphics.drawImage(frameImage, 0, 20, 0);
    }

    /**
     * Counts the non-null blocks among the first blockCount slots and how many of them are broken.
     * When blocks is null, the earlier counts are kept.
     */
    private static final void countBlocks(boolean storeInitial) {
        if (blocks != null) {
            brokenBlocks = 0;
            totalBlocks = 0;
            for (int index = 0; index < blockCount; index++) {
                if (blocks[index] != null) {
                    if (blocks[index].broken) {
                        brokenBlocks++;
                    }
                    totalBlocks++;
                }
            }
            if (storeInitial) {
                initialBlocks = totalBlocks;
            }
        }
    }

    /**
     * Because the last particle is moved into the freed slot, the order of particles changes.
     * index-- makes the moved particle update in this same pass.
     */
    private static final void updateParticles() {
        for (int index = 0; index < particleCount; index++) {
            if (particles[index] != null) {
                particles[index].update();
                // finished entries are replaced by the last one
                if (particles[index].life == 0) {
                    particleCount--;
                    particles[index] = particles[particleCount];
                    particles[particleCount] = null;
                    index--;
                }
            }
        }
    }

    /**
     * No null check is made here, so it relies on every slot below particleCount holding a
     * particle, which the compaction in updateParticles keeps.
     */
    private static final void paintParticles(Graphics graphics) {
        for (int index = 0; index < particleCount; index++) {
            particles[index].paint(graphics);
        }
    }

    /**
     * Adds an effect unless 170 are already live. Every kind except 58 is refused while
     * effectCooldown is negative and sets it back to 0 when accepted.
     */
    static final void spawnEffect(short kind, int valueX, int valueY, int x, int y) {
        if (effectCount >= 170) {
            return;
        }
        // kind 58 ignores the cooldown
        if (kind != 58) {
            if (effectCooldown < 0) {
                return;
            }
            effectCooldown = 0;
        }
        Entity effect = new Entity((byte) 1, x, y, new int[]{valueX, valueY, 0}, kind);
        effects[effectCount] = effect;
        effectCount++;
    }

    private static final void updateEffects() {
        updateParticles();
        // The cooldown counts the ticks since the last accepted effect that was not kind 58.
        effectCooldown++;
        for (int index = 0; index < effectCount; index++) {
            if (effects[index] != null) {
                effects[index].update();
                if (effects[index].life == 0) {
                    effectCount--;
                    effects[index] = effects[effectCount];
                    effects[effectCount] = null;
                    index--;
                }
            }
        }
    }

    private static final void paintEffects(Graphics graphics) {
        paintParticles(graphics);
        for (int index = 0; index < effectCount; index++) {
            effects[index].paint(graphics);
        }
        if (effects[169] != null) {
            effects[169].paint(graphics);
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
        if (shotCount >= 20) {
            return;
        }
        if (shotType == 2) {
            if (specialShotsUsed >= specialShotLimit) {
                return;
            }
            if (shotCount > 0) {
                return;
            }
            specialShotsUsed++;
        }
        if (shotType != 2) {
            Sound.play(-2, 1);
        }
        lastShotTime = System.currentTimeMillis();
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
                shotX = (actors[0].x >> 8) + (actors[0].width() >> 1) - 5 << 8;
            } else {
                shotX = (actors[0].x >> 8) - (actors[0].width() >> 1) + 5 << 8;
            }
        } else if (shotType == 1) {
            shotX = actors[0].x;
        } else if (shotType == 2) {
            shotX = actors[0].x;
        }
        int shotY = actors[0].y;
        actors[0].shooting = true;
        actors[0].shootFrame = -3;
        if (shotType == 0) {
            // 2560 is 10 pixels, so type 0 shots start 10 pixels above the player.
            shotY -= 2560;
        }
        Entity shot = new Entity((byte) 4, shotX, shotY + yOffset, new int[]{shotType}, (short) -1);
        shots[shotCount++] = shot;
    }

    /**
     * Moves every shot and removes finished ones by moving the last shot into the freed slot, then
     * checks that slot again.
     */
    private static final void updateShots() {
        for (int index = 0; index < shotCount; index++) {
            shots[index].move();
            if (shots[index].life == 0) {
                shotCount--;
                shots[index] = shots[shotCount];
                shots[shotCount] = null;
                index--;
            }
        }
    }

    private final void paintShots(Graphics graphics) {
        graphics.setClip(37, 42, 224, 257);
        for (int index = 0; index < shotCount; index++) {
            shots[index].paintShot(graphics);
        }
    }

    /**
     * Sets shots itself to null, so shots must be given a new array before the next fireShot,
     * which writes into it directly.
     */
    private static final void clearShots() {
        for (int index = 0; index < shotCount; index++) {
            shots[index] = null;
        }
        shots = null;
        shotCount = 0;
    }

    private static final int dropItem(int type, int x, int y, boolean flag) {
        return dropItemAt(type, x, y, 0, 0, flag);
    }

    /**
     * Returns -1 when the drop is refused and the type actually dropped otherwise. It returns 0
     * without creating anything for types 34 to 50. The offsets are in pixels and the position is
     * in fixed point.
     */
    static final int dropItemAt(int type, int x, int y, int offsetX, int offsetY, boolean flag) {
        if (type == 0) {
            return -1;
        }
        if (dropLevel < 2 && type < 51) {
            return -1;
        }
        // Types 51 and above (the level key at 51, gifts above it) drop only when gameType is 9.
        if (type >= 51 && gameType != 9) {
            return -1;
        }
        // Every seven levels share four gift slots, two levels per slot. Examples: level 9 gives 4
        // + 1 = 5, level 48 gives 24 + 3 = 27, and level 49 gives 28, which becomes 16.
        int giftSlot = currentLevel / 7 * 4 + (currentLevel - currentLevel / 7 * 7) / 2;
        if (giftSlot >= 28) {
            giftSlot -= 12;
        }
        System.out.println(new StringBuffer().append("myGift: ").append(giftSlot).toString());
        if (type > 51 && giftTaken[giftSlot]) {
            return -1;
        }
        if (type == 51 && levelKeyTaken[currentLevel]) {
            return -1;
        }
        int droppedType = 0;
        int flagValue = 0;
        if (flag) {
            flagValue = 1;
        }
        // Extra lives still falling count with the current lives, so with 98 lives and one already
        // falling, a new type 1 turns into type 8 (points).
        if (type == 1) {
            // extra lives already falling count towards the limit of 99
            int lifeCount = lives;
            for (int index = 0; index < itemCount; index++) {
                if (items[index].data[0] == 1) {
                    lifeCount++;
                }
            }
            if (lifeCount >= 99) {
                type = 8;
            }
        }
        // Only ordinary items get the offset and count toward itemsOnScreen. Key and gift items
        // use kind 19 instead of 18 and stay at the exact position given.
        if (type <= 33) {
            int itemX = x + (offsetX << 8);
            int itemY = y + (offsetY << 8);
            droppedType = type;
            Entity item = new Entity((byte) 2, itemX, itemY, new int[]{droppedType, flagValue}, (short) 18);
            items[itemCount++] = item;
            itemsOnScreen++;
        } else if (type >= 51) {
            droppedType = type;
            Entity item = new Entity((byte) 2, x, y, new int[]{droppedType, flagValue}, (short) 19);
            items[itemCount++] = item;
        }
        return droppedType;
    }

    /**
     * Moves every item, then removes it or collects it. collectItem removes the item itself, so
     * both paths step index back to check the entry moved into that slot.
     */
    private static final void updateItems() {
        for (int index = 0; index < itemCount; index++) {
            items[index].fall();
            // Items whose data[9] is 0 are dropped once they rise above pixel row 42 - data[6],
            // and can be caught by actors[2] when it exists and its state lacks bit 0x20.
            if (items[index].data[9] == 0) {
                if (items[index].posY >> 8 < 42 - items[index].data[6]) {
                    itemCount--;
                    items[index] = items[itemCount];
                    items[itemCount] = null;
                    index--;
                } else if (actors[2] != null && (actors[2].state & 0x20) == 0 && items[index].collides(actors[2])) {
                    collectItem(index, actors[2]);
                    index--;
                }
            } else if (items[index].posY >> 8 > 299 - items[index].data[6] + 72) {
                itemCount--;
                items[index] = items[itemCount];
                items[itemCount] = null;
                index--;
            } else if ((actors[0].state & 0x20) == 0 && items[index].collides(actors[0]) && items[index].posY < 81920) {
                collectItem(index, actors[0]);
                index--;
            }
        }
    }

    /**
     * Shows the item's popup, applies its effect to the actor, bubbles or game state, then removes
     * it by moving the last item into its slot and counts it in itemsCollected.
     */
    private static final void collectItem(int index, Actor actor) {
        int type = items[index].data[0];
        if (items[index].kind == 2) {
            Sound.play(-2, 1);
        }
        if (type >= 51) {
            // When styleIndex is above 3, gift texts come from resources 12 further on. Example:
            // type 52 reads resource 276 normally and 288 in those styles, while the key, type 51,
            // always reads 275.
            if (styleIndex > 3) {
                if (type == 51) {
                    showResourceText(224 + type, textStyles[styleIndex][3], 1, true, actor);
                } else {
                    showResourceText(224 + type + 12, textStyles[styleIndex][3], 1, true, actor);
                }
            } else {
                showResourceText(224 + type, textStyles[styleIndex][3], 1, true, actor);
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
                    showResourceText(59 + type - 1, textStyles[styleIndex][3], 3, true, actor);
                    break;
                case 8:
                    try {
                        int basePoints = 500;
                        int points;
                        // The points follow the same rule as in case 8 below: level-based in game
                        // types 7, 9 and 10, stage-based in type 2, and round-based otherwise.
                        // Example: roundNumber 2 gives 1500.
                        if (gameType != 9 && gameType != 10 && gameType != 7) {
                            if (gameType == 2) {
                                points = 500 * (stageIndex + 1);
                            } else {
                                points = 500 * (roundNumber + 1);
                            }
                        } else {
                            points = 500 * (currentLevel + 1);
                        }
                        showPopupText(toPopupText(formatNumber(points)), textStyles[styleIndex][3], 5, true, actor);
                        break;
                    } catch (Exception e) {
                        break;
                    }
                default:
                    showResourceText(59 + type - 1, textStyles[styleIndex][3], 5, true, actor);
                    break;
            }
            // Every item below 51 is worth 300 points on top of its own effect; keys and gifts add
            // their 1500 in the second switch.
            addScore(300L);
        }
        itemsOnScreen--;
        switch (type) {
            case 1:
                if (lives < 99) {
                    lives++;
                    hudDirtyFlags |= 2;
                }
                break;
            // Types 2 and 3 change every bubble's speed by 256 in opposite directions and keep
            // speedLevel in step, so picking up one of each cancels out.
            case 2:
                for (int bubbleIndex = 0; bubbleIndex < bubbleCount; bubbleIndex++) {
                    bubbles[bubbleIndex].speed += 256;
                    bubbles[bubbleIndex].updateSpeed();
                }
                speedLevel++;
                break;
            case 3:
                for (int bubbleIndex = 0; bubbleIndex < bubbleCount; bubbleIndex++) {
                    bubbles[bubbleIndex].speed -= 256;
                    bubbles[bubbleIndex].updateSpeed();
                }
                speedLevel--;
                break;
            case 4:
                actor.heal();
                Sound.play(-2, 1);
                break;
            case 5:
                Sound.play(-2, 1);
                actor.powerUp();
                break;
            case 6:
                for (int bubbleIndex = 0; bubbleIndex < bubbleCount; bubbleIndex++) {
                    if (bubbles[bubbleIndex].active) {
                        bubbles[bubbleIndex].split();
                    }
                }
                popBubbles(popSize, false, 1);
                break;
            case 7:
                actors[1] = new Actor(true, 1);
                break;
            case 8:
                if (gameType != 9 && gameType != 10 && gameType != 7) {
                    if (gameType == 2) {
                        addScore((long) (500 * (stageIndex + 1)));
                        break;
                    }
                    addScore((long) (500 * (roundNumber + 1)));
                    break;
                }
                addScore((long) (500 * (currentLevel + 1)));
                break;
            case 9:
                {
                    applyItemFlag(9, 4);
                    break;
                }
            case 10:
                // Below the base level, outside game type 8, the weapon is restored to
                // baseWeaponLevel, and a level of 0 or less also sets weaponState to 14 and
                // restarts weaponStep. Example: level 0 with base 1 becomes 1. Otherwise the level
                // rises by one, up to 4.
                if (weaponLevel < baseWeaponLevel && gameType != 8) {
                    if (weaponLevel <= 0) {
                        weaponState = 14;
                        weaponStep = 0;
                    }
                    weaponLevel = baseWeaponLevel;
                    break;
                }
                if (weaponLevel < 4) {
                    weaponLevel++;
                }
                break;
            case 11:
                {
                    applyItemFlag(11, 2);
                    break;
                }
            case 12:
                actor.shieldTime = 10000L;
                actor.setFlag(64);
                break;
            case 13:
                {
                    applyItemFlag(13, 8192);
                    break;
                }
            case 15:
                {
                    applyItemFlag(15, 8);
                    break;
                }
            case 16:
                for (int bubbleIndex = 0; bubbleIndex < bubbleCount; bubbleIndex++) {
                    if (bubbles[bubbleIndex].effect == 0) {
                        bubbles[bubbleIndex].addEffect(128);
                    }
                }
                break;
            case 17:
                // Only takes effect when at least one bubble exists and the first bubble's size is
                // above 1280.
                if (bubbleCount > 0 && bubbles[0].size > 1280) {
                    for (int bubbleIndex = 0; bubbleIndex < bubbleCount; bubbleIndex++) {
                        if (bubbles[bubbleIndex].active) {
                            bubbles[bubbleIndex].split();
                        }
                    }
                    popBubbles(2, true, bubbleCount);
                }
                break;
            case 18:
                for (int bubbleIndex = 0; bubbleIndex < bubbleCount; bubbleIndex++) {
                    if (bubbles[bubbleIndex].effect == 0) {
                        bubbles[bubbleIndex].addEffect(256);
                    }
                }
                break;
            case 20:
                {
                    applyItemFlag(20, 2048);
                    break;
                }
            case 22:
                for (int bubbleIndex = 0; bubbleIndex < bubbleCount; bubbleIndex++) {
                    bubbles[bubbleIndex].addEffect(1);
                }
                break;
            case 23:
                for (int bubbleIndex = 0; bubbleIndex < bubbleCount; bubbleIndex++) {
                    bubbles[bubbleIndex].addEffect(2);
                }
                break;
            case 24:
                for (int bubbleIndex = 0; bubbleIndex < bubbleCount; bubbleIndex++) {
                    bubbles[bubbleIndex].addEffect(4);
                }
                break;
            case 27:
                // Picking this up while slowTime is running turns it off instead of renewing it.
                if (actor.slowTime > 0L) {
                    actor.slowTime = 0L;
                    break;
                }
                actor.slowTime = 10000L;
                break;
            case 28:
                for (int bubbleIndex = 0; bubbleIndex < bubbleCount; bubbleIndex++) {
                    bubbles[bubbleIndex].addEffect(64);
                }
                break;
            case 29:
                actor.magnetTime = 10000L;
                break;
            case 30:
                actor.freezeTime = 1000L;
                break;
            case 31:
                actor.boostTime = 10000L;
                break;
            case 32:
                // Extends the current limit instead of resetting it, so two pickups add 20000.
                timeLimit += 10000L;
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
                Sound.play(11, 1);
                // Gift types 52 to 83 map to collectedGift values 1 to 32.
                collectedGift = items[index].data[0] - 51;
                addScore(1500L);
                break;
            default:
                break;
        }
        // The last item is moved into the freed slot, so callers must check this index again.
        itemCount--;
        items[index] = items[itemCount];
        items[itemCount] = null;
        itemsCollected++;
    }

    private static final void paintItems(Graphics graphics) {
        graphics.setClip(37, 42, 224, 262);
        for (int index = 0; index < itemCount; index++) {
            items[index].paintItem(graphics);
        }
        // The clip is reset to the whole 240 by 320 screen after the items are drawn.
        graphics.setClip(0, 0, 240, 320);
    }

    // shows the text of a UTF-8 resource as a popup; failures are ignored
    private static final void showResourceText(int resourceId, int style, int duration, boolean flag, Actor actor) {
        try {
            showPopupText(new String(loadResource(resourceId), "UTF-8"), style, duration, flag, actor);
        } catch (Exception e) {}
    }
}
