import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An actor on the playfield: either a main actor or a companion
 * that follows paddleSlots[0].
 * 
 * Maintains position, tilt, effect sprites, level (width/size),
 * state flags, effect timers, the jump arc and blinking.
 */
class Actor {

    // --- Position and Movement ---
    int posX; // current X position (24.8 fixed)
    int posY; // current Y position (24.8 fixed)
    int bounceOffset; // jump arc offset (24.8 fixed)
    int tilt; // lean angle: negative=left, positive=right, 0=center (24.8 fixed)
    int boxWidth; // current body width for collision (pixels << 8)
    static int[] levelWidths; // collision box width for each level (from GameState)
    int stateFlags; // state flags: bonus, blocks, clears, etc.
    int blinkTicks; // ticks for invulnerability blink

    int hitCount = 0; // number of state 4 -> 5 transitions
    int graphicsCount = 0; // not used
    int clipCount = 0; // not used
    int state = 0; // actor state: 0=normal, 6..9 = trail/jump states
    int jumpY; // current jump height offset (24.8 fixed)

    // --- Sprite and Level ---
    int spriteIndex = 0; // sprite index in GameState.sprites[]
    GameEntity shadowSprite = null; // drawn while the actor is tilted
    GameEntity bodySprite = null; // effect for flag 4
    GameEntity tailSprite = null; // effect for flag 0x2000
    GameEntity trailSprite = null; // effect for states 6..9
    GameEntity extraSprite = null; // unused extra effect slot
    GameEntity shieldSprite = null; // effect for flag 2
    GameEntity sparkSprite = null; // spark effect
    boolean landed = false; // starts the fall animation when set
    int fallCounter = 0; // accumulated falling speed
    int fallStep = 0; // fall step added per frame

    int level; // current width level (1-5, index into levelWidths)
    int maxLevel = 3; // not used
    int defaultLevel = 2; // not used
    static boolean paused = false; // blocks applyTilt while set (GameState sets it, keyReleased clears it)

    // --- State Timers (milliseconds) ---
    long invulnTimer; // invulnerability duration after hit
    boolean isFollower = false; // true for the actor that follows paddleSlots[0]
    long hitTimer = 0; // reset when the jump starts
    int restY = 0; // target Y for bounce animation
    int apexY = 0; // floor Y for bounce animation
    boolean flashing; // blink flag while a timed effect is active

    // --- Blinking ---
    boolean blinkOn = false; // current blink visibility toggle
    long blinkStamp = 0; // last blink toggle time

    // --- Effect Timers (milliseconds) — ticked in update(), not render() ---
    long stunTimer; // stun overlay display duration
    long slowTimer; // knockback animation duration
    long reverseTimer; // freeze overlay duration
    long sparkTimer; // spawn spark effect duration

    boolean exploding; // not used

    // --- Unused counters ---
    int comboCount = 0;
    int pendingTicks = 0;
    int spawnY;
    int lane;

    // --- Effect visibility ---
    boolean bonusActive; // not used
    GameEntity overlay; // visual overlay sprite (animation-based)
    boolean overlayActive; // true while overlay animation is playing

    static Image debugImage = null;
    static Graphics debugGraphics = null;

