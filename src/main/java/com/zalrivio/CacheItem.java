package com.zalrivio;

import java.io.Serializable;

/**
 * What the audio cache knows of one URI: where its file goes, and how its download stands.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Status {
        /**
         * A new item, with nothing done yet.
         */
        UNKNOWN,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * New items start UNKNOWN with empty, not null, strings.
     */
    Status status = Status.UNKNOWN;

    int progress;

    boolean busy;

    String fileName = "";

    String path = "";

    String tempPath = "";

    /**
     * getItem returns a fresh item for an unknown URI, so changes made to it are stored in no map.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
