package ph.privivex.nce.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.calllogs.RecentsDb;
import ph.privivex.nce.contacts.PeopleManager;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sip.SipStandInTestBase;
import ph.privivex.nce.stubs.sip.SipText;
import ph.privivex.nce.utils.Common;

/**
 * A missed call: while the user has the main screen open, a second user calls and hangs
 * up before the call is answered; the app logs a missed call and posts the missed-call
 * notification, whose tap brings the main screen (single task, so the running one gets the
 * intent) to the recents (dial pad) page.
 */
@RunWith(RobolectricTestRunner.class)
public class MissedCallTest extends SipStandInTestBase {

    @Before
    public void setUpCounts() throws Exception {
        Common.getInstance().setMissedCallCount(0);
        PeopleManager.displayNames.clear();
        PeopleManager.pendingNumbers.clear();
    }

    /** The caller's answer to the INVITE with this status. */
    private SipText awaitInviteAnswer(int status) throws InterruptedException {
        // Reads the responses to the INVITE until one has the wanted status, skipping others such
        // as a provisional 100; the remaining time is recomputed on every pass, so the whole wait
        // is bounded by TIMEOUT.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            SipText answer = other.awaitResponse("INVITE", end - System.currentTimeMillis());
            // awaitResponse may return null when its time runs out; the loop then checks the
            // deadline again.
            if (answer != null && answer.status == status) {
                return answer;
            }
        }
        throw new AssertionError("no " + status + " to the INVITE");
    }

    /** The caller hangs up while it rings: a CANCEL of its INVITE (same branch, CSeq and dialog ids). */
    private void cancelCall(SipText ringing) throws IOException {
        // As SIP requires, a CANCEL reuses the INVITE's Via (and so its branch), From, Call-ID and
        // CSeq number, so the server can match it to the INVITE.
        SipText cancel = new SipText();
        cancel.method = "CANCEL";
        cancel.requestUri = "sip:" + OWN_NUMBER + "@" + SettingsProvider.sipDomain;
        cancel.add("Via", ringing.header("Via"));
        cancel.add("Max-Forwards", "70");
        cancel.add("From", ringing.header("From"));
        String to = ringing.header("To");
        // The To must be the INVITE's To without the tag the callee added: "<sip:x@d>;tag=ab"
        // becomes "<sip:x@d>", and a To without a tag is kept as it is.
        cancel.add("To", to.contains(";tag=") ? to.substring(0, to.indexOf(";tag=")) : to);
        cancel.add("Call-ID", ringing.header("Call-ID"));
        cancel.add("CSeq", ringing.cseqNumber() + " CANCEL");
        byte[] data = cancel.toBytes();
        DatagramSocket socket = new DatagramSocket();
        try {
            // Sent from a fresh socket to the server's host and port; the finally block closes the
            // socket even when the send throws.
            socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(server.getHost(), server.getPort())));
        } finally {
            socket.close();
        }
    }

    @Test
    public void aCallTheCallerCancelsIsNotifiedAsMissedAndOpensRecents() throws Exception {
        startRegisteredService();
        final HalfPriceAndroidClientActivity main = launchFromTheLauncher();
        // The main screen starts on page 1, so reaching page 2 later can only be the tap's doing.
        assertEquals(1, main.currentPage);
        other.register(3600);

        other.call(OWN_NUMBER);
        waitForState(SipManagerState.INCOMING);
        CallScreenActivity screen = openStartedCallScreen();
        // The CANCEL is sent only after the 180, while the call is ringing.
        cancelCall(awaitInviteAnswer(180));
        // 487 (Request Terminated) is the final response an INVITE gets once its CANCEL has been
        // handled.
        assertEquals(487, other.awaitFinal(TIMEOUT));

        Notification missed = BackgroundTestSupport.awaitNotification(3000);
        assertEquals(1, Common.getInstance().getMissedCallCount());
        Cursor missedCalls = RecentsDb.getInstance().getMissedCalls();
        try {
            assertEquals(1, missedCalls.getCount());
        } finally {
            missedCalls.close();
        }

        // the call screen shows the cancelled call, then closes to the main screen
        waitForFinish(screen);
        // The tap's intent is read back from the notification's PendingIntent and must be the
        // missed-calls broadcast action.
        Intent tap = BackgroundTestSupport.savedIntent(missed.contentIntent);
        assertEquals("ph.privivex.nce.notify_missed_calls_notification", tap.getAction());
        BackgroundTestSupport.app().sendBroadcast(tap);
        shadowOf(Looper.getMainLooper()).idle();

        // Handling that broadcast must start the main activity with "view" set to "recents".
        Intent opened = BackgroundTestSupport.nextActivityStart(HalfPriceAndroidClientActivity.class);
        assertNotNull(opened);
        assertEquals("recents", opened.getStringExtra("view"));
        // Pause, newIntent, resume: the lifecycle Android runs when it hands an intent to an
        // activity that is already running.
        mainController.pause().newIntent(opened).resume();
        waitFor("the recents page", new Condition() {
            @Override
            public boolean met() {
                // Page 2 alone is not enough; the dial pad fragment must also be created and
                // added.
                return main.currentPage == 2 && main.dialPadView != null && main.dialPadView.isAdded();
            }
        });
    }

    @Test
    public void aCallTheUserDeclinesIsNoMissedCall() throws Exception {
        startRegisteredService();
        other.register(3600);

        other.call(OWN_NUMBER);
        waitForState(SipManagerState.INCOMING);
        CallScreenActivity screen = openStartedCallScreen();
        UserTap.tap(screen.findViewById(R.id.callScreenDecline));
        // 603 (Decline) is the final response the peer must get from the decline button.
        assertEquals(603, other.awaitFinal(TIMEOUT));
        waitForState(SipManagerState.READY);

        // The same notification id must stay empty, and the count at zero.
        assertNull(shadowOf(BackgroundTestSupport.notificationManager()).getNotification(3000));
        assertEquals(0, Common.getInstance().getMissedCallCount());
    }
}
