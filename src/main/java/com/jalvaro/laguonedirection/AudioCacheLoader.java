/*
 * Runs load requests one at a time on the IntentService worker thread and reports each outcome as
 * a local broadcast whose action ends in the result name. The map it reads is registered with
 * AudioCacheService only if the service was not destroyed while reading.
 */
package com.jalvaro.laguonedirection;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a map, registers it under that name, and answers
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing MERGE_AND_DELETE. A file flagged as not
 * found is not read.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker, hence volatile. A read that
     * finishes after it is set is not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        // try-with-resources closes the file even when AudioCacheMap.read throws.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            return AudioCacheMap.read(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.jalvaro.laguonedirection.extra.FILENAME");
        // The result stays FILE_NOT_FOUND when no filename is given or the service has flagged the
        // file as not found.
        String result = "FILE_NOT_FOUND";
        if (filename != null && !AudioCacheService.isNotFound(this, filename)) {
            try {
                AudioCacheMap map = readMap(this, filename);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                // An IllegalArgumentException here comes from a saved state name that is not a
                // CacheItem.State.
                result = "ERROR";
            }
        }
        Intent resultIntent = new Intent("com.jalvaro.laguonedirection.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename, which may be null, is sent back so a listener can match the answer to its
        // request.
        resultIntent.putExtra("com.jalvaro.laguonedirection.extra.FILENAME", filename);
        // The flag is echoed unchanged, and is false when absent; the loader itself does nothing
        // with it.
        resultIntent.putExtra("com.jalvaro.laguonedirection.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.jalvaro.laguonedirection.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
