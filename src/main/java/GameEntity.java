/*
 * A multi-purpose game object whose constructor picks a params layout from the type byte stored in
 * state. Each later method reads one of those layouts: falling items (type 2), text labels (3),
 * shots (4), spark particles (6), block-riding actors (11), block groups (12) and cell units (13).
 * Positions are fixed-point with 8 fractional bits, so posX >> 8 is the pixel column, and 1792 is
 * one 7-pixel tile. Animation state (animation, frame, subFrame, elapsed) is stepped by advance()
 * and drawn by draw() against GameState.sprites[spriteId]. Methods signal removal by setting state
 * to 0.
 */
import javax.microedition.lcdui.Graphics;

class GameEntity {
    /**
     * Per-type parameter slots; their meaning and length depend entirely on which constructor case
     * built them.
     */
    int[] params;
    /**
     * Block indices of a type 12 group, one slot per member, with -1 marking an empty or removed
     * slot.
     */
    int[] ids;
    byte animation;
    byte frame;
    /**
     * Ticks spent on the current frame; a negative value stops advance() and makes draw() fall
     * back to static frame or module drawing.
     */
    byte subFrame;
    /**
     * The low four bits are the sprite transform passed to draw(); bit 65536 keeps the animation
     * looping instead of ending the entity.
     */
    int flags;
    short spriteId;
    int paletteIndex = 0;
    /**
     * Milliseconds accumulated toward the next 66 ms tick.
     */
    int elapsed = 0;
    static int[] cache = new int[4];
    /**
     * Text table indexed by a label's params[0], encoded as UTF-8 for measuring and drawing.
     */
    static String[] names;
    /**
     * Fill colours passed to Graphics.setColor by drawEntity, indexed by paletteIndex and then by
     * the current frame, so frame must stay below 6 there.
     */
    static final int[][] palette = {
        {-8795861, -1082537685, 2138687787, 1064945963, 2138687787, -1082537685},
        {-13373697, -1087115521, 2134109951, 1060368127, 2134109951, -1087115521},
        {-52429, -1073794253, 2147431219, 1073689395, 2147431219, -1073794253},
        {-491272, -1074233096, 2146992376, 1073250552, 2146992376, -1074233096}};
    // Filled in by GameState.findMergePair.
    static int neighborBlock;
    static int sourceBlock;
    /**
     * Entity type chosen at construction; methods set it to 0 when the entity is finished.
     */
    byte state;
    /**
     * Fixed-point pixel coordinates: 256 units per pixel.
     */
    int posX;
    int posY;

    /**
     * Each case copies args into a type-specific params array; args must hold at least as many
     * values as the chosen case reads, and an unknown type leaves params null.
     */
    GameEntity(byte type, int x, int y, int[] args, short spriteIndex) {
    this.state = type;
    this.posX = x;
    this.posY = y;
    this.spriteId = spriteIndex;

    switch (this.state) {
        // params[0] holds the palette, and args[2] non-zero makes the animation loop.
        case 1:
            setAnimation((byte) args[0]);
            this.params = new int[1];
            params[0] = args[1];
            this.paletteIndex = params[0];
            if (args[2] != 0) flags |= 65536;
            break;
        // params: 0 item id, 1 animation, 2 sprite index, 5 and 6 pixel width and height, 8 fall
        // speed, 9 direction (0 rises, otherwise falls).
        case 2:
            params = new int[10];
            params[0] = args[0];
            params[1] = 0;
            params[2] = 18;
            params[8] = 512;
            params[9] = args[1];
            params[3] = 0;
            params[4] = 0;

            // Item 51 and items above it use their own sprites (19, and 23 onward). Lower items
            // take their pose from bossTable, indexed from 1.
            if (params[0] == 51) params[2] = 19;
            else if (params[0] > 51) params[2] = 23 + args[0] - 51 - 1;
            else paletteIndex = GameState.bossTable[params[0]-1][0];

            // setAnimation(0) does nothing when animation is already 0, so frame and timers keep
            // their field defaults here.
            setAnimation((byte) 0);
            flags |= 65536;
            // Width and height come from frame params[1] of the chosen sprite and feed both the
            // clamp below and the collision box in isCaughtBy.
            params[5] = GameState.sprites[params[2]].getFrameWidth(params[1]);
            params[6] = GameState.sprites[params[2]].getFrameHeight(params[1]);

            // params[5] << 7 is half the width in fixed point, so the item is clamped to the
            // 37..197 pixel span; e.g. width 20 at posX 10000 gives 10000 - 2560 < 9472, so posX
            // becomes 9472 + 2560 = 12032.
            if (posX - (params[5] << 7) < 9472) posX = (0x2500 + (params[5] << 7));
            if (posX + (params[5] << 7) > 50432) posX = (0xc500 - (params[5] << 7));

            // Messages are queued with the item's left pixel edge, which is why half the width is
            // subtracted from the centre column.
            if (params[0] < 51) {
                GameState.queueMessage((posX >> 8) - (params[5] >> 1), posY >> 8, params[5], params[6], 2, this);
                if (paletteIndex == 1) {
                    GameState.queueMessage((posX >> 8) - (params[5] >> 1), posY >> 8, params[5], params[6], 3, this);
                    GameState.queueMessage((posX >> 8) - (params[5] >> 1), posY >> 8, params[5], params[6], 4, this);
                }

                // Column 1 of the item's bossTable row decides whether an extra message with code
                // 20 + id is queued.
                if (GameState.bossTable[params[0]-1][1] != 0) {
                    GameState.queueMessage((posX >> 8) - (params[5] >> 1), posY >> 8, params[5], params[6], 20 + params[0], this);
                }
            } else if (params[0] == 51) {
                GameState.queueMessage((posX >> 8) - (params[5] >> 1), posY >> 8, params[5], params[6], 19, this);
            } else {
                GameState.queueMessage((posX >> 8) - (params[5]  >> 1), posY >> 8, params[5], params[6], 53, this);
            }
            break;
        // params: 0 text index, 1 palette, 2 countdown, 3 char spacing, 4 font sprite, 5 centring
        // mode, 6 extra argument.
        case 3:
            params = new int[7];
            params[0] = args[0];
            params[1] = args[1];
            params[2] = 28;
            params[4] = 2;
            params[5] = args[2];
            params[6] = args[3];

            // measureText leaves its result in textWidth, which the width checks below read.
            try {
                GameState.sprites[params[4]].measureText(names[params[0]].getBytes("UTF-8"));
            } catch (Exception e) {}

            params[3] = 0;
            // Text wider than 224 pixels is retried with spacing -1; if still too wide, spacing
            // returns to 0 and palette 10 is swapped for 2.
            if (GameState.sprites[params[4]].textWidth > 224) {
                params[3] = -1;
                // Font.charSpacing is global, so it is restored straight after measuring.
                Font.charSpacing = -1;
                try {
                    GameState.sprites[params[4]].measureText(names[params[0]].getBytes("UTF-8"));
                } catch (Exception e) {}
                Font.charSpacing = 0;

                if (GameState.sprites[params[4]].textWidth > 224) {
                    params[3] = 0;
                    params[4] = 2;
                    try {
                        GameState.sprites[params[4]].measureText(names[params[0]].getBytes("UTF-8"));
                    } catch (Exception e) {}
                    if (params[1] == 10) params[1] = 2;
                }
            }

            // Over-wide text is pinned to pixel 120; otherwise the centre is nudged so both edges
            // stay within pixels 37 and 261, e.g. width 100 at pixel 60 moves the centre to 87.
            if (GameState.sprites[params[4]].textWidth > 224) posX = 0x7800;
            else {
                if ((posX >> 8) - (GameState.sprites[params[4]].textWidth  / 2) < 37) posX = ((37 + (GameState.sprites[params[4]].textWidth / 2)) << 8);
                else if ((posX >> 8) + (GameState.sprites[params[4]].textWidth / 2) > 261) posX = ((261 - (GameState.sprites[params[4]].textWidth / 2))  << 8);
            }
            break;
        // params: 0 shot kind, 1 animation, 6 and 7 the locked block pair, 8 merged block, 9
        // countdown starting at 10, each -1 meaning unset.
        case 4:
            this.params = new int[10];
            this.params[0] = args[0];
            this.params[1] = -1;
            this.params[6] = -1;
            this.params[7] = -1;
            this.params[8] = -1;
            this.params[9] = 10;
            // Kind 2 uses its own sprite 85 and starts on animation 3.
            if (this.params[0] == 2) {
                this.spriteId = 85;
                setAnimation((byte) 3);
            }
            this.flags |= 65536;
            break;
        // params: 0 remaining lifetime in ms, 1 and 2 velocity, 3 palette.
        case 6:
            this.params = new int[5];
            // Lifetime starts at 750 ms plus a whole number of 66 ms ticks picked at random.
            this.params[0] = 750 + GameState.randomInt(8) * 66;
            this.params[1] = args[0];
            this.params[2] = args[1];
            this.params[3] = args[2];
            this.params[4] = 1 + GameState.randomInt(args[3]);
            this.paletteIndex = this.params[3];
            break;
        // params: 0 block index, 1 and 2 position relative to the playfield origin, 3 and 4 size,
        // 5 behaviour kind, 7 fall momentum.
        case 11:
            this.params = new int[8];
            this.params[0] = args[0];
            this.params[1] = args[1];
            this.params[2] = args[2];
            this.params[3] = args[3];
            this.params[4] = args[4];
            this.params[5] = args[5];
            this.params[6] = this.params[7] = 0;
            setAnimation((byte) 1);
            this.flags |= 65536;
            break;
        // params: 0 motion mode, 1 and 2 fixed-point centre, 5 start value, 6 angular speed, 9
        // member count, 10 damping percent, 12 to 14 start, minimum and maximum radius.
        case 12:
            this.params = new int[17];
            this.params[0] = args[0];
            this.params[1] = args[1] << 8;
            this.params[2] = args[2] << 8;
            this.params[3] = args[3];
            this.params[4] = args[4];
            // Orbiting modes 2 and 4 convert args[5] from degrees to a 4096-unit circle, e.g. 90
            // becomes (90 << 12) / 360 = 1024.
            if (this.params[0] != 2 && this.params[0] != 4)
                this.params[5] = args[5] << 8;
            else this.params[5] = (args[5] << 12) / 360;
            this.params[8] = args[6];
            this.params[9] = args[7];
            this.params[10] = args[8];
            this.params[12] = args[9];
            this.params[13] = args[10];
            this.params[14] = args[11];
            this.params[7] = 1;

            // Every member slot starts empty; callers fill ids afterwards.
            this.ids = new int[this.params[9]];
            for (int i = 0; i < this.ids.length; i++) this.ids[i] = -1;
            this.params[11] = 0;

            // Radius direction is set only when all three radii are positive and minimum <
            // maximum: +1 grows from a start below the maximum, otherwise -1 shrinks.
            if ((this.params[0] == 2 || this.params[0] == 4) && this.params[12] > 0 && this.params[13] > 0 && this.params[14] > 0 && this.params[13] < this.params[14]) {
                if (this.params[12] < this.params[14]) this.params[11] = 1;
                else this.params[11] = -1;
            }
            this.params[16] = 0;
            this.params[15] = 0;
            break;
        // params: 0 fall speed, 1 hits left, 2 mode (0 normal, 1 hit animation, 2 falling).
        case 13:
            this.params = new int[3];
            this.params[0] = 1024;
            this.params[1] = args[0];
            this.params[2] = 0;
            break;
    }
}

