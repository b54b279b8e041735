package ph.privivex.nce;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.roughike.bottombar.BottomBar;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.call.DialPadView;
import ph.privivex.nce.contacts.MultiContactView_;
import ph.privivex.nce.contacts.NewGroupFragment;
import ph.privivex.nce.contacts.PeopleManager;
import ph.privivex.nce.customviews.BadgeTabLayout;
import ph.privivex.nce.customviews.NonSwipeableViewPager;
import ph.privivex.nce.events.RecentsEvent;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.dialogs.CoolBarDialog;
import ph.privivex.nce.moods.event.MoodsUploadEvent;
import ph.privivex.nce.moods.view.MoodsManager;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.more.dialogs.PopUpMaterialDialog;
import ph.privivex.nce.myconnections.MyConnectionsDialog;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

/**
 * Main screen activity. Each page is an existing layout, and the page number kept in currentPage
 * decides which one is shown (1 contacts, 2 dial pad, 3 messages, 4 feed and moods, 5 more).
 */
public class HalfPriceAndroidClientActivity extends NCEBaseActivity implements AppBarLayout.OnOffsetChangedListener, SearchView.OnQueryTextListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, SlidingUpPanelLayout.PanelSlideListener {
    public static int activeCount = 0;
    public static int callCounter = 0;
    public static int sharedState;
    public static boolean flagD = false;
    public static boolean flagE = false;
    public static boolean flagF = false;
    public static boolean flagG = false;
    public static boolean flagH = false;
    public static boolean flagI = false;
    public static boolean isSyncing = false;
    public static boolean flagK = false;
    public static boolean flagM = true;
    public static boolean flagO = false;
    public static boolean flagP = false;
    public static boolean flagU = false;
    public static boolean isFlagY = false;
    private static boolean hasProfileIntent = false;
    /**
     * Static reference read by MainPageAdapter and by initViews, so it must be set before either
     * runs.
     */
    static HalfPriceAndroidClientActivity instance;
    public static String[] arguments;
    public FrameLayout contentFrame;
    public NonSwipeableViewPager viewPager;
    public DialPadView dialPadView;
    public String contactNumber;
    public String contactName;
    public int pageState;
    public String currentAddress;
    public String avatarUrl;
    public String pendingText;
    public int currentPage;
    private int defaultPage;
    public Uri sharedUri;
    public Uri cameraUri;
    public NotificationManager notificationManager;
    public AvatarManager avatarManager;
    public PeopleManager peopleManager;
    public MoodsManager moodsManager;
    public MessagesManager messagesManager;
    public MoreManager moreManager;
    public BadgeTabLayout badgeTabLayout;
    public BottomBar bottomBar;
    public ToolbarManager toolbarManager;
    public FabButtonManager fabButtonManager;
    public FloatingActionButton composeButton;
    public TextView titleText;
    public TextView subtitleText;
    public ImageView avatarImage;
    public ImageView backgroundImage;
    public ImageView closeImage;
    public LinearLayout pendingBar;
    public LinearLayout moreContainer;
    private LinearLayout footerLayout;
    private ImageView footerImage;
    private TextView footerTitle;
    private TextView footerSubtitle;
    private LinearLayout contentLayout;
    private FrameLayout frameContainer;
    private Animation animation;
    public DrawerLayout drawerLayout;
    NavigationView navigationView;
    public SlidingUpPanelLayout slidingPanel;
    public String contactId;
    private View overlayView;
    private boolean contactLoadPending;
    public GenericDialog genericDialog;
    private GenericDialog confirmDialog;
    public CoolBarDialog coolBarDialog;
    public CoolBarDialog coolBarDialogRight;
    public MyConnectionsDialog myConnectionsDialog;
    public Object pendingResult;
    LinearLayout dialPadLayout;
    LinearLayout messagesLayout;
    LinearLayout contactsLayout;
    LinearLayout callLayout;
    private TextView emptyText;
    private MainPageAdapter viewPagerAdapter;
    /**
     * Static, so one service reference is shared by every instance of this activity and is looked
     * up only while it is still null.
     */
    private static HalfPriceService halfPriceService = null;
    /**
     * One-shot marker: when non-null, restoreLastState clears it and restores nothing.
     */
    private Constants.TRAVELLING_STATES travellingState;

