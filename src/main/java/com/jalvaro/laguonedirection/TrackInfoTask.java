/*
 * Chooses, on a background thread, the source from which a track's metadata is read, and reports
 * it to a listener on the main thread. doInBackground picks the source by track type and cache
 * state and records at most one status in fields. onPostExecute then reports that status, if there
 * is one, before the info.
 */
package com.jalvaro.laguonedirection;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * Works out, off the main thread, where a track's info can be read: its asset, its cached copy or
 * its web address. The listener hears on the main thread first of any status (-1: the cached copy
 * is missing, -3: offline) and then of the info, which is null for a track of unknown type.
 */
class TrackInfoTask extends AsyncTask<Void, Void, TrackInfo> {

    interface Listener {
        void onTrackInfo(TrackInfo trackInfo);

        void onStatus(String message, int code);
    }

    private final Context context;
    private final AudioItem item;
    private final String cachedPath;
    private final Listener listener;
    private String status;
    private int statusCode;

    /**
     * @param cachedPath the path of the track's cached copy, or null when it is not cached
     */
    TrackInfoTask(Context context, AudioItem item, String cachedPath, Listener listener) {
        // Keeps only the application context, so the task does not hold the caller's context while
        // it runs.
        this.context = context.getApplicationContext();
        this.item = item;
        this.cachedPath = cachedPath;
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Void... params) {
        if (AudioItem.TYPE_ASSET.equals(item.type)) {
            return new TrackInfo(item.file, true);
        }
        // Any type other than asset or web yields null and no status.
        if (!AudioItem.TYPE_WEB.equals(item.type)) {
            return null;
        }
        if (cachedPath != null) {
            if (new File(cachedPath).exists()) {
                return new TrackInfo(cachedPath, false);
            }
            // Falls through to the network check; a later offline status replaces this one, since
            // only the last status is kept.
            setStatus(R.string.cached_file_missing, -1);
        }
        if (!NetworkCheck.isAvailable()) {
            setStatus(R.string.offline, -3);
            // Offline yields a TrackInfo with a null source rather than null, so the listener can
            // tell it apart from an unknown type.
            return new TrackInfo(null, false);
        }
        return new TrackInfo(item.file, false);
    }

    private void setStatus(int messageId, int code) {
        status = context.getString(messageId);
        statusCode = code;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // The status goes first so the listener already has it when the info arrives.
        if (status != null) {
            listener.onStatus(status, statusCode);
        }
        listener.onTrackInfo(trackInfo);
    }
}
