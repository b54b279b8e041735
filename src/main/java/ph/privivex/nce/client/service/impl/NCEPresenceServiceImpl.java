package ph.privivex.nce.client.service.impl;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.NCEPresenceSync;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.webservice.PresenceWSClient;

/**
 * The own presence (online or hidden) and the contacts' presence: publishes the own one and asks
 * again for the contacts' one, over SIP (PUBLISH / SUBSCRIBE through HalfPriceService) or through
 * the presence web service where SettingsProvider.PRESENCE_WEBSERVICE_ENABLED says so.
 */
public class NCEPresenceServiceImpl {

    private static final String TAG = NCEPresenceServiceImpl.class.getSimpleName();

    private static NCEPresenceServiceImpl instance;

    private NCEPresenceServiceImpl() {
    }

    public static synchronized void init() {
        if (instance == null) {
            instance = new NCEPresenceServiceImpl();
        }
    }

    public static synchronized NCEPresenceServiceImpl getInstance() {
        init();
        return instance;
    }

    /** Forgets the presence told so far; the next subscribe answer tells it again. */
    public static void reset() {
        NCEPresenceSync.lastPresence = "";
        NCEPresenceSync.pendingPresences.clear();
        NCEPresenceSync.pendingSubscribeFlags.clear();
        ContactManager.getInstance().resetAllPresenceToOffline();
    }

    /** Shows the own presence online and publishes it. */
    public static void publishOnline() {
        Common.getInstance().setPresenceEnabled(1);
        updatePresence();
    }

    /** Switches the own presence between online and hidden and publishes it. */
    public static void togglePresence() {
        Common.getInstance().setPresenceEnabled(Common.getInstance().isOfflineMode() ? 1 : 0);
        publish();
    }

    /** The drawer's switch while hidden: shows the own presence online and publishes it. */
    public static void updatePresence() {
        Common.getInstance().setPresenceEnabled(1);
        publish();
    }

    /** Publishes the own presence, online unless hidden, and shows it on the drawer's and the More menu's switch. */
    private static void publish() {
        boolean online = !Common.getInstance().isOfflineMode();
        if (HalfPriceAndroidClientActivity.getInstance() != null) {
            HalfPriceAndroidClientActivity.getInstance().updateConnectionSwitch();
            if (MoreManager.getMoreView() != null) {
                MoreManager.getMoreView().adapter.notifyDataSetChanged();
            }
        }
        if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
            PresenceWSClient.publish(online, null, null);
            return;
        }
        try {
            HalfPriceService.setPublish(online);
        } catch (Exception e) {
            Log.e(TAG, "publish", e);
        }
    }

    /** Asks again for the presence of the phone book's numbers. */
    public static void refreshPresence() {
        if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
            List<String> numbers = new ArrayList<String>(ContactManager.getInstance().contactsByNumber.keySet());
            PresenceWSClient.subscribe(numbers, false);
            return;
        }
        if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
            SipManager.getInstance().getHalfPriceService().scheduleSubscribe();
        }
    }
}
