package up.hop.qua.uplv.player;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import up.hop.qua.uplv.model.defaults;
import up.hop.qua.uplv.network.ISession;
import up.hop.qua.uplv.network.Message;
import up.hop.qua.uplv.network.Session_ME;

public class player {

	public player(String name, String pass, int index) {
		this.name = name;
		this.pass = pass;
		this.index = index;
	}

	public void setRoomx(room roomx) {
		this.roomx = roomx;
	}

	Session_ME session_me = new Session_ME(this);
	public ISession send = session_me.gI();
	public String name = "";
	public String pass = "";
	public int id = 0;
	public int xu = 0;
	public int luong = 0;
	public int clanId = 0;
	public int nv = 0;
	public short X = 0;
	public short Y = 0;
	public short HP = 0;
	public room roomx;
	public boolean insideRoom = false;
	public boolean isBoss = false;
	public boolean isNhayKey = false;
	public boolean wait = true;
	public int numShoot = 0;
	public int index = -1;
	public boolean isReconnect = false;
	public boolean daTrung = false;

	public void connect() {
		session_me.gI().connect(defaults.IPSV, defaults.port);
	}

	public void login(String user, String pass) throws IOException {
		delay();
		Message ms = new Message(1);
		DataOutputStream ds = ms.writer();
		ds.writeUTF(user);
		ds.writeUTF(pass);
		ds.writeUTF("2.2.3");
		ds.flush();
		send.sendMessage(ms);
		ms = new Message(114);
		ds = ms.writer();
		ds.writeUTF("ANDROID");
		ds.flush();
		send.sendMessage(ms);
	}

	public void loginDefault() throws IOException {
		delay();
		Message ms = new Message(1);
		DataOutputStream ds = ms.writer();
		ds.writeUTF(name);
		ds.writeUTF(pass);
		ds.writeUTF("2.2.3");
		ds.flush();
		send.sendMessage(ms);
		ms = new Message(114);
		ds = ms.writer();
		ds.writeUTF("ANDROID");
		ds.flush();
		send.sendMessage(ms);
	}

