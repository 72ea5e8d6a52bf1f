/*
 * Small helpers that show a short Toast through NetManager.sContext and write debug logs under one
 * tag.
 */
package ink.itwo.net.util;

import android.util.Log;
import android.widget.Toast;

import ink.itwo.net.NetManager;

public class HttpUtil {

    public static final String TAG = "ink.itwo.net";

    public static void show(String message) {
        Toast.makeText(NetManager.sContext, message, Toast.LENGTH_SHORT).show();
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
