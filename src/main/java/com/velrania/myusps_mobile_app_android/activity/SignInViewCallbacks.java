package com.velrania.myusps_mobile_app_android.activity;

import android.content.DialogInterface;

/**
 * What the sign-in tasks ask of the screen that runs them.
 */
public interface SignInViewCallbacks {

    void showProgress(boolean show);

    void showMessageDialog(String message, DialogInterface.OnClickListener listener);
}
