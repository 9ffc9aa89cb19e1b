/*
 * Drives the help pages, the collection shop and the "more games" screen from the main menu,
 * pressing keys through Play and checking screen numbers, page indices, points and owned gifts.
 * One test skips the UI and calls the static gift searches by reflection, with a set points total
 * and tabOffset as the starting point. The prices this file relies on are 100000 for gift 0 and
 * 100000 + 25000 per index after that, so gift 3 costs 175000 and gift 4 costs 200000.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Issue 16: help/about pages (J16), the collection shop (J17) and "more games" (J20), from the main menu. */
@RunWith(Midp.class)
public class ShopHelpPromoTest {
    // Fresh game to the main menu, then Down until item is selected and confirmed; frames to let it open.
    static void open(int item) throws Exception {
        Play.mainMenu(true);
        Play.select(item);
        Play.key(-5, 25);
    }

    @Test
    public void helpPageTurnsAndBackReturnsToTheMenu() throws Exception {
        open(32);
        assertEquals(6, Play.screen());
        assertEquals(0, GameState.panelY);
        // Right turns the help page forward by one.
        Play.key(-4, 2);
        assertEquals(1, GameState.panelY);
        Play.key(-7, 2);
        assertEquals(3, Play.screen());
    }

    @Test
    public void buyingTakesThePriceAndMarksTheGift() throws Exception {
        open(606);
        assertEquals(29, Play.screen());
        assertEquals(49, GameState.leftSoftKey); // right soft: back
        // One point short of gift 0's 100000, so the FIRE below must leave both the gift and the
        // points unchanged.
        GameState.storedScore = 99999; // too few points for gift 0 (100000)
        Play.key(-5, 2);
        assertFalse(GameState.giftsOwned[0]);
        assertEquals(99999, GameState.storedScore);
        GameState.storedScore = 1000000;
        Play.key(-4, 2); // page 2: gift 4 costs 100000 + 25000 * 4
        assertEquals(0, GameState.tabOffset);
        Play.key(-5, 2);
        assertTrue(GameState.giftsOwned[4]);
        // 1000000 − 200000 = 800000. careerStats[15] gains the same 200000, as the points spent.
        assertEquals(800000, GameState.storedScore);
        assertEquals(200000, GameState.careerStats[15]);
        Play.key(-5, 2);
        Play.key(-5, 2);
        Play.key(-5, 2);
        // After four buys on the page, tabOffset is −1, which the following FIRE turns into the
        // page's popup.
        assertEquals(-1, GameState.tabOffset); // page complete: the next press tells its mode
        Play.key(-5, 2);
        assertEquals(11, Play.screen());
        assertArrayEquals(GameState.getText(485), GameState.popupText);
        Play.step(5);
        Play.key(-7, 10);
        assertEquals(29, Play.screen());
        Play.key(-7, 2);
        assertEquals(3, Play.screen());
        assertEquals(606, Play.selected());
        // Leaving the shop frees the sprite slot it used.
        assertNull(GameState.sprites[23]);
    }

    @Test
    public void nextAndPreviousAffordableGift() throws Exception {
        Play.start();
        Play.step(8);
        // A new array, so no gift owned in an earlier step of boot counts here. Only gift 1 is
        // owned.
        GameState.giftsOwned = new boolean[40];
        GameState.giftsOwned[1] = true;
        GameState.storedScore = 160000; // gifts 0 and 2 affordable, 1 owned, 3 (175000) too dear
        GameState.tabIndex = 0;
        // Forward from −1 the search finds 0. From 0 it skips the owned gift 1 and finds 2 (150000
        // ≤ 160000). From 2 it finds nothing, because gift 3 costs 175000. Backward it runs 2 → 0
        // → −1.
        assertArrayEquals(new int[] {0, 2, -1}, scan("findNextBuyable", -1, 0, 2));
        assertArrayEquals(new int[] {2, 0, -1}, scan("findPrevBuyable", -1, 2, 0));
    }

    /**
     * Runs the named static search once for each start value, setting tabOffset first, and returns
     * the results in the same order.
     */
    static int[] scan(String name, int... from) throws Exception {
        Method m = GameState.class.getDeclaredMethod(name);
        m.setAccessible(true);
        int[] found = new int[from.length];
        for (int i = 0; i < from.length; i++) {
            GameState.tabOffset = from[i];
            found[i] = (Integer) m.invoke(null);
        }
        return found;
    }

    @Test
    public void promotionBackReturnsToTheMainMenu() throws Exception {
        open(35);
        assertEquals(5, Play.screen());
        assertTrue(GameCanvas.thread.isAlive());
        // Up to 100 tries of 20 ms, each sending Right soft to the promotion canvas when one
        // exists and then running a frame. This lets the game loop see the screen close.
        for (int i = 0; i < 100 && Play.screen() == 5; i++) {
            GameCanvas screen = GameCanvas.instance;
            if (screen != null) {
                screen.keyPressed(-7);
            }
            Thread.sleep(20);
            Play.step();
        }
        assertEquals(3, Play.screen());
        assertSame(GameState.mainMenuIds, GameState.currentMenu);
    }
}
