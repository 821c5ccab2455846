/*
 * Writes analytics events and screen views as info lines to the Android log, tagged with the
 * class's simple name, and turns string resource ids into event names through the Context given at
 * construction.
 */
package com.velrania.myusps_mobile_app_android;

import android.content.Context;
import android.util.Log;

/**
 * Records events and screens to the Android log; no analytics service is available to the app.
 */
public class AnalyticsLogger {

    public static final String TAG = AnalyticsLogger.class.getSimpleName();

    private final Context context;

    public AnalyticsLogger(Context context) {
        this.context = context;
    }

    /**
     * Throws Resources.NotFoundException for an id that names no string.
     */
    public String getEventName(int resId) {
        return context.getString(resId);
    }

    public void logEvent(String category, String action) {
        Log.i(TAG, "event: " + category + " / " + action);
    }

    public void logEventWithLabel(String category, String action, String label) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }

    public void logScreenView(String screenName) {
        Log.i(TAG, "screen: " + screenName);
    }
}
