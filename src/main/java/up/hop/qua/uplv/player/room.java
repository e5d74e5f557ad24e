package up.hop.qua.uplv.player;

import com.meltalor.yjrrtt.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import up.hop.qua.uplv.model.defaults;
import up.hop.qua.uplv.model.stepCode;
import up.hop.qua.uplv.network.Message;

public class room {

    static int delayTime = 20005;

    static byte[] nguyenLieuID = new byte[]{62, 63, 65, 66, 67, 68};
    static int nowStep = 0;
    public static String log = "";

    static short xHopQua = 0;
    static short yHopQua = 0;
    public static int luc = 10;
    public static int goc = 31;

    public static int gioX = 0, gioY = 0;
    static int msg = 80, trongLuc = 60;

    public String nameRoom = "";
    public String passRoom = "";
    public byte room = 0;
    public byte area = 0;
    public player[] listPlayer;
    public boolean started = false;
    public long timeStart = 0;
    public long timeQua = 0;
    public long timeEND = 0;
    public Thread luongDieuKhien;
    private Thread luongKhoiDongLai;

    public room(String nameRoom, String passRoom, byte room, byte area, player[] listPlayer) {
        setNowStep(stepCode.CONNECT);
        setLuongDieuKhien();
        this.nameRoom = nameRoom;
        this.passRoom = passRoom;
        this.room = room;
        this.area = area;
        this.listPlayer = listPlayer;
        for (int i = 0; i < 2; i++) {
            this.listPlayer[i].setRoomx(this);
            this.listPlayer[i].connect();
        }
        this.listPlayer[0].isBoss = true;
        this.listPlayer[1].isNhayKey = true;
    }

    private void setLuongDieuKhien() {
        if (luongDieuKhien != null) {
            luongDieuKhien.interrupt();
        }
        luongDieuKhien = new Thread() {
            @Override
            public void run() {
                timeEND = System.currentTimeMillis();
                timeQua = timeEND;
                while (true) {
                    try {
                        Thread.sleep(30000);
                        long now = System.currentTimeMillis();
                        if (now - timeEND > 61000) {
                            timeEND = now;
                            timeQua = timeEND;
                            MainActivity.jFrameMain.callStop();
                            Thread.sleep(33000);
                            MainActivity.jFrameMain.callStart();
                            break;
                        }
                    } catch (InterruptedException ex) {
                        break;
                    }
                }
            }
        };

        if (luongKhoiDongLai != null) {
            luongKhoiDongLai.interrupt();
        }
        luongKhoiDongLai = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3600000 * 24);
                    MainActivity.jFrameMain.callStop();
                    Thread.sleep(5000);
                    MainActivity.jFrameMain.callStart();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    public void setNowStep(int step) {
        nowStep = step;
    }

