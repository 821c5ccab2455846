/*
 * Tests the version check that opening CPHomeScreenActivity starts, with StandInServer's /version
 * answer set per test. The three cases are a required update that cannot be dismissed, an optional
 * update offered at most once in 24 hours, and an error answer versus an unreachable server.
 * openHomeScreen waits for background work by queueing an empty FutureTask on
 * AsyncTask.SERIAL_EXECUTOR. That task can only run after every task queued on the executor before
 * it. The main looper is then idled so posted results, such as a dialog, appear.
 */
package com.velrania.myusps_mobile_app_android.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.velrania.myusps_mobile_app_android.TestProcess;
import com.velrania.myusps_mobile_app_android.activity.CPHomeScreenActivity;
import com.velrania.myusps_mobile_app_android.util.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTaskTest {

    private ActivityController<CPHomeScreenActivity> home;

    @Before
    public void startServer() {
        TestProcess.freshStart();
    }

    @After
    public void resetServer() {
        StandInServer.reset();
    }

    /** Opens the home screen, which starts the version check, and waits for the check's answer. */
    private AlertDialog openHomeScreen() throws Exception {
        // Without this, getLatestAlertDialog would still return the previous open's dialog when
        // this open shows none.
        ShadowAlertDialog.reset();
        home = Robolectric.buildActivity(CPHomeScreenActivity.class).setup();
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        // Throws after 20 seconds if earlier work on the executor never finishes.
        after.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void unsupportedVersionRequiresUpdateThatCannotBeCancelled() throws Exception {
        StandInServer.setVersions("3.0.0.0", "3.1.0.0");
        AlertDialog dialog = openHomeScreen();
        assertNotNull(dialog);
        assertEquals("Update required", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link ends with the app's own package id.
        assertTrue(store.getDataString().endsWith("id=" + home.get().getPackageName()));
    }

    @Test
    public void olderSupportedVersionOffersUpdateOnceIn24Hours() throws Exception {
        StandInServer.setVersions("2.0.0.0", "2.5.0.0");
        AlertDialog dialog = openHomeScreen();
        assertNotNull(dialog);
        assertEquals("Update available", shadowOf(dialog).getTitle().toString());
        // Offering the update records a value under this key, which the 24-hour limit is checked
        // against.
        assertNotNull(PrefsUtil.getString(RuntimeEnvironment.getApplication(), "___VERSION_SUPPORTED_CHECK___", null));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Destroys the activity so the next openHomeScreen builds a new one and runs the check
        // again.
        home.pause().stop().destroy();

        assertNull(openHomeScreen());

        // Backdates the record by 25 hours (25 × 3,600,000 = 90,000,000 ms), one hour past the
        // limit, so the next open offers the update again.
        PrefsUtil.putString(RuntimeEnvironment.getApplication(), "___VERSION_SUPPORTED_CHECK___",
                String.valueOf(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
        home.pause().stop().destroy();
        assertNotNull(openHomeScreen());
    }

    @Test
    public void errorAnswerShowsErrorDialogAndNetworkFailureShowsNothing() throws Exception {
        // Null versions are unreadable to the server, which answers an error object instead of
        // supported/latest flags.
        StandInServer.setVersions(null, null);
        AlertDialog dialog = openHomeScreen();
        assertNotNull(dialog);
        assertEquals("Version check failed", shadowOf(dialog).getTitle().toString());
        home.pause().stop().destroy();

        // With both listeners closed the request fails outright, and no dialog is shown for that.
        StandInServer.stop();
        assertNull(openHomeScreen());
    }
}
