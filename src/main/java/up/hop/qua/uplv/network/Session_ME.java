/*
 * TCP client session owned by one player. connect starts a thread that opens the socket, starts a
 * sender loop and a reader loop, and sends a command -27 request in plain form. When the reader
 * gets the -27 reply it installs a key, and from then on every frame byte in both directions is
 * XORed with that key, with separate rolling positions for reading and writing. Outgoing messages
 * wait in the Sender queue until the key is known. Incoming messages go to a MessageHandler built
 * for the owner, and cleanNetwork resets key, positions and streams.
 */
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

    /**
     * Always this session; gI simply returns it.
     */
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

    /**
     * Stays null until getKey runs; readKey and writeKey index into it, so they may only run once
     * getKeyComplete is true.
     */
    public byte[] key = null;
    boolean getKeyComplete;
    /**
     * Independent positions into key for each direction, so outgoing bytes never shift the phase
     * used to decode incoming ones.
     */
    private byte curW;
    private byte curR;

    public int sendByteCount;
    public int recvByteCount;
    private player owner;
    private MessageHandler playerMessageHandler;

    /**
     * The reader loop hands messages to playerMessageHandler directly, so a later setHandler
     * changes only the connect, failure and disconnect callbacks.
     */
    public Session_ME(player player) {
        this.owner = player;
        playerMessageHandler = new MessageHandler(owner);
        setHandler(playerMessageHandler);
    }

    /**
     * Resets key and both positions so the next connection starts decoding at index 0;
     * getKeyComplete is not cleared here, connect does that before a new attempt.
     */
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
            sendThread = null;
            collectorThread = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frame layout is one command byte, a two-byte big-endian length, then the data; once a key
     * exists each of those bytes goes through writeKey in that order, advancing curW by 3 plus the
     * data length. A 300-byte body sends length bytes 0x01 and 0x2C.
     */
    private void doSendMessage(Message message) throws IOException {
        // Locking on the session keeps the direct call from doConnect and the Sender loop from
        // interleaving frames or corrupting curW.
        synchronized (this) {
            if (message == null) {
                return;
            }
            byte[] data = message.getData();
            try {
                if (this.getKeyComplete) {
                    this.dataOutput.writeByte(writeKey(message.command));
                } else {
                    this.dataOutput.writeByte(message.command);
                }
                if (data != null) {
                    int i = data.length;
                    if (this.getKeyComplete) {
                        this.dataOutput.writeByte(writeKey((byte) (i >> 8)));
                        this.dataOutput.writeByte(writeKey((byte) (i & 0xFF)));
                    } else {
                        this.dataOutput.writeShort(i);
                    }
                    if (this.getKeyComplete) {
                        // XORs the data array in place before it is written.
                        int j = 0;
                        while (j < data.length) {
                            data[j] = writeKey(data[j]);
                            j += 1;
                        }
                    }
                    this.dataOutput.write(data);
                    // Counts a fixed 5 per frame plus the body length.
                    this.sendByteCount += (5 + data.length);
                } else {
                    this.dataOutput.writeShort(0);
                    this.sendByteCount += 5;
                }
                // Waits 10 ms before flushing; every exception is swallowed, so callers never
                // learn that a write failed.
                Thread.sleep(10L);
                this.dataOutput.flush();
            } catch (Exception e) {
            }
        }
    }

    public Session_ME gI() {
        return this.instance;
    }

    /**
     * XORs the byte with key[curR], advances curR and wraps it; with a 4-byte key, position 3
     * advances to 4 and wraps to 0.
     */
    private byte readKey(byte value) {
        byte[] k = this.key;
        byte b = (byte) (k[this.curR++] & 0xFF ^ value & 0xFF);
        if (this.curR >= k.length) {
            this.curR %= k.length;
        }
        return b;
    }

    private byte writeKey(byte value) {
        byte[] k = this.key;
        byte b = (byte) (k[this.curW++] & 0xFF ^ value & 0xFF);
        if (this.curW >= k.length) {
            this.curW %= k.length;
        }
        return b;
    }

    @Override
    public void close() {
        cleanNetwork();
    }

    @Override
    public void connect(String host, int port) {
        if ((this.connected) || (this.connecting)) {
            return;
        }
        this.getKeyComplete = false;
        this.socket = null;
        this.initThread = new Thread(new NetworkInit(host, port));
        this.initThread.start();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void sendMessage(Message message) {
        this.sender.AddMessage(message);
    }

    @Override
    public void setHandler(IMessageHandler handler) {
        messageHandler = handler;
    }

    public class MessageCollector implements Runnable {
        /**
         * First byte gives the key length, followed by that many bytes; each byte is then XORed
         * with the already-processed one before it, so raw 5, 3, 6 becomes 5, 6, 0.
         */
        private void getKey(Message message) throws IOException {
            byte b = message.reader().readByte();
            key = new byte[b];
            byte i = 0;
            while (i < b) {
                key[i] = message.reader().readByte();
                ++i;
            }
            i = 0;
            while (i < key.length - 1) {
                key[i + 1] = ((byte) (key[i + 1] ^ key[i]));
                ++i;
            }
            getKeyComplete = true;
        }

        /**
         * Mirrors the send layout: decodes the command, rebuilds the big-endian size from two
         * decoded bytes, then loops on read until the whole body is in or the stream reports end.
         */
        private Message readMessage() throws Exception {
            byte command = dis.readByte();
            if (getKeyComplete) {
                command = readKey(command);
            }
            int size = 0;
            if (getKeyComplete) {
                byte[] sizeBytes = new byte[2];
                sizeBytes[0] = dis.readByte();
                sizeBytes[1] = dis.readByte();
                size = ((readKey(sizeBytes[0]) & 0xFF) << 8) | (readKey(sizeBytes[1]) & 0xFF);
            } else {
                size = dis.readUnsignedShort();
            }
            byte data[] = new byte[size];
            int len = 0;
            int byteRead = 0;
            while ((len != -1) && (byteRead < size)) {
                len = dis.read(data, byteRead, size - byteRead);
                if (len > 0) {
                    byteRead += len;
                }
            }
            recvByteCount += byteRead + 5;
            if (getKeyComplete) {
                for (int i = 0; i < data.length; i++) {
                    data[i] = readKey(data[i]);
                }
            }
            return new Message(command, data);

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

            // Runs only while connected is still true, so a session already shut down through
            // close() skips the disconnect callback and the second cleanup.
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

        NetworkInit(String host, int port) {
            this.host = host;
            this.port = port;
        }

        /**
         * Streams are created before either thread starts because both loops use them, and the
         * reader is already running when the key request goes out. The sender starts before any
         * key exists and idles until getKeyComplete is set.
         */
        public synchronized void doConnect(String ip, int port) throws IOException {
            Session_ME.this.socket = new Socket(ip, port);
            socket.setKeepAlive(true);
            dataOutput = new DataOutputStream(socket.getOutputStream());
            dis = new DataInputStream(socket.getInputStream());
            new Thread(sender).start();
            collectorThread = new Thread(new MessageCollector());
            collectorThread.start();
            doSendMessage(new Message(-27));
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
                    } catch (InterruptedException e) {
                    }
                    if (connecting) {
                        try {
                            socket.close();
                        } catch (Exception e) {
                        }
                        isCancel = true;
                        connecting = false;
                        connected = false;
                        messageHandler.onConnectionFail();
                        owner.reconnect();
                    }
                }
            }).start();
            // While either flag is set, connect ignores further calls.
            connecting = true;
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            // Set before doConnect so the Sender loop, which runs only while connected is true,
            // does not exit as soon as it starts.
            connected = true;
            try {
                doConnect(host, port);
            } catch (Exception e) {
            }
        }
    }

    /**
     * FIFO queue drained only while connected and after the key is known, polling every 10 ms.
     */
    private class Sender implements Runnable {
        private final List<Message> sendingMessage;

        private Sender() {
            this.sendingMessage = Collections.synchronizedList(new ArrayList<>());
        }

        public void AddMessage(Message message) {
            this.sendingMessage.add(message);
        }

        public void run() {
            while (connected) {
                try {
                    if (getKeyComplete) {
                        while (this.sendingMessage.size() > 0) {
                            // The head is removed only after doSendMessage returns, so entries
                            // leave the queue in the order they were added.
                            doSendMessage(this.sendingMessage.get(0));
                            this.sendingMessage.remove(0);
                        }
                    }
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception ends the sender thread for good; only a later doConnect starts
                    // a new one.
                    return;
                }
            }
        }
    }
}
