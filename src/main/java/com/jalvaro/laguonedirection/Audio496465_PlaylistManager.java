package com.jalvaro.laguonedirection;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager provides for loading, expanding, and saving
 * playlists on a separate thread.  The onDestroy() method also
 * provides for a graceful cancellation job request.
 */
public class Audio496465_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives this service instance. Both the worker thread and setLoadedPlaylist
     * write it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and never reset. Later LOAD and EXPAND intents on
     * this instance take their cancelled paths; SAVE does not check it.
     */
    private volatile boolean cancelled;
    /**
     * Holds the current job so onDestroy and onStartCommand can cancel it from the main thread.
     */
    private volatile Playlist.Storage loader;
    private volatile Playlist.Expander expander;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Creates an intent to load a playlist from a file by filename.
     * @param ctx The context of the activity to launch
     * @param filename The filename to load
     * @return The new Intent
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        final Intent intent = new Intent("com.jalvaro.laguonedirection.Audio496465.PlaylistManager.action.LOAD",
                                         null, ctx,
                                         Audio496465_PlaylistManager.class);
        // Extra keys use the "PlaylistManager.extra." prefix, not the action prefix. They must
        // match exactly the keys read in onHandleIntent.
        intent.putExtra("com.jalvaro.laguonedirection.PlaylistManager.extra.FILENAME",filename);
        // 0 turns off the staleness check. Without this extra, onHandleIntent would default to one
        // day.
        intent.putExtra("com.jalvaro.laguonedirection.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);
        return intent;
    }

    /**
     * PlaylistManager provides for loading, expanding, and saving
     * playlists on a separate thread.  The onDestroy() method also
     * provides for a graceful cancellation job request.
     */
    public Audio496465_PlaylistManager() {
        super("Audio496465_PlaylistManager");
    }

    /**
     * Loads the playlist from a file.
     * @param filename The filename where the playlist is saved.
     * @param maxAgeMillisecs How old the file can be before it counts 
     *                        as stale and will not be kept.
     * @return The loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null on not found, I/O error, stale file, cancellation or FAILED state. The last
        // two set no status, so status stays LOADING.
        Playlist playlist = null;
        loader = new Playlist.Storage();
        try {
            long started = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && loader.state != Playlist.Storage.State.FAILED) {
                // Check the duration
                long age = started - loader.timestamp;
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                    playlist = new Playlist(loader,this);
                    // FRESH is set before the playlist is handed to AudioService.
                    setStatus(PlaylistStatus.FRESH);
                    // Set the loaded playlist for other threads to use
                    AudioService.playlistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Retrieves the current status of the playlist manager thread
     * @param ctx Context (i.e. activity) from which to retrieve the status.
     * @return The status
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        // The status lives in SharedPreferences, so any context can query it without binding.
        // Because it persists, a LOADING status survives the process being killed mid-load.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.jalvaro.laguonedirection.Audio496465.PlaylistManager",
                                                           Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Base name for the package.  All PlaylistManager actions
     * and broadcasts are prefixed with this string.
     * @return The prefix string.
     */
    public static String getActionPrefix() {
        // Covers actions and broadcasts only; extras use
        // "com.jalvaro.laguonedirection.PlaylistManager.extra.".
        return "com.jalvaro.laguonedirection.Audio496465.PlaylistManager.";
    }
    /**
     * Sets the loaded playlist.
     * IMPORTANT: Should normally only be called by PlaylistManager
     * unless there is some way of synchronizing access to the
     * underlying static variable.
     * @param playlist The playlist reference to assign
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING without passing
     * through SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Storage(playlist);
            try {
                loader.state = Playlist.Storage.State.RUNNING;
                DataOutputStream sw = null;
                try {
                    sw = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    loader.save(sw);
                    loader.state = Playlist.Storage.State.DONE;
                } catch (IOException e) {
                    loader.state = Playlist.Storage.State.FAILED;
                    // Rethrown so that the finally block closes the stream first and the outer
                    // catch then reports the error.
                    throw e;
                } finally {
                    // An IOException from flush or close also reaches the outer catch, giving
                    // ERROR_SAVING even though the state is already DONE.
                    if (sw != null) {
                        try {
                            sw.flush();
                        } finally {
                            sw.close();
                        }
                    }
                }
                // SAVED is set only after the stream has been closed.
                setStatus(PlaylistStatus.SAVED);
                // Announce successful completion, also returns the input filename
                final Intent successIntent = new Intent();
                successIntent.setAction("com.jalvaro.laguonedirection.Audio496465.PlaylistManager.broadcast.PLAYLIST_SAVED");
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                successIntent.putExtra("com.jalvaro.laguonedirection.PlaylistManager.extra.FILENAME",filename);
                localBroadcastManager.sendBroadcast(successIntent);
                return;
            } catch (IOException e) {
                // Error saving
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field serves this instance. commit() writes synchronously, which is acceptable
        // because callers run on the worker thread or in onDestroy.
        status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences("com.jalvaro.laguonedirection.Audio496465.PlaylistManager",MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS",newStatus.name());
                editor.commit();
            }
        }
    }
    /**
     * Sends a local broadcast for errors and cancellations.
     */
    private void broadcastError(String filename, String playlistId) {
        // Send error back to anyone listening
        final Intent errIntent = new Intent();
        errIntent.setAction("com.jalvaro.laguonedirection.Audio496465.PlaylistManager.broadcast.ERROR");
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads status at send time, so callers must set the status before calling.
        errIntent.putExtra("com.jalvaro.laguonedirection.PlaylistManager.extra.STATUS",status.name());
        if (filename != null)
            errIntent.putExtra("com.jalvaro.laguonedirection.PlaylistManager.extra.FILENAME",filename);
        if (playlistId != null)
            errIntent.putExtra("com.jalvaro.laguonedirection.PlaylistManager.extra.PLAYLIST_ID",playlistId);
        localBroadcastManager.sendBroadcast(errIntent);
    }
    
    /**
     * Gets the last loaded playlist (if any)
     * @return The loaded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    /**
     * Checks if expanding a playlist
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return PlaylistStatus.EXPANDING.equals(getStatus(ctx));
    }
    /**
     * Checks if loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus stat = getStatus(ctx);
        return PlaylistStatus.LOADING.equals(stat) ||
               PlaylistStatus.EXPANDING.equals(stat);
    }
    /**
     * Checks if saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus stat = getStatus(ctx);
        return PlaylistStatus.SAVING.equals(stat) ||
               PlaylistStatus.EXPANDING.equals(stat);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // Request graceful cancellation
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.Storage.State.PENDING ||
                 loader.state == Playlist.Storage.State.RUNNING)) {
            loader.state = Playlist.Storage.State.CANCELLED;
        }
        if (expander != null &&
                (expander.state == Playlist.Expander.State.PENDING ||
                 expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.jalvaro.laguonedirection.Audio496465.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.jalvaro.laguonedirection.PlaylistManager.extra.FILENAME");
                // Used only when the extra is absent; createLoadIntent always passes 0.
                final long maxAgeMilliSecs = intent.getLongExtra("com.jalvaro.laguonedirection.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist loaded = loadPlaylist(filename,maxAgeMilliSecs);
                    // Cancellation is checked only after the load returns. An expander left over
                    // from an earlier EXPAND on this instance also counts if it was cancelled.
                    if (cancelled || 
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded == null) {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.jalvaro.laguonedirection.Audio496465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.jalvaro.laguonedirection.PlaylistManager.extra.STATUS",status.name());
                        notLoadedIntent.putExtra("com.jalvaro.laguonedirection.PlaylistManager.extra.FILENAME",filename);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        // Call any threads waiting for the loaded playlist
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.jalvaro.laguonedirection.Audio496465.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Direct set without going through the loadedPlaylist accessors
                        loadedPlaylist = loaded;
                        loadedIntent.putExtra("com.jalvaro.laguonedirection.PlaylistManager.extra.FILENAME",filename);
                        loadedIntent.putExtra("com.jalvaro.laguonedirection.PlaylistManager.extra.PLAYLIST_ID",loaded.id);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.jalvaro.laguonedirection.Audio496465.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                /* WARNING: Between a load and an expand, make sure not more
                 *          than ONE data source can set a playlist to be
                 *          expanded since optimizations are made here on
                 *          that assumption!
                 */
                // Check the playlist
                final Playlist loaded = getLoadedPlaylist();
                if (loaded != null) {
                    final String playlistId = loaded.id;
                    // A missing id extra defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException. Nothing here catches it.
                    final int filesResId = intent.getIntExtra("com.jalvaro.laguonedirection.PlaylistManager.extra.FILES_RES_ID",0);
                    final int titlesResId = intent.getIntExtra("com.jalvaro.laguonedirection.PlaylistManager.extra.TITLES_RES_ID",0);
                    final int descriptionsResId = intent.getIntExtra("com.jalvaro.laguonedirection.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    final int trackTypesResId = intent.getIntExtra("com.jalvaro.laguonedirection.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                    final String filename = intent.getStringExtra("com.jalvaro.laguonedirection.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.jalvaro.laguonedirection.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
                    final Playlist expanded;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    }
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.Expander(loaded.id, loaded.name);
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // WARNING: Assume only one loaded playlist at a time during expand
                        final Playlist.Expander current = expander;
                        // Plain reference assignments: the expander works on the loaded
                        // playlist's own collections.
                        current.tracks = loaded.tracks;
                        current.order = loaded.order;
                        current.states = loaded.states;
                        current.extras = loaded.extras;
                        expanded = current.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        expanded = null;
                    }
                    // Cancellation is tested before success, so a cancel during the build discards
                    // even a non-null result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // AudioService receives the expanded playlist, before loadedPlaylist is
                        // replaced by it.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Call any threads waiting for the expanded playlist
                        AudioService.playlistExpanded(expanded);
                        Intent expandIntent = new Intent();
                        expandIntent.setAction("com.jalvaro.laguonedirection.Audio496465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Direct set without going through the loadedPlaylist accessors
                        loadedPlaylist = expanded;
                        expandIntent.putExtra("com.jalvaro.laguonedirection.PlaylistManager.extra.PLAYLIST_ID",expanded.id);
                        localBroadcastManager.sendBroadcast(expandIntent);
                        // Save after expanding if requested
                        if (saveAfterExpanding) {
                            // Runs on the same worker after the broadcast. Status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.jalvaro.laguonedirection.Audio496465.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever was last loaded or expanded; null ends in ERROR_SAVING.
                final Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra("com.jalvaro.laguonedirection.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.jalvaro.laguonedirection.Audio496465.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread. IntentService runs queued intents one at a
        // time, so a queued cancel would only run after the current job finished.
        if (intent != null && "com.jalvaro.laguonedirection.Audio496465.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.Storage.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf leads to onDestroy, which cancels the loader and expander again if they are
            // still pending or running.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
