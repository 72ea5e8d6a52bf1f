/*
 * Runs the whole post path once. A loopback server decodes the form it receives and answers with
 * JSON. The test sends a form through NetManager and prints the reply.
 */
package ink.itwo.net.example;

import android.app.Activity;

import com.google.gson.JsonObject;

import ink.itwo.net.NetManager;
import ink.itwo.net.Rx;
import ink.itwo.net.http.Config;
import ink.itwo.net.transformer.NetTransformer;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, run with: mvn -q test -Dtest=FormPostExample
 * An app posts a form from an Activity to its backend, here a MockWebServer on loopback, and
 * prints the JSON that came back.
 */
@RunWith(RobolectricTestRunner.class)
public class FormPostExample {

    @Test
    public void postAForm() throws Exception {
        MockWebServer backend = new MockWebServer();
        backend.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Putting a dummy URL in front of the body lets HttpUrl decode the form; for
                // example, name=Ann%20Lee&city=Paris gives the name Ann Lee. fields counts every
                // field that arrived, including any added on the way.
                HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().readUtf8());
                JsonObject answer = new JsonObject();
                answer.addProperty("greeting", "Hello " + form.queryParameter("name") + " from " + form.queryParameter("city"));
                answer.addProperty("fields", form.querySize());
                return new MockResponse().setBody(answer.toString());
            }
        });
        backend.start();

        // As the app's Application would do once.
        NetManager.init(RuntimeEnvironment.getApplication(), backend.url("/").toString(), true, new Config());

        // Robolectric builds and starts a real Activity, because handle is given an Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, Object> form = new HashMap<>();
        form.put("name", "Ann Lee");
        form.put("city", "Paris");
        // values().get(0) is the first item emitted. It throws if the call ended without one,
        // which fails the test.
        JsonObject answer = Rx.await(NetManager.post("greet", form).compose(NetTransformer.handle(activity))).values().get(0);
        System.out.println(answer);
        backend.shutdown();
    }
}
