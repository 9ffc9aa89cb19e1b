/*
 * Queues and plays sound effects through MIDP media players, with every sound routed to a single
 * channel. loadSound keeps each sound's bytes in a stream and can build a ready player for it up
 * front. playSound only records a request for the channel, subject to the short/long enable flags
 * and to priorities. playPendingSounds later stops the channel's current player and starts the
 * requested sound, reusing a preloaded player or creating one from the stream. initChannels must
 * run before any other method, since it creates all the arrays, and stopAll closes players and
 * clears the requests.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class SoundManager {
    /**
     * Sounds with ids 12 and up play only when this is set; ids below 12 depend on
     * shortSoundsEnabled instead.
     */
    static boolean longSoundsEnabled = false;
    static boolean shortSoundsEnabled = false;
    static boolean enabled = true;
    static boolean[] pendingPlay;
    static int[] playingSoundIds;
    static int[] loopCounts;
    static ByteArrayInputStream[] streams;
    static Player[] preloadedPlayers;
    static Player[] players;
    static boolean[] suspended;
    static long timestamp = 0;
    /**
     * Indexed by sound id, and a smaller value wins: a new sound replaces a started one only when
     * its value is lower, so id 3 (0) can cut off id 0 (4), while id 11 or 25 (100) never
     * interrupts a sound whose id is known.
     */
    static byte[] priorities = {4, 5, 5, 0, 2, 1, 1, 1, 1, 0, 1, 100, 0, 0, 0, 3, 3, 3, 3, 3, 3, 0, 3, 3, 0, 100};
    static byte[] mediaTypes;
    static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/mmf", "audio/amr"};
    static boolean ready = true;
    static boolean preloadSounds = false;

    /**
     * numChannels sizes the per-sound tables (streams, media types, preloaded players), so it is
     * the number of sound ids; the per-channel tables get one slot because channelOf maps every
     * sound to channel 0.
     */
    static final void initChannels(int numChannels) {
        mediaTypes = new byte[numChannels];
        preloadedPlayers = new Player[numChannels];
        players = new Player[1];
        pendingPlay = new boolean[1];
        playingSoundIds = new int[1];
        loopCounts = new int[1];
        suspended = new boolean[1];
        for (int channel = 0; channel < players.length; channel++) {
            pendingPlay[channel] = false;
            playingSoundIds[channel] = -1;
            loopCounts[channel] = 0;
        }
        streams = new ByteArrayInputStream[numChannels];
    }

    static final void loadSound(byte[] sound, int soundId, int mediaType, int priority, boolean preload) {
        try {
            // The stream is stored before any player is built, so a failed preload still leaves
            // the bytes for playPendingSounds to reset and reread.
            streams[soundId] = new ByteArrayInputStream(sound);
            mediaTypes[soundId] = (byte) mediaType;
            if (preload) {
                // the high bit of the media type is a flag, the rest indexes the MIME table
                preloadedPlayers[soundId] = Manager.createPlayer(streams[soundId], mimeTypes[mediaType & 0x7f]);
                preloadedPlayers[soundId].realize();
                preloadedPlayers[soundId].prefetch();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Every media type maps to channel 0, matching the single-slot per-channel arrays.
     */
    static final int channelOf(int mediaType) {
        return 0;
    }

    static final boolean isSoundPlaying(int soundId) {
        int channel = channelOf(mediaTypes[soundId]);
        // A requested but not yet started sound already counts as playing, so repeated requests in
        // the same frame are ignored; a different pending sound does not.
        if (pendingPlay[channel]) {
            return playingSoundIds[channel] == soundId;
        }
        Player player = players[channel];
        if (player != null) {
            try {
                if (player.getState() != Player.STARTED || playingSoundIds[channel] != soundId) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Unlike isSoundPlaying, any pending or started sound counts here, whichever id it has.
     */
    static final boolean isChannelStarted(int channel) {
        if (pendingPlay[channel]) {
            return true;
        }
        Player player = players[channel];
        if (player != null) {
            try {
                if (player.getState() != Player.STARTED) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Records a request only; nothing starts until playPendingSounds runs. loopCount is later
     * passed to Player.setLoopCount, where -1 repeats without end.
     */
    static final void playSound(int soundId, int loopCount) {
        if (soundId >= 0 && (streams != null || preloadedPlayers != null)) {
            if (soundId < 12) {
                if (!shortSoundsEnabled) {
                    return;
                }
            } else if (!longSoundsEnabled) {
                return;
            }
            int channel = channelOf(mediaTypes[soundId]);
            // An idle or stopped channel accepts any request; a busy one keeps its sound unless
            // the new one has a lower priority value.
            if (isChannelStarted(channel)) {
                if (soundId == playingSoundIds[channel]) {
                    return;
                }
                if (playingSoundIds[channel] >= 0 && priorities[soundId] >= priorities[playingSoundIds[channel]]) {
                    return;
                }
            }
            // When the channel was only pending, this overwrites the earlier request, which then
            // never starts.
            loopCounts[channel] = loopCount;
            playingSoundIds[channel] = soundId;
            pendingPlay[channel] = true;
            System.out.println(" ----play sound id==========  " + soundId);
        }
    }

    /**
     * Starts at most one request per call, returning right after the first successful start; a
     * request whose sound group is disabled ends the scan and stays pending for a later call.
     */
    static final void playPendingSounds() {
        boolean playedSound = false;
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                if (pendingPlay[i]) {
                    if (playingSoundIds[i] < 0) {
                        return;
                    }
                    if (playingSoundIds[i] < 12) {
                        if (!shortSoundsEnabled) {
                            return;
                        }
                    } else if (!longSoundsEnabled) {
                        return;
                    }
                    if (!playedSound) {
                        // playedSound is never set, so the channel's current player is always
                        // stopped and closed before the new one starts.
                        stopPlayer(i);
                    }
                    // Cleared before the attempt, so a sound that fails to start is dropped rather
                    // than retried, and the scan moves on to the next channel.
                    pendingPlay[i] = false;
                    try {
                        byte mediaType = mediaTypes[playingSoundIds[i]];
                        Player player;
                        // A preloaded player closed by an earlier stop is replaced by a new one.
                        if (preloadedPlayers[playingSoundIds[i]] != null && preloadedPlayers[playingSoundIds[i]].getState() != Player.CLOSED) {
                            player = preloadedPlayers[playingSoundIds[i]];

                        } else {
                            // Reset rewinds the stream to its start, since an earlier player may
                            // have read it to the end.
                            streams[playingSoundIds[i]].reset();
                            player = Manager.createPlayer(streams[playingSoundIds[i]], mimeTypes[mediaType & 0x7f]);
                            // Kept before realize, so a player that fails to start is closed by the next stop.
                            players[i] = player;
                            player.realize();
                            player.prefetch();
                        }
                        players[i] = player;
                        player.setLoopCount(loopCounts[i]);

                        player.start();
                        return;
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * If any step throws, the reference stays set and the next call repeats the whole stop,
     * deallocate and close sequence.
     */
    public static final void stopPlayer(int channel) {
        if (players[channel] != null) {
            try {
                players[channel].stop();
                players[channel].deallocate();
                players[channel].close();
                players[channel] = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Players are closed first, then the request state is cleared, so isSoundPlaying and playSound
     * see an idle channel with no current id.
     */
    public static final void stopAll() {
        for (int i = 0; i < players.length; i++) {
            stopPlayer(i);
        }
        for (int i = 0; i < players.length; i++) {
            pendingPlay[i] = false;
            playingSoundIds[i] = -1;
            loopCounts[i] = 0;
        }
    }
}
