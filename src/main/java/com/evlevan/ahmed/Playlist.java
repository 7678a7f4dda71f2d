/*
 * Holds a playlist's fields, with its tracks as four parallel arrays, and two helpers around it.
 * PlaylistBuilder grows the track arrays with expand; once cancel is set, later expands change
 * nothing, and build passes the builder's fields to the Playlist constructor. PlaylistStorage
 * writes those fields to a private app file in one fixed order and reads them back in the same
 * order. load must run before read, because load opens the stream that read consumes and finish
 * closes. Both helpers keep their state in volatile fields so that another thread can poll it.
 */
package com.evlevan.ahmed;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A playlist: its id, title and folder, its tracks as parallel arrays (files, titles, descriptions
 * and track types) and its description, language, category and version.
 */
public class Playlist {

	/**
	 * States shared by the builder and storage. Each starts PENDING and turns RUNNING when an
	 * expand, load or save starts. For storage, a load that is not cancelled stays RUNNING until
	 * read ends.
	 */
	private static final int PENDING = 0;
	private static final int RUNNING = 1;
	private static final int FINISHED = 2;

	public final String id;
	public final String title;
	public final String folder;
	public final String[] files;
	public final String[] titles;
	public final String[] descriptions;
	public final String[] trackTypes;
	public final String description;
	public final String language;
	public final String category;
	public final String version;

	/**
	 * The arrays are taken by reference, so the playlist and its builder share them.
	 */
	Playlist(PlaylistBuilder builder) {
		id = builder.id;
		title = builder.title;
		folder = builder.folder;
		files = builder.files;
		titles = builder.titles;
		descriptions = builder.descriptions;
		trackTypes = builder.trackTypes;
		description = builder.description;
		language = builder.language;
		category = builder.category;
		version = builder.version;
	}

	/**
	 * Builds a playlist, appending tracks with {@link #expand}; {@link #cancel()} stops an expansion.
	 */
	public static class PlaylistBuilder {
		private final String id;
		private final String title;
		public String folder;
		public String[] files;
		public String[] titles;
		public String[] descriptions;
		public String[] trackTypes;
		public String description;
		public String language;
		public String category;
		public String version;
		private volatile boolean cancelled;
		private volatile int state = PENDING;

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Appends the tracks given as four parallel arrays to the ones the builder holds. */
		public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// The state ends FINISHED even when the expand was cancelled, so a cancelled expand
			// never reads as pending.
			state = RUNNING;
			if (!cancelled) {
				this.files = append(this.files, files);
				this.titles = append(this.titles, titles);
				this.descriptions = append(this.descriptions, descriptions);
				this.trackTypes = append(this.trackTypes, trackTypes);
			}
			state = FINISHED;
			return this;
		}

		/**
		 * A null side returns the other array itself, uncopied. For example, a held array of
		 * length 2 and an added array of length 3 give a new array of 5, with the added elements
		 * at indexes 2 to 4.
		 */
		private static String[] append(String[] held, String[] added) {
			if (held == null)
				return added;
			if (added == null)
				return held;
			String[] result = new String[held.length + added.length];
			System.arraycopy(held, 0, result, 0, held.length);
			System.arraycopy(added, 0, result, held.length, added.length);
			return result;
		}

		public Playlist build() {
			return new Playlist(this);
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return state == RUNNING;
		}

		public boolean isPending() {
			return state == PENDING;
		}
	}

	/**
	 * Loads a playlist from, or saves one to, a file of the app's: {@link #load} opens the file and
	 * reads when it was written, then {@link #read} reads the playlist, checking {@link #stopReason}
	 * as it goes.
	 */
	public static class PlaylistStorage {
		public enum StopReason {
			NONE,
			CANCELLED
		}

		/**
		 * Set from another thread to cancel. readArray checks it before each element, and read
		 * then returns null.
		 */
		public volatile StopReason stopReason = StopReason.NONE;
		/** When the file was written, in milliseconds since the epoch. */
		public long lastModified;
		private final Playlist playlist;
		private DataInputStream in;
		private volatile int state = PENDING;

		public PlaylistStorage() {
			this(null);
		}

		/**
		 * save writes the playlist held here, so it needs this constructor; the no-argument one
		 * serves loading.
		 */
		public PlaylistStorage(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String filename) throws IOException {
			state = RUNNING;
			try {
				// getFileStreamPath resolves the name in the app's private files directory, the
				// same place openFileOutput in save writes to.
				File file = context.getFileStreamPath(filename);
				if (!file.isFile())
					throw new FileNotFoundException(file.getPath());
				lastModified = file.lastModified();
				in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			} catch (IOException e) {
				state = FINISHED;
				throw e;
			}
			if (isCancelled())
				finish();
		}

		/** @return The playlist, or null if reading was cancelled. */
		public Playlist read(Context context) throws IOException {
			try {
				// Fields are read in exactly the order save writes them: id, title, folder,
				// description, language, category and version, then the four track arrays.
				PlaylistBuilder builder = new PlaylistBuilder(readString(), readString());
				builder.folder = readString();
				builder.description = readString();
				builder.language = readString();
				builder.category = readString();
				builder.version = readString();
				builder.files = readArray();
				builder.titles = readArray();
				builder.descriptions = readArray();
				builder.trackTypes = readArray();
				// A cancel can leave arrays half filled; returning null keeps them out of any
				// playlist.
				return isCancelled() ? null : builder.build();
			} finally {
				// Closes the stream whether reading ends normally, by a cancel, or by an exception
				// such as EOFException from a truncated file.
				finish();
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = RUNNING;
			// MODE_PRIVATE replaces any existing file of that name. try-with-resources flushes and
			// closes the stream even when a write fails.
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				for (String value : new String[] {playlist.id, playlist.title, playlist.folder, playlist.description,
						playlist.language, playlist.category, playlist.version}) {
					writeString(out, value);
				}
				for (String[] values : new String[][] {playlist.files, playlist.titles, playlist.descriptions, playlist.trackTypes}) {
					// Each array is written as its length, or -1 for null, followed by its
					// elements. For example, {"a", null} becomes 2, true, "a", false.
					out.writeInt(values == null ? -1 : values.length);
					for (int i = 0; values != null && i < values.length; i++) {
						writeString(out, values[i]);
					}
				}
			} finally {
				state = FINISHED;
			}
		}

		private static void writeString(DataOutputStream out, String value) throws IOException {
			// The presence flag lets a null survive the round trip. writeUTF cannot write null and
			// throws on a string over 65535 encoded bytes.
			out.writeBoolean(value != null);
			if (value != null)
				out.writeUTF(value);
		}

		private String readString() throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}

		private String[] readArray() throws IOException {
			int length = in.readInt();
			// A negative length stands for a null array; the loop then does not run, so null is
			// returned.
			String[] values = length < 0 ? null : new String[length];
			for (int i = 0; i < length && !isCancelled(); i++) {
				values[i] = readString();
			}
			return values;
		}

		private void finish() throws IOException {
			// The state is set before closing, so it still ends FINISHED if close throws.
			state = FINISHED;
			if (in != null)
				in.close();
		}

		public boolean isCancelled() {
			return stopReason == StopReason.CANCELLED;
		}

		public boolean isRunning() {
			return state == RUNNING;
		}

		public boolean isPending() {
			return state == PENDING;
		}

		public boolean isFinished() {
			return state == FINISHED;
		}
	}
}
