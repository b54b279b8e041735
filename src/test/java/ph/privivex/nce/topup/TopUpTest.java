/*
 * Drives the More section's top-up screens under Robolectric and checks what they show against the
 * billing and server objects that MoreTestBase sets up. Most tests seed a balance with
 * billing.setBalance, open Check Balance with tapMoreItem(3), and move between pages with
 * scrollToAndTap followed by idleFor. Because answers arrive asynchronously, each test waits with
 * await on a condition that is checked again until it holds. The private helpers open the card,
 * voucher, transfer, recipient and amount pages in the order each flow needs. Robolectric only
 * records activities that the app starts, so where the main screen must receive an intent, the
 * test takes it from the shadow application and passes it in through activityController.
 */
package ph.privivex.nce.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.database.TransferHistoryTable;
import ph.privivex.nce.more.MoreTestBase;
import ph.privivex.nce.more.TransferHistoryView;
import ph.privivex.nce.more.TransferView;
import ph.privivex.nce.more.dialogs.AmountDialog;
import ph.privivex.nce.more.dialogs.TransferRecipientDialog;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.stubs.phone.PhoneJobScheduler;
import ph.privivex.nce.stubs.phone.PhoneSyncManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.AccountsUtils;
import ph.privivex.nce.utils.Common;

