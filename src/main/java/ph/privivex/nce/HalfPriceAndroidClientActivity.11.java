package ph.privivex.nce;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.greenrobot.eventbus.EventBus;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.background.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.client.service.impl.NCEPresenceServiceImpl;
import ph.privivex.nce.contacts.dialogs.NCEFavoritesDialog;
import ph.privivex.nce.customviews.BadgeDrawerDrawable;
import ph.privivex.nce.customviews.NonSwipeableViewPager;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.moods.view.MoodsManager;
import ph.privivex.nce.moods.view.custom.ClickGuard;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.myconnections.ConfirmationMaterialDialog;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;

public class HalfPriceAndroidClientActivity extends NCEBaseActivity implements AppBarLayout.OnOffsetChangedListener,
        SearchView.OnQueryTextListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener,
        SlidingUpPanelLayout.PanelSlideListener {

    /**
     * This is used as the Context for the drawer toggle, so it must be set before initDrawer runs.
     */
    static HalfPriceAndroidClientActivity instance;
    private static Handler uiHandler;

    public static int activeState;
    public static int activeCount = 0;
    public static int callCounter = 0;
    public static boolean flagD = false;
    public static boolean flagE = false;
    public static boolean flagF = false;
    public static boolean flagG = false;
    public static boolean flagI = false;
    public static boolean flagK = false;
    public static boolean flagM = true;
    public static boolean flagN = false;
    public static boolean flagO = false;
    public static boolean flagP = false;
    public static boolean flagW = false;
    public static boolean awaitingPermissions = false;

    public Toolbar toolbar;
    public AppBarLayout appBarLayout;
    public NCEFavoritesDialog favoritesDialog;
    public MessagesManager messagesManager;
    public MoreManager moreManager;
    public MoodsManager moodsManager;
    public FabButtonManager fabButtonManager;
    public ToolbarManager toolbarManager;
    public FrameLayout contentFrame;
    public NonSwipeableViewPager viewPager;
    public ImageView bannerView;
    public ActionBarDrawerToggle drawerToggle;
    public BadgeDrawerDrawable badgeDrawable;
    public DrawerLayout drawerLayout;

    NavigationView navigationView;

    private View overlayView;

    private static HalfPriceService halfPriceService = null;
    public boolean isAnchored;
    private CountDownTimer connectionStatusTimer;
    private Bitmap avatarBitmap;
    private Cursor bannerCursor;
    public String contactNumber;
    public String contactName;
    public int currentTab;
    Uri contactUri;
    public boolean finishing;
    public int selectedIndex;
    private int connectionStatus;
    public int currentPage;
    private String bannerText;
    public String lastAddress;
    private long bannerDelayMs;
    private final Runnable bannerRefreshTask;
    public Object pendingResult;
    public static String[] arguments;
    LocalBroadcastManager localBroadcastManager;
    private TextView emptyText;

    EventBus eventBus;

    View.OnClickListener clickListener;
    FacebookCallback<Sharer.Result> shareCallback;

    /**
     * This does nothing while isAnchored is set or before initDrawer has created the toggle. In up
     * mode the drawer is locked closed. Home-as-up is enabled again only after the drawer
     * indicator is disabled, so the toolbar shows the up arrow instead of the drawer icon.
     */
    public final void setHomeUpMode(boolean upMode) {
        if (drawerToggle != null && !isAnchored) {
            if (upMode) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
                drawerToggle.setDrawerIndicatorEnabled(false);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                drawerToggle.setDrawerIndicatorEnabled(true);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                viewPager.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_lay);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        overlayView = LayoutInflater.from(this).inflate(R.layout.navigation_view_success_icons, navigationView, false);
        navigationView.addHeaderView(overlayView);
        setMoreView(overlayView);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.exit: {
                        exitApp();
                        break;
                    }
                }

                // Every drawer item closes the drawer, including exit, whose finish is delayed.
                drawerLayout.closeDrawer(Gravity.START);
                return true;
            }
        });

        if (drawerLayout != null) {
            drawerToggle = new ActionBarDrawerToggle(instance, drawerLayout, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            };

            // getSupportActionBar() must not be null here, so initDrawer may only run after
            // setSupportActionBar.
            badgeDrawable = new BadgeDrawerDrawable(getSupportActionBar().getThemedContext());
            drawerToggle.setDrawerArrowDrawable(badgeDrawable);
            badgeDrawable.setBadgeText(String.valueOf(Common.getInstance().getBadgeCount()));

            drawerLayout.addDrawerListener(drawerToggle);

            // syncState is posted so that it runs after the drawer has been laid out and its open
            // or closed state is known.
            drawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    drawerToggle.syncState();
                }
            });
        }
    }

    public final void setOverflowItemVisible(boolean visible) {

        if (visible) {
            navigationView.getMenu().findItem(R.id.updates).setVisible(true);
        } else {
            navigationView.getMenu().findItem(R.id.updates).setVisible(false);
        }
    }

    public final void updateConnectionSwitch() {
        if (navigationView != null) {

            final boolean online = !Common.getInstance().isOfflineMode();
            // Menu item index 1 must be the one whose action view is a SwitchCompat; reordering
            // the drawer menu breaks this cast.
            final SwitchCompat connectionSwitch = (SwitchCompat) navigationView.getMenu().getItem(1).getActionView();

            connectionSwitch.setChecked(online);

            if (online) {
                navigationView.getMenu().getItem(1).setIcon(R.drawable.navigationview_ic_onlinestats);
            } else {
                navigationView.getMenu().getItem(1).setIcon(R.drawable.navigationview_ic_offlinestats);
            }

            // Every click first puts the switch back to the state it had when this listener was
            // set, so the switch never flips by itself. Going online happens only through
            // updatePresence, and going offline only through the confirmation dialog. With no
            // network or no valid registration, the switch is reverted and a snackbar is shown.
            connectionSwitch.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                @Override
                public final boolean onGuardedClick(View v) {
                    if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {
                        if (Utils.isValid(SipManager.getInstance().getHalfPriceService().getRegistrationInfo())) {
                            connectionSwitch.setChecked(online);
                            connectionSwitch.invalidate();

                            if (!online) {
                                NCEPresenceServiceImpl.updatePresence();
                                return false;
                            }

                            ConfirmationMaterialDialog dialog = new ConfirmationMaterialDialog(HalfPriceAndroidClientActivity.getInstance())
                                    .withListenerView(connectionSwitch);
                            dialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
                            dialog.negativeText = StringUtils.getString(2131624110);
                            dialog.setTitle("").setMessage(new ConfirmationMaterialDialog(HalfPriceAndroidClientActivity.getInstance()).
                                    resolveMessage()).show();
                            return false;
                        }
                    }

                    connectionSwitch.setChecked(online);
                    connectionSwitch.invalidate();
                    SnackBarManager.show(connectionSwitch, StringUtils.getString(2131625571));

                    return false;
                }
            });
        }
    }

    private void exitApp() {
        hidePendingBar();

        if (messagesManager != null) {
            messagesManager.state = 1;
        }

        Common.getInstance().setAppState(1);

        // finish is posted 100 ms later rather than called directly, so the item listener can
        // return and close the drawer first. uiHandler must already be set.
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 100L);
    }

    public final void setPayload(Object payload) {
        pendingResult = payload;
    }

    public final MoreManager getMoreManager() {
        return moreManager;
    }

    public final MoodsManager getMoodsManager() {
        return moodsManager;
    }

    public final FrameLayout getContentFrame() {
        return contentFrame;
    }

    public static void setArguments(String[] arguments) {
        HalfPriceAndroidClientActivity.arguments = arguments;
    }

    public final int getNetworkState() {
        return currentPage;
    }

    public static void resetCache() {

    }

    public static void resetSession() {

    }

    public static void resetPreferences() {

    }

    public final void setupBanner() {
        if (bannerView != null) {
            bannerView.setOnClickListener(this);
            // The banner spans the full width (-1 is MATCH_PARENT) and is 48 dp high. The interval
            // read here is the rotation delay used in BannerAsyncTask.
            int bannerHeight = Utils.dpToPx(48);
            FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(-1, bannerHeight);
            bannerView.setLayoutParams(lps);
            bannerDelayMs = Common.getInstance().getBannerInterval();
            bannerText = Common.getInstance().getBannerText();
        }
    }

    public final void showConnectionStatus(final int connectionStatus) {
        StringBuilder logMsgBuilder = new StringBuilder();
        logMsgBuilder.append("showConnectionStatus: previousStatus: ");
        logMsgBuilder.append(this.connectionStatus);
        logMsgBuilder.append(", new status: ");
        logMsgBuilder.append(connectionStatus);

        // A repeated status 1 is ignored, but any other status, even one equal to the previous
        // status, cancels the running timer and starts the three-second display again. For
        // example, previous 1 and new 1 does nothing, while previous 0 and new 0 restarts.
        if (this.connectionStatus != connectionStatus || connectionStatus != 1) {
            this.connectionStatus = connectionStatus;

            if (connectionStatusTimer != null) {
                connectionStatusTimer.cancel();
            }

            connectionStatusTimer = null;

            runOnUiThread(new Runnable() {
                public void run() {
                    // The timer is nulled before this runnable is posted. A runnable that finds a
                    // timer already created by an earlier posted call skips creating one, so only
                    // one timer runs at a time.
                    if (connectionStatusTimer == null) {
                        // With 3000 ms and 1000 ms ticks, onTick runs about three times and
                        // re-applies the label each time. Only status 1 is hidden again in
                        // onFinish; every other status stays visible after the timer ends.
                        HalfPriceAndroidClientActivity.this.connectionStatusTimer = new CountDownTimer(3000L, 1000L) {

                            @Override
                            public final void onFinish() {
                                if (connectionStatus == 1 && emptyText != null) {
                                    emptyText.setVisibility(View.GONE);
                                }

                                // The timer is cleared here so that the next showConnectionStatus
                                // call can create a new one.
                                connectionStatusTimer.cancel();
                                connectionStatusTimer = null;
                            }

                            @Override
                            public final void onTick(long millisUntilFinished) {
                                if (emptyText != null) {
                                    StringBuilder logMsgBuilder = new StringBuilder();
                                    logMsgBuilder.append("onTick connectionStatus: ");
                                    logMsgBuilder.append(connectionStatus);

                                    // On page 5 the status label is always hidden, whatever the
                                    // status.
                                    if (currentPage != 5) {
                                        emptyText.setVisibility(View.VISIBLE);
                                        // Status 6 hides the label. Any status not listed here
                                        // leaves it visible with whatever text and colour it
                                        // already had.
                                        switch (connectionStatus) {
                                            case 0:
                                                emptyText.setText(StringUtils.getString(2131624847));
                                                emptyText.setBackgroundColor(ContextCompat.getColor(VoopeeApplication.getAppContext(), 2131099848));
                                                break;
                                            case 1:
                                                emptyText.setText(StringUtils.getString(2131624209));
                                                emptyText.setBackgroundColor(ContextCompat.getColor(VoopeeApplication.getAppContext(), 2131099845));
                                                break;
                                            case 4:
                                                emptyText.setText(StringUtils.getString(2131624210));
                                                emptyText.setBackgroundColor(ContextCompat.getColor(VoopeeApplication.getAppContext(), 2131099851));
                                                break;
                                            case 6:
                                                emptyText.setVisibility(View.GONE);
                                        }
                                    } else {
                                        emptyText.setVisibility(View.GONE);
                                    }
                                }
                            }
                        };

                        connectionStatusTimer.start();
                    }
                }
            });
        }
    }
    class PrepareEverything extends AsyncTask {

        private ProgressDialog progressDialog;
        long startTime = System.currentTimeMillis();

        private PrepareEverything() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS)) {
                awaitingPermissions = false;
                VoopeeApplication.loadInitialData();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute((Void) o);

            checkSplashStatus();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(HalfPriceAndroidClientActivity.this, "", StringUtils.getString(2131624508) + "...", true, false);
            progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progressDialog.getWindow().setGravity(Gravity.BOTTOM);

            WindowManager.LayoutParams layoutParams = progressDialog.getWindow().getAttributes();
            // With BOTTOM gravity, y offsets the dialog upward from the bottom edge. On a 1920 px
            // tall screen this is 640 px.
            layoutParams.y = VoopeeApplication.getAppContext().getResources().getDisplayMetrics().heightPixels/3;
            progressDialog.getWindow().setAttributes(layoutParams);
        }

        private void checkSplashStatus() {
            StringBuilder logMessageBuilder = new StringBuilder();

            logMessageBuilder.append("checkSplashStatus:: ");
            logMessageBuilder.append(VoopeeApplication.initialLoadingStep);


            // A loading step of 0 or below means initial loading is done and the main UI is built.
            // Otherwise, if permissions are granted, the check is polled again every 1000 ms.
            // Without permissions, the dialog is dismissed and the permissions are requested with
            // code 112.
            if (VoopeeApplication.initialLoadingStep <= 0) {
                HalfPriceAndroidClientActivity.access$3800(HalfPriceAndroidClientActivity.this);
                VoopeeApplication.hasPendingSync = false;
                VoopeeApplication.messageSyncEnabled = false;

                // Both branches clear fullscreen. From API 16 the system UI visibility is also
                // reset, since that flag exists only from that level.
                if (Build.VERSION.SDK_INT < 16) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }

                // setContentView must come before the findViewById calls. setSupportActionBar must
                // run before initDrawer, which reads getSupportActionBar() for the badge drawable.
                setContentView(R.layout.activity_main);
                appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
                toolbar = (Toolbar) findViewById(R.id.toolbar_layout);
                toolbar.showOverflowMenu();
                toolbar.setOnClickListener(clickListener);
                appBarLayout.addOnOffsetChangedListener(HalfPriceAndroidClientActivity.this);
                setSupportActionBar(toolbar);

                supportInvalidateOptionsMenu();

                initDrawer();

                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached; that is caught so startup continues.
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch(IllegalArgumentException ex) {
                    ex.printStackTrace();
                }

                try {
                    HalfPriceAndroidClientActivity.access$4000(HalfPriceAndroidClientActivity.this);
                } catch(SecurityException ex) {
                    ex.printStackTrace();
                }

                initViews();

                if (halfPriceService != null) {
                    halfPriceService.onActivityReady();
                }

                StringBuilder logMessageBuilder2 = new StringBuilder();
                logMessageBuilder2.append("Synching and caching:: Loading elapse time:: ");
                // Integer division truncates to whole seconds, so 2500 ms reports 2s.
                logMessageBuilder2.append((System.currentTimeMillis() - startTime) / 1000L);
                logMessageBuilder2.append("s");

            } else if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.this, PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS)) {
                awaitingPermissions = false;
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkSplashStatus();
                    }
                }, 1000);
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                awaitingPermissions = true;
                PermissionUtils.requestPermissions(HalfPriceAndroidClientActivity.getInstance(), StringUtils.getString(2131625106), 112, 112,
                        PermissionUtils.STARTUP_PERMISSIONS, PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS);
            }
        }
    }

    class SimStateListener extends PhoneStateListener {
        private SimStateListener() {

        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength)
        {
            super.onSignalStrengthsChanged(signalStrength);

            int gsmSignal = signalStrength.getGsmSignalStrength();

            // Only positive GSM readings trigger the check, and checkSimState runs only when the
            // SIM reports ready.
            if (gsmSignal > 0) {
                TelephonyManager telephonyManager = (TelephonyManager) VoopeeApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

                if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    checkSimState();
                }
            }
        }
    }

    class BannerAsyncTask extends AsyncTask {

        private BannerAsyncTask() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // AsyncTask threads are pooled, so this name stays on the thread for later tasks that
            // run on it.
            Thread.currentThread().setName("BannerAsyncTask");

            return getBanner();
        }

        @Override
        protected void onPostExecute(Object o) {
            Bitmap bannerBitmap = (Bitmap)o;

            if (bannerView != null) {
                if (bannerBitmap != null) {
                    bannerView.setVisibility(View.VISIBLE);
                    bannerView.setImageBitmap(bannerBitmap);
                } else {
                    bannerView.setVisibility(View.GONE);
                }
            }

            // Rotation is rescheduled only when the cursor holds more than one banner.
            // bannerDelayMs stays 0 until setupBanner has run.
            if (bannerCursor != null) {
                if (bannerCursor.getCount() > 1) {
                    uiHandler.postDelayed(bannerRefreshTask, bannerDelayMs);
                }
            }
        }
    }

    class BannerBroadcastReceiver extends BroadcastReceiver {
        private BannerBroadcastReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            loadBanners();
        }
    }

    static class MainPageAdapter extends PagerAdapter {

        private MainPageAdapter() {
        }

        /**
         * POSITION_NONE makes the pager re-instantiate every page on notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public int getCount() {
            return PagerEnum.values().length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // position must be below PagerEnum.values().length, which is 4.
            int resId = PagerEnum.values()[position].getResId();
            return getInstance().findViewById(resId);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return PagerEnum.values()[position].getTitle();
        }
    }


    /**
     * The declaration order is the page order. Titles are resolved once, when the enum is first
     * loaded, so a later language change does not update them.
     */
    public enum PagerEnum {
        CONTACTS(StringUtils.getString(2131624223), R.id.my_connections),
        PHONE(StringUtils.getString(2131624940), R.id.tabbed_details_fragment),
        MESSAGES(StringUtils.getString(2131624618), R.id.messages_fragment),
        MOODS(StringUtils.getString(2131624664), R.id.moods_screen);

        private String mTitle;
        private int mResId;

        PagerEnum(String title, int resId) {
            mTitle = title;
            mResId = resId;
        }

        public final String getTitle() {

            return mTitle;
        }

        public final int getResId() {
            return mResId;
        }
    }
}
