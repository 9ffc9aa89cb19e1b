/*
 * Draws the menu overlay of a 240x320 canvas and handles menu cursor input, keeping all of its
 * state in static fields shared between the draw and input paths. drawMenu first blinks a marker
 * beside one main-screen entry, picking a position per layout. It then lays out the panel, title
 * and visible list rows, and uses the flags bit field to choose which background layers to paint.
 * The overlay is drawn once, then overlayDone short-circuits later calls. initLevel sets the
 * cursor range, and handleCursorKeys moves the cursor within it.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState extends Canvas implements Runnable, LifecycleListener {
	/**
	 * When set, the main screen plays a timed end sequence in drawMenu instead of listing its
	 * items.
	 */
	static boolean ended = false;
	static int stageCount;
	static int stage = 1;
	static int bonus = 0;
	static Actor[] actorSlots = new Actor[4];
	static Font[] sprites;
	static Walker[] walkers;
	static boolean loading = false;
	static Image splashImage;
	/**
	 * Bit masks of keys this frame; handleCursorKeys tests pressedKeys against 1028, 4104 and
	 * 1048576.
	 */
	static int pressedKeys = 0;
	static int releasedKeys = 0;
	static int pendingKeys = 0;
	/**
	 * Layer bits read by drawMenu: 1024 side frames, 2048 gauge panel, 4096 sliding header, 8192
	 * clear block. It is reset to 1 once elapsedMs passes 1000, so these layers only draw during
	 * the first second.
	 */
	static int flags = 1;
	public static boolean soundOn = false;
	static int lastFrame;
	static byte[] dataBuffer = null;
	static Random random = new Random();
	static long nowTime = 0L;
	static long elapsedMs = 0L;
	static GameEntity[] bubbles;
	static int bubbleCount;
	static int idleTimer;
	static int bgColor;
	static boolean fadeActive = false;
	/**
	 * Screen arrays: element 0 holds a title text id in its low 16 bits, and 3 there means no
	 * title. Entries 1 to length-3 are list items, with bit 65536 and bit 131072 as per-item
	 * flags.
	 */
	static int[] mainScreenOrder = new int[] {3, 598, 26, 24, 35, 36, 483, 27, 606, 32, 37, 33, 34, 3, 50};
	static int[] optionsScreenOrder = new int[] {3, 482, 485, 486, 481, 487, 610, 49, 50};
	static int scrollOffset;
	static int arrowTimer;
	static int[] tempScreen;
	static int cooldown;
	static int scrollDirection;
	/**
	 * Compared by reference against mainScreenOrder, optionsScreenOrder and tempScreen to choose
	 * the layout.
	 */
	static int[] currentScreen;
	static int selectedIndex;
	static int scrollStart;
	/**
	 * Indexed by screen entry position, like currentScreen.
	 */
	static int[] itemHeights = new int[14];
	static int maxCursor;
	static int itemCount;
	static int delayTimer = 0;
	static boolean ready = true;
	static boolean skipInput;
	static boolean leftLocked;
	static boolean optionB;
	static int pendingX;
	static int pendingY;
	static boolean exitRequested2 = false;
	/**
	 * Once true, drawMenu returns right after the blinking markers, so the panel and list are not
	 * redrawn.
	 */
	private static boolean overlayDone = false;
	static int menuType;
	static int cursorIndex;
	static int cursorCount;
	static int levelType;
	static int levelParam;

	/**
	 * Paints the menu: the layout-specific blinking marker, then either a bottom status strip or
	 * the full panel with title, visible rows and options hint.
	 */
	private static void drawMenu(Graphics g, boolean fillBackground) {
		if (currentScreen == mainScreenOrder) {
			if (GameCanvas.matchesPrimaryLayout(GloftBLB2.config)) {
				int dx = 0;
				int dy = 0;
				int w = 0;
				int h = 0;
				// The marker x comes from the width of item 4's text in font 3, plus 60. For
				// example, a width of 40 gives dx 100, so case 1 draws at (92, 200).
				int indexFlow = currentScreen[4];
				dx = 0;
				try {
					dx = 5 + sprites[3].getTextWidth(new String(getTextBytes(indexFlow & '\uffff'), "UTF-8"));
				} catch (Exception e) {
					System.out.println("------- e: " + e);
				}

				dx += 55;
				dy = 200;
				w = 29;
				h = 10;
				int c = g.getColor();
				if (!leftLocked) {
					// Blink: the marker sprite shows in the second half of each second, and a
					// 29x10 box drawn 4 pixels higher covers that spot in the first half.
					if (nowTime % 1000L > 500L) {
						System.out.println(selectedIndex);
						switch (selectedIndex) {
							case 1:
								try {
									sprites[14].drawCharModules(0, dx - 8, dy, 0);
								} catch (Exception e) {
									System.out.println("e: " + e);
								}
								break;
							case 2:
								try {
									sprites[14].drawCharModules(0, dx - 8, dy + 18, 0);
								} catch (Exception e) {
									System.out.println("e: " + e);
								}
								break;
							case 3:
								try {
									sprites[14].drawCharModules(0, dx - 8, dy + 18, 0);
								} catch (Exception e) {
									System.out.println("e: " + e);
								}
								break;
							case 4:
								try {
									sprites[14].drawCharModules(0, dx - 55, dy, 0);
								} catch (Exception e) {
									System.out.println("e: " + e);
								}
								break;
							case 5:
								try {
									sprites[14].drawCharModules(0, dx - 8, dy - 21, 0);
								} catch (Exception e) {
									System.out.println("e: " + e);
								}
								break;
							default:
								break;
						}
					} else {
						switch (selectedIndex) {
							case 1:
								g.setColor(74, 40, 207);
								g.setClip(0, 0, 240, 320);
								g.fillRect(dx - 8, dy - 4, w, h);
								g.setColor(c);
								break;
							case 2:
								g.setColor(74, 40, 207);
								g.setClip(0, 0, 240, 320);
								g.fillRect(dx - 8, dy - 4 + 18, w, h);
								g.setColor(c);
								break;
							case 3:
								g.setColor(74, 40, 207);
								g.setClip(0, 0, 240, 320);
								g.fillRect(dx - 8, dy - 4 + 18, w, h);
								g.setColor(c);
								break;
							case 4:
								g.setColor(0, 102, 153);
								g.setClip(0, 0, 240, 320);
								g.fillRect(dx - 55, dy - 4, w, h);
								g.setColor(c);
								break;
							case 5:
								g.setColor(74, 40, 207);
								g.setClip(0, 0, 240, 320);
								g.fillRect(dx - 8, dy - 21 - 4, w, h);
								g.setColor(c);
								break;
							default:
								break;
						}
					}
				}
			}

			// Same scheme for the secondary layout, gated by optionB and using its own offsets per
			// selected index.
			if (GameCanvas.matchesSecondaryLayout(GloftBLB2.config)) {
				int dx = 0;
				int dy = 0;
				int w = 0;
				int h = 0;
				int indexFlow = currentScreen[4];
				dx = 0;
				try {
					dx = 5 + sprites[3].getTextWidth(new String(getTextBytes(indexFlow & '\uffff'), "UTF-8"));
				} catch (Exception e) {
					System.out.println("------- e: " + e);
				}

				dx += 55;
				dy = 200;
				w = 29;
				h = 10;
				int c = g.getColor();
				if (!optionB) {
					if (nowTime % 1000L > 500L) {
						System.out.println(selectedIndex);
						switch (selectedIndex) {
							case 1:
								try {
									sprites[14].drawCharModules(0, dx - 8, dy + 20, 0);
								} catch (Exception e) {
									System.out.println("e: " + e);
								}
								break;
							case 4:
								try {
									sprites[14].drawCharModules(0, dx - 8, dy + 18, 0);
								} catch (Exception e) {
									System.out.println("e: " + e);
								}
								break;
							case 5:
								try {
									sprites[14].drawCharModules(0, dx - 25 - 8, dy, 0);
								} catch (Exception e) {
									System.out.println("e: " + e);
								}
								break;
							case 6:
								try {
									sprites[14].drawCharModules(0, dx - 8, dy - 20, 0);
								} catch (Exception e) {
									System.out.println("e: " + e);
								}
								break;
							default:
								break;
						}
					} else {
						// Cases 1 and 4 and the default leave the block directly. Case 5 draws its
						// own box and then falls through to the shared one, while case 6 draws
						// only the shared one.
						badge: {
							switch (selectedIndex) {
								case 1:
									g.setColor(74, 40, 207);
									g.setClip(0, 0, 240, 320);
									g.fillRect(dx - 8, dy - 4 + 20, w, h);
									g.setColor(c);
									break badge;
								case 4:
									g.setColor(74, 40, 207);
									g.setClip(0, 0, 240, 320);
									g.fillRect(dx - 8, dy - 4 + 18, w, h);
									g.setColor(c);
									break badge;
								case 5:
									g.setColor(0, 102, 153);
									g.setClip(0, 0, 240, 320);
									g.fillRect(dx - 25 - 8, dy - 4, w, h);
									g.setColor(c);
									break;
								case 6:
									break;
								default:
									break badge;
							}

							// cases 5 and 6 both end with this rectangle
							g.setColor(74, 40, 207);
							g.setClip(0, 0, 240, 320);
							g.fillRect(dx - 8, dy - 4 - 20, w, h);
							g.setColor(c);
						}
					}
				}
			}
		}

		if (overlayDone) {
			return;
		} else {
			// With idleTimer 0 and fadeActive set, only a 15-pixel strip at y 305 is drawn, with a
			// frame and text chunk 106.
			tickFrame();
			if (idleTimer == 0 && fadeActive) {
				g.setColor(bgColor);
				g.fillRect(0, 305, 240, 15);
				sprites[6].drawFrameAt(g, 14, 120, 305, 0);
				sprites[2].drawText(getChunkBytes(106), 120, 312, 3);
			} else {
				g.setClip(0, 0, 240, 320);
				Font.setGraphics(g);
				int numItems = itemCount;
				if (currentScreen != null && (65535 & currentScreen[0]) != 3) {
					numItems = itemCount + 1;
				}

				int panelX = centerX();
				int panelY = centerY();
				sprites[2].setLineSpacing(10);
				// Row pitch: spacing 10 plus line height plus 3. With a line height of 12 it is
				// 25.
				int itemHeight = sprites[2].getLineSpacing() + sprites[2].getLineHeight() + 3;
				int poiHeight = 0;
				// The spacing after the last row is dropped and the block is capped at maxCursor
				// rows. For example, itemCount 6, maxCursor 4 and pitch 25 give 4*25-10 = 90.
				int realHeight = itemCount * itemHeight - sprites[2].getLineSpacing();
				if (itemCount > maxCursor) {
					realHeight = maxCursor * itemHeight - sprites[2].getLineSpacing();
				}

				// Titled screens get 10 extra pixels for the gap under the title.
				if ((65535 & currentScreen[0]) != 3) {
					realHeight += 10;
				}

				int baseY = panelY - realHeight / 2;
				int poiY = 0;
				if ((65535 & currentScreen[0]) != 3) {
					// The first element of wrapText's result is used as the line count at width
					// 80, times the line pitch.
					poiHeight = sprites[2].wrapText(getTextBytes(currentScreen[0]), 80, 320)[0] * (sprites[2].getLineSpacing() + sprites[2].getLineHeight());
				}

				// 7168 covers bits 1024, 2048 and 4096, so any of those layers clears the whole
				// screen first when fillBackground is set.
				if ((flags & 7168) != 0 && fillBackground) {
					g.setColor(1247306);
					g.fillRect(0, 0, 240, 320);
				}

				if ((flags & 1024) != 0 && currentScreen == mainScreenOrder) {
					// Palette 10 is applied only for the two side frames and the bottom frame,
					// then restored.
					int palette = sprites[7].getPalette();
					sprites[7].setPalette(10);
					sprites[7].drawFrameAt(g, 30, 0, 55, 0);
					sprites[7].drawFrameAt(g, 31, 240, 55, 0);
					if (!ended) {
						sprites[7].drawFrameAt(g, 32, 120, 320, 0);
					}

					sprites[7].setPalette(palette);
				}

				if ((flags & 2048) != 0) {
					if (currentScreen == mainScreenOrder) {
						if (ended) {
							if (exitRequested2) {
								return;
							}

							// The end sequence draws its panel, bubbles and timed texts, then
							// returns before the list is drawn.
							drawGauge(g, 2, 0, realHeight + 40 + poiHeight, 0, panelY, false, false);
							if (bubbles != null) {
								for (int i = 0; i < bubbleCount; ++i) {
									bubbles[i].drawFaded(g);
								}
							}

							// Timeline in ms: 2000 to 3000 blinks chunk 273 every 250, 3000 to
							// 5000 shows text 648, 4000 to 5000 adds chunk 610, and after 5000
							// text 649 shows in either layout.
							if (elapsedMs > 1000L) {
								if (elapsedMs > 2000L && elapsedMs < 3000L && elapsedMs % 500L >= 250L) {
									sprites[3].drawText(getChunkBytes(273), 120, 170, 3);
								}

								if (elapsedMs > 3000L && elapsedMs < 5000L) {
									short[] lines = sprites[2].wrapText(getTextBytes(648), 240, 320);
									sprites[2].drawWrapped(g, getTextBytes(648), lines, 120, 165, 0, -1, 17);
								}

								if (elapsedMs > 4000L && elapsedMs < 5000L) {
									sprites[3].drawText(getChunkBytes(610), 120, 215, 3);
								}

								if (elapsedMs > 5000L && GameCanvas.matchesPrimaryLayout(GloftBLB2.config)) {
									short[] lines = sprites[2].wrapText(getTextBytes(649), 240, 320);
									sprites[2].drawWrapped(g, getTextBytes(649), lines, 120, 170, 0, -1, 17);
								}

								if (elapsedMs > 5000L && GameCanvas.matchesSecondaryLayout(GloftBLB2.config)) {
									short[] lines = sprites[2].wrapText(getTextBytes(649), 240, 320);
									sprites[2].drawWrapped(g, getTextBytes(649), lines, 120, 170, 0, -1, 17);
								}
							}

							if (elapsedMs > 1000L) {
								drawIcon(g, 3, 26);
							}

							return;
						}

						// Main panels add 40 to the list block, other screens add 30, and the
						// options screen uses a fixed 240 centred on y 160.
						drawGauge(g, 2, 0, realHeight + 40 + poiHeight, 0, panelY, false, false);
					} else if (currentScreen == optionsScreenOrder) {
						drawGauge(g, 1, 0, 240, 0, 160, false, false);
					} else {
						drawGauge(g, 1, 0, realHeight + 30 + poiHeight, 0, panelY, false, false);
					}

					drawIcon(g, pendingX, pendingY);
				}

				if ((flags & 4096) != 0 && currentScreen == mainScreenOrder) {
					if (elapsedMs < 1000L) {
						// Slides the header down from y -50 to 0 during the first second. At 500
						// ms it sits at -25.
						sprites[20].drawFrameAt(g, 0, 120, -50 + (int) (elapsedMs / 20L), 0);
					} else {
						sprites[20].drawFrameAt(g, 0, 120, 0, 0);
					}
				}

				if ((flags & 8192) != 0) {
					int vh1 = 0;
					int vh2 = 0;
					int vh3 = 0;
					int blockHeight;
					if (currentScreen == mainScreenOrder) {
						blockHeight = realHeight + 40 + poiHeight;
					} else if (currentScreen == optionsScreenOrder) {
						blockHeight = 240;
					} else {
						blockHeight = realHeight + 30 + poiHeight;
					}

					g.setColor(bgColor);
					int top = (currentScreen == optionsScreenOrder ? 160 : panelY) - (blockHeight >> 1) + 1;
					// Height is rounded down to even and the top is centred: blockHeight 131 gives
					// height 130 and top panelY-64.
					int height = (blockHeight >> 1) << 1;
					g.setClip(0, top, 240, height);
					g.fillRect(0, top, 240, height);
				}

				if (elapsedMs > 1000L) {
					flags = 1;
				}

				// The title and rows wait until delayTimer has run out and a full second has
				// passed.
				if (delayTimer <= 0 && elapsedMs >= 1000L) {
					// title above the item list
					if ((65535 & currentScreen[0]) != 3) {
						int fontIndex = 3;
						sprites[fontIndex].setLineSpacing(2);
						byte[] title = getTextBytes(currentScreen[0]);
						Font font = sprites[fontIndex];
						Font.setGraphics(g);
						short[] lines = sprites[fontIndex].wrapText(title, 80, 320);
						int titleHeight = lines[0] * (sprites[fontIndex].getLineSpacing() + sprites[fontIndex].getLineHeight());
						int totalHeight = realHeight + titleHeight;
						// The title is centred half its height plus 5 above the list top, then
						// baseY is moved below it with a further 10-pixel gap.
						int titleY = baseY - (titleHeight / 2 + 5);
						sprites[fontIndex].drawLines(title, lines, panelX, titleY, 0, -1, 3);
						baseY = titleY + titleHeight;
						baseY += 10;
					}

					int itemY = baseY + sprites[2].getLineHeight() / 2;
					int first = 1;
					int last = currentScreen.length - 3;
					int offset = 0;
					// When items exceed maxCursor, only maxCursor rows starting at scrollStart are
					// drawn.
					if (itemCount > maxCursor) {
						int anchorX = panelX;
						first = scrollStart;
						last = first + maxCursor - 1;
					}

					int rowOffset = 0;
					int maxWidth = maxTextWidth(2, currentScreen);
					sprites[9].setFrameMode(1);
					int row = 1;

					for (int i = first; i <= last; ++i) {
						int index = i;
						int entry = currentScreen[index];
						// Entries with bit 131072 set draw nothing and do not advance row, so
						// later items move up.
						if ((131072 & entry) != 0) {
							// hidden entries widen the visible window
							if (itemCount > maxCursor) {
								++last;
							}
						} else if ((131072 & entry) == 0) {
							int textX = panelX - (maxWidth + itemHeights[index]) / 2;
							int palette = sprites[9].getPalette();
							// Highlight bar for the selected row uses palette 9 when the entry
							// carries bit 65536.
							if (index == selectedIndex) {
								if ((65536 & currentScreen[selectedIndex]) != 0) {
									sprites[9].setPalette(9);
								}

								sprites[9].drawFrameAt(g, 0, panelX, itemY + (row - 1) * itemHeight, 0);
								sprites[9].setPalette(palette);
								int savedOffset = scrollOffset;
								// With scrollOffset forced to -1, the idle arrows (frames 9 and
								// 10) sit 1 pixel closer to the row. Frames 13 and 14 replace them
								// while arrowTimer is non-negative in the matching
								// scrollDirection.
								scrollOffset = -1;
								if (arrowTimer >= 0 && scrollDirection == -1) {
									sprites[9].drawFrameAt(g, 13, 215, itemY + (row - 1) * itemHeight - (itemHeight >> 1) + 2, 0);
								} else {
									sprites[9].drawFrameAt(g, 9, 215, itemY + (row - 1) * itemHeight - (itemHeight >> 1) - scrollOffset + 2, 0);
								}

								if (arrowTimer >= 0 && scrollDirection == 1) {
									sprites[9].drawFrameAt(g, 14, 215, itemY + (row - 1) * itemHeight + (itemHeight >> 1), 0);
								} else {
									sprites[9].drawFrameAt(g, 10, 215, itemY + (row - 1) * itemHeight + (itemHeight >> 1) + scrollOffset, 0);
								}

								scrollOffset = savedOffset;
							}

							int fontIndex = 3;
							int textCenterX = panelX;
							if (index == selectedIndex) {
								// Selected text is drawn only while cooldown exceeds 4. Palette 11
								// is used for entries 35 and 36 of the main screen or for bit
								// 65536, otherwise palette 8.
								if (cooldown > 4) {
									sprites[3].setPalette(8);
									int special = currentScreen == mainScreenOrder && (currentScreen[selectedIndex] == 35 || currentScreen[selectedIndex] == 36) ? 1 : 0;
									int outerPalette = sprites[3].getPalette();
									if (special != 0) {
										sprites[3].setPalette(11);
									}

									int innerPalette = sprites[3].getPalette();
									if ((65536 & currentScreen[selectedIndex]) != 0) {
										sprites[3].setPalette(11);
									}

									sprites[3].drawBytes(g, getTextBytes(65535 & entry), 5, itemY + (row - 1) * itemHeight, 6);
									// Restoring inner and then outer leaves the font on palette 8,
									// because outerPalette was read after palette 8 was set.
									sprites[3].setPalette(innerPalette);
									sprites[3].setPalette(outerPalette);
								}
							} else {
								// Unselected rows are drawn right-anchored at x 160 in font 2, and
								// a 16x8 box at x 172 marks entries with bit 65536.
								sprites[2].setPalette(3);
								int special = currentScreen == mainScreenOrder && (currentScreen[index] == 35 || currentScreen[index] == 36) ? 1 : 0;
								int oldPalette = sprites[2].getPalette();
								if (special != 0) {
									sprites[2].setPalette(10);
								}

								sprites[2].drawBytes(g, getTextBytes(65535 & entry), 160, itemY + (row - 1) * itemHeight, 10);
								if ((65536 & currentScreen[index]) != 0) {
									g.setColor(12259601);
									g.fillRect(172, itemY + (row - 1) * itemHeight - 4, 16, 8);
								}

								sprites[2].setPalette(oldPalette);
							}

							++row;
						}
					}

					if (currentScreen == optionsScreenOrder) {
						sprites[6].drawFrameAt(g, 14, 120, 183, 0);

						try {
							sprites[2].setLineSpacing(2);
							// The hint chunk is 579 + 2*hint, with hint = selectedIndex-1 remapped
							// 4 to 5 and 5 to 8. For example, selectedIndex 6 gives hint 8 and
							// chunk 595. Any text failure just skips the hint.
							int hint = selectedIndex - 1;
							switch (hint) {
								case 4:
									hint = 5;
									break;
								case 5:
									hint = 8;
									break;
								default:
									break;
							}

							String temp = new String(getChunkBytes(579 + hint * 2), "UTF-8");
							short[] lines = sprites[2].wrapText(temp.getBytes("UTF-8"), 240, 320);
							sprites[2].drawWrapped(g, temp.getBytes("UTF-8"), lines, 120, 187, 0, -1, 17);
						} catch (Exception e) {
						}
					}

					if (delayTimer <= 0 && elapsedMs >= 1000L) {
						// Set once the list has been drawn, so later calls stop at the early
						// return above.
						overlayDone = true;
					}
				}
			}
		}
	}

	/**
	 * skipInput takes priority, then list screens, then the tempScreen keypad, and anything else
	 * falls back to drawMenuScreen.
	 */
	private static void paintScreen(Graphics g) {
		if (skipInput) {
			drawScene(g);
		} else if (isListScreen(currentScreen)) {
			drawListScreen(g);
		} else if (currentScreen == tempScreen) {
			drawKeypad(g, false);
		} else {
			drawMenuScreen(g);
		}
	}

	private static final void drawPanelAt(Graphics g, int width, int height) {
		// Centres the frame on (120, 160) and always applies the high bits to the fill.
		drawFramedRect(g, 120, 160, width, height, 4456538, true);
	}

	private static final void drawFramedRect(Graphics g, int centerX, int centerY, int width, int height, int fillColor, boolean forceFill) {
		if (fillColor != 0 || forceFill) {
			// ORs in the top bits 0xA0000000 when a fill is requested or forced.
			fillColor |= -1610612736;
		}

		// Converts centre to corner, for example width 100 at centre 120 gives left 70. The fill
		// is inset by one pixel.
		int left = centerX - (width >> 1);
		int top = centerY - (height >> 1);
		Font.setGraphics(g);
		g.setColor(fillColor);
		g.fillRect(left + 1, top + 1, width - 1, height - 1);
		for (int pass = 0; pass < 3; pass++) {
			switch (pass) {
				case 0:
					g.setColor(8080638);
					break;
				case 1:
					g.setColor(3724031);
					break;
				case 2:
					g.setColor(9915588);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Widest label among entries 1 to length-3. Entry 1 is measured with the given font and the
	 * rest with font 2. On an exception, the widest label found so far is returned.
	 */
	private static final int maxTextWidth(int fontIndex, int[] enuSel) {
		int maxWidth = 0;

		try {
			int len = 2;
			int end = enuSel.length - 3;
			String text = new String(getTextBytes(65535 & enuSel[1]), "UTF-8");
			maxWidth = sprites[fontIndex].getTextWidth(text);

			for (int i = len; i <= end; ++i) {
				String temp = new String(getTextBytes(65535 & enuSel[i]), "UTF-8");
				temp = new String(getTextBytes(65535 & enuSel[i]), "UTF-8");
				if (maxWidth < sprites[2].getTextWidth(temp)) {
					maxWidth = sprites[2].getTextWidth(temp);
				}
			}
		} catch (Exception e) {
		}

		return maxWidth;
	}

	/**
	 * Chunk 328 is a pattern. If it starts with "X", its remainder is appended, for example "X!"
	 * turns text into text+"!". Otherwise everything but its last character is prefixed. Any
	 * failure returns the text unchanged.
	 */
	private static final String applyTextPrefix(String text) {
		try {
			String mask = new String(getChunkBytes(328), "UTF-8");
			if (mask.indexOf("X") == 0) {
				text = text.concat(mask.substring(1));
			} else {
				text = mask.substring(0, mask.length() - 1).concat(text);
			}
		} catch (Exception e) {
		}

		return text;
	}

	private static void initLevel(int ty, int param) {
		// Enters phase 6 and resets the cursor to 0, then sets the cursor range from ty.
		setPhase(6);
		idleTimer = 1;
		cursorIndex = 0;
		cursorCount = 1;
		levelType = ty;
		levelParam = param;
		int i;
		if (ty == 1) {
			// For type 1, the range is 1 plus the number of chunks 110 to 246 that consist of the
			// single byte 42.
			for (i = 0; i < 137; ++i) {
				byte[] b = getChunkBytes(110 + i);
				if (b != null && b.length == 1 && b[0] == 42) {
					++cursorCount;
				}
			}
		} else if (ty == 0) {
			// Type 0 uses 16 positions and any other type 7. levelType and menuType both keep ty.
			cursorCount = 16;
		} else {
			cursorCount = 7;
		}

		menuType = ty;
	}

	private static void handleCursorKeys() {
		// Mask 1028 moves up and 4104 moves down. Both clamp at the ends instead of wrapping.
		if ((pressedKeys & 1028) != 0) {
			--cursorIndex;
			if (cursorIndex < 0) {
				cursorIndex = 0;
			}
		}

		if ((pressedKeys & 4104) != 0) {
			++cursorIndex;
			if (cursorIndex >= cursorCount) {
				cursorIndex = cursorCount - 1;
			}
		}

		// Checked after the moves, so a move in the same frame still applies before ready is
		// cleared and phase 3 is entered.
		if ((pressedKeys & 1048576) != 0) {
			ready = false;
			setPhase(3);
		}
	}
}
