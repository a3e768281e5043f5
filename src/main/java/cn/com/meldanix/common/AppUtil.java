package cn.com.meldanix.common;

import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.CordovaActivity;

public class AppUtil {
    /**
     * Set by CallNative when it starts, and cleared when it is destroyed.
     */
    public static CordovaActivity mainActivity;

    /**
     * Opens the url in the browser.
     */
    public static void openInBrower(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mainActivity.startActivity(intent);
    }
}
