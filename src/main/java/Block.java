/*
 * Models one rectangular piece of the playfield whose kind, hit points, drawing and drops come
 * from rows of GameState.enemyTable and GameState.itemTable selected by dataIndex. A static block
 * (ownerIndex -1) writes its gridMark into shared GameState grids, paints itself into the back
 * buffer and counts its timer down to breakBlock. A block owned by an entry of
 * GameState.pieceGroups moves by fixed-point offsets, stops when it would overlap a live Walker,
 * and damages static blocks it overlaps. Each frame update advances the block and render then
 * draws it; a timer of 0 leads to one scoring and item drop, guarded by rewarded. Positions use 8
 * fractional bits, and one cell is 1792 units, that is 7 pixels shifted left by 8.
 */
import javax.microedition.lcdui.Graphics;

class Block
{

    /**
     * Sets every field to its idle value before the def is loaded: timer -1 means no countdown,
     * ownerIndex -1 means a static grid block, and stats[0] and stats[3] stay -1 until loadStats
     * overwrites them. For a static block col and row are cell indices; methods such as leftX read
     * tileX and tileY as fixed-point positions once ownerIndex is set.
     */
    Block(int col, int row, int cols, int rows, int defIndex)
    {
        rewarded = false;
        stats = new int[4];
        stats[0] = stats[3] = -1;
        tileX = col;
        tileY = row;
        width = cols;
        height = rows;
        shiftX = shiftY = 0;
        orbitAngle = orbitRadius = 0;
        layer = 0;
        dataIndex = defIndex;
        broken = false;
        redraw = true;
        ownerIndex = -1;
        bonusReady = false;
        combo = 0;
        flipped = false;
        large = false;
        hidden = false;
        tileRow = tileCol = -1;
        pressure = 0;
        solid = true;
        defaultCollidable = true;
        // A non-negative def gets four bonus slots and a drawable flag; types 8, 9 and 12 and stat
        // 22 start not drawable, but stat 19 always ends drawable because it is checked last.
        if(dataIndex >= 0)
        {
            loadStats();
            bonusItems = new int[4];
            drawable = true;
            if(type == 8 || type == 9 || type == 12 || stats[0] == 22)
                drawable = false;
            if(stats[0] == 19)
                drawable = true;
            if(type == 13)
                hidden = true;
        }
        bonusesLeft = 4;
        timer = -1;
        gridMark = -1;
        // This reads GameState.enemyTable with dataIndex even when it is negative, so callers must pass a
        // valid index here.
        int animSprite = GameState.enemyTable[dataIndex][8];
        // A non-negative sprite column in the def creates the animation entity with sprite id 69
        // plus that column. Stats 20, 12, 13 and 14 mark the block large, start the entity at 0
        // rather than def column 9, and center it on the block instead of its top-left cell.
        if(animSprite >= 0)
        {
            if(stats[0] == 20 || stats[0] == 12 || stats[0] == 13 || stats[0] == 14)
            {
                large = true;
                animEntity = new GameEntity((byte)1, 0, 0, new int[] {
                    0, 0, 1
                }, (short)(69 + GameState.enemyTable[dataIndex][8]));
            } else
            {
                animEntity = new GameEntity((byte)1, 0, 0, new int[] {
                    GameState.enemyTable[dataIndex][9], 0, 1
                }, (short)(69 + GameState.enemyTable[dataIndex][8]));
            }
            // Here + binds tighter than <<, so the whole pixel sum is shifted into fixed point;
            // for tileX 2 the x is (14 + 37) << 8 = 13056.
            if(layer == 0)
                if(large)
                    animEntity.setPosition(tileX * 7 + (width * 7) / 2 + 37 << 8, tileY * 7 + (height * 7) / 2 + 39 + 1 + 2 << 8);
                else
                    animEntity.setPosition(tileX * 7 + 37 << 8, tileY * 7 + 39 + 1 + 2 << 8);
        }
        // Must run after loadStats, because the slope line depends on stats[0].
        computeSlope();
    }

    /**
     * Copies the def into live fields: type from def column 3, stats[0..2] from columns 5, 14 and
     * 15, and hitPoints and stats[3] from itemTable by type. stats[0] is the kind the rest of the
     * class switches on for slopes, icons, hit shapes and strip drawing.
     */
    private final void loadStats()
    {
        type = GameState.enemyTable[dataIndex][3];
        hitPoints = GameState.itemTable[type][1];
        stats[0] = GameState.enemyTable[dataIndex][5];
        stats[1] = GameState.enemyTable[dataIndex][14];
        stats[2] = GameState.enemyTable[dataIndex][15];
        stats[3] = GameState.itemTable[type][3];
    }

    /**
     * Finds the path-map cell whose tile code matches this def and stores it for drawTile. Map
     * cells hold 1-based indices into tileCodeTable, 0 meaning empty; the scan does not stop at a
     * match, so the last match in row-major order wins, and both stay -1 when nothing matches.
     */
    private final void locateTile()
    {
        tileRow = -1;
        tileCol = -1;
        short map[][] = GameState.pathTable;
        byte codes[] = GameState.tileCodeTable;
        byte low = (byte)GameState.enemyTable[dataIndex][1];
        // The tile code packs the second def value into the high nibble and the first into the low
        // nibble, and is compared with tileCodeTable as an unsigned byte.
        byte code = (byte)((byte)((byte)GameState.enemyTable[dataIndex][2] << 4) ^ low);
        for(int i = 0; i < map.length; i++)
        {
            for(int j = 0; j < map[0].length; j++)
                if((map[i][j] & 0xff) > 0 && (codes[(map[i][j] & 0xff) - 1] & 0xff) == (code & 0xff))
                {
                    tileRow = i;
                    tileCol = j;
                }

        }

    }

