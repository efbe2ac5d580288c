package com.zalrivio;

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

/**
 * Service used to run downloads in background, and store/manage the files
 * downloaded
 */
@SuppressWarnings("unused")
public class AudioCacheService extends Service implements AudioCacheApi {
    private static Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Set<String> pendingDownloads;

    private int activeDownloads;

    private String currentFilename = "";
    private String pendingFilename = "";
    private long lastChangeTime;
    private long lastSaveTime;

    private AudioCacheApi.StatusListener statusListener;

    private AudioCacheMap.DeleteListener deleteListener = (fileName, path, success) -> {
        if (success) {
            broadcastDeleted(fileName, path);
        } else {
            broadcastErrorFor(fileName, getString(R.string.unable_to_delete_file, path));
        }
    };

    static int cacheSize() {
        return 1024;
    }

    private AudioCacheMap currentMap = new AudioCacheMap(cacheSize(), deleteListener);

    private AudioCacheApi.StatusListener mapStatusListener = (fileName, status) -> {

        // Every status change of the current map marks it modified, which is what needsSave
        // compares against the last save.
        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("com.zalrivio.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrivio.extra.STATUS", status.name());
        intent.putExtra("com.zalrivio.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);

        if (statusListener != null) {
            // If there is a directly registered status listener, notify that listener
            statusListener.onStatusChanged(fileName, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {

        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);

            // Configure notification channel here
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            // Registers channel
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the EMPTY sentinel so the service always has a writable map
        // after creation.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {

            currentMap = new AudioCacheMap(cacheSize(), deleteListener);
        }
        // The field initializer runs with statusListener unset, so it is attached here.
        currentMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            // Create an IntentFilter instance.
            IntentFilter intentFilter = new IntentFilter("com.zalrivio.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zalrivio.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.zalrivio.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zalrivio.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zalrivio.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            // Register the locally-bound receiver with the intent-filter
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            // Create an IntentFilter instance.
            IntentFilter intentFilter = new IntentFilter("com.zalrivio.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.zalrivio.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.zalrivio.AudioCacheSaver.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            // Register the locally-bound receiver with the intent-filter
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            // Create an IntentFilter instance.
            IntentFilter intentFilter = new IntentFilter("com.zalrivio.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.zalrivio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.zalrivio.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.zalrivio.AudioCacheLoader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            // Register the locally-bound receiver with the intent-filter
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {

            // Create an IntentFilter instance for the saved/cancelled/error broadcasts
            IntentFilter intentFilter = new IntentFilter("com.zalrivio.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.zalrivio.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.zalrivio.AudioCacheUpdater.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            // Register the locally-bound receiver with the intent-filter
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {

        // Unregister local broadcast receiver
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {

            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saving is started before the map and its listeners are dropped, since the saver reads
        // the registered map reference.
        saveIfNeeded();

        if (currentMap != null) {
            // Listeners are cleared because the map may stay in the static registry after the
            // service is gone.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // So may the maps of files switched away from, which hold this service's listeners too
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The service is not restarted by the system after being killed
        int result = START_NOT_STICKY;

        // Throws on a null intent or action; with START_NOT_STICKY the system does not redeliver a
        // null intent.
        String action = intent.getAction();

        if (action.equals("com.zalrivio.AudioCache.action.START")) {

            // No-op
        } else if (action.equals("com.zalrivio.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.zalrivio.extra.FILENAME");
            // An empty filename falls back to currentFilename; if both are empty saveCache and
            // loadFile do nothing.
            if ((filename == null || filename.length() == 0) &&
                (currentFilename != null && currentFilename.length() > 0)) {
                // Uses current filename if no filename is given
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.zalrivio.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || needsSave()) {
                // Saves cache only if it's been modified, or not given the flag
                saveCache(filename);
            }

        } else if (action.equals("com.zalrivio.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zalrivio.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                (currentFilename != null && currentFilename.length() > 0)) {
                // Uses current filename if no filename is given
                filename = currentFilename;
            }

            loadFile(filename);

        } else if (action.equals("com.zalrivio.AudioCache.action.SET_ITEM")) {

            // No-op

        } else if (action.equals("com.zalrivio.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.zalrivio.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.zalrivio.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.zalrivio.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalrivio.extra.AUTOPLAY_INTENT");

            startDownload(uri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.zalrivio.AudioCache.action.DELETE")) {

            String uri = intent.getStringExtra("com.zalrivio.extra.FROM_URI");
            deleteFromCache(uri);
        }

        return result;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Have onRebind called when clients bind again
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    static public void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // Created lazily and concurrent because the registry is static and read by saver and
        // loader services.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        // A null map unregisters the filename.
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    static public AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Remembers that file has no backup on disk, to save disk access later
     *
     * @param context  The context to use for instantiating the preferences
     * @param filename Filename to mark as having no backup
     */
    static private void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Saves the cached items to the given file or file name.
     *
     * @param filename An item cache filename
     */
    private void saveCache(String filename) {

        // Save the current map
        startSaver(filename, currentMap);
    }

    /**
     * Starts a background service to save the cache to a file, using a file name and
     * an instance of the basic map structure. Only a reference to the map is passed
     * to the saver, through the registered maps.
     *
     * @param filename Filename to save map to
     * @param map      The underlying map data currently used
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // A second save to the same filename while one is running is dropped, so changes made in
        // between are only written by a later save.
        if (filename == null ||
            filename.length() <= 0 ||
            map == null ||
            filename.equals(savingFilename)) {

            // No file name or map reference, or already saving to this filename
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // Register reference to this map
        registerMap(filename, map);

        intent.putExtra("com.zalrivio.extra.FILENAME", filename);

        savingFilename = filename;

        // Start saver as a foreground service
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Loads the cached items from a given file or file name
     *
     * @param filename An item cache filename
     */
    final void loadFile(String filename) {

        // A repeated request for the file already loading is ignored until a loader reply clears
        // loadingFilename.
        if (filename == null ||
            filename.length() <= 0 ||
            filename.equals(loadingFilename)) {

            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.zalrivio.extra.FILENAME", filename);

        loadingFilename = filename;
        startService(intent);

        // If we're trying to load the pending map, clear pending
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Switches to using the cache for a different media file.
     *
     * @param filename The filename of the media file to use the cache for
     */
    public final void switchTo(String filename) {

        // Throws on a null filename; an empty filename does nothing.
        if (filename.length() > 0) {

            if (currentMap != null) {

                if (filename.equals(currentFilename)) {

                    // Already using this cache
                    return;
                }

                // With no current filename, the map built so far is merged into the one registered
                // for the new file instead of being saved first.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // No current map filename, so just load the new and select it
                    selectCache(filename, true);
                    return;
                }

                // Register the current map and save it to disk
                registerMap(currentFilename, currentMap);

                // The old map is registered and saved before switching, so its items persist under
                // its own filename.
                saveCache(currentFilename);
            }

            // Not merged: the new cache starts from its own registered or loaded contents.
            selectCache(filename, false);
        }
    }

    /**
     * Selects the appropriate cache, using the given filename. If no map is
     * registered for the filename, a new one is created and loaded from disk.
     *
     * @param filename   A filename to look up map using
     * @param usePending Merge the current map into the registered one
     */
    private void selectCache(String filename, boolean usePending) {

        // An existing registered map is reused as is; only a missing one causes a fresh map and a
        // disk load.
        AudioCacheMap retrievedMap = getCacheMap(filename);

        if (retrievedMap == null) {

            // Create a new map to load contents into
            currentMap = new AudioCacheMap(cacheSize(), deleteListener);
            // Set before registering so status changes during loading already reach broadcasts.
            currentMap.statusListener = mapStatusListener;

            // Register reference to this map
            registerMap(filename, currentMap);

            // Load file from disk
            loadFile(filename);

        } else {

            // Assign listeners to the map, since they're not serializable
            retrievedMap.deleteListener = deleteListener;
            retrievedMap.statusListener = mapStatusListener;

            // Copy items from current map to this
            if (usePending && currentMap != null) {

                if (retrievedMap != currentMap) {
                    retrievedMap.mergeFrom(currentMap);
                }
            }

            currentMap = retrievedMap;
        }
        // Changed last, so loader replies matched against currentFilename refer to the new
        // selection.
        currentFilename = filename;
    }

    /**
     * Saves the current cache, if it's been modified since last saving
     */
    private void saveIfNeeded() {

        if (needsSave()) {
            // Does nothing when currentFilename is empty, because startSaver rejects empty names.
            saveCache(currentFilename);
        }
    }

    /**
     * Adds a given url to the set of downloads this service is tracking.
     *
     * @param url URL to add as pending
     */
    private void addPending(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Broadcasts that a given url has been downloaded successfully.
     *
     * @param url  The url of the downloaded file
     * @param path The path where the file is stored
     */
    final void broadcastDownloaded(String url, String path) {

        Intent local = new Intent();
        local.setAction("com.zalrivio.AudioCache.broadcast.DOWNLOADED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.zalrivio.extra.FROM_URI", url);
        local.putExtra("com.zalrivio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(local);
    }

    /**
     * Broadcasts that a given url has been deleted successfully from a given path.
     *
     * @param url  The url of the deleted file
     * @param path The path of the deleted file
     */
    final void broadcastDeleted(String url, String path) {

        Intent local = new Intent();
        local.setAction("com.zalrivio.AudioCache.broadcast.DELETED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.zalrivio.extra.FROM_URI", url);
        local.putExtra("com.zalrivio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(local);
    }

    final void broadcastLoaded(String filename) {

        Intent local = new Intent();
        local.setAction("com.zalrivio.AudioCache.broadcast.LOADED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.zalrivio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(local);
    }

    final void broadcastCancelled(String filename) {
        Intent local = new Intent();
        local.setAction("com.zalrivio.AudioCache.broadcast.CANCELLED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.zalrivio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(local);
    }

    final void broadcastError() {
        Intent local = new Intent();
        local.setAction("com.zalrivio.AudioCache.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.zalrivio.extra.FILE", "");
        localBroadcastManager.sendBroadcast(local);
    }

    private void broadcastAlreadyInCache(String url, String path) {
        Intent local = new Intent();
        local.setAction("com.zalrivio.AudioCache.broadcast.ALREADY_IN_CACHE");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.zalrivio.extra.FROM_URI", url);
        local.putExtra("com.zalrivio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(local);
    }

    final void broadcastErrorFor(String file, String errorMessage) {
        Intent local = new Intent();
        local.setAction("com.zalrivio.AudioCache.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.zalrivio.extra.ERROR_MESSAGE", errorMessage);
        local.putExtra("com.zalrivio.extra.FILE", file);
        localBroadcastManager.sendBroadcast(local);
    }

    private boolean needsSave() {
        // Times come from System.currentTimeMillis; a change and a save within the same
        // millisecond leave needsSave false.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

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

    private void startForegroundNotification(Notification notification) {

        // Count the download and keep the service in the foreground with a notification
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    final boolean isPending(String url) {

        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Starts a download request
     *
     * @param uri       URL of the file to retrieve
     * @param overwrite True if the file should be re-downloaded even
     *                  if it exists, otherwise false
     * @return True if download (or file found) was initiated, false if not
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay,
                                       PendingIntent autoplayAction) {

        // A URI already in pendingDownloads is not queued again, which keeps one FileDownloader
        // request and one activeDownloads increment per URI.
        if (isPending(uri)) {

            // Same URL is already being downloaded, just return
            return true;
        }

        if (currentMap == null ||
            uri == null ||
            uri.length() <= 0) {

            // No valid cacheMap exists to store downloads, or URI is empty
            return false;
        }

        String dir;

        // With overwrite false and the file still on disk, the download is skipped and the item is
        // marked READY; with overwrite true the file is always fetched again.
        if (!overwrite && currentMap.hasFile(uri)) {

            String path = currentMap.getPath(uri);
            if (new File(path).exists()) {
                // File already exists

                currentMap.setStatus(uri, CacheItem.Status.READY);

                broadcastAlreadyInCache(uri, path);

                return true;
            }
        }
        if (ConnectivityChecker.isConnected()) {

            currentMap.setStatus(uri, CacheItem.Status.QUEUED);

            dir = currentMap.getDirectory();

            new File(dir).mkdirs();

            String tempFile = currentMap.getTempPath(uri);
            currentMap.setTempPath(uri, tempFile);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.zalrivio.extra.FROM_URI", uri);
            intent.putExtra("com.zalrivio.extra.TO_PATH", currentMap.getPath(uri));
            intent.putExtra("com.zalrivio.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.zalrivio.extra.AUTOPLAY", autoplay);
            // The cache filename travels with the request so the returned broadcasts can be
            // matched to the map that queued them after switchTo has selected another one.
            intent.putExtra("com.zalrivio.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.zalrivio.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayAction != null) {
                intent.putExtra("com.zalrivio.extra.AUTOPLAY_INTENT", autoplayAction);
            }
            // Overwrite option always set to false
            intent.putExtra("com.zalrivio.extra.OVERWRITE", false);
            // HTML responses are refused so an error page is never stored as an audio file.
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.zalrivio.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

            startService(intent);

            // Shows the download notification and keeps the service in the foreground
            startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

            // Added after startService, so a DOWNLOADING broadcast for this URI may also add it;
            // the set keeps it only once.
            addPending(uri);

            return true;
        }

        // Network unavailable, download not started
        return false;
    }

    public final String getCacheDirectory() {

        String dir = "";
        if (currentMap != null) {
            dir = currentMap.getDirectory();
        }

        return dir;
    }

    public final boolean deleteFromCache(String uri) {

        if (currentMap == null ||
            uri == null ||
            uri.length() <= 0 ||
            !ConnectivityChecker.isConnected() ||
            !currentMap.hasFile(uri)) {

            return false;
        }
        String path = currentMap.getPath(uri);

        // An empty stored path returns true without changing status or busy flag.
        if (path == null || path.length() <= 0) {

            // No path stored, nothing to delete
        } else if (new File(path).exists()) {

            // On success the item goes back to READY and not busy; on failure only an error is
            // broadcast and the item stays busy. The callback updates the map that is current now,
            // even after a switch or the end of the service.
            AudioCacheMap map = currentMap;
            new FileDeleteTask(success -> {

                if (success) {

                    map.setBusy(uri, false);
                    map.setStatus(uri, CacheItem.Status.READY);
                    broadcastDeleted(uri, path);

                } else {
                    broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));

                }

            }).execute(path);

        } else {
            // A file already gone from disk is treated as deleted without a broadcast.
            currentMap.setBusy(uri, false);
            currentMap.setStatus(uri, CacheItem.Status.READY);
        }

        return true;
    }

    // ----------------------------------------------------------------------
    // Cache for one file name (status and path)
    // ----------------------------------------------------------------------

    public final void setProgress(String uri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(uri, progress);
        }
    }

    public final void setProgressWithStatus(String uri, int progress, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setProgressWithStatus(uri, progress, status);
        }
    }

    public final void setBusy(String uri, boolean busy) {
        if (currentMap != null) {
            currentMap.setBusy(uri, busy);
        }
    }

    /**
     * Returns the CacheItem instance that reflects the current state of an item
     * the cache manages information for, or an empty item if there is no current map.
     *
     * @param uri The expected key for the item to return
     * @return CacheItem instance
     */
    public final CacheItem getItem(String uri) {
        if (currentMap != null) {
            return currentMap.getItem(uri);
        }
        return CacheItem.empty();
    }


    public final boolean containsItem(String uri) {
        if (currentMap != null) {
            return currentMap.containsItem(uri);
        }
        return false;
    }

    public final boolean hasFile(String uri) {
        if (currentMap != null) {
            return currentMap.hasFile(uri);
        }
        return false;
    }

    public final String getPath(String uri) {
        if (currentMap != null) {
            return currentMap.getPath(uri);
        }
        return "";
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(uri, status);
        }
    }

    public final String getFileName(String uri) {
        if (currentMap != null) {
            return currentMap.getFileName(uri);
        }
        return "";
    }

    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    public final void cancelDownload(String uri) {
        if (currentMap != null &&
            uri != null &&
            uri.length() > 0) {

            CacheItem.Status status = currentMap.getStatus(uri);
            // Only queued or running downloads are cancelled; other states are left alone.
            if (status == CacheItem.Status.QUEUED ||
                status == CacheItem.Status.DOWNLOADING) {

                Intent intent = new Intent("com.zalrivio.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);

                intent.putExtra("com.zalrivio.extra.FROM_URI", uri);
                intent.putExtra("com.zalrivio.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.zalrivio.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    public final void mergeAndDelete(String filename) {

        // Skips files marked as having no backup, and the current file
        if (filename.length() <= 0 ||
            noBackup(filename) ||
            filename.equals(currentFilename)) {

            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.zalrivio.extra.FILENAME", filename);
        intent.putExtra("com.zalrivio.extra.MERGE_AND_DELETE", true);

        startService(intent);
    }

    /**
     * Checks if the service is marked as having no stored data on disk
     * for a given filename
     *
     * @param filename An item cache filename (without path)
     * @return True if file is marked as having no backup
     */
    private boolean noBackup(String filename) {

        if (filename == null || filename.length() <= 0) {
            return false;
        }

        boolean result = false;
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = prefs.getBoolean("notfound_" + filename, false);
        }

        return result;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename = intent.getStringExtra("com.zalrivio.extra.AUDIO_CACHE_FILENAME");
            // A null filename in the broadcast counts as not current.
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            if ("com.zalrivio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                /*
                 * A download has started
                 */
                String uri = intent.getStringExtra("com.zalrivio.extra.FROM_URI");
                // Broadcasts for other cache files are still handled when the URI also exists in
                // the current map.
                if (uri == null || uri.length() <= 0 ||
                    (!isCurrent && !currentMap.containsItem(uri))) {

                    // URL was empty, or filename is no longer selected/used
                    return;
                }

                String path = intent.getStringExtra("com.zalrivio.extra.TO_PATH");

                currentMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                // Re-adds the URI so downloads started elsewhere are tracked once they report
                // progress.
                addPending(uri);

                Intent local = new Intent();
                local.setAction("com.zalrivio.AudioCache.broadcast.DOWNLOADING");
                local.addCategory(Intent.CATEGORY_DEFAULT);
                local.putExtra("com.zalrivio.extra.FROM_URI", uri);
                local.putExtra("com.zalrivio.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(local);
            }

            if ("com.zalrivio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                /*
                 * The file with the given name was downloaded and
                 * is available using the path string that is stored
                 * so set those two values in our hash map.
                 */
                String uri = intent.getStringExtra("com.zalrivio.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }

                if (!isCurrent && !currentMap.containsItem(uri)) {

                    // Not part of the current map
                } else {

                    String path = intent.getStringExtra("com.zalrivio.extra.TO_PATH");

                    // Marked busy while the file is handed over; deleteFromCache and the map's own
                    // handling clear the busy flag later.
                    currentMap.setBusy(uri, true);
                    currentMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.zalrivio.extra.AUTOPLAY", false);
                    if (autoplay) {

                        PendingIntent onFinishIntent = intent.getParcelableExtra("com.zalrivio.extra.AUTOPLAY_INTENT");
                        if (onFinishIntent != null) {
                            try {
                                onFinishIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                                // No-op
                            }
                        }
                    }

                    boolean wasPending = true;

                    // A download counts against activeDownloads only if it belongs to the current
                    // cache file or was queued by this service; otherwise the counter and
                    // foreground state are left alone.
                    if (!isCurrent && !isPending(uri)) {
                        // Download wasn't initiated by any file name, and
                        // doesn't belong to the currently selected map
                        wasPending = false;
                    }
                    if (pendingDownloads != null) {

                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(uri, path);

                    if (wasPending) {

                        activeDownloads--;

                        // Last download finished: save the cache and leave the foreground
                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfNeeded();

                            // Foreground is left only after saveIfNeeded has started the saver, so
                            // the final status changes are written before the service may be
                            // stopped.
                            stopForeground(true);
                        }
                    }
                }
                // Runs even when the current map already holds the URI, so a download tagged with
                // another cache filename updates that map as well as the current one.
                if (!isCurrent) {
                    // If the file wasn't queued up as part of the current map, tell an updater
                    // service from another map
                    String path = intent.getStringExtra("com.zalrivio.extra.TO_PATH");
                    // The updater is started only when the broadcast names a cache file, a URI and
                    // a path; a download for another map with any of these empty is dropped here.
                    if (filename != null && filename.length() > 0 &&
                        uri != null && uri.length() > 0 &&
                        path != null && path.length() > 0) {

                        Intent service = new Intent("com.zalrivio.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null,
                            getApplicationContext(),
                            AudioCacheUpdater.class);
                        // Copies every extra of the downloader broadcast (autoplay flag, pending
                        // intent, timestamp) so the updater can echo them back in its SAVED
                        // broadcast, where autoplay is handled unless the current map's branch
                        // above has handled it already.
                        service.putExtras(intent.getExtras());
                        if (currentMap.containsItem(uri)) {
                            service.removeExtra("com.zalrivio.extra.AUTOPLAY");
                        }
                        service.putExtra("com.zalrivio.extra.AUDIO_CACHE_FILENAME", filename);
                        service.putExtra("com.zalrivio.extra.KEY", uri);
                        service.putExtra("com.zalrivio.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, service);
                    }
                }
                return;
            }
            if ("com.zalrivio.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String uri = intent.getStringExtra("com.zalrivio.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 ||
                    (!isCurrent && !currentMap.containsItem(uri))) {

                    // Empty URI, or it's not part of the current map
                    return;
                }

                long progressBytes = intent.getLongExtra("com.zalrivio.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.zalrivio.extra.TOTAL_BYTES", 0);

                String path = intent.getStringExtra("com.zalrivio.extra.TO_PATH");
                if (path != null) {
                    // Keeps only the last path element for the notification text, e.g.
                    // "/data/x/song.mp3" shows "song.mp3"; backslash is tried only when no slash
                    // is present, and a path with neither is shown whole.
                    int pos = path.lastIndexOf('/');
                    if (pos < 0) {
                        pos = path.lastIndexOf('\\');
                    }
                    if (pos >= 0) {
                        path = path.substring(pos + 1);
                    }
                } else {
                    path = "";
                }

                Notification notification = getNotificationBuilder()
                    .setContentText(path)
                    .setProgress((int) totalBytes, (int) progressBytes, false)
                    .build();

                notificationManager.notify(R.id.audio_download_notification, notification);

                return;
            }

            if ("com.zalrivio.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String uri = intent.getStringExtra("com.zalrivio.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 ||
                    (!isCurrent && !currentMap.containsItem(uri))) {

                    // URL is either empty or is not selected in current map
                    return;
                }

                currentMap.setStatus(uri, CacheItem.Status.CANCELLED);

                // Cancellations of downloads not queued for the current file or by this service
                // keep the CANCELLED status but do not touch the counters or foreground state.
                if (!isCurrent && !isPending(uri)) {

                    // It wasn't queued by the service, so there's no need to check
                    // pending downloads, or whether we need to save or stop the service
                    return;
                }

                if (pendingDownloads != null) {

                    pendingDownloads.remove(uri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                activeDownloads--;

                if (activeDownloads <= 0) {

                    activeDownloads = 0;
                    saveIfNeeded();

                    stopForeground(true);
                }
            }

            if ("com.zalrivio.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.zalrivio.extra.FROM_URI");
                if (uri == null ||
                    uri.length() <= 0 ||
                    (!isCurrent && !currentMap.containsItem(uri))) {

                    // No-op
                } else {

                    currentMap.setStatus(uri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.zalrivio.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {

                        broadcastErrorFor(uri, errorMessage);

                    } else {
                        broadcastError();
                    }

                    // Same rule as for cancellations: the error status is kept, but only tracked
                    // downloads release the counter.
                    if (!isCurrent && !isPending(uri)) {

                        // It wasn't queued by the service, so there's no need to check
                        // pending downloads, or whether we need to save or stop the service
                        return;
                    }

                    if (pendingDownloads != null) {

                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {

                        activeDownloads = 0;
                        saveIfNeeded();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Receives information from a map updater service, when it's finished
         * updating one of the maps this service has registered.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.zalrivio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String uri = intent.getStringExtra("com.zalrivio.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.zalrivio.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.zalrivio.extra.AUTOPLAY", false);
                if (autoplay) {

                    PendingIntent onFinishIntent = intent.getParcelableExtra("com.zalrivio.extra.AUTOPLAY_INTENT");
                    if (onFinishIntent != null) {
                        try {
                            onFinishIntent.send();
                        } catch (PendingIntent.CanceledException e) {

                            // No-op
                        }
                    }
                }

                // Updater results count only for URIs still pending; others are forwarded as
                // DOWNLOADED and leave the counter alone.
                if (isPending(uri)) {

                    if (pendingDownloads != null) {

                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                } else {

                    // Untracked URIs are still reported as downloaded so listeners learn the other
                    // map was updated.
                    broadcastDownloaded(uri, path);
                    return;
                }

                broadcastDownloaded(uri, path);

                activeDownloads--;

                if (activeDownloads <= 0) {

                    activeDownloads = 0;

                    saveIfNeeded();

                    stopForeground(true);
                }
                return;
            }

            if ("com.zalrivio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String uri = intent.getStringExtra("com.zalrivio.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }

                if (isPending(uri)) {

                    if (pendingDownloads != null) {

                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                } else {
                    return;
                }

                activeDownloads--;

                if (activeDownloads <= 0) {

                    activeDownloads = 0;

                    saveIfNeeded();

                    stopForeground(true);
                }

                return;
            }

            if ("com.zalrivio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String uri = intent.getStringExtra("com.zalrivio.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }

                if (isPending(uri)) {

                    if (pendingDownloads != null) {

                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                } else {
                    return;
                }

                activeDownloads--;

                if (activeDownloads <= 0) {

                    activeDownloads = 0;

                    saveIfNeeded();

                    stopForeground(true);
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.zalrivio.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.zalrivio.extra.FILENAME");
                // Results for any file other than the one being saved are ignored, so a stale
                // saver reply cannot clear savingFilename or set lastSaveTime.
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                // Stamping lastSaveTime after the save completes makes needsSave false until the
                // next status change.
                lastSaveTime = System.currentTimeMillis();

                // Notify other classes of the cache being saved
                Intent local = new Intent();
                local.setAction("com.zalrivio.AudioCache.broadcast.SAVED");
                local.addCategory(Intent.CATEGORY_DEFAULT);
                local.putExtra("com.zalrivio.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(local);

                savingFilename = "";

                // A load deferred while saving is started only once the save has finished, been
                // cancelled or failed.
                if (pendingFilename != null && pendingFilename.length() > 0) {

                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
                return;
            }

            if ("com.zalrivio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.zalrivio.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                broadcastCancelled(filename);
                savingFilename = "";

                if (pendingFilename != null && pendingFilename.length() > 0) {

                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
                return;
            }

            if ("com.zalrivio.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.zalrivio.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                broadcastError();
                savingFilename = "";

                if (pendingFilename != null && pendingFilename.length() > 0) {

                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.zalrivio.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.zalrivio.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalrivio.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {

                    AudioCacheMap map = null;
                    // The current file is never merged into itself; for it getCacheMap is skipped
                    // and the broadcast is ignored.
                    if (!filename.equals(currentFilename)) {

                        map = getCacheMap(filename);
                    }
                    if (map != null) {

                        // Use current's listeners, for callbacks
                        map.deleteListener = deleteListener;
                        map.statusListener = mapStatusListener;

                        // Merges the current map's items into the loaded one, which then
                        // becomes the current map and is registered under the current
                        // filename.
                        if (map != currentMap && currentMap != null) {
                            // Merge the current map into the loaded one
                            map.mergeFrom(currentMap);
                        }
                        currentMap = map;

                        // Make sure this updated variant is registered
                        registerMap(currentFilename, currentMap);

                        // Merged to current map, so remove file
                        File file = getFileStreamPath(filename);
                        String path = file.getAbsolutePath();
                        if (file.exists()) {

                            new FileDeleteTask(success -> {
                                // Nothing to do after deleting
                            }).execute(path);
                        }
                        // Marked as having no backup so mergeAndDelete skips this file in future
                        // without reading the disk.
                        markNotFound(AudioCacheService.this, filename);
                        if (cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }
                        // Forces needsSave true so the merged contents are written under the
                        // current filename.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        return;
                    }
                } else {

                    // A load result is applied only if the file is still the selected one; a file
                    // switched away from during loading is dropped and loadingFilename is left
                    // set.
                    if (filename.equals(currentFilename)) {

                        // usePending true merges items gathered in the placeholder map during
                        // loading into the map registered for the file.
                        selectCache(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // Marks it as changed when loaded, to avoid skipping save later
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.zalrivio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.zalrivio.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                broadcastCancelled(filename);
                loadingFilename = "";
                return;
            }

            if ("com.zalrivio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.zalrivio.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalrivio.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete loads only record the missing file and do not touch
                // loadingFilename or report an error.
                if (mergeAndDelete) {

                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // Only the load in progress is reported, so a late reply for an earlier file
                // cannot clear loadingFilename.
                if (filename == null || !filename.equals(loadingFilename)) {
                    // Not the file being loaded
                    return;
                }
                broadcastError();
                loadingFilename = "";
                return;
            }

            if ("com.zalrivio.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.zalrivio.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalrivio.extra.MERGE_AND_DELETE", false);
                // Failures of merge-and-delete loads are ignored silently.
                if (mergeAndDelete) {
                    return;
                }
                if (filename == null || !filename.equals(loadingFilename)) {

                    // Not the file being loaded
                    return;
                }
                broadcastError();
                loadingFilename = "";
            }
        }
    }
}
