/*
 * Observer base with empty onSubscribe, onError and onComplete, so subclasses need only implement
 * onNext.
 */
package ink.itwo.net.observer;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class BaseObserver<T> implements Observer<T> {
    @Override
    public void onSubscribe(Disposable d) {


    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {


    }
}
