package ph.privivex.nce.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import ph.privivex.nce.myconnections.MyConnectionsDialog;

/**
 * Tells the connections dialog that a Wi-Fi scan has finished, so it lists the networks found.
 * The main screen registers it for SCAN_RESULTS_AVAILABLE_ACTION with the dialog.
 */
public class WifiReceiver extends BroadcastReceiver {

    private final MyConnectionsDialog dialog;

    public WifiReceiver(MyConnectionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            return;
        }
        MyConnectionsDialog.resetScanPending();
        if (MyConnectionsDialog.getScanTimer() != null) {
            MyConnectionsDialog.getScanTimer().cancel();
        }
        if (dialog != null && MyConnectionsDialog.dialogShowing) {
            dialog.refreshNetworks();
        }
    }
}