    /**
     * Create an actor.
     * 
     * @param isFollower   true to create an actor that follows paddleSlots[0]
     * @param difficulty not used
     */
    Actor(boolean isFollower, int difficulty) {
        // Shared by every actor; each new actor points the static table at GameState.paddleWidths
        // again.
        levelWidths = GameState.paddleWidths;
        posX = 120 << 8;
        posY = 284 << 8;
        bounceOffset = 0;
        jumpY = 0;
        level = 3;

        // Timers
        stunTimer = 0;
        slowTimer = 0;
        reverseTimer = 0;
        sparkTimer = 0;
        exploding = false;
        spawnY = 0;
        lane = 0;
        invulnTimer = 0;
        bonusActive = false;
        overlayActive = false;
        flashing = false;

        if (isFollower) {
            // Follower of paddleSlots[0], one level smaller
            this.isFollower = true;
            // Reads paddleSlots[0], so the main actor must be created before any follower.
            posX = GameState.paddleSlots[0].posX;
            posY = 44 << 8;
            addFlag(1);
            // A follower is one level below paddleSlots[0]; when paddleSlots[0] is at level 1 this gives 0,
            // so levelWidths needs an entry at index 0.
            level = GameState.paddleSlots[0].level - 1;
            spriteIndex = 80;
        } else {
            spriteIndex = 79;
            shadowSprite = new GameEntity(
                (byte) 1, 0, 0,
                new int[] {0, 0, 1},
                (short) 82);
            bodySprite = new GameEntity(
                (byte) 1, 0, 0,
                new int[] {0, 0, 1},
                (short) 83);
            tailSprite = new GameEntity(
                (byte) 1, 0, 0,
                new int[] {0, 0, 1},
                (short) 85);
            trailSprite = new GameEntity(
                (byte) 1, 0, 0,
                new int[] {0, 0, 1},
                (short) 88);
            shieldSprite = new GameEntity(
                (byte) 1, 0, 0,
                new int[] {0, 0, 1},
                (short) 89);
            shieldSprite.setAnimation((byte) 6);
            sparkSprite = new GameEntity(
                (byte) 1, 0, 0,
                new int[] {0, 0, 1},
                (short) 90);
            sparkSprite.setAnimation((byte) 1);
        }
        blinkTicks = 0;
        // The collision width is cached here and refreshed each update(), so a level change shows
        // up in the edges only after the next update().
        boxWidth = getWidthFixed();

        if (debugImage == null) {
            // One shared image sized for the widest level, 8 pixels high, so any actor's box fits
            // in it.
            debugImage = Image.createImage(levelWidths[levelWidths.length - 1], 8);
            debugGraphics = debugImage.getGraphics();
        }
    }

    // ========================================================
    // STATE FLAG MANAGEMENT
    // ========================================================

    /**
     * Add a flag to stateFlags.
     * Prevents duplicate flags.
     */
    final void addFlag(int flag) {
        // If any bit of flag is already set nothing is added, so a mask with several bits is
        // skipped whole when even one of them is present.
        if ((flag & stateFlags) != 0) {
            return;
        }
        stateFlags |= flag;
    }

    // ========================================================
    // POSITION GETTERS (world coordinates)
    // ========================================================

    /**
     * Get the world Y of the actor's body/top.
     * Subtracts bounceOffset in jump state 9.
     */
    public final int getTopY() {
        int y = posY;
        if (state == 9) {
            y -= bounceOffset;
        }
        return y;
    }

    /**
     * Get the world Y of the actor's feet/bottom.
     * Adds bounceOffset for bouncing state 8.
     */
    public final int getBottomY() {
        // The feet sit 8 pixels below posY; 8 * 256 is 8 pixels in 24.8 fixed point.
        int y = posY + 8 * 256;
        if (state == 8) {
            y += bounceOffset;
        }
        return y;
    }

    /**
     * Get the left edge of the collision box (24.8 fixed).
     */
    public final int getLeft() {
        // Halving the fixed-point width keeps the edges in 24.8 fixed point; a 40-pixel width
        // (10240) gives posX - 5120.
        return posX - (boxWidth >> 1);
    }

    /**
     * Get the right edge of the collision box (24.8 fixed).
     */
    public final int getRight() {
        return posX + (boxWidth >> 1);
    }

    /**
     * Get the collision box width in pixels for the current level.
     */
    public final int getWidth() {
        return levelWidths[level];
    }

    /**
     * Get the collision box width in pixels << 8 for the current level.
     */
    public final int getWidthFixed() {
        return levelWidths[level] << 8;
    }

    // ========================================================
    // LEVEL MANAGEMENT
    // ========================================================

    /** Increase width level (max 5). */
    final void levelUp() {
        // Clamped at 5, so levelWidths needs at least 6 entries.
        if (level < 5) {
            level++;
            if (this == GameState.paddleSlots[0] &&
                GameState.paddleSlots[1] != null) {
                // Only paddleSlots[0] drags the follower; it stays one level below.
                GameState.paddleSlots[1].level = level - 1;
            }
        }
    }

