/*
 * Drives the app's room and player classes directly, without the activity, against the test
 * GameServer. serve points defaults at that server, so every new player connects to it. start puts
 * the boss at index 0 and the key account at index 1 of an eight-slot array. Checks read the
 * room's static log and nowStep and the server's printed frame lines. tearDown restores the static
 * delayTime, destroys extra clients, kills the room and then the two players before closing the
 * server.
 */
package up.hop.qua.uplv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import server.GameServer;
import up.hop.qua.uplv.model.defaults;
import up.hop.qua.uplv.model.stepCode;

// The room as MainActivity.callStart joins it, against the stand-in game server on a loopback port.
public class RoomTest {
    /**
     * All four accounts have password "1" and get ids 1001 to 1004 in this order.
     */
    static final String[] ACCOUNTS = {"boss:1", "key1:1", "key2:1", "other:1"};

    GameServer server;
    room r;
    player[] players;
    final List<player> others = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // delayTime is static, so it is set back after the test that lowers it to 0, or later
        // tests would inherit 0.
        room.delayTime = 20005;
        for (player p : others) {
            p.destroy();
        }
        // killRoom is called only while the room still holds its player list.
        if (r != null && r.listPlayer != null) {
            r.killRoom();
        }
        // Only slots 0 and 1 are filled by start; the other six are null.
        for (int i = 0; players != null && i < 2; i++) {
            players[i].destroy();
        }
        if (server != null) {
            server.close();
        }
    }

    void serve(String... args) throws Exception {
        server = new GameServer(0, args);
        defaults.IPSV = "127.0.0.1";
        defaults.port = server.port();
    }

    room start(String boss, String key, int no, int area) throws Exception {
        players = new player[8];
        players[0] = new player(boss, "1", 0);
        players[1] = new player(key, "1", 1);
        r = new room("", "", (byte) no, (byte) area, players);
        r.start();
        return r;
    }

    // another client of the app's own player class: logs in and joins the room's current area
    player join(String name) throws Exception {
        player p = new player(name, "1", 2);
        others.add(p);
        p.setRoomx(r);
        p.connect();
        p.loginDefault();
        p.joinRoom(0);
        return p;
    }

    List<String> seen(String prefix) {
        synchronized (server.seen) {
            return server.seen.stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
        }
    }

    boolean saw(String prefix) {
        return !seen(prefix).isEmpty();
    }

    /**
     * No looper is advanced here, unlike MainActivityTest's waitFor, and a failure message carries
     * the room's static log.
     */
    static void waitFor(String what, int seconds, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            assertTrue("waited too long for: " + what + "\n" + room.log, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    @Test
    public void busyAndForeignRoomsMoveTheBossOn() throws Exception {
        // "-playing 1:0" makes the server refuse room 1 area 0 as in play. Once "other" joins room
        // 1 area 1 and owns it, the boss joins there, leaves with frame 15 and ends up in area 2.
        serve("boss:1", "key1:1", "other:1", "-playing", "1:0");
        start("boss", "key1", 1, 0);
        waitFor("the boss moving past the playing room", 25, () -> room.log.contains("đang nhảy sang p1 kv1"));
        join("other");
        waitFor("another account owning p1 kv1", 5, () -> saw("other 8 [1, 1,"));
        waitFor("the boss owning p1 kv2", 25, () -> room.log.contains("Đã tìm thấy phòng: 1 2"));
        assertTrue(saw("boss 8 [1, 1,"));
        assertTrue(saw("boss 15 []"));
    }

    @Test
    public void areasPast28GoToTheNextRoom() throws Exception {
        serve(ACCOUNTS);
        // nextRoom is called without start, so only the counters move: area 27 goes to 28, and one
        // more step wraps to room 5 area 0.
        players = new player[]{new player("boss", "1", 0), new player("key1", "1", 1), null, null, null, null, null, null};
        r = new room("", "", (byte) 4, (byte) 27, players);
        r.nextRoom();
        assertEquals(28, r.area);
        r.nextRoom();
        assertEquals(5, r.room);
        assertEquals(0, r.area);
    }

    @Test
    public void aStrangerIsKickedAndTheKeyAccountIsNot() throws Exception {
        serve(ACCOUNTS);
        start("boss", "key1", 2, 0);
        waitFor("the key account ready", 30, () -> room.nowStep == stepCode.STARTGAME);
        player other = join("other");
        // other.id is set once its login succeeds. A frame 11 from the boss carrying that id is
        // the kick.
        waitFor("the stranger kicked", 10, () -> other.id != 0 && saw("boss 11 [" + other.id + "]"));
        // The key account, listPlayer[1], must never be kicked.
        assertFalse(saw("boss 11 [" + r.listPlayer[1].id + "]"));
    }

    // seed 4 lays out a match where the key account's shot reaches neither the boss nor the box
    void playSeeded() throws Exception {
        serve(ACCOUNTS);
        // The server draws the key bytes, spots, wind and box from this Random, so the seed fixes
        // the match layout.
        server.random.setSeed(4);
        start("boss", "key1", 3, 0);
    }

    @Test
    public void turnsOfAMatch() throws Exception {
        playSeeded();
        List<String> boss = new ArrayList<>();
        // Frames 22 (shot) and 49 (pass turn) from the boss are collected in arrival order until
        // four turns are in.
        waitFor("the boss's 4th turn", 50, () -> {
            boss.clear();
            synchronized (server.seen) {
                server.seen.stream().filter(l -> l.startsWith("boss 22 [") || l.startsWith("boss 49 [")).forEach(boss::add);
            }
            return boss.size() >= 4;
        });
        // the key account's first turn: item 1, then bullet 5
        int item = server.seen.indexOf("key1 26 [1]");
        assertTrue(item >= 0 && server.seen.indexOf(seen("key1 22 [5, ").get(0)) > item);
        assertEquals("boss 49 []", boss.get(0));
        // The second turn's fields are bullet 2, x, y 440, angle 8 or 172 (mirror angles, 180 −
        // 8), power 30 and a last byte 1.
        assertTrue(boss.get(1), boss.get(1).matches("boss 22 \\[2, \\d+, 440, (8|172), 30, 1]"));
        // then aims at the gift box, with an angle and power that its simulation found
        assertTrue(boss.get(3), boss.get(3).matches("boss 22 \\[2, \\d+, 440, \\d+, \\d+, 1]"));
        // The fourth turn must not be that fixed shot.
        assertFalse(boss.get(3), boss.get(3).matches(".*, (8|172), 30, 1]"));
    }

    @Test
    public void matchEndOpensTheGiftsAndStartsTheNext() throws Exception {
        // delayTime is lowered before the room exists, and tearDown puts it back.
        room.delayTime = 0;
        playSeeded();
        waitFor("the match end", 60, () -> room.log.contains("Kết thúc ván lúc"));
        // Frame -17 carries a gift code: -3 asks whether a gift was won, and 0 to 5 open the six
        // boxes.
        waitFor("the gifts opened", 10, () -> saw("boss -17 [5]"));
        assertTrue(saw("boss -17 [-3]"));
        for (int i = 0; i < 5; i++) {
            assertTrue(saw("boss -17 [" + i + "]"));
        }
        // A second "key1 22 [5, " frame means the key account has fired in the next match.
        waitFor("the next match's first turns", 40, () -> seen("key1 22 [5, ").size() == 2);
    }

    @Test
    public void aWrongPasswordLogsTheFailedLoginAndJoinsNoRoom() throws Exception {
        // With "boss:2" the boss's password "1" is wrong. After 12 s the boss must still have sent
        // no join frame 8.
        serve("boss:2", "key1:1");
        start("boss", "key1", 1, 0);
        waitFor("the failed login", 10, () -> room.log.contains("boss: đăng nhập thất bại!"));
        assertTrue(room.log.contains("boss: Thông tin tài khoản hoặc mật khẩu không chính xác."));
        Thread.sleep(12000);
        assertFalse(saw("boss 8 ["));
    }

    @Test
    public void aFailedKeyAccountIsReplacedByTheNextNumber() throws Exception {
        serve(ACCOUNTS);
        start("boss", "key1", 1, 0);
        waitFor("the key account logged in", 10, () -> room.log.contains("Name: key1"));
        // A second client logs in as key1. The server refuses it and warns the first key1
        // connection, so the room replaces its key account with key2.
        join("key1");
        waitFor("the key account replaced", 10, () -> room.log.contains("Nick nhảy key bị lỗi!"));
        waitFor("key2 joining the boss's room", 30, () -> saw("key2 8 [1, 0,"));
        assertEquals("key2", r.listPlayer[1].name);
        // The swap must not make the boss kick anyone.
        assertFalse(saw("boss 11 ["));
    }
}
