/*
 * Used with retryWhen, it turns each upstream error into either a one-second timer or the error
 * itself. When the timer fires, the source is subscribed again. retryCount belongs to the instance
 * and is never reset, so maxRetries limits every error this instance sees, across all
 * resubscriptions.
 */
package ph.privivex.nce.moods.util;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

/**
 * For retryWhen: resubscribes up to maxRetries times, one second apart, then passes the error on.
 */
public class RetryWithDelay implements Func1<Observable<? extends Throwable>, Observable<?>> {

    private static final long RETRY_DELAY_MILLIS = 1000L;

    private final int maxRetries;
    private int retryCount;

    public RetryWithDelay(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public Observable<?> call(Observable<? extends Throwable> errors) {
        return errors.flatMap(new Func1<Throwable, Observable<?>>() {
            @Override
            public Observable<?> call(Throwable throwable) {
                // With maxRetries 3, errors one to three each wait one second and retry, and the
                // fourth error passes on. With 0, the first error passes on at once.
                if (++retryCount <= maxRetries) {
                    return Observable.timer(RETRY_DELAY_MILLIS, TimeUnit.MILLISECONDS);
                }
                return Observable.error(throwable);
            }
        });
    }
}
