/*
 * Stand-in for the game's server (not the real one): a plain TCP server on a loopback port that
 * speaks the app's frame protocol and does, computed, what the app's jobs need: key exchange and
 * XOR framing, login, purchases, rooms with seats and owners, kick, ready and start, turn-based
 * matches (spots, wind, a gift box, shots under gravity and wind, HP), match end and gifts.
 * It prints one line for each frame that it gets.
 * Start: java stubs/server/GameServer.java PORT NAME:PASSWORD... [-playing ROOM:AREA...]
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class GameServer implements AutoCloseable {
    // the map's eight spots (the app's defaults.listXsb / listYsb)
    static final int[] SPOT_X = {152, 213, 280, 345, 465, 537, 599, 655};
    static final int SPOT_Y = 440;
    static final int GRAVITY = 60, WIND = 80, DAMAGE = 300;

    public final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    final Map<String, Account> accounts = new HashMap<>();
    final Set<String> playing = new HashSet<>();
    final Map<String, Room> rooms = new HashMap<>();
    final ServerSocket serverSocket;
    final Timer timer = new Timer(true);
    public final Random random = new Random();

    static class Account {
        String name, pass;
        int id, xu = 100000, luong = 50, nv;
        byte[] item;
        List<String> bought = new ArrayList<>();
        Client online;
    }

    static class Room {
        int no, area, players = 8, map;
        String name = "";
        Client owner;
        Client[] seats = new Client[8];
        Match match;
    }

    static class Match {
        List<Client> in = new ArrayList<>();
        int turn, turns, windX, windY, boxX, boxY;
        boolean box, acted;
    }

    class Client implements Runnable {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        byte[] key;
        int curR, curW;
        Account account;
        Room room;
        int seat, x, y, hp;
        boolean ready, gift;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        String name() {
            return account == null ? "?" : account.name;
        }

        byte read() throws IOException {
            byte b = in.readByte();
            if (key == null) {
                return b;
            }
            b ^= key[curR];
            curR = (curR + 1) % key.length;
            return b;
        }

        void write(int b) throws IOException {
            if (key != null) {
                b ^= key[curW];
                curW = (curW + 1) % key.length;
            }
            out.write(b);
        }

        synchronized void send(int command, byte[] data) {
            try {
                write(command);
                write(data.length >> 8);
                write(data.length);
                for (byte b : data) {
                    write(b);
                }
                out.flush();
            } catch (IOException e) {
                // the client is gone; its reader ends it
            }
        }

        public void run() {
            try {
                while (true) {
                    byte command = read();
                    byte[] data = new byte[((read() & 0xFF) << 8) | (read() & 0xFF)];
                    for (int i = 0; i < data.length; i++) {
                        data[i] = read();
                    }
                    synchronized (GameServer.this) {
                        handle(this, command, new Fields(data));
                    }
                }
            } catch (IOException e) {
                synchronized (GameServer.this) {
                    leaveRoom(this);
                    if (account != null && account.online == this) {
                        account.online = null;
                    }
                }
            }
        }
    }

    // reads a frame's fields and keeps them for the printed line
    static class Fields {
        final DataInputStream in;
        final List<Object> read = new ArrayList<>();

        Fields(byte[] data) {
            in = new DataInputStream(new java.io.ByteArrayInputStream(data));
        }

        <T> T keep(T value) {
            read.add(value);
            return value;
        }

        byte b() throws IOException { return keep(in.readByte()); }
        short s() throws IOException { return keep(in.readShort()); }
        int i() throws IOException { return keep(in.readInt()); }
        boolean bool() throws IOException { return keep(in.readBoolean()); }
        String utf() throws IOException { return keep(in.readUTF()); }
    }

    // writes a frame's fields, big-endian, texts as a length and their UTF-8
    static class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Out b(int v) { bytes.write(v); return this; }
        Out s(int v) { return b(v >> 8).b(v); }
        Out i(int v) { return s(v >> 16).s(v); }
        Out utf(String v) {
            byte[] text = v.getBytes(StandardCharsets.UTF_8);
            s(text.length).bytes.writeBytes(text);
            return this;
        }
        byte[] data() { return bytes.toByteArray(); }
    }

    public GameServer(int port, String... args) throws IOException {
        boolean rooms = false;
        for (String arg : args) {
            if (arg.equals("-playing")) {
                rooms = true;
            } else if (rooms) {
                playing.add(arg);
            } else {
                Account a = new Account();
                a.name = arg.substring(0, arg.lastIndexOf(':'));
                a.pass = arg.substring(arg.lastIndexOf(':') + 1);
                a.id = 1001 + accounts.size();
                accounts.put(a.name, a);
            }
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    new Thread(new Client(serverSocket.accept())).start();
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        timer.cancel();
        serverSocket.close();
    }

    void text(Client c, String text) {
        c.send(45, new Out().utf(text).data());
    }

    void handle(Client c, byte command, Fields f) throws IOException {
        try {
            command(c, command, f);
        } finally {
            String line = c.name() + " " + command + " " + f.read;
            seen.add(line);
            System.out.println(line);
        }
    }

    void command(Client c, byte command, Fields f) throws IOException {
        if (command == -27) {
            byte[] raw = new byte[8];
            random.nextBytes(raw);
            Out key = new Out().b(raw.length);
            key.bytes.writeBytes(raw);
            c.send(-27, key.data());
            c.key = raw.clone();
            for (int i = 0; i < c.key.length - 1; i++) {
                c.key[i + 1] ^= c.key[i];
            }
            return;
        }
        if (command == 1) {
            login(c, f.utf(), f.utf(), f.utf());
            return;
        }
        if (c.account == null) {
            return;
        }
        Room r = c.room;
        Match m = r == null ? null : r.match;
        switch (command) {
            case 114 -> f.utf();
            case -3 -> buy(c, "nguyên liệu " + f.b() + "/" + f.b() + "/" + f.b() + " x" + f.b());
            case 72 -> buy(c, "vật phẩm " + f.b() + "/" + f.b() + " x" + f.b());
            case 68 -> c.account.item = new byte[]{f.b(), f.b(), f.b(), f.b(), f.b(), f.b(), f.b(), f.b()};
            case 69 -> c.account.nv = f.b();
            case 8 -> join(c, f.b(), f.b(), f.utf());
            case 54 -> { String name = f.utf(); if (r != null && r.owner == c) r.name = name; }
            case 56 -> { byte n = f.b(); if (r != null && r.owner == c) r.players = n; }
            case 75 -> { byte map = f.b(); if (r != null && r.owner == c) r.map = map; }
            case 15 -> leaveRoom(c);
            case 11 -> kick(c, f.i());
            case 16 -> c.ready = f.bool();
            case 20 -> start(c);
            case 22 -> {
                byte bullet = f.b();
                short x = f.s(), y = f.s(), angle = f.s();
                byte power = f.b();
                f.b();
                if (myTurn(c, m)) {
                    shot(c, m, bullet, x, y, angle, power);
                }
            }
            case 49 -> {
                if (myTurn(c, m)) {
                    nextTurn(r, m);
                }
            }
            case 53, 21 -> {
                short x = f.s(), y = f.s();
                if (m != null && m.in.contains(c)) {
                    c.x = x;
                    c.y = y;
                    toMatch(m, 21, new Out().b(c.seat).s(x).s(y).data());
                }
            }
            case 26 -> {
                byte item = f.b();
                if (m != null && m.in.contains(c)) {
                    toMatch(m, 26, new Out().b(c.seat).b(item).data());
                }
            }
            case -17 -> gift(c, f.b());
            default -> { }
        }
    }

    void login(Client c, String name, String pass, String version) {
        Account a = accounts.get(name);
        if (a == null || !a.pass.equals(pass)) {
            text(c, "Thông tin tài khoản hoặc mật khẩu không chính xác.");
        } else if (a.online != null && a.online != c) {
            text(c, "Bạn đang đăng nhập ở máy khác. Hãy thử đăng nhập lại.");
            text(a.online, "Có người đang đăng nhập vào tài khoản của bạn.");
        } else {
            c.account = a;
            a.online = c;
            c.send(3, new Out().i(a.id).i(a.xu).i(a.luong).b(a.nv).s(0).data());
        }
    }

    void buy(Client c, String what) {
        c.account.bought.add(what);
        text(c, "Giao dịch thành công. Xin cám ơn.");
    }

    void join(Client c, int no, int area, String pass) {
        String key = no + ":" + area;
        Room r = rooms.get(key);
        if (playing.contains(key) || (r != null && r.match != null)) {
            text(c, "Không thể vào do còn đang chơi.");
            return;
        }
        if (c.room != r || r == null) {
            leaveRoom(c);
            if (r == null) {
                r = new Room();
                r.no = no;
                r.area = area;
                rooms.put(key, r);
            }
            int seat = 0;
            while (seat < 8 && r.seats[seat] != null) {
                seat++;
            }
            if (seat == 8) {
                text(c, "Phòng đã đủ người.");
                return;
            }
            r.seats[seat] = c;
            c.room = r;
            c.seat = seat;
            c.ready = false;
            if (r.owner == null) {
                r.owner = c;
            } else {
                r.owner.send(12, new Out().b(seat).i(c.account.id).data());
            }
        }
        c.send(8, new Out().i(r.owner.account.id).data());
    }

    void leaveRoom(Client c) {
        Room r = c.room;
        if (r == null) {
            return;
        }
        r.seats[c.seat] = null;
        c.room = null;
        c.ready = false;
        if (r.match != null && r.match.in.remove(c)) {
            if (r.match.turn == c.seat && !r.match.acted) {
                nextTurn(r, r.match);
            }
            checkEnd(r);
        }
        if (r.owner == c) {
            r.owner = null;
            for (Client other : r.seats) {
                if (other != null && r.owner == null) {
                    r.owner = other;
                }
            }
        }
        if (r.owner == null) {
            rooms.remove(r.no + ":" + r.area);
        }
    }

    void kick(Client c, int id) {
        Room r = c.room;
        if (r == null || r.owner != c) {
            return;
        }
        for (Client other : r.seats) {
            if (other != null && other != c && other.account.id == id) {
                leaveRoom(other);
                text(other, "Bạn đã bị chủ phòng mời ra khỏi phòng.");
            }
        }
    }

    void start(Client c) {
        Room r = c.room;
        if (r == null || r.owner != c || r.match != null) {
            return;
        }
        Match m = new Match();
        boolean ready = true;
        for (Client other : r.seats) {
            if (other != null) {
                m.in.add(other);
                ready &= other == c || other.ready;
            }
        }
        if (!ready || m.in.size() < 2) {
            text(c, "Mọi người chưa sẵn sàng");
            return;
        }
        r.match = m;
        List<Integer> spots = new ArrayList<>(List.of(0, 1, 2, 3, 4, 5, 6, 7));
        Collections.shuffle(spots, random);
        Out fight = new Out().b(r.map).b(m.in.size()).s(0);
        for (Client seat : r.seats) {
            if (seat == null) {
                fight.s(-1);
            } else {
                seat.x = SPOT_X[spots.remove(0)];
                seat.y = SPOT_Y;
                seat.hp = 1000;
                fight.s(seat.x).s(seat.y).s(seat.hp);
            }
        }
        toMatch(m, 20, fight.data());
        m.windX = random.nextInt(7) - 3;
        m.windY = random.nextInt(7) - 3;
        toMatch(m, 25, new Out().b(m.windX).b(m.windY).data());
        m.box = true;
        m.boxX = SPOT_X[spots.get(random.nextInt(spots.size()))];
        m.boxY = SPOT_Y;
        toMatch(m, 89, new Out().b(0).i(1).utf("Hộp quà").i(0).b(0).s(m.boxX).s(m.boxY).data());
        m.turn = m.in.get(0).seat;
        toMatch(m, 24, new Out().b(m.turn).data());
    }

    boolean myTurn(Client c, Match m) {
        return m != null && m.in.contains(c) && m.turn == c.seat && !m.acted;
    }

    void toMatch(Match m, int command, byte[] data) {
        for (Client c : m.in) {
            c.send(command, data);
        }
    }

    // the shot flies tick by tick from the muzzle (trigonometry scaled by 1024, gravity and wind in
    // hundredths a tick); it ends on the first player or box it reaches, or off the map
    void shot(Client c, Match m, int bullet, int x, int y, int angle, int power) {
        double a = Math.toRadians(angle);
        int cos = (int) Math.round(Math.cos(a) * 1024), sin = (int) Math.round(Math.sin(a) * 1024);
        int px = x + (cos * 20 >> 10), py = y - 12 - (sin * 20 >> 10);
        int vx = cos * power >> 10, vy = -(sin * power >> 10);
        int ax = m.windX * WIND / 100, ay = m.windY * WIND / 100, sx = 0, sy = 0, sg = 0;
        flight:
        while (px > -200 && px < 1500 && py <= 500) {
            for (int step = 1; step <= 10; step++) {
                double qx = px + vx * step / 10.0, qy = py + vy * step / 10.0;
                if (m.box && Math.abs(qx - m.boxX - 5) <= 12 && Math.abs(qy - m.boxY) <= 12) {
                    m.box = false;
                    c.gift = true;
                    break flight;
                }
                for (Client p : m.in) {
                    if (p != c && p.hp > 0 && Math.abs(qx - p.x) <= 15 && Math.abs(qy - p.y + 12) <= 20) {
                        p.hp = Math.max(0, p.hp - DAMAGE);
                        toMatch(m, 51, new Out().b(p.seat).s(p.hp).data());
                        break flight;
                    }
                }
            }
            px += vx;
            py += vy;
            sx += ax;
            sy += ay;
            sg += GRAVITY;
            vx += sx / 100;
            vy += sy / 100 + sg / 100;
            sx %= 100;
            sy %= 100;
            sg %= 100;
        }
        nextTurn(c.room, m);
        checkEnd(c.room);
    }

    // about a second later the next seat still playing gets the turn
    void nextTurn(Room r, Match m) {
        m.acted = true;
        final int turns = ++m.turns;
        timer.schedule(new TimerTask() {
            public void run() {
                synchronized (GameServer.this) {
                    if (r.match != m || m.turns != turns) {
                        return;
                    }
                    for (int i = 1; i <= 8; i++) {
                        for (Client p : m.in) {
                            if (p.seat == (m.turn + i) % 8 && p.hp > 0) {
                                m.turn = p.seat;
                                m.acted = false;
                                toMatch(m, 24, new Out().b(m.turn).data());
                                return;
                            }
                        }
                    }
                }
            }
        }, 1000);
    }

    // one player left standing ends the match
    void checkEnd(Room r) {
        Match m = r.match;
        if (m == null || m.in.stream().filter(p -> p.hp > 0).count() > 1) {
            return;
        }
        r.match = null;
        toMatch(m, 50, new byte[0]);
        for (Client p : r.seats) {
            if (p != null) {
                p.ready = false;
            }
        }
    }

    static final String[] GIFTS = {"xu", "lượng", "điểm kinh nghiệm"};

    void gift(Client c, byte code) {
        if (code == -3) {
            c.send(-17, new Out().b(c.gift ? -1 : -2).data());
        } else if (c.gift && code >= 0 && code <= 5) {
            int amount = 10 * (1 + random.nextInt(50));
            String what = GIFTS[random.nextInt(GIFTS.length)];
            if (what.equals("xu")) {
                c.account.xu += amount;
            }
            text(c, "Bạn nhận được " + amount + " " + what + " từ hộp quà " + (code + 1) + ".");
            if (code == 5) {
                c.gift = false;
                c.send(-17, new Out().b(-2).data());
            }
        }
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Máy chủ giả lập đang nghe 127.0.0.1:" + server.port());
    }
}
