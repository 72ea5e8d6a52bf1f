/*
 * Runs NetTransformer and ResultTransformer over Retrofit calls to a MockWebServer, checking the
 * loading dialog, the mapping of failures to ServiceException or ClientException, and cancellation
 * through RxLifecycle. setUp initialises NetManager against this test's server and builds a
 * resumed Activity to own the requests. request queues one body and blocks on the composed call,
 * while assertDialogWhileRunning subscribes without blocking so the dialog can be seen mid-flight.
 */
package ink.itwo.net.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import ink.itwo.net.NetManager;
import ink.itwo.net.Rx;
import ink.itwo.net.exception.ClientException;
import ink.itwo.net.exception.ServiceException;
import ink.itwo.net.life.RxLifecycle;
import ink.itwo.net.result.BaseResult;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.observers.TestObserver;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.http.GET;
import retrofit2.http.Url;

@RunWith(RobolectricTestRunner.class)
public class NetTransformerTest {

    /** An app's own envelope: code 0 is a success. */
    public static class Answer extends BaseResult<String> {
        /**
         * Read from the body's "code" and "msg" keys; the failure test shows code 7 and "denied"
         * coming back out through the exception.
         */
        int code;
        String msg;

        @Override
        public boolean isSuccess() {
            // Only code 0 counts as success; any other value is turned into a ServiceException.
            return code == 0;
        }

        @Override
        public int errorCode() {
            return code;
        }

        @Override
        public String errorMSG() {
            return msg;
        }

        /**
         * Exposes the inherited data field so tests can check the payload, such as "hello".
         */
        String data() {
            return data;
        }
    }

    interface Api {
        @GET
        Observable<Answer> answer(@Url String url);
    }

    @Rule
    public final MockWebServer server = new MockWebServer();

    private Api api;
    private Activity activity;

    @Before
    public void setUp() {
        // The third argument is false and no config is passed, so the defaults are used.
        NetManager.init(RuntimeEnvironment.getApplication(), server.url("/").toString(), false, null);
        api = NetManager.http().create(Api.class);
        // setup() drives the activity to resumed, so a dialog can be shown for it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private TestObserver<Answer> request(String body, ObservableTransformer<Answer, Answer> handle) throws Exception {
        server.enqueue(new MockResponse().setBody(body));
        return Rx.await(api.answer(server.url("/answer").toString()).compose(handle));
    }

