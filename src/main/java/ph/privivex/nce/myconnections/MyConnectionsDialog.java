/*
 * A Wi-Fi picker dialog lists scan results through MyConnectionsAdapter, connects to the tapped
 * network and offers an action button that toggles presence. Each start requests a scan and,
 * through the handler, starts a 20-second timer. When the timer ends with no scan results, it
 * shows a no-networks snackbar. Tapping an item splits its text into an SSID and a capabilities
 * string, then reuses a saved configuration, asks for a password for WEP or WPA networks, or adds
 * an open network. wifiManager, scanTimer, actionButton and the three flags are static, so each
 * new instance overwrites them and outside code can read them through the getters.
 */
package ph.privivex.nce.myconnections;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.WifiReceiver;
import ph.privivex.nce.client.service.impl.NCEPresenceServiceImpl;
import ph.privivex.nce.customviews.OptimizedDialog;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.myconnections.adapters.MyConnectionsAdapter;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;

public class MyConnectionsDialog extends OptimizedDialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    private HalfPriceAndroidClientActivity activity;
    /**
     * Built in the constructor with this dialog; its ordered broadcast is aborted when a network
     * is picked or when the timer finds nothing.
     */
    public WifiReceiver wifiReceiver;
    public ListView listView;
    private Button cancelButton;
    private static Button actionButton;
    public MyConnectionsAdapter adapter;
    /**
     * Parallel lists: index i of levels, ssids and capabilities describes the same scan result,
     * and refreshNetworks replaces all three together.
     */
    private ArrayList<Integer> levels;
    private ArrayList<String> ssids;
    private ArrayList<String> capabilities;
    /**
     * Replaced by every constructor call, so getScanTimer and each cancel act on the newest timer.
     */
    private static CountDownTimer scanTimer;
    static WifiManager wifiManager;
    /**
     * scanPending is set true in onStart and cleared only by resetScanPending. dialogShowing is
     * set true in onCreate and before the confirmation dialog, and set false in onStop and by both
     * password-prompt buttons. dismissed is only reset, in onStop.
     */
    public static boolean scanPending = false;
    public static boolean dialogShowing = false;
    public static boolean dismissed = false;


    public static CountDownTimer getScanTimer() {
        return scanTimer;
    }

    public MyConnectionsDialog(HalfPriceAndroidClientActivity activity) {
        super(activity, Common.getDialogTheme());
        this.activity = activity;
        if (wifiReceiver == null) {
            wifiReceiver = new WifiReceiver(this);
        }

        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Runs 20000 ms with 1000 ms ticks; the ticks do nothing and only onFinish acts.
        scanTimer = new CountDownTimer(20000, 1000) {
            @Override
            public final void onTick(long millisUntilFinished) {
            }

            @Override
            public final void onFinish() {
                List<ScanResult> results = wifiManager.getScanResults();

                // Null and empty both count as nothing found. The snackbar is shown, and the
                // receiver's broadcast is aborted if it is in an ordered one.
                if (results == null || results.size() == 0) {
                    SnackBarManager.show(listView, R.string.snackbar_wifi_no_networks_found);
                    if (wifiReceiver.isOrderedBroadcast()) {
                        wifiReceiver.abortBroadcast();
                    }
                }
            }
        };
    }

    /**
     * The no-argument Handler binds to the looper of the thread building the dialog, so the timer
     * starts there; message values other than 0 are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    scanTimer.start();
                    break;
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before content is added, hence before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_my_connections);

        int width = Utils.dpToPx(268);
        getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().setDimAmount(0.3f);
        // Marks the picker as open; onStop clears it.
        dialogShowing = true;

        listView = (ListView) findViewById(R.id.myconnections_listview);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        actionButton = (Button) findViewById(R.id.action_button);

        listView.setOnItemClickListener(this);

        cancelButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);


        // Hidden presence shows the dialog_wifi_turn_nce_off label, and visible presence shows
        // dialog_wifi_turn_nce_on.
        String presenceText = Common.getInstance().isPresenceHidden() ? activity.getString(R.string.dialog_wifi_turn_nce_off) : VoopeeApplication.getAppContext().getString(R.string.dialog_wifi_turn_nce_on);
        actionButton.setText(presenceText);

        SipManager.getInstance().getHalfPriceService().postNotificationUpdate();

        levels = new ArrayList<>();
        ssids = new ArrayList<>();
        capabilities = new ArrayList<>();

        // With Wi-Fi off, the adapter gets the empty lists and a null current SSID; otherwise
        // refreshNetworks fills the lists from the last scan.
        if (Utils.isWifiDisabled()) {
            adapter = new MyConnectionsAdapter(activity, levels, ssids, capabilities, null);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
        } else {
            refreshNetworks();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each opening asks for a scan; the receiver lists what is found, and the timer reports
        // when nothing arrives.
        if (!Utils.isWifiDisabled()) {
            scanPending = true;
            wifiManager.startScan();
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dialog.dismiss calls onStop, so these flags are reset on every close.
        dialogShowing = false;
        dismissed = false;
    }

    /**
     * Builds new lists instead of clearing the old ones, so an adapter holding the previous lists
     * keeps them until the new adapter replaces it. It can run before onCreate; with listView
     * still null, only the adapter is built.
     */
    public final void refreshNetworks() {
        List<ScanResult> networks = wifiManager.getScanResults();

        levels = new ArrayList<>();
        ssids = new ArrayList<>();
        capabilities = new ArrayList<>();

        if (networks != null) {
            for (ScanResult network : networks) {
                levels.add(network.level);
                ssids.add(network.SSID);
                capabilities.add(network.capabilities);
                network.toString();
            }
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String SSID = wifiInfo.getSSID();

        // The platform reports this placeholder when no SSID is available, so the adapter is given
        // Wi-Fi instead.
        if (SSID.equals("<unknown ssid>")) {
            SSID = "Wi-Fi";
        }

        adapter = new MyConnectionsAdapter(activity, levels, ssids, capabilities, SSID);
        adapter.notifyDataSetChanged();

        if (this.listView != null) {
            listView.setAdapter(adapter);
        }
    }

    /**
     * Builds a priority-40 configuration, adds it, saves and enables it with disableOthers set to
     * true. addNetwork returns -1 on failure, and enableNetwork then returns false, so that case
     * also ends in the failure snackbar posted to the UI thread. Capabilities containing WPA use a
     * pre-shared key; anything else stores the password as WEP key 0.
     */
    private void connectWithPassword(String sid, String password, String capabilities) {
        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = sid;
        wc.status = WifiConfiguration.Status.DISABLED;
        wc.priority = 40;

        if (capabilities.contains("WPA")) {
            wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            // Wrapping in quotes marks the key as an ASCII passphrase rather than hex digits.
            wc.preSharedKey = "\"".concat(password).concat("\"");
        } else {
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

            // A valid-length hex key is stored raw, and anything else is quoted as ASCII. For
            // example, 0123456789 is stored as is, while abc12 fails the length check and becomes
            // "abc12".
            if (isHexWepKey(password)) {
                wc.wepKeys[0] = password;
            } else {
                wc.wepKeys[0] = "\"".concat(password).concat("\"");
            }

            wc.wepTxKeyIndex = 0;
        }

        int res = wifiManager.addNetwork(wc);
        wifiManager.saveConfiguration();

        // A failed enable runs the snackbar on the activity's UI thread through the static
        // instance.
        if (!wifiManager.enableNetwork(res, true)) {
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new ConnectFailedSnackbarRunnable(this));
        }
    }

    /**
     * Requires both a listed length and only hex characters; null returns false before the length
     * is read.
     */
    static boolean isHexWepKey(String wepKey) {
        if (wepKey == null) return false;

        final int len = wepKey.length();

        // WEP-40, WEP-104, and some vendors using 256-bit WEP (WEP-232?)
        if (len != 10 && len != 26 && len != 58) return false;

        return isHex(wepKey);
    }

    /**
     * Scans from the last character and stops at the first non-hex one; an empty string would
     * return true, but isHexWepKey rejects length 0 first.
     */
    static private boolean isHex(String key) {
        for (int i = key.length() - 1; i >= 0; i--) {
            final char c = key.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')
                    || (c >= 'A' && c <= 'F'))) {
                return false;
            }
        }

        return true;
    }

    /**
     * onItemClick wraps sid in double quotes, so the two command entries and the saved SSIDs are
     * compared in quoted form. The command entries come first. Then a saved configuration with the
     * same SSID is re-enabled. Then WEP or WPA prompts for a password, and anything else is added
     * as an open network.
     */
    private void connectToNetwork(String sid, String capabilities) {
        if (sid.equals("\"Turn WiFi Off\"")) {
            wifiManager.disconnect();
            wifiManager.setWifiEnabled(false);
            return;
        } else if (sid.equals("\"WiFi Settings...\"")) {
            Intent i = new Intent(Intent.ACTION_MAIN, null);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.wifi.WifiSettings");
            i.setComponent(cn);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
            return;
        }

        // length holds the networkId of the first saved configuration whose SSID matches, and is
        // read only when found is true.
        boolean found = false;
        int length = 0;

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

        if (configuredNetworks != null) {
            for (WifiConfiguration netInConfig : configuredNetworks) {
                // Saved configurations store plain names in quoted form, which is why sid arrives
                // quoted.
                if (netInConfig.SSID.equals(sid)) {
                    found = true;
                    length = netInConfig.networkId;

                    break;
                }
            }
        }

        if (found) {
            wifiManager.enableNetwork(length, true);
        } else if (capabilities.contains("WEP") || capabilities.contains("WPA")) {
            // hide() makes this window invisible without dismissing it; onItemClick dismisses it
            // right after connectToNetwork returns, while the password prompt stays open.
            this.hide();

            LayoutInflater layoutInflater = LayoutInflater.from(activity);
            final View dialogView = layoutInflater.inflate(R.layout.add_new_network_dialog, null);
            final EditText passwordField = (EditText) dialogView.findViewById(R.id.password_et1);
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            new AlertDialog.Builder(activity)
                    .setIcon(R.drawable.ic_help_outline_black_24dp)
                    .setTitle(String.format(activity.getResources().getString(R.string.dialog_wifi_enter_password), sid))
                    .setView(dialogView)
                    .setPositiveButton(VoopeeApplication.getAppContext().getString(R.string.dialog_button_connect).toUpperCase(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            String password = passwordField.getText().toString();

                            // Uses the quoted sid and the capabilities string captured from
                            // connectToNetwork's arguments.
                            connectWithPassword(sid, password, capabilities);
                            dialogShowing = false;
                        }


                    })
                    .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialogShowing = false;
                        }
                    }).create().show();

        } else {
            // Open network: no key management and an empty set of auth algorithms; it is added,
            // saved and enabled with disableOthers set to true.
            WifiConfiguration wc = new WifiConfiguration();
            wc.SSID = sid;
            wc.status = WifiConfiguration.Status.DISABLED;
            wc.priority = 40;
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wc.allowedAuthAlgorithms.clear();
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

            int res = wifiManager.addNetwork(wc);
            wifiManager.saveConfiguration();
            wifiManager.enableNetwork(res, true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item text is split on ==>: the part before is the SSID and the part after is the
        // capabilities. For example, Home==>[WPA2-PSK] gives sid "Home" and capabilities
        // [WPA2-PSK]. Plain Home gives empty capabilities, which leads to the open-network path
        // unless a saved configuration matches.
        String itemText = parent.getItemAtPosition(position).toString();

        String[] results = itemText.split("==>");
        if (results.length > 1) {
            String connections = "\"" + results[0] + "\"";
            connectToNetwork(connections, results[1]);
        } else {
            String connections = "\"" + results[0] + "\"";
            connectToNetwork(connections, "");
        }

        // After any pick the timer is stopped, so its no-networks snackbar cannot fire later.
        if (scanTimer != null) {
            scanTimer.cancel();
        }

        if (wifiReceiver.isOrderedBroadcast()) {
            wifiReceiver.abortBroadcast();
        }

        dismiss();

    }

    @Override
    public void onClick(View v) {
        // Hidden presence is toggled at once; visible presence first opens a confirmation, built
        // through the builder's show(), which calls its create().
        if (v == actionButton) {
            // NCE presence on/off
            if (Common.getInstance().isPresenceHidden()) {
                NCEPresenceServiceImpl.togglePresence();
            } else {
                dialogShowing = true;
                new ConfirmationMaterialDialog(activity).show();
            }
        } else if (v == cancelButton) {
            // Stopped before dismissing so the timer's snackbar does not appear after the dialog
            // is gone.
            scanTimer.cancel();
            this.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() already cancels a cancelable dialog; the timer is stopped here as
        // well so it cannot report after the dialog closes.
        super.onBackPressed();
        scanTimer.cancel();
        dismiss();
    }

    public static Button getActionButton() {
        return actionButton;
    }

    public static void resetScanPending() {
        scanPending = false;
    }

    /**
     * Static nested class holding only the dialog it was given; posted by connectWithPassword, it
     * shows snackbar_wifi_connect_failed on that dialog's list view.
     */
    static class ConnectFailedSnackbarRunnable implements Runnable {
        final MyConnectionsDialog dialog;

        ConnectFailedSnackbarRunnable(MyConnectionsDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void run() {
            SnackBarManager.show(this.dialog.listView, R.string.snackbar_wifi_connect_failed);
        }
    }

}
