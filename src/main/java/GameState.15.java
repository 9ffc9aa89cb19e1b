/*
 * Drives the menus and front-end screens of a canvas-based game from static state that every
 * method reads and writes. Each frame, tickScreen or tickLoading calls handleKeys. handleKeys
 * reads keyState, moves selectedIndex through the int array in currentLayout and hands chosen
 * codes to activateItem. activateItem switches layouts, toggles settings or starts a level through
 * resetLevel and setState. In a layout, entry 0 is never selected, entries 1 to length-3 are items
 * whose bits from 16 up are flags, and the last two entries are the soft key codes. Activation can
 * be put off through delayTimer and autoAdvance, which activateItem always sets back to true when
 * it ends.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Holds its state in static fields, so every instance and every helper shares one set of menu and
 * game values.
 */
public class GameState extends Canvas implements Runnable, LifecycleListener {
    static boolean appendEnabled = true;
    static boolean effectsEnabled = false;
    static boolean timerEnabled = true;
    /**
     * Six ascending values; the code here never indexes them, so their use lies with other
     * callers.
     */
    static int[] levelThresholds = new int[]{18, 24, 30, 34, 38, 42};
    static long bestTime;
    static int sceneIndex;
    static int sceneCount;
    static boolean[] unlockedFlags;
    static boolean[] flagsSet;
    static Random random = new Random();
    static int colorIndex;
    static int displayMode = 0;
    static int heightIndex  = 1;
    static int cellIndex;
    static int lastCell;
    /**
     * Fixed at four slots when the class loads; the array exists whether or not a level is
     * running.
     */
    static Actor[] layers = new Actor[4];
    static Walker[] actors;
    static byte curLength;
    static byte savedLength;
    static byte gameMode;
    static boolean optionOn = true;
    static long timeLimit = 0L;
    static long bonusTime = 0L;
    static boolean paused = false;
    static byte mode = 0;
    /**
     * Four rows of five colors. Each row is symmetric: entries 0 and 4 match, and so do entries 1
     * and 3.
     */
    static int[][] colorTable = new int[][]{{3182832, 53488, 15790320, 53488, 3182832}, {9870080, 13686786, 16776960, 13686786, 9870080}, {6767616, 11367168, 16755203, 11367168, 6767616}, {7602176, 12387075, 16711680, 12387075, 7602176}};
    static int keyState = 0;
    static int cursorY;
    static int dirtyFlags = 1;
    static int pendingAction;
    static int refreshMode;
    static int counter;
    static int extraCounter;
    static int cooldown;
    static int frameTick;
    static int maxWidth = 2048;
    static int maxHeight = 1408;
    /**
     * Ten per-stage values. The random-level action reads only the first seven and picks the
     * highest index with a positive value; the unlock action sets all ten to 10.
     */
    static short[] cellStates = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
    static byte[] saveBuffer;
    static int collisionMask;
    static long elapsedMs = 0L;
    static long frameDelta = 0L;
    static boolean exitRequested = false;
    static GameEntity[] bubbles;
    static int tickCount;
    static boolean hasSaved = false;
    static int stageIndex = 0;
    static boolean menuOpen = false;
    static int stateStep = -1;
    static int endState = 0;
    static boolean fadeActive = false;
    static boolean specialFlag = false;
    /**
     * Entries 1 to length-3 are the items, and the last two are soft key codes. Code 3 in a soft
     * key slot means the key does nothing, because handleKeys skips it.
     */
    static int[] blockedTiles = new int[]{3, 598, 26, 24, 35, 36, 483, 27, 606, 32, 37, 33, 34, 3, 50};
    static int[] altLayout = new int[]{3, 482, 485, 486, 481, 487, 610, 49, 50};
    static int[] dialogLayout = new int[]{3, 24, 331, 3, 50};
    static int[] confirmLayout = new int[]{28, 22, 23, 3, 50};
    static int hoverIndex;
    static int stepCount = 0;
    static int[] defaultLayout;
    static int[] layoutIds = new int[]{3, 41, 42, 40, 55, 49, 50};
    static int[] helpLayout = new int[]{19, 20, 21, 49, 50};
    static int[] gameOverLayout = new int[]{599, 601, 602, 49, 50};
    static int[] creditLayout = new int[]{7, 8, 9, 49, 50};
    static int[] titleFrameIds = new int[]{103, 104, 105, 3, 50};
    static int[] pauseLayout = new int[]{16, 17, 18, 49, 50};
    static int[] settingsLayout = new int[]{4, 5, 6, 49, 50};
    static int[] shopLayout = new int[]{10, 11, 12, 49, 50};
    static int[] mainLayout = new int[]{0, 1, 2, 3, 50};
    static int[] levelLayout = new int[]{13, 14, 15, 49, 50};
    static int cursorLevel;
    static int arrowDir;
    static int[] currentLayout;
    static int selectedIndex;
    static int savedCursor;
    static int scrollStart;
    /**
     * One animated height per visible item slot. handleKeys grows the selected slot by 2 up to 12
     * and shrinks the others by 2 down to 0, so the arrays are capped at 14 items.
     */
    static int[] itemHeights = new int[14];
    static int visibleCount;
    static int itemCount;
    static int selectableCount;
    static int delayTimer = 0;
    static boolean autoAdvance = true;
    static boolean inTransition;
    static boolean quitRequested = false;
    static int cleanupCounter;
    static boolean leftLocked;
    static boolean optionB;
    static int buttonX;
    static int rightButton;
    /**
     * Both reset to their starting values whenever the selection moves; this code never reads
     * them.
     */
    private static int repeatCount = 0;
    private static int lastRepeat = -1;
    static boolean introSkipped = false;
    private static boolean moved = false;
    static Image backdrop;
    static byte[] pendingText;

