import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the promotion (ad) service that GameCanvas drives; not the service itself. It loads
 * at once and draws a plain page. Back returns to the game; OK hands GameCanvas the link in the
 * system property "promo.url" (none when it is unset), which GameCanvas opens on exit.
 */
class Engine {
    // 0 idle, 1 page shown, 4 finished
    static int loadState = 0;
    static Canvas canvas;
    static boolean pending = false;
    static String liveUrl = null;
    static int pressX = -1;
    static int pressY = -1;

    static final void init(MIDlet midlet, Canvas canvas, int width, int height) {
    }

    static final boolean isLoaded() {
        return true;
    }

    static final boolean supportsLive() {
        return System.getProperty("promo.url") != null;
    }

    static final void showLoading(String text, int style) {
        loadState = 1;
    }

    static final void showLiveLoading(String text, int style) {
        loadState = 1;
    }

    static final void setIdle(boolean idle) {
        loadState = 0;
    }

    static final void handleCommand(int command) {
        if (command == 25) {
            liveUrl = System.getProperty("promo.url");
            loadState = 4;
        } else if (command == 26) {
            loadState = 4;
        }
    }

    static final void draw(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0);
        g.drawString("More games", 120, 140, Graphics.HCENTER | Graphics.TOP);
        g.drawString("OK: open   Back: game", 120, 170, Graphics.HCENTER | Graphics.TOP);
    }

    static final void setPointer(int x, int y) {
    }

    // The lower fifth of the screen is Back, the rest OK.
    static final int pointerCommand(int x, int y) {
        return y >= 256 ? 26 : 25;
    }
}
