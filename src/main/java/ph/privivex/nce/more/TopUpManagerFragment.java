/*
 * Shows the account balance, coloured by amount, and the count of unread transfers, with entries
 * that lead to voucher top-up, card top-up, balance transfer and transfer history. Each show
 * method records a sub-state in currentState and in Common's top-up state, points currentView at
 * the chosen fragment, and puts that fragment into a container unless it is already added.
 * handleSipState takes broadcast SIP state intents: balance results update the text and colour,
 * and a card top-up success with a new URL clears pending dialogs and opens the card web page. The
 * progress dialog is held on MoreManager, so this fragment, its dialog listener and the state
 * handler all dismiss the same one. The static balanceNotLoaded and lastTopUpUrl are shared by
 * every instance.
 */
package ph.privivex.nce.more;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import java.util.Date;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.customviews.RobotoLightTextView;
import ph.privivex.nce.database.TransferHistoryTable;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.topup.CreditCardView;
import ph.privivex.nce.topup.CreditCardWebView;
import ph.privivex.nce.topup.VoucherView;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

@SuppressLint("ValidFragment")
public class TopUpManagerFragment extends OptimizedFragment {
    private static final String tag = TopUpManagerFragment.class.getSimpleName();
    private static final int greenColor = Color.rgb(0,102,0);
    private static final int goldColor = Color.rgb(218,165,32);

    /**
     * Sub-state: 0 main, 1 voucher, 2 card form, 3 card web page, and -1 before any show method or
     * Done has run; the show methods copy it into Common's top-up state, but Done only sets this
     * field.
     */
    public int currentState = -1;
    /**
     * Set while my info is shown to complete the details a top-up needs: 1 the card top-up, 2 the
     * top-up options; 0 otherwise. My info returns to that step when it is saved or cancelled.
     */
    public int topUpMode = 0;
    /** The screen of the current sub-state as shown in the More page; null until one is shown. */
    public Fragment currentView;
    /**
     * Static, so it stays true across instances until the first balance result is handled here;
     * while it is true and no balance is stored, updateBalanceColor shows the no-balance text.
     */
    private static boolean balanceNotLoaded = true;
    public CreditCardView creditCardView;
    public VoucherView voucherView;
    public CreditCardWebView creditCardWebView;

    private ToolbarManager toolbarManager;
    /**
     * Set by showMain to the fragment held by MoreManager, which may be another instance than this
     * one.
     */
    TopUpManagerFragment topUpFragment;
    HalfPriceAndroidClientActivity activity;
    Unbinder unbinder;
    private FabButtonManager fabButtonManager;
    private MoreManager moreManager;
    /**
     * Static record of the last card web URL opened; a repeated CARD_TOP_UP_SUCCESSFUL carrying
     * the same URL is ignored.
     */
    private static String lastTopUpUrl = "";

    @BindView(R.id.currentBalance) RobotoLightTextView currentBalance;
    @BindView(R.id.currentBalanceTimestamp) RobotoLightTextView currentBalanceTimestamp;
    @BindView(R.id.tv_balance_transfer) RobotoLightTextView tv_balance_transfer;
    @BindView(R.id.topUpMain) LinearLayout topUpMain;
    @BindView(R.id.tvNewCount) RobotoLightTextView tvNewCount;

    @OnClick(R.id.readMoreView)
    public void onClickReadMore() {
        moreManager.setReadMoreTitle("MyBalanceView");
    }
    @OnClick(R.id.voucherItem)
    public void onClickVoucherItem() {
        showVoucher();
    }
    @OnClick(R.id.creditCardItem)
    public void onClickCreditCardItem() {
        showCreditCard();
    }
    @OnClick(R.id.topUpDone)
    public void onClickTopUpDone() {
        // Returns to the More page and refreshes the shortcut badge before the state is reset to
        // 0.
        moreManager.showMore();
        MoreManager.updateShortcutBadge();
        currentState = 0;
    }
    @OnClick(R.id.transferBalanceItem)
    public void onClickTransfer() {
        moreManager.showTransferBalance();
    }
    @OnClick(R.id.ivViewHistory)
    public void onClickTransferHistory() {
        moreManager.showTransferHistory();
    }

