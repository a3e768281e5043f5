/*
 * Receives a file that another app opens with or shares to this one, copies it into the
 * FileReceive folder under the app's private files directory, and brings the main app to the
 * front. doNewFile takes the URI from a view or send intent, removes earlier files from the
 * folder, and calls saveFile. saveFile gets the name from the content provider and reads the data
 * either directly or, for virtual documents, through a typed stream. showMainActivity reads the
 * Cordova interface stored by FileReceiver to decide whether to start the app or move its existing
 * task forward. The FileReceiver plugin later lists what was saved here.
 */
package cn.com.meldanix.plugins;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 让外部应用可以找到，并允许分享文件给本应用。
 */
public class FileReceiveActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();

        // onCreate handles only view and send intents. Any other action leaves the activity open
        // with nothing done.
        if (Intent.ACTION_VIEW.equals(action)) {
            doNewFile(intent);
        }
        if (Intent.ACTION_SEND.equals(action)) {
            doNewFile(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later intents also go through doNewFile, which itself ignores actions other than view
        // and send.
        doNewFile(intent);
    }

    private void doNewFile(Intent intent) {
        String action = intent.getAction();
        Uri data = null;
        if (Intent.ACTION_VIEW.equals(action)) {
            data = intent.getData();
        } else if (Intent.ACTION_SEND.equals(action)) {
            data = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else {
            return;
        }

        // A null URI does nothing, and the activity is not finished.
        if (data != null) {
            String path = this.getFilesDir().getAbsolutePath() + File.separator + "FileReceive" + File.separator;
            //清空之前的文件
            File[] files = new File(path).listFiles();
            if (files != null) {
                for (File f : files) {
                    // Only plain files are removed; subfolders and their contents stay.
                    if (f.isFile())
                        f.delete();
                }
            }
            FileReceiveActivity.saveFile(this, data, path);
            // saveFile runs synchronously, so the copy has already ended when the activity
            // finishes and the main app is brought forward.
            finish();
            FileReceiveActivity.showMainActivity(this);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean isVirtualFile(Context context, Uri uri) {
        // Virtual documents exist only through the documents API, so older systems and
        // non-document URIs report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }

        if (!DocumentsContract.isDocumentUri(context, uri)) {
            return false;
        }

        Cursor cursor = context.getContentResolver().query(
                uri,
                new String[]{DocumentsContract.Document.COLUMN_FLAGS},
                null, null, null);

        // An empty cursor leaves flags at 0, which counts as not virtual.
        int flags = 0;
        if (cursor.moveToFirst()) {
            flags = cursor.getInt(0);
        }

        cursor.close();

        return (flags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static InputStream getInputStreamForVirtualFile(Context context, Uri uri)
            throws IOException {

        ContentResolver resolver = context.getContentResolver();

        // Asks which types the provider can stream this document as, given its own MIME type, and
        // opens the first one. An empty answer throws FileNotFoundException, which saveFile
        // catches.
        String[] openableMimeTypes = resolver.getStreamTypes(uri, resolver.getType(uri));


        if (openableMimeTypes == null ||
                openableMimeTypes.length < 1) {
            throw new FileNotFoundException();
        }

        return resolver
                .openTypedAssetFileDescriptor(uri, openableMimeTypes[0], null)
                .createInputStream();
    }

    private static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
    }

    public static boolean saveFile(Context context, Uri uri, String target) {
        // ret does double duty. It first holds whether the target folder is usable, then is set
        // false once copying ends, and the method returns its inverse. A full copy returns true,
        // an exception before the copy ends leaves ret true and returns false, and a folder
        // failure returns false early.
        boolean ret = true;
        BufferedOutputStream bufferedOutputStream = null;
        InputStream in = null;
        try {
            String fileName = getFileName(context, uri);
            if (isVirtualFile(context, uri)) {
                in = getInputStreamForVirtualFile(context, uri);
            } else {
                in = context.getContentResolver().openInputStream(uri);
            }

            File file = new File(target);
            if (!file.exists()) {
                ret = file.mkdirs();
            } else if (!file.isDirectory()) {
                // A plain file at the target path is deleted and replaced by a folder of the same
                // name.
                ret = replaceFileWithDir(target);
            }
            if (!ret)
                return false;

            // Only the last component of the provider's name is kept, e.g. "a/b/c.pdf" becomes
            // "c.pdf". A null name becomes a file called "null".
            File outFile = new File(file, new File(String.valueOf(fileName)).getName());
            // The canonical-path comparison returns false for any name that would resolve outside
            // the target folder.
            if (!outFile.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator))
                return false;
            target = outFile.getPath();

            // available() sizes the copy buffer, e.g. 20000 bytes readable at once gives a
            // 20000-byte buffer, and 0 falls back to 1024. The loop reads to the end of the stream
            // either way, so the size changes only the chunking.
            int size = in.available();
            BufferedInputStream bis = new BufferedInputStream(in);
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(target));
            //定义byte数组
            byte[] bt = new byte[size > 0 ? size : 1024];
            int len;
            while ((len = bis.read(bt)) != -1) {
                //写出数据
                bufferedOutputStream.write(bt, 0, len);
            }

            ret = false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Errors while flushing or closing are swallowed, so they cannot change the returned
            // result.
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                } catch (Exception e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return !ret;
    }

    private static boolean replaceFileWithDir(String p) {
        File myFilePath = new File(p);
        // A missing path is just created. An existing one is deleted first, which succeeds for a
        // file or an empty folder.
        if (!myFilePath.exists()) {
            if (myFilePath.mkdirs()) {
                return true;
            }
        } else {
            boolean ret = myFilePath.delete();
            if (ret) {
                ret = new File(p).mkdirs();
                if (ret) {
                    return true;
                }
            }
        }

        return false;
    }

    public static void showMainActivity(Context context) {
        // FileReceiver clears its static interface on destroy, so null here means there is no live
        // Cordova activity. In that case the app is started from its launch intent in a new task.
        if (FileReceiver.cordova == null ||
                FileReceiver.cordova.getActivity() == null) {
            //获得 PackageManager 对象
            PackageManager pm = context.getPackageManager();
            //通过 PackageManager 对象获得启动当前应用程序的具体信息
            Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                //启动应用程序
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // An existing task is moved forward with the home screen behind it. This call needs the
        // REORDER_TASKS permission that FileReceiver requests.
        am.moveTaskToFront(FileReceiver.cordova.getActivity().getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
    }

    public static String getFileName(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null);
        // With no cursor, the name falls back to the last segment of the URI path, and a failure
        // there gives the placeholder name.
        if (cursor == null) {
            //查询不到时从路径取文件名
            try {
                return new File(uri.getPath()).getName();
            } catch (Exception e) {
                return "不明文件";
            }
        }
        try {
            //直接获取文件名
            assert cursor != null;
            // Uses DISPLAY_NAME from the first row, and an empty result gives the placeholder
            // name.
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
            return "不明文件";
        } finally {
            cursor.close();
        }
    }

}
