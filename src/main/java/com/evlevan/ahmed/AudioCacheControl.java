package com.evlevan.ahmed;

import android.app.PendingIntent;

/**
 * What a client that binds to {@link AudioCacheService} can ask of the audio cache.
 */
public interface AudioCacheControl
{
  /**
   * Every keyPath is the cache key, which is the audio URL of the item.
   */
  boolean isItemDownloaded(String keyPath);

  boolean isItemAvailable(String keyPath);

  String getItemPath(String keyPath);

  String getItemLocation(String keyPath);

  CacheItem getCacheItem(String keyPath);

  boolean cancelDownload(String keyPath);

  void stopDownload(String keyPath);

  boolean downloadItem(String keyPath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  String getCacheDirectory();

  /**
   * fileName names one of the app's cache files, as AudioCacheLoader and AudioCacheSaver use it.
   */
  void mergeAndDeleteCache(String fileName);
}
