/*
 * Wraps an RxJava Observable so that a ProgressDialog stays visible for the whole life of its
 * subscription. The transformer adds two side-effect hooks and leaves the emitted items unchanged:
 * the subscribe hook shows the dialog and the finally hook dismisses it. The Fragment overload
 * only resolves the Activity and hands it to the Activity overload.
 */
package ink.itwo.net.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

/**
 * Shows a progress dialog while a request runs.
 */
public class ProgressDialogUtils {

    /**
     * The dialog shows when the request is subscribed and is dismissed when it ends, fails or is
     * disposed.
     */
    public static <R> ObservableTransformer<R, R> applyProgressBar(final Activity activity) {
        return new ObservableTransformer<R, R>() {
            @Override
            public ObservableSource<R> apply(Observable<R> upstream) {
                // A new dialog is made each time the transformer is applied, so every composed
                // Observable owns its own dialog. It is created on the thread that applies the
                // transformer, so that thread must be one where a dialog can be built.
                final ProgressDialog dialog = new ProgressDialog(activity);
                return upstream
                        .doOnSubscribe(new Consumer<Disposable>() {
                            @Override
                            public void accept(Disposable disposable) throws Exception {
                                dialog.show();
                            }
                        })
                        .doFinally(new Action() {
                            @Override
                            public void run() throws Exception {
                                // doFinally runs once, whether the stream completes, fails or is
                                // disposed, so the dialog is never left open by any of these
                                // endings.
                                dialog.dismiss();
                            }
                        });
            }
        };
    }

    /**
     * The dialog shows on the Fragment's Activity.
     */
    public static <R> ObservableTransformer<R, R> applyProgressBar(Fragment fragment) {
        return applyProgressBar(fragment.getActivity());
    }
}
