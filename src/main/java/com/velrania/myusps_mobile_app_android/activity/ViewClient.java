/*
 * Drives an embedded WebView: it watches navigation, keeps recognized pages in the WebView, offers
 * all other links to an external browser after a prompt, and injects bundled JavaScript into
 * certain pages once they finish loading. onPageStarted shows the progress bar, hides the scan
 * button and restarts a fifteen-minute timer whose CredentialRefresherTask refreshes the access
 * token, fetches user info or logs out. onPageFinished flushes cookies, calls processFinishedPage
 * and schedules HideProgressTask one second later to hide the progress bar, show the scan button
 * and open a requested scanner. Both timers are static, so every instance of this class shares
 * them, and each new page replaces the earlier timer. Network, HTTP and SSL failures go to the
 * activity's failure screen or to a dialog.
 */
package com.velrania.myusps_mobile_app_android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.security.ActivationManager;
import com.velrania.myusps_mobile_app_android.AppConstants;
import com.velrania.myusps_mobile_app_android.CPApplication;
import com.velrania.myusps_mobile_app_android.async.RefreshTokenTask;
import com.velrania.myusps_mobile_app_android.async.UserInfoTask;
import com.velrania.myusps_mobile_app_android.util.PrefsUtil;
import com.usps.myusps_mobile_app_android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * View client.
 */
public class ViewClient extends WebViewClient {
    /**
     * Logging tag.
     */
    public static final String TAG = ViewClient.class.getSimpleName();
    /**
     * The credential refresher timer.
     */
    private static Timer refreshTimer;
    /**
     * The progress hide timer.
     */
    private static Timer hideTimer;
    /**
     * The webview activity.
     */
    private CPWebViewActivity activity;
    /**
     * The load progress bar.
     */
    private ProgressBar progressBar;
    /**
     * Result of the latest shouldOverrideUrlLoading call. It is reset to false at the start of
     * each call and returned at its end; true means the URL was dealt with here and the WebView
     * must not load it.
     */
    private boolean urlHandled = false;
    /**
     * Last URL passed to onPageStarted. It stays null until the first page start, and while it is
     * null onPageFinished skips script injection and the hide timer.
     */
    private String currentUrl;
    /**
     * Script text read once from raw resources by loadScripts. A field stays null if reading stops
     * with an IOException before reaching it, and concatenating it into a javascript: URL then
     * yields the literal text null.
     */
    private String dashboardScript, utilitiesScript, signupScript, optInScript;
    /**
     * Set by processFinishedPage when the OPEN_SCANNER preference holds any value.
     * HideProgressTask consumes and clears it, asking the activity for camera permission about one
     * second after the dashboard finishes.
     */
    private boolean pendingScanner;

    /**
     * View client constructor.
     *
     * @param activity    the webview activity
     * @param progressBar the webview load progress bar
     */
    public ViewClient(CPWebViewActivity activity, ProgressBar progressBar) {
        this.activity = activity;
        this.progressBar = progressBar;
        // The scripts are read here, once, so every later page finish reuses the cached strings.
        // activity must already be assigned, because loadScripts reads its resources.
        loadScripts();
    }

