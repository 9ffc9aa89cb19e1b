/*
 * Models one rectangular block on a tile board, loaded from GameWorld.objectData and typeData
 * rows, which is either static (ownerIndex -1) or moved by a GameWorld unit. Each frame, update
 * advances timers, animations and motion, and render draws the block to the screen or once into
 * the background buffer. A collapse runs fadeTimer down through updateDust, which opens and closes
 * smoke on neighbours; it then sets breakTimer to 0, and onDeath scores, spawns effects and drops,
 * and unmarks the grid. All shared state sits in GameWorld statics: tileGrid and floorGrids hold
 * gridId values that index actors, plus units, bullets, sheets and floorData offsets.
 */
import javax.microedition.lcdui.Graphics;

public final class MapActor {
    /**
     * tileX and tileY are tile coordinates for a static actor; for a moving actor the getPixel
     * methods, crushEntities and render treat them as sub-pixel positions relative to the board
     * origin. heading is the reference angle that pushByAngle subtracts in modes 2 and 4.
     */
    public int tileX, tileY;  public int widthTiles, heightTiles;  public int orbitRadius;  public int heading;

    // offsets of a moving actor in 1/256 sub-pixels
    public int offsetX;
    public int offsetY;

    // ownerIndex points into GameWorld.units while the actor moves, -1 otherwise
    public int ownerIndex, dataIndex;
    /**
     * gridId is the value stampGrid writes into grid cells and clearTileMark and removeFromGrid
     * erase; hitActor and the unit push calls also receive it for this actor. typeCode comes from
     * objectData column 3.
     */
    public int gridId, typeCode;
    /**
     * combo is read only by onDeath, where it picks the hit effect, the extra effect and the
     * floating text.
     */
    public int combo;
    /**
     * Four pending item codes, 0 meaning empty; takeBonus pops from the front and onDeath drops
     * entry 0.
     */
    public int[] bonusQueue;

    public boolean dead;
    /**
     * Loaded from typeData column 1; upgrade reads and limits it.
     */
    public int strength;
    /**
     * stats[0] is the subtype from objectData column 5 (6 to 9 slopes, 15 to 18 gates, 19 bars,
     * and others); stats[1] and [2] come from objectData columns 14 and 15; stats[3] comes from
     * typeData column 3, and 0 there enables dust and smoke.
     */
    public int[] stats;

    /**
     * Snapshot of the offsets at the start of updateMoving; moveWithCollision rewinds to them and
     * replays the step.
     */
    public int prevOffsetX;  public int prevOffsetY;
    /**
     * targetX is the horizontal offset that updateMoving eases towards; velocityY is the vertical
     * offset goal that applyVerticalMotion moves offsetY to, and its sign and size also give the
     * step.
     */
    public int targetX;  public int velocityY;

    /**
     * Starts at 4 and is recounted by takeBonus.
     */
    public int bonusCount;
    /**
     * When set, the sprite is centred on the whole block instead of on its top-left cell.
     */
    public boolean isLarge;
    public GameUnit sprite;
    public GameUnit smokeEffects[];
    /**
     * While overlaySprite is set it is drawn and animated instead of sprite; update drops it once
     * its kind becomes 0, and topSprite likewise.
     */
    public GameUnit overlaySprite;
    public GameUnit topSprite;
    /**
     * Selects the second set of three bar frames in renderBar.
     */
    public boolean highlighted;
    public int fadeTimer;   // collapse countdown in ms
    public GameUnit dustPuffs[];
    /**
     * Pixel offsets of each corner smoke from the block's top-left corner, set by spawnSmoke.
     */
    public int[] smokeX, smokeY;
    public boolean breakable;

    /**
     * Frame cell found by locateFrame and passed to drawBlockFrame; -1 when no cell matches or
     * before the first upgrade.
     */
    public int tileRow, tileCol;
    public boolean rewarded;
    /**
     * render draws the block only while needsRedraw is set; a static ground-floor block clears it
     * after its single draw into the background buffer.
     */
    public boolean isBlocked, needsRedraw;
    /**
     * floorIndex 0 is the main board; a value n above 0 uses floorGrids[n-1] and adds
     * floorData[n-1] columns 13 and 14 as sub-pixel x and y offsets.
     */
    public int floorIndex, breakTimer; // frames until destruction, 0 = destroyed, -1 = idle
    /**
     * slopeNum and slopeOffset describe the diagonal in fixed point with 8 fractional bits, as set
     * by computeSlope.
     */
    public int extraCount, slopeNum, slopeOffset;
    /**
     * hidden is set for type 13 and stops render; isSolid is passed to each spawnItem call;
     * bonusReady enables the size-based drops in onDeath.
     */
    public boolean hidden,
            isSliding,
            isSolid,
            bonusReady;

    /**
     * The constructor sets defaults first, then loads the template, since breakability, hidden,
     * effects, sprite and slope all read typeCode and stats; computeSlope runs last because it
     * needs stats[0].
     */
    public MapActor(int tileX, int tileY, int widthTiles, int heightTiles, int dataIndex) {

        offsetX = 0; offsetY = 0; prevOffsetX = 0; prevOffsetY = 0;
        // stats[0] and stats[3] start at -1 so an actor with no template matches no subtype case
        // and gets no effect arrays.
        targetX = 0; velocityY = 0; stats = new int[4]; stats[0] = -1; stats[3] = -1; rewarded = false;
        this.tileX = tileX; this.tileY = tileY;
        this.widthTiles = widthTiles; this.heightTiles = heightTiles;
        orbitRadius = 0; heading = 0; floorIndex = 0; this.dataIndex = dataIndex; dead = false; needsRedraw = true;
        ownerIndex = -1; bonusReady = false; combo = 0; highlighted = false; fadeTimer = 0; isLarge = false; hidden =
                false;
        tileRow = -1; tileCol = -1; extraCount = 0;
        isSolid = true;
        if (dataIndex >= 0) {
            loadTemplate();
            bonusQueue = new int[4];
            breakable = true;
            // Types 8, 9 and 12 and stats 22 are not breakable; stats 19 is, whatever its type.
            if (typeCode == 8 || typeCode == 9 || typeCode == 12 || stats[0] == 22)
                breakable = false;
            if (stats[0] == 19)
                breakable = true;
            if (typeCode == 13)
                hidden = true;
            // Effect arrays are sized from widthTiles and stats[3], so this must follow
            // loadTemplate.
            initEffects();
        }
        bonusCount = 4;
        breakTimer = -1; gridId = -1;
        // Column 8 picks sprite sheet 86 plus its value; subtypes 12, 13, 14 and 20 use animation
        // 0 and a centred position, the others use animation objectData column 9. Since << binds
        // after +, the whole pixel sum is shifted: a small actor at tile (3, 2) gets (70 << 8, 184
        // << 8) = (17920, 47104).
        if (dataIndex >= 0 && GameWorld.objectData[dataIndex][8] >= 0) {
            if (stats[0] == 20 || stats[0] == 12 || stats[0] == 13 || stats[0] == 14) {
                isLarge = true;
                sprite = new GameUnit((byte) 1, 0, 0, new int[] { 0, 0, 1 }, (short) (86 +
                        GameWorld.objectData[dataIndex][8]));
            } else
                sprite = new GameUnit((byte) 1, 0, 0, new int[] { GameWorld.objectData[dataIndex][9], 0, 1 },
                        (short) (86 + GameWorld.objectData[dataIndex][8]));

            // Only ground-floor sprites are placed here; floor sprites are repositioned in render
            // each frame with the floor offset.
            if (floorIndex == 0)
                if (isLarge)
                    sprite.setPosition(this.tileX * 20 + widthTiles * 20/2 + 10 << 8,
                            this.tileY * 20 + heightTiles * 20/2 + 144 << 8);
                else
                    sprite.setPosition(this.tileX * 20 + 10 << 8, this.tileY * 20 + 144 << 8);
        }
        computeSlope();

    }

