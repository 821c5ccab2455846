package com.velrania.myusps_mobile_app_android.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.security.ActivationManager;

import com.velrania.myusps_mobile_app_android.AppConstants;
import com.velrania.myusps_mobile_app_android.CPApplication;
import com.velrania.myusps_mobile_app_android.AnalyticsLogger;
import com.velrania.myusps_mobile_app_android.async.RefreshTokenTask;
import com.velrania.myusps_mobile_app_android.async.QrrsRedeliveryTask;
import com.velrania.myusps_mobile_app_android.scan.ScanResult;
import com.velrania.myusps_mobile_app_android.util.PrefsUtil;
import com.velrania.myusps_mobile_app_android.async.CPUserInfo;
import com.usps.myusps_mobile_app_android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * WebView Activity for the Consumer Portal
 */
public class CPWebViewActivity extends Activity implements FailFragment.WebViewRetryListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, SignInViewCallbacks {

    public static final String TAG = CPWebViewActivity.class.getSimpleName();

    public WebView webView;

    public AnalyticsLogger analyticsLogger;

    /**
     * WebViewClient of the WebView
     */
    public ViewClient viewClient = null;
    /**
     * WebChromeClient of the WebView, updates the progress bar
     */
    public ChromeClient chromeClient = null;

    /**
     * URL loaded in the WebView
     */
    private String urlToLoad;

    private ProgressBar progressBar;
    private ImageView scanButton = null;

    private CPUserInfo userInfo;

    private boolean displayWhatsNew;

    private boolean firstLoad = true;
    //
    // Swipe to refresh and error recovery
    //
    private OverlayFragment overlayFragment;
    private FailFragment failFragment;
    public SwipeRefreshLayout swipeRefreshLayout;

    //
    // launch methods
    //

    /**
     * Helper method that normalizes the scheme of absolute WebView load urls to lower case
     * @param superUrl  URL starting with HTTP or HTTPS
     * @return  URL with lower case scheme
     */
    private String normalizeScheme(String superUrl) {
        String url;
        if(superUrl != null && superUrl.length() > 6
                && superUrl.substring(0, 7).equalsIgnoreCase("http://")) {
            url = "http://" + superUrl.substring(7);
        } else {
            url = "https://" + superUrl.substring(8);
        }
        return url;
    }

    /**
     * Checking to see if QR/barcode scanned URL is valid.
     * @param urlString     QR/barcode scanned URL
     * @return              true if valid URL
     */
    private boolean isValidUrl(String urlString) {
        return Patterns.WEB_URL.matcher(urlString).matches();
    }