    // Menus whose selection stops at the ends instead of wrapping around.
    private static boolean isMenuLayout(int[] layout) {
        return layout == confirmLayout || layout == helpLayout || layout == mainLayout || layout == settingsLayout || layout == shopLayout || layout == creditLayout || layout == pauseLayout || layout == titleFrameIds || layout == gameOverLayout || layout == levelLayout;
    }

    /**
     * Returns the bytes of text chunk id. Ids 40 to 43 get a second chunk appended, 29 or 30,
     * picked by the matching setting, so an item shows its current on/off value. Id 41 runs the
     * opposite way to the others: it picks 30 when hasSaved is true.
     */
    private static final byte[] loadText(int id) {
        if (id == 42) {
            return mergeBytes(getChunkBytes(id), getChunkBytes(SoundManager.longSoundsEnabled ? 29 : 30));
        } else if (id == 43) {
            return mergeBytes(getChunkBytes(id), getChunkBytes(SoundManager.shortSoundsEnabled ? 29 : 30));
        } else if (id == 41) {
            return mergeBytes(getChunkBytes(id), getChunkBytes(hasSaved ? 30 : 29));
        } else if (id == 40) {
            return mergeBytes(getChunkBytes(id), getChunkBytes(optionOn ? 29 : 30));
        } else {
            // Id 103 first copies bonusTime into timeLimit and calls refreshText, then builds its
            // text as a string.
            if (id == 103) {
                timeLimit = bonusTime;
                refreshText();

                try {
                    String text = "";
                    // A bestTime of zero means no best time is recorded, so chunk 651 is used
                    // instead of the header line and the formatted time.
                    if (bestTime != 0L) {
                        text = text + new String(getChunkBytes(102), "UTF-8") + "\n";
                        text = text + new String(getChunkBytes(265), "UTF-8") + " " + toDisplayText(formatTime(bestTime)) + "\n" + "\n";
                    } else {
                        text = text + new String(getChunkBytes(651), "UTF-8") + "\n";
                    }

                    text = text + new String(getChunkBytes(103), "UTF-8");
                    return text.getBytes("UTF-8");
                } catch (Exception e) {
                }
            }

            // Also reached when building the id 103 text throws, because the catch block is empty.
            // The caller then gets the plain chunk 103 without the best-time lines.
            return getChunkBytes(id);
        }
    }

