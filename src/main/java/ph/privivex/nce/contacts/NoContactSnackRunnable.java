/*
 * Shows the not-sending-to-contact snackbar on the host activity's content frame; the draft-save
 * runnable posts it to the UI thread when text has no recipient.
 */
package ph.privivex.nce.contacts;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.utils.StringUtils;

class NoContactSnackRunnable implements Runnable {
    final DraftSaveRunnable parent;

    NoContactSnackRunnable(DraftSaveRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame,
                StringUtils.getString(R.string.snack_not_sending_to_contact));
    }
}
