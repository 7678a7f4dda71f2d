package com.evlevan.ahmed;

/** An audio track to play: its name and its URL. */
final class AudioItem {
	/**
	 * When the main activity builds an item from a URI, the name is the URI's last path segment.
	 */
	final String name;
	final String url;

	AudioItem(String name, String url) {
		this.name = name;
		this.url = url;
	}
}
