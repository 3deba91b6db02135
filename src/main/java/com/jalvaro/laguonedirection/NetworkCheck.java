/*
 * Reports whether a network is connected, finding the application context through reflection on
 * ActivityThread so callers need not pass one; any reflective failure counts as offline.
 */
package com.jalvaro.laguonedirection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is connected to a network, as the application's ConnectivityManager
 * sees it.
 */
final class NetworkCheck {

    private NetworkCheck() {
    }

    static boolean isAvailable() {
        try {
            // currentApplication is a static method, so it is invoked with a null receiver.
            Context application = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            NetworkInfo info = ((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            // No active network gives null, which is read as offline.
            return info != null && info.isConnected();
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
