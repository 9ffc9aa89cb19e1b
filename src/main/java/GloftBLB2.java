import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point: creates the game state and forwards
 * the start, pause and destroy events to it.
 */
public class GloftBLB2 extends MIDlet {
    public static GloftBLB2 instance;
    public static GameState game;

    public GloftBLB2() {
        instance = this;
        game = new GameState();
    }

    public final void startApp() {
        // If the canvas is already running it is shown again and the game is not started twice on
        // resume.
        if (GameCanvas.showDisplay()) {
            return;
        }
        game.show();
    }

    public final void pauseApp() {
        game.pause();
    }

    public final void destroyApp(boolean unconditional) {
        // Opens any pending URL before the game shuts down and the MIDlet is destroyed.
        GameCanvas.stopPlatform();
        game.stop();
        notifyDestroyed();
    }
}
