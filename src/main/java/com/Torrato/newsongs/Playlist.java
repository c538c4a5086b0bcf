/*
 * Holds a playlist as parallel arrays, where index i of titles, files and descriptions is one
 * entry, along with its id, name and base URL. PlaylistFile writes and reads this as a data-stream
 * record: three UTF strings, an entry count, then title, file and description for each entry. Its
 * load can be stopped part way by setting the state to CANCELLED. PlaylistBuilder appends entries
 * from resource arrays, turning names into file URLs with baseUrl, and build wraps its arrays in a
 * Playlist.
 */
package com.Torrato.newsongs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A playlist: one entry per index in titles, files and descriptions.
 */
public class Playlist {
    public final String  id;
    public final String  name;
    public final String  baseUrl;
    public final String[]  titles;
    public final String[]  files;
    public final String[]  descriptions;

    /**
     * Keeps the given arrays as they are, with no copy, so the caller and the playlist share them.
     */
    Playlist (
            final String id,
            final String name,
            final String baseUrl,
            final String[] titles,
            final String[] files,
            final String[] descriptions) {
        this.id = id;
        this.name = name;
        this.baseUrl = baseUrl;
        this.titles = titles;
        this.files = files;
        this.descriptions = descriptions;
    }

    /**
     * Takes the fields that PlaylistFile.load filled; after a cancelled load the later entries are
     * null.
     */
    public Playlist (final PlaylistFile file, final Context context) {
        this(file.id, file.name, file.baseUrl, file.titles, file.files, file.descriptions);
    }

    /**
     * A playlist as it is stored in the app's files. write and load use the same layout.
     */
    public static class PlaylistFile {
        public enum FileState { LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

        /**
         * Volatile, so a CANCELLED set from another thread is seen by a running load.
         */
        public volatile FileState  state;
        /**
         * The file's modification time in milliseconds, read when load opens it.
         */
        public long  lastModified;
        private String  id;
        private String  name;
        private String  baseUrl;
        private String[]  titles;
        private String[]  files;
        private String[]  descriptions;

        public PlaylistFile () {
            state = FileState.LOADING;
        }

        /**
         * Takes references to the playlist's fields for write; state stays null.
         */
        public PlaylistFile (final Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            baseUrl = playlist.baseUrl;
            titles = playlist.titles;
            files = playlist.files;
            descriptions = playlist.descriptions;
        }

        public boolean isCancelled () {
            return state == FileState.CANCELLED;
        }

        /**
         * files and descriptions must be at least as long as titles, since one index walks all
         * three.
         */
        public void write (final DataOutputStream stream) throws IOException {
            stream.writeUTF(id);
            stream.writeUTF(name);
            stream.writeUTF(baseUrl);
            stream.writeInt(titles.length);
            for ( int i = 0; i < titles.length; i++ ) {
                stream.writeUTF(titles[i]);
                stream.writeUTF(files[i]);
                stream.writeUTF(descriptions[i]);
            }
        }

        /**
         * Throws FileNotFoundException when the app has no file of that name. Stops, leaving the
         * state CANCELLED, as soon as the state turns CANCELLED.
         */
        public void load (final Context context, final String filename) throws IOException {
            DataInputStream  stream = new DataInputStream(
                                            new BufferedInputStream(
                                                    context.openFileInput(filename)));

            try {
                lastModified = context.getFileStreamPath(filename).lastModified();
                id = stream.readUTF();
                name = stream.readUTF();
                baseUrl = stream.readUTF();
                // count sizes all three arrays. For example, 2 means two rounds of reading title,
                // file and description, in that order.
                int  count = stream.readInt();

                titles = new String[count];
                files = new String[count];
                descriptions = new String[count];
                for ( int i = 0; i < count; i++ ) {
                    // Checked before each entry. Returning here leaves entries from i onward null
                    // and the state CANCELLED.
                    if ( isCancelled() ) {
                        return;
                    }
                    titles[i] = stream.readUTF();
                    files[i] = stream.readUTF();
                    descriptions[i] = stream.readUTF();
                }
                // A cancel that arrives during the last entry is kept rather than overwritten by
                // LOADED.
                if ( !isCancelled() ) {
                    state = FileState.LOADED;
                }
            } finally {
                // Closes on every exit, including the early return and read errors.
                stream.close();
            }
        }
    }

    /**
     * Builds a playlist from the entries already set in its fields followed by those of
     * withEntries.
     */
    public static class PlaylistBuilder {
        public enum LoadSource { LOCAL, FILE }

        public LoadSource  source;
        public String  name;
        /**
         * Empty at first, so the first withEntries call appends from index 0.
         */
        public String[]  titles = new String[0];
        public String[]  files = new String[0];
        public String[]  descriptions = new String[0];
        private final String  id;
        private final String  baseUrl;
        /**
         * Volatile, so a cancel from another thread stops a running withEntries.
         */
        private volatile boolean  cancelled;

        public PlaylistBuilder (final String id, final String baseUrl) {
            this.id = id;
            this.baseUrl = baseUrl;
        }

        /**
         * Entries fed from the app's resources. A file is its name joined to baseUrl, or the name
         * itself where the track type is "stream".
         */
        public PlaylistBuilder withEntries (
                                    final String[] names,
                                    final String[] titles,
                                    final String[] descriptions,
                                    final String[] trackTypes) {
            // New entries go after the old ones. With 3 entries and 2 names, copyOf grows each
            // array to 5, padding with null, and indexes 3 and 4 are filled.
            int  start = this.titles.length;

            source = LoadSource.LOCAL;
            this.titles = Arrays.copyOf(this.titles, start + names.length);
            this.files = Arrays.copyOf(this.files, start + names.length);
            this.descriptions = Arrays.copyOf(this.descriptions, start + names.length);
            // A cancel stops the filling after the arrays have already grown, so the unfilled new
            // slots stay null.
            for ( int i = 0; ( i < names.length ) && !cancelled; i++ ) {
                this.titles[start + i] = titles[i];
                this.descriptions[start + i] = descriptions[i];
                // Example: baseUrl "base" and name "x.mp3" give "base/x.mp3", and "base/" also
                // gives "base/x.mp3". An empty baseUrl or the track type "stream" keeps the name
                // as it is.
                if (    "stream".equals(trackTypes[i])
                     || "".equals(baseUrl) ) {
                    this.files[start + i] = names[i];
                } else {
                    this.files[start + i] = baseUrl.endsWith("/")
                                            ? baseUrl + names[i]
                                            : baseUrl + "/" + names[i];
                }
            }
            return this;
        }

        public Playlist build () {
            // Hands over the builder's arrays without copying; name is null unless it was set.
            return new Playlist(id, name, baseUrl, titles, files, descriptions);
        }

        public void cancel () {
            cancelled = true;
        }

        public boolean isCancelled () {
            return cancelled;
        }
    }
}