    /** Decrease width level (min 1). */
    final void levelDown() {
        if (level > 1) {
            level--;
            if (this == GameState.paddleSlots[0] &&
                GameState.paddleSlots[1] != null) {
                GameState.paddleSlots[1].level = level - 1;
            }
        }
    }

    /** Reset state, jump offset and all timers. */
    final void reset() {
        state = 0;
        jumpY = 0;
        stunTimer = 0;
        slowTimer = 0;
        invulnTimer = 0;
        reverseTimer = 0;
        sparkTimer = 0;
    }

    /**
     * Set the sprite parts based on active flags, the fall
     * state and the blink flag.
     */
    private final void setBodyPalette() {
        // Part 0 is the default; flag 2 takes priority over the landed part, and the blink part is
        // set last so it overrides both.
        GameState.sprites[79].setPalette(0);
        if ((stateFlags & 2) != 0) {
            GameState.sprites[79].setPalette(2);
        } else if (landed) {
            GameState.sprites[79].setPalette(1);
        }
        if (flashing) {
            GameState.sprites[79].setPalette(4);
        }
    }

    /**
     * Toggle blinking on a timer based on game time.
     * Returns true while "on".
     */
    private final boolean toggleBlink(long intervalMs) {
        // Uses game time, so blinking freezes while nowMs does not advance.
        if (GameState.nowMs - blinkStamp > intervalMs) {
            blinkOn = !blinkOn;
            blinkStamp = GameState.nowMs;
        }
        return blinkOn;
    }

