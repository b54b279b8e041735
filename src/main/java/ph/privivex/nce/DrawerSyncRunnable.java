/*
 * Runnable that turns on the action bar's home and up button, then syncs the drawer toggle so its
 * indicator matches whether the drawer is open or closed.
 */
package ph.privivex.nce;

class DrawerSyncRunnable implements Runnable {

    final HalfPriceAndroidClientActivity activity;

    DrawerSyncRunnable(HalfPriceAndroidClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        // update the drawer indicator
        activity.drawerToggle.syncState();
    }
}
