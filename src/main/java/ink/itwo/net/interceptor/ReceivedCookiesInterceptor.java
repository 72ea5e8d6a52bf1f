/*
 * Stores the name and value of every cookie a response sets in private SharedPreferences.
 * CookiesInterceptor reads them back for later requests.
 */
package ink.itwo.net.interceptor;

import android.content.Context;
import android.content.SharedPreferences;

import ink.itwo.net.NetManager;

import java.io.IOException;

import okhttp3.Cookie;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 保存服务器返回的cookie
 */

public class ReceivedCookiesInterceptor implements Interceptor {

    /**
     * Kept cookies, one entry a name, so a cookie set again replaces the older value.
     */
    static SharedPreferences cookies() {
        // NetManager.sContext must be set before any request runs, or this lookup fails.
        return NetManager.sContext.getSharedPreferences("ink.itwo.net.cookies", Context.MODE_PRIVATE);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        SharedPreferences.Editor editor = cookies().edit();
        // Only names and values are kept; domain, path and expiry are dropped. Nothing here
        // removes an entry.
        for (Cookie cookie : Cookie.parseAll(response.request().url(), response.headers())) {
            editor.putString(cookie.name(), cookie.value());
        }
        // apply() updates the in-memory values at once and writes to disk in the background, so
        // the next request already sees the new cookies.
        editor.apply();
        return response;
    }
}