    /**
     * Draw the actor sprite and all effect overlays.
     * 
     * Handles: fall animation, invulnerability blinking,
     * trail sprites (left/right), shadow, shield, spark,
     * and tilt-based shadow drawing.
     * 
     * @param g         graphics to draw into
     * @param swapFlags if true, draws flipped and 8 pixels lower
     */
    final void render(Graphics g, boolean upsideDown) {
        boolean hidden = false;
        if (isFollower) {
            // A follower always draws flipped and 8 pixels lower, whatever the caller passes.
            upsideDown = true;
        }

        // Handle invulnerability blinking (stateFlags 0x40)
        if ((stateFlags & 0x40) != 0) {
            if (GameState.gameScreen == 14) {
                // blinkTicks only advances in screen mode 14, so the blink pattern holds still in
                // other modes.
                blinkTicks++;
            }
            // 104-tick cycle: ticks 0-11 flicker (3 off, 3 on), 12-51 hidden, 52-63 flicker,
            // 64-103 shown.
            if (blinkTicks % 104 < 12) {
                if (blinkTicks % 6 < 3) {
                    hidden = true; // blink off for 3 frames
                }
            } else if (blinkTicks % 104 < 52) {
                hidden = true; // fully invisible
            } else if (blinkTicks % 104 < 64) {
                if (blinkTicks % 6 < 3) {
                    hidden = true; // blink off
                }
            }
        }

        int fallOffset = 0;
        int flip = 0;
        setBodyPalette();

        // Fall animation (accelerating)
        if (landed) {
            // landed is a one-shot trigger; after this frame the fall keeps going because
            // fallCounter is no longer 0.
            landed = false;
            fallCounter += fallStep;
            // fallStep is added each frame, so the offset grows by a constant step every frame,
            // and fallCounter is shifted into fixed point.
            fallOffset = fallCounter << 8;
        } else if (fallCounter != 0) {
            fallCounter += fallStep;
            fallOffset = fallCounter << 8;
        }

        int flipOffsetY = 0;
        if (upsideDown) {
            flip = 2;
            flipOffsetY = 8;
        } else if (GameState.gameScreen != 17) {
            // 72704 is 284 << 8, the start Y. The jump offset is added, the fall offset is
            // subtracted, and screen mode 17 keeps posY untouched.
            posY = 72704 + jumpY - fallOffset;
        }

        Font.graphics = g;
        int left = (posX >> 8) - (getWidth() >> 1);
        int right = (posX >> 8) + (getWidth() >> 1);
        int topY = posY >> 8;
        // The world is drawn before the actor so that the actor and its effects sit on top.
        GameState.setClipForState(g);

        // Draw body sprite
        if (isFollower && !hidden) {
            GameState.sprites[spriteIndex].drawFrameAt(
                g, level,
                posX >> 8, (posY >> 8) + flipOffsetY,
                flip);
        } else {
            // Shield overlay
            if ((stateFlags & 2) != 0) {
                if (!shieldSprite.isAnimationDone()
                    && !hidden) {
                    shieldSprite.setPosition(posX, posY);
                    shieldSprite.draw(g);
                }
            }

            // Screen mode 16 draws with a full-screen clip and the
            // scroll offset applied, even while hidden.
            if (GameState.gameScreen == 16) {
                // Resets any clip set by setClipForState, so the actor is never cut off in this mode.
                g.setClip(0, 0, 240, 320);
                GameState.sprites[spriteIndex].drawFrameAt(
                    g, level,
                    posX + GameState.widthValue >> 8,
                    (posY >> 8) + flipOffsetY,
                    flip);
            } else if (!hidden) {
                GameState.sprites[spriteIndex].drawFrameAt(
                    g, level,
                    posX >> 8, (posY >> 8) + flipOffsetY,
                    flip);
            }

            // Trail sprite (speed/bonus effect)
            if (trailSprite != null && state >= 6 && state <= 9) {
                if (trailSprite.animation == 2 && trailSprite.isAnimationDone()) {
                    // Intro animation 2 moves on to the looping animation 4 once it finishes.
                    trailSprite.setAnimation((byte) 4);
                }
                if (GameState.headTimeLeft <= 0
                    && state == 6) {
                    // Once the bonus runs out in the resting trail state, the closing animation 3
                    // starts; it is set again each frame while state stays 6.
                    trailSprite.setAnimation((byte) 3);
                }
                if (trailSprite.animation == 3 && trailSprite.isAnimationDone()) {
                    state = 0;
                    GameState.headActive = false;
                    // 0x2b8e clears the bonus flags 2, 4, 8, 0x80, 0x100, 0x200, 0x800 and 0x2000
                    // together, ending every bonus effect at once.
                    stateFlags &= ~0x2b8e;
                } else {
                    trailSprite.advance();
                    trailSprite.setPosition(left << 8, topY << 8);
                    if (!hidden) {
                        trailSprite.draw(g);
                    }
                    // Draw flipped on right side
                    trailSprite.setPosition(right << 8, topY << 8);
                    // Flag bit 1 mirrors the sprite for the right side; it is cleared again
                    // afterwards so the left-side draw next frame is not flipped.
                    trailSprite.flags |= 1;
                    if (!hidden) {
                        trailSprite.draw(g);
                    }
                    trailSprite.flags &= ~1;
                }
            }

            // Spawn spark effect
            if (sparkTimer > 0) {
                sparkSprite.setPosition(posX, posY);
                if (!hidden) {
                    sparkSprite.draw(g);
                }
            }
        }

        // Tilt shadow (shows when actor is leaning)
        if (tilt != 0 && shadowSprite != null) {
            // OR-ing in the flip value 2 mirrors the shadow vertically while swapped, and it is
            // removed again after drawing.
            shadowSprite.flags |= flip;
            shadowSprite.advance();
            if (!hidden) {
                shadowSprite.draw(g);
            }
            shadowSprite.flags &= ~flip;
        }

        // Body effect (flag 4)
        if ((stateFlags & 4) != 0) {
            if (GameState.headTimeLeft <= 0) {
                if (bodySprite.animation == 0) {
                    bodySprite.setAnimation((byte) 2);
                    // Clears bit 0x10000 on the sprite when the closing animation starts.
                    bodySprite.flags &= ~0x10000;
                }
                if (bodySprite.animation == 2 && bodySprite.isAnimationDone()) {
                    GameState.headActive = false;
                    // The flags are cleared only after the closing animation has played out, so
                    // the effect fades before ending.
                    stateFlags &= ~0x2b8e;
                }
            }
            bodySprite.advance();
            bodySprite.setPosition(left << 8, topY << 8);
            if (!hidden) {
                bodySprite.draw(g);
            }
            bodySprite.setPosition(right << 8, topY << 8);
            bodySprite.flags |= 1;
            if (!hidden) {
                bodySprite.draw(g);
            }
            bodySprite.flags &= ~1;
        }

        // Tail bonus effect (flag 0x2000)
        if ((stateFlags & 0x2000) != 0) {
            if (GameState.headTimeLeft <= 0) {
                if (tailSprite.animation == 0) {
                    tailSprite.setAnimation((byte) 2);
                    tailSprite.flags &= ~0x10000;
                }
                if (tailSprite.animation == 2 && tailSprite.isAnimationDone()) {
                    GameState.headActive = false;
                    stateFlags &= ~0x2b8e;
                }
            }
            tailSprite.advance();
            tailSprite.setPosition(posX, topY << 8);
            if (!hidden) {
                tailSprite.draw(g);
            }
        }
    }

