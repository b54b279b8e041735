/*
 * Checks calls that the app makes to the second SIP user. The calls are dialled from the dialpad
 * or started with call2 on the service, and the test acts as the callee through other. Each test
 * first waits for a registered service. It then watches the SIP requests that reach the callee
 * (INVITE, INFO, BYE, CANCEL) and the call state, which the looper-driven waits expose. The tests
 * cover answered calls with their timers and recent calls, in-call controls and the debug audio
 * gain, a busy callee, and hanging up while the call rings or just as it is answered.
 */
package ph.privivex.nce.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privivex.rtp.RtpStreamSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.call.CallMenuOptions;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.call.dialogs.RecentsDialog;
import ph.privivex.nce.stubs.sip.SipTestUserAgent;

@RunWith(RobolectricTestRunner.class)
public class SipOutgoingCallTest extends SipStandInTestBase {

    /** The dialpad's recents button. */
    private static final int RECENTS_KEY = 2131296605;

    @Test
    public void callsFromTheDialpadRingAreAnsweredCarryRtpBothWaysEachCountFromItsAnswerAndHangUpToTheDialpad() throws Exception {
        startRegisteredService();
        HalfPriceAndroidClientActivity main = launchFromTheLauncher();
        // The second user's registration must succeed with 200 before it can be called.
        assertEquals(200, other.register(3600));

        dial(main, OTHER_NUMBER);
        CallScreenActivity screen = openStartedCallScreen();
        assertNotNull("INVITE reached the second user", other.awaitRequest("INVITE", TIMEOUT));
        waitForState(SipManagerState.RINGING);
        waitForCallScreenState(CallScreenActivity.CALL_STATE_RINGING);

        other.answer();
        waitForState(SipManagerState.ESTABLISHED);
        waitForCallScreenState(CallScreenActivity.CALL_STATE_ANSWERED);
        // The timer starts from the answer and not from the dial, so it reads 00:00 at this point.
        assertEquals("00:00", screen.timerView.getText().toString());
        // the second phone counts what it sends to the app and what it gets from it
        assertTrue("RTP both ways at the second user", other.awaitRtp(10, TIMEOUT));
        // The app counts as receiving RTP once its receiver has recorded the time of a packet.
        waitFor("RTP at the app", new Condition() {
            @Override
            public boolean met() {
                SipManager manager = SipManager.getInstance();
                return manager.getRtpReceiver() != null && manager.getRtpReceiver().getLastPacketTime() > 0;
            }
        });

        final TextView timer = screen.timerView;
        // Waiting until 00:02 gives the first call a duration of 2 seconds, which the recent calls
        // check below expects in row 1.
        waitFor("two seconds of the call", new Condition() {
            @Override
            public boolean met() {
                return "00:02".equals(timer.getText().toString());
            }
        });

        UserTap.tap(screen.findViewById(R.id.callScreenEndCall));
        assertNotNull("BYE reached the second user", other.awaitRequest("BYE", TIMEOUT));
        waitForCallScreenState(CallScreenActivity.CALL_STATE_ENDED);
        waitForFinish(screen);
        // Page index 2 is the dialpad page when the call ends.
        assertEquals("back on the dialpad", 2, main.currentPage);
        assertTrue(main.dialPadView.isAdded());

        // the next call, to the number the dialpad kept, counts from its own answer, ended at once
        UserTap.tap(main.findViewById(CALL_KEY));
        // Tapping the call key with no digits typed calls the number the dialpad kept from the
        // first call.
        CallScreenActivity next = openStartedCallScreen();
        assertNotNull(other.awaitRequest("INVITE", TIMEOUT));
        waitForState(SipManagerState.RINGING);
        other.answer();
        waitForCallScreenState(CallScreenActivity.CALL_STATE_ANSWERED);
        // This call is ended right after its answer, so it is recorded with a duration of 0.
        assertEquals("00:00", next.timerView.getText().toString());
        UserTap.tap(next.findViewById(R.id.callScreenEndCall));
        assertNotNull(other.awaitRequest("BYE", TIMEOUT));
        waitForFinish(next);

        // the recents the dialpad opens hold each call with its own duration in seconds, the last first
        idleFor(1100);
        UserTap.tap(main.findViewById(RECENTS_KEY));
        idleFor(300);
        // CursorAdapter.getItem moves the shared cursor to the row and returns it, so
        // moveToPosition(1) below reads the next row. Row 0 is the newer call, with 0 seconds, and
        // row 1 is the first call, with 2 seconds.
        Cursor rows = (Cursor) ((ListView) RecentsDialog.getInstance().getView().findViewById(R.id.listViewRecents))
                .getAdapter().getItem(0);
        assertEquals("0", rows.getString(rows.getColumnIndex("duration")));
        rows.moveToPosition(1);
        assertEquals("2", rows.getString(rows.getColumnIndex("duration")));
    }

