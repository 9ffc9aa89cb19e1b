/*
 * Each test brings the game up through Play, either to the main menu or through its boot frames,
 * and sets progress and settings straight in GameState's statics. It then saves, through the
 * options menu or by calling saveRecord, and starts a second run with Play.restart or
 * Play.mainMenu(false). That second run keeps the record stores but resets every static to its
 * value at class load, so any value seen afterwards can only have come from loadRecord. Further
 * tests check the little-endian byte order of the record helpers and that a changed first byte
 * makes the load throw the record away.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Statistics (J15), saving and loading (J23), resetting progress (J24), and the record format they rest on. */
@RunWith(Midp.class)
public class SaveTest {
    /**
     * Paints the current screen onto a fresh 240×320 image and returns the w×h block at (x, y) as
     * ARGB values, row by row. Because the scan length is w, pixel (x+i, y+j) lands at index j*w +
     * i. frameUpdated is set the way Play.step sets it before its own paint, so this paint matches
     * the one at the end of a frame even though no frame runs here.
     */
    static int[] pixels(int x, int y, int w, int h) throws Exception {
        Image image = Image.createImage(240, 320);
        GameState.frameUpdated = true;
        Play.game.paint(image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        return rgb;
    }

    @Test
    public void progressAndSettingsComeBackAfterARestart() throws Exception {
        Play.mainMenu(true);
        // These values are written straight into memory. Only the save made when Back leaves the
        // options below writes them to the record store.
        GameState.cellStates[0] = 3;
        GameState.storedScore = 4321L;
        GameState.unlockedFlags[5] = true;
        Play.select(27);
        Play.key(-5, 25); // options
        Play.key(-5, 25); // hints off
        Play.select(40);
        Play.key(-5, 25); // intro pages off
        Play.key(-7, 25); // back: saved
        // The record stores survive this call, but the statics are reset to their values at class
        // load, so each assert below tests what was loaded, not what is left in memory.
        Play.mainMenu(false);
        assertEquals(3, GameState.cellStates[0]);
        assertEquals(4321L, GameState.storedScore);
        assertTrue(GameState.unlockedFlags[5]);
        assertTrue(GameState.hintsOff);
        assertFalse(GameState.showLevelHelp);
        // With cellStates[0] non-zero, the menu opens on continue. In a fresh game it opens on 598
        // instead.
        assertEquals(26, Play.selected()); // continue
    }

    @Test
    public void resetFromTheOptionsEmptiesTheSavedProgress() throws Exception {
        Play.mainMenu(true);
        GameState.cellStates[0] = 3;
        GameState.careerStats[0] = 9L;
        // A direct save, so the values reach the record without going through the menus.
        Play.call("saveRecord");
        Play.mainMenu(false);
        Play.select(27);
        Play.key(-5, 25); // options
        Play.select(55);
        // The press plus 35 frames is 36 × 50 ms = 1800 ms of game time. That covers the 500 ms
        // before the question opens and the second after that before it takes keys.
        Play.key(-5, 35); // erase data? (opens after 500 ms, takes keys a second later)
        // Up moves the selection from the default answer onto yes.
        Play.key(-1, 3);
        Play.key(-5, 25); // yes
        assertEquals(11, Play.screen());
        // The store named BBD2 is deleted. Play.list turns the null returned when no stores exist
        // into an empty array.
        assertFalse(Arrays.asList(Play.list(RecordStore.listRecordStores())).contains("BBD2"));
        // The reset also clears progress in memory, not only in storage.
        assertEquals(0, GameState.cellStates[0]);
        assertEquals(0L, GameState.careerStats[0]);
        Play.key(-5, 2); // J26: any key closes the popup, back to the options on the reset item
        assertEquals(3, Play.screen());
        assertEquals(55, Play.selected());
    }

    @Test
    public void statisticsPagesShowTheSavedFigures() throws Exception {
        Play.mainMenu(true);
        GameState.careerStats[0] = 987654L;
        Play.call("saveRecord");
        Play.mainMenu(false);
        Play.select(37);
        Play.key(-5, 25);
        assertEquals(6, Play.screen());
        // Reads the area where page 1 draws its first figure, while careerStats[0] still holds the
        // saved value.
        int[] saved = pixels(140, 90, 80, 16); // page 1, first figure: levels played
        GameState.careerStats[0] = 0L;
        // After the stat is cleared, the same area paints differently, so the figure is read from
        // careerStats[0] at paint time.
        assertFalse(Arrays.equals(saved, pixels(140, 90, 80, 16)));
        // Nine Right presses stop at panelY 6, so the pages stop at the last one instead of
        // wrapping. The seven pages are 0 to 6.
        Play.keys(-4, 9);
        assertEquals(6, GameState.panelY); // seven pages
        Play.keys(-3, 1);
        assertEquals(5, GameState.panelY);
        Play.key(-7, 25);
        assertEquals(3, Play.screen());
        assertSame(GameState.mainMenuIds, GameState.currentMenu);
    }

    @Test
    public void littleEndianHelpers() throws Exception {
        Play.start();
        byte[] b = new byte[12];
        // Each writer returns the offset just past what it wrote: 0 + 4 = 4 for the int and 4 + 8
        // = 12 for the long. This lets writes be chained.
        assertEquals(4, Play.call("writeInt", b, 0, 0x81020304));
        assertEquals(12, Play.call("writeLong", b, 4, 0x8877665544332211L));
        // Least significant byte first: 0x81020304 is stored as 04 03 02 81, and the long follows
        // from 0x11 up to 0x88.
        assertArrayEquals(new byte[] {4, 3, 2, (byte) 0x81, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88}, b);
        // The int's top bit is set, so reading back the negative value 0x81020304 shows the top
        // byte is combined without sign loss.
        assertEquals(0x81020304, Play.call("readInt", b, 0));
        assertEquals(0x8877665544332211L, Play.call("readLong", b, 4));
    }

    @Test
    public void loadRecordReadsEveryFieldWhereSaveRecordWroteIt() throws Exception {
        Play.start();
        Play.step(8); // boot: arrays made, record loaded and saved
        // Each field gets a value that cannot be a default. storedScore, careerStats and
        // phaseStart go above 32 bits, waveIndex is negative, and the flags use high indices. For
        // example, careerStats[2] = 2^40 + 2 × 1000003 = 1099513627782.
        GameState.resumeCell = 41;
        for (int i = 0; i < 10; i++) {
            GameState.cellStates[i] = (short) (i + 2);
        }
        for (int i = 0; i < 18; i++) {
            GameState.saveBuffer[i] = (byte) (i % 4);
        }
        GameState.storedScore = 0x123456789AL;
        GameState.unlockedFlags[99] = true;
        GameState.giftsOwned[39] = true;
        GameState.savedLives = 77;
        for (int i = 0; i < 57; i++) {
            GameState.careerStats[i] = (1L << 40) + i * 1000003L;
        }
        GameState.unlockedCount = 5;
        GameState.vibrating = true;
        GameState.dialogUsed[58] = true;
        GameState.hintsOff = true;
        GameState.showLevelHelp = false;
        GameState.waveIndex = -7;
        GameState.waveCount = 123456;
        GameState.phaseStart = 1L << 50;
        GameState.waveStart = 99L;
        GameState.soundReady = true;
        Play.call("saveRecord");
        // Copies taken before the restart: restart copies the load-time arrays back into place,
        // which would overwrite the values to compare against.
        short[] cells = GameState.cellStates.clone();
        byte[] levels = GameState.saveBuffer.clone();
        long[] stats = GameState.careerStats.clone();
        Play.restart();
        // The boot frames of the second run are the ones that load the record.
        Play.step(8);
        assertEquals(41, GameState.resumeCell);
        assertArrayEquals(cells, GameState.cellStates);
        assertArrayEquals(levels, GameState.saveBuffer);
        assertEquals(0x123456789AL, GameState.storedScore);
        assertTrue(GameState.unlockedFlags[99] && GameState.giftsOwned[39] && GameState.dialogUsed[58]);
        assertEquals(77, GameState.savedLives);
        assertArrayEquals(stats, GameState.careerStats);
        assertEquals(5, GameState.unlockedCount);
        assertTrue(!GameState.vibration && GameState.vibrating && GameState.hintsOff && !GameState.showLevelHelp);
        assertEquals(-7, GameState.waveIndex);
        assertEquals(123456, GameState.waveCount);
        assertEquals(1L << 50, GameState.phaseStart);
        assertEquals(99L, GameState.waveStart);
        assertTrue(GameState.soundReady);
    }

    @Test
    public void anotherFormatMarkerDiscardsTheRecord() throws Exception {
        Play.start();
        Play.step(8);
        GameState.cellStates[0] = 5;
        Play.call("saveRecord");
        RecordStore store = RecordStore.openRecordStore("BBD2", false);
        byte[] data = store.getRecord(1);
        // Changing the first byte to 7 gives the record a format marker other than the one
        // saveRecord writes.
        data[0] = 7;
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
        Play.call("loadRecord");
        // The record is discarded, so progress returns to zero and careerStats[17] returns to its
        // non-zero starting value instead of keeping anything saved.
        assertEquals(0, GameState.cellStates[0]);
        assertEquals(360000000L, GameState.careerStats[17]);
    }
}
