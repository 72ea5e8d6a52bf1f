/*
 * Checks two helpers: a ServiceException shows its message as a toast only when asked, and debug
 * mode logs each request under HttpUtil.TAG while the caller still gets a readable body. The first
 * test needs only a context, the second a full init against the mock server.
 */
package ink.itwo.net.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ink.itwo.net.NetManager;
import ink.itwo.net.Rx;
import ink.itwo.net.exception.ServiceException;
import ink.itwo.net.http.ApiService;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    @Test
    public void toastErrorMessageShowsOnlyWhenAsked() {
        // Only the static context is set; this test makes no HTTP call, so init is not needed.
        NetManager.sContext = RuntimeEnvironment.getApplication();
        new ServiceException(500, "server down").toastErrorMSG(false);
        // With false no toast is shown, so the latest toast is still null.
        assertNull(ShadowToast.getLatestToast());
        new ServiceException(500, "server down").toastErrorMSG(true);
        assertEquals("server down", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugLogsEachRequestAndKeepsTheBody() throws Exception {
        // The third argument true turns on the debug logging checked below.
        NetManager.init(RuntimeEnvironment.getApplication(), server.url("/").toString(), true, null);
        server.enqueue(new MockResponse().setBody("{\"id\":42}"));

        // This passes only if the body can still be parsed after the logger has read it.
        Rx.await(NetManager.http().create(ApiService.class).get("item")).assertValue(json -> json.get("id").getAsInt() == 42);

        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(HttpUtil.TAG)) {
            lines.add(item.msg);
        }
        // Joined into one string so a failed assertion prints the whole log as its message.
        String log = String.join("\n", lines);
        // The log holds the method and the full request URL.
        assertTrue(log, log.contains("GET " + server.url("/item")));
        assertTrue(log, log.contains("{\"id\":42}"));
    }
}
