package cn.com.meldanix.common;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiAdmin {
    private final WifiManager wifiManager;

    public WifiAdmin(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The connected network's SSID as Android gives it, in quotes when it is text.
     */
    public String getSSID() {
        return wifiManager.getConnectionInfo().getSSID();
    }

    /**
     * Enables the saved network netWorkId and connects to it.
     */
    public void connect(int netWorkId) {
        wifiManager.enableNetwork(netWorkId, true);
    }

    /**
     * Removes every saved network whose name, without its quotes, starts with prefix.
     */
    public void removeConfiguration(String prefix) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null) {
            return;
        }
        for (WifiConfiguration config : configs) {
            String ssid = config.SSID == null ? "" : config.SSID.replace("\"", "");
            if (ssid.startsWith(prefix)) {
                wifiManager.removeNetwork(config.networkId);
            }
        }
    }
}
