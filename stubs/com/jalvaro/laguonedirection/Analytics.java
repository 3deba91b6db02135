// Stand-in for the analytics service, which is not part of this app: it only logs each event.
package com.jalvaro.laguonedirection;

import android.util.Log;

final class Analytics {

    private Analytics() {
    }

    static void trackEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
