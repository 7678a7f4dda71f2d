/*
 * Tests the main screen against a real HTTP lookup server on the loopback address. Each test
 * stores the server URL in the default preferences and starts the activity on an audio URL. It
 * then drives the main looper until the lookup dialog (id 3) goes away. Results are checked
 * through dialog 2's message, the name, artist and album views and the icon's color filter. The
 * failure cases use a closed port or a path with no lookup behind it, and one test holds a raw
 * socket so it controls when the answer arrives.
 */
package com.evlevan.ahmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.LookupServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Started once before all tests and stopped after the last, so every test queries the same
	 * catalogue.
	 */
	private static HttpServer lookupServer;
	private static String lookupUrl;

	@BeforeClass
	public static void startLookupServer() throws Exception {
		// Port 0 lets the system pick a free port, and the catalogue path is resolved against the
		// working directory.
		lookupServer = LookupServer.start(0, Paths.get("stubs/catalogue.txt"));
		lookupUrl = "http://127.0.0.1:" + lookupServer.getAddress().getPort();
	}

	@AfterClass
	public static void stopLookupServer() {
		lookupServer.stop(0);
	}

	/** Starts the main screen as the launcher does when it is opened on an audio URL. */
	static Audioplayer_1594337779_d81349c1c5 open(String server, String audioUrl) {
		// commit writes synchronously, so the server preference is in place before the activity is
		// created and reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Audioplayer_1594337779_d81349c1c5.PREF_LOOKUP_SERVER, server).commit();
		// setup runs create, start and resume, and the VIEW intent's data carries the track URL
		// the screen looks up.
		return Robolectric.buildActivity(Audioplayer_1594337779_d81349c1c5.class, new Intent(Intent.ACTION_VIEW, Uri.parse(audioUrl))).setup().get();
	}

	/** Waits until the lookup has ended (dialog 3 is gone) and returns dialog 2, if it shows. */
	static AlertDialog awaitLookup(Audioplayer_1594337779_d81349c1c5 activity) throws InterruptedException {
		// Each pass runs the queued main-looper work and then sleeps 10 ms. The loop stops once
		// dialog 3 is gone or after 10 seconds; on timeout the result is whatever dialog 2 is
		// then, possibly null.
		for (long end = System.currentTimeMillis() + 10000; shadowOf(activity).getDialogById(3) != null && System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) shadowOf(activity).getDialogById(2);
	}

	private static String message(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	private static boolean iconHasColor(Audioplayer_1594337779_d81349c1c5 activity, int colorId) {
		int color = activity.getResources().getColor(colorId);
		// Builds a filter with the same color and mode and compares it with equals, which holds
		// only when the icon was tinted with exactly this color in SRC_ATOP mode.
		return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP).equals(((ImageView) activity.findViewById(R.id.icon)).getColorFilter());
	}

	@Test
	public void showsTheInfoOfATrackTheCatalogueHolds() throws Exception {
		Audioplayer_1594337779_d81349c1c5 activity = open(lookupUrl, "http://127.0.0.1/music/morning.mp3");
		AlertDialog dialog = awaitLookup(activity);
		assertTrue(dialog.isShowing());
		// Year stays empty because the lookup answer lines carry only name, artist, album and
		// genre.
		assertEquals("Name: morning.mp3\nArtist: The Early Birds\nAlbum: Dawn Chorus\nGenre: Folk\nYear: \nURL: http://127.0.0.1/music/morning.mp3", message(dialog));
		assertEquals("The Early Birds", ((TextView) activity.findViewById(R.id.artist)).getText().toString());
		assertEquals("Dawn Chorus", ((TextView) activity.findViewById(R.id.album)).getText().toString());
		assertTrue(iconHasColor(activity, R.color.info_loaded));
	}

	@Test
	public void showsATrackTheCatalogueLacksWithoutMetadata() throws Exception {
		Audioplayer_1594337779_d81349c1c5 activity = open(lookupUrl, "http://127.0.0.1/music/unknown.mp3");
		AlertDialog dialog = awaitLookup(activity);
		assertTrue(dialog.isShowing());
		// No catalogue line matches, so the server answers 200 with an empty body. Every metadata
		// field is blank while the name still comes from the URL.
		assertEquals("Name: unknown.mp3\nArtist: \nAlbum: \nGenre: \nYear: \nURL: http://127.0.0.1/music/unknown.mp3", message(dialog));
		assertEquals("unknown.mp3", ((TextView) activity.findViewById(R.id.media_name)).getText().toString());
		assertTrue(iconHasColor(activity, R.color.info_missing));
	}

	@Test
	public void saysWhenTheLookupFails() throws Exception {
		String unreachable;
		// Binding a socket and closing it at once yields a port that nothing listens on, so
		// connecting to it fails.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			unreachable = "http://127.0.0.1:" + closed.getLocalPort();
		}
		// An unreachable server, then an answer that cannot be understood (there is no lookup under /other).
		for (String server : new String[] {unreachable, lookupUrl + "/other"}) {
			Audioplayer_1594337779_d81349c1c5 activity = open(server, "http://127.0.0.1/music/morning.mp3");
			assertNull(awaitLookup(activity));
			assertNull(shadowOf(activity).getDialogById(3));
			assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			// Reset so that the next pass cannot pass on the toast left by the previous one.
			ShadowToast.reset();
		}
	}

	@Test
	public void showsThePlaylistAlertUntilTheTrackInfoShows() throws Exception {
		// Backlog 1 and no accept yet: the app's connection waits in the queue, which keeps the
		// lookup pending while the alert is checked.
		try (ServerSocket heldServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Audioplayer_1594337779_d81349c1c5 activity = open("http://127.0.0.1:" + heldServer.getLocalPort(), "http://127.0.0.1/music/rain.mp3");
			// Runs the playlist manager the activity started; its NOT_FOUND result is what dialog
			// 4 shows.
			Host.runStartedServices();
			Dialog alert = shadowOf(activity).getDialogById(4);
			assertTrue(alert.isShowing());
			assertEquals(activity.getString(R.string.playlist_alert, "NOT_FOUND"), message(alert));
			try (Socket socket = heldServer.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				// Reads the request headers up to the blank line that ends them before answering.
				while (!request.readLine().isEmpty()) {
				}
				// HTTP/1.0 with no Content-Length, so the body ends when the socket closes at the
				// end of this try block.
				socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nrain\tGrey Skies\tWeather Reports\tAmbient\n".getBytes(StandardCharsets.UTF_8));
			}
			// Once answered, the lookup completes and shows dialog 2, and dialog 4 is removed.
			assertTrue(awaitLookup(activity).isShowing());
			// Robolectric's removeDialog drops the managed dialog without dismissing it.
			assertNull(shadowOf(activity).getDialogById(4));
		}
	}
}
