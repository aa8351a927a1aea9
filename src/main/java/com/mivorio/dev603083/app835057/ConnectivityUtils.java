package com.mivorio.dev603083.app835057;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, read through the application context.
 */
public class ConnectivityUtils {
    public static boolean isConnected() {
        NetworkInfo info = ((ConnectivityManager) MivorioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
