package com.zalrivio;

/**
 * What a client bound to the audio cache service calls.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change. The fileName argument receives the item's URI, as
     * AudioCacheMap.setStatus passes it.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    /**
     * Uses the cache stored under another file name.
     */
    void switchTo(String filename);

    /**
     * Downloads the file at uri into the cache, unless it is there already.
     */
    boolean download(String uri);

    boolean hasFile(String uri);

    String getPath(String uri);
}
