package com.GarviNor;

/**
 * Owner of an audio cache map.
 */
public interface CacheManager {
    /** Told of every status set on a cached URI. */
    interface StatusCallback {
        void onStatusChanged(String path, CacheItem.Status status);
    }
}
