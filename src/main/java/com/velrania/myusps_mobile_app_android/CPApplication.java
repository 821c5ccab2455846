/*
 * Keeps a static reference to the running Application, set in onCreate, so code without a Context
 * can reach resources and the shared AnalyticsLogger.
 */
package com.velrania.myusps_mobile_app_android;

import android.app.Application;

/**
 * The application: holds the instance that the screens and tasks reach statically.
 */
public class CPApplication extends Application {

    /**
     * Null until onCreate runs, so static callers must come after application start.
     */
    private static CPApplication instance;

    private AnalyticsLogger analyticsLogger;

    public static CPApplication getInstance() {
        return instance;
    }

    public static String getStringResource(int resId) {
        return instance.getString(resId);
    }

    public AnalyticsLogger getAnalyticsLogger() {
        return analyticsLogger;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        analyticsLogger = new AnalyticsLogger(this);
    }
}
