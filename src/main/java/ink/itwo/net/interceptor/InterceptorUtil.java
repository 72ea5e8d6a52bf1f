/*
 * Reads a request's form fields into an ordered map.
 */
package ink.itwo.net.interceptor;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

public class InterceptorUtil {

    /**
     * The request's own form fields, decoded and in their order. Any other body gives an empty map.
     */
    public static Map<String, String> parseParams(Request request) {
        Map<String, String> params = new LinkedHashMap<>();
        if (request.body() instanceof FormBody) {
            FormBody body = (FormBody) request.body();
            for (int i = 0; i < body.size(); i++) {
                // A repeated name keeps its first position but takes the last value; for example,
                // a=1&b=2&a=3 gives {a=3, b=2}.
                params.put(body.name(i), body.value(i));
            }
        }
        return params;
    }
}
