// Stand-in for Google Analytics v2's EasyTracker (com.google.analytics.tracking.android), which no
// Maven repository serves. Analytics is not rebuilt: the calls the app makes do nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Google Analytics records the activity's screen view here; this stub doesn't.
     */
    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
