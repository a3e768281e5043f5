/*
 * Covers the FileReceiver plugin and FileReceiveActivity over the app's files/FileReceive
 * directory. getFiles first asks for REORDER_TASKS. It then renames files that have no dot to 文件,
 * 17 digits and an extension found from their first bytes, and lists every file. A shared or
 * opened file replaces what the directory held before. ShadowTasks records moveTaskToFront, so a
 * test can see an incoming file bring the running app's task forward; with no app running, the
 * launcher activity is started in a new task instead.
 */
package cn.com.meldanix.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import cn.com.meldanix.inbao.MainActivity;
import cn.com.meldanix.inbao.Page;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileReceiverTest.ShadowTasks.class)
public class FileReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File received = new File(app.getFilesDir(), "FileReceive");

    /**
     * Records the task that is brought to the front, which Robolectric does not.
     */
    @Implements(ActivityManager.class)
    public static class ShadowTasks extends ShadowActivityManager {
        /**
         * -1 means no task was moved; being static, it outlives a test, so tests reset it before
         * they rely on it.
         */
        static int front = -1;

        @Implementation
        protected void moveTaskToFront(int taskId, int flags) {
            front = taskId;
        }
    }

    @Test
    public void getFilesAsksForPermissionsThenRenamesFilesWithoutDotByFirstBytes() throws Exception {
        Page page = new Page();
        // The directory may not exist yet in a fresh application.
        received.mkdirs();
        // Both start with the PNG signature, so both should come out as .png; two identical files
        // also check that renaming gives each a distinct name.
        Files.write(new File(received, "scan").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        Files.write(new File(received, "scan2").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        Files.write(new File(received, "note.txt").toPath(), new byte[]{1});

        // Nothing is answered at once: the call waits on the REORDER_TASKS request.
        assertEquals(List.of(), page.exec("FileReceiver", "getFiles", "[{}]"));
        assertEquals(Manifest.permission.REORDER_TASKS,
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Granting runs the parked getFiles, whose success is the first message handed back.
        String answer = page.answer(true).get(0);
        String[] names = received.list();
        Arrays.sort(names);
        assertEquals(3, names.length);
        assertEquals("note.txt", names[0]);
        assertTrue(names[1], names[1].matches("文件\\d{17}\\.png") && names[2].matches("文件\\d{17}\\.png"));
        String success = "S01 FileReceiver1 s";
        assertTrue(answer, answer.startsWith(success));
        // The payload's files array holds objects with a path; comparing sorted names shows each
        // file listed is one in the directory, renamed ones included.
        JSONArray files = new JSONObject(answer.substring(success.length())).getJSONArray("files");
        String[] listed = new String[files.length()];
        for (int i = 0; i < listed.length; i++) {
            listed[i] = new File(files.getJSONObject(i).getString("path")).getName();
        }
        Arrays.sort(listed);
        assertArrayEquals(names, listed);

        // With the permission held, an action other than getFiles is answered at once with the
        // same format error as an empty call, numbered FileReceiver2 by Page.
        assertEquals(List.of("F09 FileReceiver2 s参数格式不正确。"), page.exec("FileReceiver", "list", "[{}]"));
        page.controller.destroy();
    }

    @Test
    public void sharedFileReplacesEarlierOnesAndBringsTheRunningAppUp() throws Exception {
        Page page = new Page();
        received.mkdirs();
        Files.write(new File(received, "old.txt").toPath(), new byte[]{1});
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared()));
        // Reset because the static may hold a task id from an earlier test.
        ShadowTasks.front = -1;

        // Setup runs the activity's creation, during which it copies the shared file and finishes.
        FileReceiveActivity activity = Robolectric.buildActivity(FileReceiveActivity.class, intent).setup().get();

        assertArrayEquals(new String[]{"report.pdf"}, received.list());
        // The copy keeps the shared file's name and its bytes exactly, and old.txt is gone.
        assertArrayEquals("%PDF-1.4".getBytes(), Files.readAllBytes(new File(received, "report.pdf").toPath()));
        assertTrue(activity.isFinishing());
        // The running MainActivity's task is the one moved to the front.
        assertEquals(page.activity.getTaskId(), ShadowTasks.front);
        page.controller.destroy();
    }

    @Test
    public void openedFileLaunchesTheAppWhenItIsNotRunning() throws Exception {
        // No Page is built here, so no MainActivity is running when the file arrives.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(shared()));

        FileReceiveActivity activity = Robolectric.buildActivity(FileReceiveActivity.class, intent).setup().get();

        assertArrayEquals(new String[]{"report.pdf"}, received.list());
        assertTrue(activity.isFinishing());
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The launch intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertFalse((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0);
    }

    private File shared() throws Exception {
        // Written to the cache directory, outside files/FileReceive, so the copy found there can
        // only come from the activity.
        File file = new File(app.getCacheDir(), "report.pdf");
        Files.write(file.toPath(), "%PDF-1.4".getBytes());
        return file;
    }
}
