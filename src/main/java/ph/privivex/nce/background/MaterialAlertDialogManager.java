/*
 * Shows the app's connection alerts. Each public method picks a title and a message string
 * resource and passes them to show. show drops the alert for a null or finishing activity and
 * otherwise builds the dialog on the UI thread, so callers may run on any thread.
 */
package ph.privivex.nce.background;

import android.app.Activity;

import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.R;

/**
 * The connection alerts, shown as GenericMaterialDialogs with a single OK button.
 */
public class MaterialAlertDialogManager {

    private static void show(final Activity activity, final int titleRes, final int messageRes) {
        // A finishing activity can no longer host a new window, so the alert is skipped rather
        // than shown.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GenericMaterialDialog builder = new GenericMaterialDialog(activity);
                // The title is a static field of GenericMaterialDialog, so it is set just before
                // this dialog is created.
                GenericMaterialDialog.title = activity.getString(titleRes);
                builder.setMessage(messageRes);
                builder.negativeText = "";
                builder.create().show();
            }
        });
    }

    public static void showNoConnection(Activity activity) {
        show(activity, R.string.no_connection_title, R.string.no_connection);
    }

    public static void showNoConnectionDialog(Activity activity) {
        showNoConnection(activity);
    }

    public static void showNoNetwork(Activity activity) {
        show(activity, R.string.network_unavailable, R.string.network_unavailable_message);
    }

    public static void showServiceUnavailable(Activity activity) {
        show(activity, R.string.no_connection_title, R.string.not_connected_to_server);
    }

    public static void showSipNotReadyDialog(Activity activity) {
        show(activity, R.string.sip_not_connected_title, R.string.sip_not_connected_message);
    }

    public static void showConnectionErrorDialog(Activity activity) {
        show(activity, R.string.dialog_connection_alert_generic, R.string.message_connection_error);
    }
}
