package com.Torrato.newsongs;

/**
 * One entry of an AudioCacheMap: its status, the path of its file, whether that file is kept, and
 * the download progress.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheStatus status = CacheStatus.READY;
    public String path = "";
    public boolean persistent;
    public int progress;

    /**
     * An entry with no path, READY and not persistent.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
