/*
 * Runs two purchase screens on a 240x320 canvas, both driven by shared static state. On each
 * frame, updateMenu reads keyState and moves a four-state menu: a first screen, a category
 * carousel, an item carousel and a yes/no confirmation. It slides the carousels through the signed
 * coinCount offset and sets bit 16384 of flags whenever the picture must change. renderMenu
 * repaints only while that bit is set and then resets flags to 1. A separate shop (enterShop,
 * handleShopInput and the two buyable scans) sells twenty boughtFlags entries in five pages of
 * four, priced from their index and paid out of score.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState extends Canvas implements Runnable, LifecycleListener {
    static int saveState = 0;
    static int recordOpen = 0;
    static int lines;
    /**
     * Indexed as slot + 4 * currentPage, so the five shop pages need entries 0..19; a true entry
     * is never offered for sale again.
     */
    static boolean[] boughtFlags;
    static int counter;
    static int heightScale = 1;
    static Layer[] layers = new Layer[4];
    static Font[] sprites;
    static TextBlock[] actors;
    /**
     * When this equals 99, renderMenu treats every item whose itemStats kind column is 0 as not
     * purchasable.
     */
    static byte resultCode;
    /**
     * Serves as the spendable balance: shop purchases subtract from it, and renderMenu compares
     * upgrade prices against it.
     */
    static long score = 0L;
    static byte mode = 0;
    /**
     * Bit mask of pressed inputs; every handler here tests fixed bit groups such as 0x1008, 0x404,
     * 0x810, 0x80000 and 0x100000.
     */
    static int keyState = 0;
    static byte[][] cellGrid;
    static int frameCount;
    /**
     * Bit 16384 requests a full repaint from renderMenu; renderMenu writes 1 back after drawing.
     */
    static int flags = 1;
    static int lives;
    /**
     * Indexed by item id; holds the owned level of that item, and the item's kind column decides
     * how that level is read.
     */
    static byte[] saveBuffer;
    static boolean hasSaveData = false;
    static int hitFlags;
    static int collisionMask;
    static int lastMask;
    static int baseTimer;
    static int[] newSlots = {0, 0, 0, 0};
    /**
     * Slot 15 collects the total amount paid in the shop; handleShopInput adds every purchase
     * price to it.
     */
    static long[] bestTimes = new long[57];
    static long elapsedMs = 0L;
    /**
     * Per-frame step added to slide offsets in fifths and tenths; a value below 5 leaves coinCount
     * at 0, so a slide cannot start.
     */
    static long frameDelta = 0L;
    /**
     * Per item id: column 2 is the kind (0 single buy, 1 single upgrade, 3 three levels), columns
     * 3+tier hold prices in thousands, and columns 6+tier feed the coin requirement.
     */
    static int[][] itemStats;
    /**
     * Added to or subtracted from arrow and cursor positions, so it shifts those markers without
     * moving the rest of the layout.
     */
    static int scrollOffset;
    static int delayTimer = 0;
    static boolean autoAdvance = true;
    static boolean quitRequested = false;
    static int buttonX;
    /**
     * Set by enterShop; it is not read in the code shown here.
     */
    static int cursorX2;
    static int creditsEnd;
    static Image backdrop;
    /**
     * Index of the selected category, from 0 to categories.length - 1; it also selects the row of
     * itemGroups.
     */
    static int itemCount3;
    /**
     * Position inside itemGroups[itemCount3], not an item id; itemGroups[itemCount3][itemIndex]
     * gives the id.
     */
    static int itemIndex;
    /**
     * Menu state: 0 first screen, 1 category carousel, 2 item carousel, 3 confirmation; updateMenu
     * and renderMenu both branch on it.
     */
    static int hintCount;
    /**
     * Signed carousel slide offset in pixels: negative slides toward the next entry, positive
     * toward the previous one, and 0 means at rest and accepting input.
     */
    static int coinCount;
    /**
     * Confirmation cursor: 0 picks the row at y 160, which commits the purchase, and 1 picks the
     * row at y 185; the dialog opens on 1.
     */
    static int choice;
    /**
     * Horizontal slide of the first screen; updateMenu sets it to 30 on leaving state 0, and
     * renderMenu draws the score header only at exactly 30.
     */
    static int slideX;
    static int[] categories = {0, 1, 2, 3};
    /**
     * Indexed by item id; each entry is the description text chunk, and the chunks right after it
     * hold the per-tier texts (textIds[id] + 1 + tier).
     */
    static int[] textIds = {403, 407, 411, 415, 417, 421, 425, 429, 433, 437, 441, 445, 449, 453, 457, 459};
    /**
     * Item ids per category, one row per categories entry; rows differ in length, so every wrap
     * and bound uses the row's own length.
     */
    static int[][] itemGroups = {{0, 1, 2, 3}, {5, 6, 7, 8, 10}, {12, 13}, {14, 15}};
    static int currentPage;
    /**
     * Slot 0..3 on the current shop page, or -1 when no entry there is both unbought and
     * affordable.
     */
    static int selected;
    static int unlockCount;
    /**
     * One message id per shop page, shown when all four entries of that page are already bought.
     */
    static int[] buyButtonIds = {482, 485, 486, 481, 487};

    /**
     * Runs one frame of menu logic: it first advances any slide in progress, then handles the keys
     * for the current hintCount. Every visible change sets flags to 16384 so that renderMenu
     * repaints.
     */
    private final void updateMenu() {
        // Any nonzero offset is forced to 61 or -61 here, so when frameDelta is not negative the
        // threshold tests below pass on this same call and the slide completes in one frame.
        if (coinCount > 0) {
            coinCount = 61;
        }
        if (coinCount < 0) {
            coinCount = -61;
        }
        if (coinCount > 0) {
            // Positive offset: when it passes 60, the selection steps to the previous entry,
            // wrapping around; adding length - 1 keeps the modulo non-negative, so index 0 goes to
            // length - 1.
            coinCount = (int) ((long) coinCount + (frameDelta / 5));
            if (coinCount > 60) {
                if (hintCount == 1) {
                    itemCount3 = (itemCount3 + categories.length - 1) % categories.length;
                } else if (hintCount == 2) {
                    itemIndex = (itemIndex + itemGroups[itemCount3].length - 1) % itemGroups[itemCount3].length;
                }
                coinCount = 0;
                flags = 16384;
            }
        }
        if (coinCount < 0) {
            // Negative offset: when it passes -60, the selection steps to the next entry; for
            // example, itemIndex 4 in a five-entry row wraps to 0.
            coinCount = (int) ((long) coinCount - (frameDelta / 5));
            if (coinCount < -60) {
                if (hintCount == 1) {
                    itemCount3 = (itemCount3 + 1) % categories.length;
                } else if (hintCount == 2) {
                    itemIndex = (itemIndex + 1) % itemGroups[itemCount3].length;
                }
                coinCount = 0;
                flags = 16384;
            }
        }
        switch (hintCount) {
            case 0:
                if (slideX > 0) {
                    slideX = (int) ((long) slideX + (frameDelta / 10) * 240 / 240);
                    flags = 16384;
                }
                // Leaving the first screen fixes slideX at 30 whatever the line above computed,
                // and opens the category carousel.
                if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
                    flags = 16384;
                    if (slideX == 0) {
                        slideX = (int) ((long) slideX + (frameDelta / 10) * 240 / 240);
                    }
                    slideX = 30;
                    hintCount = 1;
                }
                // Calls startGame and then switchScreen(26); this is the exit from both the first
                // screen and the category screen.
                if ((keyState & 0x100000) != 0) {
                    startGame();
                    switchScreen(26);
                }
                break;
            case 1:
                // Input is read only while no slide is running, so a key held during a slide
                // cannot skip entries.
                if (coinCount == 0) {
                    if ((keyState & 0x1008) != 0) {
                        // A slide toward the next entry starts only when one exists; the redraw
                        // flag is set either way.
                        if (itemCount3 < categories.length - 1) {
                            coinCount = (int) ((long) coinCount - (frameDelta / 5));
                        }
                        flags = 16384;
                    }
                    if ((keyState & 0x404) != 0) {
                        if (itemCount3 > 0) {
                            coinCount = (int) ((long) coinCount + (frameDelta / 5));
                        }
                        flags = 16384;
                    }
                    // Confirming a category opens its item carousel; itemIndex keeps its old
                    // value, because only the back key at state 2 resets it to 0.
                    if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
                        flags = 16384;
                        hintCount = 2;
                    }
                }
                if ((keyState & 0x100000) != 0) {
                    flags = 16384;
                    startGame();
                    switchScreen(26);
                }
                break;
            case 2:
                if (coinCount == 0) {
                    if ((keyState & 0x1008) != 0) {
                        if (itemIndex < itemGroups[itemCount3].length - 1) {
                            coinCount = (int) ((long) coinCount - (frameDelta / 5));
                        }
                        flags = 16384;
                    }
                    if ((keyState & 0x404) != 0) {
                        if (itemIndex > 0) {
                            coinCount = (int) ((long) coinCount + (frameDelta / 5));
                        }
                        flags = 16384;
                    }
                    if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
                        flags = 16384;
                        // trySpend is called with false before the dialog opens, and the dialog
                        // appears only when it returns true; the actual purchase call with true
                        // happens in state 3.
                        if (trySpend(itemGroups[itemCount3][itemIndex], false)) {
                            hintCount = 3;
                            choice = 1;
                        }
                    }
                }
                if ((keyState & 0x100000) != 0) {
                    flags = 16384;
                    // Going back resets itemIndex, so the next category always opens at its first
                    // item.
                    itemIndex = 0;
                    hintCount = 1;
                }
                break;
            case 3:
                // Bits 0x101 select choice 0 and bits 0x4002 select choice 1; when both are set,
                // choice 0 wins because of the else.
                if ((keyState & 0x101) != 0) {
                    choice = 0;
                    flags = 16384;
                } else if ((keyState & 0x4002) != 0) {
                    choice = 1;
                    flags = 16384;
                }
                if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
                    // Only choice 0 buys: trySpend runs with true and the result is saved at once.
                    // Both choices then return to the item carousel.
                    if (choice == 0) {
                        trySpend(itemGroups[itemCount3][itemIndex], true);
                        saveData();
                    }
                    hintCount = 2;
                    flags = 16384;
                }
                if ((keyState & 0x100000) != 0) {
                    hintCount = 2;
                    flags = 16384;
                }
                break;
        }
    }

    /**
     * Repaints the whole menu screen, but only while bit 16384 of flags is set. It works out the
     * selected item's tier, price and affordability and then draws the carousels, texts, level
     * pips and soft keys for the current hintCount.
     */
    private final void renderMenu(Graphics graphics) {
        if ((flags & 16384) != 0) {
            // Next purchasable tier of the selected item, or -1 when nothing can be bought; it
            // selects the price, requirement and text columns below.
            int upgrade_tier = -1;
            // Starts true and is cleared whenever the price, the coin requirement or the item
            // state rules out a purchase; the pips and soft keys read it afterwards.
            boolean canAfford = true;
            long upgrade_price = 0L;
            // The palette of font 2 is saved here so that each colour change below can be undone
            // with it.
            int savedPalette = sprites[2].getPalette();
            graphics.setColor(858189);
            graphics.fillRect(0, 0, 240, 320);
            if (hintCount == 3) {
                drawGauge(graphics, 1, 0, 100, 0, 160, false, false);
            } else {
                // Outside the confirmation dialog, the gauge geometry follows slideX; at slideX 30
                // the third argument is 100 + 5 + 120 = 225 and the fifth is 130 - 30 - 20 = 80.
                drawGauge(graphics, -1, -1, 100 + 5 + 4 * slideX, 0, 130 - slideX - 20, false, false);
            }
            switch (hintCount) {
                case 1:
                    graphics.setColor(-579285981);
                    graphics.fillRect(0, 89 + 5, 240, 14);
                    break;
                case 2:
                    // Kind 0 always offers tier 0; kind 1 offers tier 0 only while its saveBuffer
                    // level is 0; kind 3 offers the owned level as the next tier until that level
                    // reaches 3.
                    switch (itemStats[itemGroups[itemCount3][itemIndex]][2]) {
                        case 0:
                            upgrade_tier = 0;
                            break;
                        case 1:
                            if (saveBuffer[itemGroups[itemCount3][itemIndex]] == 0) {
                                upgrade_tier = 0;
                                break;
                            } else {
                                upgrade_tier = -1;
                                break;
                            }
                        case 3:
                            if (saveBuffer[itemGroups[itemCount3][itemIndex]] == 3) {
                                upgrade_tier = -1;
                                break;
                            } else {
                                upgrade_tier = saveBuffer[itemGroups[itemCount3][itemIndex]];
                                break;
                            }
                    }
                    if (itemStats[itemGroups[itemCount3][itemIndex]][2] == 0 && resultCode == 99) {
                        upgrade_tier = -1;
                        canAfford = false;
                    }
                    // Only used when upgrade_tier is at least 0; tier 1, for example, reads column
                    // 4, and a stored 12 gives a price of 12000.
                    upgrade_price = itemStats[itemGroups[itemCount3][itemIndex]][3 + upgrade_tier] * 1000;
                    graphics.setColor(-579285981);
                    graphics.fillRect(0, 34, 240, 14);
                    graphics.fillRect(0, 36 + 105, 240, 14);
                    if (upgrade_tier >= 0) {
                        sprites[9].drawFrameAt(graphics, 20, 135, 163, 0);
                        sprites[9].drawFrameAt(graphics, 21, 25, 163, 0);
                        break;
                    }
                    break;
            }
            graphics.drawImage(backdrop, (creditsEnd >> 8) + slideX - 18, 320, 40);
            // The condition reduces to elapsedMs < 1000, so the screen stops after the backdrop;
            // the return also skips the reset of flags at the end, so the next call repaints
            // again.
            if ((delayTimer > 0 || elapsedMs < 1000L) && elapsedMs < 1000L) {
                return;
            }
            // Coins the player has, compared below against each item's coin requirement.
            int rawCoins = countSet();
            // The score and coin header is drawn only once the first screen has finished sliding
            // to 30.
            if (slideX == 30) {
                sprites[9].drawFrameAt(graphics, 22, 0, 0, 0);
                sprites[9].drawFrameAt(graphics, 19, 154, 0, 0);
                sprites[2].setPalette(1);
                sprites[2].drawUtf8String(new StringBuffer().append("").append(formatAmount(amountToString(score))).toString(), 209, 8, 10);
                sprites[22].drawFrameAt(graphics, 0, 15, 8, 0);
                sprites[2].drawUtf8String(new StringBuffer().append("X ").append(rawCoins).toString(), 28, 8, 6);
                sprites[2].setPalette(savedPalette);
            }
            // Markers at x -40, 30, 170, 240 and 310, shifted by the slide offset, stand for
            // neighbouring entries that exist. The centre slot at 100 uses frame 1 at rest and
            // frame 4 while sliding.
            if (hintCount != 3) {
                if (hintCount == 1 && itemCount3 > 1) {
                    sprites[9].drawFrameAt(graphics, 4, -40 + coinCount, 270, 0);
                } else if (hintCount == 2 && itemIndex > 1) {
                    sprites[9].drawFrameAt(graphics, 4, -40 + coinCount, 220, 0);
                }
                if (hintCount == 1 && itemCount3 > 0) {
                    sprites[9].drawFrameAt(graphics, 4, 30 + coinCount, 270, 0);
                } else if (hintCount == 2 && itemIndex > 0) {
                    sprites[9].drawFrameAt(graphics, 4, 30 + coinCount, 220, 0);
                }
                if (hintCount == 1 && itemCount3 < categories.length - 1) {
                    sprites[9].drawFrameAt(graphics, 4, 140 + 30 + coinCount, 270, 0);
                } else if (hintCount == 2 && itemIndex < itemGroups[itemCount3].length - 1) {
                    sprites[9].drawFrameAt(graphics, 4, 140 + 30 + coinCount, 220, 0);
                }
                if (hintCount == 1 && itemCount3 < categories.length - 2) {
                    sprites[9].drawFrameAt(graphics, 4, 140 + 30 + 70 + coinCount, 270, 0);
                } else if (hintCount == 2 && itemIndex < itemGroups[itemCount3].length - 2) {
                    sprites[9].drawFrameAt(graphics, 4, 140 + 30 + 70 + coinCount, 220, 0);
                }
                if (hintCount == 1 && itemCount3 < categories.length - 3) {
                    sprites[9].drawFrameAt(graphics, 4, 140 + 30 + 70 + 70 + coinCount, 270, 0);
                } else if (hintCount == 2 && itemIndex < itemGroups[itemCount3].length - 3) {
                    sprites[9].drawFrameAt(graphics, 4, 140 + 30 + 70 + 70 + coinCount, 220, 0);
                }
                if (hintCount == 1 && itemCount3 < categories.length - 4) {
                    sprites[9].drawFrameAt(graphics, 4, 140 + 30 + 70 + 70 + 70 + coinCount, 270, 0);
                } else if (hintCount == 2 && itemIndex < itemGroups[itemCount3].length - 4) {
                    sprites[9].drawFrameAt(graphics, 4, 140 + 30 + 70 + 70 + 70 + coinCount, 220, 0);
                }
                if (hintCount == 1) {
                    if (coinCount == 0) {
                        sprites[9].drawFrameAt(graphics, 1, 100 + coinCount, 270, 0);
                        if (itemCount3 > 0) {
                            // The side arrows appear only at rest and only toward directions that
                            // still have entries.
                            sprites[9].drawFrameAt(graphics, 12, 76 - scrollOffset + 2, 270, 0);
                        }
                        if (itemCount3 < categories.length - 1) {
                            sprites[9].drawFrameAt(graphics, 11, 125 + scrollOffset - 4, 270, 0);
                        }
                    } else {
                        sprites[9].drawFrameAt(graphics, 4, 100 + coinCount, 270, 0);
                    }
                } else if (hintCount == 2) {
                    if (coinCount == 0) {
                        sprites[9].drawFrameAt(graphics, 1, 100 + coinCount, 220, 0);
                        if (itemIndex > 0) {
                            sprites[9].drawFrameAt(graphics, 12, 76 - scrollOffset + 2, 220, 0);
                        }
                        if (itemIndex < itemGroups[itemCount3].length - 1) {
                            sprites[9].drawFrameAt(graphics, 11, 125 + scrollOffset - 4, 220, 0);
                        }
                    } else {
                        sprites[9].drawFrameAt(graphics, 4, 100 + coinCount, 220, 0);
                    }
                }
            }
            if (hintCount == 0) {
                if (slideX == 0) {
                    sprites[2].setLineSpacing(2);
                    // Each wrapped paragraph is laid out by wrapText first, because drawWrapped is
                    // passed the break table Font.lineBreaks that the wrap fills in.
                    sprites[2].wrapText(getChunkBytes(264), 240 - 30, 320);
                    try {
                        sprites[2].drawWrapped(graphics, new String(getChunkBytes(264), "UTF-8").getBytes("UTF-8"), Font.lineBreaks, 10, 130 + 0, 0, -1, 6);
                    } catch (Exception e2) {
                    }
                }
            } else if (hintCount == 2) {
                try {
                    sprites[3].setPalette(10);
                    // Title chunk ids are 461 plus the item id, so they follow item ids directly
                    // rather than going through textIds.
                    sprites[3].drawText(getChunkBytes(461 + itemGroups[itemCount3][itemIndex]), 8, 40, 6);
                    sprites[3].drawUtf8String(new String(getChunkBytes(611), "UTF-8"), 8, 148, 6);
                    sprites[3].setPalette(savedPalette);
                } catch (Exception e3) {
                }
                sprites[2].setLineSpacing(2);
                sprites[2].wrapText(getChunkBytes(textIds[itemGroups[itemCount3][itemIndex]]), 240 - 7, 320);
                try {
                    sprites[2].drawWrapped(graphics, new String(getChunkBytes(textIds[itemGroups[itemCount3][itemIndex]]), "UTF-8").getBytes("UTF-8"), Font.lineBreaks, 7, 49, 0, -1, 20);
                } catch (Exception e4) {
                }
                if (upgrade_tier >= 0) {
                    // The tier text is the chunk after the description plus the tier; for item 1
                    // (description 407) at tier 2, that is chunk 410.
                    sprites[2].wrapText(getChunkBytes(1 + textIds[itemGroups[itemCount3][itemIndex]] + upgrade_tier), 240 - 30 + slideX, 320);
                    try {
                        sprites[2].drawWrapped(graphics, new String(getChunkBytes(1 + textIds[itemGroups[itemCount3][itemIndex]] + upgrade_tier), "UTF-8").getBytes("UTF-8"), Font.lineBreaks, 7, 95, 0, -1, 20);
                    } catch (Exception e5) {
                    }
                    // The price is drawn in palette 8 when score is short and in palette 1
                    // otherwise; a shortfall also clears canAfford.
                    if (upgrade_price > score) {
                        sprites[2].setPalette(8);
                        canAfford = false;
                    } else {
                        sprites[2].setPalette(1);
                    }
                    sprites[2].drawUtf8String(new StringBuffer().append(" ").append(formatAmount(amountToString(itemStats[itemGroups[itemCount3][itemIndex]][3 + upgrade_tier] * 1000))).toString(), 60 + 31, 140 + 27, 6);
                    sprites[2].setPalette(savedPalette);
                    // The coin requirement is five eighths of the stat, capped at 35; a stat of 40
                    // gives 200 / 8 = 25, and a stat of 64 gives 40, which the cap lowers to 35.
                    int requiredCoins = (itemStats[itemGroups[itemCount3][itemIndex]][6 + upgrade_tier] * 5) / 8;
                    if (requiredCoins > 35) {
                        requiredCoins = 35;
                    }
                    if (rawCoins < requiredCoins) {
                        sprites[22].drawFrameAt(graphics, 1, 15, 140 + 27, 0);
                        sprites[2].setPalette(8);
                        canAfford = false;
                    } else {
                        sprites[22].drawFrameAt(graphics, 0, 15, 140 + 27, 0);
                        sprites[2].setPalette(1);
                    }
                    sprites[2].drawUtf8String(new StringBuffer().append("X ").append(requiredCoins).toString(), 25, 140 + 27, 6);
                    sprites[2].setPalette(savedPalette);
                } else {
                    // With no tier left, the item shows chunk 274 when its kind is 0 and chunk 266
                    // otherwise, and it can never be bought.
                    canAfford = false;
                    if (itemStats[itemGroups[itemCount3][itemIndex]][2] == 0) {
                        try {
                            sprites[2].wrapText(getChunkBytes(274), 240 - 30 + slideX, 320);
                            sprites[2].drawWrapped(graphics, new String(getChunkBytes(274), "UTF-8").getBytes("UTF-8"), Font.lineBreaks, 10, 140 + 25, 0, -1, 20);
                        } catch (Exception e6) {
                        }
                    } else {
                        sprites[2].drawText(getChunkBytes(266), 10, 140 + 25, 20);
                    }
                }
                // Eight slots at x = -40 + 70 * i2 plus the offset, so slot 2 sits at x 100 and
                // shows the selected entry; for example, itemIndex 1 places entry 0 at x 30 and
                // entry 2 at x 170.
                for (int i2 = 0; i2 < 8; i2++) {
                    if ((i2 - 2) + itemIndex >= 0 && (i2 - 2) + itemIndex < itemGroups[itemCount3].length) {
                        int y2 = 270 - 50;
                        // The selected item is drawn 5 pixels higher only at rest and only for
                        // upgradable kinds, that is, kind greater than 0.
                        if (i2 == 2 && coinCount == 0 && itemStats[itemGroups[itemCount3][itemIndex]][2] > 0) {
                            y2 = 215;
                        }
                        // Sprite 44 frames 4 and above are item icons, offset by the item id;
                        // frames 0..3 are the category icons drawn in the category carousel.
                        sprites[44].drawFrameAt(graphics, 4 + itemGroups[itemCount3][(((i2 + itemIndex) + itemGroups[itemCount3].length) - 2) % itemGroups[itemCount3].length], (-40 + (70 * i2)) + coinCount, y2, 0);
                    }
                }
                if (coinCount == 0) {
                    // Level pips: owned levels use frame 0. The next level uses frame 1, 2 or 3
                    // when affordable and frame 4, 5 or 6 otherwise, and the levels after it use 5
                    // and 6. Kind 3 places its three pips at x 83, 100 and 117.
                    switch (itemStats[itemGroups[itemCount3][itemIndex]][2]) {
                        case 1:
                            if (saveBuffer[itemGroups[itemCount3][itemIndex]] == 1) {
                                sprites[43].drawFrameAt(graphics, 0, 100, 220, 0);
                                break;
                            } else if (canAfford) {
                                sprites[43].drawFrameAt(graphics, 1, 100, 220, 0);
                                break;
                            } else {
                                sprites[43].drawFrameAt(graphics, 4, 100, 220, 0);
                                break;
                            }
                        case 3:
                            if (saveBuffer[itemGroups[itemCount3][itemIndex]] == 3) {
                                sprites[43].drawFrameAt(graphics, 0, 100 - 17, 220, 0);
                                sprites[43].drawFrameAt(graphics, 0, 100, 220, 0);
                                sprites[43].drawFrameAt(graphics, 0, 100 + 17, 220, 0);
                                break;
                            } else if (saveBuffer[itemGroups[itemCount3][itemIndex]] == 2) {
                                sprites[43].drawFrameAt(graphics, 0, 100 - 17, 220, 0);
                                sprites[43].drawFrameAt(graphics, 0, 100, 220, 0);
                                if (canAfford) {
                                    sprites[43].drawFrameAt(graphics, 3, 100 + 17, 220, 0);
                                    break;
                                } else {
                                    sprites[43].drawFrameAt(graphics, 6, 100 + 17, 220, 0);
                                    break;
                                }
                            } else if (saveBuffer[itemGroups[itemCount3][itemIndex]] == 1) {
                                sprites[43].drawFrameAt(graphics, 0, 100 - 17, 220, 0);
                                sprites[43].drawFrameAt(graphics, 6, 100 + 17, 220, 0);
                                if (canAfford) {
                                    sprites[43].drawFrameAt(graphics, 2, 100, 220, 0);
                                    break;
                                } else {
                                    sprites[43].drawFrameAt(graphics, 5, 100, 220, 0);
                                    break;
                                }
                            } else if (saveBuffer[itemGroups[itemCount3][itemIndex]] == 0) {
                                sprites[43].drawFrameAt(graphics, 5, 100, 220, 0);
                                sprites[43].drawFrameAt(graphics, 6, 100 + 17, 220, 0);
                                if (canAfford) {
                                    sprites[43].drawFrameAt(graphics, 1, 100 - 17, 220, 0);
                                    break;
                                } else {
                                    sprites[43].drawFrameAt(graphics, 4, 100 - 17, 220, 0);
                                    break;
                                }
                            } else {
                                break;
                            }
                    }
                }
                graphics.setColor(-579285981);
                graphics.fillRect(76, 11 + 240, 48, 38);
                // Redraws the current category icon over a filled box at the centre of the lower
                // strip, so the item screen still shows which category is open.
                sprites[44].drawFrameAt(graphics, itemCount3, 100, 270, 0);
            } else if (hintCount == 1) {
                try {
                    sprites[2].setLineSpacing(2);
                    sprites[2].wrapText(getChunkBytes(394), 240 - 7, 320);
                    sprites[2].drawWrapped(graphics, new String(getChunkBytes(394), "UTF-8").getBytes("UTF-8"), Font.lineBreaks, 10, 30 + 0, 0, -1, 20);
                    // Category body text is chunk 399 + itemCount3 and its title is 395 +
                    // itemCount3, so four categories use chunks 395..402.
                    sprites[2].wrapText(getChunkBytes(399 + itemCount3), 240 - 70, 320);
                    sprites[2].drawWrapped(graphics, new String(getChunkBytes(399 + itemCount3), "UTF-8").getBytes("UTF-8"), Font.lineBreaks, 10, 120 + 0, 0, -1, 20);
                } catch (Exception e7) {
                }
                sprites[3].setPalette(10);
                sprites[3].drawText(getChunkBytes(395 + itemCount3), 8, 100, 6);
                sprites[3].setPalette(savedPalette);
                // Same eight-slot layout as the item carousel, but with category icons at y 270.
                for (int i3 = 0; i3 < 8; i3++) {
                    if ((i3 - 2) + itemCount3 >= 0 && (i3 - 2) + itemCount3 < categories.length) {
                        sprites[44].drawFrameAt(graphics, (((i3 + itemCount3) + categories.length) - 2) % categories.length, (-40 + (70 * i3)) + coinCount, 270, 0);
                    }
                }
            }
            if (hintCount == 3) {
                sprites[2].drawText(getChunkBytes(0), 70, 120, 17);
                // The (25 * choice * 320) / 320 terms equal 25 * choice, so choice 1 swaps the two
                // row frames: frame 6 moves to y 185 and frame 24 to y 160.
                sprites[9].drawFrameAt(graphics, 6, 76, 160 + ((((25 * choice) * 320) / 320) + 0), 0);
                sprites[9].drawFrameAt(graphics, 24, 76, 185 - ((((25 * choice) * 320) / 320) + 0), 0);
                if (choice == 0) {
                    // The cursor sits at 169 + scrollOffset for choice 0 and at 175 - scrollOffset
                    // for choice 1.
                    sprites[9].drawFrameAt(graphics, 10, 110, ((169 + (((25 * choice) * 320) / 320)) + 0) + scrollOffset, 0);
                } else {
                    sprites[9].drawFrameAt(graphics, 9, 110, ((150 + (((25 * choice) * 320) / 320)) + 0) - scrollOffset, 0);
                }
                // The highlighted row is drawn with font 3 and the other row with font 2; chunk 1
                // always sits at y 160 and chunk 2 at y 185.
                if (choice == 0) {
                    sprites[3].drawText(getChunkBytes(1), 76, 160, 3);
                    sprites[2].drawText(getChunkBytes(2), 76, 185, 3);
                } else {
                    sprites[3].drawText(getChunkBytes(2), 76, 185, 3);
                    sprites[2].drawText(getChunkBytes(1), 76, 160, 3);
                }
            }
            if (hintCount == 2) {
                // Soft key label 3 is used whenever the item cannot be bought; otherwise the label
                // depends on the kind, with kinds 1 and 3 sharing one.
                if (upgrade_tier < 0 || !canAfford) {
                    drawSoftKeys(graphics, 49, 3);
                } else {
                    switch (itemStats[itemGroups[itemCount3][itemIndex]][2]) {
                        case 0:
                            drawSoftKeys(graphics, 49, 480);
                            break;
                        case 1:
                        case 3:
                            drawSoftKeys(graphics, 49, 479);
                            break;
                    }
                }
            } else if (hintCount == 1) {
                drawSoftKeys(graphics, 49, 50);
            } else if (hintCount == 3) {
                drawSoftKeys(graphics, 49, 50);
            } else if (hintCount == 0) {
                drawSoftKeys(graphics, 49, 51);
            }
            sprites[3].drawText(getChunkBytes(99), 120 + 0, 320, 33);
        }
        // Reached on every path except the early return above, so one repaint uses up one redraw
        // request.
        flags = 1;
    }

    /**
     * Prepares the shop: it starts on page 0 with the first buyable slot selected, then loads
     * twenty sprites from the /sm pack before closing it.
     */
    private static final void enterShop() {
        cursorX2 = 3;
        buttonX = 49;
        currentPage = 0;
        // Must be -1 before the scan, because findNextBuyable starts looking at selected + 1; this
        // way slot 0 is checked.
        selected = -1;
        selected = findNextBuyable();
        loadPack("/sm", true);
        // 32 - 4 - 8 leaves 20 iterations, so loadSprite receives first arguments 23..42 and
        // second arguments 10..29.
        int maxS = 32;
        maxS -= 4;
        maxS -= 8;
        for (int sOff = 0; sOff < maxS; sOff++) {
            loadSprite(23 + sOff, sOff + 10, 0);
        }
        closePack();
    }

    /**
     * Handles one frame of shop input. The key checks are separate ifs, so several bits set in the
     * same frame are all handled in this order.
     */
    private static final void handleShopInput() {
        unlockCount = 0;
        // Counts the unbought entries on this page that score can pay for; an entry's price is
        // 100000 + 25000 * its overall index, so index 5 costs 225000.
        for (int i = 0; i < 4; i++) {
            int idx = i + (currentPage * 4);
            if (!boughtFlags[idx] && score >= 100000 + (25000 * idx)) {
                unlockCount++;
            }
        }
        int ownedInPage = 0;
        for (int i2 = 0; i2 < 4; i2++) {
            if (boughtFlags[i2 + (4 * currentPage)]) {
                ownedInPage++;
            }
        }
        if ((keyState & 0x100000) != 0) {
            // Leaving does not return from this method, so the checks below still run on this
            // frame.
            quitRequested = true;
            autoAdvance = false;
            leaveShop();
        }
        if ((keyState & 0x1008) != 0) {
            // Pages wrap from 4 to 0, and the selection is then rescanned from slot 0 of the new
            // page.
            currentPage = (currentPage + 1) % 5;
            selected = -1;
            selected = findNextBuyable();
        }
        if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
            if (selected >= 0) {
                // A purchase sets the flag, takes the price from score, adds it to bestTimes[15]
                // and saves at once.
                boughtFlags[selected + (currentPage * 4)] = true;
                score -= (long) (100000 + (25000 * (selected + (currentPage * 4))));
                bestTimes[15] = bestTimes[15] + ((long) (100000 + (25000 * (selected + (currentPage * 4)))));
                saveData();
                // The first scan continues after the bought slot. If it finds nothing, selected is
                // now -1, so the second scan starts at slot 0 and can reach cheaper slots to the
                // left.
                selected = findNextBuyable();
                if (selected == -1) {
                    selected = findNextBuyable();
                }
            } else if (ownedInPage == 4) {
                showMessage(buyButtonIds[currentPage]);
            }
        }
        if ((keyState & 0x404) != 0) {
            // Adding 5 before subtracting keeps the value non-negative, so page 0 wraps to 4.
            currentPage = (currentPage + 5) - 1;
            currentPage %= 5;
            selected = -1;
            selected = findNextBuyable();
        }
        if ((keyState & 0x4002) != 0) {
            // Moving the selection keeps the current slot when no later buyable slot exists.
            int next = findNextBuyable();
            if (next >= 0) {
                selected = next;
            }
        }
        if ((keyState & 0x101) != 0) {
            int next2 = findPrevBuyable();
            if (next2 >= 0) {
                selected = next2;
            }
        }
    }

    /**
     * Returns the first slot after selected on the current page that is unbought and affordable,
     * or -1. When selected is -1 the scan covers slots 0..3.
     */
    private static final int findNextBuyable() {
        int cur = selected;
        for (int j2 = cur + 1; j2 < 4; j2++) {
            int idx = j2 + (currentPage * 4);
            if (!boughtFlags[idx] && score >= 100000 + (25000 * idx)) {
                return j2;
            }
        }
        return -1;
    }

    private static final int findPrevBuyable() {
        int cur = selected;
        // A selection of -1 is treated as 4, so a backward scan with nothing selected starts at
        // slot 3.
        if (cur < 0) {
            cur = 4;
        }
        // Uses the same buyability test as findNextBuyable, walking down to slot 0 and returning
        // -1 when no slot passes.
        for (int j2 = cur - 1; j2 >= 0; j2--) {
            int idx = j2 + (currentPage * 4);
            if (!boughtFlags[idx] && score >= 100000 + (25000 * idx)) {
                return j2;
            }
        }
        return -1;
    }
}
