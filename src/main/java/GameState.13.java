/*
 * Holds the game's shared state in static fields and runs a staged level load, the end-of-level
 * bonus tally and the screens drawn around them. advanceState moves stateStep forward one step per
 * call, from -1 up to 15. Along the way it releases the previous level, applies the stage theme
 * through setStage, fills sprite slots and picks a message before switching mode, while
 * drawOverlay shows progress. updateTimers turns the remaining pendingLevel into bonus points,
 * either over about twenty seconds or all at once on a key press, and drawGame paints that result.
 * releaseAll and freeResources null out buffers, entity arrays and sprite slots, and loadMusic and
 * unloadMusic add and drop the "/m" image and sprite slots 46, 48 and 49 as a pair.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's main canvas and state.
 */
public class GameState extends Canvas implements Runnable, LifecycleListener {
  static int counter = 0;
  static int subState = 0;
  static int menuCursor = 0;
  static int[] cellLimits = {56, 56, 56, 56, 58, 60};
  static long startTime;
  static int lineCount;
  static int itemCount;
  static int selectedIndex = 0;

  static boolean[] unlockedFlags;

  static int scrollY = 0;
  static int speed = 1;
  static int cellIndex;
  /**
   * Four layer actors; freeResources clears exactly indexes 0 to 3, and drawMenu renders only
   * index 0.
   */
  static Actor[] layers = new Actor[4];

  static Font[] sprites; // a handle for each sprite we load

  static int bufferWidth = 0;
  static GameObject[] walkers;
  static GameObject[] effects;
  static int actorCount;
  static int effectCount;
  static byte lastStage;
  static byte stageId;

  // a few distinct concepts throughout the game track whether it's "loading" something
  static boolean storeOpen = true;
  static int nextMode = 16;
  static boolean paused = false;
  /**
   * Remaining level time that updateTimers pays out as bonus, 10 points per 1000. drawGame shows
   * it as pendingLevel / 1000 * 10, so 180000 displays 1800.
   */
  static long pendingLevel = 180000L;
  static long bonusStartTime;
  static boolean clipSet = false;
  static boolean colorSet = false;
  static byte menuPage = 0;
  static Image splashImage;

  static int keyState = 0;

  static Image backImage = null;
  static Graphics backBuffer2 = null;
  static Image levelImage = null;
  static Graphics levelGraphics = null;

  static int offscreenWidth = -1;
  static int offscreenHeight = -1;

  static int repaintFlags = 1;
  static int frameIndex;
  static long lastFrameTime;
  static int pointerX;
  static int pointerY;

  static long imageTime;
  static long nowTime = 0L;
  static long idleTicks = 0L;
  // this is the ms offset between frames
  static long frameDelta = 0L;

  static GameEntity[] effectQueue;
  static int effectCount3;
  static boolean bossActive;
  static int extraCount;
  static int hudY = -1;
  static int extraType;
  static Font tileRenderer = null;
  static Image backBuffer;
  static GameEntity[] actors2;
  static int effectCount2;
  static GameEntity[] explosions;
  static int explosionCount;
  static GameEntity[] queue;
  static int queueSize2 = 0;
  static GameEntity[] npcs;
  static int spriteCount = 0;
  static String[] labels;
  static int[] healths;
  static int[] ages;
  static int[] queueX;
  static int[] queueY;
  static int[] queueTypes;
  static GameEntity[] actors;
  static int bubbleCount;
  static boolean idleLock = false;
  static int levelIndex = 0;
  /**
   * tickMessageTimer adds 2560 per call and switches mode once this rises above -1280. From -76800
   * that takes 30 calls: after 29 calls it is -2560, and after 30 it is 0.
   */
  static int scrollOffset2 = -76800;
  static int actorBase = -240;
  boolean loadFailed = false;
  static boolean customTheme = false;
  /**
   * Indexed by stage number in setStage. Stage 9 takes entry 0 rather than entry 9.
   */
  static int[] themeColors = {4860111, 10175753, 2249153, -1120972799, -1122792302, 163085, -1116588543, 9119877, 82509,
      1114197};
  static int themeColor;
  static boolean redraw;
  static int pendingMenu;

