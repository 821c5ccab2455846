/*
 * Abstract Fragment base; each subclass must say how its page view reacts when it is transformed
 * by a given amount.
 */
package com.velrania.myusps_mobile_app_android.splashscreen;

import android.app.Fragment;
import android.view.View;

/**
 * Base of the app's fragments.
 */
public abstract class SplashBaseFragment extends Fragment {

    public abstract void onPageTransform(View pageView, float transform);
}
