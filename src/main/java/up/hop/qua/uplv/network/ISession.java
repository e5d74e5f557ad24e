/*
 * Network session contract: connect, send, check state, set handler, close.
 */
package up.hop.qua.uplv.network;

public interface ISession {
    void close();

    void connect(String host, int port);

    boolean isConnected();

    void sendMessage(Message message);

    void setHandler(IMessageHandler iMessageHandler);

}