  static int[][] levelData;

  static int delayTimer = 0;
  static boolean ready = true;
  static boolean inTransition;
  static int cursorX;
  static int cursorY;
  static String creditsText = null;
  static Image backgroundImage;
  static Image backdrop;
  /**
   * Starts at -2, so a first loadHelpImage call with any level number from 0 to 6 differs from it
   * and loads.
   */
  static byte helpImageId = -2;

  /**
   * Pays out pendingLevel as bonus in three ways. Between 1 s and 21 s after bonusStartTime it
   * pays in 1000-unit steps, one per call. After 21 s it pays the rest in one lump. On a key press
   * it pays everything at once.
   */
  private final void updateTimers() {
    if (System.currentTimeMillis() - bonusStartTime > 1000L && System.currentTimeMillis() - bonusStartTime <= 21000L) {
      // The elapsed time here is always over 1000, so after the cap it is always 100.
      int interval = (int)(System.currentTimeMillis() - bonusStartTime);
      if (interval > 100)
        interval = 100;
      if (interval > 0) {
        // With pendingLevel 2500, the first call leaves 1500 and adds 10, the second leaves 500
        // and adds 10. The third takes the else branch and adds 10 * 5 = 50, ending at 0.
        if (this.pendingLevel - 1000L >= 0L) {
          this.pendingLevel -= 1000L;
          addBonus(10L);
          // Sets repaint bits so the changing score is redrawn on each step.
          repaintFlags |= 0x3e;
        } else {
          addBonus((long) (10 * (int) (this.pendingLevel / 100L)));
          
          this.pendingLevel = 0L;
        } 
      } else {
        this.pendingLevel = 0L;
      } 
    } else if (System.currentTimeMillis() - bonusStartTime > 21000L) {
      // Pays 100 per whole 10000 still left. For example, 180000 gives 18 * 100 = 1800.
      addBonus(this.pendingLevel / 10000L * 100L);
      this.pendingLevel = 0L;
    } 
    // Keys in mask 0x80810 skip the tally. The rest is paid as 10 per whole 1000, and updateCell
    // runs whether or not anything remained.
    if ((this.keyState & 0x80810) != 0) {
      if (this.pendingLevel > 0L) {
        addBonus((long) (10 * (int) (this.pendingLevel / 1000L)));
        this.pendingLevel = 0L;
        updateCell();
      } else {
        updateCell();
      } 
    } 
  }