    /**
     * Rewards the block once: rewarded makes repeat calls return at once, which matters because
     * update, updateMotion and crushBlocks can each call this after the timer reaches 0. It counts
     * the block in liveBlockCount, adds a score by type, passes gridMark to tryActivateBlock,
     * queues effects and combo text, and drops items at the block's center.
     */
    private final void breakBlock()
    {
        if(rewarded)
            return;
        rewarded = true;
        GameState.liveBlockCount++;
        short effect = 64;
        switch(type)
        {
        case 2: // '\002'
            GameState.addScore(600L);
            break;

        case 6: // '\006'
            GameState.addScore(300L);
            break;

        case 10: // '\n'
        case 11: // '\013'
            GameState.addScore(900L);
            break;

        case 13: // '\r'
            GameState.addScore(3000L);
            break;
        }
        // Block center in screen fixed point; 9472 and 10752 are 37 << 8 and 42 << 8, the pixel
        // offsets drawSelf adds. For tileX 2 and width 3, x is 9472 + 3 * 1792 = 14848, and the
        // odd-width step below adds 896, half a cell, giving 15744.
        int dropX = 9472 + (tileX + (width >> 1)) * 1792;
        int dropY = 10752 + (tileY + (height >> 1)) * 1792;
        // A moved block already holds tileX and tileY in fixed point, so only the half-width is
        // scaled by 1792; a block on a moving layer adds that layer's offsets from waveTable
        // columns 13 and 14.
        if(ownerIndex >= 0)
        {
            dropX = 9472 + tileX + (width >> 1) * 1792;
            dropY = 10752 + tileY + (height >> 1) * 1792;
        } else
        if(layer > 0)
        {
            dropX += GameState.waveTable[layer - 1][13];
            dropY += GameState.waveTable[layer - 1][14];
        }
        if((width & 1) != 0)
            dropX += 896;
        if((height & 1) != 0)
            dropY += 896;
        GameState.tryActivateBlock(gridMark, GameState.baseBlocks);
        if(stats[0] == 20 || stats[0] == 19)
            GameState.spawnEffect(effect, 0, 0, dropX, dropY);
        // Combo text appears from a combo of 3; above 10 it is queued with 2 instead of 6 as its
        // third argument. new String with "UTF-8" can throw UnsupportedEncodingException, which is
        // swallowed so a text failure does not stop the rest of the reward.
        if(combo > 2)
            try
            {
                if(combo > 10)
                    GameState.enqueueEntry(new String(GameState.getText(58), "UTF-8") + combo, GameState.levelInfo[GameState.level][3], 2, false, GameState.paddleSlots[0]);
                else
                    GameState.enqueueEntry(new String(GameState.getText(58), "UTF-8") + combo, GameState.levelInfo[GameState.level][3], 6, false, GameState.paddleSlots[0]);
            }
            catch(Exception exception) { }
        // Bonus drops scale with countCells: a plain 4 by 4 block counts 16 and drops item 1, a 4
        // by 4 stat 11 ring counts 12 and drops item 4, and fewer than 8 cells drop nothing.
        if(bonusReady)
        {
            int cellCount = countCells();
            if(cellCount >= 14)
                GameState.dropItemAt(1, dropX, dropY, 0, 0, solid);
            else
            if(cellCount >= 12)
                GameState.dropItemAt(4, dropX, dropY, 0, 0, solid);
            else
            if(cellCount >= 10)
                GameState.dropItemAt(3, dropX, dropY, 0, 0, solid);
            else
            if(cellCount >= 8)
                GameState.dropItemAt(8, dropX, dropY, 0, 0, solid);
        }
        if(animEntity != null)
            animEntity = null;
        // Only slot 0 drops here, and ids of 80 or more are first reduced by 12. A moved block
        // drops at its current shifted center, a static one a cell below its center; clearing slot
        // 0 afterwards stops a second drop.
        int bonusId = bonusItems[0];
        if(bonusId > 0)
        {
            if(bonusItems[0] >= 80)
                bonusItems[0] -= 12;
            if(ownerIndex >= 0)
                GameState.dropItemAt(bonusItems[0], 9472 + tileX + shiftX + (width * 1792) / 2, 10752 + tileY + shiftY + (height * 1792) / 2, 0, 0, solid);
            else
                GameState.dropItemAt(bonusItems[0], dropX, dropY + 1792, 0, 0, solid);
        }
        bonusItems[0] = 0;
    }

    /**
     * Takes this block out of its layer's grid by writing -1 to each cell still holding its
     * gridMark; cells with other marks are left alone.
     */
    private final void clearGrid()
    {
        short grid[][] = GameState.baseBlocks;
        if(layer > 0)
            grid = GameState.layerBlocks[layer - 1];
        for(int i = 0; i < grid.length; i++)
        {
            for(int j = 0; j < grid[0].length; j++)
                if(grid[i][j] == gridMark)
                    grid[i][j] = -1;

        }

    }