    /**
     * Starts the mood post screen, or only shows a dialog and returns when posting is blocked.
     */
    public final void openMoodsPost() {
        Common.getInstance();
        if (Common.isPostingBlocked()) {
            PopUpMaterialDialog dialog = new PopUpMaterialDialog(this, this.moreManager, (byte) 0).setDialogType(0);
            dialog.positiveText = StringUtils.getString(2131624431);
            dialog.setTitle(StringUtils.getString(2131624809)).setMessage(StringUtils.getString(2131624808)).show();
            return;
        }
        Intent intent = new Intent(this, MoodsPostActivity.class);
        // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the post screen read
        // sharedUri.
        intent.addFlags(1);
        // A group id is passed only in view state 5 with a current group, so the post goes to that
        // group.
        if (this.moodsManager != null && this.moodsManager.viewState == 5 && this.moodsManager.currentGroup != null) {
            intent.putExtra("groupId", this.moodsManager.currentGroup.groupId);
        }
        if (this.moodsManager != null) {
            intent.putExtra("from", this.moodsManager.viewState == 5 ? this.moodsManager.currentGroup.groupName : "stream");
        }
        // A shared URI turns the launch into a SEND action so the post screen handles it as shared
        // content.
        if (this.sharedUri != null) {
            intent.putExtra("sharedURI", this.sharedUri);
            intent.setAction("android.intent.action.SEND");
        }
        startActivity(intent);
    }