  /**
   * Paints the results screen: playfield layers and blocks, a gauge, a wrapped heading, then the
   * time, score and target lines. In stage 9 it also draws status icons. It ends by setting
   * redraw.
   */
  private final void drawGame(Graphics g) {
      resetGraphics(g);
      Font.setGraphics(g);

      g.setClip(0, 0, 240, 320);
      paintLayers(g);
      drawBlocks(g, false);

      g.setClip(0, 0, 240, 320);
      drawGauge(g, 1, 0, 130, 0, 160, false, false);
      int YY = 100;

      // The wrapped run table from wrapText must be built from the same bytes that drawWrapped
      // then draws. The text is centred at x 120 within the 240-wide screen.
      short[] runs = sprites[3].wrapText(getChunkBytes(45), 240, 320);
      sprites[3].drawWrapped(Font.getGraphics(), getChunkBytes(45), runs, 120, YY + 12 + 2, 0, -1, 3);

      Font font = this.sprites[3];
      font.charSpacing = 0;
      try {
        // Any exception here, such as a decoding failure, is swallowed, and the remaining text
        // lines of this block are skipped.
        this.sprites[2].drawUtf8String(new String(getChunkBytes(107), "UTF-8") + formatTime(imageTime + 999L, false), 60, YY + 30, 17);
        this.sprites[2].drawUtf8String(new String(getChunkBytes(652), "UTF-8") + " " + (this.pendingLevel / 1000L * 10L), 180, YY + 30, 17);
        if (!colorSet) {
          // The target shown is 2000 per level. For example, levelIndex 2 shows 6000. The line is
          // hidden while colorSet is true.
          this.sprites[2].drawUtf8String(new String(getChunkBytes(46), "UTF-8") + " " + applyTextPrefix(formatLine(2000 * (levelIndex + 1))), 120, YY + 45, 17);      
        }
      } catch (Exception ex) {}
      
      if (stageId == 9) {
        int yOffset = 0;
        // When an extra is held, its sprite sits at y 90 and pushes the icons below it down by 30.
        if (extraCount > 0) {
          this.sprites[23 + this.extraType - 1].drawFrameAt(g, 0, 90, 169, 0);
          yOffset = 30;
        }
        // A locked cell shows frame 28. With bossActive it adds frame 29 for 250 ms of every 500
        // ms of idleTicks. An unlocked cell shows both frames steadily.
        if (!this.unlockedFlags[cellIndex]) {
          if (this.bossActive) {
            this.sprites[11].drawFrameAt(g, 28, 120 + yOffset, 169, 0);
            if (this.idleTicks % 500L < 250L)
              this.sprites[11].drawFrameAt(g, 29, 120 + yOffset, 169, 0); 
          } else {
            this.sprites[11].drawFrameAt(g, 28, 120 + yOffset, 169, 0);
          } 
        } else {
          this.sprites[11].drawFrameAt(g, 28, 120 + yOffset, 169, 0);
          this.sprites[11].drawFrameAt(g, 29, 120 + yOffset, 169, 0);
        } 
      } 
      drawCursor(g, cursorX, cursorY);
      resetGraphics(g);
      this.redraw = true;
    }

  static int stateStep = -1;

  /**
   * Does nothing until idleTicks reaches 1000. A key press then starts a 500 ms delay, during
   * which scrollOffset2 slides by 2560 per call and frameDelta is subtracted from the timer.
   */
  private static final void tickMessageTimer() {
    if (idleTicks < 1000L)
      return; 
    idleLock = false;
    if ((keyState & 0x80810) != 0 && delayTimer <= 0)
      delayTimer = 500; 
    if (delayTimer > 0 || !ready) {
      GameState.scrollOffset2 += 2560;
      delayTimer = (int)(delayTimer - frameDelta);
      if (delayTimer <= 0 || !ready) {
        if (GameState.scrollOffset2 > -1280) {
          changeMode(14);
        } else {
          // Keeps the timer positive so later calls go on sliding until the offset passes -1280
          // and mode 14 is entered.
          delayTimer = 1;
        } 
      } 
    } 
  }

