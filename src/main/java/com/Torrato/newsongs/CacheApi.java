package com.Torrato.newsongs;

import com.Torrato.newsongs.CacheItem.CacheStatus;

/**
 * What a client may set on the audio cache.
 */
public interface CacheApi {
    void setProgress(String key, int progress);

    void setItemStatus(String key, CacheStatus status);
}
