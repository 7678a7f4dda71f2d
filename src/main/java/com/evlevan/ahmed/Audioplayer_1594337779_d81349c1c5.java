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

/**
 * The main screen. Opened on an audio URL, it looks the track up on the lookup server and shows
 * its info in dialog 2 (dialog 3 while it looks). It loads the playlist through the playlist
 * manager and shows that manager's errors as a playlist alert.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1594337779_d81349c1c5 extends Activity {

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOOKING_UP = 3;
	private static final int DIALOG_PLAYLIST_ALERT = 4;
	static final String PLAYLIST_FILENAME = "playlist";
	/** The default shared preference that overrides the lookup server's address in the resources. */
	static final String PREF_LOOKUP_SERVER = "lookup_server";

	String lookupError;
	String mediaName = "";
	String artist = "";
	String album = "";
	String genre = "";
	String year = "";
	String mediaUrl = "";
	boolean infoLoaded;
	private String playlistAlert = "";

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			playlistAlert = getString(R.string.playlist_alert, intent.getStringExtra(Audioplayer_1594337779_d81349c1c5_PlaylistManager.DATA_STATUS));
			showDialog(DIALOG_PLAYLIST_ALERT);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		IntentFilter filter = new IntentFilter(Audioplayer_1594337779_d81349c1c5_PlaylistManager.BROADCAST_ERROR);
		filter.addAction(Audioplayer_1594337779_d81349c1c5_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1594337779_d81349c1c5_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		displayAlbum();
		setColorIconColors();
		Uri uri = getIntent().getData();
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
		lookupError = null;
		showDialog(DIALOG_LOOKING_UP);
		String server = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_LOOKUP_SERVER, getString(R.string.lookup_server_url));
		final RemoteLookup remoteLookup = new RemoteLookup(server);
		new Thread(new Runnable() {
			@Override
			public void run() {
				remoteLookup.lookup(item.name, new Audioplayer_1594337779_d81349c1c5$16(Audioplayer_1594337779_d81349c1c5.this, item));
			}
		}).start();
	}

	/** Called on the lookup's thread when it ends; shows the outcome on the main thread. */
	void onSearchComplete(AudioItem item, final LookupResult result) {
		if (lookupError != null) {
			runOnUiThread(new Audioplayer_1594337779_d81349c1c5$19(this));
		} else if (result != null && result.trackInfo != null) {
			final TrackInfoListener listener = new Audioplayer_1594337779_d81349c1c5$17(this, item);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onTrackInfo(result.trackInfo);
				}
			});
		} else {
			runOnUiThread(new Audioplayer_1594337779_d81349c1c5$18(this, item));
		}
	}

	void clearPlaylistAlerts() {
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
		if (id == DIALOG_TRACK_INFO) {
			((AlertDialog) dialog).setMessage(getString(R.string.track_info_text, mediaName, artist, album, genre, year, mediaUrl));
		} else if (id == DIALOG_PLAYLIST_ALERT) {
			((AlertDialog) dialog).setMessage(playlistAlert);
		}
	}
}
