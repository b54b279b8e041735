package ph.privivex.nce;
import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookDialogException;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.roughike.bottombar.BottomBar;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import ph.privivex.nce.background.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.call.DialPadAddContactMaterialBottomSheet;
import ph.privivex.nce.call.DialPadView;
import ph.privivex.nce.contacts.PeopleManager;
import ph.privivex.nce.contacts.dialogs.NCEFavoritesDialog;
import ph.privivex.nce.customviews.BadgeDrawerDrawable;
import ph.privivex.nce.customviews.BadgeTabLayout;
import ph.privivex.nce.customviews.NonSwipeableViewPager;
import ph.privivex.nce.database.BannerTable;
import ph.privivex.nce.database.SignUpIdentifierTable;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.dialogs.CoolBarDialog;
import ph.privivex.nce.messages.stickers.stickers.StickerDialog;
import ph.privivex.nce.moods.view.MoodsManager;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.myconnections.MyConnectionsDialog;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

/**
 * Main screen of the app. Much of its state lives in static fields so other classes can read it
 * through getInstance() without holding a reference to the activity.
 */
public class HalfPriceAndroidClientActivity extends NCEBaseActivity implements AppBarLayout.OnOffsetChangedListener, SearchView.OnQueryTextListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, SlidingUpPanelLayout.PanelSlideListener {

    /**
     * These statics belong to the process, not to one activity object. They keep their values when
     * the activity is recreated and are only reset where code assigns them.
     */
    public static int activeCount = 0;
    public static int pendingCount = 0;
    public static int currentTab;
    public static String[] pendingNumbers;

    public static boolean isSyncing = false;
    public static boolean isPaused = false;
    public static boolean isStarted = false;
    public static boolean isInitialized = false;
    public static boolean videoShareShown = false;
    public static boolean isLoggingOut = false;
    public static boolean needsRefresh = false;
    public static boolean isBannerLoaded = false;
    public static boolean isReturningFromCall = false;
    public static boolean isFirstLaunch = true;
    public static boolean isDialogShown = false;
    public static boolean isContactsLoaded = false;
    public static boolean isFragmentRestored = false;
    public static boolean isMessagesLoaded = false;
    public static boolean isProfileUpdated = false;
    public static boolean isNetworkChanged = false;
    public static boolean isTutorialShown = false;
    public static boolean isAnnouncementShown = false;
    public static boolean isCallPending = false;
    public static boolean isWaitingForSim = false;
    public static boolean isKeyboardShown = false;
    private static boolean isServiceBound = false;

    /**
     * MainPageAdapter reads this, so it must point at the live activity before the pager creates
     * its pages.
     */
    static HalfPriceAndroidClientActivity instance;
    private static Handler uiHandler;

    public String selectedNumber;
    public boolean isActivityVisible;
    EventBus eventBus;

    public FirebaseAnalytics firebaseAnalytics;
    LocalBroadcastManager localBroadcastManager;
    public PeopleManager peopleManager;
    public MessagesManager messagesManager;
    public MoreManager moreManager;
    public MoodsManager moodsManager;
    public FabButtonManager fabButtonManager;
    public NonSwipeableViewPager viewPager;
    public TextView titleText;
    public TextView subtitleText;
    public ImageView avatarImage;
    private View overlayView;
    private LinearLayout footerLayout;
    private ImageView footerImage;
    private TextView footerTitle;
    private TextView footerSubtitle;
    public AppBarLayout appBarLayout;
    public Toolbar toolbar;

    public ToolbarManager toolbarManager;

    public DialPadView dialPadView;
    public FrameLayout contentFrame;
    public BadgeTabLayout badgeTabLayout;
    public BottomBar bottomBar;
    NavigationView navigationView;
    public DrawerLayout drawerLayout;
    public ImageView bannerView;
    public ImageView backgroundImage;
    public LinearLayout headerLayout;
    public ImageView closeImage;
    public ActionBarDrawerToggle drawerToggle;
    public BadgeDrawerDrawable badgeDrawable;
    public GenericDialog genericDialog;
    public AvatarManager avatarManager;
    private static HalfPriceService sService = null;
    public SlidingUpPanelLayout slidingPanel;
    public NCEFavoritesDialog favoritesDialog;
    public MyConnectionsDialog myConnectionsDialog;

    public CoolBarDialog coolBarDialog;
    public CoolBarDialog coolBarDialogRight;
    public StickerDialog stickerDialog;

    public LinearLayout moreContainer;
    public int appBarOffset;
    public int appBarHeight;

    private CallbackManager callbackManager;
    private ShareDialog shareDialog;

    public FloatingActionButton composeButton;
    public NotificationManager notificationManager;
    private CountDownTimer connectionStatusTimer;

    /**
     * Re-runs the SIM check once the GSM signal strength is above zero and the SIM reports
     * SIM_STATE_READY. This way identifiers are read only after the SIM is usable.
     */
    class SimStateListener extends PhoneStateListener
    {
        private SimStateListener() {}

