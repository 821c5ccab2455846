package com.velrania.myusps_mobile_app_android.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.velrania.myusps_mobile_app_android.AnalyticsLogger;
import com.velrania.myusps_mobile_app_android.activity.SignInViewCallbacks;

import app.security.ActivationManager;

/**
 * Refreshes the access token; on success fetches the user info for the same kind of request, on
 * failure ends that request as UserInfoTask would.
 */
public class RefreshTokenTask extends AsyncTask<Void, Void, String> {

    public static final String TAG = RefreshTokenTask.class.getSimpleName();

    private final ActivationManager.RequestKind requestKind;
    private final AnalyticsLogger analyticsLogger;
    private final Activity activity;
    private final SignInViewCallbacks callbacks;

    public RefreshTokenTask(ActivationManager.RequestKind requestKind, AnalyticsLogger analyticsLogger, Activity activity, SignInViewCallbacks callbacks) {
        this.requestKind = requestKind;
        this.analyticsLogger = analyticsLogger;
        this.activity = activity;
        this.callbacks = callbacks;
    }

    /**
     * @return null when refreshed, otherwise the refusal to show
     */
    @Override
    protected String doInBackground(Void... params) {
        Log.d(TAG, ">>>>doInBackground() : STARTED for " + requestKind);
        if (new ActivationManager().requestTokenRefresh()) {
            return null;
        }
        return LoginTask.refusalText();
    }

    @Override
    protected void onPostExecute(String refusal) {
        if (refusal == null) {
            new UserInfoTask(requestKind, analyticsLogger, activity, callbacks).execute((Void) null);
        } else {
            UserInfoTask.onFailure(requestKind, activity, callbacks, refusal);
        }
    }
}
