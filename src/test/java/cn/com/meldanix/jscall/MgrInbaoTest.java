/*
 * Drives each MgrInbao method through the page's CallNative call. Each test checks both the JSON
 * payload handed back and what the app made the phone do: started activities, notifications, and
 * enabled and saved Wi-Fi networks. JUnit makes a new instance for each test, so each test gets a
 * fresh Page, and stop destroys its activity afterwards.
 */
package cn.com.meldanix.jscall;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Pair;

import cn.com.meldanix.inbao.MainActivity;
import cn.com.meldanix.inbao.Page;
import cn.com.meldanix.inbao.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MgrInbaoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifiManager = app.getSystemService(WifiManager.class);
    private final Page page;

    public MgrInbaoTest() {
        // Granted before Page starts the app; without them the exec is parked on a permission
        // request, as CallNativeTest shows, and call's single-answer check fails.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        page = new Page();
    }

    @After
    public void stop() {
        page.controller.destroy();
    }

    /**
     * The page calls MgrInbao's method with para; returns the success payload it gets.
     */
    private String call(String method, String para) throws Exception {
        // call("getWifi", "{}") sends [{"method":"getWifi","para":{}}]; para is pasted in as raw
        // JSON, so it must already be valid JSON.
        List<String> answer = page.exec("CallNative", "MgrInbao", "[{\"method\":\"" + method + "\",\"para\":" + para + "}]");
        assertEquals(1, answer.size());
        // Strips a success prefix for any callback number. An error answer keeps its prefix and so
        // fails the caller's equality check.
        return answer.get(0).replaceFirst("^S01 CallNative\\d+ s", "");
    }

    @Test
    public void netConfigOpensWifiSettings() throws Exception {
        assertEquals("{\"Status\":false,\"Data\":{\"Status\":true}}", call("netConfig", "{}"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void getWifiGivesTheConnectedNameOrSaysThereIsNone() throws Exception {
        Page.wifi("Home");
        assertEquals("{\"Status\":true,\"Data\":{\"ssid\":\"Home\"}}", call("getWifi", "{}"));

        // No Wi-Fi connected and no active network: getWifi answers Status false with a message
        // instead of Data.
        Page.wifi(null);
        assertEquals("{\"Status\":false,\"Msg\":\"没有了连接wifi或wifi无法访问外部网络\"}", call("getWifi", "{}"));
    }

    @Test
    public void updateOpensThePathInTheBrowser() throws Exception {
        // The expected started intent is a plain VIEW of the given path itself.
        assertEquals("{\"Status\":false,\"Data\":{}}", call("update", "{\"path\":\"https://example.com/inbao.apk\"}"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/inbao.apk"), intent.getData());
    }

    @Test
    public void resetWifiReconnectsTheSavedNetwork() throws Exception {
        // Page.wifi returns ids in the order of the saved names, so get(1) is Office's id. The
        // true in the expected pair is enableNetwork's second argument.
        int office = Page.wifi("YinBao_1", "Home", "Office").get(1);
        assertEquals("{\"Status\":false,\"Data\":{}}", call("resetWifi", "{\"netWorkId\":" + office + "}"));
        assertEquals(Pair.create(office, true), shadowOf(wifiManager).getLastEnabledNetwork());
    }

    @Test
    public void notificationIsPostedWithMsgAndOpensTheApp() throws Exception {
        assertEquals("{\"Status\":false,\"Data\":{}}", call("notification", "{\"msg\":\"打印完成\"}"));
        // The first notification posted in this test's fresh application; its title is fixed while
        // its text is the msg sent.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("印宝", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("打印完成", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        // Tapping the notification fires a PendingIntent whose saved intent targets MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void sendInfoToYinBaoHandsTheWifiToTheDeviceThenReconnects() throws Exception {
        // The phone is on YinBao_1, which is also saved last; get(0) is Home's id, which is the
        // network to return to.
        int home = Page.wifi("YinBao_1", "Home", "Office", "YinBao_1").get(0);
        String para = "{\"ssid\":\"Home\",\"password\":\"p@ss 1\",\"netWorkId\":" + home + "}";

        // Nothing listens at inbao.ip yet.
        assertEquals("{\"Status\":false,\"Data\":{\"code\":\"N0003\"},\"Msg\":\"配置印宝联网失败\"}", call("sendInfoToYinBao", para));
        // Both outcomes must enable the given network and remove the device network saved by
        // Page.wifi.
        assertReconnected(home);

        // A second device network, saved once, which the successful run must remove as well.
        Page.wifi("YinBao_2", "YinBao_2");
        Process device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/InbaoDevice.java")
                .redirectErrorStream(true).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream(), UTF_8))) {
            out.readLine();
            assertEquals("{\"Status\":true,\"Data\":{},\"Msg\":\"配置印宝联网成功\"}", call("sendInfoToYinBao", para));
            // The device prints exactly what it read, so these lines show the name and password
            // sent, the space in the password included.
            assertEquals("name: Home", out.readLine());
            assertEquals("password: p@ss 1", out.readLine());
        } finally {
            // Destroyed in finally so the port is released even when an assertion fails.
            device.destroy();
        }
        assertReconnected(home);
    }

    /**
     * Checks that the given network was enabled last with the true flag, and that only Home and
     * Office remain saved, in their saved order.
     */
    private void assertReconnected(int netWorkId) {
        assertEquals(Pair.create(netWorkId, true), shadowOf(wifiManager).getLastEnabledNetwork());
        List<String> saved = new ArrayList<>();
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            saved.add(config.SSID);
        }
        assertEquals(List.of("\"Home\"", "\"Office\""), saved);
    }
}