    /**
     * Fills typeCode, strength and stats from objectData[dataIndex] and typeData[typeCode]; called
     * by the constructor and again by upgrade after dataIndex changes.
     */
    private void loadTemplate() {
        typeCode = GameWorld.objectData[dataIndex][3];
        strength = GameWorld.typeData[typeCode][1];
        stats[0] = GameWorld.objectData[dataIndex][5];
        stats[1] = GameWorld.objectData[dataIndex][14];
        stats[2] = GameWorld.objectData[dataIndex][15];
        stats[3] = GameWorld.typeData[typeCode][3];

    }

    // finds the frame cell whose code matches this actor's data
    private void locateFrame()
    {
        // The match code packs column 2 into the high nibble and XORs column 1: columns 2 = 3 and
        // 1 = 5 give 0x30 ^ 0x05 = 0x35. Only the low byte of each grid value is used, and a
        // non-zero value v is looked up at frameCodes[v - 1].
        tileRow = -1;
        tileCol = -1;
        short[][] tiles = GameWorld.frameGrid;
        byte[] tileData = GameWorld.frameCodes;
        byte code =
                (byte) ((byte) ((byte) GameWorld.objectData[dataIndex][2] << 4) ^ (byte) GameWorld.objectData[dataIndex][1]);
        // The scan does not stop at a match, so the last matching cell in row-major order wins;
        // with none, both stay -1.
        for (int row = 0; row < tiles.length; row++)
            for (int col = 0; col < tiles[0].length; col++)
                if ((tiles[row][col] & 0xFF) > 0)
                    if (((tileData[((tiles[row][col] & 0xFF) - 1)] & 0xFF) == (code & 0xFF))) {
                        tileRow = row;
                        tileCol = col;
                    }

    }

    private void onDeath() {
        // The rewarded flag keeps score, counts and drops from firing twice, since both update and
        // crushEntities can call onDeath.
        if (rewarded)
            return;
        rewarded = true;
        // Type 2 scores 600, type 6 scores 300, types 10 and 11 score 900 and type 13 scores 3000;
        // other types add only to destroyedCount.
        GameWorld.destroyedCount++;
        switch (typeCode) {
        case 2:
            GameWorld.addScore(600L);
            break;
        case 6:
            GameWorld.addScore(300L);
            break;
        case 10:
        case 11:
            GameWorld.addScore(900L);
            break;
        case 13:
            GameWorld.addScore(3000L);
            break;
        }
        // centre in sub-pixels, board origin at (10, 144)
        int centerWorldX = 2560 + (tileX + (widthTiles >> 1)) * 5120;
        int centerWorldY = 36864 + (tileY + (heightTiles >> 1)) * 5120;
        // For a moving actor tileX and tileY are already sub-pixels, so only the half size is
        // scaled; a floor actor adds its floor's offset instead.
        if (ownerIndex >= 0) {
            centerWorldX = 2560 + tileX + (widthTiles >> 1) * 5120;
            centerWorldY = 36864 + tileY + (heightTiles >> 1) * 5120;
        } else if (floorIndex > 0) {
            centerWorldX += GameWorld.floorData[floorIndex - 1][13];
            centerWorldY += GameWorld.floorData[floorIndex - 1][14];
        }

        // An odd size adds half a tile more to reach the true centre: tileX 3 and width 3 give
        // 2560 + 4 * 5120 + 2560 = 25600, which is 100 pixels, the middle of tiles 3 to 5 from x
        // 10.
        if ((widthTiles & 1) != 0)
            centerWorldX += 2560;
        if ((heightTiles & 1) != 0)
            centerWorldY += 2560;
        // This uses the main tileGrid whatever the floor; floor grids are cleared by clearTileMark
        // from render.
        GameWorld.removeFromGrid(gridId, GameWorld.tileGrid);
        // Debris appears only when death comes during the collapse, with fadeTimer between 1 and
        // 2250.
        if (fadeTimer > 0 && fadeTimer <= 2250)
            GameWorld.spawnDebris(centerWorldX - 2560, centerWorldY - 36864);
        int hitEffectIndex = -1;
        // Small, low-combo actors of two tiles or less on a side get effect 1 unless they are
        // single cells or type 6; all others get effect 0.
        if (combo <= 3 && (widthTiles <= 2 || heightTiles <= 2)) {
            if (typeCode != 6 && (widthTiles > 1 || heightTiles > 1))
                hitEffectIndex = 1;
        } else
            hitEffectIndex = 0;
        // Effect 79 uses the current theme's colour from themeData column 6 and is drawn at the
        // centre.
        if (hitEffectIndex >= 0)
            GameWorld.spawnEffect((short) 79, hitEffectIndex, GameWorld.themeData[GameWorld.themeIndex][6],
                    centerWorldX, centerWorldY);
        // Effect 80 is added on top for combos above 6 and for subtypes 19 and 20.
        if (combo > 6 || stats[0] == 20 || stats[0] == 19)
            GameWorld.spawnEffect((short) 80, 0, 0, centerWorldX, centerWorldY);
        // Text 57 decoded as UTF-8 plus the combo number is shown from combo 3 up, with 2 instead
        // of 6 as the fourth argument past combo 10; any exception is swallowed so the drops below
        // still run.
        if (combo > 2) {
            try {
                if (combo > 10)
                    GameWorld.showFloatingText(new String(GameWorld.loadText(57), "UTF-8") + combo,
                            GameWorld.themeData[GameWorld.themeIndex][3], 2, false,
                            GameWorld.textStyles[0]);
                else
                    GameWorld.showFloatingText(new String(GameWorld.loadText(57), "UTF-8") + combo,
                            GameWorld.themeData[GameWorld.themeIndex][3], 6, false,
                            GameWorld.textStyles[0]);
            } catch (Exception e) {
            }
        }
        // countCells picks the drop: 14 or more cells gives item 1, 12 to 13 gives 4, 10 to 11
        // gives 3, 8 to 9 gives 8, and fewer gives none. A 3 by 3 block has 9 cells, so it drops
        // item 8.
        if (bonusReady) {
            int size = countCells();
            if (size >= 14)
                GameWorld.spawnItem(1, centerWorldX, centerWorldY, 0, 0, isSolid);
            else if (size >= 12)
                GameWorld.spawnItem(4, centerWorldX, centerWorldY, 0, 0, isSolid);
            else if (size >= 10)
                GameWorld.spawnItem(3, centerWorldX, centerWorldY, 0, 0, isSolid);
            else if (size >= 8)
                GameWorld.spawnItem(8, centerWorldX, centerWorldY, 0, 0, isSolid);
        }
        // Clearing sprite stops render and update from drawing or animating it after death.
        sprite = null;

        // A queued effect drops as an item; bonusQueue[0] is then cleared so it cannot drop
        // again.
        if (bonusQueue[0] > 0) {
            // A moving actor drops at its current sub-pixel position plus half its size; a static
            // one drops one tile below its centre.
            if (ownerIndex >= 0)
                GameWorld.spawnItem(bonusQueue[0], 2560 + tileX + offsetX +
                                widthTiles * 5120/2,
                        36864 + tileY + offsetY + heightTiles *
                                5120/2, 0, 0, isSolid);
            else
                GameWorld.spawnItem(bonusQueue[0], centerWorldX,
                        centerWorldY + 5120, 0, 0, isSolid);
        }
        bonusQueue[0] = 0;
    }

