package com.welnerex.family;

/**
 * One entry of an AudioCacheMap: the file a URL is cached in, whether that file is complete, and
 * what the cache or the player is doing with it.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    public String fileName = "";
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.cached = cached;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