    /**
     * Steps the frame clock by GameState.elapsedTime; when a non-looping animation has finished,
     * state is cleared to 0 instead.
     */
    final void advance() {
        if (this.spriteId < 0) return;
        // Without flag 65536, reaching the last tick of the last frame ends the entity on the
        // following call.
        if (!isAnimationDone() || (flags & 65536) != 0) {
            // Continue with animation logic
            if (this.subFrame < 0) return;
            int frameTicks = GameState.sprites[this.spriteId].getFrameDuration(this.animation, this.frame);
            if (frameTicks == 0) return;
            // Frames with zero duration never advance, which keeps them held indefinitely.
            this.elapsed = (int) (this.elapsed + GameState.elapsedTime);

            // At most one tick is added per call, even after a long gap; e.g. elapsed 50 plus 30
            // gives 80, leaving 14 and one more tick.
            if (this.elapsed > 66) {
                this.elapsed %= 66;
                this.subFrame++;
            }
            // The frame moves on once subFrame reaches its duration, e.g. after two ticks for a
            // duration of 2.
            if (frameTicks > this.subFrame) return;
            this.subFrame = 0;
            this.frame++;
            // Frame index wraps to 0 so looping animations restart.
            if (this.frame >= GameState.sprites[this.spriteId].getAnimFrameCount(this.animation)) this.frame = 0;
        } else {
            // Reached only when the animation is done and not looping.
            this.state = 0;
        }
    }

    /**
     * Draws at the pixel position, choosing animated, whole-frame or single-module drawing from
     * the sign of subFrame, animation and frame.
     */
    final void draw(Graphics g) {
        if (this.spriteId < 0) return;
        // Only the low four flag bits are a transform; higher bits such as 65536 are masked off.
        int transform = this.flags & 15;
        GameState.sprites[this.spriteId].setPalette(this.paletteIndex);
        // The palette was already applied to the shared sprite, so each entity sets its own before
        // drawing.
        if (this.subFrame >= 0)
            GameState.sprites[this.spriteId].drawFrame(g, this.animation, this.frame, this.posX >> 8, this.posY >> 8, transform, 0, 0);
        else if (this.animation >= 0)
            GameState.sprites[this.spriteId].drawFrameAt(g, this.animation, this.posX >> 8, this.posY >> 8, transform);
        else if (this.frame >= 0)
            GameState.sprites[this.spriteId].drawModuleAt(g, this.frame, this.posX >> 8, this.posY >> 8, transform);
    }

    /**
     * Ignores out-of-range animations and keeps timers running when asked for the animation
     * already playing, so calling it every update does not restart it.
     */
    final void setAnimation(byte anim) {
        if (anim >= 0 && this.spriteId >= 0 && GameState.sprites[this.spriteId].animFrameCounts != null && anim < GameState.sprites[this.spriteId].animFrameCounts.length) {
            if (anim != this.animation) {
                this.animation = anim;
                this.frame = 0;
                this.subFrame = 0;
                this.elapsed = 0;
            }
        }
    }

