/*
 * Draws the game's screens on a 240x320 canvas. All of them work through static fields that the
 * drawing methods share. drawScene picks a screen each frame: the digit keypad when currentLayout
 * is the very same array as defaultLayout, a menu list when the layout passes isValidLayout, and
 * an overlay otherwise. drawGauge is the animation shared by the menu: two halves slide in to the
 * centre, then split apart vertically around a filled band, timed by elapsedMs or delayTimer. Once
 * that animation has finished, the static finished latch makes later drawScene and drawLevel calls
 * return at once.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 */
public class GameState extends Canvas implements Runnable, LifecycleListener {

    static int imageCount = 0;
    static int[] destroyCodes = {56, 56, 56, 56, 58, 60};
    static long drawStamp;
    static boolean[] unlockedFlags;
    static boolean[] panelFlags;
    static boolean[] blinkFlags;
    static int levelIndex;
    static int difficulty = 0;
    static Actor[] layers = new Actor[4];
    static Font[] sprites;
    static Walker[] actors;
    static int actorCount;
    static byte gameMode;
    static boolean paused = false;
    static boolean clipReady = false;
    static int[][] colorTable = {
        {3182832, 53488, 15790320, 53488, 3182832},
        {9870080, 13686786, 16776960, 13686786, 9870080},
        {6767616, 11367168, 16755203, 11367168, 6767616},
        {7602176, 12387075, 16711680, 12387075, 7602176}
    };
    static Image background;
    static int cursorX = 0;
    static int keyState = 0;
    static int lastKey = 0;
    static int[] choiceRows;
    static Image backImage = null;
    public static boolean reverse = false;
    static int frameTick;
    /**
     * One entry per keypad row; drawToggles adds each positive entry to a sum and uses the
     * selected row's entry as an offset from module 17.
     */
    static short[] cellStates = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
    static Random random = new Random();
    static long elapsedMs = 0;
    static GameEntity primaryUnit;
    static GameEntity secondaryUnit;
    static boolean blinking;
    static int fillColor;
    static int scrollOffset;
    static int hoverIndex;
    static int[] defaultLayout;
    static int arrowDir;
    static int[] currentLayout;
    static int selectedIndex;
    static int[] itemHeights = new int[14];
    static int itemCount;
    static int delayTimer = 0;
    static int buttonX;
    static int cursorX2;
    /**
     * Latch set by drawScene and drawLevel once the gauge animation has ended; while it is true,
     * both of those methods skip all drawing.
     */
    private static boolean finished = false;

