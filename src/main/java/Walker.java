import javax.microedition.lcdui.Graphics;

/**
 * A walker on the playfield: either a ball (kind 0, in GameState.actors) or a moving block
 * (kind 2, in GameState.movingBlocks, linked to GameState.sequences[blockIndex]).
 * 
 * Positions, sizes and velocities are 24.8 fixed point in screen space. The play field runs
 * from x 9472 (37 px) to 50432 (197 px) and starts at y 10752 (42 px). Velocities are per
 * 66 ms frame. The collision code (GameState.moveWalker) sweeps each walker from prevX/prevY to
 * posX/posY and reports contacts as corner bits: 8 top-left, 4 top-right, 2 bottom-left,
 * 1 bottom-right.
 */
class Walker {

    // --- Shared switches ---
    static int mode = 0; // 1 turns GameState.moveWalker off
    static boolean paused = false; // cleared by GameState.moveWalker at the start of every sweep

    // --- Position and Movement ---
    int posX; // centre X (24.8 fixed)
    int posY; // centre Y (24.8 fixed)
    int prevX; // position at the start of the frame; the sweep runs from here to posX
    int prevY;
    int velX; // horizontal velocity; while dropping, the offset of the ball from owner.posX
    int velY; // vertical velocity: negative is up
    int speed; // current speed, the length of (velX, velY)
    int speedLimit; // speed cap; also the scale of the paddle hit offset passed to bounceOnPaddle
    int halfSize; // half of diameter
    int diameter; // side of the square collision box
    byte kind; // 0 = ball, 2 = moving block

    // --- Effects ---
    int flags; // 1 fire (passes through), 2 large, 4 small, 8 pierce (pierceHits hits), 0x40 damage bonus
    int effect; // exclusive effect bit (128 or 256), 0 = none
    int pierceHits; // hits left while flag 8 is set
    int bonusPct; // damage bonus in percent while flag 0x40 is set; a solid block clears it
    int hitFrames; // frames left since the last block hit (set to 5 by the collision code)

    // --- Carrying ---
    Actor owner; // paddle that carries the ball while dropping
    boolean onPaddle; // carried by owner; moved only by move()
    boolean released; // steerToOwner has re-aimed the ball during this press of fire

    // --- State flags ---
    boolean ignoresPaddles; // reports no paddle contact
    boolean idle; // the sweep tests only paddles and edges
    boolean alive; // a ball in play (counted against the 30-ball limit)
    boolean visible; // draw() paints a ball only while this is set
    boolean bounced; // velX was reversed after a hit from below a paddle
    boolean dampOnLand; // an off-centre landing halves velX
    boolean upward; // last sent up (true) or down (false) by a paddle
    boolean resetContact; // the next sweep forgets lastHitIndex and contactId

    // --- Contacts ---
    boolean[] hitFlags; // hitFlags[i]: touched GameState.layers[i] this frame; null for kind 2
    int contactMask; // corner bits of the last resolved contact, or -1
    int prevContactMask; // contactMask of the previous frame
    int lastHitIndex; // last block hit, -1 for none
    int contactId; // block of the walker touched last, so one contact fires once; 1007 = floor
    int partnerIndex; // kind 2: slot of the walker touched last frame, -1 for none
    int movingSlot; // kind 2: own slot in GameState.movingBlocks
    int blockIndex; // kind 2: linked block in GameState.sequences
    int chainCount; // chain count of blocks hit since the last paddle bounce
    int animState; // kind 2: animation state

    /**
     * Create a walker resting at (x, y).
     * 
     * @param speed      starting speed (a third of the cap for a new ball, 0 for a block)
     * @param speedLimit speed cap
     * @param kind       0 = ball, 2 = moving block
     */
    Walker(int x, int y, int speed, int speedLimit, byte kind) {
        posX = prevX = x;
        posY = prevY = y;
        this.speed = speed;
        this.speedLimit = speedLimit;
        this.kind = kind;
        // One tile (7 pixels); a block walker takes its block's size once blockIndex is set.
        diameter = 1792;
        halfSize = 896;
        velX = 0;
        velY = 0;
        flags = 0;
        effect = 0;
        lastHitIndex = -1;
        contactId = -1;
        partnerIndex = -1;
        movingSlot = -1;
        blockIndex = -1;
        contactMask = -1;
        prevContactMask = -1;
        chainCount = 0;
        if (kind == 0) {
            // Only balls touch paddles; a null array keeps blocks out of the paddle test.
            hitFlags = new boolean[4];
            alive = true;
        }
    }

