/*
 * Reads 35 bytes of MIDI, loads them into SoundManager slots and follows player slot 0 through a
 * sound's lifecycle. playPendingSounds starts the requested sound, and a request with equal
 * priority leaves it running. stopAll then closes the player and clears the slot, and a sound
 * loaded with the last argument true can still be played again after each stop. playSound only
 * marks the request, and playPendingSounds then starts it.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Midp.class)
public class SoundManagerTest {
    @Test
    public void playsALoadedSoundAndStopsIt() throws Exception {
        // readFully fails unless the resource holds at least these 35 bytes.
        InputStream in = "a".getClass().getResourceAsStream("/tone.mid");
        byte[] midi = new byte[35];
        new DataInputStream(in).readFully(midi);
        SoundManager.initChannels(26);
        SoundManager.loadSound(midi, 12, 2, SoundManager.priorities[12], false);
        SoundManager.longSoundsEnabled = true;

        SoundManager.playSound(12, 1);
        SoundManager.playPendingSounds();
        Player player = SoundManager.players[0];
        assertEquals(Player.STARTED, player.getState());
        assertTrue(SoundManager.isSoundPlaying(12));

        // equal priority value: the running sound is kept
        SoundManager.playSound(13, 1);
        // No play is queued, so the request did not take over slot 0.
        assertFalse(SoundManager.pendingPlay[0]);

        SoundManager.stopAll();
        assertNull(SoundManager.players[0]);
        assertEquals(Player.CLOSED, player.getState());
        assertFalse(SoundManager.isSoundPlaying(12));

        // a preloaded sound plays again after a stop has closed its player
        SoundManager.loadSound(midi, 13, 2, SoundManager.priorities[13], true);
        // Two rounds: the second shows the sound starts again even though the first stopAll closed
        // its player.
        for (int i = 0; i < 2; i++) {
            SoundManager.playSound(13, 1);
            SoundManager.playPendingSounds();
            assertEquals(Player.STARTED, SoundManager.players[0].getState());
            SoundManager.stopAll();
        }
    }
}