    /**
     * Resets to -1 every cell of the actor's own grid (a floor grid when floorIndex is above 0)
     * that still holds gridId; render calls it when breakTimer reaches 0.
     */
    private void clearTileMark() {
        short[][] grid = GameWorld.tileGrid;
        if (floorIndex > 0)
            grid = GameWorld.floorGrids[floorIndex - 1];
        for (int col = 0; col < grid.length; col++)
            for (int row = 0; row < grid[0].length; row++)
                if (grid[col][row] == gridId)
                    grid[col][row] = -1;
    }

    /**
     * Clips to the board (fixed 460 by 550 at (10, 144), or in full screen 480 wide and 164 + 20
     * per visible row), then draws a moving actor at its offset position or a static actor at its
     * tile. In full screen outside screenState 24 the clip loses one row of 20 pixels.
     */
    public final void render(Graphics g) {
        if (GameWorld.fullScreen) {
            GameWorld.backgroundGraphics.setClip(0, 0, 480, 164 + GameWorld.visibleRows * 20);
            g.setClip(0, 0, 480, 164 + GameWorld.visibleRows * 20);
        } else {
            GameWorld.backgroundGraphics.setClip(10, 144, 460, 550);
            g.setClip(10, 144, 460, 550);
        }
        if (ownerIndex >= 0)
        {
            if (GameWorld.fullScreen == true) {
                if (GameWorld.screenState == 24) {
                    GameWorld.backgroundGraphics.setClip(0, 0, 480,
                            164 + GameWorld.visibleRows * 20);
                    g.setClip(0, 0, 480, 164 + GameWorld.visibleRows * 20);
                } else {
                    GameWorld.backgroundGraphics.setClip(0, 0, 480,
                            164 - 20 + GameWorld.visibleRows * 20);
                    g.setClip(0, 0, 480, 164 - 20 +
                            GameWorld.visibleRows * 20);
                }
            }
            // A moving actor with breakTimer 0 is drawn once more as ground so its last frame is
            // cleared.
            if (breakTimer != 0)
                if (stats[0] == 19)
                    renderBar(g, 10 +
                            (tileX + offsetX >> 8), 144 + (tileY + offsetY >> 8));
                else {
                    renderSelf(g);
                    if (sprite != null) {
                        // Sprites take sub-pixel positions, so the board origin is added as 2560
                        // and 36864; a large sprite also adds half the block.
                        if (isLarge)
                            sprite.setPosition(tileX + offsetX +
                                            (widthTiles * 5120 >> 1) +
                                            2560,
                                    tileY + (heightTiles * 5120 >> 1) +
                                            offsetY + 36864);
                        else
                            sprite.setPosition(tileX + offsetX + 2560,
                                    tileY + offsetY + 36864);
                        sprite.render(g);
                    }
                }
            else
                renderGround(g);
        } else
        {
            // Hidden actors (type 13) are never drawn by this method.
            if (hidden)
                return;
            if (breakTimer == 0)
            {
                renderGround(g);
                // On a floor the flag is cleared so the dead block is not drawn again; the grid
                // mark is then removed so lookups and neighbour scans no longer find it.
                if (floorIndex > 0)
                    needsRedraw = false;
                clearTileMark();
                return;
            }

            if (needsRedraw)
            {
                // Type 12 and floor actors draw straight to the screen on each frame the flag is
                // set; other blocks draw into the background buffer, which keeps the picture after
                // the flag is cleared below.
                if (typeCode == 12 || floorIndex != 0)
                    renderAt(g, tileX * 20 + 10,
                            tileY * 20 + 144);
                else // static blocks go to the background buffer
                    renderAt(GameWorld.backgroundGraphics, tileX * 20 + 10,
                            tileY * 20 + 144);
            }
            // Type 12 and floor actors keep needsRedraw set, so they are redrawn on later frames
            // too.
            if (floorIndex == 0 && typeCode != 12 && ownerIndex == -1)
                needsRedraw = false;

            Particles.render(g);
            // Decorations are drawn after the particles in this order: bar, dust, smoke, then
            // overlay or sprite, then topSprite.
            if (GameWorld.fullScreen == true) {
                if (GameWorld.screenState == 24) {
                    GameWorld.backgroundGraphics.setClip(0, 0, 480,
                            164 + GameWorld.visibleRows * 20);
                    g.setClip(0, 0, 480, 164 + GameWorld.visibleRows * 20);
                } else {
                    GameWorld.backgroundGraphics.setClip(0, 0, 480,
                            164 - 20 + GameWorld.visibleRows * 20);
                    g.setClip(0, 0, 480, 164 - 20 +
                            GameWorld.visibleRows * 20);
                }
            }
            if (stats[0] == 19)
                renderBar(g, tileX * 20 + 10,
                        tileY * 20 + 144);
            if (fadeTimer > 0)
                renderDust(g, tileX * 20 + 10,
                        tileY * 20 + 144);
            renderSmoke(g, tileX * 20 + 10,
                    tileY * 20 + 144);
            if (overlaySprite != null)
                overlaySprite.render(g);
            else if (sprite != null)
            {
                // Ground-floor sprites keep the position set in the constructor; floor sprites add
                // the floor's sub-pixel offset on each draw.
                if (floorIndex > 0)
                    if (isLarge)
                        sprite.setPosition((tileX * 20 +
                                        widthTiles *
                                                20/2 +
                                        10 << 8) +
                                        GameWorld.floorData[floorIndex - 1][13],
                                (tileY * 20 +
                                        heightTiles *
                                                20/2 +
                                        144 << 8) +
                                        GameWorld.floorData[floorIndex - 1][14]);
                    else
                        sprite.setPosition((tileX * 20 + 10 << 8) +
                                        GameWorld.floorData[floorIndex - 1][13],
                                (tileY * 20 + 144 << 8) + GameWorld.floorData[floorIndex - 1][14]);
                sprite.render(g);
            }
            if (topSprite != null)
                topSprite.render(g);
        }
    }

