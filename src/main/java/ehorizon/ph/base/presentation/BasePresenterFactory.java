package ehorizon.ph.base.presentation;

/**
 * Makes the presenter of a screen.
 */
public interface BasePresenterFactory<P extends BasePresenter> {

    P createPresenter();
}
