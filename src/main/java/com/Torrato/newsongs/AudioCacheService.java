/*
 * Runs an Android service that keeps an audio download cache keyed by source URI, and answers both
 * start intents in onStartCommand and direct calls made by clients bound through onBind. It hands
 * the actual work to the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services. It learns their outcomes through local broadcasts, which four inner receivers
 * registered in onCreate handle and then relay to the app under AudioCache actions. The shared
 * state is the active map and file (currentMap, currentFile), a static filename-to-map registry,
 * and the pendingDownloads/activeDownloads bookkeeping that keeps the service in the foreground
 * while downloads run. The savingFile, loadingFile and queuedFile fields suppress duplicate saves
 * and loads. Status changes stamp lastChangeTime, and comparing it with lastSaveTime decides
 * whether a save is still owed.
 */
package com.Torrato.newsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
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

import com.Torrato.newsongs.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * As a CacheApi, setProgress and setItemStatus forward to whichever map is current and do nothing
 * once onDestroy has nulled it.
 */
public class AudioCacheService extends Service implements CacheApi {

    /**
     * Set in onCreate; every relay and every receiver registration goes through this in-process
     * LocalBroadcastManager, so these broadcasts stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    // -- Variables used by getNotificationBuilder() --
    private NotificationCompat.Builder notificationBuilder;
    // ------------------------------------------------

    private Set<String> pendingDownloads;
    /**
     * Each download() call that starts a downloader adds one. Each DOWNLOADED, CANCELLED
     * or ERROR for a pending or current-file uri subtracts one. On reaching zero the service saves
     * if needed and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Wall-clock millis of the last status change or completed load; hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for savingFile; for example, a change at 1000 and
     * a save at 1500 leave nothing unsaved until the next change stamps 2000.
     */
    private long lastSaveTime;

    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;

    /**
     * Filename of the save in flight, or "" when none; startSaver drops repeat requests for it and
     * the saver receiver ignores outcomes for any other name.
     */
    private String savingFile;
    /**
     * Filename of the load in flight, or ""; startLoad drops repeats for it, and the loader's
     * CANCELLED, FILE_NOT_FOUND and ERROR results only count when they match it.
     */
    private String loadingFile;
    /**
     * A load waiting on a save; when non-empty, the saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and startLoad clears it once that file is started.
     */
    private String queuedFile = "";

    /**
     * Static, so it outlives any one service instance in the process; it is created lazily by
     * registerMap, which is why getMap must cope with null.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Name of the active cache; it is the fallback for SAVE_CACHE and LOAD_CACHE without a
     * FILENAME, and it tags each download so receivers can tell whose result it is.
     */
    String currentFile = "";

