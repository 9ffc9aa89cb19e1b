/*
 * Keeps a game's running state in static fields shared by every method, and updates and draws
 * several parts of it each frame. Floating text labels are shown up to five at a time, with a
 * short queue behind them. A pool of at most four short-lived particles is spawned, moved and
 * drawn. A bonus board stage has a five-by-six grid of moving cells and a crosser that drops
 * items. Tile and block neighbourhoods around a point are scored, and map data is read from a
 * resource. The board must be built by initBoard (through applyAction(1)) before updateStage or
 * paintBoard use it, and releaseBoard drops its sprites afterwards.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameState extends Canvas implements Runnable, LifecycleListener {
   static int closeCount = 0;
   static int stepCounter = 0;
   static boolean boardVisible = false;
   static int spawnCounter = 0;
   static int spawnTimer = 0;
   static boolean canSpawn = true;
   static long effectTimer;
   static int phase;
   static int rowCount;
   static int score = 0;
   static byte subMode = 0;
   static byte[] mapBytes;
   static boolean[] tileFlags;
   static boolean[] groupFlags;
   static boolean bonusEnabled = false;
   static int boardState = 0;
   static int levelIndex;
   static int loopCount = 1;
   static int difficulty = 0;
   static int cellIndex;
   static boolean recordLoaded = false;
   /**
    * Slot 0 is the source that enqueueEntry and updateGrid compare against; labels from it are
    * placed above it instead of below.
    */
   static Actor[] layers = new Actor[4];
   static Font[] sprites;
   /**
    * Count of labels shown now; npcs and GameEntity.names are kept parallel over slots
    * 0..spriteCount-1.
    */
   static boolean pending = false;
   static int stage = 0;
   static boolean bossActive = false;
   static long startTime;
   static Walker[] actors;
   static Walker[] effects;
   static int effectCount;
   static boolean hasPending;
   static byte bossKind;
   static byte bossPhase;
   static boolean canInit = true;
   static long lastTick = 0L;
   static boolean paused = false;
   static boolean isVisible = false;
   static boolean itemDropped = false;
   static int[] choiceRows;
   static int pendingAction;
   static boolean inputPressed;
   static boolean[] bonusFlags = (boolean[])null;
   static boolean[] bonusFlagsCopy = (boolean[])null;
   static boolean[] gridDone = (boolean[])null;
   static long nowTime = 0L;
   static short[][] mapTiles;
   static short[][][] layerA;
   static short[][][] layerB;
   static short[][][] layerC;
   static GameEntity[] effectQueue;
   static int effectQueueCount;
   static short[][] baseMap;
   static Block[] blocks;
   static int hitTotal = 0;
   static int mapWidth;
   static int mapHeight;
   static int mapOriginX;
   static int mapOriginY;
   static GameEntity[] cells = null;
   static int groupCount = 0;
   static GameEntity[] npcs;
   static int spriteCount = 0;
   static String[] labels;
   static int[] healths;
   static int[] ages;
   static int[] queueX;
   static int[] queueY;
   static int[] queueTypes;
   /**
    * Number of labels waiting in the parallel queue arrays labels, healths, ages, queueX, queueY
    * and queueTypes (at most 5).
    */
   static int camX;
   /**
    * Ticks since the last label was shown; a new label appears only once this reaches 10.
    */
   static int camY;
   /**
    * Highest level accepted by the next enqueueEntry while labels are showing; reset to 7 when all
    * five label slots are full.
    */
   static int maxLevel2;
   static GameEntity[] bubbles;
   /**
    * Live entries in bubbles; spawnBullets and spawnMarker never raise it past 4.
    */
   static int bubbleCount;
   static boolean gridLeft;
   static boolean gridMoved;
   static int gridCount;
   /**
    * Board cells indexed [row][col]; updateGrid and the flag arrays number them row * 6 + col,
    * giving 30 slots.
    */
   static GameEntity[][] grid = (GameEntity[][])null;
   static GameEntity boardSprite = null;
   static long nextShotTime;
   static GameEntity bossSprite = null;
   static GameEntity bossArm = null;
   static long nextBossTime;
   static int bossX;
   static int bossStep;
   static boolean bossMoving;
   static int[] rowTypes = new int[]{2, 3, 4, 5, 6, 9, 10, 11, 13, 16, 17, 18, 24, 28, 29, 30, 31};
   static int[] bossTypes = new int[]{10, 11, 9, 6};
   static int[] gridCounts = new int[]{3, 3, 2, 2, 1};
   static byte[] mapData;
   static short[][] cellTags;
   static short[][] cellGroup;
   static int[] groupIds;
   static int cellRows;
   static int mapHeight2;
   static int[] headerData;
   static int[] levelSprites;
   static boolean[] dialogShown;
   static int stageIndex = 0;
   static int[][] levelData;
   static int[][] layerOffsets;

   // Shows a label entity at once, or queues it while the previous one is still fresh.
   static final void enqueueEntry(String name, int value, int level, boolean highlighted, Actor source) {
      int flag = 0;
      if (spriteCount > 0 && flag == 0) {
         for(int i = 0; i < spriteCount; ++i) {
            if (GameEntity.names[i].equals(name)) {
               return;
            }
         }

         if (level > maxLevel2) {
            return;
         }

         for(int i = 0; i < spriteCount; ++i) {
            if (npcs[i].params[5] == 0) {
               // Swap-with-last removal: the last label moves into slot i, its params[0] is set to
               // the new slot, and --i re-checks that slot; label order is not kept.
               --spriteCount;
               npcs[i] = npcs[spriteCount];
               npcs[i].params[0] = i;
               GameEntity.names[i] = GameEntity.names[spriteCount];
               npcs[spriteCount] = null;
               GameEntity.names[spriteCount] = null;
               --i;
            }
         }

         maxLevel2 = level;
         camY = 10;
      }

      if (spriteCount < 5) {
         for(int i = 0; i < spriteCount; ++i) {
            if (GameEntity.names[i] == name) {
               return;
            }
         }

         if (camY >= 10) {
            GameEntity.names[spriteCount] = name;
            int style = 0;
            if (flag != 0) {
               style = 1;
            }

            // Labels appear 18176 below the source. For layers[0] they appear 2048 + 18176 above
            // it with direction 1, so the two sides move apart.
            int posY = source.posY + 18176;
            int direction = -1;
            if (source == layers[0]) {
               posY = source.posY - 2048 - 18176;
               direction = 1;
            }

            // Shown labels start at x 30720, while queued ones keep the source's posX.
            GameEntity entity = new GameEntity((byte)3, 30720, posY, new int[]{spriteCount, value, style, direction}, (short)-1);
            npcs[spriteCount] = entity;
            ++spriteCount;
            entity = null;
            camY = 0;
         } else if (camX < 5) {
            labels[camX] = name;
            healths[camX] = value;
            ages[camX] = 0;
            queueX[camX] = source.posX;
            if (source == layers[0]) {
               queueY[camX] = source.posY - 2048 - 18176;
               queueTypes[camX] = 1;
            } else {
               queueY[camX] = source.posY + 18176;
               queueTypes[camX] = -1;
            }

            if (flag != 0) {
               ages[camX] = 1;
            }

            ++camX;
         }
      } else if (flag == 0) {
         // All five slots are taken, so the limit falls back to 7 for later calls.
         maxLevel2 = 7;
      }

   }

   /**
    * Call once per frame; every call advances camY, so queued labels come out at most once every
    * 10 calls. The head of the queue is shown only while fewer than five labels are up, and the
    * rest shift down one slot.
    */
   private final void updateQueue() {
      ++camY;
      if (camY >= 10 && camX > 0 && spriteCount < 5) {
         GameEntity.names[spriteCount] = labels[0];
         GameEntity entity = new GameEntity((byte)3, queueX[0], queueY[0], new int[]{spriteCount, healths[0], ages[0], queueTypes[0]}, (short)-1);
         npcs[spriteCount] = entity;
         ++spriteCount;
         entity = null;
         camY = 0;
         --camX;

         for(int i = 0; i < camX; ++i) {
            labels[i] = labels[i + 1];
            healths[i] = healths[i + 1];
            ages[i] = ages[i + 1];
            queueX[i] = queueX[i + 1];
            queueY[i] = queueY[i + 1];
            queueTypes[i] = queueTypes[i + 1];
         }

         labels[camX] = null;
         healths[camX] = 0;
         ages[camX] = 0;
      }

      // Each label's lifetime is ticked, and labels reaching state 0 are removed with the same
      // swap-with-last step as in enqueueEntry.
      for(int i = 0; i < spriteCount; ++i) {
         npcs[i].tickLifetime();
         if (npcs[i].state == 0) {
            --spriteCount;
            npcs[i] = npcs[spriteCount];
            npcs[i].params[0] = i;
            GameEntity.names[i] = GameEntity.names[spriteCount];
            npcs[spriteCount] = null;
            GameEntity.names[spriteCount] = null;
            --i;
         }
      }

   }

   private final void drawScene(Graphics graphics) {
      for(int i = 0; i < spriteCount; ++i) {
         npcs[i].drawLabel(graphics);
      }

   }

   /**
    * Directions 3 to 7 choose a base angle and shift the start point; 0 to 2 and unknown values
    * keep angle 0 at (x, y). Each particle's speed is ((randomInt(2) result) + 1) << 8, since
    * shift binds looser than addition, and odd-numbered particles add 256. Its angle is the base
    * offset by randomInt(1024) - 512. Spawning stops early once four particles exist.
    */
   static final void spawnBullets(int x, int y, int direction, int tint, int frame, int frameSpread, int count) {
      int startX = x;
      int startY = y;
      int baseAngle = 0;
      switch(direction) {
      case 0:
      case 1:
      case 2:
      default:
         break;
      case 3:
         baseAngle = 3072;
         startY = y + 2560;
         break;
      case 4:
         baseAngle = 2560;
         startX = x - 1280;
         startY = y + 2560;
         break;
      case 5:
         baseAngle = 3584;
         startX = x + 1280;
         startY = y + 2560;
         break;
      case 6:
         baseAngle = 2048;
         startX = x - 2560;
         break;
      case 7:
         baseAngle = 0;
         startX = x + 2560;
      }

      for(int i = 0; i < count && bubbleCount < 4; ++i) {
         int speed = (randomInt(2) < 0 ? -randomInt(2) : randomInt(2)) + 1 << 8;
         if ((i & 1) != 0) {
            speed += 256;
         }

         int angle = addAngle(baseAngle, randomInt(1024) - 512);
         // The speed is split into x and y parts from sin and cos of the angle; the result is
         // shifted right 12 and the y part negated.
         int velocityX = speed * sin(angle) >> 12;
         int velocityY = -(speed * cos(angle) >> 12);
         GameEntity bubble = new GameEntity((byte)6, startX, startY, new int[]{velocityX, velocityY, tint, 2}, (short)65);
         // A positive frameSpread picks a random frame from frame upward, and otherwise every
         // particle uses frame.
         if (frameSpread <= 0) {
            bubble.setAnimation((byte)frame);
         } else {
            bubble.setAnimation((byte)(frame + randomInt(frameSpread)));
         }

         bubbles[bubbleCount] = bubble;
         ++bubbleCount;
      }

   }

   /**
    * Spawns at most one particle, since total is 1, and only while cellIndex is non-negative and
    * the pool has room. The point moves by 896, half of the 1792 cell size used in collectTiles.
    * Mode -2 replaces tint with the current stage's levelData entry 8.
    */
   private static final void spawnMarker(int x, int y, int tint, int mode, int amount) {
      int total = 1;
      x += 896;
      y += 896;

      for(int i = 0; i < total; ++i) {
         if (bubbleCount >= 4) {
            break;
         }

         if (cellIndex >= 0) {
            if (mode == -2) {
               tint = levelData[stageIndex][8];
            }

            GameEntity marker = new GameEntity((byte)6, x, y, new int[]{0, 0, tint, 2}, (short)65);
            bubbles[bubbleCount] = marker;
            ++bubbleCount;
            marker.setAnimation((byte)0);
         }
      }

   }

   /**
    * Particles reaching state 0 after applyPhysics are removed by swapping in the last one, so
    * draw order changes.
    */
   private static final void tickEffects() {
      for(int i = 0; i < bubbleCount; ++i) {
         if (bubbles[i] != null) {
            bubbles[i].applyPhysics();
            if (bubbles[i].state == 0) {
               --bubbleCount;
               bubbles[i] = bubbles[bubbleCount];
               bubbles[bubbleCount] = null;
               --i;
            }
         }
      }

   }

   private static final void drawEffects(Graphics graphics) {
      for(int i = 0; i < bubbleCount; ++i) {
         if (bubbles[i] != null) {
            bubbles[i].drawFaded(graphics);
         }
      }

   }

   /**
    * Dialog flags 54 to 58 are cleared first, the same range paintBoard queues as 54 + stage, so
    * those messages can show again. Only action 1 does more: it builds the board.
    */
   private static final void applyAction(int action) {
      for(int i = 54; i < 59; ++i) {
         dialogShown[i] = false;
      }

      switch(action) {
      case 1:
         initBoard();
      default:
      }
   }

   private static final void updateStage() {
      switch(stage) {
      case 1:
         tickGame();
      default:
      }
   }

   /**
    * Does nothing unless bonusEnabled is set; stage 1 draws the board.
    */
   private static final void paintBoard(Graphics graphics) {
      if (bonusEnabled) {
         queueMessage(0, 0, 0, 0, 54 + stage, null);
         switch(stage) {
         case 1:
            drawBoard(graphics);
         default:
         }
      }
   }

   private static final void unloadLevel() {
      releaseBoard();
   }

   /**
    * Sets the low three bits of pendingAction each tick. It does nothing more while layers[0]
    * carries flag 32, which updateGrid sets when a cell touches it. levelIndex acts as a sub-state
    * here. In state 0 it waits: an empty grid ends the board, and paused starts play with the
    * crosser held back 10000 time units. State 1 runs the crosser and the grid. State 2 frees the
    * board and switches to screen 17.
    */
   private static final void tickGame() {
      pendingAction |= 7;
      if ((layers[0].stateFlags & 32) == 0) {
         boardSprite.advance();
         bossArm.advance();
         bossSprite.advance();
         if (nowTime > nextShotTime) {
            // The idle sprite picks one of animations 0 to 2 again after a random wait of 5000 to
            // 9999 time units.
            nextShotTime = nowTime + (long)(5000 + randomInt(5000));
            boardSprite.setAnimation((byte)(0 + randomInt(3)));
         }

         Walker player = actors[0];
         switch(levelIndex) {
         case 0:
            if (player == null) {
               break;
            }

            if (isGridEmpty()) {
               levelIndex = 2;
            } else if (paused) {
               levelIndex = 1;
               nextBossTime = nowTime + 10000L;
            }
            break;
         case 1:
            if (player == null) {
               break;
            }

            updateBoss();
            updateGrid();
            break;
         case 2:
            releaseBoard();
            stepCounter = 0;
            changeScreen(17);
         }

      }
   }

   /**
    * While moving, animation 7 plays when hitTest or inputPressed triggers it. When it finishes,
    * the crosser stops and drops a random bossTypes item at (bossX, 17152). Otherwise it advances
    * bossStep per call and stops past -5120 or 66560. inputPressed is cleared on every moving
    * tick, so a press counts only for the tick it is seen. When idle, after nextBossTime it
    * restarts from a random side at 512 per tick.
    */
   private static final void updateBoss() {
      if (bossMoving) {
         if (bossSprite.animation == 7) {
            if (bossSprite.isAnimationDone()) {
               bossMoving = false;
               bossSprite.forceAnimation((byte)(5 + randomInt(2)));
               int index = randomInt(bossTypes.length);
               dropItem(bossTypes[index], bossX, 17152, true);
            }
         } else if (inputPressed) {
            bossSprite.setAnimation((byte)7);
         } else {
            bossX += bossStep;
            if (bossStep < 0 && bossX < -5120 || bossStep > 0 && 66560 < bossX) {
               bossMoving = false;
            }
         }

         inputPressed = false;
      } else if (nowTime > nextBossTime) {
         nextBossTime = nowTime + (long)randomInt(10000);
         bossMoving = true;
         if ((randomInt(2) & 1) == 0) {
            bossX = -5120;
            bossStep = 512;
         } else {
            bossX = 66560;
            bossStep = -512;
         }

         bossSprite.forceAnimation((byte)(5 + randomInt(2)));
      }

   }

   /**
    * The speed comes from last frame's gridCount, because the count is reset after: fewer than 10
    * cells give 512, fewer than 20 give 384, otherwise 256. This is scaled by scaleByTime and
    * signed by gridLeft.
    */
   private static final void updateGrid() {
      boolean cleared = true;
      int speed = 256;
      if (gridCount < 10) {
         speed += 256;
      } else if (gridCount < 20) {
         speed += 128;
      }

      int step;
      if (gridLeft) {
         step = scaleByTime(speed);
      } else {
         step = -scaleByTime(speed);
      }

      int index = -1;
      gridCount = 0;

      int row;
      int col;
      for(row = 0; row < 5; ++row) {
         for(col = 0; col < 6; ++col) {
            ++index;
            if (grid[row][col] != null) {
               grid[row][col].moveBy(step, gridMoved);
               // A live cell (params[1] >= 0) touching layers[0] is removed. The player is flagged
               // 32, a life is lost, and the board returns to the waiting state.
               if (grid[row][col].params[1] >= 0 && grid[row][col].overlapsBounds(layers[0])) {
                  grid[row][col] = null;
                  layers[0].addFlag(32);
                  resetGame();
                  loseLife();
                  levelIndex = 0;
                  paused = false;
               } else {
                  ++gridCount;
                  // bonusFlagsCopy is used up on every visit. A set flag makes the cell retreat
                  // and play a sound only if the previous frame's flag did not. A flag held every
                  // frame therefore triggers on alternate frames, and gridDone records which.
                  if (bonusFlagsCopy[index]) {
                     bonusFlagsCopy[index] = false;
                     if (!gridDone[index]) {
                        SoundManager.playSound(-2, 1);
                        gridDone[index] = true;
                        grid[row][col].retreat();
                     } else {
                        gridDone[index] = false;
                     }
                  } else {
                     gridDone[index] = false;
                  }

                  // A cell with negative params[1] is removed and drops a random rowTypes item
                  // with probability 1 in 2. Cells below y 81920 are removed with no drop.
                  if (grid[row][col].params[1] < 0) {
                     if (randomInt(2) == 1) {
                        int type = randomInt(rowTypes.length);
                        dropItem(rowTypes[type], grid[row][col].posX, grid[row][col].posY, true);
                     }

                     grid[row][col] = null;
                  } else if (grid[row][col].posY > 81920) {
                     grid[row][col] = null;
                  }

                  // A cell removed this frame still counts, so the board ends on the next frame
                  // after the last cell goes.
                  cleared = false;
               }
            }
         }
      }

      if (cleared) {
         levelIndex = 2;
      } else {
         // gridMoved is cleared and then rechecked through checkEdges. The scan stops as soon as
         // gridMoved is true, and the value is passed to moveBy on the next frame.
         gridMoved = false;

         edgeCheck:
         for(row = 0; row < 5; ++row) {
            for(col = 0; col < 6; ++col) {
               if (grid[row][col] != null) {
                  grid[row][col].checkEdges();
                  if (gridMoved) {
                     break edgeCheck;
                  }
               }
            }
         }

      }
   }

   private static final boolean isGridEmpty() {
      for(int row = 0; row < 5; ++row) {
         for(int col = 0; col < 6; ++col) {
            if (grid[row][col] != null) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Tests the box against the moving crosser first, then against the first grid cell it overlaps.
    * The crosser's box is 5120 square, centred on bossX and starting at y 14592, and a hit starts
    * animation 7 for updateBoss. Each cell's box is 5120 by 2560 from its position, and a hit
    * makes that cell retreat. Returns true on the first hit, so one box affects at most one
    * target.
    */
   static final boolean hitTest(int x, int y, int width, int height) {
      int row;
      int col;
      if (bossMoving && rectsOverlap(x, y, width, height, bossX - 2560, 14592, 5120, 5120)) {
         if (bossSprite.animation != 7) {
            bossSprite.setAnimation((byte)7);
         }

         return true;
      } else {
         for(row = 0; row < 5; ++row) {
            for(col = 0; col < 6; ++col) {
               if (grid[row][col] != null && rectsOverlap(x, y, width, height, grid[row][col].posX, grid[row][col].posY, 5120, 2560)) {
                  grid[row][col].retreat();
                  return true;
               }
            }
         }

         return false;
      }
   }

   private static final void drawBoard(Graphics graphics) {
      // The clip keeps board drawing inside a 224 by 257 pixel area at (37, 42).
      graphics.setClip(37, 42, 224, 257);
      int row;
      int col;
      if (bossMoving) {
         bossArm.setPosition(bossX, 17152);
         bossArm.draw(graphics);
         bossSprite.setPosition(bossX, 17152);
         bossSprite.draw(graphics);
      }

      for(row = 0; row < 5; ++row) {
         for(col = 0; col < 6; ++col) {
            if (grid[row][col] != null) {
               grid[row][col].drawEffect(graphics);
            }
         }
      }

      if (actors[0] != null) {
         // actors[0] is made visible only while it is painted here, and is hidden again after.
         actors[0].visible = true;
         actors[0].paint(graphics);
         actors[0].visible = false;
      }

   }

   /**
    * Sprites and arrays are loaded only when sprites[109] is null, which holds at first and again
    * after releaseBoard. Every call still resets the board.
    */
   private static final void initBoard() {
      if (sprites[109] == null) {
         openPack("/sb", true);
         loadSprite(109, 8, 0);
         loadSprite(110, 9, 0);
         closePack();
         boardSprite = new GameEntity((byte)1, 0, 0, new int[]{0, 0, 1}, (short)109);
         grid = new GameEntity[5][6];
         bossSprite = new GameEntity((byte)1, 0, 0, new int[]{0, 0, 1}, (short)109);
         bossArm = new GameEntity((byte)1, 0, 0, new int[]{0, 0, 1}, (short)110);
         bonusFlags = new boolean[30];
         bonusFlagsCopy = new boolean[30];
         gridDone = new boolean[30];
      }

      resetBoard();
   }

   /**
    * Builds 30 cells: six columns 6400 apart starting at x 12160 (30720 - 18560), and five rows
    * 5120 apart starting at y 20992. Row r gets gridCounts[r] as params[0], so the first two rows
    * get 3 and the last gets 1. gridCount starts at 30 so the first updateGrid uses the slowest
    * speed.
    */
   private static final void resetBoard() {
      levelIndex = 0;
      gridLeft = true;
      gridMoved = false;
      int startX = 30720 - 18560;
      int rowY = 20992;

      int col;
      for(int row = 0; row < 5; ++row) {
         for(col = 0; col < 6; ++col) {
            grid[row][col] = new GameEntity((byte)13, startX + col * 6400, rowY, new int[]{gridCounts[row]}, (short)109);
         }

         rowY += 5120;
      }

      for(col = 0; col < 30; ++col) {
         gridDone[col] = false;
      }

      bossMoving = false;
      nextShotTime = nowTime + (long)(5000 + randomInt(5000));
      boardSprite.setAnimation((byte)(0 + randomInt(3)));
      gridCount = 30;
   }

   /**
    * Frees everything initBoard loads except grid, so initBoard reloads the sprites next time.
    */
   private static final void releaseBoard() {
      sprites[109] = null;
      sprites[110] = null;
      boardSprite = null;
      bonusFlags = (boolean[])null;
      bonusFlagsCopy = (boolean[])null;
      gridDone = (boolean[])null;
      bossSprite = null;
      bossArm = null;
      System.gc();
   }

   /**
    * Runs four passes around (x, y) in order: tile neighbourhood scoring, block hit rings, pulling
    * effects toward the point, then marking blocks under animation-2 entities.
    */
   static final void updateObjects(int x, int y) {
      collectTiles(x, y);
      updateShots(x, y);
      applyAttraction(x, y);
      markHitBlocks(x, y);
   }

   /**
    * Layer 0 is baseMap at (x, y). Each layerC layer uses the point shifted by entries 13 and 14
    * of its layerOffsets row. Tiles are indexed [col][row] in 1792 units, and a 5-by-5
    * neighbourhood is scanned with negative tiles skipped.
    */
   private static final void collectTiles(int x, int y) {
      int layerCount = 1;
      if (layerC != null) {
         layerCount += layerC.length;
      }

      short[][] tiles = baseMap;

      for(int layer = 0; layer < layerCount; ++layer) {
         int localX = x;
         int localY = y;
         if (layer > 0) {
            tiles = layerC[layer - 1];
            localX = x - layerOffsets[layer - 1][13];
            localY = y - layerOffsets[layer - 1][14];
         }

         int centerCol = localX / 1792;
         int centerRow = localY / 1792;

         for(int col = centerCol - 2; col <= centerCol + 2; ++col) {
            if (col >= 0 && col < tiles.length) {
               for(int row = centerRow - 2; row <= centerRow + 2; ++row) {
                  if (row >= 0 && row < tiles[0].length && tiles[col][row] >= 0) {
                     // Weight falls by 5 per column and row step from the centre. The centre tile
                     // gets 40, an edge neighbour 35 and a far corner 20.
                     processEntity(tiles[col][row], (Walker)null, 40 - (col - centerCol < 0 ? -(col - centerCol) : col - centerCol) * 5 - (row - centerRow < 0 ? -(row - centerRow) : row - centerRow) * 5, 2);
                  }
               }
            }
         }

         // This runs once per layer, so several layers can spawn several markers, up to the pool
         // limit of four.
         spawnMarker(x, y, levelData[stageIndex][8], -1, 16);
      }

   }

   private static final void updateShots(int x, int y) {
      if (cells != null) {
         for(int i = 0; i < cells.length; ++i) {
            GameEntity cell = cells[i];
            if (cell != null && cell.ids != null) {
               for(int j = 0; j < cell.ids.length; ++j) {
                  int blockId = cell.ids[j];
                  if (blockId >= 0 && blocks[blockId] != null) {
                     checkBlockHits(blockId, x, y);
                  }
               }
            }
         }

      }
   }

   /**
    * Rings shrink by 3584 per step: widths 8960, 5376 and 1792 centred on (x, y). Each overlapping
    * ring adds 10, and the loop stops at the first miss. A block touched only by the outer ring
    * gets 10 + 10 = 20, and one under the centre gets 40. Block bounds use columns and rows of
    * 1792 from origin plus offset.
    */
   private static final void checkBlockHits(int blockId, int x, int y) {
      Block block = blocks[blockId];
      int damage = 0;
      int left = x - 4480;
      int top = y - 4480;
      int width = 8960;
      int height = 8960;

      // Each smaller, more central ring that still overlaps the block adds damage.
      for(int ring = 0; ring <= 2 && rectsOverlap(left, top, width, height, block.originX + block.offsetX, block.originY + block.offsetY, block.columns * 1792, block.rows * 1792); ++ring) {
         damage += 10;
         left += 1792;
         top += 1792;
         width -= 3584;
         height -= 3584;
      }

      if (damage > 0) {
         processEntity(blockId, (Walker)null, 10 + damage, 2);
      }
   }

   private static final void applyAttraction(int x, int y) {
      // The point is shifted by (9472, 10752) before distances are measured.
      x += 9472;
      y += 10752;

      for(int i = 0; i < effectCount; ++i) {
         Walker effect = effects[i];
         int blockId = effect.blockIndex;
         int size = effect.halfSize;
         int dx = effect.posX - x;
         int dy = effect.posY - y;
         // Squares are shifted right 8 to keep them in int range, and the thresholds use the same
         // scale. For example, with size 0 and dx = dy = 2560 the distance is 51200. That is
         // inside the outer limit 112896 ((5376^2) >> 8) but above 50176 ((3584^2) >> 8), so the
         // pull is one third and pressure grows by 5.
         int distanceSq = (dx * dx >> 8) + (dy * dy >> 8);
         if (distanceSq <= (size + 5376) * (size + 5376) >> 8) {
            int pull = scaleByTime(896);
            if (distanceSq > (size + 3584) * (size + 3584) >> 8) {
               pull /= 3;
               blocks[blockId].pressure += 5;
            } else if (distanceSq > (size + 1792) * (size + 1792) >> 8) {
               pull = (pull << 1) / 3;
               blocks[blockId].pressure += 6;
            } else {
               blocks[blockId].pressure += 7;
            }

            // Once a block's pressure exceeds 6 the effect is removed, and i is stepped back so
            // the slot is checked again. From zero pressure, one outer-band visit leaves 5 and
            // still pulls, and the next visit removes the effect.
            if (blocks[blockId].pressure > 6) {
               removeEffect(i);
               --i;
            } else {
               effect.moveToward(x, y, pull);
            }
         }
      }

   }

   /**
    * The 8960 square centred on (x, y) marks the block at params[0] of each overlapping
    * animation-2 entity.
    */
   private static final void markHitBlocks(int x, int y) {
      x -= 4480;
      y -= 4480;
      int width = 8960;
      int height = 8960;

      for(int i = 0; i < effectQueueCount; ++i) {
         GameEntity entity = effectQueue[i];
         if (entity.animation == 2 && entity.overlapsRect(x, y, width, height)) {
            blocks[entity.params[0]].triggered = true;
         }
      }

   }

   /**
    * Bytes 0 and 1 are read as unsigned header values: cellRows is the map width, and mapHeight is
    * fixed at 20. baseMap starts with every cell at -1, which collectTiles treats as empty. Tile
    * parsing starts after a 4-byte header and a cellRows by mapHeight2 block.
    */
   private static final void loadMapData(int level) {
      try {
         layerA = (short[][][])null;
         layerB = (short[][][])null;
         mapOriginX = 0;
         mapOriginY = 0;
         headerData = new int[]{4, 4, 4, 1, 2, 3, 5, 6, 6, 6, 9, 9, 11, 12, 13, 15, 16, 22, 24, 27, 28, 29, 30, 31, 11, 12, 15, 15, 10, 10};
         mapData = readResource(82, false);
         cellRows = mapData[0] & 255;
         mapHeight2 = mapData[1] & 255;
         mapWidth = cellRows;
         mapHeight = 20;
         mapTiles = new short[cellRows][mapHeight];
         baseMap = new short[cellRows][mapHeight];

         for(int col = 0; col < baseMap.length; ++col) {
            for(int row = 0; row < baseMap[0].length; ++row) {
               baseMap[col][row] = -1;
            }
         }

         parseMap(mapData, 4 + cellRows * mapHeight2);
      } catch (Exception e) {
         // On any failure mapTiles is left null; the other fields set before the failure keep
         // their new values.
         mapTiles = (short[][])null;
      }
   }

   /**
    * The tag, group and id tables are sized by cellRows, and up to 36 cells are kept. Rows are
    * built from the top down. rowY starts at levelSprites[0] * 1792 and drops 1792 before each
    * initRow call, so a value of 3 builds rows at 3584, 1792 and 0.
    */
   private static final void initGrid() {
      cellTags = new short[cellRows][1];
      cellGroup = new short[cellRows][1];
      groupIds = new int[cellRows];
      cells = new GameEntity[36];
      groupCount = 0;
      hitTotal = 0;
      int rowY = levelSprites[0] * 1792;

      for(int i = 0; i < levelSprites[0]; ++i) {
         rowY -= 1792;
         initRow(rowY);
      }

   }

}