    private void assertDialogWhileRunning(ObservableTransformer<Answer, Answer> handle) throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"ok\",\"data\":\"hello\"}"));
        // test() subscribes without blocking, so the dialog can be checked while the request is
        // still pending.
        TestObserver<Answer> observer = api.answer("answer").compose(handle).test();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is already showing right after subscribing, before any answer arrives.
        assertTrue(dialog.isShowing());

        Rx.await(observer).assertValue(answer -> "hello".equals(answer.data()));
        // The answer is delivered on the main thread, and the dialog is gone by then.
        assertEquals(Looper.getMainLooper().getThread(), observer.lastThread());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void activityRequestShowsADialogUntilTheAnswer() throws Exception {
        assertDialogWhileRunning(NetTransformer.handle(activity));
    }

    @Test
    public void fragmentRequestShowsADialogUntilTheAnswer() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "owner").commit();
        // Forces the commit to run now, so the fragment is attached before a transformer is built
        // for it.
        host.getSupportFragmentManager().executePendingTransactions();
        assertDialogWhileRunning(NetTransformer.handle(fragment));
    }

    @Test
    public void failuresBecomeServiceOrClientExceptions() throws Exception {
        // A body that parses but has a non-zero code becomes a ServiceException carrying that code
        // and message.
        request("{\"code\":7,\"msg\":\"denied\"}", NetTransformer.handle(activity)).assertError(e ->
                e instanceof ServiceException && ((ServiceException) e).getRetCode() == 7 && "denied".equals(e.getMessage()));
        // A body that is not JSON becomes a ClientException with code 1001.
        request("<html><body>Bad gateway</body></html>", NetTransformer.handle(activity)).assertError(e ->
                e instanceof ClientException && ((ClientException) e).getRetCode() == 1001);

        // Starting and then shutting down a server yields an address that refuses connections,
        // which maps to code 1002.
        MockWebServer closed = new MockWebServer();
        closed.start();
        String refused = closed.url("/answer").toString();
        closed.shutdown();
        Rx.await(api.answer(refused).compose(NetTransformer.handle(activity))).assertError(e ->
                e instanceof ClientException && ((ClientException) e).getRetCode() == 1002);

        // A timeout passed straight to ResultTransformer also maps to 1002, while any other error
        // passes through as the same instance.
        Observable.<Answer>error(new SocketTimeoutException()).compose(ResultTransformer.handleResult()).test()
                .assertError(e -> e instanceof ClientException && ((ClientException) e).getRetCode() == 1002);
        IllegalStateException other = new IllegalStateException();
        Observable.<Answer>error(other).compose(ResultTransformer.handleResult()).test().assertError(other);
    }

    @Test
    public void cancelledRequestsNeverAnswer() throws Exception {
        // One request ending leaves the owner's other requests running.
        server.enqueue(new MockResponse().setBody("{\"code\":0}").setHeadersDelay(1, TimeUnit.SECONDS));
        // The one-second header delay keeps this call open while the second request runs.
        TestObserver<Answer> slow = api.answer("answer").compose(NetTransformer.handle(activity)).test();
        // Waits until the slow request has reached the server, so the fast one gets the next
        // queued response.
        server.takeRequest(5, TimeUnit.SECONDS);
        request("{\"code\":0}", NetTransformer.handle(activity)).assertComplete();
        server.takeRequest();
        Rx.await(slow).assertValueCount(1);

        // Two subscriptions of one request: the first to end leaves the later one running.
        server.enqueue(new MockResponse().setBody("{\"code\":0}").setHeadersDelay(500, TimeUnit.MILLISECONDS));
        server.enqueue(new MockResponse().setBody("{\"code\":0}").setHeadersDelay(1500, TimeUnit.MILLISECONDS));
        // Each subscription sends its own request; the first gets the 500 ms response and the
        // second the 1500 ms one.
        Observable<Answer> twice = api.answer("answer").compose(NetTransformer.handle(activity));
        TestObserver<Answer> first = twice.test();
        server.takeRequest(5, TimeUnit.SECONDS);
        TestObserver<Answer> second = twice.test();
        Rx.await(first).assertValueCount(1);
        Rx.await(second).assertValueCount(1);
        server.takeRequest();

        // One delayed response each for the cancelled, kept and all requests.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody("{\"code\":0}").setHeadersDelay(1, TimeUnit.SECONDS));
        }
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        TestObserver<Answer> cancelled = api.answer("answer").compose(NetTransformer.handle(activity)).test();
        TestObserver<Answer> kept = api.answer("answer").compose(NetTransformer.handle(other)).test();
        server.takeRequest(5, TimeUnit.SECONDS);
        server.takeRequest(5, TimeUnit.SECONDS);
        // Cancels only the activity's requests; the request owned by the other activity still gets
        // its value.
        RxLifecycle.cancel(activity);
        Rx.await(kept).assertValueCount(1);

        TestObserver<Answer> all = api.answer("answer").compose(NetTransformer.handle(other)).test();
        server.takeRequest(5, TimeUnit.SECONDS);
        // Cancels every owner's requests, including the one just started for the other activity.
        RxLifecycle.cancelAll();
        // Waits longer than the one-second delay, so any answer would have arrived by now.
        Rx.await(Observable.timer(1500, TimeUnit.MILLISECONDS)).assertComplete();
        // assertEmpty fails on any value, error or completion; a cancelled request is left silent.
        cancelled.assertEmpty();
        all.assertEmpty();
    }
}
