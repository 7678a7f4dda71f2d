package com.evlevan.ahmed;

/** What the lookup server knows of a track. */
final class TrackInfo {
	/**
	 * Any field may be empty when the server sends an empty field.
	 */
	final String artist;
	final String album;
	final String genre;

	TrackInfo(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
