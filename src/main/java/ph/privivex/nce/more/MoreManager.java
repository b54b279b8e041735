/*
 * Runs the More section of the main screen. Each show method cancels the shared balance and
 * timeout timers, closes the open loading dialog and writes a page code into state. It then either
 * swaps one fragment into R.id.fragment_container or, for the minimize and read-more pages,
 * inflates a ViewStub layout. updateState clears the container and briefly lays a touch blocker
 * over the screen whenever that page code changes, and openReadMore turns the current code (plus
 * the sub-state of the top-up or minimize page) into a key for setReadMoreTitle. Pages that need
 * server data show a dialog guarded by a CountDownTimer that reports a timeout; checkBalance posts
 * its request on a background thread and sends its dialogs back to the UI thread. The activity,
 * the menu fragment and both timers are static, so every instance shares them and most page
 * changes cancel work another page started.
 */
package ph.privivex.nce.more;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import java.sql.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import me.leolin.shortcutbadger.ShortcutBadger;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.database.AppStatistics;
import ph.privivex.nce.database.GreetingsTable;
import ph.privivex.nce.database.NewsTable;
import ph.privivex.nce.database.StopThisPersonTable;
import ph.privivex.nce.database.TransferHistoryTable;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.more.dialogs.PopUpMaterialDialog;
import ph.privivex.nce.more.minimize.WhenImAbroadTemp;
import ph.privivex.nce.more.minimize.WhenImInMyCountryViewTemp;
import ph.privivex.nce.more.settings.GeneralSettingsView;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;

import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.topup.CreditCardView;
import ph.privivex.nce.topup.VoucherView;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.GreetingVoicemail;

public class MoreManager {

    public static final String TAG = MoreManager.class.getSimpleName();
    /**
     * Static, so the More menu fragment outlives any single manager and is the instance
     * getMoreView returns; removeAllFragments detaches it from the activity but leaves this field
     * set, so showMore reuses the same object.
     */
    private static MoreView moreView;
    /**
     * Whether the software update entry counts as seen. updateShortcutBadge reloads it from the
     * "SWUpdateBadge" preference on every run, so setting only this field lasts until the next
     * badge update.
     */
    public static boolean swUpdateBadge = false;
    /**
     * Static so the static badge methods can reach the activity; every constructor call overwrites
     * it, so the most recently built manager decides which activity is used.
     */
    public static HalfPriceAndroidClientActivity activity;
    public ToolbarManager toolbarManager;
    public MinimizeMyPhoneBillManager minimizeManager;
    /** The abroad screen of minimizeManager, set when the manager is built. */
    public WhenImAbroadTemp abroadView;
    public NewsActivity newsActivity;
    public GreetingsView greetingsView;
    public AddStopPersonFragment addStopPersonFragment;
    public MyInfoFragment myInfoFragment;
    public MyInfoEdit myInfoEdit;
    TransferHistoryView transferHistoryView;
    public TransferView transferView;
    public ReadMoreView readMoreView;
    public TopUpManagerFragment topUpManager;
    public HelpAndTutorialsView helpView;
    public WebContent webContent;
    public StopThisPersonFragment stopThisPersonFragment;
    public GeneralSettingsView generalSettingsView;
    ProgressDialog greetingsDialog;
    public ProgressDialog progressDialog;
    public DesignView designView;
    public CallForwardingView callForwardingView;
    public TellMyFriendsView tellMyFriendsView;
    public GreetingVoicemailFragment greetingVoicemailFragment;
    public GreetingEdit greetingEdit;
    /**
     * Package-visible and shared by all instances: the 15-second wait of checkBalance for the
     * balance reply, cancelled by most show methods and by release.
     */
    static CountDownTimer balanceTimer;
    /**
     * One timeout shared by every page that loads (minimize status, greetings, my info);
     * getMyInfoTimer, getSaveTimer and getPendingTask all hand out this same field, so starting
     * one page's wait ends the reference to another's.
     */
    private static CountDownTimer timeoutTimer;
    /**
     * Page code set by each show method: showAbout 2, showMyInfo 3, the top-up methods 4,
     * showMinimize 5, showStopThisPerson 6, showSounds 7, showUsage 8, showTellMyFriends 9,
     * showReadMore 10, showDesign 11, showCallForwarding 12, showNews 13, showEditMyInfo 15,
     * showHelp 16, showHelpDetails 17, showAddStopThisPerson 18, showFontSizeView 19,
     * showGeneralSettings 20, showGreetingsVoicemail 21, showGreetings 22, showMore 1.
     * updateState, openReadMore, showReadMore and refreshMyInfo all branch on it.
     */
    public int state = 1;
    /**
     * Written 13 by showNews; nothing else in this class changes it.
     */
    public int newsState = 13;
    /**
     * Root that the ViewStubs, the fragment container, the content frame and the disabler view are
     * looked up in.
     */
    LinearLayout rootLayout;
    private GreetingsManager greetingsManager;
    /**
     * minimizeLayout and readMoreLayout stay null until their ViewStubs are inflated on the first
     * visit, which is why hideContentViews checks them for null.
     */
    private LinearLayout minimizeLayout, contentFrame, readMoreLayout;
    private ChangeFontSizeView fontSizeView;
    /**
     * The page code updateState last acted on, used to tell a real page change from a repeat of
     * the current page.
     */
    public int lastState = 1;
    private VoucherView voucherView;
    private CreditCardView creditCardView;
    private SoundsFragment soundsFragment;
    private AboutFragment aboutFragment;
    private UsageFragment usageFragment;
    /**
     * Last page code recorded by the show methods that set it; the font size, help, news, greeting
     * and top-up sub-pages leave it unchanged.
     */
    private int savedState = 1;
    /**
     * Set to 16 by showHelp alongside state.
     */
    private int helpState = 16;

    /**
     * Keeps the activity in the static field and finds content_frame once; rootLayout must contain
     * that view, because hideContentViews hides it on almost every page change without a null
     * check.
     */
    public MoreManager(HalfPriceAndroidClientActivity activity, LinearLayout rootLayout) {
        MoreManager.activity = activity;
        this.rootLayout = rootLayout;

        if (contentFrame == null) {
            contentFrame = (LinearLayout) rootLayout.findViewById(R.id.content_frame);
        }

        toolbarManager = new ToolbarManager();
    }

    public static boolean isUpdateBadgeShown() {
        return swUpdateBadge;
    }

    public static void setUpdateBadgeShown() {
        swUpdateBadge = true;
    }

    public static CountDownTimer getBalanceTimer() {
        return balanceTimer;
    }

    /**
     * Drops the reference only; a CountDownTimer keeps running and still calls onFinish unless
     * cancel is called first.
     */
    public static void clearBalanceTimer() {
        balanceTimer = null;
    }

    public static CountDownTimer getTimeoutTimer() {
        return timeoutTimer;
    }

    /**
     * Same as clearBalanceTimer: the timeout timer keeps running unless it was cancelled before
     * the reference is dropped.
     */
    public static void clearTimeoutTimer() {
        timeoutTimer = null;
    }

