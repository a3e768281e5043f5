/*
 * Each non-blank line of the steps file that does not start with # is one step, chosen by its
 * first word, and report then prints its answers and side effects. Started activities are drained
 * from Robolectric's queue, and notifications are filtered through the posted set, so each is
 * printed once. Saved networks and received files are printed in full after every step.
 */
package cn.com.meldanix.inbao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import cn.com.meldanix.plugins.FileReceiveActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's run, no test: starts the app as the launcher does, plays the page's and the user's
 * part from the steps file named by -Dsteps, and prints after each step what Cordova handed to the
 * page and what the app made the phone do.
 */
@RunWith(RobolectricTestRunner.class)
public class PageRun {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifiManager = app.getSystemService(WifiManager.class);
    /**
     * Robolectric's list keeps every notification ever posted, so report adds each one here and
     * prints only those it had not seen.
     */
    private final Set<Notification> posted = new HashSet<>();

    @Test
    public void run() throws Exception {
        Page page = new Page();
        // Page is already up at this point, so a missing property fails after the app has started
        // but before any step is read.
        String steps = Objects.requireNonNull(System.getProperty("steps"), "-Dsteps=FILE names the steps file");
        for (String line : Files.readAllLines(Paths.get(steps))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // A limit of four keeps an exec step's JSON args whole, spaces and all: "exec
            // CallNative MgrInbao [{"method": "getWifi"}]" gives words[3] = "[{"method":
            // "getWifi"}]".
            String[] words = line.split("\\s+", 4);
            List<String> answers = new ArrayList<>();
            if (words[0].equals("wifi")) {
                // Wifi steps are split again with no limit so that each saved name is its own
                // word: "wifi Home Home Office" connects to Home and saves Home and Office, and
                // "wifi off" leaves Wi-Fi disconnected.
                words = line.split("\\s+");
                Page.wifi(words[1].equals("off") ? null : words[1], Arrays.copyOfRange(words, 2, words.length));
            } else if (words[0].equals("exec")) {
                // Without a fourth word the call gets an empty argument array.
                answers = page.exec(words[1], words[2], words.length > 3 ? words[3] : "[]");
            } else if (words[0].equals("grant") || words[0].equals("deny")) {
                answers = page.answer(words[0].equals("grant"));
            } else if (words[0].equals("send") || words[0].equals("view")) {
                // A relative path is resolved against the working directory, then handed over as a
                // file: URI, either as a share (ACTION_SEND with EXTRA_STREAM) or as an open
                // (ACTION_VIEW with the URI as data).
                Uri uri = Uri.fromFile(new File(words[1]).getAbsoluteFile());
                Intent intent = words[0].equals("send")
                        ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri)
                        : new Intent(Intent.ACTION_VIEW, uri);
                Robolectric.buildActivity(FileReceiveActivity.class, intent).setup();
            } else {
                // An unknown step still falls through to report, so side effects left by earlier
                // steps are printed.
                System.out.println("  unknown step");
            }
            // Runs after every step, including wifi and file steps whose answers list is empty, so
            // their effects on the phone show up.
            report(answers);
        }
    }

    private void report(List<String> answers) {
        for (String answer : answers) {
            // e.g. "S01 CallNative1 s{}": success or error, keepCallback, status; callback id; payload
            String[] parts = answer.split(" ", 3);
            System.out.println("  answer " + parts[1] + (parts[0].startsWith("S") ? " success " : " error ")
                    + (parts[2].startsWith("s") ? parts[2].substring(1) : parts[2]));
        }
        Intent started;
        // Taking from the queue removes the intent, so each started activity is printed after the
        // step that started it and not again.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("  started activity: " + started.getAction() + " " + started.getData() + " "
                    + started.getComponent());
        }
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (posted.add(n)) {
                System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        // Reading the last enabled network does not clear it, so once one is set it is printed
        // after every later step.
        if (shadowOf(wifiManager).getLastEnabledNetwork() != null) {
            System.out.println("  Wi-Fi network last enabled: " + shadowOf(wifiManager).getLastEnabledNetwork().first);
        }
        StringBuilder saved = new StringBuilder("  saved networks:");
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            saved.append(" ").append(config.networkId).append(" ").append(config.SSID);
        }
        System.out.println(saved);
        StringBuilder files = new StringBuilder("  files/FileReceive:");
        // listFiles gives null while the directory does not exist; an empty array stands in so the
        // line still prints.
        File[] received = new File(app.getFilesDir(), "FileReceive").listFiles();
        for (File file : received == null ? new File[0] : received) {
            files.append(" ").append(file.getName()).append(" (").append(file.length()).append(" bytes)");
        }
        System.out.println(files);
    }
}
