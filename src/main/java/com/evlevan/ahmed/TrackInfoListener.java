/*
 * A callback given one TrackInfo: an artist, an album and a genre.
 */
package com.evlevan.ahmed;

interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
