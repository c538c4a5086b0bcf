package com.Torrato.newsongs;

/**
 * Whether audio is cached at all. On unless switched off.
 */
public class CacheSettings {
    static volatile boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }
}
