package ehorizon.ph.base.presentation;

import io.reactivex.disposables.CompositeDisposable;

/**
 * A presenter holds the view it drives, the router it navigates with and the subscriptions it
 * started; the subscriptions end when the view goes.
 */
public abstract class BasePresenter<V, R extends BaseRouter> {

    public V view;
    public R router;
    public final CompositeDisposable disposables = new CompositeDisposable();

    public void attachView(V view, R router) {
        this.view = view;
        this.router = router;
    }

    public void detachView() {
        disposables.clear();
        view = null;
        router = null;
    }
}