    /**
     * Safe to call repeatedly. The view and manager setup runs once, but the contact refresh,
     * badge updates and state restore below run on every call.
     */
    public final void initViews() {
        if (halfPriceService == null && SipManager.getInstance() != null) {
            halfPriceService = SipManager.getInstance().getHalfPriceService();
        }
        // Views and managers are set up only on the first call
        if (this.contentFrame == null) {
            try {
                // Digest of each signing certificate; the result is not kept
                for (Signature signature : getPackageManager().getPackageInfo("ph.privivex.nce", 64).signatures) {
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                    messageDigest.update(signature.toByteArray());
                    android.util.Base64.encodeToString(messageDigest.digest(), 0);
                }
            } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            }
            // Start time for the elapsed loading time string built at the end of the first-call
            // setup.
            long currentTimeMillis = System.currentTimeMillis();
            this.notificationManager = (NotificationManager) getSystemService("notification");
            this.genericDialog = new GenericDialog();
            this.confirmDialog = new GenericDialog();
            // Static flag on GenericDialog, cleared each time the views are built.
            GenericDialog.destroyed = false;
            this.contentFrame = (FrameLayout) findViewById(2131297161);
            this.viewPager = (NonSwipeableViewPager) findViewById(2131296975);
            this.emptyText = (TextView) findViewById(2131296749);
            this.fabButtonManager = new FabButtonManager();
            this.toolbarManager = new ToolbarManager();
            this.avatarManager = new AvatarManager();
            this.bottomBar = (BottomBar) findViewById(2131296448);
            this.pendingBar = (LinearLayout) findViewById(2131297405);
            this.titleText = (TextView) findViewById(2131298176);
            this.subtitleText = (TextView) findViewById(2131298177);
            this.avatarImage = (ImageView) findViewById(2131297099);
            this.backgroundImage = (ImageView) findViewById(2131297667);
            this.closeImage = (ImageView) findViewById(2131297098);
            this.composeButton = (FloatingActionButton) findViewById(2131296463);
            if (this.composeButton != null) {
                // setBackgroundTintList exists from API 21. Older versions get a plain background
                // color.
                if (Build.VERSION.SDK_INT >= 21) {
                    this.composeButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, Common.getThemeColor())));
                } else {
                    this.composeButton.setBackgroundColor(getResources().getColor(Common.getThemeColor()));
                }
                if (this.peopleManager != null && this.peopleManager.state != 3) {
                    this.fabButtonManager.show();
                }
                this.composeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The compose button only acts on page 4. On other pages a tap does
                        // nothing.
                        if (HalfPriceAndroidClientActivity.this.currentPage == 4) {
                            HalfPriceAndroidClientActivity.this.openMoodsPost();
                        }
                    }
                });
            }
            this.slidingPanel = (SlidingUpPanelLayout) findViewById(2131298035);
            this.contentLayout = (LinearLayout) findViewById(2131297492);
            if (this.slidingPanel != null) {
                this.slidingPanel.setPanelSlideListener(this);
            }
            if (this.coolBarDialogRight == null) {
                try {
                    this.coolBarDialogRight = CoolBarDialog.newInstance();
                    Bundle bundle = new Bundle();
                    // Reads the string through the static instance, which must already be set.
                    // Fragment.setArguments throws IllegalStateException once the fragment is
                    // attached, and that is only logged.
                    bundle.putString("type", instance.getString(2131624337));
                    this.coolBarDialogRight.setArguments(bundle);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            if (this.coolBarDialog == null) {
                try {
                    this.coolBarDialog = CoolBarDialog.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("type", instance.getString(2131625232));
                    this.coolBarDialog.setArguments(bundle);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            if (this.viewPager != null) {
                // Swiping is off, so pages change only through the tab and bottom bar listeners.
                this.viewPager.setPagingEnabled(false);
                this.viewPagerAdapter = new MainPageAdapter();
                this.viewPager.setAdapter(this.viewPagerAdapter);
                this.animation = AnimationUtils.loadAnimation(this, 2130771980);
                if (this.contactsLayout == null) {
                    this.contactsLayout = (LinearLayout) findViewById(2131297159);
                }
                if (this.dialPadLayout == null) {
                    this.dialPadLayout = (LinearLayout) findViewById(2131297160);
                }
                if (this.messagesLayout == null) {
                    this.messagesLayout = (LinearLayout) findViewById(2131297162);
                }
                if (this.callLayout == null) {
                    this.callLayout = (LinearLayout) findViewById(2131297164);
                }
                if (this.moreContainer == null) {
                    this.moreContainer = (LinearLayout) findViewById(2131297165);
                }
                // Each manager is created once, and only if its container layout was found. A
                // missing layout leaves that manager null.
                if (this.peopleManager == null && this.contactsLayout != null) {
                    this.peopleManager = new PeopleManager(this, this.contactsLayout);
                }
                if (this.dialPadView == null && this.dialPadLayout != null) {
                    this.dialPadView = new DialPadView();
                }
                if (this.moodsManager == null && this.callLayout != null) {
                    this.moodsManager = new MoodsManager(this);
                }
                if (this.messagesManager == null && this.messagesLayout != null) {
                    this.messagesManager = new MessagesManager(this.messagesLayout);
                }
                if (this.moreManager == null && this.moreContainer != null) {
                    this.moreManager = new MoreManager(this, this.moreContainer);
                    MoreManager.updateShortcutBadge();
                }
                if (this.myConnectionsDialog == null) {
                    this.myConnectionsDialog = new MyConnectionsDialog(this);
                    // Registered only when the dialog is first created, so repeated calls never
                    // register the receiver twice.
                    registerReceiver(this.myConnectionsDialog.wifiReceiver, new IntentFilter("android.net.wifi.SCAN_RESULTS"));
                }
                // Assumes moodsManager exists, which holds only when callLayout was found.
                this.moodsManager.updateBadge(Common.getInstance().getMoodsUnreadCount());
                if (this.badgeTabLayout != null) {
                    // The four tabs are added in this order, so the indexes 0 to 3 below refer to
                    // them in the same order.
                    this.badgeTabLayout.addTab(this.badgeTabLayout.newTab().setIcon(2131232324));
                    this.badgeTabLayout.addTab(this.badgeTabLayout.newTab().setIcon(2131232326));
                    this.badgeTabLayout.addTab(this.badgeTabLayout.newTab().setIcon(2131232325));
                    this.badgeTabLayout.addTab(this.badgeTabLayout.newTab().setIcon(2131232323));
                    this.badgeTabLayout.getTabView(0).setIconResource(2131232324).apply();
                    this.badgeTabLayout.getTabView(1).setIconResource(2131232326).apply();
                    this.badgeTabLayout.getTabView(2).setIconResource(2131232325).apply();
                    this.badgeTabLayout.getTabView(3).setIconResource(2131232323).apply();
                    this.badgeTabLayout.setTabGravity(0);
                    // Keeps the selected tab in step with the pager. The listener below moves the
                    // pager the other way, without a smooth scroll.
                    this.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(this.badgeTabLayout));
                    this.badgeTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            HalfPriceAndroidClientActivity.this.viewPager.setCurrentItem(tab.getPosition(), false);
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {
                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {
                        }
                    });
                }
                this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // Any change in scroll state hides the pending bar.
                        HalfPriceAndroidClientActivity.this.hidePendingBar();
                    }
                });
                if (this.bottomBar != null) {
                    if (this.bottomBar != null) {
                        this.bottomBar.setOnTabSelectListener(new com.roughike.bottombar.OnTabSelectListener() {
                            @Override
                            public void onTabSelected(int tabId) {
                                // Each bottom bar id maps to one page. The feed id calls
                                // showFeedPage and then showMoodsPage, the same pair used for page
                                // 4 in restoreLastState.
                                if (tabId == 2131296450) {
                                    HalfPriceAndroidClientActivity.this.showContactsPage();
                                } else if (tabId == 2131296451) {
                                    HalfPriceAndroidClientActivity.this.showDialPadPage();
                                } else if (tabId == 2131296452) {
                                    HalfPriceAndroidClientActivity.this.showFeedPage();
                                    HalfPriceAndroidClientActivity.this.showMoodsPage();
                                } else if (tabId == 2131296453) {
                                    HalfPriceAndroidClientActivity.this.refreshMessageState();
                                } else if (tabId == 2131296454) {
                                    HalfPriceAndroidClientActivity.this.showMorePage();
                                }
                                // Forced, so the bars come back even while the search view is
                                // expanded.
                                HalfPriceAndroidClientActivity.this.showMainViews(true);
                            }
                        });
                    }
                    this.bottomBar.setOnTabReselectListener(new com.roughike.bottombar.OnTabReselectListener() {
                        @Override
                        public void onTabReSelected(int tabId) {
                            HalfPriceAndroidClientActivity.this.showMainViews(true);
                        }
                    });
                }
            }
            new StringBuilder("Initial Loading:: Loading elapse time:: ").append(System.currentTimeMillis() - currentTimeMillis);
        }
        // Runs on every call, not only the first.
        if (this.peopleManager != null) {
            ContactManager.getInstance().refresh();
        }
        PeopleManager.updateSignUpNotification(ContactManager.getInstance().contacts.size(), false);
        refreshBadges();
        MessagesManager.updateBadge(Common.getInstance().getUnreadMessagesCount());
        if (this.moodsManager != null) {
            this.moodsManager.updateBadge(Common.getInstance().getMoodsUnreadCount());
        }
        MoreManager.updateShortcutBadge();
        // Only when the content frame exists: hide the other view, show the frame, then load
        // banners and restore the saved page.
        if (this.contentFrame != null) {
            if (findViewById(2131297799) != null) {
                findViewById(2131297799).setVisibility(8);
            }
            if (this.contentFrame != null) {
                this.contentFrame.setVisibility(0);
            }
            loadBanners();
            restoreLastState();
        }
    }

    /**
     * Releases every manager that exists. Each one is null-checked, so this is safe after a
     * partial initViews.
     */
    private void cleanupManagers() {
        if (this.peopleManager != null) {
            this.peopleManager.release();
        }
        if (this.messagesManager != null) {
            this.messagesManager.release();
        }
        if (this.moreManager != null) {
            this.moreManager.release();
        }
        if (this.moodsManager != null) {
            MoodsManager moodsManager = this.moodsManager;
            try {
                // The moods back stack is left alone once the activity is finishing.
                if (!moodsManager.activity.isFinishing()) {
                    FragmentManager supportFragmentManager = moodsManager.activity.getSupportFragmentManager();
                    try {
                        // A null name with flag 1 (POP_BACK_STACK_INCLUSIVE) pops every back stack
                        // entry.
                        supportFragmentManager.popBackStack(null, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.dialPadView != null && this.dialPadView.isAdded()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            try {
                transaction.remove(this.dialPadView);
                // commit throws IllegalStateException after the state has been saved. That case is
                // only logged, and the dial pad stays attached.
                transaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the current page and manager states in Common for restoreLastState to read back. A
     * manager that is null keeps its earlier stored value.
     */
    private void saveLastState() {
        Common.getInstance().setLastScreen(this.currentPage);
        new StringBuilder("saving last state ... :: ").append(this.currentPage);
        if (this.peopleManager != null) {
            Common.getInstance().setContactsState(this.peopleManager.state);
        }
        if (this.messagesManager != null) {
            Common.getInstance().setMessagesState(this.messagesManager.state);
        }
        if (this.moreManager != null) {
            Common.getInstance().setMoreState(this.moreManager.state);
        }
        if (this.peopleManager != null && this.peopleManager.multiContactView != null) {
            Common.getInstance().setFilterType(MultiContactView_.getFilterType());
        }
        if (this.peopleManager != null && this.peopleManager.searchState != null) {
            // A null keyword or selection is stored as an empty string.
            Common.getInstance().setSearchKeyword(this.peopleManager.searchState.keyword == null ? "" : this.peopleManager.searchState.keyword);
            Common.getInstance().setSearchSelection(this.peopleManager.searchState.selection == null ? "" : this.peopleManager.searchState.selection);
        }
        if (this.dialPadView != null) {
            // Stores null when the number field or its text is missing.
            Common.getInstance().setDialledNumber(this.dialPadView.numberField != null && this.dialPadView.numberField.getText() != null ? this.dialPadView.numberField.getText().toString() : null);
        }
    }

    /**
     * True when GenericDialog reports it is showing. Otherwise the top activity of the most recent
     * task is checked by class name. get(0) assumes that list is not empty.
     */
    public final boolean isGenericDialogShowing() {
        if (this.genericDialog == null || !GenericDialog.isShowing()) {
            return ((ActivityManager.RunningTaskInfo) ((ActivityManager) getSystemService("activity")).getRunningTasks(1).get(0)).topActivity.getClassName().contains("GenericDialog");
        }
        return true;
    }

    /**
     * isShowing is static, so this reports any GenericDialog, not confirmDialog alone. The
     * fallback is the same as in isGenericDialogShowing.
     */
    private boolean isSecondaryDialogShowing() {
        if (this.confirmDialog == null || !GenericDialog.isShowing()) {
            return ((ActivityManager.RunningTaskInfo) ((ActivityManager) getSystemService("activity")).getRunningTasks(1).get(0)).topActivity.getClassName().contains("GenericDialog");
        }
        return true;
    }

    public void returnToMoreView() {
        this.moreManager.showMore();
    }

    /**
     * finish() only schedules the close, so the calls after it still run. flagU is cleared on both
     * paths.
     */
    public final void finishActivity() {
        if (flagU) {
            // With flagU set, the service is also unbound, stopped and started again before
            // cleanup.
            finish();
            saveLastState();
            unbindHalfPriceService();
            stopHalfPriceService();
            startHalfPriceService();
            cleanupManagers();
            flagU = false;
            return;
        }
        finish();
        saveLastState();
        cleanupManagers();
        flagU = false;
    }

    /**
     * Stops the service before the process is killed, since nothing runs after killProcess.
     */
    public final void exitApp() {
        unbindHalfPriceService();
        stopHalfPriceService();
        finish();
        System.runFinalization();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public final void restoreLastState() {
        new StringBuilder("travellingStates :: ").append(this.travellingState);
        // A pending travelling state is consumed here, and the saved page is not restored this
        // time.
        if (this.travellingState != null) {
            this.travellingState = null;
        } else {
            // Page 1 is the default when no page was saved.
            this.currentPage = Common.getInstance().preferences.getInt("last_screen_visited", 1);
            this.defaultPage = this.currentPage;
            // An empty address does not count. Any of these values sends the user to messages.
            if ((this.currentAddress != null && !this.currentAddress.equals("")) || flagD || this.contactNumber != null || this.contactName != null || this.avatarUrl != null) {
                this.currentPage = 3;
            }
            // A profile intent overrides the messages choice above and opens contacts.
            if (hasProfileIntent) {
                this.currentPage = 1;
                if (this.contactLoadPending) {
                    this.contactLoadPending = false;
                    // contactLoadPending is cleared first, so the contact opens once, 500 ms
                    // later. This assumes peopleManager is non-null by then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            HalfPriceAndroidClientActivity.this.peopleManager.openContact(HalfPriceAndroidClientActivity.this.contactId);
                        }
                    }, 500L);
                }
            }
            if (this.peopleManager != null) {
                this.peopleManager.state = Common.getInstance().getContactsState();
            }
            if (this.messagesManager != null) {
                this.messagesManager.state = Common.getInstance().getMessagesState();
            }
            if (this.moreManager != null) {
                this.moreManager.state = Common.getInstance().getMoreState();
            }
            if (this.peopleManager != null && this.peopleManager.multiContactView != null) {
                MultiContactView_ multiContactView = this.peopleManager.multiContactView;
                MultiContactView_.setFilterType(Common.getInstance().getFilterType());
            }
            if (this.peopleManager != null && this.peopleManager.searchState != null) {
                this.peopleManager.searchState.keyword = Common.getInstance().getSearchKeyword();
                this.peopleManager.searchState.selection = Common.getInstance().getSearchSelection();
            }
            if (this.dialPadView != null) {
                this.dialPadView.setDialledNumber(Common.getInstance().getDialledNumber());
            }
            new StringBuilder("hasPendingProfilePicUpload :: ").append(Common.getInstance().hasPendingProfilePicUpload());
            // The dialog is skipped while NewGroupFragment is active, but the pending flag is
            // still cleared below. The prompt is therefore lost in that case.
            if (Common.getInstance().hasPendingProfilePicUpload() && !NewGroupFragment.isActive) {
                GenericMaterialDialog dialog = new GenericMaterialDialog(instance).setDialogType(18);
                dialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
                dialog.negativeText = StringUtils.getString(2131624110);
                GenericMaterialDialog.title = StringUtils.getString(2131625401);
                dialog.setMessage(StringUtils.getString(2131624387)).show();
            }
            Common.getInstance().setPendingProfilePicUpload(false);
            if (Common.getInstance().preferences.getBoolean("pending_failed_mood", false)) {
                GenericMaterialDialog dialog = new GenericMaterialDialog(this).setDialogType(17);
                dialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
                dialog.negativeText = StringUtils.getString(2131624110);
                GenericMaterialDialog.title = StringUtils.getString(2131625401);
                dialog.setMessage(StringUtils.getString(2131624381)).show();
                // Cleared only after the dialog is shown, so it appears once.
                Common.getInstance().setPendingFailedMood(false);
            }
            new StringBuilder("loadLastAccessedPage:: state:: ").append(this.currentPage).append("contacts state:: ").append(Common.getInstance().getContactsState()).append(" messages state:: ").append(Common.getInstance().getMessagesState());
            // Any saved value outside 1 to 5 falls back to contacts and is reset to 1.
            switch (this.currentPage) {
                case 1:
                    this.currentPage = 1;
                    showContactsPage();
                    return;
                case 2:
                    showDialPadPage();
                    return;
                case 3:
                    refreshMessageState();
                    return;
                case 4:
                    showFeedPage();
                    showMoodsPage();
                    return;
                case 5:
                    showMorePage();
                    return;
                default:
                    this.currentPage = 1;
                    showContactsPage();
                    return;
            }
        }
    }

    /**
     * Runs on the UI thread, so it may be called from any thread. It removes the bottom margin,
     * hides both bars and switches the toolbar to up navigation.
     */
    public final void hideMainViews() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HalfPriceAndroidClientActivity.this.disableToolbarScrolling();
                if (HalfPriceAndroidClientActivity.this.viewPager != null) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) HalfPriceAndroidClientActivity.this.viewPager.getLayoutParams();
                    layoutParams.setMargins(0, 0, 0, 0);
                    HalfPriceAndroidClientActivity.this.viewPager.setLayoutParams(layoutParams);
                    HalfPriceAndroidClientActivity.this.viewPager.setPagingEnabled(false);
                }
                if (HalfPriceAndroidClientActivity.this.bottomBar != null) {
                    HalfPriceAndroidClientActivity.this.bottomBar.setVisibility(8);
                }
                if (HalfPriceAndroidClientActivity.this.badgeTabLayout != null) {
                    HalfPriceAndroidClientActivity.this.badgeTabLayout.setVisibility(8);
                }
                HalfPriceAndroidClientActivity.this.setHomeUpMode(true);
            }
        });
    }

    public final void hidePendingBar() {
        if (this.pendingBar != null) {
            this.pendingBar.setVisibility(8);
        }
    }

    public final void showMainViews(boolean force) {
        // Skipped while search is open, unless forced. It is always skipped on page 3 with
        // messages state 8.
        if ((force || this.toolbarManager.searchView == null || this.toolbarManager.searchView.isIconified()) && !(this.currentPage == 3 && this.messagesManager != null && this.messagesManager.state == 8)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (HalfPriceAndroidClientActivity.this.viewPager != null) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) HalfPriceAndroidClientActivity.this.viewPager.getLayoutParams();
                        Common.getInstance();
                        // The bottom margin equals the bottom bar height, so the bar does not
                        // cover the pager.
                        layoutParams.setMargins(0, 0, 0, Common.getBottomBarHeight(HalfPriceAndroidClientActivity.this));
                        HalfPriceAndroidClientActivity.this.viewPager.setLayoutParams(layoutParams);
                        HalfPriceAndroidClientActivity.this.viewPager.setPagingEnabled(false);
                    }
                    if (HalfPriceAndroidClientActivity.this.badgeTabLayout != null) {
                        HalfPriceAndroidClientActivity.this.badgeTabLayout.setVisibility(0);
                    }
                    if (HalfPriceAndroidClientActivity.this.bottomBar != null) {
                        HalfPriceAndroidClientActivity.this.bottomBar.setVisibility(0);
                        // Raised above sibling views so the pager cannot draw over it.
                        HalfPriceAndroidClientActivity.this.bottomBar.bringToFront();
                    }
                    // On the more page in state 1, the toolbar title is reset to index -1 and up
                    // navigation is turned off.
                    if (HalfPriceAndroidClientActivity.this.currentPage == 5 && HalfPriceAndroidClientActivity.this.moreManager.state == 1) {
                        HalfPriceAndroidClientActivity.this.toolbarManager.setTitleByIndex(-1);
                        HalfPriceAndroidClientActivity.this.setHomeUpMode(false);
                    }
                }
            });
        }
    }

    /**
     * Delivered on the main thread. Only TYPE_UPDATED clears the badges.
     */
    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(RecentsEvent recentsEvent) {
        if (recentsEvent.type == RecentsEvent.TYPE_UPDATED) {
            clearBadges();
        }
    }

    @Subscribe
    public void onEvent(MoodsUploadEvent moodsUploadEvent) {
        new StringBuilder("Status :: ").append(moodsUploadEvent.status);
        // Status "2" switches to the feed unless page 4 is already shown. The status must be
        // non-null.
        if (moodsUploadEvent.status.equals("2") && this.currentPage != 4) {
            showFeedPage();
            showMoodsPage();
            if (this.navigationView != null) {
                this.drawerLayout.closeDrawers();
            }
        }
    }

    /**
     * The pages are views that already exist in the layout, looked up by PagerEnum resource id.
     * The page count is the number of PagerEnum values.
     */
    static class MainPageAdapter extends PagerAdapter {

        private MainPageAdapter() {
        }

        @Override
        public final CharSequence getPageTitle(int i) {
            return PagerEnum.values()[i].getTitle();
        }

        @Override
        public final Object instantiateItem(ViewGroup viewGroup, int i) {
            // Returns the view itself, which is why isViewFromObject can compare by identity.
            return HalfPriceAndroidClientActivity.getInstance().findViewById(PagerEnum.values()[i].getResId());
        }

        /**
         * Nothing is removed, because the page views belong to the activity layout.
         */
        @Override
        public final void destroyItem(ViewGroup viewGroup, int i, Object obj) {
        }

        @Override
        public final int getCount() {
            return PagerEnum.values().length;
        }

        @Override
        public final int getItemPosition(Object obj) {
            // -2 is PagerAdapter.POSITION_NONE, so every page is re-instantiated on
            // notifyDataSetChanged.
            return -2;
        }

        @Override
        public final boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
    }
}
