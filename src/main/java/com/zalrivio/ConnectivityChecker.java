/*
 * Reports whether the device can download now by asking the system ConnectivityManager for the
 * active network.
 */
package com.zalrivio;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network to download over.
 */
final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, which counts as
        // offline.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