    /**
     * Reads the activity singleton and its moreManager at construction, so both must already exist
     * when this fragment is created.
     */
    public TopUpManagerFragment() {
        activity = HalfPriceAndroidClientActivity.getInstance();
        moreManager = activity.moreManager;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity reference is read again here so it follows the activity the fragment is now
        // attached to.
        activity = HalfPriceAndroidClientActivity.getInstance();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.top_up_main, container, false);
        unbinder = ButterKnife.bind(this, view);
        toolbarManager = new ToolbarManager();

        // Posted, so the main views are hidden after onCreateView has returned and the view is
        // attached.
        view.post(new Runnable() { @Override public void run() {
                activity.hideMainViews();
            }});

        tv_balance_transfer.setTextColor(ContextCompat.getColor(VoopeeApplication.getAppContext(),Common.getThemeColorRes()));
        String balanceText = Common.getInstance().getBalance();
        String timestamp = Common.getInstance().getBalanceTimestamp();

        // With no stored balance the no-balance text shows and the timestamp is blank; otherwise
        // the text is "RM " plus the amount, e.g. "12.50" gives "RM 12.50".
        currentBalance.setText(TextUtils.isEmpty(balanceText) ? StringUtils.getString(R.string.no_balance) : "RM " + balanceText);
        currentBalanceTimestamp.setText(TextUtils.isEmpty(balanceText) ? "" : Utils.formatTimestampText(timestamp));
        String balance = currentBalance.getText().toString();

        if((balanceNotLoaded && TextUtils.isEmpty(balanceText)) || TextUtils.isEmpty(balanceText)) {
            currentBalance.setText(StringUtils.getString(R.string.no_balance));
            currentBalanceTimestamp.setText("");
            currentBalance.setTextColor(greenColor);
        }
        else {
            // The amount is read back from the shown text: "RM 12.50" splits into "" and "12.50",
            // so 12.50 is passed on and colours the text green; text without that prefix turns
            // red.
            String[] split2 = balance.split("RM ");
            // A stored balance that is not a number makes Float.valueOf throw
            // NumberFormatException.
            if(split2!=null && split2.length>1) updateBalanceColor(Float.valueOf(split2[1]));
            else currentBalance.setTextColor(Color.RED);
        }

        // The web fragment is made only when missing, so a URL already set on it stays across view
        // rebuilds, while the voucher fragment is replaced on each rebuild.
        if(creditCardWebView==null) creditCardWebView = new CreditCardWebView();

