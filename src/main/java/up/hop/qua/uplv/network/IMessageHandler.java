/*
 * Callbacks a session fires on connect success, failure, disconnect and each incoming message.
 */
package up.hop.qua.uplv.network;

public interface IMessageHandler {
    void onConnectOK();

    void onConnectionFail();

    void onDisconnected();

    void onMessage(Message message);
}
