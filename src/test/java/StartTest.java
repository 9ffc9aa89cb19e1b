/*
 * Covers start-up and the front menus: the splash, the sound question, loading and "press 5",
 * main-menu movement, options, exit confirmation, pause and resume, and hiding during play. It
 * also covers key sampling and resource-pack chunks, called directly. Each test starts a fresh
 * game through Play and runs it a frame at a time, so 50 ms of game time passes per frame. Menu
 * checks compare the selected action id and which id list is shown. The splash test waits real
 * time, because the splash runs on the clock.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Midp.class)
public class StartTest {
    // Boot and splash passed (its 3 s clock moved on), the sound question shown and its first second gone.
    static void soundQuestion() throws Exception {
        Play.start();
        Play.step(8);
        GameState.splashStart -= 3000;
        Play.step(25);
    }

    /**
     * Menu text comes back as bytes and is decoded as UTF-8 so the text can be compared.
     */
    static String label(int id) throws Exception {
        return new String((byte[]) Play.call("getMenuText", id), "UTF-8");
    }

    @Test
    public void startShowsTheSplashThenTheSoundQuestion() throws Exception {
        Play.start();
        Play.step(8);
        assertEquals(0, Play.screen());
        assertNotNull(GameState.sprites[1]);
        // Real milliseconds, not frames: the splash ends 3 s after splashStart, and that is
        // wall-clock time.
        Play.wait(3100);
        assertEquals(3, Play.screen());
        // The sound question uses the exit menu's id list.
        assertSame(GameState.exitMenuIds, GameState.currentMenu);
    }

    @Test
    public void soundQuestionSetsSoundAndLoads() throws Exception {
        soundQuestion();
        // The default answer is 23, the one the mainMenu helper confirms as "off". Up moves to 22,
        // which turns both sound kinds on.
        assertEquals(23, Play.selected());
        Play.key(-1, 3);
        assertEquals(22, Play.selected());
        Play.key(-5, 15);
        assertEquals(1, Play.screen());
        assertTrue(SoundManager.longSoundsEnabled && SoundManager.shortSoundsEnabled);
    }

    @Test
    public void loadingEndsOnPressFiveThenTheMainMenu() throws Exception {
        soundQuestion();
        Play.key(-5, 40);
        assertEquals(2, Play.screen());
        // Down does not end loading. Only '5' (key code 53) does.
        Play.key(-2, 5);
        assertEquals(2, Play.screen());
        Play.key(53, 5);
        assertEquals(3, Play.screen());
        assertSame(GameState.mainMenuIds, GameState.currentMenu);
    }

    @Test
    public void mainMenuMovesConfirmsAndFollowsProgress() throws Exception {
        Play.mainMenu(true);
        assertEquals(598, Play.selected());
        Play.key(-1, 3);
        assertEquals(34, Play.selected());
        Play.keys(-2, 2);
        assertEquals(35, Play.selected());
        Play.keys(-2, 2);
        assertEquals(27, Play.selected());
        // Left soft on the main menu opens the settings list, and Back returns to the main menu.
        Play.key(-6, 3);
        assertSame(GameState.settingsMenuIds, GameState.currentMenu);
        Play.key(-7, 25);
        assertSame(GameState.mainMenuIds, GameState.currentMenu);

        // soundQuestion starts another fresh game. Progress set before loading ends is what the
        // main menu follows, so the menu opens on continue, with 24 below it.
        soundQuestion();
        GameState.cellStates[0] = 1;
        Play.key(-5, 40);
        Play.key(-5, 25);
        assertEquals(26, Play.selected());
        Play.key(-2, 3);
        assertEquals(24, Play.selected());
    }

    @Test
    public void optionsToggleTheirSettingAndLabel() throws Exception {
        Play.mainMenu(true);
        Play.keys(-1, 6);
        assertEquals(27, Play.selected());
        Play.key(-5, 25);
        assertEquals(1, GameState.firstVisible); // its rows are drawn from the first, not from the main menu's window
        String[] before = {label(41), label(42), label(40)};
        boolean hints = GameState.hintsOff, sound = SoundManager.longSoundsEnabled, intro = GameState.showLevelHelp;
        // Each round toggles the selected row with FIRE and moves Down one row, so the three rows
        // are switched in turn.
        for (int i = 0; i < 3; i++) {
            Play.key(-5, 25);
            Play.key(-2, 3);
        }
        assertEquals(!hints, GameState.hintsOff);
        assertEquals(!sound, SoundManager.longSoundsEnabled);
        assertEquals(!intro, GameState.showLevelHelp);
        for (int i = 0; i < 3; i++) {
            // Each row's text changed with its setting, so getMenuText builds the label from the
            // current flag.
            assertFalse(before[i].equals(label(new int[] {41, 42, 40}[i])));
        }
        assertEquals(55, Play.selected());
        // Reset asks first, in the sound menu's id list. Back returns to the settings, and a
        // second try answered with 20 opens the popup screen.
        Play.key(-5, 35);
        assertSame(GameState.soundMenuIds, GameState.currentMenu);
        Play.key(-7, 25);
        assertSame(GameState.settingsMenuIds, GameState.currentMenu);
        Play.key(-5, 35);
        Play.key(-1, 3);
        assertEquals(20, Play.selected());
        Play.key(-5, 15);
        assertEquals(11, Play.screen());
    }

    @Test
    public void exitAsksAndBackReturns() throws Exception {
        Play.mainMenu(true);
        Play.key(-1, 3);
        Play.key(-5, 25);
        assertSame(GameState.saveMenuIds, GameState.currentMenu);
        Play.key(-7, 25);
        assertSame(GameState.mainMenuIds, GameState.currentMenu);
        // Back leaves exit selected, so one more FIRE asks again.
        assertEquals(34, Play.selected());
        Play.key(-5, 25);
        Play.key(-1, 3);
        assertEquals(14, Play.selected());
        Play.key(-5, 15);
        assertTrue(GameState.exitRequested);
    }

    @Test
    public void pauseStopsTheLoopAndResumeRestartsIt() throws Exception {
        Play.mainMenu(true);
        // pauseApp makes Play.step return before running a frame, so stateTicks stays the same.
        GloftBLB2.instance.pauseApp();
        int frame = GameState.stateTicks;
        Play.step(5);
        assertEquals(frame, GameState.stateTicks);
        GloftBLB2.instance.startApp();
        // settle lets the display handle the resume. Then five frames add exactly five ticks, one
        // tick per frame.
        Play.settle();
        Play.step(5);
        assertEquals(frame + 5, GameState.stateTicks);
        assertEquals(3, Play.screen());
    }

    /** J21 in play: left soft -> pause menu -> exit -> Back returns to it; yes ends the game loop. */
    @Test
    public void exitFromThePauseMenuAsksAndBackReturns() throws Exception {
        StoryPlayTest.playFirstCell();
        Play.key(-6, 25);
        assertSame(GameState.gameMenuIds, GameState.currentMenu);
        Play.select(34);
        Play.key(-5, 25);
        assertSame(GameState.saveMenuIds, GameState.currentMenu);
        Play.key(-7, 25);
        // Back from the exit question returns to the pause menu's screen with exit still selected.
        assertEquals(24, Play.screen());
        assertEquals(34, Play.selected());
        Play.key(-5, 25);
        Play.key(-1, 3);
        Play.key(-5, 15);
        assertTrue(GameState.exitRequested);
    }

    /** J22 in play: hidden by another screen the level stops; shown again it opens the pause menu. */
    @Test
    public void hidingDuringPlayStopsItAndResumesOnThePauseMenu() throws Exception {
        StoryPlayTest.playFirstCell();
        // Showing a Form hides the game canvas. settle waits until the display has handled that
        // change.
        javax.microedition.lcdui.Display.getDisplay(GloftBLB2.instance).setCurrent(new javax.microedition.lcdui.Form(""));
        Play.settle();
        int frame = GameState.stateTicks;
        Play.step(5);
        assertEquals(frame, GameState.stateTicks);
        Play.game.show();
        Play.settle();
        // The first frame after showing again is still screen 14, and the next frame opens the
        // pause menu.
        Play.step();
        assertEquals(14, Play.screen());
        Play.step();
        assertEquals(24, Play.screen());
        assertSame(GameState.gameMenuIds, GameState.currentMenu);
    }

    @Test
    public void keysAreSampledAsEdgesAndQuickTapsAreKept() throws Exception {
        Play.start();
        // Up and '2' map to different bits, since their OR is 257. FIRE and '5' give 2064, of
        // which '5' alone is 2048 (see below), leaving 16 for FIRE. The two soft keys each get
        // their own high bit.
        assertEquals(257, (Integer) Play.call("keyMask", -1) | (Integer) Play.call("keyMask", 50));
        assertEquals(2064, (Integer) Play.call("keyMask", -5) | (Integer) Play.call("keyMask", 53));
        assertEquals(0x80000, Play.call("keyMask", -6));
        assertEquals(0x100000, Play.call("keyMask", -7));
        Play.game.keyPressed(-2);
        Play.call("updateKeyState");
        // keysPressed holds only the edge: Down is set on the first sample and gone on the second
        // while the key is still held.
        assertEquals(2, GameState.keysPressed & 16386);
        Play.call("updateKeyState");
        assertEquals(0, GameState.keysPressed);
        Play.game.keyReleased(-2);
        Play.call("updateKeyState");
        assertEquals(2, GameState.keysReleased);
        Play.game.keyPressed(53);
        Play.game.keyReleased(53);
        Play.call("updateKeyState");
        // A press and release between two samples still counts as a press, so quick taps are kept.
        assertEquals(2048, GameState.keysPressed);
        Play.call("clearReleased");
        assertEquals(0, GameState.keyHeld);
    }

    @Test
    public void menusSkipHiddenEntriesStopAtConfirmationEndsAndIgnoreLockedOnes() throws Exception {
        // From 598, two Downs land on 483, which opens the pause menu's id list. FIRE on its entry
        // then leaves both the screen and the list unchanged.
        Play.mainMenu(true);
        Play.keys(-2, 2);
        assertEquals(483, Play.selected());
        Play.key(-5, 25);
        assertSame(GameState.pauseMenuIds, GameState.currentMenu);
        Play.key(-5, 25);
        assertEquals(3, Play.screen());
        assertSame(GameState.pauseMenuIds, GameState.currentMenu);
        Play.key(-7, 25);
        Play.keys(-1, 3);
        assertEquals(34, Play.selected());
        Play.key(-5, 25);
        Play.keys(-1, 2);
        // One Up already reached 14 in exitAsksAndBackReturns, so this second Up shows the
        // selection stops at the end of the list.
        assertEquals(14, Play.selected());
    }

    @Test
    public void packChunksAreTheBytesBetweenTheirOffsets() throws Exception {
        Play.start();
        // The pack starts with a 16-bit little-endian count and then that many 32-bit offsets.
        // readInt is big-endian, so each offset is byte-reversed. The offsets count from the end
        // of this table, which is why skipBytes(at[1]) reaches chunk 1.
        java.io.DataInputStream in = new java.io.DataInputStream("a".getClass().getResourceAsStream("/s"));
        int n = in.read() | in.read() << 8;
        int[] at = new int[n];
        for (int i = 0; i < n; i++) {
            at[i] = Integer.reverseBytes(in.readInt());
        }
        in.skipBytes(at[1]);
        byte[] chunk = new byte[at[2] - at[1]];
        in.readFully(chunk);
        // Loads the pack both cached and not cached, clearing it first each time. In both modes
        // chunk 1 must equal the bytes read here, and the last index must give null.
        for (boolean cached : new boolean[] {true, false}) {
            Play.call("clearResource");
            assertTrue((Boolean) Play.call("loadResource", "/s", cached));
            assertArrayEquals(chunk, (byte[]) Play.call("readChunk", 1, false));
            assertNull(Play.call("readChunk", n - 1, false));
        }
    }
}
