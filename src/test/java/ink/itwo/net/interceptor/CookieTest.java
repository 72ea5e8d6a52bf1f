/*
 * Checks that with cookie saving turned on, a cookie set by one response goes out on the next
 * request and is still sent after NetManager is initialised again. Three responses are queued in
 * order, each get() uses the next one, and takeRequest hands back the recorded requests in the
 * same order.
 */
package ink.itwo.net.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import ink.itwo.net.NetManager;
import ink.itwo.net.Rx;
import ink.itwo.net.http.ApiService;
import ink.itwo.net.http.Config;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CookieTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    /**
     * Blocks until the call ends and fails unless it completed, so each "{}" body must parse.
     */
    private void get() throws InterruptedException {
        Rx.await(NetManager.http().create(ApiService.class).get("me")).assertComplete();
    }

    @Test
    public void cookiesAreSentBackAndOutlastTheClient() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Cookie saving is the switch under test; the same config is reused for the second init.
        Config config = new Config().setCookSave(true);
        NetManager.init(app, server.url("/").toString(), false, config);
        server.enqueue(new MockResponse().setBody("{}").addHeader("Set-Cookie", "sid=1; Path=/"));
        // The same name and path as the first cookie, so it replaces sid=1 rather than being added
        // beside it.
        server.enqueue(new MockResponse().setBody("{}").addHeader("Set-Cookie", "sid=2; Path=/"));
        server.enqueue(new MockResponse().setBody("{}"));

        get();
        // Nothing is stored before the first response, so no Cookie header is sent.
        assertNull(server.takeRequest().getHeader("Cookie"));
        get();
        // Only name=value is sent back; the Path attribute stays out of the header.
        assertEquals("sid=1", server.takeRequest().getHeader("Cookie"));

        // A client built again later sends the newest value only.
        NetManager.init(app, server.url("/").toString(), false, config);
        get();
        assertEquals("sid=2", server.takeRequest().getHeader("Cookie"));
    }
}
