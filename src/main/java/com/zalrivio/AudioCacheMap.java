/*
 * Keeps the per-URI state of one audio cache in an access-ordered LinkedHashMap, which write
 * serializes whole to a private app file and read restores. Every setter goes through item, which
 * creates a missing entry. Setting DOWNLOADED runs trim, which deletes the files of the least
 * recently used entries beyond cacheSize. The listeners are transient, so they are null after read
 * until set again.
 */
package com.zalrivio;

import android.app.ActivityThread;
import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one audio cache file, one per URI. At most cacheSize items hold a file: past that,
 * the file of the least recently used one is deleted.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface DeleteListener {
        void onDeleted(String fileName, String path, boolean success);
    }

    transient AudioCacheApi.StatusListener statusListener;

    transient DeleteListener deleteListener;

    private final int cacheSize;

    /**
     * In access order, least recently used first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(final int cacheSize, final DeleteListener deleteListener) {
        this.cacheSize = cacheSize;
        this.deleteListener = deleteListener;
    }

    static AudioCacheMap read(final Context context, final String filename) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            // A file holding some other object fails the cast here, and that error is wrapped into
            // an IOException; a missing file's FileNotFoundException passes through as it is.
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("Not an audio cache: " + filename, e);
        }
    }

    synchronized void write(final Context context, final String filename) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(this);
        }
    }

    /**
     * The app's own folder that the cached files go in.
     */
    String getDirectory() {
        return new File(ActivityThread.currentApplication().getFilesDir(), "audio").getPath();
    }

    /**
     * Because getPath and every setter come through here, they add an unknown URI to the map;
     * getFileName runs before the put, so a new entry gets the hashed name.
     */
    private synchronized CacheItem item(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.fileName = getFileName(uri);
            item.path = new File(getDirectory(), item.fileName).getPath();
            items.put(uri, item);
        }
        return item;
    }

    synchronized boolean containsItem(final String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem getItem(final String uri) {
        // An unknown URI gets a fresh CacheItem that is not stored, so changes to it are lost.
        // This get, like those in hasFile and getFileName, makes a known entry the most recently
        // used; containsItem does not.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean hasFile(final String uri) {
        CacheItem item = items.get(uri);
        return item != null && new File(item.path).exists();
    }

    synchronized String getFileName(final String uri) {
        // For a URI not in the map the name is built afresh: a URI whose hashCode is 255 gets a
        // name starting with ff-, then the name guessed from the URI.
        CacheItem item = items.get(uri);
        // The hash keeps apart URIs that end in the same name.
        return item != null ? item.fileName
            : Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
    }

    synchronized String getPath(final String uri) {
        return item(uri).path;
    }

    String getTempPath(final String uri) {
        return getPath(uri) + ".part";
    }

    void setTempPath(final String uri, final String tempPath) {
        item(uri).tempPath = tempPath;
    }

    synchronized CacheItem.Status getStatus(final String uri) {
        return getItem(uri).status;
    }

    void setStatus(final String uri, final CacheItem.Status status) {
        item(uri).status = status;
        // Trim runs first, so listener calls for items it resets to READY come before the one for
        // this URI.
        if (status == CacheItem.Status.DOWNLOADED) {
            trim();
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    void setBusy(final String uri, final boolean busy) {
        item(uri).busy = busy;
    }

    void setProgress(final String uri, final int progress) {
        item(uri).progress = progress;
    }

    void setProgressWithStatus(final String uri, final int progress, final CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * Takes in the other map's items, which replace those of the same URIs.
     */
    void mergeFrom(final AudioCacheMap other) {
        Map<String, CacheItem> merged;
        synchronized (other) {
            // The other map's entries are copied under its lock and added under this one, so the
            // two locks are never held together. The CacheItem objects are shared, and putAll
            // makes them the most recently used.
            merged = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(merged);
        }
    }

    /**
     * Deletes the files of the least recently used items past cacheSize.
     */
    private void trim() {
        List<String> holding = new ArrayList<>();
        // Only entries whose file exists count, gathered under the lock, least recently used
        // first; the files are deleted outside the lock.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (new File(entry.getValue().path).exists()) {
                    holding.add(entry.getKey());
                }
            }
        }
        // With cacheSize 3 and five files present, the first two are deleted; with fewer files
        // than cacheSize the loop does not run. getPath also moves each deleted entry to the most
        // recent end.
        for (int i = 0; i < holding.size() - cacheSize; i++) {
            String uri = holding.get(i);
            String path = getPath(uri);
            boolean success = new File(path).delete();
            if (success) {
                setStatus(uri, CacheItem.Status.READY);
            }
            if (deleteListener != null) {
                deleteListener.onDeleted(uri, path, success);
            }
        }
    }
}
