/*
 * Keeps a playlist's text fields, version, creation time and tracks, and provides two blocking
 * workers for it. PlaylistLoader stores a playlist in an app-private file as a magic number, the
 * saved time, seven strings, version, creation time, a track count and four strings per track, and
 * read takes them back in that same order. PlaylistExpander builds a playlist from parallel arrays
 * of file names and titles. Both keep volatile state so another thread can stop or poll them: the
 * loader stops when its state is set to CANCELLED, the expander when cancel() is called.
 */
package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks.
 */
public class Playlist {

    public String id = "";
    public String title = "";
    public String description = "";
    public String author = "";
    public String imageName = "";
    public String type = "";
    public String name = "";
    public int version;
    public long created;
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads a playlist from a file in the app's files, or writes one there, with the time it was
     * saved. A file that is not a playlist throws IOException, as a cut-off one does.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING, READING, WRITING, DONE, FAILED, CANCELLED
        }

        /**
         * First int of every file written; read throws IOException on a file that starts with any
         * other value.
         */
        private static final int MAGIC = 0x504c5354;

        /**
         * Volatile so that a CANCELLED set from another thread is seen by the read loop between
         * tracks.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long savedTimeMillis;
        /**
         * Null after the no-argument constructor; write dereferences it, so a write needs a
         * playlist from the constructor or from a finished read.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return isReading() || isWriting();
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Gives the constructor's playlist until a read gets past its last track, then the
         * playlist that was read.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Blocking. A missing file throws FileNotFoundException. Stops between tracks when the
         * state is set to CANCELLED.
         */
        public void read(Context context, String filename) throws IOException {
            state = LoadState.READING;
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                if (in.readInt() != MAGIC) {
                    throw new IOException("Not a playlist: " + filename);
                }
                savedTimeMillis = in.readLong();
                Playlist read = new Playlist();
                // These reads must keep the exact order and types of write's calls; the format has
                // no field tags, so changing one side alone misreads every later field.
                read.id = in.readUTF();
                read.title = in.readUTF();
                read.description = in.readUTF();
                read.author = in.readUTF();
                read.imageName = in.readUTF();
                read.type = in.readUTF();
                read.name = in.readUTF();
                read.version = in.readInt();
                read.created = in.readLong();
                // The count comes from the file, so zero or a negative count gives no tracks; a
                // cancel returns before the next track, keeps the old playlist and leaves state
                // CANCELLED.
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled()) {
                        return;
                    }
                    AudioItem item = new AudioItem();
                    item.id = in.readUTF();
                    item.title = in.readUTF();
                    item.url = in.readUTF();
                    item.path = in.readUTF();
                    read.tracks.add(item);
                }
                // Assigned only once every track is read, so a file cut off mid-track fails with
                // an EOFException and leaves the previous playlist in place.
                playlist = read;
                // A cancel that lands after the last track keeps the new playlist but leaves state
                // CANCELLED.
                if (!isCancelled()) {
                    state = LoadState.DONE;
                }
            } catch (IOException e) {
                // A bad magic number, a cut-off file and any other read error all end here alike.
                state = LoadState.FAILED;
                throw e;
            } finally {
                in.close();
            }
        }

        /**
         * Blocking. Writes the playlist with the time now as its saved time.
         */
        public void write(Context context, String filename) throws IOException {
            state = LoadState.WRITING;
            // Taken before the write so that the header and this field hold the same time.
            savedTimeMillis = System.currentTimeMillis();
            // MODE_PRIVATE replaces any file of that name; the buffered bytes only reach it when
            // finally closes the stream.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                out.writeInt(MAGIC);
                out.writeLong(savedTimeMillis);
                for (String text : new String[] {playlist.id, playlist.title, playlist.description,
                        playlist.author, playlist.imageName, playlist.type, playlist.name}) {
                    // writeUTF throws on null, so null fields are written as empty strings and
                    // read back as "" rather than null; a string over 65535 encoded bytes makes
                    // writeUTF throw and the write end FAILED.
                    out.writeUTF(text != null ? text : "");
                }
                out.writeInt(playlist.version);
                out.writeLong(playlist.created);
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    for (String text : new String[] {item.id, item.title, item.url, item.path}) {
                        out.writeUTF(text != null ? text : "");
                    }
                }
                state = LoadState.DONE;
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } finally {
                out.close();
            }
        }
    }

    /**
     * Turns a playlist of file names into a playlist of tracks: one track a file, with the title
     * of the same index.
     */
    public static class PlaylistExpander {

        /**
         * Copied as they are into each built playlist; left unset they are null and replace
         * Playlist's empty-string defaults.
         */
        public String description;
        public String author;
        public String imageName;
        public String type;
        public String name;
        public int version;
        public long created;

        private final String id;
        private final String title;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Descriptions and track types are taken for the same indexes; a track keeps only its
         * file and title.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The arrays are kept by reference, not copied, and files must not be null because
            // build reads its length; returning this lets calls chain.
            this.files = files;
            this.titles = titles;
            return this;
        }

        /**
         * Blocking. Gives null when cancelled.
         */
        public Playlist build() {
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.description = description;
                playlist.author = author;
                playlist.imageName = imageName;
                playlist.type = type;
                playlist.name = name;
                playlist.version = version;
                playlist.created = created;
                // Cancel is checked before each track, so a cancel partway through returns null
                // and the partial playlist is dropped.
                for (int i = 0; i < files.length; i++) {
                    if (cancelled) {
                        return null;
                    }
                    AudioItem item = new AudioItem();
                    // Index-based id: for id "mix" the third file gets "mix/2".
                    item.id = id + "/" + i;
                    // With files {"a.mp3", "b.mp3"} and titles {"A"}, the titles become "A" and
                    // "b.mp3", because a file past the end of titles is its own title.
                    item.title = i < titles.length ? titles[i] : files[i];
                    item.url = files[i];
                    playlist.tracks.add(item);
                }
                // A cancel after the last track still gives null and leaves done false.
                done = !cancelled;
                return done ? playlist : null;
            } finally {
                running = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isDone() {
            return done;
        }
    }
}
