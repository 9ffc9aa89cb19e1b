/*
 * Draws and drives several paged screens: stat and record pages, text pages split by separator
 * chunks, and single message pages. It also runs a scrolling text panel whose characters are
 * revealed over time while a backdrop slides in and out, shows a timed popup message, and applies
 * purchased option levels to game settings. All of these share static state: cursorIndex and
 * cursorCount for paging, the sprites fonts, the bestTimes record array, and the fixed-point
 * scroll fields. drawScreen picks a page renderer from levelType. setText must run before
 * drawPopup and updateTimer. trySpend checks costOf before changing anything and then calls
 * applyOption.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state is static, so every routine here reads and writes the same fields without
 * needing an instance; only loadFailed is per instance, which is why updateScroll and drawGame2
 * are instance methods.
 */
public class GameState extends Canvas implements Runnable, LifecycleListener {
    /**
     * drawTextPage appends this to the first chunk when textBase is 110.
     */
    static String versionString = "x.x.x";
    static long stampValue;
    static int lineStep;
    static byte equalsFlag;
    static boolean[] unlockedFlags;
    static int colorIndex;
    static int displayIndex = 0;
    static int levelIndex;
    static int heightStep = 1;
    static int cellIndex;
    static Actor[] layers = new Actor[4];
    static SpriteFont[] sprites;
    static Walker[] actors;
    static byte lengthCode;
    static byte nextCount;
    static byte gameMode;
    static long outValue;
    static int readDelay = 16;
    static int setCount = 2;
    static byte fullScreenMode = 1;
    static byte skipCount = 1;
    static Image splashImage;
    static int keyState = 0;
    static int releasedPending;
    static int itemCount2;
    static String message;
    static int[] choiceRows;
    static int cursor;
    /**
     * Each row is a pair of colours that drawGame2 passes to fillGradient as the two ends of the
     * top strip; the row is chosen by levelData[stageIndex][4], so that entry must stay in the
     * range 0 to 8.
     */
    static int[][] palette = {{3414901, 7416742}, {15876608, 16744474}, {3945378, 5655485}, {2713139, 6000442},
            {7542393, 10888604}, {1654334, 3114305}, {9450496, 13269760}, {7542393, 10888604}, {3414901, 7416742}};
    static Image backImage;
    static int dirtyFlags = 1;
    static int pendingAction;
    static int selected;
    static int score;
    static int lives;
    /**
     * Holds the purchased level of each option, indexed by option number; trySpend increments an
     * entry and applyOption turns the entry into a setting.
     */
    static byte[] saveBuffer;
    public static boolean gamePaused = false;
    static short[] charWidths;
    public static byte[] arcTable;
    static boolean hasSaveData = false;
    static boolean loaded;
    /**
     * Indices 0 to 16 are overall totals; from index 17 each stage owns a block of five. Stage 7
     * is the highest stage shown, and its block ends at 17+5*7+3=55, which fits in 57 entries;
     * index 15 also accumulates everything spent in trySpend.
     */
    static long[] bestTimes = new long[57];
    static long elapsedMs;
    static long frameDelta;
    static int queueSize = 2;
    static boolean autoAdvance2 = false;
    static long frameTime = 18800;
    static int tickCount;
    static int difficulty2 = 0;
    static int hintLimit = 0;
    static int bonusLevel = 0;
    static int maxActors = 3;
    static byte difficulty3;
    static int rightStage = 0;
    static int stageIndex = 0;
    /**
     * Starts one screen width (240) off to the left; updateScroll slides it right to 0 and, once
     * closing, slides it back out.
     */
    static int scrollX = -240;
    /**
     * updateScroll sets this after the last text page is turned; from then on the panel animates
     * out and delayTimer ends the screen.
     */
    boolean loadFailed = false;
    static int fillColor;
    static int endState;
    static int[][] levelData;
    static int[][] itemStats;
    static int scrollOffset;
    static int[] defaultLayout;
    /**
     * drawPopup compares currentLayout against this array and defaultLayout by reference, not by
     * content.
     */
    static int[] layoutIds = {3, 41, 42, 40, 55, 49, 50};
    static int[] currentLayout;
    /**
     * Countdown in the same units as frameDelta; updateScroll starts it at 500 and changes state
     * when it reaches zero.
     */
    static int delayTimer = 0;
    static int buttonX;
    static int cursorX2;
    static int cursorIndex;
    static int cursorCount;
    static int levelType;
    static int lineCount;
    static int textBase;
    /**
     * Number of revealed characters in 8.8 fixed point; drawTextContent uses creditsPos >> 8 as
     * the character count.
     */
    static int creditsPos;
    /**
     * Backdrop x position in 8.8 fixed point; resetState sets it to 240<<8 so the image starts at
     * the right edge.
     */
    static int creditsEnd;
    /**
     * Vertical offset of the scrolling text in 8.8 fixed point, added to the text's base y in
     * drawTextContent.
     */
    static int creditsSpeedY;
    static int creditsRowSpan;
    static int creditsDelay;
    static int selectedRow = -1;
    static String creditsText = null;
    static int creditLine;
    static int creditLines;
    static Image backdrop;
    static byte[] pendingText;
    static boolean pendingFlag;
    static int itemCount3;
    static int itemIndex;
    static int hintCount;
    static int coinCount;
    static int slideX;
    static int maxLevel = 4;

