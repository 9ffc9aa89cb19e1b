/*
 * Builds and tears down levels for a Canvas-based game, keeping all level state in static fields.
 * setupLevel resets counters, timers and entity arrays, picks dirtyFlags by gameMode and creates
 * the player walker. Tile grids are turned into Block objects in two ways: scanBlocks walks a
 * whole grid at once, while loadTileLayer rebuilds one pending layer over several calls. Both size
 * each block from actorSpec or from end-marker tiles, then hand it to addBlock, which stores it in
 * the first free slot of blocks and records it in a map. The release methods free blocks and clear
 * baseMap, and drawTile and fillTile find a tile's 3x3 piece set in tileIds by its code byte.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState extends Canvas implements Runnable, LifecycleListener
{
	static boolean appendFlag = true;
	static boolean timerRunning = true;

	static int recordCount = 0;
	static long ticksSinceStart;

	static int lineCount, rectCount;

	static int equalsCount = 0;

	static byte tileCodeBits = 0;
	static byte[] pendingBytes;

	static boolean[] unlockedFlags;

	static boolean[] levelFlags;

	static boolean[] hiddenFlags;

	static Random rng = new Random();

	static int colorIndex;

	static boolean bonusEnabled = false;
	static int savedX = 0, savedY = 0;

	static int levelCounter;
	static int selectedLevel;
	static int savedLevel;

	static Actor layers[] = new Actor[4];

	static int variant = 0;

	static boolean extraLayersOn = false;

	static long startTime;

	static Walker[] actors, effects;

	static int actorCount, effectCount;

	static byte pageId;

	static byte gameMode;

	static long timeStamp = 0L;
	static long lastTimeStamp = 0L;

	static boolean paused = false;

	static boolean needsRepaint = true;

	/**
	 * Reset to 180000 by setupLevel, except in gameMode 3 with bonusCount above 1, where 30000 is
	 * added to the current value instead.
	 */
	static long timeBudget = 180000L;

	static boolean clipEnabled = false;

	static boolean colorFlag = false;
	static byte mode = 0;

	static byte recordState;
	static byte pauseState;
	static byte startState;

	/**
	 * Four rows of five RGB colors, each row symmetric around its middle entry.
	 */
	static int[][] colorTable = new int[][] {
			{ 3182832, 53488, 15790320, 53488, 3182832 },
			{ 9870080, 13686786, 16776960, 13686786, 9870080 },
			{ 6767616, 11367168, 16755203, 11367168, 6767616 },
			{ 7602176, 12387075, 16711680, 12387075, 7602176 }
	};

	static int keyState = 0;
	static int lastKey = 0;

	static int hitCount = 0, itemCount2 = 0;

	static Image levelImage = null;
	static Graphics levelGraphics = null;

	/**
	 * Compared with mapWidth and mapHeight in setupLevel; on any difference the cached levelImage
	 * and levelGraphics are dropped.
	 */
	static int cachedWidth = -1, cachedHeight = -1;
	/**
	 * setupLevel sets this from gameMode and copies the final value into bottomY.
	 */
	static int dirtyFlags = 1;

	static int pendingAction;

	static int lastKey2;

	static long lastHitTime;

	static int countA, countB;

	static int	cooldown2,
			hoverIndex2,
			shotsFired;

	/** Pending tile layers, each a grid of tile references loaded step by step **/
	static short[][][] layerA;

	/**
	 * Set back to -1 when loadTileLayer finishes attaching spawns for a layer.
	 */
	static short pauseCountdown = -1;
	static GameEntity[] effectQueue;
	static int effectCount3;

	static short[][] tileIds;
	/**
	 * Grid of block indices into blocks; -1 marks a cell with no block, and releaseBlock writes -1
	 * back when it frees a block.
	 */
	static short[][] baseMap;
	/**
	 * Indexed by tile reference minus one, since a reference of 0 means an empty cell.
	 */
	static byte[] tileCodes;

	/**
	 * addBlock fills the first null slot, and blockCount is kept one past the highest slot it has
	 * used.
	 */
	static Block[] blocks;

	static int blockCount;

	static boolean needsLoad = true;

	static boolean bossActive;
	static int pendingBonus;

	static int hudY = -1;
	static int bottomY;

	static int mapWidth, mapHeight;
	/**
	 * Read in groups of four: layer number counted from 1, row, column, and the spawn value to
	 * attach.
	 */
	static int[] spawnData;

	static TileSheet tileRenderer = null;

	/**
	 * Each entry lists block indices in ids, and params[1] and params[2] are positions that give a
	 * tile when divided by 1792.
	 */
	static GameEntity[] cells = null;

	/**
	 * Progress of loadTileLayer: the stage from 0 to 2, and the next column to place during stage
	 * 1.
	 */
	static int loadStage, loadColumn;

	static Image backBuffer;
	static boolean firstDraw;

	static int counter;

	static GameEntity[] actors2, explosions, alerts, queue;

	static boolean flagC = false;
	static GameEntity[] npcs;

	static String[] labels;
	static int[] healths, ages, queueX, queueY, queueTypes;

	static int camX, camY;

	static int maxLevel2;
	static GameEntity[] bubbles;

	static byte difficulty3;
	static int cameraMode;
	static boolean introPending;
	static int stageIndex = 0;

	static int bonusCount;
	static int[][] actorSpec;

	static int[][] levelData;

	/**
	 * Sets activation to 1 on every type-19 block of a group, but only when each such block is
	 * already removed or has activation of 0 or more; one type-19 block with activation -1 that is
	 * not removed leaves the whole group unchanged. A groupId of 0 or more takes the blocks from
	 * cells[groupId].ids; a negative groupId instead scans all blocks whose group equals typeIdx.
	 */
	private static final void activateGroup(int typeIdx, int groupId)
	{
		boolean condition = true;

		if (groupId >= 0)
		{
			int[] ids = cells[groupId].ids;

			Block b;

			for (int i = 0; i < ids.length; i++)
			{
				if (ids[i] >= 0)
				{
					b = blocks[ids[i]];

					if (b.typeData[0] == 19)
					{
						if (b.removed || b.activation >= 0) continue;

						condition = false;

						break;
					}
				}
			}

			if (condition)
			{
				for (int i = 0; i < ids.length; i++)
				{
					if (ids[i] >= 0)
					{
						b = blocks[ids[i]];

						if (b.typeData[0] == 19)
						{
							b.activation = 1;
						}
					}
				}
			}
		}
		else
		{
			for (int i = 0; i < blockCount; i++)
			{
				if (blocks[i] == null) continue;

				if (blocks[i].group == typeIdx && blocks[i].typeData[0] == 19)
				{
					if (blocks[i].removed || blocks[i].activation >= 0) continue;

					condition = false;

					break;
				}
			}

			if (condition)
			{
				for (int i = 0; i < blockCount; i++)
				{
					if (blocks[i] == null) continue;

					if (blocks[i].group == typeIdx && blocks[i].typeData[0] == 19)
					{
						blocks[i].activation = 1;
					}
				}
			}
		}
	}

	private static final void setupLevel(int level)
	{
		bonusEnabled = false;

		if ((gameMode == 9 || gameMode == 10 || gameMode == 7) && level == 56)
		{
			bonusEnabled = true;

			variant = 1;
		}

		if (gameMode == 9)
		{
			// Taken before selectedLevel is overwritten below, so it holds the previous level.
			savedLevel = selectedLevel;

			applyModeColors();
		}

		flushBuffers();

		lastTimeStamp = timeStamp;

		lastKey2 = 0;

		needsLoad = true;

		bossActive = false;
		pendingBonus = 0;

		timerRunning = true;

		recordCount = 0;

		firstDraw = true;

		counter = 0;
		introPending = true;
		flagC = false;

		clearCaches();

		resetRecords();

		recordState = 0;
		startState = 0;
		pauseState = 0;

		// The added time builds on the budget left from the previous level, so 180000 becomes
		// 210000.
		if (gameMode == 3 && bonusCount > 1)
		{
			timeBudget += 30000L;
		}

		else timeBudget = 180000L;

		colorFlag = false;

		equalsCount = 0;

		// Set before initEntities and setLevelData, which run after it.
		selectedLevel = level;

		initEntities();

		if (bonusEnabled)
		{
			savedX = 0;
			savedY = 0;
		}

		effects = new Walker[10];
		effectCount = 0;

		setLevelData(level);

		startTime = 0L;

		actors = new Walker[32];
		actors2 = new GameEntity[170];
		explosions = new GameEntity[150];
		alerts = new GameEntity[50];
		queue = new GameEntity[50];
		npcs = new GameEntity[5];
		bubbles = new GameEntity[5];

		GameEntity.names = new String[5];
		labels = new String[5];
		healths = new int[5];
		ages = new int[5];
		queueX = new int[5];
		queueY = new int[5];
		queueTypes = new int[5];

		camX = 0;
		camY = 0;

		maxLevel2 = 7;

		paused = false;
		needsRepaint = true;

		cameraMode = -1;

		layers[0] = new Actor(false, 0);

		mode = 1;

		// Modes 9 and 3 start from 62 and the others from 1. Modes 5, 2, 0, 1 and 8 then replace
		// this below, so only the remaining modes keep the starting value.
		dirtyFlags = (gameMode != 9 && gameMode != 3) ? 1 : 62;

		System.out.println(" mode = " + gameMode + " " + 3);

		if (gameMode == 5)
		{
			loadLevelAssets();

			dirtyFlags = 336;
		}

		else if (gameMode == 2)
		{
			initHelp();

			dirtyFlags = 182;
		}

		else if (gameMode == 0)
		{
			layers[2] = new Actor(false, 2);
			layers[2].posY = 11264;

			layers[2].addFlag(1);

			dirtyFlags = 118;
		}

		else if (gameMode == 1 || gameMode == 8)
		{
			dirtyFlags = 118;
		}

		bottomY = dirtyFlags;

		if (extraLayersOn)
		{
			layers[3] = new Actor(false, 3);
			layers[3].jumpY = 38400;
			layers[3].posY = 11264;
			layers[3].addFlag(1);

			layers[1] = new Actor(false, 1);
			layers[1].jumpY = -38400;
			layers[1].addFlag(1);
		}

		// Creates the player walker at the first layer's x with width unitSize()/3. It goes in at
		// the current actorCount, which is then advanced past it.
		actors[actorCount] = new Walker(layers[0].posX, 72320, unitSize() / 3, unitSize(), (byte) 0);

		actors[actorCount].dropping = true;
		actors[actorCount].owner = layers[0];

		// gameMode 0 skips the difficulty flags, and any difficulty3 other than 1 to 3 adds none.
		if (gameMode != 0)
		{
			switch (difficulty3)
			{
				case 1:
					actors[actorCount].applyFlags(256);

					break;

				case 2:
					actors[actorCount].applyFlags(2);

					break;

				case 3:
					actors[actorCount].applyFlags(1);

					break;

				default:
					break;
			}
		}

		actors[actorCount].attachTo();
		actorCount++;

		countB = -1;
		cooldown2 = -1;
		lastHitTime = -1L;
		countA = -1;
		hoverIndex2 = -1;
		hitCount = 0;
		keyState = 0;
		lastKey = 0;

		pendingAction = -1;

		SoundManager.stopAll();

		if (bonusEnabled)
		{
			applyVariant(variant);

			hudY = 22;
		}

		else hudY = 15 + levelData[stageIndex][11];

		// A level of another size cannot reuse the cached level image
		if (cachedWidth != mapWidth || cachedHeight != mapHeight)
		{
			levelImage = null;
			levelGraphics = null;
		}

		// Redraws the back buffer into the reused level image, clipped to the map size in 7-pixel
		// tiles plus 2 rows of pixels.
		if (levelImage != null && backBuffer != null && levelGraphics != null)
		{
			levelGraphics.setClip(0, 0, mapWidth * 7, mapHeight * 7 + 2);

			levelGraphics.drawImage(backBuffer, -37, -42, 0);
		}

		System.gc();
	}

	/**
	 * Builds one pending tile layer over several calls: first releases the current blocks and effects,
	 * then places one column per call, then attaches the spawn entries of that layer.
	 **/
	private static final void loadTileLayer(int frameIndex)
	{
		if (layerA == null || frameIndex >= layerA.length || layerA[frameIndex] == null) return;

		// Stage 0 clears everything placed so far: every block referenced by baseMap, the effect
		// queue and the effect walkers.
		if (loadStage == 0)
		{
			for (int i = 0; i < baseMap.length; i++)
			{
				for (int col = 0; col < baseMap[i].length; col++)
				{
					releaseBlock(baseMap[i][col], 0);
				}
			}

			for (int i = 0; i < effectCount3; i++)
				effectQueue[i] = null;

			effectCount3 = 0;

			// releaseEffect removes the entry, so the same index is released again
			for (int i = 0; i < effectCount; i++)
			{
				releaseEffect(i); i--;
			}

			loadStage++;
		}

		else if (loadStage == 1)
		{
			if (loadColumn < layerA[frameIndex][0].length)
			{
				for (int i = 0; i < layerA[frameIndex].length; i++)
				{
					// Tile references are stored 1-based in the low byte, so 0 becomes -1 and the
					// cell is skipped.
					int index = (layerA[frameIndex][i][loadColumn] & 0xff) - 1;

					if (index >= 0)
					{
						int typeIdx = findTileIndex(tileCodes[index] & 0x0F, (tileCodes[index] & 0xff) >> 4);

						if (typeIdx >= 0)
						{
							int j;
							int k;
							boolean rightFound = false;

							// When actorSpec gives neither rows (index 6) nor columns (index 7),
							// both sizes are found by scanning from the block's own cell to the
							// first marker. If no marker is found, the loop leaves j at the row
							// count or k at the column count.
							if (actorSpec[typeIdx][6] == 0 && actorSpec[typeIdx][7] == 0)
							{
								// Block size is given by end markers: 14 closes the rows, 15 the columns
								for (j = i; j < layerA[frameIndex].length; j++)
								{
									if (layerA[frameIndex][j][loadColumn] > 0
											&& (((tileCodes[layerA[frameIndex][j][loadColumn] - 1] & 0xff) >> 4) == 14))
									{
										rightFound = true;

										break;
									}
								}

								for (k = loadColumn; k < layerA[frameIndex][0].length; k++)
								{
									if (layerA[frameIndex][i][k] > 0
											&& (((tileCodes[layerA[frameIndex][i][k] - 1] & 0xff) >> 4) == 15))
									{
										rightFound = true;

										break;
									}
								}
							}

							else if (actorSpec[typeIdx][6] == 0)
							{
								k = loadColumn;

								for (j = i; j < layerA[frameIndex].length
										&& !(layerA[frameIndex][j][loadColumn] > 0
												&& (((tileCodes[layerA[frameIndex][j][loadColumn] - 1] & 0xff) >> 4) == 14)); j++);
							}

							else if (actorSpec[typeIdx][7] == 0)
							{
								j = i;

								for (k = loadColumn; k < layerA[frameIndex][0].length
										&& !(layerA[frameIndex][i][k] > 0
										&& ((tileCodes[layerA[frameIndex][i][k] - 1] & 0xff) >> 4) == 15); k++);
							}

							else
							{
								// A fixed size from actorSpec gives the last row and column
								// directly; for example, rows 2 and columns 3 at row 4, column 5
								// give j = 5 and k = 7.
								j = i + actorSpec[typeIdx][6] - 1;
								k = loadColumn + actorSpec[typeIdx][7] - 1;

								rightFound = true;
							}

							// A low nibble of 15 removes rather than places: it frees the block
							// and every cell whose position falls on this tile.
							if ((tileCodes[index] & 0x0F) == 15)
							{
								if (baseMap[i][loadColumn] >= 0)
								{
									releaseBlock(baseMap[i][loadColumn], 0);
								}

								for (int l = 0; l < cells.length; l++)
								{
									if (cells[l] != null && cells[l].params[1] / 1792 == i && cells[l].params[2] / 1792 == loadColumn)
									{
										releaseCell(l);
									}
								}
							}

							else
							{
								// Frees whatever overlaps the new block, markers included, before
								// adding it, so the grid never holds two blocks on one cell.
								releaseRegion(i, loadColumn, j + 1, k + 1);

								addBlock(i, loadColumn, j - i + 1, k - loadColumn + 1, layerA[frameIndex][i][loadColumn] & 0xff, baseMap, 0);
							}
						}
					}
				}

				loadColumn++;
			}

			else
			{
				loadStage++;
			}
		}

		else if (loadStage == 2)
		{
			for (int i = 0; i < spawnData.length / 4; i++)
			{
				if (spawnData[i * 4] == frameIndex + 1)
				{
					if (baseMap[spawnData[i * 4 + 1]][spawnData[i * 4 + 2]] >= 0)
					{
						for (int j = 0; j < 4; j++)
						{
							// Takes the first zero entry among the block's four spawn slots; a
							// fifth spawn for the same block is dropped.
							if (blocks[baseMap[spawnData[i * 4 + 1]][spawnData[i * 4 + 2]]].spawns[j] == 0)
							{
								blocks[baseMap[spawnData[i * 4 + 1]][spawnData[i * 4 + 2]]].spawns[j] = (short) spawnData[i * 4 + 3];

								break;
							}
						}
					}
				}
			}

			layerA[frameIndex] = null;

			boolean allCleared = true;

			for (int i = 0; i < layerA.length; i++)
			{
				if (layerA[i] != null)
				{
					allCleared = false;

					break;
				}
			}

			// layerA becomes null only once every pending layer has been consumed.
			if (allCleared)
			{
				layerA = null;
			}

			pauseCountdown = -1;
		}
	}

	/**
	 * Frees every block whose index is found from row to endY and from col1 to endX; both end
	 * values are exclusive.
	 */
	private static final void releaseRegion(int row, int col1, int endY, int endX)
	{
		for (int j = row; j < endY; j++)
		{
			for (int k = col1; k < endX; k++)
			{
				if (baseMap[j][k] >= 0)
				{
					releaseBlock(baseMap[j][k], 0);
				}
			}
		}
	}

	/**
	 * Frees each block listed by the cell with status -1, so baseMap is not scanned, then clears
	 * the cell slot.
	 */
	private static final void releaseCell(int iCell)
	{
		if (cells[iCell] != null && cells[iCell].ids != null)
		{
			for (int j = 0; j < cells[iCell].ids.length; j++)
			{
				if (cells[iCell].ids[j] >= 0)
				{
					releaseBlock(cells[iCell].ids[j], -1);
				}
			}

			cells[iCell] = null;
		}
	}

	/** Frees a block and, for status 0, clears its entries in the base map **/
	private static final void releaseBlock(int i, int statusCode)
	{
		if (i >= 0 && blocks[i] != null)
		{
			blocks[i].setLink(null);
			blocks[i].spriteData = null;
			blocks[i].pathData = null;
			blocks[i].extraData = null;

			blocks[i] = null;
		}

		// Any other status leaves baseMap untouched, as releaseCell does with -1.
		if (statusCode == 0)
		{
			for (int j = 0; j < baseMap.length; j++)
			{
				for (int k = 0; k < baseMap[0].length; k++)
				{
					if (baseMap[j][k] == i)
					{
						baseMap[j][k] = -1;
					}
				}
			}
		}
	}

	/**
	 * Places blocks for a whole grid column by column, with the same sizing rules as stage 1 of
	 * loadTileLayer. Each block is recorded in v2 under groupId, and nothing is freed first.
	 */
	private static final void scanBlocks(short[][] vector, short[][] v2, int groupId)
	{
		int index = 0;
		int endRow;
		int endX;
		int typeIdx = -1;

		for (int j = 0; j < vector[0].length; j++)
		{
			for (int k = 0; k < vector.length; k++)
			{
				endRow = 0;
				index = (vector[k][j] & 0xff) - 1;

				if (index >= 0)
				{
					typeIdx = findTileIndex(tileCodes[index] & 0x0F, (tileCodes[index] & 0xff) >> 4);

					if (typeIdx >= 0)
					{
						boolean rightFound = false;

						if (actorSpec[typeIdx][6] == 0 && actorSpec[typeIdx][7] == 0)
						{
							for (endRow = k; endRow < vector.length; endRow++)
							{
								if (vector[endRow][j] > 0
										&& (((tileCodes[vector[endRow][j] - 1] & 0xff) >> 4) == 14))
								{
									rightFound = true;

									break;
								}
							}

							for (endX = j; endX < vector[0].length; endX++)
							{
								if (vector[k][endX] > 0
										&& (((tileCodes[vector[k][endX] - 1] & 0xff) >> 4) == 15))
								{
									rightFound = true;

									break;
								}
							}
						}

						else if (actorSpec[typeIdx][6] == 0)
						{
							endX = j;

							for (endRow = k; endRow < vector.length; endRow++)
							{
								if (vector[endRow][j] > 0
										&& (((tileCodes[vector[endRow][j] - 1] & 0xff) >> 4) == 14))
								{
									rightFound = true;

									break;
								}
							}
						}

						else if (actorSpec[typeIdx][7] == 0)
						{
							endRow = k;

							for (endX = j; endX < vector[0].length
									&& !(vector[k][endX] > 0
									&& ((tileCodes[vector[k][endX] - 1] & 0xff) >> 4) == 15); endX++);
						}

						else
						{
							endRow = k + actorSpec[typeIdx][6] - 1;
							endX = j + actorSpec[typeIdx][7] - 1;

							rightFound = true;
						}

						addBlock(k, j, endRow - k + 1, endX - j + 1, vector[k][j] & 0xff, v2, groupId);
					}
				}
			}
		}
	}

	/**
	 * tw and th are passed the row and column spans counted by the callers. shotsFired counts
	 * placed blocks: one for category 10 or below unless typeData[0] is 2, and one for a
	 * single-cell block or two for a larger one in categories 11 to 40.
	 */
	private static final void addBlock(int tx, int ty, int tw, int th, int tileRef, short[][] map, int groupId)
	{
		if (blocks == null)
		{
			return;
		}

		int slot;

		for (slot = 0; slot < blocks.length && blocks[slot] != null; slot++);

		int typeIdx = findTileIndex(tileCodes[tileRef - 1] & 0x0F, (tileCodes[tileRef - 1] & 0xff) >> 4);

		if (typeIdx >= 0)
		{
			blocks[slot] = new Block(tx, ty, tw, th, typeIdx);

			if (blocks[slot].category <= 10)
			{
				if (blocks[slot].typeData[0] != 2)
				{
					shotsFired++;
				}
			}

			else if (blocks[slot].category <= 40)
			{
				if (tw <= 1 && th <= 1)
				{
					shotsFired++;
				}

				else shotsFired += 2;
			}

			blocks[slot].index = slot;
			blocks[slot].group = groupId;

			// A negative group carries a link index instead
			if (groupId < 0)
			{
				// For example, -3 becomes linkIndex 2 with group 0.
				blocks[slot].linkIndex = -groupId - 1;
				blocks[slot].group = 0;
			}
		}

		byte code = tileCodes[tileRef - 1];

		// The scan keeps the last cell in tileIds whose code matches the block's tile, which is
		// the corner of its piece set.
		for (int j = 0; j < tileIds.length; j++)
		{
			for (int k = 0; k < tileIds[0].length; k++)
			{
				if ((tileIds[j][k] & 0xff) > 0 && (tileCodes[(tileIds[j][k] & 0xff) - 1] & 0xff) == (code & 0xff))
				{
					blocks[slot].tileRow = j;
					blocks[slot].tileCol = k;
				}
			}
		}

		if (blocks[slot].behavior == 13)
		{
			if (effectCount < 10)
			{
				// Centers the effect on the block using 1792 units per tile: tx 2 and tw 2 give
				// 9472 + 3584 + 1792 = 14848.
				effects[effectCount] = new Walker(9472 + tx * 1792 + (tw * 1792 >> 1), 10752 + ty * 1792 + (th * 1792 >> 1), 0, 0, (byte) 2);
				effects[effectCount].blockIndex = slot;
				effects[effectCount].animState = 0;
				effectCount++;
			}
		}

		else if (blocks[slot].behavior == 12)
		{
			// Effect-queue blocks and effect walkers are not written into the map; only other
			// behaviors call applyTo. The queue holds at most 30 entries, and later ones are
			// skipped.
			if (effectCount3 < 30)
			{
				effectQueue[effectCount3++] = new GameEntity((byte) 11, 0, 0,
						new int[] { slot, tx * 1792, ty * 1792, tw * 1792, th * 1792, blocks[slot].typeData[0] }, (short) 62);
			}
		}

		else
		{
			blocks[slot].applyTo(map);
		}

		if (slot >= blockCount)
		{
			blockCount = slot + 1;
		}
	}

	/**
	 * Returns the first actorSpec row whose tile number (index 1) and frame (index 2) both match,
	 * or -1.
	 */
	static final int findTileIndex(int i, int j)
	{
		for (int k = 0; k < actorSpec.length; k++)
		{
			if (i == actorSpec[k][1] && j == actorSpec[k][2])
			{
				return k;
			}
		}

		return -1;
	}

	/** Tile codes keep the frame in the high nibble and the tile number in the low one **/
	private static final int findTileCode(int tileNo, int tileFrame)
	{
		for (int i = 0; i < tileCodes.length; i++)
		{
			if (tileCodes[i] == (byte) ((byte) ((byte) tileFrame << 4) ^ (byte) tileNo))
				return i + 1;
		}

		return -1;
	}

	/**
	 * When xTile or yTile is negative, the piece set is found by searching tileIds for the code
	 * built from fTile and fType.
	 */
	static final void drawTile(Graphics g, int fTile, int fType, int ox, int oy, int tileWidth, int tileHeight, int xTile, int yTile)
	{
		byte tileNo = (byte) fTile;

		byte tileFrame = (byte) ((byte) fType << 4);

		byte code = (byte) (tileFrame ^ tileNo);

		if (xTile < 0 || yTile < 0)
		{
			for (int j = 0; j < tileIds.length; j++)
			{
				for (int k = 0; k < tileIds[0].length; k++)
				{
					if ((tileIds[j][k] & 0xff) > 0 && (tileCodes[(tileIds[j][k] & 0xff) - 1] & 0xff) == (code & 0xff))
					{
						xTile = j;
						yTile = k;
					}
				}
			}
		}

		if (xTile >= 0)
		{
			// Types 7 to 10 with tile numbers below 5 always draw two 7-pixel pieces side by side,
			// whatever the requested size.
			if (fType >= 7 && fType <= 10 && fTile < 5)
			{
				tileRenderer.drawFrameAt(g, tileIds[xTile][yTile] - 1, ox, oy, 0);

				tileRenderer.drawFrameAt(g, tileIds[xTile + 1][yTile] - 1, ox + 7, oy, 0);
			}

			else
			{
				// Edge pieces come from the first and last entry, inner pieces from the middle one
				for (int x = 0; x < tileWidth; x++)
				{
					for (int y = 0; y < tileHeight; y++)
					{
						int offX, offY;

						// For a width of 4, columns 0, 1, 2 and 3 take pieces 0, 1, 1 and 2; a
						// width of 1 only takes piece 0.
						if (x == 0)
							offX = 0;

						else if (x == tileWidth - 1)
							offX = 2;

						else offX = 1;

						if (y == 0)
							offY = 0;

						else if (y == tileHeight - 1)
							offY = 2;

						else offY = 1;

						// Piece ids of 0 mark an empty piece and are not drawn; others are shifted
						// down by one for the renderer.
						if (tileIds[xTile + offX][yTile + offY] > 0)
							tileRenderer.drawFrameAt(g, tileIds[xTile + offX][yTile + offY] - 1, ox + x * 7, oy + y * 7, 0);
					}
				}
			}
		}
	}

	/**
	 * Uses the same piece layout as drawTile but fills each non-empty piece with a solid white 7x7
	 * rectangle instead of drawing it.
	 */
	static final void fillTile(Graphics g, int fTile, int fType, int ox, int oy, int tileWidth, int tileHeight, int filterSide)
	{
		int xTile = -1, yTile = -1;

		byte tileNo = (byte) fTile;

		byte tileFrame = (byte) ((byte) fType << 4);

		byte code = (byte) (tileFrame ^ tileNo);

		// Always searches for the piece set, since this method takes no tile position.
		for (int j = 0; j < tileIds.length; j++)
		{
			for (int k = 0; k < tileIds[0].length; k++)
			{
				if ((tileIds[j][k] & 0xff) > 0 && (tileCodes[(tileIds[j][k] & 0xff) - 1] & 0xff) == (code & 0xff))
				{
					xTile = j;
					yTile = k;
				}
			}
		}

		if (xTile >= 0)
		{
			g.setColor(16777215);

			if (fType >= 7 && fType <= 10 && fTile < 5)
			{
				g.fillRect(ox, oy, 7, 7);
				g.fillRect(ox + 7, oy, 7, 7);
			}

			else
			{
				for (int xOff = 0; xOff < tileWidth; xOff++)
				{
					for (int yOff = 0; yOff < tileHeight; yOff++)
					{
						int x, y;

						if (xOff == 0)
							x = 0;

						else if (xOff == tileWidth - 1)
							x = 2;

						else x = 1;

						if (yOff == 0)
							y = 0;

						else if (yOff == tileHeight - 1)
							y = 2;

						else y = 1;

						if (tileIds[xTile + x][yTile + y] > 0)
							g.fillRect(ox + xOff * 7, oy + yOff * 7, 7, 7);
					}
				}
			}
		}
	}
}
