package ph.privivex.nce.sip;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered list of registrars ("host:port" entries) that the sign-up server hands out. The
 * current entry is where REGISTER goes when the client registers through the registrar rather
 * than the SBC; a registration timeout moves on to the next entry.
 */
public class PriorityRegList {
    private static final List<String> entries = new ArrayList<String>();
    private static int index = 0;

    public static String currentIp = null;
    public static int currentPort = 0;

    public static synchronized void rebuildPrioList(List<String> list) {
        entries.clear();
        if (list != null) {
            for (String entry : list) {
                if (entry != null && entry.trim().length() > 0) {
                    entries.add(entry.trim());
                }
            }
        }
        index = 0;
        applyCurrent();
    }

    public static synchronized void setNextPriority() {
        if (entries.isEmpty()) {
            applyCurrent();
            return;
        }
        index = (index + 1) % entries.size();
        applyCurrent();
    }

    /** Host of the current registrar, or the configured registrar when the list is empty. */
    public static synchronized String getCurrentIp() {
        if (currentIp == null) {
            applyCurrent();
        }
        return currentIp;
    }

    public static synchronized int getCurrentPort() {
        if (currentPort == 0) {
            applyCurrent();
        }
        return currentPort;
    }

    private static void applyCurrent() {
        if (entries.isEmpty()) {
            currentIp = SettingsProvider.REPRO_IP;
            currentPort = SettingsProvider.sipPort;
            return;
        }
        String entry = entries.get(index);
        int colon = entry.lastIndexOf(':');
        if (colon > 0) {
            currentIp = entry.substring(0, colon);
            try {
                currentPort = Integer.parseInt(entry.substring(colon + 1));
            } catch (NumberFormatException e) {
                currentPort = SettingsProvider.sipPort;
            }
        } else {
            currentIp = entry;
            currentPort = SettingsProvider.sipPort;
        }
    }
}
