package ink.itwo.net.life;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;

/**
 * Ties each subscription of the upstream to an owner object, so that the subscription can later be
 * cancelled by owner.
 */
public class LifecycleTransformer<T> implements ObservableTransformer<T, T> {

    /**
     * The reference is weak so a request in flight does not keep the owner reachable; once the
     * owner is collected, get() returns null.
     */
    private WeakReference<?> weakReference;

    private Disposable disposable;

    public LifecycleTransformer(Object value) {
        weakReference = new WeakReference<>(value);
    }

    @Override
    public ObservableSource<T> apply(Observable<T> upstream) {

        return upstream
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        LifecycleTransformer.this.disposable = disposable;
                        if (disposable!=null && !disposable.isDisposed()){
                            RxLifecycle.add(weakReference.get(), disposable);
                        }

                    }
                })
                .doOnTerminate(new Action() {
                    @Override
                    public void run() throws Exception {
                        // On completion or error this drops only this subscription's entry.
                        RxLifecycle.cancel(disposable);
                    }
                });

    }
}
