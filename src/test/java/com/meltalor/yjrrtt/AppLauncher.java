/*
 * Runs one Robolectric test from the command line. main passes its own arguments to that test
 * through a system property, and the test splits them back apart. The test points defaults at the
 * given server before the activity is built, then fills the fields from the third argument on.
 */
package com.meltalor.yjrrtt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import up.hop.qua.uplv.model.defaults;

/**
 * Starts the app with Robolectric as its host: types the given values into the seven fields,
 * presses Start, runs the main looper in real time printing each new line of the log view,
 * then presses END and prints what the screen shows.
 * Arguments: HOST:PORT SECONDS BOSS BOSS_PASSWORD KEY KEY_PASSWORD ROOM AREA [ROOM_PASSWORD]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        // The arguments go through a system property because JUnitCore creates the test instance
        // itself. Joining them with newlines means no argument may contain a newline.
        System.setProperty("launcher.args", String.join("\n", args));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        boolean ok = JUnitCore.runClasses(AppLauncher.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The appended newline and the -1 limit keep a trailing empty element. With eight
        // arguments the split yields nine elements, so a missing ROOM_PASSWORD gives a[8] = ""
        // instead of an index error.
        String[] a = (System.getProperty("launcher.args") + "\n").split("\n", -1);
        // The address is cut at the last colon, so "host:7000" gives IPSV "host" and port 7000.
        defaults.IPSV = a[0].substring(0, a[0].lastIndexOf(':'));
        defaults.port = Integer.parseInt(a[0].substring(a[0].lastIndexOf(':') + 1));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText[] fields = {activity.ten1, activity.mk1, activity.ten2, activity.mk2, activity.phong, activity.kv, activity.pass};
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText(a[i + 2]);
        }
        activity.buttonStart.performClick();
        TextView log = activity.findViewById(R.id.textViewLog);
        String shown = "";
        // Each pass sleeps 100 ms and then advances the main looper by 100 ms, so posted work runs
        // at about real pace for a[1] seconds.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(a[1]);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String now = log.getText().toString();
            if (!now.equals(shown)) {
                // the log grows at its top and is cut at its bottom: print the lines above the last text shown, oldest first
                int k = shown.isEmpty() ? now.length() : 1;
                // k stops at the first line start from which now begins with the old text. For
                // example, shown "B\nA" and now "C\nB\nA" stop at k=2, which prints only "C". If
                // there is no match, k runs to the end and the whole text is printed.
                while (k < now.length() && !(now.charAt(k - 1) == '\n'
                        && now.regionMatches(k, shown, 0, Math.min(shown.length(), now.length() - k)))) {
                    k++;
                }
                String[] lines = now.substring(0, k).split("\n");
                for (int i = lines.length - 1; i >= 0; i--) {
                    if (!lines[i].isEmpty()) {
                        System.out.println("[log] " + lines[i]);
                    }
                }
                shown = now;
            }
        }
        // The 1 s idle after END lets the posted screen updates run before the log is printed.
        activity.buttonEND.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("[screen] " + log.getText());
    }
}
