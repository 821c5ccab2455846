/*
 * Robolectric tests of the account web view activity, driven through helpers inherited from
 * WebViewTestBase (open, load, answer, browser, keptLogin) and its fields web, webView, controller
 * and app. Each test opens the activity at a URL, then calls the web view client's callbacks
 * directly, as the platform would, and checks what was loaded, started, stored in preferences or
 * shown in dialogs, overlays and toasts. TestProcess.idle and await let queued and background work
 * run before each assertion. Preferences and cookies written in one step stay visible to later
 * steps of the same test. Preference keys are spelled as literal strings, so a renamed key in the
 * app shows up here as a failed assertion.
 */
package com.velrania.myusps_mobile_app_android.activity;

import static com.velrania.myusps_mobile_app_android.TestProcess.await;
import static com.velrania.myusps_mobile_app_android.TestProcess.idle;
import static com.velrania.myusps_mobile_app_android.AppConstants.ConsumerPortalDashboardBaseURL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.usps.myusps_mobile_app_android.R;
import com.velrania.myusps_mobile_app_android.AppConstants;
import com.velrania.myusps_mobile_app_android.util.PrefsUtil;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account web view, opened as the sign-in screen opens it. */
public class CPWebViewActivityTest extends WebViewTestBase {

    /**
     * Serves as the cookie URL in the session checks and as the prefix of the change-of-address
     * link.
     */
    private static final String USPS = AppConstants.WEB_SITE;   // R.string.url_for_usps_com

    /**
     * Reads a raw script resource whole and removes its newlines, because the activity is expected
     * to load each script as a one-line javascript: URL equal to this text.
     */
    private String script(int raw) throws Exception {
        try (InputStream in = app.getResources().openRawResource(raw)) {
            return new String(in.readAllBytes()).replace("\n", "");
        }
    }

    /** A page's request as the web view reports it: only its URL and whether it is the page itself are read. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers isForMainFrame with the flag and every other method with the parsed
        // Uri. Only getUrl and isForMainFrame may therefore be called on it; any other call gets a
        // Uri of the wrong type and fails with ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(url));
    }

    /**
     * Presses the retry button of whatever fragment sits in the overlay container. It throws
     * NullPointerException unless a failure screen is showing, so call it only after an error.
     * idle lets the reload it starts run.
     */
    private void retry() {
        web.getFragmentManager().findFragmentById(R.id.overlay_fragment_container).getView()
                .findViewById(R.id.failRetryButton).performClick();
        idle();
    }

    @Test
    public void dashboardLoadsWithItsScriptsAndWhatsNewOnce() throws Exception {
        // Only this test passes true, and only this test looks for the What's New dialog.
        open(ConsumerPortalDashboardBaseURL, true);
        assertEquals(ConsumerPortalDashboardBaseURL, shadowOf(webView).getLastLoadedUrl());
        // load finishes the page and returns the javascript: URLs loaded for it, in order: the
        // utilities script first, the dashboard script wrapped in an immediately called function
        // second, and the barcode function third.
        List<String> loads = load(ConsumerPortalDashboardBaseURL);
        assertEquals("javascript:" + script(R.raw.cp_utilities_2), loads.get(0));
        assertEquals("javascript:(function() {" + script(R.raw.cp_dashboard) + "})()", loads.get(1));
        assertTrue(loads.get(2).contains("function packages_set_barcode(contents)"));
        // Ties the dashboard script to the bridge object name from resources, the same name the
        // sign-out test looks up.
        assertTrue(loads.get(1).contains(app.getString(R.string.global_javascript_android_object_name) + ".signOut()"));

        Dialog whatsNew = ShadowDialog.getLatestDialog();
        whatsNew.findViewById(R.id.whatsNewCloseButton).performClick();
        assertFalse(whatsNew.isShowing());
        // The "once" in the test name rests on this flag being stored when the dialog is closed.
        assertEquals("YES", PrefsUtil.getString(app, "__HAS_SHOWN_WHATS_NEW_SCREEN__", null));
    }

