package ph.privivex.nce.model;

/**
 * Result callback for work done off the caller's thread. Subclasses override the method they
 * are called back on; the others do nothing.
 */
public abstract class Callback<T> {

    public void onResult(T result) {
    }

    public void onCursorLoaded(Object cursor) {
    }

    public void onComplete(Object result) {
    }
}
