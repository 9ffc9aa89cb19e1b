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
        assertSame(GameState.activeMenu, GameState.currentMenu);
        assertEquals(1, GameState.cellStates[0]);
        choose(-5); // cell 1 of stage 1
        for (int i = 0; i < 60 && Play.screen() != 14; i++) {
            Play.step(25);
            if (Play.screen() != 14) {
                Play.key(-5, 0); // the tip page at the end of loading, then "get ready"
            }
        }
        assertEquals(14, Play.screen());
        assertEquals(9, GameState.gameKind);
        Play.step(40);
        assertTrue(GameState.liveBalls[0].onPaddle);
    }

    /** Sets every brick to break on its next update and plays on (FIRE skipping) to the next level load: tally, celebration, results, screen 13. */
    static void clearBoard() throws Exception {
        String seen = clearBoard(13);
        assertTrue(seen, seen.matches("(18 )+(17 )+(20 )+") && Play.screen() == 13);
    }

    /** Breaks every brick and plays on, FIRE skipping each screen before stopAt; returns the screens seen. */
    static String clearBoard(int stopAt) throws Exception {
        for (int i = 0; i < GameState.blockSlotCount; i++) {
            if (GameState.allBlocks[i] != null) {
                GameState.allBlocks[i].timer = 1;
            }
        }
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 40 && Play.screen() != stopAt; i++) {
            Play.step(25);
            seen.append(Play.screen()).append(' ');
            if (Play.screen() != stopAt) {
                Play.key(-5, 0);
            }
        }
        return seen.toString();
    }

    static int bricks() {
        int n = 0;
        for (int i = 0; i < GameState.allBlocks.length; i++) {
            if (GameState.allBlocks[i] != null && !GameState.allBlocks[i].broken) {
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
        Walker ball = GameState.liveBalls[0];
        assertFalse(ball.onPaddle);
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
            assertEquals(lives, GameState.remainingLives);
            Play.key(-5, 1);
            Play.key(-5, 1); // launch, then keep the paddle at the left wall
            Play.game.keyPressed(-3);
            for (int i = 0; i < 600 && GameState.liveBallCount > 0; i++) {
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
        assertEquals(3, GameState.remainingLives);
        assertEquals(bricks, bricks());
    }

    /** J13: with every brick broken the level ends: tally, celebration, results, then the next cell with progress recorded. */
    @Test
    public void clearingTheLevelRecordsProgressAndLoadsTheNextCell() throws Exception {
        playFirstCell();
        Play.key(-5, 1);
        clearBoard();
        assertEquals(2, GameState.cellStates[0]);
        assertEquals(1, GameState.currentCell);
        assertTrue(GameState.storedScore >= 2000);
    }

    /** J11 items: the level's extra-life brick breaks (300), its item falls onto the paddle held left: a life, 300 more and its popup. */
    @Test
    public void itemOfABrokenBrickFallsOntoThePaddleAndTakesEffect() throws Exception {
        playFirstCell();
        Play.key(-5, 1); // starts the clock (items move only then) and launches
        assertEquals(1, GameState.allBlocks[0].bonusItems[0]); // item 1 in the level data
        GameState.allBlocks[0].timer = 1; // breaks on its next update
        Play.game.keyPressed(-3);
        Play.step(2);
        assertEquals(1, GameState.fallingItemCount);
        assertEquals(300, GameState.currentScore);
        long score = 0;
        int lives = 0;
        for (int i = 0; i < 400 && GameState.fallingItemCount > 0; i++) {
            score = GameState.currentScore; // the launched ball may break more bricks meanwhile
            lives = GameState.remainingLives;
            Play.step();
        }
        Play.game.keyReleased(-3);
        assertEquals(lives + 1, GameState.remainingLives);
        assertEquals(score + 300, GameState.currentScore);
        assertTrue(java.util.Arrays.asList(GameEntity.names).contains(new String(GameState.getText(59), "UTF-8")));
    }

    /** J11 right soft key: a caught power-up waits in the HUD queue while the first runs; when that runs out the key applies it. */
    @Test
    public void rightSoftKeyUsesTheWaitingPowerUpOnceTheFirstHasRunOut() throws Exception {
        playFirstCell();
        Play.key(-5, 1);
        Actor pad = GameState.paddleSlots[0];
        GameState.dropItemAt(9, pad.posX, pad.posY - (20 << 8), 0, 0, true); // shots: flag 4
        GameState.dropItemAt(11, pad.posX, pad.posY - (20 << 8), 0, 0, true); // catch: flag 2
        Play.step(30);
        assertEquals(11, GameState.itemQueue[1]);
        assertEquals(4, pad.stateFlags & 6);
        for (int i = 0; i < 600 && GameState.itemQueue[0] != 0; i++) {
            Play.step();
        }
        assertEquals(0, pad.stateFlags & 6);
        Play.key(-7, 2);
        assertEquals(11, GameState.itemQueue[0]);
        assertEquals(2, pad.stateFlags & 6);
    }

    static Walker shoot(int x, int y, int velX, int velY) throws Exception {
        Walker ball = GameState.liveBalls[0];
        ball.posX = ball.prevX = x << 8;
        ball.posY = ball.prevY = y << 8;
        ball.velX = velX;
        ball.velY = velY;
        Play.step(3);
        return ball;
    }

    /** Walls turn the ball back into the field; the paddle sends it up, straight from its centre, 60 degrees aside from its end. */
    @Test
    public void ballBouncesOffTheWallsAndOffThePaddleByWhereItLands() throws Exception {
        playFirstCell();
        Play.key(-5, 1);
        assertTrue(shoot(40, 200, -300, -200).velX > 0);
        assertTrue(shoot(194, 200, 300, -200).velX < 0);
        assertTrue(shoot(120, 45, 100, -400).velY > 0);
        Actor pad = GameState.paddleSlots[0];
        Walker ball = shoot(pad.posX >> 8, 279, 0, 500);
        assertEquals(0, ball.velX);
        assertTrue(ball.velY < 0);
        ball = shoot(pad.getLeft() >> 8, 279, 0, 500);
        assertEquals(-866, ball.velX * 1000 / ball.speed, 20);
        assertEquals(-500, ball.velY * 1000 / ball.speed, 20);
    }

    /** spawnRing: copies keep the speed and fan out over the upper half turn, skipping the slot of the original's heading. */
    @Test
    public void multiBallCopiesFanOutUpwardAwayFromTheOriginalsHeading() throws Exception {
        Play.call("loadResource", "/d1", false);
        GameState.loadTables();
        GameState.liveBalls = new Walker[30];
        GameState.liveBalls[0] = new Walker(120 << 8, 200 << 8, 512, 1024, (byte) 0);
        GameState.liveBalls[0].velY = -512; // heading 1024 (atan2: 0 right, 1024 up)
        GameState.liveBallCount = 1;
        Play.call("spawnRing", 3, false, 1);
        assertEquals(4, GameState.liveBallCount);
        int[] slot = {0, 1052, 1578}; // 4 slots of 470 + 56 on 0..2048; 526..1051 holds the heading
        for (int i = 1; i < 4; i++) {
            Walker copy = GameState.liveBalls[i];
            int angle = GameState.atan2(copy.velX, -copy.velY);
            assertTrue(i + ": " + angle, angle >= slot[i - 1] && angle <= slot[i - 1] + 470);
            assertEquals(512, GameState.isqrt(copy.velX * copy.velX + copy.velY * copy.velY), 4);
        }
    }

    /** The level clock: 3 minutes, held until the first FIRE, then real time off; never above 599 s nor below 0. */
    @Test
    public void clockRunsDownFromTheThreeMinuteBudgetOnceStarted() throws Exception {
        playFirstCell();
        Play.wait(300);
        assertEquals(180000L, GameState.remainingMs);
        Play.key(-5, 0);
        Play.wait(1000);
        assertTrue("" + GameState.remainingMs, GameState.remainingMs < 180000L && GameState.remainingMs > 174000L);
        assertEquals("02:5", ((String) Play.call("formatTime", GameState.remainingMs, true)).substring(0, 4));
        GameState.remainingMs = 700000L;
        Play.step();
        assertEquals(599000L, GameState.remainingMs);
        GameState.remainingMs = 1L;
        Play.wait(200);
        assertTrue(GameState.wasPenalized); // ran out: held at 0 at each frame's start
        assertEquals("0:00", Play.call("formatTime", GameState.remainingMs, true));
        assertEquals(14, Play.screen());
    }

    /** formatScore: groups of three split by text 329; past 7 digits whole groups give way to K, M, B, T. */
    @Test
    public void scoreIsGroupedInThousandsAndAbbreviatedPastSevenDigits() throws Exception {
        Play.mainMenu(true);
        String[][] cases = {{"0", "0"}, {"999", "999"}, {"1000", "1,000"}, {"1234567", "1,234,567"}, {"12345678", "12,345K"},
            {"1234567890", "1,234,567K"}, {"12345678901", "12,345M"}, {"12345678901234", "12,345B"}, {"12345678901234567", "12,345T"}};
        for (String[] c : cases) {
            assertEquals(c[1], Play.call("formatScore", Long.parseLong(c[0])));
        }
    }

    @Test
    public void tileLookupCoversTheWholeLevelGrid() {
        GameState.gridWidth = 22;
        GameState.gridHeight = 20;
        short[][] grid = new short[22][20];
        grid[21][19] = 5;
        assertEquals(5, GameState.tileAt(21, 19, grid));
        assertEquals(-1, GameState.tileAt(22, 0, grid));
        assertEquals(-1, GameState.tileAt(0, 20, grid));
    }

    @Test
    public void aLoneMoverMemberTakesNoSpreadAndASpritelessShotDoesNotAnimate() {
        GameEntity group = new GameEntity((byte) 12, 0, 0, new int[] {0, 0, 0, 0, 1024, 1, 0, 1, 0, 0, 0, 0}, (short) 0);
        group.ids[0] = 0;
        GameState.allBlocks = new Block[1];
        group.spreadAlong(512, 0);
        assertEquals(0, group.params[7]);

        GameEntity shot = new GameEntity((byte) 4, 0, 0, new int[] {0}, (short) -1);
        shot.advance();
        assertEquals(4, shot.state);
    }
}