    /**
     * Selects sheet 74 with palette 9 for a dead block (alpha 255) or the theme palette from
     * themeData column 5. During a collapse, fadeTimer 2500 to 2250 raises alpha from 0 to 255
     * (2375 gives 128), 2250 to 1250 switches to sheet 75 with alpha 0, and below 1250 alpha falls
     * as 255 * t / 1250 (625 gives 127).
     */
    public final void renderAt(Graphics g, int x, int y) {
        GameWorld.activeSheet = GameWorld.sheets[74];
        int alpha = 0;
        if (breakTimer == 0) {
            GameWorld.sheets[74].setPalette(9);
            alpha = 255;
        } else {
            GameWorld.sheets[74].setPalette(GameWorld.themeData[GameWorld.themeIndex][5]);
        }

        if (fadeTimer > 0) { // fade out, then in, during the collapse
            if (fadeTimer > 2250)
                alpha = 255 - (255 * (fadeTimer - 2250)) / 250;
            else if (fadeTimer < 1250)
                alpha = (255 * fadeTimer) / 1250;
            else
                GameWorld.activeSheet = GameWorld.sheets[75];
        }
        // Floor offsets are sub-pixels, so >> 8 turns them into pixels before they are added.
        if (floorIndex != 0) {
            x += GameWorld.floorData[floorIndex - 1][13] >> 8;
            y += GameWorld.floorData[floorIndex - 1][14] >> 8;
        }
        // Above 2500 ms alpha goes negative and, like 0, takes the plain frame path.
        if (alpha > 0) {
            // Slope subtypes 6 to 9 ignore alpha and draw their frame with palette 9, then restore
            // palette 0; other blocks use the faded draw.
            if (stats[0] == 6 || stats[0] == 7 || stats[0] == 8 ||
                    stats[0] == 9) {
                GameWorld.activeSheet = GameWorld.sheets[74];
                GameWorld.activeSheet.setPalette(9);
                GameWorld.drawBlockFrame(g, GameWorld.objectData[dataIndex][1],
                        GameWorld.objectData[dataIndex][2], x, y, widthTiles,
                        heightTiles, tileRow, tileCol);
                GameWorld.activeSheet.setPalette(0);
            } else {
                GameWorld.drawBlockFaded(g, GameWorld.objectData[dataIndex][1],
                        GameWorld.objectData[dataIndex][2], x, y, widthTiles,
                        heightTiles, alpha);
            }
        } else
            GameWorld.drawBlockFrame(g, GameWorld.objectData[dataIndex][1],
                    GameWorld.objectData[dataIndex][2], x, y, widthTiles,
                    heightTiles, tileRow, tileCol);
    }

    /**
     * Draw position of a moving actor: sub-pixel position plus offset, shifted to pixels, plus the
     * board origin.
     */
    private void renderSelf(Graphics g) {
        renderAt(g, 10 + ((tileX + offsetX) >> 8),
                144 + ((tileY + offsetY) >> 8));
    }

    // restores the background under the actor and draws it once more
    public final void renderGround(Graphics g) {
        // Only outside full screen does it copy the background back: a static actor restores each
        // 20 by 20 cell it covers, and a moving actor is just redrawn. Subtypes 12 and 13 then set
        // startStatus to 0 or 1 in either mode.
        int x, y;
        if (GameWorld.fullScreen == false) {
            if (ownerIndex == -1)
            {
                for (x = 0; x < widthTiles; x++)
                {
                    for (y = 0; y < heightTiles; y++) {
                        // Cells that now hold another actor's gridId are skipped so that actor's
                        // picture is not erased.
                        if (GameWorld.tileGrid[tileX +
                                x][tileY + y] == gridId ||
                                GameWorld.tileGrid[tileX +
                                        x][tileY +
                                        y] == -1) {
                            GameWorld.backgroundGraphics.setClip(10 + (tileX + x) * 20,
                                    144 + (tileY + y) * 20,
                                    20, 20);
                            // The whole background image is drawn at the board origin but clipped
                            // to one cell, so only that cell is copied.
                            GameWorld.backgroundGraphics.drawImage(GameWorld.backgroundImage,
                                    10,
                                    144,
                                    0);
                        }
                    }
                }
                // With a null Graphics only the background buffer is restored; renderAt picks its
                // own palette from breakTimer, and palette 0 is restored after.
                if (g != null) {
                    g.setClip(10, 144,
                            460,
                            550);
                    GameWorld.sheets[74].setPalette(9);
                    renderAt(g, tileX * 20 + 10,
                            tileY * 20 + 144);
                    GameWorld.sheets[74].setPalette(0);
                }
            } else {
                if (g != null) {
                    GameWorld.sheets[74].setPalette(9);
                    renderSelf(g);
                    GameWorld.sheets[74].setPalette(0);
                }
            }
        }
        if (stats[0] == 12) {
            GameWorld.startStatus = 0;
        } else if (stats[0] == 13)
            GameWorld.startStatus = 1;
    }

    /**
     * Sheet 95 holds left, middle and right bar frames at 0 to 2, with 3 to 5 used when
     * highlighted; a width of 4 draws frames 0, 1, 1, 2, and a width of 1 draws only the left end.
     */
    private void renderBar(Graphics g, int x, int y) {
        if (floorIndex != 0) {
            x += GameWorld.floorData[floorIndex - 1][13] >> 8;
            y += GameWorld.floorData[floorIndex - 1][14] >> 8;
        }
        int index = 0;
        if (highlighted)
            index = 3;
        int shift = 0;
        for (int i = 0; i < widthTiles; i++) {
            // left end, middle and right end pieces
            if (i == 0)
                shift = 0;
            else if (i == widthTiles - 1)
                shift = 2;
            else
                shift = 1;
            GameWorld.sheets[95].drawFrame(g, index + shift, x + i * 20,
                    y, 0);
        }
    }

    /**
     * Slope subtypes 8 and 9 show no dust; puff i sits under column i at the block's bottom edge.
     */
    private void renderDust(Graphics g, int x, int y) {
        if (stats[0] == 8 || stats[0] == 9)
            return;
        if (floorIndex != 0) {
            x += GameWorld.floorData[floorIndex - 1][13] >> 8;
            y += GameWorld.floorData[floorIndex - 1][14] >> 8;
        }
        for (int i = 0; i < widthTiles; i++) {
            if (dustPuffs[i] != null) {
                dustPuffs[i].setPosition(x + i * 20 << 8, y + heightTiles *
                        20 << 8);
                dustPuffs[i].render(g);
            }
        }
    }

    /**
     * The clip is widened to 480 by 800 so corner smoke can spill past the board; slots hold pixel
     * offsets from the block's corner.
     */
    private void renderSmoke(Graphics g, int x, int y) {
        if (smokeEffects == null)
            return;
        g.setClip(0, 0, 480, 800);
        if (floorIndex != 0) {
            x += GameWorld.floorData[floorIndex - 1][13] >> 8;
            y += GameWorld.floorData[floorIndex - 1][14] >> 8;
        }
        for (int i = 0; i < 4; i++)
            if (smokeEffects[i] != null) {
                smokeEffects[i].setPosition(x + smokeX[i] << 8,
                        y + smokeY[i] << 8);
                smokeEffects[i].render(g);
            }
    }

    /**
     * Types 12 and 13 get only status icons, with no timers or animation. onDeath fires on each
     * frame breakTimer sits at 0, and the rewarded flag limits its effect to the first call.
     */
    public final void update() {
        showStatusIcons();
        if (typeCode != 12 && typeCode != 13) {
            if (fadeTimer > 0)
                updateDust();
            if (ownerIndex >= 0)
                updateMoving();
            else {
                updateSmoke();
                // breakTimer counts down to 0, and at 0 onDeath runs; -1 stays idle.
                if (breakTimer > 0)
                    breakTimer--;
                if (overlaySprite != null) {
                    // While an overlay exists the base sprite is not animated; an overlay whose
                    // kind becomes 0 is dropped so the sprite shows again.
                    overlaySprite.updateAnim();
                    if (overlaySprite.kind == 0)
                        overlaySprite = null;
                } else if (sprite != null) {
                    sprite.updateAnim();
                }
                if (topSprite != null) {
                    topSprite.updateAnim();
                    if (topSprite.kind == 0)
                        topSprite = null;
                }
                if (breakTimer == 0)
                    onDeath();
            }
        }
    }