    public void start() throws Exception {
        luongDieuKhien.start();
        luongKhoiDongLai.start();
        setNowStep(stepCode.KEYLOGIN);
        listPlayer[0].loginDefault();
        listPlayer[1].loginDefault();
        new Thread() {
            @Override
            public void run() {
                try {
                    do {
                        Thread.sleep(500);
                    } while (listPlayer[0].wait);
                    setNowStep(stepCode.FINDKEY);
                    listPlayer[0].joinRoom(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void checkResultLogin(player player, boolean result) throws IOException {
        if (!result) {
            showLog(player.name + ": đăng nhập thất bại!");
        }
    }

    public void checkFightInfo(player player, Message message) throws InterruptedException, IOException {
        started = true;
        message.reader().readByte();
        message.reader().readByte();
        message.reader().readShort();
        for (int i = 0; i < 8; i++) {
            short x = message.reader().readShort();
            // -1 marks an empty slot
            if (x != -1) {
                listPlayer[i].X = x;
                listPlayer[i].Y = message.reader().readShort();
                listPlayer[i].HP = message.reader().readShort();
            }
        }
    }

    public void checkKick(player player, Message message) throws IOException {
        message.reader().readByte();
        int idKick = message.reader().readInt();
        if (listPlayer[1].id != idKick && 14807346 != idKick) {
            try {
                listPlayer[0].kick(idKick);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void nextRoom() {
        area++;
        if (area > 28) {
            room++;
            area = 0;
        }
    }

    public void findNextRoom() throws Exception {
        setNowStep(stepCode.FINDKEY);
        nextRoom();
        showLog("Key đã có người chơi, đang nhảy sang p" + room + " kv" + area);
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                    listPlayer[0].joinRoom(2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    public static synchronized void showLog(String s) {
        log = s + "\n" + log;
        if (log.length() > 3000) {
            log = log.substring(0, 2999);
        }
    }

    public void checkBossKey(player player, Message message) throws Exception {
        int idBoss = message.reader().readInt();
        if (idBoss != listPlayer[0].id) {
            listPlayer[0].outRoom();
            Thread.sleep(2500);
            nextRoom();
            Thread.sleep(3000);
            listPlayer[0].joinRoom(3);
        } else {
            listPlayer[0].showLog("Đã tìm thấy phòng: " + room + " " + area);
            if (!nameRoom.equals("")) {
                listPlayer[0].setNameRoom(nameRoom);
            }
            listPlayer[0].setNumPlayer((byte) 2);
            listPlayer[0].setMap((byte) 3);
            joinFullRoom();
        }
    }

    public void joinFullRoom() throws Exception {
        setNowStep(stepCode.MEMJOINHROOM);
        new Thread() {
            @Override
            public void run() {
                try {
                    do {
                        Thread.sleep(500);
                    } while (listPlayer[1].wait);
                    listPlayer[1].joinRoom(4);
                    Thread.sleep(7000);
                    listPlayer[0].startGame(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void shoot(player player, byte t) throws Exception {
        listPlayer[0].showLog("Turn của: " + t);
        final player pl = listPlayer[t];
        pl.numShoot++;
        if (pl.isNhayKey) {
            final Calendar rightNow = Calendar.getInstance();
            if (rightNow.getTimeInMillis() - timeStart < 13500) {
                if (pl.numShoot == 1) {
                    pl.useItem((byte) 1);
                    Thread.sleep(1000);
                    for (int i = 0; i < defaults.listXsb.length; i++) {
                        if (defaults.listXsb[i] == pl.X) {
                            pl.shoot(defaults.gocsb[i], defaults.lucsb[i], 5);
                            break;
                        }
                    }
                } else {
                    pl.next();
                }
            } else {
                pl.showLog("Rời bàn");
                pl.roiBan();
            }
        } else {
            if (pl.numShoot > 3 && xHopQua != 0) {
                for (int i = 90; i > 31; i--) {
                    for (int j = 30; j > 9; j--) {
                        int x = listPlayer[0].X + (cos(i) * 20 >> 10);
                        int y = listPlayer[0].Y - 12 - (sin(i) * 20 >> 10);
                        int vx = cos(i) * j >> 10;
                        int vy = -(sin(i) * j >> 10);
                        if (bullet(x, y, vx, vy, msg, trongLuc)) {
                            luc = j;
                            goc = i;
                            pl.shoot(goc, luc, 2);
                            xHopQua = 0;
                            yHopQua = 0;
                            return;
                        }
                    }
                }
                for (int i = 91; i < 150; i++) {
                    for (int j = 30; j > 9; j--) {
                        int x = listPlayer[0].X + (cos(i) * 20 >> 10);
                        int y = listPlayer[0].Y - 12 - (sin(i) * 20 >> 10);
                        int vx = cos(i) * j >> 10;
                        int vy = -(sin(i) * j >> 10);
                        if (bullet(x, y, vx, vy, msg, trongLuc)) {
                            luc = j;
                            goc = i;
                            pl.shoot(goc, luc, 2);
                            xHopQua = 0;
                            yHopQua = 0;
                            return;
                        }
                    }
                }
            }
            if (pl.numShoot < 2) {
                pl.next();
            } else if (!pl.daTrung) {
                if (pl.X < 350) {
                    pl.shoot(8, 30, 2);
                } else {
                    pl.shoot(172, 30, 2);
                }
            } else {
                pl.showLog("Trúng rồi");
                pl.next();
            }
        }
    }

    public void updateXY(player player, Message message) throws IOException {
        byte id = message.reader().readByte();
        short x = message.reader().readShort();
        short y = message.reader().readShort();
        listPlayer[id].X = x;
        listPlayer[id].Y = y;
    }

    public void returnUseItem(player player, Message message) throws IOException {
        byte user = message.reader().readByte();
        message.reader().readByte();
    }

    public void endGame() throws Exception {
        setNowStep(stepCode.ENDGAME);
        resetGame();
        Calendar rightNow = Calendar.getInstance();
        timeEND = rightNow.getTimeInMillis();
        xHopQua = 0;
        yHopQua = 0;
        int h = rightNow.get(Calendar.HOUR_OF_DAY);
        int m = rightNow.get(Calendar.MINUTE);
        int s = rightNow.get(Calendar.SECOND);
        listPlayer[0].setNumPlayer((byte) 2);
        listPlayer[0].setMap((byte) 3);
        listPlayer[0].showLog("Kết thúc ván lúc " + h + ":" + m + ":" + s + " | Số giây: " + (rightNow.getTimeInMillis() - timeStart) / 1000);
        started = false;
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                    listPlayer[0].guiNhanQua(-3);
                    Thread.sleep(7000);
                    listPlayer[1].joinRoom(5);
                    started = true;
                    long delta = System.currentTimeMillis() - timeQua;
                    if (delta < delayTime) {
                        Thread.sleep(delayTime - delta);
                    } else {
                        Thread.sleep(5000);
                    }
                    listPlayer[0].startGame(1);
                } catch (Exception ex) {
                    Logger.getLogger(room.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.start();
        setNowStep(stepCode.RESTART);
    }

    public void resetGame() {
        started = false;
        for (int to = 0; to < 2; to++) {
            listPlayer[to].numShoot = 0;
            listPlayer[to].X = 0;
            listPlayer[to].Y = 0;
            listPlayer[to].HP = 0;
            listPlayer[to].daTrung = false;
        }
    }

    public void updateHP(player player, Message message) throws Exception {
        byte id = message.reader().readByte();
        player.daTrung = true;
        player.showLog("Dính đạnnnnnn " + id);
        listPlayer[id].HP = message.reader().readShort();
    }

    public String laySTTcuoi(final String s) {
        Pattern p = Pattern.compile("-?\\d+");
        Matcher m = p.matcher(s);
        String g = "";
        while (m.find()) {
            g = m.group();
        }
        return g;
    }

    public void setPlayerWait(Message message) throws Exception {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    listPlayer[1].ready();
                    setNowStep(stepCode.STARTGAME);
                    long delta = System.currentTimeMillis() - timeQua;
                    if (delta < delayTime) {
                        Thread.sleep(delayTime - delta);
                    } else {
                        Thread.sleep(5000);
                    }
                    started = true;
                    listPlayer[0].startGame(2);
                    listPlayer[0].showLog("Gửi lệnh bắt đầu.");
                } catch (Exception ex) {
                    Logger.getLogger(room.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.start();
    }

    public void xuLyNGoaiLe(player player, String text) throws Exception {
        player.showLog(player.name + ": " + text);
        if (text.contains("Vui lòng chờ người đang mở quà.")) {
            return;
        }
        if (text.contains("Bạn đã mua hết số lượng cho phép.")) {
            return;
        }
        if (text.contains("Bạn không đủ tiền để mua vật phẩm.")) {
            return;
        }
        if (text.contains("Giao dịch thành công. Xin cám ơn.")) {
            return;
        }
        if (text.contains("Từ 23h đến 3h không thể mua nguyên liệu.")) {
            return;
        }
        if (player.isBoss) {
            if (text.equals("Không thể vào do còn đang chơi.") || text.contains("Chỉ cho phép chơi") || text.equals("Không đủ tiền cược.") || text.contains("Không tìm thấy khu vực này")) {
                findNextRoom();
                return;
            } else if (text.equals("Mọi người chưa sẵn sàng")) {
                listPlayer[1].joinRoom(6);
                return;
            }
        } else if (text.equals("Không thể vào do còn đang chơi.") || text.contains("Chỉ cho phép chơi") || text.equals("Không đủ tiền cược.") || text.contains("Không tìm thấy khu vực này")) {
            player.joinRoom(7);
            player.showLog(player.name + ": không thể vào phòng, vui lòng thoát vào lại.");
            return;
        }
        switch (text) {
            case "Thông tin tài khoản hoặc mật khẩu không chính xác.":
            case "Bạn đang đăng nhập ở máy khác. Hãy thử đăng nhập lại.":
            case "Vui lòng đăng nhập lại sau ít phút":
                player.resultLogin(false);
                return;
        }
        switch (nowStep) {
            case stepCode.CONNECT:
                for (int i = 0; i < 8; i++) {
                    listPlayer[i].connect();
                }
                break;
            case stepCode.KEYLOGIN:
                if (player == listPlayer[1]) {
                    // retry with the next numbered account name
                    String name = player.name;
                    int stt = Integer.parseInt(laySTTcuoi(name));
                    String nameNew = name.substring(0, name.length() - String.valueOf(stt).length()) + (stt + 1);
                    player r = new player(nameNew, player.pass, (byte) 7);
                    r.setRoomx(this);
                    r.isNhayKey = true;
                    r.connect();
                    r.loginDefault();
                    listPlayer[1] = r;
                    showLog("Nick nhảy key bị lỗi!");
                } else {
                    player.loginDefault();
                }
                break;
            case stepCode.FINDKEY:
                if (player.isBoss) {
                    findNextRoom();
                }
                break;
            case stepCode.MEMJOINHROOM:
                if (!player.isBoss) {
                    player.joinRoom(8);
                }
                break;
            case stepCode.STARTGAME:
                if (player.isBoss) {
                    listPlayer[1].ready();
                    showLog("Bắt đầu bị lỗi, đang cố bắt đầu lại.");
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                long delta = System.currentTimeMillis() - timeQua;
                                if (delta < delayTime) {
                                    Thread.sleep(delayTime - delta);
                                } else {
                                    Thread.sleep(5000);
                                }
                                started = true;
                                listPlayer[0].startGame(3);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
                break;
            case stepCode.ENDGAME:
                if (player.isBoss) {
                    showLog("Chuẩn bị ván mới thất bại! " + "đang đổi nhảy key");
                    endGame();
                }
                break;
            case stepCode.RESTART:
                if (player.isBoss) {
                    listPlayer[1].ready();
                    showLog("Bắt đầu ván bị lỗi, đang cố bắt đầu lại.");
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                long delta = System.currentTimeMillis() - timeQua;
                                if (delta < delayTime) {
                                    Thread.sleep(delayTime - delta);
                                } else {
                                    Thread.sleep(5000);
                                }
                                started = true;
                                listPlayer[0].startGame(4);
                            } catch (Exception ex) {
                                Logger.getLogger(room.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }.start();
                }
                break;
            case stepCode.DOINGUOICHOI:
                endGame();
                break;
        }
    }

    public void killRoom() {
        for (Thread t : new Thread[]{luongDieuKhien, luongKhoiDongLai}) {
            if (t != Thread.currentThread()) {
                t.interrupt();
            }
        }
        for (int i = 0; i < 8; i++) {
            if (listPlayer[i] != null) {
                listPlayer[i].destroy();
            }
        }
        nowStep = stepCode.CONNECT;
        log = "";
        nameRoom = "";
        passRoom = "";
        room = 0;
        area = 0;
        listPlayer = null;
        started = false;
        timeStart = 0;
        timeEND = 0;
        timeQua = 0;
        xHopQua = 0;
        yHopQua = 0;
    }

    public void hopQuaTrongTran(Message message) throws IOException {
        message.reader().readByte();
        message.reader().readInt();
        message.reader().readUTF();
        message.reader().readInt();
        message.reader().readByte();
        xHopQua = message.reader().readShort();
        yHopQua = message.reader().readShort();
    }

    // sine of 0..90 degrees, scaled by 1024
    private static short[] sinData = new short[]{0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};
    private static short[] cosData = new short[91];
    private static int[] tanData = new int[91];

    public static final int sin(int arg) {
        if ((arg = toArg0_360(arg)) >= 0 && arg < 90) {
            return sinData[arg];
        }
        if (arg >= 90 && arg < 180) {
            return sinData[180 - arg];
        }
        if (arg >= 180 && arg < 270) {
            return -sinData[arg - 180];
        }
        return -sinData[360 - arg];
    }

    public static final int cos(int arg) {
        if ((arg = toArg0_360(arg)) >= 0 && arg < 90) {
            return cosData[arg];
        }
        if (arg >= 90 && arg < 180) {
            return -cosData[180 - arg];
        }
        if (arg >= 180 && arg < 270) {
            return -cosData[arg - 180];
        }
        return cosData[360 - arg];
    }

    public static final int toArg0_360(int arg) {
        if (arg >= 360) {
            arg -= 360;
        }
        return (arg < 0) ? (arg + 360) : arg;
    }

    static {
        for (int i = 0; i <= 90; ++i) {
            cosData[i] = sinData[90 - i];
            if (cosData[i] == 0) {
                tanData[i] = Integer.MAX_VALUE;
            } else {
                tanData[i] = (sinData[i] << 10) / cosData[i];
            }
        }
    }

    public static boolean bullet(int X, int Y, int vx, int vy, int msg, int g) {
        boolean vaCham = false;
        int ax100 = gioX * msg / 100, ay100 = gioY * msg / 100;
        int g100 = g;
        short vxTemp = 0, vyTemp = 0, vyTemp2 = 0;
        ArrayList XArray = new ArrayList(), YArray = new ArrayList();
        boolean isMaxY = false;
        while (true) {
            XArray.add((short) X);
            YArray.add((short) Y);
            if (X < -200 || X > 1500 || Y > 500) {
                break;
            }
            int preX = X, preY = Y;
            X += vx;
            Y += vy;
            int[] XYVC;
            if ((XYVC = getCollisionPoint(preX, preY, X, Y)) != null) {
                vaCham = true;
                X = XYVC[0];
                Y = XYVC[1];
                XArray.add((short) X);
                YArray.add((short) Y);
                break;
            }
            vxTemp += Math.abs(ax100);
            vyTemp += Math.abs(ay100);
            vyTemp2 += g100;
            if (Math.abs(vxTemp) >= 100) {
                if (ax100 > 0) {
                    vx += vxTemp / 100;
                } else {
                    vx -= vxTemp / 100;
                }
                vxTemp %= 100;
            }
            if (Math.abs(vyTemp) >= 100) {
                if (ay100 > 0) {
                    vy += vyTemp / 100;
                } else {
                    vy -= vyTemp / 100;
                }
                vyTemp %= 100;
            }
            if (Math.abs(vyTemp2) >= 100) {
                vy += vyTemp2 / 100;
                vyTemp2 %= 100;
            }
            if (vy > 0 && isMaxY == false) {
                isMaxY = true;
            }
        }
        return vaCham;
    }

    public static void setGio(int x, int y) {
        gioX = x;
        gioY = y;
    }

    public static int[] getCollisionPoint(int X1, int Y1, int X2, int Y2) {
        int X = X1;
        int Y = Y1;
        int Dx = X2 - X1;
        int Dy = Y2 - Y1;
        int k1, k2;
        byte x_unit = 0, y_unit = 0;
        byte x_unit2 = 0, y_unit2 = 0;
        if (Dx < 0) {
            x_unit2 = x_unit = -1;
        } else if (Dx > 0) {
            x_unit2 = x_unit = 1;
        }
        if (Dy < 0) {
            y_unit2 = y_unit = -1;
        } else if (Dy > 0) {
            y_unit2 = y_unit = 1;
        }
        if ((k1 = Math.abs(Dx)) > (k2 = Math.abs(Dy))) {
            y_unit2 = 0;
        } else {
            k1 = Math.abs(Dy);
            k2 = Math.abs(Dx);
            x_unit2 = 0;
        }
        int k = k1 >> 1;
        for (int i = 0; i <= k1; i++) {
            if (isCollision(X, Y)) {
                return new int[]{X, Y};
            }
            if ((k += k2) >= k1) {
                k -= k1;
                X += x_unit;
                Y += y_unit;
            } else {
                X += x_unit2;
                Y += y_unit2;
            }
        }
        return null;
    }

    public static boolean isCollision(int X, int Y) {
        return inRegion(X, Y, xHopQua - 5, yHopQua - 10, 20, 20);
    }

    public static boolean inRegion(int x, int y, int x0, int y0, int w, int h) {
        return x >= x0 && x < x0 + w && y >= y0 && y < y0 + h;
    }

}