    /**
     * Copy a walker (used when a ball splits). The copy has its own, cleared hitFlags.
     */
    Walker(Walker src) {
        posX = src.posX;
        posY = src.posY;
        prevX = src.prevX;
        prevY = src.prevY;
        velX = src.velX;
        velY = src.velY;
        speed = src.speed;
        speedLimit = src.speedLimit;
        halfSize = src.halfSize;
        diameter = src.diameter;
        kind = src.kind;
        flags = src.flags;
        effect = src.effect;
        pierceHits = src.pierceHits;
        bonusPct = src.bonusPct;
        hitFrames = src.hitFrames;
        owner = src.owner;
        onPaddle = src.onPaddle;
        released = src.released;
        ignoresPaddles = src.ignoresPaddles;
        idle = src.idle;
        alive = src.alive;
        visible = src.visible;
        bounced = src.bounced;
        dampOnLand = src.dampOnLand;
        upward = src.upward;
        resetContact = src.resetContact;
        if (src.hitFlags != null) {
            hitFlags = new boolean[4];
        }
        contactMask = src.contactMask;
        prevContactMask = src.prevContactMask;
        lastHitIndex = src.lastHitIndex;
        contactId = src.contactId;
        partnerIndex = src.partnerIndex;
        movingSlot = src.movingSlot;
        blockIndex = src.blockIndex;
        chainCount = src.chainCount;
        animState = src.animState;
    }

    // ========================================================
    // SPEED AND DIRECTION
    // ========================================================

    /**
     * Bound speed and scale (velX, velY) to it, keeping the direction.
     * Speed 0 stops the ball; any other speed is at least 256 (1 pixel a frame) and at most
     * speedLimit. A carried ball keeps its offset in velX untouched.
     */
    final void clampSpeed() {
        if (speed < 0) {
            speed = 0;
        } else if (speed > 0 && speed < 256) {
            speed = 256;
        }
        if (speedLimit > 0 && speed > speedLimit) {
            speed = speedLimit;
        }
        if (onPaddle) {
            return;
        }
        if (speed == 0) {
            velX = 0;
            velY = 0;
            return;
        }
        int len = GameState.isqrt(velX * velX + velY * velY);
        if (len == 0) {
            // No direction to keep: go straight up.
            velX = 0;
            velY = -speed;
            return;
        }
        velX = velX * speed / len;
        velY = velY * speed / len;
        // At least a quarter of the speed stays vertical, so the ball cannot run sideways forever.
        int minY = speed >> 2;
        if (velY < minY && velY > -minY) {
            velY = velY > 0 ? minY : -minY;
            int vx = GameState.isqrt(speed * speed - minY * minY);
            velX = velX < 0 ? -vx : vx;
        }
    }

    /**
     * Point the velocity at angle (4096 units a turn, 0 = straight up or down, positive to the
     * right) with length speed.
     */
    private final void aim(int angle, boolean down) {
        // GameState.sin is the cosine and GameState.cos the sine (its table is a cosine table).
        velX = speed * GameState.cos(angle) >> 12;
        // Only the size of the cosine is used; down alone sets the sign.
        velY = speed * GameState.sin(angle) >> 12;
        if (velY < 0) {
            velY = -velY;
        }
        if (!down) {
            velY = -velY;
        }
    }

    /**
     * Bounce off a paddle.
     * 
     * @param paddle  the paddle touched
     * @param hit     offset from the paddle centre scaled to [-speedLimit, speedLimit]; the ends
     *                send the ball out at 60 degrees, the centre straight
     * @param primary true for the main player paddle
     * @return true if the ball bounced, false if it was already moving away
     */
    final boolean bounceOnPaddle(Actor paddle, int hit, boolean primary) {
        // A ball whose centre is above the middle of the paddle goes up, any other goes down.
        boolean up = posY < (paddle.getTopY() + paddle.getBottomY()) >> 1;
        if (up ? velY < 0 : velY > 0) {
            return false;
        }
        int range = speedLimit > 0 ? speedLimit : 1;
        if (hit > range) {
            hit = range;
        }
        if (hit < -range) {
            hit = -range;
        }
        // 683 is 60 degrees at 4096 units a turn.
        aim(hit * 683 / range, !up);
        // Put the ball back on the touched face so the next sweep starts outside the paddle.
        if (up) {
            posY = paddle.getTopY() - halfSize;
        } else {
            posY = paddle.getBottomY() + halfSize;
        }
        prevX = posX;
        prevY = posY;
        upward = up;
        chainCount = 0;
        resetContact = true;
        return true;
    }