    // The last two entries of a layout are the soft key actions.
    private static final void updateButtons() {
        buttonX = currentLayout[currentLayout.length - 2];
        rightButton = currentLayout[currentLayout.length - 1];
        // An entry flagged 65536 cannot be activated, so a soft key coded 50, which acts as
        // confirm, is turned into 3 (no action). Any other soft key code is left as it is.
        if ((currentLayout[selectedIndex] & 65536) != 0) {
            if (buttonX == 50) {
                buttonX = 3;
            }

            if (rightButton == 50) {
                rightButton = 3;
            }
        }

    }

    /**
     * Sets scrollStart so that about half of visibleCount items sit above the selection. It counts
     * only entries without flag 131072, and it marks refreshMode when the window moves. When all
     * items fit, the window starts at 1, the first selectable entry.
     */
    private static void updateScroll() {
        int half = visibleCount / 2;
        int firstIndex;
        if (itemCount > visibleCount) {
            int above = 0;

            int i;
            // Walks back from the item just above the selection, stopping at index 1 or after half
            // counted items. Example: visibleCount 5, so half is 2; with selectedIndex 6 and no
            // flags, the loop stops at i=4, so firstIndex=5.
            for(i = selectedIndex - 1; i > 0 && above < half; --i) {
                if ((currentLayout[i] & 131072) == 0) {
                    ++above;
                }
            }

            firstIndex = i + 1;
            int below = 0;

            // The scan below starts one step further down when visibleCount is odd, which leaves a
            // row for the selected item itself. It stops before the two soft key entries.
            for(int j = selectedIndex + visibleCount % 2; j <= currentLayout.length - 3 && below < half; ++j) {
                if ((currentLayout[j] & 131072) == 0) {
                    ++below;
                }
            }

            // When fewer than half items exist below, the window moves up by the shortfall. In the
            // example above, if no items remain below, below=0 and newStart=5-2=3.
            int newStart = firstIndex - (half - below);
            if (newStart != scrollStart) {
                scrollStart = newStart;
                refreshMode = 1;
            }
        } else {
            scrollStart = 1;
        }

    }

