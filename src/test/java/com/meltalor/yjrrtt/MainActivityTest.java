/*
 * Robolectric tests of MainActivity's Start and END buttons, its log view and its file helpers.
 * The tests that play run the test GameServer on a loopback port and fill the same seven fields as
 * the launcher. setUp builds a fresh activity for each test. tearDown stops any room left in the
 * static MainActivity.listRoom, which outlives the activity, before closing the server.
 */
package com.meltalor.yjrrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.GameServer;
import up.hop.qua.uplv.model.defaults;
import up.hop.qua.uplv.player.room;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    ActivityController<MainActivity> controller;
    MainActivity activity;
    TextView log;
    GameServer server;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        log = activity.findViewById(R.id.textViewLog);
    }

    @After
    public void tearDown() throws Exception {
        // listRoom is static, so a room left running would carry over into the next test.
        if (MainActivity.listRoom[0] != null) {
            activity.callStop();
        }
        if (server != null) {
            server.close();
        }
    }

    /**
     * The fields are filled in the launcher's order: boss, boss password, key account, key
     * password, room 5, area 0, empty room password. keyPassword "2" makes the key1:1 account's
     * login fail.
     */
    void start(int port, String keyPassword) {
        defaults.IPSV = "127.0.0.1";
        defaults.port = port;
        EditText[] fields = {activity.ten1, activity.mk1, activity.ten2, activity.mk2, activity.phong, activity.kv, activity.pass};
        String[] values = {"boss", "1", "key1", keyPassword, "5", "0", ""};
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText(values[i]);
        }
        activity.buttonStart.performClick();
    }

    // runs the main looper in real time until done
    void waitFor(String what, int seconds, BooleanSupplier done) throws InterruptedException {
        // The done check and the timeout assertion both run before each 100 ms step, and a failure
        // message carries the whole log view.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            assertTrue("waited too long for: " + what + "\n" + log.getText(), System.currentTimeMillis() < end);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    boolean shows(String text) {
        return log.getText().toString().contains(text);
    }

    /**
     * server.seen holds one "name command [fields]" line per frame received. It is a synchronized
     * list, so streaming it needs the list's own lock.
     */
    long count(String prefix) {
        synchronized (server.seen) {
            return server.seen.stream().filter(l -> l.startsWith(prefix)).count();
        }
    }

    @Test
    public void endWithNothingStartedToasts() {
        activity.buttonEND.performClick();
        assertEquals("Không tìm thấy key!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startWithNoRoomNumberToasts() {
        activity.buttonStart.performClick();
        assertEquals("Phòng hoặc khu vực không hợp lệ!", ShadowToast.getTextOfLatestToast());
        // The empty room field is refused before any room is put in listRoom.
        assertNull(MainActivity.listRoom[0]);
    }

    @Test
    public void logViewWithNoRoom() {
        // Idling 1 s lets the log view's posted update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Không tìm thấy lịch sử!", log.getText().toString());
    }

    @Test
    public void saveFileThenOpenFile() throws Exception {
        String path = new File(folder.getRoot(), "log.txt").getPath();
        activity.saveFile(path, "Hộp quà\n3");
        assertEquals("Hộp quà\n3", activity.openFile(path));
        // A missing file gives "" and a toast, and saving into a missing folder fails with its own
        // toast.
        assertEquals("", activity.openFile(new File(folder.getRoot(), "none.txt").getPath()));
        assertEquals("Lỗi mở file!", ShadowToast.getTextOfLatestToast());
        activity.saveFile(new File(folder.getRoot(), "none/log.txt").getPath(), "x");
        assertEquals("Lỗi lưu file!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startPlaysAndEndStops() throws Exception {
        // Port 0 lets the system choose a free port. Accounts get ids in argument order, boss 1001
        // and key1 1002, as the log lines below expect.
        server = new GameServer(0, "boss:1", "key1:1");
        start(server.port(), "1");
        waitFor("the start command", 40, () -> shows("Gửi lệnh bắt đầu."));
        assertTrue(shows("Name: boss ID: 1001 xu: 100000"));
        assertTrue(shows("Name: key1 ID: 1002 xu: 100000"));
        assertTrue(shows("Đã tìm thấy phòng: 5 0"));
        // the boss passes its first turn: the stand-in started the match
        waitFor("the match", 10, () -> count("boss 49 []") > 0);
        activity.buttonStart.performClick();
        waitFor("the second start refused", 3, () -> shows("Đã bắt đầu rồi!"));
        room r = MainActivity.listRoom[0];
        // the screen turns while the room runs: END still reaches it
        activity = controller.recreate().get();
        log = activity.findViewById(R.id.textViewLog);
        activity.buttonEND.performClick();
        // END clears the static slot and the room's player list at once. The watchdog thread
        // luongDieuKhien ends on its own, so only that is waited for.
        assertNull(MainActivity.listRoom[0]);
        assertNull(r.listPlayer);
        waitFor("the watchdog's end", 3, () -> !r.luongDieuKhien.isAlive());
        waitFor("the empty log", 3, () -> shows("Không tìm thấy lịch sử!"));
    }

    @Test
    public void accountsLogInOnceTheServerListens() throws Exception {
        int port;
        // A free port is found and released, so the app first connects to a port nobody listens
        // on. The server opens that port two seconds later, and the logged failed connection shows
        // a retry happened.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        start(port, "1");
        Thread.sleep(2000);
        server = new GameServer(port, "boss:1", "key1:1");
        waitFor("both logins", 30, () -> shows("Name: boss") && shows("Name: key1"));
        assertTrue(shows("boss: kết nối thất bại"));
    }

    @Test
    public void watchdogRestartsARoomWithNoMatchEnding() throws Exception {
        server = new GameServer(0, "boss:1", "key1:1");
        start(server.port(), "2");
        waitFor("the boss's login", 10, () -> shows("Name: boss"));
        // the last match ended more than 61 s ago
        MainActivity.listRoom[0].timeEND = System.currentTimeMillis() - 62000;
        // Frame 1 is the login. A second boss login frame shows the watchdog logged the room in
        // again.
        waitFor("the second login", 80, () -> count("boss 1 [") == 2);
    }
}
