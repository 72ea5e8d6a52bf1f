/*
 * Adds every cookie that ReceivedCookiesInterceptor has kept to each outgoing request, as one
 * Cookie header.
 */
package ink.itwo.net.interceptor;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 请求时带上保存的cookie
 */

public class CookiesInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        StringBuilder cookie = new StringBuilder();
        // Entries are joined as name=value pairs separated by "; ", as in a=1; b=2. They are not
        // filtered by host or path.
        for (Map.Entry<String, ?> entry : ReceivedCookiesInterceptor.cookies().getAll().entrySet()) {
            if (cookie.length() > 0) {
                cookie.append("; ");
            }
            cookie.append(entry.getKey()).append('=').append(entry.getValue());
        }
        Request request = chain.request();
        if (cookie.length() > 0) {
            // header() replaces any Cookie header the request already had. With no kept cookies,
            // the request is sent unchanged.
            request = request.newBuilder().header("Cookie", cookie.toString()).build();
        }
        return chain.proceed(request);
    }
}