    /**
     * The clip comes first: during a reveal only rows above revealRow show, otherwise drawing is
     * held to the playfield rectangle. The back buffer's y origin sits 20 pixels above the
     * screen's, which is why each back-buffer clip is 20 less.
     */
    final void render(Graphics g)
    {
        if(GameState.revealing)
        {
            GameState.backGraphics.setClip(0, 0, 240, 29 + GameState.revealRow * 7);
            g.setClip(0, 0, 240, 49 + GameState.revealRow * 7);
        } else
        {
            GameState.backGraphics.setClip(37, 22, 224, 257);
            g.setClip(37, 42, 224, 257);
        }
        // Moved blocks are drawn on the screen each frame at their shifted position; this path
        // returns without touching the grid or redraw.
        if(ownerIndex >= 0)
        {
            if(GameState.revealing)
                if(GameState.gameScreen == 24)
                {
                    GameState.backGraphics.setClip(0, 0, 240, 29 + GameState.revealRow * 7);
                    g.setClip(0, 0, 240, 49 + GameState.revealRow * 7);
                } else
                {
                    GameState.backGraphics.setClip(0, 0, 240, 22 + GameState.revealRow * 7);
                    g.setClip(0, 0, 240, 42 + GameState.revealRow * 7);
                }
            // A mover-owned block whose timer reached 0 is erased through eraseCells instead of
            // being drawn.
            if(timer != 0)
            {
                if(stats[0] == 19)
                    drawStrip(g, 37 + (tileX + shiftX >> 8), 42 + (tileY + shiftY >> 8));
                else
                {
                    drawSelf(g);
                    if(animEntity != null)
                    {
                        if(large)
                            animEntity.setPosition(tileX + shiftX + (width * 1792 >> 1) + 9472, tileY + (height * 1792 >> 1) + shiftY + 10752);
                        else
                            animEntity.setPosition(tileX + shiftX + 9472, tileY + shiftY + 10752);
                        animEntity.draw(g);
                    }
                }
            } else
            {
                eraseCells(g);
            }
            return;
        }
        if(hidden)
            return;
        // A broken static block erases its cells from the back buffer and removes its mark from
        // the grid; on a moving layer redraw is also cleared.
        if(timer == 0)
        {
            eraseCells(g);
            if(layer > 0)
                redraw = false;
            clearGrid();
            return;
        }
        // Static blocks on layer 0 are painted once into the back buffer; redraw is then cleared
        // so they are not painted again every frame. Type 12 is painted on the screen each frame.
        if(redraw)
        {
            if(type == 12)
                renderAt(g, tileX * 7 + 37, tileY * 7 + 39 + 1 + 2);
            else
            if(layer == 0)
            {
                renderAt(GameState.backGraphics, tileX * 7 + 37, tileY * 7 + 22);
                if(stats[0] == 20)
                    GameState.sprites[77].drawFrameAt(GameState.backGraphics, 0, animEntity.posX >> 8, (animEntity.posY >> 8) - 20, 0);
            } else
            {
                renderAt(g, tileX * 7 + 37, tileY * 7 + 39 + 1 + 2);
            }
        }
        // This runs even when redraw was already false, so a static layer 0 block is repainted
        // only after redraw is set again, as upgrade does.
        if(layer == 0 && type != 12 && ownerIndex == -1)
            redraw = false;
        Font.setGraphics(g);
        if(GameState.revealing)
            if(GameState.gameScreen == 24)
            {
                GameState.backGraphics.setClip(0, 0, 240, 29 + GameState.revealRow * 7);
                g.setClip(0, 0, 240, 49 + GameState.revealRow * 7);
            } else
            {
                GameState.backGraphics.setClip(0, 0, 240, 22 + GameState.revealRow * 7);
                g.setClip(0, 0, 240, 42 + GameState.revealRow * 7);
            }
        // Stat 19 blocks draw their strip over the tile every frame.
        if(stats[0] == 19)
            drawStrip(g, tileX * 7 + 37, tileY * 7 + 39 + 1 + 2);
        // An overlay entity takes the place of the animation. On a moving layer the animation is
        // moved to the layer's current wave offset before drawing; on layer 0 it keeps the
        // position set in the constructor.
        if(overlay != null)
            overlay.draw(g);
        else
        if(animEntity != null && layer > 0)
        {
            if(large)
                animEntity.setPosition((tileX * 7 + (width * 7) / 2 + 37 << 8) + GameState.waveTable[layer - 1][13], (tileY * 7 + (height * 7) / 2 + 39 + 1 + 2 << 8) + GameState.waveTable[layer - 1][14]);
            else
                animEntity.setPosition((tileX * 7 + 37 << 8) + GameState.waveTable[layer - 1][13], (tileY * 7 + 39 + 1 + 2 << 8) + GameState.waveTable[layer - 1][14]);
            animEntity.draw(g);
        }
        if(extraEffect != null)
            extraEffect.draw(g);
    }

    /**
     * Draws the block's tiles at pixel x, y through GameState.drawTile, using the def's first two
     * values and the path tile found by locateTile. The level palette is applied only while timer
     * is not 0, and layer blocks add their wave offset shifted from fixed point to pixels.
     */
    final void renderAt(Graphics g, int x, int y)
    {
        GameState.tileSprite = GameState.sprites[58];
        int fillColor = 0;
        if(timer != 0)
            GameState.sprites[58].setPalette(GameState.levelInfo[GameState.level][5]);
        if(layer != 0)
        {
            x += GameState.waveTable[layer - 1][13] >> 8;
            y += GameState.waveTable[layer - 1][14] >> 8;
        }
        if(fillColor > 0)
        {
            if(stats[0] == 6 || stats[0] == 7 || stats[0] == 8 || stats[0] == 9)
            {
                GameState.tileSprite = GameState.sprites[58];
                GameState.tileSprite.setPalette(0);
            } else
            {
                GameState.fillTile(g, GameState.enemyTable[dataIndex][1], GameState.enemyTable[dataIndex][2], x, y, width, height, fillColor);
            }
        } else
        {
            GameState.drawTile(g, GameState.enemyTable[dataIndex][1], GameState.enemyTable[dataIndex][2], x, y, width, height, tileRow, tileCol);
        }
    }

    /**
     * Converts a moved block's fixed-point position to pixels and adds the 37 and 42 playfield
     * offsets.
     */
    private final void drawSelf(Graphics g)
    {
        renderAt(g, 37 + (tileX + shiftX >> 8), 42 + (tileY + shiftY >> 8));
    }