    /**
     * The count is reset at once. The drawable is cleared on the UI thread, and only once the
     * drawer toggle exists.
     */
    public static void clearBadge() {
        Common.getInstance().setMoreBadgeCount(0);
        if (activity != null && activity.drawerToggle != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    activity.badgeDrawable.setEnabled(false);
                }

            });
        }
    }

    /**
     * Puts the count stored in Common on the drawer badge. It does nothing when the activity, its
     * drawer toggle or its badge drawable is missing, and the count is read when the runnable runs
     * on the UI thread, not when it is posted.
     */
    private static void showBadge() {
        if (activity != null && activity.drawerToggle != null && activity.badgeDrawable != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    activity.badgeDrawable.setEnabled(true);
                    activity.badgeDrawable.setText(String.valueOf(Common.getInstance().getMoreBadgeCount()));

                }

            });
        }
    }

    /**
     * Recomputes the More badge from three sources (the software update flag, unread news and
     * cancelled transfers), then the launcher icon total across all sections.
     */
    public static void updateShortcutBadge() {

        // The stored preference replaces the in-memory flag here, including a true that showAbout
        // set without saving it.
        swUpdateBadge = Prefs.getBoolean2("SWUpdateBadge");

        new StringBuilder("Software Update :: ").append(Common.getInstance().getSoftwareUpdateStatus()).append(" -- ").append(swUpdateBadge);

        int numberOfNews = NewsTable.getUnreadCount();
        new StringBuilder("News :: ").append(NewsTable.getUnreadCount());
        boolean cancelledTransfer = false;
        // Any number of cancelled transfers adds exactly one to the badge, not one per transfer.
        if (TransferHistoryTable.getCancelledCount() > 0) {
            cancelledTransfer = true;
        }

        if (Common.getInstance().getSoftwareUpdateStatus() == 0) {
            // One extra badge until the software update entry has been seen
            if (!swUpdateBadge) {
                // Worked example: update status 0, flag false, 3 unread news and 2 cancelled
                // transfers give 1 + 3 + 1 = 5; once the flag becomes true the same data gives 3 +
                // 1 = 4.
                Common.getInstance().setMoreBadgeCount(1 + numberOfNews + (cancelledTransfer ? 1 : 0));
                showBadge();
            } else {
                if (numberOfNews == 0 && !cancelledTransfer) {
                    // With no news and no cancelled transfer, clearBadge both zeroes the stored
                    // count and disables the drawable, so no stale number stays on the drawer.
                    clearBadge();
                } else {
                    Common.getInstance().setMoreBadgeCount(numberOfNews + (cancelledTransfer ? 1 : 0));
                    showBadge();
                }
            }
        } else {
            // Any other update status drops the extra update badge, so only news and cancelled
            // transfers count.
            if (numberOfNews == 0 && !cancelledTransfer) {
                clearBadge();
            } else {
                Common.getInstance().setMoreBadgeCount(numberOfNews + (cancelledTransfer ? 1 : 0));
                showBadge();
            }
        }

        // Sums all five section counts from Common, so it must run after the More count above is
        // final; for example recents 2, contacts 0, more 4, voicemail 1 and messages 3 give a
        // launcher total of 10.
        Common.getInstance().setTotalBadgeCount(Common.getInstance().getRecentsBadgeCount() + Common.getInstance().getContactsBadgeCount() + Common.getInstance().getMoreBadgeCount() + Common.getInstance().getVoicemailBadgeCount() + Common.getInstance().getMessagesBadgeCount());
        ShortcutBadger.applyCount(VoopeeApplication.getAppContext(), Common.getInstance().getTotalBadgeCount());
    }

    /**
     * Opens the font size page (state 19) with toolbar title index 30. It follows the pattern most
     * show methods share: stop both shared timers, close the loading dialog, set the page code,
     * run updateState and swap in one reused fragment. It leaves savedState unchanged.
     */
    public void showFontSizeView() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_font_size", null);
        toolbarManager.setTitleByIndex(30);
        activity.supportInvalidateOptionsMenu();

        // Cancel before nulling: a dropped CountDownTimer keeps ticking and would still fire the
        // earlier page's onFinish dialog or snack bar over this page.
        if (balanceTimer != null) {
            balanceTimer.cancel();
            balanceTimer = null;
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // state must be set before updateState, which compares it with lastState to decide whether
        // to clear the container.
        state = 19;
        updateState();

        // Created once and reused on later visits; showGeneralSettings drops it, so the visit
        // after that builds a fresh one.
        if (fontSizeView == null) {
            fontSizeView = new ChangeFontSizeView();
        }

        // Skips the transaction when the activity is closing or the fragment is already attached,
        // so opening the current page again does not re-add it.
        if (!activity.isFinishing() && !fontSizeView.isAdded()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fontSizeView);
            try {
                // commitAllowingStateLoss lets the swap go through even after the activity saved
                // its instance state, at the cost of this change being lost if the activity is
                // recreated; the catch covers a commit the fragment manager still rejects.
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        // Hides the content frame and any inflated minimize or read-more layout, then the
        // activity's main views, so only the fragment container shows.
        hideContentViews();
        activity.hideMainViews();
    }

    public ChangeFontSizeView getFontSizeView() {
        return fontSizeView;
    }

    /**
     * Opens general settings (state 20, also stored in savedState); showReadMore checks for 20 and
     * keeps this page's fragment under the read-more overlay.
     */
    public void showGeneralSettings() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_gen_settings", null);
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

        if (balanceTimer != null) {
            balanceTimer.cancel();
            balanceTimer = null;
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        state = 20;
        updateState();
        savedState = 20;

        // Dropping the font size fragment here means the next showFontSizeView builds a new one
        // instead of reusing the old instance.
        if (fontSizeView != null) {
            fontSizeView = null;
        }

        if (generalSettingsView == null) {
            generalSettingsView = new GeneralSettingsView();
        }

        if (!activity.isFinishing() && !generalSettingsView.isAdded()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, generalSettingsView);

            try {
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        hideContentViews();
        activity.hideMainViews();

    }

    /**
     * Opens help and tutorials (state 16), recording the same code in helpState.
     */
    public void showHelp() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_help", null);
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

        if (balanceTimer != null) {
            balanceTimer.cancel();
            balanceTimer = null;
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        state = 16;
        helpState = 16;
        updateState();

        if (helpView == null) {
            helpView = new HelpAndTutorialsView();
        }

        if (!activity.isFinishing() && !helpView.isAdded()) {

            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, helpView);

            try {
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        hideContentViews();
        activity.hideMainViews();
    }

    /**
     * Marks help details (state 17) without a fragment swap and without updateState, which ignores
     * 17 anyway, so the help fragment stays in the container and lastState keeps the help code.
     */
    public void showHelpDetails() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_help_details", null);

        if (balanceTimer != null) {
            balanceTimer.cancel();
            balanceTimer = null;
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        state = 17;

        hideContentViews();
        activity.hideMainViews();

    }

    /**
     * Returns to the More menu (state 1). Unlike the other pages it makes moreContainer and the
     * toolbar visible, resets the toolbar scroll flags and shows the main views instead of hiding
     * them.
     */
    public void showMore() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_more", null);
        HalfPriceAndroidClientActivity.getInstance().moreContainer.setVisibility(View.VISIBLE);
        HalfPriceAndroidClientActivity.getInstance().toolbar.setVisibility(View.VISIBLE);
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
        HalfPriceAndroidClientActivity.getInstance().showMainViews(false);
        HalfPriceAndroidClientActivity.getInstance().setToolbarScrollFlags();

        if (balanceTimer != null) {
            balanceTimer.cancel();
            balanceTimer = null;
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        state = 1;
        updateState();
        savedState = 1;

        // hideContentViews runs before the swap here, so the menu fragment comes in over an
        // already hidden content frame.
        hideContentViews();

        // The menu fragment is static, so a manager built later reuses the same instance.
        if (moreView == null) {
            moreView = new MoreView();
        }

        if (!activity.isFinishing() && !moreView.isAdded()) {

            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, moreView);

            try {
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        // Called again after the swap; the call near the top ran before the transaction was
        // committed.
        activity.showMainViews(false);

    }

    /**
     * Opens About (state 2, also stored in savedState).
     */
    public void showAbout() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_about", null);
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

        if (balanceTimer != null) {
            balanceTimer.cancel();
            balanceTimer = null;
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        state = 2;
        updateState();
        savedState = 2;

        // Marks the software update entry as seen in memory only; the next updateShortcutBadge
        // replaces it with the value stored in preferences.
        swUpdateBadge = true;

        if (aboutFragment == null) {
            aboutFragment = new AboutFragment();
        }

        if (!activity.isFinishing() && !aboutFragment.isAdded()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, aboutFragment);

            try {
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        hideContentViews();
        activity.hideMainViews();

    }

    /**
     * Opens the minimize-my-phone-bill page (state 5). This page uses an inflated layout instead
     * of a fragment and may first ask the service for a status update behind a loading dialog.
     */
    public void showMinimize() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_minimize", null);
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

        if (balanceTimer != null) {
            balanceTimer.cancel();
            balanceTimer = null;
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Without a network, or when not logged in, the page opens at once with whatever data it
        // already holds.
        if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {
            SipManager sipManager = SipManager.getInstance();
            HalfPriceService halfPriceService = sipManager.getHalfPriceService();
            // state still holds the previous page here, so coming back from read more (state 10)
            // skips the status refresh and its dialog.
            if (Utils.isLoggedIn(HalfPriceService.getSipState()) && state != 10) {
                // The dialog is not cancelable and has no cancel listener, so it closes only
                // through the timer below or code elsewhere that dismisses progressDialog.
                progressDialog = ProgressDialog.show(activity, "", VoopeeApplication.getAppContext().getString(R.string.text_loading), true, false, null);
                halfPriceService.postStatusUpdate();

                // 30 000 ms in total with 1 000 ms ticks: if nothing dismisses the dialog within
                // 30 s, onFinish closes it and shows the timed-out snack bar. Any later show
                // method that stops the timers cancels this one first.
                timeoutTimer = new CountDownTimer(30000, 1000) {
                    @Override
                    public void onFinish() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.popup_update_request_timed_out);
                    }

                    @Override
                    public void onTick(long l) {
                        new StringBuilder("onTick   --->  ").append(l / 1000);
                    }
                };
                timeoutTimer.start();
            }

        }

        // updateState ignores 5, so the fragment container is not cleared and lastState keeps the
        // previous page's code.
        state = 5;
        updateState();
        hideContentViews();
        savedState = 5;

        WhenImInMyCountryViewTemp.sReloadRequired = false;

        // A ViewStub can be inflated only once and leaves the view tree afterwards, so the stub is
        // looked up only on the first visit; later visits reset the existing manager to its home
        // screen.
        if (minimizeManager == null) {
            minimizeLayout = (LinearLayout) ((ViewStub) rootLayout.findViewById(R.id.stubMinimizeMyPhoneBillView)).inflate();
            minimizeManager = new MinimizeMyPhoneBillManager(activity, this, rootLayout);
            // Keeps the abroad screen the manager held when it was built; later visits do not
            // refresh this field.
            abroadView = minimizeManager.abroadView;
        } else {
            minimizeManager.showHome();
        }
        // the toolbar picks the account menu from this page's mode and tab
        accountView = minimizeManager;

        // Clickable and focusable, so taps on this layout are consumed by it and do not reach the
        // views underneath.
        minimizeLayout.setVisibility(View.VISIBLE);
        minimizeLayout.setClickable(true);
        minimizeLayout.setFocusable(true);
        activity.hideMainViews();

    }

    /**
     * Opens the transfer page of the top-up section (state 4, sub-state 4). topUpManager must
     * already exist, which showTopUp ensures. Unlike most pages this one does not stop the timers
     * or hide the content views.
     */
    public void showTransferBalance() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_transfer_balance", null);
        toolbarManager.setTitleByIndex(18);
        state = 4;

        // Both Common's top-up state and topUpManager.currentState become 4; openReadMore reads
        // currentState 4 to pick the "Transfer" text.
        Common.getInstance().setTopUpState(4);
        topUpManager.currentState = 4;

        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
        updateState();

        // Fills the contact manager's stop-list map only when the map exists and is empty, so the
        // table is read at most once while the map keeps its entries.
        if (ContactManager.getInstance().stopThisPersonNumbers != null && ContactManager.getInstance().stopThisPersonNumbers.size() <= 0) {
            Cursor numToTransferTo = StopThisPersonTable.getActiveStopThisPersons();

            if (numToTransferTo != null) {
                while (numToTransferTo.moveToNext()) {
                    // Each number is normalized and stored as both key and value, so the same
                    // number in two rows leaves one entry.
                    String number = StringUtils.normalizeNumber(numToTransferTo.getString(numToTransferTo.getColumnIndex("number")));

                    ContactManager.getInstance().stopThisPersonNumbers.put(number, number);
                }
                // The cursor is closed only when it was non-null, after every row has been read.
                numToTransferTo.close();
            }
        }

        activity.hideMainViews();

        if (transferView == null) {
            transferView = new TransferView();
        }
        // currentView points at the transfer page, marking it as the visible top-up screen.
        topUpManager.currentView = transferView;

        if (!activity.isFinishing() && !transferView.isAdded()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, transferView);

            try {
                transaction.commitAllowingStateLoss();

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens transfer history (state 4, sub-state 5, which makes openReadMore pick "Transfer
     * History"). topUpManager must already exist.
     */
    public void showTransferHistory() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_transfer_history", null);
        state = 4;
        toolbarManager.setTitleByIndex(19);
        Common.getInstance().setTopUpState(5);
        topUpManager.currentState = 5;

        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
        updateState();
        activity.hideMainViews();

        if (transferHistoryView == null) {
            transferHistoryView = new TransferHistoryView();
        }
        topUpManager.currentView = transferHistoryView;

        if (!transferHistoryView.isAdded()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, transferHistoryView);

            try {
                // Plain commit, unlike commitAllowingStateLoss, throws IllegalStateException once
                // the activity has saved its state; the catch then leaves the previous fragment in
                // place.
                transaction.commit();

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Opens the voucher page (state 4, top-up state 1). It reuses the top-up fragment's voucher
     * page when there is one; a newly created one is kept only in this class's field, not in
     * topUpManager.
     */
    public void showVoucher() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_voucher", null);
        state = 4;
        Common.getInstance().setTopUpState(1);
        updateState();
        activity.hideMainViews();
        voucherView = topUpManager.voucherView;

        if (voucherView == null) {
            voucherView = new VoucherView();
        }

        if (!voucherView.isAdded()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, voucherView);

            try {
                // Plain commit: after the activity saved its state this throws, and the catch
                // leaves the previous fragment showing.
                transaction.commit();

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Opens the credit card page (state 4, top-up state 2), reusing the top-up fragment's page
     * when it has one and otherwise building one kept only in this class.
     */
    public void showCreditCard() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_credit_card", null);
        state = 4;
        Common.getInstance().setTopUpState(2);
        updateState();
        activity.hideMainViews();
        creditCardView = topUpManager.creditCardView;

        if (creditCardView == null) {
            creditCardView = new CreditCardView();
        }

        if (!creditCardView.isAdded()) {

            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, creditCardView);

            try {
                transaction.commit();

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Opens the top-up main screen (state 4, sub-state 0). Unlike most pages it leaves
     * progressDialog open, which lets checkBalance call it and then open its own dialog.
     */
    public void showTopUp() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_top_up", null);
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

        if (balanceTimer != null) {
            balanceTimer.cancel();
            balanceTimer = null;
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        // Hides the activity's pending bar if it is showing, so it does not sit over the top-up
        // page.
        if (HalfPriceAndroidClientActivity.getInstance().pendingBar != null) {
            if (HalfPriceAndroidClientActivity.getInstance().pendingBar.getVisibility() == View.VISIBLE) {
                HalfPriceAndroidClientActivity.getInstance().pendingBar.setVisibility(View.GONE);
            }
        }

        state = 4;
        updateState();
        savedState = 4;

        // Created once; the transfer, history, voucher and credit card methods read its fields, so
        // they depend on this having run.
        if (topUpManager == null) {
            topUpManager = new TopUpManagerFragment();
        }

        // Sub-state 0 makes openReadMore choose the "MyBalanceView" text, and currentView pointing
        // at the fragment itself marks the main top-up screen as current.
        topUpManager.currentState = 0;
        topUpManager.currentView = topUpManager;

        if (!topUpManager.isAdded()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

            transaction.replace(R.id.fragment_container, topUpManager);

            try {
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        hideContentViews();
        activity.hideMainViews();
    }

    /**
     * Opens my info (state 3), titled from the my info string rather than by index.
     */
    public void showMyInfo() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_my_info", null);
        toolbarManager.setToolbarTitle(TAG, VoopeeApplication.getAppContext().getString(R.string.text_myinfo_title));

        if (balanceTimer != null) {
            balanceTimer.cancel();
            balanceTimer = null;
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        state = 3;
        updateState();
        savedState = 3;

        if (myInfoFragment == null) {
            myInfoFragment = new MyInfoFragment();
        }
        // socialView tracks the my info fragment on every visit.
        socialView = myInfoFragment;

        // When the fragment is already attached, or the activity is closing, no transaction runs
        // and refreshMyInfo reloads the data in place instead.
        if (!activity.isFinishing() && !myInfoFragment.isAdded()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, myInfoFragment);

            try {
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        } else {
            refreshMyInfo();
        }

        hideContentViews();
        activity.hideMainViews();

    }

    /**
     * Opens usage (state 8). A new fragment is built on every call so each visit carries its own
     * purpose string, which is why there is no isAdded or isFinishing check.
     */
    public void showUsage(String purpose) {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_usage", null);
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

        if (balanceTimer != null) {
            balanceTimer.cancel();
            balanceTimer = null;
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        state = 8;
        updateState();
        savedState = 8;

        usageFragment = new UsageFragment();
        usageFragment.purpose = purpose;

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, usageFragment);

        try {
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        hideContentViews();
        activity.hideMainViews();

    }

    /**
     * Opens news (state 13) and resets newsState to 13.
     */
    public void showNews() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_news", null);
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

        if (balanceTimer != null) {
            balanceTimer.cancel();
            balanceTimer = null;
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        state = 13;
        updateState();
        newsState = 13;

        if (newsActivity == null) {
            newsActivity = new NewsActivity();
        }

        if (!activity.isFinishing() && !newsActivity.isAdded()) {

            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, newsActivity);

            try {
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        hideContentViews();
        activity.hideMainViews();

    }

    /**
     * Opens the stop-this-person list (state 6). It also prepares the add fragment, so that
     * fragment exists before showAddStopThisPerson or removeAllFragments needs it.
     */
    public void showStopThisPerson() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_stop_this_person", null);

        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

        if (balanceTimer != null) {
            balanceTimer.cancel();
            balanceTimer = null;
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        state = 6;
        updateState();
        savedState = 6;

        if (stopThisPersonFragment == null) {
            stopThisPersonFragment = new StopThisPersonFragment();
        }

        if (addStopPersonFragment == null) {
            addStopPersonFragment = new AddStopPersonFragment();
        }

        if (!activity.isFinishing() && !stopThisPersonFragment.isAdded()) {

            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, stopThisPersonFragment);

            try {
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        hideContentViews();
        activity.hideMainViews();

    }

    /**
     * Opens the add-a-person page of the stop list (state 18, also stored in savedState).
     */
    public void showAddStopThisPerson() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_add_stop_this_person", null);
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

        if (balanceTimer != null) {
            balanceTimer.cancel();
            balanceTimer = null;
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        state = 18;
        updateState();
        savedState = 18;

        if (addStopPersonFragment == null) {
            addStopPersonFragment = new AddStopPersonFragment();
        }

        if (!activity.isFinishing() && !addStopPersonFragment.isAdded()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, addStopPersonFragment);

            try {
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        hideContentViews();
        activity.hideMainViews();

    }

    /**
     * Opens the greeting voicemail page (state 21). It closes greetingsDialog rather than
     * progressDialog and leaves savedState unchanged.
     */
    public void showGreetingsVoicemail() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_greetings_voicemail", null);
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

        if (balanceTimer != null) {
            balanceTimer.cancel();
            balanceTimer = null;
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (greetingsDialog != null && greetingsDialog.isShowing()) {
            greetingsDialog.dismiss();
        }

        state = 21;
        updateState();

        if (greetingVoicemailFragment == null) {
            greetingVoicemailFragment = new GreetingVoicemailFragment();
        }

        if (!activity.isFinishing() && !greetingVoicemailFragment.isAdded()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, greetingVoicemailFragment);

            try {
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        hideContentViews();
        activity.hideMainViews();
    }

    /**
     * Opens the greetings list (state 22) only when there is something to show or fetch. Online
     * and logged in, it always proceeds, first starting a full load or a download when needed.
     * Otherwise it proceeds only if the local table already holds greetings; for example, offline
     * with 0 rows it shows the empty message and stays on the current page.
     */
    public void showGreetings() {

        // Decides whether the page opens; every path that would leave it false returns early
        // instead.
        boolean hasPermissionToFetch = false;
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_greetings", null);

        activity.supportInvalidateOptionsMenu();

        if (balanceTimer != null) {
            balanceTimer.cancel();
            balanceTimer = null;
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        GreetingVoicemail greetingVoicemail = Common.getInstance().getGreetingVoicemail();
        // The stored time of the last local greeting update, 0 when none was ever stored.
        long greetingUpdated = Prefs.getLong2("GreetingUpdate", 0);
        int greetingSize = GreetingsTable.getCount();

        if (greetingsDialog != null && greetingsDialog.isShowing()) {
            greetingsDialog.dismiss();
        }

        if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {
            SipManager sipManager = SipManager.getInstance();
            HalfPriceService halfPriceService = sipManager.getHalfPriceService();
            if (Utils.isLoggedIn(HalfPriceService.getSipState())) {
                if (greetingsManager == null) {
                    greetingsManager = GreetingsManager.getInstance();
                }

                // A full load starts when the table has 0 or 2 rows, the in-memory list is empty
                // and Common holds greeting settings; for example, a first visit with an empty
                // table and an empty list calls loadGreetings.
                if ((greetingSize == 2 || greetingSize == 0) && (GreetingsManager.greetings.size() <= 0 && Common.getInstance().getGreetingVoicemail() != null)) {
                    greetingsDialog = ProgressDialog.show(activity, "", VoopeeApplication.getAppContext().getString(R.string.text_loading), true, false, null);
                    greetingsManager.loadGreetings(false);
                    // 30-second guard: if nothing dismissed greetingsDialog by then, it is closed
                    // and the timed-out snack bar shows.
                    timeoutTimer = new CountDownTimer(30000, 1000) {
                        @Override
                        public void onFinish() {
                            if (greetingsDialog != null && greetingsDialog.isShowing()) {
                                greetingsDialog.dismiss();
                            }
                            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.popup_update_request_timed_out);
                        }

                        @Override
                        public void onTick(long l) {
                            new StringBuilder("onTick   --->  ").append(l / 1000);
                        }
                    };
                    timeoutTimer.start();

                } else {
                    // Otherwise greetings are downloaded again only when both a local time and
                    // server settings exist and the server time is later; a server time of 2000 ms
                    // against a local 1000 ms downloads, equal times do not.
                    if (greetingUpdated != 0 && greetingVoicemail != null) {
                        // Expects getUpdated() to hold a decimal millisecond count, since
                        // Long.valueOf parses it and Date takes milliseconds.
                        Date serverUpdate = new Date(Long.valueOf(greetingVoicemail.getUpdated()));
                        Date lastLocalUpdate = new Date(greetingUpdated);
                        if (serverUpdate.after(lastLocalUpdate)) {
                            greetingsDialog = ProgressDialog.show(activity, "", VoopeeApplication.getAppContext().getString(R.string.text_loading_greeting), true, false, null);
                            greetingsManager.downloadGreetings();
                            // Same 30-second guard as the full load, here covering the download.
                            timeoutTimer = new CountDownTimer(30000, 1000) {
                                @Override
                                public void onFinish() {
                                    if (greetingsDialog != null && greetingsDialog.isShowing()) {
                                        greetingsDialog.dismiss();
                                    }
                                    SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.popup_update_request_timed_out);
                                }

                                @Override
                                public void onTick(long l) {
                                    new StringBuilder("onTick   --->  ").append(l / 1000);
                                }
                            };
                            timeoutTimer.start();

                        }
                    }
                }
                // Proceeds whether or not a fetch started, so the list shows while the dialog is
                // still waiting.
                hasPermissionToFetch = true;

            } else {
                // Logged out: only greetings already in the table can be shown.
                if (greetingSize > 0) {
                    hasPermissionToFetch = true;
                } else {
                    SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.popup_greetings_empty_message);
                    // Returns before any state change, so the current page and lastState stay as
                    // they were.
                    return;
                }
            }
        } else {
            // Offline follows the same rule: open only when local greetings exist.
            if (greetingSize > 0) {
                hasPermissionToFetch = true;
            } else {
                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.popup_greetings_empty_message);
                return;
            }
        }

        if (hasPermissionToFetch) {

            // updateState runs only at this point, so an early return never clears the container.
            state = 22;
            updateState();

            if (greetingsView == null) {
                greetingsView = new GreetingsView();
            }

            if (!activity.isFinishing() && !greetingsView.isAdded()) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, greetingsView);

                try {
                    transaction.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            hideContentViews();
            activity.hideMainViews();
        }

    }

    /**
     * Opens sounds (state 7, also stored in savedState).
     */
    public void showSounds() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_sounds", null);
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

        if (balanceTimer != null) {
            balanceTimer.cancel();
            balanceTimer = null;
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        state = 7;
        updateState();
        savedState = 7;

        if (soundsFragment == null) {
            soundsFragment = new SoundsFragment();
        }

        if (!activity.isFinishing() && !soundsFragment.isAdded()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, soundsFragment);

            try {
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        hideContentViews();
        activity.hideMainViews();

    }

    /**
     * Opens tell-my-friends (state 9). It does not stop the timers or close the dialog, and
     * records savedState only after the swap.
     */
    public void showTellMyFriends() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_tell_my_friends", null);
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
        state = 9;
        updateState();

        if (tellMyFriendsView == null) {
            tellMyFriendsView = new TellMyFriendsView();
        }

        if (!activity.isFinishing() && !tellMyFriendsView.isAdded()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, tellMyFriendsView);

            try {
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        savedState = 9;
        hideContentViews();
        activity.hideMainViews();

    }

    /**
     * Opens design (state 11). Every call counts a visit in AppStatistics, even when the page is
     * already showing; the timers are left running.
     */
    public void showDesign() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_design", null);
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

        AppStatistics.incrementDesignCount();

        state = 11;
        updateState();
        savedState = 11;

        if (designView == null) {
            designView = new DesignView();
        }

        if (!activity.isFinishing() && !designView.isAdded()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, designView);

            try {
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        hideContentViews();
        activity.hideMainViews();

    }

    /**
     * Opens call forwarding (state 12); the timers and any loading dialog are left as they are.
     */
    public void showCallForwarding() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_call_forward", null);
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
        state = 12;
        updateState();
        savedState = 12;

        if (callForwardingView == null) {
            callForwardingView = new CallForwardingView();
        }

        if (!activity.isFinishing() && !callForwardingView.isAdded()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, callForwardingView);

            try {
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }

        hideContentViews();
        activity.hideMainViews();
    }

    /**
     * Shows the read-more overlay (state 10). updateState is not called, so lastState keeps the
     * previous page's code, and returning to that same page code afterwards skips the container
     * clear.
     */
    public void showReadMore() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_read_more", null);
        if (state != 20) { // General Settings
            removeAllFragments();
        }

        state = 10;
        savedState = 10;
        // Hides the content views before the overlay is shown, including any earlier read-more
        // layout.
        hideContentViews();

        // The ViewStub is inflated only once; later calls reuse the same layout and ReadMoreView.
        if (readMoreView == null) {
            readMoreLayout = (LinearLayout) ((ViewStub) rootLayout.findViewById(R.id.stubReadMore)).inflate();
            readMoreView = new ReadMoreView(activity, this, rootLayout);
        }

        readMoreLayout.setVisibility(View.VISIBLE);
        activity.hideMainViews();
    }

    /**
     * Opens the edit form for my info (state 15); it neither stops the timers nor closes the
     * loading dialog.
     */
    public void showEditMyInfo() {
        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_edit_my_info", null);

        state = 15;
        updateState();
        savedState = 15;

        if (myInfoEdit == null) {
            myInfoEdit = new MyInfoEdit();
        }

        if (!activity.isFinishing() && !myInfoEdit.isAdded()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, myInfoEdit);

            try {
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }

        hideContentViews();
        activity.hideMainViews();
    }

    /**
     * Fetches the current balance and transfer limit from the server and shows the top-up page
     * meanwhile. Results go into Common; failures end in one of two dialogs, and a reply slower
     * than the 15-second wait ends in the unavailable dialog.
     */
    public void checkBalance() {

        // Ignored while a loading dialog shows, so a second tap during a request starts nothing.
        if (progressDialog == null || !progressDialog.isShowing()) {

            // Switches to the top-up page first, which also cancels both shared timers before the
            // new ones start.
            showTopUp();
            if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {
                SipManager sipManager = SipManager.getInstance();
                HalfPriceService halfPriceService = sipManager.getHalfPriceService();
                final SipManagerState statusCode = HalfPriceService.getSipState();
                if (Utils.isLoggedIn(statusCode)) {
                    // The dialog is made non-cancelable right after, so this cancel listener runs
                    // only if something else cancels the dialog.
                    progressDialog = ProgressDialog.show(HalfPriceAndroidClientActivity.getInstance(), "", VoopeeApplication.getAppContext().getString(R.string.text_get_balance), true, false, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            balanceTimer.cancel();
                        }
                    });
                    progressDialog.setCancelable(false);

                    // 15 s with 1 s ticks, while the HTTP timeouts below are 30 s each, so a reply
                    // taking longer than 15 s finds the unavailable dialog already shown.
                    balanceTimer = new CountDownTimer(15000, 1000) {
                        @Override
                        public void onTick(long l) {
                            new StringBuilder("OnTick getBalance :: ").append(l / 1000);
                        }

                        @Override
                        public void onFinish() {
                            progressDialog.dismiss();
                            showBalanceUnavailable();
                        }
                    };
                    balanceTimer.start();

                    // Network work runs on a separate thread; the failure dialog it may open goes
                    // through showBalanceFailure, which posts it to the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject jsonObjPost = new JSONObject();
                            DefaultHttpClient httpclient = null;
                            HttpResponse response;
                            JSONObject jsonObjRecv = null;
                            try {

                                JSONObject jsonDataPost = new JSONObject();

                                // Request body:
                                // {"x-function":"GetTransferLimit","FICS":{"FROM_USER":<own number
                                // normalized>,"COOKIE":<session cookie>}}.
                                jsonObjPost.put("x-function", "GetTransferLimit");

                                jsonDataPost.put("FROM_USER", StringUtils.normalizeNumber(Common.getInstance().getUserNumber()));
                                jsonDataPost.put("COOKIE", SettingsProvider.COOKIE_VALUE);

                                jsonObjPost.put("FICS", jsonDataPost);
                                new StringBuilder("GetTransferLimit sending :: ").append(jsonObjPost.toString());

                                HttpParams params = new BasicHttpParams();
                                // 30 s to connect and 30 s of silence between reads before the
                                // client gives up.
                                HttpConnectionParams.setConnectionTimeout(params, 30000);
                                HttpConnectionParams.setSoTimeout(params, 30000);

                                httpclient = new DefaultHttpClient(params);

                                HttpPost post = new HttpPost(SettingsProvider.GET_TRANSFER_LIMIT);
                                StringEntity entity = new StringEntity(jsonObjPost.toString());
                                post.setEntity(entity);
                                response = httpclient.execute(post);
                                // The body is read in full before the status code is checked.
                                String strFromInput = EntityUtils.toString(response.getEntity());
                                int sc = response.getStatusLine().getStatusCode();
                                // Only HTTP 200 is parsed; any other status shows the failure
                                // dialog.
                                if (sc == 200) {
                                    try {
                                        // Closes the loading dialog before parsing, so it is gone
                                        // whatever the reply holds.
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }

                                        // The reply body goes through StringUtils.decodeResponse
                                        // before JSON parsing; the values sit under FICS and then
                                        // BODY1.
                                        JSONObject jsonObjectRes = new JSONObject(StringUtils.decodeResponse(strFromInput));
                                        jsonObjRecv = jsonObjectRes.getJSONObject("FICS")
                                                .getJSONObject("BODY1");

                                        // A BODY1 without current_balance stores nothing here and
                                        // leads to the failure dialog in the finally block.
                                        if (jsonObjRecv != null && jsonObjRecv.has("current_balance")) {

                                            new StringBuilder("jsonObjRecv  :: ").append(jsonObjRecv.toString());
                                            String maxTransfer = jsonObjRecv.getString("max_allowed_transfer");
                                            String balance = jsonObjRecv.getString("current_balance");

                                            new StringBuilder("balance :: ").append(balance).append(" : ").append(maxTransfer).append(" : ").append(sc);

                                            // Example: a BODY1 of
                                            // {"current_balance":"12.50","max_allowed_transfer":"5.00"}
                                            // stores 12.50 and 5.00 in Common plus a "Last
                                            // updated" text from the current time; an empty
                                            // balance string shows the failure dialog instead.
                                            if (!TextUtils.isEmpty(balance)) {
                                                Common.getInstance().setCurrentBalance(balance);
                                                Common.getInstance().setMaxTransfer(maxTransfer);
                                                Common.getInstance().setBalanceUpdated("Last updated " + Utils.formatTime(new java.util.Date().getTime()));

                                            } else {
                                                showBalanceFailure();
                                            }
                                        }

                                    } catch (Exception e) {
                                        // A parse error lands here; the finally block below still
                                        // decides between the notification and the failure dialog.
                                        e.printStackTrace();
                                    } finally {
                                        // This runs even when parsing threw. Whenever BODY1 was
                                        // not read or lacks current_balance, the failure dialog is
                                        // shown. The notification is refreshed only when the
                                        // balance is non-empty and no call screen is active.
                                        if (jsonObjRecv != null && jsonObjRecv.has("current_balance")) {
                                            if (!CallScreenActivity.isActive && !TextUtils.isEmpty(jsonObjRecv.optString("current_balance"))) {
                                                SipManager.getInstance().getHalfPriceService().showBalanceInquirySuccess(HalfPriceAndroidClientActivity.class);
                                            }
                                        } else {
                                            showBalanceFailure();
                                        }
                                    }
                                    // Stops the 15-second timer once a 200 reply was handled, so
                                    // the unavailable dialog does not follow the result.
                                    balanceTimer.cancel();
                                } else {
                                    showBalanceFailure();
                                }
                            } catch (Exception e) {
                                // Connection and I/O errors end here without a dialog; the
                                // still-running 15-second timer then shows the unavailable dialog.
                                e.printStackTrace();
                            } finally {
                                // Shuts the client's connection manager on every path, releasing
                                // its connections.
                                if (httpclient != null && httpclient.getConnectionManager() != null)
                                    httpclient.getConnectionManager().shutdown();
                            }
                        }
                    }).start();

                } else {
                    // Logged out: the unavailable dialog appears at once, without a request.
                    showBalanceUnavailable();
                }
            } else {
                // No network: the unavailable dialog picks its offline message.
                showBalanceUnavailable();
            }
        }
    }

    /**
     * Closes the loading dialog, then picks the message from the network state at the moment it
     * runs: online gives the exceeded-limits text, offline the alternative-option text.
     */
    public void showBalanceUnavailable() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        PopUpMaterialDialog dialog = new PopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance(), activity.moreManager, (byte) 0).setListenerCode(5);
        dialog.positiveText = VoopeeApplication.getAppContext().getString(R.string.text_ok);

        String message;

        if (NetworkUtils.isNetworkAvailable(activity)) {
            message = activity.getString(R.string.popup_balance_inquiry_has_exceeded_limits);
        } else {
            message = activity.getString(R.string.popup_balance_alternative_option_message);
        }

        dialog.setMessage(message)
                .show();
    }

    /**
     * Can be called from the request thread. It closes the dialog, cancels the balance timer so
     * the unavailable dialog does not follow, and builds the timed-out dialog on the UI thread.
     * balanceTimer must be set when it runs.
     */
    public void showBalanceFailure() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        balanceTimer.cancel();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                PopUpMaterialDialog dialog = new PopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance(), activity.moreManager, (byte) 0).setListenerCode(5);
                dialog.positiveText = VoopeeApplication.getAppContext().getString(R.string.text_ok);
                String message = activity.getString(R.string.popup_update_request_timed_out);

                // The title is set to an empty string, so only the timed-out message shows.
                dialog.setTitle("")
                        .setMessage(message)
                        .show();

            }
        });
    }

    /**
     * Asks for the balance by SMS: sends the text "BAL" to
     * SettingsProvider.OOB_DEFAULT_DESTINATION_NUMBER with "SMS_SENT" and "SMS_DELIVERED"
     * broadcasts created on the service's context. It also points the service's activityClass at
     * the main activity, and the snack bar shows whether or not the send threw.
     */
    public static void requestBalanceBySms() {
        SipManager sipManager = SipManager.getInstance();
        HalfPriceService halfPriceService = sipManager.getHalfPriceService();
        halfPriceService.activityClass = HalfPriceAndroidClientActivity.class;
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";

        Intent sentIntent = new Intent(SENT), deliveryIntent = new Intent(DELIVERED);
        // Request code 0 and flags 0, so repeated calls get back the same PendingIntent for each
        // action rather than new ones.
        PendingIntent spi = PendingIntent.getBroadcast(halfPriceService, 0, sentIntent, 0);
        PendingIntent dpi = PendingIntent.getBroadcast(halfPriceService, 0, deliveryIntent, 0);

        SmsManager smsManager = SmsManager.getDefault();
        try {
            smsManager.sendTextMessage(SettingsProvider.OOB_DEFAULT_DESTINATION_NUMBER, null, "BAL", spi, dpi);
        } catch (Exception e) {
            // A send failure is only printed; the user still sees the snack bar below.
            e.printStackTrace();
        }
        int message = R.string.popup_number_possibly_busy;
        SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, message);
    }

    /**
     * Opens the read-more overlay first, so readMoreView exists, then fills the title and body for
     * the requesting key. Keys must match exactly, including case and spaces such as "Transfer
     * History". An unknown key leaves the texts from the previous use, and requestingView must not
     * be null because equals is called on it.
     */
    public void setReadMoreTitle(String requestingView) {
        showReadMore();

        /** Settings **/
        readMoreView.requestingView = requestingView;

        if (requestingView.equals("AboutView")) {
            readMoreView.titleText.setText(R.string.text_about);
            readMoreView.bodyText.setText(R.string.readmore_about_body);

        } else if (requestingView.equals("MyInfoView")) {
            readMoreView.titleText.setText(R.string.text_myinfo_title);
            readMoreView.bodyText.setText(R.string.readmore_myinfo_body);

        } else if (requestingView.equals("MyBalanceView")) {
            readMoreView.titleText.setText(R.string.text_topup_title);
            readMoreView.bodyText.setText(R.string.readmore_topup_body);

        } else if (requestingView.equals("SoundsView")) {
            readMoreView.titleText.setText(R.string.text_sounds);
            readMoreView.bodyText.setText(R.string.readmore_sounds_body);

        } else if (requestingView.equals("DesignView")) {
            readMoreView.titleText.setText(R.string.text_design);
            readMoreView.bodyText.setText(R.string.readmore_design_body);

        } else if (requestingView.equals("UsageView")) {
            readMoreView.titleText.setText(R.string.text_usage);
            readMoreView.bodyText.setText(R.string.readmore_usage_body);

        } else if (requestingView.equals("TellMyFriendsView")) {
            readMoreView.titleText.setText(R.string.text_tell_your_friends);
            readMoreView.bodyText.setText(R.string.readmore_tell_your_friends_body);

        } else if (requestingView.equals("StopThisPersonView")) {
            readMoreView.titleText.setText(R.string.text_stop_this_person);
            readMoreView.bodyText.setText(R.string.readmore_stop_this_person_body);

        }
        /** Minimize My Phone Bill **/
        else if (requestingView.equals("MinimizeMainView")) {
            readMoreView.titleText.setText(R.string.text_minimize_my_phone_bill);
            readMoreView.bodyText.setText(R.string.readmore_minimize_body);

        } else if (requestingView.equals("WhenInCountryView")) {
            readMoreView.titleText.setText(R.string.text_when_im_in_my_country);
            readMoreView.bodyText.setText(R.string.readmore_wims_body);

        } else if (requestingView.equals("WhenTravellingView")) {
            readMoreView.titleText.setText(R.string.text_when_im_travelling);
            readMoreView.bodyText.setText(R.string.readmore_when_travelling_body);

        } else if (requestingView.equals("WhenTravellingDefaultView")) {
            readMoreView.titleText.setText(R.string.text_default);
            readMoreView.bodyText.setText(R.string.readmore_when_travelling_default_body);

        } else if (requestingView.equals("WhenTravellingExceptionsView")) {
            readMoreView.titleText.setText(R.string.text_exceptions);
            readMoreView.bodyText.setText(R.string.readmore_when_travelling_exceptions_body);

        } else if (requestingView.equals("WhenTravellingExceptionsEditView")) {
            readMoreView.titleText.setText(R.string.text_numbers_to_exclude);
            readMoreView.bodyText.setText(R.string.readmore_when_travelling_default_body);

        }
        /** Call Forwarding **/
        else if (requestingView.equals("CallForwardingView")) {
            readMoreView.titleText.setText(R.string.text_call_forwarding);
            readMoreView.bodyText.setText(R.string.readmore_call_forwarding);

        }
        /** General Settings **/
        else if (requestingView.equals("GeneralSettingsView")) {
            readMoreView.titleText.setText(R.string.text_fragment_general_settings);
            readMoreView.bodyText.setText(R.string.readmore_general_settings_body);

        }
        /** Greeting Voicemail **/
        else if (requestingView.equals("GreetingVoicemailView")) {
            readMoreView.titleText.setText(R.string.text_greetings_voicemail);
            readMoreView.bodyText.setText(R.string.readmore_greeting_voicemail_body);

        }
        /** Top-up **/
        else if (requestingView.equals("Transfer")) {
            readMoreView.titleText.setText(R.string.text_transfer_to_other_number);
            readMoreView.bodyText.setText(R.string.readmore_transfer_body);

        } else if (requestingView.equals("Transfer History")) {
            readMoreView.titleText.setText(R.string.text_transfer_balance_balance_history);
            readMoreView.bodyText.setText(R.string.readmore_transfer_history_body);

        }
    }

    /**
     * Set by showAccountPage to the my info fragment after that page opens.
     */
    public MyInfoFragment profileView;
    /**
     * Set by createMinimizeFragment to the minimize manager.
     */
    public MinimizeMyPhoneBillManager minimizeFragment;
    /**
     * Set by showFeedbackPage to the news fragment.
     */
    public NewsActivity newsView;
    /**
     * Set by showVoicemailSettingsPage to the greetings fragment, which is still null if
     * showGreetings returned early before any visit created it.
     */
    public GreetingsView greetingsFragment;
    /** The My Info page (state 3), which a banner tap closes before the news shows. */
    public MyInfoFragment socialView;
    public CreditCardView topUpView;
    // the manager of page 5, whose account mode and status pick the More toolbar menu
    public MinimizeMyPhoneBillManager accountView;
    // the top-up page, whose selected payment type picks the More toolbar menu on page 4
    public TopUpManagerFragment selectedItem;
    /** The greeting settings kept under Common's "greeting_voicemail" (Common.setGreetingVoicemail keeps it so). */
    public GreetingVoicemail voicemailGreeting = Common.getInstance().getGreetingVoicemail();
    public android.support.v4.app.Fragment contactsFragment;
    /**
     * Dismissed by release when still showing.
     */
    public android.app.Dialog activeDialog;

    /** The wait of refreshMyInfo for the profile, which a save, its answer and leaving my info end. */
    public static CountDownTimer getMyInfoTimer() {
        return timeoutTimer;
    }

    /**
     * Clears the same shared timeout field, without cancelling the timer.
     */
    public static void clearMyInfoTimer() {
        timeoutTimer = null;
    }

    /**
     * Returns the same shared timeout timer as getTimeoutTimer and getMyInfoTimer.
     */
    public static CountDownTimer getSaveTimer() {
        return timeoutTimer;
    }

    /**
     * Drops the shared timeout reference only; a running timer still fires unless it was cancelled
     * first.
     */
    public static void clearSaveTimer() {
        timeoutTimer = null;
    }

    /**
     * Again the one shared timeout timer.
     */
    public static CountDownTimer getPendingTask() {
        return timeoutTimer;
    }

    /**
     * Same effect as clearTimeoutTimer.
     */
    public static void clearPendingTask() {
        timeoutTimer = null;
    }

    /**
     * Recomputes the More and launcher badge counts.
     */
    public static void refreshMenuBadges() {
        updateShortcutBadge();
    }

    /**
     * Same value as getState: the current page code.
     */
    public int getCurrentState() {
        return state;
    }

    /**
     * Hides the content frame and the inflated overlays without touching the fragment container.
     */
    public void hideFragments() {
        hideContentViews();
    }

    /**
     * After hiding the content views, makes the view with this fixed numeric id visible when
     * rootLayout contains it; a missing view is skipped.
     */
    public void showFragmentContainer() {
        hideContentViews();
        View container = rootLayout.findViewById(2131297659);
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns to the More menu, state 1.
     */
    public void showMoreMenu() {
        showMore();
    }

    /**
     * Back to the menu through showMore, which also stops both timers.
     */
    public void backToMore() {
        showMoreMenu();
    }

    /**
     * Opens the menu page, where the badge entries are listed.
     */
    public void openBadgeList() {
        showMoreMenu();
    }

    /**
     * Goes back to the menu after a confirmation.
     */
    public void confirmAction() {
        showMoreMenu();
    }

    // The pages that the main screen's showMorePage opens again, one for each More state (the
    // state that the page's own show method sets).

    public void showProfilePage() {
        // Opens About (state 2), which also marks the software update badge as seen in memory.
        showAbout();
    }

    public void showAccountPage() {
        // Opens my info (state 3); profileView is set after the call so it points at the fragment
        // showMyInfo may just have created.
        showMyInfo();
        profileView = myInfoFragment;
    }

    public void showTopUpPage() {
        // Opens the top-up main screen (state 4) and records that fragment in selectedItem, which
        // the toolbar reads.
        showTopUp();
        selectedItem = topUpManager;
    }

    public void showTopUpAfterPopUp() {
        // Same as showTopUpPage.
        showTopUpPage();
    }

    public void showTopUpView() {
        // Same as showTopUpPage.
        showTopUpPage();
    }

    public void createMinimizeFragment() {
        // Opens the minimize page (state 5); both fields are set after the call, since the manager
        // may only now exist.
        showMinimize();
        minimizeFragment = minimizeManager;
        accountView = minimizeManager;
    }

    public void showHelpPage() {
        // Opens the stop-this-person list (state 6).
        showStopThisPerson();
    }

    public void showAboutPage() {
        // Opens sounds (state 7).
        showSounds();
    }

    public void showSettingsPage(String requestingView) {
        // Opens usage (state 8) with an empty purpose string.
        showUsage("");
    }

    public void showSettings() {
        // Opens the greetings list (state 22), which may stay on the current page when no
        // greetings can be shown.
        showGreetings();
    }

    public void showPrivacyPage() {
        // Opens tell-my-friends (state 9).
        showTellMyFriends();
    }

    public void showRatesPage() {
        // Shows the read-more overlay (state 10) without setting any title or body, so it keeps
        // the last texts.
        showReadMore();
    }

    public void showFaqPage() {
        // Opens design (state 11), counting a visit.
        showDesign();
    }

    public void showTermsPage() {
        // Opens call forwarding (state 12).
        showCallForwarding();
    }

    public void showFeedbackPage() {
        // Opens news (state 13) and keeps that fragment in newsView.
        showNews();
        newsView = newsActivity;
    }

    public void showSharePage() {
        // Opens the my info edit form (state 15).
        showEditMyInfo();
    }

    public void showInvitePage() {
        // Opens help (state 16).
        showHelp();
    }

    public void showRewardsPage() {
        // Opens help (state 16), same as showInvitePage.
        showHelp();
    }

    public void showNotificationsPage() {
        // Opens the add page of the stop list (state 18).
        showAddStopThisPerson();
    }

    public void showBlockedPage() {
        // Opens the font size page (state 19).
        showFontSizeView();
    }

    public void showAddStopPerson() {
        // Same as showNotificationsPage: the add page of the stop list.
        showAddStopThisPerson();
    }

    public void showCallSettingsPage() {
        // Opens general settings (state 20).
        showGeneralSettings();
    }

    public void showGreetingVoicemailPage() {
        // Opens the greeting voicemail page (state 21).
        showGreetingsVoicemail();
    }

    public void closeGreetings() {
        // Leaving the greetings list returns to the greeting voicemail page (state 21).
        showGreetingVoicemailPage();
    }

    public void closeGreetingsView() {
        // Same as closeGreetings.
        closeGreetings();
    }

    public void continueTopUp() {
        // Back to the top-up main screen, resetting its sub-state to 0.
        showTopUpPage();
    }

    public void continueTopUpOptions() {
        // Same as continueTopUp.
        showTopUpPage();
    }

    public void hideHelpDetails() {
        // Leaving help details returns to the help page (state 16).
        showHelp();
    }

    public void refreshBlockedList() {
        // Opens the stop list again; when that list is already attached no new transaction runs.
        showStopThisPerson();
    }

    public void goBack() {
        // Hands back navigation to the activity's own back handling.
        activity.onBackPressed();
    }

    /**
     * The read-more text of the page named by requestingView (the keys of setReadMoreTitle).
     */
    public void openPage(String requestingView) {
        setReadMoreTitle(requestingView);
    }

    public void showView(String requestingView) {
        // Same as openPage.
        setReadMoreTitle(requestingView);
    }

    public void showReadMore(String requestingView) {
        // Same as openPage; the no-argument showReadMore shows the overlay without changing its
        // text.
        setReadMoreTitle(requestingView);
    }

    public void showMorePage() {
        // Lets the activity open whichever More page it tracks.
        activity.showMorePage();
    }

    /**
     * Shows the current More page again, after a change of theme.
     */
    public void refreshViews() {
        if (activity.currentPage == 5) {
            activity.showMorePage();
        }
    }

    /**
     * Opens greetings (state 22) and keeps the greetings fragment in greetingsFragment.
     */
    public void showVoicemailSettingsPage() {
        showGreetings();
        greetingsFragment = greetingsView;
    }

    /**
     * Stops the timers and dialogs of the More pages and drops their fragments; the main screen
     * calls it when it goes away.
     */
    public void release() {
        if (balanceTimer != null) {
            balanceTimer.cancel();
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        // The timers were cancelled just above, so dropping the references here stops them from
        // firing later.
        clearBalanceTimer();
        clearTimeoutTimer();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        // Detaches every More fragment the manager has built, in one transaction.
        removeAllFragments();
    }

    public int getState() {
        return state;
    }

    public MinimizeMyPhoneBillManager getMinimizeManager() {
        return minimizeManager;
    }

    /**
     * Static, like the field it returns.
     */
    public static MoreView getMoreView() {
        return moreView;
    }

    public GreetingsView getGreetingsView() {
        return greetingsView;
    }

    public TopUpManagerFragment getTopUpManager() {
        return topUpManager;
    }

    public StopThisPersonFragment getStopThisPersonFragment() {
        return stopThisPersonFragment;
    }

    public DesignView getDesignView() {
        return designView;
    }

    public CallForwardingView getCallForwardingView() {
        return callForwardingView;
    }

    public MyInfoFragment getMyInfoFragment() {
        return myInfoFragment;
    }

    public AddStopPersonFragment getAddStopPersonFragment() {
        return addStopPersonFragment;
    }

    /**
     * Hides everything that sits beside the fragment container: the content frame, the minimize
     * and read-more layouts once they exist, and any toast or dialog still open on general
     * settings.
     */
    public void hideContentViews() {

        // contentFrame is found in the constructor, so it must exist in rootLayout.
        contentFrame.setVisibility(View.GONE);

        if (minimizeLayout != null) {
            minimizeLayout.setVisibility(View.GONE);
        }

        if (readMoreLayout != null) {
            readMoreLayout.setVisibility(View.GONE);
        }

        // Closes any toast and dialog general settings left open, so they do not stay over the
        // next page.
        if (generalSettingsView != null) {
            if (generalSettingsView.toast != null) {
                generalSettingsView.toast.cancel();
            }
            if (generalSettingsView.dialog != null) {
                generalSettingsView.dialog.dismiss();
                // Nulling the dialog means later calls skip dismissing it again.
                generalSettingsView.dialog = null;
            }
        }
    }

    /**
     * Clears the fragment container and briefly blocks touches when the page code changes.
     * Example: lastState 1 and state 4 clear the container and store 4; a second call with 4 does
     * nothing.
     */
    public void updateState() {
        // Codes 17 and 5 are ignored entirely, lastState included, so going from 1 to 5 and back
        // to 1 counts as no change and skips the clear.
        if (state != 17 && state != 5) {
            if (state == lastState) {
                new StringBuilder("Same State  -->").append(state);
            } else {
                new StringBuilder("New State  -->").append(state);

                if (rootLayout != null) {
                    ((LinearLayout) rootLayout.findViewById(R.id.fragment_container)).removeAllViews();
                    // The disabler view shows for 50 ms, catching taps while the pages swap.
                    rootLayout.findViewById(R.id.disabler).setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                rootLayout.findViewById(R.id.disabler).setVisibility(View.GONE);
                            } catch (NullPointerException ne) {
                                // A root that no longer holds the disabler raises
                                // NullPointerException, which is ignored.
                                ne.toString();
                            }
                        }
                    }, 50);

                }
            }

            // Recorded for both new and repeated codes, so the next call compares against this
            // one.
            lastState = state;
        }
    }

    /**
     * Removes every More fragment this manager has created in one transaction; the fields stay
     * set, so later show methods reuse the same instances.
     */
    public void removeAllFragments() {

        try {
            // A closing activity gets no transaction at all.
            if (!activity.isFinishing()) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

                if (myInfoEdit != null) {
                    transaction.remove(myInfoEdit);
                }

                if (myInfoFragment != null) {
                    transaction.remove(myInfoFragment);
                }

                if (designView != null) {
                    transaction.remove(designView);
                }

                if (tellMyFriendsView != null) {
                    transaction.remove(tellMyFriendsView);
                }

                if (generalSettingsView != null) {
                    transaction.remove(generalSettingsView);
                }

                if (newsActivity != null) {
                    transaction.remove(newsActivity);
                }

                if (webContent != null) {
                    transaction.remove(webContent);
                }

                if (helpView != null) {
                    transaction.remove(helpView);
                }

                if (callForwardingView != null) {
                    transaction.remove(callForwardingView);
                }

                // The top-up fragment's inner pages are removed in their own transaction through
                // its activity's fragment manager, committed before the outer one.
                if (topUpManager != null) {
                    try {
                        if (!topUpManager.activity.isFinishing()) {
                            FragmentTransaction topUpTransaction = topUpManager.activity.getSupportFragmentManager().beginTransaction();
                            if (topUpManager.creditCardView != null) {
                                topUpTransaction.remove(topUpManager.creditCardView);
                            }
                            if (topUpManager.voucherView != null) {
                                topUpTransaction.remove(topUpManager.voucherView);
                            }
                            if (topUpManager.topUpFragment != null) {
                                topUpTransaction.remove(topUpManager.topUpFragment);
                            }
                            if (topUpManager.creditCardWebView != null) {
                                topUpTransaction.remove(topUpManager.creditCardWebView);
                            }
                            topUpTransaction.commitAllowingStateLoss();
                        }
                    } catch (Exception e) {
                        // An error while removing the inner pages is printed and does not stop the
                        // outer removal.
                        e.printStackTrace();
                    }
                    // The top-up fragment itself is removed even when removing its inner pages
                    // threw.
                    transaction.remove(topUpManager);

                }

                if (usageFragment != null) {
                    transaction.remove(usageFragment);
                }

                if (aboutFragment != null) {
                    transaction.remove(aboutFragment);
                }

                if (moreView != null) {
                    transaction.remove(moreView);
                }

                if (stopThisPersonFragment != null) {
                    transaction.remove(stopThisPersonFragment);
                }

                if (addStopPersonFragment != null) {
                    transaction.remove(addStopPersonFragment);
                }

                if (soundsFragment != null) {
                    transaction.remove(soundsFragment);
                }

                if (fontSizeView != null) {
                    transaction.remove(fontSizeView);
                }

                if (transferView != null) {
                    transaction.remove(transferView);
                }

                if (transferHistoryView != null) {
                    transaction.remove(transferHistoryView);
                }

                if (greetingVoicemailFragment != null) {
                    transaction.remove(greetingVoicemailFragment);
                }

                if (greetingsView != null) {
                    transaction.remove(greetingsView);
                }

                if (greetingEdit != null) {
                    transaction.remove(greetingEdit);
                }

                // One commit for all removals; state loss is accepted, as in the show methods.
                transaction.commitAllowingStateLoss();

            }
        } catch (Exception e) {
            // Any error in building or committing the transaction is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Reloads my info while that page (state 3) shows. With pendingUpdates 0 it draws local data,
     * requests fresh data from the service, raises pendingUpdates to 1, then waits 15 s behind a
     * dialog. Otherwise it only redraws from local data. Logged out or offline it shows a snack
     * bar, and every path finishes by redrawing the views.
     */
    public void refreshMyInfo() {
        // Does nothing unless my info is the current page.
        if (state == 3) {
            if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {
                SipManager sipManager = SipManager.getInstance();
                HalfPriceService halfPriceService = sipManager.getHalfPriceService();
                if (Utils.isLoggedIn(HalfPriceService.getSipState())) {
                    if (myInfoFragment.pendingUpdates == 0) {
                        MyInfoFragment fragment = myInfoFragment;
                        if (fragment.pendingUpdates == 0) {
                            // Stops any earlier wait, so only the new 15-second timer below can
                            // fire.
                            if (timeoutTimer != null) {
                                timeoutTimer.cancel();
                                timeoutTimer = null;
                            }
                            HalfPriceAndroidClientActivity.getInstance().updateNameDisplay();
                            HalfPriceAndroidClientActivity.getInstance().loadProfilePicture();
                            // Local data shows first, then requestMandatoryData asks the service
                            // for fresh data.
                            fragment.reloadFieldsFromPrefs();
                            HalfPriceService.requestMandatoryData();
                            // Raised so that a repeat call while it stays non-zero only redraws
                            // instead of sending another request.
                            fragment.pendingUpdates++;
                        } else {
                            if (HalfPriceAndroidClientActivity.getInstance().moreManager.progressDialog != null) {
                                HalfPriceAndroidClientActivity.getInstance().moreManager.progressDialog.dismiss();
                            }
                            if (timeoutTimer != null) {
                                timeoutTimer.cancel();
                            }
                        }
                        myInfoFragment.loadProfilePicture();
                        // Loading dialog plus a 15-second timer; if nothing dismissed the dialog
                        // by then, onFinish reloads the fields from preferences and shows the
                        // timed-out snack bar.
                        progressDialog = ProgressDialog.show(HalfPriceAndroidClientActivity.getInstance(), "", VoopeeApplication.getAppContext().getString(R.string.text_loading), true, false);
                        progressDialog.setCancelable(false);
                        timeoutTimer = new CountDownTimer(15000, 1000) {
                            @Override
                            public void onFinish() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                HalfPriceAndroidClientActivity.getInstance().updateNameDisplay();
                                HalfPriceAndroidClientActivity.getInstance().loadProfilePicture();
                                myInfoFragment.reloadFieldsFromPrefs();
                                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.popup_update_request_timed_out);
                            }

                            @Override
                            public void onTick(long l) {
                                new StringBuilder("onTick   --->  ").append(l / 1000);
                            }
                        };
                        timeoutTimer.start();
                    } else {
                        // A saved edit refreshes the profile views; otherwise name, picture and
                        // fields are reloaded from preferences.
                        if (MyInfoEdit.saved) {
                            myInfoFragment.refreshProfileViews();
                        } else {
                            HalfPriceAndroidClientActivity.getInstance().updateNameDisplay();
                            HalfPriceAndroidClientActivity.getInstance().loadProfilePicture();
                            myInfoFragment.reloadFieldsFromPrefs();
                        }
                        myInfoFragment.loadProfilePicture();
                    }
                } else {
                    // Logged out: asks the user to log in again; no request is sent.
                    SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.popup_login_required_again);
                }
            } else {
                // Offline: shows the popup_greetings_empty_message snack bar.
                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.popup_greetings_empty_message);
            }
            // Runs on every path, including right after a request started, so the page shows local
            // data while the request is pending.
            if (MyInfoEdit.saved) {
                myInfoFragment.refreshProfileViews();
                myInfoFragment.loadProfilePicture();
            } else {
                HalfPriceAndroidClientActivity.getInstance().updateNameDisplay();
                HalfPriceAndroidClientActivity.getInstance().loadProfilePicture();
                myInfoFragment.reloadFieldsFromPrefs();
            }
        }
    }

    /**
     * Returns a label for the active network: the mobile-network text for mobile data, the Wi-Fi
     * SSID for any other type, and the empty_string resource when no network is active.
     */
    public static String getNetworkName() {
        String networkName = StringUtils.getString(R.string.empty_string);
        NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo(VoopeeApplication.getAppContext());
        if (networkInfo != null) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    networkName = StringUtils.getString(R.string.text_pref_nav_menu_const_mobile_network);
                    break;
                // Every non-mobile type lands here, so the Wi-Fi SSID is read even for other
                // connection types.
                default:
                    WifiManager wiFiManager = (WifiManager) HalfPriceAndroidClientActivity.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // The SSID comes as WifiManager reports it, which for UTF-8 names includes
                    // surrounding double quotes.
                    networkName = wiFiManager.getConnectionInfo().getSSID();
                    // The platform's placeholder for an SSID it cannot read is replaced by the
                    // app's own unknown text.
                    if (networkName.equals("<unknown ssid>")) {
                        networkName = StringUtils.getString(R.string.text_unknown_ssid);
                    }
                    break;
            }
        }
        return networkName;
    }

    /**
     * Opens the read-more text for the current More page. The top-up and minimize pages pick their
     * key from their own sub-state; for example, state 5 with minimize state 3 and abroad tab 2
     * opens "WhenTravellingExceptionsView".
     */
    public void openReadMore() {
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
        // Only the More tab (currentPage 5) has read-more text; on other tabs nothing happens.
        switch (HalfPriceAndroidClientActivity.getInstance().currentPage) {
            case 5:

                // Page codes without a case here, such as 1, 2 and 13, open nothing.
                switch (state) {
                    case 3:
                        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_read_more_my_info", null);
                        setReadMoreTitle("MyInfoView");
                        break;

                    case 4:
                        if (topUpManager != null) {
                            // Top-up sub-states 0, 4 and 5 have texts; voucher (1) and credit card
                            // (2) open nothing.
                            switch (topUpManager.currentState) {
                                case 0:
                                    setReadMoreTitle("MyBalanceView");
                                    HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_read_more_top_up_main", null);
                                    break;
                                case 4:
                                    setReadMoreTitle("Transfer");
                                    HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_read_more_transfer_balance", null);
                                    break;
                                case 5:
                                    setReadMoreTitle("Transfer History");
                                    HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_read_more_transfer_history", null);
                                    break;
                            }
                        } else {
                            // Falls back to the main top-up text when the top-up fragment was
                            // never built.
                            setReadMoreTitle("MyBalanceView");
                            HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_read_more_top_up", null);
                        }
                        break;

                    case 5:
                        if (minimizeManager != null) {
                            // Minimize states 1, 3 and 4 have texts; other states open nothing.
                            switch (minimizeManager.state) {
                                case 1:
                                    setReadMoreTitle("MinimizeMainView");
                                    HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_read_more_minimize_main", null);
                                    break;
                                case 3:
                                    if (minimizeManager.abroadView != null) {
                                        // Abroad tabs 0, 1, 2 and 4 have texts; tab 3 opens
                                        // nothing.
                                        switch (minimizeManager.abroadView.currentTab) {
                                            case 0:
                                                setReadMoreTitle("WhenTravellingView");
                                                HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_read_more_mpb_travelling", null);
                                                break;
                                            case 1:
                                                setReadMoreTitle("WhenTravellingDefaultView");
                                                HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_read_more_mpb_abroad_def", null);
                                                break;
                                            case 2:
                                                setReadMoreTitle("WhenTravellingExceptionsView");
                                                HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_read_more_mpb_abroad_exc", null);
                                                break;
                                            case 4:
                                                setReadMoreTitle("WhenTravellingExceptionsEditView");
                                                HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_read_more_mpb_travel_exc", null);
                                                break;
                                        }
                                    }
                                    break;
                                case 4:
                                    setReadMoreTitle("WhenInCountryView");
                                    HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_read_more_mpb_in_country", null);
                                    break;
                            }
                        } else {
                            // Falls back to the main minimize text when the minimize manager was
                            // never built.
                            setReadMoreTitle("MinimizeMainView");
                            HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_read_more_minimize_main", null);
                        }
                        break;

                    case 6:
                        setReadMoreTitle("StopThisPersonView");
                        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_read_more_stop_person", null);
                        break;

                    case 7:
                        setReadMoreTitle("SoundsView");
                        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_read_more_sounds", null);
                        break;

                    case 8:
                        setReadMoreTitle("UsageView");
                        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_read_more_usage", null);
                        break;

                    case 9:
                        setReadMoreTitle("TellMyFriendsView");
                        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_read_more_tell_my_friends", null);
                        break;

                    case 11:
                        setReadMoreTitle("DesignView");
                        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_read_more_design", null);
                        break;

                    case 12:
                        setReadMoreTitle("CallForwardingView");
                        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_read_more_call_forward", null);
                        break;

                    case 20:
                        setReadMoreTitle("GeneralSettingsView");
                        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_read_more_gen_settings", null);
                        break;

                    case 21:
                        setReadMoreTitle("GreetingVoicemailView");
                        HalfPriceAndroidClientActivity.getInstance().firebaseAnalytics.logEvent("show_read_more_greeting_voice", null);
                        break;
                }
                break;
        }
    }
}
