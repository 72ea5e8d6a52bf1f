/*
 * Keeps a process-wide registry of running subscriptions, both in one CompositeDisposable and in a
 * map keyed by the owner's string form, so they can be disposed per owner or all at once.
 * LifecycleTransformer adds entries on subscribe and removes them on termination.
 */
package ink.itwo.net.life;

import io.reactivex.ObservableTransformer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class RxLifecycle {

    private static CompositeDisposable sCompositeDisposable = new CompositeDisposable();
    private static ConcurrentHashMap<String, Disposable> sDisposableMap = new ConcurrentHashMap<>();
    private static AtomicLong sKeyCount = new AtomicLong();

    public static <T> ObservableTransformer<T, T> bind(Object value) {
        return new LifecycleTransformer<>(value);
    }

    public static void add(Object value, Disposable disposable) {
        sCompositeDisposable.add(disposable);
        // The key is the owner's string form, then a marker, then a millisecond timestamp and a
        // count, for example "owner_RxLifecycle_KEY_123_4", so each add has its own key.
        sDisposableMap.put(subjoinKey(value), disposable);
    }

    /**
     * Matches every key that contains the owner's string plus the marker. The ConcurrentHashMap
     * key set iterator is weakly consistent, so removing entries inside the loop does not throw.
     * Disposal goes through the Disposable overload, because CompositeDisposable.remove also
     * disposes what it removes.
     */
    public static synchronized void cancel(Object object) {

        for (String s : sDisposableMap.keySet()) {
            if (s.contains(String.valueOf(object) + "_RxLifecycle_KEY_")) {
                Disposable disposable = sDisposableMap.get(s);
                cancel(disposable);
                sDisposableMap.remove(s);
            }
        }

    }

    /**
     * CompositeDisposable.clear disposes every tracked subscription, while the map is only
     * emptied.
     */
    public static void cancelAll() {
        sDisposableMap.clear();
        sCompositeDisposable.clear();
    }

    /**
     * Removing by value drops the first map entry that holds this disposable, whatever its key.
     */
    static void cancel(Disposable disposable) {
        sCompositeDisposable.remove(disposable);
        sDisposableMap.values().remove(disposable);
    }

    static String subjoinKey(Object object) {
        return String.valueOf(object) + "_RxLifecycle_KEY_" + System.currentTimeMillis() + "_" + sKeyCount.incrementAndGet();
    }
}
