package com.velrania.myusps_mobile_app_android.activity;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The page's JavaScript interface, named by R.string.global_javascript_android_object_name.
 */
public class JsBridge {

    private final CPWebViewActivity activity;
    private final WebView webView;

    public JsBridge(CPWebViewActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * The dashboard's sign-out (cp_dashboard.js). Page calls arrive on a background thread,
     * so the logout runs on the UI thread.
     */
    @JavascriptInterface
    public void signOut() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                activity.logout();
            }
        });
    }
}