  private static final void drawMenu(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.drawImage(backImage, 0, 20, 0);
    if (creditsText != null && idleTicks < 600L) {
      // While idleTicks is under 600, this gauge argument grows toward 160. At idleTicks 200 it is
      // 160 - 400/16 = 135, and at 0 it is 160 - 37 = 123. After that creditsText is cleared.
      drawGauge(g, 1, 0, 100, 0, (int)(160L - (600L - idleTicks) / 16L), true, false);
    } else {
      creditsText = null;
      drawGauge(g, 1, 0, 100, 0, 160, false, false);
    } 
    if (delayTimer > 0)
      GameState.layers[0].render(g, false); 
    resetGraphics(g);
    drawHud(g);
    // Text is held back while the delay slide runs and during the first 1000 idle ticks.
    if (delayTimer > 0 || idleTicks < 1000L) {
      return;
    }
    int yOffset = 0;
    Font.setGraphics(g);
    if (stageId != 9 && stageId != 10) {
      Font font = GameState.sprites[3];
      font.charSpacing = 0;
      try {
        // Picks the stage's text chunk. Stages with no case, such as 4, 6 and 7, keep chunk 272.
        int i = 272;
        switch (stageId) {
        case 3:
          i = 481;
          break;
        case 0:
          i = 482;
          break;
        case 1:
          i = 485;
          break;
        case 2:
          i = 486;
          break;
        case 5:
          i = 487;
          break;
        case 8:
          i = 610;
          break;
        } 
        GameState.sprites[3].drawUtf8String(new String(getChunkBytes(i), "UTF-8"), 120, 160, 3);
      } catch (Exception exception) {}
      font = GameState.sprites[3];
      font.charSpacing = 0;
    } else {
      Font font = sprites[3];
      font.charSpacing = 0;
      GameState.sprites[3].setLineSpacing(0);
      try {
        // In stages 9 and 10 this shows the level's title, chunk 91 + levelIndex, wrapped to 200
        // pixels.
        String s = new String(getChunkBytes(91 + levelIndex), "UTF-8");
        short[] runs = GameState.sprites[3].wrapText(s.getBytes("UTF-8"), 200, 320);
        GameState.sprites[3].drawWrapped(g, s.getBytes("UTF-8"), runs, 120, 151 - yOffset, 0, -1, 3);
        font = GameState.sprites[3];
        font.charSpacing = 0;
        // Cell 56 is labelled 8. Any other cell is labelled cellIndex % 7 + 1, so cell 15 shows 2.
        if (cellIndex == 56) {
          sprites[2].drawUtf8String(new String(getChunkBytes(100), "UTF-8") + " 8", 120, 169 + yOffset, 3);
        } else {
          GameState.sprites[2].drawUtf8String(new String(getChunkBytes(100), "UTF-8") + " " + (cellIndex % 7 + 1), 120, 169 + yOffset, 3);
        } 
      } catch (Exception exception) {}
    } 
    drawCursor(g, cursorX, cursorY);
  }

  /**
   * Reloads the theme for sprite slots 2, 3, 6, 7, 9 and 11 for the given stage; the second
   * argument is not read. Stage 9 gives the text slots 2 and 3 theme 8, colour entry 0, slots 6
   * and 7 theme 9 (7 also loads 10), slot 9 theme 10 and slot 11 theme 8. Stage 8 keeps theme 8 on
   * slots 2, 3 and 11 and uses 8 elsewhere. Every other stage uses its own number everywhere and
   * sets customTheme.
   */
  private static final void setStage(int stage, int unused) {
    if (stage == 9) {
      customTheme = false;
      // The frames are nulled before applyTheme in each branch, and slots 9 and 11 are reloaded
      // between loadResource("/d1") and closeStore().
      sprites[2].frames = null;
      sprites[2].applyTheme(8);
      sprites[3].frames = null;
      sprites[3].applyTheme(8);
      themeColor = themeColors[0];
      sprites[6].frames = null;
      sprites[6].loadTheme(9);
      sprites[6].applyTheme(9);
      sprites[7].frames = null;
      sprites[7].loadTheme(9);
      sprites[7].loadTheme(10);
      sprites[7].applyTheme(9);
      loadResource("/d1", true);
      sprites[9] = null;
      loadFont(9, 9, 0);
      sprites[9].applyTheme(10);
      sprites[11] = null;
      loadFont(11, 11, 0);
      sprites[11].applyTheme(8);
      closeStore();
    } else if (stage == 8) {
      customTheme = false;
      sprites[2].frames = null;
      sprites[2].applyTheme(8);
      sprites[3].frames = null;
      sprites[3].applyTheme(8);
      themeColor = themeColors[stage];
      sprites[6].frames = null;
      sprites[6].loadTheme(stage);
      sprites[6].applyTheme(stage);
      sprites[7].frames = null;
      sprites[7].loadTheme(stage);
      sprites[7].applyTheme(stage);
      loadResource("/d1", true);
      sprites[9] = null;
      loadFont(9, 9, 0);
      sprites[9].applyTheme(stage);
      sprites[11] = null;
      loadFont(11, 11, 0);
      sprites[11].applyTheme(8);
      closeStore();
    } else {
      customTheme = true;
      sprites[2].frames = null;
      sprites[2].applyTheme(stage);
      sprites[3].frames = null;
      sprites[3].applyTheme(stage);
      themeColor = themeColors[stage];
      sprites[6].frames = null;
      sprites[6].loadTheme(stage);
      sprites[6].applyTheme(stage);
      sprites[7].frames = null;
      sprites[7].loadTheme(stage);
      sprites[7].applyTheme(stage);
      loadResource("/d1", true);
      sprites[9] = null;
      loadFont(9, 9, 0);
      sprites[9].applyTheme(stage);
      sprites[11] = null;
      loadFont(11, 11, 0);
      sprites[11].applyTheme(stage);
      closeStore();
    }
  }

