/*
 * Plays one sound at a time through MIDP media players, choosing among sound ids by enable flags
 * and a priority table. allocate must run first, since the other methods index its arrays.
 * loadSound then stores each sound's bytes and media type, and can build a prefetched player.
 * playSound filters a request and records it as pending in the single slot; startPending then
 * stops that slot's current player and starts the new sound. The slot arrays needsPlay, soundIds,
 * loopCounts and activePlayers are shared by all methods, and allocate gives them length one.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
	public static boolean bgmEnabled = false;
	public static boolean sfxEnabled = false;
	public static boolean[] needsPlay;
	public static int[] soundIds;
	public static int[] loopCounts;
	public static ByteArrayInputStream[] soundData;
	public static Player[] preparedPlayers;
	public static Player[] activePlayers;
	/**
	 * Indexed by sound id. A smaller value wins: a request replaces a started sound only when its
	 * value is below that sound's value. Value 3 marks sounds that are skipped while minor sounds
	 * are off.
	 */
	public static byte[] soundPriority = {
			4, 5, 5, 0, 2, 1, 1, 1, 1, 0, 1, 100, 0, 0, 0, 3, 3, 3, 3, 3, 3, 0, 3, 3, 0, 100
	};
	public static byte[] soundTypes;
	/**
	 * Indexed by media type with the top bit masked off, so type 2 selects "audio/midi".
	 */
	public static String[] mimeTypes = {
			"audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/mmf", "audio/amr"
	};
	// When set, players are created and prefetched as soon as sound data is loaded.
	public static boolean prefetchEnabled = false;

	public static void allocate(int count) {
		soundTypes = new byte[count];
		preparedPlayers = new Player[count];
		// Per-sound arrays get count entries, while slot arrays get a single entry, matching
		// currentSlot always returning 0.
		activePlayers = new Player[1];
		needsPlay = new boolean[1];
		soundIds = new int[1];
		loopCounts = new int[1];
		for (int slot = 0; slot < activePlayers.length; slot++) {
			needsPlay[slot] = false;
			soundIds[slot] = -1;
			loopCounts[slot] = 0;
		}

		soundData = new ByteArrayInputStream[count];
	}

	public static void loadSound(byte[] data, int index, int mediaType, boolean preload) {
		try {
			soundData[index] = null;
			soundData[index] = new ByteArrayInputStream(data);
			soundTypes[index] = (byte)mediaType;
			if (preload) {
				// A preloaded player is tied to this stream, and startPending reuses it for every
				// play until it is closed.
				preparedPlayers[index] = Manager.createPlayer(soundData[index], mimeTypes[mediaType & 0x7F]);
				preparedPlayers[index].realize();
				preparedPlayers[index].prefetch();
			}
		} catch (Exception ex) {
			return;
		}
	}

	public static int currentSlot() {
		return 0;
	}

	/**
	 * A queued request counts as playing before its player has started, for its own id.
	 */
	public static boolean isPlaying(int id) {
		int slot = currentSlot();
		if (needsPlay[slot]) {
			return soundIds[slot] == id;
		}
		Player p;
		if ((p = activePlayers[slot]) != null) {
			try {
				// The slot must also hold the same sound id.
				if (p.getState() != Player.STARTED || soundIds[slot] != id) {
					return false;
				}
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	public static boolean isSlotStarted(int slot) {
		if (needsPlay[slot]) {
			return true;
		}
		Player p;
		if ((p = activePlayers[slot]) != null) {
			try {
				if (p.getState() != Player.STARTED) {
					return false;
				}
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	public static void playSound(int id, int loops) {
		// Sound 12 is loaded on demand when the tables are missing, and the arrays are sized to
		// the priority table. The archive entry SoundTable.resourceIds[0][12] is read as MIDI.
		// Because i is reassigned inside the first argument, it is stored at the index equal to
		// that resource id.
		if (id == 12 && (soundData == null || preparedPlayers == null)) {
			allocate(soundPriority.length);
			GameWorld.openArchive("/snd", true);
			int i = 0;
			loadSound(GameWorld.readArchiveEntry(i = SoundTable.resourceIds[i][12]), i, 2, prefetchEnabled);
			GameWorld.closeArchive();
		}

		if (id < 0 || (soundData == null && preparedPlayers == null)) {
			return;
		}

		// Ids below 12 pass only when effects are on and the id is 3. Ids from 12 up need music
		// on, except 21 and 24, which also pass with effects alone.
		if (id < 12) {
			if (!sfxEnabled || id != 3) {
				return;
			}
		} else {
			if (!bgmEnabled) {
				if (!sfxEnabled || (id != 21 && id != 24)) {
					return;
				}
			}
		}

		if (!GameWorld.playMinorSounds && soundPriority[id] == 3) {
			return;
		}

		int slot;
		// Example: with id 0 (priority 4) started, a request for id 3 (priority 0) takes over,
		// because 0 >= 4 fails; the reverse request is dropped. A queued but unstarted request
		// counts as started here.
		if (isSlotStarted(slot = currentSlot())) {
			if (id == soundIds[slot]) {
				return;
			}

			if (soundIds[slot] >= 0 && soundPriority[id] >= soundPriority[soundIds[slot]]) {
				return;
			}
		}

		// Only the request is recorded here; startPending does the player work.
		loopCounts[slot] = loops;
		soundIds[slot] = id;
		needsPlay[slot] = true;
		startPending();
	}

	private static void startPending() {
		if (activePlayers == null) {
			return;
		}
		for (int i = 0; i < activePlayers.length; i++) {
			if (!needsPlay[i]) {
				continue;
			}
			// Failing any of these checks returns with needsPlay still set, so the request stays
			// queued.
			if (soundIds[i] < 0) {
				return;
			}

			if (soundIds[i] < 12) {
				if (!sfxEnabled) {
					return;
				}
			} else {
				if (!bgmEnabled) {
					if (!sfxEnabled || (soundIds[i] != 21 && soundIds[i] != 24)) {
						return;
					}
				}
			}
			stopPlayer(i);
			// The flag clears before the try, so if creating or starting the player throws, this
			// request is dropped and the loop moves to the next slot.
			needsPlay[i] = false;
			try {
				byte type = soundTypes[soundIds[i]];
				Player p = null;
				// A prepared player closed by an earlier stop is replaced by a new one.
				if (preparedPlayers[soundIds[i]] != null && preparedPlayers[soundIds[i]].getState() != Player.CLOSED) {
					p = preparedPlayers[soundIds[i]];
				} else {
					try {
						// Rewinds the shared stream so the new player reads the sound from its
						// first byte.
						soundData[soundIds[i]].reset();
					} catch (Exception ex) {
						System.out.println("??? error" + ex);
					}
					p = Manager.createPlayer(soundData[soundIds[i]], mimeTypes[type & 0x7F]);
					// Kept before realize, so a player that fails to start is closed by the next stop.
					activePlayers[i] = p;
					p.realize();
					p.prefetch();
				}

				activePlayers[i] = p;
				// Id 12 keeps its player's default loop count; other ids use the requested loops.
				if (soundIds[i] != 12) {
					p.setLoopCount(loopCounts[i]);
				}
				p.start();

				return;
			} catch (Exception ex) {
				continue;
			}
		}
	}

	public static void stopPlayer(int slot) {
		if (activePlayers[slot] != null) {
			try {
				activePlayers[slot].stop();
				try {
					// Waits 100 ms between stop and release. An exception in any step leaves the
					// player referenced in the slot.
					Thread.sleep(100L);
				} catch (Exception ex) {
					System.out.println("cGame: run: Thread Sleep Exception");
				}

				activePlayers[slot].deallocate();

				activePlayers[slot].close();

				activePlayers[slot] = null;
			} catch (Exception ex) {
				return;
			}
		}
	}

	public static void stopAll() {
		for (int i = 0; i < activePlayers.length; i++)
			stopPlayer(i);
		// Clears the queued request as well, so startPending cannot restart it.
		for (int i = 0; i < activePlayers.length; i++) {
			needsPlay[i] = false;
			soundIds[i] = -1;
			loopCounts[i] = 0;
		}
	}
}
