/*
 * Turns a response stream into one that fails on business errors. Upstream errors are converted by
 * BaseException.handleException, and any emitted BaseResult whose isSuccess is false becomes a
 * ServiceException carrying its code and message. Other values pass through unchanged.
 */
package ink.itwo.net.transformer;

import ink.itwo.net.exception.BaseException;
import ink.itwo.net.exception.ServiceException;
import ink.itwo.net.result.BaseResult;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Function;

public class ResultTransformer {

    public static <R> ObservableTransformer<R, R> handleResult() {

        return new ObservableTransformer<R, R>() {
            @Override
            public ObservableSource<R> apply(Observable<R> upstream) {
                // onErrorResumeNext sits before flatMap, so a ServiceException raised in
                // ResultFunction is not passed through handleException again.
                return upstream.onErrorResumeNext(new ErrorFunction<R>())
                        .flatMap(new ResultFunction<R>());
            }
        };
    }

    private static class ErrorFunction<R> implements Function<Throwable, ObservableSource<R>> {

        @Override
        public ObservableSource<R> apply(Throwable throwable) throws Exception {
            return Observable.error(BaseException.handleException(throwable));
        }
    }

    private static class ResultFunction<R> implements Function<R, ObservableSource<R>> {

        @Override
        public ObservableSource<R> apply(R r) throws Exception {
            if (r instanceof BaseResult) {
                BaseResult result = (BaseResult) r;
                // Code and message are read before the success check, so both getters run even for
                // successful results; for example, a failed result with code 401 yields
                // ServiceException(401, its message).
                int errorCode = result.errorCode();
                String errorMsg = result.errorMSG();

                if (result.isSuccess()) {
                    return Observable.just(r);
                } else {
                    return Observable.error(new ServiceException(errorCode, errorMsg));
                }

            }
            return Observable.just(r);
        }
    }

}
