/*
 * Holds one process-wide OkHttp WebSocket connection: it opens and reopens the socket from a URL,
 * sends text, keeps the connection alive with a periodic heartbeat and fans every socket event out
 * to registered listeners. init closes any earlier socket, builds the shared client once and
 * connects. onOpen starts the heartbeat, which re-posts itself on the Handler until closeWebSocket
 * removes it.
 */
package ink.itwo.net.ws;

import android.os.Handler;
import android.text.TextUtils;

import ink.itwo.net.NetManager;
import ink.itwo.net.util.HttpUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketManager {

    /**
     * volatile, so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private volatile static WebSocketManager singleton;

    private Request request;
    private OkHttpClient okHttpClient;
    private WebSocket webSocketClient;
    private boolean heartbeatEnable = true;
    private String heartbeatMessage = "{\"optType\":\"heartbeat\"}";
    /**
     * Heartbeat period, 30 * 1000 = 30000 ms.
     */
    private long heartbeatDelayMillis = 30 * 1000;
    /**
     * Empty until init stores a URL; open treats an empty value as a sign that init never ran.
     */
    static String WEB_SOCKET_SERVER = "";
    private Handler handler;

    /**
     * Copy-on-write, so socket callbacks on OkHttp's thread can iterate while listeners are added
     * or removed elsewhere. Duplicates are kept, and each entry is notified once.
     */
    private List<WsListener> wsListeners = new CopyOnWriteArrayList<>();

    private WebSocketManager() {
    }

    public static WebSocketManager getInstance() {
        if (singleton == null) {
            synchronized (WebSocketManager.class) {
                if (singleton == null) {
                    singleton = new WebSocketManager();
                }
            }
        }
        return singleton;
    }

    /**
     * Must run on a thread with a Looper, because new Handler() binds to the calling thread's
     * looper. A socket still open is closed first. The client is built only once; the request is
     * built from each wsURL.
     */
    public void init(String wsURL) {

        closeWebSocket();

        WEB_SOCKET_SERVER = wsURL;

        handler = new Handler();

        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .build();
        }

        request = new Request.Builder().url(WEB_SOCKET_SERVER).build();

        // newWebSocket connects asynchronously, and all later events arrive on webSocketListener.
        webSocketClient = okHttpClient.newWebSocket(request, webSocketListener);
    }

    public void open() {

        if (TextUtils.isEmpty(WEB_SOCKET_SERVER)) {
            throw new RuntimeException("init WEB_SOCKET_SERVER");
        } else {

            // init closes the open socket first, then connects again.
            init(WEB_SOCKET_SERVER);
        }


    }

    public void closeWebSocket() {

        if (webSocketClient != null) {

            // Removing the pending heartbeat ends the re-posting loop before the socket goes away.
            handler.removeCallbacks(runnable);

            handler = null;

            if (okHttpClient != null) {
                // Cancels every queued and running call on the shared client's dispatcher, not
                // only this socket's.
                okHttpClient.dispatcher().cancelAll();
            }

            // 1000 is the WebSocket normal-closure status code; no reason text is sent.
            webSocketClient.close(1000, null);
            webSocketClient = null;
        }

    }

    /**
     * Requires a socket from init, since the field is used without a null check.
     */
    public void sendMessage(String wsMessage) {
        webSocketClient.send(wsMessage);
    }

    public void setWebSocketListener(WsListener wsListener) {
        wsListeners.add(wsListener);
    }

    public void removeWebSocketListener(WsListener wsListener) {
        wsListeners.remove(wsListener);
    }

    private Runnable runnable = () -> heartConnect();

    /**
     * Sends one heartbeat and schedules the next on the Handler, so the loop repeats every
     * heartbeatDelayMillis on the init thread's looper until webSocketClient is null. The first
     * call runs on OkHttp's callback thread, from onOpen.
     */
    private void heartConnect() {

        if (webSocketClient != null) {
            webSocketClient.send(heartbeatMessage);
            handler.postDelayed(runnable, heartbeatDelayMillis);
        }

    }

    private WebSocketListener webSocketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {

            if (NetManager.DEBUG) {
                HttpUtil.log("onOpen - response :" + response.toString());
            }

            if (heartbeatEnable && !TextUtils.isEmpty(heartbeatMessage)) {
                heartConnect();
            }

        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {

            if (NetManager.DEBUG) {
                HttpUtil.log("onMessage - text :" + text);
            }

            for (WsListener listener : wsListeners) {
                // Text frames are reported with code 0.
                listener.onMessage(0, text);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {

            if (NetManager.DEBUG) {
                HttpUtil.log("onMessage - bytes :" + bytes.utf8());
            }

            for (WsListener listener : wsListeners) {
                // Binary frames are decoded as UTF-8 and reported with code 1000, the same code
                // that onFailure uses.
                listener.onMessage(1000, bytes.utf8());
            }

        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {

            if (NetManager.DEBUG) {
                HttpUtil.log("onClosing - code :" + code + " reason: " + reason);
            }

            for (WsListener listener : wsListeners) {
                // Closing and closed events pass the peer's close code and reason straight
                // through.
                listener.onMessage(code, reason);
            }


        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            if (NetManager.DEBUG) {
                HttpUtil.log("onClosed - code :" + code + " reason: " + reason);
            }

            for (WsListener listener : wsListeners) {
                listener.onMessage(code, reason);
            }

        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {

            if (NetManager.DEBUG) {
                // response is null when the failure happened without an HTTP response; the string
                // concatenation then prints "null".
                HttpUtil.log("onFailure - throwable :" + t.toString() + " response: " + response);
            }

            for (WsListener listener : wsListeners) {
                listener.onMessage(1000, t.toString());
            }

            // Closes the failed socket, though webSocketClient still refers to it until
            // closeWebSocket or the next init replaces it.
            webSocket.close(1000, null);
        }
    };
}
