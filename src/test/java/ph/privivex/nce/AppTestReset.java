package ph.privivex.nce;

import android.support.v4.app.JobIntentService;

import com.privivex.rtp.RtpStreamSender;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ph.privivex.nce.background.ConnectionReceiver;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.NCETimers;
import ph.privivex.nce.background.NCEUpdateConnections;
import ph.privivex.nce.call.CallMenuOptions;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.call.DialPadView;
import ph.privivex.nce.calllogs.RecentsDb;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;

/**
 * What one test of the app must not leave to the next in this JVM, in one place for every base of
 * "a signed-up app with the SIP server stand-in": the screens and the SIP service it ran, the SIP
 * stack, the statics a running app keeps, and the stand-ins it started.
 */
public final class AppTestReset {

    private AppTestReset() {
    }

    /** The app's statics as a fresh process has them; a SIP stack an earlier test left is closed. */
    public static void freshProcess() {
        closeSipManager();
        clearStatic(Common.class, "instance");
        NCEDatabase.close();
        RecentsDb.close();
        // a fresh process: the main screen shows its splash while the first loading runs
        VoopeeApplication.hasPendingSync = true;
        VoopeeApplication.messageSyncEnabled = true;
        VoopeeApplication.initialLoadingStep = 3;
        HalfPriceService.sipState = SipManagerState.IDLE;
        HalfPriceService.sipManager = null;
        HalfPriceService.isRinging = false;
        HalfPriceService.callActive = false;
        HalfPriceService.callActive2 = false;
        HalfPriceService.otherCallActive = false;
        SipManager.isRegistering = false;
        SipManager.fromRegister = false;
        SipManager.cancelCallReceived = false;
        SipManager.isBParty = false;
        SipManager.onHold = false;
        clearStatic(NCETimers.class, "instance");
        NCETimers.stunWatchDogActive = false;
        NCETimers.sipWatchDogInterval = 2500;
        NCEUpdateConnections.connectionState = 0;
        ConnectionReceiver.lastConnectionType = "";
        ConnectionReceiver.lastConnectionName = "";
        CallScreenActivity.isActive = false;
        CallScreenActivity.callState = CallScreenActivity.CALL_STATE_IDLE;
        CallMenuOptions.speakerOn = false;
        CallMenuOptions.muted = false;
        CallMenuOptions.onHold = false;
        RtpStreamSender.muted = false;
        RtpStreamSender.holdRtp = false;
        RtpStreamSender.holdRequested = false;
        RtpStreamSender.sendAmpFactor = 1.0d;
        DialPadView.clearDialogOpen();
        MoodsPostActivity.isStarted = false;
        MoodsPostActivity.isCreated = false;
        // the blocked numbers, which a fresh process reads again from its table (MoreManager.refreshBlockedList)
        ContactManager.getInstance().stopThisPersonNumbers.clear();
        SignUpActivity.permissionGranted = false;
        // JobIntentService's work queues, each bound to the job scheduler of the app that made it
        try {
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Stops what a test started, as Android ends an app: its screens (ActivityControllers, in the
     * order given; those already destroyed are skipped), then the SIP service (ServiceControllers)
     * and its SIP stack, then the stand-ins (anything else, by its stop() or close()); then resets
     * the statics. Collections are taken apart; nulls are skipped.
     */
    public static void tearDown(Object... given) {
        List<Object> started = new ArrayList<Object>();
        flatten(Arrays.asList(given), started);
        for (Object each : started) {
            if (each instanceof ActivityController && !((ActivityController<?>) each).get().isDestroyed()) {
                try {
                    ((ActivityController<?>) each).pause().stop().destroy();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        for (Object each : started) {
            if (each instanceof ServiceController) {
                try {
                    ((ServiceController<?>) each).destroy();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        closeSipManager();
        for (Object each : started) {
            if (!(each instanceof ActivityController) && !(each instanceof ServiceController)) {
                stop(each);
            }
        }
        freshProcess();
    }

    private static void closeSipManager() {
        SipManager sip = SipManager.getInstance();
        if (sip != null) {
            try {
                sip.close();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            clearStatic(SipManager.class, "instance");
        }
    }

    private static void flatten(Iterable<?> given, List<Object> into) {
        for (Object each : given) {
            if (each instanceof Iterable) {
                flatten((Iterable<?>) each, into);
            } else if (each != null) {
                into.add(each);
            }
        }
    }

    private static void stop(Object standIn) {
        try {
            Method stop;
            try {
                stop = standIn.getClass().getMethod("stop");
            } catch (NoSuchMethodException e) {
                stop = standIn.getClass().getMethod("close");
            }
            stop.invoke(standIn);
        } catch (Exception e) {
            new AssertionError("could not stop " + standIn, e).printStackTrace();
        }
    }

    private static void clearStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