    /**
     * Configures the custom title bar for scan button
     */
    private void setupScanButton() {
        ActionBar mActionBar = getActionBar();  // for custom title bar
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);  // this should show the custom action bar
        mActionBar.setCustomView(R.layout.cp_title_bar_webview_custom_layout);
        View mCustomView = mActionBar.getCustomView();
        scanButton = (ImageView) mCustomView.findViewById(R.id.scanButtonImageView);
        scanButton.setOnClickListener(this);
    }

    /**
     * Displays Help Dialog with instructions for what's new
     */
    private void showWhatsNewDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.info_overlay);
        Button whatsNewCloseButton = (Button) dialog.findViewById(R.id.whatsNewCloseButton);
        dialog.show();

        whatsNewCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefsUtil.putString(CPWebViewActivity.this,
                        "__HAS_SHOWN_WHATS_NEW_SCREEN__", "YES");
                dialog.cancel();
            }
        });
    }

    /**
     * Checks if Wifi and/or cellular data exists and is connected on device
     * @return  true if connected
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // a device may lack one of the network types
        if ((wifi != null && wifi.isConnectedOrConnecting()) || (mobile != null && mobile.isConnectedOrConnecting())) {
            return true;
        } else {
            Toast.makeText(this, CPApplication.getStringResource(R.string.global_error_network_connectivity), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Initializes the progress bar and moves it into view
     */
    private void setupProgressBar() {
        progressBar = new ProgressBar(this, null,android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 24));
        progressBar.setMax(100);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_horizontal_holo_no_background_light));
        FrameLayout decorView = (FrameLayout)this.getWindow().getDecorView(); // Get FrameLayout from Decorview
        decorView.addView(progressBar); // Place this progressBar in decorView.
        final FrameLayout decorViewFinal = decorView; // decorView should be accessible in listener as it is not going to change.
        // Setup Global Layout Listener. This should work after first layout pass done
        progressBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View actualContent = decorViewFinal.findViewById(android.R.id.content); // We got our content view
                progressBar.setY(actualContent.getY() - 10); // Set ProgressBar Y relative to the content
                progressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this); // Remove this listener from view tree
            }
        });
    }

    /**
     * Launch the Custom Scanner
     */
    private void launchScanner() {
        analyticsLogger.logEvent(CPApplication.getStringResource(R.string.logger_event_action), analyticsLogger.getEventName(R.string.event_scan_requested));

        PrefsUtil.remove(CPWebViewActivity.this, "OPEN_SCANNER");

        Intent intent = new Intent(this, CPCustomScannerActivity.class);
        startActivityForResult(intent, AppConstants.RequestCode.SCANNER.ordinal());
    }

    /**
     * Displays the External Browser leaving app dialog
     * @param superUrl URL scanned by scanner
     */
    public void showExternalBrowserDialog(String superUrl) {
        analyticsLogger.logEventWithLabel(CPApplication.getStringResource(R.string.logger_event_scan),
                analyticsLogger.getEventName(R.string.event_user_did_scan_url),
                superUrl);
        final String finalUrl;
        if(superUrl.contains("?u=%2Fdeln%2Fredelivery") && userInfo != null) {
            finalUrl = addUserInfoAsArguments(superUrl, userInfo);
        } else {
            String[] parts = superUrl.split("\\?");
            finalUrl = superUrl;
            superUrl = parts[0];
        }
        final String buttonClickedUrl = superUrl;

        AlertDialog.Builder alert = new AlertDialog.Builder(CPWebViewActivity.this);
        alert.setTitle(CPApplication.getStringResource(R.string.dialog_title_alert));
        alert.setMessage(CPApplication.getStringResource(R.string.dialog_message_dump_to_external_browser_text));
        alert.setPositiveButton(CPApplication.getStringResource(R.string.dialog_button_open), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                analyticsLogger.logEventWithLabel(CPApplication.getStringResource(R.string.logger_event_scan),
                        analyticsLogger.getEventName(R.string.event_user_did_open_url),
                        buttonClickedUrl);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(finalUrl));
                startActivity(browserIntent);
            }
        });

        alert.setNegativeButton(CPApplication.getStringResource(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                analyticsLogger.logEventWithLabel(CPApplication.getStringResource(R.string.logger_event_scan),
                        analyticsLogger.getEventName(R.string.event_user_did_cancel_url),
                        buttonClickedUrl);
                dialog.dismiss();
            }
        });

        alert.create().show();
    }

    /**
     * Checks for permission for Camera Use.
     * If a reason is needed, displays reason.
     * If permission is needed, the permission is requested.
     */
    public void checkCameraPermission() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {

                // Show an explanation to the user, the retry button asks again.
                AlertDialog.Builder alert = new AlertDialog.Builder(CPWebViewActivity.this);
                alert.setTitle(CPApplication.getStringResource(R.string.dialog_title_permission_denied_text));
                alert.setMessage(R.string.dialog_message_camera_permission_explanation_text);
                alert.setPositiveButton(CPApplication.getStringResource(R.string.dialog_button_retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ActivityCompat.requestPermissions(CPWebViewActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                0);
                    }
                });

                alert.setNegativeButton(CPApplication.getStringResource(R.string.dialog_button_i_am_sure), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                alert.create().show();
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        0);
            }
        } else {
            launchScanner();
        }
    }

    /**
     * Shows fragment overlay on top of WebView
     */
    public void showOverlay() {
        if (!isFinishing()) {
            if (overlayFragment != null) {
                hideOverlay();
            }
            overlayFragment = new OverlayFragment();
            FragmentManager fragmentManager = this.getFragmentManager();
            fragmentManager.beginTransaction().add(R.id.overlay_fragment_container, overlayFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Hides the Fail Fragment
     */
    public void hideFailFragment() {
        if(!isFinishing()) {
            FragmentManager fragmentManager = this.getFragmentManager();
            if (fragmentManager.findFragmentById(R.id.overlay_fragment_container) != null) {
                fragmentManager.beginTransaction().remove(failFragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Hides the Overlay Fragment
     */
    public void hideOverlay() {
        if(!isFinishing()) {
            FragmentManager fragmentManager = this.getFragmentManager();
            if (fragmentManager.findFragmentById(R.id.overlay_fragment_container) != null) {
                fragmentManager.beginTransaction().remove(overlayFragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Hides Progress Bar
     */
    public void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides scan button
     */
    public void hideScanButton() {
        scanButton.setVisibility(View.GONE);
    }

    //
    // sign out methods
    //

    /**
     * Logs out user
     * Clears webview cache and cookies
     * Removes the security preferences unless the login is persisted
     * Clears fields in the sign in fragment
     * Finishes the webview activity
     */
    public void logout() {
        analyticsLogger.logEvent(CPApplication.getStringResource(R.string.logger_event_action), analyticsLogger.getEventName(R.string.event_sign_out_requested));
        clearCache();
        clearCookies();
        if (!PrefsUtil.getString(
                CPApplication.getInstance().getApplicationContext(), "___LOGIN_IS_PERSISTED___", "NO").
                equals("YES")) {
            ActivationManager.removeSecurityPreferencesBeyondDeviceActivated();
        }
        PrefsUtil.putString(CPWebViewActivity.this, "___DASHBOARD_WEBVIEW_LOGGED_OUT___", "YES");
        if (CPSignInFragment.getInstance() != null) {
            CPSignInFragment.getInstance().clearFields();
        }
        finish();
    }

    /**
     * Reloads the currently loaded page
     */
    public void reloadPage() {
        Log.d(TAG, ">>>>>>>>reloadCurrentURL() URL LOADING STARTED for " + urlToLoad);
        webView.reload();
    }

    /**
     * Shows Progress Bar
     */
    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Shows scan button for custom title bar
     */
    public void showScanButton() {
        scanButton.setVisibility(View.VISIBLE);
    }

    ////
    // Override methods
    ////

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == AppConstants.RequestCode.COA_EXTERNAL.ordinal()){
            Intent i = new Intent(CPWebViewActivity.this, CPHomeScreenActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            finish();
        } else if (requestCode == AppConstants.RequestCode.SCANNER.ordinal()) {
            PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(), "_qrrs_redelivery_scan_results_");
            ScanResult scanResult = CPCustomScannerActivity.getScanResult();
            handleScanResult(scanResult);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchScanner();
        }
    }

    @Override
    public void onBackPressed() {
        clearCache();
        clearCookies();
        CPSignInFragment fragment = CPSignInFragment.getInstance();
        if (fragment != null) {
            fragment.clearFields();
        }
        moveTaskToBack(true);
    }

    /**
     * View OnClick Listener from Interface OnClickListener
     * This method will be invoked when the button with the ID is clicked
     * This method has only one button - Check Camera Permissions
     * @param v The view for the OnClickListener
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.scanButtonImageView) {
            checkCameraPermission();
        }
    }

    /**
     * Sets up the title bar, progress bar and WebView and loads the URL passed in the intent.
     *
     * @param savedInstanceState	saved state of the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, ">>>>>>>>onCreate() STARTED");
        if (CPSignInFragment.getInstance() != null) {
            CPSignInFragment.getInstance().showProgress(false);
        }
        setupScanButton();

        setContentView(R.layout.cp_webview_activity);   // cookie setup goes here before webview is set up
        CookieManager.getInstance().setAcceptCookie(true);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.webview_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        analyticsLogger = ((CPApplication) getApplication()).getAnalyticsLogger();
        // determine URL for setting in the page viewer
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        urlToLoad =  extras.getString("URL_TO_LOAD");
        Bundle userInfoBundle = intent.getBundleExtra("USER_INFO");
        if (userInfoBundle != null) {
            userInfo = userInfoBundle.getParcelable("USER_BUNDLE");
        }
        setupProgressBar();
        webView = (WebView) findViewById(R.id.consumerPortalWebview);
        configureWebView(webView);
        Log.d(TAG, ">>>>>>>>onCreate() URL LOADING STARTED for " + urlToLoad);
        webView.loadUrl(urlToLoad);
        analyticsLogger.logEvent(CPApplication.getStringResource(R.string.logger_event_action), analyticsLogger.getEventName(R.string.event_dashboard_requested));
        analyticsLogger.logScreenView("Android native webView Informed Delivery Dashboard");
        displayWhatsNew = extras.getBoolean("DISPLAY_WHATS_NEW_SCREEN");
        if (displayWhatsNew) {
            showWhatsNewDialog();
        }
        if (Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);   // debug enabled for debuggable builds
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        viewClient.cancelRefreshTimer();
        progressBar = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, ">>>>CPWebViewActivity.onResume() : STARTED");
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
        if(!firstLoad){
            Log.d(TAG, ">>>>CPWebViewActivity.onResume() : NOT FIRST LOAD");
            if(PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "___LOGIN_IS_PERSISTED___",
                    "NO").equals("YES")){
                Log.d(TAG, ">>>>CPWebViewActivity.onResume() : IS PERSISTED");
                showOverlay();
                showProgressBar();
                new RefreshTokenTask(ActivationManager.RequestKind.WEBVIEW_RESUME, analyticsLogger, this, this)
                        .execute((Void) null);
                Log.d(TAG, ">>>>CPWebViewActivity.onResume() : running refresh token task");
            } else {
                Log.d(TAG, ">>>>CPWebViewActivity.onResume() : NOT PERSISTED");
            }
        } else {
            Log.d(TAG, ">>>>CPWebViewActivity.onResume() : FIRST LOAD");
            firstLoad = false;
        }
    }

    /**
     * Refresh the current URL
     */
    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        Log.d(TAG, ">>>>>>>>onRefresh() URL LOADING STARTED for " + urlToLoad);
        webView.reload();
    }

    ////
    // internal methods
    ////

    public void clearCache() {
        webView.clearCache(true);
    }

    private void configureWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new JsBridge(this, webView), CPApplication.getStringResource(R.string.global_javascript_android_object_name));  // exposes the JavaScript interface to the page
        chromeClient = new ChromeClient(progressBar);
        webView.setWebChromeClient(chromeClient);
        viewClient = new ViewClient(CPWebViewActivity.this, progressBar);   // pass in progressbar
        webView.setWebViewClient(viewClient);
    }

    /**
     * Clear Cookies to cleanly logout
     */
    public void clearCookies() {
        if (Build.VERSION.SDK_INT >= 22) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.getInstance();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Retry Interface Method
     * Reloads the URL that was loaded when Retry button is pressed
     */
    @Override
    public void retry() {
        if (isNetworkAvailable()) {
            Log.d(TAG, "retry() loading url " + urlToLoad);
            webView.loadUrl(urlToLoad);
            hideFailFragment();
        }
    }

    /**
     * Method to show a single-button alert dialog with a message and "Close" button
     *
     * @param alertMessage Message that user sees in alert dialog
     */
    public void showAlertDialog(String alertMessage) {
        AlertDialog.Builder alert = new AlertDialog.Builder(CPWebViewActivity.this);
        alert.setTitle(CPApplication.getStringResource(R.string.dialog_title_alert));
        alert.setMessage(alertMessage);
        alert.setNeutralButton(CPApplication.getStringResource(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.create().show();
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string in a javascript: URL
     * @param value text to escape
     * @return      escaped text
     */
    private static String escapeForJavaScript(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if ((character >= 'a' && character <= 'z') || (character >= 'A' && character <= 'Z')
                    || (character >= '0' && character <= '9')) {
                escaped.append(character);
            } else {
                escaped.append(String.format(Locale.US, "\\u%04x", (int) character));
            }
        }
        return escaped.toString();
    }

    /**
     * Processes the results from the QR/barcode scanner
     * Stores the QRRS scan results in the preferences.
     * Makes QRRS API call if necessary.
     * @param scanResult result from the scanner
     */
    public void handleScanResult(ScanResult scanResult) {
        if (scanResult == null || scanResult.getData() == null) {
            // no scan results to process
            return;
        }
        String barcodeString = scanResult.getData();
        if (scanResult.getType() == ScanResult.ScanType.URL) {
            // Checking which URL got scanned
            Log.d(TAG, ">>>>onActivityResult() : QR code info: " + barcodeString);
            if (!isValidUrl(barcodeString)) {   // This checks to see if this is a valid URL
                // scan result is free text.  Show alert notifying format is not supported
                Toast.makeText(CPWebViewActivity.this, CPApplication.getStringResource(R.string.customscanneractivity_qr_code_not_supported_text),
                        Toast.LENGTH_LONG).show();
            } else if (!URLUtil.isHttpUrl(barcodeString) && !URLUtil.isHttpsUrl(barcodeString)) {
                    String website = "http://" + barcodeString;
                    showExternalBrowserDialog(website);
            } else {
                barcodeString = normalizeScheme(barcodeString);
                if (barcodeString.startsWith(AppConstants.TRACKING_URL_PREFIX)) {
                    // Get the tracking label code from the URL
                    String[] urlParts = barcodeString.split("\\?t=");
                    if (urlParts.length == 2) {
                        String trackingCode = urlParts[1];
                        // scan result is package barcode.
                        // This is scanner failure so show a toast explaining how to input barcode manually
                        if (trackingCode.length() < 10 || trackingCode.length() > 24) {
                            Toast.makeText(CPWebViewActivity.this, CPApplication.getStringResource(R.string.webviewactivity_scanner_failure_text),
                                    Toast.LENGTH_SHORT).show();
                        } // no toast if else legit tracking
                        analyticsLogger.logEvent(CPApplication.getStringResource(R.string.logger_event_scan),
                                analyticsLogger.getEventName(R.string.event_user_did_scan_barcode));
                        webView.loadUrl("javascript:(function() {packages_set_barcode('" + escapeForJavaScript(trackingCode) + "');})()");
                    } else {
                        showExternalBrowserDialog(barcodeString);
                    }
                } else if (barcodeString.startsWith(AppConstants.QRRS_REDELIVERY_URL_PREFIX)) {   // QRRS redelivery
                    String[] urlParts = barcodeString.split("\\?a=");
                    if (urlParts.length == 2) {
                        String qrrsPart = urlParts[1];
                        // Shared Prefs to count the scans
                        int scanResultsCount = 1;
                        String oldScanResults = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_qrrs_redelivery_scan_results_", null);
                        if (oldScanResults != null) {
                            String[] scanResultsParts = oldScanResults.split("\\|\\|\\|");
                            if (scanResultsParts.length == 3) {
                                scanResultsCount = 1 + Integer.decode(scanResultsParts[0]);
                            }
                        }
                        PrefsUtil.putString(CPApplication.getInstance().getApplicationContext(),
                                "_qrrs_redelivery_scan_results_",
                                scanResultsCount + "|||" + scanResult.getType().ordinal() + "|||" + scanResult.getData());
                        AsyncTask<String, String, QrrsRedeliveryTask.QrrsResult> qrrsTask = new QrrsRedeliveryTask(
                                CPWebViewActivity.this, qrrsPart, AppConstants.QRRS_REDELIVERY_URL_PREFIX);
                        Log.d(TAG, ">>>>>>>>onActivityResult() MAKING QRRS API CALL");
                        qrrsTask.execute();

                    } else {
                        showExternalBrowserDialog(barcodeString);
                    }
                } else if (barcodeString.startsWith(AppConstants.QRRS_RETURN_LABEL_URL_PREFIX)) {
                    Log.d(TAG, ">>>>processScanResults() : Started With" + barcodeString );
                    String[] urlParts = barcodeString.split("\\?s=");
                    if (urlParts.length == 2) {
                        String qrrsPart = urlParts[1];
                        int scanResultsCount = 1;
                        String oldScanResults = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(),
                                "_qrrs_return_labels_scan_results_", null);
                        if (oldScanResults != null) {
                            String[] scanResultsParts = oldScanResults.split("\\|\\|\\|");
                            if (scanResultsParts.length == 3) {
                                scanResultsCount = 1 + Integer.decode(scanResultsParts[0]);
                            }
                        }
                        PrefsUtil.putString(CPApplication.getInstance().getApplicationContext(),
                                "_qrrs_return_labels_scan_results_",
                                scanResultsCount + "|||" + scanResult.getType().ordinal() + "|||" + scanResult.getData());
                        AsyncTask<String, String, QrrsRedeliveryTask.QrrsResult> qrrsTask = new QrrsRedeliveryTask(
                                CPWebViewActivity.this, qrrsPart, AppConstants.QRRS_RETURN_LABEL_URL_PREFIX);
                        Log.d(TAG, ">>>>>>>>onActivityResult() MAKING QRRS API CALL");
                        qrrsTask.execute();
                    } else {
                        Log.d(TAG, ">>>>displayQrCodeURL() : Started With" + barcodeString + "   :::    " + AppConstants.QRRS_RETURN_LABEL_URL_PREFIX );
                        showExternalBrowserDialog(barcodeString);
                    }
                }
                else {  // this occurs when the generic QR code is different from expected
                    showExternalBrowserDialog(barcodeString);
                }
            }
        } else {
            // This is a barcode format
            if (barcodeString.length() < 10 || barcodeString.length() > 24) {
                Toast.makeText(CPWebViewActivity.this, CPApplication.getStringResource(R.string.webviewactivity_scanner_failure_text),
                        Toast.LENGTH_SHORT).show();
            } // no toast if else legit tracking
            analyticsLogger.logEvent(CPApplication.getStringResource(R.string.logger_event_scan), analyticsLogger.getEventName(R.string.event_user_did_scan_barcode));
            webView.loadUrl("javascript:(function() {packages_set_barcode('" + escapeForJavaScript(barcodeString) + "');})()");
        }
    }

    /**
     * Helper to add UserInfo as arguments for WebView load of CoA
     * @param url           Change of Address URL
     * @param cpUserInfo    Validate user information
     * @return              String as encoded URL
     */
    private String addUserInfoAsArguments(String url, CPUserInfo cpUserInfo) {
        String finalUrl = null;
        try {
            String addressIndicationStr = "B=" + cpUserInfo.getAddressIndication();
            String firstStr = "C=" + cpUserInfo.getFirstName();
            String lastStr = "D=" + cpUserInfo.getLastName();
            String cityStr = "E=" + cpUserInfo.getCity();
            String stateStr = "F=" + cpUserInfo.getState();
            String street1Str = "G=" + cpUserInfo.getStreet1();
            String street2Str = "H=" + cpUserInfo.getStreet2();
            String zipStr = "X=" + cpUserInfo.getZip();
            String zipSuffixStr = "Y=" + cpUserInfo.getZipSuffix();
            String concatenatedStr = "&" + addressIndicationStr + "&" + firstStr + "&" + lastStr + "&" + cityStr + "&"
                    + stateStr + "&" + street1Str + "&" + street2Str + "&" + zipStr + "&" + zipSuffixStr;
            String encodedStr = URLEncoder.encode(concatenatedStr, "UTF-8");
            finalUrl = url + encodedStr;
        } catch(UnsupportedEncodingException ex) {
            ex.printStackTrace();
            Log.e(TAG, ">>>>addUserInfoAsArguments() : Couldn't add user info as arguments. Reverting to " + url);
            finalUrl = url; // no appending!
        }
        return finalUrl;
    }

    /**
     * Displays the Fail Fragment
     */
    public void displayFailFragment(String url) {
        if (!isFinishing()) {
            if (failFragment != null) {
                hideFailFragment();
            }
            Log.d(TAG, "displayFailFragment() reset url to " + url);
            urlToLoad = url;
            failFragment = new FailFragment();
            FragmentManager fragmentManager = this.getFragmentManager();
            fragmentManager.beginTransaction().add(R.id.overlay_fragment_container, failFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Shows or hides the progress bar for the tasks that run on this screen
     * @param show  true to show the progress bar
     */
    @Override
    public void showProgress(boolean show) {
        if (show) {
            showProgressBar();
        } else {
            hideProgressBar();
        }
    }

    @Override
    public void showMessageDialog(String message, DialogInterface.OnClickListener listener) {
        showConfirmDialog(message, listener);
    }

    public void showConfirmDialog(String message, DialogInterface.OnClickListener dialogInterface) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton("OK", dialogInterface)
                .create()
                .show();
    }
}