	public void roiBan() {
		try {
			Message ms = new Message(15);
			DataOutputStream ds = ms.writer();
			ds.flush();
			send.sendMessage(ms);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void resultLogin(boolean success) throws IOException {
		if (success) {
			new Thread() {
				public void run() {
					try {
						wait = true;
						sleep(6000);
						if (isBoss) {
							if (nv != 2) {
								choosePerson((byte) 2);
							}
							for (int i = 0; i < 10; i++) {
								Random r = new Random();
								int loca = r.nextInt(room.nguyenLieuID.length);
								byte id = room.nguyenLieuID[loca];
								buyNguyenLieu(id, (byte) 5);
								sleep(500);
							}
						}

						wait = false;
						if (isReconnect) {
							isReconnect = false;
							joinRoom(0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		roomx.checkResultLogin(this, success);
	}

	public void showLog(String text) {
		room.showLog(text);
	}

	public void buyItem(byte idItem, byte num) throws IOException {
		delay();
		Message ms = new Message(72);
		DataOutputStream ds = ms.writer();
		ds.writeByte(0);
		ds.writeByte(idItem);
		ds.writeByte(num);
		ds.flush();
		send.sendMessage(ms);
	}

	public void buyNguyenLieu(byte idItem, byte num) throws IOException {
		delay();
		Message ms = new Message(-3);
		DataOutputStream ds = ms.writer();
		ds.writeByte(1);
		ds.writeByte(0);
		ds.writeByte(idItem);
		ds.writeByte(num);
		ds.flush();
		send.sendMessage(ms);
	}

	public void startGame(int vt) throws Exception {
		Calendar today = Calendar.getInstance();
		roomx.timeStart = today.getTimeInMillis();
		setItem((byte) 0, (byte) 0, (byte) 1, (byte) 1);
		delay();
		Message ms = new Message(20);
		DataOutputStream ds = ms.writer();
		ds.flush();
		send.sendMessage(ms);
	}

	public void setItem(byte vt, byte type, byte amount, byte typeItem)
			throws Exception {
		delay();
		Message ms = new Message(68);
		DataOutputStream ds = ms.writer();
		ds.writeByte(vt);
		ds.writeByte(type);
		ds.writeByte(amount);
		ds.writeByte(typeItem);
		ds.writeByte(-2);
		ds.writeByte(-2);
		ds.writeByte(-2);
		ds.writeByte(-2);
		ds.flush();
		send.sendMessage(ms);
	}

	public void setMap(byte id) throws IOException {
		delay();
		Message ms = new Message(75);
		DataOutputStream ds = ms.writer();
		ds.writeByte(id);
		ds.flush();
		send.sendMessage(ms);
	}

	public void joinRoom(int vt) throws Exception {
		delay();
		Message ms = new Message(8);
		DataOutputStream ds = ms.writer();
		ds.writeByte(roomx.room);
		ds.writeByte(roomx.area);
		ds.writeUTF(roomx.passRoom);
		ds.flush();
		send.sendMessage(ms);
	}

	public void setNameRoom(String name) throws IOException {
		delay();
		Message ms = new Message(54);
		DataOutputStream ds = ms.writer();
		ds.writeUTF(name);
		ds.flush();
		send.sendMessage(ms);
	}

	public void setNumPlayer(byte num) throws IOException {
		delay();
		Message ms = new Message(56);
		DataOutputStream ds = ms.writer();
		ds.writeByte(num);
		ds.flush();
		send.sendMessage(ms);
	}

	public void kick(int id) throws IOException {
		delay();
		Message ms = new Message(11);
		DataOutputStream ds = ms.writer();
		ds.writeInt(id);
		ds.flush();
		send.sendMessage(ms);
	}

	public void shoot(Message mss) throws IOException {
	}

	public void run(Short x, Short y) throws IOException {
		delay();
		Message ms = new Message(53);
		DataOutputStream ds = ms.writer();
		ds.writeShort(x);
		ds.writeShort(y);
		ds.flush();
		send.sendMessage(ms);
	}

	public void choosePerson(byte nv) throws IOException {
		delay();
		Message ms = new Message(69);
		DataOutputStream ds = ms.writer();
		ds.writeByte(nv);
		ds.flush();
		send.sendMessage(ms);
	}

	public void next() throws IOException {
		delay();
		Message ms = new Message(49);
		DataOutputStream ds = ms.writer();
		ds.flush();
		send.sendMessage(ms);
	}

	public void ready() throws Exception {
		setItem((byte) 0, (byte) 0, (byte) 1, (byte) 1);
		delay();

		Message ms = new Message(16);
		DataOutputStream ds = ms.writer();
		ds.writeBoolean(true);
		ds.flush();
		send.sendMessage(ms);
	}

	public void viewInforPlayer(int id) throws IOException {
		delay();
		Message ms = new Message(34);
		DataOutputStream ds = ms.writer();
		ds.writeInt(id);
		ds.flush();
		send.sendMessage(ms);
	}

	public void checkMSS(String message) throws Exception {
		showLog(message);
		if (isBoss) {
			if (message.equals("Không thể vào do còn đang chơi.")) {
				roomx.findNextRoom();
			}
			if (message.contains("Chỉ cho phép chơi")) {
				roomx.findNextRoom();
			}
		}
		if (message.equals("Thông tin tài khoản hoặc mật khẩu không chính xác.")
				|| message
						.equals("Bạn đang đăng nhập ở máy khác. Hãy thử đăng nhập lại.")
				|| message.equals("Vui lòng đăng nhập lại sau ít phút")) {
			resultLogin(false);
		}
	}

	public void outRoom() throws IOException {
		delay();
		Message ms = new Message(15);
		DataOutputStream ds = ms.writer();
		ds.flush();
		send.sendMessage(ms);
	}

	int angle;
	int power;
	int idBull;

	public void setShootWait(int angle, int power, int idBull) {
		this.angle = angle;
		this.power = power;
		this.idBull = idBull;
	}

	public void shootWait() {
		shoot(angle, power, idBull);
	}

	public void shoot(int angle, int power, int idBull) {
		try {
			delay();
			Message ms = new Message(22);
			DataOutputStream ds = ms.writer();
			ds.writeByte(idBull);
			ds.writeShort(X);
			ds.writeShort(Y);
			ds.writeShort(angle);
			ds.writeByte(power);
			ds.writeByte(1);
			ds.flush();
			send.sendMessage(ms);
			if (idBull == 5) {
				X = (short) (defaults.midX + 1);
				Y = (short) defaults.midY;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void useItem(byte item) throws IOException, InterruptedException {
		delay();
		Message ms = new Message(26);
		DataOutputStream ds = ms.writer();
		ds.writeByte(item);
		ds.flush();
		send.sendMessage(ms);
	}

	public void setXY(int x, int y) throws IOException, InterruptedException {
		try {
			X = (short) x;
			Y = (short) y;
			delay();
			Message ms = new Message(21);
			DataOutputStream ds = ms.writer();
			ds.writeShort(x);
			ds.writeShort(y);
			ds.flush();
			send.sendMessage(ms);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void destroy() {
		session_me.gI().close();
		name = "";
		pass = "";
		id = 0;
		xu = 0;
		luong = 0;
		clanId = 0;
		nv = 0;
		X = 0;
		Y = 0;
		HP = 0;
		roomx = null;
		insideRoom = false;
		isBoss = false;
		isNhayKey = false;
		wait = true;
		numShoot = 0;
	}

	public void delay() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void die() throws Exception {
		showLog(name + " tự sát tại: " + X + " " + Y);
		if (X < 240) {
			if (Math.abs(X - defaults.listXdie[0]) < 60) {
				setXY(defaults.listXdie[0], defaults.listYdie[0]);
				next();
			} else {
				setXY(X - 60, Y);
				next();
			}
		} else {
			if (Math.abs(X - defaults.listXdie[1]) < 60) {
				setXY(defaults.listXdie[1], defaults.listYdie[1]);
				next();
			} else {
				setXY(X + 60, Y);
				next();
			}
		}

	}

	public void reconnect() {
		isReconnect = true;
		connect();
	}

	public void guiNhanQua(int idQua) throws IOException {
		showLog("Gửi nhận quà: " + idQua);
		if (idQua == -3) {
			Message ms = new Message(-17);
			DataOutputStream ds = ms.writer();
			ds.writeByte(-3);
			ds.flush();
			send.sendMessage(ms);
		} else if (idQua == -1) {
			Message ms = new Message(-17);
			DataOutputStream ds = ms.writer();
			ds.writeByte(0);
			ds.flush();
			send.sendMessage(ms);
			ms = new Message(-17);
			ds = ms.writer();
			ds.writeByte(1);
			ds.flush();
			send.sendMessage(ms);
			ms = new Message(-17);
			ds = ms.writer();
			ds.writeByte(2);
			ds.flush();
			send.sendMessage(ms);
			ms = new Message(-17);
			ds = ms.writer();
			ds.writeByte(3);
			ds.flush();
			send.sendMessage(ms);
			ms = new Message(-17);
			ds = ms.writer();
			ds.writeByte(4);
			ds.flush();
			send.sendMessage(ms);
			ms = new Message(-17);
			ds = ms.writer();
			ds.writeByte(5);
			ds.flush();
			send.sendMessage(ms);
		} else if (idQua == -2) {
			roomx.timeQua = System.currentTimeMillis();
		}
	}
}