  private final void resetState(int n) {
  }

  /**
   * Each call runs one loading step, so the work spreads over frames while drawOverlay shows
   * stateStep. Steps 12 and 13 match no case and just pass, and step 15 repeats until pendingMenu
   * is cleared.
   */
  private final void advanceState() {
    if (stateStep != 15) stateStep++;
    
    switch (stateStep) {
      case 0:
        this.pendingMenu = -1;
        // Saves levelIndex here; step 6 passes it to makeImage.
        this.bufferWidth = this.levelIndex;
        this.actorBase = -240;
        this.loadFailed = false;
        splashImage = null;
        redraw = true;
        break;
      case 1:
        // Drops the previous level before the new stage theme is applied.
        clearLevel();
        unloadMusic();
        resetLevel(0);
        sprites[65] = null;
        // Column 3 of a levelData row holds the stage, and column 0 holds the level number used
        // for help images and message ids.
        int stage = levelData[levelIndex][3 /* stage index */];
        setStage(stage, -1);
        redraw = true;
        break;
      case 2:
        loadResource("/si", true);
        loadFont(16, 3, 0);
        loadFont(17, 4, 0);
        loadFont(56, 6, 0);
        loadFont(62, 12, 0);
        // A non-negative pendingMenu makes drawOverlay show drawStatus, and step 15 waits for a
        // key before continuing.
        this.pendingMenu = randomInt(11);
        break;
      case 3:
        loadFont(50, 0, 0);
        loadFont(66 - 10, 6, 0);
        loadFont(66 - 8, 8, 0);
        loadFont(66 - 9, 7, 0);
        break;
      case 4:
        loadFont(64, 14, 0);
        break;
      case 5:
        loadFont(67, 17, 0);
        loadFont(66, 16, 0);
        loadFont(65, 15, 0);
        break;
      case 6:
        loadFont(68, 18, 0);
        this.backBuffer = makeImage(this.bufferWidth);
        resetState(this.levelIndex);
        break;
      case 7:
        closeStore();
        loadResource("/si1", true);
        loadFont(71, 3, 0);
        loadFont(78, 10, 0);
        loadFont(73, 5, 0);
        loadFont(80, 11, 0);
        loadFont(70, 2, 0);
        loadFont(75, 7, 0);
        loadFont(77, 9, 0);
        loadFont(79, 11, 2);
        loadFont(82, 14, 0);
        loadFont(83, 15, 0);
        loadFont(85, 17, 0);
        loadFont(88, 20, 0);
        loadFont(89, 21, 0);
        loadFont(90, 22, 0);
        return;
      case 8:
        closeStore();
        loadResource("/si2", true);
        break;
      case 9:
        loadFont(66 + 33, 5, 0);
        loadFont(66 + 34, 6, 0);
        
        closeStore();
        initStage(2);
        return;
      case 10:
        if (backdrop == null && storeOpen) {
          int levelNum = this.levelData[this.levelIndex][0];
          loadHelpImage(levelNum);
        } 
        break;
      case 11:
        drawCell(this.cellIndex);
        return;
      case 14:
        if (stageId == 10 || (stageId == 9 && !storeOpen)) {
          loadFailed = true;
        } else {
          // Chooses a message from cellIndex % 7 and the stage. For stage 9, cell 14 (remainder 0)
          // with level number 2 gives 490 + 6 = 496. For stage 3, cell 0 gives 578 + 6 = 584.
          // Remainders with no case leave -1, which marks loadFailed.
          int messageId = -1;
          switch (this.cellIndex % 7) {
            case 0:
              if (this.stageId == 9 || this.stageId == 10) {
                int index = this.levelData[this.levelIndex][0];
                messageId = 490 + index * 3 + 0;
              } else {
                int index = this.stageId;
                messageId = 578 + index * 2;
              } 
              break;
            case 3:
              {
                int index = this.levelData[this.levelIndex][0];
                messageId = 490 + index * 3 + 1;
              }
              break;
            case 7:
              if (this.stageId == 9) {
                int index = this.levelData[this.levelIndex][0];
                messageId = 490 + index * 3 + 2;
              } else if (this.levelIndex == 0) {
                int index = this.stageId;
                messageId = 578 + index * 2;
              } 
              break;
          } 
          this.loadFailed = true;
          if (messageId >= 0) {
            creditsText = getText(messageId);
            this.loadFailed = false;
          } 
          
          // A missing help image also counts as a failed load, so step 15 goes to mode 16.
          if (backdrop == null)
            this.loadFailed = true;
        }
        inTransition = true;
        // Asks for collection after the large resource loads of the earlier steps.
        System.gc();
        break;
      case 15:
        // Keys in mask 0x810 end the wait on pendingMenu.
        if (this.pendingMenu >= 0 && (this.keyState & 0x810) != 0)
          this.pendingMenu = -1; 
        if (this.pendingMenu == -1) {
          this.redraw = false;
          // A failed load goes straight to mode 16. Otherwise nextMode is set to 16, the help
          // image is made sure of, and mode 15 is entered.
          if (this.loadFailed) {
            changeMode(16);
          } else {
            nextMode = 16;
            ready = true;
            if (this.backdrop == null) {
              int levelNum = this.levelData[this.levelIndex][0];
              loadHelpImage(levelNum);
            } 
            changeMode(15);
          } 
          Sound.playSound(hudY, -1);
        } 
        break;
    }
  }

