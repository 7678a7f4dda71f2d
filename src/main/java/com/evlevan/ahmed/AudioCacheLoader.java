package com.evlevan.ahmed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file named FILENAME into the cache map registered under that name,
 * registering a new map if there is none, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE as it was given.
 */
public class AudioCacheLoader extends IntentService
{
  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
    String result = "ERROR";
    try
    {
      // Loading into a map that is already registered replaces its items of the same key and its
      // size with those from the file.
      AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
      if (map == null)
      {
        // A new map is registered only after its load succeeds, so a failed load leaves no map
        // under that name.
        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.load(this, fileName);
        AudioCacheService.registerCacheMap(fileName, map);
      }
      else
      {
        map.load(this, fileName);
      }
      result = "LOADED";
    }
    catch (FileNotFoundException e)
    {
      // A missing file is reported apart from other failures. Other IOExceptions leave the result
      // at ERROR.
      result = "FILE_NOT_FOUND";
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    Intent resultIntent = new Intent("com.example.player.AudioCacheLoader.broadcast." + result);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    resultIntent.putExtra("com.example.player.extra.FILENAME", fileName);
    // MERGE_AND_DELETE is passed back unchanged, so the receiver knows what the load was for.
    resultIntent.putExtra("com.example.player.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
  }
}