    /**
     * Runs once per frame on a menu screen. It applies cursor moves, soft keys and confirm to
     * currentLayout. While delayTimer is still running, or autoAdvance is off, it skips all of
     * that and only counts down to the deferred activation.
     */
    private static void handleKeys() {
        // Input is ignored until a second of elapsedMs has passed, so a key still held from the
        // previous screen does nothing.
        if (elapsedMs < 1000L) {
            return;
        }
        if (delayTimer <= 0 && autoAdvance) {
            int i = selectedIndex;
            int cursor = savedCursor;
            int tmp;
            int downKeys;
            if (currentLayout == defaultLayout) {
                // Level grid: rows step by 10, columns wrap within their row.
                if ((keyState & 257) != 0) {
                    selectedIndex = (selectedIndex + 90) % 100;
                } else if ((keyState & 16386) != 0) {
                    selectedIndex = (selectedIndex + 10) % 100;
                } else if ((keyState & 1028) != 0) {
                    // Column wrap example: from 20, (20+99)%100 is 19; 19 ends in 9, so 8 is
                    // added, giving 27. Each row therefore cycles through columns 0 to 7.
                    selectedIndex = (selectedIndex + 99) % 100;
                    if (selectedIndex % 10 == 9) {
                        selectedIndex = (selectedIndex + 8) % 100;
                    }
                } else if ((keyState & 4104) != 0) {
                    // From 27, adding 1 gives 28; 28 ends in 8, so 8 is subtracted, giving 20 and
                    // wrapping back to the row's first column.
                    selectedIndex = (selectedIndex + 1) % 100;
                    if (selectedIndex % 10 == 8) {
                        selectedIndex = (selectedIndex - 8) % 100;
                    }
                }
            } else if (selectableCount > 0) {
                // Eases each slot height toward its target by 2 per frame, which gives a grow and
                // shrink animation when the selection changes.
                for(tmp = 0; tmp < 14; ++tmp) {
                    if (tmp != selectedIndex && itemHeights[tmp] > 0) {
                        itemHeights[tmp] -= 2;
                    } else if (tmp == selectedIndex && itemHeights[tmp] < 12) {
                        itemHeights[tmp] += 2;
                    }
                }

                tmp = 257;
                downKeys = 16386;
                // An arrow press only arms hoverIndex when it is negative. Further presses are
                // ignored until the pending step has run, so each press moves at most one item.
                if ((keyState & tmp) != 0) {
                    dirtyFlags |= 8192;
                    if (hoverIndex < 0) {
                        arrowDir = -1;
                        hoverIndex = 2;
                    }
                } else if ((keyState & downKeys) != 0) {
                    dirtyFlags |= 8192;
                    if (hoverIndex < 0) {
                        arrowDir = 1;
                        hoverIndex = 2;
                    }
                } else if ((keyState & 1028) != 0 || (keyState & 4104) != 0) {
                }
            }

            // Soft keys are checked first and take priority over confirm in the same frame. A slot
            // holding 3 is skipped.
            if ((keyState & 1048576) != 0) {
                if (buttonX != 3) {
                    activateItem(buttonX);
                }
            } else if ((keyState & 524288) != 0) {
                if (rightButton != 3) {
                    activateItem(rightButton);
                }
            } else if ((keyState & 2064) != 0) {
                // Entries flagged 65536 ignore confirm, although pendingAction is still marked.
                pendingAction |= 32;
                if ((currentLayout[selectedIndex] & 65536) == 0) {
                    if (currentLayout == defaultLayout) {
                        backdrop = null;
                        tmp = 0;
                        // A grid index becomes a cell number at seven cells per row. Example:
                        // selectedIndex 23 gives cellIndex 2*7+3=17 and stageIndex 17/7=2.
                        // stageIndex is set twice, and the second value, taken from cellIndex, is
                        // the one kept.
                        cellIndex = selectedIndex / 10 * 7 + selectedIndex % 10;
                        stageIndex = selectedIndex / 10;
                        autoAdvance = false;
                        stageIndex = cellIndex / 7;
                        gameMode = 9;
                        resetLevel(cellIndex / 7);
                        setState(13);
                    } else if (selectableCount > 0 && delayTimer <= 0) {
                        switch(currentLayout[selectedIndex]) {
                            case 6:
                            case 8:
                            case 9:
                            case 12:
                            case 15:
                            case 18:
                            case 24:
                            case 27:
                            case 32:
                            case 33:
                            case 34:
                            case 37:
                            case 38:
                            case 40:
                            case 41:
                            case 42:
                            case 43:
                            case 44:
                            case 483:
                                autoAdvance = false;
                                activateItem(currentLayout[selectedIndex]);
                                break;
                            default:
                                // Codes not listed here are not run at once. delayTimer is set to
                                // 500 so that the else branch below activates the item once it has
                                // counted down.
                                delayTimer = 500;
                        }
                    }
                }
            }

            // hoverIndex is set to 2 on the press and drops by one each frame, so the step happens
            // on the third frame after the press, and hoverIndex then goes back to -1.
            if (hoverIndex == 0) {
                if (arrowDir == 1) {
                    do {
                        ++selectedIndex;
                        // Past the last item, which sits at length-3, menu layouts stop at the end
                        // and the others wrap to 1. The do-while then also skips entries carrying
                        // any of the flag bits in 1703936.
                        if (selectedIndex > currentLayout.length - 3) {
                            if (isMenuLayout(currentLayout)) {
                                --selectedIndex;
                            } else {
                                selectedIndex = 1;
                            }
                        }
                    } while((currentLayout[selectedIndex] & 1703936) != 0);

                    updateScroll();
                } else if (arrowDir == -1) {
                    do {
                        --selectedIndex;
                        // Index 0 is never selectable. Going up from 1 either stays there or wraps
                        // to the last item, length-3.
                        if (selectedIndex <= 0) {
                            if (isMenuLayout(currentLayout)) {
                                ++selectedIndex;
                            } else {
                                selectedIndex = currentLayout.length - 3;
                            }
                        }
                    } while((currentLayout[selectedIndex] & 1703936) != 0);

                    updateScroll();
                }

                // Any real move restarts the cursor animation state and asks for a redraw.
                if (i != selectedIndex || cursor != savedCursor) {
                    stepCount = 0;
                    cursorLevel = 5;
                    pendingAction |= 32;
                    refreshMode = 1;
                    repeatCount = 0;
                    lastRepeat = -1;
                }
            }

            if (hoverIndex >= 0) {
                --hoverIndex;
            }

            if (selectedIndex != i) {
                moved = false;
            }
        } else {
            // Counts the deferred activation down by the frame time. It fires as soon as the timer
            // runs out, or at once if autoAdvance was turned off. autoAdvance comes back on at the
            // end of activateItem, so the next frame handles keys normally again.
            delayTimer -= frameDelta;
            if (delayTimer <= 0 || !autoAdvance) {
                activateItem(currentLayout[selectedIndex]);
            }
        }

    }

