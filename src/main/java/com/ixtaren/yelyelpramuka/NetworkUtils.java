/*
 * Answers connectivity questions through the ConnectivityManager of the process's initial
 * application, so callers pass no Context.
 */
package com.ixtaren.yelyelpramuka;

import android.app.AppGlobals;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network, as the app's process sees it.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    private static ConnectivityManager connectivityManager() {
        return (ConnectivityManager) AppGlobals.getInitialApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isConnected() {
        NetworkInfo info = connectivityManager().getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * Downloads start by themselves only on a network that costs nothing by the byte.
     */
    static boolean canAutoDownload() {
        // isConnected runs first, so with no network the answer is false.
        return isConnected() && !connectivityManager().isActiveNetworkMetered();
    }
}