    /**
     * Outside a reveal, repaints from levelImage each back-buffer cell of a static block whose
     * base-grid entry still holds this mark or -1, one 7 by 7 clip per cell, so cells now marked
     * by another block keep their paint. When g is given, the tile palette is reset, and for a
     * static block g's clip goes back to the playfield.
     */
    final void eraseCells(Graphics g)
    {
        if(!GameState.revealing)
        {
            if(ownerIndex == -1)
            {
                for(int i = 0; i < width; i++)
                {
                    for(int j = 0; j < height; j++)
                        if(GameState.baseBlocks[tileX + i][tileY + j] == gridMark || GameState.baseBlocks[tileX + i][tileY + j] == -1)
                        {
                            GameState.backGraphics.setClip(37 + (tileX + i) * 7, 22 + (tileY + j) * 7, 7, 7);
                            GameState.backGraphics.drawImage(GameState.levelImage, 37, 22, 0);
                        }

                }

                if(g != null)
                {
                    g.setClip(37, 42, 224, 257);
                    GameState.sprites[58].setPalette(0);
                }
            } else
            if(g != null)
                GameState.sprites[58].setPalette(0);
        }
        // A stat 12 or 13 block sets the shared switch state to 0 or 1 and restarts its tick and
        // frame counters, whether or not the painting above ran.
        if(stats[0] == 12)
        {
            GameState.switchState = 0;
            GameState.switchTicks = 0;
            GameState.switchFrame = 0;
        } else
        if(stats[0] == 13)
        {
            GameState.switchState = 1;
            GameState.switchTicks = 0;
            GameState.switchFrame = 0;
        }
    }

    /**
     * Draws a horizontal strip from sprite 78, one 7-pixel piece per cell. For width 3 the frames
     * are 0, 1 and 2, or 9, 10 and 11 when flipped; a width of 1 draws only the left end piece.
     */
    private final void drawStrip(Graphics g, int x, int y)
    {
        if(layer != 0)
        {
            x += GameState.waveTable[layer - 1][13] >> 8;
            y += GameState.waveTable[layer - 1][14] >> 8;
        }
        int frameBase = 0;
        if(flipped)
            frameBase = 9;
        for(int cell = 0; cell < width; cell++)
        {
            // left end, middle and right end pieces
            int piece;
            if(cell == 0)
                piece = 0;
            else
            if(cell == width - 1)
                piece = 2;
            else
                piece = 1;
            GameState.sprites[78].drawFrameAt(g, frameBase + piece, x + cell * 7, y, 0);
        }

    }

    /**
     * One tick of block logic, run before render. Icons are queued for every block, then types 12
     * and 13 stop. Moved blocks go to updateMotion. Static blocks count a positive timer down and
     * advance the overlay, or the animation when there is no overlay; each effect entity is
     * dropped once its state reaches 0.
     */
    final void update()
    {
        emitIcons();
        if(type == 12 || type == 13)
            return;
        if(ownerIndex >= 0)
        {
            updateMotion();
            return;
        }
        if(timer > 0)
            timer--;
        if(overlay != null)
        {
            overlay.advance();
            if(overlay.state == 0)
                overlay = null;
        } else
        if(animEntity != null)
            animEntity.advance();
        if(extraEffect != null)
        {
            extraEffect.advance();
            if(extraEffect.state == 0)
                extraEffect = null;
        }
        // timer stays at 0 once there, so breakBlock is called on every later tick; rewarded turns
        // those calls into no-ops.
        if(timer == 0)
            breakBlock();
    }

    /**
     * Moves a block owned by the group at ownerIndex. prevShiftX and prevShiftY keep the tick's
     * start so moveWithCollision can replay the move. Motion runs only while the round is running,
     * but the timer and animation advance either way.
     */
    private final void updateMotion()
    {
        prevShiftX = shiftX;
        prevShiftY = shiftY;
        GameEntity group = GameState.pieceGroups[ownerIndex];
        if(GameState.roundRunning)
        {
            // Group kind 3 does not move: it only checks whether the block's screen fixed-point y
            // has passed 69120, then ends the round in game kind 2 or sets roundEndAction to 3
            // otherwise.
            if(group.params[0] == 3)
            {
                if(tileY + 10752 > 69120)
                    if(GameState.gameKind == 2)
                        GameState.endRound();
                    else
                        GameState.roundEndAction = 3;
            } else
            {
                applyVerticalMotion();
                // With params[7] set, kind 0 groups tilt: shiftY becomes a fifth of shiftX in
                // size, positive when params[12] is negative and negative otherwise, so shiftX
                // 1000 gives shiftY 200 or -200.
                if(group.params[7] == 1)
                {
                    if(group.params[0] == 0)
                        if(group.params[12] < 0)
                            shiftY = shiftX / 5 >= 0 ? shiftX / 5 : -(shiftX / 5);
                        else
                            shiftY = -(shiftX / 5 >= 0 ? shiftX / 5 : -(shiftX / 5));
                    // shiftX closes a quarter of the gap to velX per tick, limited to params[3] <<
                    // 8. With velX 4096, shiftX 0 and params[3] 2, the quarter is 1024 but the
                    // limit of 512 applies; with velX 1024 the quarter of 256 is under the limit
                    // and used.
                    if(velX > shiftX)
                    {
                        if((velX - shiftX >> 2) > (group.params[3] << 8))
                        {
                            int stepRight = (velX - shiftX) < 0 ? -(group.params[3] << 8) : group.params[3] << 8;
                            shiftX += stepRight;
                        } else
                        {
                            shiftX += velX - shiftX >> 2;
                        }
                    } else
                    if(velX < shiftX)
                        if(((velX - shiftX >> 2) >= 0 ? velX - shiftX >> 2 : -(velX - shiftX >> 2)) > (group.params[3] << 8))
                        {
                            int stepLeft = (velX - shiftX) < 0 ? -(group.params[3] << 8) : group.params[3] << 8;
                            shiftX += stepLeft;
                        } else
                        {
                            shiftX += velX - shiftX >> 2;
                        }
                    // Kind 0 blocks snap to rest once velX is within 512 of zero. With params[16]
                    // set, velX reverses and loses params[10] percent, so 1000 with params[10] 20
                    // becomes -800.
                    if(group.params[0] == 0 && ((velX >= 0 ? velX : -velX) < 512))
                        velX = shiftX = 0;
                    if(group.params[16] == 1)
                        velX = -((velX * (100 - group.params[10])) / 100);
                }
                // Collision is checked after both axes change, so the tick's whole move is tested
                // at once; crushBlocks then uses the final shift.
                moveWithCollision(prevShiftX, prevShiftY);
                crushBlocks();
            }
        }
        if(timer > 0)
            timer--;
        if(timer == 0)
            breakBlock();
        if(animEntity != null)
            animEntity.advance();
    }