    /**
     * Release a carried ball upward; its offset from the paddle centre sets the angle like a
     * paddle bounce. A free ball is left alone.
     */
    final void launch() {
        if (!onPaddle) {
            return;
        }
        onPaddle = false;
        int range = owner != null ? owner.boxWidth >> 1 : 0;
        int angle = 0;
        if (range > 0) {
            int offset = velX;
            if (offset > range) {
                offset = range;
            }
            if (offset < -range) {
                offset = -range;
            }
            angle = offset * 683 / range;
        }
        aim(angle, false);
        prevX = posX;
        prevY = posY;
        upward = true;
        chainCount = 0;
        resetContact = true;
        clampSpeed();
    }

    /**
     * Guided ball (paddle flag 8, fire held): once per press of fire the ball turns toward the
     * middle of its owner's top edge, keeping its speed. Releasing fire clears released.
     */
    final void steerToOwner() {
        if (onPaddle || released || owner == null) {
            return;
        }
        released = true;
        // Whole pixels keep the squares inside int range.
        int dx = owner.posX - posX >> 8;
        int dy = owner.getTopY() - posY >> 8;
        int len = GameState.isqrt(dx * dx + dy * dy);
        if (len == 0) {
            return;
        }
        velX = speed * dx / len;
        velY = speed * dy / len;
        clampSpeed();
    }

    // ========================================================
    // SIZE AND EFFECTS
    // ========================================================

    /** Set diameter and halfSize from the size bits: 4 small, 2 large. */
    private final void applySize() {
        if (kind == 2) {
            return;
        }
        if ((flags & 4) != 0) {
            diameter = 1280;
        } else if ((flags & 2) != 0) {
            diameter = 2560;
        } else {
            diameter = 1792;
        }
        halfSize = diameter >> 1;
    }

    /**
     * Add effect bits. 2 and 4 replace each other (large / small), 8 gives 8 piercing hits,
     * 0x40 starts the damage bonus from 0, 128 and 256 are the exclusive effect.
     */
    final void applyFlags(int bits) {
        if ((bits & 4) != 0) {
            flags &= ~2;
        }
        if ((bits & 2) != 0) {
            flags &= ~4;
        }
        flags |= bits;
        if ((bits & 8) != 0) {
            pierceHits = 8;
        }
        if ((bits & 0x40) != 0) {
            bonusPct = 0;
        }
        if ((bits & 0x180) != 0) {
            effect = bits & 0x180;
        }
        applySize();
    }

    /**
     * Make the ball small (1280, 5 pixels) through the timed size bit 4, which resetSize clears
     * again.
     */
    final void shrink() {
        if (kind != 0) {
            return;
        }
        flags = (flags & ~2) | 4;
        applySize();
    }

    /** End the timed bits 0x77 and go back to one tile (1792). */
    final void resetSize() {
        flags &= ~0x77;
        applySize();
    }

    /**
     * Damage this walker deals to a block: 10, 20 for a large ball, 30 for a fire ball, plus
     * bonusPct percent while flag 0x40 is set.
     */
    final int computeDamage() {
        int damage = 10;
        if ((flags & 1) != 0) {
            damage = 30;
        } else if ((flags & 2) != 0) {
            damage = 20;
        }
        if ((flags & 0x40) != 0) {
            damage += damage * bonusPct / 100;
        }
        return damage;
    }

    // ========================================================
    // PER-FRAME UPDATE
    // ========================================================

    /**
     * Step the position. A carried ball sits on its owner at the kept offset; a free ball
     * advances by its velocity, scaled by the frame time.
     */
    final void move(int index) {
        if (onPaddle && owner != null) {
            posX = owner.posX + velX;
            posY = owner.getTopY() - halfSize;
            prevX = posX;
            prevY = posY;
            return;
        }
        posX += GameState.scaleByFrame(velX);
        posY += GameState.scaleByFrame(velY);
    }

    /**
     * Per-frame bookkeeping after the sweep: hit countdowns, the flag 8 and 0x40 counters, and
     * the velocity brought back to speed (speed may have been changed directly).
     */
    final void update(int index) {
        if (hitFrames > 0) {
            // hitFrames is 5 only in the frame of a block hit.
            if (hitFrames == 5 && (flags & 0x40) != 0 && bonusPct < 100) {
                bonusPct += 10;
            }
            hitFrames--;
        }
        if ((flags & 8) != 0 && pierceHits <= 0) {
            flags &= ~8;
        }
        if (!onPaddle) {
            clampSpeed();
        }
    }

