/*
 * Answers whether the device has an active, connected network, using the context kept by
 * AudioApplication.
 */
package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    /**
     * True when the platform reports an active, connected network.
     */
    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as not connected.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
