/*
 * Adds the global parameters from Config to outgoing requests when the feature is enabled and the
 * map is non-empty. GET requests get the globals appended as query parameters. Form or empty POST
 * bodies are rebuilt from the parsed request fields merged with the globals. If rewriting throws,
 * the exception is printed and the request built so far is sent.
 */
package ink.itwo.net.interceptor;

import android.util.ArrayMap;

import ink.itwo.net.http.HTTPManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 添加公共参数
 */

public class CommonParamsInterceptor implements Interceptor {

    private final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Re-checked here because the flag can be switched off after init installed this
        // interceptor.
        boolean isEnable = HTTPManager.getInstance().getConfig().isRequestParamsEnable();
        if (!isEnable) {
            return chain.proceed(chain.request());
        }
        ArrayMap<String, String> arrayParams = HTTPManager.getInstance().getConfig().getRequestParams();
        if (arrayParams == null || arrayParams.size() == 0) {
            return chain.proceed(chain.request());
        }
        Request request = chain.request();
        String method = request.method();
        Map<String, String> params = InterceptorUtil.parseParams(request);
        if (params == null) {
            params = new HashMap<>();
        }
        // Globals override request fields of the same name, so a form field v=1 with a global v=2
        // is sent as v=2.
        params.putAll(arrayParams);
        try {
            if ("GET".equals(method)) {
                HttpUrl.Builder newBuilder = request.url().newBuilder();
                Set<String> keys = arrayParams.keySet();
                for (String key : keys) {
                    // addQueryParameter appends, so a query parameter already present with the
                    // same name is sent twice.
                    newBuilder.addQueryParameter(key, arrayParams.get(key));
                }
                request = request.newBuilder().url(newBuilder.build()).build();
            } else if ("POST".equals(method) && (request.body() instanceof FormBody || request.body().contentLength() == 0)) {
                // A form or empty POST body is replaced by a form body built from the parsed fields
                // plus globals. Other bodies, and methods other than GET and POST, pass through
                // unchanged.
                FormBody.Builder builder = new FormBody.Builder();
                Set<String> keys = params.keySet();
                for (String key : keys) {
                    builder.add(key, params.get(key));
                }
                request = request.newBuilder().post(builder.build()).build();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chain.proceed(request);

    }
}