    /**
     * Restarts the animation even when it is already playing, unlike setAnimation; elapsed is left
     * as it was.
     */
    final void forceAnimation(byte anim) {
        if (anim < 0 || this.spriteId < 0 || GameState.sprites[this.spriteId].animFrameCounts == null || anim >= GameState.sprites[this.spriteId].animFrameCounts.length) return;
        this.animation = anim;
        this.frame = 0;
        this.subFrame = 0;
    }

    final void setPaletteIndex(int value) {
        this.paletteIndex = value;
    }

    /**
     * Restores the palette from params[0], the slot a type 1 entity keeps its palette in.
     */
    private final void resetPaletteIndex() {
        this.paletteIndex = this.params[0];
    }

    /**
     * Done means on the last frame and either on its final tick or on a zero-duration frame.
     */
    final boolean isAnimationDone() {
        if (this.frame != GameState.sprites[this.spriteId].getAnimFrameCount(this.animation) - 1) return false;
        int frameTicks = GameState.sprites[this.spriteId].getFrameDuration(this.animation, this.frame);
        // advance() resets subFrame to 0 when it reaches the duration, so duration - 1 is the last
        // value it can be seen with.
        if (frameTicks == 0 || this.subFrame == frameTicks - 1) return true;
        return false;
    }

    final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Counts a label down once per call and clears it at 0.
     */
    final void tickLifetime() {
        if (this.state != 0) {
            this.params[2]--;
            if (this.params[2] <= 0) {
                // Only a centred label (params[5] 0) sets round end action 7 when it expires.
                if (this.params[5] == 0) GameState.roundEndAction = 7;
                this.state = 0;
            }
        }
    }

    /**
     * Draws the label wrapped to 224 pixels, bottom-anchored at y 313, centred on pixel 120 or on
     * the label's own column.
     */
    final void drawLabel(Graphics g) {
        // Blink while the countdown is between 11 and 18.
        if (this.params[2] >= 11 && this.params[2] <= 18 && this.params[2] % 2 == 0) return;

        // The font sprite and Font.charSpacing are shared, so both are restored after drawing.
        int oldPalette = GameState.sprites[this.params[4]].getPalette();
        Font.charSpacing = (byte) this.params[3];
        GameState.sprites[this.params[4]].setPalette(this.params[1]);
        GameState.sprites[this.params[4]].computeLineSpacing();
        try {
            // wrapText returns the line breaks that drawWrapped needs for the same byte array.
            short[] p = GameState.sprites[this.params[4]].wrapText(names[this.params[0]].getBytes("UTF-8"), 224, 320);
            if (this.params[5] == 0) GameState.sprites[this.params[4]].drawWrapped(g, names[this.params[0]].getBytes("UTF-8"), p, 120, 305 + 8, 0, -1, Graphics.HCENTER | Graphics.BOTTOM);
            else GameState.sprites[this.params[4]].drawWrapped(g, names[this.params[0]].getBytes("UTF-8"), p, this.posX >> 8, 305 + 8, 0, -1, Graphics.HCENTER | Graphics.BOTTOM);
        } catch (Exception e) {}

        GameState.sprites[this.params[4]].setPalette(oldPalette);
        Font.charSpacing = 0;
    }

    /**
     * Moves a falling item vertically at params[8] per frame, scaled by GameState.scaleByFrame.
     */
    final void update() {
        if (GameState.gameScreen == 18) {
            // On screen 18 the speed decays by a quarter per call, e.g. 512, 384, 288, 216, 162,
            // 121, then 0 once below 128.
            this.params[8] = (this.params[8] * 3) / 4;
            if (this.params[8] < 128) this.params[8] = 0;

            this.params[7] = (this.params[7] * 3) / 4;
            if (Math.abs(this.params[7]) < 64) this.params[7] = 0;
        }

        advance();
        // Items only move while paddle slot 0 exists without flag 32 and the round is running.
        if (GameState.paddleSlots[0] != null && (GameState.paddleSlots[0].stateFlags & 32) == 0 && GameState.roundRunning) {
            // Direction 0 rises; any other value falls.
            if (this.params[9] == 0) this.posY -= GameState.scaleByFrame(this.params[8]);
            else this.posY += GameState.scaleByFrame(this.params[8]);
        }
    }

    /**
     * Item 51 is drawn as an animated sprite, items above it as module 0 of their own sprite, and
     * lower items as a coloured box with the pose sprite and an icon.
     */
    final void drawEntity(Graphics g) {
        if (this.params[0] == 51) draw(g);
        else if (this.params[0] > 51) GameState.sprites[this.params[2]].drawModuleAt(g, 0, this.posX >> 8, this.posY >> 8, 0);
        else {
            // The box colour cycles with the animation frame through the palette row chosen by
            // bossTable.
            g.setColor(palette[this.paletteIndex][this.frame]);
            g.fillRect((this.posX >> 8) - (this.params[5] >> 1), this.posY >> 8, this.params[5], this.params[6]);

            draw(g);
            // The icon is module id - 1 of sprite 16, drawn params[4] pixels above the top edge.
            GameState.sprites[16].drawModuleAt(g,  this.params[0]-1, this.posX >> 8, (this.posY >> 8) - this.params[4], 0);
        }
    }

    /**
     * Tests the item's box, centred horizontally on posX and hanging down from posY, against the
     * paddle; touching edges count as caught.
     */
    public final boolean isCaughtBy(Actor paddle) {
        // (params[5] << 8) >> 1 is half the width in fixed point.
        if (Math.max((this.posX -  ((this.params[5] << 8) >> 1)), paddle.getLeft()) > Math.min((this.posX  + ((this.params[5] << 8) >> 1)), paddle.getRight())) return false;

        int top = (this.posY < paddle.getTopY()) ? paddle.getTopY() : this.posY;
        // The lower of the two bottoms is kept, so the vertical test uses the overlap of both
        // spans.
        int bottom = (this.posY + (this.params[6] << 8) < paddle.getBottomY()) ? (this.posY + (this.params[6] << 8)) : paddle.getBottomY();
        if (top > bottom) return false;

        return true;
    }