    /**
     * Fill the debug image with the actor's collision box size.
     */
    final void renderDebug(Graphics g, int offsetX, boolean upsideDown) {
        int width = getWidth();
        int height = 8;
        // x and y are computed but not used; only the box size is painted.
        int x = (posX >> 8) - (width >> 1);
        int y = posY >> 8;
        debugGraphics.setColor(0xff00ff);
        debugGraphics.fillRect(0, 0, width, height);
    }

    // ========================================================
    // EFFECT VISUALS
    // ========================================================

    /**
     * Apply the active effect flags:
     * - Flag 8: walkers start chasing
     * - Spawn effects for flags 4, 0x2000 and 0x80
     * - Start the jump for flag 0x200
     * - Flush queued events
     */
    final void updateEffects() {
        GameState.scoreTick = 0;

        if ((stateFlags & 8) != 0) {
            int walkerCount;
            // Uses the smaller of liveBallCount and lives so the loop never passes the actors
            // array bound.
            if (GameState.liveBallCount
                < GameState.chaseLimit) {
                walkerCount = GameState.liveBallCount;
            } else {
                walkerCount = GameState.chaseLimit;
            }
            for (int i = 0; i < walkerCount; i++) {
                GameState.liveBalls[i].steerToOwner();
            }
        }

        // While the spawn spark plays, no effects spawn and no jump starts.
        if (sparkTimer <= 0) {
            // Effect spawns for flag 4, throttled to one per 300ms
            if ((stateFlags & 4) != 0
                && GameState.shotLevel < 3
                && System.currentTimeMillis()
                   - GameState.lastFireTime
                   > 300) {
                GameState.fireShot(0);
                // The second spawn is offset by 0xf00, which is 15 pixels in 24.8 fixed point.
                GameState.fireShotOffset(0, 0xf00);
                if (GameState.shotLevel >= 2) {
                    GameState.fireShotOffset(0, 1);
                    GameState.fireShotOffset(0, 0xf00);
                }
            }

            if ((stateFlags & 0x2000) != 0) {
                GameState.fireShot(2);
            }

            // Start the jump while the bonus is still running
            if ((stateFlags & 0x200) != 0
                && state == 6
                && GameState.headTimeLeft > 0) {
                restY = jumpY;
                hitTimer = 0;
                // 2048 is 8 pixels in fixed point; apexY sits 15 pixels (0xf00) above restY,
                // the apex of the jump.
                bounceOffset = 2048;
                apexY = restY - 0xf00;
                state = 8;
                trailSprite.setAnimation((byte) 0);
            }

            // Shield sprites
            if ((stateFlags & 0x80) != 0) {
                if (GameState.shieldShotLevel < 3
                    && System.currentTimeMillis()
                       - GameState.lastFireTime
                       > 300) {
                    GameState.fireShotOffset(1, 0);
                    for (int j = 0; j < GameState.shieldShotLevel; j++) {
                        GameState.fireShotOffset(1,
                            (j + 1) * 20 << 8);
                    }
                }
            }
        }

        // Process queued events
        if (GameState.itemQueue[0] == 0
            && GameState.itemQueue[1] > 0) {
            GameState.shiftQueue();
        }
    }

