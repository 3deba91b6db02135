/*
 * Runs save requests on the worker thread in the foreground and reports a local broadcast ending
 * in SAVED, CANCELLED or ERROR, with FILENAME echoed. It writes only a map that AudioCacheService
 * already has registered. An unregistered name gives ERROR and leaves the file untouched.
 * startForeground and writeMap are also used by AudioCacheUpdater.
 */
package com.jalvaro.laguonedirection;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, and answers
 * SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Shared by both services that call startForeground, so they post under the same notification
     * id.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * Set by onDestroy on the main thread and read on the worker, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService enter the foreground, on the channel that
     * AudioCacheService creates.
     */
    static void startForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before any work, so the service enters the foreground on every request, failures
        // included.
        startForeground(this);
        String filename = intent.getStringExtra("com.jalvaro.laguonedirection.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR covers both an unregistered map and a failed write.
        String result = "ERROR";
        // Cancellation is checked only before writing; once the write has started, it runs to the
        // end.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                writeMap(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.jalvaro.laguonedirection.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.jalvaro.laguonedirection.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
