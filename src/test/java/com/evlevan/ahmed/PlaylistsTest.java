/*
 * Drives two playlist managers through Robolectric by starting them with intents. The tests check
 * their broadcasts, the playlist each holds in memory and the status each writes to preferences.
 * Each test listens for the five result broadcasts under a manager's prefix and compares them as
 * one string of action suffixes and status extras. A save comes first wherever a later load or
 * expand needs a file. The in-memory playlist is cleared in between, so a successful load has to
 * read the file back.
 */
package com.evlevan.ahmed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
	private static final Class<Audioplayer_1594337779_d81349c1c5_PlaylistManager> MANAGER = Audioplayer_1594337779_d81349c1c5_PlaylistManager.class;
	private static final Class<Audioplayer_1594337599_dba37cf2f0_PlaylistManager> OTHER_MANAGER = Audioplayer_1594337599_dba37cf2f0_PlaylistManager.class;
	/**
	 * The first manager gives its prefix as a constant and the second through a method; both are
	 * prepended to action and broadcast names.
	 */
	private static final String PREFIX = Audioplayer_1594337779_d81349c1c5_PlaylistManager.BROADCAST_PREFIX;
	private static final String OTHER_PREFIX = Audioplayer_1594337599_dba37cf2f0_PlaylistManager.getActionPrefix();
	/**
	 * The first manager's filename key is used in intents to both managers.
	 */
	private static final String FILENAME = Audioplayer_1594337779_d81349c1c5_PlaylistManager.EXTRA_FILENAME;
	/**
	 * The Robolectric application, used as the intents' context and for files and preferences.
	 */
	private final Application context = RuntimeEnvironment.getApplication();

	private Intent intent(Class<?> manager, String action, String filename) {
		// An explicit intent to the given manager class; a null filename is still put as an extra,
		// which the error cases rely on.
		return new Intent(action, null, context, manager).putExtra(FILENAME, filename);
	}

	private Intent expandIntent(Class<?> manager, String prefix, String filename) {
		// Files and titles both come from the framework's email address types, and descriptions
		// and track types from its postal address types, so the added tracks are the email type
		// strings. Saving after expanding adds a second PLAYLIST_SAVED broadcast.
		return intent(manager, prefix + "action.EXPAND", filename)
				.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", android.R.array.emailAddressTypes)
				.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", android.R.array.emailAddressTypes)
				.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
				.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes)
				.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	}

	private static Playlist playlist(String id) {
		// A one-track playlist titled Morning in English, so a load can be checked field by field.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Morning");
		builder.files = new String[] {"http://example.com/a.mp3"};
		builder.titles = new String[] {"A"};
		builder.descriptions = new String[] {"First"};
		builder.trackTypes = new String[] {"audio"};
		builder.language = "en";
		return builder.build();
	}

	private static String actions(List<Intent> intents) {
		StringBuilder result = new StringBuilder();
		// The greedy pattern cuts the action up to its last dot, and a missing status appends as
		// null. A NOT_LOADED broadcast with status STALE becomes "PLAYLIST_NOT_LOADED STALE;".
		for (Intent intent : intents)
			result.append(intent.getAction().replaceAll(".*\\.", "")).append(' ').append(intent.getStringExtra(Audioplayer_1594337779_d81349c1c5_PlaylistManager.DATA_STATUS)).append(';');
		return result.toString();
	}

	private List<Intent> listen(String prefix) {
		// The tests read the returned list after starting the managers, as the broadcasts sent
		// since this call.
		return Host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
	}

	@Test
	public void savesLoadsAndExpandsAPlaylist() {
		List<Intent> broadcasts = listen(PREFIX);
		Audioplayer_1594337779_d81349c1c5_PlaylistManager.setCurrentPlaylist(playlist("list-1"));
		Host.start(MANAGER, intent(MANAGER, Audioplayer_1594337779_d81349c1c5_PlaylistManager.ACTION_SAVE, "saved"));
		// Cleared so the checks below can only pass if the load reads the saved file.
		Audioplayer_1594337779_d81349c1c5_PlaylistManager.setCurrentPlaylist(null);

		Host.start(MANAGER, Audioplayer_1594337779_d81349c1c5_PlaylistManager.createLoadIntent(context, "saved"));
		Playlist loaded = Audioplayer_1594337779_d81349c1c5_PlaylistManager.getCurrentPlaylist();
		assertEquals("list-1", loaded.id);
		assertEquals("en", loaded.language);
		assertArrayEquals(new String[] {"First"}, loaded.descriptions);
		// Index 1 is the PLAYLIST_LOADED broadcast, after the save's PLAYLIST_SAVED at index 0.
		assertEquals("list-1", broadcasts.get(1).getStringExtra(Audioplayer_1594337779_d81349c1c5_PlaylistManager.DATA_PLAYLIST_ID));
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1594337779_d81349c1c5_PlaylistManager.readStatus(context));
		// A load also hands the playlist to AudioService.
		assertEquals(loaded, AudioService.playlist);

		Host.start(MANAGER, expandIntent(MANAGER, PREFIX, "saved"));
		String[] emailTypes = context.getResources().getStringArray(android.R.array.emailAddressTypes);
		Playlist expanded = Audioplayer_1594337779_d81349c1c5_PlaylistManager.getCurrentPlaylist();
		// Expanding appends the email type strings after the existing track, so the length is one
		// more than that array.
		assertEquals(1 + emailTypes.length, expanded.files.length);
		assertEquals("http://example.com/a.mp3", expanded.files[0]);
		assertEquals(emailTypes[0], expanded.files[1]);
		assertEquals("PLAYLIST_SAVED null;PLAYLIST_LOADED null;PLAYLIST_EXPANDED null;PLAYLIST_SAVED null;", actions(broadcasts));

		// The expand saved to the same file, so loading it again gives the expanded track count.
		Host.start(MANAGER, Audioplayer_1594337779_d81349c1c5_PlaylistManager.createLoadIntent(context, "saved"));
		assertEquals(expanded.files.length, Audioplayer_1594337779_d81349c1c5_PlaylistManager.getCurrentPlaylist().files.length);
	}

	@Test
	public void reportsStaleMissingAndUnnamedPlaylistFiles() {
		Audioplayer_1594337779_d81349c1c5_PlaylistManager.setCurrentPlaylist(playlist("list-2"));
		Host.start(MANAGER, intent(MANAGER, Audioplayer_1594337779_d81349c1c5_PlaylistManager.ACTION_SAVE, "old"));
		// Listening starts after the save, so that save's broadcast is not in the list.
		List<Intent> broadcasts = listen(PREFIX);
		long now = System.currentTimeMillis();
		String load = Audioplayer_1594337779_d81349c1c5_PlaylistManager.ACTION_LOAD;

		// A file 25 hours old counts as stale under the default maximum age.
		assertTrue(context.getFileStreamPath("old").setLastModified(now - 25L * 3600L * 1000L));
		Host.start(MANAGER, intent(MANAGER, load, "old"));
		// A modification time one hour ahead, with a 60-second maximum age, is also reported
		// stale.
		assertTrue(context.getFileStreamPath("old").setLastModified(now + 3600L * 1000L));
		Host.start(MANAGER, intent(MANAGER, load, "old").putExtra(Audioplayer_1594337779_d81349c1c5_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 60000L));
		Host.start(MANAGER, intent(MANAGER, load, "missing"));
		// A null filename gives ERROR_LOADING rather than NOT_FOUND.
		Host.start(MANAGER, intent(MANAGER, load, null));
		assertEquals("PLAYLIST_NOT_LOADED STALE;PLAYLIST_NOT_LOADED STALE;PLAYLIST_NOT_LOADED NOT_FOUND;ERROR ERROR_LOADING;", actions(broadcasts));
		// No load here succeeds, so the playlist set before the save stays current.
		assertEquals("list-2", Audioplayer_1594337779_d81349c1c5_PlaylistManager.getCurrentPlaylist().id);
	}

	@Test
	public void reportsCancelledLoadsAndFailedExpandsAndSaves() {
		Audioplayer_1594337779_d81349c1c5_PlaylistManager.setCurrentPlaylist(playlist("list-3"));
		Host.start(MANAGER, intent(MANAGER, Audioplayer_1594337779_d81349c1c5_PlaylistManager.ACTION_SAVE, "kept"));
		List<Intent> broadcasts = listen(PREFIX);

		Intent load = Audioplayer_1594337779_d81349c1c5_PlaylistManager.createLoadIntent(context, "kept");
		// Created but not started, so the cancel and the load go to the same service instance, in
		// this order.
		ServiceController<Audioplayer_1594337779_d81349c1c5_PlaylistManager> manager = Robolectric.buildService(MANAGER, load).create();
		// With the cancel delivered first, the broadcasts record CANCELLED_LOADING and no
		// PLAYLIST_LOADED.
		Host.send(manager, intent(MANAGER, PREFIX + "action.CANCEL", null));
		Host.send(manager, load);
		// An empty filename makes the save fail with ERROR_SAVING.
		Host.start(MANAGER, intent(MANAGER, Audioplayer_1594337779_d81349c1c5_PlaylistManager.ACTION_SAVE, ""));
		Audioplayer_1594337779_d81349c1c5_PlaylistManager.setCurrentPlaylist(null);
		// With no current playlist the expand fails, even though the file exists.
		Host.start(MANAGER, expandIntent(MANAGER, PREFIX, "kept"));
		assertEquals("ERROR CANCELLED_LOADING;ERROR ERROR_SAVING;ERROR ERROR_EXPANDING;", actions(broadcasts));
		// Neither the cancelled load nor the failed expand set a playlist.
		assertNull(Audioplayer_1594337779_d81349c1c5_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void statusIsKeptInPreferences() {
		for (String name : new String[] {PREFIX, OTHER_PREFIX}) {
			// Each manager keeps its status under the key STATUS, in preferences named by its
			// prefix without the last character.
			context.getSharedPreferences(name.substring(0, name.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
		}
		assertTrue(Audioplayer_1594337779_d81349c1c5_PlaylistManager.isExpanding(context));
		assertTrue(Audioplayer_1594337779_d81349c1c5_PlaylistManager.isLoadingOrExpanding(context));
		assertTrue(Audioplayer_1594337599_dba37cf2f0_PlaylistManager.isSavingOrExpanding(context));
		// Loading a missing file on the first manager moves only its own status to NOT_FOUND; the
		// second manager's stored status stays EXPANDING.
		Host.start(MANAGER, intent(MANAGER, Audioplayer_1594337779_d81349c1c5_PlaylistManager.ACTION_LOAD, "none"));
		assertFalse(Audioplayer_1594337779_d81349c1c5_PlaylistManager.isLoadingOrExpanding(context));
		assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1594337779_d81349c1c5_PlaylistManager.readStatus(context));
		assertTrue(Audioplayer_1594337599_dba37cf2f0_PlaylistManager.isExpanding(context));
	}

	@Test
	public void otherManagerSavesLoadsAndExpandsWithItsOwnPrefix() {
		List<Intent> broadcasts = listen(OTHER_PREFIX);
		Audioplayer_1594337599_dba37cf2f0_PlaylistManager.setLoadedPlaylist(playlist("list-4"));
		// The second manager reads the same filename extra key.
		Host.start(OTHER_MANAGER, intent(OTHER_MANAGER, OTHER_PREFIX + "action.SAVE", "other"));
		Audioplayer_1594337599_dba37cf2f0_PlaylistManager.setLoadedPlaylist(null);
		Host.start(OTHER_MANAGER, Audioplayer_1594337599_dba37cf2f0_PlaylistManager.createLoadIntent(context, "other"));
		assertEquals("en", Audioplayer_1594337599_dba37cf2f0_PlaylistManager.getLoadedPlaylist().language);
		Host.start(OTHER_MANAGER, expandIntent(OTHER_MANAGER, OTHER_PREFIX, "other"));
		Playlist expanded = Audioplayer_1594337599_dba37cf2f0_PlaylistManager.getLoadedPlaylist();
		assertEquals("list-4", expanded.id);
		assertEquals("Morning", expanded.title);
		assertEquals("en", expanded.language);
		// Unlike the first manager, the second one's expanded files are exactly the email type
		// strings, without the saved track. The id, title and language carry over.
		assertArrayEquals(context.getResources().getStringArray(android.R.array.emailAddressTypes), expanded.files);
		Host.start(OTHER_MANAGER, intent(OTHER_MANAGER, OTHER_PREFIX + "action.LOAD", "absent"));
		// As with the first manager, the expand's save adds a second PLAYLIST_SAVED before the
		// missing file's NOT_FOUND.
		assertEquals("PLAYLIST_SAVED null;PLAYLIST_LOADED null;PLAYLIST_EXPANDED null;PLAYLIST_SAVED null;PLAYLIST_NOT_LOADED NOT_FOUND;", actions(broadcasts));
		assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1594337599_dba37cf2f0_PlaylistManager.readStatus(context));
	}
}
