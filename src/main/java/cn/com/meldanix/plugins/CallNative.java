/*
 * Exposes native Java calls to the Cordova web page. execute checks that storage read and write
 * permissions are held, and then either runs the call at once or stores the callback, action and
 * arguments while Android asks the user. onRequestPermissionResult takes the stored call back,
 * fails it on any denial, or otherwise runs it. Running a call means loading the JsCall subclass
 * named by the action through reflection, giving it this plugin, and sending its JSON result back
 * as a string. initialize and onDestroy also set and clear the shared AppUtil.mainActivity.
 */
package cn.com.meldanix.plugins;

import android.Manifest;
import android.content.pm.PackageManager;

import cn.com.meldanix.common.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches a JavaScript call to the JsCall class in cn.com.meldanix.jscall named by the action.
 */
public class CallNative extends CordovaPlugin {
    private static int READWRITE_REQ_CODE = 0;
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Holds one pending call while a permission request is open. Another execute made before the
     * answer overwrites these three fields.
     */
    private CallbackContext _callback = null;
    private String _action = null;
    private JSONArray _args = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        AppUtil.mainActivity = (CordovaActivity) cordova.getActivity();
    }

    @Override
    public void onDestroy() {
        AppUtil.mainActivity = null;
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // An empty args array is rejected before any permission check or dispatch.
        if (args.length() <= 0) {
            callbackContext.error("参数格式不正确。");
            return false;
        }
        // This sits outside the try, so a first argument that is not a JSON object throws
        // JSONException straight out of execute.
        args.getJSONObject(0);
        try {
            List<String> list = new ArrayList<String>();

            for (int i = 0; i < PERMISSIONS.length; i++) {
                if (!cordova.hasPermission(PERMISSIONS[i])) {
                    list.add(PERMISSIONS[i]);
                }
            }

            // When every permission is already held, the call runs synchronously and answers the
            // callback immediately.
            if (list.size() == 0) {
                callbackContext.success(run(action, args));
                return true;
            }
            _callback = callbackContext;
            _action = action;
            _args = args;
            // The answer arrives later in onRequestPermissionResult. Returning true tells Cordova
            // that the action was accepted.
            cordova.requestPermissions(this, READWRITE_REQ_CODE, list.toArray(new String[0]));
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("error");
            return false;
        }
        return true;
    }

    /**
     * The action names a JsCall subclass in cn.com.meldanix.jscall with a no-argument constructor, e.g.
     * "MgrInbao". Any failure, including an unknown class or an exception inside run, is sent as a
     * success holding "{}".
     */
    private String run(String action, JSONArray args) {
        try {
            Class<?> clazz = Class.forName("cn.com.meldanix.jscall." + action);
            JsCall jsCall = (JsCall) clazz.getDeclaredConstructor().newInstance();
            // plugin must be set before run, because handlers such as MgrInbao reach the Cordova
            // context and activity through plugin.cordova.
            jsCall.plugin = this;
            return jsCall.run(args).toString();
        } catch (Exception e) {
            return new JSONObject().toString();
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        final CallbackContext callbackContext = _callback;
        String action = _action;
        JSONArray args = _args;
        // The pending fields are cleared before answering, so the same stored call cannot be
        // answered twice.
        _callback = null;
        _action = null;
        _args = null;
        // Every requested permission must have been granted
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                if (callbackContext != null) {
                    callbackContext.error("PERMISSION_DENIED");
                }
                return;
            }
        }

        // An empty grantResults array counts as granted, and the stored call runs.
        if (callbackContext != null) {
            callbackContext.success(run(action, args));
        }
    }

    public static abstract class JsCall {
        /**
         * Set by CallNative.run just before run is invoked, and null in a freshly built instance.
         */
        public CordovaPlugin plugin = null;

        public abstract JSONObject run(JSONArray args) throws Exception;
    }
}
