package com.velrania.myusps_mobile_app_android.activity;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * WebChromeClient that shows the page's load progress on the progress bar.
 */
public class ChromeClient extends WebChromeClient {

    private final ProgressBar progressBar;

    public ChromeClient(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        progressBar.setProgress(newProgress);
    }
}
