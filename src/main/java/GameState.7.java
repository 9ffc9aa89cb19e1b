/*
 * Builds the playfield for a level from a resource pack and keeps it in shared static arrays.
 * loadLevel resets all per-level state, loads the tile tables once, then picks a loader by
 * gameMode. Modes 0 and 5 use loadRandomLayout, mode 2 uses loadSpecialLevel, and modes 1, 3, 4, 6
 * and 8 use loadChoiceLevel. Any other mode reads pack entry 2 + level, builds blocks through
 * createBlocks, and attaches item codes and group layouts from the records after the grids. The
 * pack must be open while entries are read, and closePack runs on every path.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState extends Canvas implements Runnable, LifecycleListener {
  static int pendingClose = 0;
  static int recordStoreDepth = 0;
  static boolean loadFlag = false;
  static boolean[] unlockedFlags;
  static boolean[] usedFlags;
  static Random random = new Random();
  static int colorIndex;
  static int displayIndex = 0;
  static int graphicsIndex = 0;
  static int recordIndex = 0;
  static int difficulty = 0;
  static int rgbIndex;
  static boolean recordLoaded = false;
  /**
   * Fixed table of four Actor slots; it is not reset when a level loads.
   */
  static Actor[] layers = new Actor[4];
  static int widthValue = 0;
  static boolean indexFlag = false;
  static long startTime;
  static Walker[] actors;
  static boolean insertFlag;
  static byte gameMode;
  static Graphics backBuffer2 = null;
  static Image levelImage = null;
  static Graphics levelGraphics = null;
  static int[] layerHits;
  /**
   * Allocated as mapIndex rows of four ints only when the level has layerB layers; otherwise null.
   */
  static int[][] savedSlots = (int[][]) null;
  static int[][] restoredSlots = (int[][]) null;
  static int shotsFired;
  static short[][] hitMapData;
  static short[][] gridTiles;
  static short[][][] layerA;
  static short pauseCountdown = -1;
  static short[][][] layerB;
  static short[][][] layerC;
  static GameEntity[] effectQueue;
  static int effectCount3;
  /**
   * Shared tile table from pack entry 59, indexed [column][row]; it is kept across levels once
   * loaded.
   */
  static short[][] tileIds;
  /**
   * Per-cell index into blocks for the base grid; -1 means no block starts in that cell.
   */
  static short[][] baseMap;
  static byte[] tileCodes;
  static Block[] blocks;
  static int blockCount;
  static int hitTotal = 0;
  static int openCount;
  static int levelToOpen;
  static int mapWidth;
  static int mapHeight;
  static int mapCount;
  static int mapIndex;
  /**
   * Four ints per entry: row quotient, column, row remainder and item code, for records placed
   * below the map.
   */
  static int[] spawnData;
  /**
   * Group records, indexed 0..groupCount-1; every entry is read again when group blocks are laid
   * out.
   */
  static GameEntity[] cells = null;
  static int groupCount = 0;
  /**
   * Item codes that random layouts draw from; a value that repeats in the table is picked more
   * often.
   */
  static int[] choiceValues;
  static boolean firstDraw;
  static int counter;
  static int[] tileData = null;
  static int[][] levelSprites;

  /**
   * Parses the given level into the static grids, blocks, spawn and sprite tables, then loads
   * images for any locked entry the level refers to.
   */
  private static final void loadLevel(int level) {
    levelToOpen = 0;
    tileData = null;
    cells = null;
    groupCount = 0;
    openCount = 1;
    // A previous level image is drawn once more into backBuffer2 before its reference is dropped.
    if (levelImage != null) {
      backBuffer2.setClip(0, 0, 240, 300);
      backBuffer2.drawImage(levelImage, 37, 22, 0);
    }
    levelImage = null;
    levelGraphics = null;
    firstDraw = true;
    counter = 0;
    blocks = null;
    // Each level starts with a fresh 1000-slot block table, which createBlocks fills for the base
    // grid, the layers and the groups in that order.
    blocks = new Block[1000];
    blockCount = 0;
    hitMapData = (short[][]) null;
    baseMap = (short[][]) null;
    layerB = (short[][][]) null;
    layerC = (short[][][]) null;
    layerHits = null;
    savedSlots = (int[][]) null;
    restoredSlots = (int[][]) null;
    effectQueue = new GameEntity[30];
    effectCount3 = 0;
    // Every readPackEntry call below depends on this open pack; it is closed at the end even when
    // a loader caught an exception.
    openPack("/l", false);
    // The tile tables load only when one of them is missing, so later levels reuse them.
    if (tileCodes == null || tileIds == null) {
      tileCodes = readPackEntry(0, false);
      for (int i = 0; i < tileCodes.length; i++) {
        tileCodes[i] = (byte) (tileCodes[i] & 0xFF);
      }
      // Grid entries start with width and height bytes, then two unused bytes, so the row-major
      // cells begin at offset 4.
      byte[] data = readPackEntry(59, false);
      byte w = data[0];
      byte h = data[1];
      tileIds = new short[w][h];
      byte[] tiles = new byte[w * h];
      System.arraycopy(data, 4, tiles, 0, w * h);
      for (int i = 0; i < h; i++) {
        for (int j = 0; j < w; j++) {
          tileIds[j][i] = (short) (nextTileValue(tiles[j + i * w]) & 0xFF);
        }
      }
    }
    // Modes 0 and 5 take the random layout; mode 2 and the choice modes have their own loaders.
    if (gameMode != 0 && gameMode != 5) {
      if (gameMode == 2) {
        loadSpecialLevel(level);
      } else if (gameMode != 3 && gameMode != 8 && gameMode != 1 && gameMode != 4 && gameMode != 6) {
        try {
          mapCount = 0;
          mapIndex = 0;
          // Level 0 reads entry 2, level 1 reads entry 3, and so on; the header bytes are read
          // signed here.
          byte[] data = readPackEntry(2 + level, false);
          mapWidth = data[0];
          mapHeight = data[1];
          mapCount = data[2];
          mapIndex = data[3];
          byte[] tiles = new byte[mapWidth * mapHeight];
          System.arraycopy(data, 4, tiles, 0, mapWidth * mapHeight);
          // hitMapData holds the shifted tile values, where 0 means empty, and baseMap starts at
          // -1 so createBlocks can record block indices.
          hitMapData = new short[mapWidth][mapHeight];
          baseMap = new short[mapWidth][mapHeight];
          for (int i = 0; i < baseMap.length; i++) {
            for (int j = 0; j < baseMap[0].length; j++) {
              baseMap[i][j] = -1;
            }

          }
          hitTotal = 0;
          for (int i = 0; i < mapHeight; i++) {
            for (int j = 0; j < mapWidth; j++) {
              // For example, a stored byte of 5 becomes 6, and 0xFF becomes 0 (empty).
              hitMapData[j][i] = (short) (nextTileValue(tiles[j + i * mapWidth]) & 0xFF);

              if (hitMapData[j][i] != 0) {
                hitTotal++;
              }
            }
          }

          int length = data.length;
          int offset = 4 + mapWidth * mapHeight;
          layerA = (short[][][]) null;
          layerB = (short[][][]) null;
          pauseCountdown = -1;
          // Layer arrays exist only for positive counts, so levels with no extra layers leave
          // layerA and layerB null.
          if (mapCount > 0) {
            layerA = new short[mapCount][][];
          }
          if (mapIndex > 0) {
            layerB = new short[mapIndex][][];
          }
          for (int l = 0; l < mapCount + mapIndex; l++) {
            // Layer l follows the base grid and the layers before it; with a 10x20 map, layer 0
            // starts at 204 and layer 1 at 404.
            int start = 4 + mapWidth * mapHeight * (l + 1);
            byte[] layer = new byte[mapWidth * mapHeight];
            System.arraycopy(data, start, layer, 0, mapWidth * mapHeight);
            // The first mapCount layers fill layerA and the rest fill layerB.
            if (l < mapCount) {
              layerA[l] = new short[mapWidth][mapHeight];
            } else {
              layerB[l - mapCount] = new short[mapWidth][mapHeight];
            }
            for (int y = 0; y < mapHeight; y++) {
              for (int x = 0; x < mapWidth; x++) {
                if (l < mapCount) {
                  layerA[l][x][y] = (short) (nextTileValue(layer[x + y * mapWidth]) & 0xFF);
                } else {
                  layerB[l - mapCount][x][y] = (short) (nextTileValue(layer[x + y * mapWidth]) & 0xFF);
                }
              }
            }
          }
          // The base grid's blocks get layer id 0; each layerB layer gets id l + 1, and groups get
          // negative ids.
          createBlocks(hitMapData, baseMap, 0);
          spawnData = new int[100];
          // Each layerB layer gets its own -1 filled index grid, so item records can find that
          // layer's blocks.
          if (mapIndex > 0) {
            layerC = new short[mapIndex][][];
            layerHits = new int[4];
            savedSlots = new int[mapIndex][4];
            restoredSlots = new int[mapIndex][4];
            for (int l = 0; l < mapIndex; l++) {
              layerC[l] = new short[mapWidth][mapHeight];
              for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                  layerC[l][x][y] = -1;
                }
              }
              createBlocks(layerB[l], layerC[l], l + 1);
            }
          }
          int spawnIndex = 0;
          cells = new GameEntity[10];
          int spriteIndex = 0;
          if (layerB != null && layerB.length > 0) {
            levelSprites = new int[layerB.length][];
          } 
          // Records start three bytes past the end of the last grid.
          int dataStart = 4 + mapWidth * mapHeight * (mapCount + mapIndex + 1) + 3;
          if (dataStart < length) {
            byte[] tail = new byte[length - dataStart];
            System.arraycopy(data, dataStart, tail, 0, length - dataStart);
            int pos = 0;
            // Each record starts with a type byte: 20 and 21 place items, 30, 22 and 31 go to
            // helpers that return the next position, 8 lists sprite values, and 1 is skipped as
            // three bytes.
            while (pos < tail.length) {
              if (tail[pos] == 20 || tail[pos] == 21) {
                int flip = 0;
                if (tail[pos] == 21) {
                  flip = 1;
                }
                // An item record holds the type, one skipped byte, little-endian 16-bit x and y,
                // one skipped byte, and a 16-bit code.
                pos += 2;
                int dx = (tail[pos++] & 0xFF) + ((tail[pos++] & 0xFF) << 8);
                int dy = (tail[pos++] & 0xFF) + ((tail[pos++] & 0xFF) << 8);
                // Values above 32768 become negative; for example, 65530 becomes -6.
                if (dx > 32768) {
                  dx -= 65536;
                }
                if (dy > 32768) {
                  dy -= 65536;
                }
                int layerNo = 0;
                int spare = 0;
                // Positions are divided by 7 to get cells; for example, x = 35 lands in column 5.
                int cx = dx / 7;
                int cy = dy / 7;
                pos++;
                // The code is stored plus one, plus 50 for type 21; a raw 3 in a type 21 record
                // gives 54.
                int code = (tail[pos++] & 0xFF) + ((tail[pos++] & 0xFF) << 8) + 1 + flip * 50;
                // For code 54, unlockedFlags[2] is checked: if it is false, levelToOpen becomes 3;
                // if it is true, the code becomes 0 (no item).
                if (flip == 1 && code > 51) {
                  if (!unlockedFlags[code - 51 - 1]) {
                    levelToOpen = code - 51;
                  } else {
                    code = 0;
                  }
                }
                if (cy >= 0 && cx >= 0) {
                  // Rows past the map are split by mapHeight; with height 20, cy = 45 stores 2 and
                  // 5 with the column and code.
                  if (cy >= mapHeight) {
                    // Entries below the map are kept as spawn points
                    int gy = cy / mapHeight;
                    int gx = cy % mapHeight;
                    spawnData[spawnIndex * 4] = gy;
                    spawnData[spawnIndex * 4 + 1] = cx;
                    spawnData[spawnIndex * 4 + 2] = gx;
                    spawnData[spawnIndex * 4 + 3] = code;
                    spawnIndex++;
                  } else {
                    // Columns past the width pick a layer; with width 10, cx = 23 gives layer 2,
                    // column 3, which is looked up in layerC[1].
                    if (cx >= mapWidth) {
                      layerNo = cx / mapWidth;
                      cx %= mapWidth;
                    }
                    if (layerNo == 0) {
                      if (baseMap[cx][cy] >= 0) {
                        // The code goes into the first empty slot of four; it is dropped if all
                        // are full or no block starts in that cell.
                        for (int slot = 0; slot < 4; slot++) {
                          if (blocks[baseMap[cx][cy]].items[slot] == 0) {
                            blocks[baseMap[cx][cy]].items[slot] = code;
                            break;
                          }
                        }
                      }
                    } else if (layerC != null && layerC[layerNo - 1] != null && layerC[layerNo - 1][cx][cy] >= 0) {
                      for (int slot = 0; slot < 4; slot++) {
                        if (blocks[layerC[layerNo - 1][cx][cy]].items[slot] == 0) {
                          blocks[layerC[layerNo - 1][cx][cy]].items[slot] = code;
                          break;
                        }
                      }
                    }
                  }
                }
              } else if (tail[pos] == 30) {
                pos = readGroupRecord(tail, pos);
              } else if (tail[pos] == 22) {
                pos = readLinkRecord(tail, pos);
              } else if (tail[pos] == 31) {
                pos = readPathRecord(tail, pos);
              } else if (tail[pos] == 8) {
                // A sprite record holds a count byte, then that many 16-bit values, each cast to
                // short so they come out sign-extended.
                pos++;
                int spriteCount = tail[pos++] & 0xFF;
                levelSprites[spriteIndex] = new int[spriteCount + 3];
                for (int k = 0; k < spriteCount; k++) {
                  levelSprites[spriteIndex][k] = (short) ((tail[pos++] & 0xFF) + ((tail[pos++] & 0xFF) << 8));
                }
                // Entries 13 and 14 are entries 3 and 4 shifted left by 8.
                levelSprites[spriteIndex][13] = levelSprites[spriteIndex][3] << 8;
                levelSprites[spriteIndex][14] = levelSprites[spriteIndex][4] << 8;
                spriteIndex++;
              } else if (tail[pos] == 1) {
                pos += 3;
              }
            }
          }
          // The layout loop below starts scanning at the first empty block slot, which is past the
          // base and layer blocks.
          int firstFree = 0;

          for (int bi = 0; bi < blocks.length; bi++) {
            if (blocks[bi] == null) {
              firstFree = bi;
              break;
            }
          }
          for (int g = 0; g < groupCount; g++) {
            if (cells[g] != null) {
              // Each group reads its own grid entry, 60 + params[8], in the same format as the
              // base grid.
              byte[] groupData = readPackEntry(60 + cells[g].params[8], false);
              int gw = groupData[0] & 0xFF;
              int gh = groupData[1] & 0xFF;
              short[][] gridA = new short[gw][gh];
              short[][] gridB = new short[gw][gh];
              byte[] gridBytes = new byte[gw * gh];
              System.arraycopy(groupData, 4, gridBytes, 0, gw * gh);
              for (int gy = 0; gy < gh; gy++) {
                for (int gx = 0; gx < gw; gx++) {
                  gridA[gx][gy] = (short) (nextTileValue(gridBytes[gx + gy * gw]) & 0xFF);
                }
              }
              createBlocks(gridA, gridB, -(g + 1));
              int groupLength = groupData.length;
              int groupOffset = 4 + gw * gh;
              if (groupOffset < groupLength) {
                byte[] groupTail = new byte[groupLength - groupOffset];
                System.arraycopy(groupData, groupOffset, groupTail, 0, groupLength - groupOffset);
                int gp = 0;
                while (gp < groupTail.length) {
                  // Group item records use the same byte layout as the level tail, but skip the
                  // unlock check, the spawn rows and the layer columns.
                  if (groupTail[gp] == 20 || groupTail[gp] == 21) {
                    int gflip = 0;
                    if (groupTail[gp] == 21) {
                      gflip = 1;
                    }
                    gp += 2;
                    int ex = (groupTail[gp++] & 0xFF) + ((groupTail[gp++] & 0xFF) << 8);
                    int ey = (groupTail[gp++] & 0xFF) + ((groupTail[gp++] & 0xFF) << 8);
                    if (ex > 32768) {
                      ex -= 65536;
                    }
                    if (ey > 32768) {
                      ey -= 65536;
                    }
                    int px = 0;
                    int py = 0;
                    int cellCx = ex / 7;
                    int cellCy = ey / 7;
                    gp++;
                    int gcode = (groupTail[gp++] & 0xFF) + ((groupTail[gp++] & 0xFF) << 8) + 1 + gflip * 50;
                    if (cellCy >= 0 && cellCx >= 0 && gridB[cellCx][cellCy] >= 0) {
                      for (int slot = 0; slot < 4; slot++) {
                        if (blocks[gridB[cellCx][cellCy]].items[slot] == 0) {
                          blocks[gridB[cellCx][cellCy]].items[slot] = gcode;
                          break;
                        }
                      }
                    }
                  } else if (groupTail[gp] == 1) {
                    gp += 3;
                  }
                }
              }
              // index counts the block slots handed to this group, up to params[9]; alive counts
              // the blocks kept.
              int index = 0;
              int alive = 0;

              // Lay out the group's blocks along a line or a circle
              for (int shift = 0, j = firstFree; j < blocks.length; j++) {
                if (blocks[j] != null) {
                  // Blocks past the group's params[9] limit are removed and shotsFired is reduced:
                  // 1 for kind up to 10, 1 for a one-cell block of kind up to 40, 2 for larger
                  // ones, and nothing for type 14.
                  if (index >= cells[g].params[9]) {
                    if (blocks[j].type != 14) {
                      if (blocks[j].kind <= 10) {
                        shotsFired--;
                      } else if (blocks[j].kind <= 40) {
                        if (blocks[j].cellsWide == 1 && blocks[j].cellsHigh == 1) {
                          shotsFired--;
                        } else {
                          shotsFired -= 2;
                        }
                      }
                    }
                    blocks[j] = null;
                  } else {
                    // Mode 0 stacks the blocks in a column centred on params[1]; the sign of
                    // params[12] makes them grow down or up, and each block is also offset by (j -
                    // firstFree) * params[12].
                    if (cells[g].params[0] == 0) {
                      if (blocks[j].type != 14) {
                        blocks[j].x = cells[g].params[1] - (blocks[j].cellsWide * 1792 >> 1);
                        if (cells[g].params[12] >= 0) {
                          blocks[j].y = cells[g].params[2] + shift * 1792;
                        } else {
                          blocks[j].y = cells[g].params[2] - shift * 1792;
                        }

                        blocks[j].y += (j - firstFree) * cells[g].params[12];
                        cells[g].members[index] = j;

                      }

                      // shift grows even for a type 14 block, so the space it took stays empty
                      // after it is removed.
                      shift += blocks[j].cellsHigh;

                      // A type 14 block still uses a member slot, which is set to -1.
                      if (blocks[j].type == 14) {
                        blocks[j] = null;
                        cells[g].members[index] = -1;
                      }

                      if (blocks[j] != null) {
                        alive++;
                      }

                      index++;
                    } 

                    else if (cells[g].params[0] == 1) {
                      // Mode 1 lines the blocks up left to right from params[1], stepping y by
                      // index * params[12] and centring each block vertically.
                      if (blocks[j].type != 14) {
                        blocks[j].x = (cells[g].params[1]) + (shift * 1792);
                        blocks[j].y = (cells[g].params[2]) + (index * cells[g].params[12]) - (blocks[j].cellsHigh * 1792 >> 1);
                        cells[g].members[index] = j;
                      }

                      shift += blocks[j].cellsWide;

                      if (blocks[j].type == 14) {
                        blocks[j] = null;
                        cells[g].members[index] = -1;
                      }

                      if (blocks[j] != null) {
                        alive++;
                      }

                      index++;
                    } 

                    else if (cells[g].params[0] == 2 || cells[g].params[0] == 4) {
                      // Modes 2 and 4 place the blocks on a circle; with params[9] = 8, the angles
                      // step by 512, and params[12] is the radius used with sin and cos scaled
                      // down by 12 bits.
                      if (blocks[j].type != 14) {
                        blocks[j].angle = (4096 / cells[g].params[9]) * index;
                        blocks[j].radius = cells[g].params[12];

                        blocks[j].x = cells[g].params[1] + ((sin(blocks[j].angle) * blocks[j].radius) >> 12) - (blocks[j].cellsWide * 1792 >> 1);
                        blocks[j].y = cells[g].params[2] - ((cos(blocks[j].angle) * blocks[j].radius) >> 12) - (blocks[j].cellsHigh * 1792 >> 1);

                        cells[g].members[index] = j;

                      } 

                      else {
                        cells[g].members[index] = -1;
                        blocks[j] = null;

                      }

                      if (blocks[j] != null) {
                        alive++;
                      }

                      index++;
                    }
                  }
                }
              }

              // The next group starts scanning after the blocks this group kept.
              firstFree += alive;
            }

          }
        } catch (Exception e) {
          hitMapData = (short[][]) null;
        }
      } else {
        loadChoiceLevel();
      }
    } else {
      loadRandomLayout();
    }

    closePack();
    // A locked item code means images must load from "/sm"; values above 16 are reduced by 12, so
    // 18 becomes 6 and loads the range 28 and 15.
    if (levelToOpen > 0) {
      openPack("/sm", true);
      if (levelToOpen > 16) {
        levelToOpen -= 12;
      }
      loadImageRange(23 + levelToOpen - 1, 10 + levelToOpen - 1, 0);
      closePack();
    }

    System.gc();
  }

  /**
   * Maps byte -1 to 0 (empty) and adds one to any other value; 127 wraps to -128, which callers
   * mask back to 128.
   */
  private static final byte nextTileValue(byte value) {
    if (value == -1) {
      return 0;
    }
    return (byte) (value + 1);
  }

  /**
   * Reads the cell at offset + col + row * width with the same mapping, masked so the result is 0
   * to 255.
   */
  private static final short tileAtIndex(byte[] data, int offset, int col, int row, int width) {
    byte v = data[offset + col + row * width];
    if (v == -1) {
      return 0;
    }
    return (short) ((v + 1) & 0xFF);
  }

  /**
   * Builds a 20-row map from randomly stacked three-row strips of pack entry 79, then gives each
   * block whose props[0] is 20 a random item code from a table chosen by gameMode.
   */
  private static final void loadChoiceLevel() {
    switch (gameMode) {
      case 1:
      case 6:
        // In this table, 6 appears seven times out of 38 entries, and 22 five times.
        choiceValues = new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 15, 16, 17, 18, 20, 22, 23, 24, 28, 29, 30, 31, 1, 1, 6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9};
        break;
      case 3:
        choiceValues = new int[]{32, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 15, 16, 17, 18, 20, 22, 23, 24, 28, 29, 30, 31, 32, 32, 22, 22, 22, 22, 9, 9, 9};
        break;
      case 4:
        choiceValues = new int[]{1, 4, 5, 7, 9, 10, 11, 13, 20, 20, 29, 30, 31, 1, 1, 9, 9, 9};
        break;
      case 8:
        choiceValues = new int[]{10, 10, 4, 4, 4, 10, 10, 2, 3, 10, 10, 5, 6, 6, 6, 10, 10, 12, 16, 22, 24, 27, 28, 29, 30, 31, 12, 10, 10};
        break;
      default:
        choiceValues = new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 15, 16, 17, 18, 20, 22, 23, 24, 28, 29, 30, 31, 1, 1, 6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9};
        break;
    }
    try {
      mapCount = 0;
      mapIndex = 0;
      byte[] data = readPackEntry(79, false);
      mapWidth = (data[0] & 0xFF);
      mapHeight = (data[1] & 0xFF);
      byte[] tiles = new byte[mapWidth * mapHeight];
      System.arraycopy(data, 4, tiles, 0, mapWidth * mapHeight);
      gridTiles = new short[mapWidth][mapHeight];
      // The grids are always 20 rows high whatever the entry's own height, and mapHeight is set to
      // match afterwards.
      hitMapData = new short[mapWidth][20];
      baseMap = new short[mapWidth][20];
      for (int i = 0; i < baseMap.length; i++) {
        for (int j = 0; j < baseMap[0].length; j++) {
          baseMap[i][j] = -1;
        }

      }
      hitTotal = 0;
      for (int i = 0; i < mapHeight; i++) {
        for (int j = 0; j < mapWidth; j++) {
          gridTiles[j][i] = (short) (nextTileValue(tiles[j + i * mapWidth]) & 0xFF);
        }
      }
      // Bytes after the strip library go to readLayoutExtras.
      readLayoutExtras(data, 4 + mapWidth * mapHeight);
      layerA = (short[][][]) null;
      layerB = (short[][][]) null;
      // Stack up to four randomly picked three-row strips
      int col = 1;
      int flag = 0;
      for (int s = 0; s < 4; s++) {
        int pick;
        // The first strip, and every strip after a high pick, draws from randomInt(75); the others
        // draw from randomInt(85), and a pick of 75 or more sets the flag.
        if (s == 0 || flag != 0) {
          pick = randomInt(75);
        } else {
          pick = randomInt(85);
        }
        if (pick >= 75) {
          flag = 1;
        }
        // A gap of randomInt(3) rows comes before each strip, and a strip is copied only while col
        // is below 17, so rows col..col+2 stay inside 20. For example, col 1 plus gap 2 fills rows
        // 3 to 5, and the next strip starts from 6.
        col += randomInt(3);
        if (col < 17) {
          for (int r = 0; r < 3; r++) {
            for (int c = 0; c < mapWidth; c++) {
              // Strip pick comes from source rows pick * 3 to pick * 3 + 2.
              hitMapData[c][col + r] = gridTiles[c][pick * 3 + r];
              if (hitMapData[c][r] != 0) {
                hitTotal++;
              }
            }
          }
          col += 3;
        }
      }
      mapHeight = 20;
      createBlocks(hitMapData, baseMap, 0);
      int idx = 0;
      for (int k = 0; k < blocks.length; k++) {
        // Only items[0] is set, and any code already there is overwritten.
        if (blocks[k] != null && blocks[k].props[0] == 20) {
          blocks[k].items[0] = choiceValues[randomInt(choiceValues.length)];
        }
      }
    } catch (Exception e) {
      hitMapData = (short[][]) null;
    }
  }

  /**
   * Builds a 20-row map from a pair of three-row strips in pack entry 80 with one strip from entry
   * 81 between them, then assigns random item codes from a fixed table.
   */
  private static final void loadRandomLayout() {
    choiceValues = new int[]{2, 3, 6, 16, 17, 18, 22, 23, 24, 28,
            4, 5, 29, 30, 31, 27, 12,
            4, 5, 29, 30, 31, 27, 12,
            4, 5, 29, 30, 31, 27, 12};
    try {
      layerA = (short[][][]) null;
      layerB = (short[][][]) null;
      mapCount = 0;
      mapIndex = 0;
      byte[] data = readPackEntry(80, false);
      mapWidth = (data[0] & 0xFF);
      mapHeight = (data[1] & 0xFF);
      hitMapData = new short[mapWidth][20];
      baseMap = new short[mapWidth][20];
      for (int i = 0; i < baseMap.length; i++) {
        for (int j = 0; j < baseMap[0].length; j++) {
          baseMap[i][j] = -1;
        }
      }

      hitTotal = 0;

      // With span 0, the strips fill rows 8-10, 11-13 (extra) and 14-16; with span 2, they fill
      // rows 6-8, 10-12 (extra) and 14-16.
      int span = 2 * randomInt(2);
      int startCol = 8 - span;
      // startRow is a multiple of 6, so the pair is taken from rows startRow..+2 and
      // startRow+3..+5 of the entry.
      int startRow = randomInt(mapHeight / 6) * 6;

      for (int a = 0; a < 3; a++) {
        for (int b = 0; b < mapWidth; b++) {
          hitMapData[b][startCol + a] = tileAtIndex(data, 4, b, startRow + a, mapWidth);
          hitMapData[b][startCol + span + 6 + a] = tileAtIndex(data, 4, b, 3 + startRow + a, mapWidth);
          if (hitMapData[b][a] != 0) {
            hitTotal += 2;
          }
        }
      }

      byte[] extra = readPackEntry(81, false);
      int extraCol = startCol + (3 + span / 2);
      // Entry 81 is indexed with entry 80's width, and its row is a multiple of 3 below entry 80's
      // height.
      int extraRow = randomInt(mapHeight / 3) * 3;

      for (int r = 0; r < 3; r++) {
        for (int c = 0; c < mapWidth; c++) {
          hitMapData[c][extraCol + r] = tileAtIndex(extra, 4, c, extraRow + r, mapWidth);
          if (hitMapData[c][r] != 0) {
            hitTotal++;
          }
        }
      }

      // mapHeight now matches the 20-row arrays for every later use.
      mapHeight = 20;
      createBlocks(hitMapData, baseMap, 0);
      int idx = 0;
      for (int k = 0; k < blocks.length; k++) {
        if (blocks[k] != null && blocks[k].props[0] == 20) {
          blocks[k].items[0] = choiceValues[randomInt(choiceValues.length)];
        }
      }
    } catch (Exception e) {
      hitMapData = (short[][]) null;
    }
  }
}
