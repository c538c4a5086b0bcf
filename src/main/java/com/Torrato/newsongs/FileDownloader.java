/*
 * Downloads one URL per request into a file and reports each stage as a local broadcast whose
 * action ends in DOWNLOADING, PROGRESS, DOWNLOADED or ERROR. onHandleIntent checks the HTTP status
 * and the content type before writing. It then copies the body in 16 KiB chunks and broadcasts
 * progress after every chunk. broadcast copies the request's extras onto each reply, on top of any
 * progress or error extras.
 */
package com.Torrato.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH on its worker thread. Every broadcast carries the request's
 * extras, so that AudioCacheService can match it to its cache file.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String fromUri = intent.getStringExtra("com.Torrato.newsongs.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.Torrato.newsongs.extra.TO_PATH"));
        String acceptHeader = intent.getStringExtra("com.Torrato.newsongs.extra.ACCEPT_HEADER");
        // Optional MIME types to refuse; null refuses none.
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.Torrato.newsongs.extra.UNACCEPTABLE_MIME_TYPES");

        broadcast("DOWNLOADING", intent);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            int code = connection.getResponseCode();
            // Any 4xx or 5xx status becomes an IOException, so the partial file is deleted and
            // ERROR is sent.
            if (code >= 400)
                throw new IOException(code + " " + connection.getResponseMessage());

            String contentType = connection.getContentType();
            // Parameters are cut off before the check: "text/html; charset=utf-8" is compared as
            // "text/html".
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim()))
                throw new IOException(contentType + " is not audio");

            // -1 when the server sends no length; passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long received = 0;
            byte[] buffer = new byte[16384];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    received += count;

                    Intent progress = new Intent();
                    progress.putExtra("com.Torrato.newsongs.extra.PROGRESS_BYTES", received);
                    progress.putExtra("com.Torrato.newsongs.extra.TOTAL_BYTES", total);
                    // putExtras adds the request's extras, so each PROGRESS broadcast also carries
                    // FROM_URI, TO_PATH and the rest.
                    broadcast("PROGRESS", progress.putExtras(intent));
                }
            } finally {
                out.close();
                in.close();
            }
            broadcast("DOWNLOADED", intent);

        } catch (IOException e) {
            // Nothing half-written stays behind.
            file.delete();
            Intent error = new Intent();
            // toString gives the exception class and its message, for example the status and
            // message built above.
            error.putExtra("com.Torrato.newsongs.extra.ERROR_MESSAGE", e.toString());
            broadcast("ERROR", error.putExtras(intent));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The action is the fixed prefix plus name; every extra comes from extras.
     */
    private void broadcast(String name, Intent extras) {
        Intent intent = new Intent("com.Torrato.newsongs.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
