package com.velrania.myusps_mobile_app_android.splashscreen;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's fragments, which override the framework's callbacks under short names. Each
 * framework callback is forwarded to its short name, and each short name does what the framework
 * method does, so a subclass calls super.a(...) as it would call super.onAttach(...).
 */
public abstract class SplashBaseFragment extends Fragment {

    public abstract void onPageTransform(View pageView, float transform);

    // -------------------------------------
    //   Framework callbacks, forwarded
    // -------------------------------------

    @Override
    public void onAttach(Context context) {
        a(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        a(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        b(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        N();
    }

    @Override
    public void onDestroy() {
        I();
    }

    // -------------------------------------
    //   Short names, with the framework's meaning
    // -------------------------------------

    /** onAttach(Context); the framework's version calls onAttach(Activity), and so a(Activity). */
    public void a(Context context) {
        super.onAttach(context);
    }

    /** onAttach(Activity). */
    @SuppressWarnings("deprecation")
    public void a(Activity activity) {
        super.onAttach(activity);
    }

    /** onActivityCreated(Bundle). */
    public void b(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /** onCreateView(LayoutInflater, ViewGroup, Bundle). */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /** onResume(). */
    public void N() {
        super.onResume();
    }

    /** onDestroy(). */
    public void I() {
        super.onDestroy();
    }

    /** getActivity(). */
    public final Activity d() {
        return getActivity();
    }

    /** getContext(). */
    public final Context j() {
        return getContext();
    }

    /** startActivity(Intent). */
    public final void a(Intent intent) {
        startActivity(intent);
    }

    /** getString(int). */
    public final String a(int resId) {
        return getString(resId);
    }
}
