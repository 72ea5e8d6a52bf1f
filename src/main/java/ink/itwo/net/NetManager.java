/*
 * Static entry point for the networking layer. init stores the application, debug flag and base
 * URL in shared static fields and configures the HTTP singleton. The accessor methods hand out the
 * HTTP, WebSocket, download and upload singletons. The download and upload managers read BASE_URL
 * only when first built, so init should run before either is used.
 */
package ink.itwo.net;

import android.app.Application;

import com.google.gson.JsonObject;

import ink.itwo.net.file.DownloadManager;
import ink.itwo.net.file.UpLoadManager;
import ink.itwo.net.http.ApiService;
import ink.itwo.net.http.Config;
import ink.itwo.net.http.HTTPManager;
import ink.itwo.net.ws.WebSocketManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class NetManager {

    public static Application sContext;

    public static boolean DEBUG;

    public static String BASE_URL = "";


    public static Observable<JsonObject> post(String u, Map<String, Object> params){
        // Subscribes the POST on the IO scheduler and delivers the JSON object on the Android main
        // thread, so onNext may touch the UI.
        return HTTPManager.getInstance().create(ApiService.class)
                .post(u, params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static void init(Application context, String baseUrl, Boolean debug, Config config){
        sContext = context;
        // debug is unboxed into the primitive field, so passing null throws a
        // NullPointerException.
        DEBUG = debug;
        BASE_URL = baseUrl;
        HTTPManager.getInstance().init(config);
    }

    public static HTTPManager http(){
        return HTTPManager.getInstance();
    }

    public static WebSocketManager ws(){
        return WebSocketManager.getInstance();
    }

    public static DownloadManager down(){
        return DownloadManager.getInstance();
    }

    public static UpLoadManager up(){
        return UpLoadManager.getInstance();
    }
}
