package ph.privivex.nce.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.database.TransferHistoryTable;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.more.MoreTestBase;
import ph.privivex.nce.more.TransferView;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;

/**
 * Balance, top-up and transfer against the billing stand-in, which holds the balances of the SIP
 * stand-in's subscribers and never takes money.
 */
@RunWith(RobolectricTestRunner.class)
public class TopUpTest extends MoreTestBase {

    @Test
    public void checkBalanceShowsTheBalanceTheStandInHolds() {
        billing.setBalance(OWN_NUMBER, "12.50");
        more().showMore();
        idle();
        MoreManager.getMoreView().onItemClick(null, null, 3, 3);
        await("balance answered", new Condition() {
            @Override
            public boolean met() {
                return "12.50".equals(Common.getInstance().getBalance());
            }
        });
        // the service tells the main screen, as Android would deliver it
        Intent told = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(told);
        activityController.newIntent(told);
        idle();
        TextView balance = (TextView) more().topUpManager.getView().findViewById(R.id.currentBalance);
        assertEquals("RM 12.50", balance.getText().toString());
    }

    @Test
    public void voucherCannotBeAddedWhileItsCodeIsEmpty() {
        more().showTopUp();
        idle();
        more().topUpManager.showVoucher();
        idle();
        VoucherView voucher = more().topUpManager.voucherView;
        voucher.codeInput.setText("   ");
        Button submit = (Button) voucher.getView().findViewById(R.id.submit_button);
        assertFalse(submit.isEnabled());
        MenuItem add = activity.toolbar.getMenu().findItem(R.id.action_add);
        assertTrue(add == null || !add.isEnabled());
    }

    @Test
    public void voucherTopUpIsAnsweredUnpaid() {
        more().showTopUp();
        idle();
        more().topUpManager.showVoucher();
        idle();
        VoucherView voucher = more().topUpManager.voucherView;
        voucher.codeInput.setText("1234567890");
        voucher.getView().findViewById(R.id.submit_button).performClick();
        awaitUnpaidMessage();
    }

    @Test
    public void cardTopUpIsAnsweredUnpaid() {
        CardDetails card = new CardDetails();
        card.name = "Ana Cruz";
        card.email = "ana@example.com";
        card.msisdn = OWN_NUMBER;
        card.amount = "50.00";
        SipManager.getInstance().getHalfPriceService().sendCardTopUp(card, HalfPriceAndroidClientActivity.class);
        awaitUnpaidMessage();
    }

    @Test
    public void paymentPageIsAnsweredUnpaid() throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(SettingsProvider.WEBSERVICE_URL + "/pay").openConnection();
        assertEquals(402, page.getResponseCode());
        page.disconnect();
    }

    private void awaitUnpaidMessage() {
        await("unpaid message", new Condition() {
            @Override
            public boolean met() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog == null || !dialog.isShowing()) {
                    return false;
                }
                TextView message = (TextView) dialog.findViewById(android.R.id.message);
                return message != null && message.getText().toString().contains("Payment Required");
            }
        });
    }

    @Test
    public void transferWithinTheBalanceIsRecordedAndOneAboveItRefused() {
        billing.setBalance(OWN_NUMBER, "10.00");
        Common.getInstance().setBalance("10.00");
        Common.getInstance().setTransferLimit("10.00");
        more().showTopUp();
        more().showTransferBalance();
        idle();
        TransferView transfer = more().transferView;
        transfer.setRecipient(OTHER_NUMBER, "Ben Reyes");
        transfer.setAmount(2.5);
        transfer.startTransfer();
        await("transfer recorded", new Condition() {
            @Override
            public boolean met() {
                return TransferHistoryTable.containsTransaction("T1");
            }
        });
        assertEquals("7.50", Common.getInstance().getBalance());
        assertEquals("7.50", billing.getBalance(OWN_NUMBER));
        assertEquals("2.50", billing.getBalance(OTHER_NUMBER));

        transfer.setAmount(50);
        transfer.startTransfer();
        await("refused", new Condition() {
            @Override
            public boolean met() {
                return billing.getLog().size() >= 2 && TransferView.progressDialog != null
                        && !TransferView.progressDialog.isShowing();
            }
        });
        assertEquals(1, billing.getTransfers().size());
        assertEquals("7.50", billing.getBalance(OWN_NUMBER));
        assertEquals("7.50", Common.getInstance().getBalance());
        assertEquals(1, TransferHistoryTable.getCount());
    }
}
