/*
 * Attaches the access token from Config to GET requests as a query parameter and to form or empty
 * POST bodies as a form field, leaving other requests unchanged. Config is read on every call, so
 * a token set through refreshAccessToken applies to the next request. If rewriting throws, the
 * exception is printed and the request built so far is sent.
 */
package ink.itwo.net.interceptor;

import android.text.TextUtils;

import ink.itwo.net.http.Config;
import ink.itwo.net.http.HTTPManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 添加token
 */

public class TokenInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Config config = HTTPManager.getInstance().getConfig();
        // A null or empty token means nothing is added, even when the feature is enabled.
        if (!config.isTokenEnable() || TextUtils.isEmpty(config.getAccessToken())) {
            return chain.proceed(chain.request());
        }
        Request request = chain.request();
        String method = request.method();
        Map<String, String> params = InterceptorUtil.parseParams(request);
        if (params == null) {
            params = new HashMap<>();
        }
        try {
            if ("GET".equals(method)) {
                HttpUrl.Builder newBuilder = request.url().newBuilder();
                // Appended, so an existing query parameter with the token's name stays and that
                // name is sent twice.
                newBuilder.addQueryParameter(config.getTokenParams(), config.getAccessToken());
                request = request.newBuilder().url(newBuilder.build()).build();
            } else if ("POST".equals(method) && (request.body() instanceof FormBody || request.body().contentLength() == 0)) {
                // A form or empty POST body becomes a form body; other bodies pass through. The
                // token is added after the existing fields, so a field with the same name is sent
                // twice.
                FormBody.Builder builder = new FormBody.Builder();
                Set<String> keys = params.keySet();
                for (String key : keys) {
                    builder.add(key, params.get(key));
                }
                //追加token参数
                builder.add(config.getTokenParams(), config.getAccessToken());
                request = request.newBuilder().post(builder.build()).build();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chain.proceed(request);
    }
}