    /**
     * Replays the move from fromX, fromY to the current shift in equal steps of at most a cell,
     * testing each live Walker after each step. On the first overlap the group's params[15] is set
     * and the block stays at the last position reached. Only group kinds 0 and 1 are tested, and
     * with no live walkers the move is kept as it is.
     */
    private final void moveWithCollision(int fromX, int fromY)
    {
        if(GameState.liveBallCount <= 0)
            return;
        int groupKind = GameState.pieceGroups[ownerIndex].params[0];
        if(groupKind == 0 || groupKind == 1)
        {
            Walker walker = null;
            int dx = shiftX - fromX;
            int dy = shiftY - fromY;
            int movedX = 0;
            int movedY = 0;
            // Rewinding first means an overlap present before any movement is caught too, leaving
            // the block where it started.
            shiftX = fromX;
            shiftY = fromY;
            for(int k = 0; k < GameState.liveBallCount; k++)
            {
                walker = GameState.liveBalls[k];
                if(overlapsBox(walker.posX - walker.halfSize - 9472, walker.posY - walker.halfSize - 10752, walker.diameter))
                {
                    GameState.pieceGroups[ownerIndex].params[15] = 1;
                    return;
                }
            }

            // move in steps of at most one cell so no walker is skipped
            int stepCount = ((dx / 1792) >= 0 ? dx / 1792 : -(dx / 1792)) + 1;
            int stepsY = ((dy / 1792) >= 0 ? dy / 1792 : -(dy / 1792)) + 1;
            if(stepCount < stepsY)
                stepCount = stepsY;
            // With dx 4000 and dy 0, stepCount is 4000 / 1792 + 1 = 3 and stepX is 1333, so the
            // steps cover 3999 and the last unit is added below.
            int stepX = dx / stepCount;
            int stepY = dy / stepCount;
            for(int step = 0; step < stepCount; step++)
            {
                shiftX += stepX;
                shiftY += stepY;
                movedX += stepX;
                movedY += stepY;
                for(int ball = 0; ball < GameState.liveBallCount; ball++)
                {
                    walker = GameState.liveBalls[ball];
                    if(overlapsBox(walker.posX - walker.halfSize - 9472, walker.posY - walker.halfSize - 10752, walker.diameter))
                    {
                        GameState.pieceGroups[ownerIndex].params[15] = 1;
                        return;
                    }
                }

            }

            // Integer division can leave a remainder; it is added as one more tested step so the
            // block ends exactly on target.
            if(dx != movedX || dy != movedY)
            {
                shiftX += dx - movedX;
                shiftY += dy - movedY;
                for(int ball = 0; ball < GameState.liveBallCount; ball++)
                {
                    walker = GameState.liveBalls[ball];
                    if(overlapsBox(walker.posX - walker.halfSize - 9472, walker.posY - walker.halfSize - 10752, walker.diameter))
                    {
                        GameState.pieceGroups[ownerIndex].params[15] = 1;
                        return;
                    }
                }

            }
        }
    }

    /**
     * Damages static blocks that this moved block overlaps: kind 2 and 4 groups always scan,
     * others only when shifted. Only blocks with timer -1 and no owner are tested, against this
     * block's rectangle shrunk by one unit per side so touching edges do not count. Each hit
     * damages this block through its gridMark and the other through its slot index, and breaks the
     * other at once if its timer became 0.
     */
    private final void crushBlocks()
    {
        if((GameState.pieceGroups[ownerIndex].params[0] == 2 || GameState.pieceGroups[ownerIndex].params[0] == 4) || (shiftX != 0 || shiftY != 0))
        {
            for(int i = 0; i < GameState.blockSlotCount; i++)
            {
                Block block = GameState.allBlocks[i];
                if(block == null)
                    continue;
                if(block.timer != -1 || block.ownerIndex != -1)
                    continue;
                if(GameState.rectsOverlap(block.tileX * 1792, block.tileY * 1792, block.width * 1792, block.height * 1792, tileX + shiftX + 1, tileY + shiftY + 1, width * 1792 - 2, height * 1792 - 2))
                {
                    GameState.hitBlock(gridMark, null, 50, 5);
                    GameState.hitBlock(i, null, 50, 5);
                    if(GameState.allBlocks[i].timer == 0)
                        GameState.allBlocks[i].breakBlock();
                }
            }

        }
    }

