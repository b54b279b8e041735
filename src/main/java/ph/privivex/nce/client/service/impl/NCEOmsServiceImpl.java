package ph.privivex.nce.client.service.impl;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.sip.SipManager;

/**
 * Keeps the state of an OMS call set-up (active while a NAT or STUN request is under way, the
 * numbers it serves) and keeps the registration alive when a push announces a call or message.
 */
public class NCEOmsServiceImpl {
    private static final String TAG = NCEOmsServiceImpl.class.getSimpleName();
    private static NCEOmsServiceImpl instance;

    private boolean active = false;
    private final List<Object> list = new ArrayList<Object>();

    private NCEOmsServiceImpl() {
    }

    public static void init() {
        if (instance == null) {
            instance = new NCEOmsServiceImpl();
        }
    }

    public static NCEOmsServiceImpl getInstance() {
        if (instance == null) {
            init();
        }
        return instance;
    }

    public final synchronized boolean isActive() {
        return active;
    }

    public final synchronized void setActive(boolean active) {
        this.active = active;
    }

    public final synchronized List<Object> getList() {
        return new ArrayList<Object>(list);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public final synchronized void setList(List newList) {
        list.clear();
        if (newList != null) {
            list.addAll(newList);
        }
    }

    /** The call is over: the set-up state is dropped. */
    public final synchronized void onCallEnded() {
        active = false;
        list.clear();
    }

    /** A push announced a call or a message: refresh the registration so it can be delivered. */
    public final void onPushNotification() {
        SipManager sipManager = SipManager.getInstance();
        if (sipManager != null) {
            sipManager.sendReRegister(true);
        }
    }
}