    /**
     * Spawn effects for flags 4 and 0x80;
     * flag 4 waits until the bonus has run for 500ms.
     */
    final void checkSpawnEffects() {
        if ((stateFlags & 4) != 0
            && GameState.shotLevel < 3
            && GameState.headDuration - GameState.headTimeLeft > 500
            && System.currentTimeMillis() - GameState.lastFireTime > 300) {
            GameState.fireShot(0);
            GameState.fireShotOffset(0, 0xf00);
            if (GameState.shotLevel >= 2) {
                GameState.fireShotOffset(0, 1);
                GameState.fireShotOffset(0, 0xf00);
            }
        }

        if ((stateFlags & 0x80) != 0
            && GameState.shieldShotLevel < 3
            && System.currentTimeMillis() - GameState.lastFireTime > 300) {
            GameState.fireShotOffset(1, 0);
            for (int i = 0; i < GameState.shieldShotLevel; i++) {
                GameState.fireShotOffset(1, (i + 1) * 20 << 8);
            }
        }
    }

    /**
     * Advance hit state: state 4 becomes 5 and the hit is counted.
     */
    final void markHit() {
        if (state == 4) {
            hitCount++;
            state = 5;
        }
    }

    /**
     * Apply tilt from input.
     * Accumulates leaning based on left/right input.
     * The freeze effect inverts the direction.
     * 
     * @param input true=lean right, false=lean left
     */
    final void applyTilt(boolean leanRight) {
        if (paused) {
            return;
        }

        // Freeze effect inverts the direction
        if (reverseTimer > 0) {
            leanRight = !leanRight;
        }

        if (leanRight) {
            // Leaning right, increment tilt
            if (tilt <= 0) {
                // A direction change snaps to ±768 (3 px in fixed point), then grows by 512 below
                // 1024 and by 768 above it: 768, 1280, 2048, 2816, then capped at 3072.
                tilt = 768;
            } else if (tilt < 1024) {
                tilt += 512;
            } else {
                tilt += 768;
            }
            // Max tilt = 3072
            if (tilt >= 3072) {
                tilt = 3072;
            }
        } else {
            // Leaning left, decrement tilt
            if (tilt >= 0) {
                tilt = -768;
            } else if (tilt > -1024) {
                tilt -= 512;
            } else {
                tilt -= 768;
            }
            // Max tilt = -3072
            if (tilt <= -3072) {
                tilt = -3072;
            }
        }
    }

