/*
 * Launcher screen that adds the sign-in fragment to its container and starts an asynchronous
 * version check each time it is created. It also receives the fragment's sign-in callback, which
 * only logs.
 */
package com.velrania.myusps_mobile_app_android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.velrania.myusps_mobile_app_android.async.VersionCheckTask;
import com.usps.myusps_mobile_app_android.R;

/**
 * The launcher screen: hosts the sign-in fragment and checks the app's version when it opens.
 */
public class CPHomeScreenActivity extends Activity implements CPSignInFragment.SignInListener {

    public static final String TAG = CPHomeScreenActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cp_home_screen_activity);
        // A recreated activity gets the fragment back from saved state; adding it again would
        // stack a second one in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.sign_in_fragment_container, new CPSignInFragment(), CPSignInFragment.TAG)
                    .commit();
        }
        new VersionCheckTask().execute();
    }

    @Override
    public void onSignInPressed() {
        Log.d(TAG, ">>>>onSignInPressed()");
    }
}