    /**
     * Renders a stats page chosen by cursorIndex: page 0 shows overall totals, pages 1 to 5 show
     * one stage's records, and any later page shows further counters. Every page ends with an
     * "n/m" counter and arrows.
     */
    private static final void drawStageInfo(final Graphics g) {
        sprites[2].setLineSpacing(1);
        int pagedTimeSum2 = 0;
        int pagedTimeSum3 = 0;
        int pagedTimeSum4 = 0;
        short[] lineOffsets;
        // first page: overall totals
        if (cursorIndex < 1) {
            // All three page kinds start with the same wrapped header chunk, centred at x 120.
            lineOffsets = sprites[3].wrapText(getChunkBytes(271), 208, 320);
            sprites[3].drawLines(getChunkBytes(271), lineOffsets, 120, 68, 0, -1, 3);
            sprites[2].drawText(getChunkBytes(639), 8, 95, 6);
            sprites[2].drawText(getChunkBytes(633), 8, 113, 6);
            sprites[2].drawText(getChunkBytes(640), 8, 131, 6);
            sprites[2].drawText(getChunkBytes(641), 8, 149, 6);
            sprites[2].drawText(getChunkBytes(635), 8, 167, 6);
            sprites[2].drawText(getChunkBytes(634), 8, 185, 6);
            sprites[2].drawText(getChunkBytes(644), 8, 203, 6);
            sprites[2].drawText(getChunkBytes(642), 8, 221, 6);
            sprites[2].drawText(getChunkBytes(643), 8, 239, 6);
            sprites[2].drawUtf8String("" + bestTimes[0], 215, 95, 10);
            sprites[2].drawUtf8String(formatTime(bestTimes[2], false), 215, 113, 10);
            sprites[2].drawUtf8String("" + bestTimes[1], 215, 131, 10);
            sprites[2].drawUtf8String("" + bestTimes[3], 215, 149, 10);
            sprites[2].drawUtf8String("" + formatNumber(bestTimes[12]), 215, 167, 10);
            sprites[2].drawUtf8String("" + bestTimes[13], 215, 185, 10);
            sprites[2].drawUtf8String(formatAmount(formatNumber(bestTimes[14])), 215, 203, 10);
            sprites[2].drawUtf8String(formatAmount(formatNumber(bestTimes[15])), 215, 221, 10);
            sprites[2].drawUtf8String("" + bestTimes[16], 215, 239, 10);
        }
        // pages 1..5: per-stage records, the fifth page shows stage 7
        else if (cursorIndex < 6) {
            // Maps the page to a stage block. For example, cursorIndex 2 gives stage 1, while
            // cursorIndex 5 gives 4 and then jumps to stage 7, so the pages cover stages 0 to 3
            // and 7.
            int timeSum = cursorIndex - 1;
            if (timeSum == 4) {
                timeSum = 7;
            }
            lineOffsets = sprites[3].wrapText(getChunkBytes(271), 208, 320);
            sprites[3].drawLines(getChunkBytes(271), lineOffsets, 120, 68, 0, -1, 3);
            sprites[3].drawText(getChunkBytes(91 + timeSum), 120, 95, 3);
            sprites[2].drawText(getChunkBytes(633), 8, 135, 6);
            // A stored value of 360000000 for a time, or 999999 for a count, means no record yet
            // and is drawn as "-". For stage 7 the slots read are 52, 53 and 55, plus 54 below.
            if (bestTimes[17 + 5 * timeSum] == 360000000L) {
                sprites[2].drawUtf8String("-", 215, 135, 10);
            } else {
                sprites[2].drawUtf8String(formatTime(bestTimes[17 + 5 * timeSum], false), 215, 135, 10);
            }
            sprites[2].drawText(getChunkBytes(634), 8, 153, 6);
            if (bestTimes[18 + 5 * timeSum] == 999999L) {
                sprites[2].drawUtf8String("-", 215, 153, 10);
            } else {
                sprites[2].drawUtf8String("" + bestTimes[18 + 5 * timeSum], 215, 153, 10);
            }
            sprites[2].drawText(getChunkBytes(635), 8, 171, 6);
            if (bestTimes[20 + 5 * timeSum] == 999999L) {
                sprites[2].drawUtf8String("-", 215, 171, 10);
            } else {
                sprites[2].drawUtf8String("" + formatNumber(bestTimes[20 + 5 * timeSum]), 215, 171, 10);
            }
            // Only stage 7 shows the extra time held at offset 2 of its block.
            if (timeSum == 7) {
                sprites[2].drawText(getChunkBytes(636), 8, 189, 6);
                if (bestTimes[19 + 5 * timeSum] == 360000000L) {
                    sprites[2].drawUtf8String("-", 215, 189, 10);
                } else {
                    sprites[2].drawUtf8String(formatTime(bestTimes[19 + 5 * timeSum], false), 215, 189, 10);
                }
            }
        }
        // last page: further counters
        else {
            lineOffsets = sprites[3].wrapText(getChunkBytes(271), 208, 320);
            sprites[3].drawLines(getChunkBytes(271), lineOffsets, 120, 68, 0, -1, 3);
            sprites[2].drawText(getChunkBytes(483), 8, 95, 6);
            sprites[2].drawText(getChunkBytes(485), 8, 113, 6);
            sprites[2].drawText(getChunkBytes(482), 8, 131, 6);
            sprites[2].drawText(getChunkBytes(481), 8, 149, 6);
            sprites[2].drawText(getChunkBytes(487), 8, 167, 6);
            sprites[2].drawText(getChunkBytes(486), 8, 185, 6);
            sprites[2].drawText(getChunkBytes(610), 8, 203, 6);
            sprites[2].drawText(getChunkBytes(645), 215, 95, 10);
            sprites[2].drawUtf8String("" + bestTimes[4], 215, 113, 10);
            sprites[2].drawUtf8String("" + bestTimes[6], 215, 131, 10);
            sprites[2].drawUtf8String("" + bestTimes[7], 215, 149, 10);
            sprites[2].drawUtf8String("" + bestTimes[8], 215, 167, 10);
            sprites[2].drawUtf8String("" + bestTimes[5], 215, 185, 10);
            sprites[2].drawUtf8String("" + bestTimes[11], 215, 203, 10);
        }
        String z_temp = "";
        try {
            final byte[] i = z_temp.getBytes("UTF-8");
            // The counter is centred at x 120. The arrows sit half the counter width plus
            // scrollOffset to each side; for example, a textWidth of 30 with scrollOffset 2 puts
            // them at 103 and 137. An arrow is drawn only when a previous or next page exists.
            sprites[2].drawUtf8String("" + (cursorIndex + 1) + "/" + cursorCount, 120, 289, 3);
            if (cursorIndex > 0) {
                sprites[9].drawFrameAt(g, 12, 120 - (sprites[2].textWidth >> 1) - scrollOffset, 289, 0);
            }
            if (cursorIndex < cursorCount - 1) {
                sprites[9].drawFrameAt(g, 11, 120 + (sprites[2].textWidth >> 1) + scrollOffset, 289, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows one page of a run of lineCount chunks starting at textBase, where single-'*' chunks
     * end each page, and draws the title chunk textBase-1 on the first page only.
     */
    private static final void drawTextPage(final Graphics g) {
        sprites[2].setLineSpacing(1);
        int b = 0;
        int i = 0;
        int pagedTimeSum6 = 0;
        // a chunk holding a single '*' separates the pages
        if (cursorIndex != 0) {
            // Finds the first chunk after the cursorIndex-th separator. For chunks A,B,*,C,D,*,E
            // and cursorIndex 1, this gives b=3; if there are fewer separators, b stays 0.
            for (int pagedTimeSum1 = 0; pagedTimeSum1 < lineCount; ++pagedTimeSum1) {
                final byte[] c_temp = getChunkBytes(textBase + pagedTimeSum1);
                if (c_temp != null && c_temp.length == 1 && c_temp[0] == 42) {
                    ++pagedTimeSum6;
                    if (pagedTimeSum6 == cursorIndex) {
                        b = pagedTimeSum1 + 1;
                        break;
                    }
                }
            }
        }
        i = lineCount;
        // The search starts at b+1, so the page's own first chunk never counts as its end. In the
        // example above it stops at index 5, and the page shows C and D; with no later separator,
        // the page runs to lineCount.
        for (int pagedTimeSum1 = b + 1; pagedTimeSum1 < lineCount; ++pagedTimeSum1) {
            final byte[] c_temp = getChunkBytes(textBase + pagedTimeSum1);
            if (c_temp != null && c_temp.length == 1 && c_temp[0] == 42) {
                i = pagedTimeSum1;
                break;
            }
        }
        String z_temp = "";
        try {
            byte[] z_temp2 = z_temp.getBytes("UTF-8");
            for (int pagedTimeSum1 = b; pagedTimeSum1 < i; ++pagedTimeSum1) {
                // Joins the page's chunks into one buffer, putting a newline between lines but not
                // after the last one.
                byte[] c_temp = concatBytes(z_temp2, getChunkBytes(textBase + pagedTimeSum1));
                if (pagedTimeSum1 == 0 && textBase == 110) {
                    c_temp = appendText(c_temp, GameState.versionString);
                }
                if (pagedTimeSum1 != i - 1) {
                    c_temp = appendText(c_temp, "\n");
                }
                // After each chunk, two bytes are appended and then overwritten with the values 1
                // and -1, so that pair follows every line in the buffer.
                z_temp2 = appendText(c_temp, "  ");
                z_temp2[z_temp2.length - 2] = 1;
                z_temp2[z_temp2.length - 1] = -1;
            }
            short[] lineOffsets;
            if (cursorIndex == 0) {
                lineOffsets = sprites[3].wrapText(getChunkBytes(textBase - 1), 240, 320);
                sprites[3].drawLines(getChunkBytes(textBase - 1), lineOffsets, 120, 102, 0, -1, 3);
            }
            // The body is drawn with spacing 3, and the previous spacing is restored afterwards so
            // later text on this font keeps its own spacing.
            int savedSpacing = sprites[2].getLineSpacing();
            sprites[2].setLineSpacing(3);
            lineOffsets = sprites[2].wrapText(z_temp2, 208, 320);
            sprites[2].drawLines(z_temp2, lineOffsets, 120, 155, 0, -1, 3);
            sprites[2].setLineSpacing(savedSpacing);
            sprites[2].drawUtf8String("" + (cursorIndex + 1) + "/" + cursorCount, 120, 289, 3);
            if (cursorIndex > 0) {
                sprites[9].drawFrameAt(g, 12, 120 - (sprites[2].textWidth >> 1) - scrollOffset, 289, 0);
            }
            if (cursorIndex < cursorCount - 1) {
                sprites[9].drawFrameAt(g, 11, 120 + (sprites[2].textWidth >> 1) + scrollOffset, 289, 0);
            }
        } catch (Exception z_temp2) {
        }
    }

    /**
     * Draws message chunk 248+cursorIndex as left-aligned text at x 16. Any exception skips the
     * rest of the page, including the counter.
     */
    private static final void drawMessage(final Graphics g) {
        sprites[2].setLineSpacing(1);
        try {
            byte[] i = new String(getChunkBytes(248 + cursorIndex), "UTF-8").getBytes("UTF-8");
            int pagedTimeSum6 = sprites[2].getLineSpacing();
            sprites[2].setLineSpacing(5);
            short[] lineOffsets = sprites[2].wrapText(i, 208, 320);
            sprites[2].drawLines(i, lineOffsets, 16, 158, 0, -1, 6);
            sprites[2].setLineSpacing(pagedTimeSum6);
            sprites[2].drawUtf8String("" + (cursorIndex + 1) + "/" + cursorCount, 120, 289, 3);
            if (cursorIndex > 0) {
                sprites[9].drawFrameAt(g, 12, 120 - (sprites[2].textWidth >> 1) - scrollOffset, 289, 0);
            }
            if (cursorIndex < cursorCount - 1) {
                sprites[9].drawFrameAt(g, 11, 120 + (sprites[2].textWidth >> 1) + scrollOffset, 289, 0);
            }
        } catch (Exception utf_error) {
        }
    }

    /**
     * Clears the screen and draws a frame gauge whose height depends on levelType, then dispatches
     * to the matching page renderer.
     */
    private static final void drawScreen(final Graphics g) {
        // If sound 12 is still playing, all sound stops before the page is shown.
        if (SoundManager.isSoundPlaying(12)) {
            SoundManager.stopAll();
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (levelType == 2) {
            drawGauge(g, 1, 0, 200, 0, 150, false, false);
        } else if (levelType == 1) {
            drawGauge(g, 1, 0, 204, 0, 148, false, false);
        } else {
            drawGauge(g, 1, 0, 180, 0, 160, false, false);
        }
        sprites[2].setLineSpacing(2);
        // Text pages always use chunks 110 to 246, with the title at 109; the other page types
        // keep whatever lineCount and textBase already hold.
        if (levelType == 1) {
            lineCount = 137;
            textBase = 110;
        }
        drawSoftKeys(g, 49, 3);
        if (levelType == 1) {
            drawTextPage(g);
        } else if (levelType == 0) {
            drawMessage(g);
        } else {
            drawStageInfo(g);
        }
    }

    /**
     * Advances the scrolling text panel by one tick: it reveals more characters, eases the panel
     * in or out, reads keys after the intro, and closes the screen when the delay timer runs out.
     */
    private void updateScroll() {
        // Each call reveals 384/256 = 1.5 characters.
        creditsPos += 384;
        // The button position is 24 in mode 9 when cellIndex is a multiple of 7, and 44 in modes
        // other than 7 and 9; otherwise it is left as it was.
        if (cellIndex % 7 == 0 && gameMode == 9) {
            buttonX = 24;
        } else if (gameMode != 9 && gameMode != 7) {
            buttonX = 44;
        }
        if (!loadFailed) {
            // Slides in at half of frameDelta per call, clamped at 0. For example, with a
            // frameDelta of 40 the full 240 pixels take 12 calls.
            scrollX = (int) (scrollX + frameDelta / 2L);
            if (scrollX > 0) {
                scrollX = 0;
            }
        }
        if (tickCount > 10) {
            // Until a second has passed, keys are ignored and this call returns early, which also
            // skips the closing animation below.
            if (elapsedMs < 1000L) {
                return;
            }
            // The 0x100000 key leaves through changeState(1) with an endState that depends on the
            // mode; in mode 9 with cellIndex not a multiple of 7, or in mode 7, it does nothing.
            if ((keyState & 0x100000) != 0) {
                if (cellIndex % 7 == 0 && gameMode == 9) {
                    endState = 1;
                    changeState(1);
                } else if (gameMode != 9 && gameMode != 7) {
                    endState = 2;
                    changeState(1);
                }
            } else if ((keyState & 0x80810) != 0) {
                // first press reveals the whole page, the next one turns it
                int length = 0;
                // Pages hold 10 wrapped lines, and lineBreaks comes from the last drawTextContent
                // call. On the last page, the limit is the text length minus the offset stored for
                // the page's first line; otherwise it is the entry at (creditLine+1)*20-1.
                if (creditLines == 1) {
                    length = creditsText.length();
                } else if (SpriteFont.lineBreaks[0] < (creditLine + 1) * 10) {
                    length = creditsText.length() - SpriteFont.lineBreaks[creditLine * 10 * 2 - 1];
                } else {
                    length = SpriteFont.lineBreaks[(creditLine + 1) * 10 * 2 - 1];
                }
                // If not everything is shown yet, the whole text is revealed at once; otherwise
                // the reveal restarts on the next page.
                if (creditsPos >> 8 < length) {
                    creditsPos = creditsText.length() << 8;
                } else {
                    creditsPos = 0;
                    ++creditLine;
                    if (creditLine == creditLines) {
                        loadFailed = true;
                        // The 500 timer starts only if it is not already running.
                        if (delayTimer <= 0) {
                            delayTimer = 500;
                        }
                    }
                }
                // A value of -1 is nonzero, so drawGame2 repaints its full background on the next
                // frame.
                pendingAction = -1;
            }
        } else {
            // During the first 10 ticks the backdrop moves left and the text moves down by one
            // step per tick; closing runs the same steps in reverse.
            creditsEnd -= creditsRowSpan;
            creditsSpeedY += creditsDelay;
            pendingAction = -1;
        }
        if (loadFailed) {
            creditsSpeedY -= creditsDelay;
            creditsEnd += creditsRowSpan;
            scrollX -= (int) (frameDelta / 2L);
            if (delayTimer > 0) {
                // When the timer expires, the screen switches to the state held in readDelay and
                // the backdrop image is released.
                delayTimer = (int) (delayTimer - frameDelta);
                if (delayTimer <= 0) {
                    selectedRow = -1;
                    changeState(GameState.readDelay);
                    backdrop = null;
                }
            }
        }
    }

    /**
     * Paints the scrolling panel screen. The background layer is repainted only when pendingAction
     * is nonzero, and the text is drawn only once the intro second has passed and no close timer
     * is running.
     */
    private final void drawGame2(final Graphics g) {
        if ((pendingAction & 0xFFFFFFFF) != 0x0) {
            fillGradient(0, 0, 240, 20, palette[levelData[stageIndex][4]][0], palette[levelData[stageIndex][4]][1], g);
            g.drawImage(GameState.backImage, 0, 20, 20);
            if (loadFailed && delayTimer < 200) {
                // While closing, the gauge grows as the timer runs down; for example, delayTimer
                // 50 gives 95+150/6=120, and it reaches 128 at zero.
                drawGauge(g, 1, 3, 124, 0, 95 + (200 - delayTimer) / 6, false, true);
            } else {
                drawGauge(g, 1, 3, 124, 0, 95, false, true);
            }
            // Modes 9 and 10 add a filled strip with the stage name and toggles, which slide in
            // with scrollX.
            if (gameMode == 9 || gameMode == 10) {
                g.setColor(GameState.fillColor);
                g.fillRect(0, 250, 240, 53);
                sprites[6].drawFrameAt(g, 14, 120, 250, 0);
                sprites[3].drawText(getChunkBytes(91 + GameState.stageIndex), scrollX, 242, 6);
                drawToggles(g, scrollX, GameState.stageIndex, 221);
            }
            drawBackground(g);
            drawSoftKeys(g, buttonX, cursorX2);
        }
        if (delayTimer > 0 || elapsedMs < 1000L) {
            return;
        }
        drawTextContent();
    }

    private static final void drawBackground(final Graphics g) {
        SpriteFont.setGraphics(g);
        g.setClip(0, 0, 240, 320);
        // The backdrop's x comes from the fixed-point creditsEnd, so 240<<8 puts it at x 240.
        g.drawImage(backdrop, creditsEnd >> 8, 308, 40);
    }

    /**
     * Rewraps the text every frame into the shared SpriteFont.lineBreaks, which updateScroll
     * reads, and then draws the current 10-line page up to the revealed character limit.
     */
    private static final void drawTextContent() {
        try {
            final byte[] i = creditsText.getBytes("UTF-8");
            sprites[2].setPalette(levelData[stageIndex][3]);
            sprites[2].setLineSpacing(2);
            SpriteFont.lineBreaks = sprites[2].wrapText(i, 228, 320);
            short pagedTimeSum1 = 0;
            if (creditLine != 0) {
                // The offset of the page's first line is added to the revealed count, because
                // creditsPos counts characters from the start of the page.
                pagedTimeSum1 = SpriteFont.lineBreaks[creditLine * 10 * 2 - 1];
            }
            // The y position is 46 plus the fixed-point creditsSpeedY, so the text moves with the
            // panel animation.
            sprites[2].drawLinesWithLimit(i, SpriteFont.lineBreaks, 12, 16 + (creditsSpeedY >> 8) + 10 + 20, creditLine * 10, 10, 20, pagedTimeSum1 + (creditsPos >> 8));
        } catch (Exception utf_error2) {
        }
    }

    /**
     * Opens the popup by saving the current state first, so that popState in updateTimer can
     * return to it. pendingFlag asks for a save on the popup's first tick.
     */
    private static final void setText(final byte[] pendingText, final boolean pendingFlag) {
        pushState();
        GameState.pendingText = pendingText;
        GameState.pendingFlag = pendingFlag;
        changeState(11);
        selected = -1;
    }

    private static final void drawPopup(final Graphics g) {
        g.setColor(858189);
        g.fillRect(0, 0, 240, 320);
        if (GameState.currentLayout != GameState.layoutIds && GameState.currentLayout == GameState.defaultLayout) {
            try {
                drawKeypad(g, true);
            } catch (Exception ex) {
            }
        }
        g.setClip(0, 0, 240, 320);
        sprites[2].computeLineSpacing();
        final short[] lineOffsets = sprites[2].wrapText(GameState.pendingText, 140, 320);
        sprites[2].setLineSpacing(1);
        // The panel height is the line count times (spacing plus line height) plus 10. For
        // example, 3 lines with spacing 1 and height 12 give 49.
        drawPanelAt(g, 140, (sprites[2].getLineSpacing() + sprites[2].getLineHeight()) * lineOffsets[0] + 10);
        // text blinks every fifth tick
        if (GameState.tickCount % 5 != 0) {
            sprites[2].drawWrapped(g, GameState.pendingText, lineOffsets, 120, 160, 0, -1, 3);
        }
    }

    private static final void updateTimer() {
        // The save runs once, on tick 1, and the flag is cleared so it cannot repeat.
        if (GameState.tickCount == 1 && GameState.pendingFlag) {
            GameState.pendingFlag = false;
            saveProgress();
        }
        // Keys are ignored for the first 4 ticks so that the key which opened the popup does not
        // close it at once.
        if (GameState.tickCount < 5) {
            return;
        }
        if (GameState.tickCount == 5) {
            selected = -1;
        }
        // Any key, or more than 100 ticks, closes the popup and restores the saved state.
        if (GameState.keyState != 0 || GameState.tickCount > 100) {
            GameState.pendingText = null;
            selected = -1;
            popState();
        }
    }

    /**
     * Turns option n's saved level into its game setting. Options 9, 11 and anything above 13
     * change nothing, and for the table-based options a level above 3 leaves the setting as it
     * was.
     */
    private static final void applyOption(final int n) {
        switch (n) {
            case 0: {
                GameState.skipCount = (byte) (GameState.saveBuffer[n] + 1);
                break;
            }
            case 1: {
                // The setting grows with the level; for example, level 2 gives a queue size of 4.
                GameState.queueSize = 2 + GameState.saveBuffer[n];
                break;
            }
            case 2: {
                if (GameState.saveBuffer[n] == 0) {
                    GameState.frameTime = 23500L;
                    break;
                }
                if (GameState.saveBuffer[n] == 1) {
                    GameState.frameTime = 23500L;
                    break;
                }
                if (GameState.saveBuffer[n] == 2) {
                    GameState.frameTime = 28200L;
                    break;
                }
                if (GameState.saveBuffer[n] == 3) {
                    GameState.frameTime = 1471228928L;
                    break;
                }
                break;
            }
            case 3: {
                GameState.autoAdvance2 = false;
                if (GameState.saveBuffer[n] == 1) {
                    GameState.autoAdvance2 = true;
                }
                break;
            }
            case 4: {
                GameState.rightStage = GameState.saveBuffer[n];
                break;
            }
            case 5: {
                GameState.bonusLevel = GameState.saveBuffer[n];
                break;
            }
            case 6: {
                if (GameState.saveBuffer[n] == 0) {
                    GameState.maxActors = 1;
                    break;
                }
                if (GameState.saveBuffer[n] == 1) {
                    GameState.maxActors = 2;
                    break;
                }
                if (GameState.saveBuffer[n] == 2) {
                    GameState.maxActors = 4;
                    break;
                }
                if (GameState.saveBuffer[n] == 3) {
                    GameState.maxActors = 30;
                    break;
                }
                break;
            }
            case 7: {
                if (GameState.saveBuffer[n] == 0) {
                    GameState.maxLevel = 4;
                    break;
                }
                if (GameState.saveBuffer[n] == 1) {
                    GameState.maxLevel = 5;
                    break;
                }
                if (GameState.saveBuffer[n] == 2) {
                    GameState.maxLevel = 6;
                    break;
                }
                if (GameState.saveBuffer[n] == 3) {
                    GameState.maxLevel = 100;
                    break;
                }
                break;
            }
            case 8: {
                GameState.difficulty2 = GameState.saveBuffer[n];
                // Hint limits are 3, 6 and 8, and level 3 shares the value of level 2.
                switch (GameState.difficulty2) {
                    case 0: {
                        GameState.hintLimit = 3;
                        break;
                    }
                    case 1: {
                        GameState.hintLimit = 6;
                        break;
                    }
                    case 2:
                    case 3: {
                        GameState.hintLimit = 8;
                        break;
                    }
                }
                break;
            }
            case 10: {
                if (GameState.saveBuffer[n] == 0) {
                    GameState.fullScreenMode = 1;
                    break;
                }
                if (GameState.saveBuffer[n] == 1) {
                    GameState.fullScreenMode = 2;
                    break;
                }
                if (GameState.saveBuffer[n] == 2) {
                    GameState.fullScreenMode = 4;
                    break;
                }
                if (GameState.saveBuffer[n] == 3) {
                    GameState.fullScreenMode = 30;
                    break;
                }
                break;
            }
            case 12: {
                GameState.setCount = 2 + GameState.saveBuffer[n];
                break;
            }
            case 13: {
                GameState.difficulty3 = GameState.saveBuffer[n];
                break;
            }
        }
    }

    /**
     * Checks, and when b is true performs, the purchase of option n. It returns whether the
     * purchase is possible. Options 14 and 15 are consumables that add 1 or 5 to nextCount, capped
     * at 99; every other option raises its level until it reaches itemStats[n][2].
     */
    private static final boolean trySpend(final int n, final boolean b) {
        long n2 = -1L;
        boolean b2 = false;
        if (n == 14) {
            n2 = costOf(n, 0);
            // Consumables are refused once nextCount reaches 99. A count of 98 plus 5 gives 103,
            // which is then clamped back to 99.
            if (n2 >= 0L && GameState.nextCount < 99) {
                if (b) {
                    GameState.outValue = n2;
                    ++GameState.nextCount;
                    if (GameState.nextCount > 99) {
                        GameState.nextCount = 99;
                    }
                    final long[] timeList = GameState.bestTimes;
                    final int n3 = 15;
                    // Index 15 of bestTimes keeps a running total of everything spent, in the same
                    // units as outValue.
                    timeList[n3] += GameState.itemStats[n][3] * 1000;
                }
                b2 = true;
            }
        } else if (n == 15) {
            n2 = costOf(n, 0);
            if (n2 >= 0L && GameState.nextCount < 99) {
                if (b) {
                    GameState.outValue = n2;
                    GameState.nextCount += 5;
                    if (GameState.nextCount > 99) {
                        GameState.nextCount = 99;
                    }
                    final long[] timeList2 = GameState.bestTimes;
                    final int n4 = 15;
                    timeList2[n4] += GameState.itemStats[n][3] * 1000;
                }
                b2 = true;
            }
        } else if (GameState.saveBuffer[n] < GameState.itemStats[n][2]) {
            // The cost row is chosen by the option's current level, so each level can have its own
            // price and requirement.
            n2 = costOf(n, GameState.saveBuffer[n]);
            if (n2 >= 0L) {
                if (b) {
                    GameState.outValue = n2;
                    final long[] timeList3 = GameState.bestTimes;
                    final int n5 = 15;
                    timeList3[n5] += GameState.itemStats[n][3 + GameState.saveBuffer[n]] * 1000;
                    final byte[] saveBuffer = GameState.saveBuffer;
                    final int n6 = n;
                    ++saveBuffer[n6];
                }
                b2 = true;
            }
        }
        // applyOption runs whenever b is true, even when nothing was bought.
        if (b) {
            applyOption(n);
        }
        return b2;
    }

    private static final int countSet() {
        int count = 0;
        for (int i = 0; i < GameState.unlockedFlags.length; ++i) {
            if (GameState.unlockedFlags[i]) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Returns the balance left after buying level n2 of option n, or -1 if too few flags are
     * unlocked. The requirement is itemStats[n][6+n2]*5/8, capped at 35; for example, 20 needs 12
     * flags, while 64 would need 40 and is capped to 35. The price is itemStats[n][3+n2]
     * thousands, so a balance of 5000 and a price of 2 leave 3000, and a price above the balance
     * gives a negative result that trySpend rejects.
     */
    private static final long costOf(final int n, final int n2) {
        int n3 = GameState.itemStats[n][6 + n2] * 5 / 8;
        if (n3 > 35) {
            n3 = 35;
        }
        if (countSet() < n3) {
            return -1L;
        }
        return GameState.outValue - GameState.itemStats[n][3 + n2] * 1000;
    }

    /**
     * Stores the current unlocked-flag count before saving, clears the per-session counters,
     * returns to menu page 0, and puts the backdrop back at the right edge.
     */
    private static final void resetState() {
        GameState.equalsFlag = (byte) countSet();
        saveProgress();
        GameState.hintCount = 0;
        GameState.itemCount3 = 0;
        GameState.itemIndex = 0;
        GameState.coinCount = 0;
        GameState.slideX = 0;
        setMenuPage(0);
        setSoftKeys(44, 31, 0);
        GameState.creditsEnd = 240 << 8;
        GameState.dirtyFlags = 16384;
    }

}
