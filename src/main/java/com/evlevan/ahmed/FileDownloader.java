/*
 * IntentService queues requests and runs onHandleIntent on one worker thread, one at a time.
 * CANCEL intents are taken early in onStartCommand, which stores a cancel time per URI in a static
 * map. The worker compares that time with the request's TIMESTAMP before the first read and after
 * every buffer. Data is written to a partial file beside the target and renamed over it only when
 * the download is complete. Every broadcast is built by message(), which copies the three
 * identifying extras from the request.
 */
package com.evlevan.ahmed;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, and reports each step with a
 * local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR) that carries FROM_URI,
 * TO_PATH and AUDIO_CACHE_FILENAME. The CANCEL action stops the downloads of its FROM_URI that were
 * requested before it.
 */
public class FileDownloader extends IntentService
{
  private static final String ACTION_CANCEL = "com.example.player.FileDownloader.action.CANCEL";
  private static final String BROADCAST_PREFIX = "com.example.player.FileDownloader.broadcast.";
  /**
   * Throttles PROGRESS broadcasts to at most one every 250 ms.
   */
  private static final long PROGRESS_INTERVAL_MILLIS = 250;

  /** The time of the last CANCEL for each URI. */
  private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

  public FileDownloader()
  {
    super("FileDownloader");
  }

  /**
   * CANCEL is taken here, on the main thread, because onHandleIntent() would only see it after the
   * download that it is to stop.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
      // With no TIMESTAMP the cancel time is the time it arrives; a later cancel for the same URI
      // replaces the earlier one.
      if (uri != null)
        cancelTimes.put(uri, intent.getLongExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis()));
    }
    // The CANCEL intent still goes to the queue, where onHandleIntent drops it.
    return super.onStartCommand(intent, flags, startId);
  }

  private static boolean isCancelled(String uri, long timestamp)
  {
    Long cancelTime = cancelTimes.get(uri);
    // The comparison is inclusive. For example, a request stamped 1000 is stopped by a cancel
    // stamped 1000 or 1500, but a request stamped 2000 is not stopped by it.
    return cancelTime != null && cancelTime >= timestamp;
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
      return;
    String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
    String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
    // Without TIMESTAMP the request is stamped when it is handled, so a cancel that came while it
    // waited in the queue does not stop it.
    long timestamp = intent.getLongExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
    // A null TO_PATH makes File throw NullPointerException, which the RuntimeException catch turns
    // into an ERROR broadcast.
    File file = new File(path);
    // The partial file keeps the name's extension, so that a media folder accepts it.
    File partFile = new File(file.getParentFile(), "partial-" + file.getName());
    try
    {
      // An existing target is an error unless OVERWRITE is true.
      if (file.exists() && !intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false))
        throw new IOException(path + " already exists");
      HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
      String accept = intent.getStringExtra("com.example.player.extra.ACCEPT_HEADER");
      if (accept != null)
        connection.setRequestProperty("Accept", accept);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
      // The media type is reduced to its lower-case base type, e.g. "Audio/MPEG; charset=x"
      // becomes "audio/mpeg", before it is checked against the unacceptable list.
      String mimeType = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT);
      ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES");
      if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
        throw new IOException("Unacceptable content type " + mimeType);
      // An unknown length (-1) is reported as a total of 0.
      long total = Math.max(connection.getContentLengthLong(), 0);
      broadcast(intent, "DOWNLOADING");
      // Checked once before reading, so a cancel that arrived while connecting stops the download
      // before any data is read.
      boolean cancelled = isCancelled(uri, timestamp);
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile))
      {
        byte[] buffer = new byte[8192];
        long bytes = 0;
        // Starting at 0 makes the first chunk always send a PROGRESS broadcast.
        long progressTime = 0;
        for (int count; !cancelled && (count = in.read(buffer)) >= 0; cancelled = isCancelled(uri, timestamp))
        {
          out.write(buffer, 0, count);
          bytes += count;
          if (System.currentTimeMillis() - progressTime >= PROGRESS_INTERVAL_MILLIS)
          {
            progressTime = System.currentTimeMillis();
            Intent progress = message(intent, "PROGRESS");
            progress.putExtra("com.example.player.extra.PROGRESS_BYTES", bytes);
            progress.putExtra("com.example.player.extra.TOTAL_BYTES", total);
            LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
          }
        }
      }
      finally
      {
        // Runs whether the copy ends, is cancelled or throws.
        connection.disconnect();
      }
      if (cancelled)
      {
        // A cancelled download leaves no partial file, and the target is left as it was.
        partFile.delete();
        broadcast(intent, "CANCELLED");
        return;
      }
      // The old target is deleted first, because renameTo may fail when the destination exists.
      if (file.exists())
        file.delete();
      if (!partFile.renameTo(file))
        throw new IOException("Unable to write " + path);
      Intent downloaded = message(intent, "DOWNLOADED");
      downloaded.putExtra("com.example.player.extra.AUTOPLAY", intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false));
      // The autoplay PendingIntent, when given, is passed on with DOWNLOADED for whoever receives
      // it.
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
      if (autoplayIntent != null)
        downloaded.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
    }
    catch (IOException | RuntimeException e)
    {
      // Every failure removes the partial file; String.valueOf turns a missing exception message
      // into "null".
      partFile.delete();
      Intent error = message(intent, "ERROR");
      error.putExtra("com.example.player.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
      LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
  }

  private Intent message(Intent request, String name)
  {
    // The action is the prefix plus the step name, e.g. "...broadcast.PROGRESS", and the category
    // matches receivers that require CATEGORY_DEFAULT.
    Intent intent = new Intent(BROADCAST_PREFIX + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.player.extra.FROM_URI", request.getStringExtra("com.example.player.extra.FROM_URI"));
    intent.putExtra("com.example.player.extra.TO_PATH", request.getStringExtra("com.example.player.extra.TO_PATH"));
    intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME"));
    return intent;
  }

  private void broadcast(Intent request, String name)
  {
    LocalBroadcastManager.getInstance(this).sendBroadcast(message(request, name));
  }
}