    /**
     * All motion goes through the owning unit's params, with params[0] as the mode, and happens
     * only while physicsRunning. Vertical motion runs first, then horizontal easing when params[7]
     * is 1, then the bullet-checked move from the saved offsets, then crushing.
     */
    private void updateMoving() {
        prevOffsetX = offsetX;
        prevOffsetY = offsetY;
        GameUnit unit = GameWorld.units[ownerIndex];
        if (GameWorld.physicsRunning) {
            if (unit.params[0] == 3) {
                // dropped below the board
                if (tileY + 36864 > 158208) {
                    if (GameWorld.gameMode == 2)
                        GameWorld.endLevel();
                    else
                        GameWorld.pendingState = 3;
                }
            } else {
                applyVerticalMotion();
                if (unit.params[7] == 1)
                {
                    if (unit.params[0] == 0) {
                        // In mode 0 the vertical offset follows a fifth of the horizontal offset,
                        // upward or downward by the sign of params[12].
                        if (unit.params[12] < 0)
                            offsetY = (offsetX / 5 < 0) ? -(offsetX / 5) : offsetX / 5;
                        else
                            offsetY = - ((offsetX / 5 < 0) ? -(offsetX / 5) : offsetX / 5);
                    }
                    // ease towards targetX, at most params[3] pixels per step
                    if (targetX > offsetX) {
                        // A quarter of the remaining gap is limited to params[3] pixels; with
                        // targetX 10240 and offset 0 the gap quarter is 2560, so params[3] = 5
                        // moves 1280 and params[3] = 20 moves 2560.
                        int deltaX = (targetX - offsetX) >> 2;
                        if (((deltaX < 0) ? -deltaX : deltaX) > unit.params[3] <<
                                8)
                            offsetX += (deltaX < 0) ? (-unit.params[3] <<
                                    8) : (unit.params[3] << 8);
                        else
                            offsetX += (targetX - offsetX) >> 2;
                    } else if (targetX < offsetX) {
                        int deltaX = (targetX - offsetX) >> 2;
                        if (((deltaX < 0) ? -deltaX : deltaX) > unit.params[3] << 8) {
                            offsetX += (deltaX < 0) ? (-unit.params[3] <<
                                    8) : (unit.params[3] << 8);
                        } else offsetX += (targetX - offsetX) >> 2;
                    }
                    if (unit.params[0] == 0) {
                        int distance = (targetX < 0) ? -targetX : targetX;
                        // Within 2 pixels (512 sub-pixels) of the rest position, mode 0 snaps both
                        // target and offset to 0.
                        if (distance < 512) {
                            targetX = 0;
                            offsetX = 0;
                        }
                    }
                    // With params[16] set the target flips sides each frame and shrinks by
                    // params[10] percent: 10000 with 20 becomes -8000.
                    if (unit.params[16] == 1)
                        targetX =
                                -(targetX *
                                        (100 - unit.params[10]) / 100);
                }
                moveWithCollision(prevOffsetX, prevOffsetY);
                crushEntities();
            }
        }
        // The break countdown runs even while physics is paused.
        if (breakTimer > 0)
            breakTimer--;
        if (breakTimer == 0)
            onDeath();
        if (sprite != null)
            sprite.updateAnim();
    }

    // moves in steps of at most one tile, stopping at the first bullet hit
    private void moveWithCollision(int prevX, int prevY) {
        // Only modes 0 and 1 are checked, and only when bullets exist; otherwise the move already
        // made stands.
        if (GameWorld.bulletCount <= 0)
            return;
        int mode = GameWorld.units[ownerIndex].params[0];
        if (mode != 0 && mode != 1)
            return;
        int diffX = offsetX - prevX;
        int diffY = offsetY - prevY;
        int requestedX = diffX;
        int requestedY = diffY;
        int movedX = 0, movedY = 0;
        offsetX = prevX;
        offsetY = prevY;

        // A bullet overlapping the rewound position stops the move at once; each bullet is a
        // square whose top-left is its centre minus radius, moved into board-relative sub-pixels.
        for (int i = 0; i < GameWorld.bulletCount; i++)
        {
            Bullet bullet = GameWorld.bullets[i];
            if (overlapsRect(bullet.x -
                    bullet.radius - 2560,
                    bullet.y -
                            bullet.radius -
                            36864,
                    bullet.size)) {
                GameWorld.units[ownerIndex].params[15] = 1;
                return;
            }
        }
        // The move is split into steps of less than a tile: dx 12000 and dy 3000 give max(12000 /
        // 5120, 3000 / 5120) + 1 = 3 steps of 4000 and 1000. On a hit, params[15] is set and the
        // offset stays at that step.
        int steps = ((diffX / 5120 < 0) ? -(diffX / 5120) : diffX / 5120) + 1;
        int stepsY = ((diffY / 5120 < 0) ? -(diffY / 5120) : diffY / 5120) + 1;
        steps = (steps < stepsY) ? stepsY : steps;
        diffX = diffX / steps;
        diffY = diffY / steps;
        for (int s = 0; s < steps; s++) {
            offsetX += diffX;
            offsetY += diffY;
            movedX += diffX;
            movedY += diffY;
            for (int i = 0; i < GameWorld.bulletCount; i++)
            {
                Bullet bullet = GameWorld.bullets[i];
                if (overlapsRect(bullet.x - bullet.radius - 2560,
                                bullet.y - bullet.radius - 36864,
                                bullet.size)) {
                    GameWorld.units[ownerIndex].params[15] = 1;
                    return;
                }
            }
        }
        // Integer division can leave a remainder, for example 11000 in 3 steps of 3666 moves
        // 10998; the last 2 are added and checked once more.
        if (requestedX != movedX || requestedY != movedY) {
            offsetX += requestedX - movedX;
            offsetY += requestedY - movedY;
            for (int i = 0; i < GameWorld.bulletCount; i++)
            {
                Bullet bullet = GameWorld.bullets[i];
                if (overlapsRect(bullet.x - bullet.radius - 2560,
                                bullet.y - bullet.radius - 36864,
                                bullet.size)) {
                    GameWorld.units[ownerIndex].params[15] = 1;
                    return;
                }
            }
        }
    }

    // hits static actors that this moving actor overlaps
    private void crushEntities()
    {
        // Modes 2 and 4 always test; other modes only when displaced. The moving rectangle is
        // shrunk by one sub-pixel on each side, so touching edges do not count; both this actor
        // (by gridId) and the static one (by loop index) take hitActor with 50 and 5.
        if (GameWorld.units[ownerIndex].params[0] != 2 &&
                GameWorld.units[ownerIndex].params[0] != 4 &&
                offsetX == 0 && offsetY == 0)
            return;
        MapActor[] actors = GameWorld.actors;
        MapActor actor;
        for (int i = 0; i < GameWorld.actorCount; i++) {
            actor = actors[i];
            // Only live static actors, breakTimer -1 and ownerIndex -1, are tested.
            if (actor == null || actor.breakTimer != -1 ||
                    actor.ownerIndex != -1)
                continue;
            if (GameWorld.rectsIntersect(actor.tileX * 5120, actor.tileY * 5120,
                            actor.widthTiles * 5120,
                            actor.heightTiles * 5120, tileX + offsetX + 1,
                            tileY + offsetY + 1,
                            widthTiles * 5120 - 2,
                            heightTiles * 5120 - 2)) {
                GameWorld.hitActor(gridId, null, 50, 5);
                GameWorld.hitActor(i, null, 50, 5);
                if (GameWorld.actors[i].breakTimer == 0)
                    GameWorld.actors[i].onDeath();
            }
        }
    }