    @Test
    public void inTheAnsweredCallMuteSpeakerHoldTheKeypadAndTheDebugMenusAudioEffectsAct() throws Exception {
        startRegisteredService();
        HalfPriceAndroidClientActivity main = launchFromTheLauncher();
        // the secret code called turns the debug menu on, which offers the audio effects in a call
        dial(main, app.getString(2131624257));
        idleFor(300);
        UserTap.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        // the dialog goes, and the note that the debug menu is on lies over the bottom bar until it goes by itself
        idleFor(3000);
        // In ANSWER mode the callee answers by itself, so the test calls no answer().
        other.setAnswerMode(SipTestUserAgent.AnswerMode.ANSWER);
        assertEquals(200, other.register(3600));
        dial(main, OTHER_NUMBER);
        CallScreenActivity screen = openStartedCallScreen();
        assertNotNull(other.awaitRequest("INVITE", TIMEOUT));
        waitForCallScreenState(CallScreenActivity.CALL_STATE_ANSWERED);
        CallMenuOptions menu = screen.menuOptions;

        // mute sends silence in place of the microphone until it is tapped again
        UserTap.tap(menu.muteButton);
        idleFor(100);
        // The button's selected look and the static muted flag of RtpStreamSender must change
        // together, both on and off.
        assertTrue(menu.muteButton.isSelected() && RtpStreamSender.muted);
        UserTap.tap(menu.muteButton);
        idleFor(100);
        assertFalse(menu.muteButton.isSelected() || RtpStreamSender.muted);

        UserTap.tap(menu.speakerButton);
        idleFor(100);
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        // the screen's own Speaker shows it too, and switches it back off with the menu's look
        assertTrue(screen.findViewById(R.id.callScreenSpeaker).isSelected());
        // Turning the speaker off from the screen's own button must also clear the menu button's
        // selected look.
        UserTap.tap(screen.findViewById(R.id.callScreenSpeaker));
        idleFor(100);
        assertFalse(menu.speakerButton.isSelected() || app.getSystemService(AudioManager.class).isSpeakerphoneOn());

        // hold offers the other side a send-only stream; the next tap takes the call back
        UserTap.tap(menu.holdButton);
        // Taking the call off hold sends a re-INVITE with sendonly, and taking it back sends one
        // with sendrecv.
        assertTrue(other.awaitRequest("INVITE", TIMEOUT).body.contains("a=sendonly"));
        waitForCallScreenState(CallScreenActivity.CALL_STATE_HOLD);
        assertEquals(app.getString(R.string.callscreen_on_hold), screen.callStatusView.getText().toString());
        idleFor(600);
        UserTap.tap(menu.holdButton);
        assertTrue(other.awaitRequest("INVITE", TIMEOUT).body.contains("a=sendrecv"));
        waitForCallScreenState(CallScreenActivity.CALL_STATE_ANSWERED);
        // the hold message lies over the bottom row until it goes by itself
        idleFor(3000);

        // the keypad's keys 1 and # reach the other side
        UserTap.tap(screen.findViewById(R.id.callScreenDialpad));
        idleFor(300);
        // Each key press arrives as its own INFO request whose body starts with Signal= and the
        // key, first 1 and then #.
        UserTap.tap(screen.findViewById(2131296475));
        assertTrue(other.awaitRequest("INFO", TIMEOUT).body.startsWith("Signal=1\r\n"));
        UserTap.tap(screen.findViewById(2131296466));
        assertTrue(other.awaitRequest("INFO", TIMEOUT).body.startsWith("Signal=#\r\n"));
        UserTap.tap(screen.findViewById(R.id.callScreenDialpad));
        idleFor(300);

        // the debug button opens the audio effects; the send gain dragged to its end
        UserTap.tap(screen.findViewById(R.id.debugButton));
        idleFor(300);
        // Dragging the send gain bar to its end gives the largest factor, 16.0, and its label
        // shows 16.0x.
        dragToTheEnd((SeekBar) screen.findViewById(2131297962));
        assertEquals(16.0d, RtpStreamSender.sendAmpFactor, 0d);
        assertEquals("16.0x", ((TextView) screen.findViewById(2131298339)).getText().toString());

        UserTap.tap(screen.findViewById(R.id.callScreenEndCall));
        assertNotNull("BYE reached the second user", other.awaitRequest("BYE", TIMEOUT));
        waitForFinish(screen);
    }

