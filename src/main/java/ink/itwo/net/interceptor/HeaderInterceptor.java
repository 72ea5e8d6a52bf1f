/*
 * Sets each configured global header on every outgoing request.
 */
package ink.itwo.net.interceptor;

import android.util.ArrayMap;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 添加全局header
 */

public class HeaderInterceptor implements Interceptor {

    private ArrayMap<String, String> headers;

    public HeaderInterceptor(ArrayMap<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        for (String key : headers.keySet()) {
            // header() replaces a header of the same name that the request already carries, so the
            // configured value takes its place.
            builder.header(key, headers.get(key));
        }
        return chain.proceed(builder.build());
    }
}
