/*
 * Checks calls that reach the app from the second SIP user in two tests. In the first, one call is
 * declined on the call screen and a second is accepted, keyed, held and ended. In the second, a
 * call is declined from the Decline action of its notification. Each step drives the call screen
 * with taps, reads the result from the SIP responses and requests the other side receives, and
 * then waits on the looper-driven SIP and call-screen states. After each call ends the screen must
 * finish before the next call can begin.
 */
package ph.privivex.nce.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.stubs.phone.PhoneProviders;

@RunWith(RobolectricTestRunner.class)
public class SipIncomingCallTest extends SipStandInTestBase {

    /** The text the call screen shows in the view. */
    private static String shown(CallScreenActivity screen, int id) {
        // Fails unless the view is really on screen, so a label hidden behind another view fails
        // the test.
        TextView view = (TextView) screen.findViewById(id);
        UserTap.assertReachable(view);
        return view.getText().toString();
    }

    @Test
    public void incomingCallFromAContactShowsHimIsDeclinedThenAcceptedHeldAndEnded() throws Exception {
        // The contact is stored with OTHER_NUMBER's first two characters replaced by a 0, so the
        // lookup by OTHER_NUMBER must match the two forms of the number.
        PhoneProviders.addContact("Ben Cruz", "0" + OTHER_NUMBER.substring(2));
        startRegisteredService();
        launchFromTheLauncher();
        // The contacts load off the looper, so they must be ready before the call comes in or the
        // screen shows no name.
        waitFor("the contacts loaded", new Condition() {
            @Override
            public boolean met() {
                return ContactDetailsManager.hasContact(OTHER_NUMBER);
            }
        });
        other.register(3600);

        other.call(OWN_NUMBER);
        waitForState(SipManagerState.INCOMING);
        CallScreenActivity first = openStartedCallScreen();
        assertEquals(CallScreenActivity.CALL_STATE_INCOMING, CallScreenActivity.callState);
        assertEquals("Ben Cruz", shown(first, R.id.callScreenName));
        assertEquals(app.getString(R.string.callscreen_incoming), shown(first, R.id.callScreenCallStatus));
        // Spaces and signs are stripped first, so this holds only when OTHER_NUMBER is made of
        // digits alone.
        assertEquals(OTHER_NUMBER, shown(first, R.id.callScreenNumber).replaceAll("[^0-9]", ""));
        UserTap.assertReachable(first.findViewById(R.id.callScreenAccept));

        UserTap.tap(first.findViewById(R.id.callScreenDecline));
        // 603 is the SIP Decline response the caller gets.
        assertEquals(603, other.awaitFinal(TIMEOUT));
        // The screen must reach ENDED, the SIP state must go back to READY and the screen must
        // finish, all before the second call, or that call finds the first still open.
        waitForCallScreenState(CallScreenActivity.CALL_STATE_ENDED);
        waitForState(SipManagerState.READY);
        waitForFinish(first);

        other.call(OWN_NUMBER);
        waitForState(SipManagerState.INCOMING);
        CallScreenActivity second = openStartedCallScreen();
        assertEquals(CallScreenActivity.CALL_STATE_INCOMING, CallScreenActivity.callState);
        UserTap.tap(second.findViewById(R.id.callScreenAccept));

        assertEquals(200, other.awaitFinal(TIMEOUT));
        waitForState(SipManagerState.ESTABLISHED);
        waitForCallScreenState(CallScreenActivity.CALL_STATE_ANSWERED);
        assertTrue("RTP both ways", other.awaitRtp(10, TIMEOUT));
        assertNotNull(SipManager.getInstance().getRtpReceiver());

        // in the accepted call a key of the keypad reaches the caller, and hold puts him on hold
        UserTap.tap(second.findViewById(R.id.callScreenDialpad));
        // Lets the keypad come to rest before one of its keys is tapped.
        idleFor(300);
        UserTap.tap(second.findViewById(2131296482));
        // The key reaches the caller as an INFO request whose body starts with Signal=6.
        assertTrue(other.awaitRequest("INFO", TIMEOUT).body.startsWith("Signal=6\r\n"));
        // Tapping the dialpad button again closes the keypad, so the hold button can be reached.
        UserTap.tap(second.findViewById(R.id.callScreenDialpad));
        idleFor(300);
        UserTap.tap(second.menuOptions.holdButton);
        // The hold is a re-INVITE that offers a send-only stream.
        assertTrue(other.awaitRequest("INVITE", TIMEOUT).body.contains("a=sendonly"));
        waitForState(SipManagerState.HOLD);
        // the hold message lies over the bottom row until it goes by itself
        idleFor(3000);

        UserTap.tap(second.findViewById(R.id.callScreenEndCall));
        assertNotNull("BYE reached the caller", other.awaitRequest("BYE", TIMEOUT));
        waitForCallScreenState(CallScreenActivity.CALL_STATE_ENDED);
        waitForState(SipManagerState.READY);
        waitForFinish(second);
    }

    @Test
    public void incomingCallIsDeclinedFromItsNotificationWhichThenGoes() throws Exception {
        startRegisteredService();
        other.register(3600);
        other.call(OWN_NUMBER);
        waitForState(SipManagerState.INCOMING);
        CallScreenActivity screen = openStartedCallScreen();
        final NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor("the call's notification", new Condition() {
            @Override
            public boolean met() {
                // The incoming-call notification is posted under id 2000.
                return shadowOf(notifications).getNotification(2000) != null;
            }
        });
        Notification.Action[] actions = shadowOf(notifications).getNotification(2000).actions;
        // There are exactly two actions, with Decline first and Accept second, so the index 0 used
        // below is the decline.
        assertEquals(2, actions.length);
        assertEquals(app.getString(R.string.AnstxDecline), actions[0].title.toString());
        assertEquals(app.getString(R.string.AnstxAccept), actions[1].title.toString());

        actions[0].actionIntent.send();
        // Runs the work that the sent PendingIntent queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(603, other.awaitFinal(TIMEOUT));
        waitForCallScreenState(CallScreenActivity.CALL_STATE_ENDED);
        // After a decline the timer shows the declined text, the status shows the SIP response
        // line, and the notification is gone.
        assertEquals(app.getString(R.string.callscreen_call_declined), screen.timerView.getText().toString());
        assertEquals("603 Decline", screen.statusView.getText().toString());
        assertNull(shadowOf(notifications).getNotification(2000));
        waitForFinish(screen);
    }
}