    /**
     * Mode 1 only. offsetY moves towards velocityY by velocityY * frameTime / 200 per frame:
     * velocityY 2560 at 50 ms steps 640, reaching 2560 in 4 frames. Overshoot is clamped to the
     * goal, and speed is finally limited to twice params[5] either way.
     */
    private void applyVerticalMotion() {
        GameUnit unit = GameWorld.units[ownerIndex];
        if (unit.params[0] != 1)
            return;
        int startOffsetY = offsetY;
        if (velocityY > offsetY) {
            offsetY += (velocityY * GameWorld.frameTime) / 200;
            if (velocityY <= offsetY)
                offsetY = velocityY;
        } else if (velocityY < offsetY) {
            offsetY += (velocityY * GameWorld.frameTime) / 200;
            if (velocityY >= offsetY)
                offsetY = velocityY;
        }
        if ((velocityY >= 0 && offsetY > velocityY) ||
                (velocityY <= 0 && offsetY < velocityY))
            offsetY = velocityY;
        int verticalDist = velocityY - offsetY;
        // reached the target without moving: bounce back, damped by params[10]
        if (((verticalDist < 0) ? -verticalDist : verticalDist) < 768 &&
                startOffsetY == offsetY)
            velocityY = -(velocityY * (100 - unit.params[10]) / 100);
        // Under 3 pixels of goal and 1 pixel of offset, both are zeroed so the bounce dies out.
        if ((velocityY < 0 ? -velocityY : velocityY) < 768 &&
                (offsetY < 0 ? -offsetY : offsetY) < 256)
            velocityY = offsetY = 0;
        if (velocityY > 0) {
            if (velocityY > unit.params[5] << 1)
                velocityY = unit.params[5] << 1;
        } else if (velocityY < 0) {
            if (velocityY < -(unit.params[5] << 1))
                velocityY = -(unit.params[5] << 1);
        }
    }

    /**
     * The trig result times params[5], shifted right by 12, scales the push. Mode 0 spreads a
     * horizontal speed from the cosine, mode 1 subtracts the sine push from velocityY and passes
     * it on, and modes 2 and 4 set params[6] from the sine of the angle relative to heading.
     */
    public final void pushByAngle(int angle) {
        if (GameWorld.units[ownerIndex].params[0] == 0) {
            angle = GameWorld.cosFixed(angle);
            GameWorld.units[ownerIndex].spreadSpeed(
                    (GameWorld.units[ownerIndex].params[5] *
                            angle) >> 12, gridId);
        } else if (GameWorld.units[ownerIndex].params[0] == 1) {
            angle = GameWorld.sinFixed(angle);
            velocityY -=
                    (GameWorld.units[ownerIndex].params[5] * angle) >>
                            12;
            GameWorld.units[ownerIndex].pushNeighbors(velocityY, gridId);
        } else if (GameWorld.units[ownerIndex].params[0] == 2 ||
                GameWorld.units[ownerIndex].params[0] == 4) {
            if (GameWorld.units[ownerIndex].params[3] == 0 ||
                    GameWorld.units[ownerIndex].params[10] != 0) {
                angle = GameWorld.sinFixed(GameWorld.angleDiff(angle, heading));
                GameWorld.units[ownerIndex].params[6] =
                        (GameWorld.units[ownerIndex].params[5] *
                                angle) >> 12;
                // In mode 4 the same sine is applied to every mode-4 unit, each scaled by its own
                // params[5].
                if (GameWorld.units[ownerIndex].params[0] == 4)
                {
                    for (int i = 0; i <
                            GameWorld.units.length; i++) {
                        if (GameWorld.units[i] == null ||
                                GameWorld.units[i].params[0] !=
                                        4)
                            continue;
                        GameWorld.units[i].params[6] =
                                (GameWorld.units[i].params[5] *
                                        angle) >> 12;
                    }
                }
            }
        }
    }

    /**
     * Each frame takes frameTime off fadeTimer. Between 2250 and 1250 a puff with a random start
     * animation (randomInt(5)) appears under each column, each new one opening smoke on
     * neighbours. Below 1250 breakTimer becomes 0, puffs switch to animation id + 5 and close
     * neighbour smoke, and finished puffs are dropped.
     */
    private void updateDust() {
        final int dustStartTime = 2250;
        final int dustEndTime = 1250;
        fadeTimer -= GameWorld.frameTime;
        if (dustEndTime <= fadeTimer && fadeTimer <= dustStartTime)
        {
            for (int i = 0; i < widthTiles; i++) {
                if (dustPuffs[i] == null) {
                    dustPuffs[i] = new GameUnit((byte) 1, 0, 0, new int[] { 0, 0, 1 },
                            (short) 77);
                    dustPuffs[i].setAnim((byte) GameWorld.randomInt(5));
                    notifyNeighbours(true);
                } else if (!dustPuffs[i].isAnimFinished())
                    dustPuffs[i].updateAnim();
            }
            needsRedraw = true;
            return;
        }
        if (fadeTimer < dustEndTime) {
            breakTimer = 0;
            for (int i = 0; i < widthTiles; i++) {
                if (dustPuffs[i] == null)
                    continue;
                else if (dustPuffs[i].animId < 5) {
                    dustPuffs[i].setAnim((byte) (dustPuffs[i].animId + 5));
                    notifyNeighbours(false);
                }
                if (dustPuffs[i].isAnimFinished())
                    dustPuffs[i] = null;
                else
                    dustPuffs[i].updateAnim();
            }
            needsRedraw = true;
        }
    }

    /**
     * A collapsing actor discards its own smoke; finished closing animations (id 8 and up) are
     * freed, while finished opening ones stay and hold their last frame.
     */
    private void updateSmoke() {
        if (smokeEffects == null)
            return;
        for (int i = 0; i < 4; i++) {
            if (smokeEffects[i] == null)
                continue;
            if (fadeTimer > 0)
                smokeEffects[i] = null;
            else if (smokeEffects[i].isAnimFinished()) {
                if (smokeEffects[i].animId >= 8)
                    smokeEffects[i] = null;
            } else
                smokeEffects[i].updateAnim();
        }
    }

    /**
     * True for types 8, 9 and 12, subtype 3 and gate subtypes 15 to 18.
     */
    public final boolean isFixed() {
        if (typeCode == 8 || typeCode == 9 || stats[0] == 3 ||
                typeCode == 12)
            return true;
        switch (stats[0]) {
        case 15:
        case 16:
        case 17:
        case 18:
            return true;
        }
        return false;
    }

    /**
     * Converts the sub-pixel rectangle to screen pixels: board origin plus left or top >> 8, with
     * the size at 20 pixels per tile.
     */
    private void showIcon(int iconIndex) {
        GameWorld.drawStatusIcon(10 + (getPixelLeft() >> 8),
                144 + (getPixelTop() >> 8),
                widthTiles * 20, heightTiles * 20, iconIndex, null);
    }

