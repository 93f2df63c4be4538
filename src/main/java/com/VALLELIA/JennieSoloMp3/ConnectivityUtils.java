package com.VALLELIA.JennieSoloMp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state.
 */
public final class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    private static NetworkInfo activeNetwork() {

        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service, both checks report no network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** True while the device is connected through Wi-Fi. */
    public static boolean isWifiConnected() {

        NetworkInfo network = activeNetwork();
        // A connected mobile network gives false here while isAvailable gives true.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True while the device has a connected network. */
    public static boolean isAvailable() {

        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }
}
