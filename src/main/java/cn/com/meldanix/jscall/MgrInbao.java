/*
 * Serves one JavaScript bridge call by reading a method name and a para object from the first
 * argument and running the matching handler, which fills a shared ret object with a Status flag
 * and, in most cases, Msg or Data. The handlers open the system wifi settings, report the current
 * wifi name, open a link in the browser, reconnect to a saved network, post a notification, or
 * send wifi credentials to a device over a TCP socket. After the credential send, the handler
 * rejoins the network id the caller passed and removes the "YinBao_" configuration, whatever the
 * send's outcome.
 */
package cn.com.meldanix.jscall;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import cn.com.meldanix.common.AppUtil;
import cn.com.meldanix.common.CommonUtil;
import cn.com.meldanix.common.NetUtil;
import cn.com.meldanix.common.WifiAdmin;
import cn.com.meldanix.inbao.R;
import cn.com.meldanix.plugins.CallNative;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

public class MgrInbao extends CallNative.JsCall {
    @Override
    public JSONObject run(JSONArray args) throws Exception {
        // ret starts empty, so an unknown method name returns {}. A missing "para" object or
        // "method" string throws JSONException out of run, and CallNative turns that into "{}".
        JSONObject ret = new JSONObject();
        JSONObject obj = args.getJSONObject(0);
        JSONObject para = obj.getJSONObject("para");
        String method = obj.getString("method");
        if ("netConfig".equals(method)) {
            netConfig(para, ret);
        } else if ("getWifi".equals(method)) {
            getWifi(para, ret);
        } else if ("sendInfoToYinBao".equals(method)) {
            sendInfoToYinBao(para, ret);
        } else if ("update".equals(method)) {
            update(para, ret);
        } else if ("resetWifi".equals(method)) {
            resetWifi(para, ret);
        } else if ("notification".equals(method)) {
            notification(para, ret);
        }
        return ret;
    }

    private void update(JSONObject para, JSONObject ret) throws Exception {
        // Status stays false even after the browser is opened; this call only hands the "path"
        // string to AppUtil.openInBrower.
        ret.put("Status", false);
        ret.put("Data", new JSONObject());
        AppUtil.openInBrower(para.getString("path"));
    }

    private void resetWifi(JSONObject para, JSONObject ret) throws Exception {
        ret.put("Status", false);
        ret.put("Data", new JSONObject());
        // CallNative sets plugin before run is called, so the Cordova context can be read here.
        Context context = this.plugin.cordova.getContext();
        WifiAdmin wifiAdmin = new WifiAdmin(context);
        // Rejoins the saved network whose id the page passes as netWorkId. Status stays false, and
        // the result of connect is not reported.
        wifiAdmin.connect(para.getInt("netWorkId"));
    }

    private void notification(JSONObject para, JSONObject ret) throws Exception {
        ret.put("Status", false);
        ret.put("Data", new JSONObject());
        Context context = this.plugin.cordova.getContext();
        Notification notification = new Notification.Builder(context)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("印宝")
                .setContentText(para.getString("msg"))
                .build();
        // Tapping the notification opens the Cordova activity's own class. The notification id is
        // derived from the current time rather than fixed.
        notification.contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, this.plugin.cordova.getActivity().getClass()), 0);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify((int) System.currentTimeMillis() % Integer.MAX_VALUE, notification);
    }

    private void sendInfoToYinBao(JSONObject para, JSONObject ret) throws Exception {
        ret.put("Status", false);
        JSONObject data = new JSONObject();
        ret.put("Data", data);

        Context context = this.plugin.cordova.getContext();
        WifiAdmin wifiAdmin = new WifiAdmin(context);
        String ssid = para.getString("ssid");
        String password = para.getString("password");
        int netWorkId = para.getInt("netWorkId");
        // The device address can be overridden by the inbao.ip system property; without it the
        // built-in default is used.
        String ip = System.getProperty("inbao.ip", "192.168.186.1");
        int port = 65011;
        // Success sets Status true. Failure keeps Status false and adds code N0003 to Data so the
        // page can tell the cases apart.
        if (sendConnectInfo2Inbao(ip, port, ssid, password)) {
            ret.put("Status", true);
            ret.put("Msg", "配置印宝联网成功");
        } else {
            ret.put("Msg", "配置印宝联网失败");
            data.put("code", "N0003");
        }
        // Runs after either outcome, so the phone always leaves the device's network even when the
        // send failed.
        wifiAdmin.connect(netWorkId);
        wifiAdmin.removeConfiguration("YinBao_");
    }

    private void getWifi(JSONObject para, JSONObject ret) throws Exception {
        ret.put("Status", false);

        Context context = this.plugin.cordova.getContext();
        // Needs both an open network and a wifi connection. Otherwise the call returns Status
        // false with a message and no Data.
        if (!(NetUtil.isOpenNetwork(context) && NetUtil.isWifiConnected(context))) {
            ret.put("Msg", "没有了连接wifi或wifi无法访问外部网络");
            return;
        }
        WifiAdmin wifiAdmin = new WifiAdmin(context);
        String ssid = wifiAdmin.getSSID();
        // An empty name ends the call with Status false and neither Msg nor Data.
        if (CommonUtil.isEmpty(ssid)) {
            return;
        }
        // Strips one pair of surrounding double quotes, e.g. "\"Home\"" becomes "Home". The length
        // check leaves a bare pair of quotes as it is instead of producing an empty name.
        if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 2) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }

        JSONObject data = new JSONObject();
        data.put("ssid", ssid);
        ret.put("Status", true);
        ret.put("Data", data);
    }

    private void netConfig(JSONObject para, JSONObject ret) throws Exception {
        JSONObject data = new JSONObject();
        ret.put("Status", false);
        ret.put("Data", data);

        Activity activity = this.plugin.cordova.getActivity();
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        activity.startActivity(intent);
        // The outer Status remains false; the flag saying the settings screen was opened is set
        // inside Data.
        data.put("Status", true);
    }

    /**
     * Sends the wifi name and password, each terminated by a carriage return,
     * to the device and waits for it to answer "success".
     */
    public boolean sendConnectInfo2Inbao(String ip, int port, String wifi, String pwd) {
        Socket socket = null;
        InputStream in = null;

        try {
            byte[] wifiBytes = wifi.getBytes("UTF8");
            byte[] pwdBytes = pwd.getBytes("UTF8");
            // The payload is the wifi bytes, a CR, the password bytes and a CR. For example, wifi
            // "ab" and password "12" give the bytes 61 62 0D 31 32 0D.
            byte[] sendBytes = CommonUtil.byteMerger(
                    new byte[][]{wifiBytes, new byte[]{0x0D}, pwdBytes, new byte[]{0x0D}});
            socket = new Socket();
            // The connect waits at most 5000 ms. A timeout or a refusal is caught below and yields
            // false.
            socket.connect(new InetSocketAddress(ip, port), 5000);
            socket.getOutputStream().write(sendBytes);
            in = socket.getInputStream();
            byte[] buffer = new byte[1024];
            int len;
            StringBuilder received = new StringBuilder();
            // Reads until the device closes the stream. The method returns true only when all text
            // received so far equals exactly "success", so extra bytes around it, or a close
            // before it arrives, give false.
            while ((len = in.read(buffer)) != -1) {
                received.append(new String(buffer, 0, len, "UTF-8"));
                if ("success".equals(received.toString())) {
                    return true;
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The socket is closed on every path, including the early return of true from inside
            // the loop.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
