import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Issue 13: the pause menu (J12), next cell and continue (J13, J7), the hub, level select (J27), hints (J25). */
@RunWith(Midp.class)
public class StoryMenusTest {
    static void pause(int item) throws Exception {
        Play.key(-6, 5);
        Play.step(20);
        Play.select(item);
        StoryPlayTest.choose(-5);
    }

    static void confirm() throws Exception { // yes
        Play.keys(-1, 1);
        StoryPlayTest.choose(-5);
        Play.step(50);
    }

    static int hudMask; // the HUD parts the paint of framesUntil's last frame draws

    // Frames as Play.step runs them until the screen shows; that frame is painted on a new image.
    static Image framesUntil(int screen) throws Exception {
        for (int i = 0; i < 30 && Play.screen() != screen; i++) {
            if (i > 0) {
                Play.game.paint(Play.gfx);
                Play.releases.invoke(Play.game);
            }
            Play.keys.invoke(Play.game);
            GameState.frameUpdated = false;
            Play.frame.invoke(Play.game);
            GameState.frameUpdated = true;
        }
        assertEquals(screen, Play.screen());
        Image image = Image.createImage(240, 320);
        hudMask = GameState.hudDirty;
        GameState.frameUpdated = true; // also when the screen already showed and no frame ran
        Play.game.paint(image.getGraphics());
        Play.releases.invoke(Play.game);
        return image;
    }

    static void untilScreen(int screen) throws Exception {
        for (int i = 0; i < 60 && Play.screen() != screen; i++) {
            Play.step(25);
            if (Play.screen() != screen) {
                Play.key(-5, 0);
            }
        }
        assertEquals(screen, Play.screen());
    }

    /** J12: resume returns to play with the whole HUD redrawn, restart reloads every brick, stage map reaches the hub. */
    @Test
    public void pauseMenuResumesRestartsAndReturnsToTheHub() throws Exception {
        StoryPlayTest.playFirstCell();
        int all = StoryPlayTest.bricks();
        Play.key(-5, 1);
        Play.key(-5, 1);
        GameState.allBlocks[0].timer = 1;
        Play.step(10);
        assertTrue(StoryPlayTest.bricks() < all);
        Play.key(-6, 5);
        Play.step(45); // resume is selected
        Play.key(-5, 0);
        framesUntil(14);
        assertEquals(0x3e, hudMask & 0x3e); // all of it
        pause(38);
        confirm();
        untilScreen(14);
        assertEquals(all, StoryPlayTest.bricks());
        assertEquals(1, GameState.liveBallCount);
        pause(24);
        confirm();
        assertEquals(26, Play.screen());
        assertSame(GameState.activeMenu, GameState.currentMenu);
    }

    /** J13/J7: a cleared cell leads to the next; quit, a new run's continue plays it again; main menu 24 shows the grid. */
    @Test
    public void nextCellThenContinueAfterARestartAndTheHubFromTheMainMenu() throws Exception {
        StoryPlayTest.playFirstCell();
        Play.key(-5, 1);
        StoryPlayTest.clearBoard();
        untilScreen(14);
        assertEquals(1, GameState.currentCell);
        pause(44);
        confirm();
        assertEquals(3, Play.screen());
        Play.mainMenu(false);
        assertEquals(26, Play.selected());
        StoryPlayTest.choose(-5);
        untilScreen(14);
        assertEquals(1, GameState.currentCell);
        pause(44);
        confirm();
        Play.select(24);
        StoryPlayTest.choose(-5);
        assertEquals(26, Play.screen());
        assertSame(GameState.activeMenu, GameState.currentMenu);
    }

    /** J27: right soft on the grid: stage map shows it again, unlock all opens every cell; FIRE on a cell plays it. */
    @Test
    public void levelSelectUnlocksAllAndStartsTheChosenCell() throws Exception {
        unlockAllAndPlay(3, 2);
        assertEquals(2, GameState.level);
        assertEquals(18, GameState.currentCell);
    }

    /** J13 at a group's last cell (cell 7): the results page (screen 21) is drawn, then FIRE returns to the hub. */
    @Test
    public void groupsLastCellShowsTheResultsPageThenTheHub() throws Exception {
        unlockAllAndPlay(5, 0);
        assertEquals(6, GameState.currentCell);
        String seen = StoryPlayTest.clearBoard(21);
        assertTrue(seen, seen.matches("(18 )+(17 )+21 "));
        Play.step(20); // the panel opens
        int[] row = new int[240]; // through the heading
        framesUntil(21).getRGB(row, 0, 240, 0, 114, 240, 1);
        int text = 0;
        for (int x = 60; x < 180; x++) {
            text += row[x] != row[2] ? 1 : 0;
        }
        assertTrue(text > 10);
        StoryPlayTest.choose(-5);
        Play.step(25);
        assertEquals(26, Play.screen());
    }

    /** New game to the grid; right soft -> UNLOCK ALL; the cell right and down of the selection is played. */
    static void unlockAllAndPlay(int right, int down) throws Exception {
        Play.mainMenu(true);
        int[] path = {-5, -2, -5, -2, -5}; // new game, no intro pages, no hints: the grid
        for (int i = 0; i < path.length; i++) {
            StoryPlayTest.choose(path[i]);
        }
        StoryPlayTest.choose(-7);
        Play.select(24);
        StoryPlayTest.choose(-5);
        assertSame(GameState.activeMenu, GameState.currentMenu);
        StoryPlayTest.choose(-7);
        Play.select(331);
        StoryPlayTest.choose(-5);
        assertEquals(10, GameState.cellStates[7]);
        Play.step(25);
        Play.keys(-4, right);
        Play.keys(-2, down);
        StoryPlayTest.choose(-5);
        untilScreen(14);
    }

    /** J25: hints turned on in the pause menu show the level's two hint boxes, clear of the paddle row; FIRE closes each. */
    @Test
    public void hintsTurnedOnShowTheirDialogsAndFireClosesThem() throws Exception {
        StoryPlayTest.playFirstCell();
        pause(41);
        Play.game.keyPressed(-7);
        Play.game.keyReleased(-7);
        Image image = framesUntil(27);
        assertEquals("HINT 0", GameState.dialogTexts[0]);
        int[] column = new int[320]; // x 5: inside the text box, left of its text
        image.getRGB(column, 0, 1, 5, 0, 1, 320);
        int box = 0;
        for (int y = 0; y < 320; y++) {
            box += (column[y] & 0xffffff) != 0x13084A ? 0 : y < 282 || y > 293 ? 1 : 1000;
        }
        assertTrue(box > 0 && box < 1000); // drawn, not over the paddle row
        Play.step(15);
        Play.key(-5, 12);
        assertEquals("HINT 1", GameState.dialogTexts[0]);
        Play.key(-5, 12);
        assertEquals(14, Play.screen());
        assertNull(GameState.dialogTexts[0]);
    }
}