    /**
     * Main update: advance all timers, movement
     * and effects.
     */
    final void update() {
        boxWidth = getWidthFixed();
        flashing = false;

        // Handle knockback
        if (slowTimer > 0) {
            flashing = true;
            slowTimer -= GameState.elapsedTime;
            // Knockback caps the tilt at ±1536, half of the normal maximum.
            if (tilt > 1536) tilt = 1536;
            if (tilt < -1536) tilt = -1536;
        }

        // Stun timer
        if (stunTimer > 0) {
            flashing = true;
            stunTimer -= GameState.elapsedTime;
        }

        // Freeze visual
        if (reverseTimer > 0) {
            flashing = true;
            reverseTimer -= GameState.elapsedTime;
        }

        // Spawn spark
        if (sparkTimer > 0) {
            flashing = true;
            // A spark locks the tilt to zero, so the actor cannot move sideways while it plays.
            tilt = 0;
            sparkSprite.advance();
            sparkTimer -= GameState.elapsedTime;
        }

        // Movement runs after the timers so knockback's tilt cap applies this frame; the tilt
        // reset below happens after the move, so the last input still moves the actor once.
        clampPosition();

        // Reset tilt when no matching input is held
        if (GameState.gameKind == 0) {
            // In mode 0 each actor has its own input bits; in other modes one shared mask decides
            // for all actors.
            if (this == GameState.paddleSlots[2]
                && (GameState.keyHeld & 0x600280) == 0) {
                tilt = 0;
            }
            if (this == GameState.paddleSlots[0]
                && (GameState.keyHeld & 0x60000) == 0) {
                tilt = 0;
            }
        } else {
            if ((GameState.keyHeld & 0x140c) == 0) {
                tilt = 0;
            }
        }

        // Invulnerability blink
        if (invulnTimer > 0) {
            flashing = true;
            invulnTimer -= GameState.elapsedTime;
        } else {
            // Flag 0x40 (blinking) is cleared as soon as invulnerability runs out.
            stateFlags &= ~0x40;
        }

        if (flashing) {
            // shielded changes here from "an effect is active" to "the blink is visible this
            // frame".
            flashing = toggleBlink(200);
        }

        updateFlagEffects();
        updateJump();

        // Flag 8 ends with the bonus
        if ((stateFlags & 8) != 0) {
            if (GameState.headTimeLeft <= 0) {
                GameState.headActive = false;
                stateFlags &= ~0x2b8e;
            } else {
                // While flag 8 is held, the actors update every frame until the bonus ends.
                GameState.resetActorSizes();
            }
        }

        // Overlay animation
        if (overlayActive) {
            overlay.advance();
            if (overlay.isAnimationDone()) {
                overlayActive = false;
            }
        }
    }

    /**
     * Update the jump arc.
     * Handles rising (state 8) and falling (state 9)
     * toward a target position.
     */
    private final void updateJump() {
        if (state == 8) {
            // Rising toward apexY
            bounceOffset = (int) ((restY - apexY) * GameState.elapsedTime / 150);
            jumpY -= bounceOffset;
            if (jumpY <= apexY) {
                // Reached the top, start falling
                bounceOffset -= apexY - jumpY;
                jumpY = apexY;
                state = 9;
            }
        } else if (state == 9) {
            // Falling: descending toward target
            bounceOffset = (int) ((restY - apexY) * GameState.elapsedTime / 150);
            jumpY += bounceOffset;
            if (jumpY >= restY) {
                // Landed
                bounceOffset -= jumpY - restY;
                jumpY = restY;
                // Landing returns to the resting trail state 6, where the next jump can start.
                state = 6;
                trailSprite.setAnimation((byte) 4);
            }
        }
    }

    /**
     * Update the flag 2 effect: end it with the bonus
     * or advance its shield animation.
     */
    private final void updateFlagEffects() {
        if ((stateFlags & 2) != 0) {
            if (GameState.headTimeLeft <= 0) {
                GameState.headActive = false;
                stateFlags &= ~0x2b8e;
                // Release any dropping walkers
                for (int i = 0; i < GameState.liveBallCount; i++) {
                    // Walkers that are dropping are released once the flag 2 effect ends.
                    if (GameState.liveBalls[i].onPaddle) {
                        GameState.liveBalls[i].launch();
                    }
                }
            } else if (!shieldSprite.isAnimationDone()) {
                shieldSprite.advance();
            }
        }
    }

    /**
     * Move the actor and clamp it within world boundaries.
     * 
     * Followers move toward paddleSlots[0]; others move by tilt.
     * Resets tilt at boundaries.
     */
    private final void clampPosition() {
        if (isFollower) {
            // Follow paddleSlots[0] loosely
            posX += GameState.paddleSlots[0].posX - posX >> 2;
        } else {
            // Apply tilt as horizontal speed
            posX += GameState.scaleByFrame(tilt);
        }

        if (GameState.gameScreen != 17) {
            // Clamp left boundary (37 pixels)
            if (posX - (boxWidth >> 1) < 9472) {
                posX = (9472) + (boxWidth >> 1);
                tilt = 0;
            }
            // Clamp right boundary (197 pixels)
            if (posX + (boxWidth >> 1) > 50432) {
                posX = (50432) - (boxWidth >> 1);
                tilt = 0;
            }
        }
    }
}
