/*
 * A callback given a key path together with a CacheItem status.
 */
package com.evlevan.ahmed;

public interface StatusListener
{
  void onStatusChanged(String keyPath, CacheItem.Status status);
}
