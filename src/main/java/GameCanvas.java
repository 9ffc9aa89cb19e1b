/*
 * Runs the game display as a full-screen canvas whose own thread drives Engine. Each pass of the
 * loop calls pump, which turns the last key press into an engine command, then repaints and waits
 * for paint to finish. The loop ends when running is cleared: by command 26, by a link URL being
 * set on Engine, or when Engine.loadState reaches 4. finishPlatform then makes the canvas stored
 * by show current again. All state is static and shared between the loop thread and the input
 * callbacks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {
    public static String loadingText = "Loading...";
    /**
     * 0 until the first pump, 2 from then on; only in state 2 does paint draw and do pointer
     * events reach Engine.
     */
    static int displayState = 0;
    static int outCount = 0;
    static Graphics currentGraphics;
    public static GameCanvas instance;
    static MIDlet midlet;
    static Canvas canvas;
    /**
     * Nonzero keeps the run loop going.
     */
    static int running = 0;
    /**
     * Command code from the last key press, cleared at the end of every pump.
     */
    public static int currentCommand = 0;
    static boolean engineInitialized = false;
    static boolean linkChosen = false;
    static boolean active = false;
    static boolean liveMode = false;
    static boolean autoLoad = true;
    public static int loadingStyle = 0;
    public static Thread thread;
    public static LifecycleListener listener = null;
    public static boolean startNotified = false;
    public static boolean hidden = false;
    static boolean initialized = false;
    /**
     * When false, pump paints through currentGraphics itself and the listener receives the hide
     * and show calls.
     */
    static boolean directMode = true;
    public static int lastKeyCode = 0;
    /**
     * 99999 matches no real key code, so until setKeyCodes runs, mapKey falls through to its
     * built-in switch.
     */
    public static int keyLeftSoft = 99999;
    public static int keyBack = 99999;
    public static int keyUp = 99999;
    public static int keyDown = 99999;
    public static int keyLeft = 99999;
    public static int keyRight = 99999;
    public static int keyFire = 99999;

    /**
     * Also clears active once the loop has stopped, so showDisplay no longer puts the instance on
     * screen.
     */
    public static final boolean isLoopFinished() {
        if (running == 0) {
            active = false;
            return true;
        } else {
            return false;
        }
    }

    public static final boolean isIdle() {
        return Engine.loadState == 0;
    }

    public static final boolean isLinkChosen() {
        return linkChosen;
    }

    /**
     * Builds a placeholder canvas with the constructor that starts no loop, so Engine.init has a
     * canvas to use; the flags make init run at most once. The result only reports whether the
     * engine has loaded.
     */
    public static final boolean tryStart(MIDlet midlet) {
        if (!initialized) {
            if (instance == null) {
                instance = new GameCanvas(0);
            }

            if (!engineInitialized) {
                Engine.init(midlet, instance, 240, 320);
                engineInitialized = true;
            }

            initialized = true;
        }

        return Engine.isLoaded();
    }

    /**
     * Same one-time setup as tryStart, but true only when the engine has loaded and also supports
     * live mode.
     */
    public static final boolean tryStartLive(MIDlet midlet) {
        if (!initialized) {
            if (instance == null) {
                instance = new GameCanvas(0);
            }

            if (!engineInitialized) {
                Engine.init(midlet, instance, 240, 320);
                engineInitialized = true;
            }

            initialized = true;
        }

        if (!Engine.isLoaded()) {
            return false;
        } else {
            return Engine.supportsLive();
        }
    }

    public static final void launchLive(MIDlet midlet, Runnable displayable) {
        liveMode = true;
        launchDisplay(midlet, displayable);
    }

    public static final void launch(MIDlet midlet, Runnable displayable) {
        liveMode = false;
        launchDisplay(midlet, displayable);
    }

    /**
     * The displayable must be a Canvas, or the cast throws ClassCastException.
     */
    public static final void launchDisplay(MIDlet midlet, Runnable displayable) {
        show(midlet, (Canvas)displayable);
    }

    /**
     * Stores the midlet and the caller's canvas, which finishPlatform later makes current again.
     * The last line starts the loop thread through the no-argument constructor.
     */
    public static final void show(MIDlet midlet, Canvas canvas) {
        GameCanvas.midlet = midlet;
        GameCanvas.canvas = canvas;
        Engine.canvas = canvas;
        Engine.pending = false;
        if (!autoLoad) {
            if (!liveMode) {
                Engine.showLoading(loadingText, loadingStyle);
            } else {
                Engine.showLiveLoading(loadingText, loadingStyle);
            }
        }

        startNotified = false;
        hidden = false;
        if (!engineInitialized) {
            Engine.init(GameCanvas.midlet, GameCanvas.canvas, 240, 320);
            engineInitialized = true;
        }

        instance = new GameCanvas();
    }

    // Creates the canvas without starting the loading loop.
    public GameCanvas(int ignored) {
    }

    /**
     * The thread is started before setKeyCodes runs; mapKey's built-in switch returns the same
     * commands for those codes in the meantime.
     */
    public GameCanvas() {
        this.startLoop(true);
        this.setKeyCodes();
    }

    /**
     * In live mode without engine support, running is set back to 0 and the method returns before
     * any display change or thread start.
     */
    public final void startLoop(boolean b) {
        this.setFullScreenMode(true);
        directMode = b;
        running = 1;
        instance = this;
        active = true;
        Engine.pending = false;
        if (liveMode) {
            if (!Engine.supportsLive()) {
                running = 0;
                System.out.println("LIVE NOT AVAILABLE OR SUPPORT FOR LIVE NOT ENABLED!");
                return;
            }

            Engine.showLiveLoading(loadingText, loadingStyle);
        } else {
            Engine.showLoading(loadingText, loadingStyle);
        }

        if (b) {
            showDisplay();
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * True only when this canvas was actually made current; GloftBLB2.startApp calls game.show
     * only on false.
     */
    public static final boolean showDisplay() {
        if (!directMode) {
            if (listener != null) {
                listener.onHide();
                listener.onShow();
            }

            return false;
        } else if (instance == null) {
            return false;
        } else if (active) {
            Display.getDisplay(midlet).setCurrent(instance);
            return true;
        } else {
            return false;
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so each frame is drawn before the next pump. An
     * exception ends the thread without reaching finishPlatform.
     */
    public final void run() {
        try {
            System.gc();

            while(running != 0) {
                pump();
                if (running == 0) {
                    break;
                }

                instance.repaint();
                instance.serviceRepaints();
                // The URL stays on Engine; openPendingUrl hands it to the platform later.
                if (Engine.liveUrl != null) {
                    linkChosen = true;
                    running = 0;
                    break;
                }
            }

            if (listener != null) {
                listener.onStop();
                startNotified = false;
            }

            finishPlatform();
            System.gc();
        } catch (Exception e) {
        }

    }

    /**
     * Needs midlet to have been set by show, because the final line reads it.
     */
    public static final void finishPlatform() {
        if (autoLoad && !liveMode) {
            Engine.showLoading(loadingText, loadingStyle);
        }

        Engine.setIdle(true);
        instance = null;
        currentCommand = 0;
        thread = null;
        active = false;
        System.gc();
        Display.getDisplay(midlet).setCurrent(canvas);
    }

    /**
     * The first call only moves displayState from 0 to 2. Later calls send Engine one command per
     * pass; it stays 0 while Engine.loadState is 0.
     */
    public static final void pump() {
        if (running == 0) {
            return;
        }

        switch (displayState) {
            case 0: // first pass switches to the running state
                displayState = 2;
                break;
            case 2:
                int command = 0;
                switch (Engine.loadState) {
                    case 0:
                        break;
                    default:
                        // onStart fires once per start. It is held back while the canvas is
                        // hidden, and startNotified is cleared again by show, by the end of run
                        // and by command 26 outside direct mode.
                        if (listener != null && !startNotified && !hidden) {
                            startNotified = true;
                            listener.onStart();
                        }

                        // Digit keys are folded into the direction commands. For example, KEY_NUM2
                        // maps to 3, which is sent as 21, the same as up; KEY_NUM4, KEY_NUM5,
                        // KEY_NUM6 and KEY_NUM8 likewise become 23, 25, 24 and 32.
                        switch (currentCommand) {
                            case 3:
                            case 21:
                                command = 21;
                                break;
                            case 5:
                            case 23:
                                command = 23;
                                break;
                            case 6:
                            case 25:
                                command = 25;
                                break;
                            case 7:
                            case 24:
                                command = 24;
                                break;
                            case 9:
                            case 32:
                                command = 32;
                                break;
                            // Stops the loop, but Engine still receives command 0 on this pass.
                            case 26:
                                running = 0;
                                if (!directMode) {
                                    startNotified = false;
                                    if (listener != null) {
                                        listener.onStop();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                }

                Engine.handleCommand(command);

                if (Engine.liveUrl != null) {
                    linkChosen = true;
                    running = 0;
                }

                break;
            default:
                break;
        }

        // Clearing here means each key press is used by one pump at most. If several keys are
        // pressed between pumps, only the last one counts.
        lastKeyCode = 0;
        currentCommand = 0;
        if (!directMode) {
            // currentGraphics stays null until paint has been called once.
            instance.paint(currentGraphics);
        }

        // Load state 4 ends the loop on the next check in run.
        if (Engine.loadState == 4) {
            running = 0;
        }
    }

    public final void paint(Graphics g) {
        currentGraphics = g;
        switch (displayState) {
            default:
                break;
            case 2:
                Engine.draw(g);
        }

    }

    protected final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        currentCommand = mapKey(keyCode);
    }

    /**
     * The built-in switch gives the same result as the configured codes, and also maps the digit
     * keys to 1 through 10.
     */
    public static final int mapKey(int keyCode) {
        // Configured key codes are checked before the built-in values; setKeyCodes stores the
        // same codes, so both paths give the same command.
        if (keyCode == keyUp) {
            return 21;
        } else if (keyCode == keyDown) {
            return 32;
        } else if (keyCode == keyLeft) {
            return 23;
        } else if (keyCode == keyRight) {
            return 24;
        } else if (keyCode == keyFire) {
            return 25;
        } else if (keyCode == keyLeftSoft) {
            return 25;
        } else if (keyCode == keyBack) {
            return 26;
        } else {
            switch (keyCode) {
                case -7:
                    return 26;
                case -6:
                    return 25;
                case -5:
                    return 25;
                case -4:
                    return 24;
                case -3:
                    return 23;
                case -2:
                    return 32;
                case -1:
                    return 21;
                // Pound and star both give 11.
                case KEY_POUND:
                case KEY_STAR:
                    return 11;
                case KEY_NUM0:
                    return 1;
                case KEY_NUM1:
                    return 2;
                case KEY_NUM2:
                    return 3;
                case KEY_NUM3:
                    return 4;
                case KEY_NUM4:
                    return 5;
                case KEY_NUM5:
                    return 6;
                case KEY_NUM6:
                    return 7;
                case KEY_NUM7:
                    return 8;
                case KEY_NUM8:
                    return 9;
                case KEY_NUM9:
                    return 10;
                default:
                    return 0;
            }
        }
    }

    public final void setKeyCodes() {
        keyUp = -1;
        keyDown = -2;
        keyLeft = -3;
        keyRight = -4;
        keyFire = -5;
        keyBack = -7;
        keyLeftSoft = -6;
    }

    /**
     * Calls onShow only if hideNotify hid the canvas earlier and the engine is not idle.
     */
    protected final void showNotify() {
        if (listener != null && hidden) {
            if (!isIdle()) {
                listener.onShow();
            }

            hidden = false;
        }

    }

    protected final void hideNotify() {
        if (listener != null) {
            listener.onHide();
            hidden = true;
        }

    }

    public static final void setListener(LifecycleListener listener) {
        GameCanvas.listener = listener;
    }

    public static final void stopPlatform() {
        openPendingUrl();
    }

    /**
     * A failed platformRequest is ignored; the URL is cleared either way, so it is requested at
     * most once.
     */
    public static final void openPendingUrl() {
        if (Engine.liveUrl != null) {
            try {
                midlet.platformRequest(Engine.liveUrl);
            } catch (Exception e) {
            }

            Engine.liveUrl = null;
        }

    }

    /**
     * Sets the pointer to -1, -1 (no position); the command is produced on release.
     */
    public final void pointerPressed(int x, int y) {
        if (displayState != 2) {
            return;
        }

        if (Engine.loadState == 0) {
            return;
        }

        Engine.setPointer(-1, -1);
        Engine.pressX = -1;
        Engine.pressY = -1;
    }

    /**
     * Unlike key presses, command 26 here stops the loop and is still passed to handleCommand.
     */
    public final void pointerReleased(int x, int y) {
        if (displayState != 2) {
            return;
        }

        if (Engine.loadState == 0) {
            return;
        }

        Engine.setPointer(x, y);
        int command = Engine.pointerCommand(x, y);
        switch (command) {
            case 26:
                running = 0;
                break;
        }

        Engine.handleCommand(command);
    }

    /**
     * Only moves the pointer; the command computed from it is discarded.
     */
    public final void pointerDragged(int x, int y) {
        if (displayState != 2) {
            return;
        }

        if (Engine.loadState == 0) {
            return;
        }

        Engine.setPointer(x, y);
        Engine.pointerCommand(x, y);
    }
}