    /**
     * Updates a shot: kind 0 rises and hits one block, kind 2 steers toward the paddle and
     * explodes, kind 1 locks onto a block pair and merges it.
     */
    final void updateShot() {
        // Below pixel 49 the shot is active; above it an unlocked shot (params[9] still 10) ends,
        // kind 2 exploding first.
        if (this.posY >= 12544) {
            this.params[4] = 1024;
            this.params[5] = 1024;
            // Kind 2 gets its box from the sprite frame; the 1024 size set just above is replaced
            // by measureBox.
            if (this.params[0] == 2) {
                followPlayer();
                measureBox();
            } else if (this.params[0] == 0 || this.params[6] == -1) {
                // params[2] and params[3] hold the box origin relative to the playfield origin
                // (9472, 10752), the frame all tile lookups use.
                this.posY -= GameState.scaleByFrame(1792);
                this.params[2] = this.posX - 9472;
                this.params[3] = this.posY - 10752;
            }

            // A grid hit only clears state; the block checks below still run in the same call.
            checkGridHit(this.params[2], this.params[3]);
            int blockId = findSolidTile(this.params[2], this.params[3], 0, 0);
            int testY = this.params[3] / 1792;

            // Kind 1 only checks the base tile map at its point; the box-sized and moving-block
            // checks are for the other kinds.
            if (blockId < 0 && this.params[0] != 1) {
                if (this.params[0] == 2) {
                    blockId = findSolidTile(this.params[2], this.params[3], this.params[4], this.params[5]);
                }

                if (blockId < 0) blockId = findBlockHit(this.params[2], this.params[3]);
            }

            // Kind 1 does not end on a hit; it relies on the merge countdown below.
            if (blockId >= 0) {
                if (this.params[0] == 0) {
                    GameState.hitBlock(blockId, null, -1, 1);
                    this.state = 0;
                } else if (this.params[0] == 2) {
                    GameState.explodeAt(this.params[2] + (this.params[4] / 2), this.params[3] + (this.params[5] / 2));
                    this.state = 0;
                }
            }

            // Type 1 locks onto a block pair once. neighborBlock and sourceBlock are reset first
            // so a stale result from an earlier call is not taken.
            if (this.params[0] == 1 && testY < GameState.baseBlocks[0].length && this.params[6] == -1) {
                neighborBlock = -1;
                sourceBlock = -1;
                GameState.findMergePair(this.posX, testY);
                if (neighborBlock >= 0 && sourceBlock >= 0) {
                    this.params[6] = neighborBlock;
                    this.params[7] = sourceBlock;
                }
            }
        } else if (this.params[9] == 10) {
            // Explosion coordinates are converted into playfield-relative form, matching the
            // in-field case.
            if (this.params[0] == 2) GameState.explodeAt(this.posX - 9472, this.posY - 10752);
            this.state = 0;
        }

        // After locking, kind 1 counts down once per call: the pair is highlighted for calls 9 to
        // 6, merged at 5 and removed at 0.
        if (this.params[0] == 1 && this.params[6] >= 0) {
            this.params[9]--;
        }

        // The merge runs only if both locked blocks still exist; otherwise the shot ends.
        if (this.params[9] == 5 && this.state != 0) {
            if (GameState.allBlocks[this.params[6]] != null && GameState.allBlocks[this.params[7]] != null) this.params[8] = GameState.mergeBlocks(this.params[6], this.params[7]);
            else this.state = 0;
        } else if (this.params[9] == 0 && this.state != 0) {
            this.state = 0;
        }
    }

    /**
     * Moves the shot toward the paddle when paddle flag 8192 is set, choosing one of five
     * directions by horizontal distance, and straight up otherwise.
     */
    private final void followPlayer() {
        int distanceX = GameState.paddleSlots[0].posX - this.posX;
        // Held direction keys move the aim point half a paddle width to that side.
        if ((GameState.keyHeld & 1028) != 0) distanceX -= GameState.paddleSlots[0].getWidth() << 7;
        else if ((GameState.keyHeld & 4104) != 0) distanceX += GameState.paddleSlots[0].getWidth() << 7;

        // Bands: beyond 36 pixels away the shot moves sideways only, between 9 and 36 pixels
        // diagonally, within 9 pixels straight up.
        if ((GameState.paddleSlots[0].stateFlags & 8192) != 0) {
            if (distanceX > 9216) {
                this.posX += GameState.scaleByFrame(896);
                this.params[1] = 6;
            } else if (distanceX > 2304) {
                this.posX += GameState.scaleByFrame(448);
                this.posY -= GameState.scaleByFrame(448);
                this.params[1] = 4;
            } else if (distanceX > -2304) {
                this.posY -= GameState.scaleByFrame(896);
                this.params[1] = 3;
            } else if (distanceX > -9216) {
                this.posX -= GameState.scaleByFrame(448);
                this.posY -= GameState.scaleByFrame(448);
                this.params[1] = 5;
            } else {
                this.posX -= GameState.scaleByFrame(896);
                this.params[1] = 7;
            }
        } else {
            this.posY -= GameState.scaleByFrame(896);
            this.params[1] = 3;
        }

        // The new direction is also the animation index, and setAnimation keeps the current one
        // running if the direction did not change.
        advance();
        setAnimation((byte) this.params[1]);
    }

    /**
     * Sets the shot's box from the current sprite frame: origin into params[2..3] and size into
     * params[4..5], all playfield-relative and fixed point.
     */
    private final void measureBox() {
        this.params[2] = this.posX - 9472;
        this.params[3] = this.posY - 10752;
        // getModuleOffset writes two values into GameState.pixelSize; the first call's values are
        // used as the box's top-left offset.
        GameState.sprites[this.spriteId].getModuleOffset(GameState.pixelSize, this.animation, this.frame, 0, 0, 0, 0, -1, -1);
        int minX = GameState.pixelSize[0];
        int minY = GameState.pixelSize[1];
        this.params[2] += minX << 8;
        this.params[3] += minY << 8;
        GameState.sprites[this.spriteId].getModuleOffset(GameState.pixelSize, this.animation, this.frame, 1, 0, 0, 0, -1, -1);
        // Shift binds looser than minus, so this is (max - min) << 8.
        this.params[4] = GameState.pixelSize[0] - minX << 8;
        this.params[5] = GameState.pixelSize[1] - minY << 8;
    }

    /**
     * Ends the shot when the grid reports a hit; the box is converted back to screen coordinates
     * first.
     */
    private final void checkGridHit(int x, int y) {
        if (GameState.gridCells != null && GameState.hitTest(x + 9472, y + 10752, this.params[4], this.params[5])) this.state = 0;
    }

    /**
     * Returns the first block index found in any tile the box covers, searching the base map and
     * then each layer map, or -1.
     */
    private final int findSolidTile(int x, int y, int width, int height) {
        // Integer division truncates toward zero, so offsets from -1791 to -1 still land in tile
        // 0.
        int tileX0 = x / 1792;
        int tileX1 = (x + width) / 1792;
        int tileY0 = y / 1792;
        int tileY1 = (y + height) / 1792;
        for (int i = tileX0; i <= tileX1; i++) {
            for (int j = tileY0; j <= tileY1; j++) {
                int blockId = GameState.tileAt(i, j, GameState.baseBlocks);
                if (blockId >= 0) {
                    this.params[2] = x;
                    this.params[3] = y;
                    return blockId;
                }
            }
        }
        // Layer maps are checked only when no base tile matched.
        if (GameState.layerBlocks != null) {
            int mapIndex = 0;
            while (mapIndex < GameState.layerBlocks.length) {
                // Extra maps are offset by waveTable columns 13 and 14, so the box is moved
                // into each map's own frame.
                int offsetX = x - GameState.waveTable[mapIndex][13];
                int offsetY = y - GameState.waveTable[mapIndex][14];
                int mapTileX0 = offsetX / 1792;
                int mapTileX1 = (offsetX + width) / 1792;
                int mapTileY0 = offsetY / 1792;
                int mapTileY1 = (offsetY + height) / 1792;
                for (int tileX = mapTileX0; tileX <= mapTileX1; tileX++) {
                    for (int tileY = mapTileY0; tileY <= mapTileY1; tileY++) {
                        int blockId = GameState.tileAt(tileX, tileY, GameState.layerBlocks[mapIndex]);
                        if (blockId >= 0) {
                            this.params[2] = x;
                            this.params[3] = y;
                            return blockId;
                        }
                    }
                }
                mapIndex++;
            }
        }
        return -1;
    }

