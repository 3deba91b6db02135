/*
 * Keeps the in-memory audio cache map for the current cache file and coordinates the downloads,
 * saves and loads of that map. Requests come in through onStartCommand intents or, when bound,
 * through the public methods. The work is handed to FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, and their result broadcasts return to the four inner
 * receivers registered in onCreate. Those receivers update item states, rebroadcast AudioCache
 * events, and adjust shared bookkeeping: pendingUris, activeDownloads, and the loading, saving and
 * queued filenames. When the count of active downloads drops to zero, the map is saved if it
 * changed since the last completed save, and the foreground notification is removed.
 */
package com.jalvaro.laguonedirection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi queries delegate to cacheMap. Each one tolerates a null map, which is the
 * state after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a cache file other than the current one. All three branches release a pending
     * key in the same way: drop it from pendingUris and lower activeDownloads. Only SAVED also
     * fires autoplay and rebroadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.jalvaro.laguonedirection.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalvaro.laguonedirection.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.jalvaro.laguonedirection.extra.PATH");
                    if (intent.getBooleanExtra("com.jalvaro.laguonedirection.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvaro.laguonedirection.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored here, so the bookkeeping
                                // below still runs.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Checked before the key is removed from pendingUris, because the removal
                    // would make isPending false.
                    boolean pending = isPending(fromUri);
                    if (pending) {
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                // An empty set is replaced by null. isPending and addPending both
                                // handle null, so the set is rebuilt lazily on the next download.
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // The decrement is clamped at zero so that extra results cannot push the
                        // count negative. For example, with two downloads started the count is 2.
                        // The first result leaves 1 and does nothing more. The second brings it to
                        // 0, which saves the map if it is dirty and removes the notification
                        // through stopForeground(true).
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending still produces a DOWNLOADED broadcast, but
                        // activeDownloads is left untouched.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.jalvaro.laguonedirection.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancellation sends no broadcast of its own. It only releases the key if the
                // key is pending.
                String fromUri = intent.getStringExtra("com.jalvaro.laguonedirection.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean pending = isPending(fromUri);
                    if (pending) {
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.jalvaro.laguonedirection.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An updater error is handled like a cancellation: no rebroadcast, and only a
                // pending key is released.
                String fromUri = intent.getStringExtra("com.jalvaro.laguonedirection.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean pending = isPending(fromUri);
                    if (pending) {
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles results from AudioCacheLoader. A normal load counts only for loadingFilename or
     * currentFilename. A merge-and-delete load instead adopts the loaded map as the current one
     * and removes its saved file and registry entry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.jalvaro.laguonedirection.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.jalvaro.laguonedirection.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.jalvaro.laguonedirection.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Take over the loaded map, merge the current one into it and drop its saved file
                        boolean deleted = false;
                        // A merge-and-delete for the current file itself changes nothing and sends
                        // no LOADED broadcast.
                        if (!filename.equals(currentFilename)) {
                            // The loaded map is looked up in the static registry. If nothing is
                            // registered under filename, the branch ends with deleted still false
                            // and no broadcast.
                            AudioCacheMap oldMap = getCacheMap(filename);
                            if (oldMap != null) {
                                oldMap.mapListener = mapListener;
                                oldMap.listener = itemListener;
                                // Items of the current map are merged into the loaded map, not the
                                // other way round. The guard skips a self-merge and a missing
                                // current map.
                                if (oldMap != cacheMap && cacheMap != null) {
                                    oldMap.mergeFrom(cacheMap);
                                }
                                cacheMap = oldMap;
                                // The adopted map is registered under currentFilename, and the
                                // entry under the old filename is removed below. Registry lookups
                                // for the current file then return the merged map.
                                registerMap(currentFilename, cacheMap);
                                File saveFile = getFileStreamPath(filename);
                                String savePath = saveFile.getAbsolutePath();
                                if (saveFile.exists()) {
                                    // The outcome of deleting the old save file is not acted on.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                        }
                                    });
                                    deleteTask.execute(savePath);
                                }
                                // Records the old filename as not found in preferences, so
                                // isNotFound reports true for it from now on, including after a
                                // restart.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Raising lastUpdateTime makes isDirty true, so the next saveIfChanged
                            // writes the merged content to the current file.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load only takes effect if its filename is still current; a
                        // finished load for any other file only ends its loading mark.
                        if (filename.equals(currentFilename)) {
                            // Called with merge true while loadingFilename still equals filename.
                            // If no map is registered for filename, setCurrentFile creates one and
                            // calls loadFile, which returns early because the name matches
                            // loadingFilename. Clearing loadingFilename only afterwards is what
                            // prevents a second load of the same file.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                // The queued load has now been satisfied by this load.
                                queuedFilename = "";
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Only the load that is still in flight clears loadingFilename. A late
                            // result for an older file must not clear the mark of a newer load.
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.jalvaro.laguonedirection.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.jalvaro.laguonedirection.extra.FILENAME");
                // A cancellation only matters for the file being loaded. A null filename or a
                // stale one is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.jalvaro.laguonedirection.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.jalvaro.laguonedirection.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.jalvaro.laguonedirection.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge-and-delete load is recorded as not found. The branch
                // returns without an error broadcast and without touching loadingFilename.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.jalvaro.laguonedirection.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.jalvaro.laguonedirection.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.jalvaro.laguonedirection.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped without a broadcast.
                if (mergeAndDelete) {
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

        }
    }

    /**
     * Handles results from AudioCacheSaver for savingFilename only. Any ending (saved, cancelled
     * or error) clears savingFilename and then starts a load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.jalvaro.laguonedirection.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.jalvaro.laguonedirection.extra.FILENAME");
                // Results for a file other than savingFilename are ignored, so lastSaveTime moves
                // only for the save currently tracked.
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is when this save was asked for, so an item changed while it
                    // ran keeps the map dirty.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    // Cleared before loadFile. Otherwise loadFile would see the name still being
                    // saved and only queue the load again.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.jalvaro.laguonedirection.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so the map stays dirty and a
                // later saveIfChanged retries it.
                String filename = intent.getStringExtra("com.jalvaro.laguonedirection.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.jalvaro.laguonedirection.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.jalvaro.laguonedirection.extra.FILENAME");
                // A failed save also leaves lastSaveTime unchanged, so the map stays dirty.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Handles FileDownloader results. A result applies to this service's map when its cache
     * filename equals currentFilename, or when its key is already an item of cacheMap. A
     * DOWNLOADED result for another cache file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.jalvaro.laguonedirection.extra.AUDIO_CACHE_FILENAME");
            // For example, a cache filename of "a" with currentFilename "a" gives true. A missing
            // extra, or "b" against "a", gives false.
            boolean foreground = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.jalvaro.laguonedirection.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalvaro.laguonedirection.extra.FROM_URI");
                // Downloads seen here are marked pending even if started elsewhere;
                // pendingUris is a set, so repeats collapse. activeDownloads is raised only
                // for a key not yet pending, one that download() did not start.
                if (fromUri != null && fromUri.length() > 0 && (foreground || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.jalvaro.laguonedirection.extra.TO_PATH");
                    // The state is set before the pending check, so the DOWNLOADING state is
                    // recorded even for a key that is already pending.
                    cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
                    if (!isPending(fromUri)) {
                        activeDownloads += 1;
                    }
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.jalvaro.laguonedirection.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalvaro.laguonedirection.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (foreground || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.jalvaro.laguonedirection.extra.TO_PATH");
                        // The item is marked persisted before its state becomes DOWNLOADED.
                        cacheMap.setPersisted(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra("com.jalvaro.laguonedirection.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvaro.laguonedirection.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // A download for the current file counts as pending even when its key is
                        // not in pendingUris. The key is removed from the set either way.
                        boolean pending = foreground || isPending(fromUri);
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        // DOWNLOADED is broadcast whether or not the key was pending.
                        broadcastDownloaded(fromUri, toPath);
                        if (pending) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!foreground) {
                        // The download belongs to another cache file; let the updater record it there
                        String path = intent.getStringExtra("com.jalvaro.laguonedirection.extra.TO_PATH");
                        // The forward needs a cache filename, a key and a path that are all
                        // non-empty. If any one is missing, the result is not recorded anywhere.
                        if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.jalvaro.laguonedirection.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // Every extra of the downloader's intent is copied, and the three keys
                            // the updater reads are then set explicitly under their own names.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.jalvaro.laguonedirection.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.jalvaro.laguonedirection.extra.KEY", fromUri);
                            updateIntent.putExtra("com.jalvaro.laguonedirection.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.jalvaro.laguonedirection.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalvaro.laguonedirection.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (foreground || cacheMap.hasItem(fromUri))) {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.jalvaro.laguonedirection.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.jalvaro.laguonedirection.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.jalvaro.laguonedirection.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        // Takes the last path segment as the notification text, trying '/' first
                        // and then '\\'. For example, "/data/cache/song.mp3" has its last '/' at
                        // index 11, so the text is "song.mp3". A path with no separator is used
                        // whole, and a null path gives "".
                        int sep = toPath.lastIndexOf('/');
                        if (sep < 0) {
                            sep = toPath.lastIndexOf('\\');
                        }
                        if (sep < 0) {
                            filename = toPath;
                        } else {
                            filename = toPath.substring(sep + 1);
                        }
                    }
                    // The shared builder is modified, so this text and progress carry over into
                    // any later build that does not set them again.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground in download, so this updates the
                    // foreground notification rather than adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.jalvaro.laguonedirection.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalvaro.laguonedirection.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (foreground || cacheMap.hasItem(fromUri))) {
                    // The CANCELLED state is recorded before the pending key is released.
                    cacheMap.setState(fromUri, CacheItem.State.CANCELLED);
                    boolean pending = foreground || isPending(fromUri);
                    if (pending) {
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.jalvaro.laguonedirection.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalvaro.laguonedirection.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (foreground || cacheMap.hasItem(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.State.ERROR);
                    // A non-empty downloader message is sent as the FILE extra of the error
                    // broadcast. Without one, broadcastError sends FILE as "".
                    String msg = intent.getStringExtra("com.jalvaro.laguonedirection.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.jalvaro.laguonedirection.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.jalvaro.laguonedirection.extra.FILE", msg);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean pending = foreground || isPending(fromUri);
                    if (pending) {
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * A static registry of maps keyed by cache filename, shared by every instance of the service.
     * It is created lazily in registerMap and is null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * "" means no current file. Downloads started in that state carry "" as their cache filename,
     * so no result for them counts as foreground.
     */
    String currentFilename = "";
    /**
     * The name of the file whose save is in flight, or "" when none is. At most one save per
     * filename is started at a time.
     */
    private String savingFilename;
    /**
     * The name of the file whose load is in flight, or "" when none is. It is reset in onCreate
     * and onDestroy.
     */
    private String loadingFilename;
    /**
     * A load that was requested while the same file was being saved. It is started when that save
     * ends.
     */
    private String queuedFilename = "";
    /**
     * Keys of downloads this service treats as in flight. The set is null when empty.
     */
    private Set<String> pendingUris;
    /**
     * The map is dirty when the last item change is newer than the start of the last completed
     * save.
     */
    private long lastSaveTime;
    /**
     * The time startSave handed the save to AudioCacheSaver. It is copied to lastSaveTime only
     * when that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Raised by every item state change reported to itemListener and by completed loads. isDirty
     * compares it with lastSaveTime.
     */
    private long lastUpdateTime;
    /**
     * Raised by download() or when a download started elsewhere is first marked pending, lowered
     * once per terminal result for a pending or current-file download, and never below 0.
     */
    private int activeDownloads;

    /**
     * Turns the map's file-deletion reports into a DELETED broadcast, or into an error broadcast
     * with a message naming the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Java initializes fields in textual order, so mapListener must stay above this line to be
     * non-null here.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Each item state change marks the map dirty through lastUpdateTime, rebroadcasts the change,
     * and then forwards it to listener if one is set.
     */
    private AudioCacheApi.AudioCacheListener itemListener = new AudioCacheApi.AudioCacheListener() {
        @Override
        public void onStateChanged(String fromUri, CacheItem.State status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStateChanged(fromUri, status);
            if (listener != null) {
                listener.onStateChanged(fromUri, status);
            }
        }
    };
    private AudioCacheApi.AudioCacheListener listener;

    public final boolean hasItem(String fromUri) {
        return cacheMap != null && cacheMap.hasItem(fromUri);
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    final boolean isPending(String fromUri) {
        return pendingUris != null && fromUri != null && pendingUris.contains(fromUri);
    }

    public final boolean isCached(String fromUri) {
        return cacheMap != null && cacheMap.isCached(fromUri);
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getPath(String fromUri) {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    /**
     * A plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * The pending check comes first, so a pending key returns true even when cacheMap is null. It
     * returns true when the key is already pending, already cached with its file present, or
     * handed to FileDownloader. It returns false for no map, an empty key or no network. For
     * example, a cached key whose file was deleted falls through and is downloaded again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!overwrite && cacheMap.isCached(fromUri)) {
            String savePath = cacheMap.getPath(fromUri);
            File file = new File(savePath);
            if (file.exists()) {
                // A cached file that exists is reported as READY and ALREADY_IN_CACHE without a
                // download.
                cacheMap.setState(fromUri, CacheItem.State.READY);
                broadcastAlreadyDownloaded(fromUri, savePath);
                return true;
            }
        }
        if (NetworkCheck.isAvailable()) {
            // Only a download that is handed to FileDownloader adds one to activeDownloads and
            // enters the foreground; the early returns above leave no notification behind.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The count is raised before entering the foreground. Every download that reaches this
            // point must later be matched by one terminal result, or the notification stays.
            activeDownloads += 1;
            startForeground(R.id.audio_download_notification, notification);
            cacheMap.setState(fromUri, CacheItem.State.QUEUED);
            File dir = new File(cacheMap.getDirectory());
            // Makes sure the target directory exists. Its result is not checked.
            dir.mkdirs();
            String path = cacheMap.makePath(fromUri);
            // The path is stored in the map before the intent reads it back through getPath.
            cacheMap.setPath(fromUri, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.jalvaro.laguonedirection.extra.FROM_URI", fromUri);
            intent.putExtra("com.jalvaro.laguonedirection.extra.TO_PATH", cacheMap.getPath(fromUri));
            intent.putExtra("com.jalvaro.laguonedirection.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.jalvaro.laguonedirection.extra.AUTOPLAY", autoplay);
            // The current filename travels with the download, so FileDownloaderReceiver can later
            // tell whether the result belongs to the current map.
            intent.putExtra("com.jalvaro.laguonedirection.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.jalvaro.laguonedirection.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.jalvaro.laguonedirection.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.jalvaro.laguonedirection.extra.OVERWRITE", false);
            // The downloader is given text/html as a MIME type to reject.
            ArrayList<String> unacceptable = new ArrayList<String>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.jalvaro.laguonedirection.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(intent);
            // Only this path adds the key to pendingUris. A later DOWNLOADING broadcast for the
            // key therefore finds it pending and does not raise activeDownloads a second time.
            addPending(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Returns false for no map, an empty key, no network, or an item that is not cached. It
     * returns true when there is nothing on disk to remove or when a delete task has been started.
     * The outcome of the task arrives later through its callback.
     */
    public final boolean deleteCachedFile(final String fromUrl) {
        if (cacheMap == null || fromUrl == null || fromUrl.length() <= 0) {
            return false;
        }
        if (!NetworkCheck.isAvailable()) {
            return false;
        }
        if (!cacheMap.isCached(fromUrl)) {
            return false;
        }
        final String savePath = cacheMap.getPath(fromUrl);
        // A cached item with no path returns true without changing anything.
        if (savePath == null || savePath.length() <= 0) {
            return true;
        }
        File saveFile = new File(savePath);
        // If the file is already gone, the item is marked unpersisted and READY at once, and no
        // DELETED broadcast is sent.
        if (!saveFile.exists()) {
            cacheMap.setPersisted(fromUrl, false);
            cacheMap.setState(fromUrl, CacheItem.State.READY);
            return true;
        }
        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean deleted) {
                // The map is updated only on a successful delete. A failure leaves the item
                // persisted and sends an error naming the path.
                if (deleted) {
                    cacheMap.setPersisted(fromUrl, false);
                    cacheMap.setState(fromUrl, CacheItem.State.READY);
                    broadcastDeleted(fromUrl, savePath);
                } else {
                    broadcastErrorFor(fromUrl, getString(R.string.unable_to_delete_file, savePath));
                }
            }
        });
        deleteTask.execute(savePath);
        return true;
    }

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this process get them. The
     * state is sent as its enum name string.
     */
    final void broadcastStateChanged(String fromUri, CacheItem.State state) {
        Intent intent = new Intent();
        intent.setAction("com.jalvaro.laguonedirection.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalvaro.laguonedirection.extra.STATUS", state.name());
        intent.putExtra("com.jalvaro.laguonedirection.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when an existing cached file makes a new download unnecessary.
     */
    final void broadcastAlreadyDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.jalvaro.laguonedirection.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalvaro.laguonedirection.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvaro.laguonedirection.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by FileDownloaderReceiver for each DOWNLOADING result that applies to the current map.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.jalvaro.laguonedirection.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalvaro.laguonedirection.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvaro.laguonedirection.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for finished downloads, both from the downloader receiver and from the updater
     * receiver.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.jalvaro.laguonedirection.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalvaro.laguonedirection.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvaro.laguonedirection.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.jalvaro.laguonedirection.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalvaro.laguonedirection.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvaro.laguonedirection.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and cancelled saves alike. The extra carries the cache filename,
     * not an item key.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.jalvaro.laguonedirection.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalvaro.laguonedirection.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after a tracked save reports success.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.jalvaro.laguonedirection.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalvaro.laguonedirection.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with FILE set to "" and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.jalvaro.laguonedirection.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalvaro.laguonedirection.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, the message goes under ERROR_MESSAGE and the item key under FILE.
     */
    final void broadcastErrorFor(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.jalvaro.laguonedirection.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalvaro.laguonedirection.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.jalvaro.laguonedirection.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file, or after a merge-and-delete adopts a map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.jalvaro.laguonedirection.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalvaro.laguonedirection.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each start intent must carry an action. An action that matches none of the branches is
     * ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals("com.jalvaro.laguonedirection.AudioCache.action.START")) {
            // nothing to do, the service only needs to be running
        } else if (action.equals("com.jalvaro.laguonedirection.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.jalvaro.laguonedirection.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename. For example, no extra
            // with currentFilename "x" saves "x". With both empty, startSave returns without
            // saving.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyChanged = intent.getBooleanExtra("com.jalvaro.laguonedirection.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a map that is not dirty is not written.
            if (!onlyChanged || isDirty()) {
                saveFile(filename);
            }
        } else if (action.equals("com.jalvaro.laguonedirection.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.jalvaro.laguonedirection.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Uses the same filename fallback as a save. If both names are empty, loadFile returns
            // without doing anything.
            loadFile(filename);
        } else if (action.equals("com.jalvaro.laguonedirection.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.jalvaro.laguonedirection.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.jalvaro.laguonedirection.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.jalvaro.laguonedirection.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.jalvaro.laguonedirection.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvaro.laguonedirection.extra.AUTOPLAY_INTENT");
            // The result of download is not reported back to the sender. Outcomes arrive as
            // broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.jalvaro.laguonedirection.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.jalvaro.laguonedirection.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // With START_NOT_STICKY, the service is not recreated after being killed unless a new
        // start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * For example, a save starts at 1000, an item changes at 1500, and the save completes.
     * lastSaveTime then becomes 1000, which is below 1500, so the map is still dirty.
     */
    private boolean isDirty() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Saves to currentFilename. startSave returns if that name is empty or cacheMap is null.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * An empty or null filename is ignored. A null map removes the entry, and any other map
     * replaces it.
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        AudioCacheMap info = null;
        if (cacheMaps != null) {
            info = cacheMaps.get(filename);
        }
        return info;
    }

    private static final String PREFS_FILE = "AudioCacheService";
    private static final String KEY_NOTFOUND_PREFIX = "notfound_";

    /**
     * filename must not be null. The flag is set by merge-and-delete loads and is kept across
     * restarts in private SharedPreferences.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() <= 0) {
            return false;
        }
        boolean notFound = false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            // The flag is stored under "notfound_" followed by the filename, and reads false when
            // absent.
            notFound = prefs.getBoolean(KEY_NOTFOUND_PREFIX + filename, false);
        }
        return notFound;
    }

    /**
     * Sets the flag to true for filename. apply() commits the preference write asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(KEY_NOTFOUND_PREFIX + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Saves the current map under the given filename, which may differ from currentFilename.
     */
    final void saveFile(final String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Ignores an empty name and a file that is already loading. It queues the load when the file
     * is being saved, and otherwise starts AudioCacheLoader and marks the file as loading.
     */
    final void loadFile(final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        // A file that is being saved is loaded once its save has ended.
        if (filename.equals(savingFilename)) {
            queuedFilename = filename;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.jalvaro.laguonedirection.extra.FILENAME", filename);
        // loadingFilename is set before the loader starts, so a repeated request for the same file
        // returns early.
        loadingFilename = filename;
        startService(intent);
        // A direct load also satisfies an earlier queued request for the same file.
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * If a map is registered for filename, that map becomes current, and with merge set the
     * previous map's items are merged into it. Otherwise a new empty map is registered and a load
     * of the file is requested. In that case the previous map's items are not carried over.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.listener = itemListener;
            registerMap(filename, cacheMap);
            loadFile(filename);
        } else {
            // The adopted map's listeners are redirected to this service, so its changes mark the
            // map dirty and are rebroadcast here.
            map.mapListener = mapListener;
            map.listener = itemListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * The cacheMap parameter shadows the field. An empty name, a null map, or a file whose save is
     * already in flight leaves everything unchanged. A repeated request is dropped, not queued.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMap == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the target name before the saver starts, so the registry
        // holds it under that name.
        registerMap(filename, cacheMap);
        intent.putExtra("com.jalvaro.laguonedirection.extra.FILENAME", filename);
        savingFilename = filename;
        // Recorded before the save starts, so a change made while the save runs counts as newer
        // and keeps the map dirty.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    public final void setItemState(String fromUri, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }

    public final void setItemPersisted(String fromUri, boolean persisted) {
        if (cacheMap != null) {
            cacheMap.setPersisted(fromUri, persisted);
        }
    }

    /**
     * Delegates the percentage to the map unchanged, and does nothing when there is no map.
     */
    public final void setItemProgress(String fromUri, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, percent);
        }
    }

    /**
     * Built once and reused for every download. It uses the "audio_cache" channel that onCreate
     * creates on Android O and later. Callers change its text and progress in place.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created lazily. Adding a key that is already present has no effect.
     */
    private void addPending(String fromUri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<String>();
        }
        pendingUris.add(fromUri);
    }

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration uses it.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A missing map, or the shared DEFAULT_MAP, is replaced by a fresh map owned by this
        // service.
        if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT_MAP) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.listener = itemListener;
        // Each receiver is registered only when it is not already set. That pairs each
        // registration with the unregistration in onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("com.jalvaro.laguonedirection.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.jalvaro.laguonedirection.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.jalvaro.laguonedirection.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.jalvaro.laguonedirection.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.jalvaro.laguonedirection.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
        }
        if (saverReceiver == null) {
            IntentFilter savedFilter = new IntentFilter("com.jalvaro.laguonedirection.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.jalvaro.laguonedirection.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.jalvaro.laguonedirection.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, savedFilter);
            // Tracking starts from no save in flight. A load is reset the same way below.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loadedFilter = new IntentFilter("com.jalvaro.laguonedirection.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.jalvaro.laguonedirection.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.jalvaro.laguonedirection.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.jalvaro.laguonedirection.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loadedFilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updatedFilter = new IntentFilter("com.jalvaro.laguonedirection.AudioCacheUpdater.broadcast.SAVED");
            updatedFilter.addAction("com.jalvaro.laguonedirection.AudioCacheUpdater.broadcast.CANCELLED");
            updatedFilter.addAction("com.jalvaro.laguonedirection.AudioCacheUpdater.broadcast.ERROR");
            updatedFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updatedFilter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so later results no longer touch this instance.
     * saveIfChanged must run before cacheMap is cleared, because startSave returns on a null map.
     * savingFilename was cleared just before, so a save of the current file is not skipped as
     * already running.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            // The listeners are detached so that a map kept in the static registry no longer calls
            // back into the destroyed service.
            cacheMap.listener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

}
