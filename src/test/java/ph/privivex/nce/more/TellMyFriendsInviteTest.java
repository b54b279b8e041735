/*
 * Seeds a third phone contact, opens the invite contact dialog from the More page, ticks two
 * contacts and confirms through the dialog's toolbar item. It then waits until the stubbed SMS
 * manager has recorded two messages. The row helper finds a number's list position by parsing the
 * adapter's items.
 */
package ph.privivex.nce.more;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.contacts.dialogs.SelectContactsDialog;
import ph.privivex.nce.stubs.phone.PhoneJobScheduler;
import ph.privivex.nce.stubs.phone.PhoneProviders;
import ph.privivex.nce.stubs.phone.PhoneSmsManager;

/**
 * Tell my friends, the SMS invite: two contacts picked from the invite button's contact list get
 * the invitation, with the user's own number, by SMS through the phone's SMS service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = PhoneJobScheduler.class)
public class TellMyFriendsInviteTest extends MoreTestBase {

    private static final String THIRD_NUMBER = "09175550103";
    @Override
    protected void beforeStart() {
        PhoneProviders.addContact("Cora Diaz", THIRD_NUMBER);
        ((PhoneSmsManager) Shadow.extract(SmsManager.getDefault())).clearSent();
    }

    @Test
    public void anSmsInviteToTwoContactsIsSent() {
        tapMoreItem(11);
        View invite = more().tellMyFriendsView.getView().findViewById(R.id.inviteContactsBTN_Ex);
        scrollToAndTap(invite);
        idleFor(300);
        final SelectContactsDialog dialog = more().tellMyFriendsView.contactsDialog;
        assertTrue(dialog.isDialogShowing());
        final ListView rows = ((StickyListHeadersListView) dialog.getView()
                .findViewById(R.id.listContacts)).getWrappedList();
        // Waits until both numbers have rows, because row returns -1 until then and tapping row -1
        // would select nothing.
        await("the contacts listed", new Condition() {
            @Override
            public boolean met() {
                return rows.isShown() && row(rows, OTHER_NUMBER) >= 0 && row(rows, THIRD_NUMBER) >= 0;
            }
        });
        // Tapping each row ticks that contact for the invite.
        for (String number : new String[] {OTHER_NUMBER, THIRD_NUMBER}) {
            UserTap.tapRow(rows, row(rows, number));
        }
        Toolbar bar = (Toolbar) dialog.getView().findViewById(R.id.cse_toolbar);
        assertTrue(bar.getMenu().findItem(R.id.action_more_help).isEnabled());
        tapToolbarItem(bar, R.id.action_more_help);

        final PhoneSmsManager phone = Shadow.extract(SmsManager.getDefault());
        // Sending is polled rather than asserted at once, so the test passes even if the messages
        // are recorded after the tap returns.
        await("both invites sent", new Condition() {
            @Override
            public boolean met() {
                return phone.getSent().size() == 2;
            }
        });
        List<String> to = new ArrayList<String>();
        for (PhoneSmsManager.Sent sent : phone.getSent()) {
            // Non-digits are stripped so a formatted destination such as "0917-555-0103" becomes
            // "09175550103" and matches the stored number.
            to.add(sent.destination.replaceAll("[^0-9]", ""));
            // Each message body must carry the user's own number with a leading "+".
            assertTrue(sent.text, sent.text.contains("+" + OWN_NUMBER));
        }
        assertTrue(to.toString(), to.contains(OTHER_NUMBER) && to.contains(THIRD_NUMBER));
    }

    /** The row of the contact list that holds the number. */
    private static int row(ListView rows, String number) {
        // A null adapter skips the loop, so the method returns -1.
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            // Only string items containing NUL separators are read as contact records; their fifth
            // field is compared after stripping non-digits.
            if (item instanceof String && ((String) item).contains("\0")
                    && ((String) item).split("\0")[4].replaceAll("[^0-9]", "").equals(number)) {
                return i;
            }
        }
        return -1;
    }
}