  private static final void loadHelpImage(int levelNum) {
      // loads the image "/h<levelNum>" unless that one is already loaded
      if (helpImageId != levelNum && levelNum < 7 || backdrop == null) {
          backdrop = null;
          try {
              backdrop = Image.createImage("/h" + levelNum);
          } catch (Exception ex) { }
          // The id is recorded even when loading fails, but the null backdrop makes the next call
          // try again.
          helpImageId = (byte) levelNum;
      }
  }

  /**
   * Draws nothing until advanceState has run once, since stateStep starts at -1.
   */
  private static final void drawOverlay(Graphics g) {
      if (stateStep < 0)
        return;

      g.setClip(0, 0, 240, 320);
      g.setColor(132387);
      g.fillRect(0, 0, 240, 320);

      if (pendingMenu >= 0)
         drawStatus(g);

      // At step 15 with a menu pending, prompt text 101 blinks at the bottom. Otherwise the
      // progress icon for the current stateStep is drawn.
      if (pendingMenu >= 0 && stateStep == 15) {
          if (blinkEvery(500L))
            sprites[2].drawUtf8String(getText(101), 120, 300, 3);
      } else if (redraw) {
          drawIcon(g, 160, stateStep, 14);
      }
  }

    static long lastBlinkTime;

    static boolean blinkState;

    /**
     * Flips blinkState each time delay ms of nowTime have passed since the last flip. With 500 the
     * text is shown for 500 ms and hidden for 500 ms. It only advances as nowTime is updated.
     */
    private static final boolean blinkEvery(long delay) {
      if (nowTime - lastBlinkTime >= delay) {
        blinkState = !blinkState;
        lastBlinkTime = nowTime;
      } 
    
      return blinkState;
    }

