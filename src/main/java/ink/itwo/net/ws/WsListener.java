/*
 * Callback for socket events, each reported as a code and a text.
 */
package ink.itwo.net.ws;

/**
 * Hears the socket's events: text messages with code 0, binary messages and failures with 1000,
 * the closing with its own code and reason.
 */
public interface WsListener {

    void onMessage(int code, String message);
}
