/*
 * Runnable that brings the activity's contact layout to the front, reaching the activity through
 * the given bottom-bar listener.
 */
package ph.privivex.nce;

class ContactLayoutFrontTask implements Runnable {

    final MainBottomTabSelectListener listener;

    ContactLayoutFrontTask(MainBottomTabSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.contactLayout.bringToFront();
    }
}
