/*
 * Base for Robolectric tests that run CPWebViewActivity and call its page client directly. Each
 * test starts from TestProcess.freshStart with every cookie cleared. open must run first, because
 * it sets web and webView, which load, answer's clicks and browser rely on. keptLogin signs in
 * through ActivationManager against StandInServer and marks the login as kept, so the screen finds
 * a session. answer and browser then read what the screen showed or started.
 */
package com.velrania.myusps_mobile_app_android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.velrania.myusps_mobile_app_android.TestProcess.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.usps.myusps_mobile_app_android.R;
import com.velrania.myusps_mobile_app_android.TestProcess;
import com.velrania.myusps_mobile_app_android.util.PrefsUtil;

import app.security.ActivationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandInServer;

/** Opens CPWebViewActivity as the app does, against the stand-in server; drives its WebView's client. */
@RunWith(RobolectricTestRunner.class)
public abstract class WebViewTestBase {

    /**
     * Ten digits, because StandInServer's activation start refuses any phone number that does not
     * match exactly ten digits.
     */
    static final String PHONE = "5551234567";

    Application app;
    ActivityController<CPWebViewActivity> controller;
    CPWebViewActivity web;
    WebView webView;

    @Before
    public void startStandIn() {
        TestProcess.freshStart();
        app = RuntimeEnvironment.getApplication();
        // Clears any JSESSIONID left by an earlier test's keptLogin; the null means no callback is
        // wanted.
        CookieManager.getInstance().removeAllCookies(null);
    }

    @After
    public void close() {
        // Null when a test never called open, so there is no activity to tear down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    void open(String url, boolean whatsNew) {
        Intent intent = new Intent(app, CPWebViewActivity.class).putExtra("URL_TO_LOAD", url)
                .putExtra("DISPLAY_WHATS_NEW_SCREEN", whatsNew);
        // setup() drives the activity through create, start and resume, so the view lookup below
        // finds an inflated layout.
        controller = Robolectric.buildActivity(CPWebViewActivity.class, intent).setup();
        web = controller.get();
        webView = web.findViewById(R.id.consumerPortalWebview);
        idle();
    }

    /** Starts and finishes a page load; returns what the finished page had the view load. */
    List<String> load(String url) {
        List<String> loads = new ArrayList<>();
        web.viewClient.onPageStarted(webView, url, null);
        // onPageFinished gets a throwaway WebView whose loadUrl only records its argument, so the
        // scripts the finished page would run are captured rather than executed; the real webView
        // only sees onPageStarted.
        web.viewClient.onPageFinished(new WebView(web) {
            @Override
            public void loadUrl(String script) {
                loads.add(script);
            }
        }, url);
        idle();
        return loads;
    }

    /** A kept login made through the stand-in, with the web view's session cookie. */
    void keptLogin() {
        ActivationManager manager = new ActivationManager();
        assertTrue(manager.requestOneTimeAccessCode(PHONE));
        // The code is the one StandInServer recorded as texted for PHONE in the request just
        // above.
        assertTrue(manager.requestActivation(PHONE, StandInServer.lastTextedCode(PHONE)));
        assertTrue(manager.requestUserLogin("jsmith", "Passw0rd!"));
        // StandInServer adds the user to its open sessions here, which is what lets the JSESSIONID
        // cookie set below pass its redelivery check.
        assertTrue(manager.requestUserInfo());   // opens the web session
        PrefsUtil.putString(app, "___LOGIN_IS_PERSISTED___", "YES");
        CookieManager.getInstance().setCookie(app.getString(R.string.url_for_usps_com), "JSESSIONID=jsmith");
    }

    /** The latest alert's message; answers it with the given button. */
    static String answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the click, since clicking a button may dismiss the dialog.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        idle();
        return message;
    }

    /** The browser page the screen opened. */
    String browser() {
        // getNextStartedActivity removes the intent it returns, so a second call sees the next
        // one.
        Intent intent = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