    /**
     * Searches piece groups, then moving blocks, then type 11 entities for a box overlap,
     * returning the first block index found or -1.
     */
    private final int findBlockHit(int x, int y) {
        int i;
        int i2;
        // Piece-group blocks are hit in their shifted positions and pushed by applyForce before
        // returning.
        if (GameState.pieceGroups != null) {
            for (i = 0; i < GameState.pieceGroups.length; i++) {
                if (GameState.pieceGroups[i] != null && GameState.pieceGroups[i].ids != null) {
                    for (i2 = 0; i2 < GameState.pieceGroups[i].ids.length; i2++) {
                        if (GameState.pieceGroups[i].ids[i2] >= 0 && GameState.allBlocks[GameState.pieceGroups[i].ids[i2]] != null) {
                            int blockId = GameState.pieceGroups[i].ids[i2];
                            if (GameState.rectsOverlap(x, y, this.params[4], this.params[5], GameState.allBlocks[blockId].tileX + GameState.allBlocks[blockId].shiftX, GameState.allBlocks[blockId].tileY + GameState.allBlocks[blockId].shiftY, GameState.allBlocks[blockId].width  * 1792, GameState.allBlocks[blockId].height * 1792)) {
                                GameState.allBlocks[blockId].applyForce(x, y, 1024);
                                return blockId;
                            }
                        }
                    }
                }
            }
        }
        // Moving blocks use screen coordinates, so the shot box is shifted back by the playfield
        // origin here.
        for (i = 0; i < GameState.movingBlockCount; i++) {
            Walker walker = GameState.movingBlocks[i];
            Block block = GameState.allBlocks[walker.blockIndex];
            if (GameState.rectsOverlap(9472 + x, 10752 + y, this.params[4], this.params[5], walker.posX - walker.halfSize, walker.posY - walker.halfSize, block.width * 1792, block.height * 1792)) {
                // Only kind 0 shots drag the moving block toward the shot.
                if (this.params[0] == 0) walker.moveToward(9472 + x, 10752 + y, GameState.scaleByFrame(896));
                return walker.blockIndex;
            }
        }
        // Entities are tested with overlapsRect in playfield-relative space; their params[0] is
        // the block index returned.
        for (i2 = 0; i2 < GameState.entityCount; i2++) {
            if (GameState.entities[i2].overlapsRect(x, y, this.params[4], this.params[5])) return GameState.entities[i2].params[0];
        }
        return -1;
    }

    /**
     * Draws a shot by kind: kind 0 as two layered modules, kind 2 with a particle trail, and any
     * other kind as the block highlight.
     */
    final void render(Graphics g) {
        if (this.params[0] == 0) {
            // The glow cycles through three modules with GameState.stateTicks.
            GameState.sprites[100].drawModuleAt(g, (GameState.stateTicks + 1) % 3, this.posX  >> 8, this.posY >> 8, 0);
            GameState.sprites[99].drawModuleAt(g, 0, this.posX >> 8, this.posY >> 8, 0);
        } else if (this.params[0] == 2) {
            // A particle burst is spawned on every draw call, so the trail density follows the
            // draw rate.
            GameState.spawnParticleBurst(this.posX, this.posY, this.params[1], 9, 24, 4, GameState.randomInt(8));
            setPosition(this.posX, this.posY);
            draw(g);
        } else drawBlockHighlight(g);
    }

    /**
     * While the countdown is 10 a marker is drawn; 9 to 6 fills the locked pair white; 5 to 1
     * redraws the merged block and fills it.
     */
    private final void drawBlockHighlight(Graphics g) {
        // The marker module follows the paddle's level, offset by 4.
        if (this.params[9] == 10) GameState.sprites[94].drawModuleAt(g, GameState.paddleSlots[0].level + 4, this.posX  >> 8, this.posY >> 8, 0);
        else {
            g.setColor(16777215);
            // Tile cells are 7 pixels, placed from pixel 37 horizontally and 42 vertically.
            if (this.params[9] > 5) {
                if (this.params[6] >= 0 && GameState.allBlocks[this.params[6]] != null) g.fillRect((GameState.allBlocks[this.params[6]].tileX * 7) + 37, (GameState.allBlocks[this.params[6]].tileY * 7) + 39 + 1 + 2, GameState.allBlocks[this.params[6]].width  * 7, GameState.allBlocks[this.params[6]].height  * 7);
                if (this.params[7] >= 0 && GameState.allBlocks[this.params[7]] != null) g.fillRect((GameState.allBlocks[this.params[7]].tileX * 7) + 37, (GameState.allBlocks[this.params[7]].tileY * 7) + 39 + 1 + 2, GameState.allBlocks[this.params[7]].width  * 7, GameState.allBlocks[this.params[7]].height  * 7);
            } else if (this.params[9] > 0 && this.params[8] >= 0 && GameState.allBlocks[this.params[8]] != null) {
                // The merged block is redrawn into levelGraphics before the white fill is drawn on
                // g.
                GameState.allBlocks[this.params[8]].renderAt(GameState.levelGraphics, (GameState.allBlocks[this.params[8]].tileX * 7) + 37, (GameState.allBlocks[this.params[8]].tileY * 7) + 39 + 1 + 2);
                g.fillRect((GameState.allBlocks[this.params[8]].tileX * 7) + 37, (GameState.allBlocks[this.params[8]].tileY * 7) + 39 + 1 + 2, GameState.allBlocks[this.params[8]].width  * 7, GameState.allBlocks[this.params[8]].height  * 7);
            }
        }
    }

