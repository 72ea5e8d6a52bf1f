/*
 * Bundles the standard request chain for an Activity or support Fragment owner: lifecycle binding,
 * result checking, IO-thread subscription, main-thread delivery, then a progress indicator. The
 * two overloads build the same chain and differ only in owner type.
 */
package ink.itwo.net.transformer;

import android.app.Activity;
import android.support.v4.app.Fragment;

import ink.itwo.net.dialog.ProgressDialogUtils;
import ink.itwo.net.life.RxLifecycle;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class NetTransformer {

    public static <R> ObservableTransformer<R, R> handle(Activity tag) {
        return new ObservableTransformer<R, R>() {
            @Override
            public ObservableSource<R> apply(Observable<R> upstream) {
                // Order matters: subscribeOn moves the subscription of everything above it,
                // lifecycle registration included, onto the IO scheduler. The progress transformer
                // is composed after observeOn, so it sees events already on the main thread and is
                // subscribed on the caller's thread.
                return upstream
                        .compose(RxLifecycle.bind(tag))
                        .compose(ResultTransformer.<R>handleResult())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(ProgressDialogUtils.<R>applyProgressBar(tag));
            }
        };
    }

    public static <R> ObservableTransformer<R, R> handle(Fragment tag) {
        return new ObservableTransformer<R, R>() {
            @Override
            public ObservableSource<R> apply(Observable<R> upstream) {
                return upstream
                        .compose(RxLifecycle.bind(tag))
                        .compose(ResultTransformer.<R>handleResult())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(ProgressDialogUtils.<R>applyProgressBar(tag));
            }
        };
    }
}
