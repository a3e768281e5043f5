/*
 * Reads connectivity state from the system ConnectivityManager: whether an active network is
 * available, and whether the Wi-Fi network is connected.
 */
package cn.com.meldanix.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {
    /**
     * There is an active network and it is usable.
     */
    public static boolean isOpenNetwork(Context context) {
        NetworkInfo info = connectivity(context).getActiveNetworkInfo();
        // Android may give no NetworkInfo, for example when nothing is active; this and the Wi-Fi
        // check then report false rather than throw.
        return info != null && info.isAvailable();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = connectivity(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
