/*
 * Logs each request's method, URL and form fields, then the response code, URL and body, at debug
 * level through HttpUtil.
 */
package ink.itwo.net.interceptor;

import ink.itwo.net.util.HttpUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 日志输出
 */

public class LoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUtil.log("request: " + request.method() + " " + request.url() + " " + InterceptorUtil.parseParams(request));
        // The response line takes its URL from response.request(), the request that actually
        // produced this response.
        Response response = chain.proceed(request);
        // peekBody reads a copy, so the caller still gets the whole body.
        HttpUtil.log("response: " + response.code() + " " + response.request().url() + " " + response.peekBody(Long.MAX_VALUE).string());
        return response;
    }
}