    /**
     * Runs the action for one layout code, either a selected item or a soft key. Codes flagged
     * 65536 are ignored. Many actions swap the layout or call setState, and a few start a level by
     * setting gameMode, stageIndex and cellIndex before resetLevel and setState(13).
     */
    private static void activateItem(int code) {
        if ((code & 65536) != 0) {
            return;
        }

        // Clearing the flag bits above 16 leaves the action number the switch uses. The flag
        // checks earlier have already used those bits.
        int action = code & 0xffff;

        moved = false;
        switch(action) {
            case 1:
                resetSelection();
                pendingText = null;
                if (currentLayout == defaultLayout) {
                    refreshText();

                    try {
                        setText((new StringBuffer()).append(new String(getChunkBytes(265), "UTF-8")).append(" ").append(formatValue(1000000L, false)).toString().getBytes("UTF-8"), false);
                    } catch (Exception e) {
                    }
                }
                break;
            case 2:
            case 6:
            case 12:
            case 15:
            case 18:
            case 21:
            case 49:
                if (currentLayout == layoutIds) {
                    refreshText();
                }

                if (currentLayout == altLayout || currentLayout == layoutIds) {
                    quitRequested = true;
                    autoAdvance = false;
                }

                // From the credit layout this always sets quitRequested. From the level layout it
                // does so only when no transition is running.
                if (currentLayout == levelLayout && !inTransition || currentLayout == creditLayout) {
                    quitRequested = true;
                }

                resetSelection();
                break;
            case 5:
                if (gameMode == 9 && menuOpen) {
                    savedLength = curLength;
                }

                refreshText();
                setState(1);
                break;
            case 8:
                optionOn = true;
                changeLayout(gameOverLayout);
                break;
            case 9:
                optionOn = false;
                changeLayout(gameOverLayout);
                break;
            case 11:
                if (gameMode == 9 && menuOpen) {
                    savedLength = curLength;
                }

                refreshText();
                endState = 1;
                setState(1);
                break;
            case 14:
                savedLength = curLength;
                refreshText();
                exitRequested = true;
                break;
            case 17:
                // Lowers curLength to savedLength so it can never exceed the saved value when play
                // resumes.
                if (curLength > savedLength) {
                    curLength = savedLength;
                }

                setState(13);
                stateStep = 10;
                break;
            case 20:
                stopAudio();
                resetSelection();
                pendingText = getChunkBytes(56);
                break;
            case 22:
                SoundManager.longSoundsEnabled = true;
                SoundManager.shortSoundsEnabled = true;
                refreshText();
                applySoundSettings();
                setState(1);
                break;
            case 23:
                SoundManager.longSoundsEnabled = false;
                SoundManager.shortSoundsEnabled = false;
                refreshText();
                applySoundSettings();
                setState(1);
                break;
            case 24:
                if (!menuOpen) {
                    setState(26);
                } else {
                    changeLayout(shopLayout);
                }
                break;
            case 26:
                gameMode = 9;
                SoundManager.stopAll();
                backdrop = null;
                // Values 28 to 48 move forward 21 cells before the stage is worked out, and the
                // stage is capped at 7. Example: lastCell 30 becomes 51, and 51/7 is 7; lastCell
                // 10 stays 10, giving stage 1.
                if (lastCell >= 28 && lastCell < 49) {
                    lastCell += 21;
                }

                stageIndex = lastCell / 7;
                if (stageIndex > 7) {
                    stageIndex = 7;
                }

                resetLevel(stageIndex);
                cellIndex = lastCell;
                setState(13);
                break;
            case 27:
                changeLayout(layoutIds);
                break;
            case 31:
                gameMode = 10;
                SoundManager.stopAll();
                int index = 0;
                int lastStage = 0;

                // Finds the highest of the first seven stages with a positive cellStates value; it
                // is 0 when none has one.
                for(int stage = 0; stage < 7; ++stage) {
                    if (cellStates[stage] > 0) {
                        lastStage = stage;
                    }
                }

                // The cell is a random column plus a random stage up to lastStage, times seven.
                // Example: picks 3 and 2 give index 17, so stageIndex 2.
                index = randomInt(6) + randomInt(lastStage + 1) * 7;
                stageIndex = index / 7;
                resetLevel(stageIndex);
                cellIndex = index;
                setState(13);
                break;
            case 32:
                selectSlot(0, 32);
                break;
            case 33:
                selectSlot(1, 33);
                break;
            case 34:
                changeLayout(levelLayout);
                break;
            case 35:
                setState(5);
                pendingAction = -1;
                refreshMode = -1;
                leftLocked = true;
                refreshText();
                GameCanvas.tryStart(GloftBLB2.instance);
                GameCanvas.launch(GloftBLB2.context, GloftBLB2.instance);
                break;
            case 36:
                setState(5);
                pendingAction = -1;
                refreshMode = -1;
                optionB = true;
                refreshText();
                GameCanvas.tryStart(GloftBLB2.instance);
                GameCanvas.launchLive(GloftBLB2.context, GloftBLB2.instance);
                break;
            case 37:
                selectSlot(2, 37);
                break;
            case 38:
                changeLayout(pauseLayout);
                break;
            case 39:
                resetSelection();
                pendingAction = -1;
                refreshMode = -1;
                break;
            case 40:
                optionOn = !optionOn;
                break;
            case 41:
                hasSaved = !hasSaved;
                break;
            case 42:
                SoundManager.longSoundsEnabled = !SoundManager.longSoundsEnabled;
                SoundManager.shortSoundsEnabled = !SoundManager.shortSoundsEnabled;
                if (SoundManager.longSoundsEnabled) {
                    SoundManager.playSound(4, 1);
                } else {
                    SoundManager.stopAll();
                }
                break;
            case 44:
                if (menuOpen) {
                    changeLayout(settingsLayout);
                } else {
                    setLayout(blockedTiles, 1);
                    setState(3);
                }
                break;
            case 50:
                // Code 50 is the confirm soft key, so it repeats the confirm handling from
                // handleKeys on the current selection, including the 500 ms deferral for codes not
                // listed.
                if (selectableCount > 0 && delayTimer <= 0) {
                    switch(currentLayout[selectedIndex]) {
                        case 6:
                        case 8:
                        case 9:
                        case 12:
                        case 15:
                        case 18:
                        case 24:
                        case 27:
                        case 32:
                        case 33:
                        case 34:
                        case 37:
                        case 38:
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                        case 483:
                            autoAdvance = false;
                            activateItem(currentLayout[selectedIndex]);
                            break;
                        default:
                            delayTimer = 500;
                    }
                }
                break;
            case 53:
                if (currentLayout == defaultLayout) {
                    changeLayout(dialogLayout);
                } else {
                    resetSelection();
                }
                break;
            case 55:
                changeLayout(helpLayout);
                break;
            case 104:
                if (gameMode == 9) {
                    // In mode 9, a curLength of zero or less is saved as 3 instead.
                    if (curLength <= 0) {
                        savedLength = 3;
                    } else {
                        savedLength = curLength;
                    }
                }

                timeLimit = bonusTime;
                refreshText();
                resetLevel(stageIndex);
                loadCell(cellIndex);
                setState(16);
                // timeLimit is set again after resetLevel and loadCell, so the second refreshText
                // sees bonusTime even if those calls changed it.
                timeLimit = bonusTime;
                refreshText();
                break;
            case 105:
                if (gameMode == 9) {
                    if (curLength <= 0) {
                        savedLength = 3;
                    } else {
                        savedLength = curLength;
                    }
                }

                timeLimit = bonusTime;
                setState(1);
                refreshText();
                break;
            case 331:
                // Marks every unlock flag and sets every cellStates entry to 10, then sets
                // timeLimit to 50000000 before showing the level grid.
                for(index = 0; index < unlockedFlags.length; ++index) {
                    unlockedFlags[index] = true;
                }

                for(index = 0; index < cellStates.length; ++index) {
                    cellStates[index] = 10;
                }

                timeLimit = 50000000L;
                refreshText();
                changeLayout(defaultLayout);
                break;
            case 481:
                gameMode = 3;
                SoundManager.stopAll();
                index = randomInt(4);
                // A random result of 4 is mapped to stage 7. Any other result is used directly as
                // the stage, and the level starts at cell stage*7.
                if (index == 4) {
                    index = 7;
                }

                stageIndex = index;
                resetLevel(index);
                cellIndex = index * 7;
                setState(13);
                break;
            case 482:
                gameMode = 0;
                SoundManager.stopAll();
                index = randomInt(4);
                if (index == 4) {
                    index = 7;
                }

                stageIndex = index;
                cellIndex = index * 7;
                resetLevel(index);
                setState(13);
                break;
            case 483:
                changeLayout(altLayout);
                break;
            case 485:
                gameMode = 1;
                SoundManager.stopAll();
                index = randomInt(4);
                if (index == 4) {
                    index = 7;
                }

                stageIndex = index;
                cellIndex = index * 7;
                resetLevel(index);
                setState(13);
                break;
            case 486:
                gameMode = 2;
                SoundManager.stopAll();
                index = randomInt(4);
                if (index == 4) {
                    index = 7;
                }

                stageIndex = index;
                cellIndex = index * 7;
                resetLevel(index);
                setState(13);
                break;
            case 487:
                gameMode = 5;
                SoundManager.stopAll();
                index = randomInt(4);
                if (index == 4) {
                    index = 7;
                }

                stageIndex = index;
                cellIndex = index * 7;
                resetLevel(index);
                setState(13);
                break;
            case 598:
                stageIndex = 0;
                changeLayout(creditLayout);
                break;
            case 601:
                hasSaved = false;
                startGame();
                switchScreen(8, -1);
                setState(26);
                break;
            case 602:
                hasSaved = true;
                startGame();
                switchScreen(8, -1);
                setState(26);
                break;
            case 606:
                enterShop();
                resetShop();
                setState(29);
                break;
            case 610:
                // The flag is set just before it is tested, so this branch always runs. It starts
                // a mode 8 level on a random stage.
                specialFlag = true;
                if (specialFlag) {
                    gameMode = 8;
                    SoundManager.stopAll();
                    index = randomInt(4);
                    if (index == 4) {
                        index = 7;
                    }

                    stageIndex = index;
                    resetLevel(index);
                    cellIndex = index * 7;
                    setState(13);
                }
        }

        // Reached after every action that does not return early. It ends any deferral that started
        // with autoAdvance set to false.
        autoAdvance = true;
    }

