/*
 * Models one ship: the constructor picks a kind and builds its effect sprites, update advances
 * timers, speed, position, boundary bars, jet and jump once per frame, and render sets the drawn
 * Y, draws the ship and its flag-driven effects, and can end an effect when the stage timer runs
 * out. Positions are 8.8 fixed point, so shifting right by 8 gives pixels. The flags bit set is
 * shared by update, spawnEffects and render; clearing mask 0x2b8e ends every timed effect at once.
 * Player 0 keeps the follower in players[1] one size level lower and is eased towards by it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Player ship: movement, drawing and timed power-up effects
public final class PlayerShip {

    /**
     * Shared by every ship: the first constructor call creates a 20-pixel-high image whose width
     * is the last stageSizes entry, and drawWidthBar paints into it.
     */
    public static Image barImage = null;
    public static Graphics barGraphics = null;
    /**
     * Not assigned in this class; it must be set before render reaches renderHud, which calls it
     * directly.
     */
    public static SpriteRenderer statusRenderer = null;

    // Effect sprites
    public GameUnit frontSprite;
    public GameUnit shieldSprite;
    public GameUnit auraSprite;
    public GameUnit trailSprite;
    public GameUnit bonusSprite;
    public GameUnit leftEdgeSprite;   // boundary bar left
    public GameUnit rightEdgeSprite;  // boundary bar right
    public GameUnit rearSprite;
    public GameUnit jetSprite;
    public GameUnit burstSprite;

    // position
    public int posX;
    /**
     * Top edge in 8.8. render overwrites it every frame from a fixed base plus yOffset minus
     * drift, so getTop and getBottom see the value of the last render.
     */
    public int posY;
    /**
     * Signed speed from accelerate, within -5120 to 5120; update zeroes it once the frame's move
     * is done if no movement input is held.
     */
    public int speed;
    public int yOffset;
    public int width;
    public int jumpStep;
    /**
     * Bits: 1 follower, 2 jet, 4 shield shots, 8 unit walk, 0x40 hit blink, 0x80 rear spawns,
     * 0x200 jump, 0x800 boundary bars, 0x2000 aura; mask 0x2b8e clears all of these except 1 and
     * 0x40.
     */
    public int flags;
    /**
     * 6 waits for a jump, 8 moves yOffset to jumpPeakY, 9 returns it to restY; markHit turns 4
     * into 5.
     */
    public int state;
    /**
     * Drives the 0x40 blink pattern in render and only advances there in viewMode 0xe.
     */
    public int frameCounter;
    public int hitCount = 0;

    // flash/blink
    public int flashTimer = 0;
    public int flashLevel = 0;

    // boundary bar
    public int edgeState = 0;
    public int edgeSpread = 0;

    /**
     * yOffset at the start of a jump, and the yOffset the jump travels to.
     */
    public int restY = 0;
    public int jumpPeakY = 0;

    /**
     * Counts down by frameDelta; while above zero the ship blinks, and once it runs out update
     * clears flag 0x40.
     */
    public long invulnTime;
    public boolean isFollower;
    public long dashTime = 0L;
    public boolean effectBlink;
    public boolean blinkState = false;
    public long blinkStamp = 0L;
    /**
     * These timers count down by frameDelta in update and may go below zero; only a value above
     * zero counts as active.
     */
    public long boostTime;
    public long speedLimitTime;
    public long reverseTime;
    public long burstTime;
    public boolean edgesActive;

    /**
     * 8.8 x of the two boundary bars, set by updateEdges from posX and edgeSpread.
     */
    public int boundLeft;
    public int boundRight;

    /**
     * Used only by kind 108 ships; update clears it when the burst animation finishes.
     */
    public boolean burstActive;

    /**
     * Index into sizeTable: 1 to 5 through levelUp and levelDown, starting at 3; a follower sits
     * one below player 0, so it can reach 0.
     */
    public int level;
    /**
     * Doubles as the index into GameWorld.sprites: 96 normal, 97 follower, 108 challenge stage 3,
     * 134 the special ship.
     */
    public int kind = 0x00;
    public GameUnit specialSprite;
    public boolean specialActive;

    // effect flags
    public boolean bumped = false;

    // vertical drift, added to the drawn Y position
    public int driftY = 0;

    // drift step per frame
    public int driftStep = 0;

    /**
     * Horizontal limits in 8.8: 0xa00 is pixel 10 and 0x1d600 pixel 470; they are static, so every
     * ship shares them.
     */
    public static int minX = 0xa00;
    public static int maxX = 0x1d600;

    public int[] sizeTable;



    /**
     * The follower path reads GameWorld.players[0], so player 0 must exist first; i matters only
     * when choosing the kind 134 ship.
     */
    public PlayerShip(boolean follower, int i) {
        isFollower = false;
        invulnTime = 0L;
        boostTime = 0L;
        speedLimitTime = 0L;
        reverseTime = 0L;
        burstTime = 0L;
        edgesActive = false;
        burstActive = false;
        specialActive = false;
        effectBlink = false;
        width = 0;
        level = 3;
        flags = 0;
        kind = 0;
        // Each ship keeps its own size table; the special ship below takes the alternate one.
        sizeTable = GameWorld.stageSizes;
        // 0x29200 (pixel 658) equals the unflipped base render uses, so the first frame does not
        // jump.
        posX = 0xf000;
        posY = 0x29200;
        jumpStep = 0;
        state = 0;
        yOffset = 0;
        if(follower) {
            isFollower = true;
            posX = GameWorld.players[0].posX;
            // 0x9200 is the flipped base render uses for kind 97, pixel 146.
            posY = 0x9200;
            addFlag(1);
            // A follower sits one size level below player 0; levelUp and levelDown on player 0 keep
            // players[1] in step.
            level = GameWorld.players[0].level - 1;
            kind = 97;
        } else {
            // The special ship gets only specialSprite; its other effect sprites stay null, and it
            // sizes itself from altSizeTable.
            if(GameWorld.challengeMode && i == 2 && GameWorld.stage == 7) {
                sizeTable = GameWorld.altSizeTable;
                kind = 134;
                specialSprite = new GameUnit((byte)1, 0, 0, new int[] {0, 0, 1}, (short)134);
            } else {
                kind = 96;
                frontSprite = new GameUnit((byte)1, 0, 0, new int[] {0, 0, 1}, (short)99);
                shieldSprite = new GameUnit((byte)1, 0, 0, new int[] {0, 0, 1}, (short)100);
                auraSprite = new GameUnit((byte)1, 0, 0, new int[] {0, 0, 1}, (short)102);
                rearSprite = new GameUnit((byte)1, 0, 0, new int[] {0, 0, 0}, (short)101);
                trailSprite = new GameUnit((byte)1, 0, 0, new int[] {0, 0, 1}, (short)105);
                jetSprite = new GameUnit((byte)1, 0, 0, new int[] {0, 0, 1}, (short)106);
                jetSprite.setAnim((byte)6);
                burstSprite = new GameUnit((byte)1, 0, 0, new int[] {0, 0, 1}, (short)107);
                burstSprite.setAnim((byte)1);
                leftEdgeSprite = new GameUnit((byte)1, 0, 0, new int[] {0, 0, 1}, (short)113);
                rightEdgeSprite = new GameUnit((byte)1, 0, 0, new int[] {1, 0, 1}, (short)113);
            }
        }
        // Checked after the branches, so in challenge stage 3 every ship, a follower included,
        // gets kind 108 and a bonusSprite.
        if(GameWorld.challengeMode && GameWorld.stage == 3) {
            kind = 108;
            bonusSprite = new GameUnit((byte)1, 0, 0, new int[] {0, 0, 1}, (short)109);
            bonusSprite.setAnim((byte)0);
        }
        frameCounter = 0;
        // width is the size in 8.8, e.g. a 40-pixel size gives 10240.
        width = getScaledSize();
        if(barImage == null) {
            barImage = Image.createImage(GameWorld.stageSizes[GameWorld.stageSizes.length - 1], 20);
            barGraphics = barImage.getGraphics();
        }
    }

    public final void addFlag(int mask) {
        // If mask holds several bits and any one is already set, none of the others are added:
        // with flags 0x2, addFlag(0x6) leaves 0x4 clear.
        if((mask & flags) != 0x0)
            return;
        flags |= mask;
    }

    public final int getTop() {
        int y = posY;
        // Top and bottom include the jump step of the current frame during the jump states 9
        // and 8.
        if(state == 9)
            y -= jumpStep;
        return y;
    }

    public final int getBottom() {
        // 0x1400 is 20 pixels in 8.8.
        int y = posY + 0x1400;
        if(state == 8)
            y += jumpStep;
        return y;
    }

    public final int getLeftX() {
        // width is 8.8, so half of it on each side of the centre gives the edge in 8.8.
        return posX - (width >> 1);
    }

    public final int getRightX() {
        return posX + (width >> 1);
    }

    public final int getSize() {
        // Pixel size for the current level; level must be a valid index of sizeTable.
        return sizeTable[level];
    }

    public final int getScaledSize() {
        return sizeTable[level] << 8;
    }

    public final void levelUp() {
        // Level stays within 1 to 5; the follower copy is resynced to one below on every change
        // made to player 0.
        if(level >= 5)
            return;
        level++;
        if(this == GameWorld.players[0] && GameWorld.players[1] != null)
            GameWorld.players[1].level = level - 1;
    }

    public final void levelDown() {
        if(level <= 1)
            return;
        level--;
        if(this == GameWorld.players[0] && GameWorld.players[1] != null)
            GameWorld.players[1].level = level - 1;
    }

    public final void reset() {
        // Only state, offset and timers are cleared; flags, speed, position and level are kept.
        state = 0;
        yOffset = 0;
        boostTime = 0L;
        speedLimitTime = 0L;
        invulnTime = 0L;
        reverseTime = 0L;
        burstTime = 0L;
    }

    // pre render process
    private void updateStatusFlags() {
        // Always updates sprites[96], whatever this ship's kind; it starts from 0, bit 2 takes
        // priority over bumped, and the effect blink is added on top.
        GameWorld.sprites[96].setFlag(0);
        if((flags & 2) != 0)
            GameWorld.sprites[96].setFlag(2);
        else
        if(bumped)
            GameWorld.sprites[96].setFlag(1);
        if(effectBlink)
            GameWorld.sprites[96].setFlag(4);
    }

    // blink
    private boolean tickBlink(long interval) {
        // Toggles at most once per interval ticks and otherwise returns the last state, so a
        // caller polling every frame gets a steady on/off rhythm.
        if(GameWorld.nowTicks - blinkStamp > interval) {
            blinkState = !blinkState;
            blinkStamp = GameWorld.nowTicks;
        }
        return blinkState;
    }

    // rendering
    public final void render(Graphics graphics, boolean vertFlip) {
        boolean blinkHide = false;
        // A follower is always drawn flipped, whatever the caller passes.
        if (isFollower) {
            vertFlip = true;
        }
        // Over a 104-frame cycle, frames 0 to 11 and 52 to 63 flicker (hidden 3 of every 6), 12 to
        // 51 are hidden and 64 to 103 shown; e.g. frameCounter 110 gives cycle 6 and 110 % 6 = 2,
        // so hidden.
        if ((flags & 0x40) != 0) {
            if (GameWorld.viewMode == 0xe) {
                frameCounter++;
            }
            int blinkCycle = frameCounter % 104;
            if (blinkCycle < 12) {
                int flickerFrame = frameCounter % 6;
                if (flickerFrame < 3) {
                    blinkHide = true;
                }
            } else if (blinkCycle >= 0x34) {
                if (blinkCycle < 0x40) {
                    int flickerFrame = frameCounter % 6;
                    if (flickerFrame < 3) {
                        blinkHide = true;
                    }
                }
            } else {
                blinkHide = true;
            }
        }

        int lift = 0;
        updateStatusFlags();

        // A bump starts the drift; after that it keeps stepping on every render while driftY is
        // not zero, e.g. driftStep 2 gives driftY 2, 4, 6 and a lift of 512, 1024, 1536.
        if (bumped) {
            bumped = false;
            driftY += driftStep;
            // driftY is in pixels; shifting by 8 turns it into the 8.8 fixed-point units used
            // by posY.
            lift = driftY << 8;
        } else {
            if (driftY != 0) {
                driftY += driftStep;
                lift = driftY << 8;
            }
        }

        int drawOffsetY = 0;
        int drawFlags = 0;
        // posY is rebuilt here from a fixed base: 37376 (pixel 146) flipped, 38912 (pixel 152) for
        // kind 134 flipped, 168448 (pixel 658) otherwise; viewMode 0x11 keeps the old posY when
        // not flipped.
        if (vertFlip) {
            drawFlags = 2;
            drawOffsetY = 20;
            if (kind == 134) {
                posY = 38912 + yOffset - lift;
            } else {
                posY = 37376 + yOffset - lift;
            }
        } else if (GameWorld.viewMode != 0x11) {
            posY = 168448 + yOffset - lift;
        }

        DrawContext.graphics = graphics;
        // These use the pixel size rather than width, so they are pixel edges for placing the
        // paired effect sprites.
        int leftX = (posX >> 8) - (getSize() >> 1);
        int rightX = (posX >> 8) + (getSize() >> 1);
        int topY = posY >> 8;

        // Draws 30 bar segments stacked upward every 20 pixels, starting 8 pixels below posY,
        // inside a clip from y 144 down to 800, then restores the caller's clip.
        if ((flags & 0x800) != 0) {
            int oldCX = graphics.getClipX();
            int oldCY = graphics.getClipY();
            int oldCW = graphics.getClipWidth();
            int oldCH = graphics.getClipHeight();
            graphics.setClip(0, 144, 480, 656);
            int barCount = 30;
            int barY = posY + 0x800;
            for(int j = 0; j < barCount; j++) {
                rightEdgeSprite.setPosition(boundLeft, barY);
                if(!blinkHide)
                    rightEdgeSprite.render(graphics);
                leftEdgeSprite.setPosition(boundRight, barY);
                if(!blinkHide)
                    leftEdgeSprite.render(graphics);
                barY -= 0x14 << 8;
            }
            graphics.setClip(oldCX, oldCY, oldCW, oldCH);
        }
        // The backdrop is drawn after the bars and before the ship, so the ship and its effects
        // are layered above it.
        GameWorld.drawBackdrop(graphics);


        // Branches are tried in order: follower, kind 108, kind 134, a hidden frame of those
        // three, then the normal ship.
        if (isFollower && !blinkHide) {
            GameWorld.sprites[kind].drawSprite(graphics, level, posX >> 8, (posY >> 8) + drawOffsetY, drawFlags);
        }
        else if(kind == 108 && !blinkHide) {
            if(GameWorld.viewMode == 16) {
                // + binds tighter than >>, so camShift is added in 8.8 before the shift to pixels.
                GameWorld.sprites[kind].drawSprite(graphics, level, posX + GameWorld.camShift >> 8, (posY >> 8) + drawOffsetY, drawFlags);
            } else {
                GameWorld.sprites[kind].drawSprite(graphics, level, posX >> 8, (posY >> 8) + drawOffsetY, drawFlags);
            }
            // The second copy is drawn with bit 1 set in the sprite's flags, which is cleared
            // again so the next left copy starts without it.
            if(GameWorld.showTrail && !GameWorld.hideHud) {
                bonusSprite.setPosition(leftX << 8, topY << 8);
                bonusSprite.render(graphics);
                bonusSprite.setPosition(rightX << 8, topY << 8);
                bonusSprite.flags |= 1;
                bonusSprite.render(graphics);
                bonusSprite.flags &= ~1;
            }
            if(burstActive) {
                burstSprite.setPosition(posX, posY);
                burstSprite.render(graphics);
            }
            renderHud(graphics);
        }
        else if(kind == 134 && !blinkHide) {
            if(specialActive) {
                // drawOffsetY is in pixels and is shifted into 8.8 for the sprite position; this
                // ship never passes the flip flag.
                specialSprite.setPosition(posX, posY + (drawOffsetY << 8));
                specialSprite.render(graphics);
            } else {
                GameWorld.sprites[kind].drawSprite(graphics, level, posX >> 8, (posY >> 8) + drawOffsetY, 0);
            }
        } else if (isFollower || kind == 108 || kind == 134) {
            // hidden by the blink: these ships draw nothing this frame
        } else {
            if((flags & 2) != 0 && !jetSprite.isAnimFinished() && !blinkHide) {
                jetSprite.setPosition(posX, posY);
                jetSprite.render(graphics);
            }
            if(speed > 0 && !blinkHide) {
                if(GameWorld.viewMode == 16) {
                    GameWorld.sprites[kind].drawSprite(graphics, level, posX + GameWorld.camShift >> 8, (posY >> 8) + drawOffsetY, drawFlags);
                } else {
                    GameWorld.sprites[kind].drawSprite(graphics, level, posX >> 8, (posY >> 8) + drawOffsetY, drawFlags);
                }
            } else if(speed < 0 && !blinkHide) {
                GameWorld.sprites[kind].drawSprite(graphics, level, posX >> 8, (posY >> 8) + drawOffsetY, drawFlags);
            }
            // In viewMode 16 the ship and sprite 103 are drawn even on a hidden blink frame, and
            // the clip is left at the full 480 by 800.
            if(GameWorld.viewMode == 16) {
                graphics.setClip(0, 0, 480, 800);
                GameWorld.sprites[kind].drawSprite(graphics, level, posX + GameWorld.camShift >> 8, (posY >> 8) + drawOffsetY, drawFlags);
                GameWorld.sprites[103].drawSprite(graphics, level, posX + GameWorld.camShift >> 8, (posY >> 8) + drawOffsetY, drawFlags);
            }
            else if(!blinkHide) {
                GameWorld.sprites[kind].drawSprite(graphics, level, posX >> 8, (posY >> 8) + drawOffsetY, drawFlags);
                GameWorld.sprites[103].drawSprite(graphics, level, posX >> 8, (posY >> 8) + drawOffsetY, drawFlags);
                renderHud(graphics);
            }
            // Finishing animation 3 sets state 0 and clears the 0x2b8e mask, which ends every
            // timed effect.
            if(trailSprite != null && state >= 6 && state <= 9) {
                // Trail sprite animation: 2 leads into loop 4, and animation 3, started once the
                // stage timer runs out in state 6, ends the effect and resets the state.
                if(trailSprite.animId == 2 && trailSprite.isAnimFinished())
                    trailSprite.setAnim((byte)4);
                if(GameWorld.stageTime <= 0L && state == 6)
                    trailSprite.setAnim((byte)3);
                if(trailSprite.animId == 3 && trailSprite.isAnimFinished()) {
                    state = 0;
                    GameWorld.specialRunning = false;
                    flags &= ~0x2b8e;
                }
                else {
                    trailSprite.updateAnim();
                    trailSprite.setPosition(leftX << 8, topY << 8);
                    if(!blinkHide)
                        trailSprite.render(graphics);
                    trailSprite.setPosition(rightX << 8, topY << 8);
                    trailSprite.flags |= 1;
                    if(!blinkHide)
                        trailSprite.render(graphics);
                    trailSprite.flags &= ~1;
                }
            }
            if(burstTime > 0L) {
                burstSprite.setPosition(posX, posY);
                if(!blinkHide)
                    burstSprite.render(graphics);
            }
        }
        if(speed != 0 && frontSprite != null) {
            // The flip bit is added only for this draw and removed again, since the sprite is
            // reused every frame.
            frontSprite.flags |= drawFlags;
            frontSprite.updateAnim();
            if(!blinkHide)
                frontSprite.render(graphics);
            frontSprite.flags &= ~drawFlags;
        }
        // When the stage time runs out, animation 2 starts once from animation 0 with bit 16 of
        // the sprite flags cleared (mask 0xfffeffff), and its end clears the 0x2b8e mask.
        if((flags & 4) != 0) {
            if(GameWorld.stageTime <= 0L) {
                if(shieldSprite.animId == 0) {
                    shieldSprite.setAnim((byte)2);
                    shieldSprite.flags &= 0xfffeffff;
                }
                if(shieldSprite.animId == 2 && shieldSprite.isAnimFinished()) {
                    GameWorld.specialRunning = false;
                    flags &= ~0x2b8e;
                }
            }
            shieldSprite.updateAnim();
            shieldSprite.setPosition(leftX << 8, topY << 8);
            if(!blinkHide)
                shieldSprite.render(graphics);
            shieldSprite.setPosition(rightX << 8, topY << 8);
            shieldSprite.flags |= 1;
            if(!blinkHide)
                shieldSprite.render(graphics);
            shieldSprite.flags &= ~1;
        }
        if((flags & 0x2000) != 0) {
            if(GameWorld.stageTime <= 0L) {
                if(auraSprite.animId == 0) {
                    auraSprite.setAnim((byte)2);
                    auraSprite.flags &= 0xfffeffff;
                }
                if(auraSprite.animId == 2 && auraSprite.isAnimFinished()) {
                    GameWorld.specialRunning = false;
                    flags &= ~0x2b8e;
                }
            }
            auraSprite.updateAnim();
            auraSprite.setPosition(posX, topY << 8);
            if(!blinkHide)
                auraSprite.render(graphics);
        }
        // Same ending as the shield, but animation 2 can start from animation 0 or 1.
        if((flags & 0x80) != 0) {
            if(GameWorld.stageTime <= 0L) {
                if(rearSprite.animId < 2) {
                    rearSprite.setAnim((byte)2);
                    rearSprite.flags &= 0xfffeffff;
                }
                if(rearSprite.animId == 2 && rearSprite.isAnimFinished()) {
                    GameWorld.specialRunning = false;
                    flags &= ~0x2b8e;
                }
            }
            rearSprite.updateAnim();
            rearSprite.setPosition(posX, topY << 8);
            if(!blinkHide)
                rearSprite.render(graphics);
            // When the rear sprite reports animation 0 and kind 0 it is replaced by a new unit
            // built as in the constructor but with the first array value 1.
            if(rearSprite.animId == 0 && rearSprite.kind == 0)
                rearSprite = new GameUnit((byte)1, 0, 0, new int[] {1, 0, 1}, (short)101);
        }
    }

    private static void renderHud(Graphics graphics) {
        // The first true flag picks the frame: A gives 2, B gives 1, C gives 3, none gives 0.
        if(GameWorld.hudKindA)
            statusRenderer.drawFrame(graphics, 2, 240, 737);
        else
        if(GameWorld.hudKindB)
            statusRenderer.drawFrame(graphics, 1, 240, 737);
        else
        if(GameWorld.hudKindC)
            statusRenderer.drawFrame(graphics, 3, 240, 737);
        else
            statusRenderer.drawFrame(graphics, 0, 240, 737);
    }

    // fills the bar image up to the current size
    public final void drawWidthBar() {
        // Needs barImage from a constructor; a size wider than the image is cut off by the image's
        // edge.
        int barWidth = getSize();
        // The whole bar is cleared to the new image's white first, so a shrinking size leaves no
        // old fill.
        barGraphics.setColor(0xffffff);
        barGraphics.fillRect(0, 0, barImage.getWidth(), 20);
        barGraphics.setColor(0xff00ff);
        barGraphics.fillRect(0, 0, barWidth, 20);
    }

    // -- spawns driven by active flags

    public final void spawnEffects() {
        if((flags & 8) != 0) {
            // Walks only the first min(unitCount, max_spawns) units.
            int walkCount = GameWorld.unitCount < GameWorld.max_spawns ? GameWorld.unitCount : GameWorld.max_spawns;
            for(int k = 0; k < walkCount; k++)
                GameWorld.units[k].updateWalk();
        }
        // While a burst runs, none of the spawns below happen.
        if(burstTime <= 0L) {
            // Shots need fewer than 3 out and more than 300 ms since lastSpawnTime; from 2 shots
            // on, two more entries follow.
            if((flags & 4) != 0 && GameWorld.max_shots < 3 && System.currentTimeMillis() - GameWorld.lastSpawnTime > 300L) {
                GameWorld.addSpawn(0);
                GameWorld.spawnEntry(0, 0xf00);
                if(GameWorld.max_shots >= 2) {
                    GameWorld.spawnEntry(0, 1);
                    GameWorld.spawnEntry(0, 0xf00);
                }
            }

            if((flags & 0x2000) != 0) {
                GameWorld.addSpawn(2);
            }
            // Starts the jump: yOffset moves 0xf00 below its rest offset (state 8), then returns
            // (state 9) in updateJump.
            if((flags & 0x200) != 0 && state == 6 && GameWorld.stageTime > 0L) {
                restY = yOffset;
                dashTime = 0L;
                jumpStep = 0x800;
                jumpPeakY = restY - 0xf00;
                state = 8;
                trailSprite.setAnim((byte)0);
            }

            // Spawns one entry at offset 0 plus max_lsold more spaced 20 pixels apart in 8.8: with
            // max_lsold 2 the offsets are 0, 5120 and 10240.
            if((flags & 0x80) != 0 && GameWorld.max_lsold < 3 && System.currentTimeMillis() - GameWorld.lastSpawnTime > 300L) {
                GameWorld.spawnEntry(1, 0);
                for(int i = 0; i < GameWorld.max_lsold; i++) {
                    GameWorld.spawnEntry(1, (i + 1) * 20 * 256);
                }
            }
        }
        // Events are flushed only when the first slot is empty and the second holds a positive
        // count.
        if(GameWorld.pendingEvents[0] == 0 && GameWorld.pendingEvents[1] > 0)
            GameWorld.flushEvents();
    }

    public final void checkSpawnEffects() {
        // The same shot and rear spawns as spawnEffects, without the burst check, and shots also
        // need more than 500 between gameTime and stageTime.
        if((flags & 4) != 0 && GameWorld.max_shots < 3 && GameWorld.gameTime - GameWorld.stageTime > 500L && System.currentTimeMillis() - GameWorld.lastSpawnTime > 300L) {
            GameWorld.addSpawn(0);
            GameWorld.spawnEntry(0, 0xf00);
            if(GameWorld.max_shots >= 2) {
                GameWorld.spawnEntry(0, 1);
                GameWorld.spawnEntry(0, 0xf00);
            }
        }
        if((flags & 0x80) != 0 && GameWorld.max_lsold < 3 && System.currentTimeMillis() - GameWorld.lastSpawnTime > 300L) {
            GameWorld.spawnEntry(1, 0);
            for(int i = 0; i < GameWorld.max_lsold; i++) {
                GameWorld.spawnEntry(1, (i + 1) * 20 * 256);
            }
        }
    }

    // ---------------

    public final void markHit() {
        // Only state 4 counts, and moving to 5 makes repeated calls in the same hit count once.
        if(state == 4) {
            hitCount++;
            state = 5;
        }
    }

    // -------------- input controls -------------

    public final void accelerate(boolean dir) {
        if(GameWorld.frozen == true) {
            return;
        }
        // While reverse is active the direction is inverted before anything else.
        if(reverseTime > 0L)
            dir = !dir;
        if(dir) {
            // A first press, or a change of direction, starts at 2048; each further press adds
            // 1024 up to 5120, e.g. 2048, 3072, 4096, 5120, 5120.
            if(speed <= 0)
                speed = 2048;
            else {
                speed += 1024;
            }
            if(speed >= 5120)
                speed = 5120;
        } else {
            if(speed >= 0)
                speed = -2048;
            else {
                speed -= 1024;
            }
            if(speed <= -5120)
                speed = -5120;
        }
    }

    // per-frame update: timers, movement and effects
    public final void update() {
        // Recomputed every frame so level changes take effect at once.
        width = getScaledSize();
        effectBlink = false;
        // Half of the 5120 cap, in either direction, while the limit runs.
        if(speedLimitTime > 0L) {
            speedLimitTime -= GameWorld.frameDelta;
            if(speed > 2560)
                speed = 2560;
            if(speed < -2560)
                speed = -2560;
            effectBlink = true;
        }
        if(boostTime > 0L) {
            boostTime -= GameWorld.frameDelta;
            effectBlink = true;
        }
        if(reverseTime > 0L) {
            effectBlink = true;
            reverseTime -= GameWorld.frameDelta;
        }
        if(burstTime > 0L) {
            effectBlink = true;
            speed = 0;
            burstSprite.updateAnim();
            burstTime -= GameWorld.frameDelta;
        }
        // Kind 108 ships track their burst by burstActive and the animation's end rather than by
        // burstTime.
        if(kind == 108) {
            bonusSprite.updateAnim();
            if(burstActive) {
                burstSprite.updateAnim();
                if(burstSprite.isAnimFinished())
                    burstActive = false;
            }
        }
        // Flash can zero speed before the move; the input check below zeroes speed only after
        // updatePosition, so the current frame still moves.
        updateFlash();
        updatePosition();
        // In input mode 0, players[2] and players[0] each have their own input mask; in other
        // modes any ship uses 0x140c.
        if(GameWorld.inputMode == 0) {
            if(this == GameWorld.players[2] && (GameWorld.inputFlags & 0x600280) == 0)
                speed = 0;
            if(this == GameWorld.players[0] && (GameWorld.inputFlags & 0x140c) == 0)
                speed = 0;
        } else
        if((GameWorld.inputFlags & 0x140c) == 0)
            speed = 0;
        if(invulnTime > 0L) {
            effectBlink = true;
            invulnTime -= GameWorld.frameDelta;
        } else {
            flags &= ~0x40;
        }
        // effectBlink was reset at the top, so it only alternates every 200 ticks while at least
        // one effect set it this frame.
        if(effectBlink)
            effectBlink = tickBlink(200L);
        updateEdges();
        updateJet();
        updateJump();
        // On timeout flag 8 ends all effects; otherwise the HUD is refreshed each frame.
        if((flags & 8) != 0)
            if(GameWorld.stageTime <= 0L) {
                GameWorld.specialRunning = false;
                flags &= ~0x2b8e;
            } else {
                GameWorld.refreshHud();
            }
        if(specialActive) {
            specialSprite.updateAnim();
            if(specialSprite.isAnimFinished())
                specialActive = false;
        }
    }

    private void updateEdges() {
        if((flags & 0x800) == 0) {
            edgesActive = false;
            return;
        }
        int maxSpread = getSize() << 7;
        // A burst or timeout closes the bars unless they are already closed; while active, state 2
        // holds only at full spread, and any other case reopens them.
        if(burstTime > 0L || GameWorld.stageTime <= 0L) {
            edgesActive = false;
            leftEdgeSprite.variant = 1;
            rightEdgeSprite.variant = 1;
            if(edgeState != 3)
                edgeState = 1;
        } else {
            edgesActive = true;
            if(edgeState != 2 || edgeSpread < maxSpread)
                edgeState = 0;
            leftEdgeSprite.variant = 0;
            rightEdgeSprite.variant = 0;
        }
        // The bar spread grows or shrinks by the full maxSpread per second of frame time; maxSpread is half
        // the ship size in 8.8 fixed point, e.g. size 0x40 gives maxSpread = 0x2000.
        if(edgeState == 0)
            edgeSpread += (maxSpread * GameWorld.frameDelta) / 1000L;
        if(edgeSpread > maxSpread) {
            edgeSpread = maxSpread;
            edgeState = 2;
        }
        if(edgeState == 1)
            edgeSpread -= (maxSpread * GameWorld.frameDelta) / 1000L;
        if(edgeSpread < 0) {
            edgeSpread = 0;
            edgeState = 3;
        }
        boundLeft = posX - edgeSpread;
        boundRight = posX + edgeSpread;
        leftEdgeSprite.updateAnim();
        rightEdgeSprite.updateAnim();
        // Effects end only once time is up and the bars have fully closed.
        if(GameWorld.stageTime <= 0L && edgeState == 3) {
            GameWorld.specialRunning = false;
            flags &= ~0x2b8e;
        }
    }

    private void updateJump() {
        if(state == 8) {
            // Both jump phases move (restY - jumpPeakY) per 150 ms of frame time; with the 0xf00
            // gap and a 50 ms frame that is 0x500 per frame, about three frames each way.
            jumpStep = (int)(((restY - jumpPeakY) * GameWorld.frameDelta) / 150L);
            yOffset -= jumpStep;
            if(yOffset > jumpPeakY) {
                return;
            }
            // jumpStep is cut back by the overshoot, so getBottom and getTop add only the
            // distance actually travelled this frame.
            jumpStep -= jumpPeakY - yOffset;
            yOffset = jumpPeakY;
            state = 9;
            return;
        }
        // The return phase mirrors the descent, landing back on restY and the ready state 6.
        if(state == 9) {
            jumpStep = (int)(((restY - jumpPeakY) * GameWorld.frameDelta) / 150L);
            yOffset += jumpStep;
            if(yOffset < restY)
                return;
            jumpStep -= yOffset - restY;
            yOffset = restY;
            state = 6;
            trailSprite.setAnim((byte)4);
        }
    }

    private void updateJet() {
        if((flags & 2) != 0) {
            // On timeout all effects end and every unit whose variant is true is reset; otherwise
            // the jet animation runs until it finishes.
            if(GameWorld.stageTime <= 0L) {
                GameWorld.specialRunning = false;
                flags &= ~0x2b8e;
                for(int i = 0; i < GameWorld.unitCount; i++)
                    if(GameWorld.units[i].variant)
                        GameWorld.units[i].resetLinked();

            } else
            if(!jetSprite.isAnimFinished())
                jetSprite.updateAnim();
        }
    }

    private void updateFlash() {
        // Each frame raises the timer by 2 while under 20 and the level by 30 while under 250,
        // e.g. from 0 the level hits 270 on the ninth frame and both reset.
        if(flashTimer > 0) {
            if(flashTimer < 20)
                flashTimer += 2;
            if(flashLevel < 250)
                flashLevel += 30;
            speed = 0;
        }
        if(flashLevel >= 250) {
            flashTimer = 0;
            flashLevel = 0;
        }
    }

    private void updatePosition() {
        int oldX = posX;
        // The follower closes a quarter of the gap to player 0 each frame, e.g. a gap of 4000
        // moves 1000; >> rounds negative gaps down.
        if(isFollower)
            posX += GameWorld.players[0].posX - posX >> 2;
        else {
            posX += GameWorld.computeScroll(speed);
        }
        // View mode 17 skips every clamp below.
        if(GameWorld.viewMode == 17)
            return;

        // Clamping at minX or maxX also stops the ship.
        if(posX - (width >> 1) < minX) {
            posX = minX + (width >> 1);
            speed = 0;
        }
        if(posX + (width >> 1) > maxX) {
            posX = maxX - (width >> 1);
            speed = 0;
        }
        // limitType -1000 disables the limit; the limit is compared in pixels against limitLeft,
        // or limitRight when useRight is set.
        if(!GameWorld.limitEnabled)
            return;
        if(GameWorld.limitType == -1000)
            return;
        int limitX = GameWorld.limitLeft;
        if(GameWorld.useRight)
            limitX = GameWorld.limitRight;
        switch(GameWorld.limitType) {
        // These types block moving right past the limit and these below block moving left; a
        // blocked move restores the previous x but keeps the speed.
        case -4:
        case 51:
        case 54:
            if(posX >> 8 > limitX) {
                posX = oldX;
                return;
            }
            break;

        case -3:
        case 49: 
        case 52:
            if(posX >> 8 < limitX) {
                posX = oldX;
                return;
            }
            break;

        default:
            break;
        }
    }
}
