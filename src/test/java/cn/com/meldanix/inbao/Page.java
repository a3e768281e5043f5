package cn.com.meldanix.inbao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * MainActivity started as the launcher starts it, and the page's side of Cordova's bridge booted
 * as cordova.js boots it.
 */
public class Page {
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    private final ExposedJsApi bridge;
    private final int secret;
    private int calls = 0;

    public Page() {
        WebView webView = activity.findViewById(100);
        ShadowWebView shadow = shadowOf(webView);
        String url = "https://localhost/index.html";
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        JsPromptResult result = new JsPromptResult(r -> { });
        shadow.getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
        shadow.getWebViewClient().onPageFinished(webView, url);
        bridge = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
    }

    /**
     * The page's cordova.exec(SERVICE, ACTION, ARGS): the messages Cordova hands back at once, e.g.
     * "F09 CallNative1 sPERMISSION_DENIED" (error, no keepCallback, status 9, callback id, string).
     */
    public List<String> exec(String service, String action, String args) throws Exception {
        return decode(bridge.exec(secret, service, action, service + ++calls, args));
    }

    /**
     * The user's answer to the open permission request, and the messages that follow it.
     */
    public List<String> answer(boolean grant) throws Exception {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // As the permission controller answers: the activity's result for its request.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        return decode(bridge.retrieveJsMessages(secret, false));
    }

    /**
     * The phone connected to the Wi-Fi ssid, the network usable, or with no Wi-Fi connected when
     * ssid is null; the names are saved as networks too. Returns their network ids.
     */
    public static List<Integer> wifi(String ssid, String... saved) {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo.State state = ssid == null ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED;
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(connectivity).setActiveNetworkInfo(ssid == null ? null : network);
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
        }
        shadowOf(wifiManager).setConnectionInfo(info);
        List<Integer> ids = new ArrayList<>();
        for (String name : saved) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + name + "\"";
            ids.add(wifiManager.addNetwork(config));
        }
        return ids;
    }

    /**
     * Splits the page's encoding, each message behind its length and a space.
     */
    private static List<String> decode(String encoded) {
        List<String> messages = new ArrayList<>();
        for (int at = 0; encoded != null && at < encoded.length(); ) {
            int space = encoded.indexOf(' ', at);
            at = space + 1 + Integer.parseInt(encoded.substring(at, space));
            messages.add(encoded.substring(space + 1, at));
        }
        return messages;
    }
}