        updateNewTransferCount();
        voucherView = new VoucherView();
        fabButtonManager = new FabButtonManager();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The floating button is hidden again each time this screen resumes.
        fabButtonManager.hideFabNow();
    }

    /**
     * Colour by amount: 2 or more green, 1 up to 2 gold, 0 up to 1 red; e.g. 1.5 is gold and 0.99
     * red, and a negative amount leaves the colour as it was.
     */
    private void updateBalanceColor(float balance) {
        if(balanceNotLoaded && TextUtils.isEmpty(Common.getInstance().getBalance())) {
            currentBalance.setText(StringUtils.getString(R.string.no_balance));
            currentBalanceTimestamp.setText("");
            currentBalance.setTextColor(greenColor);
        }
        else if (balance >= 2F) {
            currentBalance.setTextColor(greenColor);
        }
        else if (balance >= 1F) {
            currentBalance.setTextColor(goldColor);
        }
        else if (balance >= 0) {
            currentBalance.setTextColor(Color.RED);
        }
    }

    /**
     * Unlike the sub-screens, the main screen goes into fragment_container; a commit after the
     * activity state is saved throws IllegalStateException, which is caught and printed, so the
     * screen is left unchanged.
     */
    public final void showMain() {
        currentState = 0;
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
        Common.getInstance().setTopUpState(currentState);
        // message is built but never emitted
        new StringBuilder("current state is: main ..... ").append(Common.getInstance().getTopUpState());

        activity.hideMainViews();

        // Uses the instance MoreManager holds, and makes a new one only when MoreManager has none.
        topUpFragment = moreManager.topUpManager;
        if (topUpFragment == null) {
            topUpFragment = new TopUpManagerFragment();
        }
        currentView = topUpFragment;
        if (!topUpFragment.isAdded()) {
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.fragment_container, topUpFragment);
            try {
                transaction.commit();
            }catch(IllegalStateException ex){
                ex.printStackTrace();
            }
        }
    }

    public final void showVoucher() {
        currentState = 1;
        // Each sub-screen sets MoreManager's state to 4 and its own title index before the
        // fragment goes into settings_fragment.
        toolbarManager.setTitleByIndex(16);
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

        Common.getInstance().setTopUpState(currentState);
        moreManager.state = 4;
        activity.hideMainViews();

        if (voucherView == null) {
            voucherView = new VoucherView();
        }
        currentView = voucherView;
        // A fragment already added is left in place rather than replaced again.
        if (!voucherView.isAdded()) {
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.settings_fragment, voucherView);
            try {
                transaction.commit();
            }catch(IllegalStateException ex){
                ex.printStackTrace();
            }
        }
    }

    public final void showCreditCard() {
        currentState = 2;
        // toolbarManager is created only in onCreateView, so a call before this fragment has a
        // view skips setting the title.
        if(toolbarManager!=null) toolbarManager.setTitleByIndex(17);
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

        Common.getInstance().setTopUpState(currentState);
        moreManager.state = 4;
        activity.hideMainViews();

        if (creditCardView == null) {
            creditCardView = new CreditCardView();
        }
        currentView = creditCardView;
        // the card form that the top-up timeout dialog's retry and reset reach through the More page
        moreManager.topUpView = creditCardView;
        if (!creditCardView.isAdded()) {
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.settings_fragment, creditCardView);
            try {
                transaction.commit();
            }catch(IllegalStateException ex){
                ex.printStackTrace();
            }
        }
    }

    public final void showCreditCardWeb() {
        currentState = 3;
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

        Common.getInstance().setTopUpState(currentState);
        moreManager.state = 4;
        // Only the card web page also makes MoreManager apply its state at once; no title is set
        // here.
        moreManager.updateState();
        activity.hideMainViews();

        if (creditCardWebView == null) {
            creditCardWebView = new CreditCardWebView();
        }
        currentView = creditCardWebView;
        if (!creditCardWebView.isAdded()) {
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.settings_fragment, creditCardWebView);
            try {
                transaction.commit();
            }catch(IllegalStateException ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * The label is shown only when the count is above 0, e.g. 3 gives "3 " followed by the
     * new-items string; at 0 its visibility is left as it was.
     */
    private void updateNewTransferCount() {
        int newCount = TransferHistoryTable.getUnreadCount();
        if(newCount>0) {
            tvNewCount.setVisibility(View.VISIBLE);
            tvNewCount.setText(String.valueOf(newCount + " " + StringUtils.getString(R.string.new_wa)));
        }
    }

    /**
     * Reads the SipManagerState under "sip state"; an intent without extras is ignored, and states
     * other than the three cases pass through with no effect.
     */
    public final void handleSipState(Intent intent){
        SipManagerState state;
        Bundle b = intent.getExtras();

        if (b != null) {
            state = (SipManagerState)b.get("sip state");
            SipManager sipManager = SipManager.getInstance();
            HalfPriceService halfPriceService = sipManager.getHalfPriceService();
            // message is built but never emitted
            new StringBuilder("TopUpManagerFragment --> handleState: ").append(state);

            switch (state) {
                case BALANCE_INQUIRY_SUCCESSFUL: {
                    // Dismissal is posted to the main thread through the balance view; the balance
                    // timer is cancelled and cleared only when a progress dialog exists.
                    currentBalance.post(new Runnable() {
                        @Override
                        public void run() {
                            if(moreManager.progressDialog!=null) {
                                moreManager.progressDialog.dismiss();
                                if(MoreManager.getBalanceTimer()!=null) {
                                    MoreManager.getBalanceTimer().cancel();
                                    MoreManager.clearBalanceTimer();
                                }
                            }
                        }
                    });
                    String balanceText = Common.getInstance().getBalance();
                    String timestamp = Common.getInstance().getBalanceTimestamp();

                    updateNewTransferCount();

                    // Same display rule as onCreateView, but the colour comes from the stored text
                    // itself rather than from the shown text.
                    if(!TextUtils.isEmpty(balanceText)) {
                        currentBalance.setText("RM " + balanceText);
                        currentBalanceTimestamp.setText(Utils.formatTimestampText(timestamp));
                        updateBalanceColor(Float.valueOf(balanceText));
                    }
                    else {
                        currentBalance.setText(StringUtils.getString(R.string.no_balance));
                        currentBalanceTimestamp.setText("");
                        currentBalance.setTextColor(greenColor);
                    }
                    // From here on, across all instances, an empty balance no longer takes the
                    // not-loaded branch in updateBalanceColor.
                    balanceNotLoaded = false;
                    break;
                }
                case CARD_TOP_UP_SUCCESSFUL: {
                    String url = HalfPriceService.getCreditCardUrl();
                    // A trailing ";" is dropped before comparing, e.g. "…page;" and "…page" count
                    // as one URL.
                    if(url.endsWith(";")) url = url.substring(0, url.length()-1);
                    if(!lastTopUpUrl.equals(url)) {
                        // Countdown and dialogs are stopped before the new page opens, so none is
                        // left over from the previous attempt.
                        resetTopUpViews();
                        lastTopUpUrl = url;
                        // The URL goes both into the field and into the arguments under "newUrl",
                        // then the web page is shown.
                        creditCardWebView.url = url;
                        Bundle newUrlBundle = new Bundle();
                        newUrlBundle.putString("newUrl", url);
                        creditCardWebView.setArguments(newUrlBundle);
                        showCreditCardWeb();
                    }
                    break;
                }
                case OFFLINE_BALANCE_INQUIRY_SUCCESSFUL: {
                    // This path dismisses the dialog but does not cancel the balance timer.
                    if(moreManager.progressDialog!=null) moreManager.progressDialog.dismiss();
                    // The offline amount comes from the "balance" extra, is stored in Common, and
                    // its timestamp is built from the current time.
                    String balance = (String)b.get("balance");
                    if(!TextUtils.isEmpty(balance)) {
                        Common.getInstance().setBalance(balance);
                        currentBalance.setText("RM " + balance);
                        currentBalanceTimestamp.setText(Utils.formatTimestampText(StringUtils.getString(R.string.last_balance_inquiry) + Utils.formatTime((new Date()).getTime()) ));
                        updateBalanceColor(Float.valueOf(balance));
                    }
                    balanceNotLoaded = false;
                    break;
                }
            }
        }
    }

    /** The shown sub-screen builds its view again, so it reads the stored balance and history anew. */
    public final void refresh() {
        // Nothing happens when no sub-screen is shown, when it is not added, or when the activity
        // is finishing.
        if (currentView == null || !currentView.isAdded() || activity.isFinishing()) {
            return;
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // Detaching then attaching makes the fragment rebuild its view; commitAllowingStateLoss
        // still commits after the activity state is saved.
        transaction.detach(currentView).attach(currentView);
        try {
            transaction.commitAllowingStateLoss();
        }catch(IllegalStateException ex){
            ex.printStackTrace();
        }
    }

    public final void showLoadingDialog() {
        // The dialog is stored on MoreManager, where the state handlers and resetTopUpViews
        // dismiss it.
        moreManager.progressDialog = ProgressDialog.show(activity, "", StringUtils.getString(R.string.connecting));
        // The back key cannot cancel it, so the cancel listener runs only when code calls cancel()
        // on the dialog.
        moreManager.progressDialog .setCancelable(false);
        moreManager.progressDialog .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                // The countdown is cancelled through a static call, gated on this fragment having
                // a card form.
                if(creditCardView!=null) CreditCardView.cancelCountdown();
                if(creditCardWebView!=null && creditCardWebView.progressDialog!=null) creditCardWebView.progressDialog.dismiss();
            }
        });
    }

    public final void resetTopUpViews() {
        // Stops the card countdown, the web page's progress and the shared dialog; each step is
        // skipped when its object does not exist.
        if(creditCardView!=null) CreditCardView.cancelCountdown();
        if(creditCardWebView!=null) creditCardWebView.dismissProgress();
        if(moreManager.progressDialog!=null) moreManager.progressDialog.dismiss();
    }

    /** My info, shown to complete the card top-up's details, was left: the top-up continues. */
    public final void returnToTopUp() {
        HalfPriceAndroidClientActivity.getInstance().moreManager.continueTopUp();
    }

    /** My info, shown from the top-up options, was left: the options show again. */
    public final void returnToTopUpOptions() {
        HalfPriceAndroidClientActivity.getInstance().moreManager.continueTopUpOptions();
    }

    /** The top-up options; fromMyInfo is set when they show again after My info. */
    public final TopUpOptions topUpOptions = new TopUpOptions();

    public static final class TopUpOptions {
        public boolean fromMyInfo;
    }
}