    /**
     * When non-null, it is told about each status change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private StatusListener callback;

    /**
     * Attached to every map this service adopts; it turns a map's delete outcome into a DELETED
     * broadcast or an ERROR broadcast that carries the file name.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String filename, boolean success) {
            if (success)
                broadcastDeleted(key, filename);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
        }
    };

    /**
     * The field initializer runs before onCreate, which replaces this map only if it is null or
     * the shared EMPTY_MAP.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);

    /**
     * Installed on each adopted map, so map status changes mark the cache dirty, reach local
     * listeners, and then reach the optional callback.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheStatus newStatus) {

            // Marks the cache dirty, so that saveIfChanged and SAVE_CACHE with ONLY_IF_CHANGED
            // will write it.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.Torrato.newsongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum name, so receivers can rebuild it with
            // CacheStatus.valueOf.
            intent.putExtra("com.Torrato.newsongs.extra.STATUS", newStatus.name());
            intent.putExtra("com.Torrato.newsongs.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (callback != null)
                callback.onStatusChanged(key, newStatus);
        }
    };

    // a null map unregisters the filename
    public static void registerMap(String filename, AudioCacheMap map) {
        // A null or empty filename is ignored, so nothing is ever registered or removed under "".
        if (filename == null || filename.length() <= 0)
            return;
        if (caches == null)
            caches = new ConcurrentHashMap<>();
        if (caches != null) {
            // A null map removes the entry rather than storing null, which ConcurrentHashMap would
            // reject anyway.
            if (map != null)
                caches.put(filename, map);
            else
                caches.remove(filename);
        }

    }

    /**
     * Returns null for an empty name, an unknown name, or before the first registerMap has created
     * the registry.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && caches != null)
            return caches.get(filename);
        return null;
    }

    /**
     * Reads the boolean "notfound_" + filename from the private "AudioCacheService" preferences
     * and returns false when it is absent; filename must not be null.
     */
    static boolean hasNotFoundFlag(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null)
                result = sharedPreferences.getBoolean("notfound_" + filename, false);
        }
        return result;
    }

    /**
     * Sets the same preference key to true; nothing in this class ever writes it back to false.
     */
    private static void setNotFoundFlag(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                // apply() commits the edit in memory at once and writes it to disk in the
                // background.
                editor.apply();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get a LocalBinder constructed around this instance, which is how the
        // public cache methods are reached.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context. NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and up; channelId must match the
        // "audio_cache" id used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelId = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            // Low importance posts without sound; the settings below also hide the notification
            // from the lock screen and switch off the badge, lights and vibration.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);

            // Configure the notification channel
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);

        }


        // Keeps any map that was already adopted, but never runs on the shared EMPTY_MAP.
        if (currentMap == null || AudioCacheMap.EMPTY_MAP == currentMap) {
            currentMap = new AudioCacheMap(mapListener);
        }
        // Without this listener, changes to the initial map would not be broadcast or mark the
        // cache dirty.
        currentMap.statusListener = statusListener;

        // The null checks stop a receiver from being registered twice; onDestroy nulls each one
        // after unregistering it.
        if (downloaderReceiver == null) {

            // These downloader outcomes are handled by FileDownloaderReceiver.
            IntentFilter intentFilter = new IntentFilter("com.Torrato.newsongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Torrato.newsongs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Torrato.newsongs.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Torrato.newsongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Torrato.newsongs.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }


        if (saverReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.Torrato.newsongs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Torrato.newsongs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Torrato.newsongs.AudioCacheSaver.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so the first startSaver for any name goes
                // through.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.Torrato.newsongs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Torrato.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Torrato.newsongs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Torrato.newsongs.AudioCacheLoader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load in flight.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.Torrato.newsongs.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.Torrato.newsongs.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Torrato.newsongs.AudioCacheUpdater.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {

        // The receivers are unregistered first, so no result can arrive on a service that is
        // tearing down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Because savingFile is cleared here, the startSaver duplicate check cannot block the
            // final save below.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while currentMap is still set, since startSaver needs the map.
        saveIfChanged();

        // The map stays reachable through the static registry, so its listeners are detached to
        // stop it calling back into this destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        // Dispatches on the action; START needs no work because onCreate has already set
        // everything up.
        String action = intent.getAction();
        if (action.equals("com.Torrato.newsongs.AudioCache.action.START")) {

        } else if (action.equals("com.Torrato.newsongs.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.Torrato.newsongs.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile; if both are empty, startSaver
            // returns without doing anything.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;

            // When ONLY_IF_CHANGED is true, the save happens only if lastChangeTime is later than
            // lastSaveTime; by default the save is unconditional.
            boolean if_changed = intent.getBooleanExtra("com.Torrato.newsongs.extra.ONLY_IF_CHANGED", false);
            if (!if_changed || hasUnsavedChanges())
                saveCache(filename);

        } else if (action.equals("com.Torrato.newsongs.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.Torrato.newsongs.extra.FILENAME");
            // The same fallback to currentFile as for SAVE_CACHE; startLoad ignores an empty name
            // and a load already in flight.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            startLoad(filename);

        } else if (action.equals("com.Torrato.newsongs.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.Torrato.newsongs.AudioCache.action.DOWNLOAD")) {

            // AUTOPLAY and OVERWRITE default to false, and the autoplay PendingIntent may be null.
            String fromUri = intent.getStringExtra("com.Torrato.newsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Torrato.newsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Torrato.newsongs.extra.AUTOPLAY", false);
            android.app.PendingIntent autoplayIntent = intent.getParcelableExtra("com.Torrato.newsongs.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.Torrato.newsongs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.Torrato.newsongs.extra.FROM_URI");
            delete(fromUri);
        }

        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed unless start requests are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    public final CacheItem getItem(String key) {
        // Once onDestroy has nulled currentMap, these accessors return an empty item, false, or ""
        // instead of failing.
        if (currentMap != null)
            return currentMap.getItem(key);
        return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (currentMap != null)
            return currentMap.isTracked(key);
        return false;
    }

    public final boolean isCached(String key) {
        if (currentMap != null)
            return currentMap.isCached(key);
        return false;
    }

    public final String getPath(String key) {
        if (currentMap != null)
            return currentMap.getPath(key);
        return "";
    }

    /**
     * Switches the active cache to filename and adopts any map already registered under it;
     * otherwise it starts from a fresh empty map and asks the loader to fill it.
     */
    final void setCurrentFile(String filename, boolean merge_deleted) {

        AudioCacheMap map = getMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = statusListener;
            // The new map is registered before the load starts, so the registry already holds a
            // map for this name.
            registerMap(filename, currentMap);

            // The load finishes later in AudioCacheLoaderReceiver; until then the current map is
            // empty.
            startLoad(filename);

        } else {
            // The registered map may have belonged to a stopped service or to nobody, so both
            // listeners are reattached.
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            // With merge_deleted set, the outgoing map is passed to mergeFrom before the switch,
            // unless both names point at the same map.
            if (merge_deleted && currentMap != null && map != currentMap)
                map.mergeFrom(currentMap);
            currentMap = map;
        }

        // Set last; download tags and the loader receiver compare incoming names with this field.
        currentFile = filename;
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (currentMap != null)
            currentMap.setProgress(key, progress);
    }

    @Override
    public final void setItemStatus(String key, CacheStatus status) {
        if (currentMap != null)
            currentMap.setStatus(key, status);
    }


    /**
     * The ArraySet is created lazily, and set semantics keep one entry per URI; the receivers null
     * the set again once it empties.
     */
    private void setPending(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe, so download and the receivers can call it before any download has started.
     */
    final boolean isPending(String fromUri) {
        boolean result = false;
        if (pendingDownloads != null && fromUri != null)
            result = pendingDownloads.contains(fromUri);
        return result;
    }

    /**
     * Returns false when there is no map, no URI, caching is disabled or the entry is not cached;
     * otherwise it returns true, even when the delete result comes later.
     */
    public final boolean delete(String fromUri) {

        boolean result = false;

        if (currentMap == null || fromUri == null || fromUri.length() <= 0)
            return result;

        // An entry that is not cached is left untouched, with no broadcast.
        if (CacheSettings.isEnabled() && currentMap.isCached(fromUri)) {

            final String path = currentMap.getPath(fromUri);
            if (path != null && path.length() > 0) {

                File file = new File(path);
                if (file.exists()) {

                    final String key = fromUri;
                    // The callback, not this method, reports the outcome: on success it clears
                    // persistence, resets the entry to READY and broadcasts DELETED, and on
                    // failure it broadcasts ERROR.
                    FileDeleteTask taskDeleteFile = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                currentMap.setPersistent(key, false);
                                currentMap.setStatus(key, CacheStatus.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    taskDeleteFile.execute(path);
                    return true;

                } else {
                    // The file is already gone, so the entry is reset at once and no DELETED
                    // broadcast is sent.
                    currentMap.setPersistent(fromUri, false);
                    currentMap.setStatus(fromUri, CacheStatus.READY);
                }
            }
            // Also reached when the cached entry has an empty path; it reports true without
            // changing anything.
            result = true;
        }
        return result;
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or handed to
     * FileDownloader; returns false for no map, an empty URI, or caching disabled.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, android.app.PendingIntent autoplayIntent) {

        boolean result = false;
        // Checked before the null checks, which is fine because isPending is false for null; a
        // pending URI never starts a second downloader.
        if (isPending(fromUri)) {
            result = true;
            return result;
        }

        if (currentMap == null)
            return result;

        if (fromUri == null || fromUri.length() <= 0)
            return result;

        // A cached entry whose file has vanished falls through and is downloaded again.
        if (overwrite == false && currentMap.isCached(fromUri)) {

            String path = currentMap.getPath(fromUri);
            File file = new File(path);
            if (file.exists()) {

                // The entry is reset to READY and listeners receive ALREADY_IN_CACHE with the
                // existing path, but no downloader starts and activeDownloads stays unchanged.
                currentMap.setStatus(fromUri, CacheStatus.READY);

                Intent intent = new Intent();
                intent.setAction("com.Torrato.newsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.Torrato.newsongs.extra.FROM_URI", fromUri);
                intent.putExtra("com.Torrato.newsongs.extra.TO_PATH", path);

                broadcastManager.sendBroadcast(intent);
                result = true;

                return result;
            }
        }

        if (CacheSettings.isEnabled()) {

            // The builder is shared, so the content text is cleared to drop the file name left
            // over from an earlier download's progress.
            Notification notification = getNotificationBuilder().setContentText("").build();

            // Each increment must be matched by exactly one decrement in a receiver, or the
            // service never leaves the foreground; repeat calls with the same id replace the
            // notification.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);

            // The entry stays QUEUED until the downloader broadcasts DOWNLOADING.
            currentMap.setStatus(fromUri, CacheStatus.QUEUED);

            final File dir = new File(currentMap.getDirectory());
            // Makes sure the cache directory exists; the result is ignored, and an existing
            // directory is fine.
            dir.mkdirs();
            final String path = currentMap.createPath(fromUri);
            // The path is stored before the downloader starts, so TO_PATH below reads back the
            // same value.
            currentMap.setPath(fromUri, path);

            long timestamp = System.currentTimeMillis();
            String accept_header = "audio/*";

            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra("com.Torrato.newsongs.extra.FROM_URI", fromUri);
            intent.putExtra("com.Torrato.newsongs.extra.TO_PATH", currentMap.getPath(fromUri));
            intent.putExtra("com.Torrato.newsongs.extra.ACCEPT_HEADER", accept_header);
            intent.putExtra("com.Torrato.newsongs.extra.AUTOPLAY", autoplay);
            // Tagging with the current cache name lets the receiver tell whether the result
            // belongs to the active cache, even if currentFile has changed by the time it arrives.
            intent.putExtra("com.Torrato.newsongs.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.Torrato.newsongs.extra.TIMESTAMP", timestamp);
            if (autoplayIntent != null)
                intent.putExtra("com.Torrato.newsongs.extra.AUTOPLAY_INTENT", autoplayIntent);

            intent.putExtra("com.Torrato.newsongs.extra.OVERWRITE", false);

            // html responses are not audio, reject them
            ArrayList<String> mime_type_list = new ArrayList<String>();
            mime_type_list.add("text/html");
            intent.putStringArrayListExtra("com.Torrato.newsongs.extra.UNACCEPTABLE_MIME_TYPES", mime_type_list);

            // The URI is marked pending only once the downloader has been started, so repeat calls
            // are collapsed by the isPending check.
            startService(intent);
            setPending(fromUri);
            result = true;
        }
        return result;
    }

    public final boolean enqueueDownload(String fromUri) {

        // Shorthand for a plain download: the cache is not bypassed and nothing plays when it
        // finishes.
        return download(fromUri, false, false, null);
    }

    public final void setPersistent(String key, boolean value) {
        if (currentMap != null)
            currentMap.setPersistent(key, value);
    }

    /**
     * A generic error with an empty FILE and no ERROR_MESSAGE, used when there is no specific
     * message to pass on.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.Torrato.newsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Torrato.newsongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.Torrato.newsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Torrato.newsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.Torrato.newsongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.Torrato.newsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Torrato.newsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.Torrato.newsongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, but it names the URI or cache file and carries a readable
     * message.
     */
    final void broadcastErrorMessage(String fromUri, String message) {

        Intent intent = new Intent();
        intent.setAction("com.Torrato.newsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Torrato.newsongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Torrato.newsongs.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater, so a change stamped in the same millisecond as the save counts as
        // saved.
        return (lastChangeTime > lastSaveTime);
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Saves under currentFile; if that is empty, startSaver does nothing.
            startSaver(currentFile, currentMap);
        }
    }

    final void saveCache(String filename) {
        // Saves the current map under the given name, which may differ from currentFile;
        // startSaver also registers the map under that name.
        startSaver(filename, currentMap);
    }

    /**
     * The intent carries only the filename; the map is published in the static registry under that
     * name beforehand, where getMap can find it.
     */
    private void startSaver(String filename, AudioCacheMap map) {

        // don't bother sending request if string is empty or there is no map
        if (filename == null || filename.length() <= 0 || map == null)
            return;

        // don't bother sending request if currently saving the same file
        if (filename.equals(savingFile))
            return;

        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        registerMap(filename, map);
        intent.putExtra("com.Torrato.newsongs.extra.FILENAME", filename);
        // Set before the saver starts, so a second request for the same name is dropped until the
        // saver reports back.
        savingFile = filename;
        // ContextCompat uses startForegroundService on API 26 and up, which requires the started
        // service to call startForeground soon after, and plain startService on older versions.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * A request for a different file replaces loadingFile, so the failure results of the earlier
     * load no longer match and are ignored.
     */
    final void startLoad(String filename) {

        // don't bother starting load if empty filename
        if (filename == null || filename.length() <= 0)
            return;

        // currently loading file already?  ignore this request, as it is redundant with the previous request
        if (filename.equals(loadingFile))
            return;

        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.Torrato.newsongs.extra.FILENAME", filename);
        loadingFile = filename;
        // Unlike the saver, the loader is started with plain startService.
        startService(intent);

        // A queued load that starts here directly no longer needs to wait for the save.
        if (filename.equals(queuedFile))
            queuedFile = "";
    }

    /**
     * Built once and reused, so each progress update only changes the text and bar on the same
     * builder.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            // The channel id matches the one created in onCreate; ongoing, alert-once and no
            // timestamp keep frequent progress updates quiet.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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

    // This is the broadcast handler that fires from the Downloader while the download is happening
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each action is tested separately; outcomes are applied to currentMap when the download
         * was tagged for currentFile or the current map already tracks the URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            boolean current_cache_file = false;
            String audio_cache_filename = intent.getStringExtra("com.Torrato.newsongs.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while the same cache was current.
            if (audio_cache_filename != null && audio_cache_filename.equals(currentFile))
                current_cache_file = true;

            if ("com.Torrato.newsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.Torrato.newsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current_cache_file || currentMap.isTracked(fromUri)) {

                        String toPath = intent.getStringExtra("com.Torrato.newsongs.extra.TO_PATH");
                        currentMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
                        // Marks the URI pending on every DOWNLOADING, so download() for it returns
                        // true without starting another downloader; activeDownloads is not changed
                        // here.
                        setPending(fromUri);

                        Intent relay = new Intent();
                        relay.setAction("com.Torrato.newsongs.AudioCache.broadcast.DOWNLOADING");
                        relay.addCategory(Intent.CATEGORY_DEFAULT);
                        relay.putExtra("com.Torrato.newsongs.extra.FROM_URI", fromUri);
                        relay.putExtra("com.Torrato.newsongs.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(relay);
                    }
                }
            }

            if ("com.Torrato.newsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.Torrato.newsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (current_cache_file || currentMap.isTracked(fromUri)) {

                        String toPath = intent.getStringExtra("com.Torrato.newsongs.extra.TO_PATH");

                        // A finished download is made persistent before its status turns
                        // DOWNLOADED.
                        currentMap.setPersistent(fromUri, true);
                        currentMap.setStatus(fromUri, CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.Torrato.newsongs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            android.app.PendingIntent autoplay_intent = intent.getParcelableExtra("com.Torrato.newsongs.extra.AUTOPLAY_INTENT");
                            if (autoplay_intent != null) {
                                try {
                                    // send throws CanceledException if the PendingIntent has been
                                    // cancelled; that is swallowed, so the download still
                                    // completes normally.
                                    autoplay_intent.send();
                                } catch (android.app.PendingIntent.CanceledException ex) {
                                    // do nothing, let it die quietly
                                }
                            }
                        }

                        // Computed before the removal below, because removing the URI makes
                        // isPending false.
                        boolean remove_from_active = current_cache_file || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Only downloads this service counted are decremented; for example, two
                        // started downloads give 2, the first DOWNLOADED gives 1 and stays in the
                        // foreground, and the second gives 0, which saves and removes the
                        // notification.
                        if (remove_from_active) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged for another cache file goes to AudioCacheUpdater, even
                    // when the current map also tracked and updated the same URI above.
                    if (!current_cache_file) {

                        // the download belongs to another cache file, let the updater service record it there

                        String cache_filename = intent.getStringExtra("com.Torrato.newsongs.extra.AUDIO_CACHE_FILENAME");
                        String key = fromUri;
                        String toPath = intent.getStringExtra("com.Torrato.newsongs.extra.TO_PATH");

                        // Nothing is forwarded unless the cache name, key and path are all
                        // non-empty.
                        if ((cache_filename != null && !cache_filename.isEmpty()) &&
                                (key != null && !key.isEmpty()) &&
                                (toPath != null && !toPath.isEmpty())) {

                            Intent updaterIntent = new Intent("com.Torrato.newsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            // Copies all of the downloader's extras, including AUTOPLAY and
                            // AUTOPLAY_INTENT, then sets the three extras the updater is addressed
                            // with.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.Torrato.newsongs.extra.AUDIO_CACHE_FILENAME", cache_filename);
                            updaterIntent.putExtra("com.Torrato.newsongs.extra.KEY", key);
                            updaterIntent.putExtra("com.Torrato.newsongs.extra.PATH", toPath);

                            // Started as a foreground service, the same way as the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.Torrato.newsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.Torrato.newsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (current_cache_file || currentMap.isTracked(fromUri)) {

                        // Missing byte counts default to 0.
                        long size = intent.getLongExtra("com.Torrato.newsongs.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.Torrato.newsongs.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.Torrato.newsongs.extra.TO_PATH");
                        String filename = "";

                        if (path != null) {
                            filename = path;
                            // Keeps only the last path segment; for example,
                            // "/data/cache/song.mp3" has its last slash at index 11 and gives
                            // "song.mp3", and a path with no separator is shown whole.
                            int last_slash = path.lastIndexOf('/');
                            if (last_slash < 0)
                                last_slash = path.lastIndexOf('\\');
                            if (last_slash >= 0)
                                filename = path.substring(last_slash + 1);
                        }

                        // Byte counts are narrowed to int for the progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) size, false)
                                .build();

                        // Posting under the same id as startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.Torrato.newsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.Torrato.newsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (current_cache_file || currentMap.isTracked(fromUri)) {

                        // The status turns CANCELLED, but only a counted download lowers
                        // activeDownloads.
                        currentMap.setStatus(fromUri, CacheStatus.CANCELLED);

                        // Pending bookkeeping and the foreground counter follow the same rules as
                        // DOWNLOADED.
                        if (current_cache_file || isPending(fromUri)) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.Torrato.newsongs.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.Torrato.newsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current_cache_file || currentMap.isTracked(fromUri)) {

                        // The status turns ERROR, and then the error is relayed.
                        currentMap.setStatus(fromUri, CacheStatus.ERROR);

                        String error_message = intent.getStringExtra("com.Torrato.newsongs.extra.ERROR_MESSAGE");

                        // The downloader's message is passed on when present; otherwise the
                        // generic broadcastError goes out with an empty FILE.
                        if (error_message != null && error_message.length() > 0) {
                            Intent relay = new Intent();
                            relay.setAction("com.Torrato.newsongs.AudioCache.broadcast.ERROR");
                            relay.addCategory(Intent.CATEGORY_DEFAULT);
                            relay.putExtra("com.Torrato.newsongs.extra.ERROR_MESSAGE", error_message);
                            relay.putExtra("com.Torrato.newsongs.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(relay);
                        } else
                            broadcastError();

                        // A counted download is released the same way as in the other terminal
                        // outcomes.
                        if (current_cache_file || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the outcomes of a save, ignoring any whose filename is not savingFile; each matching
     * outcome clears savingFile and starts a queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.Torrato.newsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Torrato.newsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {

                    // Stamped at completion, so any change stamped before this moment, including
                    // one made while the save was running, counts as saved.
                    lastSaveTime = System.currentTimeMillis();

                    Intent relay = new Intent();
                    relay.setAction("com.Torrato.newsongs.AudioCache.broadcast.SAVED");
                    relay.addCategory(Intent.CATEGORY_DEFAULT);
                    relay.putExtra("com.Torrato.newsongs.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(relay);
                    // Cleared so the next save request for this file is accepted.
                    savingFile = "";

                    // a load waiting on this save can start now
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // startLoad already clears queuedFile when the names match, and the line
                        // after it clears queuedFile as well.
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }

            } else if ("com.Torrato.newsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Torrato.newsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {

                    // A cancelled save is relayed as CANCELLED and leaves lastSaveTime unchanged,
                    // so the cache stays dirty.
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }

            } else if ("com.Torrato.newsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Torrato.newsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save is relayed as a generic error, and the cache stays dirty.
                    broadcastError();
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Listeners receive LOADED with the cache filename.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Torrato.newsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Torrato.newsongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; the filename tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Torrato.newsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Torrato.newsongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles loader results in two modes: with MERGE_AND_DELETE, a loaded file is folded into the
     * active cache and then removed, and without it, a load of currentFile is adopted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.Torrato.newsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.Torrato.newsongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.Torrato.newsongs.extra.MERGE_AND_DELETE", false)) {

                        boolean finished = false;
                        // Merging currentFile into itself is skipped, and nothing is broadcast.
                        if (!filename.equals(currentFile)) {

                            // Merge mode works only if a map is registered under the loaded name.
                            AudioCacheMap map = getMap(filename);
                            if (map != null) {

                                map.deleteListener = mapListener;
                                map.statusListener = statusListener;

                                // merge the current map into the loaded one
                                if (map != currentMap && currentMap != null)
                                    map.mergeFrom(currentMap);

                                currentMap = map;
                                // Registered under currentFile, so later saves of the current
                                // cache write the merged map; the loaded name is unregistered
                                // further down.
                                registerMap(currentFile, currentMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                final String absolutePath = file.getAbsolutePath();

                                if (file.exists()) {
                                    // The delete result is ignored.
                                    FileDeleteTask taskDeleteFile = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    taskDeleteFile.execute(absolutePath);
                                }

                                // The source is flagged as not found, so hasNotFoundFlag reports
                                // it from now on.
                                setNotFoundFlag(AudioCacheService.this, filename);
                                if (caches != null)
                                    caches.remove(filename);
                                finished = true;
                            }
                        }

                        // Without a registered map, nothing changes and nothing is broadcast.
                        if (finished) {

                            // The merge makes the current cache dirty, so it will be saved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFile)) {

                        // loadingFile still equals this name here, so if no map is registered, the
                        // startLoad inside setCurrentFile is dropped as a duplicate rather than
                        // looping.
                        setCurrentFile(filename, true);

                        if (filename.equals(queuedFile))
                            queuedFile = "";

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        // Cleared only after adoption, for the reason given above.
                        loadingFile = "";
                    }
                }
            } else if ("com.Torrato.newsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Torrato.newsongs.extra.FILENAME");
                // A cancellation for a load other than the current one is ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.Torrato.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.Torrato.newsongs.extra.FILENAME");
                // In merge mode, a missing source is only flagged, and neither loadingFile nor
                // listeners are touched; a null filename is ignored by setNotFoundFlag.
                if (intent.getBooleanExtra("com.Torrato.newsongs.extra.MERGE_AND_DELETE", false)) {
                    setNotFoundFlag(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.Torrato.newsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.Torrato.newsongs.extra.FILENAME");
                // Merge-mode errors are dropped without any broadcast.
                if (intent.getBooleanExtra("com.Torrato.newsongs.extra.MERGE_AND_DELETE", false)) {
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles outcomes from AudioCacheUpdater for downloads that were forwarded because they
     * belonged to a cache other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.Torrato.newsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.Torrato.newsongs.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.Torrato.newsongs.extra.PATH");

                    // Autoplay is read from the updater's broadcast, and a cancelled PendingIntent
                    // is swallowed as in the downloader path.
                    boolean autoplay = intent.getBooleanExtra("com.Torrato.newsongs.extra.AUTOPLAY", false);

                    if (autoplay) {
                        android.app.PendingIntent autoplay_intent = intent.getParcelableExtra("com.Torrato.newsongs.extra.AUTOPLAY_INTENT");
                        if (autoplay_intent != null) {
                            try {
                                autoplay_intent.send();
                            } catch (android.app.PendingIntent.CanceledException ex) {
                                // do nothing, let it die quietly
                            }
                        }
                    }
                    
                    // If the downloader receiver has already released this key because the current
                    // map tracked it, isPending is false here, which prevents a second decrement.
                    boolean remove_from_active = isPending(key);

                    if (remove_from_active) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // DOWNLOADED goes out in both branches; only a pending key also releases
                        // its foreground count.
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                
            } else if ("com.Torrato.newsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.Torrato.newsongs.extra.KEY");
                // Cancellation and error only release bookkeeping for keys that are still pending;
                // no broadcast is sent to listeners.
                if (key != null && key.length() > 0 && isPending(key)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.Torrato.newsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            
                String key = intent.getStringExtra("com.Torrato.newsongs.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // The same release as for a counted download: the last one out saves a dirty
                    // cache and leaves the foreground.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
