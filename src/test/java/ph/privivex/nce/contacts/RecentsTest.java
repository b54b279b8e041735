package ph.privivex.nce.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.call.dialogs.RecentsDialog;
import ph.privivex.nce.calllogs.RecentsDb;
import ph.privivex.nce.client.service.NCERecentServiceSync;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sip.SipStandInTestBase;
import ph.privivex.nce.stubs.phone.PhoneProviders;

/**
 * Job 06, the recents: the dialog lists the calls of the phone's call log (stand-in), copied by
 * the recents sync service, and a call made in the app through the SIP server (stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class RecentsTest extends SipStandInTestBase {

    @Test
    public void theDialogListsTheCallLogAndTheCallMadeInTheApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CALL_LOG,
                android.Manifest.permission.READ_CONTACTS);
        RecentsDb.getDatabase().delete("recents", null, null);
        PhoneProviders.register();
        long now = System.currentTimeMillis();
        PhoneProviders.addCall(ContactsTestSupport.ANN, CallLog.Calls.INCOMING_TYPE, now - 60000, 42);
        PhoneProviders.addCall(ContactsTestSupport.BEN, CallLog.Calls.MISSED_TYPE, now - 30000, 0);

        // the phone's calls are copied into the recents, as the sync service started by the app does
        Robolectric.buildService(NCERecentServiceSync.class, new Intent().putExtra("needsThread", false))
                .create().startCommand(0, 1);

        // a call made in the app, answered and hung up
        HalfPriceService service = startRegisteredService();
        assertEquals(200, other.register(3600));
        service.call2(OTHER_NUMBER);
        assertNotNull(other.awaitRequest("INVITE", TIMEOUT));
        other.answer();
        waitForState(SipManagerState.ESTABLISHED);
        HalfPriceService.cancelCall();
        waitForState(SipManagerState.BYE);

        HalfPriceAndroidClientActivity activity = Robolectric.buildActivity(HalfPriceAndroidClientActivity.class).setup().get();
        RecentsDialog dialog = RecentsDialog.newInstance();
        dialog.show(activity.getSupportFragmentManager(), "recents");
        ContactsTestSupport.idle();

        ListAdapter adapter = ((ListView) dialog.getView().findViewById(R.id.listViewRecents)).getAdapter();
        Set<String> numbers = new HashSet<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor row = (Cursor) adapter.getItem(i);
            numbers.add(row.getString(row.getColumnIndex("number")).replaceAll("[^0-9]", ""));
        }
        assertEquals(3, adapter.getCount());
        assertTrue(numbers.contains(ContactsTestSupport.ANN));
        assertTrue(numbers.contains(ContactsTestSupport.BEN));
        assertTrue(numbers.contains(OTHER_NUMBER));
    }
}
