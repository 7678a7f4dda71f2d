package com.evlevan.ahmed;

/** The end of a lookup: the matching track's info, or null when nothing matched or the lookup failed. */
final class LookupResult {
	/**
	 * Null when nothing matched or the lookup failed, so callers test it first.
	 */
	final TrackInfo trackInfo;

	LookupResult(TrackInfo trackInfo) {
		this.trackInfo = trackInfo;
	}
}
