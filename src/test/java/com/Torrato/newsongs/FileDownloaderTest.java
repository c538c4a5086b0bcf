/*
 * Drives downloads through AudioCacheService against a local HTTP server: a DOWNLOAD intent or
 * enqueueDownload queues the URI and starts FileDownloader, which runDownloader runs on the test
 * thread. Results are read from the service's entries, the written file, the progress notification
 * and the local broadcasts. The server answers paths ending in .html with a text/html page and all
 * others with the AUDIO bytes. CacheSettings.enabled is static, so setUp and tearDown both set it
 * back to true.
 */
package com.Torrato.newsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.Torrato.newsongs.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String BROADCAST = "com.Torrato.newsongs.AudioCache.broadcast.";
    static final String EXTRA = "com.Torrato.newsongs.extra.";
    /**
     * Filled in setUp with bytes that count up and wrap every 256, so a lost or misplaced chunk in
     * the copy fails the byte comparison.
     */
    static final byte[] AUDIO = new byte[40000];

    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html>no</html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
            // A known length, which the progress notification later shows as its maximum.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        CacheSettings.enabled = true;
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        broadcasts = new Broadcasts(BROADCAST + "DOWNLOADED", BROADCAST + "ERROR", BROADCAST + "ALREADY_IN_CACHE");
    }

    @After
    public void tearDown() {
        server.stop(0);
        controller.destroy();
        CacheSettings.enabled = true;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent download(String uri) {
        return new Intent("com.Torrato.newsongs.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    private void runDownloader() throws Exception {
        assertEquals(FileDownloader.class.getName(), Broadcasts.runNextService().getComponent().getClassName());
    }

    @Test
    public void downloadFillsTheCacheAndAutoplays() throws Exception {
        String uri = url("song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // AUTOPLAY with a PendingIntent asks that the intent be sent once the file is in the
        // cache.
        service.onStartCommand(download(uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);

        // The entry is QUEUED before any downloader runs, with its path already set to the URI's
        // last segment inside the cache folder.
        assertEquals(CacheStatus.QUEUED, service.getItem(uri).status);
        File file = new File(service.getPath(uri));
        assertEquals(new File(service.currentMap.getDirectory(), "song.mp3"), file);
        ShadowService shadowService = shadowOf(service);
        // Queuing a download put the service in the foreground.
        assertFalse(shadowService.isForegroundStopped());
        // A second queued download keeps a downloader pending after the first one finishes.
        service.enqueueDownload(url("later.mp3"));

        runDownloader();

        Intent downloaded = broadcasts.await(BROADCAST + "DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.isCached(uri));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        Notification progress = shadowOf(service.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification);
        // The progress notification names the file and uses the 40000-byte length as its maximum.
        assertEquals("song.mp3", progress.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The foreground ends with the last active download.
        assertFalse(shadowService.isForegroundStopped());
        runDownloader();
        // After the second run, the foreground state is polled until it stops.
        broadcasts.waitFor(() -> shadowService.isForegroundStopped());

        // Its file is there now: no new download.
        service.onStartCommand(download(uri), 0, 2);
        // A second request for the now-cached URI answers ALREADY_IN_CACHE with the file's path,
        // sets the entry to READY and starts no downloader.
        assertEquals(file.getPath(), broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheStatus.READY, service.getItem(uri).status);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowService.isForegroundStopped());
    }

    @Test
    public void pendingUriStartsNoSecondDownload() throws Exception {
        // Both calls report success, but the second finds the URI pending and starts nothing, so
        // one run leaves no started service.
        assertTrue(service.enqueueDownload(url("other.mp3")));
        assertTrue(service.enqueueDownload(url("other.mp3")));
        runDownloader();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pageInsteadOfAudioIsAnError() throws Exception {
        String uri = url("page.html");
        service.enqueueDownload(uri);
        runDownloader();

        // A page served as text/html ends in an ERROR whose message names that content type, and
        // no file is left at the entry's path.
        assertTrue(broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheStatus.ERROR, service.getItem(uri).status);
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void noDownloadWhileCachingIsOff() {
        // With caching off, enqueueDownload returns false, starts no service, tracks nothing and
        // posts no foreground notification.
        CacheSettings.enabled = false;
        assertFalse(service.enqueueDownload(url("song.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.isTracked(url("song.mp3")));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
