/*
 * Ties every subscription of a stream to an owner object, held weakly, by registering the
 * subscription's disposable with RxLifecycle on subscribe and removing it again on completion or
 * error. RxLifecycle keeps the shared registry, so a later RxLifecycle.cancel on the owner
 * disposes streams that are still running.
 */
package ink.itwo.net.life;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public class LifecycleTransformer<T> implements ObservableTransformer<T, T> {

    /**
     * Weak, so a pending request does not keep the owner reachable; once the owner is collected,
     * get() returns null and the registry key starts with "null".
     */
    private WeakReference<?> weakReference;

    public LifecycleTransformer(Object value) {
        weakReference = new WeakReference<>(value);
    }

    @Override
    public ObservableSource<T> apply(final Observable<T> upstream) {

        // Deferred, so each subscription holds its own disposable, even when one request is
        // subscribed twice.
        return Observable.defer(new Callable<ObservableSource<T>>() {
            @Override
            public ObservableSource<T> call() throws Exception {
                // One-element array so the anonymous callbacks below can share the disposable
                // captured at subscribe time.
                final Disposable[] subscription = new Disposable[1];
                return upstream
                        .doOnSubscribe(new Consumer<Disposable>() {
                            @Override
                            public void accept(Disposable disposable) throws Exception {
                                subscription[0] = disposable;
                                if (disposable!=null && !disposable.isDisposed()){
                                    RxLifecycle.add(weakReference.get(), disposable);
                                }

                            }
                        })
                        .doOnTerminate(new Action() {
                            @Override
                            public void run() throws Exception {
                                // On completion or error this drops only this subscription's entry.
                                RxLifecycle.cancel(subscription[0]);
                            }
                        });
            }
        });

    }
}
