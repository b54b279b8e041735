/*
 * Runnable, posted by the drawer menu listener, that calls the activity's showMore when it runs.
 */
package ph.privivex.nce;

class NavigationCloseRunnable implements Runnable {

    final MainNavigationListener listener;

    NavigationCloseRunnable(MainNavigationListener listener) {
        this.listener = listener;
    }

    @Override public void run() {
        listener.activity.showMore();
    }
}
