package com.velrania.myusps_mobile_app_android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.security.ActivationManager;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

/** What the tests share: a process's session memory, and waiting for the app's background tasks. */
public final class TestProcess {

    private TestProcess() {
    }

    /** A new start: the stand-in server running with its defaults, no saved values, no session in memory. */
    public static void freshStart() {
        StandInServer.start();
        StandInServer.reset();
        RuntimeEnvironment.getApplication().getSharedPreferences("cp_preferences", Context.MODE_PRIVATE).edit().clear().commit();
        forgetSession();
    }

    /** Forgets the session that ActivationManager keeps in memory, as a new process would. */
    public static void forgetSession() {
        ActivationManager.activationUuid = null;
        ActivationManager.activationExpiry = null;
        ActivationManager.activationDatestamp = null;
        ActivationManager.lastIv = null;
        ActivationManager.longTermKeyBytes = null;
        ActivationManager.accessToken = null;
        ActivationManager.refreshToken = null;
        ActivationManager.tokenType = null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (at most 10 seconds). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
