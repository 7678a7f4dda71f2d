package com.evlevan.ahmed;

/**
 * One item of the audio cache: the key (the audio URL), the path of its file, its size, its state
 * and whether it is pinned (downloaded, so that it is kept when the cache is full).
 */
public class CacheItem
{
  public enum Status
  {
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR
  }

  public final String key;
  /**
   * An empty path means there is no file yet. trim() deletes nothing for such an item.
   */
  public String path = "";
  public int size;
  public Status status = Status.READY;
  public boolean pinned;

  CacheItem(String key)
  {
    this.key = key;
  }

  /**
   * Each call returns a new unpinned item with an empty key and path, so changing it affects
   * nothing shared.
   */
  public static CacheItem empty()
  {
    return new CacheItem("");
  }
}