    /** A finger's drag along the seek bar, from its start to its end. */
    private static void dragToTheEnd(SeekBar bar) {
        // The drag goes along the bar's middle row, from x = 1 to the last pixel inside, width -
        // 1, over 100 ms of event time. For a bar 200 px wide the finger moves from 1 to 199,
        // always within the bar's bounds.
        UserTap.assertReachable(bar);
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, bar.getWidth() - 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, bar.getWidth() - 1, y, 0));
        // Lets the seek bar's listener run on the looper before the gain is read.
        idleFor(100);
    }

    @Test
    public void busyCalleeEndsBusy() throws Exception {
        HalfPriceService service = startRegisteredService();
        other.setAnswerMode(SipTestUserAgent.AnswerMode.BUSY);
        other.register(3600);

        // Starts the call straight from the service without the call screen, so only the SIP state
        // is checked.
        service.call2(OTHER_NUMBER);

        waitForState(SipManagerState.BUSY);
        // 486 is the SIP Busy Here response that the busy callee sends.
        assertEquals(486, SipManager.getInstance().getLastResponseCode());
    }

    @Test
    public void hangingUpWhileRingingCancelsTheCall() throws Exception {
        HalfPriceService service = startRegisteredService();
        other.register(3600);
        service.call2(OTHER_NUMBER);
        assertNotNull(other.awaitRequest("INVITE", TIMEOUT));
        waitForState(SipManagerState.RINGING);

        // The INVITE has no final answer yet, so hanging up must send a CANCEL and not a BYE.
        HalfPriceService.cancelCall();

        assertNotNull("CANCEL reached the second user", other.awaitRequest("CANCEL", TIMEOUT));
        waitForState(SipManagerState.CANCEL);
    }

    @Test
    public void hangingUpAsTheCalleeAnswersLeavesTheNextCallFree() throws Exception {
        HalfPriceService service = startRegisteredService();
        other.register(3600);
        service.call2(OTHER_NUMBER);
        assertNotNull(other.awaitRequest("INVITE", TIMEOUT));
        waitForState(SipManagerState.RINGING);

        other.answer();
        // The answer and the hang-up overlap. Once the call has been answered, the hang-up must
        // become a BYE.
        HalfPriceService.cancelCall();

        assertNotNull("the answered call was hung up", other.awaitRequest("BYE", TIMEOUT));
        // The state must come back to READY, and a new INVITE must go out. This shows the overlap
        // left no call behind to block the next one.
        waitForState(SipManagerState.READY);
        service.call2(OTHER_NUMBER);
        assertNotNull("the next call reached the second user", other.awaitRequest("INVITE", TIMEOUT));
    }
}
