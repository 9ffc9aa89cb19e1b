/*
 * Models one piece on the game board. The constructor reads its properties from
 * GameCanvas.pieceData and typeData, and update, draw and the hit helpers then act on it each
 * frame. Unlinked units sit on whole tile coordinates, moved by a floor layout offset when floor
 * is above 0. Units with linkedIndex >= 0 keep tileX and tileY as 8-bit fixed point board
 * coordinates, take their motion rules from a Sprite in GameCanvas.linkedObjects, and move by
 * shiftX and shiftY. A positive timer counts down once per update, and reaching 0 calls explode,
 * which scores, spawns effects and bonuses and releases the map code. One tile is 7 pixels, which
 * is 1792 in fixed point, and the board origin at pixel (20, 40) is 5120 and 10240.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit {

	/**
	 * -1 for a unit that stays on its tiles. A value of 0 or more indexes
	 * GameCanvas.linkedObjects, and then tileX and tileY hold fixed point board coordinates
	 * instead of tile numbers.
	 */
	public int linkedIndex;
	public Sprite sprite;
	/**
	 * -1 while idle. When positive, update decrements it, and reaching 0 makes update call explode
	 * and makes draw restore the background instead of drawing the piece.
	 */
	public int timer;
	public int combo;
	/**
	 * Value written into map cells by markOnMap and cleared to -1 by clearMapCells. Unlinked
	 * drawTiles repaints only the cells holding it or -1.
	 */
	public int mapCode;
	/**
	 * stats[0] is the piece kind that the whole class switches on; for example 6 to 9 are the
	 * diagonal kinds of computeSlope and 11 is hollow in markOnMap and countTiles. stats[0] and
	 * stats[3] stay -1 when typeIndex is negative.
	 */
	public int[] stats;
	public int type;
	public boolean hasExploded = false;
	public boolean active;
	public int typeIndex;
	public int strength;
	public int tileX;
	public int tileY;
	public int width;
	public int height;
	public boolean isLarge;
	public int floor;
	/**
	 * While true, the unlinked branch of draw paints the piece body; upgrade sets it again after
	 * changing the piece.
	 */
	public boolean dirty;
	public boolean isAlt;
	public Sprite extraSprite;
	public Sprite overlay;
	/**
	 * Four pending bonus values, allocated only when typeIndex >= 0. explode spawns slot 0, and
	 * takeBonus hands out the first non-zero slot.
	 */
	public int[] bonusQueue;
	public int bonusCount;
	public int heading;
	/**
	 * Fixed point displacement of a linked unit from tileX and tileY; the prev values hold the
	 * start of the frame so moveAndCollide can replay the move.
	 */
	public int shiftX = 0;
	public int shiftY = 0;
	public int prevShiftX = 0;
	public int prevShiftY = 0;
	/**
	 * Horizontal value that updateLinked eases shiftX toward.
	 */
	public int targetX = 0;
	/**
	 * applyVerticalMotion moves shiftY toward this value and reflects it to make a bounce, and
	 * pushByAngle subtracts from it.
	 */
	public int velocityY = 0;
	public int gridRow;
	public int gridCol;
	/**
	 * Line y = (slope * x >> 8) + intercept in fixed point board coordinates, set by computeSlope
	 * for stats[0] 6 to 9 and 0 otherwise.
	 */
	public int slope;
	public int intercept;
	public boolean hasSlopeX;
	public boolean hasSlopeY;
	public int idleTime;
	public boolean skipDraw;
	public boolean breakable;
	public int orbitRadius;
	public boolean bonusReady;
	public boolean solid;

	/**
	 * A negative typeIndex gives a unit with no stats, no bonus queue and no sprite, with stats[0]
	 * left at -1.
	 */
	public Unit(int tileX, int tileY, int width, int height, int typeIndex) {
		this.stats = new int[4];
		this.stats[0] = -1;
		this.stats[3] = -1;
		this.tileX = tileX;
		this.tileY = tileY;
		this.width = width;
		this.height = height;
		this.orbitRadius = 0;
		this.heading = 0;
		this.floor = 0;
		this.typeIndex = typeIndex;
		this.active = false;
		this.dirty = true;
		this.linkedIndex = -1;
		this.bonusReady = false;
		this.combo = 0;
		this.isAlt = false;
		this.isLarge = false;
		this.skipDraw = false;
		this.gridRow = -1;
		this.gridCol = -1;
		this.idleTime = 0;
		this.solid = true;
		if (this.typeIndex >= 0) {
			this.loadStats();
			this.bonusQueue = new int[4];
			this.breakable = true;
			// Types 8, 9 and 12 and stats[0] 22 are not breakable. stats[0] 19 is checked
			// afterwards, so it is breakable even if its type is one of those.
			if (this.type == 8 || this.type == 9 || this.type == 12 || this.stats[0] == 22) {
				this.breakable = false;
			}
			if (this.stats[0] == 19) {
				this.breakable = true;
			}
			if (this.type == 13) {
				this.skipDraw = true;
			}
		}
		this.bonusCount = 4;
		this.timer = -1;
		this.mapCode = -1;
		// A sprite is made only when pieceData column 8 is not negative, and its image number is
		// 69 plus that value. Kinds 20, 12, 13 and 14 are large and are centred on the footprint;
		// the others pass pieceData column 9 as the first array entry and sit at the top-left
		// tile.
		if (this.typeIndex >= 0 && GameCanvas.pieceData[this.typeIndex][8] >= 0) {
			if (this.stats[0] == 20 || this.stats[0] == 12 || this.stats[0] == 13 || this.stats[0] == 14) {
				this.isLarge = true;
				this.sprite = new Sprite((byte) 1, 0, 0, new int[]{0, 0, 1},
						(short) (69 + GameCanvas.pieceData[this.typeIndex][8]));
			} else {
				this.sprite = new Sprite((byte) 1, 0, 0,
						new int[]{GameCanvas.pieceData[this.typeIndex][9], 0, 1},
						(short) (69 + GameCanvas.pieceData[this.typeIndex][8]));
			}
			if (this.floor == 0) {
				if (this.isLarge) {
					// The summed constants give pixel tileX * 7 + 20 and tileY * 7 + 40, which is
					// then shifted into fixed point. For example, tileX 3 gives pixel 41, or
					// 10496.
					this.sprite.setPosition(
							(this.tileX * 7 + this.width * 7 / 2 + 8 + 12 << 8), (this.tileY * 7
									+ this.height * 7 / 2 + 27 - 6 + 13 + 6 << 8));
				} else {
					this.sprite.setPosition(
							(this.tileX * 7 + 8 + 12 << 8),
							(this.tileY * 7 + 27 - 6 + 13 + 6 << 8));
				}
			}
		}
		// Needs stats[0], so it runs after loadStats. With typeIndex negative, stats[0] is -1 and
		// the line stays zero.
		this.computeSlope();
	}

	/**
	 * type must be read first because strength and stats[3] come from that type's row in typeData.
	 * upgrade calls this again after changing typeIndex.
	 */
	private void loadStats() {
		this.type = GameCanvas.pieceData[this.typeIndex][3];
		this.strength = GameCanvas.typeData[this.type][1];
		this.stats[0] = GameCanvas.pieceData[this.typeIndex][5];
		this.stats[1] = GameCanvas.pieceData[this.typeIndex][14];
		this.stats[2] = GameCanvas.pieceData[this.typeIndex][15];
		this.stats[3] = GameCanvas.typeData[this.type][3];
	}

	/**
	 * Finds where this piece's code appears in GameCanvas.pieceGrid and leaves gridRow and gridCol
	 * at -1 when it is absent. drawAt passes them on to drawPiece.
	 */
	private void locateOnGrid() {
		this.gridRow = -1;
		this.gridCol = -1;
		short[][] grid = GameCanvas.pieceGrid;
		byte[] codes = GameCanvas.pieceCodes;
		// The code is column 1 XORed with column 2 moved up four bits. For example, 3 and 2 give
		// 0x23.
		byte low = (byte) GameCanvas.pieceData[this.typeIndex][1];
		byte high = (byte) ((byte) GameCanvas.pieceData[this.typeIndex][2] << 4);
		byte code = (byte) (low ^ high);
		// Grid values are 1-based indexes into pieceCodes, with 0 for an empty cell. Because the
		// scan runs row by row, the last matching cell wins.
		for (int row = 0; row < grid.length; ++row) {
			for (int col = 0; col < grid[0].length; ++col) {
				if ((grid[row][col] & 255) > 0
						&& (codes[(grid[row][col] & 255) - 1] & 255) == (code & 255)) {
					this.gridRow = row;
					this.gridCol = col;
				}
			}
		}

	}

	private void explode() {
		// update keeps calling this while timer is 0, so hasExploded makes the scoring and
		// spawning happen once.
		if (!this.hasExploded) {
			this.hasExploded = true;
			++GameCanvas.destroyedCount;
			switch (this.type) {
				case 2 :
					GameCanvas.addScore(600L);
					break;
				case 6 :
					GameCanvas.addScore(300L);
					break;
				case 10 :
				case 11 :
					GameCanvas.addScore(900L);
					break;
				case 13 :
					GameCanvas.addScore(3000L);
			}
			// Fixed point screen centre of the footprint. For example, tileX 3 and width 4 give
			// 5120 + 5 * 1792 = 14080, which is pixel 55.
			int centerX = 5120 + ((this.tileX + (this.width >> 1)) * 1792);
			int centerY = 10240 + ((this.tileY + (this.height >> 1)) * 1792);
			if (this.linkedIndex >= 0) {
				// linked units keep their position in fixed point already
				centerX = 5120 + this.tileX + (this.width >> 1) * 1792;
				centerY = 10240 + this.tileY + (this.height >> 1) * 1792;
			} else if (this.floor > 0) {
				centerX += GameCanvas.floorLayouts[this.floor - 1][13];
				centerY += GameCanvas.floorLayouts[this.floor - 1][14];
			}

			// width >> 1 rounds down, so an odd size adds half a tile. Width 3 then lands 1.5
			// tiles in from the left edge.
			if ((this.width & 1) != 0) {
				centerX += 896;
			}

			if ((this.height & 1) != 0) {
				centerY += 896;
			}

			// Releases this unit's code in the shared tile map.
			GameCanvas.releaseMapCode(this.mapCode, GameCanvas.tileMap);
			// Effect 64 appears for large combos and for kinds 20 and 19, whatever the type.
			if (this.combo > 6 || this.stats[0] == 20
					|| this.stats[0] == 19) {
				GameCanvas.spawnEffect((short) 64, 0, 0, centerX, centerY);
			}
			// The combo text is loaded as UTF-8 and followed by the number. The fourth argument is
			// 2 above combo 10 and 6 otherwise, and any exception, such as an unsupported
			// encoding, skips the message.
			if (this.combo > 2) {
				try {
					if (this.combo > 10) {
						GameCanvas.showMessage(new String(GameCanvas.loadText(58), "UTF-8") + this.combo, GameCanvas.themes[GameCanvas.themeIndex][3], 2,
								false, GameCanvas.fonts[0]);
					} else {
						GameCanvas.showMessage(
								new String(GameCanvas.loadText(58), "UTF-8") + this.combo,
								GameCanvas.themes[GameCanvas.themeIndex][3], 6, false,
								GameCanvas.fonts[0]);
					}
				} catch (Exception ignored) {
				}
			}
			// A bonus size comes from the footprint count. A solid 4x4 has 16 cells and gives
			// bonus 1, and fewer than 8 cells give none.
			if (this.bonusReady) {
				int tiles;
				if ((tiles = this.countTiles()) >= 14) {
					GameCanvas.spawnBonus(1, centerX, centerY, 0, 0,this.solid);
				} else if (tiles >= 12) {
					GameCanvas.spawnBonus(4, centerX, centerY, 0, 0,this.solid);
				} else if (tiles >= 10) {
					GameCanvas.spawnBonus(3, centerX, centerY, 0, 0,this.solid);
				} else if (tiles >= 8) {
					GameCanvas.spawnBonus(8, centerX, centerY, 0, 0,this.solid);
				}
			}
			// With the sprite gone, draw and update skip it from now on.
			this.sprite = null;
			if (this.bonusQueue[0] > 0) {
				// Values of 80 or more are lowered by 12 before spawning. For example, 85 spawns
				// 73.
				if (this.bonusQueue[0] >= 80) {
					this.bonusQueue[0] -= 12;
				}
				// For linked units the centre comes from the fixed point position plus shift,
				// without the odd-size half tile. Unlinked units spawn one tile below the centre.
				if (this.linkedIndex >= 0) {
					GameCanvas.spawnBonus(
							this.bonusQueue[0],
							5120 + this.tileX + this.shiftX + this.width * 1792
									/ 2, 10240 + this.tileY + this.shiftY
									+ this.height * 1792 / 2, 0, 0,this.solid);
				} else {
					GameCanvas.spawnBonus(this.bonusQueue[0], centerX,
							centerY + 1792, 0, 0,this.solid);
				}
			}

			// Only slot 0 is cleared, so takeBonus can still return the others.
			this.bonusQueue[0] = 0;
		}
	}

	/**
	 * Maps are indexed [x][y]. Floor units use their floor's map instead of the main tile map.
	 */
	private void clearMapCells() {
		short[][] map = GameCanvas.tileMap;
		if (this.floor > 0) {
			map = GameCanvas.floorMaps[this.floor - 1];
		}
		for (int column = 0; column < map.length; ++column) {
			for (int row = 0; row < map[0].length; ++row) {
				if (map[column][row] == this.mapCode) {
					map[column][row] = -1;
				}
			}
		}

	}

	/**
	 * The clip limits drawing to the board: the full 320 width on wide screens, with a height that
	 * follows visibleRows, or the fixed 162x170 area at (20, 40) otherwise.
	 */
	public final void draw(Graphics g) {
		if (GameCanvas.wideScreen) {
			GameCanvas.bufferGraphics.setClip(0, 0, 320, 47 + GameCanvas.visibleRows * 7);
			g.setClip(0, 0, 320, 47 + GameCanvas.visibleRows * 7);
		} else {
			GameCanvas.bufferGraphics.setClip(20, 40, 162, 170);
			g.setClip(20, 40, 162, 170);

		}
		// Linked units on wide screens use the taller clip only in game state 24.
		if (this.linkedIndex >= 0) {
			if (GameCanvas.wideScreen) {
				if (GameCanvas.gameState == 24) {
					GameCanvas.bufferGraphics.setClip(0, 0, 320, 47 + GameCanvas.visibleRows
							* 7);
					g.setClip(0, 0, 320, 47 + GameCanvas.visibleRows * 7);
				} else {
					GameCanvas.bufferGraphics.setClip(0, 0, 320, 40 + GameCanvas.visibleRows
							* 7);
					g.setClip(0, 0, 320, 40 + GameCanvas.visibleRows * 7);
				}

			}
			// Linked units are drawn at their moving fixed point position every frame. Kind 19
			// draws its strip body instead of the piece and sprite.
			if (this.timer != 0) {
				if (this.stats[0] == 19) {
					this.drawBody(g, 20 + (this.tileX + this.shiftX >> 8), 40 + (this.tileY + this.shiftY >> 8));
				} else {
					this.drawAtTile(g);
					if (this.sprite != null) {
						if (this.isLarge) {
							this.sprite.setPosition(
									this.tileX + this.shiftX
											+ (this.width * 1792 >> 1) + 5120,
									this.tileY + (this.height * 1792 >> 1)
											+ this.shiftY + 10240);
						} else {
							this.sprite.setPosition(this.tileX + this.shiftX + 5120,
									this.tileY + this.shiftY + 10240);
						}
						this.sprite.draw(g);
					}
				}
			} else {

				this.drawTiles(g);
			}
		} else {
			// skipDraw is set for type 13 in the constructor, so such units draw nothing.
			if (this.skipDraw) {
				return;
			}
			// A finished unit repaints the background over its cells and then frees them on the
			// map.
			if (this.timer == 0) {
				this.drawTiles(g);
				if (this.floor > 0) {
					this.dirty = false;
				}

				this.clearMapCells();
			} else {
				// Units on floor 0 that are unlinked and not type 12 are drawn once into the back
				// buffer, after which dirty is cleared. Floor and type 12 units are drawn straight
				// to g, so they stay dirty and are drawn again every frame.
				if (this.dirty) {
					if (this.type != 12 && this.floor == 0) {
						this.drawAt(GameCanvas.bufferGraphics, this.tileX * 7 + 8 + 12,
								this.tileY * 7 + 27 - 6 + 13 + 6);
					} else {
						this.drawAt(g, this.tileX * 7 + 8 + 12,
								this.tileY * 7 + 27 - 6 + 13 + 6);
					}
				}
				if (this.floor == 0 && this.type != 12 && this.linkedIndex == -1) {
					this.dirty = false;
				}
				// For wide screens the clip is set again after Aura.draw, with the taller height
				// in state 24.
				Aura.draw(g);
				if (GameCanvas.wideScreen) {
					if (GameCanvas.gameState == 24) {
						GameCanvas.bufferGraphics.setClip(0, 0, 320, 47 + GameCanvas.visibleRows
								* 7);

						g.setClip(0, 0, 320,
								47 + GameCanvas.visibleRows * 7);
					} else {
						GameCanvas.bufferGraphics.setClip(0, 0, 320, 40 + GameCanvas.visibleRows
								* 7);

						g.setClip(0, 0, 320, 40 + GameCanvas.visibleRows * 7);
					}
				}
				if (this.stats[0] == 19) {
					this.drawBody(g, this.tileX * 7 + 8 + 12, this.tileY * 7 + 27 - 6 + 13 + 6);
				}
				// An overlay takes the sprite's place until update drops it when its lifetime
				// reaches 0.
				if (this.overlay != null) {
					this.overlay.draw(g);
				} else if (this.sprite != null) {
					// Floor units recompute the sprite position every frame by adding the floor
					// layout offsets, which are already fixed point. Floor 0 sprites keep the
					// position set in the constructor.
					if (this.floor > 0) {
						if (this.isLarge) {
							this.sprite.setPosition(
									(this.tileX * 7 + this.width * 7
											/ 2 + 8 + 12 << 8)
											+ GameCanvas.floorLayouts[this.floor - 1][13],
									(this.tileY * 7 + this.height * 7
											/ 2 + 27 - 6 + 13 + 6 << 8)
											+ GameCanvas.floorLayouts[this.floor - 1][14]);
						} else {

							this.sprite.setPosition(
									(this.tileX * 7 + 8 + 12 << 8)
											+ GameCanvas.floorLayouts[this.floor - 1][13],
									(this.tileY * 7 + 27 - 6 + 13 + 6 << 8)
											+ GameCanvas.floorLayouts[this.floor - 1][14]);
						}
					}

					this.sprite.draw(g);
				}

				if (this.extraSprite != null) {
					this.extraSprite.draw(g);
				}

			}
		}
	}

	/**
	 * The palette from the current theme applies only while the timer is not 0. Floor offsets are
	 * fixed point, so they are shifted down to pixels before they are added.
	 */
	public final void drawAt(Graphics g, int x, int y) {
		GameCanvas.activeSheet = GameCanvas.sheets[58];
		if (this.timer != 0) {
			GameCanvas.sheets[58].setPalette(GameCanvas.themes[GameCanvas.themeIndex][5]);
		}
		if (this.floor != 0) {
			x += GameCanvas.floorLayouts[this.floor - 1][13] >> 8;
			y += GameCanvas.floorLayouts[this.floor - 1][14] >> 8;
		}

		GameCanvas.drawPiece(g, GameCanvas.pieceData[this.typeIndex][1], GameCanvas.pieceData[this.typeIndex][2], x, y, this.width,
				this.height, this.gridRow, this.gridCol);
	}

	private void drawAtTile(Graphics g) {
		// Linked coordinates are fixed point, so position plus shift is shifted down to pixels and
		// moved by the board origin.
		this.drawAt(g, 20 + (this.tileX + this.shiftX >> 8), 40 + (this.tileY + this.shiftY >> 8));
	}

	public final void drawTiles(Graphics g) {
		int row;
		int column;
		// Background repair happens only on small screens. Each footprint cell that still holds
		// this unit's code, or -1, gets a 7x7 clip and a redraw of the background image into the
		// back buffer, so neighbouring units' cells are left alone.
		if (!GameCanvas.wideScreen) {
			if (this.linkedIndex == -1) {
				for (column = 0; column < this.width; ++column) {
					for (row = 0; row < this.height; ++row) {
						if (GameCanvas.tileMap[this.tileX + column][this.tileY
								+ row] == this.mapCode
								|| GameCanvas.tileMap[this.tileX + column][this.tileY
										+ row] == -1) {
							GameCanvas.bufferGraphics.setClip(20 + (this.tileX + column) * 7,
									40 + (this.tileY + row) * 7, 7, 7);

							GameCanvas.bufferGraphics
									.drawImage(GameCanvas.backgroundImage, 20, 40, 0);
						}
					}
				}

				// Restores the board clip and palette 0 when a target is given. Linked units only
				// reset the palette.
				if (g != null) {
					g.setClip(20, 40, 162, 170);
					GameCanvas.sheets[58].setPalette(0);
				}
			} else if (g != null) {
				GameCanvas.sheets[58].setPalette(0);
			}
		}

		// Finishing a kind 12 or 13 unit sets the global switchState to 0 or 1, on every screen
		// type.
		if (this.stats[0] == 12) {
			GameCanvas.switchState = 0;
		} else if (this.stats[0] == 13) {
			GameCanvas.switchState = 1;
		}
	}

	/**
	 * Draws one strip frame per column from sheet 78: frame 0 on the left, 2 on the right and 1
	 * between, moved up by 9 when isAlt is set. Width 4 gives 0, 1, 1, 2, and width 1 gives only
	 * 0.
	 */
	private void drawBody(Graphics g, int x, int y) {
		if (this.floor != 0) {
			x += GameCanvas.floorLayouts[this.floor - 1][13] >> 8;
			y += GameCanvas.floorLayouts[this.floor - 1][14] >> 8;
		}

		int frameBase = 0;
		if (this.isAlt) {
			frameBase = 9;
		}

		int frame = 0;

		// left cap, middle pieces and right cap
		for (int column = 0; column < this.width; ++column) {
			if (column == 0) {
				frame = 0;
			} else if (column == this.width - 1) {
				frame = 2;
			} else {
				frame = 1;
			}

			GameCanvas.sheets[78].drawFrame(g, frameBase + frame, x + column * 7, y, 0);
		}

	}

	public final void update() {
		// Status icons are drawn for every unit, including types 12 and 13, which otherwise do not
		// update.
		this.drawStatusIcons();
		if (this.type != 12 && this.type != 13) {
			if (this.linkedIndex >= 0) {
				this.updateLinked();
			} else {
				if (this.timer > 0) {
					--this.timer;
				}

				// An overlay's animation replaces the sprite's, and the overlay is dropped once
				// its lifetime reaches 0.
				if (this.overlay != null) {
					this.overlay.update();
					if (this.overlay.lifetime == 0) {
						this.overlay = null;
					}
				} else if (this.sprite != null) {
					this.sprite.update();
				}

				if (this.extraSprite != null) {
					this.extraSprite.update();
					if (this.extraSprite.lifetime == 0) {
						this.extraSprite = null;
					}
				}

				if (this.timer == 0) {
					this.explode();
				}
			}
		}
	}

	/**
	 * Saves the shift first, because moveAndCollide replays the motion from those values.
	 */
	private void updateLinked() {
		this.prevShiftX = this.shiftX;
		this.prevShiftY = this.shiftY;
		Sprite linked = GameCanvas.linkedObjects[this.linkedIndex];
		if (GameCanvas.physicsActive) {
			// Motion mode 3 only watches the position: once the top passes screen pixel 184 (47104
			// >> 8), game mode 2 finishes the level and the other modes move to state 3.
			if (linked.props[0] == 3) {
				if (this.tileY + 10240 > 47104) {
					if (GameCanvas.gameMode == 2) {
						GameCanvas.finishLevel();
					} else {
						GameCanvas.nextState = 3;
					}
				}
			} else {
				this.applyVerticalMotion();
				int step;
				// Horizontal easing runs only when props[7] is 1.
				if (linked.props[7] == 1) {
					// In mode 0, shiftY follows a fifth of |shiftX|, and the sign of props[12]
					// picks the side. For example, shiftX -1000 gives 200 when props[12] is
					// negative and -200 otherwise.
					if (linked.props[0] == 0) {
						if (linked.props[12] < 0) {
							this.shiftY = (this.shiftX / 5 < 0
									? -(this.shiftX / 5)
									: this.shiftX / 5);
						} else {
							this.shiftY = -(this.shiftX / 5 < 0
									? -(this.shiftX / 5)
									: this.shiftX / 5);
						}
					}
					// Eases shiftX a quarter of the remaining gap each frame, but never more than
					// props[3] pixels. For example, a gap of 4096 with props[3] = 2 gives a step
					// of 1024, which is capped to 512.
					if (this.targetX > this.shiftX) {
						if (((step = this.targetX - this.shiftX >> 2) < 0
								? -step
								: step) > linked.props[3] << 8) {
							this.shiftX = this.shiftX
									+ (step < 0 ? -linked.props[3] << 8 : linked.props[3] << 8);
						} else {
							this.shiftX = this.shiftX + (this.targetX - this.shiftX >> 2);
						}
					} else if (this.targetX < this.shiftX) {
						if (((step = this.targetX - this.shiftX >> 2) < 0
								? -step
								: step) > linked.props[3] << 8) {
							this.shiftX = this.shiftX
									+ (step < 0 ? -linked.props[3] << 8 : linked.props[3] << 8);
						} else {
							this.shiftX = this.shiftX + (this.targetX - this.shiftX >> 2);
						}
					}

					// In mode 0, a target within 2 pixels (512) snaps both values to 0 so the unit
					// comes to rest.
					if (linked.props[0] == 0
							&& (this.targetX < 0 ? -this.targetX : this.targetX) < 512) {
						this.targetX = 0;
						this.shiftX = 0;
					}

					// When props[16] is 1 the target swings to the other side and shrinks by
					// props[10] percent each frame. For example, 5000 with props[10] 20 becomes
					// -4000.
					if (linked.props[16] == 1) {
						this.targetX = -(this.targetX
								* (100 - linked.props[10]) / 100);
					}
				}

				// The move is checked against projectiles before units are crushed at the new
				// position.
				this.moveAndCollide(this.prevShiftX, this.prevShiftY);
				this.crushEntities();
			}
		}
		// The countdown and explode run even while physics is paused.
		if (this.timer > 0) {
			--this.timer;
		}

		if (this.timer == 0) {
			this.explode();
		}

		if (this.sprite != null) {
			this.sprite.update();
		}
	}

	/**
	 * Runs only when projectiles exist and the mode is 0 or 1. It rewinds to the start position
	 * and replays the move in sub-steps, and the first overlap sets props[15] to 1 and leaves the
	 * unit at the overlapping step.
	 */
	private void moveAndCollide(int startX, int startY) {
		int motion;
		if (GameCanvas.projectileCount > 0
				&& ((motion = GameCanvas.linkedObjects[this.linkedIndex].props[0]) == 0 || motion == 1)) {
			int deltaX = this.shiftX - startX;
			int deltaY = this.shiftY - startY;
			int totalX = deltaX;
			int totalY = deltaY;
			int movedX = 0;
			int movedY = 0;
			this.shiftX = startX;
			this.shiftY = startY;

			Projectile projectile;
			for (int index = 0; index < GameCanvas.projectileCount; ++index) {
				// Projectile positions are screen fixed point centres, so the radius and board
				// origin are subtracted to get a top-left corner in the unit's coordinates.
				if (this.overlaps((projectile = GameCanvas.projectiles[index]).x
						- projectile.radius - 5120, projectile.y - projectile.radius - 10240,
						projectile.size)) {
					GameCanvas.linkedObjects[this.linkedIndex].props[15] = 1;
					return;
				}
			}

			// move in steps of at most one tile so no projectile is skipped
			int steps = 1 + (deltaX / 1792 < 0 ? -(deltaX / 1792) : deltaX
					/ 1792);
			int stepsY = 1 + (deltaY / 1792 < 0 ? -(deltaY / 1792) : deltaY / 1792);
			if (steps < stepsY) {
				steps = stepsY;
			}

			int stepX = deltaX / steps;
			int stepY = deltaY / steps;

			for (int step = 0; step < steps; ++step) {
				this.shiftX += stepX;
				this.shiftY += stepY;
				movedX += stepX;
				movedY += stepY;

				for (int index = 0; index < GameCanvas.projectileCount; ++index) {
					if (this.overlaps(
							(projectile = GameCanvas.projectiles[index]).x
									- projectile.radius - 5120,
							projectile.y - projectile.radius - 10240, projectile.size)) {
						GameCanvas.linkedObjects[this.linkedIndex].props[15] = 1;
						return;
					}
				}
			}

			// Integer division can leave a remainder. In the example, 3 * 1333 = 3999, so the last
			// 1 is applied and checked here.
			if (totalX != movedX || totalY != movedY) {
				this.shiftX = this.shiftX + (totalX - movedX);
				this.shiftY = this.shiftY + (totalY - movedY);

				for (int index = 0; index < GameCanvas.projectileCount; ++index) {
					if (this.overlaps((projectile = GameCanvas.projectiles[index]).x
							- projectile.radius - 5120, projectile.y - projectile.radius - 10240,
							projectile.size)) {
						GameCanvas.linkedObjects[this.linkedIndex].props[15] = 1;
						return;
					}
				}

			}
		}

	}

	/**
	 * Active in modes 2 and 4, or whenever the unit is displaced. Each idle, unlinked unit whose
	 * tile footprint meets this unit is hit, and both hitUnit calls deal 50 and 5.
	 */
	private void crushEntities() {
		if (GameCanvas.linkedObjects[this.linkedIndex].props[0] == 2 || GameCanvas.linkedObjects[this.linkedIndex].props[0] == 4
				|| this.shiftX != 0
				|| this.shiftY != 0) {
			Unit other = null;

			for (int index = 0; index < GameCanvas.unitCount; ++index) {
				// This unit's rectangle is shrunk by 1 on every side, so units that only touch
				// edges are not crushed.
				if ((other = GameCanvas.units[index]) != null
						&& other.timer == -1 && other.linkedIndex == -1
						&& GameCanvas.rectsIntersect(other.tileX * 1792,
								other.tileY * 1792, other.width * 1792,
								other.height * 1792,
								this.tileX + this.shiftX + 1,
								this.tileY + this.shiftY + 1,
								this.width * 1792 - 2, this.height * 1792 - 2)) {
					GameCanvas.hitUnit(this.mapCode, null, 50, 5);
					GameCanvas.hitUnit(index, null, 50, 5);
					// A unit whose timer was set to 0 by the hit explodes at once instead of
					// waiting for its own update.
					if (GameCanvas.units[index].timer == 0) {
						GameCanvas.units[index].explode();
					}
				}
			}

		}
	}

	/**
	 * Only mode 1 moves vertically.
	 */
	private void applyVerticalMotion() {
		Sprite linked;
		if ((linked = GameCanvas.linkedObjects[this.linkedIndex]).props[0] == 1) {
			int previous = this.shiftY;
			// Moves shiftY toward velocityY by a step scaled with frameTime, snapping to
			// velocityY so it never passes it.
			if (this.velocityY > this.shiftY) {
				// The step is frameTime * velocityY / 200. For example, frameTime 50 and velocityY
				// 2000 move shiftY 500 per call, reaching 2000 after four calls.
				this.shiftY = (int) (this.shiftY
						+ GameCanvas.frameTime * this.velocityY / 200L);
				if (this.velocityY <= this.shiftY) {
					this.shiftY = this.velocityY;
				}
			} else if (this.velocityY < this.shiftY) {
				this.shiftY = (int) (this.shiftY
						+ GameCanvas.frameTime * this.velocityY / 200L);
				if (this.velocityY >= this.shiftY) {
					this.shiftY = this.velocityY;
				}
			}

			// Also snaps when shiftY ends up beyond velocityY on velocityY's side of zero. This
			// covers a step that went the wrong way because the signs differed.
			if (this.velocityY >= 0 && this.shiftY > this.velocityY
					|| this.velocityY <= 0
					&& this.shiftY < this.velocityY) {
				this.shiftY = this.velocityY;
			}

			// Once shiftY has reached velocityY (within 3 pixels) and has stopped moving,
			// velocityY is reflected and shrunk by props[10] percent. That makes the bounce.
			if ((this.velocityY - this.shiftY < 0
					? -(this.velocityY - this.shiftY)
					: this.velocityY - this.shiftY) < 768 && previous == this.shiftY) {
				this.velocityY = -(this.velocityY
						* (100 - linked.props[10]) / 100);
			}

			// Settles when both values are small: velocityY under 3 pixels and shiftY under 1
			// pixel.
			if ((this.velocityY < 0 ? -this.velocityY : this.velocityY) < 768
					&& (this.shiftY < 0 ? -this.shiftY : this.shiftY) < 256) {
				this.velocityY = 0;
				this.shiftY = 0;
			}

			// velocityY is capped at twice props[5] in either direction. For example, props[5]
			// 1000 limits it to plus or minus 2000.
			if (this.velocityY > 0) {
				if (this.velocityY > linked.props[5] << 1) {
					this.velocityY = linked.props[5] << 1;
				}
			} else if (this.velocityY < 0
					&& this.velocityY < -(linked.props[5] << 1)) {
				this.velocityY = -(linked.props[5] << 1);
			}

		}
	}

	/**
	 * Needs linkedIndex >= 0. sin and cos return 12-bit fixed point (4096 is 1), so props[5] *
	 * value >> 12 scales the push strength.
	 */
	public final void pushByAngle(int angle) {
		if (GameCanvas.linkedObjects[this.linkedIndex].props[0] == 0) {
			GameCanvas.linkedObjects[this.linkedIndex].pushHorizontal(
					GameCanvas.linkedObjects[this.linkedIndex].props[5] * GameCanvas.cos(angle) >> 12, this.mapCode);
		} else if (GameCanvas.linkedObjects[this.linkedIndex].props[0] == 1) {
			this.velocityY -= GameCanvas.linkedObjects[this.linkedIndex].props[5] * GameCanvas.sin(angle) >> 12;
			GameCanvas.linkedObjects[this.linkedIndex].pushVertical(this.velocityY, this.mapCode);
		} else if ((GameCanvas.linkedObjects[this.linkedIndex].props[0] == 2
				|| GameCanvas.linkedObjects[this.linkedIndex].props[0] == 4)
				&& (GameCanvas.linkedObjects[this.linkedIndex].props[3] == 0
						|| GameCanvas.linkedObjects[this.linkedIndex].props[10] != 0)) {
			// Rotating modes 2 and 4 take a force from the sine of the angle between the hit and
			// heading. For example, props[5] 300 and a force of 2048 give props[6] 150.
			int force = GameCanvas.sin(GameCanvas.angleDifference(angle, this.heading));
			GameCanvas.linkedObjects[this.linkedIndex].props[6] = GameCanvas.linkedObjects[this.linkedIndex].props[5] * force >> 12;
			if (GameCanvas.linkedObjects[this.linkedIndex].props[0] == 4) {

				// In mode 4, every mode-4 linked object gets the same force, scaled by its own
				// props[5].
				for (int index = 0; index < GameCanvas.linkedObjects.length; ++index) {
					if (GameCanvas.linkedObjects[index] != null
							&& GameCanvas.linkedObjects[index].props[0] == 4) {
						GameCanvas.linkedObjects[index].props[6] = GameCanvas.linkedObjects[index].props[5] * force
								>> 12;
					}
				}
			}
		}

	}

	/**
	 * True for types 8, 9 and 12 and for kinds 3 and 15 to 18.
	 */
	public final boolean isBlocking() {
		if (this.type == 8 || this.type == 9 || this.stats[0] == 3 || this.type == 12) {
			return true;
		} else {
			switch (this.stats[0]) {
				case 15 :
				case 16 :
				case 17 :
				case 18 :
					return true;
				default :
					return false;
			}
		}
	}

	private void drawIcon(int icon) {
		// Converts the fixed point bounds to screen pixels and covers the whole footprint.
		GameCanvas.drawIndicator(20 + (this.getLeftX() >> 8), 40 + (this.getTopY() >> 8), this.width * 7, this.height * 7,
				icon, null);
	}

	private void drawStatusIcons() {
		// Icons are skipped when effectsLevel is below 1. A unit can show one icon from its type
		// and one from its kind.
		if (GameCanvas.effectsLevel < 1) {
			return;
		}
		switch (this.type) {
			case 0 :
			case 1 :
			case 4 :
			case 5 :
			case 6 :
			case 7 :
				// Footprints of more than 12 counted cells get icon 20, so a hollow 4x4 with
				// exactly 12 cells does not.
				if (this.countTiles() > 12) {
					this.drawIcon(20);
				}
				break;
			case 2 :
			case 3 :
				this.drawIcon(8);
				if (this.countTiles() > 12) {
					this.drawIcon(20);
				}
				break;
			case 8 :
				this.drawIcon(11);
		}
		switch (this.stats[0]) {
			case 2 :
				this.drawIcon(10);
				return;
			case 3 :
				this.drawIcon(14);
				return;
			case 4 :
			case 5 :
				this.drawIcon(13);
				return;
			case 6 :
			case 7 :
			case 8 :
			case 9 :
				return;
			case 10 :
				return;
			case 11 :
				return;
			case 12 :
			case 13 :
			case 14 :
				this.drawIcon(17);
				return;
			case 15 :
			case 16 :
			case 17 :
			case 18 :
				this.drawIcon(12);
				return;
			case 19 :
				this.drawIcon(16);
				break;
			case 21 :
				this.drawIcon(15);
		}
	}

	public final void upgrade() {
		// Only types 2 and 3 upgrade, and only while strength is 15 or less; strength 11 to 15 is
		// first lowered to 10.
		if (this.type == 2 || this.type == 3) {
			SoundPlayer.playSound(-2, 1);
			if (this.strength <= 15) {
				if (this.strength > 10) {
					this.strength = 10;
				}
				int previousIndex = this.typeIndex;
				// Looks up the matching piece for column 2 at level 3, and a negative result keeps
				// the old piece.
				this.typeIndex = GameCanvas.findPieceIndex(3, GameCanvas.pieceData[this.typeIndex][2]);
				if (this.typeIndex < 0) {
					this.typeIndex = previousIndex;
				} else {
					// loadStats reads strength again from the new type, replacing the clamped
					// value, and locateOnGrid follows the new piece code.
					this.loadStats();
					this.locateOnGrid();
				}
				this.dirty = true;
			}
		}
	}

	// line through the diagonal of a slope piece, slope in 8-bit fixed point
	private void computeSlope() {
		// Each kind picks a diagonal by start and end corner. For example, kind 6 at tile (0, 0),
		// 2 wide and 1 high, runs from (0, 0) to (3584, 1792), giving slope 128 (one half) and
		// intercept 0.
		this.hasSlopeX = false;
		this.hasSlopeY = false;
		this.slope = 0;
		this.intercept = 0;
		int left = this.tileX * 1792;
		int top = this.tileY * 1792;
		int spanX = this.width * 1792;
		int spanY = this.height * 1792;
		int startX;
		int startY;
		int endX;
		int endY;
		switch (this.stats[0]) {
			case 6 :
				startX = left;
				startY = top;
				endX = left + spanX;
				endY = top + spanY;
				break;
			case 7 :
				startX = left + spanX;
				startY = top;
				endX = left;
				endY = top + spanY;
				break;
			case 8 :
				startX = left + spanX;
				startY = top + spanY;
				endX = left;
				endY = top;
				break;
			case 9 :
				startX = left;
				startY = top + spanY;
				endX = left + spanX;
				endY = top;
				break;
			default :
				return;
		}
		// Kind 7 on the same footprint gives slope -128 and intercept 0 - (-458752 >> 8) = 1792.
		this.slope = (endY - startY << 8) / (endX - startX);
		this.intercept = startY - (this.slope * startX >> 8);
	}

	public final boolean crossedLine(int x, int y) {
		// Kinds 6 and 7 report points above the line (smaller y) and kinds 8 and 9 points below
		// it; other kinds always give false. For kind 6 above, x 1792 gives lineY 896, so y 500 is
		// true.
		int lineY = (this.slope * x >> 8) + this.intercept;
		switch (this.stats[0]) {
			case 6 :
				if (lineY > y) {
					return true;
				}
				break;
			case 7 :
				if (lineY > y) {
					return true;
				}
				break;
			case 8 :
				if (lineY < y) {
					return true;
				}
				break;
			case 9 :
				if (lineY < y) {
					return true;
				}
		}

		return false;
	}

	public final void onHit(Projectile projectile) {
		// Only linked units react. The projectile's y velocity is negated before its angle is
		// taken.
		if (this.linkedIndex >= 0) {
			this.pushByAngle(GameCanvas.angleOf(projectile.velocityX, -projectile.velocityY));
		}
	}

	public final boolean containsPoint(int x, int y) {
		// Bounds are inclusive and compared against tileX plus shift directly, so x and y must be
		// in the same units as tileX.
		if (0 <= (x -= this.tileX + this.shiftX) && x <= this.width * 1792
				&& 0 <= (y -= this.tileY + this.shiftY) && y <= this.height * 1792) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean overlaps(int x, int y, int size) {
		// Clips the square at (x, y) with side size to the unit's rectangle. Equal edges still
		// count as overlapping because only left > right or top > bottom reject.
		int left = this.tileX + this.shiftX < x
				? x
				: this.tileX + this.shiftX;
		int top = this.tileY + this.shiftY < y
				? y
				: this.tileY + this.shiftY;
		int right = this.tileX + this.shiftX + this.width * 1792 < x + size
				? this.tileX + this.shiftX + this.width * 1792
				: x + size;
		int bottom = this.tileY + this.shiftY + this.height * 1792 < y + size
				? this.tileY + this.shiftY + this.height * 1792
				: y + size;
		if (left > right) {
			return false;
		} else if (top > bottom) {
			return false;
		} else {
			return true;
		}
	}

	public final void markOnMap(short[][] map) {
		if (map == null) {
			return;
		}
		// Writes only cells inside the map's upper bounds. Kind 11 is hollow and marks only its
		// border cells.
		for (int column = 0; column < this.width; ++column) {
			for (int row = 0; row < this.height; ++row) {
				if ((this.tileX + column < map.length && this.tileY + row < map[0].length)
						&& (this.stats[0] != 11 || column == 0
								|| column == this.width - 1 || row == 0 || row == this.height - 1)) {
					map[this.tileX + column][this.tileY + row] = (short) this.mapCode;
				}
			}
		}
	}

	public final int countTiles() {
		int count = 0;
		for (int column = 0; column < this.width; ++column) {
			for (int row = 0; row < this.height; ++row) {
				// Counts the same cells markOnMap writes. For example, a hollow 4x3 counts 10 of
				// its 12 cells.
				if (this.stats[0] != 11 || row <= 0
						|| row >= this.height - 1 || column <= 0
						|| column >= this.width - 1) {
					++count;
				}
			}
		}
		return count;
	}

	private int getTopY() {
		// Board-relative fixed point edges without the screen origin. Linked units already store
		// fixed point, so their shift is not added; unlinked units add the floor offset.
		if (this.linkedIndex >= 0) {
			return this.tileY;
		} else {
			return this.floor == 0 ? this.tileY * 1792 : this.tileY * 1792 + GameCanvas.floorLayouts[this.floor - 1][14];

		}
	}

	private int getRightX() {
		if (this.linkedIndex >= 0) {
			return this.tileX + this.width * 1792;
		} else {
			return this.floor == 0 ? (this.tileX + this.width) * 1792 : (this.tileX + this.width)
					* 1792 + GameCanvas.floorLayouts[this.floor - 1][13];
		}
	}

	private int getBottomY() {
		if (this.linkedIndex >= 0) {
			return this.tileY + this.height * 1792;
		} else {
			return this.floor == 0 ? (this.tileY + this.height) * 1792 : (this.tileY + this.height)
					* 1792 + GameCanvas.floorLayouts[this.floor - 1][14];
		}
	}

	private int getLeftX() {
		if (this.linkedIndex >= 0) {
			return this.tileX;
		} else {
			return this.floor == 0 ? this.tileX * 1792 : this.tileX * 1792 + GameCanvas.floorLayouts[this.floor - 1][13];
		}
	}

	public final int getCenterX() {
		return this.getLeftX() + (this.width * 1792 >> 1);
	}

	public final int getCenterY() {
		return this.getTopY() + (this.height * 1792 >> 1);
	}

	public final boolean isInside(int x, int y) {
		// Converts the screen fixed point point to board coordinates first. Kinds 15 to 18 accept
		// only points past the bottom, top, right or left edge and within that edge's span, and
		// every other kind always returns true.
		y -= 10240;
		x -= 5120;
		switch (this.stats[0]) {
			case 15 :
				if (y < this.getBottomY()) {
					return false;
				} else if (x <= this.getRightX() && this.getLeftX() <= x) {
					break;
				} else {
					return false;
				}
			case 16 :
				if (y > this.getTopY()) {
					return false;
				} else if (x <= this.getRightX() && this.getLeftX() <= x) {
					break;
				} else {
					return false;
				}
			case 17 :
				if (x < this.getRightX()) {
					return false;
				} else if (y <= this.getBottomY() && this.getTopY() <= y) {
					break;
				} else {
					return false;
				}
			case 18 :
				if (x > this.getLeftX()) {
					return false;
				} else if (y <= this.getBottomY() && this.getTopY() <= y) {
					break;
				} else {
					return false;
				}
		}

		return true;
	}

	public final int takeBonus() {
		int bonus = 0;

		int index;
		// Gives the first non-zero slot, or 0 when all are empty, then recounts the remaining
		// non-zero slots into bonusCount.
		for (index = 0; index < 4; ++index) {
			if (this.bonusQueue[index] != 0) {
				bonus = this.bonusQueue[index];
				this.bonusQueue[index] = 0;
				break;
			}
		}

		this.bonusCount = 0;

		for (index = 0; index < 4; ++index) {
			if (this.bonusQueue[index] != 0) {
				++this.bonusCount;
			}
		}

		return bonus;
	}
}
