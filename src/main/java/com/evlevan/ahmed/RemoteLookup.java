package com.evlevan.ahmed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Looks a track up by name on the lookup server: GET SERVER/lookup?name=NAME answers with the
 * matching tracks, one a line as name, artist, album and genre separated by tabs.
 */
final class RemoteLookup {
	/** The server cannot be reached or read. */
	static final int ERROR_CONNECTION = -1;
	/** The server's answer cannot be understood. */
	static final int ERROR_ANSWER = -3;
	/**
	 * Applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT_MILLIS = 10000;

	interface LookupListener {
		void onLookupResult(LookupResult result);

		void onLookupError(String message, int code);
	}

	private final String serverUrl;

	RemoteLookup(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
	 * Blocks until the server answers, so it is called off the main thread. A failure is told to
	 * onLookupError; every lookup ends with onLookupResult.
	 */
	void lookup(String name, LookupListener listener) {
		TrackInfo trackInfo = null;
		try {
			// URLEncoder encodes the name as a form value, so a space becomes '+'.
			HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/lookup?name=" + URLEncoder.encode(name, "UTF-8")).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				// Any status but 200 is an answer error, and the lookup still ends with a null
				// result.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					listener.onLookupError("HTTP " + connection.getResponseCode(), ERROR_ANSWER);
				} else {
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					// Only the first line is used; an empty answer means no match, not an error.
					String line = reader.readLine();
					// Limit -1 keeps trailing empty fields, so "a\tb\tc\t" still splits into four,
					// with an empty genre.
					String[] fields = line == null ? new String[0] : line.split("\t", -1);
					if (fields.length == 4) {
						// fields[0] repeats the name and is not kept.
						trackInfo = new TrackInfo(fields[1], fields[2], fields[3]);
					} else if (line != null && line.length() > 0) {
						listener.onLookupError("Unexpected answer: " + line, ERROR_ANSWER);
					}
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// getMessage may be null, and valueOf turns that into "null".
			listener.onLookupError(String.valueOf(e.getMessage()), ERROR_CONNECTION);
		}
		// Reached after errors too, with a null track info.
		listener.onLookupResult(new LookupResult(trackInfo));
	}
}
