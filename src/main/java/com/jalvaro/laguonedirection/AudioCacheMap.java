/*
 * Holds the cache's per-URI entries in insertion order, guarded by the map's own lock. setState
 * writes under the lock but calls the listener after releasing it. write and read store and
 * restore the entries in a fixed field order. mergeFrom copies the other map's entries before
 * changing this one, so the two locks are never held together.
 */
package com.jalvaro.laguonedirection;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio files by source URI. Items are created on first change; the listener hears
 * of every state change and the map listener of every file that the map deletes itself.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * A shared map with no listeners.
     */
    static final AudioCacheMap DEFAULT_MAP = new AudioCacheMap(null);

    /**
     * Each listener is read once into a local before use, so one cleared by another thread between
     * the check and the call is not dereferenced.
     */
    volatile MapListener mapListener;
    volatile AudioCacheApi.AudioCacheListener listener;
    /**
     * Insertion order is kept, and write stores entries in that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI gives a new empty item that is not added to the map, unlike item().
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Cached needs both a kept file and a non-empty path. For example, an entry with a path
        // but persisted false is not cached.
        return item != null && item.persisted && item.path.length() > 0;
    }

    synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * Callers must hold the map's lock; every caller here is synchronized or inside
     * synchronized(this).
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    void setState(String fromUri, CacheItem.State state) {
        synchronized (this) {
            // The listener runs outside the lock, so two concurrent calls may notify in a
            // different order than they wrote.
            item(fromUri).state = state;
        }
        AudioCacheApi.AudioCacheListener itemListener = listener;
        if (itemListener != null) {
            itemListener.onStateChanged(fromUri, state);
        }
    }

    synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    synchronized void setPersisted(String fromUri, boolean persisted) {
        item(fromUri).persisted = persisted;
    }

    synchronized void setProgress(String fromUri, int percent) {
        item(fromUri).progress = percent;
    }

    /**
     * The folder that downloads go to: audio_cache in the temporary folder, which Android sets to
     * the app's cache folder.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * The same URI always gets the same path; the hash keeps apart files of the same name.
     */
    String makePath(String fromUri) {
        // The hex hash keeps apart two URIs that end in the same file name. For example, two
        // different URIs ending in song.mp3 get different prefixes unless their hashes collide.
        String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Takes in the other map's items that this map lacks or has no file for. Where both keep a
     * file for a URI at different paths, this map's file stays and the other one is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            // The copy is taken under the other map's lock and then used without it.
            others = new LinkedHashMap<String, CacheItem>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
            String fromUri = entry.getKey();
            CacheItem theirs = entry.getValue();
            String duplicate = null;
            synchronized (this) {
                CacheItem mine = items.get(fromUri);
                // Worked cases: if mine is missing, theirs is taken; if mine is not kept and
                // theirs is, theirs is taken; if both are kept at the same path, nothing changes;
                // if theirs is not kept, nothing changes. A taken CacheItem is the same object, so
                // it becomes shared with the other map.
                if (mine == null || (!mine.persisted && theirs.persisted)) {
                    items.put(fromUri, theirs);
                } else if (mine.persisted && theirs.persisted && !mine.path.equals(theirs.path)) {
                    duplicate = theirs.path;
                }
            }
            if (duplicate != null) {
                // The delete runs outside the lock, and the listener hears the outcome, a failed
                // delete included.
                boolean deleted = new File(duplicate).delete();
                MapListener deleteListener = mapListener;
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(fromUri, duplicate, deleted);
                }
            }
        }
    }

    synchronized void write(DataOutputStream out) throws IOException {
        // The format is an entry count, then for each entry the URI, state name, path, persisted
        // flag and progress. read must take them in this exact order, and writeUTF throws for a
        // string whose encoded form exceeds 65535 bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeUTF(item.path);
            out.writeBoolean(item.persisted);
            out.writeInt(item.progress);
        }
    }

    /**
     * @throws IllegalArgumentException when a saved state is not a CacheItem.State
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        // The loaded map has no listeners, so callers set them afterwards if they need them.
        AudioCacheMap map = new AudioCacheMap(null);
        // A zero or negative count gives an empty map, and a truncated file throws EOFException.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String fromUri = in.readUTF();
            item.state = CacheItem.State.valueOf(in.readUTF());
            item.path = in.readUTF();
            item.persisted = in.readBoolean();
            item.progress = in.readInt();
            // A URI that appears twice keeps the later values in the earlier position.
            map.items.put(fromUri, item);
        }
        return map;
    }
}