        @Override
        public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            if (signalStrength.getGsmSignalStrength() > 0
                    && ((TelephonyManager) VoopeeApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE)).getSimState() == TelephonyManager.SIM_STATE_READY) {
                HalfPriceAndroidClientActivity.this.checkSimState();
            }
        }
    }

    /**
     * Reloads banners whenever it receives a broadcast. The intent's action and extras are
     * ignored.
     */
    class BannerBroadcastReceiver extends BroadcastReceiver {
        private BannerBroadcastReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            HalfPriceAndroidClientActivity.this.loadBanners();
        }
    }

    /**
     * Static class that reaches the activity only through getInstance(). Page order and count
     * follow PagerEnum.values(), so reordering the enum reorders the tabs.
     */
    static class MainPageAdapter extends PagerAdapter {
        private MainPageAdapter() {}

        // Always POSITION_NONE so every page is rebuilt on notifyDataSetChanged()
        @Override
        public int getItemPosition(Object object) {
            return -2;
        }

        /**
         * Left empty because the pages are views owned by the activity layout. instantiateItem
         * never adds them to the container, so removing them here would take them out of the
         * layout.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {}

        @Override
        public int getCount() {
            return PagerEnum.values().length;
        }

        // Pages are views already in the activity layout, looked up by id
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int resId = PagerEnum.values()[position].getResId();
            return HalfPriceAndroidClientActivity.getInstance().findViewById(resId);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return PagerEnum.values()[position].getTitle();
        }
    }

    Uri contactUri;

    private final int defaultMode = 0;

    private final BannerBroadcastReceiver bannerReceiver = new BannerBroadcastReceiver();

    private MainPageAdapter mainPageAdapter;
    private BannerAsyncTask bannerTask;
    private Cursor cursor;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private AlertDialog alertDialog;
    private PrepareEverything prepareTask;
    private Constants.TRAVELLING_STATES travellingState;
    private Animation animation;
    private FrameLayout overlayFrame;

    private TextView emptyText;

    private LinearLayout pendingBar;
    LinearLayout peopleContainer;
    LinearLayout dialPadContainer;
    LinearLayout contactLayout;
    LinearLayout callLayout;
    private DialPadAddContactMaterialBottomSheet addContactBottomSheet;

    private Thread workerThread;
    private Bitmap avatarBitmap;
    private GenericDialog infoDialog;
    private Intent serviceIntent;
    private ServiceConnection serviceConnection;

    /**
     * Responds only to "halfprice_message_progress" broadcasts whose download extra is exactly
     * 100. A missing extra defaults to -1, so that broadcast is ignored. At 100 it offers the
     * downloaded video for sharing through the Facebook share dialog.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("halfprice_message_progress")){
                int download = intent.getIntExtra("download", -1);
                String fileName = intent.getStringExtra("fileName");

                if (download == 100 ){
                    try{
                        // If the dialog cannot show video content, or no file name came with the
                        // intent, the user gets a toast instead.
                        if (ShareDialog.canShow(ShareVideoContent.class) && fileName != null){
                            File f = new File(fileName);
                            Uri videoFileUri = Uri.fromFile(f);
                            ShareVideo v = new ShareVideo.Builder().setLocalUrl(videoFileUri).build();
                            ShareVideoContent vc = new ShareVideoContent.Builder()
                                    .setVideo(v).build();
                            // Makes the dialog fail on invalid share content rather than go on
                            // without it.
                            shareDialog.setShouldFailOnDataError(true);
                            shareDialog.show(vc);
                            // Set only after show() returns without throwing.
                            HalfPriceAndroidClientActivity.videoShareShown = true;
                        }else {Toast.makeText(VoopeeApplication.getAppContext(), StringUtils.getString(R.string.content_description_video_share_not_successfull), Toast.LENGTH_SHORT).show();
                        }

                        new StringBuilder("File Download Complete FileName : ").append(download).append(fileName);
                    }catch (FacebookDialogException e){
                        Toast.makeText(getInstance(), StringUtils.getString(R.string.content_description_video_share_not_successfull), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    public String contactNumber = null;

    public String contactName = null;
    public String avatarUrl = null;

    public String currentSubtitle = null;
    public Uri cameraUri = null;

    public Uri sharedUri = null;

    /**
     * Synchronized because the list may be touched from more than one thread. Iterating over it
     * still needs a synchronized block on the list.
     */
    public List<String> selectedRecipients = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Holds runtime permission names, not recipients.
     */
    public String[] recipientArray = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private SimStateListener simStateListener;

    public boolean finishing = false;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            new StringBuilder("Success ").append(result.getPostId());
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException error) {
            error.getLocalizedMessage();
        }
    };

    /**
     * -1 lies outside every page index.
     */
    private int previousPage = -1;
    private int messageBadgeCount = 0;
    private int callBadgeCount = 0;
    private int peopleBadgeCount = 0;
    public int friendRequestCount = 0;
    private int unreadCount = 0;
    /**
     * Both start at index 1, not 0.
     */
    public int selectedTab = 1;
    private int lastSelectedTab = 1;
    public int pendingCallCount = 0;
    private int animationDuration = 230;
    private String lastQuery = "";
    public String peopleQuery = "";
    public String messagesQuery = "";
    public String callsQuery = "";
    private String pendingMessage = "";
    private boolean isBannerShown = false;
    private boolean isPanelExpanded = false;
    private boolean isDrawerOpen = false;
    public boolean isSearching = false;
    private boolean isBackPressed = false;
    private long lastBackPressTime = 0L;
    private long lastRefreshTime = 0L;
    private String currentNumber = "";
    public Object pendingPayload = null;
    private SipManagerState sipState = SipManagerState.IDLE;

    /**
     * Wrapped in Runnables so these calls can be posted to a Handler.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            HalfPriceAndroidClientActivity.this.refreshViews();
        }
    };

    private Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            HalfPriceAndroidClientActivity.this.onGlobalLayout();
        }
    };

    // Stores the identifiers of the SIM in slot 0 for the signed-in account, unless already stored
    static void registerSimIdentifiers(HalfPriceAndroidClientActivity activity) {
        activity.checkSimState();
        // && binds tighter than ||, so this reads as isActive || (type != 3 && status == 1) ||
        // type != 4. Any registration type other than 4 passes by itself.
        if (CallScreenActivity.isActive
                || (Common.getInstance().getRegistrationType() != 3 && Common.getInstance().getRegistrationStatus() == 1
                || Common.getInstance().getRegistrationType() != 4)) {
            // These TelephonyManager identifier calls need the READ_PHONE_STATE permission.
            // Without it they throw SecurityException.
            TelephonyManager telephonyManager = (TelephonyManager) VoopeeApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String lineNumber = telephonyManager.getLine1Number();
                String subscriberId = telephonyManager.getSubscriberId();
                String simSerialNumber = telephonyManager.getSimSerialNumber();
                // On API 22 and above, the slot 0 subscription overrides the default-subscription
                // values read above. On older devices, or when slot 0 has no active subscription,
                // those defaults are kept.
                if (Build.VERSION.SDK_INT >= 22) {
                    SubscriptionInfo subscriptionInfo = SubscriptionManager.from(VoopeeApplication.getAppContext())
                            .getActiveSubscriptionInfoForSimSlotIndex(0);
                    if (subscriptionInfo != null) {
                        lineNumber = subscriptionInfo.getNumber();
                        int subscriptionId = subscriptionInfo.getSubscriptionId();
                        try {
                            // The per-subscription getSubscriberId(int) is not public API, so it
                            // is called by reflection. If the call fails, subscriberId keeps the
                            // value read before.
                            subscriberId = (String) Class.forName("android.telephony.TelephonyManager")
                                    .getMethod("getSubscriberId", int.class).invoke(telephonyManager, subscriptionId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The ICCID from the subscription replaces the SIM serial number.
                        simSerialNumber = subscriptionInfo.getIccId();
                    }
                }
                // Inserts only when a subscriber id was found, it is not stored yet and the
                // account number is not empty. Repeated calls therefore add no duplicate rows.
                if (subscriberId != null && !SignUpIdentifierTable.isRegistered(subscriberId) && !Common.getInstance().getAccountNumber().equals("")) {
                    SignUpIdentifierTable.insert(subscriberId, lineNumber, simSerialNumber, Common.getInstance().getAccountNumber());
                }
            }
        }
    }

    public static HalfPriceAndroidClientActivity getInstance() {
        return instance;
    }

    /**
     * Deletes the first default banner whose image URL contains the marker. It acts only when more
     * than one default banner exists, so a sole default banner is never removed.
     */
    private static void removeDefaultBanner() {
        Cursor bannerCursor = BannerTable.getBanners("default");

        if (bannerCursor != null){
            try {
                // getCount() is checked after moveToFirst(), so an empty cursor skips the loop.
                if (!bannerCursor.isClosed() && bannerCursor.moveToFirst() && bannerCursor.getCount() > 1){
                    // The loop visits at most getCount() rows and stops after the first match.
                    for (int i = 0; i < bannerCursor.getCount(); i++){
                        final String url = bannerCursor.getString(bannerCursor
                                .getColumnIndex("urlImage"));
                        if (url.contains("nce_a1_default_banner_xox_1")){
                            BannerTable.deleteBanner(url);
                            break;
                        } else {
                            bannerCursor.moveToNext();
                        }

                    }
                }

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                bannerCursor.close();
            }
        }
    }

    /**
     * Shared static Handler, the same one for every caller.
     */
    public static Handler getHandler() {
        return uiHandler;
    }
}
