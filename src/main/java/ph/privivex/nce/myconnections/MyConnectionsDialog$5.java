package ph.privivex.nce.myconnections;

import ph.privivex.nce.R;
import ph.privivex.nce.managers.SnackBarManager;

/**
 * Shows the connect-failure snackbar anchored on the dialog's list.
 */
class MyConnectionsDialog$5 implements Runnable {
	final MyConnectionsDialog activity;

	MyConnectionsDialog$5(MyConnectionsDialog dialog) {
		this.activity = dialog;
	}

	@Override
	public void run() {
		SnackBarManager.show(this.activity.listView, R.string.snackbar_wifi_connect_failed);
	}
}
