package com.Torrato.newsongs;

/**
 * The player side of the app. The playlist manager hands it each playlist it loads or expands,
 * and it keeps the last one.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded (final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded (final Playlist expanded) {
        playlist = expanded;
    }
}
