/*
 * Carries one network message: a command byte and a payload that is either given at construction
 * or written through writer(). Once writer() has been called, getData() returns only the written
 * bytes and ignores the constructor's array. reader() parses whatever getData() gives at its first
 * call.
 */
package up.hop.qua.uplv.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Message {
    public byte command;
    private byte[] data;
    private ByteArrayOutputStream os;
    private DataOutputStream dos;
    private DataInputStream dis;

    public Message(int command) {
        this.command = (byte) command;
    }

    public Message(byte command, byte[] data) {
        this.command = command;
        this.data = data;
    }

    public DataOutputStream writer() {
        if (dos == null) {
            os = new ByteArrayOutputStream();
            dos = new DataOutputStream(os);
        }
        return dos;
    }

    public byte[] getData() {
        return os == null ? data : os.toByteArray();
    }

    public DataInputStream reader() {
        if (dis == null) {
            // The reader is made only once, so bytes written after the first reader() call are
            // never seen by it.
            dis = new DataInputStream(new ByteArrayInputStream(getData()));
        }
        return dis;
    }
}