    /**
     * Called when page has finished loading.
     * Flush the cookies, process the finished page and schedule hiding the progress bar.
     *
     * @param view the webview
     * @param url  the url
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.d(TAG, ">>>>>>>>onPageFinished() STARTED : URL=" + url);
        // Cookies are written to storage after each page so a session set by the site is kept.
        // Lollipop and later use CookieManager.flush; older releases fall back to
        // CookieSyncManager.sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }

        // A pull-to-refresh may have started this load, so its spinner is stopped once any page
        // finishes.
        if (activity.swipeRefreshLayout.isRefreshing()) {
            activity.swipeRefreshLayout.setRefreshing(false);
        }

        // currentUrl is set only by onPageStarted. A finish reported before any start therefore
        // skips script injection and leaves the progress bar as it is.
        if (currentUrl != null) {
            processFinishedPage(url, view);
            // Any pending hide from an earlier page is cancelled first. A cancelled Timer accepts
            // no new tasks, so a fresh Timer is created below instead of reusing the old one.
            if (hideTimer != null) {
                hideTimer.cancel();
                hideTimer.purge();
                hideTimer = null;
            }
            // HideProgressTask runs 1000 ms after the finish on the timer's own thread and posts
            // its view changes back to the UI thread.
            hideTimer = new Timer();
            hideTimer.schedule(new HideProgressTask(), 1000);
        }

        // Reads the cookies stored for the site's base URL; the value is only logged.
        String cookie = CookieManager.getInstance().getCookie(CPApplication.getStringResource(R.string.url_for_usps_com));
        Log.d(TAG, ">>>>>>>>onPageFinished() cookie = " + cookie);

        Log.d(TAG, ">>>>>>>>onPageFinished() FINISHED");
    }

    /**
     * Called on page start.
     * Show the progress bar and restart the CredentialRefresherTask timer.
     *
     * @param view    the view
     * @param url     the url
     * @param favicon the favicon
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.d(TAG, ">>>>>>>>onPageStarted() STARTED : URL=" + url);
        // Recorded before the network check, so onPageFinished treats this page as started even
        // when the load is stopped below.
        currentUrl = url;
        // With neither Wi-Fi nor mobile data connected or connecting, the load is stopped and the
        // failure screen is shown for this URL. The early return leaves the refresh timer
        // untouched.
        if (!isNetworkAvailable(view)) {
            view.stopLoading();
            activity.displayFailFragment(url);
            return;
        } else {
            // The scan button stays hidden while the page loads; HideProgressTask shows it again
            // after the page finishes.
            activity.hideScanButton();
            activity.showProgressBar();
            progressBar.setVisibility(View.VISIBLE);
            // refreshTimer is static, so cancelling it first keeps at most one repeating refresh
            // alive instead of adding another on each page start.
            cancelRefreshTimer();
            refreshTimer = new Timer();
            // The first run and each repeat are 1000 * 60 * 15 = 900000 ms apart, that is fifteen
            // minutes. Every page start restarts the timer, so credentials are checked only after
            // fifteen minutes with no new page start.
            refreshTimer.scheduleAtFixedRate(new CredentialRefresherTask(view), 1000 * 60 * 15, 1000 * 60 * 15);
        }
        Log.d(TAG, ">>>>>>>>onPageStarted() FINISHED");
    }

    /**
     * Receives notification about general error. Shows the error in the activity
     * and loads a blank page.
     *
     * @param view        the webview
     * @param errorCode   the specified error code for the error
     * @param description the human-readable description
     * @param failingUrl  the URL that was loading when error occurred
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Log.d(TAG, ">>>>onReceivedError() : Error= " + errorCode + " - " + description + " - " + failingUrl);
        activity.displayFailFragment(failingUrl);
        view.loadUrl("about:blank");
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        Log.d(TAG, ">>>>onReceivedHttpError() : Error");
        // Only a main-frame HTTP error replaces the page. Errors on images, scripts or other
        // subresources are logged and otherwise ignored, so one failing asset does not blank the
        // whole page.
        if (request.isForMainFrame()) {
            activity.displayFailFragment(request.getUrl().toString());
            view.loadUrl("about:blank");
        }
    }

    /**
     * Notifies the host application that an SSL error occurred; the page is not loaded and the user is told why.
     */
    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String message;
        // The primary error picks the first sentence of the message. Any code not listed here,
        // such as SSL_DATE_INVALID or SSL_INVALID, gets the generic text.
        switch (error.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID:
                message = "The certificate is not yet valid.";
                break;
            case SslError.SSL_EXPIRED:
                message = "The certificate has expired.";
                break;
            case SslError.SSL_IDMISMATCH:
                message = "The certificate Hostname mismatch.";
                break;
            case SslError.SSL_UNTRUSTED:
                message = "The certificate authority is not trusted.";
                break;
            default:
                message = "SSL Certificate error.";
                break;
        }
        // Example: an expired certificate produces "The certificate has expired. The page was not
        // loaded." followed by a newline and the failing URL.
        message += " The page was not loaded.";
        message += "\n" + error.getUrl().toString();

