/*
 * Robolectric tests of signing in from CPHomeScreenActivity against StandInServer. They cover
 * device activation by texted code, refused and empty credentials, key renewal, kept login across
 * a simulated restart, and the form's links. setUp calls TestProcess.freshStart and then
 * newProcess. newProcess is also called mid-test to mimic a restart by forgetting the session
 * statics and the CPSignInFragment static instance. activate uses ActivationManager directly, so
 * tests that need an activated device skip the phone prompt. Started activities are read from the
 * home activity's shadow, polled with await.
 */
package com.velrania.myusps_mobile_app_android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.velrania.myusps_mobile_app_android.TestProcess.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.usps.myusps_mobile_app_android.R;
import com.velrania.myusps_mobile_app_android.AppConstants;
import com.velrania.myusps_mobile_app_android.TestProcess;
import com.velrania.myusps_mobile_app_android.async.CPUserInfo;
import com.velrania.myusps_mobile_app_android.util.PrefsUtil;

import app.security.ActivationManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandInServer;

/** The sign-in screen, from the launcher screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static final String PHONE = "5551234567";
    private static final String USER = "jsmith";
    private static final String PASSWORD = "Passw0rd!";

    private Context app;
    private ActivityController<CPHomeScreenActivity> home;

    @Before
    public void setUp() throws Exception {
        TestProcess.freshStart();
        app = RuntimeEnvironment.getApplication();
        newProcess();
    }

    /** Forgets what a process keeps in memory: the session statics and the sign-in fragment. */
    private static void newProcess() throws Exception {
        TestProcess.forgetSession();
        // Reflection clears the static instance so the next start builds its sign-in fragment as a
        // first launch would.
        Field instance = CPSignInFragment.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private CPHomeScreenActivity start() throws InterruptedException {
        // setup runs the activity through create, start and resume; idling the main looper then
        // runs what those steps posted.
        home = Robolectric.buildActivity(CPHomeScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return home.get();
    }

    /**
     * getNextStartedActivity consumes each intent it returns, so intents for other activities seen
     * while polling are discarded for good. Callers can't read them afterwards.
     */
    private Intent awaitStarted(Class<?> activityClass) throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> {
            Intent next = shadowOf(home.get()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(activityClass.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /**
     * Matches the latest dialog's message exactly; an earlier dialog with the text does not count.
     */
    private void awaitDialog(String message) throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    private void signIn(String username, String password) {
        ((EditText) home.get().findViewById(R.id.username)).setText(username);
        ((EditText) home.get().findViewById(R.id.password)).setText(password);
        click(R.id.username_sign_in_button);
    }

    private void click(int id) {
        home.get().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The order matters: the code read from StandInServer exists only after
     * requestOneTimeAccessCode has asked for it to be texted.
     */
    private static void activate() {
        ActivationManager manager = new ActivationManager();
        assertTrue(manager.requestOneTimeAccessCode(PHONE));
        assertTrue(manager.requestActivation(PHONE, StandInServer.lastTextedCode(PHONE)));
    }

    private void assertDashboardOpens() throws InterruptedException {
        // The dashboard must be opened at its base URL with user info that has a non-empty first
        // name, and with the What's New flag set.
        Intent dashboard = awaitStarted(CPWebViewActivity.class);
        assertEquals(AppConstants.ConsumerPortalDashboardBaseURL, dashboard.getStringExtra("URL_TO_LOAD"));
        CPUserInfo userInfo = dashboard.getBundleExtra("USER_INFO").getParcelable("USER_BUNDLE");
        assertNotEquals("", userInfo.getFirstName());
        assertTrue(dashboard.getBooleanExtra("DISPLAY_WHATS_NEW_SCREEN", false));
    }

    @Test
    public void firstSignInActivatesTheDeviceByTextedCode() throws Exception {
        start();
        signIn(USER, PASSWORD);
        // On a device not yet activated, sign-in leads to the phone prompt. An empty number is
        // refused first with the server's message.
        PromptForPhoneNumberActivity prompt = Robolectric.buildActivity(PromptForPhoneNumberActivity.class,
                awaitStarted(PromptForPhoneNumberActivity.class)).setup().get();
        EditText phone = prompt.findViewById(R.id.phoneNumberEditText);
        prompt.findViewById(R.id.sendCodeButton).performClick();
        awaitDialog("Empty isdn parameter");

        phone.setText(PHONE);
        prompt.findViewById(R.id.sendCodeButton).performClick();
        EditText code = prompt.findViewById(R.id.accessCodeEditText);
        await(() -> code.getVisibility() == View.VISIBLE);
        code.setText("wrong");
        prompt.findViewById(R.id.activateButton).performClick();
        // A wrong code keeps the prompt open and activation unfinished. The texted code then
        // finishes the prompt and the dashboard opens.
        awaitDialog("Decryption failed");
        assertTrue(!prompt.isFinishing() && !ActivationManager.hasActivationFinishCompleted());
        code.setText(StandInServer.lastTextedCode(PHONE));
        prompt.findViewById(R.id.activateButton).performClick();
        await(prompt::isFinishing);
        assertDashboardOpens();
    }

    @Test
    public void leavingActivationHidesTheSignInProgress() throws Exception {
        start();
        signIn(USER, PASSWORD);
        View progress = home.get().findViewById(R.id.progress_container);
        // The progress indicator shows while sign-in waits on activation, and closing the prompt
        // must hide it again.
        assertEquals(View.VISIBLE, progress.getVisibility());
        ActivityController<PromptForPhoneNumberActivity> prompt = Robolectric.buildActivity(
                PromptForPhoneNumberActivity.class, awaitStarted(PromptForPhoneNumberActivity.class)).setup();
        prompt.get().finish();
        prompt.pause().stop().destroy();
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void signInOnActivatedDeviceShowsRefusalThenSucceeds() throws Exception {
        activate();
        start();
        signIn(USER, "wrong");
        // A refused password shows the server's message and hides the progress, and a second try
        // with the right password still succeeds.
        awaitDialog("Invalid username or password");
        assertEquals(View.GONE, home.get().findViewById(R.id.progress_container).getVisibility());
        signIn(USER, PASSWORD);
        assertDashboardOpens();
    }

    @Test
    public void emptyUsernameKeepsTheForm() throws Exception {
        activate();
        start();
        // An empty username sends nothing: focus returns to the field, no progress shows, and no
        // token is stored.
        signIn("", PASSWORD);
        assertTrue(home.get().findViewById(R.id.username).isFocused());
        assertEquals(View.GONE, home.get().findViewById(R.id.progress_container).getVisibility());
        assertNull(PrefsUtil.getString(app, "_security_access_token_", null));
    }

    @Test
    public void expiredKeyIsRenewedAndLoginTriedOnceMore() throws Exception {
        activate();
        String oldKey = PrefsUtil.getString(app, "_security_activation_longterm_key_bytes_base64_", null);
        // After the keys expire, sign-in must renew the long-term key and retry, so the stored key
        // differs afterwards.
        StandInServer.expireKeys();
        start();
        signIn(USER, PASSWORD);
        assertDashboardOpens();
        assertNotEquals(oldKey, PrefsUtil.getString(app, "_security_activation_longterm_key_bytes_base64_", null));
    }

    @Test
    public void keptLoginOpensTheDashboardOnNextStart() throws Exception {
        activate();
        start();
        // Two clicks toggle back to unset, which leaves the flag absent rather than set to another
        // value. The third click stores YES.
        click(R.id.rememberMeCheckBox);
        click(R.id.rememberMeCheckBox);
        assertNull(PrefsUtil.getString(app, "___LOGIN_IS_PERSISTED___", null));
        click(R.id.rememberMeCheckBox);
        assertEquals("YES", PrefsUtil.getString(app, "___LOGIN_IS_PERSISTED___", null));
        signIn(USER, PASSWORD);
        assertDashboardOpens();

        home.pause().stop().destroy();
        // After the simulated restart, the kept login opens the dashboard without any sign-in.
        newProcess();
        start();
        assertDashboardOpens();
    }

    @Test
    public void keptLoginWithExpiredTokenRefreshesItFirst() throws Exception {
        activate();
        assertTrue(new ActivationManager().requestUserLogin(USER, PASSWORD));
        PrefsUtil.putString(app, "___LOGIN_IS_PERSISTED___", "YES");
        // An expiry of 1 ms after the epoch is long past, so the start must refresh the token
        // before opening the dashboard.
        PrefsUtil.putString(app, "_security_access_token_expiry_", "1");
        newProcess();
        start();
        assertDashboardOpens();
        assertTrue(Long.parseLong(PrefsUtil.getString(app, "_security_access_token_expiry_", "0")) > System.currentTimeMillis());
    }

    @Test
    public void signUpForgotPasswordAndTermsOpenTheirPages() throws Exception {
        ActivityController<CPHomeScreenActivity> earlier = Robolectric.buildActivity(CPHomeScreenActivity.class).setup();
        start();
        earlier.pause().stop().destroy();   // the links below are the open screen's own
        click(R.id.signUpNowTextView);
        // Sign-up opens the web view screen at the sign-up URL directly, without asking.
        assertEquals(AppConstants.SIGN_UP_URL, awaitStarted(CPWebViewActivity.class).getStringExtra("URL_TO_LOAD"));
        assertBrowserOpensAfterAsking(R.id.forgotPasswordTextView, AppConstants.FORGOT_PASSWORD_URL);
        assertBrowserOpensAfterAsking(R.id.termsAndConditionTextView, AppConstants.TERMS_AND_CONDITIONS_URL);
    }

    /**
     * Nothing may start on the click itself. Only the confirming button starts an ACTION_VIEW
     * intent for the given URL.
     */
    private void assertBrowserOpensAfterAsking(int link, String url) {
        click(link);
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }
}
