package up.hop.qua.uplv.player;

import up.hop.qua.uplv.network.IMessageHandler;
import up.hop.qua.uplv.network.Message;

public class MessageHandler implements IMessageHandler {

	public MessageHandler(player player) {
		this.owner = player;
	}

	private player owner;

	public void onConnectOK() {
		owner.showLog(owner.name + ": đã kết nối");
	}

	public void onConnectionFail() {
		owner.showLog(owner.name + ": kết nối thất bại");
	}

	public void onDisconnected() {
		owner.showLog(owner.name + ": mất kết nối");
	}

	public synchronized void onMessage(Message mss) {
		if (mss == null) {
			return;
		}
		try {
			switch (mss.command) {
			case -17:
				byte code = mss.reader().readByte();
				owner.guiNhanQua(code);
				break;
			case 10:
				owner.roomx.xuLyNGoaiLe(owner, mss.reader().readUTF());
				break;
			case 45:
				owner.roomx.xuLyNGoaiLe(owner, mss.reader().readUTF());
				break;
			case 89:
				if (owner.isBoss) {
					owner.roomx.hopQuaTrongTran(mss);
				}
				break;
			case 3:
				owner.id = mss.reader().readInt();
				owner.xu = mss.reader().readInt();
				owner.luong = mss.reader().readInt();
				owner.nv = mss.reader().readByte();
				owner.clanId = mss.reader().readShort();
				String[] nv = { "Gunner", "Miss 6", "Electician", "King Kong",
						"Rocketer", "Grannos", "Chicky", "Tarzan", "Apache",
						"Magenta" };
				String st = "Name: " + owner.name + " ID: " + owner.id
						+ " xu: " + owner.xu + " lượng: " + owner.luong
						+ " nv: " + nv[owner.nv] + " clanID: " + owner.clanId;
				owner.showLog(st);
				owner.resultLogin(true);
				break;
			case 4:
				if (owner.isBoss) {
					owner.roomx.xuLyNGoaiLe(owner, mss.reader().readUTF());
				}
				break;
			case 8:
				owner.insideRoom = true;
				if (owner.isNhayKey) {
					owner.roomx.setPlayerWait(mss);
				}
				if (owner.isBoss) {
					owner.roomx.checkBossKey(owner, mss);
				}
				break;
			case 12:
				if (owner.isBoss) {
					owner.roomx.checkKick(owner, mss);
				}
				break;
			case 50:
				if (owner.isBoss) {
					owner.roomx.endGame();
				}
				break;
			case 25:
				if (owner.isBoss) {
					byte gioX = mss.reader().readByte();
					byte gioY = mss.reader().readByte();
					owner.roomx.setGio(gioX, gioY);
				}
				break;
			case 20:
				if (owner.isBoss) {
					owner.roomx.checkFightInfo(owner, mss);
				}
				break;
			case 24:
				if (owner.isBoss) {
					byte vt = mss.reader().readByte();
					owner.roomx.shoot(owner, vt);
				}
				break;
			case 53:
			case 21:
				if (owner.isBoss) {
					owner.roomx.updateXY(owner, mss);
				}
				break;
			case 51:
				if (owner.isBoss) {
					owner.roomx.updateHP(owner, mss);
				}
				break;
			case 26:
				if (owner.isBoss) {
					owner.roomx.returnUseItem(owner, mss);
				}
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
