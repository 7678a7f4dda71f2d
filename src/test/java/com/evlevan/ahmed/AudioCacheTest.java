/*
 * Tests the audio cache service under Robolectric against a local HTTP server whose every answer
 * is the same 20000-byte body. Each test builds a fresh service and collects its local broadcasts
 * through Host.listen. actions then turns those broadcasts into a string such as "STATUS_CHANGE
 * QUEUED;DOWNLOADED;". Services the cache starts run only in Host.runStartedServices, and
 * AsyncTask work runs only when a test calls executor.runAll, so each test chooses when background
 * steps happen. A single latch holds /slow responses stalled until a test releases them.
 */
package com.evlevan.ahmed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String EXTRA = "com.example.player.extra.";
	private static final String CACHE = "com.example.player.AudioCache.";
	/**
	 * Filled with i cast to byte, so the body repeats a 256-byte pattern. A shifted or dropped
	 * chunk then fails assertArrayEquals.
	 */
	private static final byte[] AUDIO = new byte[20000];
	/**
	 * Static and counted down once, in stopDownloadCancelsARunningDownload. After that, /slow
	 * requests no longer stall in any test.
	 */
	private static final CountDownLatch release = new CountDownLatch(1);
	private static HttpServer server;
	private static String base;
	private final Application context = RuntimeEnvironment.getApplication();
	private final PausedExecutorService executor = new PausedExecutorService();
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private List<Intent> broadcasts;

	/** Serves audio, an HTML page for paths under /page and, under /slow, audio that stalls until released. */
	@BeforeClass
	public static void serve() throws Exception {
		for (int i = 0; i < AUDIO.length; i++)
			AUDIO[i] = (byte) i;
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// With a thread pool, a stalled /slow response does not block other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Every path gets status 200 with a Content-Length of 20000. Only the Content-Type
			// differs: paths under /page get text/html, which the cache turns into an ERROR.
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// The first 100 bytes are flushed before any stall, so a /slow download shows
				// progress 100 of 20000 while it waits.
				out.write(AUDIO, 0, 100);
				out.flush();
				if (path.startsWith("/slow"))
					release.await(20, TimeUnit.SECONDS);
				out.write(AUDIO, 100, AUDIO.length - 100);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Before
	public void startCache() {
		// AsyncTasks go to the paused executor and run only when a test calls executor.runAll.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// Registered before the service is created, so broadcasts sent during onCreate are
		// collected too.
		broadcasts = Host.listen(CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
				CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED",
				CACHE + "broadcast.LOADED");
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	/**
	 * Keeps the part of each action after its last dot, plus any STATUS extra. A status change to
	 * QUEUED, for example, reads "STATUS_CHANGE QUEUED;". Clearing the list means each assertion
	 * sees only the broadcasts since the previous call.
	 */
	private String actions() {
		StringBuilder result = new StringBuilder();
		for (Intent intent : broadcasts) {
			result.append(intent.getAction().replaceAll(".*\\.", ""));
			if (intent.hasExtra(EXTRA + "STATUS"))
				result.append(' ').append(intent.getStringExtra(EXTRA + "STATUS"));
			result.append(';');
		}
		broadcasts.clear();
		return result.toString();
	}

	private Intent download(String url) {
		return new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
	}

	/**
	 * Runs a download of url to its end, discards its broadcasts and returns the cached file's
	 * path.
	 */
	private String downloaded(String url) throws Exception {
		Host.send(controller, download(url));
		Host.runStartedServices();
		actions();
		return service.getItemPath(url);
	}

	@Test
	public void downloadsAnAudioUrlIntoTheCache() throws Exception {
		String url = base + "/song.mp3";
		PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		Host.send(controller, download(url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		// The download runs here, in the services the cache started, not in send.
		Host.runStartedServices();
		assertEquals("STATUS_CHANGE QUEUED;STATUS_CHANGE DOWNLOADING;DOWNLOADING;STATUS_CHANGE DOWNLOADED;DOWNLOADED;", actions());
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
		assertTrue(service.getItemPath(url).startsWith(service.getCacheDirectory()));
		assertEquals(service.getItemPath(url), service.getItemLocation(url));
		assertTrue(service.isItemAvailable(url));
		// The autoplay PendingIntent was sent, as the first broadcast on the context.
		assertEquals("play", shadowOf(context).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());

		// A second request for a cached url is answered at once with READY and ALREADY_IN_CACHE,
		// and it starts no service.
		Host.send(controller, download(url));
		assertEquals("STATUS_CHANGE READY;ALREADY_IN_CACHE;", actions());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf(context).getNextStartedService());

		String page = base + "/page.mp3";
		assertTrue(service.downloadItem(page, false, false, null));
		Host.runStartedServices();
		// Index 2 is the ERROR broadcast, which comes after the two STATUS_CHANGE broadcasts; its
		// message names the rejected text/html type.
		assertTrue(broadcasts.get(2).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(page, broadcasts.get(2).getStringExtra(EXTRA + "FILE"));
		assertEquals("STATUS_CHANGE QUEUED;STATUS_CHANGE ERROR;ERROR;", actions());
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
		assertFalse(new File(service.getItemPath(page)).exists());
		// After a failed download, the item's location is the url itself.
		assertEquals(page, service.getItemLocation(page));
		assertFalse(service.downloadItem("", false, false, null));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void stopDownloadCancelsARunningDownload() throws Exception {
		String url = base + "/slow.mp3";
		service.downloadItem(url, false, false, null);
		Intent request = shadowOf(context).getNextStartedService();
		// The downloader is built and started by hand rather than through runStartedServices. The
		// test therefore holds it and can poll while the /slow response stalls.
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1).get();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Idles the main looper every 10 ms, for up to 10 seconds, until the notification shows
		// progress. Progress should stop at 100, the bytes sent before the stall.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && shadowOf(notifications)
				.getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) == 0; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
		Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
		assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

		// Cancelled while the response stalls. The latch is released only afterwards, so the
		// download resumes and then meets the cancel.
		assertTrue(service.cancelDownload(url));
		Host.runStartedServices();
		release.countDown();
		Host.idle(downloader);
		assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
		assertFalse(new File(service.getItemPath(url)).exists());
		// No partial file ending in slow.mp3 may remain in the item's folder.
		assertEquals(0, new File(service.getItemPath(url)).getParentFile().list((folder, name) -> name.endsWith("slow.mp3")).length);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deletesACachedItemOrSaysWhyItCannot() throws Exception {
		String url = base + "/gone.mp3";
		File file = new File(downloaded(url));
		Host.send(controller, new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", url));
		// The delete runs on the paused executor; runAll runs it, and idling delivers its result
		// on the main looper.
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("STATUS_CHANGE READY;DELETED;", actions());
		assertFalse(file.exists());
		assertFalse(service.isItemAvailable(url));

		String kept = base + "/kept.mp3";
		File folder = new File(downloaded(kept));
		// The file is replaced by a non-empty folder of the same name, so deleting it must fail
		// and report that path.
		assertTrue(folder.delete() && new File(folder, "inside").mkdirs());
		Host.send(controller, new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", kept));
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.unable_to_delete_file, folder.getPath()), broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(service.isItemAvailable(kept));
	}

	@Test
	public void savesAndLoadsCacheFiles() throws Exception {
		String url = base + "/saved.mp3";
		service.switchToFile("cache-a");
		Host.runStartedServices();
		// Nothing has been saved as cache-a yet, so switching to it yields a single ERROR.
		assertEquals("ERROR;", actions());
		downloaded(url);
		Host.send(controller, new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		// With ONLY_IF_CHANGED no service is started here; the plain SAVE_CACHE that follows does
		// start one, and it ends in SAVED.
		assertNull(shadowOf(context).getNextStartedService());
		Host.send(controller, new Intent(CACHE + "action.SAVE_CACHE"));
		Host.runStartedServices();
		assertEquals("SAVED;", actions());

		// The service is destroyed and null is registered under cache-a, so the item found next
		// comes from the file saved above.
		controller.destroy();
		AudioCacheService.registerCacheMap("cache-a", null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		service.switchToFile("cache-a");
		Host.runStartedServices();
		assertTrue(service.isItemAvailable(url));
		Host.send(controller, new Intent(CACHE + "action.LOAD_CACHE"));
		Host.runStartedServices();
		// A FILENAME that names no file makes this load end in ERROR, after the two LOADED
		// broadcasts.
		Host.send(controller, new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
		Host.runStartedServices();
		assertEquals("LOADED;LOADED;ERROR;", actions());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void mergesAnotherCacheFileThroughTheBinder() throws Exception {
		// A second map holding one pinned entry is saved as cache-b, to be merged into the bound
		// service's cache-m.
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setTempPath("http://example.com/b.mp3", "/music/b.mp3");
		other.setPinned("http://example.com/b.mp3", true);
		other.save(context, "cache-b");
		// onBind returns a ServiceBinder, and getService gives back the service itself.
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		bound.switchToFile("cache-m");
		Host.runStartedServices();
		bound.setItemPinned("http://example.com/a.mp3", true);
		bound.mergeAndDeleteCache("cache-b");
		Host.runStartedServices();
		// The merge finishes on the paused executor, so runAll is needed before the checks.
		executor.runAll();
		assertTrue(bound.isItemAvailable("http://example.com/a.mp3"));
		assertEquals("/music/b.mp3", bound.getItemLocation("http://example.com/b.mp3"));
		assertFalse(context.getFileStreamPath("cache-b").exists());
		// cache-b is gone now, so a second merge starts no service.
		bound.mergeAndDeleteCache("cache-b");
		assertNull(shadowOf(context).getNextStartedService());
	}

	@Test
	public void recordsADownloadThatFinishesAfterASwitchInItsOwnCacheFile() throws Exception {
		String url = base + "/late.mp3";
		service.switchToFile("cache-u");
		Host.runStartedServices();
		// The download starts under cache-u and finishes after the switch to cache-v. It is
		// recorded and saved in cache-u, and the cache now in use does not hold it.
		service.downloadItem(url, false, false, null);
		service.switchToFile("cache-v");
		Host.runStartedServices();
		assertTrue(actions().endsWith(";STATUS_CHANGE DOWNLOADED;DOWNLOADED;SAVED;"));
		assertFalse(service.isItemDownloaded(url));
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.load(context, "cache-u");
		assertTrue(saved.isAvailable(url));
		assertTrue(new File(saved.getCachePath(url)).exists());
	}

	@Test
	public void keepsTheCacheWithinItsSize() throws Exception {
		File old = new File(context.getFilesDir(), "old.mp3");
		Files.write(old.toPath(), AUDIO);
		// The small map holds a 20000-byte entry and is registered under cache-s, so switchToFile
		// uses it. Queuing a second item removes the old one, which shows as DELETED before the
		// QUEUED status.
		AudioCacheMap small = new AudioCacheMap(1, null);
		small.setTempPath("http://example.com/old.mp3", old.getPath());
		AudioCacheService.registerCacheMap("cache-s", small);
		service.switchToFile("cache-s");
		service.setItemState("http://example.com/new.mp3", CacheItem.Status.QUEUED);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("DELETED;STATUS_CHANGE QUEUED;", actions());
		assertFalse(old.exists());
		assertFalse(service.isItemDownloaded("http://example.com/old.mp3"));
		assertTrue(service.isItemDownloaded("http://example.com/new.mp3"));
	}
}
