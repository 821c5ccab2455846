/*
 * Asks the system ConnectivityManager whether a network is up.
 */
package com.velrania.myusps_mobile_app_android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtil {

    /**
     * True with a connected network.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // With no active network getActiveNetworkInfo returns null, which counts as not connected;
        // a network that is still connecting already counts as connected.
        return network != null && network.isConnectedOrConnecting();
    }
}
