package com.velrania.myusps_mobile_app_android.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.usps.myusps_mobile_app_android.R;

/**
 * Failure screen over the WebView; its retry button asks the host activity to load the page again.
 */
public class FailFragment extends Fragment {

    /**
     * Implemented by the activity that hosts the fragment
     */
    public interface WebViewRetryListener {
        void retry();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fail_fragment, container, false);
        view.findViewById(R.id.failRetryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WebViewRetryListener) getActivity()).retry();
            }
        });
        return view;
    }
}
