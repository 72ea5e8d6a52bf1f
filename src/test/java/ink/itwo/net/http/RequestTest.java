/*
 * Checks what NetManager puts on the wire. Global headers, common parameters, the access token and
 * custom interceptors must reach every request. Each ApiService method must send its own method,
 * query and body. init must refuse a missing Application or base URL. Each test enqueues as many
 * JSON replies as it makes requests and reads the requests back in order with takeRequest.
 */
package ink.itwo.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.os.Looper;
import android.util.ArrayMap;

import com.google.gson.JsonObject;

import ink.itwo.net.NetManager;
import ink.itwo.net.Rx;

import io.reactivex.observers.TestObserver;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Enqueues count identical replies, one for each request the test makes.
     */
    private void answer(int count) {
        for (int i = 0; i < count; i++) {
            server.enqueue(new MockResponse().setBody("{\"ok\":true}"));
        }
    }

    @Test
    public void headersCommonParamsTokenAndInterceptorsReachEachRequest() throws Exception {
        ArrayMap<String, String> headers = new ArrayMap<>();
        headers.put("X-App", "demo");
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("version", "7");
        // Adds its own header, to show that interceptors from Config run on each request.
        Interceptor custom = chain -> chain.proceed(chain.request().newBuilder().header("X-Custom", "1").build());
        NetManager.init(app, server.url("/").toString(), false, new Config()
                .setRequestHeader(headers)
                .setRequestParamsEnable(true).setRequestParams(params)
                .setTokenEnable(true).setAccessToken("old").setTokenParams("token")
                .setInterceptors(Collections.singletonList(custom)));
        // Four requests follow: a get, a form post, a JSON post, and a get again.
        answer(4);

        Rx.await(NetManager.http().create(ApiService.class).get("list")).assertComplete();
        RecordedRequest get = server.takeRequest();
        assertEquals("demo", get.getHeader("X-App"));
        assertEquals("1", get.getHeader("X-Custom"));
        // Common params come after the call's own, then the token under the name set by
        // setTokenParams.
        assertEquals("/list?version=7&token=old", get.getPath());

        Map<String, Object> form = new HashMap<>();
        // a&b c checks the encoding: & becomes %26 and the space becomes %20.
        form.put("name", "a&b c");
        TestObserver<JsonObject> post = Rx.await(NetManager.post("save", form));
        post.assertValue(json -> json.get("ok").getAsBoolean());
        // lastThread shows that the result was delivered on the main thread.
        assertEquals(Looper.getMainLooper().getThread(), post.lastThread());
        // In a form body the call's fields come first, then version and then token.
        assertEquals("name=a%26b%20c&version=7&token=old", server.takeRequest().getBody().readUtf8());

        // A JSON body is sent as it is, not replaced by a form.
        Rx.await(NetManager.http().create(ApiService.class).postJson("save", form)).assertComplete();
        assertEquals("{\"name\":\"a&b c\"}", server.takeRequest().getBody().readUtf8());

        // Requests made after this carry the new token.
        NetManager.http().refreshAccessToken("new");
        Rx.await(NetManager.http().create(ApiService.class).get("list")).assertComplete();
        assertEquals("/list?version=7&token=new", server.takeRequest().getPath());
    }

    @Test
    public void apiServiceCallsSendTheirMethodQueryAndBody() throws Exception {
        NetManager.init(app, server.url("/").toString(), false, null);
        ApiService api = NetManager.http().create(ApiService.class);
        Map<String, String> query = Collections.singletonMap("page", "2");
        MediaType text = MediaType.parse("text/plain");
        // Five requests follow: a get, a JSON post, a forced JSON post, a plain body, and a
        // delete.
        answer(5);

        Rx.await(api.get("items", query)).assertValue(json -> json.get("ok").getAsBoolean());
        assertEquals("GET /items?page=2 HTTP/1.1", server.takeRequest().getRequestLine());

        Rx.await(api.postJson("items", Collections.singletonMap("name", "x"))).assertComplete();
        RecordedRequest json = server.takeRequest();
        // postJson sends the map serialised as JSON in UTF-8.
        assertEquals("application/json; charset=UTF-8", json.getHeader("Content-Type"));
        assertEquals("{\"name\":\"x\"}", json.getBody().readUtf8());

        Rx.await(api.post("items", RequestBody.create(text, "{\"a\":1}"))).assertComplete();
        RecordedRequest forced = server.takeRequest();
        // The call's own Content-Type and Accept take the place of the text/plain type the body
        // was built with.
        assertEquals("application/json", forced.getHeader("Content-Type"));
        assertEquals("application/json", forced.getHeader("Accept"));
        assertEquals("{\"a\":1}", forced.getBody().readUtf8());

        Rx.await(api.postBody("items", RequestBody.create(text, "hi"))).assertComplete();
        RecordedRequest plain = server.takeRequest();
        // postBody keeps the body's own type; OkHttp adds charset=utf-8 when a String body's type
        // has none.
        assertEquals("text/plain; charset=utf-8", plain.getHeader("Content-Type"));
        assertEquals("hi", plain.getBody().readUtf8());

        Rx.await(api.delete("items/3", query)).assertComplete();
        assertEquals("DELETE /items/3?page=2 HTTP/1.1", server.takeRequest().getRequestLine());
    }

    @Test
    public void initNeedsTheApplicationAndABaseUrl() {
        // A null Application or an empty base URL fails inside init and surfaces as an
        // ExceptionInInitializerError.
        assertThrows(ExceptionInInitializerError.class, () -> NetManager.init(null, server.url("/").toString(), false, null));
        assertThrows(ExceptionInInitializerError.class, () -> NetManager.init(app, "", false, null));
    }
}