    /** Called after the floor bounce: the chain ends and old contacts may fire again. */
    final void endChain() {
        chainCount = 0;
        resetContact = true;
    }

    /**
     * Carry the ball centred on top of owner. The offset is 0 rather than the current distance,
     * since a respawn creates the ball at the paddle's start x before the paddle is moved there.
     */
    final void attachTo() {
        if (owner == null) {
            return;
        }
        velX = 0;
        velY = 0;
        posY = owner.getTopY() - halfSize;
        prevX = posX;
        prevY = posY;
        chainCount = 0;
    }

    /**
     * Per-frame step of a block walker: take the size of the linked block, then move by the
     * velocity, which halves every frame until it stops.
     */
    final void fall() {
        if (blockIndex >= 0 && GameState.allBlocks[blockIndex] != null) {
            diameter = GameState.allBlocks[blockIndex].width * 1792;
            halfSize = diameter >> 1;
        }
        posX += velX;
        posY += velY;
        velX /= 2;
        velY /= 2;
    }

    /**
     * Move by step toward (x, y), stopping on the point instead of passing it.
     */
    final void moveToward(int x, int y, int step) {
        if (step <= 0) {
            return;
        }
        int dx = x - posX;
        int dy = y - posY;
        // Sixteenths of a pixel keep the squares inside int range.
        int len = GameState.isqrt((dx >> 4) * (dx >> 4) + (dy >> 4) * (dy >> 4)) << 4;
        if (len <= step) {
            posX = x;
            posY = y;
            return;
        }
        posX += dx * step / len;
        posY += dy * step / len;
    }

    // ========================================================
    // COLLISION
    // ========================================================

    /** Does the walker box overlap the paddle box? */
    final boolean overlaps(Actor paddle) {
        int left = posX - halfSize;
        int top = posY - halfSize;
        return left <= paddle.getRight() && left + diameter >= paddle.getLeft()
            && top <= paddle.getBottomY() && top + diameter >= paddle.getTopY();
    }

    /** Do the boxes of this walker and other overlap? */
    final boolean collidesWith(Walker other) {
        if (other == null || other == this) {
            return false;
        }
        int left = posX - halfSize;
        int top = posY - halfSize;
        int otherLeft = other.posX - other.halfSize;
        int otherTop = other.posY - other.halfSize;
        return left <= otherLeft + other.diameter && otherLeft <= left + diameter
            && top <= otherTop + other.diameter && otherTop <= top + diameter;
    }

    /**
     * Reflect the velocity away from other on the axis where the boxes overlap least.
     */
    final void bounceOff(Walker other) {
        int dx = posX - other.posX;
        int dy = posY - other.posY;
        int overlapX = halfSize + other.halfSize - (dx < 0 ? -dx : dx);
        int overlapY = halfSize + other.halfSize - (dy < 0 ? -dy : dy);
        if (overlapX < overlapY) {
            velX = (dx < 0) == (velX < 0) ? velX : -velX;
        } else {
            velY = (dy < 0) == (velY < 0) ? velY : -velY;
        }
    }

    /**
     * Field walls touched by the box, as corner bits: left wall 8|2, right wall 4|1, top 8|4.
     * The bottom is open (balls fall out), and so is the top for balls while a top paddle
     * (GameState.layers[2]) is in play.
     */
    final int edgeFlags() {
        int mask = 0;
        if (posX - halfSize < 9472) {
            mask |= 10;
        }
        if (posX + halfSize > 50432) {
            mask |= 5;
        }
        if (posY - halfSize < 10752 && (kind == 2 || GameState.paddleSlots[2] == null)) {
            mask |= 12;
        }
        return mask;
    }

    /**
     * Reflect off the field walls in edgeMask (bits as edgeFlags) and put the ball back inside.
     * A block walker cannot bounce: it stops, and false tells the caller to undo the move.
     */
    final boolean bounceEdges(int edgeMask) {
        if (kind == 2) {
            velX = 0;
            velY = 0;
            return false;
        }
        if ((edgeMask & 10) == 10) {
            velX = velX < 0 ? -velX : velX;
            if (posX - halfSize < 9472) {
                posX = 9472 + halfSize;
            }
        }
        if ((edgeMask & 5) == 5) {
            velX = velX > 0 ? -velX : velX;
            if (posX + halfSize > 50432) {
                posX = 50432 - halfSize;
            }
        }
        if ((edgeMask & 12) == 12) {
            velY = velY < 0 ? -velY : velY;
            if (posY - halfSize < 10752) {
                posY = 10752 + halfSize;
            }
        }
        return true;
    }

