package com.evlevan.ahmed;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread instead of the main/UI thread. Use {@link LocalBroadcastManager} to hear when a playlist is loaded, expanded or saved, or to hear about errors.
 * 
 * The status of the last load, expansion or save is kept in shared preferences.
 */
public class Audioplayer_1594337779_d81349c1c5_PlaylistManager extends IntentService {

	/**
	 * Set only by a CANCEL intent in onStartCommand() and never cleared, so once cancelled, a
	 * later load or expand handled by this same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Status of the current or most recent load, expansion or save. It is also saved to shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static final String BROADCAST_PREFIX = "com.example.player.Audioplayer_1594337779_d81349c1c5.PlaylistManager.";

	/** Broadcasts when the playlist has been loaded from persistent storage. */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	/** Broadcasts when there has been an error loading, expanding or saving a playlist. */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
	/** Broadcasts when the playlist could not be loaded from persistent storage. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcasts when the playlist has been saved to persistent storage. */
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	/** Broadcasts when the playlist has been expanded into a playlist of individual tracks. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** Either a local filename to read the loaded playlist from or a filename to save it to. */
	public static final String DATA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
	/** The ID of the playlist a broadcast refers to. */
	public static final String DATA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
	/** The status when the <code>BROADCAST_ERROR</code> or <code>BROADCAST_PLAYLIST_NOT_LOADED</code> broadcast message is sent. */
	public static final String DATA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";

	static final String BROADCAST_ACTION_PREFIX = BROADCAST_PREFIX + "action.";
	static final String ACTION_LOAD = BROADCAST_ACTION_PREFIX + "LOAD";
	static final String ACTION_SAVE = BROADCAST_ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = BROADCAST_ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = BROADCAST_ACTION_PREFIX + "CANCEL";

	public static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
	/**
	 * An extra that you can add to {@link #ACTION_LOAD} <code>Intent</code>s: the maximum age in milliseconds of a playlist file that is accepted. An older file sets the status
	 * {@link PlaylistStatus#STALE} and no playlist is loaded. A value of 0 or less accepts a playlist of any age. By default, if no extra is specified, playlists up to 1 day old are accepted.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * String-array resource IDs used by {@link #ACTION_EXPAND} <code>Intent</code>s.
	 */
	static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	//Whether to save a playlist after it has been expanded.
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String SHARED_PREFS_NAME = "com.example.player.Audioplayer_1594337779_d81349c1c5.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	/**
	 * The default value of {@link #EXTRA_MAX_AGE_MILLISECS}, if this argument isn't explicitly set in an {@link #ACTION_LOAD} <code>Intent</code>. In other words, the default is 24 hours.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = 24L * 3600L * 1000L;
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * This is static so the playlist outlives each service instance, since an IntentService stops
	 * itself once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1594337779_d81349c1c5_PlaylistManager() {
		super(Audioplayer_1594337779_d81349c1c5_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	//Handles the CANCEL action as soon as it arrives, stopping any ongoing operation.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the calling thread because onHandleIntent() runs intents one
		// at a time, so a queued CANCEL would only be seen after the work it should stop.
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if(loader != null) {
				loader.stopReason = Playlist.PlaylistStorage.StopReason.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		// The CANCEL intent is still passed on and queued, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		//If there is an ongoing load or expand operation, stop it. An ongoing save is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.stopReason = Playlist.PlaylistStorage.StopReason.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			//If the component was started with ACTION_LOAD, then load the playlist and broadcast whether it was loaded.
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename fails before any loader is created, so the broadcast
				// carries no filename.
				if ((filename == null) || ("".equals(filename))) {
					//No filename passed.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// After loading the playlist, check for cancellation before broadcasting a message.
					boolean isCancelled = cancelled;
					if (loader != null) {
						isCancelled = isCancelled || loader.isCancelled();
					}
					if (expander != null) {
						isCancelled = isCancelled || expander.isCancelled();
					}
					if (isCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						//Broadcast PLAYLIST_LOADED if the playlist was loaded.
						Intent broadcastIntent = null;
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so that receivers
							// calling getCurrentPlaylist() see the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(DATA_FILENAME, filename);
							broadcastIntent.putExtra(DATA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						//Broadcast PLAYLIST_NOT_LOADED, with the status, if no playlist was loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here was set by loadPlaylist(), for example STALE or
						// NOT_FOUND, which tells the receiver why nothing was loaded.
						broadcastIntent.putExtra(DATA_STATUS, status.name());
						broadcastIntent.putExtra(DATA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				//Expand the playlist.
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				Playlist playlist = null;
				//Report an error if there is no current playlist to expand.
				if(currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// The resource IDs default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must pass all four.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null filename passes this check, and savePlaylist() then rejects it and
					// reports ERROR_SAVING.
					if(!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.folder = currentPlaylist.folder;
								// The existing files, descriptions and track types are copied into
								// the builder before expand() adds the entries from the resource
								// arrays.
								expander.files = currentPlaylist.files;
								expander.descriptions = currentPlaylist.descriptions;
								expander.trackTypes = currentPlaylist.trackTypes;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (cancelled) {
						//Already reported as CANCELLED_EXPANDING above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist from before expansion, because
						// setCurrentPlaylist() is only called below.
						AudioService.onPlaylistExpanded(currentPlaylist);
						//Broadcast PLAYLIST_EXPANDED.
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(DATA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if(save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				//Save the current playlist:
				savePlaylist(currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				//ACTION_CANCEL is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Loads the playlist from the given file and sets the status accordingly.
	 * @param filename
	 * @param maxAgeMillis
	 * @return A <code>Playlist</code> object representing the playlist's tracks, or <code>null</code> if the file does not exist or could not be read, if loading was stopped,
	 * or if maxAgeMillis is positive and the file is older than maxAgeMillis (in which case the status is set to STALE).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Each load replaces the loader, so onStartCommand() and onDestroy() only ever reach the
		// most recent operation.
		loader = new Playlist.PlaylistStorage();
		if (loader != null) {
			try {
				long loadStartTime = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader was cancelled or already finished, this returns null with
				// ERROR_LOADING, so the caller reports CANCELLED_LOADING or PLAYLIST_NOT_LOADED
				// with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFinished()) {
					// The age is measured from when loading started. A negative age, meaning the
					// file is dated in the future, is also treated as stale when a limit is set.
					// For example, with the default limit of 86,400,000 ms, a file written 25
					// hours earlier (90,000,000 ms) is STALE.
					long ageMillis = loadStartTime - loader.lastModified;
					if ((maxAgeMillis > 0) && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						// The playlist is too old: return null and set status to STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						//Load the playlist's tracks.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				//No playlist file exists.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		//Check whether saving succeeded.
		boolean success = false;
		//Saving fails if there is no playlist or filename to save it to.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The saver is stored in the loader field, so onDestroy() sees it. Because the status
			// is SAVING, that save is not cancelled.
			loader = new Playlist.PlaylistStorage(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates <code>status</code> and saves the status to {@link SharedPreferences}, so that it can be read later, also by a future instance of the app.
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_PREF_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		//Now broadcast that the playlist was saved.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(DATA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(DATA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(DATA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(DATA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so readStatus() called from another component
				// right afterwards sees the new value. This is acceptable because setStatus() runs
				// on the worker thread.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_PREF_KEY)) {
				// valueOf() throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594337779_d81349c1c5_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A maximum age of 0 accepts a file of any age, overriding the 24-hour default.
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	public static String getActionPrefix() {
		return BROADCAST_PREFIX;
	}
}
