package com.evlevan.ahmed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, or the one in its file) and saves that file, then broadcasts SAVED
 * with every extra it was given, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // It enters the foreground as AudioCacheSaver does, because it is started the same way.
    AudioCacheSaver.showSavingNotification(this);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Any other action is dropped without a broadcast.
    if (!"com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
      return;
    String keyPath = intent.getStringExtra("com.example.player.extra.KEY");
    String path = intent.getStringExtra("com.example.player.extra.PATH");
    String fileName = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
    // The ERROR intent is built first, so every failure path sends it with KEY.
    Intent resultIntent = new Intent("com.example.player.AudioCacheUpdater.broadcast.ERROR");
    resultIntent.putExtra("com.example.player.extra.KEY", keyPath);
    try
    {
      if (keyPath == null || path == null || fileName == null || fileName.length() == 0)
        throw new IOException("Nothing to record");
      AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
      if (map == null)
      {
        // A map made here is not registered. The change reaches only the file.
        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try
        {
          map.load(this, fileName);
        }
        catch (FileNotFoundException e)
        {
          // A cache file that was never saved starts empty.
        }
      }
      // Creating the item can trim others. Pinning it then keeps it through later trims, and
      // setting the state last notifies listeners once the item is complete.
      map.setTempPath(keyPath, path);
      map.setPinned(keyPath, true);
      map.setState(keyPath, CacheItem.Status.DOWNLOADED);
      map.save(this, fileName);
      resultIntent = new Intent("com.example.player.AudioCacheUpdater.broadcast.SAVED");
      // SAVED carries every extra of the request, including KEY and PATH.
      resultIntent.putExtras(intent);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
  }
}
