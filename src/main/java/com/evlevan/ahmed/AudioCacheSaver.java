package com.evlevan.ahmed;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name, then broadcasts
 * SAVED or ERROR with FILENAME. It is started in the foreground, so it stays there while it works.
 */
public class AudioCacheSaver extends IntentService
{
  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  /** Puts a service that was started with startForegroundService in the foreground. */
  static void showSavingNotification(Service service)
  {
    // A service started with startForegroundService must call startForeground within the system's
    // time limit. The notification uses channel "audio_cache".
    service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build());
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // This runs once per service instance, before any intent is handled.
    showSavingNotification(this);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
    String result = "ERROR";
    try
    {
      // Only a registered map is saved. Without one, nothing is written and ERROR is sent.
      if (map != null)
      {
        map.save(this, fileName);
        result = "SAVED";
      }
    }
    catch (IOException e)
    {
      // Failures are only printed; the broadcast still goes out as ERROR.
      e.printStackTrace();
    }
    Intent resultIntent = new Intent("com.example.player.AudioCacheSaver.broadcast." + result);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    resultIntent.putExtra("com.example.player.extra.FILENAME", fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
  }
}
