import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Issue 13: a new story game from the main menu to play on the first cell (J5, J6, J9, J11). */
@RunWith(Midp.class)
public class StoryPlayTest {
    // Menu input waits 1 s after a screen opens; most items run 500 ms after confirm.
    static void choose(int code) throws Exception {
        Play.step(25);
        Play.key(code, 15);
    }

    /** Main menu -> new game -> intros no -> hints off -> hub -> first cell -> play, ball on the paddle. */
    static void playFirstCell() throws Exception {
        Play.start();
        Play.step(8);
        for (int i = 0; i < 100 && Play.screen() == 0; i++) {
            Play.wait(100);
        }
        choose(-2);
        Play.key(-5, 20); // sound off -> loading
        for (int i = 0; i < 100 && Play.screen() == 1; i++) {
            Play.step(5);
        }
        Play.key(-5, 30); // "press 5" -> main menu
        assertEquals(598, Play.selected());
        choose(-5); // new game
        choose(-2);
        choose(-5); // no intro pages
        choose(-2);
        choose(-5); // no hints
        assertEquals(26, Play.screen());
        assertSame(GameState.activeMenu, GameState.listItems);
        assertEquals(1, GameState.cellStates[0]);
        choose(-5); // cell 1 of stage 1
        for (int i = 0; i < 60 && Play.screen() != 14; i++) {
            Play.step(25);
            if (Play.screen() != 14) {
                Play.key(-5, 0); // the tip page at the end of loading, then "get ready"
            }
        }
        assertEquals(14, Play.screen());
        assertEquals(9, GameState.kindCode);
        Play.step(40);
        assertTrue(GameState.actors[0].dropping);
    }

    static int bricks() {
        int n = 0;
        for (int i = 0; i < GameState.sequences.length; i++) {
            if (GameState.sequences[i] != null && !GameState.sequences[i].broken) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void launchedBallBouncesOffABrickOfTheLoadedLevelAndBreaksIt() throws Exception {
        playFirstCell();
        int before = bricks();
        assertTrue(before > 0);
        Play.key(-5, 1); // starts the clock
        Play.key(-5, 1); // launches
        Walker ball = GameState.actors[0];
        assertFalse(ball.dropping);
        assertTrue(ball.velY < 0);
        for (int i = 0; i < 400 && ball.velY < 0; i++) {
            Play.step();
        }
        assertTrue("turned back below the top wall: a brick", ball.posY > 60 << 8);
        assertTrue(bricks() < before);
    }

    /** J14: each lost ball costs a life; the last one opens game over, whose retry restores lives and bricks. */
    @Test
    public void losingTheLastBallReachesGameOverAndRetryReplays() throws Exception {
        playFirstCell();
        int bricks = bricks();
        for (int lives = 3; lives > 0 && Play.screen() == 14; lives--) {
            assertEquals(lives, GameState.lengthCode);
            Play.key(-5, 1);
            Play.key(-5, 1); // launch, then keep the paddle at the left wall
            Play.game.keyPressed(-3);
            for (int i = 0; i < 600 && GameState.actorCount > 0; i++) {
                Play.step();
            }
            Play.game.keyReleased(-3);
            Play.step(30);
        }
        assertEquals(3, Play.screen());
        assertEquals(104, Play.selected()); // retry
        choose(-5);
        for (int i = 0; i < 20 && Play.screen() != 14; i++) {
            Play.key(-5, 25);
        }
        assertEquals(14, Play.screen());
        assertEquals(3, GameState.lengthCode);
        assertEquals(bricks, bricks());
    }

    /** J13: with every brick broken the level ends: tally, celebration, results, then the next cell with progress recorded. */
    @Test
    public void clearingTheLevelRecordsProgressAndLoadsTheNextCell() throws Exception {
        playFirstCell();
        Play.key(-5, 1);
        for (int i = 0; i < GameState.sequenceCount; i++) {
            if (GameState.sequences[i] != null) {
                GameState.sequences[i].timer = 1; // breaks on its next update
            }
        }
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 40 && Play.screen() != 13; i++) {
            Play.step(25);
            seen.append(Play.screen()).append(' ');
            Play.key(-5, 0);
        }
        assertTrue(seen.toString(), seen.toString().matches("(18 )+(17 )+(20 )+") && Play.screen() == 13);
        assertEquals(2, GameState.cellStates[0]);
        assertEquals(1, GameState.depth);
        assertTrue(GameState.outStamp >= 2000);
    }

    @Test
    public void tileLookupCoversTheWholeLevelGrid() {
        GameState.menuWidth = 22;
        GameState.menuHeight = 20;
        short[][] grid = new short[22][20];
        grid[21][19] = 5;
        assertEquals(5, GameState.tileAt(21, 19, grid));
        assertEquals(-1, GameState.tileAt(22, 0, grid));
        assertEquals(-1, GameState.tileAt(0, 20, grid));
    }
}
