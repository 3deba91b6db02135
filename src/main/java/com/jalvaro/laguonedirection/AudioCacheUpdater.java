/*
 * Runs record-download requests on the worker thread in the foreground. A map that had to be read
 * or created is registered, so later requests and the other services share it. The entry is
 * updated in memory before the cancellation check, so a cancelled request still changes the
 * registered map but not the file.
 */
package com.jalvaro.laguonedirection;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the
 * registered one, else the saved one, else a new one), saves that map and answers SAVED,
 * CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra("com.jalvaro.laguonedirection.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.jalvaro.laguonedirection.extra.KEY");
        String path = intent.getStringExtra("com.jalvaro.laguonedirection.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readMap(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file means nothing is recorded yet. Other read errors reach the
                    // outer catch and give ERROR.
                    map = new AudioCacheMap(null);
                }
                AudioCacheService.registerMap(filename, map);
            }
            // Path and persisted are set before the state, so the listener called by setState
            // already sees the entry as cached when the path is non-empty.
            map.setPath(key, path);
            map.setPersisted(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.writeMap(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent resultIntent = new Intent("com.jalvaro.laguonedirection.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied into the answer, so listeners get KEY, PATH and the
        // filename back.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
