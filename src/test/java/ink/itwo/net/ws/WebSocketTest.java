/*
 * Runs WebSocketManager against a MockWebServer endpoint that records each message it gets in
 * received and answers "echo <length> <text>". Listeners record the code and message they hear.
 * The manager sends a heartbeat on connect and again as the main looper's clock moves on;
 * closeWebSocket stops both the socket and the heartbeats. open reconnects using the URL kept by
 * init, which is why two upgrade responses are queued.
 */
package ink.itwo.net.ws;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import ink.itwo.net.NetManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {

    /**
     * 23 characters long, which is why its echo reads "echo 23".
     */
    private static final String HEARTBEAT = "{\"optType\":\"heartbeat\"}";

    @Rule
    public final MockWebServer server = new MockWebServer();

    /** What the server got, and "closed" when a connection ended. */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    /**
     * One response is queued twice, so both connections share this server-side listener and the
     * received queue.
     */
    private final MockResponse upgrade = new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            received.add(text);
            webSocket.send("echo " + text.length() + " " + text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Both a clean close and a failure add "closed", so the test sees the end of a
            // connection either way.
            received.add("closed");
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            received.add("closed");
        }
    });

    @Test
    public void sendsHearsAndBeatsUntilClosed() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        BlockingQueue<String> heardToo = new LinkedBlockingQueue<>();
        WsListener listener = (code, message) -> heard.add(code + " " + message);
        WebSocketManager ws = NetManager.ws();
        ws.setWebSocketListener(listener);
        // Several listeners may be registered, and each hears every message.
        ws.setWebSocketListener((code, message) -> heardToo.add(code + " " + message));
        server.enqueue(upgrade);
        server.enqueue(upgrade);

        ws.init(server.url("/ws").toString());
        // The heartbeat goes out on connect, before anything the test sends.
        assertEquals(HEARTBEAT, received.poll(5, SECONDS));
        ws.sendMessage("hi");
        assertEquals("hi", received.poll(5, SECONDS));
        // Echoes are reported with code 0, in the order the messages were sent.
        assertEquals("0 echo 23 " + HEARTBEAT, heard.poll(5, SECONDS));
        assertEquals("0 echo 2 hi", heard.poll(5, SECONDS));

        // Moving the main looper's clock on by 30 seconds makes the manager send another
        // heartbeat.
        ShadowLooper.idleMainLooper(30, SECONDS);
        assertEquals(HEARTBEAT, received.poll(5, SECONDS));
        assertEquals("0 echo 23 " + HEARTBEAT, heard.poll(5, SECONDS));

        ws.removeWebSocketListener(listener);
        ws.sendMessage("bye");
        assertEquals("bye", received.poll(5, SECONDS));
        // heardToo still holds the earlier echoes, so it is drained up to the echo of "bye".
        while (!"0 echo 3 bye".equals(heardToo.poll(5, SECONDS))) {
            // the other listener heard everything before
        }
        // The removed listener heard nothing after its removal.
        assertNull(heard.poll());

        ws.closeWebSocket();
        assertEquals("closed", received.poll(5, SECONDS));
        // After closing, 60 more seconds of looper time bring no heartbeat and no reconnection.
        ShadowLooper.idleMainLooper(60, SECONDS);
        assertNull(received.poll(500, MILLISECONDS));

        // Reconnects with the URL kept from init and uses the second queued upgrade.
        ws.open();
        assertEquals(HEARTBEAT, received.poll(5, SECONDS));
        ws.closeWebSocket();
    }

    @Test
    public void openBeforeInitThrows() {
        // As before any init: the URL is kept in a static field, which an earlier test may have set.
        WebSocketManager.WEB_SOCKET_SERVER = "";
        RuntimeException error = assertThrows(RuntimeException.class, () -> NetManager.ws().open());
        assertEquals("init WEB_SOCKET_SERVER", error.getMessage());
    }
}
