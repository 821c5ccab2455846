package com.velrania.myusps_mobile_app_android.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.velrania.myusps_mobile_app_android.AnalyticsLogger;
import com.velrania.myusps_mobile_app_android.CPApplication;
import com.velrania.myusps_mobile_app_android.activity.SignInViewCallbacks;
import com.usps.myusps_mobile_app_android.R;

import app.security.ActivationManager;

import java.util.Map;

/**
 * Logs the user in; on success fetches the user info (which opens the dashboard), on failure
 * hides the progress and shows the server's refusal. A login refused for an expired key asks
 * for a new key and, when that succeeds, logs in once more.
 */
public class LoginTask extends AsyncTask<Void, Void, String> {

    public static final String TAG = LoginTask.class.getSimpleName();

    private final String username;
    private final String password;
    private final AnalyticsLogger analyticsLogger;
    private final Activity activity;
    private final SignInViewCallbacks callbacks;

    public LoginTask(String username, String password, AnalyticsLogger analyticsLogger, Activity activity, SignInViewCallbacks callbacks) {
        this.username = username;
        this.password = password;
        this.analyticsLogger = analyticsLogger;
        this.activity = activity;
        this.callbacks = callbacks;
    }

    /**
     * The text that errorCodes keeps for the server's last refusal (lastErrorCode), or a plain
     * message when no entry matches.
     */
    public static String refusalText() {
        if (ActivationManager.errorCodes != null) {
            for (Map.Entry<String, Long> entry : ActivationManager.errorCodes.entrySet()) {
                if (entry.getValue() == ActivationManager.lastErrorCode) {
                    return entry.getKey();
                }
            }
        }
        return CPApplication.getStringResource(R.string.error_request_failed);
    }

    /**
     * @return null when logged in, otherwise the refusal to show
     */
    @Override
    protected String doInBackground(Void... params) {
        Log.d(TAG, ">>>>doInBackground() : STARTED");
        ActivationManager activationManager = new ActivationManager();

        if (activationManager.requestUserLogin(username, password)) {
            return null;
        }
        if (ActivationManager.lastErrorCode == ActivationManager.errorCodes.get("Expired key")) {
            Log.d(TAG, ">>>>doInBackground() : key expired, requesting a new one");
            if (activationManager.requestKeyUpdate() && activationManager.requestUserLogin(username, password)) {
                return null;
            }
        }
        return refusalText();
    }

    @Override
    protected void onPostExecute(String refusal) {
        if (refusal == null) {
            Log.d(TAG, ">>>>onPostExecute() : logged in, getting user info");
            new UserInfoTask(ActivationManager.RequestKind.LOGIN_REQUEST, analyticsLogger, activity, callbacks).execute((Void) null);
        } else {
            Log.d(TAG, ">>>>onPostExecute() : login refused : " + refusal);
            callbacks.showProgress(false);
            callbacks.showMessageDialog(refusal, null);
        }
    }
}
