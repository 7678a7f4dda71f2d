/*
 * Keeps an in-memory cache map of downloaded audio items for the currently selected cache file,
 * starts downloads, and reports every change through local broadcasts. Requests arrive as
 * onStartCommand actions or as AudioCacheControl calls from a bound client. Work is handed to
 * separate services: downloads to FileDownloader, saving to AudioCacheSaver, loading and
 * merge-and-delete to AudioCacheLoader, and recording a download into another file's map to
 * AudioCacheUpdater. Four receivers registered in onCreate take those services' results and update
 * currentCache, the pending set and the counters. A static registry lets other components find a
 * cache map by file name. activeDownloads counts foreground holds; when it reaches zero, changed
 * data is saved and the foreground notification is removed.
 */
package com.evlevan.ahmed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl
{
  /**
   * Capacity passed to every AudioCacheMap this class creates: the constructor, setCurrentFile and
   * onCreate all use it.
   */
  static int defaultCacheSize()
  {
    return 1024;
  }

  /**
   * Set to the current time on every item status change and after each completed load or merge.
   * hasUnsavedChanges compares it with lastSavedTime.
   */
  private long lastUpdateTime;
  /**
   * Moves only when the saver reports SAVED for the file being saved. A cancelled or failed save
   * leaves it unchanged, so the cache stays dirty.
   */
  private long lastSavedTime;
  /**
   * Name of the file currentCache belongs to, empty until switchToFile picks one. Incoming
   * broadcasts compare their file extra with it to decide whether they concern the current cache.
   */
  private String currentFileName = "";
  /**
   * File a save is running for, or empty. startSaver drops a second request for the same name, and
   * the saver receiver ignores results carrying any other name.
   */
  private String savingFileName;
  /**
   * File a load is running for, or empty. startLoader drops a repeat request for it, and the
   * loader receiver only reports cancellations and errors for this name.
   */
  private String loadingFileName;
  /**
   * File whose load waits for the running save to end. Each saver outcome starts its loader and
   * clears it.
   */
  private String pendingFileName = "";
  /**
   * Key paths with a download in flight. The set is created lazily and set back to null once it
   * empties, so null means none; isPending is the null-safe check.
   */
  private Set<String> pendingDownloads;
  /**
   * Foreground holds taken by startForegroundNotification and released once per finished request.
   * It is clamped at zero; reaching zero saves changed data and drops the foreground state.
   */
  private int activeDownloads;
  /**
   * Map for currentFileName that every item query and change goes to. It is replaced by
   * setCurrentFile and by a merge, and is null after onDestroy, which is why most methods check
   * it.
   */
  private AudioCacheMap currentCache;

  /**
   * Process-wide registry keyed by file name, created on first registration. ConcurrentHashMap
   * rejects null keys and values, so registerCacheMap removes the entry instead of storing null.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Stores map under fileName, or removes the entry when map is null. A null or empty name is
   * ignored, so nothing is ever registered under "".
   */
  public static void registerCacheMap(String fileName, AudioCacheMap map)
  {
    if (fileName == null || fileName.length() <= 0)
      return;
    if (cacheMaps == null)
      cacheMaps = new ConcurrentHashMap<>();
    if (map != null)
      cacheMaps.put(fileName, map);
    else
      cacheMaps.remove(fileName);
  }

  /**
   * Null for a null or empty name, before any registration, or for an unregistered name.
   */
  public static AudioCacheMap getCacheMap(String fileName)
  {
    return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
  }

  /**
   * Records in this service's private preferences, under "notfound_" plus the name, that a cache
   * file is gone. mergeAndDeleteCache reads the same key and then skips that file. apply writes
   * asynchronously.
   */
  private static void markNotFound(Context context, String fileName)
  {
    if (fileName == null || fileName.length() <= 0)
      return;
    SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null)
      {
        edit.putBoolean("notfound_" + fileName, true);
        edit.apply();
      }
    }
  }

  /**
   * Shared by every map this service uses; it turns a map-side deletion result into a DELETED
   * broadcast or an ERROR broadcast carrying the localized message with the path.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
  {
    @Override
    public void onDeleted(String keyPath, String path, boolean success)
    {
      if (success)
        broadcastDeleted(keyPath, path);
      else
        broadcastErrorMessage(keyPath, getString(R.string.unable_to_delete_file, path));
    }
  };

  /**
   * Attached to the current map. Each status change makes the cache dirty, broadcasts
   * STATUS_CHANGE with the status enum name and the key, then forwards the change to
   * externalStatusListener when one is set.
   */
  private StatusListener statusListener = new StatusListener()
  {
    @Override
    public void onStatusChanged(String keyPath, CacheItem.Status status)
    {
      // Stamping here is what makes hasUnsavedChanges true after any item status change.
      lastUpdateTime = System.currentTimeMillis();
      Intent statusIntent = new Intent();
      statusIntent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
      statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
      statusIntent.putExtra("com.example.player.extra.STATUS", status.name());
      statusIntent.putExtra("com.example.player.extra.FILE", keyPath);
      localBroadcastManager.sendBroadcast(statusIntent);
      if (externalStatusListener != null)
        externalStatusListener.onStatusChanged(keyPath, status);
    }
  };

  /**
   * Optional second receiver of status changes; while null, only the broadcast is sent.
   */
  private StatusListener externalStatusListener;

  /**
   * Gives the field a map before onCreate runs. The status listener is attached in onCreate
   * because it sends through localBroadcastManager, which is only set there.
   */
  public AudioCacheService()
  {
    currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
  }

  /**
   * Does nothing for an empty name, a null map, or a save already running for the same name. The
   * map is registered before the saver starts because the saver receives only the file name. The
   * result returns through AudioCacheSaverReceiver.
   */
  private void startSaver(String fileName, AudioCacheMap cacheMap)
  {
    if (fileName != null && fileName.length() > 0 && cacheMap != null)
    {
      if (fileName.equals(savingFileName))
        return;
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCacheMap(fileName, cacheMap);
      intent.putExtra("com.example.player.extra.FILENAME", fileName);
      savingFileName = fileName;
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Starts the loader unless a load of the same name is running; the result returns through
   * AudioCacheLoaderReceiver. A matching pendingFileName is cleared because its deferred load is
   * now under way.
   */
  final void startLoader(String fileName)
  {
    if (fileName != null && fileName.length() > 0)
    {
      if (fileName.equals(loadingFileName))
        return;
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.example.player.extra.FILENAME", fileName);
      loadingFileName = fileName;
      startService(intent);
      if (fileName.equals(pendingFileName))
        pendingFileName = "";
    }
  }

  /**
   * With no registered map, a fresh empty map becomes current, is registered under fileName, and a
   * load is started to fill it. With a registered map, both listeners move onto it, and when first
   * is true the old current map's entries are merged in before it replaces currentCache.
   * currentFileName changes in both cases.
   */
  private void setCurrentFile(String fileName, boolean first)
  {
    AudioCacheMap map = getCacheMap(fileName);
    if (map == null)
    {
      currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
      // The constructor passes only the delete listener, so the status listener is attached here.
      currentCache.statusListener = statusListener;
      registerCacheMap(fileName, currentCache);
      startLoader(fileName);
    }
    else
    {
      map.deleteListener = deleteListener;
      map.statusListener = statusListener;
      // first is true when switchToFile runs with no current file and when the current file
      // finishes loading, so items recorded in the map current until now are carried over instead
      // of dropped.
      if (first)
      {
        if (currentCache != null && map != currentCache)
          map.mergeFrom(currentCache);
      }
      currentCache = map;
    }
    currentFileName = fileName;
  }

  /**
   * Called when the last active download ends and on destroy, so a save starts only if something
   * changed after the last confirmed save.
   */
  private void saveCacheIfChanged()
  {
    if (hasUnsavedChanges())
    {
      startSaver(currentFileName, currentCache);
    }
  }

  /**
   * Sent by downloadItem when the requested item's file already exists; it carries the key and the
   * cached path.
   */
  private void broadcastAlreadyInCache(String keyPath, String path)
  {
    Intent cacheIntent = new Intent();
    cacheIntent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
    cacheIntent.putExtra("com.example.player.extra.FROM_URI", keyPath);
    cacheIntent.putExtra("com.example.player.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(cacheIntent);
  }

  /**
   * Sent when a download finishes for the current cache or when the updater has recorded one into
   * another file.
   */
  private void broadcastDownloaded(String keyPath, String path)
  {
    Intent cacheIntent = new Intent();
    cacheIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
    cacheIntent.putExtra("com.example.player.extra.FROM_URI", keyPath);
    cacheIntent.putExtra("com.example.player.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(cacheIntent);
  }

  /**
   * Sent after a load or a merge has been applied. It is package-visible, unlike most broadcast
   * helpers here.
   */
  void broadcastLoaded(String fileName)
  {
    Intent cacheIntent = new Intent();
    cacheIntent.setAction("com.example.player.AudioCache.broadcast.LOADED");
    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
    cacheIntent.putExtra("com.example.player.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(cacheIntent);
  }

  /**
   * Sent after a cached file is removed, either by the map's delete listener or by deleteCache.
   */
  private void broadcastDeleted(String keyPath, String path)
  {
    Intent cacheIntent = new Intent();
    cacheIntent.setAction("com.example.player.AudioCache.broadcast.DELETED");
    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
    cacheIntent.putExtra("com.example.player.extra.FROM_URI", keyPath);
    cacheIntent.putExtra("com.example.player.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(cacheIntent);
  }

  /**
   * Reports that a save or load for fileName was cancelled; only results matching savingFileName
   * or loadingFileName reach it.
   */
  private void broadcastCancelled(String fileName)
  {
    Intent cacheIntent = new Intent();
    cacheIntent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
    cacheIntent.putExtra("com.example.player.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(cacheIntent);
  }

  /**
   * Generic ERROR with an empty FILE extra and no message, used where no message is at hand.
   */
  void broadcastError()
  {
    Intent cacheIntent = new Intent();
    cacheIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
    cacheIntent.putExtra("com.example.player.extra.FILE", "");
    localBroadcastManager.sendBroadcast(cacheIntent);
  }

  /**
   * ERROR carrying a key and a human-readable message, as used for failed deletions.
   */
  private void broadcastErrorMessage(String keyPath, String message)
  {
    Intent cacheIntent = new Intent();
    cacheIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
    cacheIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
    cacheIntent.putExtra("com.example.player.extra.FILE", keyPath);
    localBroadcastManager.sendBroadcast(cacheIntent);
  }

  /**
   * Example: a change at 1000 ms and a save confirmed at 1500 ms give false; a further change at
   * 1600 ms gives true.
   */
  private boolean hasUnsavedChanges()
  {
    return lastUpdateTime > lastSavedTime;
  }

  /**
   * Built once and reused, so the foreground notification and later progress updates edit the same
   * notification. It uses the "audio_cache" channel created in onCreate.
   */
  private NotificationCompat.Builder notificationBuilder;

  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (notificationBuilder == null)
    {
      Context context = getApplicationContext();
      notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Each call must be matched by exactly one release. Progress updates use the same notification
   * id, so they replace this notification rather than adding one.
   */
  private void startForegroundNotification(Notification notification)
  {
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
  }

  /** Releases one startForegroundNotification for a request that starts no download. */
  private void stopForegroundNotification()
  {
    --activeDownloads;
    // Clamping keeps an extra release from leaving the count negative, which would otherwise delay
    // dropping the foreground state.
    if (activeDownloads <= 0)
    {
      activeDownloads = 0;
      stopForeground(true);
    }
  }

  /**
   * Used to repost the progress notification in place under the foreground id.
   */
  private NotificationManager notificationManager;
  /**
   * Package-visible and set in onCreate, so no broadcast can be sent before the service is
   * created.
   */
  LocalBroadcastManager localBroadcastManager;

  /**
   * Each bind gets a new binder wrapping this service, so clients call the AudioCacheControl
   * methods directly.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // On Android O and later, the notification builder's channel has to exist. It is created with
    // low importance, hidden on the lock screen, and without badge, lights or vibration.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // A null or shared empty placeholder is replaced by a private map before the status listener
    // is attached.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY_MAP)
      currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    currentCache.statusListener = statusListener;
    // Each receiver is registered only while its field is null, and onDestroy nulls the fields, so
    // no receiver is registered twice for this object.
    if (fileDownloaderReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
    }
    if (saverReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
      // The saving and loading names start as empty, not null, so the equals checks against
      // broadcast extras compare definite values.
      savingFileName = "";
    }
    if (loaderReceiver == null)
    {
      IntentFilter loaderFilter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
      loadingFileName = "";
    }
    if (updaterReceiver == null)
    {
      IntentFilter updaterFilter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
    }
  }

  /**
   * Receivers are unregistered first so no results arrive during teardown. Changed data is then
   * handed to the saver, which runs as its own service. Listeners are detached because the map may
   * stay in the static registry while they still point at this service.
   */
  @Override
  public void onDestroy()
  {
    if (fileDownloaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if (saverReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveCacheIfChanged();
    if (currentCache != null)
    {
      currentCache.statusListener = null;
      currentCache.deleteListener = null;
    }
    currentCache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  /**
   * Returning true makes the system call onRebind when clients bind again.
   */
  @Override
  public boolean onUnbind(Intent intent)
  {
    return true;
  }

  /**
   * START and SET_ITEM only ensure the service is running. START_NOT_STICKY keeps the system from
   * restarting the service after it is killed.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();
    if (action.equals("com.example.player.AudioCache.action.START"))
    {
      // nothing to do
    }
    else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE"))
    {
      String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
      // An empty file extra falls back to the current file. If both are empty, startSaver gets
      // null or "" and ignores the request.
      if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
        fileName = currentFileName;
      boolean onlyIfChanged = intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false);
      // ONLY_IF_CHANGED defaults to false, which saves unconditionally, though startSaver still
      // drops the request while a save of the same file runs.
      if (!onlyIfChanged || hasUnsavedChanges())
        saveCache(fileName);
    }
    else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE"))
    {
      String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
      // Same fallback as for saving; with no name at all, startLoader does nothing.
      if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
        fileName = currentFileName;
      startLoader(fileName);
    }
    else if (action.equals("com.example.player.AudioCache.action.SET_ITEM"))
    {
      // nothing to do
    }
    else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD"))
    {
      String keyPath = intent.getStringExtra("com.example.player.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
      // The boolean result of downloadItem is not passed back; callers learn the outcome from
      // broadcasts.
      downloadItem(keyPath, overwrite, autoplay, autoplayIntent);
    }
    else if (action.equals("com.example.player.AudioCache.action.DELETE"))
    {
      String keyPath = intent.getStringExtra("com.example.player.extra.FROM_URI");
      deleteCache(keyPath);
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * ArraySet ignores duplicates, so the same key seen at request time and again at DOWNLOADING is
   * stored once.
   */
  private void addPending(String keyPath)
  {
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(keyPath);
  }

  boolean isPending(String keyPath)
  {
    return pendingDownloads != null && keyPath != null && pendingDownloads.contains(keyPath);
  }

  @Override
  public boolean isItemDownloaded(String keyPath)
  {
    // Both this and isItemAvailable answer false once the map is gone after onDestroy.
    return currentCache != null && currentCache.contains(keyPath);
  }

  @Override
  public boolean isItemAvailable(String keyPath)
  {
    return currentCache != null && currentCache.isAvailable(keyPath);
  }

  @Override
  public String getItemPath(String keyPath)
  {
    // Empty string, not null, when there is no map.
    return currentCache != null ? currentCache.getCachePath(keyPath) : "";
  }

  @Override
  public String getItemLocation(String keyPath)
  {
    return currentCache != null ? currentCache.getItemLocation(keyPath) : "";
  }

  @Override
  public CacheItem getCacheItem(String keyPath)
  {
    // Gives CacheItem.empty() rather than null when there is no map.
    return currentCache != null ? currentCache.getItem(keyPath) : CacheItem.empty();
  }

  /**
   * This and the following setters do nothing when there is no map, for example after onDestroy.
   */
  public void setItemSize(String keyPath, int size)
  {
    if (currentCache != null)
      currentCache.setSize(keyPath, size);
  }

  public void setItemState(String keyPath, CacheItem.Status state)
  {
    if (currentCache != null)
      currentCache.setState(keyPath, state);
  }

  public void setItemSizeAndState(String keyPath, int size, CacheItem.Status state)
  {
    if (currentCache != null)
      currentCache.setSizeAndState(keyPath, size, state);
  }

  public void setItemPinned(String keyPath, boolean pinned)
  {
    if (currentCache != null)
      currentCache.setPinned(keyPath, pinned);
  }

  /**
   * Cancellation is confirmed later by a CANCELLED or ERROR broadcast, so a key sent off for
   * cancelling is normally still pending here and the method returns true.
   */
  @Override
  public boolean cancelDownload(String keyPath)
  {
    stopDownload(keyPath);
    return isPending(keyPath);
  }

  @Override
  public void stopDownload(String keyPath)
  {
    // Only QUEUED or DOWNLOADING items get a cancel request. The request is tagged with
    // currentFileName so the reply counts as concerning the current cache.
    if (currentCache == null || keyPath == null || keyPath.length() <= 0)
      return;
    CacheItem.Status state = currentCache.getState(keyPath);
    if (state != CacheItem.Status.QUEUED && state != CacheItem.Status.DOWNLOADING)
      return;
    Context context = getApplicationContext();
    Intent cancelIntent = new Intent("com.example.player.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
    cancelIntent.putExtra("com.example.player.extra.FROM_URI", keyPath);
    cancelIntent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
    cancelIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFileName);
    startService(cancelIntent);
  }

  @Override
  public boolean downloadItem(String keyPath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
  {
    // A pending key returns true without taking a second foreground hold.
    if (isPending(keyPath))
      return true;
    // The foreground notification starts before the argument checks and before the network check,
    // so it is shown even for requests that return false below; those release it again.
    NotificationCompat.Builder builder = getNotificationBuilder();
    Notification notification = builder.setContentText("").build();
    startForegroundNotification(notification);
    if (currentCache == null || keyPath == null || keyPath.length() <= 0)
    {
      stopForegroundNotification();
      return false;
    }
    // Without overwrite, an item the map reports as available is reused only if its file still
    // exists; a missing file falls through to a fresh download.
    if (!overwrite && currentCache.isAvailable(keyPath))
    {
      String path = currentCache.getCachePath(keyPath);
      File file = new File(path);
      if (file.exists())
      {
        currentCache.setState(keyPath, CacheItem.Status.READY);
        broadcastAlreadyInCache(keyPath, path);
        stopForegroundNotification();
        return true;
      }
    }
    // Queued and cached requests return true, bad arguments and offline requests return false, and
    // each of those paths releases the hold taken above. A started download keeps its hold until a
    // downloader or updater outcome releases it.
    if (NetworkUtils.isConnected())
    {
      // QUEUED is set before the downloader starts so stopDownload can already cancel it.
      currentCache.setState(keyPath, CacheItem.Status.QUEUED);
      File directory = new File(currentCache.getDirectory());
      directory.mkdirs();
      // The map records a temporary path, while the downloader is told the final cache path.
      String tempPath = currentCache.createTempPath(keyPath);
      currentCache.setTempPath(keyPath, tempPath);
      Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra("com.example.player.extra.FROM_URI", keyPath);
      intent.putExtra("com.example.player.extra.TO_PATH", currentCache.getCachePath(keyPath));
      intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
      intent.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
      // The receiver compares this tag with currentFileName to decide whether the outcome concerns
      // the current cache.
      intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFileName);
      intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
      if (autoplayIntent != null)
        intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
      // The downloader always gets OVERWRITE false; the caller's flag only decides whether the
      // existing-file check above is skipped.
      intent.putExtra("com.example.player.extra.OVERWRITE", false);
      ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
      unacceptableMimeTypes.add("text/html");
      intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
      startService(intent);
      addPending(keyPath);
      return true;
    }
    stopForegroundNotification();
    return false;
  }

  @Override
  public String getCacheDirectory()
  {
    return currentCache != null ? currentCache.getDirectory() : "";
  }

  /**
   * Returns false with no map, an empty key, no network, or an item that is not available.
   * Otherwise it returns true before any deletion finishes, and the outcome comes as DELETED or
   * ERROR.
   */
  public boolean deleteCache(final String keyPath)
  {
    if (currentCache == null || keyPath == null || keyPath.length() <= 0 || !NetworkUtils.isConnected())
      return false;
    if (currentCache.isAvailable(keyPath))
    {
      final String filePath = currentCache.getCachePath(keyPath);
      if (filePath != null && filePath.length() > 0)
      {
        File file = new File(filePath);
        if (file.exists())
        {
          // The listener runs later with the result; on success the item is unpinned and reset to
          // READY before DELETED is sent.
          new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onResult(boolean success)
            {
              if (success)
              {
                currentCache.setPinned(keyPath, false);
                currentCache.setState(keyPath, CacheItem.Status.READY);
                broadcastDeleted(keyPath, filePath);
              }
              else
              {
                broadcastErrorMessage(keyPath, getString(R.string.unable_to_delete_file, filePath));
              }
            }
          }).execute(filePath);
        }
        else
        {
          // A file that is already gone is unpinned and reset without any broadcast.
          currentCache.setPinned(keyPath, false);
          currentCache.setState(keyPath, CacheItem.Status.READY);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Asks the loader to load fileName in merge mode. It is skipped for an empty name, for the
   * current file, and for a name marked not found after an earlier merge. The result is handled by
   * the MERGE_AND_DELETE branch of AudioCacheLoaderReceiver.
   */
  @Override
  public void mergeAndDeleteCache(String fileName)
  {
    if (fileName.length() > 0)
    {
      boolean notFound = false;
      if (fileName.length() > 0)
      {
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null)
          notFound = prefs.getBoolean("notfound_" + fileName, false);
      }
      if (!notFound)
      {
        if (!fileName.equals(currentFileName))
        {
          Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
          mergeIntent.putExtra("com.example.player.extra.FILENAME", fileName);
          mergeIntent.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
          startService(mergeIntent);
        }
      }
    }
  }

  /**
   * An empty name or the current file is ignored. If a file is current, its map is registered and
   * saved under its own name before the switch. With no current name, first is true, so the items
   * gathered so far merge into the new file's map. After onDestroy the switch happens without
   * merging.
   */
  public void switchToFile(String fileName)
  {
    if (fileName.length() <= 0)
      return;
    if (currentCache != null)
    {
      if (fileName.equals(currentFileName))
        return;
      if (currentFileName != null && currentFileName.length() > 0)
      {
        registerCacheMap(currentFileName, currentCache);
        saveCache(currentFileName);
      }
      else
      {
        setCurrentFile(fileName, true);
        return;
      }
    }
    setCurrentFile(fileName, false);
  }

  /**
   * Saves currentCache under any name given, not necessarily currentFileName.
   */
  private void saveCache(String fileName)
  {
    startSaver(fileName, currentCache);
  }

  private FileDownloaderReceiver fileDownloaderReceiver;

  /**
   * A downloader broadcast concerns this service when its file tag equals currentFileName or
   * currentCache already holds the key; others are dropped. The exception is DOWNLOADED, which is
   * passed to the updater for its own file.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    public FileDownloaderReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String fileName = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrent = fileName != null && fileName.equals(currentFileName);
      if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String keyPath = intent.getStringExtra("com.example.player.extra.FROM_URI");
        if (keyPath == null || keyPath.length() <= 0)
          return;
        if (!isCurrent && !currentCache.contains(keyPath))
          return;
        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
        currentCache.setState(keyPath, CacheItem.Status.DOWNLOADING);
        // Adding the key here as well lets the outcome branches below recognise it as pending.
        addPending(keyPath);
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.example.player.extra.FROM_URI", keyPath);
        downloadingIntent.putExtra("com.example.player.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloadingIntent);
      }
      if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        boolean tracked = false;
        String keyPath = intent.getStringExtra("com.example.player.extra.FROM_URI");
        if (keyPath == null || keyPath.length() <= 0)
          return;
        if (isCurrent || currentCache.contains(keyPath)) {
          String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
          currentCache.setPinned(keyPath, true);
          currentCache.setState(keyPath, CacheItem.Status.DOWNLOADED);
          if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // tracked is taken before the key leaves the pending set, because removing it first
          // would make isPending false.
          tracked = isCurrent || isPending(keyPath);
          if (pendingDownloads != null) {
            pendingDownloads.remove(keyPath);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          broadcastDownloaded(keyPath, path);
          // Only tracked downloads release a hold. Example: two started downloads give a count of
          // 2; the first DOWNLOADED brings it to 1 and the notification stays; the second brings
          // it to 0, starts a save if changed, and drops the foreground state.
          if (tracked) {
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCacheIfChanged();
              stopForeground(true);
            }
          }
        }
        // The download belongs to another cache file that the current one does not hold: let the
        // updater record it there
        else if (!isCurrent) {
          String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
          // The downloader's extras are copied first so autoplay data reaches the updater and
          // returns in its SAVED broadcast; the file, key and path are then set explicitly.
          if (fileName != null && fileName.length() > 0 &&
                  keyPath != null && keyPath.length() > 0 &&
                  path != null && path.length() > 0)
          {
            Context appContext = getApplicationContext();
            Intent updateIntent = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null, appContext, AudioCacheUpdater.class);
            if (intent != null)
              updateIntent.putExtras(intent.getExtras());
            updateIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", fileName);
            updateIntent.putExtra("com.example.player.extra.KEY", keyPath);
            updateIntent.putExtra("com.example.player.extra.PATH", path);
            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
          }
        }
      }
      else if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String keyPath = intent.getStringExtra("com.example.player.extra.FROM_URI");
        if (keyPath == null || keyPath.length() <= 0)
          return;
        if (!isCurrent && !currentCache.contains(keyPath))
          return;
        long bytes = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
        long total = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
        if (path == null)
          path = "";
        else {
          // The notification shows only the file name after the last '/' or, if there is none,
          // after the last '\\'. Example: "/music/cache/a.mp3" shows "a.mp3".
          int index = path.lastIndexOf('/');
          if (index < 0)
            index = path.lastIndexOf('\\');
          if (index >= 0)
            path = path.substring(index + 1);
        }
        NotificationCompat.Builder builder = getNotificationBuilder();
        // Byte counts are narrowed to int for setProgress.
        Notification notification = builder.setContentText(path)
                .setProgress((int)total, (int)bytes, false)
                .build();
        notificationManager.notify(R.id.audio_download_notification, notification);
      }
      else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String keyPath = intent.getStringExtra("com.example.player.extra.FROM_URI");
        if (keyPath == null || keyPath.length() <= 0)
          return;
        if (!isCurrent && !currentCache.contains(keyPath))
          return;
        // The state changes even for untracked keys; only current or pending downloads release a
        // hold.
        currentCache.setState(keyPath, CacheItem.Status.CANCELLED);
        if (isCurrent || isPending(keyPath)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(keyPath);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          --activeDownloads;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
          }
        }
      }
      else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
        String keyPath = intent.getStringExtra("com.example.player.extra.FROM_URI");
        if (keyPath == null || keyPath.length() <= 0)
          return;
        if (!isCurrent && !currentCache.contains(keyPath))
          return;
        currentCache.setState(keyPath, CacheItem.Status.ERROR);
        // With no message, the generic error without a key is sent; otherwise the message and key
        // are broadcast.
        String error = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
        if (error == null || error.length() <= 0)
        {
          broadcastError();
        }
        else
        {
          Intent errorIntent = new Intent();
          errorIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
          errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
          errorIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", error);
          errorIntent.putExtra("com.example.player.extra.FILE", keyPath);
          localBroadcastManager.sendBroadcast(errorIntent);
        }
        if (isCurrent || isPending(keyPath)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(keyPath);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          --activeDownloads;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }
  
  private AudioCacheSaverReceiver saverReceiver;

  /**
   * Results for any file other than savingFileName are ignored. Every outcome clears
   * savingFileName and starts a deferred load if one waits, but only SAVED moves lastSavedTime and
   * so clears the dirty state.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    public AudioCacheSaverReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          lastSavedTime = System.currentTimeMillis();
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.example.player.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.example.player.extra.FILENAME", fileName);
          localBroadcastManager.sendBroadcast(savedIntent);
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0)
          {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      }
      else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0)
          {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      }
      else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0)
          {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }
  
  private AudioCacheLoaderReceiver loaderReceiver;

  /**
   * Plain loads and merge-mode loads share these actions and are told apart by the
   * MERGE_AND_DELETE extra.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    public AudioCacheLoaderReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
        if (fileName == null || fileName.length() <= 0)
          return;
        // Merge mode applies only when a map is registered for the merged file and that file is
        // not current. That map takes the listeners and absorbs the current entries. It then
        // becomes current under currentFileName. The merged file's stored copy is deleted and
        // marked not found, and its registry entry is removed.
        if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
          boolean merged = false;
          if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(currentFileName)) {
              AudioCacheMap map = getCacheMap(fileName);
              if (map != null) {
                merged = true;
                map.deleteListener = deleteListener;
                map.statusListener = statusListener;
                if (map != currentCache) {
                  if (currentCache != null)
                    map.mergeFrom(currentCache);
                }
                currentCache = map;
                registerCacheMap(currentFileName, currentCache);
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(fileName);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                  new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean success) {
                      // the result of deleting the merged file is ignored
                    }
                  }).execute(filePath);
                }
                markNotFound(AudioCacheService.this, fileName);
                if (fileName != null && fileName.length() > 0) {
                  if (cacheMaps != null)
                    cacheMaps.remove(fileName);
                }
              }
            }
          }
          if (merged) {
            // Stamping makes the combined map count as unsaved, so the next save writes it under
            // the current file's name.
            lastUpdateTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
          }
        }
        else
        {
          // A load finishing for a file that is no longer current is ignored.
          if (fileName.equals(currentFileName))
          {
            setCurrentFile(fileName, true);
            if (fileName.equals(pendingFileName))
              pendingFileName = "";
            // Marks the loaded, merged content as unsaved so it will be written back.
            lastUpdateTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
            loadingFileName = "";
          }
        }
      }
      else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      }
      else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
        // In merge mode a missing file is only marked, so mergeAndDeleteCache skips it from then
        // on; otherwise the generic error is sent if it is the file being loaded.
        if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, fileName);
        }
        else
        {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
      else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
        // Merge-mode errors are silent; plain-load errors are reported only for the file being
        // loaded.
        if (!intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Handles results for downloads that the updater recorded into another file's map, keyed by the
   * KEY extra. SAVED fires any autoplay intent carried in the copied extras and always broadcasts
   * DOWNLOADED. Every outcome releases a hold only when the key is still pending.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    public AudioCacheUpdaterReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String keyPath = intent.getStringExtra("com.example.player.extra.KEY");
        if (keyPath == null || keyPath.length() <= 0)
          return;
        String path = intent.getStringExtra("com.example.player.extra.PATH");
        if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
          PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
          if (autoplayIntent != null) {
            try {
              autoplayIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
          }
        }
        if (isPending(keyPath)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(keyPath);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          broadcastDownloaded(keyPath, path);
          --activeDownloads;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
          }
        } else {
          broadcastDownloaded(keyPath, path);
        }
      }
      else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String keyPath = intent.getStringExtra("com.example.player.extra.KEY");
        if (keyPath == null || keyPath.length() <= 0)
          return;
        if (isPending(keyPath)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(keyPath);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          --activeDownloads;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
          }
        }
      }
      else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String keyPath = intent.getStringExtra("com.example.player.extra.KEY");
        if (keyPath == null || keyPath.length() <= 0)
          return;
        if (isPending(keyPath)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(keyPath);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          --activeDownloads;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

}