    @Test
    public void signUpPagesGetScriptsAndSuccessClosesScreen() throws Exception {
        open(AppConstants.SIGN_UP_URL, false);
        // Sign-up pages get the utilities script followed by their own wrapped script; the opt-in
        // page's own script is likewise second.
        assertEquals(Arrays.asList("javascript:" + script(R.raw.cp_utilities_2),
                "javascript:(function() {" + script(R.raw.mysignup) + "})()"), load(AppConstants.MyUSPSSignUpURL));
        assertEquals("javascript:(function() {" + script(R.raw.myoptin) + "})()", load(AppConstants.MyUSPSOptInURL).get(1));
        // A site page with no script of its own gets no loads at all, so the list is empty.
        assertTrue(load(AppConstants.WEB_SITE + "/other").isEmpty());

        // Returning true keeps the web view from loading the success page. The activity instead
        // shows a dialog whose message is the success text, and finishes when it is confirmed.
        assertTrue(web.viewClient.shouldOverrideUrlLoading(webView, AppConstants.MyUSPSSignUpSuccessURL));
        assertEquals(app.getString(R.string.webviewactivity_signup_success), answer(AlertDialog.BUTTON_POSITIVE));
        assertTrue(web.isFinishing());
    }

    @Test
    public void offSiteLinksAskThenOpenTheBrowser() {
        open(ConsumerPortalDashboardBaseURL, false);
        // A URL under the dashboard base returns false, so the web view loads it itself. Off-site
        // URLs return true and ask before leaving.
        assertFalse(web.viewClient.shouldOverrideUrlLoading(webView, ConsumerPortalDashboardBaseURL + "/mail"));
        assertTrue(web.viewClient.shouldOverrideUrlLoading(webView, "https://example.com/page"));
        // Declining starts nothing; the same link then has to be asked about again before
        // accepting opens the browser.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(web).getNextStartedActivity());
        assertTrue(web.viewClient.shouldOverrideUrlLoading(webView, "https://example.com/page"));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://example.com/page", browser());

        // This link is on the site yet is still asked about. Unlike other links it is started for
        // a result with the COA_EXTERNAL request code, and an OK result sends the user to the home
        // screen and finishes this screen.
        String changeOfAddress = USPS + "/entreg/secure/EditProfileAction_input?icon=myusps";
        assertTrue(web.viewClient.shouldOverrideUrlLoading(webView, changeOfAddress));
        answer(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult coa = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(AppConstants.RequestCode.COA_EXTERNAL.ordinal(), coa.requestCode);
        assertEquals(changeOfAddress, coa.intent.getDataString());
        shadowOf(web).receiveResult(coa.intent, Activity.RESULT_OK, null);
        Intent home = shadowOf(web).getNextStartedActivity();
        assertEquals(CPHomeScreenActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(web.isFinishing());
    }

    @Test
    public void sslErrorIsExplainedAndCancelled() {
        open(ConsumerPortalDashboardBaseURL, false);
        // A one-element array, because the anonymous handler can only write to effectively final
        // locals.
        String[] answer = new String[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        // Whichever button is pressed, the handler must get cancel and never proceed; answer[0] is
        // cleared each round so a stale value can't pass.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            answer[0] = null;
            web.viewClient.onReceivedSslError(webView, handler,
                    new SslError(SslError.SSL_EXPIRED, (android.net.http.SslCertificate) null, ConsumerPortalDashboardBaseURL));
            assertTrue(answer(button).startsWith("The certificate has expired. The page was not loaded."));
            assertEquals("cancel", answer[0]);
        }
    }

    @Test
    public void signInRedirectRefreshesKeptLoginElseSignsOut() throws Exception {
        keptLogin();
        // An expiry of 1 ms after the epoch lies in the past, so the kept token counts as expired.
        PrefsUtil.putString(app, "_security_access_token_expiry_", "1");
        open(ConsumerPortalDashboardBaseURL, false);
        // With a kept login, the sign-in redirect is intercepted. The token is refreshed, the page
        // is reloaded exactly once, and the new expiry lies in the future.
        assertTrue(web.viewClient.shouldOverrideUrlLoading(webView, AppConstants.MyUSPSSignInURL));
        await(() -> shadowOf(webView).getReloadInvocations() == 1);
        assertTrue(Long.parseLong(PrefsUtil.getString(app, "_security_access_token_expiry_", "0")) > System.currentTimeMillis());

        // Without the kept-login flag, the same redirect closes the screen instead.
        PrefsUtil.remove(app, "___LOGIN_IS_PERSISTED___");
        assertTrue(web.viewClient.shouldOverrideUrlLoading(webView, AppConstants.MyUSPSSignInURL));
        assertTrue(web.isFinishing());
    }

    @Test
    public void loadErrorOrNoNetworkShowsFailureScreenUntilRetry() {
        open(ConsumerPortalDashboardBaseURL, false);
        // A host-lookup error blanks the page and shows the failure screen. Retry reloads the URL
        // that failed and removes the overlay.
        web.viewClient.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", ConsumerPortalDashboardBaseURL);
        idle();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        retry();
        assertEquals(ConsumerPortalDashboardBaseURL, shadowOf(webView).getLastLoadedUrl());
        assertNull(web.getFragmentManager().findFragmentById(R.id.overlay_fragment_container));

        String mail = ConsumerPortalDashboardBaseURL + "/mail";
        WebResourceResponse notFound = new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null);
        // A 404 on a page's image must be ignored: no overlay, and the last load is unchanged.
        // Only a main-frame 404 blanks the page, and retry then loads that page, not the
        // dashboard.
        web.viewClient.onReceivedHttpError(webView, request(mail + "/logo.png", false), notFound);   // a page's image
        idle();
        assertNull(web.getFragmentManager().findFragmentById(R.id.overlay_fragment_container));
        assertEquals(ConsumerPortalDashboardBaseURL, shadowOf(webView).getLastLoadedUrl());
        web.viewClient.onReceivedHttpError(webView, request(mail, true), notFound);
        idle();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        retry();
        assertEquals(mail, shadowOf(webView).getLastLoadedUrl());

        // With no Wi-Fi or mobile network info, the connectivity service reports no connection.
        // The next page start then shows FailFragment with the connectivity toast.
        for (int network : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(network, null);
        }
        web.viewClient.onPageStarted(webView, ConsumerPortalDashboardBaseURL + "/mail", null);
        idle();
        assertTrue(web.getFragmentManager().findFragmentById(R.id.overlay_fragment_container) instanceof FailFragment);
        assertEquals(app.getString(R.string.global_error_network_connectivity), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullToRefreshReloadsUntilPageFinishes() {
        open(ConsumerPortalDashboardBaseURL, false);
        // The pull gesture turns the spinner on and reloads once; the spinner stays on until the
        // page finishes.
        web.onRefresh();
        assertTrue(web.swipeRefreshLayout.isRefreshing());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        load(ConsumerPortalDashboardBaseURL);
        assertFalse(web.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void signOutFromPageAndBackClearTheSession() throws Exception {
        // Clears CPSignInFragment's static instance so the home screen built next has a fresh
        // sign-in form, whose username field is checked below.
        Field instance = CPSignInFragment.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Activity home = Robolectric.buildActivity(CPHomeScreenActivity.class).setup().get();
        idle();
        EditText username = home.findViewById(R.id.username);
        // The first pass has no kept login, so sign-out must also drop the stored access token.
        // The second keeps the login, so the token must survive. Both passes must close the
        // screen, clear the cache and cookie, set the logged-out flag and empty the username
        // field.
        for (String kept : new String[] {null, "YES"}) {
            PrefsUtil.putString(app, "___LOGIN_IS_PERSISTED___", kept);
            PrefsUtil.putString(app, "_security_access_token_", "token");
            CookieManager.getInstance().setCookie(USPS, "JSESSIONID=jsmith");
            username.setText("jsmith");
            open(ConsumerPortalDashboardBaseURL, false);
            ((JsBridge) shadowOf(webView).getJavascriptInterface(
                    app.getString(R.string.global_javascript_android_object_name))).signOut();
            // The bridge's signOut is called directly, as page script would call it; idle lets the
            // work it queues finish.
            idle();
            assertTrue(web.isFinishing() && shadowOf(webView).wasClearCacheCalled());
            assertNull(CookieManager.getInstance().getCookie(USPS));
            assertEquals(kept == null ? null : "token", PrefsUtil.getString(app, "_security_access_token_", null));
            assertEquals("YES", PrefsUtil.getString(app, "___DASHBOARD_WEBVIEW_LOGGED_OUT___", null));
            assertEquals("", username.getText().toString());
        }

        CookieManager.getInstance().setCookie(USPS, "JSESSIONID=jsmith");
        username.setText("jsmith");
        open(ConsumerPortalDashboardBaseURL, false);
        // Back clears the session the same way as sign-out but leaves the screen open.
        web.onBackPressed();
        assertTrue(!web.isFinishing() && shadowOf(webView).wasClearCacheCalled());
        assertNull(CookieManager.getInstance().getCookie(USPS));
        assertEquals("", username.getText().toString());
    }

    @Test
    public void resumeWithKeptLoginCoversPageWhileRefreshing() throws Exception {
        keptLogin();
        open(ConsumerPortalDashboardBaseURL, false);
        // Resuming with a kept login covers the page with OverlayFragment while the session
        // refreshes. The overlay is then removed and the screen stays open.
        controller.pause().resume();
        idle();
        assertTrue(web.getFragmentManager().findFragmentById(R.id.overlay_fragment_container) instanceof OverlayFragment);
        await(() -> web.getFragmentManager().findFragmentById(R.id.overlay_fragment_container) == null);
        assertFalse(web.isFinishing());
    }
}
