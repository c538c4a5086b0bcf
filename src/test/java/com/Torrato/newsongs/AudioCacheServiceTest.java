/*
 * Tests AudioCacheService as a bound client uses it, calling methods directly on the instance from
 * the binder and reading the STATUS_CHANGE, DELETED and ERROR local broadcasts it sends. The cache
 * helper points a key of the current map at a file in the app's files folder and marks it
 * persistent, which together make the key count as cached. The tests then cover status tracking,
 * the static map registry, deleting cached files and merging a registered map into the current
 * one.
 */
package com.Torrato.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.Torrato.newsongs.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String BROADCAST = "com.Torrato.newsongs.AudioCache.broadcast.";
    static final String EXTRA = "com.Torrato.newsongs.extra.";

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears any m.cache map registered by an earlier test.
        AudioCacheService.registerMap("m.cache", null);
        broadcasts = new Broadcasts(BROADCAST + "STATUS_CHANGE", BROADCAST + "DELETED", BROADCAST + "ERROR");
        // A client binds to the service as Android creates it.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind hands back a LocalBinder, whose getService gives the running instance.
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) controller.get().onBind(new Intent());
        service = binder.getService();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private File cache(String key, String name) {
        // The file is not created here, so each test decides whether it exists.
        File file = new File(app.getFilesDir(), name);
        service.currentMap.setPath(key, file.getPath());
        service.setPersistent(key, true);
        return file;
    }

    @Test
    public void boundClientSetsAndReadsEntries() {
        service.setItemStatus("u", CacheStatus.QUEUED);
        // A queued entry with progress is tracked but not cached, and the change is broadcast with
        // the status name and the key.
        service.setProgress("u", 40);

        assertTrue(service.isTracked("u"));
        assertEquals(40, service.getItem("u").progress);
        assertFalse(service.isCached("u"));
        Intent changed = broadcasts.last(BROADCAST + "STATUS_CHANGE");
        assertEquals("QUEUED", changed.getStringExtra(EXTRA + "STATUS"));
        assertEquals("u", changed.getStringExtra(EXTRA + "FILE"));

        // A path plus the persistent flag makes the same key count as cached.
        service.currentMap.setPath("u", "/x/u.mp3");
        service.setPersistent("u", true);
        assertTrue(service.isCached("u"));
        assertEquals("/x/u.mp3", service.getPath("u"));

        // An unknown key reads as an empty path and a READY item without becoming tracked.
        assertFalse(service.isTracked("v"));
        assertEquals("", service.getPath("v"));
        assertEquals(CacheStatus.READY, service.getItem("v").status);
    }

    @Test
    public void registryAndNotFoundFlag() {
        AudioCacheMap map = new AudioCacheMap(null);
        AudioCacheService.registerMap("m.cache", map);
        assertSame(map, AudioCacheService.getMap("m.cache"));
        AudioCacheService.registerMap("m.cache", null);
        assertNull(AudioCacheService.getMap("m.cache"));
        // Registering under an empty name leaves nothing to look up.
        AudioCacheService.registerMap("", map);
        assertNull(AudioCacheService.getMap(""));
        // A fresh application has no not-found flag for m.cache.
        assertFalse(AudioCacheService.hasNotFoundFlag(app, "m.cache"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = cache("u", "u.mp3");
        file.createNewFile();
        // The DELETE action reports both key and path, removes the file and resets the entry to
        // READY and uncached.
        service.onStartCommand(new Intent("com.Torrato.newsongs.AudioCache.action.DELETE")
                .putExtra(EXTRA + "FROM_URI", "u"), 0, 1);

        Intent deleted = broadcasts.await(BROADCAST + "DELETED");
        assertEquals("u", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached("u"));
        assertEquals(CacheStatus.READY, service.getItem("u").status);
    }

    @Test
    public void deleteOfGoneUncachedAndStuckFiles() throws Exception {
        cache("gone", "gone.mp3");
        service.setItemStatus("gone", CacheStatus.DOWNLOADED);
        // A cached key whose file was never created still deletes, returning true and resetting
        // the entry to READY.
        assertTrue(service.delete("gone"));
        assertFalse(service.isCached("gone"));
        assertEquals(CacheStatus.READY, service.getItem("gone").status);

        // An untracked key returns false and stays untracked.
        assertFalse(service.delete("never"));
        assertFalse(service.isTracked("never"));

        // A folder that holds a file can't be deleted.
        File folder = cache("stuck", "stuck");
        new File(folder, "inside").mkdirs();
        // delete still returns true when the file stays, but it broadcasts ERROR with the folder's
        // path, keeps the entry cached and sends no DELETED.
        assertTrue(service.delete("stuck"));
        Intent error = broadcasts.await(BROADCAST + "ERROR");
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached("stuck"));
        assertNull(broadcasts.last(BROADCAST + "DELETED"));
    }

    @Test
    public void mergeKeepsOwnEntriesAndDeletesTheOtherFile() throws Exception {
        File mine = new File(app.getFilesDir(), "mine.mp3");
        mine.createNewFile();
        // The map registered for m.cache already holds k at mine.mp3, while the current map holds
        // k at theirs.mp3 and also j.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("k", mine.getPath());
        map.setPersistent("k", true);
        AudioCacheService.registerMap("m.cache", map);
        File theirs = cache("k", "theirs.mp3");
        theirs.createNewFile();
        cache("j", "j.mp3");

        // Switching to m.cache with merge keeps the registered map's path for k, deletes the
        // current map's file for k with a DELETED broadcast, and keeps j.
        service.setCurrentFile("m.cache", true);

        Intent deleted = broadcasts.await(BROADCAST + "DELETED");
        assertEquals("k", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(theirs.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(theirs.exists());
        assertTrue(mine.exists());
        assertEquals(mine.getPath(), service.getPath("k"));
        assertTrue(service.isCached("j"));
    }
}
