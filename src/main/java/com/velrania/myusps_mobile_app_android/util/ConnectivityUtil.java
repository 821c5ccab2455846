package com.velrania.myusps_mobile_app_android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.velrania.myusps_mobile_app_android.CPApplication;
import com.usps.myusps_mobile_app_android.R;

public class ConnectivityUtil {

    /**
     * True with a connected network; otherwise tells the user and returns false.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        if (network != null && network.isConnectedOrConnecting()) {
            return true;
        }
        Toast.makeText(context, CPApplication.getStringResource(R.string.global_error_network_connectivity), Toast.LENGTH_LONG).show();
        return false;
    }
}
