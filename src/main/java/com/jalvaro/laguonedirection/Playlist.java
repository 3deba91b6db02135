/*
 * Holds a playlist as parallel collections plus extras, and two builders for it. Storage reads and
 * writes the binary file: a save timestamp, id, name, count-prefixed tracks, order, states and
 * extras, always in that same order. Expander appends tracks from parallel arrays and builds a
 * Playlist that shares its lists. Both builders expose a volatile state that another thread may
 * set to CANCELLED, and they check it between tracks.
 */
package com.jalvaro.laguonedirection;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A playlist: its tracks, the order to play them in (indexes into tracks), a state per track and
 * free-form extras.
 */
public class Playlist {
    final String id;
    final String name;
    final ArrayList<AudioItem> tracks;
    final ArrayList<Integer> order;
    final ArrayList<Integer> states;
    final HashMap<String, String> extras;

    /**
     * Stores the given collections without copying, so the playlist and whoever built it share
     * them.
     */
    private Playlist(String id, String name, ArrayList<AudioItem> tracks, ArrayList<Integer> order,
                     ArrayList<Integer> states, HashMap<String, String> extras) {
        this.id = id;
        this.name = name;
        this.tracks = tracks;
        this.order = order;
        this.states = states;
        this.extras = extras;
    }

    /**
     * Builds the playlist that a Storage loaded.
     */
    Playlist(Storage storage, Context context) {
        this(storage.id, storage.name, storage.tracks, storage.order, storage.states, storage.extras);
    }

    /**
     * Reads and writes a playlist, with the time of its save, in the app's private files. The
     * state may be set to CANCELLED from another thread; a load then stops at the next track.
     */
    static class Storage {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set by another thread is seen by the loading loop.
         */
        volatile State state = State.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        long timestamp;
        private String id = "";
        private String name = "";
        private ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
        private ArrayList<Integer> order = new ArrayList<Integer>();
        private ArrayList<Integer> states = new ArrayList<Integer>();
        private HashMap<String, String> extras = new HashMap<String, String>();

        Storage() {
        }

        /**
         * Shares the playlist's lists rather than copying them, so a save writes their contents as
         * they are at that moment.
         */
        Storage(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            tracks = playlist.tracks;
            order = playlist.order;
            states = playlist.states;
            extras = playlist.extras;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when the file does not exist
         * @throws IOException when it can't be read; the state is then FAILED
         */
        void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts reads nothing and leaves the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            // try-with-resources closes the file on every exit, including the early return on
            // cancel and a thrown IOException.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // Fields are read in exactly the order save writes them; a change to one needs the
                // same change to the other.
                long savedAt = in.readLong();
                String loadedId = in.readUTF();
                String loadedName = in.readUTF();
                ArrayList<AudioItem> loadedTracks = new ArrayList<AudioItem>();
                // The count prefix drives this loop; a count of zero or less reads no tracks.
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled()) {
                        // Returns with the stored fields untouched, since they are replaced only
                        // after the whole file is read.
                        return;
                    }
                    loadedTracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                ArrayList<Integer> loadedOrder = readInts(in);
                ArrayList<Integer> loadedStates = readInts(in);
                HashMap<String, String> loadedExtras = new HashMap<String, String>();
                for (int count = in.readInt(); count > 0; count--) {
                    loadedExtras.put(in.readUTF(), in.readUTF());
                }
                // Everything is assigned only after the full read succeeds, so a truncated file
                // (EOFException) or other read failure leaves the previous contents.
                id = loadedId;
                name = loadedName;
                tracks = loadedTracks;
                order = loadedOrder;
                states = loadedStates;
                extras = loadedExtras;
                timestamp = savedAt;
                // A cancel arriving after the last track still wins: the data is stored but the
                // state stays CANCELLED.
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (IOException e) {
                // Marks FAILED before rethrowing so a caller polling the state sees the outcome; a
                // missing file's FileNotFoundException is an IOException and lands here too.
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Writes to a stream the caller opened and must close. writeUTF throws when a string
         * encodes to more than 65535 bytes, leaving a partly written stream.
         */
        void save(DataOutputStream out) throws IOException {
            // The timestamp is set before writing, so it changes even if the write then fails.
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            out.writeUTF(id);
            out.writeUTF(name);
            // Example: two tracks write the count 2 followed by eight strings, four per track, in
            // the order load reads them.
            out.writeInt(tracks.size());
            for (AudioItem track : tracks) {
                out.writeUTF(track.file);
                out.writeUTF(track.title);
                out.writeUTF(track.description);
                out.writeUTF(track.type);
            }
            writeInts(out, order);
            writeInts(out, states);
            out.writeInt(extras.size());
            // HashMap iteration order is unspecified, but load only puts the pairs back into a
            // map, so the order does not matter.
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                out.writeUTF(extra.getKey());
                out.writeUTF(extra.getValue());
            }
        }

        /**
         * Reads a count, then that many ints; it mirrors writeInts.
         */
        private static ArrayList<Integer> readInts(DataInputStream in) throws IOException {
            ArrayList<Integer> values = new ArrayList<Integer>();
            for (int count = in.readInt(); count > 0; count--) {
                values.add(in.readInt());
            }
            return values;
        }

        private static void writeInts(DataOutputStream out, ArrayList<Integer> values) throws IOException {
            out.writeInt(values.size());
            for (int value : values) {
                out.writeInt(value);
            }
        }
    }

    /**
     * Appends tracks from parallel arrays to the collections it is given, then builds the
     * playlist. cancel() may be called from another thread; adding then stops at the next track.
     */
    static class Expander {
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        volatile State state = State.PENDING;
        private final String id;
        private final String name;
        /**
         * These lists are package-visible and handed to the built Playlist unchanged, so later
         * edits affect both.
         */
        ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
        ArrayList<Integer> order = new ArrayList<Integer>();
        ArrayList<Integer> states = new ArrayList<Integer>();
        HashMap<String, String> extras = new HashMap<String, String>();

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Each new track is played after those already there and starts in state 0.
         */
        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel made before the call is not overwritten by RUNNING.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            // Each iteration adds one entry to all three lists, so a cancel between tracks keeps
            // them the same length. The title, description and type arrays must be at least as
            // long as files.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // The index is taken before the track is added, so it points at the new track:
                // with two tracks already present, adding three appends 2, 3 and 4 to order.
                order.add(tracks.size());
                states.add(0);
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * A cancelled expander still builds from the tracks added before the cancel, and its state
         * stays CANCELLED.
         */
        Playlist build() {
            if (!isCancelled()) {
                state = State.DONE;
            }
            return new Playlist(id, name, tracks, order, states, extras);
        }
    }
}
