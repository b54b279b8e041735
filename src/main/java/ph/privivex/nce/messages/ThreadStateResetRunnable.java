/*
 * Runs the message service's markThreadState for the details view's current address and group id,
 * passing an empty string as the state.
 */
package ph.privivex.nce.messages;

import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;

class ThreadStateResetRunnable implements Runnable {
    final SMSDetailsView detailsView;

    ThreadStateResetRunnable(SMSDetailsView detailsView) {
        this.detailsView = detailsView;
    }

    @Override
    public void run() {
        // The address and group id are read when run() executes, so the view's values at that
        // moment are used.
        NCEMessageServiceImpl.getInstance().markThreadState(this.detailsView.getCurrentAddress2(), this.detailsView.getCurrentGroupId2(), "");
    }
}
