package ph.privivex.nce;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;
import ph.privivex.nce.background.TopUpPopUpMaterialDialog;
import ph.privivex.nce.call.DialPadView;
import ph.privivex.nce.contacts.ContactsProfileView;
import ph.privivex.nce.contacts.MultiContactView_;
import ph.privivex.nce.contacts.PeopleManager;
import ph.privivex.nce.contacts.adapters.ContactCardAdapter;
import ph.privivex.nce.customviews.BadgeTabLayout;
import ph.privivex.nce.customviews.NonSwipeableViewPager;
import ph.privivex.nce.database.BannerTable;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.moods.view.MoodsManager;
import ph.privivex.nce.more.GreetingEdit;
import ph.privivex.nce.more.GreetingVoicemailFragment;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.more.TopUpManagerFragment;
import ph.privivex.nce.more.WebContent;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;

/**
 * Main screen: four pager pages (contacts, dial pad, messages, moods) plus a More container shown
 * over them. It also listens for app bar offset, search queries, clicks, layout passes and sliding
 * panel moves.
 */
public class HalfPriceAndroidClientActivity extends NCEBaseActivity
        implements AppBarLayout.OnOffsetChangedListener,
        SearchView.OnQueryTextListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, SlidingUpPanelLayout.PanelSlideListener {

    /* Variables */
    public static int activeState = 0;
    public static int activeCount;
    /**
     * Set to the running activity; other classes and the methods below reach the activity through
     * it.
     */
    static HalfPriceAndroidClientActivity instance;

    /**
     * Row index of the banner shown last; used to avoid showing it twice in a row.
     */
    private int bannerPosition;
    /**
     * Number of banner requests since the last wrap; see getBanner.
     */
    private int bannerIndex;

    private Cursor bannerCursor;

    public boolean hasBanner;
    private long bannerDelayMs;

    /**
     * Page number 1 to 5, kept equal to Common's current page.
     */
    public int currentPage;
    public int previousPage;

    public boolean isAnchored;

    public static boolean flagD = false;
    public static boolean flagE = false;
    public static boolean flagF = false;
    public static boolean flagG = false;
    public static boolean flagH = false;
    public static boolean flagI = false;
    public static boolean isSyncing = false;

    public static boolean flagK = false;
    public static boolean flagL = false;
    public static boolean flagM = true;
    public static boolean flagN = false;
    public static boolean flagO = false;
    public static boolean flagP = false;
    public static boolean flagU = false;

    public static int callCounter = 0;
    private TextView emptyText;

    /* Views */

    private LinearLayout contentLayout;

    public Toolbar toolbar;
    public BadgeTabLayout badgeTabLayout;

    public NonSwipeableViewPager viewPager;
    public BottomBar bottomBar;
    public LinearLayout moreContainer;
    public SlidingUpPanelLayout slidingPanel;

    /* Managers */

    public FabButtonManager fabButtonManager;
    public PeopleManager peopleManager;
    public DialPadView dialPadView;
    public MessagesManager messagesManager;
    public MoodsManager moodsManager;
    public MoreManager moreManager;
    public GenericDialog genericDialog;

    private TextView footerSubtitle;
    private ImageView footerImage;
    /**
     * Re-applied whenever showCurrentPage runs.
     */
    private int connectionStatus;


    /**
     * Returns the next banner stored in the banner table,
     * or the bundled default banner when none can be loaded.
     *
     * @return banner
     */
    public final Bitmap getBanner() {
        if (messagesManager != null) {
            new StringBuilder("Messages state :: ").append(messagesManager.state);
        }
        final String defaultBannerPath = NCEFileUtility.rootPath + "/voopee"
                + "/banners/"
                + "nce_a1_default_banner_xox_1" + ".jpg";

        removeDefaultBanner();
        bannerIndex = bannerIndex + 1;


        Bitmap banner = null;
        try {
            // The cursor is kept in a field between calls. The previous one is closed before a new
            // query, so at most one is held open.
            if (bannerCursor != null) {
                bannerCursor.close();
                bannerCursor = null;
            }
            bannerCursor = BannerTable.getBanners();
            if (bannerCursor != null && bannerCursor.moveToFirst()) {
                new StringBuilder("loadBanner::  get count :: ").append(bannerCursor.getCount());
                // bannerIndex counts calls since the last wrap, so rows are read from the end
                // backwards. With 3 rows, calls 1, 2 and 3 give positions 2, 1 and 0; call 4 gives
                // -1, which wraps to row 2 and resets the count.
                int position = bannerCursor.getCount() - bannerIndex;
                int index = position;
                if (position < 0 || position == bannerCursor.getCount()) {
                    bannerIndex = 0;
                    index = bannerCursor.getCount() - 1;
                }
                new StringBuilder("CURRENT POSITION ->").append(bannerPosition);
                // avoid showing the same banner twice in a row
                if (bannerPosition == index && index > 0) {
                    index = index - 1;
                } else if (bannerPosition == index && index <= 0) {
                    index = bannerCursor.getCount() - 1;
                }
                // Remember the chosen row so the next call can avoid it.
                bannerPosition = index;
                // A failed move throws and is caught below, so it ends in the default banner
                // rather than a null.
                if (!bannerCursor.moveToPosition(index)) {
                    throw new IllegalStateException(
                            "couldn't move cursor to position " + position);
                }
                if (bannerCursor.moveToPosition(index)) {
                    bannerCursor.getString(bannerCursor.getColumnIndex("expiration"));
                    String urlImageStr = bannerCursor.getString(bannerCursor.getColumnIndex("urlImage"));
                    // The delay comes from the row itself; the column name "srcollSpeed" must
                    // match the banner table as spelled.
                    bannerDelayMs = bannerCursor.getLong(bannerCursor.getColumnIndex("srcollSpeed"));
                    new StringBuilder("SCROLLSPEED ->").append(bannerDelayMs);
                    banner = BitmapUtils.loadFileBitmap(urlImageStr);

                    new StringBuilder("Banner is :: ").append(banner);
                    return banner;
                }

            } else {
                if (new File(defaultBannerPath).exists()) {
                    banner = BitmapUtils.loadFileBitmap(defaultBannerPath);
                }
                return banner;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception while reading the table falls back to the default banner, or null when its
        // file is missing.
        if (new File(defaultBannerPath).exists()) {
            banner = BitmapUtils.loadFileBitmap(defaultBannerPath);
        } else {
            banner = null;
        }

        return banner;
    }

    public final void refreshBadges() {

        runOnUiThread(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                // Unread count above zero sets the badges on tab 1 and on the bottom bar's message
                // tab. Zero clears all badges and cancels the message notification.
                NotificationManager ntfMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                int unreadCount = Common.getInstance().getUnreadMessageCount();
                if (unreadCount > 0) {

                    // Already on the UI thread here, so this runs at once, before the badges are
                    // set.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshMessageState();
                        }
                    });

                    if (badgeTabLayout != null) {
                        BadgeTabLayout.Builder builder = badgeTabLayout
                                .getTabBuilder(1)
                                .setIcon(2131232326);
                        builder.showBadge = true;
                        builder.badgeCount = unreadCount;
                        builder.apply();
                    }

                    //Message Tab
                    BottomBarTab messageBadge = null;
                    if (bottomBar != null)
                        messageBadge = bottomBar.getTabWithId(R.id.action_message);

                    if (messageBadge != null)
                        messageBadge.setBadgeCount(unreadCount);
                } else {
                    clearBadges();
                    ntfMgr.cancel(2131427666);
                }
            }
        });
    }


    /**
     * Can be called from any thread; the work is posted to the UI thread.
     */
    public final void clearBadges() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NotificationManager ntfMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                ntfMgr.cancel(3000);

                // The unread count is zeroed before the total is recomputed, so the launcher badge
                // total below counts only missed calls, voicemail and notifications.
                Common.getInstance().setUnreadMessageCount(0);

                // Fresh lists replace the pending names and numbers rather than clearing the
                // existing ones.
                PeopleManager.displayNames = new ArrayList<>();
                PeopleManager.pendingNumbers = new ArrayList<>();

                if (badgeTabLayout != null) {
                    BadgeTabLayout.Builder builder = badgeTabLayout
                            .getTabBuilder(1)
                            .setIcon(2131232326);
                    builder.showBadge = false;
                    builder.apply();
                }
                BottomBarTab messageBadge = null;
                if (bottomBar != null)
                    messageBadge = bottomBar.getTabWithId(R.id.action_message);

                if (messageBadge != null) {
                    messageBadge.removeBadge();
                }

                Common.getInstance().setTotalBadgeCount(Common.getInstance().getMissedCallCount()
                        + Common.getInstance().getUnreadMessageCount()
                        + Common.getInstance().getVoicemailCount()
                        + Common.getInstance().getNotificationCount());
                ShortcutBadger.applyCount(VoopeeApplication.getAppContext(), Common.getInstance().getTotalBadgeCount());
            }
        });


    }

    /**
     * Show contacts page.
     */
    public final void showContactsPage() {
        Drawable drawable = null;

        // Page numbers differ from pager items: contacts 1/0, dial pad 2/1, messages 3/2, moods
        // 4/3. More is page 5 and has no pager item.
        Common.getInstance().setCurrentPage(1);
        currentPage = 1;

        if (moodsManager != null) {
            moodsManager.resetMoodView(0, true, true);
        }

        if (this.peopleManager != null) {
            PeopleManager manager = this.peopleManager;
            new StringBuilder("loadLastContactPage state :: ").append(manager.state);
            // State 2 reopens the last profile from its saved id and number. State 3 reopens
            // contact sharing with whatever the profile view holds, passing nulls when there is
            // none. Any other state returns to the contact list at the last saved position.
            switch (manager.state) {
                case 2:
                    if (manager.contactProfileView == null) {
                        manager.contactProfileView = new ContactsProfileView();
                    }
                    manager.contactProfileView.contactId = Common.getInstance().getLastProfileId();
                    manager.contactProfileView.contactNumber = Common.getInstance().getLastProfileNumber();
                    manager.loadContactProfile();
                    manager.showContactProfile();
                    break;
                case 3: {
                    new StringBuilder("loadLastContactPage STATE_SHARE_CONTACT contactDetailsView == null :: ")
                            .append(String.valueOf(manager.contactProfileView == null));
                    CharSequence contactName;
                    ContactCardAdapter cardAdapter;
                    if (manager.contactProfileView == null) {
                        contactName = null;
                        cardAdapter = null;
                    } else {
                        cardAdapter = manager.contactProfileView.cardAdapter;
                        contactName = manager.contactProfileView.contactName;
                        if (manager.contactProfileView.contactImage != null) {
                            drawable = manager.contactProfileView.contactImage.getDrawable();
                        }
                    }
                    manager.showShareContact(cardAdapter, contactName, drawable);
                    break;
                }
                default:
                    if (manager.multiContactView == null) {
                        manager.multiContactView = new MultiContactView_();
                    }
                    MultiContactView_.setSelectedPosition(Common.getInstance().getLastContactPosition());
                    manager.showMultiContactView();
                    break;
            }
            // Looked up through the static instance, so that field must be set before this page is
            // shown.
            if (manager.contentView == null)
                manager.contentView = instance.findViewById(R.id.contacts_container);

            if (manager.contentView != null)
                manager.contentView.setVisibility(View.GONE);
        }

        // The pager switch is posted to the UI thread, so the page state above is set before the
        // pager moves.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewPager != null) viewPager.setCurrentItem(0, false);

            }
        });

    }

    /**
     * Show dial pad page.
     */
    public final void showDialPadPage() {

        if (!isFinishing()) {
            Common.getInstance().setCurrentPage(2);
            currentPage = 2;

            if (moodsManager != null) moodsManager.resetMoodView(0, true, true);
            if (dialPadView == null) dialPadView = new DialPadView();

            // The dial pad fragment is added once. Later visits only call onResume to refresh it.
            if (!dialPadView.isAdded()) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                try {
                    ft.replace(R.id.call_logs_container, dialPadView);
                    ft.commit();
                } catch (IllegalStateException e){
                    e.printStackTrace();
                }
            } else {
                dialPadView.onResume();
            }

            if (viewPager != null) viewPager.setCurrentItem(1, false);
        }
    }

    /**
     * Show messages page.
     */
    public final void showMessagesPage() {

        Common.getInstance().setCurrentPage(3);
        currentPage = 3;

        if (moodsManager != null) {
            moodsManager.resetMoodView(0, true, true);
        }

        if (messagesManager != null) {
            messagesManager.loadMessages();
        }

        // A height of 0 hides the collapsed part of the sliding panel on the messages page.
        if (slidingPanel != null) slidingPanel.setPanelHeight(0);
        if (viewPager != null) viewPager.setCurrentItem(2, false);

    }

    /**
     * Show more page and restore the last page shown in it.
     */
    public final void showMorePage() {
        if (emptyText != null) {
            emptyText.setVisibility(View.GONE);
        }
        Common.getInstance().setCurrentPage(5);
        currentPage = 5;
        supportInvalidateOptionsMenu();
        if (moreContainer != null) {
            moreContainer.setVisibility(View.VISIBLE);
            moreContainer.bringToFront();
        }
        // Below API 21 the pager is hidden outright, not only covered by the More container.
        if (Build.VERSION.SDK_INT < 21 && viewPager != null) {
            viewPager.setVisibility(View.GONE);
        }
        if (fabButtonManager != null) fabButtonManager.hideFab();

        // A closed top-up pop-up forces top-up state 0, so case 4 below takes the after-pop-up
        // path and clears the flag again.
        if (TopUpPopUpMaterialDialog.closed)
            Common.getInstance().setTopUpState(0);

        if (this.moreManager != null) {
            MoreManager more = this.moreManager;
            more.hideFragments();
            if (more.profileView != null && more.profileView.isEditing) {
                more.profileView.isEditing = false;
            }
            System.out.println("CURRENT MORE STATE IS  --------->  " + more.currentState);
            // Restores the last More sub-page. Most cases set the toolbar mode before showing the
            // page, so the toolbar matches the page when it appears.
            switch (more.currentState) {
                case 1:
                    more.showMoreMenu();
                    MoreManager.refreshMenuBadges();
                    break;
                case 2: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    String tag = MoreManager.TAG;
                    toolbarManager.setMode(13);
                    more.showProfilePage();
                    break;
                }
                case 3: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    String tag = MoreManager.TAG;
                    toolbarManager.setMode(0);
                    more.showAccountPage();
                    break;
                }
                case 4:
                    if (more.topUpManagerFragment == null) {
                        more.topUpManagerFragment = new TopUpManagerFragment();
                    }
                    // Sub-state of the top-up flow; unknown values leave the fragments hidden by
                    // hideFragments above.
                    switch (Common.getInstance().getTopUpState()) {
                        case 0: {
                            ToolbarManager toolbarManager = more.toolbarManager;
                            String tag = MoreManager.TAG;
                            toolbarManager.setMode(3);
                            if (TopUpPopUpMaterialDialog.closed) {
                                more.showTopUpAfterPopUp();
                                TopUpPopUpMaterialDialog.closed = false;
                                break;
                            }
                            more.showTopUpPage();
                            break;
                        }
                        case 1: {
                            ToolbarManager toolbarManager = more.toolbarManager;
                            String tag = MoreManager.TAG;
                            toolbarManager.setMode(16);
                            more.topUpManagerFragment.showLoadOptions();
                            break;
                        }
                        case 2: {
                            ToolbarManager toolbarManager = more.toolbarManager;
                            String tag = MoreManager.TAG;
                            toolbarManager.setMode(17);
                            more.topUpManagerFragment.showPaymentOptions();
                            break;
                        }
                        case 3:
                            more.topUpManagerFragment.showTopUpSummary();
                            break;
                        case 4: {
                            ToolbarManager toolbarManager = more.toolbarManager;
                            String tag = MoreManager.TAG;
                            toolbarManager.setMode(18);
                            more.showTopUpHistory();
                            break;
                        }
                        case 5: {
                            ToolbarManager toolbarManager = more.toolbarManager;
                            String tag = MoreManager.TAG;
                            toolbarManager.setMode(19);
                            more.showTopUpReceipt();
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 5: {
                    // A stored minimize state of 0, or any unlisted value, only creates the
                    // fragment and shows no step.
                    int minimizeState = Common.getInstance().preferences.getInt("minimize_state", 0);
                    if (more.minimizeFragment == null) {
                        more.createMinimizeFragment();
                    }
                    switch (minimizeState) {
                        case 1: {
                            ToolbarManager toolbarManager = more.toolbarManager;
                            String tag = MoreManager.TAG;
                            toolbarManager.setMode(4);
                            more.minimizeFragment.showStart();
                            break;
                        }
                        // States 2 and 4 both show the progress view.
                        case 2:
                        case 4: {
                            ToolbarManager toolbarManager = more.toolbarManager;
                            String tag = MoreManager.TAG;
                            toolbarManager.setMode(21);
                            more.minimizeFragment.showProgress();
                            break;
                        }
                        case 3: {
                            ToolbarManager toolbarManager = more.toolbarManager;
                            String tag = MoreManager.TAG;
                            toolbarManager.setMode(21);
                            // Session steps other than 0, 1, 2 and 4 show nothing.
                            switch (more.minimizeFragment.session.step) {
                                case 0:
                                    more.minimizeFragment.showFirstStep();
                                    break;
                                case 1:
                                    more.minimizeFragment.showSecondStep();
                                    break;
                                case 2:
                                    more.minimizeFragment.showThirdStep();
                                    break;
                                case 4:
                                    more.minimizeFragment.showFinalStep();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 6: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    String tag = MoreManager.TAG;
                    toolbarManager.setMode(7);
                    more.showHelpPage();
                    break;
                }
                case 7: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    String tag = MoreManager.TAG;
                    toolbarManager.setMode(10);
                    more.showAboutPage();
                    break;
                }
                case 8: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    String tag = MoreManager.TAG;
                    toolbarManager.setMode(6);
                    more.showSettingsPage(null);
                    break;
                }
                case 9: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    String tag = MoreManager.TAG;
                    toolbarManager.setMode(11);
                    more.showPrivacyPage();
                    break;
                }
                case 10:
                    more.showRatesPage();
                    break;
                case 11: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    String tag = MoreManager.TAG;
                    toolbarManager.setMode(9);
                    more.showFaqPage();
                    break;
                }
                case 12: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    String tag = MoreManager.TAG;
                    toolbarManager.setMode(8);
                    more.showTermsPage();
                    break;
                }
                case 13: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    String tag = MoreManager.TAG;
                    toolbarManager.setMode(15);
                    more.showFeedbackPage();
                    break;
                }
                // Cases 14 and 23 build their page here instead of through a MoreManager method.
                // The isAdded check keeps the fragment from being added twice to the same
                // container.
                case 14:
                    instance.firebaseAnalytics.logEvent("show_web", null);
                    more.currentState = 14;
                    more.lastState = 14;
                    more.hideFragments();
                    if (more.webContent == null) {
                        more.webContent = new WebContent();
                    }
                    if (!MoreManager.activity.isFinishing() && !more.webContent.isAdded()) {
                        FragmentTransaction ft = MoreManager.activity.getSupportFragmentManager().beginTransaction();
                        ft.replace(2131297659, more.webContent);
                        try {
                            // Allowing state loss lets the commit go through after the activity
                            // has saved its state. The transaction can then be lost if the
                            // activity is restored.
                            ft.commitAllowingStateLoss();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    more.showFragmentContainer();
                    MoreManager.activity.refreshMoreView();
                    break;
                case 15:
                    more.showSharePage();
                    break;
                case 16: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    String tag = MoreManager.TAG;
                    toolbarManager.setMode(14);
                    more.showInvitePage();
                    break;
                }
                case 17:
                    more.showRewardsPage();
                    break;
                case 18:
                    more.showNotificationsPage();
                    break;
                case 19: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    String tag = MoreManager.TAG;
                    toolbarManager.setMode(30);
                    more.showBlockedPage();
                    break;
                }
                case 20: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    String tag = MoreManager.TAG;
                    toolbarManager.setMode(12);
                    more.showCallSettingsPage();
                    break;
                }
                case 21: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    String tag = MoreManager.TAG;
                    toolbarManager.setMode(5);
                    GreetingVoicemailFragment.isEditing = false;
                    more.showGreetingVoicemailPage();
                    break;
                }
                case 22: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    String tag = MoreManager.TAG;
                    toolbarManager.setMode(24);
                    more.showVoicemailSettingsPage();
                    break;
                }
                case 23:
                    instance.firebaseAnalytics.logEvent("show_edit_greetings", null);
                    more.currentState = 23;
                    more.hideFragments();
                    if (more.greetingEdit == null) {
                        more.greetingEdit = new GreetingEdit();
                    }
                    if (!MoreManager.activity.isFinishing() && !more.greetingEdit.isAdded()) {
                        FragmentTransaction ft = MoreManager.activity.getSupportFragmentManager().beginTransaction();
                        ft.replace(2131297659, more.greetingEdit);
                        try {
                            ft.commitAllowingStateLoss();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    more.showFragmentContainer();
                    MoreManager.activity.refreshMoreView();
                    break;
                default:
                    System.out.println(" DEFAULT ");
                    break;
            }
        }
    }

    /**
     * Show mood page.
     */

    public final void showMoodsPage() {

        if (!isFinishing()) {
            Common.getInstance().setCurrentPage(4);
            currentPage = 4;

            if (moodsManager != null) moodsManager.showMoodView(true);
            if (viewPager != null) {
                viewPager.setCurrentItem(3, false);
            }
        }

    }

    /**
     * Re-shows the page matching the pager's current item and closes anything left open in More.
     */
    public final void showCurrentPage() {

        if (viewPager != null) {
            supportInvalidateOptionsMenu();

            // Main views are only restored when the sliding panel is not anchored.
            if (!isAnchored) {
                showMainViews(false);
            }
            switch (viewPager.getCurrentItem()) {
                case 0:
                    currentPage = 1;
                    showContactsPage();
                    break;
                case 1:
                    showDialPadPage();
                    break;
                // The messages item only refreshes its state here; it does not reload messages as
                // showMessagesPage does.
                case 2:
                    refreshMessageState();
                    break;
                case 3:
                    // The moods page is prepared before it is shown.
                    prepareMoodsPage();
                    showMoodsPage();
                    break;
                default:
                    currentPage = 1;
                    showContactsPage();
                    break;
            }

            // Assumes moreManager is set whenever viewPager is.
            moreManager.removeAllFragments();

            if (moreContainer != null) {
                moreContainer.setVisibility(View.GONE);
            }
            // The last known connection status is shown again after the page switch.
            showConnectionStatus(connectionStatus);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Granted only when every requested permission was granted. A cancelled request gives
        // empty arrays and counts as denied.
        boolean permissionsGranted = false;
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0) {
            permissionsGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }
        }

        switch (requestCode) {
            // Request 112 advances the initial loading step to 3 even when the result is not
            // handled here. It is handled only when no sign-up activity instance exists and this
            // activity's static instance is set.
            case 112:
                VoopeeApplication.initialLoadingStep = 3;
                new StringBuilder("HalfPriceActivity :: ").append(SignUpActivity.getInstance() == null ? 1 : 0);
                if (SignUpActivity.getInstance() == null && instance != null)
                    PermissionUtils.handleMultiplePermissionResult(instance, permissionsGranted, StringUtils.getString(2131625106), 112, 112, PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS);
                break;

            // Every case passes the static instance, not this, to PermissionUtils.
            case 333:
                PermissionUtils.handleMultiplePermissionResult(instance, permissionsGranted, StringUtils.getString(2131625104), 333, 333, PermissionUtils.CAMERA_STORAGE_PERMISSIONS);
                break;

            case 444:
                PermissionUtils.handleMultiplePermissionResult(instance, permissionsGranted, StringUtils.getString(2131625098), 444, 444, PermissionUtils.AUDIO_STORAGE_PERMISSIONS);
                break;

            case 801:
                PermissionUtils.handlePermissionResult(instance, permissionsGranted, "android.permission.READ_CONTACTS", StringUtils.getString(2131625101), 801, 777);
                break;

            case 803:
                PermissionUtils.handlePermissionResult(instance, permissionsGranted, "android.permission.READ_PHONE_STATE", StringUtils.getString(2131625105), 803, 803);
                break;

            case 806:
                PermissionUtils.handlePermissionResult(instance, permissionsGranted, "android.permission.RECORD_AUDIO", StringUtils.getString(2131625103), 806, 806);
                break;

            case 888:
                PermissionUtils.handlePermissionResult(instance, permissionsGranted, "android.permission.READ_EXTERNAL_STORAGE", StringUtils.getString(2131625109), 888, 0);
                break;

            case 999:
                PermissionUtils.handleMultiplePermissionResult(instance, permissionsGranted, StringUtils.getString(2131625099), 999, 999, PermissionUtils.CAMERA_STORAGE_AUDIO_PERMISSIONS);
                break;

            default:
                break;
        }

    }

    /**
     * Method to disable toolbar scrolling
     */
    public final void disableToolbarScrolling() {
        if (toolbar != null) {
            // The cast requires the toolbar to be a direct child of an AppBarLayout. Flags of 0
            // stop the toolbar from scrolling away with the content.
            final AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            params.setScrollFlags(0);
        }
    }
}
