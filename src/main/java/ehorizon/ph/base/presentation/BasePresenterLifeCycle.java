package ehorizon.ph.base.presentation;

import android.arch.lifecycle.LifecycleObserver;

/**
 * A presenter that lives as long as its screen's lifecycle.
 */
public abstract class BasePresenterLifeCycle<V, R extends BaseRouter> extends BasePresenter<V, R>
        implements LifecycleObserver {
}