    /**
     * Direction of motion for ordering the corner slots, leading corner first:
     * 1 right and down, 2 left and down, 4 right and up, 8 left and up.
     */
    final int quadrant() {
        if (velX >= 0) {
            return velY >= 0 ? 1 : 4;
        }
        return velY >= 0 ? 2 : 8;
    }

    /**
     * Reflect the velocity for a contact on the corners in sideMask (8 top-left, 4 top-right,
     * 2 bottom-left, 1 bottom-right). Two corners on one side make that side the wall. A lone
     * corner is a side face when it lies nearer a vertical line of the cellW x cellH tile grid
     * than a horizontal one, else a top or bottom face. The speed is kept.
     * 
     * @param blockIndex the block hit, -1 for none
     */
    final void reflectOffWall(int sideMask, int cellW, int cellH, int blockIndex) {
        if (sideMask <= 0) {
            return;
        }
        boolean top = (sideMask & 12) == 12;
        boolean bottom = (sideMask & 3) == 3;
        boolean left = (sideMask & 10) == 10;
        boolean right = (sideMask & 5) == 5;
        if (!top && !bottom && !left && !right) {
            // The corner the ball moves toward, if it is in the mask, else the highest bit set.
            int corner = velX < 0 ? (velY < 0 ? 8 : 2) : (velY < 0 ? 4 : 1);
            if ((sideMask & corner) == 0) {
                corner = (sideMask & 8) != 0 ? 8 : (sideMask & 4) != 0 ? 4 : (sideMask & 2) != 0 ? 2 : 1;
            }
            boolean cornerLeft = (corner & 10) != 0;
            boolean cornerTop = (corner & 12) != 0;
            // Distance of the corner to the nearest grid line on each axis.
            int distX = ((cornerLeft ? posX - halfSize : posX + halfSize) - 9472) % cellW;
            if (distX < 0) {
                distX += cellW;
            }
            if (distX > cellW >> 1) {
                distX = cellW - distX;
            }
            int distY = ((cornerTop ? posY - halfSize : posY + halfSize) - 10752) % cellH;
            if (distY < 0) {
                distY += cellH;
            }
            if (distY > cellH >> 1) {
                distY = cellH - distY;
            }
            if (distX < distY) {
                left = cornerLeft;
                right = !cornerLeft;
            } else {
                top = cornerTop;
                bottom = !cornerTop;
            }
        }
        // Walls on both sides of an axis (the box is wedged in) simply reverse that axis.
        if (left && right) {
            velX = -velX;
        } else if (left) {
            velX = velX < 0 ? -velX : velX;
        } else if (right) {
            velX = velX > 0 ? -velX : velX;
        }
        if (top && bottom) {
            velY = -velY;
        } else if (top) {
            velY = velY < 0 ? -velY : velY;
        } else if (bottom) {
            velY = velY > 0 ? -velY : velY;
        }
    }

    // ========================================================
    // DRAWING
    // ========================================================

    /**
     * Draw a block walker as its block at the walker position; a ball is drawn only while
     * visible is set.
     */
    final void draw(Graphics g) {
        if (kind == 2) {
            if (blockIndex >= 0 && GameState.allBlocks[blockIndex] != null) {
                Block block = GameState.allBlocks[blockIndex];
                block.renderAt(g, posX - (block.width * 1792 >> 1) >> 8, posY - (block.height * 1792 >> 1) >> 8);
            }
            return;
        }
        if (visible) {
            paintBall(g);
        }
    }

    /** Draw ball number index; the caller sets the clip. */
    final void render(Graphics g, int index) {
        if (kind == 0) {
            paintBall(g);
        }
    }

    /** A filled circle of the ball's size, coloured by its effect. */
    private final void paintBall(Graphics g) {
        int color = 0xffffff;
        if ((flags & 1) != 0) {
            color = 0xff6000;
        } else if ((flags & 0x40) != 0) {
            color = 0xffd000;
        } else if (effect != 0) {
            color = 0x60c0ff;
        }
        g.setColor(color);
        g.fillArc(posX - halfSize >> 8, posY - halfSize >> 8, diameter >> 8, diameter >> 8, 0, 360);
    }
}