    /**
     * For kind 1 groups shiftY moves toward velY by elapsedTime * velY / 200 and never past it;
     * elapsedTime 50 and velY 1024 give a step of 256. If shiftY did not move and is within 768 of
     * velY, velY bounces back losing params[10] percent. Both are zeroed once velY is under 768
     * and shiftY under 256 in size, and velY is finally held within twice params[5] either way.
     */
    private final void applyVerticalMotion()
    {
        GameEntity group = GameState.pieceGroups[ownerIndex];
        if(group.params[0] == 1)
        {
            int oldShiftY = shiftY;
            if(velY > shiftY)
            {
                shiftY += (GameState.elapsedTime * velY) / 200L;
                if(velY <= shiftY)
                    shiftY = velY;
            } else
            if(velY < shiftY)
            {
                shiftY += (GameState.elapsedTime * velY) / 200L;
                if(velY >= shiftY)
                    shiftY = velY;
            }
            if(velY >= 0 && shiftY > velY || velY <= 0 && shiftY < velY)
                shiftY = velY;
            if(((velY - shiftY >= 0 ? velY - shiftY : -(velY - shiftY)) < 768) && oldShiftY == shiftY)
                velY = -((velY * (100 - group.params[10])) / 100);
            if(((velY >= 0 ? velY : -velY) < 768) && ((shiftY >= 0 ? shiftY : -shiftY) < 256))
                velY = shiftY = 0;
            if(velY > 0)
            {
                if(velY > (group.params[5] << 1))
                    velY = group.params[5] << 1;
            } else
            if(velY < 0 && velY < -(group.params[5] << 1))
                velY = -(group.params[5] << 1);
        }
    }

    /**
     * Turns a hit at the given angle into motion for the owning group, so ownerIndex must be set,
     * as hitBy checks. Kind 0 spreads the cos part of params[5] along the group; kind 1 takes the
     * sin part off velY and passes the new velY to neighbors. Kinds 2 and 4, when params[3] is 0
     * or params[10] is not, store the sin part of angle plus orbitAngle in params[6], and kind 4
     * writes it to every kind 4 group.
     */
    final void applyForce(int x, int y, int angle)
    {
        if(GameState.pieceGroups[ownerIndex].params[0] == 0)
            GameState.pieceGroups[ownerIndex].spreadAlong((GameState.pieceGroups[ownerIndex].params[5] * GameState.cos(angle)) >> 12, gridMark);
        else
        if(GameState.pieceGroups[ownerIndex].params[0] == 1)
        {
            velY -= (GameState.pieceGroups[ownerIndex].params[5] * GameState.sin(angle)) >> 12;
            GameState.pieceGroups[ownerIndex].pushNeighbors(velY, gridMark);
        } else
        if((GameState.pieceGroups[ownerIndex].params[0] == 2 || GameState.pieceGroups[ownerIndex].params[0] == 4) && (GameState.pieceGroups[ownerIndex].params[3] == 0 || GameState.pieceGroups[ownerIndex].params[10] != 0))
        {
            angle = GameState.addAngle(angle, orbitAngle);
            int sine = GameState.sin(angle);
            GameState.pieceGroups[ownerIndex].params[6] = (GameState.pieceGroups[ownerIndex].params[5] * sine) >> 12;
            if(GameState.pieceGroups[ownerIndex].params[0] == 4)
            {
                for(int n = 0; n < GameState.pieceGroups.length; n++)
                    if(GameState.pieceGroups[n] != null && GameState.pieceGroups[n].params[0] == 4)
                        GameState.pieceGroups[n].params[6] = (GameState.pieceGroups[n].params[5] * sine) >> 12;

            }
        }
    }

    /**
     * True for types 8, 9 and 12, for stat 3 and for stats 15 to 18; every other combination gives
     * false.
     */
    final boolean isSolidKind()
    {
        if(type == 8 || type == 9 || stats[0] == 3 || type == 12)
            return true;
        switch(stats[0])
        {
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
            return true;

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 19: // '\023'
        case 20: // '\024'
        case 21: // '\025'
        case 22: // '\026'
        default:
            return false;
        }
    }

    /**
     * Queues an icon over the block's screen rectangle: the fixed-point left and top edges are
     * shifted to pixels and offset by 37 and 42, and the size is 7 pixels per cell.
     */
    private final void emitIcon(int icon)
    {
        GameState.queueMessage(37 + (leftX() >> 8), 42 + (topY() >> 8), width * 7, height * 7, icon, null);
    }

    /**
     * Runs on every update once stateTicks reaches 1. The two switches are independent, so one
     * block can queue up to three icons per tick; a type 2 block with more than 12 cells and stat
     * 3 queues 8, 20 and 14.
     */
    private final void emitIcons()
    {
        if(GameState.stateTicks < 1)
            return;
        switch(type)
        {
        case 0: // '\0'
        case 1: // '\001'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
            if(countCells() > 12)
                emitIcon(20);
            break;

        case 2: // '\002'
        case 3: // '\003'
            emitIcon(8);
            if(countCells() > 12)
                emitIcon(20);
            break;

        case 8: // '\b'
            emitIcon(11);
            break;
        }
        switch(stats[0])
        {
        case 2: // '\002'
            emitIcon(10);
            break;

        case 3: // '\003'
            emitIcon(14);
            break;

        case 4: // '\004'
        case 5: // '\005'
            emitIcon(13);
            break;

        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
            emitIcon(17);
            break;

        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
            emitIcon(12);
            break;

        case 19: // '\023'
            emitIcon(16);
            break;

        case 21: // '\025'
            emitIcon(15);
            break;

        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 20: // '\024'
        default:
            break;
        }
    }

