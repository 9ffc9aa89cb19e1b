/*
 * Paints two canvas screens from shared static state: a splash with a blinking prompt, and a paged
 * list of five pages with four items each, showing icons, wrapped names, prices, selection arrows
 * and a status line. paintPage reads currentPage, selected, toggles, coins, scrollOffset and
 * elapsedMs, and sets cursorX2 before handing it to drawCursor. toggles must hold at least 20
 * entries, one per item, indexed as page*4+slot. releaseBackground leaves the screen when keyState
 * has any 0x810 bit set, calling setSlots before switchState and then dropping the splash image.
 * scaleImage resizes an image by nearest-neighbour sampling of its ARGB pixels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState extends Canvas implements Runnable, LifecycleListener {
    static int menuState = 0;
    static int pageStep = 1;
    static int keyState = 0;
    static long elapsedMs = 0L;
    static long coins = 0L;
    // Arrow bob offset and cursor position
    static int scrollOffset;
    static int cursorX2;

    static int scrollRow;
    static int frameCount;
    static int animTimer;
    static final int WIDTH        = 240;
    static final int HEIGHT       = 320;

    static Actor[] layers = new Actor[4];
    static Walker[] actors;

    // --- Colour palettes ---------------------------------------------
    static int[][] palette = {
            { 3414901, 7416742 },
            { 15876608, 16744474 },
            { 3945378, 5655485 },
            { 2713139, 6000442 },
            { 7542393, 10888604 },
            { 1654334, 3114305 },
            { 9450496, 13269760 },
            { 7542393, 10888604 },
            { 3414901, 7416742 }
    };

    static int selected;               // currently highlighted item index

    static int currentPage;            // current page, 0..4

    static int[] newSlots = { 0, 0, 0, 0 };

    static boolean[] toggles;
    static int[] mainScreenOrder = { 3, 598, 26, 24, 35, 36, 483, 27, 606, 32, 37, 33, 34, 3, 50 };
    static int buttonX;
    /** Text ids of the per-page button caption. */
    static int[] buyButtonIds = { 482, 485, 486, 481, 487 };
    static Image splashImage;

    static final int _1SEC   = 1000;
    static int oldSlots[] = { 0, 0, 0, 0 };

    static Font[] sprites;

    private void paintSplash2(Graphics g) {
        // Clears to black and centres the splash (anchor 3 is HCENTER|VCENTER); the bar spans y
        // 268..282, so the prompt drawn at y 275 sits in its middle (268 + 14/2).
        g.setClip(0, 0, WIDTH, HEIGHT);
        g.setColor(0x000000);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.drawImage(
                splashImage,
                WIDTH / 2,
                HEIGHT / 2, 3);

        g.setColor(0x99080873); // translucent bar behind the prompt
        g.setClip(0, 0, WIDTH, HEIGHT);
        g.fillRect(17, 268, 235, 14);

        if (blinkEvery(500L) ) {
            sprites[2].drawUtf8String(textFor(101),
                    WIDTH / 2, 275, 3);
        }
    }

    private final void paintPage(Graphics g) {
        // ---- background -----------------------------------------------
        g.setColor(0x0D184D);
        g.fillRect(0, 0, WIDTH, HEIGHT);

        drawGauge(g, 0, 0, 260, 0, 0x94, false, false);

        // ---- splash intro
        if (elapsedMs < _1SEC) return;
        // Reached only once elapsedMs is at least _1SEC, so for the first second only the
        // background and gauge show; the title id is 0x62 on page 4, otherwise 0x5B+currentPage
        // (page 2 gives 0x5D).
        g.setColor(0xFF006097);
        // top header
        g.fillRect(20, 24, 200, 21);
                // centred title
                sprites[3].drawText(
                    getChunkBytes(currentPage == 4 ? 0x62 : (0x5B + currentPage)),
                    WIDTH / 2, 34, 3);

                // arrows
                sprites[9].drawFrameAt(g, 12, 20 - scrollOffset, 34, 0);
                // The arrows move apart as scrollOffset grows, the left one at 20-scrollOffset and
                // the right one at 220+scrollOffset, so they bob symmetrically.
                sprites[9].drawFrameAt(g, 11, 220 + scrollOffset, 34, 0);

                sprites[9].drawFrameAt(g, 19, 186, 4, 0);

                // top-right coins
                sprites[2].drawUtf8String(applyTextPrefix(formatCoins(coins)),
                        228, 0 + 10, 10);

                // 4 items per page
                for (int i = 0; i < 4; i++) {
                    // textOffset is 12 on page 4 and 0 elsewhere, so the name id is
                    // 0x114+itemAbsIdx+textOffset; page 4 slot 0 gives 0x114+16+12 = 0x114+28, and
                    // page 1 slot 2 gives 0x114+6.
                    int textOffset = (currentPage == 4 ? 3 : 0) * 4;
                    // Ranges 0..19; it also picks the icon sprites[0x17+itemAbsIdx], so sprites
                    // needs at least 43 entries.
                    int itemAbsIdx = (currentPage) * 4 + i;

                    // Icon box, brighter once the item is owned
                    if(toggles[itemAbsIdx]){
                        g.setColor(0xFF006097);
                        // Rows are 50 px apart and the icon box of row i spans y 50+50i to 80+50i;
                        // row 0 runs 50..80 and row 3 runs 200..230.
                        g.fillRect(12, 65 + i * 50 - 15, 36, 30);
                        sprites[0x17 + itemAbsIdx].drawFrameAt(g, 0, 0x1E, 65 + i * 50 - 21 + 7, 0);
                    }else{
                        g.setColor(0xFF210C42);
                        g.fillRect(12, 65 + i * 50 - 15, 36, 30);
                        sprites[0x17 + itemAbsIdx].drawFrameAt(g, 0, 0x1E, 65 + i * 50 - 21 + 7, 0);
                    }

                    if(i == selected) {
                        g.setColor(0xFF006097);
                        // The highlight bar starts at y 52+50i, x 58, and is 173 px wide (0xAD).
                        g.fillRect(58, 0x34 + i * 0x32, 0xAD, 30);

                        // up/down arrows where another item can be selected
                        if (prevSelectableItem() != -1) {
                            // The up and down arrows appear only when prevSelectableItem or
                            // nextSelectableItem return something other than -1, and they bob with
                            // scrollOffset.
                            sprites[9].drawFrameAt(g, 9, 206, 0x34 + i * 0x32 - scrollOffset, 0);
                        }
                        if (nextSelectableItem() != -1) {
                            sprites[9].drawFrameAt(g, 10, 206, 0x34 + i * 0x32 + 0x1E - 1 + scrollOffset, 0);
                        }
                    }
                    if(selected >= 0) {
                        cursorX2 = 480;
                    }else {
                        cursorX2 = 3;
                    }
                    sprites[2].setLineSpacing( (int) 2 );

                    // Item name, wrapped
                    int textX = 64;
                    int textY = 0 + 0x34 + i * 0x32 + 2;

                    int maxWidth = 0x00A3;

                    short[] lines = sprites[2].wrapText(getChunkBytes(0x114 + itemAbsIdx + textOffset), maxWidth, 50);
                    sprites[2].drawLines(getChunkBytes(0x114 + itemAbsIdx + textOffset), lines, textX, textY, 0, -1, 20);

                    int tabForTotal = (currentPage == 4 ? 7 : currentPage) * 4 + i;
                    // Prices rise linearly with the absolute index: item 0 costs 100000, item 5
                    // costs 225000 and item 19 costs 575000.
                    int totalVal = 100000 + 25000 * itemAbsIdx;
                    int priceY = 0 + 0x34 + i * 0x32 + 30 - 3;
                    // Owned items show text 0x267 in place of a price; an unowned selected item
                    // also gets text 0x268 at the right edge, next to its price.
                    if (toggles[itemAbsIdx]) {
                        sprites[2].drawText(getChunkBytes(0x267), 63, priceY, 36);
                    } else if (i == selected) {
                        try { sprites[3].drawUtf8String(new String(getChunkBytes(0x268), "UTF-8"), 226, 0x34 + i * 0x32 + 30, 40); } catch (Exception e) {}
                        sprites[2].drawUtf8String(applyTextPrefix(formatCoins(totalVal)),
                                63, priceY, 36);
                    } else {
                        sprites[2].drawUtf8String(applyTextPrefix(formatCoins(totalVal)),
                                63, priceY, 36);
                    }
                }

                // Centered button
                sprites[3].drawText(
                    getChunkBytes(buyButtonIds[currentPage]),
                    WIDTH / 2, HEIGHT - 76, 3);
                // Counts owned items on the current page to choose between the all-owned text
                // (0x265) and text 0x261.
                int countT = 0;

                for (int xCount = 0; xCount < 4; xCount++) {
                    if(toggles[xCount + currentPage*4]){
                        countT++;
                    }
                }
                if(countT == 4){
                        try { sprites[2].drawUtf8String(new String(getChunkBytes(0x265), "UTF-8"), WIDTH / 2, HEIGHT - 56, 3); } catch (Exception e) {}
                    cursorX2 = 25;
                }else{
                    // The font's palette is saved so that the switch to palette 11 for this line
                    // does not carry over to later draws with sprites[3].
                    int colorP = sprites[3].getPalette();
                    try {
                       sprites[3].setPalette(11);
                    sprites[3].drawUtf8String(
                    new String(getChunkBytes(0x261), "UTF-8"),
                    WIDTH / 2, HEIGHT - 56, 3);
                    sprites[3].setPalette(colorP);
                    } catch (Exception e) {}
                }
                // Page indicator
                sprites[2].drawUtf8String((currentPage + 1) + " / " + 5, WIDTH - 40, HEIGHT - 30, 3);
                drawCursor(g, buttonX, cursorX2);
    }

    /**
     * Copies every pixel out with getRGB, resamples it, and builds the result with alpha
     * processing enabled so that transparent pixels stay transparent.
     */
    static final Image scaleImage(Image src, int newW, int newH)
    {
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        int[] srcRgb = new int[srcW * srcH];
        src.getRGB(srcRgb, 0, srcW, 0, 0, srcW, srcH);
        int[] dstRgb = GameState.resampleArgb(srcRgb, srcW, srcH, newW, newH);
        return Image.createRGBImage(dstRgb, newW, newH, true);
    }

    // Nearest-neighbour resampling of ARGB pixels
    static final int[] resampleArgb(int[] src, int srcW, int srcH, int dstW, int dstH)
    {
        int[] dst = new int[dstW * dstH];
        for (int dy = 0; dy < dstH; dy++) {
            // Integer division floors, so sy stays below srcH for every dy < dstH; doubling a
            // height of 2 to 4 maps rows 0,1,2,3 to 0,0,1,1, and halving 100 to 50 maps dy 10 to
            // sy 20.
            int sy = dy * srcH / dstH;
            for (int dx = 0; dx < dstW; dx++) {
                int sx = dx * srcW / dstW;
                dst[dy * dstW + dx] = src[sy * srcW + sx];
            }
        }
        return dst;
    }

    private void releaseBackground()
    {
        // Any set bit of the 0x810 mask triggers the exit; otherwise nothing changes.
        if ( ( keyState & 0x810 ) != 0 )
        {
            setSlots(mainScreenOrder,1);
            switchState(3);
            // Clears the splash reference once the state has switched, so the image is no longer
            // held by this class.
            splashImage = null;
            return;
        }
    }

}
