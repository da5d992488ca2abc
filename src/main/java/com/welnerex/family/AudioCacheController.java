package com.welnerex.family;

/**
 * What the screens and the cache's own maps need of the audio cache: downloads by URL, the
 * folder the cached files go to and the cache file in use.
 */
public interface AudioCacheController {

    /** Told whenever a cached item changes its state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    boolean download(String key);

    String getCacheFolder();

    void cancelDownload(String key);

    void setCurrentFile(String filename);
}
