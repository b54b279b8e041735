/*
 * Reads the active network from the system connectivity service, answers yes-or-no questions about
 * it, and finds the device's own IPv4 address as dotted text. Every check goes through
 * getActiveNetworkInfo, which gives null for a null context or a missing service, and each boolean
 * check treats that null as false. getIpAddress prefers the address of the current Wi-Fi
 * connection and otherwise scans the network interfaces through getLocalIpAddress, which falls
 * back to the loopback text.
 */
package ph.privivex.commons.util.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;

/**
 * The device's network state and its own IP address.
 */
public class NetworkUtils {

    /**
     * Looks the service up through the application context; a null context gives null instead of
     * throwing.
     */
    private static ConnectivityManager connectivity(Context context) {
        return context == null ? null
                : (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = connectivity(context);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * Returns exactly what getActiveNetworkInfo returns, as does getNetworkInfo below.
     */
    public static NetworkInfo getActiveNetwork(Context context) {
        return getActiveNetworkInfo(context);
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        return getActiveNetworkInfo(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isAvailable();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Unlike isConnected, this is also true while a connection is still being set up.
     */
    public static boolean isOnline(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * True only for a connected network of the mobile type; Wi-Fi, or a mobile network that is not
     * connected, gives false.
     */
    public static boolean isMobileData(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** The Wi-Fi address when on Wi-Fi, otherwise the first IPv4 address of any interface. */
    public static String getIpAddress(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifi == null ? null : wifi.getConnectionInfo();
            // A zero address is skipped, and the interface scan below is used instead.
            if (wifiInfo != null && wifiInfo.getIpAddress() != 0) {
                int ip = wifiInfo.getIpAddress();
                // The int holds the address lowest byte first, so the first octet is ip & 0xff;
                // e.g. 0x0101A8C0 gives 192.168.1.1.
                return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff,
                        (ip >> 24) & 0xff);
            }
        }
        return getLocalIpAddress(context);
    }

    /** The first IPv4 address of an interface that is not loopback; the loopback address when none. */
    public static String getLocalIpAddress(Context context) {
        try {
            // Interfaces and their addresses are visited in the order the system lists them, so
            // the first match wins; IPv6 addresses are skipped.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // no interface list: fall through
        }
        // Reached when no IPv4 address other than loopback was found, or when the interface list
        // could not be read.
        return "127.0.0.1";
    }
}
