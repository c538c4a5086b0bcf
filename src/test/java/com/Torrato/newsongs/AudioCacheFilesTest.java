/*
 * Runs AudioCacheService together with its file services under Robolectric: the loader, saver and
 * updater are started by the service or by local broadcasts, and Broadcasts.runNextService hands
 * each started intent to its IntentService on the test thread. Results are read back through the
 * local broadcasts the services send and through the static map registry, so each test first
 * clears the registry entries it uses. Every test begins with a service whose loader has already
 * run for a.cache.
 */
package com.Torrato.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.Torrato.newsongs.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    /**
     * Prefix of the service's broadcast actions; a name such as SAVED is appended to it.
     */
    static final String BROADCAST = "com.Torrato.newsongs.AudioCache.broadcast.";
    static final String EXTRA = "com.Torrato.newsongs.extra.";

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Drops any maps an earlier test left in the static registry under these names.
        for (String name : new String[] {"a.cache", "old.cache", "other.cache", "bad.cache"})
            AudioCacheService.registerMap(name, null);
        broadcasts = new Broadcasts(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR",
                BROADCAST + "DOWNLOADED", "com.Torrato.newsongs.AudioCacheSaver.broadcast.ERROR");
        startService();
    }

    /** A new instance, to which a bound client hands a cache file that the loader then reads. */
    private void startService() throws Exception {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Selecting a file without merging starts AudioCacheLoader; the assertion checks that
        // class before runNextService runs it.
        service.setCurrentFile("a.cache", false);
        assertEquals(AudioCacheLoader.class.getName(), Broadcasts.runNextService().getComponent().getClassName());
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private Intent saveCache() {
        return new Intent("com.Torrato.newsongs.AudioCache.action.SAVE_CACHE");
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        // a.cache is not there yet
        assertNotNull(broadcasts.last(BROADCAST + "ERROR"));
        service.currentMap.setPath("u", "/music/u.mp3");
        service.setPersistent("u", true);
        service.setItemStatus("u", CacheStatus.DOWNLOADED);
        // SAVE_CACHE starts AudioCacheSaver, which the next line runs; the SAVED broadcast names
        // the file it wrote.
        service.onStartCommand(saveCache(), 0, 1);
        Broadcasts.runNextService();
        assertEquals("a.cache", broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Nothing changed since the save.
        service.onStartCommand(saveCache().putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        // With ONLY_IF_CHANGED and nothing changed since the save, no service was started at all.
        assertNull(Broadcasts.runNextService());

        // A change is saved when the service is destroyed.
        Thread.sleep(5);
        service.setItemStatus("w", CacheStatus.QUEUED);
        controller.destroy();
        assertEquals(AudioCacheSaver.class.getName(), Broadcasts.runNextService().getComponent().getClassName());

        // Without the registered map, the new service has to read a.cache back from disk, so the
        // asserts below test what the file holds.
        AudioCacheService.registerMap("a.cache", null);
        startService();
        assertEquals("a.cache", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("u"));
        assertEquals("/music/u.mp3", service.getPath("u"));
        // Both the cached entry and a merely queued one survive the save and load round trip.
        assertEquals(CacheStatus.DOWNLOADED, service.getItem("u").status);
        assertEquals(CacheStatus.QUEUED, service.getItem("w").status);
    }

    @Test
    public void mergeAbsorbsTheCurrentMapAndDeletesTheOtherFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("k", "/music/k.mp3");
        old.save(app, "old.cache");
        service.setItemStatus("u", CacheStatus.QUEUED);

        // The loader is run directly, with MERGE_AND_DELETE for another file, rather than being
        // started by the service.
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        Robolectric.buildIntentService(AudioCacheLoader.class, merge).create().handleIntent();

        assertEquals("old.cache", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isTracked("k"));
        assertTrue(service.isTracked("u"));
        // The current map stays registered under a.cache, while old.cache gets no registry entry
        // and a not-found flag.
        assertSame(service.currentMap, AudioCacheService.getMap("a.cache"));
        assertNull(AudioCacheService.getMap("old.cache"));
        assertTrue(AudioCacheService.hasNotFoundFlag(app, "old.cache"));
        // Polled on the main thread for up to five seconds before the test fails.
        Broadcasts.waitFor(() -> !app.getFileStreamPath("old.cache").exists());
    }

    @Test
    public void otherFilesDownloadIsRecordedThere() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // Imitates the broadcast a finished download for another cache file sends, with the
        // default category and an autoplay request.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.Torrato.newsongs.FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", "k").putExtra(EXTRA + "TO_PATH", "/music/k.mp3")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.cache")
                        .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // last idles the main looper, which is where LocalBroadcastManager delivers the broadcast
        // to its receivers.
        broadcasts.last(""); // delivers it
        assertEquals(AudioCacheUpdater.class.getName(), Broadcasts.runNextService().getComponent().getClassName());

        assertEquals("/music/k.mp3", broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The autoplay intent is the first broadcast the app sent.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The entry goes to other.cache on disk, not into the current map.
        assertFalse(service.isTracked("k"));
        AudioCacheMap other = new AudioCacheMap(null);
        other.load(app, "other.cache");
        assertTrue(other.isCached("k"));
        assertEquals(CacheStatus.DOWNLOADED, other.getItem("k").status);
    }

    @Test
    public void unreadableFileAndMissingMapAreErrors() throws Exception {
        // A one-byte file, which the loader cannot read as a cache map.
        app.openFileOutput("bad.cache", 0).write(1);
        service.setCurrentFile("bad.cache", false);
        // Clears the ERROR that setUp caused for the missing a.cache, so the await below waits for
        // the new one.
        broadcasts.received.clear();
        Broadcasts.runNextService();
        assertNotNull(broadcasts.await(BROADCAST + "ERROR"));

        // No map is registered for none.cache, so the saver has nothing to write and reports its
        // own error.
        Intent save = new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "none.cache");
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
        assertNotNull(broadcasts.await("com.Torrato.newsongs.AudioCacheSaver.broadcast.ERROR"));
    }
}
