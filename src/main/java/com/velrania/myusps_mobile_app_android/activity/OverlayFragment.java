package com.velrania.myusps_mobile_app_android.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.usps.myusps_mobile_app_android.R;

/**
 * Plain cover over the WebView while the session is refreshed on resume.
 */
public class OverlayFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.overlay_fragment, container, false);
    }
}