    /**
     * Per-frame update for ordinary menu screens. It advances the cursor animation, shows queued
     * text and runs the intro effects, and on every screen except blockedTiles it then handles
     * keys.
     */
    private static void tickScreen() {
        ++cursorLevel;
        // Keeps calling switchScreen(9, 9) only during the first tick or two of a fade. After that
        // the fade flag is cleared for good.
        if (tickCount <= 1 && fadeActive) {
            switchScreen(9, 9);
        } else {
            fadeActive = false;
        }

        int phase = (int)(elapsedMs % 500L);
        if (currentLayout != mainLayout) {
            if (pendingText != null) {
                setText(pendingText, false);
            }
        }

        if (currentLayout == blockedTiles && effectsEnabled) {
            if (elapsedMs > 1000L) {
                // nextInt can be negative, so the remainder lies in ±28671 and ±32895. X therefore
                // ranges from 2049 to 59391 and Y from 5249 to 71039.
                int burstX = 30720 + random.nextInt() % 28672;
                int burstY = 38144 + random.nextInt() % 32896;
                if (tickCount % 4 == 0) {
                    spawnBurst(burstX, burstY, randomInt(4), -1, 16);
                }

                if (tickCount % 10 == 0) {
                    burstX = 30720 + random.nextInt() % 28672;
                    burstY = 38144 + random.nextInt() % 32896;
                    spawnBurst(burstX, burstY, randomInt(4), -2, 10);
                }

                tickEffects();
                // 526352 is 524288 plus 2064, so either the right soft key or a confirm key ends
                // the effects, as does an earlier skip.
                if ((keyState & 526352) != 0 || introSkipped) {
                    effectsEnabled = false;
                    bubbles = null;
                    // introSkipped becomes true after 5 seconds when a start succeeds, or after 4
                    // seconds when it does not. It is checked for both start calls.
                    if (elapsedMs > 5000L && GameCanvas.tryStart(GloftBLB2.context)) {
                        introSkipped = true;
                    } else if (!GameCanvas.tryStart(GloftBLB2.context) && elapsedMs > 4000L) {
                        introSkipped = true;
                    }

                    if (elapsedMs > 5000L && GameCanvas.tryStartLive(GloftBLB2.context)) {
                        introSkipped = true;
                    } else if (!GameCanvas.tryStartLive(GloftBLB2.context) && elapsedMs > 4000L) {
                        introSkipped = true;
                    }

                    // A successful start locks the screen the same way as action 35: it clears the
                    // pending values to -1, sets state 5 and launches.
                    if (GameCanvas.tryStart(GloftBLB2.context)) {
                        pendingAction = -1;
                        refreshMode = -1;
                        leftLocked = true;
                        refreshText();
                        setState(5);
                        GameCanvas.tryStart(GloftBLB2.instance);
                        GameCanvas.launch(GloftBLB2.context, GloftBLB2.instance);
                    }
                }
            }
            // This screen always returns before handleKeys, so menu navigation never runs while
            // these effects are showing.
            return;
        }

        if (currentLayout == defaultLayout) {
        }

        handleKeys();
    }

    /**
     * Per-frame update for a loading screen. cleanupCounter counts up to 10 and then stops, so it
     * cannot overflow.
     */
    private static void tickLoading() {
        ++cursorLevel;
        if (cleanupCounter < 10) {
            ++cleanupCounter;
        }

        // Keys are ignored until the counter reaches 9. Starting from 0, the first eight ticks
        // skip input, and handling begins on the ninth.
        if (cleanupCounter >= 9) {
            handleKeys();
        }

    }
}
