package ph.privivex.nce.moods.util;

import rx.Observable;

/**
 * Common handling of the observables the Moods screens subscribe to: values that come faster than
 * they are taken (progress ticks, decoded photos) are dropped rather than queued.
 */
public class MoodsRetrofitUtil {

    public static <T> Observable<T> wrapObservable(Observable<T> observable) {
        return observable.onBackpressureDrop();
    }

    public static <T> Observable<T> prepareObservable(Observable<T> observable) {
        return wrapObservable(observable);
    }

    public static <T> Observable<T> applyDefaults(Observable<T> observable) {
        return wrapObservable(observable);
    }

    public static <T> Observable<T> applyProgressTicker(Observable<T> observable) {
        return wrapObservable(observable);
    }
}