        builder.setTitle(CPApplication.getStringResource(R.string.dialog_title_ssl_error_text));
        builder.setMessage(message);
        // Both buttons call handler.cancel and neither calls proceed, so whichever the user
        // presses, the load is abandoned. The dialog only explains the failure.
        builder.setPositiveButton(CPApplication.getStringResource(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        builder.setNegativeButton(CPApplication.getStringResource(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Override method.
     * Give the host application a chance to take over the control when a new url is about to be loaded in the current WebView.
     *
     * @param view the webview
     * @param url  the url
     * @return true if the url was handled here; false to let the WebView load it
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(TAG, ">>>>>>>>shouldOverrideUrlLoading() STARTED : URL=" + url);
        // Reset on every call so a true left over from an earlier URL cannot carry into this one.
        urlHandled = false;

        // When offline, isNetworkAvailable has already shown a toast. The current load is stopped
        // and false is returned.
        if (isNetworkAvailable(view)) {
            // Handle some url scenarios
            if (url.equals(AppConstants.MyUSPSSignUpSuccessURL)) {
                // This exact match on the sign-up success URL is tested before the sign-in
                // substring test, so the completion page never takes the sign-in branch. The user
                // sees a confirmation, and accepting it finishes the activity.
                Log.d(TAG, ">>>>>>>>shouldOverrideUrlLoading() url.equals(CPConstants.MyUSPSSignUpSuccessURL)");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showScanButton();
                    }
                });
                activity.analyticsLogger.logEvent(CPApplication.getStringResource(R.string.logger_event_sign_up),
                        activity.analyticsLogger.getEventName(R.string.event_user_did_sign_up));
                activity.showConfirmDialog(CPApplication.getStringResource(R.string.webviewactivity_signup_success),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ViewClient.this.activity.finish();
                            }
                        });
                urlHandled = true;
            } else if (url.contains(AppConstants.MyUSPSSignInURL)) {
                // A navigation to the sign-in page is kept out of the WebView. With a persisted
                // login, a credential refresh runs at once instead of waiting for the timer;
                // otherwise the user is logged out. This test only needs the flag to exist, while
                // CredentialRefresherTask requires the value YES, so any other stored value leads
                // to logout there.
                Log.d(TAG, ">>>>>>>>shouldOverrideUrlLoading() url.contains(CPConstants.MyUSPSSignInURL)");
                Log.d(TAG, ">>>>>>>>shouldOverrideUrlLoading() : Redirected to sign in page.");
                if (PrefsUtil.getString(activity, "___LOGIN_IS_PERSISTED___", null) != null) {
                    CookieManager.getInstance().getCookie(CPApplication.getStringResource(R.string.url_for_usps_com));
                    urlHandled = true;
                    Log.d(TAG, "shouldOverrideUrlLoading() : Persisted login...login page caught...refreshing credentials and reloading.");
                    // Calling run directly skips the timer, but the task still posts its work to
                    // the WebView's thread, so the check happens after this method returns.
                    new CredentialRefresherTask(view).run();
                } else {
                    Log.d(TAG, "shouldOverrideUrlLoading() : Log user out due to inactivity.");
                    urlHandled = true;
                    activity.logout();
                }
            } else if (url.startsWith(AppConstants.MyUSPSRestoreAccessFAQURL)) {
                Log.d(TAG, ">>>>>>>>shouldOverrideUrlLoading() : Restore Access FAQ Url detected");
                // The restore-access FAQ is tested before the dashboard and fallback branches, so
                // it stays in the WebView, where processFinishedPage injects the opt-in script
                // into it.
                urlHandled = false;
            } else if (url.contains("/entreg/secure/EditProfileAction_input?icon=myusps")) {
                // The profile-editing and identity-proofing pages, and the URL in the next branch,
                // open externally with startActivityForResult and the COA_EXTERNAL ordinal as
                // request code, which the activity gets back in onActivityResult.
                Log.d(TAG, ">>>>>>>>shouldOverrideUrlLoading() : url.contains(\"/entreg/secure/EditProfileAction_input?icon=myusps\")");
                openInExternalBrowser(url, true, AppConstants.RequestCode.COA_EXTERNAL.ordinal());
                urlHandled = true;
            } else if (url.contains("/entreg/secure/IdentityProofingAction_input?icon=myusps")) {
                Log.d(TAG, ">>>>>>>>shouldOverrideUrlLoading() : url.contains(\"/entreg/secure/IdentityProofingAction_input?icon=myusps\")");
                openInExternalBrowser(url, true, AppConstants.RequestCode.COA_EXTERNAL.ordinal());
                urlHandled = true;
            } else if (url.contains("https://qusps.usps.com/?dotcomcat=L3tM31N")) {
                Log.d(TAG, ">>>>>>>>shouldOverrideUrlLoading() : url.contains(\"https://qusps.usps.com/?dotcomcat=L3tM31N\")");
                openInExternalBrowser(url, true, AppConstants.RequestCode.COA_EXTERNAL.ordinal());
                urlHandled = true;
            } else if (url.contains(AppConstants.ConsumerPortalDashboardBaseURL)) {
                // Dashboard URLs stay in the WebView. This test comes after the external-page
                // tests, so a dashboard URL that also contains one of those paths still goes to
                // the external browser.
                urlHandled = false;
            } else {
                // Every URL that matches no branch above is offered to an external browser with no
                // result expected. New in-site links therefore leave the WebView unless a branch
                // is added for them.
                Log.d(TAG, ">>>>>>>>shouldOverrideUrlLoading() : DID NOT FIND SPECIFIC TARGET URL : DUMPING TO EXTERNAL BROWER");
                openInExternalBrowser(url, false, 0);
                urlHandled = true;
            }
        } else {
            view.stopLoading();
        }
        Log.d(TAG, ">>>>>>>>shouldOverrideUrlLoading() FINISHED : URL=" + url);
        // true stops the WebView from loading the URL; false lets it load normally.
        return urlHandled;
    }

    /**
     * Reads the four bundled scripts in order. One IOException ends the block, so the failing
     * script and the ones after it stay null while earlier ones keep their text.
     */
    private void loadScripts() {
        try {
            dashboardScript = readStream(activity.getResources().openRawResource(R.raw.cp_dashboard));
            utilitiesScript = readStream(activity.getResources().openRawResource(R.raw.cp_utilities_2));
            signupScript = readStream(activity.getResources().openRawResource(R.raw.mysignup));
            optInScript = readStream(activity.getResources().openRawResource(R.raw.myoptin));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lines are joined without their terminators, so a script of several lines becomes one line.
     * Each script must therefore end its statements with semicolons and avoid // comments, which
     * would swallow everything after them.
     */
    private String readStream(InputStream is) throws IOException {
        // The try-with-resources block closes the reader, and with it the resource stream, whether
        // reading succeeds or throws.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            return total.toString();
        }
    }

    /**
     * Prompt about opening the external browser app.
     *
     * @param url         the url to load
     * @param external    true to start the browser with startActivityForResult;
     *                    if false, the intent is started without a result
     * @param requestCode the request code to be passed back to onActivityResult
     */
    public void openInExternalBrowser(final String url, final boolean external, final int requestCode) {
        // Each call builds a new confirmation dialog. Nothing opens until the user presses the
        // open button; cancel only dismisses the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(CPApplication.getStringResource(R.string.dialog_message_dump_to_external_browser_text));
        builder.setPositiveButton(CPApplication.getStringResource(R.string.dialog_button_open), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // requestCode matters only when external is true. The fallback branch passes 0
                // with external false, so ordinary links return no result.
                if (external) {
                    activity.startActivityForResult(i, requestCode);
                } else {
                    activity.startActivity(i);
                }
            }
        });
        builder.setNegativeButton(CPApplication.getStringResource(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Verify if there is connectivity.
     *
     * @param view the webview
     * @return true if there is connectivity; otherwise false
     */
    private boolean isNetworkAvailable(WebView view) {
        // Only the Wi-Fi and mobile network types are checked. A network on either that is
        // connected or still connecting counts as available.
        ConnectivityManager cm = (ConnectivityManager) view.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo dataNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if ((info == null || !info.isConnectedOrConnecting())
                && (dataNetInfo == null || !dataNetInfo.isConnectedOrConnecting())) {
            // The toast is a side effect of the check, so each offline call from onPageStarted or
            // shouldOverrideUrlLoading shows it.
            Toast.makeText(activity, CPApplication.getStringResource(R.string.global_error_network_connectivity), Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Cancel the CredentialRefresherTask timer (in preparation for new one).
     */
    public void cancelRefreshTimer() {
        // After cancel and purge the field is cleared, so a second call does nothing.
        // onPageStarted then creates a fresh Timer, since a cancelled one cannot be scheduled
        // again.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    /**
     * Inject the scripts that belong to the finished page.
     *
     * @param url  the url
     * @param view the view
     */
    public void processFinishedPage(String url, WebView view) {
        Log.d(TAG, ">>>>processFinishedPage() : STARTED url=" + url);

        // URLs are matched in order: the dashboard substring first, then exact opt-in and sign-up
        // URLs, then restore-access prefixes. Each matched page first gets the utilities script
        // and then its page script, wrapped in an immediately invoked function that keeps the page
        // script's var declarations out of the global scope.
        if (url.contains(AppConstants.ConsumerPortalDashboardBaseURL)) {
            Log.d(TAG, ">>>>processFinishedPage() : url.contains(CPConstants.ConsumerPortalDashboardBaseURL");
            view.loadUrl("javascript:" + utilitiesScript);
            Log.d(TAG, ">>>>processFinishedPage() : utilities loaded");
            Log.d(TAG, ">>>>processFinishedPage() : loading dashboard script");
            view.loadUrl("javascript:(function() {" + dashboardScript + "})()");
            Log.d(TAG, ">>>>processFinishedPage() : loading dashboard script DONE");

            // open the scanner after loading if it was requested
            if (PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "OPEN_SCANNER", null) != null) {
                // Only the presence of a value matters. The flag is acted on by HideProgressTask
                // after the one-second delay.
                pendingScanner = true;
            }
            Log.d(TAG, ">>>>processFinishedPage() : function packages_set_barcode() loading to head");

            // Adds two script elements to the page head. Assigning a function to innerText stores
            // its source text, so appending the elements declares packages_set_barcode and
            // packages_set_tracking_id as globals. Both click the tracked-packages tab, show
            // CP_packageTrack and append contents to trackNumb. For a field holding "A,B" and
            // contents "C", the value becomes "A,B,C"; an empty field splits to one empty entry
            // and becomes "C". packages_set_tracking_id then also submits the addItem form, clears
            // the field and hides the track area. If the page has no head element, neither
            // function is defined.
            view.loadUrl("javascript:(function() {" +
                    "console.log(\"WEBVIEW : LOADING SCRIPT TO HEAD\");" +
                    "var s = document.createElement('script');" +
                    "console.log(\"WEBVIEW : 1\");" +
                    "s.type = 'text/javascript';" +
                    "console.log(\"WEBVIEW : 2\");" +
                    "s.innerText = " +
                    "function packages_set_barcode(contents) {" +
                    "var packButton = document.querySelector('[href=\"#CP_tracked\"]');" +
                    "if (packButton) {" +
                    "    console.log(\"WEBVIEW : FOUND packButton\");" +
                    "    packButton.click();" +
                    "}" +
                    "else{" +
                    "    console.log(\"WEBVIEW : DID NOT FIND packButton\");" +
                    "}" +
                    "var trackArea = document.getElementById('CP_packageTrack');" +
                    "if (trackArea) {" +
                    "    console.log(\"WEBVIEW : FOUND trackArea\");" +
                    "    trackArea.style.display = 'block';" +
                    "}" +
                    "else{" +
                    "    console.log(\"WEBVIEW : DID NOT FIND trackArea\");" +
                    "}" +
                    "var tracking = document.getElementById('trackNumb');" +
                    "if (tracking) {" +
                    "    console.log(\"WEBVIEW : FOUND trackNumb\");" +
                    "    var currValues = tracking.value.trim().split(\",\");" +
                    "    if (currValues[0].length > 0) {" +
                    "        currValues = currValues.concat(contents);" +
                    "    }" +
                    "    else {" +
                    "        currValues[0] = contents;" +
                    "    }" +
                    "    tracking.value = currValues.toString();" +
                    "}" +
                    "else{" +
                    "    console.log(\"WEBVIEW : DID NOT FIND trackNumb\");" +
                    "}" +
                    "}" +
                    ";" +
                    "var s2 = document.createElement('script');" +
                    "console.log(\"WEBVIEW : 3\");" +
                    "s2.type = 'text/javascript';" +
                    "console.log(\"WEBVIEW : 4\");" +
                    "s2.innerText = " +
                    "function packages_set_tracking_id(contents) {" +
                    "var packButton = document.querySelector('[href=\"#CP_tracked\"]');" +
                    "if (packButton) {" +
                    "    console.log(\"WEBVIEW : FOUND packButton\");" +
                    "    packButton.click();" +
                    "}" +
                    "else{" +
                    "    console.log(\"WEBVIEW : DID NOT FIND packButton\");" +
                    "}" +
                    "var trackArea = document.getElementById('CP_packageTrack');" +
                    "if (trackArea) {" +
                    "    console.log(\"WEBVIEW : FOUND trackArea\");" +
                    "    trackArea.style.display = 'block';" +
                    "}" +
                    "else{" +
                    "    console.log(\"WEBVIEW : DID NOT FIND trackArea\");" +
                    "}" +
                    "var tracking = document.getElementById('trackNumb');" +
                    "if (tracking) {" +
                    "    console.log(\"WEBVIEW : FOUND trackNumb\");" +
                    "    var currValues = tracking.value.trim().split(\",\");" +
                    "    if (currValues[0].length > 0) {" +
                    "        currValues = currValues.concat(contents);" +
                    "    }" +
                    "    else {" +
                    "        currValues[0] = contents;" +
                    "    }" +
                    "    tracking.value = currValues.toString();" +
                    "    console.log(\"WEBVIEW : SET tracking.value to \" + currValues.toString() );" +
                    "}" +
                    "else{" +
                    "    console.log(\"WEBVIEW : DID NOT FIND trackNumb\");" +
                    "}" +
                    "var addItemForm = document.getElementById('addItem');" +
                    "if(addItemForm){" +
                    "    console.log(\"WEBVIEW : FOUND addItemForm\");" +
                    "}" +
                    "else{" +
                    "    console.log(\"WEBVIEW : DID NOT FIND addItemForm\");" +
                    "}" +
                    "if (addItemForm) { " +
                    "console.log(\"WEBVIEW : SUBMITTING addItemForm\");" +
                    "addItemForm.submit();" +
                    "tracking.value = \"\";" +
                    "var addContain = document.getElementById('CP_packageTrack');" +
                    "if (addContain) { addContain.style.display = \"none\";}" +
                    "else{console.log(\"WEBVIEW : DID NOT FIND addContain\");}" +
                    "}" +
                    "else{" +
                    "    console.log(\"WEBVIEW : DID NOT FIND addItemForm\");" +
                    "}" +
                    "}" +
                    ";" +
                    "console.log(\"WEBVIEW : 5\");" +
                    "var headElement = document.getElementsByTagName('head')[0];" +
                    "console.log(\"WEBVIEW : 6\");" +
                    "if(headElement){" +
                    "console.log(\"WEBVIEW : 7\");" +
                    "headElement.appendChild(s);" +
                    "headElement.appendChild(s2);" +
                    "console.log(\"WEBVIEW : 8\");" +
                    "}" +
                    "else{" +
                    "console.log(\"WEBVIEW : DID NOT FIND HEAD ELEMENT\");" +
                    "}" +
                    "console.log(\"WEBVIEW : 9\");" +
                    "})();");

            Log.d(TAG, ">>>>processFinishedPage() : function packages_set_barcode() loaded to head");

        } else if (url.equals(AppConstants.MyUSPSOptInURL)) {
            Log.d(TAG, ">>>>processFinishedPage() : url.equals(CPConstants.MyUSPSOptInURL)");
            // The opt-in page gets the same utilities and optInScript pair used for the
            // restore-access pages below.
            view.loadUrl("javascript:" + utilitiesScript);
            Log.d(TAG, ">>>>processFinishedPage() : utilities loaded");
            view.loadUrl("javascript:(function() {" + optInScript + "})()");
        } else if (url.equals(AppConstants.MyUSPSSignUpURL)) {
            Log.d(TAG, ">>>>processFinishedPage() : url.equals(CPConstants.MyUSPSSignUpURL)");
            // The sign-up page runs signupScript after the utilities script.
            view.loadUrl("javascript:" + utilitiesScript);
            Log.d(TAG, ">>>>processFinishedPage() : utilities loaded");
            view.loadUrl("javascript:(function() {" + signupScript + "})()");
        } else if (url.startsWith(AppConstants.MyUSPSRestoreAccessURL) || url.startsWith(AppConstants.MyUSPSRestoreAccessFAQURL)) {
            Log.d(TAG, ">>>>processFinishedPage() : url.startsWith(CPConstants.MyUSPSRestoreAccessURL");
            // Prefix matching also covers restore-access URLs with query strings or deeper paths.
            // Both the restore-access and FAQ pages reuse optInScript.
            view.loadUrl("javascript:" + utilitiesScript);
            Log.d(TAG, ">>>>processFinishedPage() : utilities loaded");
            view.loadUrl("javascript:(function() {" + optInScript + "})()");
        } else {
            // Any other page gets no injected script, but onPageFinished still schedules
            // HideProgressTask for it.
            Log.d(TAG, ">>>>processFinishedPage() : URL NOT PROCESSED");
        }
        Log.d(TAG, ">>>>processFinishedPage() : FINISHED");
    }

    /**
     * Hide the progress bar and open the scanner if it is pending.
     */
    class HideProgressTask extends TimerTask {
        @Override
        public void run() {
            // This runs on the Timer's background thread, so each view change is sent to the UI
            // thread through runOnUiThread or the progress bar's own post.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showScanButton();
                }
            });

            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            });
            // The flag is cleared once its permission request is queued, so one dashboard finish
            // opens the scanner at most once.
            if (pendingScanner) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.checkCameraPermission();
                    }
                });
                pendingScanner = false;
            }
        }
    }

    /**
     * The credential refresher timer task.
     */
    class CredentialRefresherTask extends TimerTask {
        /**
         * The webview for this task.
         */
        private final WebView webView;

        /**
         * Credential Refresher Constructor.
         *
         * @param webView the webview for this task
         */
        CredentialRefresherTask(WebView webView) {
            // The WebView is held only so work can be posted onto its thread. The task is
            // scheduled by the refresh timer and also run directly from shouldOverrideUrlLoading.
            this.webView = webView;
        }

        @Override
        public void run() {
            // Timer tasks run on a background thread, so the checks and AsyncTask launches are
            // posted to the WebView's thread, where AsyncTask.execute is meant to be called.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, ">>>>CredentialRefresherTask.run() : STARTED");
                    // Only the exact stored value YES counts as a persisted login. A missing
                    // preference defaults to NO and leads to logout.
                    if (PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "___LOGIN_IS_PERSISTED___", "NO").equals(
                            "YES")) {
                        Log.d(TAG, ">>>>CredentialRefresherTask.run() : USER IS PERSISTED");
                        String expiry = PrefsUtil.getString(CPApplication.getInstance()
                                .getApplicationContext(), "_security_access_token_expiry_", null);
                        // A missing expiry is treated as "0", which is never later than the
                        // current time, so the token is refreshed. Long.decode also accepts 0x or
                        // # hexadecimal prefixes; a non-numeric stored value throws
                        // NumberFormatException. Example: with the clock at 1000000 ms, an expiry
                        // of 999999 refreshes the token, while 1000001 calls user info instead.
                        if (Long.decode((expiry == null) ? "0" : expiry) <= Calendar.getInstance().getTimeInMillis()) {
                            // An expired or missing token is renewed, using the same RequestKind
                            // and activity arguments as the user-info task below.
                            AsyncTask<Void, Void, String> refreshTokenTask = new RefreshTokenTask(ActivationManager.RequestKind.WEB_COMPONENT_REQUEST, activity.analyticsLogger, activity, activity);
                            Log.d(TAG, ">>>>CredentialRefresherTask.run() : running refresh token task");
                            refreshTokenTask.execute((Void) null);
                        } else {
                            Log.d(TAG, ">>>>CredentialRefresherTask.run() : CALLING USER INFO");
                            // A token that is still valid leads to a user-info request, with the
                            // same arguments as the refresh task.
                            AsyncTask<Void, Void, String> userInfoTask = new UserInfoTask(ActivationManager.RequestKind.WEB_COMPONENT_REQUEST, activity.analyticsLogger, activity, activity);
                            Log.d(TAG, ">>>>CredentialRefresherTask : running user info task");
                            userInfoTask.execute((Void) null);
                        }
                    } else {
                        Log.d(TAG, ">>>>CredentialRefresherTask : LOGGING OUT");
                        // logout is reached from here and also from the sign-in branch of
                        // shouldOverrideUrlLoading when no persisted login flag exists.
                        activity.logout();
                    }
                }
            });
        }
    }
}