    /**
     * Updates a type 11 actor standing on blocks: kind 21 falls, lands, damages the blocks under
     * it and kills the paddle on contact.
     */
    final void updateBehavior() {
        if (this.params[5] == 21) {
            // A trigger while falling spawns an effect at the actor's centre and moves it to y
            // offset 82176, past the 56576 line isBeyondLimit tests.
            if (GameState.allBlocks[this.params[0]].triggered) {
                if (this.animation == 2) {
                    GameState.spawnEffect((short) 64, 0, 0, 9472 + this.params[1] + (this.params[3] >> 1), 10752 + this.params[2] + (this.params[4] >> 1));
                    this.params[2] = 82176;
                    return;
                }
                GameState.allBlocks[this.params[0]].triggered = false;
            }

            // Flag 32 is set first, so the life is lost only once while the paddle overlaps.
            if ((GameState.paddleSlots[0].stateFlags & 32) == 0 && overlapsPaddle(GameState.paddleSlots[0])) {
                GameState.paddleSlots[0].addFlag(32);
                GameState.resetGame();
                GameState.loseLife();
            }

            // The actor stands on two tile columns, the one under its left edge and the next, in
            // the row under its bottom edge.
            int footTileA = this.params[1] / 1792;
            int footTileB = (this.params[1] / 1792) + 1;
            int footTileY = (this.params[2] + this.params[4]) / 1792;

            // Outside the map or over two empty tiles the actor falls 1280 per frame scaled and
            // gains 3 momentum per call.
            if (footTileB >= GameState.baseBlocks.length || footTileY >= GameState.baseBlocks[0].length) {
                setAnimation((byte) 2);
                this.params[2] = this.params[2] + GameState.scaleByFrame(1280);
                this.params[7] += 3;
            } else if (footTileA < 0 || footTileY < 0) {
                setAnimation((byte) 2);
                this.params[2] = this.params[2] + GameState.scaleByFrame(1280);
                this.params[7] += 3;
            } else if (GameState.baseBlocks[footTileA][footTileY] == -1 && GameState.baseBlocks[footTileB][footTileY] == -1) {
                setAnimation((byte) 2);
                this.params[2] = this.params[2] + GameState.scaleByFrame(1280);
                this.params[7] += 3;
            } else if (this.params[7] > 0) {
                // The y offset is snapped down to a whole tile on landing.
                this.params[2] = (this.params[2] / 1792) * 1792;
                // Hit points are read before hitBlock changes them; e.g. momentum 9 on blocks with
                // 2 and 3 hits each with 4 and leaves 9 - 5 = 4.
                int weightA = 0;
                int weightB = 0;
                if (GameState.baseBlocks[footTileA][footTileY] >= 0) {
                    weightA = GameState.allBlocks[GameState.baseBlocks[footTileA][footTileY]].hitPoints;
                    GameState.hitBlock(GameState.baseBlocks[footTileA][footTileY], null, this.params[7] >> 1, 4);
                }
                if (GameState.baseBlocks[footTileB][footTileY] >= 0) {
                    weightB = GameState.allBlocks[GameState.baseBlocks[footTileB][footTileY]].hitPoints;
                    GameState.hitBlock(GameState.baseBlocks[footTileB][footTileY], null, this.params[7] >> 1, 4);
                }
                // Landing on something with hit points switches to animation 0, which then hands
                // over to 1 below.
                if (weightA + weightB > 0) setAnimation((byte) 0);
                // Momentum never goes negative, so the next landing starts from 0 or more.
                this.params[7] -= weightA + weightB;
                if (this.params[7] < 0) this.params[7] = 0;
            }
        }

        // Animation 0 is played once and replaced by 1; other animations keep advancing.
        if (isAnimationDone() && this.animation == 0) setAnimation((byte) 1);
        else advance();
        // Animation 2 is the falling animation set above.
        if (this.animation == 2) GameState.shotReady = true;
    }

    /**
     * True only during round-end phase 3 for an actor whose y offset is at least 56576.
     */
    final boolean isBeyondLimit() {
        if (GameState.roundEndTicks == 3 && this.params[2] >= 56576) return true;
        return false;
    }

    /**
     * Actors with a negative params[0] are not drawn.
     */
    final void drawAtWorld(Graphics g) {
        if (this.params[0] >= 0) {
            // The stored offset is turned into a screen position by adding the playfield origin.
            setPosition(9472 + this.params[1], 10752 + this.params[2]);
            draw(g);
        }
    }

    /**
     * Compares in playfield-relative space by shifting the paddle edges by the origin; shared
     * edges count as overlap.
     */
    public final boolean overlapsPaddle(Actor paddle) {
        int left = this.params[1] < paddle.getLeft() - 9472 ? paddle.getLeft() - 9472 : this.params[1];
        int top = this.params[2] < paddle.getTopY() - 10752 ? paddle.getTopY() - 10752 : this.params[2];
        int right = this.params[1] + this.params[3] < paddle.getRight() - 9472 ? this.params[1] + this.params[3] : paddle.getRight() - 9472;
        int bottom = this.params[2] + this.params[4] < paddle.getBottomY() - 10752 ? this.params[2] + this.params[4] : paddle.getBottomY() - 10752;
        if (left > right) return false;
        if (top > bottom) return false;
        return true;
    }

    /**
     * Inclusive on all four edges, in playfield-relative coordinates.
     */
    public final boolean containsPoint(int x, int y) {
        if (this.params[1] <= x && x <= this.params[1] + this.params[3] && this.params[2] <= y && y <= this.params[2] + this.params[4]) return true;
        return false;
    }

    /**
     * Same inclusive overlap test against a square of side squareSize.
     */
    public final boolean overlapsSquare(int squareX, int squareY, int squareSize) {
        int left = this.params[1] < squareX ? squareX : this.params[1];
        int top = this.params[2] < squareY ? squareY : this.params[2];
        int right = this.params[1] + this.params[3] < squareX + squareSize ? this.params[1] + this.params[3] : squareX + squareSize;
        int bottom = this.params[2] + this.params[4] < squareY + squareSize ? this.params[2] + this.params[4] : squareY + squareSize;
        if (left > right) return false;
        if (top > bottom) return false;
        return true;
    }

    /**
     * Inclusive overlap in playfield-relative space; vertical is tested first, then horizontal.
     */
    public final boolean overlapsRect(int rectX, int rectY, int rectW, int rectH) {
        if ((this.params[2] < rectY ? rectY : this.params[2]) > (this.params[2] + this.params[4] < rectY + rectH ? this.params[2] + this.params[4] : rectY + rectH)) return false;
        if ((this.params[1] < rectX ? rectX : this.params[1]) > (this.params[1] + this.params[3] < rectX + rectW ? this.params[1] + this.params[3] : rectX + rectW)) return false;
        return true;
    }