    /**
     * The sound plays for any type 2 or 3 block; those with 15 hit points or fewer switch to the
     * def found by findTileIndex with 3 and the current def's second value, then reload stats and
     * the path tile. On success loadStats replaces hitPoints from the new type, so the cap of 10
     * stays only when no def is found and dataIndex is restored. redraw is set either way so the
     * block is painted again.
     */
    final void upgrade()
    {
        if(type == 2 || type == 3)
        {
            SoundManager.playSound(-2, 1);
            if(hitPoints <= 15)
            {
                if(hitPoints > 10)
                    hitPoints = 10;
                int oldIndex = dataIndex;
                dataIndex = GameState.findTileIndex(3, GameState.enemyTable[dataIndex][2]);
                if(dataIndex < 0)
                    dataIndex = oldIndex;
                else
                {
                    loadStats();
                    locateTile();
                }
                redraw = true;
            }
        }
    }

    // fixed-point (8 fractional bits) line along the diagonal of a slope block
    private final void computeSlope()
    {
        // Stats 6 to 9 choose which corners the line joins; any other stat leaves slope and
        // intercept 0. For stat 6 at cell (0, 0), width 2, height 1, slope = (1792 << 8) / 3584 =
        // 128, one half in 8-bit fixed point, and intercept 0; stat 7 gives slope -128 and
        // intercept 1792.
        hasSlope = false;
        flatSlope = false;
        slope = 0;
        intercept = 0;
        int x0 = tileX * 1792;
        int y0 = tileY * 1792;
        int w = width * 1792;
        int h = height * 1792;
        int startX;
        int startY;
        int endX;
        int endY;
        int slopeKind = stats[0];
        switch(slopeKind)
        {

        case 6: // '\006'
            startX = x0;
            startY = y0;
            endX = x0 + w;
            endY = y0 + h;
            break;

        case 7: // '\007'
            startX = x0 + w;
            startY = y0;
            endX = x0;
            endY = y0 + h;
            break;

        case 8: // '\b'
            startX = x0 + w;
            startY = y0 + h;
            endX = x0;
            endY = y0;
            break;

        case 9: // '\t'
            startX = x0;
            startY = y0 + h;
            endX = x0 + w;
            endY = y0;
            break;

        default:
            return;
        }
        slope = ((endY - startY) << 8) / (endX - startX);
        intercept = startY - ((slope * startX) >> 8);
    }

    /**
     * Evaluates the diagonal at px and reports the side py is on: for stats 6 and 7 true when py
     * is less than the line's y, for stats 8 and 9 when it is greater. Points on the line and
     * blocks of other stats give false. With the stat 6 example from computeSlope, px 1792 gives a
     * line y of 896, so py 500 returns true.
     */
    final boolean isBelowSlope(int id, int px, int py)
    {
        int lineY = ((slope * px) >> 8) + intercept;
        switch(stats[0])
        {

        case 6: // '\006'
            if(lineY > py)
                return true;
            break;

        case 7: // '\007'
            if(lineY > py)
                return true;
            break;

        case 8: // '\b'
            if(lineY < py)
                return true;
            break;

        case 9: // '\t'
            if(lineY < py)
                return true;
            break;
        }
        return false;
    }

    /**
     * Only moved blocks react; the angle comes from atan2 of the walker's velX and negated velY.
     */
    final void hitBy(Walker walker)
    {
        if(ownerIndex >= 0)
            applyForce(walker.posX, walker.posY, GameState.atan2(walker.velX, -walker.velY));
    }

    /**
     * Reads tileX and tileY as fixed-point, as moved blocks store them, and counts all four edges
     * as inside.
     */
    public final boolean containsPoint(int x, int y)
    {
        int dx = x - (tileX + shiftX);
        int dy = y - (tileY + shiftY);
        if(0 <= dx && dx <= width * 1792 && 0 <= dy && dy <= height * 1792)
            return true;
        else
            return false;
    }

    /**
     * Intersects the block's shifted box with the square at x, y of side size; equal edges count
     * as overlap, so a walker just touching the block stops its move.
     */
    public final boolean overlapsBox(int x, int y, int size)
    {
        int left = tileX + shiftX < x ? x : tileX + shiftX;
        int top = tileY + shiftY < y ? y : tileY + shiftY;
        int right = tileX + shiftX + width * 1792 < x + size ? tileX + shiftX + width * 1792 : x + size;
        int bottom = tileY + shiftY + height * 1792 < y + size ? tileY + shiftY + height * 1792 : y + size;
        if(left > right)
            return false;
        if(top > bottom)
            return false;
        else
            return true;
    }

    /**
     * Writes gridMark into each cell the block covers, but stat 11 blocks mark only their outer
     * ring. Cells past the grid's last row or column are skipped.
     */
    final void markGrid(short grid[][])
    {
        if(grid == null)
            return;
        for(int i = 0; i < width; i++)
        {
            for(int j = 0; j < height; j++)
            {
                if(tileX + i >= grid.length || tileY + j >= grid[0].length || stats[0] == 11 && i != 0 && i != width - 1 && j != 0 && j != height - 1)
                    continue;
                grid[tileX + i][tileY + j] = (short)gridMark;
            }

        }

    }

    /**
     * Counts the cells markGrid would write, ignoring grid bounds: a 4 by 4 block gives 16, or 12
     * for stat 11, which leaves out the 2 by 2 middle.
     */
    final int countCells()
    {
        int count = 0;
        for(int j = 0; j < width; j++)
        {
            for(int k = 0; k < height; k++)
                if(stats[0] != 11 || k <= 0 || k >= height - 1 || j <= 0 || j >= width - 1)
                    count++;

        }

        return count;
    }

