/*
 * Callback that receives a key and the cache status it has just changed to.
 */
package com.Torrato.newsongs;

import com.Torrato.newsongs.CacheItem.CacheStatus;

public interface StatusListener {
    void onStatusChanged(String key, CacheStatus newStatus);
}
