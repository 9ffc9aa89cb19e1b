import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Issue 14: the extra modes of main menu item 483 (J8), each started from that menu once unlocked, on the rule that sets it apart. */
@RunWith(Midp.class)
public class ModesTest {
    static void hold(int code, int frames) throws Exception {
        Play.game.keyPressed(code);
        Play.step(frames);
        Play.game.keyReleased(code);
        Play.step();
    }

    /** Saves (once) every gift page bought and the story finished as saveRecord does, restarts, picks item of 483 and plays until the board is shown. */
    static boolean saved;

    static void play(int item) throws Exception {
        if (!saved) {
            Play.mainMenu(true);
            java.util.Arrays.fill(GameState.giftsOwned, true);
            GameState.cellStates[7] = 10;
            Play.call("saveRecord");
            saved = true;
        }
        Play.mainMenu(false);
        for (int i = 0; i < 12 && Play.selected() != 483; i++) {
            Play.key(-2, 3);
        }
        Play.key(-5, 25);
        assertSame(GameState.pauseMenuIds, GameState.currentMenu);
        for (int i = 0; i < 8 && Play.selected() != item; i++) {
            Play.key(-2, 3);
        }
        assertEquals(0, GameState.currentMenu[GameState.menuIndex] & 0x10000); // unlocked
        Play.key(-5, 25);
        for (int i = 0; i < 60 && Play.screen() != 14; i++) {
            Play.step(25);
            if (Play.screen() != 14) {
                Play.key(-5, 0); // tip page, then "get ready"
            }
        }
        assertEquals(14, Play.screen());
        Play.step(40);
    }

    static void launch() throws Exception {
        Play.key(-5, 1); // starts the clock
        Play.key(-5, 1);
    }

    @Test
    public void twoPaddlesTopPaddleMovesWith1And3() throws Exception {
        play(482);
        assertEquals(0, GameState.gameKind);
        int top = GameState.paddleSlots[2].posX, bottom = GameState.paddleSlots[0].posX;
        hold(49, 8);
        assertTrue(GameState.paddleSlots[2].posX < top);
        assertEquals(bottom, GameState.paddleSlots[0].posX);
        top = GameState.paddleSlots[2].posX;
        hold(51, 4);
        assertTrue(GameState.paddleSlots[2].posX > top);
        launch();
        hold(42, 40); // '*': the bottom paddle leaves the ball
        for (int i = 0; i < 600 && GameState.remainingLives == 3; i++) {
            Play.step();
        }
        Play.step(40);
        assertEquals(2, GameState.remainingLives);
        assertEquals(44, GameState.paddleSlots[2].posY >> 8); // the top paddle is back in place after the lost ball
    }

    @Test
    public void stripBoardIsStackedFromTheStripLibrary() throws Exception {
        play(485);
        assertEquals(1, GameState.gameKind);
        short[][] grid = GameState.baseTiles, strips = GameState.stripTiles;
        int rows = 0;
        for (int r = 0; r < 20; r++) {
            boolean any = false, found = false;
            for (int c = 0; c < grid.length; c++) {
                any |= grid[c][r] != 0;
            }
            for (int k = 0; any && !found && k < strips[0].length; k++) {
                found = true;
                for (int c = 0; c < grid.length; c++) {
                    found &= grid[c][r] == strips[c][k];
                }
            }
            assertEquals(any, found);
            rows += any ? 1 : 0;
        }
        assertTrue(rows >= 3);
    }

    @Test
    public void specialBoardFallsAndNeverCountsAsCleared() throws Exception {
        play(486);
        assertTrue(GameState.pieceGroupCount > 0);
        Block piece = GameState.allBlocks[GameState.pieceGroups[0].ids[0]];
        int y = piece.tileY;
        launch();
        Play.step(60);
        assertTrue(piece.tileY > y);
        assertEquals(5, GameState.blocksLeft);
        assertEquals(14, Play.screen());
    }

    /** A cleared board ends through the results page, counts in the mode's streak and loads the next board of the same mode. */
    @Test
    public void clearedBoardCountsInTheStreakAndLoadsTheNext() throws Exception {
        play(485);
        launch();
        StoryPlayTest.clearBoard();
        assertEquals(1, GameState.gameKind);
        assertEquals(1, GameState.paintCount);
    }

    @Test
    public void timeAttackLostBallCostsTenSeconds() throws Exception {
        play(481);
        launch();
        hold(-4, 40); // the paddle runs away from the ball
        long left = GameState.remainingMs;
        for (int i = 0; i < 200 && GameState.remainingMs > left - 5000; i++) {
            Play.step();
        }
        assertTrue(GameState.remainingMs < left - 9000);
        assertEquals(3, GameState.remainingLives);
    }

    @Test
    public void opponentModeTopPaddleFollowsTheBall() throws Exception {
        play(487);
        hold(-3, 12); // the ball rides along to the left
        int top = GameState.paddleSlots[2].posX;
        launch();
        Play.step(30);
        assertTrue(GameState.paddleSlots[2].posX < top);
    }

    @Test
    public void powerUpModeGrantsAPowerUpWhenNoBallIsHeld() throws Exception {
        play(610);
        assertEquals(0, GameState.itemQueue[0]);
        launch();
        Play.step(5);
        assertTrue(GameState.itemQueue[0] != 0);
        Play.step(200);
        assertEquals(284, GameState.paddleSlots[0].posY >> 8, 3); // the paddle stays on the screen
    }
}
