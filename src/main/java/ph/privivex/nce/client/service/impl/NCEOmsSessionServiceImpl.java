package ph.privivex.nce.client.service.impl;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.stun.STUNManager;
import ph.privivex.nce.utils.StringUtils;

/**
 * The OMS call set-up steps NCECallServiceImpl queues (all with job id 1). NAT_REQUEST places the call
 * through the SBC, STUN_REQUEST waits for the STUN lookup and then places it, EXTEND_TIMER
 * lengthens the call set-up timer.
 */
public class NCEOmsSessionServiceImpl extends JobIntentService {
    private static final String TAG = NCEOmsSessionServiceImpl.class.getSimpleName();
    public static final String ACTION_NAT_REQUEST = "ph.privivex.nce.oms.NAT_REQUEST";
    public static final String ACTION_STUN_REQUEST = "ph.privivex.nce.oms.STUN_REQUEST";
    public static final String ACTION_EXTEND_TIMER = "ph.privivex.nce.oms.EXTEND_TIMER";
    private static final long STUN_WAIT_MS = 3000;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = intent.getAction();
        String number = intent.getStringExtra("contactNumber");
        SipManager sipManager = SipManager.getInstance();
        if (action == null || sipManager == null) {
            return;
        }
        if (ACTION_EXTEND_TIMER.equals(action)) {
            sipManager.setExtendedCallSetupTimer(intent.getLongExtra("callSetupTimerExtension", 0L));
            return;
        }
        HalfPriceService service = sipManager.getHalfPriceService();
        if (service == null || number == null) {
            return;
        }
        NCEOmsServiceImpl.getInstance().setActive(true);
        try {
            if (ACTION_NAT_REQUEST.equals(action)) {
                service.call2(number);
            } else if (ACTION_STUN_REQUEST.equals(action)) {
                STUNManager.awaitMapping(STUN_WAIT_MS);
                service.call2(StringUtils.formatNumberToDial(number));
            }
        } catch (Exception e) {
            Log.e(TAG, action, e);
            NCEOmsServiceImpl.getInstance().setActive(false);
        }
    }
}