    /**
     * Frees the level's graphics, calls freeResources and clearGraphics, then drops the offscreen
     * buffers and many sprite slots. Slots 46, 48 and 49 are left to unloadMusic.
     */
    private static final void releaseAll() {
        releaseImages();

        freeResources();
        clearGraphics();

        backBuffer = null;
        levelImage = null;
        levelGraphics = null;
        backImage = null;
        backBuffer2 = null;

        sprites[67] = null;
        
        tileRenderer = null;

        sprites[58] = null;
        sprites[19] = null;
        sprites[50] = null;
        sprites[79] = null;
        sprites[86] = null;
        sprites[66] = null;
        sprites[96] = null;
        sprites[56] = null;
        sprites[70] = null;
        sprites[63] = null;
        sprites[64] = null;
        sprites[59] = null;
        sprites[60] = null;
        sprites[61] = null;
        sprites[62] = null;
        sprites[73] = null;
        sprites[78] = null;
        sprites[77] = null;
        sprites[75] = null;
        sprites[51] = null;
        sprites[71] = null;
        sprites[52] = null;
        sprites[65] = null;
        sprites[79] = null;
        sprites[82] = null;
        sprites[83] = null;
        sprites[99] = null;
        sprites[100] = null;
        sprites[85] = null;
        sprites[94] = null;
        sprites[84] = null;
        sprites[88] = null;
        sprites[89] = null;
        sprites[90] = null;
        sprites[80] = null;
    }

  /**
   * Each entity array has its first count entries nulled before the array is dropped, and its
   * counter is reset even when the array was already null.
   */
  private static final void freeResources() {
      // layers
      for (int i = 0; i < 4; i++) {
          layers[i] = null;
      }

      if (walkers != null) {
          for (int i = 0; i < actorCount; i++) {
              walkers[i] = null;
          }
          walkers = null;
      }

      if (effects != null) {
          for (int i = 0; i < effectCount; i++) {
              effects[i] = null;
          }
          effects = null;
      }

      if (actors2 != null) {
          for (int i = 0; i < effectCount2; i++) {
              actors2[i] = null;
          }
          actors2 = null;
      }
      effectCount2 = 0;

      if (explosions != null) {
          // Clears a fixed 150 entries, so explosions must have at least 150 elements whenever it
          // is non-null.
          for (int i = 0; i < 150; i++) {
              explosions[i] = null;
          }
          explosions = null;
      }
      explosionCount = 0;
      clearClip();
      
      if (queue != null) {
          for (int i = 0; i < queueSize2; i++) {
              queue[i] = null;
          }
          queue = null;
      }
      
      if (npcs != null) {      
          for (int i = 0; i < spriteCount; i++) {
              npcs[i] = null;
          }
          npcs = null;
          
          // The parallel per-NPC arrays are dropped only when npcs itself was non-null.
          GameEntity.names = null;
          labels = null;
          healths = null;
          ages = null;
          queueX = null;
          queueY = null;
          queueTypes = null;
      }
      
      if (actors != null) {
          for (int i = 0; i < bubbleCount; i++) {
              actors[i] = null;
          }
          actors = null;
      }

      actorCount = 0;
      queueSize2 = 0;
      spriteCount = 0;
      bubbleCount = 0;

      effectQueue = null;
      effectCount3 = 0;

      Actor.debugImage = null;
      Actor.debugGraphics = null;
  }

  /**
   * Opens "/sm1" and fills sprite slots 46, 48 and 49; unloadMusic clears those same slots. A
   * missing "/m" image is ignored and leaves backgroundImage unchanged.
   */
  static void loadMusic() {
      loadResource("/sm1", true);
      splashImage = null;
      try {
        backgroundImage = Image.createImage("/m");
      } catch (Exception exception) {} 

      loadFont(46, 1, 0);
      loadFont(48, 3, 0);
      loadFont(49, 4, 0);
    }
    
    static void unloadMusic() {
      backgroundImage = null;
      sprites[46] = null;
      sprites[48] = null;
      sprites[49] = null;
    }

}
