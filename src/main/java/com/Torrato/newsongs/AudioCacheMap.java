package com.Torrato.newsongs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.Torrato.newsongs.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache entries of one cache file, by key (the audio URI).
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String filename, boolean success);
    }

    /**
     * Shared and empty: a service replaces it before it sets any listener.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * An empty item when the key is not tracked.
     */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        if (item == null)
            return CacheItem.empty();
        return item;
    }

    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        CacheItem item = getItem(key);
        return item.persistent && item.path.length() > 0;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public void setPath(String key, String path) {
        obtainItem(key).path = path;
    }

    public void setProgress(String key, int progress) {
        obtainItem(key).progress = progress;
    }

    public void setPersistent(String key, boolean value) {
        obtainItem(key).persistent = value;
    }

    /**
     * Only a status that differs from the entry's reaches the status listener.
     */
    public void setStatus(String key, CacheStatus status) {
        CacheItem item = obtainItem(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * The folder that downloads go into.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A file in the download folder named after the URI's last path segment.
     */
    public String createPath(String uri) {
        return new File(getDirectory(), Uri.parse(uri).getLastPathSegment()).getPath();
    }

    /**
     * Takes the other map's entries that this one lacks. Where both have a key with different
     * files, this map's entry stays and the other file is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            final String otherPath = entry.getValue().path;
            CacheItem item = items.get(key);
            if (item == null) {
                items.put(key, entry.getValue());
            } else if (!otherPath.equals(item.path) && new File(otherPath).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (deleteListener != null)
                            deleteListener.onDeleteResult(key, otherPath, result);
                    }
                }).execute(otherPath);
            }
        }
    }

    /**
     * Writes every entry's key, status, path and persistent flag to the app's file of that name.
     */
    public void save(Context context, String filename) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().status.name());
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().persistent);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads what save wrote. Throws FileNotFoundException when there is no such file.
     */
    public void load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.status = CacheStatus.valueOf(in.readUTF());
                item.path = in.readUTF();
                item.persistent = in.readBoolean();
                items.put(key, item);
            }
        } finally {
            in.close();
        }
    }
}
