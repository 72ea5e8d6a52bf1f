/*
 * Lets tests wait for Rx chains whose results are delivered on the main thread.
 */
package ink.itwo.net;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;

/**
 * Test helper: subscribes and runs the main looper until the observable ends, ten seconds at most.
 */
public class Rx {

    public static <T> TestObserver<T> await(Observable<T> observable) throws InterruptedException {
        return await(observable.test());
    }

    public static <T> TestObserver<T> await(TestObserver<T> observer) throws InterruptedException {
        // Runs up to 1000 rounds of idling the main looper and then sleeping 10 ms. Idling runs
        // the results posted to the main thread. The observer is returned even if it never ended,
        // so later asserts then fail.
        for (int i = 0; i < 1000 && !observer.isTerminated(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return observer;
    }
}
