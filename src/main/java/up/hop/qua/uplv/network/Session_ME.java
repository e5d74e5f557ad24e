package up.hop.qua.uplv.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import up.hop.qua.uplv.player.MessageHandler;
import up.hop.qua.uplv.player.player;

public class Session_ME implements ISession {

    protected Session_ME instance = this;

    private final Sender sender = new Sender();
    public Thread sendThread;
    public Thread collectorThread;

    public boolean isCancel;
    public Thread initThread;
    private Socket socket;

    public boolean connected;
    public boolean connecting;
    public IMessageHandler messageHandler;
    public DataInputStream dis;
    private DataOutputStream dataOutput;

    public byte[] key = null;
    boolean getKeyComplete;
    private byte curW;
    private byte curR;

    public int sendByteCount;
    public int recvByteCount;
    private player player1;
    private MessageHandler playerMessageHandler;

    public Session_ME(player player) {
        this.player1 = player;
        playerMessageHandler = new MessageHandler(player1);
        setHandler(playerMessageHandler);
    }

    private void cleanNetwork() {
        key = null;
        curR = 0;
        curW = 0;
        try {
            connected = false;
            connecting = false;
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (dataOutput != null) {
                dataOutput.close();
                dataOutput = null;
            }
            if (dis != null) {
                dis.close();
                dis = null;
            }
            Session_ME.this.sendThread = null;
            collectorThread = null;
            System.gc();
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    private void doSendMessage(Message paramMessage) throws IOException {
        synchronized (this) {
            synchronized (this) {
                if (paramMessage == null) {
                    return;
                }
                byte[] arrayOfByte = paramMessage.getData();
                try {
                    if (this.getKeyComplete) {
                        this.dataOutput.writeByte(writeKey(paramMessage.command));
                    } else {
                        this.dataOutput.writeByte(paramMessage.command);
                    }
                    if (arrayOfByte != null) {
                        int i = arrayOfByte.length;
                        if (this.getKeyComplete) {
                            this.dataOutput.writeByte(writeKey((byte) (i >> 8)));
                            this.dataOutput.writeByte(writeKey((byte) (i & 0xFF)));
                        } else {
                            this.dataOutput.writeShort(i);
                        }
                        if (this.getKeyComplete) {
                            int j = 0;
                            while (j < arrayOfByte.length) {
                                arrayOfByte[j] = writeKey(arrayOfByte[j]);
                                j += 1;
                            }
                        }
                        this.dataOutput.write(arrayOfByte);
                        this.sendByteCount += (5 + arrayOfByte.length);
                    } else {
                        this.dataOutput.writeShort(0);
                        this.sendByteCount += 5;
                    }
                    Thread.sleep(10L);
                    this.dataOutput.flush();
                } catch (Exception localException) {
                }
            }
        }
    }

    public Session_ME gI() {
        return this.instance;
    }

    private byte readKey(byte paramByte) {
        byte[] arrayOfByte = this.key;
        byte b = (byte) (arrayOfByte[this.curR++] & 0xFF ^ paramByte & 0xFF);
        if (this.curR >= arrayOfByte.length) {
            this.curR %= arrayOfByte.length;
        }
        return b;
    }

    private byte writeKey(byte paramByte) {
        byte[] arrayOfByte = this.key;
        byte b = (byte) (arrayOfByte[this.curW++] & 0xFF ^ paramByte & 0xFF);
        if (this.curW >= arrayOfByte.length) {
            this.curW %= arrayOfByte.length;
        }
        return b;
    }

    @Override
    public void close() {
        cleanNetwork();
    }

    @Override
    public void connect(String paramString, int paramInt) {
        if ((this.connected) || (this.connecting)) {
            return;
        }
        this.getKeyComplete = false;
        this.socket = null;
        this.initThread = new Thread(new NetworkInit(paramString, paramInt));
        this.initThread.start();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void sendMessage(Message paramMessage) {
        this.sender.AddMessage(paramMessage);
    }

    @Override
    public void setHandler(IMessageHandler paramIMessageHandler) {
        messageHandler = paramIMessageHandler;
    }

    public class MessageCollector implements Runnable {
        private void getKey(Message arg3) throws IOException {
            byte b = arg3.reader().readByte();
            key = new byte[b];
            byte i = 0;
            while (i < b) {
                key[i] = arg3.reader().readByte();
                ++i;
            }
            i = 0;
            while (i < key.length - 1) {
                key[i + 1] = ((byte) (key[i + 1] ^ key[i]));
                ++i;
            }
            getKeyComplete = true;
        }

        private Message readMessage() throws Exception {
            byte usc = dis.readByte();
            if (getKeyComplete) {
                usc = readKey(usc);
            }
            int ss = 0;
            if (getKeyComplete) {
                byte[] bytetTemp = new byte[2];
                bytetTemp[0] = dis.readByte();
                bytetTemp[1] = dis.readByte();
                ss = ((readKey(bytetTemp[0]) & 0xFF) << 8) | (readKey(bytetTemp[1]) & 0xFF);
            } else {
                ss = dis.readUnsignedShort();
            }
            byte arrData[] = new byte[ss];
            int len = 0;
            int byteRead = 0;
            while ((len != -1) && (byteRead < ss)) {
                len = dis.read(arrData, byteRead, ss - byteRead);
                if (len > 0) {
                    byteRead += len;
                }
            }
            recvByteCount += byteRead + 5;
            if (getKeyComplete) {
                for (int i = 0; i < arrData.length; i++) {
                    arrData[i] = readKey(arrData[i]);
                }
            }
            Message msg = new Message(usc, arrData);
            return msg;

        }

        @Override
        public synchronized void run() {
            while (true) {
                Message ms = null;
                try {
                    ms = readMessage();
                } catch (Exception e) {
                }
                if (ms == null) {
                    break;
                }
                try {
                    if (ms.command == -27) {
                        getKey(ms);
                    } else {
                        playerMessageHandler.onMessage(ms);
                    }
                } catch (Exception e) {
                }
            }

            if (connected) {
                if (messageHandler != null) {
                    messageHandler.onDisconnected();
                }
                if (socket != null) {
                    cleanNetwork();
                }
            }
        }
    }

    public class NetworkInit implements Runnable {
        private final String host;
        private final int port;

        NetworkInit(String paramString, int paramInt) {
            this.host = paramString;
            this.port = paramInt;
        }

        public synchronized void doConnect(String ip, int port) throws IOException {
            Session_ME.this.socket = new Socket(ip, port);
            socket.setKeepAlive(true);
            dataOutput = new DataOutputStream(socket.getOutputStream());
            dis = new DataInputStream(socket.getInputStream());
            new Thread(sender).start();
            collectorThread = new Thread(new MessageCollector());
            collectorThread.start();
            doSendMessage(new Message((byte) -27));
            connecting = false;

            messageHandler.onConnectOK();

        }

        @Override
        public void run() {
            isCancel = false;
            // Gives up if the connection is still pending after 15 seconds
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(15000L);
                    } catch (InterruptedException localInterruptedException) {
                    }
                    if (connecting) {
                        try {
                            socket.close();
                        } catch (Exception localException) {
                        }
                        isCancel = true;
                        connecting = false;
                        connected = false;
                        messageHandler.onConnectionFail();
                        player1.reconnect();
                    }
                }
            }).start();
            connecting = true;
            Thread.currentThread().setPriority(1);
            connected = true;
            try {
                doConnect(host, port);
            } catch (Exception localException) {
            }
        }
    }

    private class Sender implements Runnable {
        private final List<Message> sendingMessage;

        private Sender() {
            this.sendingMessage = Collections.synchronizedList(new ArrayList<>());
        }

        public void AddMessage(Message paramMessage) {
            this.sendingMessage.add(paramMessage);
        }

        public void run() {
            while (connected) {
                try {
                    if (getKeyComplete) {
                        while (this.sendingMessage.size() > 0) {
                            doSendMessage(this.sendingMessage.get(0));
                            this.sendingMessage.remove(0);
                        }
                    }
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException localInterruptedException) {
                    }
                } catch (Exception localException) {
                    localException.printStackTrace();
                    return;
                }
            }
        }
    }
}
