/*
 * Models one horizontally moving racer whose positions and sizes are 8.8 fixed point, so shifting
 * right by 8 gives pixels. Each frame, update counts down the effect timers, moves the racer
 * through clampPosition, steps the spark, shield and jump effects, and may end the running
 * power-up. render then recomputes posY, resolves the blink and palette, and draws the sprite and
 * effect animations. The racer shares Game's statics: racers[0] drives the follower in racers[1],
 * and power-up expiry clears the same block of flag bits from several places. A follower must be
 * built after racers[0] exists.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Racer {
	/**
	 * The horizontal centre is in fixed units; 46080 >> 8 puts a new racer at pixel 180.
	 */
	public int posX;
	public int posY;
	/**
	 * This is the per-frame jump step. getBottomY adds it while rising (state 8), and getTopY
	 * subtracts it while falling (state 9).
	 */
	public int bounceOffset;
	/**
	 * The signed horizontal velocity in fixed units, added to posX through Game.scaleSpeed. steer
	 * keeps it within ±2304, and the speed limit and pointer taps narrow that to ±1152 or ±576.
	 */
	public int speed;
	public int width;
	/**
	 * Indexed by level, which levelUp and levelDown keep within 1..5.
	 */
	public int[] sizeTable;
	/**
	 * A bit set read throughout: 2 drives shieldFx, 4 shots, 8 object hit checks, 64 the
	 * hidden-frame pattern, 128 bombs, 512 jumps, 2048 sparks and 8192 smokeFx. Masking with
	 * -11151 clears bits 2, 4, 8, 128, 256, 512, 2048 and 8192 together.
	 */
	public int flags;
	/**
	 * Advances only during game state 14 and drives the hidden-frame cycle in render.
	 */
	public int frameCounter;
	public int hitCount = 0;
	/**
	 * The values used here are 4 (hit by markHit) → 5, and 6 → 8 (rising) → 9 (falling) → 6 for
	 * the jump.
	 */
	public int state = 0;
	public int yOffset;
	public int kind = 0;
	public Animation speedFx = null;
	public Animation brakeFx = null;
	public Animation smokeFx = null;
	public Animation trailFx = null;
	public Animation tailFx = null;
	public Animation rightSpark = null;
	public Animation leftSpark = null;
	public Animation shieldFx = null;
	public Animation flameFx = null;
	public boolean boostPending = false;
	/**
	 * A non-zero driftY keeps growing by driftStep on every render, so the lift accelerates until
	 * something outside resets it.
	 */
	public int driftY = 0;
	public int driftStep = 0;
	public int level;
	public long stunTimer;
	public boolean isFollower = false;
	public long startTime = 0L;
	public int baseY = 0;
	public int targetY = 0;
	public boolean effectBlink;
	public boolean flashToggle = false;
	public long lastToggleTime = 0L;
	public long invulnTimer;
	public long speedLimitTimer;
	public long reverseTimer;
	public long frozenTimer;
	public boolean sparksActive;
	/**
	 * How far, in fixed units, each spark column sits from posX. sideState is 0 while opening, 1
	 * while closing, 2 when fully open and 3 when closed.
	 */
	public int sideOffset = 0;
	public int sideState = 0;
	public int leftEdge;
	public int rightEdge;
	public boolean flameActive;
	public Animation bubbleFx;
	public boolean hasBubble;
	/**
	 * A single image shared by all racers, created by the first constructor and sized to the
	 * largest racerSizes entry by 15 rows.
	 */
	public static Image buffer = null;
	public static Graphics bufferGraphics = null;
	/**
	 * The x position that pressedButton 6 or 7 snaps a racer to. It is zeroed when a snapped racer
	 * hits a track edge.
	 */
	public static int limitX;
	public static boolean wasReset;

	/**
	 * A follower copies racers[0]'s x position, sits on the upper row and gets flag 1. Other
	 * racers get either the bubble animation (challenge type 7, kindParam 2) or the full set of
	 * effect animations.
	 */
	public Racer(boolean follower, int kindParam) {
		// Each racer keeps its own size table; a kind 128 racer takes specialRacerSizes.
		sizeTable = Game.racerSizes;
		posX = 46080;
		posY = 123136;
		bounceOffset = 0;
		yOffset = 0;
		level = 3;
		invulnTimer = 0L;
		speedLimitTimer = 0L;
		reverseTimer = 0L;
		frozenTimer = 0L;
		sparksActive = false;
		leftEdge = 0;
		rightEdge = 0;
		stunTimer = 0L;
		flameActive = false;
		hasBubble = false;
		effectBlink = false;
		if (follower) {
			isFollower = true;
			// A follower copies racers[0], so racers[0] must already exist. Its level is one
			// below racers[0].
			posX = Game.racers[0].posX;
			// 32256 >> 8 is pixel row 126, the same upper row that render uses when top is true.
			posY = 32256;
			addFlags(1);
			level = Game.racers[0].level - 1;
			kind = 92;
		} else {
			if (Game.challengeMode && kindParam == 2 && Game.challengeType == 7) {
				sizeTable = Game.specialRacerSizes;
				kind = 128;
				bubbleFx = new Animation((byte)1, 0, 0, new int[]{0, 0, 1}, (short)128);
			} else {
				kind = 91;
				speedFx = new Animation((byte)1, 0, 0, new int[]{0, 0, 1}, (short)94);
				brakeFx = new Animation((byte)1, 0, 0, new int[]{0, 0, 1}, (short)95);
				smokeFx = new Animation((byte)1, 0, 0, new int[]{0, 0, 1}, (short)97);
				trailFx = new Animation((byte)1, 0, 0, new int[]{0, 0, 1}, (short)100);
				shieldFx = new Animation((byte)1, 0, 0, new int[]{0, 0, 1}, (short)101);
				shieldFx.setAction((byte)6);
				flameFx = new Animation((byte)1, 0, 0, new int[]{0, 0, 1}, (short)102);
				flameFx.setAction((byte)1);
				rightSpark = new Animation((byte)1, 0, 0, new int[]{0, 0, 1}, (short)108);
				// This differs from rightSpark only in the first array element, so both columns
				// come from animation 108.
				leftSpark = new Animation((byte)1, 0, 0, new int[]{1, 0, 1}, (short)108);
			}
		}
		// This runs after the branches above, so challenge type 3 turns even the follower into kind
		// 103.
		if (Game.challengeMode && Game.challengeType == 3) {
			kind = 103;
			tailFx = new Animation((byte)1, 0, 0, new int[]{0, 0, 1}, (short)104);
			tailFx.setAction((byte)0);
		}
		frameCounter = 0;
		// width must be set before clampPosition runs, because the edge checks use width >> 1.
		width = getScaledSize();
		if (buffer == null) {
			// This is created once and never resized, so later racers reuse the first buffer even
			// if their size table differs.
			buffer = Image.createImage(Game.racerSizes[Game.racerSizes.length - 1], 15);
			bufferGraphics = buffer.getGraphics();
		}
	}

	/**
	 * If any bit of mask is already set, nothing is added. For a multi-bit mask this means
	 * all-or-nothing.
	 */
	public final void addFlags(int mask) {
		if ((mask & flags) != 0) {
			return;
		}
		flags |= mask;
	}

	/**
	 * The top edge, raised by the current step only while falling in state 9.
	 */
	public final int getTopY() {
		int y = posY;
		if (state == 9) {
			y -= bounceOffset;
		}
		return y;
	}

	/**
	 * The bottom edge is 3840 (15 px) below posY and is pushed down by the current step while
	 * rising in state 8.
	 */
	public final int getBottomY() {
		int y = posY + 3840;
		if (state == 8) {
			y += bounceOffset;
		}
		return y;
	}

	/**
	 * width is already fixed point, so halving it gives the left edge in the same units as posX.
	 */
	public final int getLeft() {
		return posX - (width >> 1);
	}

	public final int getRight() {
		return posX + (width >> 1);
	}

	public final int getSize() {
		return sizeTable[level];
	}

	/**
	 * This is getSize shifted into fixed units. For a size of 60 it gives 15360.
	 */
	public final int getScaledSize() {
		return sizeTable[level] << 8;
	}

	/**
	 * levelUp stops at 5. When racers[0] changes level, racers[1] is set to one below it.
	 */
	public final void levelUp() {
		if (level >= 5) {
			return;
		}
		level++;
		if (this == Game.racers[0] && Game.racers[1] != null) {
			Game.racers[1].level = level - 1;
		}
	}

	/**
	 * levelDown stops at 1, so a follower synced here never drops below level 0.
	 */
	public final void levelDown() {
		if (level <= 1) {
			return;
		}
		level--;
		if (this == Game.racers[0] && Game.racers[1] != null) {
			Game.racers[1].level = level - 1;
		}
	}

	/**
	 * Only the state, the jump offset and the timers are reset. flags, level, position and speed
	 * stay as they are.
	 */
	public final void reset() {
		state = 0;
		yOffset = 0;
		invulnTimer = 0L;
		speedLimitTimer = 0L;
		stunTimer = 0L;
		reverseTimer = 0L;
		frozenTimer = 0L;
	}

	/**
	 * Sprite 91 is shared, so its palette must be set right before each racer draws, or one
	 * racer's palette leaks into another's.
	 */
	private void syncStatus() {
		// Palette 0 is the default. Bit 2 wins over boostPending, and effectBlink overrides both.
		Game.sprites[91].setPalette(0);
		if ((flags & 2) != 0) {
			Game.sprites[91].setPalette(2);
		} else if (boostPending) {
			Game.sprites[91].setPalette(1);
		}
		if (effectBlink) {
			Game.sprites[91].setPalette(4);
		}
	}

	/**
	 * The value flips at most once per call, and only after more than interval ms since the last
	 * flip. Called each frame with 200, the blink has a 400 ms period.
	 */
	private boolean toggleBlink(long interval) {
		if (Game.currentTime - lastToggleTime > interval) {
			flashToggle = !flashToggle;
			lastToggleTime = Game.currentTime;
		}
		return flashToggle;
	}

	/**
	 * When top is true, the racer draws on the upper row with drawOffsetY 15 and drawFlags 2. A
	 * follower is always forced to that row. This method also consumes boostPending and runs the
	 * end-of-power-up transitions for the trail, brake and smoke effects.
	 */
	public final void render(Graphics g, boolean top) {
		boolean hidden = false;
		if (this.isFollower) {
			top = true;
		}
		// blink pattern while stunned
		if ((this.flags & 64) != 0) {
			if (Game.gameState == 14) {
				++this.frameCounter;
			}
			// In a 104-frame cycle the racer shows the 3-on/3-off blink during frames 0–11 and
			// 52–63. It is hidden for frames 12–51 and visible for frames 64–103. At frame 130,
			// 130 % 104 is 26, so it is hidden.
			if (this.frameCounter % 104 < 12) {
				if (this.frameCounter % 6 < 3) {
					hidden = true;
				}
			} else if (this.frameCounter % 104 < 52) {
				hidden = true;
			} else if (this.frameCounter % 104 < 64 && this.frameCounter % 6 < 3) {
				hidden = true;
			}
		}
		if (Game.gameType != 0 || Game.gameType == 0) {
			// The button strip is clipped to rows 508–579. Each of the three buttons shows its
			// alternate frame only while its pressedButton value (3, 4 or 5) is held.
			g.setClip(0, 508, 360, 72);
			if (Game.pressedButton == -1) {
				Game.sprites[9].paintFrame(g, 40, 180, 544, 0);
				Game.sprites[9].paintFrame(g, 36, 45, 544, 0);
				Game.sprites[9].paintFrame(g, 38, 315, 544, 0);
			} else {
				if (Game.pressedButton == 3) {
					Game.sprites[9].paintFrame(g, 41, 180, 544, 0);
				} else {
					Game.sprites[9].paintFrame(g, 40, 180, 544, 0);
				}
				if (Game.pressedButton == 4) {
					Game.sprites[9].paintFrame(g, 37, 45, 544, 0);
				} else {
					Game.sprites[9].paintFrame(g, 36, 45, 544, 0);
				}
				if (Game.pressedButton == 5) {
					Game.sprites[9].paintFrame(g, 39, 315, 544, 0);
				} else {
					Game.sprites[9].paintFrame(g, 38, 315, 544, 0);
				}
			}
		}
		int lift = 0;
		this.syncStatus();
		if (this.boostPending) {
			this.boostPending = false;
			this.driftY += this.driftStep;
			// driftY grows by driftStep on every render while it is nonzero. lift raises the
			// racer by that many pixels.
			lift = this.driftY << 8;
		} else if (this.driftY != 0) {
			this.driftY += this.driftStep;
			lift = this.driftY << 8;
		}
		int drawOffsetY = 0;
		int drawFlags = 0;
		if (top) {
			drawOffsetY = 15;
			drawFlags = 2;
			if (this.kind == 128) {
				// posY is rebuilt from scratch on every render, so any change to posY made
				// elsewhere lasts only until the next draw, except in state 17 on the lower row.
				// Kind 128 sits 5 px lower (33536 >> 8 is 131).
				this.posY = 33536 + this.yOffset - lift;
			} else {
				this.posY = 32256 + this.yOffset - lift;
			}
		} else if (Game.gameState != 17) {
			this.posY = 123136 + this.yOffset - lift;
		}
		Renderer.graphics = g;
		int left = (this.posX >> 8) - (this.getSize() >> 1);
		int right = (this.posX >> 8) + (this.getSize() >> 1);
		int row = this.posY >> 8;
		if ((this.flags & 2048) != 0) {
			g.setClip(0, 123, 360, 640);
			// Thirteen pairs of sparks start 8 px below posY and step up 30 px each (7680 >> 8),
			// covering about 360 px of the column.
			int sparkY = this.posY + 2048;
			for (int n = 0; n < 13; n++) {
				this.leftSpark.setPosition(this.leftEdge, sparkY);
				if (!hidden) {
					this.leftSpark.paint(g);
				}
				this.rightSpark.setPosition(this.rightEdge, sparkY);
				if (!hidden) {
					this.rightSpark.paint(g);
				}
				sparkY -= 7680;
			}
		}
		Game.applyClip(g);
		if (this.isFollower && !hidden) {
			Game.sprites[this.kind].paintFrame(g, this.level, this.posX >> 8, (this.posY >> 8) + drawOffsetY, drawFlags);
		} else if (this.kind == 103 && !hidden) {
			if (Game.gameState == 16) {
				// The shake is added before the shift, so shakeOffset is in fixed units.
				Game.sprites[this.kind].paintFrame(g, this.level, this.posX + Game.shakeOffset >> 8, (this.posY >> 8) + drawOffsetY, drawFlags);
			} else {
				Game.sprites[this.kind].paintFrame(g, this.level, this.posX >> 8, (this.posY >> 8) + drawOffsetY, drawFlags);
			}
			if (Game.effectsVisible && !Game.effectsPaused) {
				this.tailFx.setPosition(left << 8, row << 8);
				this.tailFx.paint(g);
				this.tailFx.setPosition(right << 8, row << 8);
				// Bit 1 is set only for the right-hand copy and cleared afterwards, so the shared
				// animation keeps its usual flags for the next draw.
				this.tailFx.flags |= 1;
				this.tailFx.paint(g);
				this.tailFx.flags &= -2;
			}
			if (this.flameActive) {
				this.flameFx.setPosition(this.posX, this.posY);
				this.flameFx.paint(g);
			}
		} else if (this.kind == 128 && !hidden) {
			if (this.hasBubble) {
				this.bubbleFx.setPosition(this.posX, this.posY + (drawOffsetY << 8));
				this.bubbleFx.paint(g);
			} else {
				Game.sprites[this.kind].paintFrame(g, this.level, this.posX >> 8, (this.posY >> 8) + drawOffsetY, 0);
			}
		} else {
			// The shield is drawn until its animation reports finished. After that only
			// updateShield's expiry path clears the flag.
			if ((this.flags & 2) != 0 && !this.shieldFx.isFinished() && !hidden) {
				this.shieldFx.setPosition(this.posX, this.posY);
				this.shieldFx.paint(g);
			}
			if (this.speed > 0 && !hidden) {
				if (Game.gameState == 16) {
					Game.sprites[this.kind].paintFrame(g, this.level, this.posX + Game.shakeOffset >> 8, (this.posY >> 8) + drawOffsetY, drawFlags);
				} else {
					Game.sprites[this.kind].paintFrame(g, this.level, this.posX >> 8, (this.posY >> 8) + drawOffsetY, drawFlags);
				}
			} else if (this.speed < 0 && !hidden) {
				Game.sprites[this.kind].paintFrame(g, this.level, this.posX >> 8, (this.posY >> 8) + drawOffsetY, drawFlags);
			}
			if (Game.gameState == 16) {
				// In game state 16 the clip opens to the full screen and the racer is drawn with
				// the shake even when the blink would hide it.
				g.setClip(0, 0, 360, 640);
				Game.sprites[this.kind].paintFrame(g, this.level, this.posX + Game.shakeOffset >> 8, (this.posY >> 8) + drawOffsetY, drawFlags);
				Game.sprites[98].paintFrame(g, this.level, this.posX + Game.shakeOffset >> 8, (this.posY >> 8) + drawOffsetY, drawFlags);
			} else if (!hidden) {
				Game.sprites[this.kind].paintFrame(g, this.level, this.posX >> 8, (this.posY >> 8) + drawOffsetY, drawFlags);
				Game.sprites[98].paintFrame(g, this.level, this.posX >> 8, (this.posY >> 8) + drawOffsetY, drawFlags);
			}
			if (this.trailFx != null && this.state >= 6 && this.state <= 9) {
				// trailFx finishing action 2 moves to 4. When the power-up ends in state 6, action
				// 3 starts, and when that finishes the racer returns to state 0.
				if (this.trailFx.action == 2 && this.trailFx.isFinished()) {
					this.trailFx.setAction((byte)4);
				}
				if (Game.powerUpTimeLeft <= 0L && this.state == 6) {
					this.trailFx.setAction((byte)3);
				}
				if (this.trailFx.action == 3 && this.trailFx.isFinished()) {
					this.state = 0;
					Game.powerUpActive = false;
					// Ending the trail returns the racer to state 0 and drops all the power-up
					// bits at once.
					this.flags &= -11151;
				} else {
					this.trailFx.update();
					this.trailFx.setPosition(left << 8, row << 8);
					if (!hidden) {
						this.trailFx.paint(g);
					}
					this.trailFx.setPosition(right << 8, row << 8);
					this.trailFx.flags |= 1;
					if (!hidden) {
						this.trailFx.paint(g);
					}
					this.trailFx.flags &= -2;
				}
			}
			if (this.frozenTimer > 0L) {
				this.flameFx.setPosition(this.posX, this.posY);
				if (!hidden) {
					this.flameFx.paint(g);
				}
			}
		}
		if (this.speed != 0 && this.speedFx != null) {
			this.speedFx.flags |= drawFlags;
			this.speedFx.update();
			if (!hidden) {
				this.speedFx.paint(g);
			}
			this.speedFx.flags &= ~drawFlags;
		}
		if ((this.flags & 4) != 0) {
			if (Game.powerUpTimeLeft <= 0L) {
				// When the power-up runs out, the brake effect switches from action 0 to action 2
				// once. Only after action 2 finishes are the power-up bits cleared, so the outro
				// plays in full.
				if (this.brakeFx.action == 0) {
					this.brakeFx.setAction((byte)2);
					this.brakeFx.flags &= -65537;
				}
				if (this.brakeFx.action == 2 && this.brakeFx.isFinished()) {
					Game.powerUpActive = false;
					this.flags &= -11151;
				}
			}
			this.brakeFx.update();
			this.brakeFx.setPosition(left << 8, row << 8);
			if (!hidden) {
				this.brakeFx.paint(g);
			}
			this.brakeFx.setPosition(right << 8, row << 8);
			this.brakeFx.flags |= 1;
			if (!hidden) {
				this.brakeFx.paint(g);
			}
			this.brakeFx.flags &= -2;
		}
		if ((this.flags & 8192) != 0) {
			if (Game.powerUpTimeLeft <= 0L) {
				if (this.smokeFx.action == 0) {
					this.smokeFx.setAction((byte)2);
					this.smokeFx.flags &= -65537;
				}
				if (this.smokeFx.action == 2 && this.smokeFx.isFinished()) {
					Game.powerUpActive = false;
					this.flags &= -11151;
				}
			}
			this.smokeFx.update();
			// Unlike the brake effect, the smoke is drawn once, centred on posX rather than at
			// both edges.
			this.smokeFx.setPosition(this.posX, row << 8);
			if (!hidden) {
				this.smokeFx.paint(g);
			}
		}
	}

	/**
	 * A solid bar as wide as the current size is filled across the shared buffer's full 15-row
	 * height.
	 */
	public final void drawDebugBar() {
		int size = getSize();
		bufferGraphics.setColor(16711935);
		bufferGraphics.fillRect(0, 0, size, 15);
	}

	/**
	 * This is called separately from update and works only while frozenTimer is 0. It spawns shots
	 * and bombs under a shared 300 ms spacing on Game.lastShotTime, and it may start a jump.
	 */
	public final void updateEffects() {
		if ((this.flags & 8) != 0) {
			// Only the first min(objectCount, maxCheckedObjects) objects are checked in each call.
			int checkCount = Game.objectCount < Game.maxCheckedObjects ? Game.objectCount : Game.maxCheckedObjects;
			int i = 0;
			while (i < checkCount) {
				Game.objects[i].checkHit();
				++i;
			}
		}
		if (this.frozenTimer <= 0L) {
			if ((this.flags & 4) != 0 && Game.shotCount < 3 && System.currentTimeMillis() - Game.lastShotTime > 300L) {
				Game.playSound(0);
				Game.spawnShot(0, 3840);
				// With two or more shots already live, two more are spawned, so each trigger adds
				// one or three shots.
				if (Game.shotCount >= 2) {
					Game.spawnShot(0, 1);
					Game.spawnShot(0, 3840);
				}
			}
			if ((this.flags & 8192) != 0) {
				Game.playSound(2);
			}
			if ((this.flags & 512) != 0 && this.state == 6 && Game.powerUpTimeLeft > 0L) {
				// The jump rises 3840 (15 px) above the current yOffset. The initial 2048 step is
				// replaced by updateJump on the next frame.
				this.baseY = this.yOffset;
				this.startTime = 0L;
				this.bounceOffset = 2048;
				this.targetY = this.baseY - 3840;
				this.state = 8;
				this.trailFx.setAction((byte)0);
			}
			if ((this.flags & 128) != 0 && Game.bombCount < 3 && System.currentTimeMillis() - Game.lastShotTime > 300L) {
				Game.spawnShot(1, 0);
				int j = 0;
				while (j < Game.bombCount) {
					// The bombs stagger 20 px apart. With bombCount 2, the offsets are 0, 5120 and
					// 10240.
					Game.spawnShot(1, (j + 1) * 20 << 8);
					++j;
				}
			}
		}
		// This runs even while frozen, so an emptied first ammo slot switches over whenever the
		// second still holds ammo.
		if (Game.ammo[0] == 0 && Game.ammo[1] > 0) {
			Game.switchAmmo();
		}
	}

	public final void checkSpawnEffects() {
		// Matches updateEffects but also waits until 500 ms of the power-up have elapsed.
		if ((this.flags & 4) != 0 && Game.shotCount < 3 && Game.powerUpDuration - Game.powerUpTimeLeft > 500L && System.currentTimeMillis() - Game.lastShotTime > 300L) {
			Game.playSound(0);
			Game.spawnShot(0, 3840);
			if (Game.shotCount >= 2) {
				Game.spawnShot(0, 1);
				Game.spawnShot(0, 3840);
			}
		}
		if ((this.flags & 128) != 0 && Game.bombCount < 3 && System.currentTimeMillis() - Game.lastShotTime > 300L) {
			Game.spawnShot(1, 0);
			int i = 0;
			while (i < Game.bombCount) {
				Game.spawnShot(1, (i + 1) * 20 << 8);
				++i;
			}
		}
	}

	/**
	 * A hit counts only on the move from state 4 to state 5, so repeated calls before the state
	 * changes back add nothing.
	 */
	public final void markHit() {
		if (this.state == 4) {
			++this.hitCount;
			this.state = 5;
		}
	}

	/**
	 * Steering starts at ±768 and then accelerates. From rest, four right presses give 768, 1152,
	 * 1536 and 2304. The 1536 step adds 768 because 1536 is not below 1536, and the total is then
	 * capped at 2304.
	 */
	public final void steer(boolean right) {
		if (Game.steeringLocked) {
			return;
		}
		// reversed controls while reverseTimer runs
		if (this.reverseTimer > 0L) {
			right = !right;
		}
		if (right) {
			if (this.speed <= 0) {
				this.speed = 768;
			} else if (this.speed < 1536) {
				this.speed += 384;
			} else {
				this.speed += 768;
			}
			if (this.speed >= 2304) {
				this.speed = 2304;
				return;
			}
		} else {
			if (this.speed >= 0) {
				this.speed = -768;
			} else if (this.speed > -1536) {
				this.speed -= 384;
			} else {
				this.speed -= 768;
			}
			if (this.speed <= -2304) {
				this.speed = -2304;
			}
		}
	}

	/**
	 * The timer order matters. frozenTimer zeroes speed before clampPosition moves the racer, and
	 * each active timer sets effectBlink before the 200 ms toggle is applied. All timers count
	 * down by Game.frameDelta and may go negative.
	 */
	public final void update() {
		this.width = this.getScaledSize();
		this.effectBlink = false;
		if (this.speedLimitTimer > 0L) {
			this.speedLimitTimer -= Game.frameDelta;
			if (this.speed > 1152) {
				// The speed limit caps speed at ±1152, half of the 2304 steering maximum.
				this.speed = 1152;
			}
			if (this.speed < -1152) {
				this.speed = -1152;
			}
			this.effectBlink = true;
		}
		if (this.invulnTimer > 0L) {
			this.invulnTimer -= Game.frameDelta;
			this.effectBlink = true;
		}
		if (this.reverseTimer > 0L) {
			this.effectBlink = true;
			this.reverseTimer -= Game.frameDelta;
		}
		if (this.frozenTimer > 0L) {
			this.effectBlink = true;
			this.speed = 0;
			this.flameFx.update();
			this.frozenTimer -= Game.frameDelta;
		}
		if (this.kind == 103) {
			this.tailFx.update();
			if (this.flameActive) {
				this.flameFx.update();
				if (this.flameFx.isFinished()) {
					this.flameActive = false;
				}
			}
		}
		this.clampPosition();
		// stop when no steering key is held
		if (Game.gameType == 0) {
			if (this == Game.racers[2] && (Game.keyState & 6292096) == 0) {
				this.speed = 0;
			}
			if (this == Game.racers[0] && (Game.keyState & 393216) == 0) {
				this.speed = 0;
			}
		} else if ((Game.keyState & 5132) == 0) {
			this.speed = 0;
		}
		if (this.stunTimer > 0L) {
			this.effectBlink = true;
			this.stunTimer -= Game.frameDelta;
		} else {
			// Once the stun runs out, bit 64 is cleared, which ends render's hidden-frame cycle.
			this.flags &= -65;
		}
		if (this.effectBlink) {
			// While any timer is running, effectBlink flips every 200 ms, and syncStatus then swaps the
			// palette on and off.
			this.effectBlink = this.toggleBlink(200L);
		}
		this.updateSparks();
		this.updateShield();
		this.updateJump();
		// updatePowerUp is called while time remains. Once the time is out, the power-up bits are
		// cleared here without any outro.
		if ((this.flags & 8) != 0) {
			if (Game.powerUpTimeLeft <= 0L) {
				Game.powerUpActive = false;
				this.flags &= -11151;
			} else {
				Game.updatePowerUp();
			}
		}
		if (this.hasBubble) {
			this.bubbleFx.update();
			if (this.bubbleFx.isFinished()) {
				this.hasBubble = false;
			}
		}
	}

	private void updateSparks() {
		if ((this.flags & 2048) == 0) {
			this.sparksActive = false;
			return;
		}
		// This is half the size in fixed units: (size << 8) / 2.
		int maxSpread = this.getSize() << 7;
		if (this.frozenTimer > 0L || Game.powerUpTimeLeft <= 0L) {
			this.sparksActive = false;
			this.rightSpark.playMode = 1;
			this.leftSpark.playMode = 1;
			// Closing starts only if the spread is not already fully closed, so a closed spread
			// stays in state 3.
			if (this.sideState != 3) {
				this.sideState = 1;
			}
		} else {
			this.sparksActive = true;
			// A fully open spread is reopened if maxSpread has grown because the level went up.
			if (this.sideState != 2 || this.sideOffset < maxSpread) {
				this.sideState = 0;
			}
			this.rightSpark.playMode = 0;
			this.leftSpark.playMode = 0;
		}
		if (this.sideState == 0) {
			// Steps are scaled by elapsed milliseconds, so the spread opens from 0 to maxSpread in about
			// one second. For a size of 60, maxSpread is 7680 (30 px), and a 50 ms frame adds 384.
			this.sideOffset = (int)((long)this.sideOffset + (long)maxSpread * Game.frameDelta / 1000L);
		}
		if (this.sideOffset > maxSpread) {
			this.sideOffset = maxSpread;
			this.sideState = 2;
		}
		if (this.sideState == 1) {
			this.sideOffset = (int)((long)this.sideOffset - (long)maxSpread * Game.frameDelta / 1000L);
		}
		if (this.sideOffset < 0) {
			this.sideOffset = 0;
			this.sideState = 3;
		}
		this.leftEdge = this.posX - this.sideOffset;
		this.rightEdge = this.posX + this.sideOffset;
		this.rightSpark.update();
		this.leftSpark.update();
		// The power-up ends only after the spread has closed completely.
		if (Game.powerUpTimeLeft <= 0L && this.sideState == 3) {
			Game.powerUpActive = false;
			this.flags &= -11151;
		}
	}

	/**
	 * Each frame moves a share of the 15 px jump in proportion to frameDelta, so rising takes
	 * about 150 ms and falling the same. With 3840 and a 50 ms frame, each step is 1280, and any
	 * overshoot is subtracted so that bounceOffset equals the distance actually moved.
	 */
	private void updateJump() {
		if (this.state == 8) {
			this.bounceOffset = (int)((long)(this.baseY - this.targetY) * Game.frameDelta / 150L);
			this.yOffset -= this.bounceOffset;
			if (this.yOffset > this.targetY) {
				return;
			}
			this.bounceOffset -= this.targetY - this.yOffset;
			this.yOffset = this.targetY;
			this.state = 9;
		} else if (this.state == 9) {
			this.bounceOffset = (int)((long)(this.baseY - this.targetY) * Game.frameDelta / 150L);
			this.yOffset += this.bounceOffset;
			if (this.yOffset < this.baseY) {
				return;
			}
			this.bounceOffset -= this.yOffset - this.baseY;
			this.yOffset = this.baseY;
			// Landing returns to state 6, the state that allows the next jump in updateEffects.
			this.state = 6;
			this.trailFx.setAction((byte)4);
		}
	}

	/**
	 * When the time runs out, the power-up bits are cleared and every object flagged attached is
	 * released.
	 */
	private void updateShield() {
		if ((this.flags & 2) != 0) {
			if (Game.powerUpTimeLeft <= 0L) {
				Game.powerUpActive = false;
				this.flags &= -11151;
				int i = 0;
				while (i < Game.objectCount) {
					if (Game.objects[i].attached) {
						Game.objects[i].release();
					}
					++i;
				}
			} else if (!this.shieldFx.isFinished()) {
				this.shieldFx.update();
			}
		}
	}

	/**
	 * A tap within 75 px of this racer's centre caps its speed at ±1152, and within 35 px at ±576.
	 * The same caps apply to racers[2] in game type 0. The tap is then passed to the canvas as a
	 * release followed by a press.
	 */
	public final void onPointer(int x, int y) {
		if (x > (this.posX >> 8) - 60 - 15 && x < (this.posX >> 8) + 60 + 15) {
			if (this.speed > 1152) {
				this.speed = 1152;
			}
			if (this.speed < -1152) {
				this.speed = -1152;
			}
			if (x > (this.posX >> 8) - 30 - 5 && x < (this.posX >> 8) + 30 + 5) {
				if (this.speed > 576) {
					this.speed = 576;
				}
				if (this.speed < -576) {
					this.speed = -576;
				}
			}
		}
		if (Game.gameType == 0 && Game.racers[2] != null && x > (Game.racers[2].posX >> 8) - 60 - 15 && x < (Game.racers[2].posX >> 8) + 60 + 15) {
			if (Game.racers[2].speed > 1152) {
				Game.racers[2].speed = 1152;
			}
			if (Game.racers[2].speed < -1152) {
				Game.racers[2].speed = -1152;
			}
			if (x > (Game.racers[2].posX >> 8) - 30 - 5 && x < (Game.racers[2].posX >> 8) + 30 + 5) {
				if (Game.racers[2].speed > 576) {
					Game.racers[2].speed = 576;
				}
				if (Game.racers[2].speed < -576) {
					Game.racers[2].speed = -576;
				}
			}
		}
		GloftBLB2.canvas.pointerReleased(x, y);
		GloftBLB2.canvas.pointerPressed(x, y);
	}

	/**
	 * With pressedButton 6 or 7, the controlled racer snaps to limitX and wasReset is set. On the
	 * first later frame without those buttons, input is reset and speed is zeroed for racers[0]
	 * and racers[2].
	 */
	private void clampPosition() {
		if (Game.pressedButton != 6 && Game.pressedButton != 7) {
			if (wasReset) {
				wasReset = false;
				Game.resetInput();
				if (Game.racers[2] != null) {
					Game.racers[2].speed = 0;
				}
				Game.racers[0].speed = 0;
			}
			if (this.isFollower) {
				// The follower closes a quarter of its gap to racers[0] each frame. A gap of 4096
				// moves it 1024.
				this.posX += Game.racers[0].posX - this.posX >> 2;
			} else {
				this.posX += Game.scaleSpeed(this.speed);
			}
			if (Game.gameState != 17) {
				// The racer is kept between pixel 7 (1792) and pixel 352 (90112) by its edges, and
				// speed drops to 0 on contact. In state 17 this bound is skipped.
				if (this.posX - (this.width >> 1) < 1792) {
					this.posX = (this.width >> 1) + 1792;
					this.speed = 0;
				}
				if (this.posX + (this.width >> 1) > 90112) {
					this.posX = 90112 - (this.width >> 1);
					this.speed = 0;
				}
			}
		} else {
			// In game type 0 only the currently controlled racer reacts: racers[2] normally, or
			// racers[0] when controlSwapped is set. In game type 5, racers[2] is skipped.
			if (Game.gameType == 0 && (Game.controlSwapped || Game.racers[2] == null || this != Game.racers[2])
					&& (!Game.controlSwapped || Game.racers[0] == null || this != Game.racers[0])) {
				return;
			}
			if (Game.gameType == 5 && Game.racers[2] != null && this == Game.racers[2]) {
				return;
			}
			if (Game.pressedButton == 6) {
				this.posX = limitX;
				this.speed = 0;
				wasReset = true;
			}
			if (Game.pressedButton == 7) {
				this.posX = limitX;
				this.speed = 0;
				wasReset = true;
			}
			if (this.posX - (this.width >> 1) < 1792) {
				this.posX = (this.width >> 1) + 1792;
				this.speed = 0;
				limitX = 0;
			}
			if (this.posX + (this.width >> 1) > 90112) {
				this.posX = 90112 - (this.width >> 1);
				this.speed = 0;
				limitX = 0;
			}
		}
	}

	static {
		// This starts equal to the spawn x, pixel 180.
		limitX = 46080;
		wasReset = false;
	}
}
