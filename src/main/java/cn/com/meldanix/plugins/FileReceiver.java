/*
 * Lets the web page list the files that FileReceiveActivity saved into the FileReceive folder.
 * execute first checks task-reorder and storage permissions, then either runs the action or holds
 * it while Android asks the user, resuming in onRequestPermissionResult. The only action,
 * getFiles, gives each file without an extension a timestamped name and a type guessed from its
 * first three bytes. It then returns each file's absolute path and modification time. The static
 * cordova field is set in initialize and cleared in onDestroy, and FileReceiveActivity also reads
 * it to decide how to bring the app forward.
 */
package cn.com.meldanix.plugins;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileReceiver extends CordovaPlugin {
    private static int READWRITE_REQ_CODE = 0;
    private static final String[] PERMISSIONS = {
            Manifest.permission.REORDER_TASKS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Static so that FileReceiveActivity can reach it without a plugin instance. It hides
     * CordovaPlugin's own field, so every use inside this class, including this.cordova, reads
     * this one.
     */
    public static CordovaInterface cordova;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        FileReceiver.cordova = cordova;
    }

    @Override
    public void onDestroy() {
        FileReceiver.cordova = null;
    }

    private CallbackContext _callback = null;
    private String _action = null;
    private JSONArray _args = null;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Same argument check as CallNative: an empty array is rejected, and a first argument that
        // is not an object throws out of execute.
        if (args.length() <= 0) {
            callbackContext.error("参数格式不正确。");
            return false;
        }
        args.getJSONObject(0);
        try {
            List<String> list = new ArrayList<String>();

            for (int i = 0; i < PERMISSIONS.length; i++) {
                if (!cordova.hasPermission(PERMISSIONS[i])) {
                    list.add(PERMISSIONS[i]);
                }
            }

            // With every permission held, exec answers the callback directly.
            if (list.size() == 0) {
                exec(action, args, callbackContext);
                return true;
            }
            _callback = callbackContext;
            _action = action;
            _args = args;
            // The stored call resumes in onRequestPermissionResult, and another execute before
            // then overwrites it.
            cordova.requestPermissions(this, READWRITE_REQ_CODE, list.toArray(new String[0]));
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("error");
            return false;
        }
        return true;
    }

    private String package_name;
    private Resources resources;

    private int getResourceId(String res) {
        if (package_name == null) {
            package_name = cordova.getContext().getPackageName();
        }
        if (resources == null) {
            resources = cordova.getContext().getResources();
        }

        return resources.getIdentifier(res, null, package_name);

    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        final CallbackContext callbackContext = _callback;
        String action = _action;
        JSONArray args = _args;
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

        if (callbackContext != null) {
            exec(action, args, callbackContext);
        }
    }


    /**
     * Each byte becomes two lowercase hex digits, padded with a leading zero, e.g. {0x25, 0x0A}
     * gives "250a". Null or empty input gives null.
     */
    private static String bytesToHexString(byte[] bArray) {

        StringBuilder sb = new StringBuilder();

        if (bArray != null && bArray.length > 0) {
            String sTemp;

            for (int i = 0; i < bArray.length; i++) {

                sTemp = Integer.toHexString(0xFF & bArray[i]);

                if (sTemp.length() < 2)

                    sb.append(0);

                sb.append(sTemp);

            }

            return sb.toString();

        } else {

            return null;

        }

    }

    /**
     * Looks up the six-digit uppercase code built from the first three bytes. Codes not in the map
     * give ".未知".
     */
    private static String checkType(String fileCode) {
        System.out.println(fileCode);
        //需要图片格式类型的可依次写入map
        HashMap<String, String> fileTypeMap = new HashMap<>();
        fileTypeMap.put("FFD8FF", ".jpg");     // JPEG (jpg)
        fileTypeMap.put("89504E", ".png");     // PNG (png)
        fileTypeMap.put("474946", ".gif");     // GIF (gif)
        fileTypeMap.put("255044", ".pdf");     // PDF (PDF)
        String fileType = fileTypeMap.get(fileCode);
        return fileType != null ? fileType : ".未知";
    }

    private String getFileType(File fileName) {
        try (FileInputStream is = new FileInputStream(fileName.getAbsolutePath())) {
            // A file shorter than three bytes leaves the remaining bytes at zero, e.g. a single
            // 0x25 byte gives "250000", which matches nothing. Any failure returns an empty type,
            // so the rename adds no extension.
            byte[] b = new byte[3];
            is.read(b, 0, b.length);
            String fileCode = FileReceiver.bytesToHexString(b).toUpperCase();
            return FileReceiver.checkType(fileCode);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private void exec(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Only getFiles is handled, and any other action fails with the format error.
        if ("getFiles".equals(action)) {
            JSONObject ret = new JSONObject();
            JSONArray files = new JSONArray();
            ret.put("files", files);
            // This is the same folder FileReceiveActivity writes into. A missing folder gives an
            // empty files list.
            String path = this.cordova.getActivity().getFilesDir().getAbsolutePath() + File.separator + "FileReceive";
            File[] fls = new File(path).listFiles();
            if (fls != null) {
                for (File fl : fls) {
                    if (fl.isFile()) {
                        // A file without a dot is renamed to "文件" plus a 17-digit
                        // yyyyMMddHHmmssSSS stamp plus the type found from its leading bytes. A
                        // name already taken moves the stamp on by a millisecond. The listing then
                        // reports the new path, or the old one when the rename fails.
                        if (fl.getName().lastIndexOf(".") < 0) {
                            SimpleDateFormat stampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                            String fileType = this.getFileType(fl);
                            long stamp = System.currentTimeMillis();
                            File nfl;
                            do {
                                String fileName = "文件" + stampFormat.format(new Date(stamp++)) + fileType;
                                nfl = new File(path + File.separator + fileName);
                            } while (nfl.exists());
                            if (fl.renameTo(nfl)) {
                                fl = nfl;
                            }
                        }
                        JSONObject f = new JSONObject();
                        // The modification time is formatted in the device's default time zone as
                        // yyyy-MM-dd HH:mm:ss.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Calendar cl = Calendar.getInstance();
                        cl.setTimeInMillis(fl.lastModified());
                        f.put("lastModified", formatter.format(cl.getTime()));
                        f.put("path", fl.getAbsolutePath());
                        files.put(f);
                    }
                }
            }
            // The whole listing goes back as one JSON string of the form
            // {"files":[{"lastModified":…,"path":…}]}.
            callbackContext.success(ret.toString());
            return;
        }

        callbackContext.error("参数格式不正确。");
    }
}
