/*
 * Adds two calls to the phone's call log and calls Ann from the dialpad through the SIP server,
 * with her agent answering and then hanging up. The test waits for the answer, the end of the call
 * and the call screen finishing. It then opens the recents dialog, accepts the first-time
 * question, runs the call-log copy service the app started, and reopens the dialog. It checks that
 * the listed numbers, digits only, are exactly Ann's, Ben's and Cora's.
 */
package ph.privivex.nce.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.CallLog;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.call.dialogs.RecentsDialog;
import ph.privivex.nce.client.service.NCERecentServiceSync;
import ph.privivex.nce.stubs.phone.PhoneJobScheduler;
import ph.privivex.nce.stubs.phone.PhoneProviders;
import ph.privivex.nce.stubs.sip.SipTestUserAgent;

/**
 * The recents: the dialog the dialpad opens lists the calls of the phone's call log
 * (stand-in), which the app copies once the user let it, and a call made from the dialpad through
 * the SIP server (stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = PhoneJobScheduler.class)
public class RecentsTest {

    /** The dialpad's keys 0 to 9, its call button and its recents button. */
    private static final int[] DIGIT_KEYS = {2131296491, 2131296492, 2131296493, 2131296494, 2131296495,
            2131296496, 2131296497, 2131296498, 2131296499, 2131296500};
    private static final int CALL_KEY = 2131296519;
    private static final int RECENTS_KEY = 2131296605;

    private final ContactsTestSupport world = new ContactsTestSupport();

    @After
    public void tearDown() {
        world.stop();
    }

    /** The numbers the open recents dialog lists, digits only. */
    private static Set<String> listed() {
        // Reads the dialog through its static instance, so it sees the one most recently opened.
        RecentsDialog dialog = RecentsDialog.getInstance();
        ListAdapter adapter = ((ListView) dialog.getView().findViewById(R.id.listViewRecents)).getAdapter();
        Set<String> numbers = new HashSet<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor row = (Cursor) adapter.getItem(i);
            // Every non-digit is removed, so a stored form such as "(0917) 555-0101" becomes
            // 09175550101 and compares equal to the constants.
            numbers.add(row.getString(row.getColumnIndex("number")).replaceAll("[^0-9]", ""));
        }
        return numbers;
    }

    private static void openRecents(HalfPriceAndroidClientActivity activity) {
        ContactsTestSupport.idle(1100);
        UserTap.tap(activity.findViewById(RECENTS_KEY));
        ContactsTestSupport.idle(300);
        // Fails here if the tap on the recents key opened no dialog.
        assertNotNull(RecentsDialog.getInstance());
    }

    @Test
    public void theDialogListsTheCallLogAndACallMadeFromTheDialpad() throws Exception {
        HalfPriceAndroidClientActivity activity = world.start();
        // Times are relative to now: Cora's incoming call began 60 s ago and lasted 42 s, and
        // Ben's missed call came 30 s ago with no duration.
        long now = System.currentTimeMillis();
        PhoneProviders.addCall(ContactsTestSupport.CORA, CallLog.Calls.INCOMING_TYPE, now - 60000, 42);
        PhoneProviders.addCall(ContactsTestSupport.BEN, CallLog.Calls.MISSED_TYPE, now - 30000, 0);
        // phoneOf registers the agent for 3600 s and throws unless the server answers 200.
        SipTestUserAgent ann = world.phoneOf(ContactsTestSupport.ANN_ACCOUNT);
        ann.setAnswerMode(SipTestUserAgent.AnswerMode.ANSWER);

        // a call to Ann from the dialpad, answered and hung up by her
        UserTap.tap(activity.bottomBar.getTabWithId(2131296451));
        ContactsTestSupport.idle(200);
        for (char digit : ContactsTestSupport.ANN.toCharArray()) {
            // digit - '0' turns a character into its key index, e.g. '9' - '0' = 9 picks
            // DIGIT_KEYS[9], so all 11 characters of ANN are tapped in order.
            UserTap.tap(activity.findViewById(DIGIT_KEYS[digit - '0']));
        }
        UserTap.tap(activity.findViewById(CALL_KEY));
        // Takes the call screen that the call key started and adds it to world.screens.
        final CallScreenActivity screen = UserTap.openStarted(world.screens, CallScreenActivity.class);
        ContactsTestSupport.await("the answer", new ContactsTestSupport.Condition() {
            @Override
            public boolean met() {
                // callState is a static field that the call screen updates, so it is polled rather
                // than read once.
                return CallScreenActivity.callState == CallScreenActivity.CALL_STATE_ANSWERED;
            }
        });
        // Ann ends the call from her side, so the app sees a remote hang-up.
        ann.hangUp();
        ContactsTestSupport.await("the end of the call", new ContactsTestSupport.Condition() {
            @Override
            public boolean met() {
                return !CallScreenActivity.isActive;
            }
        });
        // A lambda works here because Condition has a single method.
        ContactsTestSupport.await("the call screen closed", () -> screen.isFinishing());
        UserTap.finished(world.screens);

        // the first opening leaves the phone's calls out and asks the user, who lets the app show them
        openRecents(activity);
        // Taps the positive button of the dialog shown last, which is the question the first
        // opening asks.
        UserTap.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        ContactsTestSupport.idle(300);
        // Drains every started service intent but only creates and starts those of this class, so
        // the copy of the call log runs now.
        ContactsTestSupport.runStartedServices(NCERecentServiceSync.class);
        // The dialog is closed and opened again so that it lists the calls copied by the service.
        RecentsDialog.getInstance().dismiss();
        openRecents(activity);

        // A set ignores order and duplicates, so only which numbers appear is checked: Ann's call
        // from the dialpad plus Ben's and Cora's from the call log.
        assertEquals(new HashSet<String>(Arrays.asList(ContactsTestSupport.ANN, ContactsTestSupport.BEN,
                ContactsTestSupport.CORA)), listed());
    }
}
