package com.evlevan.ahmed;

/**
 * The player's side of the playlist managers: it keeps the playlist that the player is to play.
 */
public class AudioService {

	/**
	 * Volatile, so a playlist set on one thread is seen by readers on every other thread.
	 */
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
