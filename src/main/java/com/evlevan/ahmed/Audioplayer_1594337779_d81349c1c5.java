/*
 * The screen ties two flows together through fields it shares with its nested classes. In onCreate
 * it registers a receiver for the playlist manager's error broadcasts and asks that manager to
 * load the playlist file. If it was opened on a URI, it starts a lookup of that URI on a new
 * thread. The lookup's SearchListener runs on that thread and either records an error in
 * lookupError or calls onSearchComplete. onSearchComplete posts one of three runnables to the main
 * thread, which fill the track fields, redraw the labels and icon and show a dialog.
 */
package com.evlevan.ahmed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The main screen. Opened on an audio URL, it looks the track up on the lookup server and shows
 * its info in dialog 2 (dialog 3 while it looks). It loads the playlist through the playlist
 * manager and shows that manager's errors as a playlist alert.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1594337779_d81349c1c5 extends Activity {

	/**
	 * Ids for the managed dialogs used with showDialog and removeDialog; TRACK_INFO and
	 * PLAYLIST_ALERT share one AlertDialog shape in onCreateDialog and differ only in title and
	 * message.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOOKING_UP = 3;
	private static final int DIALOG_PLAYLIST_ALERT = 4;
	/**
	 * The file name handed to the playlist manager's load intent in onCreate.
	 */
	static final String PLAYLIST_FILENAME = "playlist";
	/** The default shared preference that overrides the lookup server's address in the resources. */
	static final String PREF_LOOKUP_SERVER = "lookup_server";

	/**
	 * Written by SearchListener on the lookup thread and cleared by lookUp before each lookup;
	 * when it is non-null, onSearchComplete shows the error toast even if a result also arrived.
	 */
	String lookupError;
	/**
	 * These six fields are the screen's state; displayAlbum shows the first three, and
	 * onPrepareDialog formats all six into the track info text.
	 */
	String mediaName = "";
	String artist = "";
	String album = "";
	String genre = "";
	String year = "";
	String mediaUrl = "";
	/**
	 * Picks the icon's tint in setColorIconColors: info_loaded when true, info_missing otherwise.
	 */
	boolean infoLoaded;
	/**
	 * Set by the receiver before showDialog, because onPrepareDialog reads it to fill the alert.
	 */
	private String playlistAlert = "";

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The status extra is formatted into the playlist_alert string.
			playlistAlert = getString(R.string.playlist_alert, intent.getStringExtra(Audioplayer_1594337779_d81349c1c5_PlaylistManager.DATA_STATUS));
			showDialog(DIALOG_PLAYLIST_ALERT);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// One receiver takes both the error and the not-loaded broadcasts; adding CATEGORY_DEFAULT
		// lets broadcasts that carry that category match the filter.
		IntentFilter filter = new IntentFilter(Audioplayer_1594337779_d81349c1c5_PlaylistManager.BROADCAST_ERROR);
		filter.addAction(Audioplayer_1594337779_d81349c1c5_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load is started, so a failure broadcast from that load finds a
		// receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1594337779_d81349c1c5_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		// At start the fields are empty and infoLoaded is false, so this shows blank labels and
		// the missing-info tint.
		displayAlbum();
		setColorIconColors();
		Uri uri = getIntent().getData();
		// The last path segment is the name that is searched; the full URI is kept as the item's
		// URL.
		if (uri != null && uri.getLastPathSegment() != null) {
			lookUp(new AudioItem(uri.getLastPathSegment(), uri.toString()));
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	private void lookUp(final AudioItem item) {
		// Cleared first so that an error from an earlier lookup does not decide this one's
		// outcome.
		lookupError = null;
		showDialog(DIALOG_LOOKING_UP);
		// The preference, when set, overrides the server address from the resources.
		String server = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_LOOKUP_SERVER, getString(R.string.lookup_server_url));
		final RemoteLookup remoteLookup = new RemoteLookup(server);
		// The network lookup runs off the main thread; SearchListener's callbacks run on this
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				remoteLookup.lookup(item.name, new SearchListener(Audioplayer_1594337779_d81349c1c5.this, item));
			}
		}).start();
	}

	/** Called on the lookup's thread when it ends; shows the outcome on the main thread. */
	void onSearchComplete(AudioItem item, final LookupResult result) {
		if (lookupError != null) {
			runOnUiThread(new LookupErrorDisplay(this));
		} else if (result != null && result.trackInfo != null) {
			// The listener is built here but onTrackInfo runs on the main thread through
			// runOnUiThread.
			final TrackInfoListener listener = new TrackInfoDisplay(this, item);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onTrackInfo(result.trackInfo);
				}
			});
		} else {
			// Reached when the result is null or has no trackInfo.
			runOnUiThread(new NoTrackInfoDisplay(this, item));
		}
	}

	void clearPlaylistAlerts() {
		// removeDialog discards the cached alert, so a later showDialog builds it afresh.
		removeDialog(DIALOG_PLAYLIST_ALERT);
	}

	void displayAlbum() {
		((TextView) findViewById(R.id.media_name)).setText(mediaName);
		((TextView) findViewById(R.id.artist)).setText(artist);
		((TextView) findViewById(R.id.album)).setText(album);
	}

	void setColorIconColors() {
		int color = getResources().getColor(infoLoaded ? R.color.info_loaded : R.color.info_missing);
		((ImageView) findViewById(R.id.icon)).setColorFilter(color);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// The empty message makes the AlertDialog create its message view, which onPrepareDialog
		// then fills before each showing.
		case DIALOG_TRACK_INFO:
		case DIALOG_PLAYLIST_ALERT:
			return new AlertDialog.Builder(this)
					.setTitle(id == DIALOG_TRACK_INFO ? R.string.track_info : R.string.playlist)
					.setMessage("")
					.setPositiveButton(android.R.string.ok, null)
					.create();
		case DIALOG_LOOKING_UP:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.looking_up));
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs before every showDialog, while onCreateDialog runs once per id
		// until removeDialog, so the text always reflects the current fields.
		if (id == DIALOG_TRACK_INFO) {
			((AlertDialog) dialog).setMessage(getString(R.string.track_info_text, mediaName, artist, album, genre, year, mediaUrl));
		} else if (id == DIALOG_PLAYLIST_ALERT) {
			((AlertDialog) dialog).setMessage(playlistAlert);
		}
	}

	/** Hears the lookup's outcome on its thread and hands it to the activity. */
	static final class SearchListener implements RemoteLookup.LookupListener {

		SearchListener(Audioplayer_1594337779_d81349c1c5 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onLookupResult(LookupResult result) {
			// onLookupError, if called earlier, has already set lookupError, which
			// onSearchComplete checks first.
			activity.onSearchComplete(item, result);
		}

		final Audioplayer_1594337779_d81349c1c5 activity;
		final AudioItem item;

		@Override
		public final void onLookupError(String message, int code) {
			// Only ERROR_ANSWER and ERROR_CONNECTION record the message; any other error code is
			// ignored.
			if (code == RemoteLookup.ERROR_ANSWER || code == RemoteLookup.ERROR_CONNECTION)
				activity.lookupError = message;
		}

	}

	/** Shows the item with the track info that the lookup found. */
	static final class TrackInfoDisplay implements TrackInfoListener {

		TrackInfoDisplay(Audioplayer_1594337779_d81349c1c5 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// The looking-up dialog is removed before the track info dialog is shown, replacing one
			// with the other.
			activity.removeDialog(DIALOG_LOOKING_UP);
			activity.clearPlaylistAlerts();
			activity.mediaName = item.name;
			// onSearchComplete only passes a non-null trackInfo; the null branch blanks the fields
			// instead.
			if (trackInfo != null) {
				activity.artist = trackInfo.artist;
				activity.album = trackInfo.album;
				activity.genre = trackInfo.genre;
			} else {
				activity.artist = "";
				activity.album = "";
				activity.genre = "";
			}
			// The year is always cleared, because the lookup does not supply it here.
			activity.year = "";
			activity.mediaUrl = item.url;
			activity.displayAlbum();
			activity.infoLoaded = true;
			activity.setColorIconColors();
			activity.showDialog(DIALOG_TRACK_INFO);
		}

		final Audioplayer_1594337779_d81349c1c5 activity;
		final AudioItem item;
	}

	/** Shows the item without metadata when the lookup found no match. */
	static final class NoTrackInfoDisplay implements Runnable {

		NoTrackInfoDisplay(Audioplayer_1594337779_d81349c1c5 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			// Same steps as TrackInfoDisplay with all metadata blank, so the dialog shows only the
			// name and URL.
			activity.removeDialog(DIALOG_LOOKING_UP);
			activity.clearPlaylistAlerts();
			activity.setColorIconColors();
			activity.mediaName = item.name;
			activity.artist = "";
			activity.album = "";
			activity.genre = "";
			activity.year = "";
			activity.mediaUrl = item.url;
			activity.displayAlbum();
			activity.infoLoaded = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		}

		final Audioplayer_1594337779_d81349c1c5 activity;
		final AudioItem item;
	}

	/** Tells the user that the lookup failed. */
	static final class LookupErrorDisplay implements Runnable {

		LookupErrorDisplay(Audioplayer_1594337779_d81349c1c5 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// Only the progress dialog goes away; the fields and labels keep their earlier values.
			activity.removeDialog(DIALOG_LOOKING_UP);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final Audioplayer_1594337779_d81349c1c5 activity;
	}
}
