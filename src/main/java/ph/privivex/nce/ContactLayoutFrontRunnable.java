/*
 * Runnable that brings the activity's contact layout to the front, reaching the activity through
 * the given TabLayout listener.
 */
package ph.privivex.nce;

class ContactLayoutFrontRunnable implements Runnable {

    final MainTabSelectedListener listener;

    ContactLayoutFrontRunnable(MainTabSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.contactLayout.bringToFront();
    }
}
