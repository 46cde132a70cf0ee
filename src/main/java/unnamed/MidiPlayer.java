/*
 * Plays one MIDI track at a time from a static set of players loaded from resource files.
 * loadPlayers replaces any existing set and realizes each player. play stops everything before
 * starting the chosen track. Three application properties decide whether tracks are deallocated,
 * prefetched or rewound on play.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class MidiPlayer {
	private static Player[] players = null;
	private static boolean prefetchEnabled, resetMediaTimeBeforePlay, deallocateBeforePlay;
	private static boolean muted = false, loaded = false;
	private static byte currentIndex = -1;

	private static final void readAppProperties(MIDlet midlet) {
		if (midlet != null) {
			String val = null;
			// A flag is on when its property contains "true" anywhere; a missing property leaves
			// it off.
			prefetchEnabled = (val = midlet.getAppProperty("PREFETCH")) != null && val.indexOf("true") >= 0;
			deallocateBeforePlay = (val = midlet.getAppProperty("DEALLOC_ALL_BEFORE_PLAY")) != null && val.indexOf("true") >= 0;
			resetMediaTimeBeforePlay = (val = midlet.getAppProperty("RESET_MEDIA_TIME_BEFORE_PLAY")) != null && val.indexOf("true") >= 0;
		}
	}

	public static final boolean loadPlayers(MIDlet midlet, String[] files) {
		// A null list leaves the players untouched and returns the current loaded state.
		if (files != null) {
			readAppProperties(midlet);
			// Existing players are closed before being replaced.
			unloadAll();
			try {
				InputStream is = null;
				players = new Player[files.length];
				for (int i = 0; i < players.length; i++) {
					is = files.getClass().getResourceAsStream(files[i]);
					players[i] = Manager.createPlayer(is, "audio/midi");
					players[i].realize();
				}
				currentIndex = -1;
				loaded = true;
			} catch (Exception e) {
				// A failure on any file discards the whole set.
				unloadAll();
				loaded = false;
			}
		}
		return loaded;
	}

	public static final void play(byte index, int loopCount) {
		try {
			// When nothing is loaded, players is null and the exception lands in the empty catch,
			// so the call does nothing; muting does the same.
			if (!muted && index >= 0 && index < players.length) {
				Player player = players[index];
				stopAll();
				// Deallocation and prefetch happen only when switching to a different track;
				// replaying the current one just restarts it.
				if (index != currentIndex) {
					if (deallocateBeforePlay)
						deallocateAll();
					if (prefetchEnabled)
						player.prefetch();
				}
				if (resetMediaTimeBeforePlay)
					player.setMediaTime(0L);
				player.setLoopCount(loopCount);
				player.start();
				currentIndex = index;
			}
		} catch (Exception e) {
		}
	}

	private static void stopPlayer(byte index) {
		if (index >= 0 && index < players.length) {
			// Each stop failure is ignored so the remaining players are still stopped.
			try {
				players[index].stop();
			} catch (Exception e) {
			}
		}
	}

	public static final void stopAll() {
		if (players != null) {
			for (int i = 0; i < players.length; i++) {
				stopPlayer((byte) i);
			}
		}
	}

	private static final void deallocateAll() {
		if (players != null) {
			stopAll();
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					players[i].deallocate();
				}
			}
		}
	}

	public static final void unloadAll() {
		if (players != null) {
			stopAll();
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					players[i].close();
				}
				players[i] = null;
			}
			players = null;
		}
		// With currentIndex at -1, the next play treats any track as a switch.
		currentIndex = -1;
		loaded = false;
	}

	public static final void setMuted(boolean b) {
		muted = b;
		// Unmuting doesn't restart the stopped track.
		if (b)
			stopAll();
	}

	public static final boolean isLoaded() {
		return loaded;
	}

	public static final int getPlayerCount() {
		if (players != null)
			return players.length;
		else
			return 0;
	}

}
