package com.evlevan.ahmed;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The audio cache's items by key (the audio URL), least recently used first. The size bounds the
 * number of items: past it, the least recently used item that is not pinned leaves the map and its
 * file is deleted. Every state change is told to statusListener.
 */
public class AudioCacheMap
{
  public interface DeleteListener
  {
    void onDeleted(String keyPath, String path, boolean success);
  }

  /**
   * With size 0, trimming keeps only pinned items plus the item just created.
   */
  public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

  volatile StatusListener statusListener;
  volatile DeleteListener deleteListener;
  private int size;
  /**
   * Access order: every get or put moves an item to the end, so iteration starts from the least
   * recently used item. trim() relies on this order. containsKey() leaves the order as it is.
   */
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

  public AudioCacheMap(int size, DeleteListener deleteListener)
  {
    this.size = size;
    this.deleteListener = deleteListener;
  }

  public synchronized boolean contains(String keyPath)
  {
    return items.containsKey(keyPath);
  }

  /** An item is available once its download has finished, which pins it. */
  public synchronized boolean isAvailable(String keyPath)
  {
    // An unknown key gives CacheItem.empty(), which is unpinned, so it counts as unavailable and
    // its cache path is "".
    return getItem(keyPath).pinned;
  }

  public synchronized String getCachePath(String keyPath)
  {
    return getItem(keyPath).path;
  }

  /** @return The cached file's path for an available item, otherwise the key itself. */
  public synchronized String getItemLocation(String keyPath)
  {
    return isAvailable(keyPath) ? getCachePath(keyPath) : keyPath;
  }

  public synchronized CacheItem getItem(String keyPath)
  {
    CacheItem item = items.get(keyPath);
    return item != null ? item : CacheItem.empty();
  }

  public synchronized CacheItem.Status getState(String keyPath)
  {
    return getItem(keyPath).status;
  }

  /**
   * The item's size is kept. Only its state changes.
   */
  public void setState(String keyPath, CacheItem.Status state)
  {
    setSizeAndState(keyPath, getItem(keyPath).size, state);
  }

  /**
   * Like the other setters, this creates the item when it is missing, and that can trim other
   * items.
   */
  public synchronized void setSize(String keyPath, int size)
  {
    item(keyPath).size = size;
  }

  public void setSizeAndState(String keyPath, int size, CacheItem.Status state)
  {
    synchronized (this)
    {
      CacheItem item = item(keyPath);
      item.size = size;
      item.status = state;
    }
    // The volatile listener is read once, and it is called after the lock is released.
    StatusListener listener = statusListener;
    if (listener != null)
      listener.onStatusChanged(keyPath, state);
  }

  public synchronized void setPinned(String keyPath, boolean pinned)
  {
    item(keyPath).pinned = pinned;
  }

  public synchronized void setTempPath(String keyPath, String path)
  {
    item(keyPath).path = path;
  }

  public String getDirectory()
  {
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
  }

  /** @return A path in the cache directory, named after the key, that no file or item uses yet. */
  public synchronized String createTempPath(String keyPath)
  {
    String name = Uri.parse(keyPath).getLastPathSegment();
    if (name == null || name.length() == 0)
      name = "audio";
    File file = new File(getDirectory(), name);
    // Item paths are checked as well as the disk, because an item's file may not exist yet.
    for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++)
      file = new File(getDirectory(), i + "_" + name);
    return file.getPath();
  }

  private boolean isPathUsed(String path)
  {
    for (CacheItem item : items.values())
    {
      if (item.path.equals(path))
        return true;
    }
    return false;
  }

  /** Adds the other map's items whose keys this map does not hold. */
  public void mergeFrom(AudioCacheMap other)
  {
    List<CacheItem> others;
    // The other map's lock is released before this one is taken, so two maps merging into each
    // other never hold both locks.
    synchronized (other)
    {
      others = new ArrayList<>(other.items.values());
    }
    synchronized (this)
    {
      for (CacheItem item : others)
      {
        // Items already here win. Merged items are the same objects as in the other map, not
        // copies.
        if (!items.containsKey(item.key))
          items.put(item.key, item);
      }
      // Merged items past the size can be dropped at once, and their files deleted.
      trim(null);
    }
  }

  private CacheItem item(String keyPath)
  {
    CacheItem item = items.get(keyPath);
    if (item == null)
    {
      item = new CacheItem(keyPath);
      items.put(keyPath, item);
      // The new item is kept even when every other item is pinned.
      trim(keyPath);
    }
    return item;
  }

  /** Removes the least recently used unpinned items, other than keptKey, while the map is too big. */
  private void trim(String keptKey)
  {
    Iterator<CacheItem> iterator = items.values().iterator();
    // Pinned items can keep the map above its size. For example, size 2 with three pinned items
    // stays at 3.
    while (items.size() > size && iterator.hasNext())
    {
      CacheItem item = iterator.next();
      if (item.pinned || item.key.equals(keptKey))
        continue;
      iterator.remove();
      // An item without a path has no file, and its removal is not reported.
      if (item.path.length() > 0)
      {
        File file = new File(item.path);
        // A file that is already missing counts as deleted.
        boolean success = !file.exists() || file.delete();
        DeleteListener listener = deleteListener;
        if (listener != null)
          listener.onDeleted(item.key, item.path, success);
      }
    }
  }

  /** Writes the size and every item, least recently used first, to the app's file of that name. */
  synchronized void save(Context context, String fileName) throws IOException
  {
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))))
    {
      // File format: size, count, then for each item key, path, size, status name and pinned.
      // load() must read the same order. writeUTF fails past 65535 encoded bytes.
      out.writeInt(size);
      out.writeInt(items.size());
      for (CacheItem item : items.values())
      {
        out.writeUTF(item.key);
        out.writeUTF(item.path);
        out.writeInt(item.size);
        out.writeUTF(item.status.name());
        out.writeBoolean(item.pinned);
      }
    }
  }

  /** Reads a file written by save() into this map; FileNotFoundException when there is none. */
  synchronized void load(Context context, String fileName) throws IOException
  {
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
    {
      // The file's size replaces the size this map was built with.
      size = in.readInt();
      for (int count = in.readInt(); count > 0; count--)
      {
        CacheItem item = new CacheItem(in.readUTF());
        item.path = in.readUTF();
        item.size = in.readInt();
        // An unknown status name throws IllegalArgumentException, which is rethrown as an
        // IOException.
        item.status = CacheItem.Status.valueOf(in.readUTF());
        item.pinned = in.readBoolean();
        items.put(item.key, item);
      }
      trim(null);
    }
    catch (IllegalArgumentException e)
    {
      throw new IOException(e);
    }
  }
}
