/*
 * Runs the playlist manager intent service under Robolectric and checks, for each action, the
 * status it stores, the broadcasts it sends and the current playlist it holds. Each test builds an
 * intent from the action prefix and runs it with handle, then reads the result back through
 * readStatus and the last broadcast of an action. The current playlist is static and shared
 * between tests, so setUp clears it before each one. Saved files land in the app's file storage,
 * where later loads in the same test read them back.
 */
package com.Torrato.newsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.Torrato.newsongs.Playlist.PlaylistFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * An action is this prefix plus a verb: SAVE, LOAD, EXPAND or CANCEL.
     */
    static final String ACTION = "com.Torrato.newsongs.Audio548144.PlaylistManager.action.";
    static final String BROADCAST = "com.Torrato.newsongs.Audio548144.PlaylistManager.broadcast.";
    /**
     * Unlike the two prefixes above, extra keys have no Audio548144 segment, so every key must be
     * built from this prefix.
     */
    static final String EXTRA = "com.Torrato.newsongs.PlaylistManager.extra.";

    private Application app;
    private Broadcasts broadcasts;

    /**
     * Two entries, one a local path and one a URL, with titles, files and descriptions of equal
     * length; the load test compares each array.
     */
    static Playlist sample() {
        return new Playlist("id1", "Mine", "/sdcard/Music",
                new String[] {"One", "Two"},
                new String[] {"/sdcard/Music/one.mp3", "http://radio.invalid/live"},
                new String[] {"first", "second"});
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this, a playlist left by an earlier test would make the save and expand failure
        // cases succeed, depending on test order.
        Audio548144_PlaylistManager.setCurrentPlaylist(null);
        // Built fresh for each test with the five broadcast actions the assertions read.
        broadcasts = new Broadcasts(BROADCAST + "PLAYLIST_SAVED", BROADCAST + "PLAYLIST_LOADED",
                BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "ERROR");
    }

    static Intent intent(String action, String filename) {
        Intent intent = new Intent(ACTION + action, null, RuntimeEnvironment.getApplication(), Audio548144_PlaylistManager.class);
        // Null or empty filenames pass through unchanged; the failure tests depend on this.
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    static void handle(Intent intent) {
        // Each call creates a new service instance and runs create, handleIntent and destroy in
        // that order. Only static state, stored preferences and files carry over to the next call.
        Robolectric.buildIntentService(Audio548144_PlaylistManager.class, intent).create().handleIntent().destroy();
    }

    /**
     * The status comes from the shared preferences that statusChecksReadTheStoredStatus writes
     * directly.
     */
    private PlaylistStatus status() {
        return Audio548144_PlaylistManager.readStatus(app);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        Audio548144_PlaylistManager.setCurrentPlaylist(sample());
        handle(intent("SAVE", "a.playlist"));

        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("a.playlist", broadcasts.last(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("a.playlist").exists());
    }

    @Test
    public void saveWithoutPlaylistOrNameFails() {
        // The current playlist is still null from setUp, so the save fails and the error broadcast
        // carries the status name.
        handle(intent("SAVE", "a.playlist"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("ERROR_SAVING", broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));

        Audio548144_PlaylistManager.setCurrentPlaylist(sample());
        // Cleared so that the null check on PLAYLIST_SAVED sees only the second save.
        broadcasts.received.clear();
        // An empty filename fails too, even when a playlist is set.
        handle(intent("SAVE", ""));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertNotNull(broadcasts.last(BROADCAST + "ERROR"));
        assertNull(broadcasts.last(BROADCAST + "PLAYLIST_SAVED"));
    }

    @Test
    public void loadReturnsEveryFieldSaved() {
        Playlist saved = sample();
        Audio548144_PlaylistManager.setCurrentPlaylist(saved);
        handle(intent("SAVE", "a.playlist"));
        // Cleared so the loaded playlist must come from the file, not from memory.
        Audio548144_PlaylistManager.setCurrentPlaylist(null);

        handle(Audio548144_PlaylistManager.createLoadIntent(app, "a.playlist"));

        assertEquals(PlaylistStatus.FRESH, status());
        Intent loaded = broadcasts.last(BROADCAST + "PLAYLIST_LOADED");
        assertEquals("a.playlist", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("id1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audio548144_PlaylistManager.getCurrentPlaylist();
        assertEquals("Mine", playlist.name);
        assertEquals("/sdcard/Music", playlist.baseUrl);
        assertArrayEquals(saved.titles, playlist.titles);
        assertArrayEquals(saved.files, playlist.files);
        assertArrayEquals(saved.descriptions, playlist.descriptions);
        // A load also gives the very same object to AudioService.
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() {
        // A file that was never saved gives NOT_FOUND rather than an error status.
        handle(Audio548144_PlaylistManager.createLoadIntent(app, "none.playlist"));
        assertEquals("NOT_FOUND", broadcasts.last(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        Audio548144_PlaylistManager.setCurrentPlaylist(sample());
        handle(intent("SAVE", "a.playlist"));
        Audio548144_PlaylistManager.setCurrentPlaylist(null);
        // The file is backdated by 60000 ms. That is older than the 30000 ms maximum below, so the
        // load is STALE and nothing is loaded.
        app.getFileStreamPath("a.playlist").setLastModified(System.currentTimeMillis() - 60000);
        handle(intent("LOAD", "a.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 30000L));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("STALE", broadcasts.last(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio548144_PlaylistManager.getCurrentPlaylist());

        // Younger than the age asked for, it loads.
        handle(intent("LOAD", "a.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 120000L));
        assertEquals(PlaylistStatus.FRESH, status());

        handle(Audio548144_PlaylistManager.createLoadIntent(app, ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR_LOADING", broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    static Intent expandIntent() {
        // The four resource arrays hold the bundled entries that an expansion appends to the
        // current playlist.
        return intent("EXPAND", "b.playlist")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.bundled_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.bundled_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.bundled_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.bundled_track_types);
    }

    @Test
    public void expandAppendsTheBundledEntriesAndSaves() {
        Audio548144_PlaylistManager.setCurrentPlaylist(sample());
        // With SAVE_AFTER_EXPANDING set, the expanded list is also written to b.playlist.
        handle(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("id1", broadcasts.last(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertNotNull(broadcasts.last(BROADCAST + "PLAYLIST_SAVED"));
        Playlist expanded = Audio548144_PlaylistManager.getCurrentPlaylist();
        // The two sample entries come first, then the three bundled ones at indices 2 to 4.
        assertArrayEquals(new String[] {"One", "Two", "Morning", "Evening", "Night"}, expanded.titles);
        // The bundled file name is resolved against the sample's base path /sdcard/Music.
        assertEquals("/sdcard/Music/morning.mp3", expanded.files[2]);
        assertEquals("A song for the night", expanded.descriptions[4]);
        assertSame(expanded, AudioService.playlist);

        Audio548144_PlaylistManager.setCurrentPlaylist(null);
        // Reloading b.playlist shows that the save wrote the expanded list, not the original.
        handle(Audio548144_PlaylistManager.createLoadIntent(app, "b.playlist"));
        assertArrayEquals(expanded.files, Audio548144_PlaylistManager.getCurrentPlaylist().files);
    }

    @Test
    public void expandWithoutPlaylistFails() {
        // There is no current playlist, so the expansion fails before anything is saved.
        handle(expandIntent());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("ERROR_EXPANDING", broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void streamEntriesKeepTheirUrl() {
        Playlist playlist = new Playlist.PlaylistBuilder("id", "http://music.invalid/")
                .withEntries(new String[] {"a.mp3", "http://radio.invalid/live"}, new String[] {"A", "B"},
                        new String[] {"", ""}, new String[] {"file", "stream"})
                .build();
        assertArrayEquals(new String[] {"http://music.invalid/a.mp3", "http://radio.invalid/live"}, playlist.files);
    }

    @Test
    public void cancelEndsLaterLoadsAndExpansions() throws Exception {
        Audio548144_PlaylistManager.setCurrentPlaylist(sample());
        handle(intent("SAVE", "a.playlist"));
        // One instance is kept here, unlike in handle, so the cancel set through onStartCommand
        // still applies to the later onHandleIntent calls.
        Audio548144_PlaylistManager manager =
                Robolectric.buildIntentService(Audio548144_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand with start id 1, so it takes effect before any queued
        // work.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);

        manager.onHandleIntent(intent("LOAD", "a.playlist"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        manager.onHandleIntent(expandIntent());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

        // A file whose load is cancelled stops, and stays cancelled.
        PlaylistFile file = new PlaylistFile();
        // The state is set directly, with no service involved, to test PlaylistFile on its own.
        file.state = PlaylistFile.FileState.CANCELLED;
        file.load(app, "a.playlist");
        assertTrue(file.isCancelled());
    }

    @Test
    public void statusChecksReadTheStoredStatus() {
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Each row gives the expected isBusy, isActive and isExpanding for the matching stored
        // status. EXPANDING makes all three true, SAVING makes only isActive true, and SAVED makes
        // none true.
        boolean[][] expected = {{true, false, false}, {true, true, true}, {false, true, false}, {false, false, false}};
        for (int i = 0; i < stored.length; i++) {
            // The status is written straight into the manager's preferences. commit is
            // synchronous, so readStatus sees the new value on the next line.
            app.getSharedPreferences("com.Torrato.newsongs.Audio548144.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", stored[i]).commit();
            assertEquals(stored[i], Audio548144_PlaylistManager.readStatus(app).name());
            assertEquals(expected[i][0], Audio548144_PlaylistManager.isBusy(app));
            assertEquals(expected[i][1], Audio548144_PlaylistManager.isActive(app));
            assertEquals(expected[i][2], Audio548144_PlaylistManager.isExpanding(app));
        }
    }
}
