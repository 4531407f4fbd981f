package com.GarviNor;

/**
 * One entry of an audio cache map: a URI, the name of its file in the cache directory, whether
 * that file is cached (or pinned), and the entry's download status and progress.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    final String key;
    String fileName = "";
    boolean cached;
    Status status = Status.READY;
    int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /** The item given for a URI that has none. */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