    /**
     * Time-driven open animation centred at x=120 and startY. Passing -1 for both p0 and p1
     * selects one alternate frame set, and -2 for both selects another; in those cases the p0 and
     * p1 loops draw nothing, since i=0 fails i<=-1. p2 is not read. The blinking parameter hides
     * the static field of the same name. Each call also sets the animations of primaryUnit and
     * secondaryUnit, so both must be non-null.
     */
    private static final void drawGauge(Graphics g, int p0, int p1, int halfLen, int p2, int startY, boolean blinking, boolean doBlink) {
        g.setColor(fillColor);
        Font.setGraphics(g);
        int shield0 = 0, shield1 = 0;
        if (p0 == -1 && p1 == -1) shield0 = 1;
        if (p0 == -2 && p1 == -2) shield1 = 1;
        // A non-positive delayTimer means the timeline follows elapsedMs: 0-600 ms slide, 600-1000
        // ms vertical opening, then the final pose. Otherwise delayTimer drives a similar
        // sequence.
        if (delayTimer <= 0) {
            primaryUnit.setAnimation((byte) p0);
            secondaryUnit.setAnimation((byte) (7 + p1));
            if (elapsedMs < 600) {
                // Turns 0 into 1 before the divisions by elapsedMs below, so the first frame
                // cannot divide by zero.
                if (elapsedMs == 0) elapsedMs = 1;
                // Offset k = 240*200/elapsedMs, worked out in long arithmetic. For example, at 400
                // ms k=120, so the left half is at x=160 and the right half at x=80. Both halves
                // meet at x=120 as elapsedMs nears 600, where k=80. This test holds only while
                // k>320, which means elapsedMs<150.
                if (200 - 240L * 200 / elapsedMs < -120 && blinking) {
                    sprites[6].drawFrameAt(g, 13, 120, startY, 0);
                    sprites[6].drawFrameAt(g, 14, 120, startY, 0);
                }
                sprites[6].drawFrameAt(g, 13, 200 - (int)(240L * 200 / elapsedMs) + 240, startY, 0);
                sprites[6].drawFrameAt(g, 14, 40 + (int)(240L * 200 / elapsedMs) - 240, startY, 0);
                if (shield0 != 0) {
                    sprites[6].drawFrameAt(g, 23, 40 + (int)(240L * 200 / elapsedMs), startY, 0);
                    sprites[6].drawFrameAt(g, 24, 200 - (int)(240L * 200 / elapsedMs), startY, 0);
                } else if (shield1 != 0) {
                    sprites[6].drawFrameAt(g, 25, 40 + (int)(240L * 200 / elapsedMs), startY, 0);
                    sprites[6].drawFrameAt(g, 26, 200 - (int)(240L * 200 / elapsedMs), startY, 0);
                } else {
                    sprites[6].drawFrameAt(g, 1 + p0, 40 + (int)(240L * 200 / elapsedMs), startY, 0);
                    sprites[6].drawFrameAt(g, 7 + p1, 200 - (int)(240L * 200 / elapsedMs), startY, 0);
                }
            } else if (elapsedMs < 1000) {
                if (shield0 != 0) {
                    // The vertical offset grows linearly from 0 to halfLen/2 over 600-1000 ms; the
                    // *240/240 leaves the value unchanged. With halfLen=100 at 800 ms: 200*50/400
                    // = 25 px above and below startY.
                    sprites[6].drawFrameAt(g, 23, 120, startY - (int)((elapsedMs - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    sprites[6].drawFrameAt(g, 24, 120, startY + (int)((elapsedMs - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    // At 600 ms the two extra frames start 100 px out from centre, and they reach
                    // x=120 at 700 ms, when they are replaced by their settled frames.
                    if (elapsedMs < 700) {
                        sprites[7].drawFrameAt(g, 28, (int)(120 - elapsedMs + 700), startY - (int)((elapsedMs - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                        sprites[7].drawFrameAt(g, 26, (int)(120 + elapsedMs - 700), startY + (int)((elapsedMs - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    } else {
                        sprites[7].drawFrameAt(g, 27, 120, startY + (int)((elapsedMs - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                        sprites[7].drawFrameAt(g, 29, 120, startY - (int)((elapsedMs - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    }
                } else if (shield1 != 0) {
                    sprites[6].drawFrameAt(g, 25, 120, startY - (int)((elapsedMs - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    sprites[6].drawFrameAt(g, 26, 120, startY + (int)((elapsedMs - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    if (elapsedMs < 700) {
                        sprites[7].drawFrameAt(g, 35, (int)(120 - elapsedMs + 700), startY - (int)((elapsedMs - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                        sprites[7].drawFrameAt(g, 33, (int)(120 + elapsedMs - 700), startY + (int)((elapsedMs - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    } else {
                        sprites[7].drawFrameAt(g, 34, 120, startY + (int)((elapsedMs - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                        sprites[7].drawFrameAt(g, 36, 120, startY - (int)((elapsedMs - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    }
                } else {
                    sprites[6].drawFrameAt(g, 1 + p0, 120, startY - (int)((elapsedMs - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    sprites[6].drawFrameAt(g, 7 + p1, 120, startY + (int)((elapsedMs - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                }
                // Item i of the upper half slides in from the right. It starts 100*(i+1) px from
                // centre at 600 ms and reaches x=120 at 600+100*(i+1) ms. From then on it is drawn
                // as frame 12+i.
                for (int i = 0; i <= p0; i++) {
                    if (elapsedMs < 600 + 100 * (i + 1)) {
                        sprites[7].drawFrameAt(g, i, (int)(120 - elapsedMs + (600 + 100 * (i + 1))), startY - (int)((elapsedMs - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    } else {
                        sprites[7].drawFrameAt(g, 12 + i, 120, startY - (int)((elapsedMs - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    }
                }
                // Same scheme for the lower half, sliding in from the left; frame 6+i turns into
                // frame 18+i once it arrives.
                for (int i = 0; i <= p1; i++) {
                    if (elapsedMs < 600 + 100 * (i + 1)) {
                        sprites[7].drawFrameAt(g, 6 + i, (int)(120 + elapsedMs - (600 + 100 * (i + 1))), startY + (int)((elapsedMs - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    } else {
                        sprites[7].drawFrameAt(g, 18 + i, 120, startY + (int)((elapsedMs - 600) * (halfLen >> 1) / 400 * 240 / 240), 0);
                    }
                }
                // fill band between the halves, growing as they open
                g.fillRect(0, startY - (int)((elapsedMs - 600) * (halfLen >> 1) / 400 * 240 / 240) + 1, 240, (int)(((elapsedMs - 600) * halfLen / 400 * 240 / 240) >> 1 << 1));
            } else {
                // Settled pose: both halves sit a fixed halfLen/2 from startY.
                if (shield0 != 0) {
                    sprites[6].drawFrameAt(g, 23, 120, startY - (halfLen >> 1), 0);
                    sprites[6].drawFrameAt(g, 24, 120, startY + (halfLen >> 1), 0);
                    sprites[7].drawFrameAt(g, 27, 120, startY + (halfLen >> 1), 0);
                    sprites[7].drawFrameAt(g, 29, 120, startY - (halfLen >> 1), 0);
                } else if (shield1 != 0) {
                    sprites[6].drawFrameAt(g, 25, 120, startY - (halfLen >> 1), 0);
                    sprites[6].drawFrameAt(g, 26, 120, startY + (halfLen >> 1), 0);
                    sprites[7].drawFrameAt(g, 34, 120, startY + (halfLen >> 1), 0);
                    sprites[7].drawFrameAt(g, 36, 120, startY - (halfLen >> 1), 0);
                } else {
                    sprites[6].drawFrameAt(g, 1 + p0, 120, startY - (halfLen >> 1), 0);
                    sprites[6].drawFrameAt(g, 7 + p1, 120, startY + (halfLen >> 1), 0);
                }
                for (int i = 0; i <= p0; i++) {
                    sprites[7].drawFrameAt(g, 12 + i, 120, startY - (halfLen >> 1), 0);
                }
                for (int i = 0; i <= p1; i++) {
                    sprites[7].drawFrameAt(g, 18 + i, 120, startY + (halfLen >> 1), 0);
                }
                // fill band at full size
                g.fillRect(0, startY - (halfLen >> 1) + 1, 240, halfLen >> 1 << 1);
            }
        } else {
            if (delayTimer < 200) {
                // Offset here is 16000/delayTimer. delayTimer is positive in this branch, so the
                // division is defined. At delayTimer=100 the halves are at x=200 and x=40, and
                // they meet at x=120 as delayTimer nears 200.
                if (200 - 16000 / delayTimer < -120 && doBlink) {
                    sprites[6].drawFrameAt(g, 13, 120, startY, 0);
                    sprites[6].drawFrameAt(g, 14, 120, startY, 0);
                }
                sprites[6].drawFrameAt(g, 13, 200 - 16000 / delayTimer + 240, startY, 0);
                sprites[6].drawFrameAt(g, 14, 40 + 16000 / delayTimer - 240, startY, 0);
                if (shield0 != 0) {
                    sprites[6].drawFrameAt(g, 23, 40 + 16000 / delayTimer, startY, 0);
                } else if (shield1 != 0) {
                    sprites[6].drawFrameAt(g, 25, 40 + 16000 / delayTimer, startY, 0);
                } else {
                    sprites[6].drawFrameAt(g, 1 + p0, 40 + 16000 / delayTimer, startY, 0);
                }
                if (shield0 != 0) {
                    sprites[6].drawFrameAt(g, 24, 200 - 16000 / delayTimer, startY, 0);
                } else if (shield1 != 0) {
                    sprites[6].drawFrameAt(g, 26, 200 - 16000 / delayTimer, startY, 0);
                } else {
                    sprites[6].drawFrameAt(g, 7 + p1, 200 - 16000 / delayTimer, startY, 0);
                }
            } else if (delayTimer <= 500) {
                if (shield0 != 0) {
                    // Over delayTimer 200-500 the opening offset grows from 0 to halfLen/2,
                    // linearly across 300 units. For example, halfLen=100 at delayTimer=350 gives
                    // 150*50/300 = 25.
                    sprites[6].drawFrameAt(g, 23, 120, startY - (delayTimer - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                } else if (shield1 != 0) {
                    sprites[6].drawFrameAt(g, 25, 120, startY - (delayTimer - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                } else {
                    sprites[6].drawFrameAt(g, 1 + p0, 120, startY - (delayTimer - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                }
                // Upper items reach the centre when delayTimer equals 200+100*(i+1); before that
                // they are drawn to the right of x=120.
                for (int i = 0; i <= p0; i++) {
                    if (delayTimer < 200 + 100 * (i + 1)) {
                        sprites[7].drawFrameAt(g, i, 120 - delayTimer + (200 + 100 * (i + 1)), startY - (delayTimer - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                    } else {
                        sprites[7].drawFrameAt(g, 12 + i, 120, startY - (delayTimer - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                    }
                }
                if (shield0 != 0) {
                    sprites[6].drawFrameAt(g, 24, 120, startY + (delayTimer - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                    sprites[7].drawFrameAt(g, 26, 120 + delayTimer - 300, startY + (delayTimer - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                    sprites[7].drawFrameAt(g, 28, -delayTimer + 300, startY - (delayTimer - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                } else if (shield1 != 0) {
                    sprites[6].drawFrameAt(g, 26, 120, startY + (delayTimer - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                    if (delayTimer < 300) {
                        sprites[7].drawFrameAt(g, 33, 120 + delayTimer - 300, startY + (delayTimer - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                        sprites[7].drawFrameAt(g, 35, 120 - delayTimer + 300, startY - (delayTimer - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                    } else {
                        sprites[7].drawFrameAt(g, 33, 120, startY + (delayTimer - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                        sprites[7].drawFrameAt(g, 35, 120, startY - (delayTimer - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                    }
                } else {
                    sprites[6].drawFrameAt(g, 7 + p1, 120, startY + (delayTimer - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                }
                for (int i = 0; i <= p1; i++) {
                    if (delayTimer < 200 + 100 * (i + 1)) {
                        sprites[7].drawFrameAt(g, 6 + i, 120 + delayTimer - (200 + 100 * (i + 1)), startY + (delayTimer - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                    } else {
                        sprites[7].drawFrameAt(g, 18 + i, 120, startY + (delayTimer - 200) * (halfLen >> 1) / 300 * 240 / 240, 0);
                    }
                }
                // Band height is twice the offset, rounded down to an even number by >>1<<1; the
                // top edge sits one pixel below the upper half.
                g.fillRect(0, startY - (delayTimer - 200) * (halfLen >> 1) / 300 * 240 / 240 + 1, 240, (delayTimer - 200) * halfLen / 300 * 240 / 240 >> 1 << 1);
            } else {
                // Final pose for delayTimer above 500; unlike the elapsedMs branch, this one draws
                // no band.
                if (shield0 != 0) {
                    sprites[6].drawFrameAt(g, 23, 120, startY - (halfLen >> 1), 0);
                    sprites[6].drawFrameAt(g, 24, 120, startY + (halfLen >> 1), 0);
                    sprites[7].drawFrameAt(g, 27, 120, startY + (halfLen >> 1), 0);
                    sprites[7].drawFrameAt(g, 29, 120, startY - (halfLen >> 1), 0);
                } else if (shield1 != 0) {
                    sprites[6].drawFrameAt(g, 25, 120, startY - (halfLen >> 1), 0);
                    sprites[6].drawFrameAt(g, 26, 120, startY + (halfLen >> 1), 0);
                    sprites[7].drawFrameAt(g, 34, 120, startY + (halfLen >> 1), 0);
                    sprites[7].drawFrameAt(g, 36, 120, startY - (halfLen >> 1), 0);
                } else {
                    sprites[6].drawFrameAt(g, 1 + p0, 120, startY - (halfLen >> 1), 0);
                    sprites[6].drawFrameAt(g, 7 + p1, 120, startY + (halfLen >> 1), 0);
                }
                for (int i = 0; i <= p0; i++) {
                    sprites[7].drawFrameAt(g, 12 + i, 120, startY - (halfLen >> 1), 0);
                }
                for (int i = 0; i <= p1; i++) {
                    sprites[7].drawFrameAt(g, 18 + i, 120, startY + (halfLen >> 1), 0);
                }
            }
        }
    }

    /**
     * Per-frame entry point. advanceFrame runs before any drawing, and the full-screen clip is
     * reset so that no clip left over from an earlier painter cuts off this screen.
     */
    private static void drawScene(Graphics graphics) {
        if (finished) return;
        advanceFrame();
        graphics.setClip(0, 0, 240, 320);
        // Compares references, not contents: an equal array that is a different object falls
        // through to isValidLayout.
        if (currentLayout == defaultLayout) {
            drawKeypad(graphics, false);
        } else if (isValidLayout(currentLayout)) {
            drawLevel(graphics, false);
        } else {
            paintOverlay(graphics, true);
        }
        // Sets the latch only once delayTimer is done and elapsedMs has passed the 1000 ms
        // opening, so the animation always plays through before drawing stops.
        if (delayTimer <= 0 && elapsedMs >= 1000) {
            finished = true;
        }
    }

    /**
     * Painter's order matters, since each layer covers the one before it. The backdrop image is
     * anchored top-left at y=20 (anchor 20 is TOP|LEFT), and the actors are clipped to start below
     * that 20-pixel strip. The mode panels come next, and layers[0] is drawn last so that it sits
     * on top.
     */
    private static void paintGame2(Graphics graphics) {
        setClipForState(graphics);
        drawBase(graphics);
        graphics.drawImage(backImage, 0, 20, 20);
        drawHeader(graphics);
        drawBlocks(graphics, false);
        graphics.setClip(0, 20, 240, 320);
        for (int i = 0; i < actorCount; i++) {
            actors[i].paintAt(graphics, i);
        }
        drawFooter(graphics);
        paintMode(graphics);
        if (gameMode == 5) {
            drawPanel(graphics);
        } else if (gameMode == 0) {
            drawRightPanels(graphics);
        }
        layers[0].render(graphics, false);
        // layers[0] is drawn a second time with true only when a second layer exists and is
        // flagged as the player.
        if (layers[1] != null && layers[1].isPlayer) {
            layers[0].render(graphics, true);
        }
    }

    private static void paintMenu2(Graphics graphics) {
        drawLevel(graphics, true);
    }

    /**
     * Menu list screen. It draws the gauge animation first and draws the text rows only after that
     * animation has finished. currentLayout[0] holds the title text id in its low 16 bits. Entries
     * 1 through length-3 are the rows, each with a text id in its low 16 bits; the last two
     * entries are not drawn as rows. highlight is not read.
     */
    private static void drawLevel(Graphics graphics, boolean highlight) {
        if (finished) return;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0x13084A);
        graphics.fillRect(0, 0, 240, 320);
        Font.setGraphics(graphics);
        int x1 = rowSeed();
        int x2 = timeSeed();
        sprites[2].setLineSpacing(2);
        // Example: a line spacing of 2 and a line height of 14 give rowHeight 23; with 3 items,
        // totalWidth = 3*23-2 = 67, which is used as the list's height.
        int rowHeight = sprites[2].getLineSpacing() + sprites[2].getLineHeight() + 7;
        int pad = 0;
        int totalWidth = itemCount * rowHeight - sprites[2].getLineSpacing();
        int centerY = x2 - totalWidth / 2;
        // The gauge opens to the list height plus 50, centred 10 px above the timeSeed position,
        // with p0=2 and p1=3, so three upper items and four lower items slide in.
        drawGauge(graphics, 2, 3, totalWidth + 50, 0, x2 - 10, false, false);
        // Until the animation ends, only the gauge is shown.
        if (delayTimer > 0 || elapsedMs < 1000) return;

        int header = centerY + (sprites[2].getLineHeight() / 2 - 7);

        // A title id of 3 in the low 16 bits means there is no title; any other id is wrapped and
        // drawn in white at x=60, just under the header line.
        if ((currentLayout[0] & 0xFFFF) != 3) {
            sprites[2].setLineSpacing(2);
            byte[] career = loadText(currentLayout[0]);
            Font tmp = sprites[2];
            Font.setGraphics(graphics);
            short[] wrap = sprites[2].wrapText(career, 80, 320);
            int wrapH = totalWidth + wrap[0] * (sprites[2].getLineSpacing() + sprites[2].getLineHeight());
            sprites[2].drawLines(career, wrap, 60, header + 3, 0, 0xFFFFFFFF, 3);
        }

        // Row i is centred at bottomPad+(i-1)*rowHeight, so row 1 starts half a row above the
        // header line.
        int bottomPad = header - (rowHeight >> 1);
        int iter = 1;
        int count = currentLayout.length - 3;
        int baseX = maxTextWidth(2, currentLayout);
        sprites[9].getModuleWidth(1);
        for (int i = iter; i <= count; i++) {
            int val = currentLayout[i];
            int prevX = baseX + itemHeights[i];
            int curX = x1;
            if (i != selectedIndex) {
                // non-selected menu item background
                sprites[9].drawFrameAt(graphics, 24, curX, bottomPad + (i - 1) * rowHeight, 0);
                sprites[2].drawBytes(graphics, loadText(val & 0xFFFF), x1, bottomPad + (i - 1) * rowHeight, 3);
            } else {
                sprites[9].drawFrameAt(graphics, 6, curX, bottomPad + (i - 1) * rowHeight, 0);
                sprites[3].drawBytes(graphics, loadText(val & 0xFFFF), x1, bottomPad + (i - 1) * rowHeight, 3);
                // scrollOffset is set to -1 only for the arrow positions, which moves the idle
                // arrows 1 px toward the row, and is then restored, so other readers of the shared
                // field never see the -1.
                int saved = scrollOffset;
                scrollOffset = -1;
                // Rows after the first get an arrow above them at x=210 and the first row gets one
                // below. Frames 13 and 14 are used when hoverIndex is set and arrowDir points that
                // way; frames 9 and 10 are used otherwise.
                if (i > 1) {
                    if (hoverIndex >= 0 && arrowDir == -1) {
                        sprites[9].drawFrameAt(graphics, 13, 210, bottomPad + (i - 1) * rowHeight - (rowHeight >> 1), 0);
                    } else {
                        sprites[9].drawFrameAt(graphics, 9, 210, bottomPad + (i - 1) * rowHeight - (rowHeight >> 1) - scrollOffset, 0);
                    }
                } else {
                    if (hoverIndex >= 0 && arrowDir == 1) {
                        sprites[9].drawFrameAt(graphics, 14, 210, bottomPad + (i - 1) * rowHeight + (rowHeight >> 1), 0);
                    } else {
                        sprites[9].drawFrameAt(graphics, 10, 210, bottomPad + (i - 1) * rowHeight + (rowHeight >> 1) + scrollOffset, 0);
                    }
                }
                scrollOffset = saved;
            }
        }
        drawCursor(graphics, buttonX, cursorX2);
        if (delayTimer > 0 || elapsedMs < 1000) return;
        // Once the list has been drawn with the animation done, the latch stops further redraws by
        // this method and by drawScene.
        finished = true;
    }

    /**
     * Digit keypad: a 9-by-10 grid where cell (column i, row j) has index j*10+i, so valid
     * selections run 0-98 with a ones digit of 0-8. Columns 0-6 are labelled 1-7 and columns 7 and
     * 8 are labelled B and C. The selected cell gets a green 20x20 box behind it. selectedIndex/10
     * gives the row whose toggles are drawn at y=202.
     */
    private static void drawKeypad(Graphics graphics, boolean highlight) {
        int saved = selectedIndex;
        Font.setGraphics(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 10; j++) {
                if (j * 10 + i == selectedIndex) {
                    graphics.setColor(0xFF00);
                    graphics.fillRect(40 + 20 * i, 10 + 15 * j, 20, 20);
                }
                if (i == 7) {
                    sprites[2].drawUtf8String("B", 50 + 20 * i, 20 + 15 * j, 3);
                } else if (i == 8) {
                    sprites[2].drawUtf8String("C", 50 + 20 * i, 20 + 15 * j, 3);
                } else {
                    sprites[2].drawUtf8String("" + (i + 1), 50 + 20 * i, 20 + 15 * j, 3);
                }
            }
        }
        drawToggles(graphics, 0, selectedIndex / 10, 202);
        graphics.setClip(0, 0, 240, 320);
        Font.setGraphics(graphics);
        drawCursor(graphics, buttonX, cursorX2);
    }

    /**
     * Draws one row's toggle strip, shifted 5 px left, with the clip moved to match. It reads
     * cellStates[col] and unlockedFlags[col*7] through [col*7+6]; for example, col=3 reads flags
     * 21-27. With rows 0-9, unlockedFlags needs at least 70 entries. The full-screen clip is
     * restored at the end.
     */
    private final static void drawToggles(Graphics graphics, int x, int col, int y) {
        int extraX = -5;
        graphics.setClip(x + extraX, 0, 240, 320);
        int sum = 0;
        for (int i = 0; i < cellStates.length; i++) {
            if (cellStates[i] > 0) sum += cellStates[i];
        }
        int alpha = (100 - sum) * 255 / 100;
        sprites[11].drawCharModules(9, 112 + x + extraX, y, 0);
        sprites[11].drawCharModules(17 + cellStates[col], 112 + x + extraX, y, 0);
        sprites[11].drawCharModules(0, 112 + x + extraX, y + 2, 0);
        for (int i = 0; i < 7; i++) {
            if (unlockedFlags[col * 7 + i]) {
                // A lit flag blinks only when the static blinking field and its blinkFlags entry
                // are both set. It is then hidden for the first 251 ms of each 500 ms cycle, where
                // elapsedMs%500 is at most 250.
                if (elapsedMs % 500 > 250 || !blinking || !blinkFlags[i]) {
                    sprites[11].drawCharModules(1 + i, 112 + x + extraX, y + 2, 0);
                }
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private static void paintOverlayScreen(Graphics graphics) {
        paintOverlay(graphics, true);
    }

}
