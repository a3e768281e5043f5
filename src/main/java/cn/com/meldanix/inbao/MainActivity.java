package cn.com.meldanix.inbao;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher activity: loads the page named by config.xml, whose plugins start with it.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
