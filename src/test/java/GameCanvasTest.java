/*
 * Checks how the game canvas maps key codes to commands, and how the screen started by
 * GameCanvas.launch hands the display back. The Midp runner loads the test and game classes inside
 * a headless MIDP host. session shows the screen and presses one key until the screen's loop
 * thread ends. The test then checks the current display, the idle and link flags, and
 * Engine.liveUrl.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Midp.class)
public class GameCanvasTest {
    @Test
    public void mapsKeysToCommands() {
        // The key table is filled by setKeyCodes on a fresh canvas before any lookup; code 100
        // expects 0 as an unmapped key.
        new GameCanvas(0).setKeyCodes();
        assertEquals(21, GameCanvas.mapKey(-1));
        assertEquals(32, GameCanvas.mapKey(-2));
        assertEquals(23, GameCanvas.mapKey(-3));
        assertEquals(24, GameCanvas.mapKey(-4));
        assertEquals(25, GameCanvas.mapKey(-5));
        assertEquals(26, GameCanvas.mapKey(-7));
        assertEquals(6, GameCanvas.mapKey(53));
        assertEquals(11, GameCanvas.mapKey(35));
        assertEquals(0, GameCanvas.mapKey(100));
    }

    @Test
    public void backReturnsToTheGameAndOkOpensTheLink() throws Exception {
        MIDlet midlet = Midp.midlet();
        // stands for the game's canvas, to which the screen returns
        GameCanvas game = new GameCanvas(0);

        // Key -7 ends the screen without choosing the link, so the game canvas is current again
        // and no URL is set.
        session(midlet, game, -7);
        Midp.settle();
        assertSame(game, Display.getDisplay(midlet).getCurrent());
        assertTrue(GameCanvas.isIdle());
        assertFalse(GameCanvas.isLinkChosen());
        assertNull(Engine.liveUrl);

        // The property is set before the second session, and after key -5 the chosen URL equals
        // it.
        System.setProperty("promo.url", "http://localhost/promo");
        session(midlet, game, -5);
        assertTrue(GameCanvas.isLinkChosen());
        assertEquals("http://localhost/promo", Engine.liveUrl);
        GameCanvas.stopPlatform();
        assertNull(Engine.liveUrl);
    }

    // Shows the screen, then presses the key until its loop thread ends.
    static void session(MIDlet midlet, GameCanvas game, int keyCode) throws Exception {
        GameCanvas.launch(midlet, game);
        GameCanvas screen = GameCanvas.instance;
        Thread loop = GameCanvas.thread;
        Midp.settle();
        assertSame(screen, Display.getDisplay(midlet).getCurrent());
        // Each press is followed by a 20 ms join, for up to 100 presses, so a loop that never ends
        // fails the assertion below after about two seconds.
        for (int i = 0; i < 100 && loop.isAlive(); i++) {
            screen.keyPressed(keyCode);
            loop.join(20);
        }
        assertFalse(loop.isAlive());
        GameCanvas.currentCommand = 0; // a press that came after the loop's last pump would reach the next session
    }
}