    /**
     * These edge helpers return playfield fixed-point coordinates: moved blocks already hold a
     * fixed-point position, static layer 0 blocks scale cells by 1792, and layer blocks add the
     * wave offset in column 13 for x or 14 for y.
     */
    private final int topY()
    {
        if(ownerIndex >= 0)
            return tileY;
        if(layer == 0)
            return tileY * 1792;
        else
            return tileY * 1792 + GameState.waveTable[layer - 1][14];
    }

    private final int rightX()
    {
        if(ownerIndex >= 0)
            return tileX + width * 1792;
        if(layer == 0)
            return (tileX + width) * 1792;
        else
            return (tileX + width) * 1792 + GameState.waveTable[layer - 1][13];
    }

    private final int bottomEdge()
    {
        if(ownerIndex >= 0)
            return tileY + height * 1792;
        if(layer == 0)
            return (tileY + height) * 1792;
        else
            return (tileY + height) * 1792 + GameState.waveTable[layer - 1][14];
    }

    private final int leftX()
    {
        if(ownerIndex >= 0)
            return tileX;
        if(layer == 0)
            return tileX * 1792;
        else
            return tileX * 1792 + GameState.waveTable[layer - 1][13];
    }

    /**
     * For tileX 2 and width 3 on layer 0 this is 3584 + 2688 = 6272.
     */
    final int centerX()
    {
        return leftX() + ((width * 1792) >> 1);
    }

    final int centerY()
    {
        return topY() + ((height * 1792) >> 1);
    }

    /**
     * Takes a screen fixed-point point and removes the 37 and 42 pixel offsets. Stat 15 needs it
     * at or below the bottom edge within the x range, 16 at or above the top, 17 at or right of
     * the right edge within the y range, and 18 at or left of the left edge; other stats always
     * give true.
     */
    final boolean isInside(int x, int y)
    {
        y -= 10752;
        x -= 9472;
        switch(stats[0])
        {
        case 15: // '\017'
            if(y < bottomEdge())
                return false;
            if(x > rightX() || leftX() > x)
                return false;
            break;

        case 16: // '\020'
            if(y > topY())
                return false;
            if(x > rightX() || leftX() > x)
                return false;
            break;

        case 17: // '\021'
            if(x < rightX())
                return false;
            if(y > bottomEdge() || topY() > y)
                return false;
            break;

        case 18: // '\022'
            if(x > leftX())
                return false;
            if(y > bottomEdge() || topY() > y)
                return false;
            break;
        }
        return true;
    }

    final void setLink(GameEntity entity)
    {
        pendingEntity = entity;
    }

    final int takeBonus()
    {
        int taken = 0;
        // Only the first non-zero score is taken, and bonusesLeft is then recounted from the
        // slots that remain.
        for(int i = 0; i < 4; i++)
        {
            if(bonusItems[i] != 0)
            {
                taken = bonusItems[i];
                bonusItems[i] = 0;
                break;
            }
        }

        // With slots 0, 5, 7, 0 the call returns 5 and leaves bonusesLeft at 1; with every slot 0
        // it returns 0.
        bonusesLeft = 0;
        for(int k = 0; k < 4; k++)
            if(bonusItems[k] != 0)
                bonusesLeft++;

        return taken;
    }

    boolean drawable;
    /**
     * -1 while idle, counted down while positive; 0 means the block breaks on its next update.
     */
    int timer;
    /**
     * Row of GameState.enemyTable holding this block's def; upgrade may change it.
     */
    int dataIndex;
    /**
     * Fixed-point offset of a moved block from tileX and tileY, changed by updateMotion.
     */
    int shiftX;
    int shiftY;
    int prevShiftX;
    int prevShiftY;
    /**
     * Targets that shiftX and shiftY move toward.
     */
    int velX;
    int velY;
    int bonusesLeft;
    /**
     * Value written into the grids for this block's cells and passed to hitBlock and group calls
     * for it.
     */
    int gridMark;
    /**
     * Index into GameState.pieceGroups, or -1 for a static block; when set, tileX and tileY are
     * read as fixed-point positions.
     */
    int ownerIndex;
    int tileX;
    int tileY;
    int width;
    int height;
    int hitPoints;
    int orbitRadius;
    int orbitAngle;
    int type;
    int stats[];
    boolean solid;
    /**
     * 0 for the base grid; higher values select layerBlocks[layer - 1] and waveTable row layer - 1
     * for offsets.
     */
    int layer;
    boolean broken;
    /**
     * Set when a static block must be painted again.
     */
    boolean redraw;
    /**
     * Path-map cell from locateTile, -1 when none matched.
     */
    int tileRow;
    int tileCol;
    GameEntity animEntity;
    int pressure;
    boolean bonusReady;
    GameEntity overlay;
    GameEntity extraEffect;
    /**
     * Chain count shown as text on breaking, from 3 upward.
     */
    int combo;
    boolean flipped;
    /**
     * Four item ids; breakBlock drops slot 0 and takeBonus hands out the first non-zero one.
     */
    int bonusItems[];
    /**
     * With intercept, the line y = (slope * x >> 8) + intercept set by computeSlope.
     */
    int slope;
    int intercept;
    boolean hasSlope;
    boolean flatSlope;
    boolean large;
    GameEntity pendingEntity;
    boolean hidden;
    /**
     * Set by the first breakBlock so later calls skip the reward.
     */
    boolean rewarded;
    // Used only by GameState (triggered also by GameEntity).
    boolean defaultCollidable; // value solid is restored to after a collision scan
    boolean triggered; // set by an explosion near the block's falling entity
    boolean linked; // set when a stat 19 block is hit
    boolean locked; // set when a type 12 block is hit
    boolean lastUpward; // direction of the walker that hit the block last (game mode 0)
    int phase;
    boolean settled;
}