    /**
     * Nothing is drawn before the first tick. The type and subtype switches are separate, so one
     * actor can show two or three icons: a 4 by 4 type 2 block shows 8 and 20, plus any subtype
     * icon.
     */
    private void showStatusIcons() {
        if (GameWorld.tickCount < 1)
            return;
        switch (typeCode) {
        case 0:
        case 1:
        case 4:
        case 5:
        case 6:
        case 7:
            if (countCells() > 12)
                showIcon(20);
            break;
        case 2:
        case 3:
            showIcon(8);
            if (countCells() > 12)
                showIcon(20);
            break;
        case 8:
            showIcon(11);
        }

        switch (stats[0]) {
        case 2:
            showIcon(10);
            break;
        case 3:
            showIcon(14);
            break;
        case 4:
        case 5:
            showIcon(13);
            break;
        case 6:
        case 7:
        case 8:
        case 9:
            break;
        case 10:
            break;
        case 11:
            break;
        case 12:
        case 13:
        case 14:
            showIcon(17);
            break;
        case 15:
        case 16:
        case 17:
        case 18:
            showIcon(12);
            break;
        case 19:
            showIcon(16);
            break;
        case 21:
            showIcon(15);
            break;
        }
    }

    private void initEffects() {
        // Only actors with stats[3] of 0 get dust and smoke arrays; spawnSmoke and closeSmoke
        // check the same value before using them.
        if (stats[3] != 0)
            return;
        // One dust slot per column and four smoke slots, one per corner.
        dustPuffs = new GameUnit[widthTiles];
        smokeEffects = new GameUnit[4];
        smokeX = new int[4];
        smokeY = new int[4];
    }

    // starts smoke at the corner facing the given tile
    private void spawnSmoke(int x, int y) {
        if (fadeTimer > 0)
            return;
        if (stats[3] != 0)
            return;
        // Bit 0 is set when the neighbour's tile x lies right of this block's centre column, bit 1
        // when it lies below; with tileX 4 and width 2 the centre is column 5, so x 6 gives
        // quadrant 1, the top-right corner. Quadrant 3 keeps the bottom-right defaults.
        byte quadrant = 0;
        if (x > tileX + (widthTiles >> 1))
            quadrant++;
        if (y > tileY + (heightTiles >> 1))
            quadrant += 2;
        int cornerX = widthTiles * 20;
        int cornerY = heightTiles * 20;
        switch (quadrant) {
        case 0:
            cornerX = 0;
            cornerY = 0;
            break;
        case 1:
            cornerX = widthTiles * 20;
            cornerY = 0;
            break;
        case 2:
            cornerX = 0;
            cornerY = heightTiles * 20;
            break;
        }
        // An existing slot is kept, so repeated notifications do not restart it; opening
        // animations are 4 to 7.
        if (smokeEffects[quadrant] == null) {
            smokeEffects[quadrant] =
                    new GameUnit((byte) 1, 0, 0, new int[] { 0, 0, 1 },
                                   (short) 76);
            smokeEffects[quadrant].setAnim((byte) (quadrant + 4));
            smokeX[quadrant] = cornerX;
            smokeY[quadrant] = cornerY;
        }
    }

    // switches the corner smoke to its closing animation
    private void closeSmoke(int x, int y) {
        if (fadeTimer > 0)
            return;
        if (stats[3] != 0)
            return;
        // Closing uses the same quadrant rule and switches the slot to animation 8 to 11, which
        // updateSmoke frees when finished.
        byte quadrant = 0;
        if (x > tileX + (widthTiles >> 1))
            quadrant++;
        if (y > tileY + (heightTiles >> 1))
            quadrant += 2;
        if (smokeEffects[quadrant] == null)
            return;
        smokeEffects[quadrant].setAnim((byte) (quadrant + 8));
    }

    // notifies the actors bordering this one
    public final void notifyNeighbours(boolean opening) {

        MapActor[] actors = GameWorld.actors;
        short[][] grid = GameWorld.tileGrid;
        // Moving actors never notify. Neighbours are found in this actor's own grid, indexed
        // [x][y], and each gets this block's centre tile, so the smoke forms on the corner facing
        // it.
        if (ownerIndex >= 0)
            return;
        if (floorIndex > 0)
            grid = GameWorld.floorGrids[floorIndex - 1];
        int x = tileX;
        int y = tileY;
        int w = widthTiles;
        int h = heightTiles;
        int cx = tileX + widthTiles / 2;
        int cy = tileY + heightTiles / 2;
        int adjacent, index;
        // The rows above and below run one cell past each end, so diagonal neighbours are
        // included; a neighbour sharing several cells is called once per shared cell.
        for (int i = x - 1; i <= x + w; i++) {
            if (i < 0 || i >= grid.length)
                continue;
            if ((adjacent = y - 1) >= 0 && (index = grid[i][adjacent]) >= 0) {
                if (opening)
                    actors[index].spawnSmoke(cx, cy);
                else
                    actors[index].closeSmoke(cx, cy);
            }
            if ((adjacent = y + h) < grid[i].length &&
                    (index = grid[i][adjacent]) >= 0) {
                if (opening)
                    actors[index].spawnSmoke(cx, cy);
                else
                    actors[index].closeSmoke(cx, cy);
            }
        }
        // The left and right columns cover only the block's own rows, since the corners were done
        // above.
        for (int j = y; j < y + h; j++) {
            if (j < 0 || j >= grid[0].length)
                continue;
            if ((adjacent = x - 1) >= 0 && (index = grid[adjacent][j]) >= 0) {
                if (opening)
                    actors[index].spawnSmoke(cx, cy);
                else
                    actors[index].closeSmoke(cx, cy);
            }
            if ((adjacent = x + w) < grid.length &&
                    (index = grid[adjacent][j]) >= 0) {
                if (opening)
                    actors[index].spawnSmoke(cx, cy);
                else
                    actors[index].closeSmoke(cx, cy);
            }
        }
    }

    public final void upgrade() {
        // Only types 2 and 3 upgrade; the sound plays even when strength is above 15 and nothing
        // else changes.
        if (typeCode != 2 && typeCode != 3)
            return;
        SoundPlayer.playSound(2, 1);
        if (strength > 15)
            return;

        if (strength > 10)
            strength = 10;
        int previousIndex = dataIndex;
        // The replacement row is found by the key 3 and this row's column 2; a negative result
        // keeps the old row. A found row reloads all template values, strength included, and
        // searches the frame cell again.
        dataIndex = GameWorld.findObjectData(3, GameWorld.
                objectData[dataIndex][2]);
        if (dataIndex < 0) {
            dataIndex = previousIndex;
        } else {
            loadTemplate();
            locateFrame();
        }
        needsRedraw = true;
    }

    // line through the slope diagonal: y = (slopeNum * x >> 8) + slopeOffset
    private void computeSlope()
    {
        // Only subtypes 6 to 9 get a line; other subtypes return with zeros. Subtypes 6 and 8 run
        // corner to corner from top-left to bottom-right, and 7 and 9 from top-right to
        // bottom-left. For a 2 by 2 block at tile (1, 1) with subtype 6, slopeNum = (10240 << 8) /
        // 10240 = 256 and slopeOffset = 5120 - 5120 = 0, so y = x.
        isSliding = false; isBlocked = false; slopeNum = 0; slopeOffset = 0;
        int beginX = tileX * 5120;
        int beginY = tileY * 5120;
        int endX = beginX + widthTiles * 5120;
        int endY = beginY + heightTiles * 5120;
        switch (stats[0]) {
        case 6:
            break;
        case 7:
            beginX = endX;
            endX = tileX * 5120;
            break;
        case 8:
            beginX = endX;
            beginY = endY;
            endX = tileX * 5120;
            endY = tileY * 5120;
            break;
        case 9:
            endY = beginY;
            beginY = tileY * 5120 + heightTiles * 5120;
            break;

        default:
            return;
        }
        slopeNum = ((endY - beginY) << 8) / (endX - beginX);
        slopeOffset = beginY - ((slopeNum * beginX) >> 8);
    }