    /**
     * Runs a type 12 group each update: mode 3 shifts members, orbit modes 2 and 4 spin them
     * around the centre, and every mode but 3 then tidies ids and alignment.
     */
    final void updateGroup() {
        this.params[15] = 0;
        // Mode 3 shifts every member by params[3] each call; advanceGroup also may start their
        // drop timers.
        if (this.params[0] == 3) {
            if (GameState.gameKind == 2) shiftGroupY();
            else advanceGroup();
        } else {
            // Orbit motion is skipped while the angular speed params[6] is 0.
            if (this.params[6] != 0 && (this.params[0] == 2 || this.params[0] == 4)) {
                int turning = 0;
                for (int i = 0; i < this.ids.length; i++) {
                    if (this.ids[i] >= 0 && GameState.allBlocks[this.ids[i]] != null) {
                        if (this.params[11] != 0) {
                            // Radius moves by direction times speed times 64 per second of elapsed
                            // time.
                            GameState.allBlocks[this.ids[i]].orbitRadius = (int) (GameState.allBlocks[this.ids[i]].orbitRadius + (((this.params[11] * this.params[6]) << 6) * GameState.elapsedTime / 1000));
                            // A radius pushed past either limit is clamped, and the direction for
                            // the whole group flips once after the loop.
                            if (GameState.allBlocks[this.ids[i]].orbitRadius < this.params[13]) {
                                GameState.allBlocks[this.ids[i]].orbitRadius = this.params[13];
                                turning = 1;
                            }
                            if (GameState.allBlocks[this.ids[i]].orbitRadius > this.params[14]) {
                                GameState.allBlocks[this.ids[i]].orbitRadius = this.params[14];
                                turning = 1;
                            }
                        }

                        // Angle grows by speed times 16 per second; the cos and sin results are
                        // scaled by 4096, hence the >> 12.
                        GameState.allBlocks[this.ids[i]].orbitAngle = (int) (GameState.allBlocks[this.ids[i]].orbitAngle + (((this.params[6] << 4) * GameState.elapsedTime) / 1000));
                        // The member's centre is placed on the orbit, so half its width is
                        // subtracted to get its left edge.
                        GameState.allBlocks[this.ids[i]].tileX = this.params[1] + (((GameState.cos(GameState.allBlocks[this.ids[i]].orbitAngle) * GameState.allBlocks[this.ids[i]].orbitRadius) >> 12) - ((GameState.allBlocks[this.ids[i]].width  * 1792) >> 1));
                        // Screen y grows downward, so the sine term is subtracted to make positive
                        // angles go up.
                        GameState.allBlocks[this.ids[i]].tileY = this.params[2] - (((GameState.sin(GameState.allBlocks[this.ids[i]].orbitAngle) * GameState.allBlocks[this.ids[i]].orbitRadius) >> 12) + ((GameState.allBlocks[this.ids[i]].height  * 1792) >> 1));
                    }
                }
                if (turning != 0) this.params[11] = -this.params[11];
                // Damping removes params[10] percent of the speed each call, e.g. 200 at 10
                // becomes 180.
                this.params[6] = (this.params[6] * (100 - this.params[10])) / 100;
            }
            // Slots whose block was removed are reset to -1 so later loops skip them.
            for (int i = 0; i < this.ids.length; i++) {
                if (this.ids[i] >= 0 && GameState.allBlocks[this.ids[i]] == null) this.ids[i] = -1;
            }
            // Cleared by pushNeighbors and spreadAlong, and set back here on each update.
            this.params[7] = 1;
            // Only mode 0 groups can report alignment; other modes store 0.
            this.params[16] = isNearlyAligned();
        }
    }

    /**
     * Adds downward velocity to up to four members on each side of blockReference, tapering with
     * distance; the referenced block itself is not changed.
     */
    final void pushNeighbors(int strength, int blockReference) {
        int foundIdx = -1;
        if (this.ids == null) return;
        // If the id appears more than once, the last occurrence is used.
        for (int i = 0; i < this.ids.length; i++) {
            if (this.ids[i] == blockReference) foundIdx = i;
        }
        if (foundIdx == -1) return;

        // Weights are 1/8, 1/4, 1/2 and 3/4 from the far to the near member; e.g. strength 1024
        // gives 128, 256, 512 and 768.
        if (foundIdx - 4 >= 0 && this.ids[foundIdx - 4] >= 0 && GameState.allBlocks[this.ids[foundIdx - 4]] != null) {
            GameState.allBlocks[this.ids[foundIdx - 4]].velY += strength >> 3;
        }
        if (foundIdx - 3 >= 0 && this.ids[foundIdx - 3] >= 0 && GameState.allBlocks[this.ids[foundIdx - 3]] != null) {
            GameState.allBlocks[this.ids[foundIdx - 3]].velY += strength >> 2;
        }
        if (foundIdx - 2 >= 0 && this.ids[foundIdx - 2] >= 0 && GameState.allBlocks[this.ids[foundIdx - 2]] != null) {
            GameState.allBlocks[this.ids[foundIdx - 2]].velY += strength >> 1;
        }
        if (foundIdx - 1 >= 0 && this.ids[foundIdx - 1] >= 0 && GameState.allBlocks[this.ids[foundIdx - 1]] != null) {
            GameState.allBlocks[this.ids[foundIdx - 1]].velY += (strength >> 2) * 3;
        }
        if (foundIdx + 1 < this.ids.length && this.ids[foundIdx + 1] >= 0 && GameState.allBlocks[this.ids[foundIdx + 1]] != null) {
            GameState.allBlocks[this.ids[foundIdx + 1]].velY += (strength >> 2) * 3;
        }
        if (foundIdx + 2 < this.ids.length && this.ids[foundIdx + 2] >= 0 && GameState.allBlocks[this.ids[foundIdx + 2]] != null) {
            GameState.allBlocks[this.ids[foundIdx + 2]].velY += strength >> 1;
        }
        if (foundIdx + 3 < this.ids.length && this.ids[foundIdx + 3] >= 0 && GameState.allBlocks[this.ids[foundIdx + 3]] != null) {
            GameState.allBlocks[this.ids[foundIdx + 3]].velY += strength >> 2;
        }
        if (foundIdx + 4 < this.ids.length && this.ids[foundIdx + 4] >= 0 && GameState.allBlocks[this.ids[foundIdx + 4]] != null) {
            GameState.allBlocks[this.ids[foundIdx + 4]].velY += strength >> 3;
        }
        // Marks the group as disturbed until the next updateGroup.
        this.params[7] = 0;
    }

    /**
     * Sets each member's velX to a linear ramp whose peak depends on where blockReference sits in
     * the chain.
     */
    final void spreadAlong(int spread, int blockReference) {
        int foundIdx = -1;
        if (this.ids == null) return;
        // The last matching slot wins if the id appears twice.
        for (int i = 0; i < this.ids.length; i++) {
            if (this.ids[i] == blockReference) foundIdx = i;
        }
        if (foundIdx == -1) return;

        // The offset is scaled by where the referenced block sits in the chain. Each member then
        // gets a linear share, so index 0 gets 0 and the last gets the full offset. A lone member
        // is index 0 and gets 0.
        int divisor = this.params[9] > 1 ? this.params[9] - 1 : 1;
        int offset = (spread * foundIdx) / divisor;
        for (int i = 0; i < this.params[9]; i++) {
            if (this.ids != null && this.ids[i] >= 0 && GameState.allBlocks[this.ids[i]] != null) {
                GameState.allBlocks[this.ids[i]].velX = (offset * i) / divisor;
            }
        }
        this.params[7] = 0;
    }

    /**
     * Returns 1 when the last live member of a mode 0 group has velX within 256 of its shiftX,
     * else 0.
     */
    private final int isNearlyAligned() {
        if (this.params[0] != 0) return 0;
        if (this.ids == null) return 0;
        int lastMember = -1;
        for (int i = 0; i < this.ids.length; i++) {
            if (this.ids[i] >= 0 && GameState.allBlocks[this.ids[i]] != null) lastMember = this.ids[i];
        }
        if (lastMember == -1) return 0;
        // Only the last live member in slot order is tested.
        if ((GameState.allBlocks[lastMember].velX - GameState.allBlocks[lastMember].shiftX < 0 ? -(GameState.allBlocks[lastMember].velX - GameState.allBlocks[lastMember].shiftX) : GameState.allBlocks[lastMember].velX - GameState.allBlocks[lastMember].shiftX) < 256) return 1;
        return 0;
    }

    /**
     * Empty means no slot holds an index; slots pointing at removed blocks still count as
     * occupied.
     */
    public final boolean isEmpty() {
        if (this.ids == null) return true;
        for (int i = 0; i < this.ids.length; i++) {
            // Removed blocks are only cleared from ids by updateGroup, shiftGroupY or
            // advanceGroup.
            if (this.ids[i] >= 0) return false;
        }
        return true;
    }

