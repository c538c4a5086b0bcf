package com.Torrato.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.Torrato.newsongs.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was tagged with, when that file is not the
 * current one, and writes the file.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.Torrato.newsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra("com.Torrato.newsongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Torrato.newsongs.extra.KEY");
        String path = intent.getStringExtra("com.Torrato.newsongs.extra.PATH");

        Intent reply = new Intent("com.Torrato.newsongs.AudioCacheUpdater.broadcast.ERROR");
        try {
            // The registered map, else the one in its file, else a new one.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            map.setPath(key, path);
            map.setPersistent(key, true);
            map.setStatus(key, CacheStatus.DOWNLOADED);
            map.save(this, filename);

            reply.setAction("com.Torrato.newsongs.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Hands back KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT as the request gave them.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
