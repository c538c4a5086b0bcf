package com.Torrato.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio548144Test {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // An ICY stream with a metadata block every 4 bytes, a page, and an error page.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("/live".equals(path) ? String.format("abcd\u0002%-32s", "StreamTitle='Now';")
                    : "<p>" + path + "</p>").getBytes();
            exchange.getResponseHeaders().set("Content-Type", "/live".equals(path) ? "audio/mpeg" : "text/html");
            exchange.getResponseHeaders().set("icy-name", "Radio");
            exchange.getResponseHeaders().set("icy-genre", "Jazz");
            exchange.getResponseHeaders().set("icy-metaint", "4");
            exchange.sendResponseHeaders("/gone".equals(path) ? 404 : 200, 0);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ShadowMediaMetadataRetriever.addMetadata("/music/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata("/music/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album B");
        ShadowMediaMetadataRetriever.addMetadata("/music/song.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/missing.mp3"), new IllegalArgumentException());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Audio548144 launch() throws Exception {
        Audio548144 activity = Robolectric.buildActivity(Audio548144.class).setup().get();
        Broadcasts.runNextService();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Audio548144 showing(String... files) throws Exception {
        Audio548144_PlaylistManager.setCurrentPlaylist(new Playlist("id", "List", "", files, files, files));
        return launch();
    }

    private static String message() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void launchListsTheSavedPlaylist() throws Exception {
        Audio548144_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(0, launch().getListAdapter().getCount());

        Audio548144_PlaylistManager.setCurrentPlaylist(PlaylistManagerTest.sample());
        PlaylistManagerTest.handle(PlaylistManagerTest.intent("SAVE", Audio548144.PLAYLIST_FILENAME));
        Audio548144_PlaylistManager.setCurrentPlaylist(null);
        Audio548144 activity = launch();
        assertEquals(2, activity.getListAdapter().getCount());
        assertEquals("Two", activity.getListAdapter().getItem(1));
    }

    @Test
    public void streamEntryShowsWhatTheStreamSays() throws Exception {
        Audio548144 activity = showing(url("live"), url("page"));
        activity.onListItemClick(null, null, 0, 0);
        assertEquals(url("live"), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        Broadcasts.waitFor(() -> message().contains("Now"));
        assertTrue(message().contains("Radio\nJazz\nNow"));

        activity.onListItemClick(null, null, 1, 0);
        Broadcasts.waitFor(() -> activity.lastBadHtml != null);
        assertEquals("<p>/page</p>", activity.lastBadHtml);
        assertEquals(url("page"), activity.trackInfoTitle);
    }

    @Test
    public void streamErrorCodes() throws Exception {
        List<Object> errors = new ArrayList<>();
        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
            public void onMetadata(StreamMetadata metaData) {
            }

            public void onError(String html, int statusCode) {
                errors.add(statusCode + " " + html);
            }
        };
        for (String uri : new String[] {url("page"), url("gone"), "http://127.0.0.1:1/"})
            new StreamInfoTask(listener).execute(uri);
        Broadcasts.waitFor(() -> errors.size() == 3);
        assertEquals(List.of("-1 <p>/page</p>", "-3 <p>/gone</p>", "-2 null"), errors);
    }

    @Test
    public void fileEntryShowsItsTags() throws Exception {
        Audio548144 activity = showing("/music/song.mp3", "/music/plain.mp3", "/music/missing.mp3");
        activity.onListItemClick(null, null, 0, 0);
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        Broadcasts.waitFor(() -> activity.showingTrackInfo);
        assertEquals("Artist\nArtist A\n\nAlbum\nAlbum B\n\nYear\n1999\n\nDescription\n/music/song.mp3", message());
        assertNull(shadowOf(activity).getDialogById(3));

        activity.onListItemClick(null, null, 1, 0);
        Broadcasts.waitFor(() -> message().equals("Description\n/music/plain.mp3"));

        activity.onListItemClick(null, null, 2, 0);
        Broadcasts.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void showingEndsAfterTheDelay() throws Exception {
        Audio548144 activity = showing("/music/plain.mp3");
        Duration early = Duration.ofMillis(Audio548144.TRACK_INFO_DELAY_MILLISECS - 1000);
        activity.onListItemClick(null, null, 0, 0);
        Broadcasts.waitFor(() -> activity.showingTrackInfo);
        shadowOf(Looper.getMainLooper()).idleFor(early);
        assertTrue(activity.showingTrackInfo);

        // A new request restarts the delay.
        activity.onListItemClick(null, null, 0, 0);
        Broadcasts.waitFor(() -> shadowOf(activity).getDialogById(3) == null);
        shadowOf(Looper.getMainLooper()).idleFor(early);
        assertTrue(activity.showingTrackInfo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(activity.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