    /**
     * Adds params[3] to every live member's tileY and clears slots whose block was removed.
     */
    public final void shiftGroupY() {
        for (int i = 0; i < this.ids.length; i++) {
            if (this.ids[i] >= 0) {
                if (GameState.allBlocks[this.ids[i]] == null) this.ids[i] = -1;
                else GameState.allBlocks[this.ids[i]].tileY += this.params[3];
            }
        }
    }

    /**
     * Moves members by params[3] and starts their drop timers only if every slot is filled with a
     * live block.
     */
    public final void advanceGroup() {
        boolean canDrop = true;
        boolean allSolid = true;
        boolean noneSolid = true;
        // Any empty or removed slot disables the drop.
        for (int i = 0; i < this.ids.length; i++) {
            if (this.ids[i] >= 0) {
                if (GameState.allBlocks[this.ids[i]] == null) {
                    this.ids[i] = -1;
                    canDrop = false;
                } else {
                    GameState.allBlocks[this.ids[i]].tileY += this.params[3];
                    if (GameState.allBlocks[this.ids[i]].solid) noneSolid = false;
                    else allSolid = false;
                }
            } else {
                canDrop = false;
                break;
            }
        }
        // A group mixing anchored and free blocks is not dropped. Only all-anchored or all-free
        // groups get timer set.
        if (!noneSolid && !allSolid) canDrop = false;
        if (canDrop) {
            for (int i = 0; i < this.ids.length; i++) {
                // Only blocks still in the negative (idle) timer are started, so a drop
                // already under way is not restarted.
                if (GameState.allBlocks[this.ids[i]].timer < 0) GameState.allBlocks[this.ids[i]].timer = 1;
            }
        }
    }

    /**
     * Sets each live member's shift back to its previous shift and clears params[15].
     */
    public final void commitGroup() {
        for (int i = 0; i < this.ids.length; i++) {
            if (this.ids[i] >= 0 && GameState.allBlocks[this.ids[i]] != null) {
                GameState.allBlocks[this.ids[i]].shiftX = GameState.allBlocks[this.ids[i]].prevShiftX;
                GameState.allBlocks[this.ids[i]].shiftY = GameState.allBlocks[this.ids[i]].prevShiftY;
            }
        }
        this.params[15] = 0;
    }

    /**
     * Moves a spark by its velocity and slows it, ending it when its lifetime runs out.
     */
    final void applyPhysics() {
        // The velocity step is scaled by 384 and the frame time, with 8 fractional bits dropped.
        this.posX += GameState.scaleByFrame(this.params[1] * 384) >> 8;
        this.posY += GameState.scaleByFrame(this.params[2] * 384) >> 8;
        // Velocity loses the position step divided by 16, so sparks slow down smoothly.
        this.params[1] -= GameState.scaleByFrame(this.params[1] * 384) >> 12;
        this.params[2] -= GameState.scaleByFrame(this.params[2] * 384) >> 12;
        // Lifetime is in milliseconds, counted down by the elapsed frame time.
        this.params[0] -= GameState.elapsedTime;
        if (this.params[0] <= 0) this.state = 0;
    }

    /**
     * Draws a spark with its own palette after stepping its animation.
     */
    final void drawFaded(Graphics g) {
        int alpha = 255;
        if (this.params[0] < 400) alpha = 255 - (((400 - this.params[0]) * 255) / 400);
        setPosition(this.posX, this.posY);
        // advance() clears state when a non-looping animation ends, so a spark may end while being
        // drawn.
        advance();
        setPaletteIndex(this.params[3]);
        draw(g);
    }

    /**
     * Moves a cell unit: falling units (mode 2) drop at params[0] per frame and test for balls;
     * others move sideways by dx.
     */
    final void moveBy(int dx, boolean stepDown) {
        // Mode 2 ignores dx and stepDown.
        if (this.params[2] == 2) {
            this.posY += GameState.scaleByFrame(this.params[0]);
            advance();
            touchesWalker();
        } else {
            // Mode 1 plays the hit animation and returns to mode 0 once it finishes.
            if (this.params[2] == 1) {
                if (isAnimationDone()) this.params[2] = 0;
                else advance();
            }
            this.posX += dx;
            // Stepping down moves a quarter pixel.
            if (stepDown) this.posY += 64;
        }
    }

    /**
     * Mode 0 units draw through the shared GameState.cellSprite; hit or falling units draw their
     * own animation.
     */
    final void drawCell(Graphics g) {
        if (this.params[2] == 0) {
            // A unit with more than one hit left uses palette hits - 1.
            GameState.cellSprite.setPosition(this.posX, this.posY);
            if (this.params[1] > 1) GameState.cellSprite.setPaletteIndex(this.params[1] - 1);
            GameState.cellSprite.draw(g);
            // The shared sprite's palette is reset from its own params[0] so the next unit starts
            // clean.
            GameState.cellSprite.resetPaletteIndex();
        } else {
            // The palette is set back to 0 after drawing, so a unit keeps palette 0 between draws.
            if (this.params[1] > 1) setPaletteIndex(this.params[1] - 1);
            draw(g);
            setPaletteIndex(0);
        }
    }

    /**
     * The unit's box is 20 by 10 pixels from posX, posY at the top-left corner; shared edges count
     * as touching.
     */
    public final boolean touchesPaddle(Actor paddle) {
        int left = this.posX;
        int right = this.posX + 5120;
        int top = this.posY < paddle.getTopY() ? paddle.getTopY() : this.posY;
        int bottom = this.posY + 2560 < paddle.getBottomY() ? this.posY + 2560 : paddle.getBottomY();
        left = Math.max(left, paddle.getLeft());
        right = Math.min(right, paddle.getRight());
        if (left > right) return false;
        if (top > bottom) return false;
        return true;
    }

    /**
     * Flags the grid to turn when a non-falling unit passes pixel 47 on the left or 167 on the
     * right.
     */
    final void checkEdges() {
        if (this.params[2] != 2) {
            // A unit at the left edge makes the grid move right; one at the right edge makes it
            // move left.
            if (this.posX < 12032) {
                GameState.gridAtEdge = true;
                GameState.gridMovesRight = true;
            } else if (this.posX > 42752) {
                GameState.gridMovesRight = false;
                GameState.gridAtEdge = true;
            }
        }
    }

    /**
     * Checks each live ball's square box against the unit's 20 by 10 pixel box.
     */
    private final boolean touchesWalker() {
        for (int i = 0; i < GameState.liveBallCount; i++) {
            Walker walker = GameState.liveBalls[i];
            if (GameState.rectsOverlap(walker.posX - walker.halfSize, walker.posY - walker.halfSize, walker.diameter, walker.diameter, this.posX, this.posY, 5120, 2560)) {
                // A hit sets hits left to -1.
                this.params[1] = -1;
                return true;
            }
        }
        return false;
    }

    /**
     * Plays hit animation 3 from its start, enters mode 1 and removes one hit.
     */
    final void takeHit() {
        forceAnimation((byte) 3);
        this.params[2] = 1;
        this.params[1] = this.params[1] - 1;
        // At zero or fewer hits the unit enters falling mode 2 with animation 4, which moveBy then
        // drives.
        if (this.params[1] <= 0) {
            this.params[2] = 2;
            setAnimation((byte) 4);
        }
    }

}
