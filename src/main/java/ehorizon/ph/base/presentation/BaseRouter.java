package ehorizon.ph.base.presentation;

/**
 * Navigation of a screen, handed to its presenter.
 */
public interface BaseRouter {
}
