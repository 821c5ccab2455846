package com.velrania.myusps_mobile_app_android.async;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.velrania.myusps_mobile_app_android.AnalyticsLogger;
import com.velrania.myusps_mobile_app_android.AppConstants;
import com.velrania.myusps_mobile_app_android.CPApplication;
import com.velrania.myusps_mobile_app_android.activity.CPWebViewActivity;
import com.velrania.myusps_mobile_app_android.activity.SignInViewCallbacks;
import com.velrania.myusps_mobile_app_android.scan.ScanResult;
import com.velrania.myusps_mobile_app_android.util.PrefsUtil;

import app.security.ActivationManager;

import org.json.JSONException;

/**
 * Fetches the user info, then finishes the request it was run for:
 * LOGIN_REQUEST opens the dashboard with the user's info; WEB_COMPONENT_REQUEST reloads the web
 * view's page; WEBVIEW_RESUME uncovers the web view; QRRS_REQUEST hands the saved redelivery scan
 * back to the web view once. On failure the sign-in screen shows the refusal, the web view logs
 * out, and a redelivery scan is dropped with an alert.
 */
public class UserInfoTask extends AsyncTask<Void, Void, String> {

    public static final String TAG = UserInfoTask.class.getSimpleName();

    private final ActivationManager.RequestKind requestKind;
    private final AnalyticsLogger analyticsLogger;
    private final Activity activity;
    private final SignInViewCallbacks callbacks;

    public UserInfoTask(ActivationManager.RequestKind requestKind, AnalyticsLogger analyticsLogger, Activity activity, SignInViewCallbacks callbacks) {
        this.requestKind = requestKind;
        this.analyticsLogger = analyticsLogger;
        this.activity = activity;
        this.callbacks = callbacks;
    }

    /**
     * @return null when the user info was fetched, otherwise the refusal to show
     */
    @Override
    protected String doInBackground(Void... params) {
        Log.d(TAG, ">>>>doInBackground() : STARTED for " + requestKind);
        if (new ActivationManager().requestUserInfo()) {
            return null;
        }
        return LoginTask.refusalText();
    }

    @Override
    protected void onPostExecute(String refusal) {
        if (refusal != null) {
            onFailure(requestKind, activity, callbacks, refusal);
            return;
        }
        switch (requestKind) {
            case LOGIN_REQUEST:
                openDashboard();
                break;
            case WEB_COMPONENT_REQUEST:
                ((CPWebViewActivity) activity).reloadPage();
                break;
            case WEBVIEW_RESUME:
                ((CPWebViewActivity) activity).hideOverlay();
                ((CPWebViewActivity) activity).hideProgressBar();
                break;
            case QRRS_REQUEST:
                resendSavedScan();
                break;
            default:
                break;
        }
    }

    /**
     * Ends a failed request of the given kind (also used by RefreshTokenTask).
     */
    static void onFailure(ActivationManager.RequestKind requestKind, Activity activity, SignInViewCallbacks callbacks, String refusal) {
        Log.d(TAG, ">>>>onFailure() : " + requestKind + " : " + refusal);
        switch (requestKind) {
            case LOGIN_REQUEST:
                callbacks.showProgress(false);
                callbacks.showMessageDialog(refusal, null);
                break;
            case WEB_COMPONENT_REQUEST:
            case WEBVIEW_RESUME:
                ((CPWebViewActivity) activity).logout();
                break;
            case QRRS_REQUEST:
                PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(), "_qrrs_redelivery_scan_results_");
                ((CPWebViewActivity) activity).showAlertDialog(refusal);
                break;
            default:
                break;
        }
    }

    private void openDashboard() {
        CPUserInfo userInfo;
        try {
            userInfo = new CPUserInfo(PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_security_activation_user_info_json_data_", "{}"));
        } catch (JSONException e) {
            onFailure(requestKind, activity, callbacks, LoginTask.refusalText());
            return;
        }
        Bundle userInfoBundle = new Bundle();
        userInfoBundle.putParcelable("USER_BUNDLE", userInfo);

        Intent intent = new Intent(activity, CPWebViewActivity.class);
        intent.putExtra("URL_TO_LOAD", AppConstants.ConsumerPortalDashboardBaseURL);
        intent.putExtra("USER_INFO", userInfoBundle);
        intent.putExtra("DISPLAY_WHATS_NEW_SCREEN", !"YES".equals(
                PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "__HAS_SHOWN_WHATS_NEW_SCREEN__", "NO")));
        Log.d(TAG, ">>>>openDashboard() : opening " + AppConstants.ConsumerPortalDashboardBaseURL);
        activity.startActivity(intent);
    }

    /**
     * The scan saved as "count|||type|||data" goes back to the web view only while its count is 1,
     * so a scan is retried once; otherwise it is dropped.
     */
    private void resendSavedScan() {
        String savedScan = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_qrrs_redelivery_scan_results_", null);
        String[] parts = savedScan == null ? new String[0] : savedScan.split("\\|\\|\\|", 3);
        if (parts.length == 3 && Integer.decode(parts[0]) == 1) {
            Log.d(TAG, ">>>>resendSavedScan() : sending the scan again");
            ScanResult scanResult = new ScanResult(parts[2], ScanResult.ScanType.values()[Integer.parseInt(parts[1])]);
            ((CPWebViewActivity) activity).handleScanResult(scanResult);
        } else {
            PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(), "_qrrs_redelivery_scan_results_");
        }
    }
}
