/*
 * Loads a named cache file on the service's worker thread and reports the outcome as a local
 * broadcast. The file is read into a fresh AudioCacheMap, and the map is registered with
 * AudioCacheService only when the read succeeds. The reply's action ends in LOADED, FILE_NOT_FOUND
 * or ERROR.
 */
package com.Torrato.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into a new map and registers it under that name. Every
 * reply carries FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String filename = intent.getStringExtra("com.Torrato.newsongs.extra.FILENAME");
        String result = "LOADED";
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            map.load(this, filename);
            AudioCacheService.registerMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent reply = new Intent("com.Torrato.newsongs.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.Torrato.newsongs.extra.FILENAME", filename);
        // Defaults to false when the request did not set the flag.
        reply.putExtra("com.Torrato.newsongs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.Torrato.newsongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