    public final boolean isPastLine(int x, int y) {
        // Points use the same tile * 5120 space as computeSlope. Subtypes 6 and 7 report points
        // above the line and 8 and 9 points below: on y = x, (8000, 6000) gives lineY 8000 > 6000,
        // true for 6. Other subtypes give false.
        int lineY = ((slopeNum * x) >> 8) + slopeOffset;
        switch (stats[0]) {
        case 6:
            if (lineY > y)
                return true;
            break;
        case 7:
            if (lineY > y)
                return true;
            break;
        case 8:
            if (lineY < y)
                return true;
            break;
        case 9:
            if (lineY < y)
                return true;
            break;
        }
        return false;
    }

    public final void applyHit(Bullet bullet) {
        // Only moving actors react; the bullet's y velocity is negated before the angle is taken.
        if (ownerIndex >= 0)
            pushByAngle(GameWorld.angleOf(bullet.velocityX, -bullet.velocityY));
    }

    /**
     * Edges are inclusive: an actor at 5120 with width 2 contains x 5120 to 15360.
     */
    public final boolean containsPoint(int x, int y) {
        int left, right, top, bottom;
        left = x - (tileX + offsetX);
        top = y - (tileY + offsetY);
        right = widthTiles * 5120;
        bottom = heightTiles * 5120;
        return (0 <= left && left <= right && 0 <= top && top <= bottom);
    }

    public final boolean overlapsRect(int x, int y, int size) {
        int left, right, top, bottom;
        // Clips the actor's rectangle to the square and reports overlap unless it is empty; shared
        // edges count as overlap.
        left = tileX + offsetX;
        if (left < x)
            left = x;
        top = tileY + offsetY;
        if (top < y)
            top = y;
        right = tileX + offsetX + widthTiles * 5120;
        if (right > x + size)
            right = x + size;
        bottom = tileY + offsetY + heightTiles * 5120;
        if (bottom > y + size)
            bottom = y + size;
        if (left > right)
            return false;
        if (top > bottom)
            return false;
        return true;
    }

    // writes gridId into the cells covered; type 11 only marks its border
    public final void stampGrid(short[][] grid) {
        if (grid == null)
            return;
        // Cells past the grid's far edges are skipped. For subtype 11 only the ring is stamped, so
        // a 4 by 3 block marks 10 of 12 cells.
        for (int x = 0; x < widthTiles; x++)
            for (int y = 0; y < heightTiles; y++) {
                if (tileX + x >= grid.length ||
                        tileY + y >= grid[0].length)
                    continue;
                if ((stats[0] != 11) || (x == 0 || x == widthTiles - 1) ||
                        (y == 0 || y == heightTiles - 1))
                    grid[tileX + x][tileY + y] = (short) gridId;
            }
    }

    /**
     * Uses the same ring rule as stampGrid: a 5 by 5 subtype 11 counts 16, while blocks 1 or 2
     * cells thick count every cell.
     */
    public final int countCells() {
        int count = 0;
        int x, y;
        for (x = 0; x < widthTiles; x++)
            for (y = 0; y < heightTiles; y++) {
                if (stats[0] != 11)
                    count++;
                else {
                    if (y <= 0 || y >= heightTiles - 1 ||
                            x <= 0 || x >= widthTiles - 1)
                        count++;
                }
            }
        return count;
    }

    private int getPixelTop()
    {
        // Results are sub-pixels relative to the board origin; a moving actor returns tileY as it
        // is, without offsetY, and a floor actor adds the floor's y offset.
        if (ownerIndex >= 0)
            return tileY;
        if (floorIndex == 0)
            return tileY * 5120;
        else
            return tileY * 5120 + GameWorld.floorData[floorIndex - 1][14];
    }

    private int getPixelRight()
    {
        // Same scheme as getPixelTop, for the right edge and the floor's x offset.
        if (ownerIndex >= 0)
            return tileX +
                    widthTiles * 5120;
        if (floorIndex == 0)
            return (tileX +
                    widthTiles) * 5120;
        else
            return (tileX +
                    widthTiles) * 5120 +
                    GameWorld.floorData[floorIndex - 1][13];
    }

    private int getPixelBottom()
    {
        // Bottom edge, by the same scheme as getPixelTop.
        if (ownerIndex >= 0)
            return tileY +
                    heightTiles * 5120;
        if (floorIndex == 0)
            return (tileY +
                    heightTiles) * 5120;
        else
            return (tileY +
                    heightTiles) * 5120 +
                    GameWorld.floorData[floorIndex - 1][14];
    }

    private int getPixelLeft()
    {
        // Left edge, by the same scheme as getPixelTop.
        if (ownerIndex >= 0)
            return tileX;
        if (floorIndex == 0)
            return tileX * 5120;
        else
            return tileX * 5120 + GameWorld.floorData[floorIndex - 1][13];
    }

    // centre in sub-pixels
    public final int getCenterX()
    {
        // A static actor at tileX 3 with width 2 gives 15360 + 5120 = 20480, which is 80 pixels
        // right of the board origin.
        return
                getPixelLeft() +
                        (widthTiles * 5120 >> 1);
    }

    public final int getCenterY() {
        return
                getPixelTop() +
                        (heightTiles * 5120 >> 1);
    }

    // takes screen sub-pixel coordinates and checks the side the gate opens to
    public final boolean isInside(int x, int y) {
        // Subtype 15 accepts points at or below the bottom edge within the block's span, 16 at or
        // above the top, 17 at or right of the right edge within the block's rows, and 18 at or
        // left of the left edge; other subtypes accept any point.
        y -= 36864;
        x -= 2560;
        switch (stats[0]) {
        case 15:
            if (y < getPixelBottom())
                return false;
            if (getPixelRight() < x || x < getPixelLeft())
                return false;
            break;
        case 16:
            if (y > getPixelTop())
                return false;
            if (getPixelRight() < x || x < getPixelLeft())
                return false;
            break;
        case 17:
            if (x < getPixelRight())
                return false;
            if (getPixelBottom() < y || y < getPixelTop())
                return false;
            break;
        case 18:
            if (x > getPixelLeft())
                return false;
            if (getPixelBottom() < y || y < getPixelTop())
                return false;
            break;
        }
        return true;
    }

    // takes the first pending effect and recounts the rest
    public final int takeBonus() {
        // Returns 0 when the queue is empty; with {0, 5, 7, 0} it returns 5, leaves {0, 0, 7, 0}
        // and sets bonusCount to 1.
        int bonus = 0;
        for (int i = 0; i < 4; i++) {
            if (bonusQueue[i] != 0) {
                bonus = bonusQueue[i];
                bonusQueue[i] = 0;
                break;
            }
        }
        // bonusCount always matches the entries still non-zero.
        bonusCount = 0;
        for (int i = 0; i < 4; i++) {
            if (bonusQueue[i] != 0)
                bonusCount++;
        }
        return bonus;
    }
}