/**
 * Balance, top-up, transfer and its history against the billing stand-in, which holds the balances
 * of the SIP stand-in's subscribers and never takes money, and the card payment page the SIP
 * stand-in names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = PhoneJobScheduler.class)
public class TopUpTest extends MoreTestBase {

    @Test
    public void checkBalanceShowsTheBalanceTheStandInHolds() {
        // The app should read exactly this value back, so the await below compares Common's cached
        // balance with the string as it was set.
        billing.setBalance(OWN_NUMBER, "12.50");
        // Item 3 is Check Balance; it asks for the balance and opens the top-up page.
        tapMoreItem(3);
        await("balance answered", new Condition() {
            @Override
            public boolean met() {
                return "12.50".equals(Common.getInstance().getBalance());
            }
        });
        // the service tells the main screen, as Android delivers it to a running singleTask activity
        Intent told = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // getNextStartedActivity also removes the intent from the recorded queue, so a later look
        // at that queue starts empty.
        assertNotNull(told);
        // Pause, then newIntent, then resume matches how Android calls onNewIntent on a resumed
        // activity; the label is read only after this hand-over.
        activityController.pause().newIntent(told).resume();
        idleFor(300);
        TextView balance = (TextView) more().topUpManager.getView().findViewById(R.id.currentBalance);
        // The label puts "RM " before the held value, so 12.50 is shown as "RM 12.50".
        assertEquals("RM 12.50", balance.getText().toString());
    }

    @Test
    public void topUpShowsTheBalanceAfterItsVoucherPageAndBack() throws Exception {
        billing.setBalance(OWN_NUMBER, "12.50");
        // the app left on the voucher page and started again opens it again, as the balance comes
        voucherPage();
        // The app restarts while the voucher page is open, and the voucher page must come back
        // with its code field reachable.
        restartApp();
        await("the voucher page", () -> {
            // This runs on every poll, because the page only counts once the main screen has taken
            // the restart's intent.
            handOnToTheMainScreen();
            Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return page instanceof VoucherView && UserTap.reachable(((VoucherView) page).codeInput);
        });
        // Back, Voucher, Back and Top-up again: the balance each time, not the voucher page
        for (int i = 0; i < 2; i++) {
            activity.onBackPressed();
            awaitBalanceShown();
            voucherPage();
            UserTap.assertReachable(more().topUpManager.voucherView.codeInput);
        }
        // A final Back, then Check Balance again: the top-up page must open on the balance, with
        // the voucher fragment no longer added.
        activity.onBackPressed();
        tapMoreItem(3);
        awaitBalanceShown();
        assertFalse(more().topUpManager.voucherView.isAdded());
    }

    /**
     * Waits until three things hold: the label reads "RM 12.50", the label is reachable by a tap,
     * and topUpManager.currentState is 0. The Back rounds above treat state 0 as the balance view
     * rather than the voucher page. The amount is fixed to the 12.50 that the only calling test
     * sets.
     */
    private void awaitBalanceShown() {
        await("the balance shown", () -> {
            handOnToTheMainScreen();
            TextView balance = (TextView) more().topUpManager.getView().findViewById(R.id.currentBalance);
            return "RM 12.50".equals(balance.getText().toString()) && UserTap.reachable(balance)
                    && more().topUpManager.currentState == 0;
        });
    }

    @Test
    public void voucherCannotBeAddedWhileItsCodeIsEmpty() {
        voucherPage();
        VoucherView voucher = more().topUpManager.voucherView;
        // The code is only spaces, so both controls below must treat it as empty.
        voucher.codeInput.setText("   ");
        Button submit = (Button) voucher.getView().findViewById(R.id.submit_button);
        assertFalse(submit.isEnabled());
        // The toolbar's add item must exist while the voucher page is shown, and it must be
        // disabled as well.
        MenuItem add = activity.toolbar.getMenu().findItem(R.id.action_add);
        assertNotNull(add);
        assertFalse(add.isEnabled());
    }

    @Test
    public void voucherTopUpIsAnsweredUnpaid() {
        voucherPage();
        VoucherView voucher = more().topUpManager.voucherView;
        // A non-blank code enables submit; the only answer awaited is the unpaid message.
        voucher.codeInput.setText("1234567890");
        scrollToAndTap(voucher.getView().findViewById(R.id.submit_button));
        awaitUnpaidMessage();
    }

    @Test
    public void cardTopUpOpensTheServersPaymentPageWhichAnswersUnpaid() throws Exception {
        RecyclerView cards = cardPage();
        // Clearing the intents started so far means the await below can only see the one that the
        // card top-up's answer starts.
        forgetStartedScreens();
        scrollToAndTap(cards.getChildAt(0).findViewById(R.id.actionButton));
        // the service tells the main screen, as Android delivers it to a running singleTask activity
        await("the card top-up answered", new Condition() {
            @Override
            public boolean met() {
                // This uses peek rather than get, so the intent stays in the queue for newIntent
                // below.
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        activityController.pause().newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).resume();
        idleFor(300);
        // the web top-up page loads the address the server gave, and the page answers unpaid
        WebView page = more().topUpManager.creditCardWebView.webView;
        assertTrue(page.isShown());
        // The web view must have loaded exactly the address held in server.paymentPage.
        assertEquals(server.paymentPage, shadowOf(page).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the test requests the address itself; 402 is
        // HTTP Payment Required.
        HttpURLConnection browser = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        assertEquals(402, browser.getResponseCode());
        browser.disconnect();
        // the answer ended the wait for it: its 15 s pass with no failure shown over the page
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Dialog shown = ShadowDialog.getLatestDialog();
        // The check passes if no dialog was ever shown or if the latest one is closed.
        assertTrue(shown == null || !shown.isShowing());
        assertTrue(page.isShown());
    }

    @Test
    public void cardTopUpWithNoAnswerOffersARetryThatSendsItAgain() throws Exception {
        RecyclerView cards = cardPage();
        // the server goes away: the payment request gets no answer
        server.stop();
        // A plain UDP socket on the SIP domain and port receives the requests but never answers,
        // so the app's wait runs out. try-with-resources closes the socket and frees the port.
        try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress(SettingsProvider.sipDomain, SettingsProvider.sipPort))) {
            scrollToAndTap(cards.getChildAt(0).findViewById(R.id.actionButton));
            // After 16 seconds the timeout dialog must be up and the progress dialog closed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            AlertDialog timeout = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(timeout.isShowing());
            assertFalse(more().progressDialog.isShowing());

            // The positive button is the retry.
            UserTap.tap(timeout.getButton(DialogInterface.BUTTON_POSITIVE));
            idleFor(300);
            // the card form sends the payment again, for the amount tapped, and waits for its answer
            assertTrue(more().progressDialog.isShowing());
            // The first card's amount label is turned into the request's form by removing "RM "
            // and adding ".00"; for example, "RM 50" becomes "50.00".
            String chosen = ((TextView) cards.getChildAt(0).findViewById(R.id.amountText)).getText().toString().replace("RM ", "") + ".00";
            // There must be two distinct requests with the same amount: the first send and the
            // retry.
            assertEquals(Arrays.asList(chosen, chosen), cardTopUpAmounts(silent, 2));
        }
    }

    /** The amounts of the first n card top-ups the silent server got (a request sent again counts once). */
    private static List<String> cardTopUpAmounts(DatagramSocket socket, int n) throws Exception {
        // Requests are keyed by their full text, so a datagram repeated byte for byte counts once,
        // and the retry only counts if its text differs. LinkedHashMap keeps the order in which
        // requests arrived.
        Map<String, String> sent = new LinkedHashMap<String, String>();
        // Each receive waits at most TIMEOUT, taken as milliseconds, and otherwise throws
        // SocketTimeoutException, so a request that never comes fails the test instead of hanging
        // it.
        socket.setSoTimeout((int) TIMEOUT);
        while (sent.size() < n) {
            // A 65535-byte buffer is large enough for any UDP datagram.
            DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
            socket.receive(packet);
            String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // Captures the value of a JSON "amount" string; for example, "amount":"50.00" gives
            // 50.00.
            Matcher amount = Pattern.compile("\"amount\":\"([^\"]*)\"").matcher(request);
            // Datagrams without CARD_TOP_UP or without an amount are skipped and do not count
            // toward n.
            if (request.contains("CARD_TOP_UP") && amount.find()) {
                sent.put(request, amount.group(1));
            }
        }
        return new ArrayList<String>(sent.values());
    }

    /** The card row of the top-up page, with the details sign-up left. */
    private RecyclerView cardPage() {
        signedUpAsAna();

        tapMoreItem(3);
        scrollToAndTap(more().topUpManager.getView().findViewById(R.id.creditCardItem));
        idleFor(300);
        // The callers tap the first child of this recycler, and its actionButton starts the
        // payment.
        return (RecyclerView) more().topUpManager.creditCardView.getView().findViewById(R.id.cardRecycler);
    }

    /** Check Balance opens the top-up page; its voucher row is tapped. */
    private void voucherPage() {
        tapMoreItem(3);
        scrollToAndTap(more().topUpManager.getView().findViewById(R.id.voucherItem));
        idleFor(300);
    }

    private void awaitUnpaidMessage() {
        awaitMessage("Payment Required");
    }

    @Test
    public void transferWithinTheBalanceIsRecordedAndOneAboveItRefused() throws Exception {
        billing.setBalance(OWN_NUMBER, "10.00");
        tapMoreItem(3);
        await("balance answered", new Condition() {
            @Override
            public boolean met() {
                return "10.00".equals(Common.getInstance().getBalance());
            }
        });
        // Android runs the contacts sync the main screen asked for: the friend is found to have the app
        assertTrue(PhoneSyncManager.runRequestedSync(AccountsUtils.ACCOUNT_TYPE, ContactsContract.AUTHORITY, TIMEOUT));
        // runRequestedSync must report true. The await then holds until exactly one contact is
        // known to have the app, which is the recipient picked below.
        await("the friend known to have the app", new Condition() {
            @Override
            public boolean met() {
                return ContactManager.getInstance().voopeeContactsById.size() == 1;
            }
        });
        transferPage();
        TransferView transfer = more().transferView;
        // OTHER_NUMBER is the recipient whose billing balance is checked after the transfer.
        pickRecipient(transfer, OTHER_NUMBER);
        // 2.20: a digit in each field of the pad
        enterAmount(transfer, R.id.key2, R.id.switchFieldKey, R.id.key2);
        confirm(transfer);
        awaitMessage("RM 2.20 transferred");
        // The transfer is stored in the local history table under id T1.
        assertTrue(TransferHistoryTable.containsTransaction("T1"));
        // 10.00 less 2.20 leaves 7.80, both in the app's cache and in billing for the sender; the
        // recipient, who had no balance set, now holds 2.20.
        assertEquals("7.80", Common.getInstance().getBalance());
        assertEquals("7.80", billing.getBalance(OWN_NUMBER));
        assertEquals("2.20", billing.getBalance(OTHER_NUMBER));
        // Dismisses the success message so that the clear button can be reached.
        UserTap.tap(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        idleFor(300);

        // the form cleared, and a new one above the balance
        scrollToAndTap(transfer.getView().findViewById(R.id.clear_button));
        idleFor(300);
        transferPage();
        transfer = more().transferView;
        pickRecipient(transfer, OTHER_NUMBER);
        // Keys 9, field switch, 9 enter 9.90, by the same pattern as 2.20 above, which is more
        // than the 7.80 left.
        enterAmount(transfer, R.id.key9, R.id.switchFieldKey, R.id.key9);
        confirm(transfer);
        awaitMessage("exceeds your balance");
        // The refused transfer changes nothing: billing still records one transfer, both balances
        // stay the same, and the history keeps one row.
        assertEquals(1, billing.getTransfers().size());
        assertEquals("7.80", billing.getBalance(OWN_NUMBER));
        assertEquals("7.80", Common.getInstance().getBalance());
        assertEquals(1, TransferHistoryTable.getCount());
    }

    @Test
    public void aTransferIsListedInTheHistoryAlsoOnALaterStart() throws Exception {
        billing.setBalance(OWN_NUMBER, "10.00");
        tapMoreItem(3);
        await("balance answered", () -> "10.00".equals(Common.getInstance().getBalance()));
        assertTrue(PhoneSyncManager.runRequestedSync(AccountsUtils.ACCOUNT_TYPE, ContactsContract.AUTHORITY, TIMEOUT));
        await("the friend known to have the app", () -> ContactManager.getInstance().voopeeContactsById.size() == 1);
        transferPage();
        pickRecipient(more().transferView, OTHER_NUMBER);
        enterAmount(more().transferView, R.id.key2, R.id.switchFieldKey, R.id.key2);
        confirm(more().transferView);
        awaitMessage("RM 2.20 transferred");
        UserTap.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        idleFor(300);
        // back on the top-up page, its history
        activity.onBackPressed();
        // Back from the transfer form lands on the top-up page, where the history icon opens the
        // history.
        idleFor(300);
        scrollToAndTap(more().topUpManager.getView().findViewById(R.id.ivViewHistory));
        idleFor(300);
        assertHistoryShowsTheTransfer();
        // its list's area opens the history's read-more text, whose close button returns to it
        UserTap.tap(historyPage().getView().findViewById(R.id.history_layout));
        idleFor(300);
        // The tap must bring up the read-more body text reachable somewhere in the window.
        View text = shownText(activity.getWindow().getDecorView(), context.getString(R.string.readmore_transfer_history_body));
        assertTrue(UserTap.reachable(text));
        UserTap.tap(activity.findViewById(R.id.close));
        idleFor(300);
        assertHistoryShowsTheTransfer();

        // a later start shows it again, also once the main screen the start opened gets the
        // start's intent; Back goes to the top-up page
        restartApp();
        // historyPage only returns a page once the main screen has taken the restart's intent and
        // shows the history.
        await("the history again", () -> {
            handOnToTheMainScreen();
            return historyPage() != null;
        });
        idleFor(300);
        assertHistoryShowsTheTransfer();
        // Back from the history page that opened at start must still lead to the top-up page.
        activity.onBackPressed();
        await("the top-up page", () -> UserTap.reachable(more().topUpManager.getView().findViewById(R.id.ivViewHistory)));
    }

    private Fragment historyPage() {
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Returns null unless fragment_container holds a visible TransferHistoryView, so await can
        // poll it and callers can assume it is non-null after awaiting.
        return page instanceof TransferHistoryView && page.isVisible() ? page : null;
    }

    private void assertHistoryShowsTheTransfer() {
        // The toolbar title must be the history title.
        assertEquals(context.getString(R.string.text_transfer_balance_balance_history), String.valueOf(activity.toolbar.getTitle()));
        View page = historyPage().getView();
        // The recipient's name, the amount and the sent label must each be shown and reachable by
        // a tap; each text doubles as its own failure message.
        for (String text : new String[] {"Ben Reyes", "RM 2.20", context.getString(R.string.labelSent)}) {
            assertTrue(text, UserTap.reachable(shownText(page, text)));
        }
    }

    /** The transfer row of the top-up page. */
    private void transferPage() {
        scrollToAndTap(more().topUpManager.getView().findViewById(R.id.transferBalanceItem));
        idleFor(300);
    }

    /** The recipient row opens the contacts; the one with the number is tapped. */
    private void pickRecipient(TransferView transfer, final String number) {
        scrollToAndTap(transfer.getView().findViewById(R.id.recipient_layout));
        idleFor(300);
        // The dialog is a child fragment of the form, found under the tag transfer-dialog.
        final TransferRecipientDialog dialog = (TransferRecipientDialog) transfer.getChildFragmentManager()
                .findFragmentByTag("transfer-dialog");
        assertNotNull(dialog);
        // The contact list fills asynchronously, so the test waits until row finds the number.
        await("the contact listed", new Condition() {
            @Override
            public boolean met() {
                return row(dialog.getListView().getWrappedList(), number) >= 0;
            }
        });
        ListView rows = dialog.getListView().getWrappedList();
        UserTap.tapRow(rows, row(rows, number));
        idleFor(300);
        // Non-digits are removed from the shown number, so spaces or a plus sign don't matter, but
        // the remaining digits must equal the number exactly.
        assertEquals(number, ((TextView) transfer.getView().findViewById(R.id.recipient_number_text)).getText().toString()
                .replaceAll("[^0-9]", ""));
    }

    /**
     * Items are NUL-separated strings, and field 4 holds the number. The first two characters of
     * number are dropped and the rest is compared with the end of the field's digits. For example,
     * a field of +63 917 123 4567 gives 639171234567, which ends with 9171234567, the number
     * 639171234567 without its first two digits. Returns -1 when the adapter is missing or nothing
     * matches; non-strings and strings without NUL are skipped.
     */
    private static int row(ListView rows, String number) {
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof String && ((String) item).contains("\0")
                    && ((String) item).split("\0")[4].replaceAll("[^0-9]", "").endsWith(number.substring(2))) {
                return i;
            }
        }
        return -1;
    }

    /** The amount row opens the number pad; its keys are pressed, then OK. */
    private void enterAmount(TransferView transfer, int... keys) {
        scrollToAndTap(transfer.getView().findViewById(R.id.transfer_amount_text));
        idleFor(300);
        AmountDialog pad = (AmountDialog) transfer.getChildFragmentManager().findFragmentByTag("amount-dialog");
        assertNotNull(pad);
        // Keys are tapped in the order given, and that order decides which digits go into each
        // field.
        for (int key : keys) {
            UserTap.tap(pad.getView().findViewById(key));
        }
        UserTap.tap(pad.getView().findViewById(R.id.ok_button));
        idleFor(300);
    }

    /** The confirm button, and yes on the question it asks. */
    private void confirm(TransferView transfer) {
        scrollToAndTap(transfer.getView().findViewById(R.id.confirm_button));
        // The first idle shows the question dialog, so getLatestDialog returns it and not an
        // earlier dialog.
        idle();
        UserTap.tap(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        idle();
    }

    private void awaitMessage(final String text) {
        await("message " + text, new Condition() {
            @Override
            public boolean met() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only the latest dialog is checked, and only while it is showing; an older
                // message is never matched.
                if (dialog == null || !dialog.isShowing()) {
                    return false;
                }
                TextView message = (TextView) dialog.findViewById(android.R.id.message);
                // Matches when the message contains the text, so the test can check only part of a
                // message.
                return message != null && message.getText().toString().contains(text);
            }
        });
    }
}
