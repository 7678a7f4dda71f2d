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
 *
 * An {@link IntentService} subclass which loads, expands and saves a Playlist and reports the
 * results with local broadcasts.
 * It is possible to directly call startService and send an Intent, but for loading it is
 * generally better to use {@link #createLoadIntent}.
 * @see IntentService
 *
 */
public class Audioplayer_1594337599_dba37cf2f0_PlaylistManager extends IntentService {
	
    /**
     * IntentService uses this name for its single worker thread, so every load, expand and save
     * runs one after another on it.
     */
    public Audioplayer_1594337599_dba37cf2f0_PlaylistManager() {
        super("Audioplayer_1594337599_dba37cf2f0_PlaylistManager");
    }
    
    /**
     * The status of the current operation (or the last operation carried out)
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** The object that will do the work of loading from or saving to storage */
    private volatile Playlist.PlaylistStorage storage;
    
    /** The object that will do the work of expanding the Playlist */
    private volatile Playlist.PlaylistBuilder expander;

    /** Whether to cancel the operation */
    private volatile boolean cancelled;

    /** The LocalBroadcastManager with which broadcasts will be sent */
    private LocalBroadcastManager broadcaster;
    
    /** The Playlist which was most recently loaded or expanded */
    private static Playlist loadedPlaylist;
    
    /**
     * @return a String which can be used as a prefix to the names of actions that will cause
     * Audioplayer_1594337599_dba37cf2f0_PlaylistManager to carry out the corresponding operation
     */
    public static String getActionPrefix() {
    	// Only a prefix string; onHandleIntent and onStartCommand compare against full literal
    	// action names, so changing this alone changes no dispatch.
    	return "com.example.player.Audioplayer_1594337599_dba37cf2f0.PlaylistManager.";
    }
    
    /**
     * Create an Intent which if passed to startService would cause PlaylistManager to load a
     * Playlist.  It is possible to construct such an Intent directly but it is generally better
     * to use this method for that purpose, passing in the filename and the same Context as would
     * have been used to start PlaylistManager
     * @param context the Context to be used to construct the Intent
     * @param filename the name of the file from which to load the Playlist
     * @return the created Intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit component keeps the Intent aimed at this service; the action must match the
        // LOAD literal in onHandleIntent exactly.
        final Intent intent = new Intent("com.example.player.Audioplayer_1594337599_dba37cf2f0.PlaylistManager.action.LOAD", null,
        		context, Audioplayer_1594337599_dba37cf2f0_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 disables the staleness check in loadPlaylist, whereas an Intent
        // without this extra gets the one-day default of 86400000 ms.
        intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * @param wrapper the ContextWrapper for obtaining access to the SharedPreferences
     * @return the last known status
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
    	PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = wrapper.getSharedPreferences(
    			"com.example.player.Audioplayer_1594337599_dba37cf2f0.PlaylistManager",
        		MODE_PRIVATE);
    	// A stored name that is not a PlaylistStatus constant makes valueOf throw
    	// IllegalArgumentException rather than fall back to UNKNOWN.
    	if (prefs != null && prefs.contains("STATUS")) {
    		pStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return pStatus;
    }

	/**
	 * @param p the Playlist which is now loaded
	 */
	static void setLoadedPlaylist(final Playlist p) {
		// Static, so the Playlist outlives this service instance and is shared with callers; it is
		// also replaced on each successful load or expand broadcast.
		loadedPlaylist = p;
	}

	/**
	 * @return the most recently loaded or expanded Playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

    /**
     * Convenience method to determine whether PlaylistManager was expanding a Playlist last time
     * it was doing anything with one
     * @param wrapper the ContextWrapper for obtaining access to the SharedPreferences
     * @return true if PlaylistManager was (last time it was doing anything with the Playlist)
     * expanding a Playlist
     */
	static boolean isExpanding(final ContextWrapper wrapper) {
		// Reads the persisted status, so it reflects the last recorded operation even after the
		// service has been destroyed.
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

    /**
     * Convenience method to determine whether PlaylistManager was loading or expanding a Playlist
     * last time it was doing anything with one
     * @param wrapper the ContextWrapper for obtaining access to the SharedPreferences
     * @return true if PlaylistManager was (last time it was concerning itself with the Playlist)
     * loading or expanding a Playlist
     */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
    	final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
    /**
     * Convenience method to determine whether PlaylistManager was saving or expanding a Playlist
     * last time it was doing anything with one
     * @param wrapper the ContextWrapper for obtaining access to the SharedPreferences
     * @return true if PlaylistManager was (last time it was doing anything with the Playlist)
     * saving or expanding a Playlist
     */
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
    	final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		/*
		 * The storage operation is not stopped while a Playlist is being saved.
		 */
		if (status != PlaylistStatus.SAVING) {
        	if (storage != null && (storage.isRunning() || storage.isPending())) {
        		storage.stopReason = Playlist.PlaylistStorage.StopReason.CANCELLED;
        	}
		}
		// The expander is cancelled whatever the status, including during a save that follows
		// expansion.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
        	final String action = intent.getAction();
        	/* Loading */
        	if ("com.example.player.Audioplayer_1594337599_dba37cf2f0.PlaylistManager.action.LOAD".equals(action)) {
        		// Status is persisted before any work so that readStatus reports LOADING while the
        		// load runs.
        		setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
        		// 86400000 ms is 24 hours, used only when the Intent carries no age extra.
        		long maxAge = intent.getLongExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS",
        				86400000L);
        		if (filename != null && !"".equals(filename)) {
        			Playlist result = loadPlaylist(filename, maxAge);
                	// Cancellation is checked before the result, so a cancelled load reports
                	// CANCELLED_LOADING even if a Playlist was read.
                	if (cancelled || 
                			(storage != null && storage.isCancelled()) ||
                    		(expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else if (result != null) {
                		broadcastPlaylistLoaded(filename, result);
                	} else {
                		// Reached for STALE, NOT_FOUND, ERROR_LOADING or a cancelled or failed
                		// storage load; the broadcast carries the status set in loadPlaylist.
                		broadcastPlaylistNotLoaded(filename);
                	}
        		} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
        		}
        	/* Expanding */
        	} else if ("com.example.player.Audioplayer_1594337599_dba37cf2f0.PlaylistManager.action.EXPAND".equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		Playlist loadedPlaylist = getLoadedPlaylist();
        		// Expansion needs a previously loaded Playlist; without one the request fails at
        		// once with no playlist id.
        		if (loadedPlaylist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        		String loadedId = (loadedPlaylist != null ? loadedPlaylist.id : null);
        		// A missing resource id defaults to 0, which getStringArray rejects with
        		// Resources.NotFoundException, so all four ids must be supplied.
        		int filesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", 0);
        		int titlesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", 0);
        		int descriptionsResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        		int trackTypesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        		String savePath = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
        		// Saving afterwards requires both a non-empty path and the flag; a null path still
        		// passes this test but savePlaylist then reports ERROR_SAVING.
        		boolean saveAfterExpanding = (!"".equals(savePath) && 
        				intent.getBooleanExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

        		Playlist result = null;
        		if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, loadedId);
    			} else if (loadedPlaylist != null) {
    				Resources r = getResources();
    				if (r != null) {
    					/*
    					 * Create the expanded Playlist
    					 */
	    				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(loadedPlaylist.id,
	    						loadedPlaylist.title);
	    				expander = builder;
	    				if (builder != null) {
	    					String[] files = r.getStringArray(filesResId);
					        String[] titles = r.getStringArray(titlesResId);
					        String[] descriptions = r.getStringArray(descriptionsResId);
					        String[] trackTypes = r.getStringArray(trackTypesResId);
					        builder.description = loadedPlaylist.description;
					        builder.language = loadedPlaylist.language;
					        builder.category = loadedPlaylist.category;
					        builder.version = loadedPlaylist.version;
					        // The new Playlist keeps the id, title and metadata of the loaded one,
					        // with tracks taken from the four parallel resource arrays.
					        result = builder.expand(files, titles, descriptions, trackTypes).build();
	    				}
        			}
        		}
        		
            	// A cancel received before this request was reported above; a null expander
            	// otherwise means that no builder was made, and an error is reported.
            	if (cancelled) {
            		// Already reported as CANCELLED_EXPANDING.
            	} else if (expander == null || (!expander.isCancelled())) {
            		if (result != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		// AudioService is told about the Playlist as it was before expansion; the
                		// broadcast below then makes the expanded one the loaded Playlist.
                		AudioService.onPlaylistExpanded(loadedPlaylist);
                		if (result != null)
                			broadcastPlaylistExpanded(result);
                		if (saveAfterExpanding)
                			savePlaylist(result, savePath);
            		} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, loadedId);
            		}
            	} else {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, loadedId);
            	}
        	/* Saving */
        	} else if ("com.example.player.Audioplayer_1594337599_dba37cf2f0.PlaylistManager.action.SAVE".equals(action)) {
        		// Saves whatever Playlist is currently loaded; a null Playlist or empty path ends
        		// in ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
        		final Playlist loadedPlaylist = getLoadedPlaylist();
        		final String savePath = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
        		savePlaylist(loadedPlaylist, savePath);
    		/* Cancel */
        	} else if ("com.example.player.Audioplayer_1594337599_dba37cf2f0.PlaylistManager.action.CANCEL".equals(action)) {
        		/*
        		 * Nothing needs to be done here because onStartCommand has already cancelled the
        		 * running operation.
        		 */
        	}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
        	final String action = intent.getAction();
        	// onStartCommand runs on the main thread, so the flags set here reach an operation
        	// already running on the worker thread.
        	if ("com.example.player.Audioplayer_1594337599_dba37cf2f0.PlaylistManager.action.CANCEL".equals(action)) {
        		/*
        		 * Cancellation is made active here rather than in onHandleIntent, because the single
        		 * worker thread of the IntentService may still be busy with the running operation.
        		 */
           		cancelled = true;
           		if (storage != null)
        			storage.stopReason = Playlist.PlaylistStorage.StopReason.CANCELLED;
        		if (expander != null)
        			expander.cancel();
        		// Cancel Intents still queued afterwards are passed to onHandleIntent, where they
        		// do nothing.
        		stopSelf();
        	}
		}
		// The super call is what queues the Intent for onHandleIntent, so it must run for every
		// action, including CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Set the current status and save it in the preferences
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a readStatus on another component sees the new status
		// once this returns.
		saveStatusPref("STATUS", status);
	}
	
	private void saveStatusPref(final String name, final PlaylistStatus status) {
    	final SharedPreferences prefs = getSharedPreferences(
    			"com.example.player.Audioplayer_1594337599_dba37cf2f0.PlaylistManager",
        		MODE_PRIVATE);
    	if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {			
		    	editor.putString(name, status.name());
		    	editor.commit();
			}
    	}
	}

	/** Loads the Playlist stored in the given file.
	 * This must be invoked on a non-UI thread.
	 * @param filename the file whence the Playlist comes
	 * @param maxAge the oldest acceptable age in milliseconds of the stored Playlist;
	 * 		0 or less accepts any age
	 * @return the Playlist, or null if it is stale or could not be loaded
	 * 
	 */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
    	Playlist p = null;
    	PlaylistStatus errorStatus = null;
    	// A fresh storage object per load lets onDestroy and CANCEL act on the operation now
    	// running.
    	storage = new Playlist.PlaylistStorage();
    	if (storage != null) {
	    	try {
	    		long now = System.currentTimeMillis();
	        	storage.load(this, filename);
	
	        	// A cancelled or failed load leaves p null and sets ERROR_LOADING; onHandleIntent
	        	// reports a cancelled one as CANCELLED_LOADING.
	        	if (storage.isCancelled() || storage.isFinished())
	        		errorStatus = PlaylistStatus.ERROR_LOADING;
	        	else {
		        	// A lastModified later than now gives a negative age and, with maxAge above 0,
		        	// counts as stale. Example: now 1000, lastModified 1500, age -500.
		        	long ageMillis = now - storage.lastModified;
		        	if (maxAge > 0 && 
		        			(ageMillis < 0 || 
		        					ageMillis > maxAge)) {
		        		setStatus(PlaylistStatus.STALE);
		        	} else {
		        		p = storage.read(this);
		        		setStatus(PlaylistStatus.FRESH);
		        		AudioService.onPlaylistLoaded(p);
		        	}
	        	}
	    	} catch (FileNotFoundException e) {
	    		// FileNotFoundException is caught before its supertype IOException so a missing
	    		// file is told apart from a read failure.
	    		errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
	    	if (errorStatus != null)
	    		setStatus(errorStatus);
    	}
    	return p;
    }
    
    /** Saves the Playlist to a file.
     * This must be invoked on a non-UI thread.
     * @param p the Playlist
     * @param savePath the path to which the Playlist is to be saved
     */
    private void savePlaylist(final Playlist p, final String savePath) {
        boolean success = false;
        if (p != null && (savePath != null && !"".equals(savePath))) {
        	setStatus(PlaylistStatus.SAVING);
        	storage = new Playlist.PlaylistStorage(p);
        	if (storage != null) {
		    	try {
		        	storage.save(this, savePath);
		        	// SAVED is set before the broadcast so receivers reading the status see the
		        	// finished save.
		        	setStatus(PlaylistStatus.SAVED);
		        	success = true;	
		            broadcastPlaylistSaved(savePath);
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
        	}
    	}
        // Covers a null Playlist, an empty path and an IOException alike with a single
        // ERROR_SAVING broadcast.
        if (!success) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(savePath, null);
        }
    }
    
    /**
     * Prepare and send a broadcast that a Playlist has been saved
     * @param filename the name of the file in which the Playlist was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.Audioplayer_1594337599_dba37cf2f0.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Prepare and send a broadcast that a Playlist has been expanded
     * @param p the expanded Playlist
     */
    private void broadcastPlaylistExpanded(Playlist p) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.Audioplayer_1594337599_dba37cf2f0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Expanding replaces the shared loaded Playlist, so a later SAVE writes the expanded
        // version.
        loadedPlaylist = p;
        intent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", p.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Prepare and send a broadcast that a Playlist has been loaded
     * @param filename the name of the file from which the Playlist was loaded
     * @param p the loaded Playlist
     */
    private void broadcastPlaylistLoaded(String filename, Playlist p) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.Audioplayer_1594337599_dba37cf2f0.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = p;
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", p.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Prepare and send a broadcast that no Playlist has been loaded
     * @param filename the name of the file which could not be found or loaded
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.Audioplayer_1594337599_dba37cf2f0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the member status, which loadPlaylist has already set to STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Report an error to any recipient who has asked to be notified of errors arising from
     * PlaylistManager's attempts to carry out its operations.
     * @param filename the name of the file which the operation was to load or save or has been
     * 		attempting to load or save; null if no file is to be identified
     * @param playlistId the identification string of the Playlist which the operation was to
     * 		expand or has been attempting to expand; null if no Playlist is to be identified
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.Audioplayer_1594337599_dba37cf2f0.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell which operation failed, and whether it was cancelled, from this status
        // name.
        intent.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
			intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
			intent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

}
