package ph.privivex.nce.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import ph.privivex.nce.utils.Common;

/**
 * Registered by HalfPriceService for CONNECTIVITY_ACTION. It keeps the country of the mobile
 * network as the current country. When the active connection changes (another type or network,
 * or connected again), it hands the change to the service, whose onStartCommand re-binds the
 * listening point, compares the countries and registers again.
 */
public class ConnectionReceiver extends BroadcastReceiver {
    private static final String TAG = ConnectionReceiver.class.getSimpleName();
    private static ConnectionReceiver instance;

    /** Type and name of the connection last handed to the service; "" before the first. */
    public static String lastConnectionType = "";
    public static String lastConnectionName = "";

    private ConnectionReceiver() {
    }

    public static synchronized ConnectionReceiver getInstance() {
        if (instance == null) {
            instance = new ConnectionReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        String country = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
        if (!TextUtils.isEmpty(country)) {
            Common.getInstance().setCurrentCountry(country);
        }
        String type = "";
        String name = "";
        if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
            type = info.getTypeName() != null ? info.getTypeName() : "";
            name = info.getExtraInfo() != null ? info.getExtraInfo() : "";
        }
        if (type.equals(lastConnectionType) && name.equals(lastConnectionName)) {
            return;
        }
        lastConnectionType = type;
        lastConnectionName = name;
        Intent serviceIntent = new Intent(context, HalfPriceService.class);
        serviceIntent.setAction(ConnectivityManager.CONNECTIVITY_ACTION);
        try {
            context.startService(serviceIntent);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
