/*
 * Runs the app's main screen: a drawer, a toolbar, a bottom bar and a pager that cannot be swiped.
 * The pager's four pages (contacts, dial pad, messages, moods) are views already in the layout,
 * and a More container sits over them. The lifecycle callbacks start and bind HalfPriceService,
 * restore the last page from Common and pass incoming intents (dial, share, SMS, mood and sign-up
 * notifications, My Info and top-up results) to the page managers. Navigation state is currentPage
 * plus the state fields of PeopleManager, MessagesManager, MoreManager and MoodsManager.
 * onBackPressed, onPrepareOptionsMenu, onGlobalLayout and the show*Page methods all switch on
 * these values, so a new state has to be handled in each of them. Many static fields, and the
 * static instance, are read by other screens and by the service. A rotating banner is read from
 * BannerTable by BannerAsyncTask and shown again through bannerRefreshTask.
 */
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
import android.os.CountDownTimer;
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
import ph.privivex.nce.managers.ContactsSearchOpenListener;
import ph.privivex.nce.managers.MoodsBadgeClickListener;
import ph.privivex.nce.managers.MorePageMenuItemClickListener;
import ph.privivex.nce.managers.AbroadStepMenuItemClickListener;
import ph.privivex.nce.managers.StopThisPersonMenuItemClickListener;
import ph.privivex.nce.managers.ContactsSearchCloseListener;
import ph.privivex.nce.managers.ContactsSearchExpandListener;
import ph.privivex.nce.managers.ActivityMenuItemClickListener;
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
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;
import com.obladex.mediachooser.activity.HomeScreenMediaChooser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rohitarya.glide.facedetection.transformation.core.GlideFaceDetector;
import com.privivex.rtp.util.NCEAudioManagerUtil;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import ph.privivex.nce.contacts.ContactPhotoLoader;
import ph.privivex.nce.contacts.MultiContactView_;
import ph.privivex.nce.contacts.NewGroupSaveActivity;
import ph.privivex.nce.messages.MessagesThreadView;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.moods.cache.EmojiCache;
import ph.privivex.nce.moods.cache.RichLinkCache;
import ph.privivex.nce.more.HelpAndTutorialsView;
import ph.privivex.nce.more.MoreView;
import ph.privivex.nce.more.NewsActivity;
import ph.privivex.nce.more.TransferView;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.AccountsUtils;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.ThemeUtils;
import android.app.ProgressDialog;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import ph.privivex.nce.background.TopUpPopUpMaterialDialog;
import ph.privivex.nce.callforward.CallForwardUtility;
import ph.privivex.nce.contacts.NewGroupFragment;
import ph.privivex.nce.messages.MessageThread;
import ph.privivex.nce.more.GreetingVoicemailFragment;
import ph.privivex.nce.more.MyInfoEdit;
import ph.privivex.nce.more.TopUpManagerFragment;
import ph.privivex.nce.more.minimize.WhenImAbroadTemp;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.topup.CreditCardView;
import ph.privivex.nce.topup.VoucherView;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.utils.SmsMmsUtils;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.bumptech.glide.Glide;
import ph.privivex.nce.background.NCEPresenceSync;
import ph.privivex.nce.call.dialogs.FindContactsDialog;
import ph.privivex.nce.contacts.ContactsProfileView;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.events.GeneralEvent;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.ContactModel;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import com.roughike.bottombar.BottomBarTab;
import me.leolin.shortcutbadger.ShortcutBadger;
import ph.privivex.nce.contacts.adapters.ContactCardAdapter;
import ph.privivex.nce.more.GreetingEdit;
import ph.privivex.nce.more.WebContent;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.moods.view.custom.ClickGuard;
import ph.privivex.nce.moods.view.fragment.MoodsGroupInfoFragment;
import ph.privivex.nce.utils.PhoneUtils;
import java.lang.reflect.Method;
import ph.privivex.nce.messages.emoticons.EmoticonParser;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.webservice.MyInfo;
import android.net.wifi.WifiManager;
import java.util.concurrent.ExecutionException;
import ph.privivex.commons.util.text.NullChecker;
import ph.privivex.nce.client.service.impl.NCECallServiceImpl;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.moods.event.MoodsNotificationEvent;
import ph.privivex.nce.moods.util.MoodsStringUtil;
import ph.privivex.nce.more.MinimizeMyPhoneBillManager;
import ph.privivex.nce.more.MyInfoFragment;
import android.app.ActivityManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.animation.AnimationUtils;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import ph.privivex.nce.events.RecentsEvent;
import ph.privivex.nce.moods.event.MoodsUploadEvent;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;
import ph.privivex.nce.more.dialogs.PopUpMaterialDialog;
import ph.privivex.nce.sip.SipManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import ph.privivex.nce.background.ReminderPopUpDialog;
import ph.privivex.nce.call.dialogs.RecentsDialog;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.prefs.AbstractPrefsPersistStrategy;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import ph.privivex.nce.client.service.impl.NCEPresenceServiceImpl;
import ph.privivex.nce.myconnections.ConfirmationMaterialDialog;

/**
 * Implements listeners that are registered on the activity itself: the app bar offset
 * (onOffsetChanged), the search box text, the banner click (setupBanner), and the sliding contact
 * panel (set in initViews). onGlobalLayout, the keyboard and main-view check, is also called
 * directly after most navigation changes, so it recomputes which bars show after every page or
 * state switch.
 */
public class HalfPriceAndroidClientActivity extends NCEBaseActivity implements AppBarLayout.OnOffsetChangedListener, SearchView.OnQueryTextListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, SlidingUpPanelLayout.PanelSlideListener {

    /**
     * Set on each service connection to the current volume of the music stream, read from the
     * service's AudioManager.
     */
    public static int activeCount = 0;
    public static int pendingCount = 0;
    public static int currentTab;
    public static String[] pendingNumbers;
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
     * Points to the activity that last passed the permission check in onResume. Static helpers,
     * the pager adapter, inner runnables and other screens reach the activity through it, so it
     * stays null until that first resume. onDestroy does not clear it, so it keeps pointing at the
     * destroyed activity until another instance resumes.
     */
    static HalfPriceAndroidClientActivity instance;
    /**
     * Created in onCreate on the main thread and returned by getHandler. It posts banner
     * refreshes, delayed back-press teardown of MMS previews, the splash polling in
     * PrepareEverything and the delayed finish from the drawer's exit item.
     */
    private static Handler uiHandler;

    public String selectedNumber;
    public static boolean isActivityVisible = false;
    EventBus eventBus;

    /**
     * Used by showMorePage to log show_web and show_edit_greetings when those More states are
     * reopened.
     */
    public FirebaseAnalytics firebaseAnalytics;
    /**
     * Assigned in onResume only once the startup permissions are held, which is also when
     * progressReceiver is registered on it. onPause unregisters through it when it is not null.
     */
    LocalBroadcastManager localBroadcastManager;
	/**
	 * managers of the main pages
	 */
	public PeopleManager peopleManager;
    /**
     * The page managers are created lazily by initViews or handleIntent once their container view
     * exists. onDestroy sets them to null, so any callback or posted runnable that fires after
     * destruction must check for null before using them.
     */
    public MessagesManager messagesManager;
    public MoreManager moreManager;
    public MoodsManager moodsManager;

    /* Managers */

    public FabButtonManager fabButtonManager;
    /**
     * Swipe paging is switched off in initViews, hideMainViews and showMainViews, so pages change
     * only through setCurrentItem calls from the show*Page methods and the tab listeners.
     */
    public NonSwipeableViewPager viewPager;
    public TextView titleText;
    public TextView subtitleText;
    public ImageView avatarImage;
    public View overlayView;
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
    /**
     * Created in initViews together with confirmDialog. isGenericDialogShowing checks it, and
     * onResume and handleIntent dismiss it before handling new work.
     */
    public GenericDialog genericDialog;
    public AvatarManager avatarManager;
    private static HalfPriceService sService = null;
    /**
     * Holds the contact sheet. The activity listens to its slide events, and toggleContactSheet
     * together with the onPanel* callbacks keeps isAnchored in step with its state.
     */
    public SlidingUpPanelLayout slidingPanel;
    public NCEFavoritesDialog favoritesDialog;
    public MyConnectionsDialog myConnectionsDialog;

    public CoolBarDialog coolBarDialog;
    public CoolBarDialog coolBarDialogRight;
    public StickerDialog stickerDialog;

    public LinearLayout moreContainer;
    public int appBarOffset;
    public int appBarHeight;
    /** The size of the app's screen, which lists scale their scroll positions to. */
    public final AppSize app = new AppSize();

    public static class AppSize {
        /**
         * Read once, from the system resources' display metrics, when the activity object is
         * built. The value is the whole display height, and because the field is final it does not
         * follow later rotations.
         */
        public final int height = Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    private CallbackManager callbackManager;
    private ShareDialog shareDialog;

    public FloatingActionButton composeButton;
    public NotificationManager notificationManager;
    /**
     * The three-second timer that shows the connection status strip. showConnectionStatus cancels
     * the old timer before it builds a new one, so only one timer runs at a time.
     */
    private CountDownTimer connectionStatusTimer;

    /**
     * Registered by checkSimState while the SIM exists but is not ready. When a signal update
     * arrives with a positive GSM strength and a SIM state, read fresh, that is ready, it calls
     * checkSimState again; that call stops listening and stores the SIM identifiers.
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
     * Registered in onCreate for the ph.privivex.nce.BANNER action and unregistered in onDestroy.
     * Each broadcast reloads the banner table, seeding it if empty, and restarts the banner task.
     */
    class BannerBroadcastReceiver extends BroadcastReceiver {
        private BannerBroadcastReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            HalfPriceAndroidClientActivity.this.loadBanners();
        }
    }

    /**
     * Serves the pager's pages straight from the activity layout through
     * getInstance().findViewById, so it needs instance to be set before the pager asks for its
     * first page. It never adds or removes views itself.
     */
    static class MainPageAdapter extends PagerAdapter {
        private MainPageAdapter() {}

        // Always POSITION_NONE so every page is rebuilt on notifyDataSetChanged()
        @Override
        public int getItemPosition(Object object) {
            return -2;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {}

        @Override
        public int getCount() {
            // Four pages, one per PagerEnum constant in declaration order: CONTACTS 0, PHONE 1,
            // MESSAGES 2, MOODS 3. The show*Page methods rely on this order when they call
            // setCurrentItem.
            return PagerEnum.values().length;
        }

        // Pages are views already in the activity layout, looked up by id
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The position indexes PagerEnum.values(); for example, position 2 gives MESSAGES and
            // looks up its messages_fragment id.
            int resId = PagerEnum.values()[position].getResId();
            return HalfPriceAndroidClientActivity.getInstance().findViewById(resId);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object instantiateItem returns is the page view itself, so identity decides
            // whether a view belongs to a page.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return PagerEnum.values()[position].getTitle();
        }
    }

    /**
     * The contact URI from the last profile VIEW intent; handleIntent queries it for the contact
     * id.
     */
    Uri contactUri;

    private final int defaultMode = 0;

    /**
     * Final and created with the activity, so onCreate can always register it and onDestroy
     * unregister it.
     */
    private final BannerBroadcastReceiver bannerReceiver = new BannerBroadcastReceiver();

    private MainPageAdapter mainPageAdapter;
    /**
     * The banner task that is running or last ran. reloadBanner replaces it, and onDestroy cancels
     * it with interruption.
     */
    private BannerAsyncTask bannerTask;
    private Cursor cursor;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private AlertDialog alertDialog;
    /**
     * The task that loads the initial data; startPrepareTask replaces it with a new one each time
     * it is called.
     */
    private PrepareEverything prepareTask;
    /**
     * Read from the intent's 'when travelling state' extra in handleIntent. The next
     * restoreLastState consumes it and restores nothing on that call, so handleIntent's travel
     * block can open the minimize screen itself.
     */
    private Constants.TRAVELLING_STATES travellingState;
    private Animation animation;
    private FrameLayout overlayFrame;

    private TextView emptyText;
    public LinearLayout pendingBar;
    /**
     * Container views that handleIntent looks up by id when it builds the managers.
     */
    LinearLayout peopleContainer;
    LinearLayout dialPadContainer;
    LinearLayout contactLayout;
    LinearLayout callLayout;
    /**
     * Built once by handleContactChange. Its dismiss listener clears the sheet's static shown flag
     * so it can be shown again.
     */
    private DialPadAddContactMaterialBottomSheet addContactBottomSheet;

    private Thread workerThread;
    /**
     * Written by the profile picture worker thread and read inside runnables posted to the UI
     * thread.
     */
    private Bitmap avatarBitmap;
    private GenericDialog infoDialog;
    private Intent serviceIntent;
    /**
     * Created in onCreate. onServiceConnected wires the service to the activity and runs the first
     * initViews and intent handling; bindHalfPriceService and unbindHalfPriceService pass it to
     * the platform.
     */
    private ServiceConnection serviceConnection;

    /**
     * Listens on the local broadcast manager between onResume, when the permissions are held, and
     * onPause. A 'download' extra of 100 together with a file name opens Facebook's share dialog
     * for that video file; any other progress value is ignored.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("halfprice_message_progress")){
                int download = intent.getIntExtra("download", -1);
                String fileName = intent.getStringExtra("fileName");

                // Only a completed download triggers a share. -1 is the default when the extra is
                // missing, so broadcasts without progress do nothing.
                if (download == 100 ){
                    try{
                        // The video is shared only when the share dialog can handle video content
                        // and a file name came with the broadcast; otherwise a toast says the
                        // share did not succeed.
                        if (ShareDialog.canShow(ShareVideoContent.class) && fileName != null){
                            File f = new File(fileName);
                            Uri videoFileUri = Uri.fromFile(f);
                            ShareVideo v = new ShareVideo.Builder().setLocalUrl(videoFileUri).build();
                            ShareVideoContent vc = new ShareVideoContent.Builder()
                                    .setVideo(v).build();
                            // Tells the share dialog to fail on bad content data instead of going
                            // on, so the outcome reaches shareCallback's onError.
                            shareDialog.setShouldFailOnDataError(true);
                            shareDialog.show(vc);
                            // A static flag that other screens can read to learn a video share
                            // dialog was opened.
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

    /**
     * A media JSON built by shareFromGallery, despite its name; refreshMessageState sends it to
     * recipient selection and clears it.
     */
    public String contactNumber = null;

    /**
     * Shared text from an ACTION_SEND intent; refreshMessageState opens recipient selection of
     * type 3 with it and clears it.
     */
    public String contactName = null;
    /**
     * When set, refreshMessageState opens recipient selection of type 4 with this value and then
     * clears it.
     */
    public String avatarUrl = null;

    public String currentSubtitle = null;
    /**
     * The URI shareFromGallery reads; handleSharedUri and shareFromGallery2 copy sharedUri into it
     * first.
     */
    public Uri cameraUri = null;

    /**
     * The stream of the last shared item. openMoodsPost passes it on as a SEND action so the post
     * screen starts with that media.
     */
    public Uri sharedUri = null;

    /**
     * Wrapped with Collections.synchronizedList, so single calls are thread-safe, but iterating
     * over it still needs a lock on the list itself.
     */
    public List<String> selectedRecipients = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Holds permission names (record audio and write external storage), not recipients.
     */
    public String[] recipientArray = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Created lazily by checkSimState and set to null in onDestroy.
     */
    private SimStateListener simStateListener;

    /**
     * True only while the app bar's vertical offset is 0, that is, fully expanded. onOffsetChanged
     * writes it; it does not follow whether the activity is finishing.
     */
    public boolean finishing = false;

    /**
     * Does nothing; it is set as the toolbar's click listener in both layouts.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * Registered with callbackManager in onCreate. onActivityResult passes every result to
     * callbackManager, which is how the share dialog's outcome reaches these methods.
     */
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

    private int previousPage = -1;
    private int messageBadgeCount = 0;
    private int callBadgeCount = 0;
    private int peopleBadgeCount = 0;
    public int friendRequestCount = 0;
    private int unreadCount = 0;
    /**
     * The tab chosen from the pager; starts at 1.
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
    public static boolean isDrawerOpen = false;
    public boolean isSearching = false;
    private boolean isBackPressed = false;
    private long lastBackPressTime = 0L;
    private long lastRefreshTime = 0L;
    private String currentNumber = "";
    public Object pendingPayload = null;
    /**
     * The last SIP state read from an intent's 'sip state' extra in handleIntent; starts as IDLE.
     */
    private SipManagerState sipState = SipManagerState.IDLE;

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
        // checkSimState runs first, so Common's stored SIM identity is filled in, or the signal
        // listener is armed, before the table insert below.
        activity.checkSimState();
        // && binds tighter than ||, so the block runs during an active call, when the registration
        // type is not 3 and the status is 1, or whenever the type is not 4. Example: type 4 with
        // status 0 and no call skips the block; type 3 always runs it, because 3 is not 4.
        if (CallScreenActivity.isActive
                || (Common.getInstance().getRegistrationType() != 3 && Common.getInstance().getRegistrationStatus() == 1
                || Common.getInstance().getRegistrationType() != 4)) {
            TelephonyManager telephonyManager = (TelephonyManager) VoopeeApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Only a ready SIM can report its number, subscriber id and serial number.
            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String lineNumber = telephonyManager.getLine1Number();
                String subscriberId = telephonyManager.getSubscriberId();
                String simSerialNumber = telephonyManager.getSimSerialNumber();
                // From API 22, the slot-0 subscription's number and ICC id replace the values read
                // above. The subscriber id for that subscription is read through reflection, and
                // if the call fails the value read above stays.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    SubscriptionInfo subscriptionInfo = SubscriptionManager.from(VoopeeApplication.getAppContext())
                            .getActiveSubscriptionInfoForSimSlotIndex(0);
                    if (subscriptionInfo != null) {
                        lineNumber = subscriptionInfo.getNumber();
                        int subscriptionId = subscriptionInfo.getSubscriptionId();
                        try {
                            subscriberId = (String) Class.forName("android.telephony.TelephonyManager")
                                    .getMethod("getSubscriberId", int.class).invoke(telephonyManager, subscriptionId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        simSerialNumber = subscriptionInfo.getIccId();
                    }
                }
                // Each subscriber id is inserted only once, and only while a non-empty account
                // number is stored. A null subscriber id, for example returned by the reflective
                // call, skips the insert.
                if (subscriberId != null && !SignUpIdentifierTable.isRegistered(subscriberId) && !Common.getInstance().getAccountNumber().equals("")) {
                    SignUpIdentifierTable.insert(subscriberId, lineNumber, simSerialNumber, Common.getInstance().getAccountNumber());
                }
            }
        }
    }

    /**
     * Null until the first onResume that passes the permission check.
     */
    public static HalfPriceAndroidClientActivity getInstance() {
        return instance;
    }

    /**
     * Deletes the first banner row whose image URL contains the bundled default banner's name, but
     * only while the table holds more than one row, so the default stays when it is the only
     * banner. The cursor is closed in finally, whatever happens.
     */
    private static void removeDefaultBanner() {
        Cursor bannerCursor = BannerTable.getBanners("default");

        if (bannerCursor != null){
            try {
                // moveToFirst puts the cursor on row 0 and the loop steps on with moveToNext.
                // Example with three rows and the default at row 1: row 0 is checked, the cursor
                // moves, row 1 matches, it is deleted and the loop stops.
                if (!bannerCursor.isClosed() && bannerCursor.moveToFirst() && bannerCursor.getCount() > 1){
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
     * The handler created on the main thread in onCreate; null before the first onCreate.
     */
    public static Handler getHandler() {
        return uiHandler;
    }
	/**
	 * Written only through setArguments.
	 */
	public static String[] arguments;
	/**
	 * flagI is set in onCreate and cleared in onDestroy. isSyncing keeps the shared fetchers open
	 * in onDestroy and holds back the splash layout. flagU makes finishActivity restart the
	 * service. exiting makes the contact insert result restore the last page. flagD forces the
	 * messages page in restoreLastState. flagF skips one toggleContactSheet call. flagG is set
	 * between onResume and onPause.
	 */
	public static boolean flagD = false, flagE = false,
			flagF = false, flagG = false, flagH = false, flagI = false,
			isSyncing = false, flagL = false, flagM = true,
			exiting = false, flagU = false, checkingPermission = false;
    /**
     * Set by onServiceConnected, or taken from SipManager in initViews, and cleared on disconnect.
     * It is static, so it outlives the activity that bound it.
     */
    private static HalfPriceService halfPriceService = null;
	/**
	 * The second dialog holder; isSecondaryDialogShowing reads it, and onResume and handleIntent
	 * dismiss it.
	 */
	private GenericDialog confirmDialog;
	private Intent nextIntent;
	/**
	 * Reopened by loadBanners and getBanner, each closing the cursor before it first. getBanner
	 * runs on the banner task's background thread, while BannerAsyncTask.onPostExecute reads the
	 * row count on the main thread.
	 */
	private Cursor bannerCursor;
	private SharedPreferences.Editor prefsEditor;
    /**
     * True while the contact sheet is expanded. toggleContactSheet, onPanelCollapsed and
     * onPanelExpanded keep it in step with the panel, and setHomeUpMode does nothing while it is
     * set.
     */
    public boolean isAnchored;
	/**
	 * Copied into callCounter in onPause.
	 */
	public int currentActivityState;
	/**
	 * Counts the resumes that got past the permission check. Only the first one runs the prepare
	 * task and starts and binds the service; later resumes only rebuild the views.
	 */
	public int resumeCount;
	public String searchQuery;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Window features have to be requested before any content is added, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);

		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// Unpauses the shared fetchers and caches that onDestroy paused and closed, so a recreated
		// activity can load images again.
		VoopeeApplication.emoticonFetcher.setPaused(false);
		VoopeeApplication.stickerFetcher.setPaused(false);
		VoopeeApplication.avatarFetcher.setPaused(false);
		VoopeeApplication.mmsPhotoFetcher.setPaused(false);
		EmojiCache.getInstance().setPaused(false);
		RichLinkCache.getInstance().setPaused(false);

		eventBus = EventBus.getDefault();
		// Checked first because EventBus throws when the same object registers twice.
		if (!eventBus.isRegistered(this)) eventBus.register(this);
		GlideFaceDetector.initialize(this);
		callbackManager = CallbackManager.Factory.create();
		// The share dialog reports to shareCallback through callbackManager, which
		// onActivityResult feeds.
		shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(callbackManager, shareCallback);
		getWindow().setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));

		// Checks the device account before any view is set up.
		AccountsUtils.checkAccount();

		// Created here so the handler is bound to the main thread's looper.
		uiHandler = new Handler();
		flagI = true;

		// Built on every onCreate, before the first bind in onResume uses it.
		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The binder is cast to HalfPriceService's own binder class, which only works
				// while the service runs in this process.
				halfPriceService = ((HalfPriceService.HalfPriceServiceBinder) service)
						.getService();

				initializeEmoticonMap();
				// The service keeps a reference to this activity so it can call back into the
				// screen.
				halfPriceService.activity = HalfPriceAndroidClientActivity.this;

				String welcomeSmsSenderFromPreferences = Common.getInstance().prefs
						.getString("welcomeSmsAddr", "");
				String welcomeSmsFromPreferences = Common.getInstance().prefs
						.getString("welcomeSms", "");

				// A stored welcome SMS is delivered once through doMessageReceived, and both of
				// its preferences are cleared. Only when there is none is a stored change-SIM SMS
				// delivered, also once and also cleared. Each needs both a non-empty text and a
				// non-empty sender.
				if (!"".equals(welcomeSmsFromPreferences) && !"".equals(welcomeSmsSenderFromPreferences)) {
					halfPriceService.doMessageReceived(welcomeSmsSenderFromPreferences, welcomeSmsFromPreferences, true, 0L, null, null);
					Common.getInstance().setWelcomeSmsAddress("");
					Common.getInstance().setWelcomeSms("");
				} else if (!"".equals(Common.getInstance().prefs.getString(
						"pref_change_sim_sms", ""))
						&& !"".equals(Common.getInstance().prefs.getString(
								"pref_change_sim_sms_address", ""))) {
					halfPriceService.onMessageReceived(Common.getInstance().prefs.getString("pref_change_sim_sms_address", ""),
							Common.getInstance().prefs.getString("pref_change_sim_sms", ""));
					Common.getInstance().setChangeSimSms("");
					Common.getInstance().setChangeSimSmsAddress("");
				}

				// The pending SMS is delivered on every connection while both values are set; this
				// block does not clear them.
				String smsSenderFromPreferences = Common.getInstance().getPendingSmsAddress();
				String smsFromPreferences = Common.getInstance().getPendingSms();

				if (!"".equals(smsFromPreferences) && !"".equals(smsSenderFromPreferences)) {
					halfPriceService.onMessageReceived(smsSenderFromPreferences, smsFromPreferences);
				}

				activeCount = halfPriceService.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);

				// initViews builds views only while contentFrame is null, so running it here and
				// again in onResume builds them once. Later calls only refresh badges, banners and
				// the restored page.
				initViews();

				if (getIntent() != null) {
					// A 'sharedURI' extra takes the share path (shareFromGallery and then the
					// messages page); any other intent is handled like a new intent.
					sharedUri = getIntent().getExtras() != null ? (Uri)getIntent().getExtras().get("sharedURI") : null;

					new StringBuilder().append("Halfprice sharedURI :: ").append(sharedUri);

					if (getIntent().getExtras() != null && sharedUri != null) {
						handleSharedUri();
					} else {
						handleIntent(getIntent());
					}
				}

				// Lets the service refresh its notification now that the activity is wired to it.
				halfPriceService.postNotificationUpdate();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// A running connection-update task is cancelled with interruption before the
				// service reference is dropped.
				if (halfPriceService.updateConnections != null) {
					halfPriceService.updateConnections.cancel(true);
				}
				halfPriceService = null;
			}
		};
		// The theme has to be applied before setContentView inflates the layout.
		ThemeUtils.applyTheme((Activity) this);

		// While the first message sync is due (messageSyncEnabled and not isSyncing), the
		// full-screen our_universe_view layout shows without a toolbar or drawer, and
		// PrepareEverything.checkSplashStatus later swaps in activity_main. In every other case
		// the regular layout, toolbar and drawer are set up now.
		if (!isSyncing && VoopeeApplication.messageSyncEnabled) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().getDecorView().setSystemUiVisibility(4);
			}
			setContentView(R.layout.our_universe_view);
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().getDecorView().setSystemUiVisibility(0);
			}
			setContentView(R.layout.disable_our_universe_view);

			appBarLayout = (AppBarLayout) findViewById(R.id.main_activity_app_bar_layout);
			toolbar = (Toolbar) findViewById(R.id.main_activity_toolbar);
			if (toolbar != null) {
				toolbar.showOverflowMenu();
				toolbar.setOnClickListener(clickListener);
				setSupportActionBar(toolbar);
			}

			if (appBarLayout != null) {
				appBarLayout.addOnOffsetChangedListener(this);
			}

			initDrawer();

		}
		// Resets the audio mode unless a call screen is active, so the audio routing of a running
		// call is left alone.
		if (!CallScreenActivity.isActive) {
			NCEAudioManagerUtil.setAudioMode(0);
		}

		// Paired with the unregisterReceiver in onDestroy.
		registerReceiver(bannerReceiver, new IntentFilter("ph.privivex.nce.BANNER"));

		// A changed SIM with change status 1 gives loading state 0 and resets contact sync;
		// onResume then sends the user to sign-up. Otherwise, SIM state 4, or SIM state 3 without
		// change option 1, also gives 0, and every other case gives loading state 9.
		if (Common.getInstance().isSimChanged()
				&& Common.getInstance().getSimChangeStatus() == 1) {
			Common.getInstance().setLoadingState(
					0);
			ContactManager.resetSync();

		} else {
			new StringBuilder().append("Initial Loading:: getSimState:: START onCreate ").append(Common.getInstance().getSimState());
			new StringBuilder().append("Initial Loading:: getChangeSimOption:: START onCreate ").append(Common.getInstance().getChangeSimOption());

			if ((Common.getInstance().getSimState() == 3) && (Common.getInstance().getChangeSimOption() != 1)
					|| (Common.getInstance().getSimState() == 4)) {

				Common.getInstance().setLoadingState(
						0);
			} else {
				Common.getInstance().setLoadingState(
						9);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		flagH = false;

		// Contacts are synced on every start, but only while the contacts permission is held.
		if (PermissionUtils.hasPermissions(this, android.Manifest.permission.READ_CONTACTS)) {
			ContactManager.getInstance().syncContacts();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		flagG = true;

		// Without the phone, contacts and storage permissions, the request is the only work done
		// here. The receiver, instance, service and views wait for a later resume, and
		// onActivityResult with request 112 runs the prepare task once the permissions are
		// granted.
		if (!PermissionUtils.hasPermissions(this, PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS)) {
			PermissionUtils.requestMultiplePermissions(this, StringUtils.getString(R.string.permission_description_sign_up_not_enabled_prompt), 112, 112,
					PermissionUtils.VIEW_SIGN_UP_CONTACTS, PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS);
		}
		else {
			localBroadcastManager = LocalBroadcastManager.getInstance(this);

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("halfprice_message_progress");
			// Registered here and unregistered in onPause, so video progress is handled only while
			// the screen is in front.
			localBroadcastManager.registerReceiver(progressReceiver, intentFilter);

			new StringBuilder().append("checkingPermission:: ").append(checkingPermission);
			try {
				if (isGenericDialogShowing()) {
					genericDialog.dismiss();
				}
				if (isSecondaryDialogShowing()) {
					confirmDialog.dismiss();
				}
			} catch (NullPointerException e) {
				// a dialog may not have been created yet
			}
			// Lets the application reset its presence state when it has gone stale.
			VoopeeApplication.resetPresenceIfStale();

			VoopeeApplication.emoticonFetcher.setPaused(false);
			VoopeeApplication.stickerFetcher.setPaused(false);
			VoopeeApplication.mmsPhotoFetcher.setPaused(false);
			VoopeeApplication.avatarFetcher.setPaused(false);

			supportInvalidateOptionsMenu();
			// Counted only past the permission check, so the first counted resume may come after
			// several resumes spent asking for permissions.
			resumeCount++;

			new StringBuilder().append("current activity state == ").append(currentActivityState);

			// This screen, not the call screen, is now in front.
			CallScreenActivity.isVisible = false;
			// Set only after the permission check passes, so a first resume without permissions
			// leaves getInstance() null.
			instance = this;

			// Outside a call, a changed SIM with status 1, or the SIM-state rule used in onCreate,
			// opens SignUpActivity as a new task and finishes this activity. During a call that
			// check is skipped and only the first-resume setup and initViews run.
			if (!CallScreenActivity.isActive) {
				if (Common.getInstance().isSimChanged()
						&& Common.getInstance().getSimChangeStatus() == 1) {
					Common.getInstance().setLoadingState(0);
					ContactManager.resetSync();

					nextIntent = new Intent(this, SignUpActivity.class);
					nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(nextIntent);
					finish();
				} else {
					new StringBuilder().append("Initial Loading:: getChangeSimOption:: START ").append(Common.getInstance().getChangeSimOption());
					new StringBuilder().append("Initial Loading:: getSimState:: START ").append(Common.getInstance().getSimState());

					if ((Common.getInstance().getSimState() == 3)
							&& (Common.getInstance().getChangeSimOption() != 1)
							|| (Common.getInstance().getSimState() == 4)) {

						nextIntent = new Intent(this, SignUpActivity.class);
						nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(nextIntent);
						finish();
					} else {
						Common.getInstance().setLoadingState(9);

						if (resumeCount == 1) {
							if (!isSyncing && VoopeeApplication.messageSyncEnabled) {
								// The prepare task runs only while the first message sync is due,
								// the same test onCreate used to pick the splash layout.
								startPrepareTask();
							}

							nextIntent = getIntent();

							startHalfPriceService();
							// The service is started before it is bound, so it keeps running after
							// unbindHalfPriceService.
							bindHalfPriceService();
						}

						initViews();
					}
				}
			} else {
				if (resumeCount == 1) {
					if (!isSyncing && VoopeeApplication.messageSyncEnabled) {
						startPrepareTask();
					}

					nextIntent = getIntent();

					startHalfPriceService();
					bindHalfPriceService();
				}

				initViews();
			}
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onPause() {
		super.onPause();

		if (localBroadcastManager != null) {
			// Undoes the registration made in onResume.
			localBroadcastManager.unregisterReceiver(progressReceiver);
		}

		// Saves the page and manager states into Common so restoreLastState can bring them back on
		// the next launch or intent.
		saveLastState();
		flagG = false;
		CallScreenActivity.isVisible = false;

		// Copies currentActivityState into callCounter, except that the value 2 is stored as 0.
		if ((callCounter = currentActivityState) == 2) {
			callCounter = 0;
		}

		if (!CallScreenActivity.isActive) {
			// isSearching is the bound-service flag that bindHalfPriceService sets. While the
			// service is bound and no call screen is active, the speakerphone is switched off when
			// the screen leaves the front.
			if (isSearching && halfPriceService != null) {
				if (halfPriceService != null && halfPriceService.getAudioManager() != null) {
					halfPriceService.getAudioManager().setSpeakerphoneOn(false);
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		new StringBuilder().append("onStop :: ").append(HomeScreenMediaChooser.isActive);
		if (instance != null) {
			Common.getInstance();
			// Preferences are written while the activity is stopped, as long as an instance
			// exists.
			Common.savePreferences(instance);
		}
		if (!HomeScreenMediaChooser.isActive) {
			// The media chooser keeps BitmapUtils' loading flag while it is active; otherwise
			// stopping clears it.
			BitmapUtils.isLoading = false;
		}
	}

	@Override
	protected void onDestroy() {
		flagI = false;
		// Clears the static list positions and scroll offsets that other screens keep, so a new
		// activity starts their lists from the top.
		MultiContactView_.clearPeopleAdapter();
		MultiContactView_.resetAllPosition();
		MultiContactView_.resetVoopeePosition();
		MessagesThreadView.resetFirstVisiblePosition();
		MessagesThreadView.resetFirstVisibleOffset();
		NewGroupSaveActivity.resetListPosition();
		HelpAndTutorialsView.resetScrollPosition();
		MoreView.resetMenuIndex();
		NewsActivity.resetScrollPosition();
		// While a sync runs (isSyncing), the shared fetchers, caches and face detector stay open
		// for it; otherwise they are paused and closed here and reopened by the next onCreate.
		if (!isSyncing) {
			VoopeeApplication.emoticonFetcher.setPaused(true);
			VoopeeApplication.emoticonFetcher.close();
			VoopeeApplication.stickerFetcher.setPaused(true);
			VoopeeApplication.stickerFetcher.close();
			VoopeeApplication.avatarFetcher.setPaused(true);
			VoopeeApplication.avatarFetcher.close();
			VoopeeApplication.mmsPhotoFetcher.setPaused(true);
			VoopeeApplication.mmsPhotoFetcher.close();
			EmojiCache.getInstance().setPaused(true);
			RichLinkCache.getInstance().setPaused(true);
			GlideFaceDetector.releaseDetector();
		}
		// The image loader is stopped only if it was initialised, because its cache calls need an
		// initialised instance.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().stop();
		}
		if (ContactPhotoLoader.getInstance() != null) {
			ContactPhotoLoader.getInstance().stop();
		}
		simStateListener = null;
		mainPageAdapter = null;
		flagD = false;
		flagE = false;

		if (coolBarDialogRight != null) {
			coolBarDialogRight.dismiss();
			coolBarDialogRight = null;
		}
		if (coolBarDialog != null) {
			coolBarDialog.dismiss();
			coolBarDialog = null;
		}

		if (alertDialog != null) {
			alertDialog.dismiss();
		}

		if (bannerTask != null) {
			bannerTask.cancel(true);
		}
		// Removes a banner refresh already posted, so it cannot fire after the activity is
		// destroyed.
		uiHandler.removeCallbacks(bannerRefreshTask);

		if (bannerCursor != null) {
			bannerCursor.close();
		}

		bannerCursor = null;

		if (messagesManager != null && messagesManager.smsDetailsView != null) {
			messagesManager.smsDetailsView.messageThread = null;
		}

		// No conversation or contact counts as open once the activity is gone.
		Common.getInstance().setOpenedThreadId("");
		Common.getInstance().setOpenedContactNumber("");
		// The saved transfer amount goes back to 0 and the recipient name is emptied.
		Prefs.putString2(TransferView.amountKey, "0");
		Prefs.putString2(TransferView.recipientNameKey, "");
		if (myConnectionsDialog != null) {
			// abortBroadcast is only allowed for ordered broadcasts, so that is checked first.
			// unregisterReceiver throws when the receiver is not registered, which the catch logs.
			if (myConnectionsDialog.wifiReceiver.isOrderedBroadcast()) {
				myConnectionsDialog.wifiReceiver.abortBroadcast();
			}
			try {
				unregisterReceiver(myConnectionsDialog.wifiReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (bannerReceiver != null) {
			unregisterReceiver(bannerReceiver);
		}
		eventBus.unregister(this);
		// The managers are dropped so posted runnables and static references do not keep them
		// alive.
		peopleManager = null;
		dialPadView = null;
		messagesManager = null;
		moodsManager = null;
		moreManager = null;

		SMSDetailsView.lastGroupId = null;
		SMSDetailsView.contactMappings = null;

		// Unbinding can throw when the service was never bound or the connection is missing; both
		// cases are logged.
		try {
			unbindHalfPriceService();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

    /* Variables */
    public static int activeState = 0;
    /**
     * Written in onPause from currentActivityState.
     */
    public static int callCounter = 0;
    public static boolean isRestarting = false;
    public static boolean isLaunchedFromNotification = false;
    public static boolean isCallInProgress = false;
    public static boolean isRefreshPending = false;
    public static boolean isShareFromGallery = false;
    public static boolean isShareIntent = false;
    public static boolean isDialogShowing = false;
    public static boolean isMoodsLoaded = false;
    public static boolean isBadgeShown = false;
    public static boolean isSearchOpen = false;
    public static boolean isPreviewOpen = false;
    public static boolean isLoginShown = false;
    /**
     * Copies of the manager states taken at the start of the matching branch of onBackPressed.
     */
    private int contactsState;
    public int messagesState;
    private int moreState;

    /**
     * The page shown: 1 contacts, 2 dial pad, 3 messages, 4 moods, 5 More. For pages 1 to 4 the
     * pager index is one less (showContactsPage selects item 0, showMoodsPage item 3); More has no
     * pager page.
     */
    public int currentPage;
    /**
     * Set while the bar marks the page the pager moved to (MainPageChangeListener).
     */
    boolean barFollowsPager;
    public int sessionState;
    /**
     * The contact id the profile screens open. handleIntent, handleContactChange and the
     * pick-contact result (request 10) write it; editContact and the delayed open in
     * restoreLastState read it.
     */
    public String contactId;

    /**
     * Back navigation depends on the current page and on the state of that page's manager.
     */
    @Override
    public void onBackPressed() {
        MessageThread thread = null;
        // Before initViews has set contentFrame, a back press does nothing at all.
        if (contentFrame != null) {
            new StringBuilder("onBackPressed --> HalfPriceAndroidClientActivity :: state :: ").append(currentPage);
            Common.getInstance();
            // Common is reset for this activity and the menu rebuilt before the press is routed.
            Common.resetActivity(this);
            supportInvalidateOptionsMenu();
            // An open drawer only closes; nothing else happens on that press.
            if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawers();
            } else if (currentPage == 4 && moodsManager != null) {
                moodsManager.closeMoodDetails();
                onGlobalLayout();
            } else {
                switch (currentPage) {
                    case 1: {
                        new StringBuilder("onBackPressed isAnchored :: ").append(isAnchored);
                        // An anchored contact sheet is collapsed first, with the contacts state
                        // set back to 1, before any other contacts navigation.
                        if (isAnchored) {
                            peopleManager.state = 1;
                            toggleContactSheet();
                            onGlobalLayout();
                            return;
                        }
                        contactsState = peopleManager.state;
                        new StringBuilder("onBackPressed --> HalfPriceAndroidClientActivity :: Contacts state :: ")
                                .append(contactsState);
                        // On contacts, state 1 (the list) and any unknown state finish the
                        // activity; state 3 returns to the screen the details came from.
                        switch (contactsState) {
                            case 1:
                                finishActivity();
                                return;

                            case 3: {
                                // The details fragment's mode tells where it was opened from: 3
                                // returns to messages, 4 to moods, and anything else to the
                                // contact list.
                                if (peopleManager.detailsFragment != null && peopleManager.detailsFragment.mode == 3) {
                                    new StringBuilder("mesasas.... ").append(messagesManager.state);
                                    showMessagesPage();
                                } else if (peopleManager.detailsFragment != null && peopleManager.detailsFragment.mode == 4) {
                                    resetNavigation();
                                    showMoodsPage();
                                } else {
                                    currentPage = 1;
                                    peopleManager.showContactList();
                                }

                                // Unless the messages state is 9 or 10, the details are shown
                                // again for contactId just before the fragment is removed below.
                                if (messagesManager.state != 9 && messagesManager.state != 10) {
                                    instance.peopleManager.showContactDetails(contactId);
                                }

                                peopleManager.state = 1;
                                new StringBuilder("onBackPressed --> PeopleManager.STATE_CONTACT_DETAILS :: messages state :: ")
                                        .append(messagesManager.state);
                                PeopleManager manager = this.peopleManager;
                                // The removal uses commitAllowingStateLoss so it also works after
                                // the activity state has been saved. Both the commit and the whole
                                // transaction are wrapped, and failures are only logged.
                                try {
                                    if (!manager.activity.isFinishing()) {
                                        FragmentTransaction fTransaction = manager.activity.getSupportFragmentManager()
                                                .beginTransaction();
                                        if (manager.detailsFragment != null) {
                                            fTransaction.remove(manager.detailsFragment);
                                            manager.detailsFragment = null;
                                        }
                                        try {
                                            fTransaction.commitAllowingStateLoss();
                                        } catch (IllegalStateException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The details reshown above are removed with it: the sheet they
                                // expanded collapses, or the next tap on the list only collapses it.
                                if (isAnchored) {
                                    toggleContactSheet();
                                }
                                onGlobalLayout();
                                return;
                            }

                            default:
                                finishActivity();
                                return;
                        }
                    }

                    case 2:
                        finishActivity();
                        return;

                    case 3: {
                        // The messages state at the time of the press picks the step; every path
                        // here ends with onGlobalLayout.
                        messagesState = messagesManager.state;
                        // Unlocks the toolbar so the next screen can set its own.
                        ToolbarManager.isLocked = false;
                        new StringBuilder("onBackPressed --> HalfPriceAndroidClientActivity :: Messages state :: ")
                                .append(messagesState);
                        switch (messagesState) {
                            // On the thread list, a room change only clears the draft. A top-up
                            // pop-up that just closed sets state 1 again and clears its flag. Only
                            // when neither applies does the press finish the activity.
                            case 1:
                                if (SMSDetailsView.isRoomChanging) {
                                    messagesManager.smsDetailsView.clearDraftMessage();
                                    break;
                                }
                                if (TopUpPopUpMaterialDialog.closed) {
                                    messagesManager.setState(1);
                                    TopUpPopUpMaterialDialog.closed = false;
                                    break;
                                }
                                finishActivity();
                                break;

                            // Conversation states 2, 4, 7, 15 and 16 peel off one layer per press,
                            // in this order: the MMS preview, the anchored contact sheet,
                            // selection mode. Only when none of these is open does the press clear
                            // the selection and draft and go back to the thread list (state 1).
                            case 2:
                            case 4:
                            case 7:
                            case 15:
                            case 16:
                                if (messagesManager.smsDetailsView.mmsPreviewFragment != null) {
                                    if (messagesManager.smsDetailsView.mmsPreviewFragment.displayMode == 1) {
                                        messagesManager.smsDetailsView.mmsPreviewFragment.displayMode = 0;
                                    }

                                    messagesManager.smsDetailsView.mmsPreviewFragment.hide();
                                    // A preview that is still sending is hidden but kept so the
                                    // send can finish; only an idle preview is removed and
                                    // released.
                                    if (!messagesManager.smsDetailsView.mmsPreviewFragment.isSending()) {
                                        messagesManager.smsDetailsView.mmsPreviewFragment.removeFragment();
                                        messagesManager.smsDetailsView.mmsPreviewFragment = null;
                                        refreshToolbar();
                                    }
                                    break;
                                }
                                if (isAnchored) {
                                    toggleContactSheet();
                                    refreshToolbar();
                                    break;
                                }
                                if (SMSDetailsView.isInSelectionMode) {
                                    messagesManager.smsDetailsView.exitSelectionMode();
                                    break;
                                }
                                messagesManager.clearSelection();
                                MessagesManager.resetDraft();
                                messagesManager.setState(1);
                                break;

                            case 8: {
                                new StringBuilder("getMessageRecipientSelection().getMessageRecipientType():: ")
                                        .append(messagesManager.recipientSelection.messageRecipientType);
                                // Runs for recipient type 1.
                                if (messagesManager.recipientSelection.messageRecipientType == 1
                                        && messagesManager.recipientSelection.messageRecipientType != 2) {
                                    // With a preview open, the press removes it and cancels the
                                    // media, and the recipient screen stays. During a gallery
                                    // share the preview is removed without hiding it first.
                                    if (messagesManager.recipientSelection.mmsPreviewFragment != null) {
                                        new StringBuilder("getMmsFragment():: ")
                                                .append(messagesManager.recipientSelection.mmsPreviewFragment != null);
                                        if (messagesManager.recipientSelection.mmsPreviewFragment.displayMode == 1) {
                                            messagesManager.recipientSelection.mmsPreviewFragment.displayMode = 0;
                                        }
                                        if (!isShareFromGallery)
                                            messagesManager.recipientSelection.mmsPreviewFragment.hide();

                                        if (messagesManager.recipientSelection.mmsPreviewFragment != null)
                                            messagesManager.recipientSelection.mmsPreviewFragment.removeFragment();

                                        messagesManager.recipientSelection.mmsPreviewFragment = null;
                                        messagesManager.recipientSelection.onMediaCancelled();
                                        if (NceAppSettings.Notifications.isEnabled()) {
                                        }
                                        break;
                                    }
                                    // Without a preview, the press returns to the conversation
                                    // held by smsDetailsView (state 2), or to the thread list when
                                    // there is none or loading fails.
                                    SMSDetailsView.isMmsOpened = false;
                                    try {
                                        MessageThread selectedThread;
                                        if (messagesManager.smsDetailsView != null) {
                                            selectedThread = messagesManager.smsDetailsView.messageThread;
                                        } else {
                                            selectedThread = null;
                                        }
                                        new StringBuilder("selectedThread:: ").append(selectedThread);
                                        if (selectedThread == null) {
                                            messagesManager.setState(1);
                                            return;
                                        }
                                        String strRecipients = selectedThread.recipients;
                                        String threadID = selectedThread.groupId;
                                        CharSequence displayName = selectedThread.displayName;
                                        String loadDraftStr = selectedThread.draftText;
                                        boolean isGroup = !TextUtils.isEmpty(threadID);

                                        messagesManager.state = 2;
                                        messagesManager.loadThread(selectedThread, true);
                                        if (!isGroup)
                                            selectedThread.isGroup = false;
                                        break;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        messagesManager.setState(1);
                                        break;
                                    }
                                }
                                new StringBuilder("isShareFromGallery :: ").append(isShareFromGallery);
                                new StringBuilder("VoopeeApplication.isFirstMessageSync() :: ")
                                        .append(VoopeeApplication.isFirstMessageSync());
                                // A gallery share finishes the activity. Outside the first message
                                // sync, currentPage is set to contacts first, so finishActivity
                                // saves contacts as the page to reopen.
                                if (isShareFromGallery) {
                                    if (!VoopeeApplication.isFirstMessageSync()) {
                                        currentPage = 1;
                                    }
                                    finishActivity();
                                }
                                // Recipient type 5 comes from sharing a contact.
                                // shareContactDetails holds NUL-separated fields: field 2 is a
                                // comma-separated list of numbers and field 3 is what
                                // showContactDetails receives.
                                if (messagesManager.recipientSelection.messageRecipientType == 5) {
                                    String recipients = messagesManager.recipientSelection.shareContactDetails;
                                    new StringBuilder("fromstate :: ").append(peopleManager.fromState);
                                    // A single shared number returns to the details of that
                                    // contact on the page fromState names: 3 messages, 4 moods,
                                    // anything else contacts. Example: fields a, b, 111,222 and c
                                    // give two numbers in field 2, so this branch is skipped and
                                    // the contacts page shows instead.
                                    if (peopleManager.state != 3 && !TextUtils.isEmpty(recipients)
                                            && recipients.split("\0")[2].split(",").length == 1) {
                                        // The messages state saved before the share is restored.
                                        messagesManager.state = peopleManager.previousMessagesState;
                                        if (peopleManager.fromState != 1 && peopleManager.fromState != 0) {
                                            if (peopleManager.fromState == 3) {
                                                showMessagesPage();
                                            } else if (peopleManager.fromState == 4) {
                                                resetNavigation();
                                                showMoodsPage();
                                            } else {
                                                setHomeUpMode(true);
                                                showMainViews(false);
                                                showContactsPage();
                                                messagesManager.state = peopleManager.previousMessagesState;
                                            }
                                        } else {
                                            setHomeUpMode(true);
                                            showMainViews(false);
                                            showContactsPage();
                                            messagesManager.state = instance.peopleManager.previousMessagesState;
                                            instance.currentPage = 1;
                                        }
                                        peopleManager.showContactDetails(recipients.split("\0")[3]);
                                        break;
                                    }
                                    setHomeUpMode(true);
                                    showMainViews(false);
                                    showContactsPage();
                                    messagesManager.state = peopleManager.previousMessagesState;
                                    break;
                                }
                                if (messagesManager.recipientSelection.messageRecipientType == 6) {
                                    // Type 6 goes back to the new-group screen.
                                    instance.messagesManager.showNewGroupFragment();
                                    break;
                                }
                                if (messagesManager.recipientSelection.messageRecipientType == 8) {
                                    // Type 8 came from the moods page: the recipient fragment is
                                    // removed and the moods page shows again.
                                    hidePendingBar();
                                    messagesManager.state = 1;
                                    messagesManager.removeRecipientFragment();
                                    showMoodsPage();
                                    break;
                                }
                                // For other recipient types, an open preview is dropped first
                                // (kept while it is still sending); otherwise the press returns to
                                // the thread list.
                                if (messagesManager.recipientSelection.mmsPreviewFragment != null) {
                                    if (messagesManager.recipientSelection.mmsPreviewFragment.displayMode == 1) {
                                        messagesManager.recipientSelection.mmsPreviewFragment.displayMode = 0;
                                    }

                                    if (!isShareFromGallery)
                                        messagesManager.recipientSelection.mmsPreviewFragment.hide();

                                    if (!messagesManager.recipientSelection.mmsPreviewFragment.isSending()) {
                                        messagesManager.recipientSelection.mmsPreviewFragment.removeFragment();
                                        messagesManager.recipientSelection.mmsPreviewFragment = null;
                                        messagesManager.recipientSelection.onMediaCancelled();
                                    }
                                    break;
                                }
                                messagesManager.setState(1);
                                break;
                            }

                            case 9:
                            case 10:
                                // States 9 and 10 come from forwarding or the group screens. An
                                // anchored sheet collapses first, with the toolbar rebuilt.
                                if (isAnchored) {
                                    peopleManager.state = 1;
                                    toggleContactSheet();
                                    toolbarManager.updateToolbar("HalfPriceAndroidClientActivity", (Menu) null);
                                    onGlobalLayout();
                                    return;
                                }
                                // A forward to several recipients (separated by ';') marks the
                                // original thread read and reloads it. A forward to one recipient
                                // opens that recipient's thread instead. Either way the forward
                                // list and the forwarding flag are cleared.
                                if (!messagesManager.smsDetailsView.forwardRecipients.equals("")
                                        && messagesManager.smsDetailsView.forwardRecipients.contains(";")) {
                                    SmsMmsUtils.markThreadAsRead(messagesManager.smsDetailsView.messageThread.groupId);
                                    if (messagesManager.smsDetailsView.messageThread.isGroup)
                                        messagesManager.smsDetailsView.messageThread.title = messagesManager.smsDetailsView.messageThread.title;
                                    messagesManager.loadThread(messagesManager.smsDetailsView.messageThread, true);
                                    messagesManager.smsDetailsView.forwardRecipients = "";
                                    SMSDetailsView.isForwarding = false;
                                    break;
                                }
                                if (!messagesManager.smsDetailsView.forwardRecipients.equals("")) {
                                    messagesManager.openThread(messagesManager.smsDetailsView.forwardRecipients, false);
                                    SMSDetailsView.isForwarding = false;
                                    messagesManager.smsDetailsView.forwardRecipients = "";
                                    break;
                                }

                                // Without a pending forward, the new-group draft held in
                                // NewGroupFragment's static fields and its temporary image file
                                // are thrown away before the conversation shows again.
                                NewGroupFragment.mGroupName = null;
                                NewGroupFragment.hasChanges = false;
                                NewGroupFragment.resultReceived = false;
                                NewGroupFragment.uploadPhoto = false;
                                NewGroupFragment.tempMembers = null;
                                NewGroupFragment.groupMembers = null;
                                NewGroupFragment.photoCropped = false;
                                NewGroupFragment.hasChanges = false;

                                NCEFileUtility.deleteFile(NCEFileUtility.getGroupImageFile(false).getAbsolutePath());

                                NewGroupSaveActivity.resetListPosition();
                                messagesManager.state = 2;
                                messagesManager.showSmsDetails();

                                if (messagesManager.smsDetailsView.messageThread != null) {
                                    if (messagesManager.smsDetailsView.messageThread.isGroup)
                                        messagesManager.smsDetailsView.messageThread.title = messagesManager.smsDetailsView.messageThread.title;
                                    messagesManager.loadThread(messagesManager.smsDetailsView.messageThread, true);
                                }
                                break;

                            case 11: {
                                new StringBuilder("messagesManager.getSmsDetailsView().getMMSPreviewFragment() != null::")
                                        .append(String.valueOf(messagesManager.smsDetailsView.mmsPreviewFragment != null));
                                // State 11 is an MMS preview shown either over the conversation or
                                // over recipient selection; the conversation's preview is checked
                                // first.
                                if (messagesManager.smsDetailsView.mmsPreviewFragment != null) {
                                    // The preview is hidden at once and removed in a delayed
                                    // runnable: after 100 ms for images and stickers, after 1100
                                    // ms for other media.
                                    boolean isDelayedPosting = messagesManager.smsDetailsView.mmsPreviewFragment.mediaType.equals(Constants.MEDIA_TYPE_IMAGE) ||
                                            messagesManager.smsDetailsView.mmsPreviewFragment.mediaType.equals(Constants.MEDIA_TYPE_STICKER);
                                    messagesManager.smsDetailsView.mmsPreviewFragment.hide();
                                    uiHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            messagesManager.state = 2;
                                            Common.getInstance().setStatusValue(2);
                                            if (messagesManager.smsDetailsView.mmsPreviewFragment != null) {
                                                messagesManager.smsDetailsView.mmsPreviewFragment.displayMode = 0;
                                                // Temporary files are deleted only when the message
                                                // is not a share or a forward.
                                                if (!messagesManager.recipientSelection.isShareOrForwardMessage()) {
                                                    messagesManager.smsDetailsView.mmsPreviewFragment.deleteTempFiles();
                                                }
                                                messagesManager.smsDetailsView.mmsPreviewFragment.removeFragment();
                                                toolbarManager.updateToolbar("HalfPriceAndroidClientActivity", (Menu) null);
                                            }
                                            messagesManager.smsDetailsView.mmsPreviewFragment = null;
                                            refreshToolbar();
                                        }
                                    }, isDelayedPosting ? 100 : 1100);
                                    break;
                                }
                                SMSDetailsView.isMmsOpened = false;
                                new StringBuilder("messagesManager.getMessageRecipientSelection().getMmsFragment()::")
                                        .append(String.valueOf(messagesManager.recipientSelection.mmsPreviewFragment != null));
                                if (messagesManager.recipientSelection.mmsPreviewFragment != null) {
                                    // For the recipient-selection preview, the subtitle is cleared
                                    // and the state goes back to 8.
                                    toolbarManager.setToolbarSubtitle("HalfPriceAndroidClientActivity", null);
                                    boolean isDelayedPosting = messagesManager.recipientSelection.mmsPreviewFragment.mediaType.equals(Constants.MEDIA_TYPE_IMAGE) ||
                                            messagesManager.recipientSelection.mmsPreviewFragment.mediaType.equals(Constants.MEDIA_TYPE_STICKER);
                                    messagesManager.state = 8;
                                    // Outside a gallery share, the preview is hidden and removed
                                    // after the same delays. During a gallery share it is not
                                    // hidden and is removed at once below.
                                    if (!isShareFromGallery) {
                                        messagesManager.recipientSelection.mmsPreviewFragment.hide();
                                        uiHandler.postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (messagesManager.recipientSelection.mmsPreviewFragment != null) {
                                                    if (messagesManager.recipientSelection.mmsPreviewFragment.displayMode == 1) {
                                                        messagesManager.recipientSelection.mmsPreviewFragment.displayMode = 0;
                                                    }

                                                    if (!messagesManager.recipientSelection.isShareOrForwardMessage()) {
                                                        messagesManager.recipientSelection.mmsPreviewFragment.deleteTempFiles();
                                                    }

                                                    messagesManager.recipientSelection.mmsPreviewFragment.removeFragment();
                                                }

                                                messagesManager.recipientSelection.mmsPreviewFragment = null;
                                                messagesManager.recipientSelection.onMediaCancelled();
                                            }
                                        }, isDelayedPosting ? 100 : 1100);
                                        break;
                                    }

                                    if (messagesManager.recipientSelection.mmsPreviewFragment != null) {
                                        if (messagesManager.recipientSelection.mmsPreviewFragment.displayMode == 1) {
                                            messagesManager.recipientSelection.mmsPreviewFragment.displayMode = 0;
                                        }

                                        if (!messagesManager.recipientSelection.isShareOrForwardMessage()) {
                                            messagesManager.recipientSelection.mmsPreviewFragment.deleteTempFiles();
                                        }

                                        messagesManager.recipientSelection.mmsPreviewFragment.removeFragment();
                                    }

                                    messagesManager.recipientSelection.mmsPreviewFragment = null;
                                    messagesManager.recipientSelection.onMediaCancelled();
                                    break;
                                }
                                // Without any preview, the press returns to the open conversation,
                                // or to the thread list when there is none or loading fails. A
                                // thread whose recipients contain no ';' gets isGroup cleared
                                // after loading.
                                try {
                                    if (messagesManager.smsDetailsView != null)
                                        thread = messagesManager.smsDetailsView.messageThread;
                                    new StringBuilder("selectedThread:: ").append(thread);
                                    if (thread == null) {
                                        messagesManager.setState(1);
                                        return;
                                    }
                                    String strRecipients = thread.recipients;
                                    String threadID = thread.groupId;
                                    CharSequence displayName = thread.displayName;
                                    String loadDraftStr = thread.draftText;
                                    boolean isGroup = strRecipients.contains(";");
                                    messagesManager.state = 2;
                                    messagesManager.loadThread(thread, true);
                                    if (!isGroup)
                                        thread.isGroup = false;
                                    break;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    messagesManager.setState(1);
                                    break;
                                }
                            }

                            default:
                                finishActivity();
                                break;
                        }
                        // Recomputes which bars show after any messages step that did not return
                        // early.
                        onGlobalLayout();
                        return;
                    }

                    case 4:
                        // Reached only when moodsManager is null, because the moods check above
                        // handles every other press on page 4. Without an anchored sheet the press
                        // falls through to finishActivity.
                        if (isAnchored) {
                            peopleManager.state = 1;
                            toggleContactSheet();
                            onGlobalLayout();
                            return;
                        }
                        break;

                    case 5: {
                        moreState = this.moreManager.state;
                        // commonState tells which top-up view is open, and the minimize screen's
                        // state defaults to 1 (its home) when there is no minimize fragment.
                        int commonState = Common.getInstance().getCommonState();
                        int minimizeState;
                        if (moreManager.minimizeFragment != null) {
                            minimizeState = moreManager.minimizeFragment.state;
                        } else {
                            minimizeState = 1;
                        }
                        new StringBuilder("onBackPressed --> HalfPriceAndroidClientActivity :: moreState :: ")
                                .append(moreState);

                        // Home-up is switched off, bringing back the drawer icon, unless the More
                        // state is 10, 17, 19, 22 or 23, a top-up view is open (commonState not
                        // 0), or the minimize screen has left its home.
                        if (moreState != 19 && moreState != 23 && moreState != 10 && moreState != 22
                                && moreState != 17 && commonState == 0 && minimizeState == 1) {
                            setHomeUpMode(false);
                        }

                        // States that break out of this label skip the shared tail below. States
                        // that only break out of the switch fall into the tail: 2, 6, 7, 8, 9, 11,
                        // 12, 13, 16, 20 and 21. The tail dismisses the active dialog, resets the
                        // airtime or data view, and returns to the More menu.
                        moreNavigation:
                        {
                            switch (moreState) {
                                case 2:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 11:
                                case 12:
                                case 13:
                                case 16:
                                case 21:
                                    break;

                                case 3:
                                    // Editing My Info is cancelled; the shared tail is skipped.
                                    moreManager.myInfoFragment.cancelEditing();
                                    break moreNavigation;

                                case 4: {
                                    TopUpManagerFragment tManager = moreManager.topUpManager;
                                    toolbarManager.setMode(3);

                                    // On the top-up page, commonState picks the view to leave. 0
                                    // returns to the More menu, 1 to 5 return to the top-up main
                                    // or card view, and every path clears callActive2.
                                    switch (commonState) {
                                        case 0:
                                            moreManager.backToMore();
                                            break;

                                        case 1:
                                            tManager.showMain();
                                            if (tManager.voucherView != null) {
                                                VoucherView vVoucher = tManager.voucherView;
                                                if (vVoucher.codeInput != null) {
                                                    // The voucher view's text watcher is removed before
                                                    // the code field is cleared, so clearing it does not
                                                    // fire the watcher; then the keyboard is hidden.
                                                    vVoucher.codeInput.removeTextChangedListener(vVoucher);
                                                    vVoucher.codeInput.setText("");
                                                    InputMethodManager inputManager = (InputMethodManager) vVoucher.activity.getSystemService("input_method");
                                                    inputManager.hideSoftInputFromWindow(vVoucher.codeInput.getWindowToken(), 0);
                                                }
                                            }
                                            HalfPriceService.callActive2 = false;
                                            break moreNavigation;

                                        case 2:
                                            tManager.showMain();
                                            CreditCardView.activeDialog = null;
                                            break;

                                        // From the card web page, back goes to the card form,
                                        // stopping the web load and closing its progress dialog.
                                        case 3: {
                                            tManager.showCreditCard();
                                            WebView webView = tManager.creditCardWebView.webView;
                                            if (webView != null)
                                                webView.stopLoading();
                                            ProgressDialog progressDialog = tManager.creditCardWebView.progressDialog;
                                            if (progressDialog != null)
                                                progressDialog.dismiss();
                                            break;
                                        }

                                        case 4:
                                        case 5:
                                            HalfPriceService.callActive2 = false;
                                            // The transfer amount and recipient are reset before
                                            // the top-up main view shows.
                                            Prefs.putString(TransferView.amountKey, "0");
                                            Prefs.putString(TransferView.recipientNumberKey, "");
                                            tManager.showMain();
                                            break;

                                        default:
                                            break moreNavigation;
                                    }
                                    HalfPriceService.callActive2 = false;
                                    break moreNavigation;
                                }

                                case 5:
                                    // The minimize screen steps back by its own state: from home
                                    // to the More menu, from summary states 2 and 4 to its home at
                                    // the top, and from the abroad wizard one panel back.
                                    switch (minimizeState) {
                                        case 1:
                                            moreManager.backToMore();
                                            break;

                                        case 2:
                                        case 4: {
                                            toolbarManager.setMode(4);
                                            moreManager.minimizeFragment.scrollView.fullScroll(View.FOCUS_UP);
                                            moreManager.minimizeFragment.showHome();
                                            break;
                                        }

                                        case 3: {
                                            WhenImAbroadTemp whenImAbroadTemp = moreManager.minimizeFragment.abroadView;
                                            // The abroad wizard steps back by tab: tabs 1 and 2 go
                                            // to panel 0, tabs 3 and 4 to panel 2 (tabs 1 and 4
                                            // also scroll to the top), and any other tab returns
                                            // to the minimize home. Call forwarding is then
                                            // switched off when it is on.
                                            int currentTab = whenImAbroadTemp.currentTab;
                                            if (currentTab == 1) {
                                                moreManager.minimizeFragment.abroadView.scrollView.fullScroll(View.FOCUS_UP);
                                                whenImAbroadTemp.showPanel(0);
                                            } else if (currentTab == 2) {
                                                whenImAbroadTemp.showPanel(0);
                                            } else if (currentTab == 3) {
                                                whenImAbroadTemp.showPanel(2);
                                            } else if (currentTab == 4) {
                                                moreManager.minimizeFragment.abroadView.scrollView.fullScroll(View.FOCUS_UP);
                                                whenImAbroadTemp.showPanel(2);
                                            } else {
                                                toolbarManager.setMode(4);
                                                moreManager.minimizeFragment.showHome();
                                            }

                                            if (CallForwardUtility.isEnabled()) {
                                                CallForwardUtility.setEnabled(false);
                                            }
                                            break;
                                        }

                                        default:
                                            showCurrentPage();
                                            break;
                                    }
                                    break moreNavigation;

                                case 10: {
                                    // The read-more view scrolls back to the top and resets.
                                    moreManager.readMoreView.scrollView.fullScroll(View.FOCUS_UP);
                                    moreManager.readMoreView.reset();
                                    break moreNavigation;
                                }

                                case 14: {
                                    // The web page's cache and history are cleared and loading
                                    // stopped before the news list shows again.
                                    moreManager.webContent.webView.clearCache(true);
                                    moreManager.webContent.webView.clearHistory();

                                    ProgressDialog progressDialog = moreManager.webContent.loadingDialog;
                                    if (progressDialog != null)
                                        progressDialog.dismiss();

                                    moreManager.webContent.webView.stopLoading();
                                    moreManager.showNews();
                                    break moreNavigation;
                                }

                                case 15:
                                    // Leaving the My Info edit screen marks it saved and returns
                                    // to My Info.
                                    MyInfoEdit.saved = true;
                                    moreManager.showMyInfo();
                                    break moreNavigation;

                                case 17: {
                                    moreManager.showHelp();
                                    HelpAndTutorialsView helpView = moreManager.helpView;
                                    helpView.listView.setVisibility(View.VISIBLE);
                                    helpView.scrollView.setVisibility(View.GONE);
                                    break moreNavigation;
                                }

                                case 18:
                                    moreManager.showStopThisPerson();
                                    break moreNavigation;

                                case 19:
                                    moreManager.backToMore();
                                    break moreNavigation;

                                case 20:
                                    // The contacts fragment is removed, then the press continues
                                    // into the shared tail.
                                    if (moreManager != null && moreManager.contactsFragment != null) {
                                        MoreManager manager = this.moreManager;
                                        try {
                                            if (!MoreManager.activity.isFinishing()) {
                                                FragmentTransaction fTransaction = MoreManager.activity.getSupportFragmentManager()
                                                        .beginTransaction();

                                                if (manager.contactsFragment != null) {
                                                    fTransaction.remove(manager.contactsFragment);
                                                }
                                                fTransaction.commitAllowingStateLoss();
                                                manager.contactsFragment = null;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;

                                case 22: {
                                    new StringBuilder("isEditing :: ").append(moreManager.greetingsFragment != null
                                            && moreManager.greetingsFragment.isManageGreetingMode);
                                    // While greetings are being managed, back only leaves edit
                                    // mode and returns at once, skipping onGlobalLayout.
                                    if (moreManager.greetingsFragment != null && moreManager.greetingsFragment.isManageGreetingMode) {
                                        toolbarManager.setMode(24);
                                        moreManager.greetingsFragment.exitEditMode();
                                        return;
                                    }
                                    toolbarManager.setMode(5);
                                    moreManager.showGreetingsVoicemail();
                                    GreetingVoicemailFragment.restoreSettings = true;
                                    break moreNavigation;
                                }

                                case 23:
                                    moreManager.showSettings();
                                    break moreNavigation;

                                default:
                                    finishActivity();
                                    break moreNavigation;
                            }

                            // Shared tail: the active dialog is dismissed, the design or
                            // call-forwarding view is reset, and the More menu shows.
                            if (moreManager.activeDialog != null) {
                                moreManager.activeDialog.dismiss();
                            }

                            if (moreState == 11) {
                                moreManager.designView.reset();
                            } else if (moreState == 12) {
                                moreManager.callForwardingView.reset();
                            } else if (moreState == 3) {
                                // A pending My Info task is cancelled and the unsaved avatar is
                                // dropped from the image cache and from disk, unless the app is
                                // offline.
                                if (MoreManager.getPendingTask() != null) {
                                    MoreManager.getPendingTask().cancel();
                                    MoreManager.clearPendingTask();
                                }

                                MyInfoEdit.saved = false;
                                moreManager.myInfoFragment.pendingUpdates = 0;

                                if (!Common.getInstance().isOfflineMode()) {
                                    VoopeeApplication.imageCache.deleteFromCache(
                                            NCEFileUtility.getAvatarFile().getAbsolutePath().contains("/") ?
                                                    NCEFileUtility.getAvatarFile().getAbsolutePath().substring(
                                                            NCEFileUtility.getAvatarFile().getAbsolutePath().lastIndexOf("/") + 1) :
                                                    NCEFileUtility.getAvatarFile().getAbsolutePath());
                                    NCEFileUtility.deleteFile(NCEFileUtility.getAvatarFile().getAbsolutePath());
                                }
                            }
                            moreManager.backToMore();
                        }
                        onGlobalLayout();
                        return;
                    }

                    default:
                        break;
                }
                // Reached by page 4 without an anchored sheet and by any page outside 1 to 5.
                finishActivity();
            }
        }
    }
    public static boolean startupDone = false;
    public static boolean syncPending = false;
    public static boolean isOnScreen = false;
    public static boolean refreshPending = false;
    public static boolean reloadPending = false;
    public static boolean dialogPending = false;
    public static boolean firstStart = true;
    public static boolean isContactUpdated = false;
    public static boolean updatePending = false;
    public static boolean logoutPending = false;
    public static boolean restartPending = false;
    public static boolean permissionsPending = false;
    private FrameLayout bannerContainer;
    /**
     * Counts the banners shown since loadBanners reset it to 0; getBanner walks the table from its
     * end by this count.
     */
    private int bannerIndex;
    private String bannerText;
    /**
     * The delay before the next banner. It starts from the settings' banner interval, and each
     * shown row replaces it with that row's scroll-speed value.
     */
    private long bannerDelayMs;
    public Object pendingResult;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        Common.getInstance();
        // The keyboard is hidden and the menu rebuilt on every click, before the dialog check.
        Common.hideKeyboard(this);

        supportInvalidateOptionsMenu();

        // While a generic dialog shows, the click does nothing more.
        if (!isGenericDialogShowing()) {

            if (peopleManager != null && peopleManager.multiContactView != null) {

                // The contacts list position and the last profile's name and number are saved
                // first, so the contacts screens can restore them.
                Common.getInstance().setContactsListPosition(MultiContactView_.getListPosition());
            }

            if (peopleManager != null && peopleManager.contactsView != null) {

                Common.getInstance().setLastProfileName(peopleManager.contactsView.displayName == null ? "" : peopleManager.contactsView.displayName.toString());

                Common.getInstance().setLastProfileNumber(peopleManager.contactsView.phoneNumber == null ? "" : peopleManager.contactsView.phoneNumber);

            }

            // A banner tap saves the open conversation's draft, or closes the social view on More
            // state 3, sets the flags the messages screens read, and opens the More page's news
            // screen.
            if (v == bannerView) {
                if (currentPage == 3) {
                    if (SmsMmsUtils.isCurrentConversation()) {
                        messagesManager.smsDetailsView.saveDraft();
                    }
                } else if (currentPage == 5) {
                    if (moreManager != null) {
                        if (moreManager.socialView != null) {
                            if (moreManager.state == 3) {
                                moreManager.socialView.close();
                            }
                        }
                    }
                }

                SMSDetailsView.goToGroupDetails = true;
                SMSDetailsView.isSpeedChatPending = true;
                MessageRecipientSelectionActivity.pendingLoad = true;
                showMorePage();
                moreManager.showNews();
            }
            // The list positions are reset on every click that gets past the dialog check.
            MultiContactView_.resetVoopeePosition();
            MultiContactView_.resetAllPosition();
            MessagesThreadView.resetFirstVisiblePosition();
            MessagesThreadView.resetFirstVisibleOffset();
            MessagesThreadView.resetToolbarShown();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (SmsMmsUtils.isCurrentConversation()) {
            }
        }

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The hardware menu key is consumed and opens no options menu.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPanelCollapsed(View panel) {
        // The sheet is no longer anchored, so touches on the panel work again.
        isAnchored = false;
        slidingPanel.setTouchEnabled(true);
        if (slidingPanel != null) {
            // Height 0 hides the collapsed panel completely.
            slidingPanel.setPanelHeight(0);
        }
        // Other screens learn about the collapse, and the page it happened on, through the event
        // bus.
        eventBus.post(new GeneralEvent(GeneralEvent.PANEL_COLLAPSED, "", currentPage));
        if (peopleManager != null) {
            if (!peopleManager.activity.isFinishing()) {
                FragmentTransaction transaction = peopleManager.activity.getSupportFragmentManager().beginTransaction();
                // The contact profile fragment is removed each time the panel collapses and the
                // static profile state is reset.
                transaction.remove(peopleManager.contactsView);
                try {
                    transaction.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }

        if (peopleManager != null && peopleManager.contactsView != null) {
            ContactsProfileView.resetProfile();
        }

        if (currentPage == 1) {
            // Collapsing on the contacts page returns the state to the list, except during a
            // contact share (state 3).
            if (peopleManager.state != 3) {
                peopleManager.state = 1;
            }
        }

        onGlobalLayout();
    }

    @Override
    public void onPanelExpanded(View panel) {
        new StringBuilder("isAnchored : ").append(isAnchored);
        // An expansion that toggleContactSheet did not ask for (isAnchored false) is collapsed
        // again at once, so the sheet opens only through toggleContactSheet, which sets isAnchored
        // before expanding.
        if (!isAnchored) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            if (currentPage == 1) {
                if (peopleManager.state != 3) {
                    peopleManager.state = 1;
                }
            }
        } else {
            // Dragging is limited to the profile header, and the drawer stays locked closed while
            // the sheet is open.
            slidingPanel.setDragView(findViewById(R.id.profile_header_overlay));
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            isAnchored = true;
        }
    }

    @Override
    public void onPanelAnchored(View panel) {
        new StringBuilder("onPanelAnchored : ").append(slidingPanel.getAnchorPoint());
    }

    @Override
    public void onPanelHidden(View panel) {
    }

    /**
     * Saves nothing into the bundle. Page and manager states are kept in Common by saveLastState
     * instead.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        supportInvalidateOptionsMenu();
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Glide drops memory to match the level the system reports.
        Glide.get((Context) this).trimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // On low memory every in-app image cache is emptied: Glide, the application's photo,
        // thumbnail, avatar and bitmap caches, the image loader and the contact photo loader.
        Glide.get((Context) this).clearMemory();
        VoopeeApplication.photoCache.clearCache();
        VoopeeApplication.thumbnailCache.clearCache();
        VoopeeApplication.avatarCache.clearCache();
        VoopeeApplication.bitmapCache.clearCache();

        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
        }

        if (ContactPhotoLoader.getInstance() != null) {
            ContactPhotoLoader.getInstance().clearCache();
        }
    }

    public final void sendMessage() {

        // Works only on the messages page and only with a messages manager.
        if (currentPage == 3 && messagesManager != null) {
            SMSDetailsView.isSpeedChatPending = true;
            String[] phoneNumbers = messagesManager.smsDetailsView.getRecipientAddresses();

            CharSequence groupName = null;
            if (messagesManager.smsDetailsView.messageThread != null) {
                groupName = messagesManager.smsDetailsView.messageThread.title;
            }
            String groupAddress = messagesManager.smsDetailsView.getCurrentAddress2();
            boolean isSpeedChat = (messagesManager.smsDetailsView.messageThread != null && messagesManager.smsDetailsView.messageThread.chatType == 1) ? true
                    : false;
            // A conversation with a recipient list opens the group-save screen with the numbers,
            // the title, the address and the speed-chat flag (chat type 1). A conversation without
            // one goes to handleContactChange for its single address.
            if (phoneNumbers != null) {
                if (phoneNumbers.length > 0) {
                    // The group-save fragment is created once and given its arguments only while
                    // it is not added, since arguments cannot be changed on an added fragment.
                    if (messagesManager.groupSaveView == null) {
                        messagesManager.groupSaveView = new NewGroupSaveActivity();
                    }
                    if (messagesManager.groupSaveView != null && !messagesManager.groupSaveView.isAdded()) {
                        Bundle bundle = new Bundle();
                        bundle.putStringArray("phoneNumbers", phoneNumbers);
                        bundle.putCharSequence("group_name", groupName);
                        bundle.putString("groupAddress", groupAddress);
                        bundle.putBoolean("isGroupMsg", true);
                        bundle.putBoolean("isSpeedChat", isSpeedChat);
                        messagesManager.groupSaveView.setArguments(bundle);
                        messagesManager.showGroupSave();
                    }
                }
            } else {
                ContactModel contactDetailsManager = messagesManager.smsDetailsView.contactModel;
                if (contactDetailsManager != null) {
                    String address = contactDetailsManager.address;
                    // Addresses that contain letters, and the managed team's number compared
                    // without '+', get the empty-recipient snackbar instead of the contact flow.
                    if (!address.matches(".*[a-zA-Z]+.*") && !address.equals(HalfPriceAndroidClientActivity.instance.getString(R.string.msg_title_message_managed_team_nce).replace("+", ""))) {

                        if (messagesManager.smsDetailsView != null) {
                            messagesManager.smsDetailsView.saveDraft();
                        }

                        // retry once the keyboard has been hidden
                        if (isKeyboardShown) {
                            Common.getInstance();
                            Common.hideKeyboard(instance);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendMessage();
                                }
                            }, 100);
                        }
                        // The contact flow starts with the card's contact id passed as text, so
                        // handleContactChange uses it instead of looking one up.
                        handleContactChange(contactDetailsManager.address, String.valueOf(contactDetailsManager.contactId));
                    } else {
                        SnackBarManager.show(contentFrame, StringUtils.getString(R.string.msg_error_empty_recipient));
                    }
                }
            }

            // While the conversation's audio player is playing, the audio recorder opens and the
            // method returns.
            if (messagesManager.smsDetailsView != null && messagesManager.smsDetailsView.getThreadItemCount() > 0) {
                if (SMSDetailsView.getThreadAdapter().mediaPlayer.isPlaying()) {
                    messagesManager.smsDetailsView.openAudioRecorder();
                    return;
                }
            }
        }

    }

    public final void startPrepareTask() {
        // Step 3 marks loading as not finished. checkSplashStatus polls once a second until the
        // step has fallen to 0 or below and only then swaps in the main layout. The new task
        // replaces the old reference without cancelling it.
        VoopeeApplication.initialLoadingStep = 3;
        prepareTask = null;
        prepareTask = new PrepareEverything();
        prepareTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result also goes to the Facebook callback manager, so share results reach
        // shareCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // On the messages page with a conversation view, every result except the contact requests
        // 8, 9 and 10 goes to the conversation. Results on other pages, and those three requests,
        // are handled below.
        if (currentPage == 3 && messagesManager != null && messagesManager.smsDetailsView != null
                && requestCode != 8 && requestCode != 9 && requestCode != 10) {
            messagesManager.smsDetailsView.handleActivityResult(requestCode, resultCode, data);
        } else {
            switch (requestCode) {
                // A successful result starts NewGroupFragment as an activity with the returned
                // extras, with transitions turned off.
                case 30583:
                    if (resultCode == Activity.RESULT_OK) {
                        startActivity(new Intent(HalfPriceAndroidClientActivity.this, NewGroupFragment.class).putExtras(data));
                        overridePendingTransition(0, 0);
                    }
                    break;
                // The result of insertContact. After a save, exiting makes the result restore the
                // last page; otherwise the contact list view is created if missing and the
                // presence sync key is cleared.
                case 8:
                    if (resultCode == Activity.RESULT_OK) {
                        isContactUpdated = true;
                        new StringBuilder("isContactInfoFromDialPad::").append(exiting);
                        if (exiting) {
                            exiting = false;
                            restoreLastState();
                        } else {
                            if (peopleManager != null && peopleManager.multiContactView == null) {
                                peopleManager.multiContactView = new MultiContactView_();
                            }
                            NCEPresenceSync.lastSyncKey = "";
                        }

                    } else {
                        // After a cancelled insert the keyboard is kept hidden.
                        isContactUpdated = false;
                        getWindow()
                                .setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }

                    break;
                case 9:

                    if (resultCode == Activity.RESULT_OK) {
                        // The result of editContact. After a save the contact list and the open
                        // details refresh, and the presence sync key is cleared.
                        isContactUpdated = true;
                        if (peopleManager != null && peopleManager.multiContactView != null) {

                            peopleManager.multiContactView.refresh();
                        }
                        NCEPresenceSync.lastSyncKey = "";

                        if (peopleManager != null && peopleManager.contactsView != null) {
                            peopleManager.contactsView.refreshDetails();
                        }
                    } else {
                        isContactUpdated = false;
                    }
                    break;
                case 10:
                    if (resultCode == Activity.RESULT_OK) {
                        // The result of pickContact. The picked contact's _ID becomes contactId
                        // and the edit screen opens for it; editContact adds the number
                        // pickContact kept in pendingMessage.
                        Uri contactData = data.getData();
                        Cursor c = getContentResolver().query(contactData, null, null,
                                null, null);
                        if (c.moveToFirst()) {
                            contactId = c.getString(c
                                    .getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                            editContact();
                        }
                    }

                    break;
                case 64206:
                    // Only RESULT_CANCELED shows the write error.
                    if (resultCode == RESULT_CANCELED) {

                        SnackBarManager.show(contentFrame, StringUtils.getString(R.string.err_occurred_write_to_card));
                        break;
                    }
                    break;

                case 777:

                    // 777 is the follow-up code passed with READ_CONTACTS in
                    // onRequestPermissionsResult (801). If the permission is now held, the current
                    // page's list reloads and contact sync starts; on the contacts page the
                    // no-permission prompt shows otherwise.
                    if (currentPage == 1) {
                        if (peopleManager != null) {
                            if (PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {

                                peopleManager.multiContactView.resume();
                                peopleManager.multiContactView.refresh();
                                peopleManager.multiContactView.reload();

                                ContactManager.getInstance().startSync();
                            } else if (peopleManager != null) {

                                peopleManager.multiContactView.showNoPermission();
                            }
                        }
                    } else if (currentPage == 2) {
                    } else if (currentPage == 3) {
                        if (messagesManager != null && messagesManager.state == 1) {
                            messagesManager.threadView.reloadThreadList();

                            ContactManager.getInstance().startSync();

                        }
                    } else if (currentPage == 4) {

                    }
                    break;

                case 803:
                    if (instance != null) {
                        // The phone-state permission flow (803) ends by reading the SIM again.
                        checkSimState();
                    }
                    break;

                case 802:

                    // The find-contacts dialog gets the same reload or prompt as the contacts
                    // page.
                    if (FindContactsDialog.getInstance() != null) {
                        if (PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {

                            FindContactsDialog.getInstance().hidePermissionPrompt();
                            FindContactsDialog.getInstance().initAdapters();
                            FindContactsDialog.getInstance().refreshList();

                            ContactManager.getInstance().startSync();

                            FindContactsDialog.getInstance().updateVisibility();
                        } else if (FindContactsDialog.getInstance() != null) {

                            FindContactsDialog.getInstance().showPermissionPrompt();

                        }
                    }
                    break;

                case 112:
                    // Records whether the startup permissions are still missing; once all of them
                    // are held the prepare task runs.
                    if (!PermissionUtils.hasPermissions(this, PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS)) {

                        permissionsPending = true;
                    } else {

                        permissionsPending = false;
                        startPrepareTask();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // handleIntent runs for each new intent and any NullPointerException it throws is logged.
        // setIntent is not called, so getIntent() keeps returning the first intent.
        if (intent != null) {
            try {
                handleIntent(intent);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    @Override
    public void onGlobalLayout() {

        Rect r = new Rect();
        //r will be populated with the coordinates of the area of the view that is still visible.
        int heightDiff = 0;
        int viewHeight = 0;
        // Without contentFrame both values stay 0, so the keyboard counts as hidden.
        if (contentFrame != null) {
            contentFrame.getWindowVisibleDisplayFrame(r);
            viewHeight = contentFrame.getRootView().getHeight();
            // Example: a root height of 2000 with the visible frame ending at 1200 gives a
            // difference of 800, above the 300 that 15% of 2000 allows, so the keyboard counts as
            // shown.
            heightDiff = viewHeight - r.bottom;
        }

        // the soft keyboard is taken as shown when it covers more than 15% of the root view
        if (heightDiff > viewHeight * 0.15) {
            isKeyboardShown = true;

            // In an open conversation the keyboard opening scrolls the thread to its last message
            // once per list load; isListLoaded is cleared so later layouts do not scroll again.
            if (currentPage == 3 && messagesManager != null) {
                if (SmsMmsUtils.isCurrentConversation()) {

                    if (messagesManager.smsDetailsView != null) {
                        RecyclerView mRecyclerView = messagesManager.smsDetailsView.smsThreadDetailsListView;
                        if (mRecyclerView != null && SMSDetailsView.getThreadAdapter() != null) {
                            if (!SMSDetailsView.isKeyboardVisible && SMSDetailsView.isListLoaded) {
                                mRecyclerView.smoothScrollToPosition(SMSDetailsView.getThreadAdapter().getItemCount() - 1);
                                SMSDetailsView.isListLoaded = false;
                            }
                        }
                    }
                    SMSDetailsView.isKeyboardVisible = true;
                }
            }

            // Since && binds tighter than ||, main views are hidden in an open conversation on any
            // page, or on any page other than 4 while the moods state is not STATE_FEED, STATE_GROUP_WALL,
            // STATE_GROUPS or STATE_NOTIFICATIONS.
            if (SmsMmsUtils.isCurrentConversation()
                    || currentPage != 4 && moodsManager != null && moodsManager.state != MoodsManager.STATE_FEED
                    && moodsManager.state != MoodsManager.STATE_GROUPS
                    && moodsManager.state != MoodsManager.STATE_NOTIFICATIONS
                    && moodsManager.state != MoodsManager.STATE_GROUP_WALL) {
                hideMainViews();
            }

            // The floating button is hidden at once while the keyboard is up.
            fabButtonManager.hideFabNow();

        } else {
            // When the keyboard hides inside a conversation, only the flag is cleared and the main
            // views stay as they are. On the list states named below, the main views come back,
            // and home-up mode is on only for moods state STATE_GROUP_WALL or STATE_NOTIFICATIONS.
            if (currentPage == 3 && messagesManager != null && SmsMmsUtils.isCurrentConversation()) {
                SMSDetailsView.isKeyboardVisible = false;
            } else if (currentPage == 1 && peopleManager != null && peopleManager.state == 1
                    || currentPage == 2
                    || currentPage == 3 && messagesManager != null && messagesManager.state == 1 && messagesManager.threadView != null && messagesManager.threadView.getThreadListAdapter() != null && !messagesManager.threadView.getThreadListAdapter().isSelectionMode
                    || (currentPage == 4 && (moodsManager != null && (moodsManager.state == MoodsManager.STATE_FEED || moodsManager.state == MoodsManager.STATE_GROUPS || moodsManager.state == MoodsManager.STATE_NOTIFICATIONS || moodsManager.state == MoodsManager.STATE_GROUP_WALL))) || (currentPage == 5 && moreManager.state == 1)) {

                if (currentPage == 4) {
                    if (currentPage == 4 && moodsManager != null
                            && moodsManager.state != MoodsManager.STATE_NOTIFICATIONS) {
                    }
                }

                // Forcing is off, so an expanded search view keeps the bars hidden.
                showMainViews(false);

                if (currentPage == 4
                        && moodsManager != null
                        && (moodsManager.state == MoodsManager.STATE_GROUP_WALL || moodsManager.state == MoodsManager.STATE_NOTIFICATIONS)) {
                    setHomeUpMode(true);
                } else {
                    setHomeUpMode(false);
                }

            } else {
                // On the moods page, any state outside STATE_FEED, STATE_VIEW_POST, STATE_GROUP_INFO,
                // STATE_GROUPS and STATE_GROUP_SETTINGS keeps the main views with home-up mode.
                // Every other remaining case hides them.
                if (currentPage == 4
                        && moodsManager != null
                        && moodsManager.state != MoodsManager.STATE_FEED
                        && moodsManager.state != MoodsManager.STATE_GROUPS
                        && moodsManager.state != MoodsManager.STATE_GROUP_INFO
                        && moodsManager.state != MoodsManager.STATE_GROUP_SETTINGS
                        && moodsManager.state != MoodsManager.STATE_VIEW_POST) {
                    setHomeUpMode(true);
                    showMainViews(false);
                } else {
                    hideMainViews();
                }

                // The FAB and toolbar scrolling stay enabled only for moods state STATE_USER_WALL with
                // scrollable comments. Everything else disables toolbar scrolling and hides the
                // FAB at once.
                if (currentPage == 4 && moodsManager != null && moodsManager.state == MoodsManager.STATE_USER_WALL && moodsManager.commentsView.isScrollable()) {
                    fabButtonManager.updateFabForState();
                    setToolbarScrollFlags();
                } else {
                    disableToolbarScrolling();
                    fabButtonManager.hideFabNow();
                }

            }
            // Cleared on every pass where the keyboard counts as hidden, after the view choices
            // above.
            isKeyboardShown = false;
        }


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
            int hardKeyboardHidden = newConfig.hardKeyboardHidden;
        }

    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // Returning false lets the search view run its default submit action.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {

        // The contacts list filters by the text on page 1, or shows the no-permission prompt and
        // hides results; the thread list filters on page 3 when the contacts permission is held.
        // Other pages ignore the text.
        if (currentPage == 1) {
            if (peopleManager != null && peopleManager.multiContactView != null) {

                if (PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
                    peopleManager.multiContactView.filter(query);
                    peopleManager.multiContactView.resume();
                } else {
                    peopleManager.multiContactView.showNoPermission();
                    peopleManager.multiContactView.hideResults();
                }
            }
        } else if (currentPage == 3) {
            if (PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
                if (messagesManager != null && messagesManager.threadView != null) {
                    messagesManager.threadView.filterListWith(query);
                }
            }
        }
        return false;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Offset 0 means the app bar is fully expanded.
        finishing = verticalOffset == 0;
    }

    /**
     * Starts the banner task, or restarts it after cancelling it when it is still running.
     */
    private synchronized void reloadBanner() {

        if (bannerTask == null) {
            bannerTask = new BannerAsyncTask();
            bannerTask.execute();
        } else {
            new StringBuilder("reloading status:: ").append(bannerTask.getStatus());
            // A running task is cancelled with interruption and falls through to the restart. A
            // pending or finished task is simply replaced. The method is synchronized, so two
            // callers cannot start two tasks at once.
            switch (bannerTask.getStatus()) {
                case RUNNING:
                    bannerTask.cancel(true);
                    // falls through to start a new task
                case PENDING:
                case FINISHED:
                    bannerTask = null;
                    bannerTask = new BannerAsyncTask();
                    bannerTask.execute();
                    break;
                default:
                    //do nothing
                    break;
            }
        }
    }

    public static void resetStaticState() {
    }

    public final void showBanner() {

        // Works only while banners are enabled in the app settings.
        if (NceAppSettings.Notifications.isBannersEnabled()) {
            new StringBuilder("Show banner Messages state :: ").append(messagesManager == null ? "" : messagesManager.state);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bannerContainer != null) {
                        // Posting to the container runs the change in its message queue, after
                        // work already queued for it.
                        bannerContainer.post(new Runnable() {
                            @Override
                            public void run() {

                                bannerContainer.setVisibility(View.VISIBLE);

                            }
                        });

                    }
                }
            });
        }
    }


    private void loadBanners() {

        new StringBuilder("doInBackground isOnScreen :: ").append(isOnScreen);

        // Restarts the rotation: bannerIndex returns to 0 and the interval is read again from the
        // settings.
        bannerIndex = 0;
        bannerDelayMs = Common.getInstance().getBannerInterval();

        try {
            // The previous cursor is closed before the table is queried again.
            if (bannerCursor != null) {
                bannerCursor.close();
                bannerCursor = null;
            }

            bannerCursor = BannerTable.getBanners();
            // With a missing or empty table, the bundled banners are copied from assets into the
            // banners directory, creating it if needed. The default banner text from the settings
            // is then inserted as a 'default' row with the current interval.
            if (bannerCursor == null || bannerCursor.getCount() == 0) {

                if (!NCEFileUtility.exists(NCEFileUtility.bannersDir)) {
                    NCEFileUtility.createDir(NCEFileUtility.rootDir, "/voopee/banners");
                }

                NCEFileUtility.copyAssets(instance, "banners", NCEFileUtility.bannersDir);

                bannerText = Common.getInstance().getDefaultBanner();
                if (!TextUtils.isEmpty(bannerText)) {
                    new StringBuilder("displayBanner:: get count before insert::").append(bannerCursor.getCount());

                    BannerTable.insertBanner(bannerText, bannerText, bannerDelayMs, "", "", "default");
                }
            }
        } catch (Exception e) {
            // If reading the table failed before a cursor came back, the same seeding is tried
            // again; failures there are only logged.
            e.printStackTrace();
            try {
                if (bannerCursor == null) {

                    if (!NCEFileUtility.exists(NCEFileUtility.bannersDir)) {
                        NCEFileUtility.createDir(NCEFileUtility.rootDir, "/voopee/banners");
                    }

                    NCEFileUtility.copyAssets(instance, "banners", NCEFileUtility.bannersDir);

                    bannerText = Common.getInstance().getDefaultBanner();
                    if (!TextUtils.isEmpty(bannerText)) {
                        new StringBuilder("displayBanner:: get count before insert::").append(bannerCursor.getCount());

                        BannerTable.insertBanner(bannerText, bannerText, bannerDelayMs, "", "", "default");
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        // The banner task restarts whatever happened above, so the seeded or reloaded table is
        // shown.
        reloadBanner();

    }

    /**
     * The row index of the banner shown last; getBanner steps away from it so the same row is not
     * picked twice in a row when there is a choice.
     */
    private int bannerPosition;

    public boolean hasBanner;

    public static boolean flagK = false;
    public static boolean flagN = false;
    public static boolean flagO = false;
    public static boolean flagP = false;

    /* Views */

    private LinearLayout contentLayout;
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
        // Path of the bundled default banner, which is used when the table has no rows or reading
        // it fails.
        final String defaultBannerPath = NCEFileUtility.rootPath + "/voopee"
                + "/banners/"
                + "nce_a1_default_banner_xox_1" + ".jpg";

        // The bundled default row is removed first once other banners exist.
        removeDefaultBanner();
        bannerIndex = bannerIndex + 1;


        Bitmap banner = null;
        try {
            if (bannerCursor != null) {
                bannerCursor.close();
                bannerCursor = null;
            }
            bannerCursor = BannerTable.getBanners();
            if (bannerCursor != null && bannerCursor.moveToFirst()) {
                new StringBuilder("loadBanner::  get count :: ").append(bannerCursor.getCount());
                // Rows are picked from the end. With 3 rows, bannerIndex 1 gives position 2, 2
                // gives 1, 3 gives 0, and 4 gives -1, which resets bannerIndex to 0 and picks the
                // last row, 2. The position equals the count only when bannerIndex is 0.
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
                // Remembered for the next call. Example with 3 rows: if row 1 was shown last and
                // the index is 1 again, row 0 shows. If row 0 was shown last and the index is 0,
                // it wraps to row 2. With a single row the wrap lands on 0 again, so that banner
                // repeats.
                bannerPosition = index;
                // A failed move throws, and the catch falls back to the bundled default banner
                // file.
                if (!bannerCursor.moveToPosition(index)) {
                    throw new IllegalStateException(
                            "couldn't move cursor to position " + position);
                }
                if (bannerCursor.moveToPosition(index)) {
                    bannerCursor.getString(bannerCursor.getColumnIndex("expiration"));
                    String urlImageStr = bannerCursor.getString(bannerCursor.getColumnIndex("urlImage"));
                    // The row's scroll-speed column becomes the delay before the next banner.
                    bannerDelayMs = bannerCursor.getLong(bannerCursor.getColumnIndex("srcollSpeed"));
                    new StringBuilder("SCROLLSPEED ->").append(bannerDelayMs);
                    banner = BitmapUtils.loadFileBitmap(urlImageStr);

                    new StringBuilder("Banner is :: ").append(banner);
                    return banner;
                }

            } else {
                // With no rows, the bundled default file is used if it exists; otherwise null,
                // which hides the banner view.
                if (new File(defaultBannerPath).exists()) {
                    banner = BitmapUtils.loadFileBitmap(defaultBannerPath);
                }
                return banner;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (new File(defaultBannerPath).exists()) {
            // After an error, the bundled default file is used if present; otherwise null is
            // returned.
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
                NotificationManager ntfMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // With unread messages, the messages tab of both bar styles shows the count and
                // the message state is refreshed. With none, every badge is cleared and a
                // notification is cancelled.
                int unreadCount = Common.getInstance().getUnreadMessageCount();
                if (unreadCount > 0) {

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
                        builder.hasBadge = true;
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


    public final void clearBadges() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NotificationManager ntfMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels notification 3000, the same id handleIntent cancels for a missed-call
                // SMS action.
                ntfMgr.cancel(3000);

                // Clearing the badges also resets the stored unread count to 0.
                Common.getInstance().setUnreadMessageCount(0);

                // The people manager's pending names and numbers start over empty.
                PeopleManager.displayNames = new ArrayList<>();
                PeopleManager.pendingNumbers = new ArrayList<>();

                if (badgeTabLayout != null) {
                    BadgeTabLayout.Builder builder = badgeTabLayout
                            .getTabBuilder(1)
                            .setIcon(2131232326);
                    builder.hasBadge = false;
                    builder.apply();
                }
                BottomBarTab messageBadge = null;
                if (bottomBar != null)
                    messageBadge = bottomBar.getTabWithId(R.id.action_message);

                if (messageBadge != null) {
                    messageBadge.removeBadge();
                }

                // The launcher badge is the sum of missed calls, unread messages (now 0),
                // voicemails and notifications. Example: 2 missed calls, 1 voicemail and 3
                // notifications give 6.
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

        // Both Common's page and currentPage become 1, so saveLastState and the bar listeners
        // agree on the contacts page.
        Common.getInstance().setCurrentPage(1);
        currentPage = 1;

        if (moodsManager != null) {
            // Leaving moods resets its view.
            moodsManager.resetMoodView(0, true, true);
        }

        if (this.peopleManager != null) {
            PeopleManager manager = this.peopleManager;
            new StringBuilder("loadLastContactPage state :: ").append(manager.state);
            // The people manager's state picks the contacts screen. 2 reopens the last profile
            // from Common's saved id and number. 3 shows the share-contact screen with the
            // profile's card adapter, name and picture when a profile view exists. Anything else
            // shows the contact list at the saved position.
            switch (manager.state) {
                case 2:
                    if (manager.contactProfileView == null) {
                        manager.contactProfileView = new ContactsProfileView();
                    }
                    manager.contactProfileView.contactId = Common.getInstance().getLastProfileId();
                    manager.contactProfileView.contactNumber = Common.getInstance().getLastProfileNumber();
                    manager.loadContactProfile();
                    manager.showContactProfile(manager.contactProfileView.contactId);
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
            // The contacts container is looked up once and then hidden.
            if (manager.contentView == null)
                manager.contentView = instance.findViewById(R.id.contacts_container);

            if (manager.contentView != null)
                manager.contentView.setVisibility(View.GONE);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // runOnUiThread runs this at once on the UI thread and posts it from any other
                // thread; item 0 is the contacts page.
                if (viewPager != null) viewPager.setCurrentItem(0, false);

            }
        });

    }

    /**
     * Show dial pad page.
     */
    public final void showDialPadPage() {

        // Skipped while finishing, because fragment transactions are not allowed then.
        if (!isFinishing()) {
            Common.getInstance().setCurrentPage(2);
            currentPage = 2;

            if (moodsManager != null) moodsManager.resetMoodView(0, true, true);
            if (dialPadView == null) dialPadView = new DialPadView();

            // The dial pad fragment goes into call_logs_container once. After that only its
            // onResume is called directly to refresh it, and a commit after the state was saved is
            // caught and logged.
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
            // The messages manager brings back its own last screen (list or conversation).
            messagesManager.loadLastMessagesPage();
        }

        // Height 0 hides the contact panel on the messages page.
        if (slidingPanel != null) slidingPanel.setPanelHeight(0);
        if (viewPager != null) viewPager.setCurrentItem(2, false);

    }

    /**
     * Show more page and restore the last page shown in it.
     */
    public final void showMorePage() {
        // The connection strip is hidden on More; its timer also skips page 5.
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
        // Before Lollipop the pager is also hidden; from Lollipop on it stays visible behind the
        // More container, which was brought to the front.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && viewPager != null) {
            viewPager.setVisibility(View.GONE);
        }
        if (fabButtonManager != null) fabButtonManager.hideFabNow();

        // After the top-up pop-up closed, the top-up page starts from its main view.
        if (TopUpPopUpMaterialDialog.closed)
            Common.getInstance().setTopUpState(0);

        if (this.moreManager != null) {
            MoreManager more = this.moreManager;
            more.hideFragments();
            if (more.profileView != null && MyInfoFragment.hasPendingChanges) {
                MyInfoFragment.hasPendingChanges = false;
            }
            System.out.println("CURRENT MORE STATE IS  --------->  " + more.state);
            // Each More state shows its page and sets the toolbar mode that the menu is built
            // from; state 1 is the More menu, with its badges refreshed.
            switch (more.state) {
                case 1:
                    more.showMoreMenu();
                    MoreManager.refreshMenuBadges();
                    break;
                case 2: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    toolbarManager.setMode(13);
                    more.showProfilePage();
                    break;
                }
                case 3: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    toolbarManager.setMode(0);
                    more.showAccountPage();
                    break;
                }
                case 4:
                    if (more.topUpManager == null) {
                        more.topUpManager = new TopUpManagerFragment();
                    }
                    // The top-up sub-view comes from Common's saved top-up state.
                    switch (Common.getInstance().getTopUpState()) {
                        case 0: {
                            ToolbarManager toolbarManager = more.toolbarManager;
                            toolbarManager.setMode(3);
                            // After the top-up pop-up closed, the top-up page opens once through
                            // showTopUpAfterPopUp and the flag is cleared.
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
                            toolbarManager.setMode(16);
                            // the top-up page's state picks the voucher's menu, which its page reads
                            more.topUpManager.currentState = 1;
                            more.showVoucher();
                            break;
                        }
                        case 2: {
                            ToolbarManager toolbarManager = more.toolbarManager;
                            toolbarManager.setMode(17);
                            more.topUpManager.showCreditCard();
                            break;
                        }
                        case 3:
                            more.topUpManager.showCreditCardWeb();
                            break;
                        case 4: {
                            ToolbarManager toolbarManager = more.toolbarManager;
                            toolbarManager.setMode(18);
                            more.showTransferBalance();
                            break;
                        }
                        case 5: {
                            ToolbarManager toolbarManager = more.toolbarManager;
                            toolbarManager.setMode(19);
                            more.showTransferHistory();
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 5: {
                    // The minimize sub-page comes from the saved minimize_state preference. The
                    // default 0 falls to the empty default case, so only the fragment is created.
                    int minimizeState = Common.getInstance().preferences.getInt("minimize_state", 0);
                    if (more.minimizeFragment == null) {
                        more.createMinimizeFragment();
                    }
                    switch (minimizeState) {
                        case 1: {
                            ToolbarManager toolbarManager = more.toolbarManager;
                            toolbarManager.setMode(4);
                            more.minimizeFragment.showHome();
                            break;
                        }
                        case 2:
                        case 4: {
                            ToolbarManager toolbarManager = more.toolbarManager;
                            toolbarManager.setMode(21);
                            more.minimizeFragment.showSummary();
                            break;
                        }
                        case 3: {
                            ToolbarManager toolbarManager = more.toolbarManager;
                            toolbarManager.setMode(21);
                            // The abroad wizard reopens at its current tab; tab 3 and any other
                            // value show no step.
                            switch (more.minimizeFragment.abroadView.currentTab) {
                                case 0:
                                    more.minimizeFragment.showAbroadStepZero();
                                    break;
                                case 1:
                                    more.minimizeFragment.showAbroadStepOne();
                                    break;
                                case 2:
                                    more.minimizeFragment.showAbroadStepTwo();
                                    break;
                                case 4:
                                    more.minimizeFragment.showAbroadStepFour();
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
                    toolbarManager.setMode(7);
                    more.showHelpPage();
                    break;
                }
                case 7: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    toolbarManager.setMode(10);
                    more.showAboutPage();
                    break;
                }
                case 8: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    toolbarManager.setMode(6);
                    more.showSettingsPage(null);
                    break;
                }
                case 9: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    toolbarManager.setMode(11);
                    more.showPrivacyPage();
                    break;
                }
                case 10:
                    more.showRatesPage();
                    break;
                case 11: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    toolbarManager.setMode(9);
                    more.showFaqPage();
                    break;
                }
                case 12: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    toolbarManager.setMode(8);
                    more.showTermsPage();
                    break;
                }
                case 13: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    toolbarManager.setMode(15);
                    more.showFeedbackPage();
                    break;
                }
                case 14:
                    // The web content fragment is added into the container with this id only when
                    // it is not added yet and the activity is not finishing; state and lastState
                    // are both set to 14 first.
                    instance.firebaseAnalytics.logEvent("show_web", null);
                    more.state = 14;
                    more.lastState = 14;
                    more.hideFragments();
                    if (more.webContent == null) {
                        more.webContent = new WebContent();
                    }
                    if (!MoreManager.activity.isFinishing() && !more.webContent.isAdded()) {
                        FragmentTransaction ft = MoreManager.activity.getSupportFragmentManager().beginTransaction();
                        ft.replace(2131297659, more.webContent);
                        try {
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
                    toolbarManager.setMode(30);
                    more.showBlockedPage();
                    break;
                }
                case 20: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    toolbarManager.setMode(12);
                    more.showCallSettingsPage();
                    break;
                }
                case 21: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    toolbarManager.setMode(5);
                    GreetingVoicemailFragment.restoreSettings = false;
                    more.showGreetingVoicemailPage();
                    break;
                }
                case 22: {
                    ToolbarManager toolbarManager = more.toolbarManager;
                    toolbarManager.setMode(24);
                    more.showVoicemailSettingsPage();
                    break;
                }
                case 23:
                    // The greeting edit fragment is shown the same way as the web content in state
                    // 14, without touching lastState.
                    instance.firebaseAnalytics.logEvent("show_edit_greetings", null);
                    more.state = 23;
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

        // Skipped while finishing.
        if (!isFinishing()) {
            Common.getInstance().setCurrentPage(4);
            currentPage = 4;

            // The moods manager shows its own current screen before the pager moves to item 3.
            if (moodsManager != null) moodsManager.showMoodView(true);
            if (viewPager != null) {
                viewPager.setCurrentItem(3, false);
            }
        }

    }

    public final void showCurrentPage() {

        if (viewPager != null) {
            supportInvalidateOptionsMenu();

            // The main bars come back only while the contact sheet is not anchored.
            if (!isAnchored) {
                showMainViews(false);
            }
            // The pager's current item, not currentPage, picks the page: items 0 to 3 map to pages
            // 1 to 4, and any other value to contacts.
            switch (viewPager.getCurrentItem()) {
                case 0:
                    currentPage = 1;
                    showContactsPage();
                    break;
                case 1:
                    showDialPadPage();
                    break;
                case 2:
                    refreshMessageState();
                    break;
                case 3:
                    prepareMoodsPage();
                    showMoodsPage();
                    break;
                default:
                    currentPage = 1;
                    showContactsPage();
                    break;
            }

            // The More fragments are removed and its container hidden, since a pager page is now
            // in front.
            moreManager.removeAllFragments();

            if (moreContainer != null) {
                moreContainer.setVisibility(View.GONE);
            }
            // The connection strip is shown again for the last known status.
            showConnectionStatus(connectionStatus);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        boolean permissionsGranted = false;
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0) {
            // All permissions must be granted: one denial makes the result false, and an empty
            // array (a cancelled request) leaves it false.
            permissionsGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }
        }

        // Each request code is passed to PermissionUtils with its message and a follow-up code.
        // 801 hands on 777, which onActivityResult uses to reload the contacts or thread lists;
        // 112 is handled only while no SignUpActivity instance exists.
        switch (requestCode) {
            case 112:
                // The startup permission result also marks loading as not finished, as
                // startPrepareTask does.
                VoopeeApplication.initialLoadingStep = 3;
                new StringBuilder("HalfPriceActivity :: ").append(SignUpActivity.getInstance() == null ? 1 : 0);
                if (SignUpActivity.getInstance() == null && instance != null)
                    PermissionUtils.handleMultiplePermissionResult(instance, permissionsGranted, StringUtils.getString(2131625106), 112, 112, PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS);
                break;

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
        // Scroll flags 0 pin the toolbar so it no longer scrolls away with the content.
        if (toolbar != null) {
            final AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            params.setScrollFlags(0);
        }
    }
    public static int valueC;
    public static int valueA = 0;
    public static int valueB = 0;
    public static boolean flagJ = false;
    public static boolean flagQ = false;
    public static boolean flagS = false;
    public static boolean flagV = false;
    public static boolean flagY = false;
    private static boolean hasProfileIntent = false;
    /**
     * The time of the last accepted options-menu tap, on the elapsedRealtime clock.
     */
    private long lastOptionsClickTime;

    public final void setToolbarScrollFlags() {
        if (toolbar != null) {
            AppBarLayout.LayoutParams localLayoutParams = (AppBarLayout.LayoutParams)
                    toolbar.getLayoutParams();
            // The toolbar scrolls off with the content, comes back on any upward scroll, and snaps
            // to fully shown or fully hidden.
            localLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        boolean flag;
        // Before initViews has run (contentFrame null) no menu is shown.
        if (contentFrame == null) {
            flag = false;
        } else {
            new StringBuilder("onCreateOptionsMenu:: START :: ").append(currentPage);
            // The menu is rebuilt from nothing on every invalidate: both the toolbar's menu and
            // the menu passed in are cleared first.
            toolbar.getMenu().clear();
            menu.clear();

            // The conversation's header in the toolbar shows only while a conversation is open
            // on the messages page.
            headerLayout.setVisibility(currentPage == 3 && SMSDetailsView.isViewActive ? View.VISIBLE : View.GONE);

            // The toolbar's navigation button acts as the back button whenever the drawer
            // indicator is off.
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            // The label lets the top-up sub-cases leave the whole switch with flag already set.
            pageSwitch:
            switch (currentPage) {
                case 1: {
                    ToolbarManager manager = toolbarManager;
                    new StringBuilder("contactToolbar: ").append("HalfPriceAndroidClientActivity").append(" : ")
                            .append(manager.contactsState);
                    manager.resetToolbar();
                    manager.toolbar.setTitle(StringUtils.getString(2131624223));
                    // For contacts, state 1 gets the search menu, wired to the activity's query
                    // listener and three manager listeners; state 2 shows no menu; state 3 and any
                    // other state get their own menu.
                    switch (manager.contactsState) {
                        case 1: {
                            manager.toolbar.inflateMenu(2131492903);
                            MenuItem item = menu.findItem(2131297981);
                            if (item != null) {
                                manager.searchView = (SearchView) MenuItemCompat.getActionView(item);
                                manager.searchView.setQueryHint("Search");
                                manager.searchView.setFocusable(true);
                                manager.searchView.setOnQueryTextListener(manager.activity);
                                manager.searchView.setOnSearchClickListener(
                                        new ContactsSearchOpenListener(manager));
                                manager.searchView.setOnCloseListener(
                                        new ContactsSearchCloseListener(manager));
                                MenuItemCompat.setOnActionExpandListener(item,
                                        new ContactsSearchExpandListener(manager));
                            }
                            flag = true;
                            break;
                        }
                        case 2:
                            flag = false;
                            break;
                        case 3:
                            manager.toolbar.inflateMenu(2131492899);
                            flag = true;
                            break;
                        default:
                            manager.toolbar.inflateMenu(2131492903);
                            manager.toolbar.setOnMenuItemClickListener(
                                    new ActivityMenuItemClickListener(manager));
                            flag = true;
                            break;
                    }
                    break;
                }

                case 2:
                    // The dial pad has no menu items, only a reset floating button.
                    fabButtonManager.resetFab();

                    flag = true;
                    break;

                case 3:
                    // The messages menu comes from the toolbar manager, which also decides whether
                    // it shows.
                    flag = toolbarManager.updateToolbarMenu("HalfPriceAndroidClientActivity", menu);
                    break;

                case 4: {
                    ToolbarManager manager = toolbarManager;
                    manager.resetToolbar();
                    Common.getInstance();
                    Common.loadSettings();
                    String userNumber = Common.getInstance().getUserNumber();
                    String phoneContactId;
                    if (Utils.isValidNumber(userNumber)
                            && ContactDetailsManager.hasContact(userNumber)) {
                        phoneContactId = ContactDetailsManager.getContactId2(userNumber);
                    } else {
                        phoneContactId = "-1";
                    }
                    if (!phoneContactId.equals("-1")) {
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(phoneContactId))
                                .toString();
                    }
                    // The toolbar manager's moods state picks the menu: 1 and 7 add the badge item
                    // and the base menu, 2, 3, 4 and 9 the base menu only, 5 an edit item, 6 the
                    // group-info toolbar, 8 a different menu with home-up.
                    switch (manager.moodsState) {
                        case 1:
                        case 7: {
                            manager.toolbar.inflateMenu(2131492900);
                            MenuItem item = manager.toolbar.getMenu().findItem(2131297548);
                            RelativeLayout actionView = (RelativeLayout) item.getActionView();
                            ImageView badge = (ImageView) actionView.findViewById(2131297646);
                            // badge is shown only while there are pending items
                            if (Common.getInstance().getPendingCount() > 0) {
                                badge.setVisibility(View.VISIBLE);
                            } else {
                                badge.setVisibility(View.GONE);
                            }
                            // Tapping the badge item goes through MoodsBadgeClickListener with the
                            // item.
                            actionView.setOnClickListener(new MoodsBadgeClickListener(manager, item));
                            manager.toolbar.inflateMenu(2131492894);
                            flag = true;
                            break;
                        }
                        case 2:
                        case 3:
                        case 4:
                        case 9:
                            manager.toolbar.inflateMenu(2131492894);
                            flag = true;
                            break;
                        case 5:
                            manager.toolbar.inflateMenu(2131492894);
                            // The item is enabled unless mood details are loaded and not editable.
                            if (manager.moodsManager != null && manager.moodsManager.moodDetails != null
                                    && !manager.moodsManager.moodDetails.isEditable) {
                                manager.toolbar.getMenu().findItem(2131297541).setEnabled(false);
                            } else {
                                manager.toolbar.getMenu().findItem(2131297541).setEnabled(true);
                            }
                            flag = true;
                            break;
                        case 6:
                            manager.activity.setHomeUpMode(true);
                            if (manager.moodsManager.groupInfoFragment != null) {
                                MoodsGroupInfoFragment fragment = manager.moodsManager.groupInfoFragment;
                                MoodsGroupInfoFragment.setupToolbar();
                            }
                            flag = true;
                            break;
                        case 8:
                            manager.activity.setHomeUpMode(true);
                            manager.toolbar.inflateMenu(2131492887);
                            flag = true;
                            break;
                        default:
                            flag = false;
                            break;
                    }
                    break;
                }

                case 5: {
                    ToolbarManager manager = toolbarManager;
                    manager.resetToolbar();
                    manager.toolbar.setOnMenuItemClickListener(new MorePageMenuItemClickListener(manager));
                    // The toolbar manager's More state picks the menus and the item click
                    // listener; menus inflated one after another add their items together.
                    switch (manager.moreState) {
                        case 1:
                            manager.toolbar.setTitle(StringUtils.getString(2131624673));
                            flag = true;
                            break;
                        case 3:
                        case 12:
                            manager.toolbar.inflateMenu(2131492891);
                            manager.toolbar.inflateMenu(2131492887);
                            flag = true;
                            break;
                        // Top-up sub-states 0 and 1 each add one menu, and 2 adds none but still
                        // shows. Any other sub-state, or no top-up manager, shows no menu.
                        case 4:
                            if (manager.moreManager.topUpManager != null) {
                                switch (manager.moreManager.topUpManager.currentState) {
                                    case 0:
                                        manager.toolbar.inflateMenu(2131492891);
                                        flag = true;
                                        break pageSwitch;
                                    case 1:
                                        manager.toolbar.inflateMenu(2131492887);
                                        flag = true;
                                        break pageSwitch;
                                    case 2:
                                        flag = true;
                                        break pageSwitch;
                                    default:
                                        break;
                                }
                            }
                            flag = false;
                            break;
                        case 5: {
                            // The minimize screen is read through accountView. Mode 3 with abroad
                            // tab 2 adds the abroad-step menu and listener. Otherwise the base
                            // menu is added, with a second menu for tab 4, and both menus when the
                            // tab is 1 or the mode is 4.
                            int mode = manager.moreManager.accountView.state;
                            int status = manager.moreManager.accountView.abroadView.currentTab;
                            if (mode == 3 && status == 2) {
                                manager.toolbar.inflateMenu(2131492879);
                                manager.toolbar.inflateMenu(2131492891);
                                manager.toolbar.setOnMenuItemClickListener(
                                        new AbroadStepMenuItemClickListener(manager));
                                flag = true;
                                break;
                            }
                            if (status != 1 && mode != 4) {
                                if (status == 4) {
                                    manager.toolbar.inflateMenu(2131492887);
                                }
                                manager.toolbar.inflateMenu(2131492891);
                                flag = true;
                                break;
                            }
                            manager.toolbar.inflateMenu(2131492891);
                            manager.toolbar.inflateMenu(2131492887);
                            flag = true;
                            break;
                        }
                        case 6:
                            manager.toolbar.inflateMenu(2131492891);
                            manager.toolbar.inflateMenu(2131492880);
                            manager.toolbar.setOnMenuItemClickListener(
                                    new StopThisPersonMenuItemClickListener(manager));
                            flag = true;
                            break;
                        case 7:
                        case 8:
                        case 20:
                        case 21:
                            manager.toolbar.inflateMenu(2131492891);
                            flag = true;
                            break;
                        case 11:
                            manager.toolbar.inflateMenu(2131492891);
                            manager.toolbar.inflateMenu(2131492887);
                            flag = true;
                            break;
                        case 18:
                        case 19:
                            manager.toolbar.inflateMenu(2131492887);
                            flag = true;
                            break;
                        // The greeting menu shows one of two items depending on whether the
                        // voicemail greeting is active. An inactive greeting with an id also shows
                        // a third item when that id differs from the saved GreetingVoicemailView
                        // preference (default DEFAULT_GREETING).
                        case 22: {
                            manager.toolbar.inflateMenu(2131492889);
                            menu.findItem(2131297529).setVisible(true);
                            if (manager.moreManager.voicemailGreeting != null
                                    && manager.moreManager.voicemailGreeting.isActive) {
                                menu.findItem(2131297519).setVisible(true);
                                menu.findItem(2131297504).setVisible(false);
                            } else {
                                menu.findItem(2131297504).setVisible(true);
                                String greeting;
                                if (manager.moreManager.voicemailGreeting != null) {
                                    greeting = manager.moreManager.voicemailGreeting.greetingId;
                                } else {
                                    greeting = "";
                                }
                                if (!TextUtils.isEmpty(greeting)) {
                                    CallScreenActivity callScreen = CallScreenActivity.instance;
                                    if (!Prefs.getString("GreetingVoicemailView", Constants.DEFAULT_GREETING)
                                            .equals(greeting)) {
                                        menu.findItem(2131297527).setVisible(true);
                                    } else {
                                        menu.findItem(2131297527).setVisible(false);
                                    }
                                } else {
                                    menu.findItem(2131297527).setVisible(false);
                                }
                            }
                            flag = true;
                            break;
                        }
                        default:
                            flag = false;
                            break;
                    }
                    break;
                }

                default:
                    flag = false;
                    break;
            }
        }
        return flag;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {

        boolean flag;

        new StringBuilder("johntag: optionsselected: ").append(menuitem);
        // ignore taps that come within a second of the previous one
        if (SystemClock.elapsedRealtime() - lastOptionsClickTime < 1000L)
            flag = false;
        else {
            // Only accepted taps update the time, so a burst counts from the first accepted tap.
            // Example: taps at 0, 600 and 1100 ms; the second is ignored and the third accepted.
            lastOptionsClickTime = SystemClock.elapsedRealtime();
            // The drawer toggle gets the tap first; otherwise the toolbar manager handles it with
            // the content frame for snackbars.
            if (drawerToggle.onOptionsItemSelected(menuitem))
                flag = true;
            else
                flag = toolbarManager.handleMenuItemClick(menuitem, contentFrame);
        }
        return flag;
    }

    public final void setToolbarTitle(String s) {
        toolbar.setTitle(s);
    }

    @SuppressLint("InlinedApi")
    private void startHalfPriceService() {
        // start only when the service is missing or not yet registering, and no call is running
        if (halfPriceService == null || halfPriceService != null
                && HalfPriceService.getSipState() != SipManagerState.READY
                && HalfPriceService.getSipState() != SipManagerState.REGISTERING
                && !CallScreenActivity.isActive) {
            // The service receives the current network info together with the connectivity-change
            // action.
            NetworkInfo networkinfo = NetworkUtils.getNetworkInfo(VoopeeApplication.getAppContext());
            Intent intent = new Intent(HalfPriceAndroidClientActivity.this, HalfPriceService.class);
            intent.putExtra("networkInfo", networkinfo);
            intent.setAction("android.net.conn.CONNECTIVITY_CHANGE");
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            else
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            try {
                // From Android O, a foreground start is used only when the app's core setting
                // enables it. Start failures, such as a background start the system refuses, are
                // caught and logged.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    if (NceAppSettings.Core.isForegroundServiceEnabled())
                        startForegroundService(intent);
                    else
                        startService(intent);
                } else
                    startService(intent);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void stopHalfPriceService() {
        // stopService matches the service by its component, so the extras make no difference.
        NetworkInfo networkinfo = NetworkUtils.getNetworkInfo(VoopeeApplication.getAppContext());
        Intent intent = new Intent(HalfPriceAndroidClientActivity.this, HalfPriceService.class);
        intent.putExtra("networkInfo", networkinfo);
        intent.setAction("android.net.conn.CONNECTIVITY_CHANGE");
        stopService(intent);
    }

    private void bindHalfPriceService() {
        // isSearching serves as the bound flag, so the service is bound at most once until
        // unbindHalfPriceService clears it.
        if (!isSearching) {
            Intent intent = new Intent(this, HalfPriceService.class);
            bindService(intent, serviceConnection, 1);
            isSearching = true;
        }
    }

    private void unbindHalfPriceService() {
        // Unbinds only what bindHalfPriceService bound; onDestroy still wraps the call.
        if (isSearching) {
            unbindService(serviceConnection);
            isSearching = false;
        }
    }

    public final void handleContactChange(String number, String cardId) {
        // The number, without its prefix, is looked up in ContactManager's contact cards; a card
        // whose contact id parses above 0 counts as a saved contact.
        long l = 0L;

        // we have a contactCard
        if ((ContactManager.getInstance().contactCards != null) && (ContactManager.getInstance().contactCards
                .get(StringUtils.removePrefix(number)) != null) && (ContactManager.getInstance().contactCards
                .get(StringUtils.removePrefix(number)).getContactId() != null
                && Long.valueOf(ContactManager.getInstance().contactCards
                .get(StringUtils.removePrefix(number)).getContactId()) > l)) {

            new StringBuilder("StringUtils.removePrefix(prevContactCardNumber):: ")
                    .append(StringUtils.removePrefix(lastAddress));
            new StringBuilder("StringUtils.removePrefix(number): ")
                    .append(StringUtils.removePrefix(number));

            // Without a card id, contactId changes only when the number differs from lastAddress,
            // both compared without prefix; the first call, with lastAddress null, always sets it.
            if (cardId == null) {
                if ((lastAddress == null) || (lastAddress != null &&
                        !StringUtils.removePrefix(lastAddress).equals(StringUtils
                                .removePrefix(number)))) {

                    contactId = new String[]{ContactManager.getInstance().contactCards.get(StringUtils.removePrefix
                                    (number))
                                    .getContactId(), "0"}[0];

                }
            } else {
                contactId = cardId;
            }

            // The address is kept for the comparison on the next call.
            lastAddress = number;

            new StringBuilder("contactId -> ").append(contactId);
            new StringBuilder("messagesManager.getState()  -> ").append(messagesManager.state);
            new StringBuilder("state :: ").append(currentPage)
                    .append(";")
                    .append(messagesManager.state);

            // From messages or moods the profile opens in place. From contacts the banner shows
            // and showContactScreen opens the profile. Other pages only record the address.
            if (currentPage == 3 || currentPage == 4) {
                peopleManager.showContactProfile(contactId);
            } else if (currentPage == 1) {
                showBanner();
                showContactScreen(contactId);
            }

            return;
        }

        // no valid contact card
        // go to quick add

        if (SmsMmsUtils.isCurrentConversation() || messagesManager.state == 10)
            flagP = true;

        // Unknown numbers get the quick-add sheet. In an open conversation or messages state 10,
        // flagP is set first, so the next showContactScreen sets messages state 3. The sheet is
        // built once, and its dismiss listener clears the static shown flag.
        if (addContactBottomSheet == null) {
            addContactBottomSheet = new
                    DialPadAddContactMaterialBottomSheet(instance);

            addContactBottomSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // set showing to false
                    DialPadAddContactMaterialBottomSheet.clearShown();
                }
            });
        }

        new StringBuilder("isShown :: ")
                .append(DialPadAddContactMaterialBottomSheet.isShown());
        // The sheet is set up and shown only while it is not already showing.
        if (!DialPadAddContactMaterialBottomSheet.isShown()) {

            new StringBuilder("messagesManager.getState() :: ")
                    .append(messagesManager.state);
            // On page 3 with a thread that has an address, the sheet uses one layout and listener
            // mode 3; otherwise it uses the other layout and mode 2. Both take the number
            // formatted with a plus prefix.
            if (HalfPriceAndroidClientActivity.instance.currentPage == 3 && (messagesManager.state
                    != 4 || messagesManager.state != 7 || messagesManager.state != 6 || messagesManager.state != 13
                    || messagesManager.state != 14)
                    && messagesManager.smsDetailsView.messageThread != null && !TextUtils.isEmpty
                    (messagesManager.smsDetailsView.messageThread.address)) {

                addContactBottomSheet.title((new StringBuilder(String.valueOf(StringUtils.getString(2131624943))))
                        .append(Constants.withPlusPrefix(number)).toString());
                addContactBottomSheet.sheet(2131492871);

                addContactBottomSheet.listener(new DialPadAddContactMaterialBottomSheet
                        .dialpadMaterialSheetListener(3, PhoneUtils
                        .formatPhoneNumber(Constants.withPlusPrefix(number))));

                if (addContactBottomSheet != null && !DialPadAddContactMaterialBottomSheet.isShown())
                    addContactBottomSheet.showSheet();

            } else {
                addContactBottomSheet.title((new StringBuilder(String.valueOf(StringUtils.getString(2131624943))))
                        .append(Constants.withPlusPrefix(number)).toString());
                addContactBottomSheet.sheet(2131492873);

                addContactBottomSheet.listener(new DialPadAddContactMaterialBottomSheet
                        .dialpadMaterialSheetListener(2, PhoneUtils
                        .formatPhoneNumber(Constants.withPlusPrefix(number))));

                if (addContactBottomSheet != null && !DialPadAddContactMaterialBottomSheet.isShown())
                    addContactBottomSheet.showSheet();
            }
        }
    }

    public final void showContactScreen(String contactId) {

        // flagP and flagQ, left by an earlier step, set messages state 3 or 4 once and are then
        // cleared.
        if (flagP) {
            flagP = false;
            messagesManager.state = 3;
        } else if (flagQ) {
            flagQ = false;
            messagesManager.state = 4;
        }

        // From an open conversation, flagP is set again and messages go back to the list, so the
        // next visit applies state 3. From state 10 the people view state becomes 2 and the badge
        // flag is set. From moods the fragment-restored flag is set.
        if (SmsMmsUtils.isCurrentConversation()) {

            hidePendingBar();
            flagP = true;
            messagesManager.state = 1;

        } else if (messagesManager.state == 10) {

            hidePendingBar();
            isBadgeShown = true;
            peopleManager.viewState = 2;
            messagesManager.state = 1;

        } else if (currentPage == 4)
            isFragmentRestored = true;

        // The profile always opens on the contacts page.
        currentPage = 1;
        peopleManager.showContactProfile(contactId);
    }

    public final void toggleContactSheet() {

        // flagF cancels one toggle and is cleared by it; with the keyboard up the toggle is
        // skipped as well.
        if (!flagF && !(isKeyboardVisible())) {

            new StringBuilder("johntag: showHideContactSheet(), state: ").append(currentPage);
            new StringBuilder("isContactInfoFromConnections ::").append(hasProfileIntent);
            new StringBuilder("isAnchored ::").append(isAnchored);
            // With a panel present, the toggle runs on every page except 5; on page 5 it runs only
            // while hasProfileIntent is set.
            if ((slidingPanel != null) && (currentPage == 3 && (messagesManager != null &&
                    !SMSDetailsView.isViewActive && messagesManager.state != 9 && messagesManager.state != 11)
                    || currentPage != 5 || hasProfileIntent)) {
                // The profile-intent flag is used once.
                hasProfileIntent = false;
                slidingPanel.setEnabled(true);
                // Collapsing brings back the page underneath: the contact list, unless the view
                // state is 3, or the open conversation, reloaded.
                if (isAnchored) {
                    isAnchored = false;
                    slidingPanel.setTouchEnabled(true);
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    if (currentPage == 1 && peopleManager.viewState != 3) {
                        peopleManager.viewState = 1;
                        peopleManager.showMultiContactView();
                    } else if (currentPage == 3 && messagesManager.state == 2) {
                        messagesManager.state = 2;
                        messagesManager.loadLastMessagesPage();
                    }
                } else {
                    // isAnchored is set before expanding, so onPanelExpanded accepts this
                    // expansion.
                    isAnchored = true;
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }
        } else {
            flagF = false;
        }
    }

    public void setMoreView(View view) {

        // The footer views live in the drawer header that initDrawer passes in.
        footerLayout = (LinearLayout) view.findViewById(R.id.footer);
        footerImage = (ImageView) view.findViewById(R.id.profile_image);
        footerTitle = (TextView) view.findViewById(R.id.deal_user_name);
        footerSubtitle = (TextView) view.findViewById(R.id.my_conection_account_info);

        Handler handler1 = new Handler();
        // The profile picture, name, connection switch and network header are filled in 500 ms
        // later.
        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadProfilePicture();
                updateNameDisplay();
                updateConnectionSwitch();
                updateNavHeader();
            }
        }, 500);

        // A debug flag kept in a preferences file decides whether the updates item shows.
        boolean isDebugEnabled = HalfPriceAndroidClientActivity.instance.getApplicationContext()
                .getSharedPreferences("ph.privivex.nce.DebugInfoActivity.java", Context.MODE_PRIVATE).getBoolean
                        ("isDebugEnabled", false);
        setOverflowItemVisible(isDebugEnabled);

        // Tapping the header sets More state 3, closes the drawer and opens the More page 250 ms
        // later.
        footerLayout.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
            @Override
            public final boolean onGuardedClick(View nextView) {
                moreManager.state = 3;
                drawerLayout.closeDrawers();
                final Handler handler1 = new Handler();
                handler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showMorePage();
                    }
                }, 250);
                return false;
            }
        });
    }
    public static boolean flagW = false;

    public static boolean gKillWebservice = false;
    private Thread pictureThread;

    public final void updateNameDisplay() {
        final MyInfo myInfo = Common.getInstance().getMyInfo();

        // The saved first and last names are parsed for emoticons at the medium button size and
        // used as fallbacks.
        final CharSequence CURRENT_FNAME = EmoticonParser.parseWithDensity(Prefs.getString2("FNAME", ""),
                (int) getResources().getDimension(R.dimen.button_size_medium));
        final CharSequence CURRENT_LNAME = EmoticonParser.parseWithDensity(Prefs.getString2("LNAME", ""),
                (int) getResources().getDimension(R.dimen.button_size_medium));

        // The subtitle shows the stored MSISDN with a plus prefix.
        footerSubtitle.setText(Constants.withPlusPrefix(Common.getInstance().getMsisdn()));

        if (myInfo != null) {
            // A MyInfo name counts only when it is neither null, empty, nor the literal text null
            // or (null); otherwise the saved name is used. The last name is appended after the
            // first name and its trailing space, so 'Ana' and 'Cruz' give 'Ana Cruz'.
            if (myInfo.getmFname() != null
                    && !myInfo.getmFname().equals("null") && !myInfo.getmFname().equals("(null)") && !TextUtils.isEmpty(myInfo.getmFname())) {
                getResources().getDimension(R.dimen.button_size_medium);
                footerTitle.setText(ContactManager.parseEmoticons(myInfo.getmFname() + " "));
            } else {
                if (!TextUtils.isEmpty(CURRENT_FNAME)) {
                    footerTitle.setText(CURRENT_FNAME + " ");
                } else {
                    footerTitle.setText("");
                }
            }
            if (myInfo.getmLname() != null
                    && !myInfo.getmLname().equals("null") && !myInfo.getmLname().equals("(null)") && !TextUtils.isEmpty(myInfo.getmLname())) {
                getResources().getDimension(R.dimen.button_size_medium);
                footerTitle.append(ContactManager.parseEmoticons(myInfo.getmLname()));
            } else {
                if (!TextUtils.isEmpty(CURRENT_LNAME)) {
                    footerTitle.append(CURRENT_LNAME);
                }
            }
        } else {
            // Without MyInfo only the saved names are used, each under the same null and empty
            // tests.
            if (CURRENT_FNAME != null && !CURRENT_FNAME.equals("null") && !CURRENT_FNAME.equals("(null)") && !TextUtils.isEmpty(CURRENT_FNAME)) {
                footerTitle.setText(CURRENT_FNAME + " ");
            }
            if (CURRENT_LNAME != null && !CURRENT_LNAME.equals("null") && !CURRENT_LNAME.equals("(null)") && !TextUtils.isEmpty(CURRENT_LNAME)) {
                footerTitle.append(CURRENT_LNAME);
            }
        }
    }

    /**
     * Loads the profile picture on a background thread
     * and displays it in the footer image
     */
    public final void loadProfilePicture() {
        // A loader thread already running is interrupted and the reference dropped before a new
        // load.
        if (pictureThread != null) {
            pictureThread.interrupt();
        }
        pictureThread = null;
        if (footerImage != null) {
            // A default-avatar setting shows the person icon, centred.
            if (Common.getInstance().useDefaultAvatar()) {
                instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        footerImage.setBackgroundResource(0);
                        footerImage.setImageResource(R.drawable.ic_person_white_24dp);
                        footerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                });
            } else {
                final File file = NCEFileUtility.getProfilePictureFile();
                // A non-empty profile file is decoded on a worker thread, and only the view
                // changes are posted to the UI thread. When decoding gives nothing,
                // loadCachedPicture is tried.
                if (file.exists() && file.length() > 0) {
                    pictureThread = new Thread(new Runnable() {
                        public void run() {
                            String fileToDecode;
                            // The fetcher key is the path after its last underscore; for example
                            // /p/profile_12.jpg gives 12.jpg. A path without an underscore is used
                            // whole.
                            if (file.getPath() != null && file.getPath().contains("_")) {
                                int lastIndexUnderScore = file.getPath().lastIndexOf("_");
                                fileToDecode = file.getPath().substring(lastIndexUnderScore + 1);
                            } else {
                                fileToDecode = file.getPath();
                            }
                            avatarBitmap = VoopeeApplication.avatarFetcher.getBitmap(fileToDecode);
                            if (avatarBitmap == null) {
                                avatarBitmap = BitmapUtils.decodeFileIfExists(file.getPath());
                            }
                            if (avatarBitmap != null) {
                                getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Common.getInstance().setProfilePictureChanged(false);
                                        if (footerImage != null) {
                                            footerImage.setBackgroundResource(0);
                                            footerImage.setImageBitmap(avatarBitmap);
                                            footerImage.setScaleType(ImageView.ScaleType.FIT_XY);
                                        }
                                    }
                                });
                            } else {
                                loadCachedPicture();
                            }
                        }
                    });
                    pictureThread.start();
                } else {
                    loadCachedPicture();
                }
            }
        }
    }

    /**
     * Runs on whichever thread calls it; only the view changes are posted to the UI thread.
     */
    public final void loadCachedPicture() {
        if (footerImage != null) {
            try {
                if (Common.getInstance().useDefaultAvatar()) {
                    instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            footerImage.setBackgroundResource(0);
                            footerImage.setImageResource(R.drawable.ic_person_white_24dp);
                            footerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                    });
                } else {
                    final File file = NCEFileUtility.getProfilePictureFile();
                    final File file2 = NCEFileUtility.getCachedProfilePictureFile();
                    // When the main file exists, loading goes back to loadProfilePicture.
                    // Otherwise the cached copy is used: the fetcher is asked with the main file's
                    // key, and then the cached file is decoded. If both fail, the person icon
                    // shows.
                    if (file.exists() && file.length() > 0) {
                        loadProfilePicture();
                    } else if (file2.exists() && file2.length() > 0) {
                        String fileToDecode;
                        if (file.getAbsolutePath() != null && file.getAbsolutePath().contains("_")) {
                            int lastIndexUnderScore = file.getAbsolutePath().lastIndexOf("_");
                            fileToDecode = file.getAbsolutePath().substring(lastIndexUnderScore + 1);
                        } else {
                            fileToDecode = file.getAbsolutePath();
                        }
                        avatarBitmap = VoopeeApplication.avatarFetcher.getBitmap(fileToDecode);
                        if (avatarBitmap == null) {
                            avatarBitmap = BitmapUtils.decodeFileIfExists(file2.getPath());
                        }
                        if (avatarBitmap != null) {
                            instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    footerImage.setBackgroundResource(0);
                                    footerImage.setImageBitmap(avatarBitmap);
                                    footerImage.setScaleType(ImageView.ScaleType.FIT_XY);
                                }
                            });
                        } else {
                            instance.runOnUiThread(new Runnable() { //if bitmap is null, show the default icon
                                @Override
                                public void run() {
                                    footerImage.setBackgroundResource(0);
                                    footerImage.setImageBitmap(null);
                                    footerImage.setImageResource(R.drawable.ic_person_white_24dp);
                                    footerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public final void updateNavHeader() {
        if (navigationView != null && moreManager != null) { //set nav network & signal bars
            // The header views live in the action view of the navigation menu's first item.
            View headerLayout = navigationView.getMenu().getItem(0).getActionView(); //header view

            TextView tv_signal_value = (TextView) headerLayout.findViewById(R.id.signal_value);
            TextView tv_network = (TextView) headerLayout.findViewById(R.id.tv_network);
            ImageView iv_signal = (ImageView) headerLayout.findViewById(R.id.iv_signal);

            // The network name is shown only when it is not empty.
            if (!TextUtils.isEmpty(MoreManager.getNetworkName())) {
                tv_network.setText(MoreManager.getNetworkName());
            }

            // getStatusInfo returns the signal drawable at index 0 and the value text at index 1;
            // on Wi-Fi both views are hidden.
            if (BitmapUtils.getStatusInfo() != null) {
                if (MoreManager.getNetworkName().equals(StringUtils.getString(R.string.wifi_network))) {
                    tv_signal_value.setVisibility(View.GONE);
                    iv_signal.setVisibility(View.GONE);
                } else {
                    tv_signal_value.setVisibility(View.VISIBLE);
                    iv_signal.setVisibility(View.VISIBLE);
                    tv_signal_value.setText(String.valueOf(BitmapUtils.getStatusInfo()[1]));
                    iv_signal.setBackgroundDrawable((Drawable) BitmapUtils.getStatusInfo()[0]);
                }
            }
        }
    }

    public final void checkSimState() {
        TelephonyManager telMan = (TelephonyManager)
                VoopeeApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

        // With a ready SIM, the signal listener is stopped. When SignUpActivity's instance holds
        // the permissions, the number, subscriber id and serial are read and stored in Common, but
        // only while no IMSI is stored yet.
        if (telMan.getSimState() == TelephonyManager.SIM_STATE_READY) {
            if (simStateListener != null) {
                telMan.listen(simStateListener, PhoneStateListener.LISTEN_NONE);
            }
            if (PermissionUtils.hasPermissions(SignUpActivity.getInstance(), PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS)) {
                String msisdn = telMan.getLine1Number();
                String subscriberId = telMan.getSubscriberId();
                String serialNumber = telMan.getSimSerialNumber();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) { // API 22 and up: read the SIM in slot 0
                    SubscriptionManager localSubscriptionManager = SubscriptionManager.from(VoopeeApplication.getAppContext());
                    SubscriptionInfo simInfo = localSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
                    if (simInfo != null) {
                        msisdn = simInfo.getNumber();
                        int subId = simInfo.getSubscriptionId();
                        try {
                            Class<?> telephonyManager = Class.forName("android.telephony.TelephonyManager");
                            Method fromMethod = telephonyManager.getMethod("getSubscriberId", int.class);
                            subscriberId = (String) fromMethod.invoke(telMan, subId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        serialNumber = simInfo.getIccId();
                    }
                }

                // Only the first reading is kept; later SIM reads do not overwrite it.
                if (Common.getInstance().getSimImsi() == null) {
                    Common.getInstance().setSimMsisdn(msisdn);
                    Common.getInstance().setSimImsi(subscriberId);
                    Common.getInstance().setSimSerial(serialNumber);
                }
            }
        } else if (telMan.getSimState() != TelephonyManager.SIM_STATE_ABSENT &&
                telMan.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN) {
            // A SIM that exists but is not ready, for example locked or still loading, arms the
            // listener for signal updates, which call back here.
            if (simStateListener == null) {
                simStateListener = new SimStateListener();
            }
            telMan.listen(simStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        } else {
            // With no SIM or an unknown state, registration type 4 and retry count 0 are set when
            // the stored MSISDN is empty or the settings say to read it from the SIM.
            if ("".equals(Common.getInstance().getMsisdn()) || SettingsProvider.GET_MSISDN_FROM_SIM) {
                Common.getInstance().setRegistrationType(4); //reset to 4
                Common.getInstance().setRetryCount(0);
            }
        }
    }
	public static boolean isMessageThreadList = false;
	public static boolean isFlagY = false;
	/**
	 * currentAddress is the address the messages page opens next, and refreshMessageState consumes
	 * and clears it. 'New messages' means the thread list, and a 'VOOPEEGROUP:' prefix marks a
	 * group id. lastAddress is the previous number handleContactChange saw.
	 */
	public String currentAddress, caption, sharedText, pathFromKeyboard, lastAddress;
	/**
	 * The address of the conversation that was open when a notification arrived;
	 * refreshMessageState keeps its dialogs open when it matches currentAddress.
	 */
	private String lastDialedNumber;
    /**
     * Set when a profile intent arrives before peopleManager exists, and by the contact insert,
     * pick and edit calls. restoreLastState opens contactId 500 ms later when a profile intent is
     * pending.
     */
    public static boolean contactLoadPending = false;

	@SuppressLint("NewApi")
	protected final void handleIntent(Intent intent) {
		/** init components */

		if (peopleContainer == null)
			peopleContainer = (LinearLayout) findViewById(R.id.People);
		if (dialPadContainer == null)
			dialPadContainer = (LinearLayout) findViewById(R.id.Dial);
		if (contactLayout == null)
			contactLayout = (LinearLayout) findViewById(R.id.Chat);
		if (callLayout == null)
			callLayout = (LinearLayout) findViewById(R.id.Moods);
		if (moreContainer == null)
			moreContainer = (LinearLayout) findViewById(R.id.More);

		/** init managers */
		if (peopleManager == null && peopleContainer != null) {
			// The managers are built here as well, since an intent can be handled before initViews
			// has built them.
			peopleManager = new PeopleManager(this, peopleContainer);
		}
		if (dialPadView == null && dialPadContainer != null) {
			dialPadView = new DialPadView();
		}
		if (moodsManager == null && callLayout != null) {
			moodsManager = new MoodsManager(HalfPriceAndroidClientActivity.this);
		}
		if (messagesManager == null && contactLayout != null) {
			messagesManager = new MessagesManager(contactLayout);
		}
		if (moreManager == null && moreContainer != null) {
			moreManager = new MoreManager(this, moreContainer);
		}
		// The Wi-Fi scan receiver is registered once, together with the dialog; onDestroy
		// unregisters it.
		if (myConnectionsDialog == null) {
			myConnectionsDialog = new MyConnectionsDialog(this);
			registerReceiver(myConnectionsDialog.wifiReceiver, new IntentFilter(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}

		// Dialogs left open are closed before the intent changes the screen.
		if (isGenericDialogShowing())
			genericDialog.dismiss();
		if (isSecondaryDialogShowing())
			confirmDialog.dismiss();

		Bundle b = intent.getExtras();
		String action = intent.getAction();

		notificationManager.cancel(8000);

		if (action != null) {
			// ACTION_DIAL puts the number after 'tel:' into the dial pad. Example: tel:12%2A3
			// decodes to tel:12*3 and gives 12*3. Missing data gives an empty number.
			if (action.equals(Intent.ACTION_DIAL)) {
				// open the app with the number on the Dial Pad
				Common.getInstance().setCurrentPage(2);
				Uri data = intent.getData();
				String decodedString = data != null ? Uri.decode(data.toString()) : "";
				String[] splittedUri = decodedString.split("tel:");
				String phoneNumber = splittedUri.length > 1 ? splittedUri[1] : "";
				if (dialPadView != null)
					dialPadView.setDialledNumber(phoneNumber);
				if (dialPadView != null && dialPadView.dialNumberField != null)
					dialPadView.refreshDialledNumber();
				// the dial pad is shown through the bar, whose handler leaves the More page (which keeps
				// its page for the More tab), so the bar marks the page that shows
				if (bottomBar != null)
					bottomBar.selectTabWithId(2131296451);

			} else if (action.equals("android.intent.action.CALL_PRIVILEGED")) {
				// The activity finishes and the number after 'tel:' is called through the app's
				// call service.
				Uri data = intent.getData();
				String decodedString = Uri.decode(data.toString());
				String[] splittedUri = decodedString.split("tel:");
				String phoneNumber = splittedUri[1];
				finishActivity();
				NCECallServiceImpl.getInstance().makeCall(phoneNumber, "");

			} else if (action.equals(Intent.ACTION_SENDTO)) {
				hideMainViews();
				Uri phoneUri = intent.getData();
				new StringBuilder("sendto captured | phoneUri :: ").append(phoneUri.toString());
				String data = phoneUri.toString();
				String decodedString = Uri.decode(data);
				// SENDTO with smsto: or sms: sets the address the messages page opens. Example:
				// smsto:123 splits into an empty part and 123, two parts in all.
				boolean isSmsto = data.startsWith("smsto:");
				String[] splittedUri = decodedString.split(isSmsto ? "smsto:" : "sms:");
				if (splittedUri.length == 2) {
					String phoneNumber = splittedUri[1];
					currentAddress = phoneNumber;
					intent.getStringExtra("sms_body");
				} else {
					// Without an address, an sms_body becomes the caption and the method stops
					// before restoreLastState; with neither, an error snackbar shows.
					String body = intent.getStringExtra("sms_body");
					if (body != null) {
						caption = body;
						return;
					}
					SnackBarManager.show(contentFrame, StringUtils.getString(R.string.error_sending_sms));
				}
			} else if (action.equals(Intent.ACTION_VIEW) && (intent.getType() != null)
					&& intent.getType().equals("vnd.android.cursor.item/vnd.voopee.profile")) {
				// open the app with "Profile Details"
				hasProfileIntent = true;
				// The profile opens only when the id differs from contactId or no sheet is
				// anchored. Without peopleManager the load waits in contactLoadPending for
				// restoreLastState.
				if (intent != null && intent.getData() != null) {
					contactUri = intent.getData();
					contactUri.toString();

					Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						String id = cursor.getString(cursor
								.getColumnIndex(ContactsContract.Contacts.Entity.CONTACT_ID));
						if (!id.equals(contactId) || !isAnchored) {
							isAnchored = false;
							contactId = id;
							if (peopleManager != null) {
								peopleManager.showContactProfile(contactId);
							} else {
								contactLoadPending = true;
							}
						}
					}
				}

				Common.getInstance().setCurrentPage(1);
				Common.getInstance().setPeoplePage(1);
			} else if (Intent.ACTION_SEND.equals(intent.getAction())) {
				// A single shared item opens recipient selection (messages page 8). A content URI
				// with a readable file, or any URI that resolves to a path, goes through
				// shareFromGallery2, which asks for storage permission first if needed.
				Common.getInstance().setCurrentPage(3);
				Common.getInstance().setMessagesPage(8);
				hideMainViews();
				sharedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				new StringBuilder("devtag: uri: ").append(String.valueOf(sharedUri));
				if (sharedUri != null) {
					if (Utils.isContentUri(sharedUri)
							&& Utils.getContentFile(sharedUri) != null
							|| !TextUtils.isEmpty(Utils.getPath(this,
									sharedUri))) {
						// Handle single image being sent
						if (PermissionUtils.hasPermission(instance, Manifest.permission.READ_EXTERNAL_STORAGE)) {
							shareFromGallery2();
						} else {
							PermissionUtils.requestPermission(instance, Manifest.permission.READ_EXTERNAL_STORAGE,
									StringUtils.getString(R.string.reason_read_storage),
									888,
									0,
									PermissionUtils.VIEW_PROFILE);
						}
					} else if (!Utils.isContentUri(sharedUri)
							&& !TextUtils.isEmpty(Utils.getPath(this,
									sharedUri))) {
						// In this branch a GIF or WebP path goes straight into the preview of the
						// open conversation (state 2) or of recipient selection (state 8), and the
						// method returns.
						boolean isGif = SmsMmsUtils
								.getFileExtension(
										Utils.getPath(
												this,
												sharedUri))
								.equalsIgnoreCase("gif");
						boolean isWebp = SmsMmsUtils
								.getFileExtension(
										Utils.getPath(
												this,
												sharedUri))
								.equalsIgnoreCase("webp");
						if (isGif || isWebp) {
							new StringBuilder("uri gif :: ").append(sharedUri);
							pathFromKeyboard = Utils.getPath(this, sharedUri);
							new StringBuilder("pathFromKeboard gif :: ").append(pathFromKeyboard);
							if (messagesManager != null) {
								new StringBuilder("messagesManager state :: ").append(pathFromKeyboard);
								switch (messagesManager.state) {
								case 2:
									if (messagesManager.smsDetailsView != null) {
										MessageThread mt = messagesManager.smsDetailsView.messageThread;
										messagesManager.smsDetailsView
												.showMmsPreview(pathFromKeyboard,
														"",
														Constants.photoFromGalleryTag,
														(mt == null || mt.groupId == null) ? null
																: mt.groupId,
														(mt == null || mt.groupId == null) ? null
																: mt.groupName);
									}
									break;
								case 8:
									if (messagesManager.recipientSelection != null) {
										String sender = StringUtils
												.normalizeNumber(Common.getInstance()
														.getMobileNumber());
										// Media cannot go to an empty selection, or to one that
										// holds the user's own number alongside others; a snackbar
										// says so.
										if (messagesManager.recipientSelection.phoneNumberToId.size() == 0
												|| (messagesManager.recipientSelection.phoneNumberToId
														.containsKey(sender)
														&& messagesManager.recipientSelection.phoneNumberToId
																.size() != 1)) {
											SnackBarManager
													.show(instance.contentFrame,
															StringUtils
																	.getString(R.string.alert_files_cannot_be_sent));
										} else {
											// The group id is split into the two values the
											// preview takes.
											String[] mmsData = SmsMmsUtils
													.parseGroupId(
															messagesManager.recipientSelection.groupId);

											messagesManager.recipientSelection.showMediaPreview(
													pathFromKeyboard,
													"",
													Constants.photoFromGalleryTag,
													MessageRecipientSelectionActivity.getCurrentAddress(),
													mmsData[0],
													mmsData[1], 0, "");
										}

									}
									break;
								}
							}

							return;
						}
					}
				} else {
					new StringBuilder("EXTRA_TEXT ").append(
							intent.getStringExtra(Intent.EXTRA_TEXT));
					// Without a stream, EXTRA_TEXT becomes contactName, which makes
					// refreshMessageState open recipient selection of type 3.
					contactName = intent.getStringExtra(Intent.EXTRA_TEXT);
					if (messagesManager != null && contactName != null)
						messagesManager.isSpecialRecipient = true;
					new StringBuilder("action send triggered ").append(contactName);
				}

				Common.getInstance().setCurrentPage(3);
				Common.getInstance().setMessagesPage(8);

			} else if (action.equals("FCM_CALL")) {

				// A push call opens the incoming-call screen as a new task left out of recents,
				// flagged as a push call and carrying the caller name from the extras.
				Intent i = new Intent(getApplicationContext(),
						CallScreenActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				i.putExtra("call type", Constants.CALL_TYPES.SIP);
				i.putExtra("sip state", SipManagerState.INCOMING);
				i.putExtra("isFcm", true);
				i.putExtra("contact name", b.getString("contact name"));
				startActivity(i);
			} else if (action.equals("FCM_MESSAGE")) {
				// A push message opens the thread list.
				Common.getInstance().setCurrentPage(3);
				if (messagesManager != null)
					messagesManager.state = 1;
				Common.getInstance().setMessagesPage(1);

			}

			// Every action branch that does not return ends by restoring the page saved in the
			// last_screen_visited preference.
			restoreLastState();
		} else if (b != null) {
			// Without an action, the extras drive the flow: 'sip state' picks a notification type,
			// 'when travelling state' the minimize flow, 'view' the recents view, and columnName
			// with callDuration a usage log.
			String view;
			String columnName, callDuration;
			sipState = (SipManagerState) b.get("sip state");
			travellingState = (Constants.TRAVELLING_STATES) b
					.get("when travelling state");
			view = NullChecker.valueOrDefault(b.getString("view"), "");
			columnName = NullChecker.valueOrDefault(b.getString("columnName"), "");
			callDuration = NullChecker.valueOrDefault(b.getString("callDuration"), "");

			new StringBuilder("sipState :: ").append(sipState);
			// A 'view' of recents opens the dial pad page and drops any pending conversation
			// address.
			if (!"".equals(view)) {
				Bundle extra = intent.getExtras();
				Common.getInstance().setCurrentPage(2);
				try {
					String isFirst;

					isFirst = extra.getString("view");
					extra.getInt("counter");
					if (isFirst.equals("recents")) {
						currentPage = 2;
						SMSDetailsView.isSpeedChatPending = true;
						Common.getInstance().setCurrentPage(currentPage);
						restoreLastState();

						if (moreContainer != null)
							moreContainer.setVisibility(View.GONE);
						currentAddress = null;
						isMessageThreadList = false;
					}
				} catch (Exception e1) {
				}
			}
			if (sipState != null) {
				// Received SMS, missed-call SMS and send requests open the messages page; a
				// missed-call action also cancels notification 3000.
				if (SipManagerState.SMS_MESSAGE_RECEIVED.equals(sipState)
						|| SipManagerState.SMS_ACTION_MISSED_CALL
								.equals(sipState)
						|| SipManagerState.SEND_SMS.equals(sipState)) {

					if (SipManagerState.SMS_ACTION_MISSED_CALL
							.equals(sipState)) {
						((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
								.cancel(3000);
					}
					Bundle extra = intent.getExtras();

					Common.getInstance().setCurrentPage(3);

					if (moreContainer != null)
						moreContainer.setVisibility(View.GONE);
					// An anchored sheet first gives way to the current page.
					if (isAnchored)
						showCurrentPage();
					// A leftover contacts search is cleared.
					if (instance != null
							&& instance.peopleManager != null
							&& instance.peopleManager.multiContactView != null
							&& !TextUtils
									.isEmpty(instance.peopleManager.multiContactView.searchText)) {
						instance.peopleManager.multiContactView.setSearchText("");
					}
					String address = extra.getString("address");
					// Showing SMS view
					try {
						SMSDetailsView.isFirstLoad = true;

						if (messagesManager.smsDetailsView == null) {
							messagesManager.initChatDetails();
						}
						sipState = (SipManagerState) extra.get("sip state");
						new StringBuilder("onNewIntent SMS sipState-> ").append(sipState);
						if (sipState == SipManagerState.SMS_MESSAGE_RECEIVED
								|| sipState == SipManagerState.SMS_ACTION_MISSED_CALL) {
							new StringBuilder("onNewIntent SMS -> isReceived: ")
									.append(sipState == SipManagerState.SMS_MESSAGE_RECEIVED);
							SMSDetailsView.goToGroupDetails = true;

							new StringBuilder("onNewIntent SMS NEW_MESSAGES_FLAG: -> ")
									.append(extra.getString("address"));

							if (address != null) {
								lastDialedNumber = messagesManager.smsDetailsView
										.getCurrentAddress();

								// 'New messages' opens the thread list; any other address opens
								// its conversation (state 2). Then the notification with this id
								// is cancelled.
								if (address.equals("New messages")) {
									hidePendingBar();

									currentAddress = "New messages";
									messagesManager.state = 1;
									Common.getInstance()
											.setMessagesPage(1);
								} else {
									currentAddress = address;
									messagesManager.state = 2;
									Common.getInstance()
											.setMessagesPage(2);
								}
								notificationManager.cancel(2131427513);
							} else {
								// Without an address on page 3, the current messages state is
								// applied again and the main bars show.
								if (currentPage == 3) {
									int state = messagesManager.state;
									messagesManager.setState(state);
									showMainViews(false);
								}
							}
						} else if (sipState == SipManagerState.SEND_SMS) {
							new StringBuilder("onNewIntent SEND_SMS sipState-> ").append(sipState);
							currentAddress = extra.getString("address");
							messagesManager.openThread(currentAddress, true);
							messagesManager.state = 2;
						}
					} catch (Exception e) {
					}

					restoreLastState();
					// The SMS service's last text, file and address are cleared after handling, so
					// a later failure intent does not reuse them.
					NCESMSServiceImpl.getInstance().lastText = "";
					NCESMSServiceImpl.getInstance().lastFilePath = "";
					NCESMSServiceImpl.getInstance().lastAddress = "";
					return;
				} else if (SipManagerState.SMS_SENDING_FAILED.equals(sipState)
						|| SipManagerState.SMS_SENDING_FAILED_GROUP
								.equals(sipState)) {
					// A failed send reopens its conversation, or the thread list when the failed
					// message belonged to several threads.
					boolean isGroup = SipManagerState.SMS_SENDING_FAILED_GROUP
							.equals(sipState);
					SMSDetailsView.isFirstLoad = true;
					Common.getInstance().setCurrentPage(3);
					if (moreContainer != null)
						moreContainer.setVisibility(View.GONE);
					// Showing SMS view
					Bundle extra = intent.getExtras();
					try {
						new StringBuilder("handleSmsFailedBasedIntent -> isGroup :: ")
								.append(isGroup)
								.append(", NCESMSServiceImpl.getInstance().getGroupName() :: ")
								.append(NCESMSServiceImpl.getInstance().lastAddress);

						// A failed group send counts as several threads when the last address
						// holds ';', and a failed single send when the last text holds a tab.
						// Example: the group address a;b opens the thread list.
						isMessageThreadList = (isGroup) ? NCESMSServiceImpl
								.getInstance().lastAddress.contains(";")
								: NCESMSServiceImpl.getInstance().lastText != null
										&& NCESMSServiceImpl.getInstance().lastText
												.toString().trim()
												.contains("\t");

						new StringBuilder("handleSmsFailedBasedIntent -> isMessageThreadList :: ")
								.append(String.valueOf(isMessageThreadList))
								.append(", curAddrToThread :: ")
								.append(extra.getString("address"));

						if (messagesManager.smsDetailsView == null) {
							messagesManager.initChatDetails();
						}
						sipState = (SipManagerState) extra.get("sip state");
						new StringBuilder("onNewIntent SMS sipState-> ").append(sipState);
						if (sipState == SipManagerState.SMS_SENDING_FAILED
								|| sipState == SipManagerState.SMS_SENDING_FAILED_GROUP) {
							SMSDetailsView.goToGroupDetails = true;
							new StringBuilder("onNewIntent SMS -> isReceived: ")
									.append(sipState == SipManagerState.SMS_SENDING_FAILED);
							lastDialedNumber = messagesManager.smsDetailsView
									.getCurrentAddress();
							if (!isMessageThreadList)
								currentAddress = extra.getString("address");
							else {
								currentAddress = "New messages";
								Common.getInstance()
										.setMessagesPage(1);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					restoreLastState();
					NCESMSServiceImpl.getInstance().lastText = "";
					NCESMSServiceImpl.getInstance().lastFilePath = "";
					NCESMSServiceImpl.getInstance().lastAddress = "";
					return;
				} else if (SipManagerState.MOOD_UPDATE_RECEIVED
						.equals(sipState)) {
					// showing moods intent
					if (moodsManager != null) {
						// The moods page is chosen before restoreLastState, and the extras name
						// the post, group and notification.
						currentPage = 4;
						if (moreContainer != null)
							moreContainer.setVisibility(View.GONE);
						Bundle extra = intent.getExtras();
						String postId = extra
								.getString(MoodsNotificationEvent.KEY_POST_ID);
						String groupId = extra
								.getString(MoodsNotificationEvent.KEY_GROUP_ID);
						String groupName = extra
								.getString(MoodsNotificationEvent.KEY_GROUP_NAME);
						String groupDesc = extra
								.getString(MoodsNotificationEvent.KEY_GROUP_DESC);
						String groupImg = extra
								.getString(MoodsNotificationEvent.KEY_GROUP_IMAGE);
						String notifId = extra
								.getString(MoodsNotificationEvent.KEY_NOTIF_ID);
						String readNotif = extra
								.getString(MoodsNotificationEvent.KEY_READ_NOTIF);
						String notifText = extra
								.getString(MoodsNotificationEvent.KEY_NOTIF_TEXT);
						String sourceType = extra
								.getString(MoodsNotificationEvent.KEY_SOURCE_TYPE);
						String sourceId = extra
								.getString(MoodsNotificationEvent.KEY_SOURCE_ID);

						// Group names and descriptions are decoded; if decoding fails, the raw
						// text stays.
						if (groupName != null) {
							try {
								groupName = MoodsStringUtil
										.decode(groupName);
							} catch (Exception e) {
							}
						}
						if (groupDesc != null) {
							try {
								groupDesc = MoodsStringUtil
										.decode(groupDesc);
							} catch (Exception e) {
							}
						}
						new StringBuilder("onNewIntent MOODS Common.getInstance().getTotalMoodsCount(): -> ")
								.append(Common.getInstance().getTotalMoodsCount());

						Common.getInstance().setCurrentPage(4);
						restoreLastState();
						// A group with text that says 'added', or says 'other' or 'and' but not
						// 'your post', opens the group chat. Otherwise a post id opens the post
						// details at position -1. Example: 'X and 2 others liked your post'
						// contains 'your post', so it opens the post.
						if (!TextUtils.isEmpty(groupId)
								&& !TextUtils.isEmpty(notifText)
								&& (notifText.contains("added")
										|| ((notifText
												.contains("other")
												|| notifText
														.contains("and"))
												&& !notifText
														.contains("your post")))) {
							// show group chat
							Bundle arguments = new Bundle();
							arguments.putString("groupId", groupId);
							arguments.putString("groupName",
									groupName);
							arguments.putString("groupDesc",
									groupDesc);
							arguments
									.putString("groupImg",
											groupImg);
							arguments.putBoolean(
									"fromNotif", true);
							arguments.putString("notifId", notifId);
							arguments
									.putString("readNotif", readNotif);
							moodsManager.showGroupChat(arguments, true);

						} else if (!TextUtils.isEmpty(postId)) {
							// show post details
							Bundle arguments = new Bundle();
							arguments.putInt("position", -1);
							arguments.putString("postId", postId);
							arguments.putString("groupName",
									groupName);
							arguments.putString("groupId", groupId);
							arguments.putString("groupDesc",
									groupDesc);
							arguments
									.putString("groupImg",
											groupImg);
							arguments.putString("notifId", notifId);
							arguments.putString("readNotif",
									readNotif);
							arguments.putString("sourceId", sourceId);
							arguments.putString("sourceType",
									sourceType);
							moodsManager.showPostDetails(arguments, false);

						}

					}
					return;
				} else if (SipManagerState.NEW_SIGNUP.equals(sipState)) {

					// A sign-up notification opens contacts: 'New sign-up' shows the list, and any
					// other address shows the profile of the contact its normalized number maps
					// to. Then the notification is cancelled.
					Bundle extra = intent.getExtras();
					try {
						sipState = (SipManagerState) extra.get("sip state");
						String address;
						if (sipState == SipManagerState.NEW_SIGNUP) {

							address = extra.getString("address");

							if (address != null) {
								if (moreContainer != null)
									moreContainer.setVisibility(View.GONE);
								currentPage = 1;
								Common.getInstance().setCurrentPage(1);

								if (address
										.equals("New sign-up")) {
									Common.getInstance()
											.setPeoplePage(1);

									if (peopleManager != null)
										peopleManager.pageTag = 1;
									restoreLastState();
								} else if (peopleManager != null
										&& ContactManager
												.getInstance().numberToContact
												.get(StringUtils
														.normalizeNumber(address)) != null) {
									peopleManager
											.showContactProfile(ContactManager
													.getInstance().numberToContact
													.get(StringUtils
															.normalizeNumber(address))
													.getContactId());
								}
								notificationManager.cancel(2131427402);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
			}

			if (travellingState != null && moreManager != null) {
				try {
					// A travel state opens the minimize screen: HOME starts activation and ABROAD
					// the first abroad step.
					Bundle extra = intent.getExtras();
					Constants.TRAVELLING_STATES stateTraveling = (Constants.TRAVELLING_STATES) extra
							.get("when travelling state");
					if (stateTraveling != null) {
						Common.getInstance().setCurrentPage(5);
						restoreLastState();
						moreManager.showMinimize();
						MinimizeMyPhoneBillManager minimizeManager = moreManager.minimizeManager;
						switch (stateTraveling) {
						case HOME:
							minimizeManager.startActivation();
							break;

						case ABROAD:
							minimizeManager.showAbroadStepZero();
							break;

						default:
							break;
						}
					}
				} catch (Exception e) {
				}
			}

			// Usage statistics are logged only when both the column and the duration are given;
			// the call can throw InterruptedException or ExecutionException, which are logged.
			if (!"".equals(columnName) && !"".equals(callDuration)) {
				try {
					halfPriceService.logUsageStatistics(columnName,
							callDuration);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}

			new StringBuilder("More handling state:: ").append(currentPage)
					.append(", sipState:: ").append(sipState)
					.append(", more state:: ")
					.append((moreManager != null) ? moreManager.state : 0);
			try {
				// The last block passes results to the open More screen: top-up (state 4) gets the
				// intent, minimize (state 5) saves the profile from the 'info' array on
				// MINIMIZE_PHONE_BILL, and My Info handles the MY_INFO results.
				if (moreManager != null && moreManager.state == 4
						&& moreManager.topUpManager != null) {
					Common.getInstance().setCurrentPage(5);
					moreManager.topUpManager.handleSipState(intent);
					restoreLastState();
				} else if (moreManager != null
						&& moreManager.state == 5 && moreManager.minimizeManager != null) {
					if (sipState != null
							&& SipManagerState.MINIMIZE_PHONE_BILL.equals(sipState)) {
						Common.getInstance().setCurrentPage(5);
						MinimizeMyPhoneBillManager minimizeManager = moreManager.minimizeManager;
						Bundle extra = intent.getExtras();
						if (extra != null) {
							String[] arrayData = extra.getStringArray("info");
							minimizeManager.saveProfile(arrayData);
						}
						restoreLastState();
					}
				} else if (moreManager != null && moreManager.state == 3
						&& moreManager.myInfoFragment != null || currentPage == 1) {

					// Reached when My Info is open with its fragment, or whenever the contacts
					// page is current.
					if (sipState != null
							&& (sipState.toString().contains("MY_INFO")
									|| SipManagerState.MY_INFO.equals(sipState)
									|| SipManagerState.MY_INFO_ERROR
											.equals(sipState)
									|| sipState.equals(SipManagerState.MY_INFO_SUCCESS) || sipState
									.equals(SipManagerState.MY_INFO_ERROR))) {
						Common.getInstance().setCurrentPage(5);
						MyInfoFragment fragment = moreManager.myInfoFragment;
						// The save progress dialog and save timer end once any My Info result
						// arrives.
						if (instance.moreManager.progressDialog != null) {
							instance.moreManager.progressDialog.dismiss();
						}
						if (MoreManager.getSaveTimer() != null) {
							MoreManager.getSaveTimer().cancel();
							MoreManager.clearSaveTimer();
						}

						Bundle extra = intent.getExtras();
						if (extra != null) {
							SipManagerState state = (SipManagerState) extra
									.get("sip state");
							String[] infoArr = extra.getStringArray("info");
							new StringBuilder("MyInfoView --> handleState: ").append(state);

							// MY_INFO saves the received fields and shows My Info. MY_INFO_ERROR
							// shows an error and stops first-name taps.
							switch (state) {
							case MY_INFO:
								MyInfoFragment.saveInfoLocally(infoArr);
								instance.moreManager.showMyInfo();
								break;
							case MY_INFO_ERROR:
								SnackBarManager
										.show(instance.contentFrame,
												Utils.getString(
														VoopeeApplication
																.getAppContext(),
														R.string.error_save_info));
								fragment.tapFName
										.setClickable(false);
								fragment.setTapListener(
										fragment.tapFName, -1);
								break;
							case MY_INFO_SUCCESS:
								// On success MyInfo is rebuilt from the names and email entered in
								// the fragment, the save timeout is cancelled and the drawer
								// header and menu refresh.
								fragment.isFromSave = true;
								MyInfo myInfo = new MyInfo();
								myInfo.setmFname(fragment.mandatoryData.firstName);
								myInfo.setmLname(fragment.mandatoryData.lastName);
								myInfo.setmEmail(fragment.mandatoryData.email);
								Common.getInstance().setMyInfo(myInfo);
								fragment.cancelSaveTimeout();
								instance.loadProfilePicture();
								instance.updateNameDisplay();
								instance.refreshViews();
								break;
							case MY_INFO_FAILED:
								// On failure the error shows, but the entered names are still
								// stored and the fields reload from preferences.
								fragment.isFromSave = true;
								SnackBarManager
										.show(instance.contentFrame,
												Utils.getString(
														VoopeeApplication
																.getAppContext(),
														R.string.error_save_info));
								MyInfo myInfoSuccess2 = new MyInfo();
								myInfoSuccess2.setmFname(fragment.mandatoryData.firstName);
								myInfoSuccess2.setmLname(fragment.mandatoryData.lastName);
								myInfoSuccess2.setmEmail(fragment.mandatoryData.email);
								Common.getInstance().setMyInfo(myInfoSuccess2);
								fragment.reloadFieldsFromPrefs();
								instance.loadProfilePicture();
								instance.updateNameDisplay();
								fragment.cancelSaveTimeout();

								break;
							default:
								break;
							}
						}
						restoreLastState();
					}

				} else if (moreManager != null && moreManager.topUpManager != null
						&& moreManager.state == 4
						&& sipState.equals(SipManagerState.OFFLINE_BALANCE_INQUIRY_SUCCESSFUL)) {
					// A successful offline balance inquiry on the top-up page goes to the top-up
					// manager.
					Common.getInstance().setCurrentPage(5);
					moreManager.topUpManager.handleSipState(intent);
					restoreLastState();
				}
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}
		}

	}
    public static int sharedState;
    public int pageState;
    public String pendingText;
    private int defaultPage;
    private FrameLayout frameContainer;
    LinearLayout dialPadLayout;
    LinearLayout messagesLayout;
    LinearLayout contactsLayout;
    private MainPageAdapter viewPagerAdapter;

    public final void openMoodsPost() {
        Common.getInstance();
        // While posting is blocked, a pop-up explains it and no post screen opens.
        if (Common.isPostingBlocked()) {
            PopUpMaterialDialog dialog = new PopUpMaterialDialog(this, this.moreManager, (byte) 0).setListenerCode(0);
            dialog.positiveText = StringUtils.getString(2131624431);
            dialog.setTitle(StringUtils.getString(2131624809)).setMessage(StringUtils.getString(2131624808)).show();
            return;
        }
        Intent intent = new Intent(this, MoodsPostActivity.class);
        // Intent.FLAG_GRANT_READ_URI_PERMISSION lets the post screen read
        // sharedUri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A group id is passed only in view state STATE_GROUP_WALL with a current group, so the post goes to that
        // group.
        if (this.moodsManager != null && this.moodsManager.viewState == MoodsManager.STATE_GROUP_WALL && this.moodsManager.currentGroup != null) {
            intent.putExtra("groupId", this.moodsManager.currentGroup.getId());
        }
        if (this.moodsManager != null) {
            // 'from' carries the group's title on the group wall, and 'stream' otherwise.
            intent.putExtra("from", this.moodsManager.viewState == MoodsManager.STATE_GROUP_WALL ? this.moodsManager.currentGroup.getTitle() : "stream");
        }
        if (this.sharedUri != null) {
            intent.putExtra("sharedURI", this.sharedUri);
            intent.setAction("android.intent.action.SEND");
        }
        startActivity(intent);
    }

    public final void initViews() {
        // Without a bound service yet, the one SipManager holds is used.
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
            // The start time for measuring how long the setup takes.
            long currentTimeMillis = System.currentTimeMillis();
            this.notificationManager = (NotificationManager) getSystemService("notification");
            // Both dialog holders are created and GenericDialog's static destroyed flag is
            // cleared.
            this.genericDialog = new GenericDialog();
            this.confirmDialog = new GenericDialog();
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
            this.headerLayout = (LinearLayout) findViewById(R.id.headerLayout);
            this.bannerView = (ImageView) findViewById(R.id.banner_view);
            // The banner view gets its height, click listener and timing before banners load at
            // the end.
            setupBanner();
            this.composeButton = (FloatingActionButton) findViewById(2131296463);
            // The compose button takes the theme colour; it opens a new mood post, and only on
            // page 4.
            if (this.composeButton != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.composeButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, Common.getThemeColorRes())));
                } else {
                    this.composeButton.setBackgroundColor(getResources().getColor(Common.getThemeColorRes()));
                }
                // The floating button shows unless a contact share is in progress.
                if (this.peopleManager != null && this.peopleManager.state != 3) {
                    this.fabButtonManager.show();
                }
                this.composeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (HalfPriceAndroidClientActivity.this.currentPage == 4) {
                            HalfPriceAndroidClientActivity.this.openMoodsPost();
                        }
                    }
                });
            }
            this.slidingPanel = (SlidingUpPanelLayout) findViewById(2131298035);
            this.contentLayout = (LinearLayout) findViewById(2131297492);
            if (this.slidingPanel != null) {
                // The activity receives the panel's slide events.
                this.slidingPanel.setPanelSlideListener(this);
            }
            // The two coolbar dialogs are created once, each with its own type string.
            if (this.coolBarDialogRight == null) {
                try {
                    this.coolBarDialogRight = CoolBarDialog.newInstance();
                    Bundle bundle = new Bundle();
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
                // Swipe paging stays off; pages change only through setCurrentItem.
                this.viewPager.setPagingEnabled(false);
                this.viewPagerAdapter = new MainPageAdapter();
                this.viewPager.setAdapter(this.viewPagerAdapter);
                this.animation = AnimationUtils.loadAnimation(this, R.anim.anim_2130771980);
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
                // Managers are built here when handleIntent has not built them already.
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
                    registerReceiver(this.myConnectionsDialog.wifiReceiver, new IntentFilter("android.net.wifi.SCAN_RESULTS"));
                }
                this.moodsManager.updateBadge(Common.getInstance().getMoodsUnreadCount());
                // Four tabs are added to the tab layout. The pager's listener keeps the tab
                // indicator in step, and a tab tap moves the pager without animation.
                if (this.badgeTabLayout != null) {
                    this.badgeTabLayout.addTab(this.badgeTabLayout.newTab().setIcon(2131232324));
                    this.badgeTabLayout.addTab(this.badgeTabLayout.newTab().setIcon(2131232326));
                    this.badgeTabLayout.addTab(this.badgeTabLayout.newTab().setIcon(2131232325));
                    this.badgeTabLayout.addTab(this.badgeTabLayout.newTab().setIcon(2131232323));
                    this.badgeTabLayout.getTabView(0).setIconResource(2131232324).apply();
                    this.badgeTabLayout.getTabView(1).setIconResource(2131232326).apply();
                    this.badgeTabLayout.getTabView(2).setIconResource(2131232325).apply();
                    this.badgeTabLayout.getTabView(3).setIconResource(2131232323).apply();
                    this.badgeTabLayout.setTabGravity(0);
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
                        // Any change in the pager's scroll state hides the pending bar.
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
                                // Each tab's page builds its own toolbar, as the bottom bar's
                                // tab handler does on every selection.
                                HalfPriceAndroidClientActivity.this.supportInvalidateOptionsMenu();
                                // Every id but More's leaves the More page.
                                if (tabId != 2131296454 && HalfPriceAndroidClientActivity.this.moreContainer != null) {
                                    HalfPriceAndroidClientActivity.this.moreContainer.setVisibility(View.GONE);
                                }
                                // A tab marked as the bar follows the pager is the page the pager
                                // shows already; it is not shown again from inside its own show.
                                if (HalfPriceAndroidClientActivity.this.barFollowsPager) {
                                    return;
                                }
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
                                HalfPriceAndroidClientActivity.this.showMainViews(true);
                            }
                        });
                    }
                    // Tapping the current tab again only brings back the main bars.
                    this.bottomBar.setOnTabReselectListener(new com.roughike.bottombar.OnTabReselectListener() {
                        @Override
                        public void onTabReSelected(int tabId) {
                            HalfPriceAndroidClientActivity.this.showMainViews(true);
                        }
                    });
                    // The bar marks the page that shows, also when the code shows it; its tabs are
                    // in the pager's order.
                    this.viewPager.addOnPageChangeListener(new MainPageChangeListener(this) {
                        @Override public void onPageSelected(int position) {
                            // The flag is up only for the length of the base listener's work and
                            // is cleared straight after, so later user taps on the bar show their
                            // page.
                            barFollowsPager = true;
                            super.onPageSelected(position);
                            barFollowsPager = false;
                        }
                    });
                }
            }
            new StringBuilder("Initial Loading:: Loading elapse time:: ").append(System.currentTimeMillis() - currentTimeMillis);
        }
        if (this.peopleManager != null) {
            // Contacts refresh on every call once a people manager exists.
            ContactManager.getInstance().refresh();
        }
        // The sign-up notification is updated with the current contact count.
        PeopleManager.updateSignUpNotification(ContactManager.getInstance().contacts.size(), false);
        // Badges for messages, moods and the launcher icon are refreshed on every call.
        refreshBadges();
        MessagesManager.updateBadge(Common.getInstance().getUnreadMessagesCount());
        if (this.moodsManager != null) {
            this.moodsManager.updateBadge(Common.getInstance().getMoodsUnreadCount());
        }
        MoreManager.updateShortcutBadge();
        if (this.contentFrame != null) {
            // After setup, the view with this id is hidden, the content frame shown, banners
            // loaded and the last page restored, and this happens on every call.
            if (findViewById(2131297799) != null) {
                findViewById(2131297799).setVisibility(View.GONE);
            }
            if (this.contentFrame != null) {
                this.contentFrame.setVisibility(View.VISIBLE);
            }
            loadBanners();
            restoreLastState();
        }
    }

    /**
     * Releases the page managers: people and More release, messages removes its fragments, the
     * moods back stack is popped, and an added dial pad fragment is removed.
     */
    private void cleanupManagers() {
        if (this.peopleManager != null) {
            this.peopleManager.release();
        }
        if (this.messagesManager != null) {
            this.messagesManager.removeFragments();
        }
        if (this.moreManager != null) {
            this.moreManager.release();
        }
        if (this.moodsManager != null) {
            MoodsManager moodsManager = this.moodsManager;
            try {
                if (!moodsManager.activity.isFinishing()) {
                    FragmentManager supportFragmentManager = moodsManager.activity.getSupportFragmentManager();
                    try {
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
                transaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveLastState() {
        // Writes the page, the three manager states, the filter type, the search keyword and
        // selection, and the dialled number into Common; restoreLastState reads them back. A null
        // keyword or selection is stored as an empty string.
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
            Common.getInstance().setSearchKeyword(this.peopleManager.searchState.keyword == null ? "" : this.peopleManager.searchState.keyword);
            Common.getInstance().setSearchSelection(this.peopleManager.searchState.selection == null ? "" : this.peopleManager.searchState.selection);
        }
        if (this.dialPadView != null) {
            Common.getInstance().setDialledNumber(this.dialPadView.dialNumberField != null && this.dialPadView.dialNumberField.getText() != null ? this.dialPadView.dialNumberField.getText().toString() : null);
        }
    }

    public final boolean isGenericDialogShowing() {
        // True when a GenericDialog is showing; otherwise the class name of the top activity in
        // the running task decides.
        if (this.genericDialog == null || !GenericDialog.isShowing()) {
            return ((ActivityManager.RunningTaskInfo) ((ActivityManager) getSystemService("activity")).getRunningTasks(1).get(0)).topActivity.getClassName().contains("GenericDialog");
        }
        return true;
    }

    private boolean isSecondaryDialogShowing() {
        // Same check as isGenericDialogShowing, for the second dialog holder.
        if (this.confirmDialog == null || !GenericDialog.isShowing()) {
            return ((ActivityManager.RunningTaskInfo) ((ActivityManager) getSystemService("activity")).getRunningTasks(1).get(0)).topActivity.getClassName().contains("GenericDialog");
        }
        return true;
    }

    public void returnToMoreView() {
        this.moreManager.showMore();
    }

    public final void finishActivity() {
        // With flagU set, the service is unbound, stopped and started again before the managers
        // are released; flagU is cleared either way. finish() comes first, so the saves below run
        // while the activity is finishing.
        if (flagU) {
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

    public final void exitApp() {
        // Unbinds and stops the service, then kills the process, so lifecycle callbacks after
        // finish() are not run.
        unbindHalfPriceService();
        stopHalfPriceService();
        finish();
        System.runFinalization();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /** The drawer's exit item: the main screen closes once the drawer has closed. */
    private void exitFromMenu() {
        hidePendingBar();

        if (messagesManager != null) {
            messagesManager.state = 1;
        }

        // App state 1 is saved and messages go back to the list before the delayed finish.
        Common.getInstance().setAppState(1);

        uiHandler.postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 100L);
    }

    public final void restoreLastState() {
        new StringBuilder("travellingStates :: ").append(this.travellingState);
        // A pending travel state is consumed and this call does nothing else, leaving the choice
        // of screen to handleIntent's minimize flow.
        if (this.travellingState != null) {
            this.travellingState = null;
        } else {
            // The page comes from last_screen_visited, default 1. A pending address, flagD, or a
            // shared number, name or avatar URL forces messages (3).
            this.currentPage = Common.getInstance().preferences.getInt("last_screen_visited", 1);
            this.defaultPage = this.currentPage;
            if ((this.currentAddress != null && !this.currentAddress.equals("")) || flagD || this.contactNumber != null || this.contactName != null || this.avatarUrl != null) {
                this.currentPage = 3;
            }
            // A profile intent forces contacts, and a load that waited for peopleManager opens
            // contactId 500 ms later.
            if (hasProfileIntent) {
                this.currentPage = 1;
                if (this.contactLoadPending) {
                    this.contactLoadPending = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            HalfPriceAndroidClientActivity.this.peopleManager.openContact(HalfPriceAndroidClientActivity.this.contactId);
                        }
                    }, 500L);
                }
            }
            // The manager states, filter, search and dialled number come back from Common before
            // the page shows.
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
            // A pending profile picture upload asks the user, unless a new group screen has
            // started; the flag is cleared either way.
            if (Common.getInstance().hasPendingProfilePicUpload() && !NewGroupFragment.isStarted) {
                GenericMaterialDialog dialog = new GenericMaterialDialog(instance).setDialogType(18);
                dialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
                dialog.negativeText = StringUtils.getString(2131624110);
                GenericMaterialDialog.title = StringUtils.getString(2131625401);
                dialog.setMessage(StringUtils.getString(2131624387)).show();
            }
            Common.getInstance().setPendingProfilePicUpload(false);
            // A failed mood post also asks the user once, and then its flag is cleared.
            if (Common.getInstance().preferences.getBoolean("pending_failed_mood", false)) {
                GenericMaterialDialog dialog = new GenericMaterialDialog(this).setDialogType(17);
                dialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
                dialog.negativeText = StringUtils.getString(2131624110);
                GenericMaterialDialog.title = StringUtils.getString(2131625401);
                dialog.setMessage(StringUtils.getString(2131624381)).show();
                Common.getInstance().setPendingFailedMood(false);
            }
            new StringBuilder("loadLastAccessedPage:: state:: ").append(this.currentPage).append("contacts state:: ").append(Common.getInstance().getContactsState()).append(" messages state:: ").append(Common.getInstance().getMessagesState());
            // currentPage picks the page to show: page 4 shows the feed and then the moods page,
            // page 5 the More page, and any unknown page contacts.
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
                    // More has no page of the pager (MainPageChangeListener): the bar marks it here as it follows
                    // the pager, not showing it, and the page the More state names shows once, after it
                    if (this.bottomBar != null) {
                        this.barFollowsPager = true;
                        this.bottomBar.selectTabWithId(2131296454);
                        this.barFollowsPager = false;
                    }
                    showMorePage();
                    return;
                default:
                    this.currentPage = 1;
                    showContactsPage();
                    return;
            }
        }
    }

    public final void hideMainViews() {
        // Runs on the UI thread: the toolbar is pinned, the pager's bottom margin removed, both
        // bars hidden and home-up turned on.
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
                    HalfPriceAndroidClientActivity.this.bottomBar.setVisibility(View.GONE);
                }
                if (HalfPriceAndroidClientActivity.this.badgeTabLayout != null) {
                    HalfPriceAndroidClientActivity.this.badgeTabLayout.setVisibility(View.GONE);
                }
                HalfPriceAndroidClientActivity.this.setHomeUpMode(true);
            }
        });
    }

    public final void hidePendingBar() {
        if (this.pendingBar != null) {
            this.pendingBar.setVisibility(View.GONE);
        }
    }

    public final void showMainViews(boolean force) {
        // Unless forced, the bars stay hidden while the search view is expanded, and they never
        // show in messages state 8 (recipient selection).
        if ((force || this.toolbarManager.searchView == null || this.toolbarManager.searchView.isIconified()) && !(this.currentPage == 3 && this.messagesManager != null && this.messagesManager.state == 8)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (HalfPriceAndroidClientActivity.this.viewPager != null) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) HalfPriceAndroidClientActivity.this.viewPager.getLayoutParams();
                        Common.getInstance();
                        // The pager gets a bottom margin equal to the bottom bar's height, so the
                        // page is not covered by the bar.
                        layoutParams.setMargins(0, 0, 0, Common.getBottomBarHeight(HalfPriceAndroidClientActivity.this));
                        HalfPriceAndroidClientActivity.this.viewPager.setLayoutParams(layoutParams);
                        HalfPriceAndroidClientActivity.this.viewPager.setPagingEnabled(false);
                    }
                    if (HalfPriceAndroidClientActivity.this.badgeTabLayout != null) {
                        HalfPriceAndroidClientActivity.this.badgeTabLayout.setVisibility(View.VISIBLE);
                    }
                    if (HalfPriceAndroidClientActivity.this.bottomBar != null) {
                        HalfPriceAndroidClientActivity.this.bottomBar.setVisibility(View.VISIBLE);
                        HalfPriceAndroidClientActivity.this.bottomBar.bringToFront();
                    }
                    // On the More menu the title is reset and the drawer icon comes back.
                    if (HalfPriceAndroidClientActivity.this.currentPage == 5 && HalfPriceAndroidClientActivity.this.moreManager.state == 1) {
                        HalfPriceAndroidClientActivity.this.toolbarManager.setTitleByIndex(-1);
                        HalfPriceAndroidClientActivity.this.setHomeUpMode(false);
                    }
                }
            });
        }
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(RecentsEvent recentsEvent) {
        // Runs on the main thread; an updated recents list clears the message badges.
        if (recentsEvent.type == RecentsEvent.TYPE_UPDATED) {
            clearBadges();
        }
    }

    /** A message to forward (a bubble's forward item) opens the compose screen with its text. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GeneralEvent event) {
        if (event.type == GeneralEvent.FORWARD_MESSAGE) {
            // Opens recipient selection of type 1 for the event's contact, with no extra text.
            messagesManager.showRecipient(event.contactId, 1, "");
        }
    }

    @Subscribe
    public void onEvent(MoodsUploadEvent moodsUploadEvent) {
        new StringBuilder("Status :: ").append(moodsUploadEvent.status);
        // A status of '2' shows the feed, unless the moods page is already current, and closes the
        // drawer. With no threadMode, EventBus delivers this on the posting thread.
        if (moodsUploadEvent.status.equals("2") && this.currentPage != 4) {
            showFeedPage();
            showMoodsPage();
            if (this.navigationView != null) {
                this.drawerLayout.closeDrawers();
            }
        }
    }
    public static boolean returnToMessagesList = false;
    public static boolean isFromChatHeadChooser = false;
    public static boolean messageComplete = true;
    public static boolean isFromTaskEnd = false;
    public static boolean isSharedFromGallery = false;
    public static int previousActiveState = 0;
    private boolean isDetailsViewLoaded;
    private boolean isCallActive;


    private void refreshMessageState() {
        // The messages manager is created if it is missing.
        if (messagesManager == null && contactLayout != null) {
            messagesManager = new MessagesManager(contactLayout);
            }

        if (messagesManager != null) {
            // An anchored sheet collapses first, unless a conversation view is active or the state
            // is 9 or 11.
            if (isAnchored && !SMSDetailsView.isViewActive && messagesManager.state != 9 && messagesManager.state != 11) {
                toggleContactSheet();
            }

            if (moreContainer != null) {
                moreContainer.setVisibility(View.GONE);
            }
            // An open conversation with an address or group id stays as it is when currentAddress
            // is blank but not null and no shared number is pending.
            if (messagesManager != null && SmsMmsUtils.isCurrentConversation() && currentAddress != null && currentAddress.trim().equals("") && contactNumber == null && messagesManager.smsDetailsView != null && (messagesManager.smsDetailsView.getCurrentAddress() != null && !messagesManager.smsDetailsView.getCurrentAddress().equals("") || (messagesManager.smsDetailsView.getCurrentGroupId() != null && !TextUtils.isEmpty(messagesManager.smsDetailsView.getCurrentGroupId())))) {
                showMessagesPage();

            } else if (returnToMessagesList) {
                // A return flag set elsewhere sends the page back to the thread list once.
                hidePendingBar();
                messagesManager.state = 1;
                returnToMessagesList = false;
                messagesManager.smsDetailsView.viewState = 0;
                showMessagesPage();
            } else {

                if (SmsMmsUtils.isCurrentConversation()) {
                    messagesManager.smsDetailsView.restoreComposeState();
                }
                // With nothing to open while a conversation, or state 9 or 10, is open: the first
                // call after a load only clears isDetailsViewLoaded; otherwise messages return to
                // the list and the contacts page shows.
                if (TextUtils.isEmpty(currentAddress) && TextUtils.isEmpty(messagesManager.smsDetailsView.getCurrentGroupId()) && TextUtils.isEmpty(messagesManager.smsDetailsView.getCurrentAddress()) && (SmsMmsUtils.isCurrentConversation() || messagesManager.state == 9 || messagesManager.state == 10)) {

                    if (isDetailsViewLoaded) {
                        isDetailsViewLoaded = false;

                    } else {
                        hidePendingBar();
                        messagesManager.state = 1;

                        if (peopleManager != null)
                            peopleManager.viewState = 1;
                        currentPage = 1;
                        showContactsPage();
                    }

                } else if (currentAddress != null && !currentAddress.trim().equals("")) {

                    if (messagesManager != null &&
                            messagesManager.smsDetailsView != null)
                        messagesManager.smsDetailsView.isNewlyOpened = true;

                    // Marks that a conversation was just opened, for the check above on the next
                    // call.
                    isDetailsViewLoaded = true;

                    // Opening a different conversation closes the dialogs the old one had open;
                    // reopening the same one focuses the MMS preview's text box instead.
                    if (lastDialedNumber == null || !lastDialedNumber.equals(currentAddress)) {


                        if (messagesManager.smsDetailsView != null && SMSDetailsView.getThreadAdapter() != null && SMSDetailsView.getThreadAdapter().selectionDialog != null)
                            SMSDetailsView.getThreadAdapter().selectionDialog.dismiss();
                        if (messagesManager != null && messagesManager.smsDetailsView != null) {

                            if (messagesManager.smsDetailsView.audioDialog != null) {
                                messagesManager.smsDetailsView.audioDialog.dismiss();
                            }
                            if (messagesManager.smsDetailsView.dialog != null) {
                                messagesManager.smsDetailsView.dialog.dismiss();
                            }
                        }

                        if (messagesManager.smsDetailsView.getStickerDialog() != null && messagesManager.smsDetailsView.getStickerDialog().isDialogShowing()) {
                            messagesManager.smsDetailsView.getStickerDialog().dismiss();
                        }

                    } else {
                        if (messagesManager != null && messagesManager.smsDetailsView != null && messagesManager.smsDetailsView.mmsPreviewFragment != null) {
                            messagesManager.smsDetailsView.mmsPreviewFragment.mmsComposeMessage.requestFocus();
                        }
                    }
                    if (messagesManager != null && messagesManager.recipientSelection != null && messagesManager.recipientSelection.contactAdapter != null && messagesManager.recipientSelection.contactAdapter.dialog != null) {
                        messagesManager.recipientSelection.contactAdapter.dialog.dismiss();
                    }
                    if (messagesManager != null && messagesManager.smsDetailsView != null && messagesManager.smsDetailsView.mmsPreviewFragment != null && messagesManager.smsDetailsView.mmsPreviewFragment.confirmDialog != null) {
                        messagesManager.smsDetailsView.mmsPreviewFragment.confirmDialog.dismiss();
                    }

                    // A payload set by setPayload is dismissed when it is a Dialog or a
                    // DialogFragment.
                    if (pendingResult != null) {
                        if (pendingResult instanceof Dialog) {
                            Dialog dialog = (Dialog) pendingResult;
                            dialog.dismiss();
                        } else if (pendingResult instanceof DialogFragment) {
                            DialogFragment fragment = (DialogFragment) pendingResult;
                            fragment.dismiss();
                        }
                    }

                    // 'New messages' opens the thread list instead of a conversation.
                    if (currentAddress.equals("New messages")) {
                        messagesManager.smsDetailsView.viewState = 0;
                        hidePendingBar();
                        messagesManager.state = 1;
                        currentAddress = null;
                        showMessagesPage();
                    } else {

                        // A preview left from another conversation is cleared and removed before
                        // the new one loads.
                        if (messagesManager.smsDetailsView.mmsPreviewFragment != null) {
                            if (messagesManager.smsDetailsView.mmsPreviewFragment.displayMode == 1)
                                messagesManager.smsDetailsView.mmsPreviewFragment.displayMode = 0;
                            messagesManager.smsDetailsView.mmsPreviewFragment.clearAttachment();
                            messagesManager.smsDetailsView.mmsPreviewFragment.removeFragment();
                            messagesManager.smsDetailsView.restoreComposeState();
                        }
                        SMSDetailsView.isFirstLoad = false;
                        SMSDetailsView.isSpeedChatPending = false;
                        messagesManager.smsDetailsView.hasUnread = true;
                        messagesManager.state = 2;
                        showMessagesPage();
                        if (messagesManager != null && messagesManager.smsDetailsView != null && messagesManager.smsDetailsView.smsThreadDetailsListView != null) {
                            messagesManager.smsDetailsView.smsThreadDetailsListView.setVisibility(View.GONE);
                        }

                        // A 'VOOPEEGROUP:' address loads the group details on an IO thread and
                        // applies them on the main thread; indexes 1, 0, 3 and 9 of the details
                        // feed updateDetails. Example: VOOPEEGROUP:g1 gives group id g1. Any other
                        // address opens its thread.
                        if (currentAddress.startsWith("VOOPEEGROUP:")) {
                            final String groupId = currentAddress.replace("VOOPEEGROUP:", "");
                            Observable.fromCallable(new Callable<String[]>() {
                                @Override
                                public String[] call() {
                                    return SmsMmsUtils.getMessageDetails(groupId);
                                }
                            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String[]>() {
                                @Override
                                public void call(String[] details) {
                                    messagesManager.updateDetails(groupId, details[1], details[0], false, details[3] + "\0" + details[9]);
                                }
                            });
                        } else
                            messagesManager.openThread(currentAddress, false);
                        showBanner();
                        messagesManager.smsDetailsView.exitSelectionMode();
                    }
                    // The address is used once, and its notifications and the keyboard are
                    // dismissed.
                    currentAddress = null;
                    Common.cancelNotifications();
                    Common.hideKeyboard(this);

                } else if (contactNumber != null) {

                    // A shared media JSON is refused when its url contains 'mov' or 'MOV', and the
                    // activity then finishes. Otherwise recipient selection of type 2 opens with
                    // it, with the caption when there is one.
                    if (instance.slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED && slidingPanel != null) {
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }

                    String url = SmsMmsUtils.getJsonValue(contactNumber, "url");
                    if (url.contains("mov") || url.contains("MOV")) {
                        SnackBarManager.show(contentFrame, StringUtils.getString(R.string.voopee_failed_to_send_mms));
                        finish();
                    } else {

                        try {
                            // An old recipient fragment still open in state 8 is removed first.
                            if (!isFinishing() && messagesManager.state == 8) {

                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                ft.remove(messagesManager.recipientSelection);
                                ft.commitAllowingStateLoss();

                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        messagesManager.recipientSelection.messageRecipientType = 2;
                        messagesManager.state = 8;
                        hideMainViews();
                        NceAppSettings.Notifications.dismissAll();
                        showMessagesPage();

                        if (!TextUtils.isEmpty(caption)) {
                            messagesManager.showRecipient(contactNumber, 2, "", null, "", true);
                            caption = "";
                        } else
                            messagesManager.showRecipient(contactNumber, 2, "");
                        isSharedFromGallery = true;
                        contactNumber = null;
                        isCallActive = true;
                    }

                } else if (contactName != null) {

                    // Shared text opens recipient selection of type 3 and is then cleared.
                    messagesManager.recipientSelection.messageRecipientType = 3;
                    messagesManager.state = 8;
                    hideMainViews();
                    showMessagesPage();
                    messagesManager.showRecipient(contactName.trim(), 3, "");

                    isSharedFromGallery = false;
                    contactName = null;
                    isCallActive = false;

                } else if (avatarUrl != null) {

                    if (instance.slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED && slidingPanel != null) {
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }

                    // An avatar URL opens recipient selection of type 4 and is then cleared.
                    messagesManager.recipientSelection.messageRecipientType = 4;
                    messagesManager.state = 8;
                    hideMainViews();
                    NceAppSettings.Notifications.dismissAll();
                    showMessagesPage();
                    messagesManager.showRecipient(avatarUrl, 4, "");
                    avatarUrl = null;

                } else {
                    showMessagesPage();
                }
            }
        }
    }

    public final void shareFromGallery() {
        String pathFromGallery = "";

        // URIs from the two gallery apps are prepared straight from the URI and cached under the
        // URI's last path segment; the prepared path is recorded in mediaPaths under the full URI.
        if (cameraUri.toString().startsWith("content://com.google.android.gallery3d") || cameraUri.toString().startsWith("content://com.sec.android.gallery3d")) {

            String uri = cameraUri.toString();

            if (VoopeeApplication.bitmapCache.getBitmap(uri != null && uri.contains("/") ? uri.substring(uri.lastIndexOf("/") + 1) : uri) == null) {

                Object[] obj = BitmapUtils.prepareImageNoBitmap(null, 0, cameraUri, false, 1280);
                VoopeeApplication.bitmapCache.putBitmap(uri != null && uri.contains("/") ? uri.substring(uri.lastIndexOf("/") + 1) : uri, (Bitmap) obj[0]);
                MessagesCache.getInstance().mediaPaths.put(cameraUri.toString(), (String) obj[1]);
            }

            // contactNumber carries the media JSON that refreshMessageState sends to recipient
            // selection.
            contactNumber = SmsMmsUtils.createMediaJson("", MessagesCache.getInstance().mediaPaths.get(cameraUri.toString()), "0", "", "");

        } else {

            // For a Chrome document URI the file path is resolved from one of its path segments;
            // when it cannot be resolved a toast shows and the process exits.
            if (Utils.isDocumentUri(cameraUri) && String.valueOf(cameraUri).contains("com.android.chrome")) {

                int segmentIndex = Utils.getDocumentSegmentIndex(cameraUri.getPathSegments());
                pathFromGallery = Utils.resolveFilePath(this, Uri.parse(cameraUri.getPathSegments().get(segmentIndex)));

                if (pathFromGallery == null) {
                    Toast.makeText(this, StringUtils.getString(R.string.voopee_unsupported_uri), Toast.LENGTH_SHORT).show();
                    exitApp();
                    return;
                }

            } else if (Utils.isMediaUri(cameraUri)) {

                // For media URIs the data column gives the path, and the URI's own path is the
                // fallback.
                String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
                Cursor cursor = VoopeeApplication.getInstance().getContentResolver().query(cameraUri, columns, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    pathFromGallery = cursor.getString(pathIndex);
                } else {
                    pathFromGallery = cameraUri.getPath();
                }

                if (cursor != null) {
                    cursor.close();
                }
            }

            if (TextUtils.isEmpty(pathFromGallery)) {

                // Any other URI, or an empty result, is resolved through Utils.getFilePath.
                pathFromGallery = Utils.getFilePath(this, cameraUri);
            }

            Bitmap bmp = null;
            try {

                // The bitmap cache is keyed by the file name after the last '/'; a hit only
                // records the path itself.
                bmp = VoopeeApplication.bitmapCache.getBitmap(pathFromGallery != null && pathFromGallery.contains("/") ? pathFromGallery.substring(pathFromGallery.lastIndexOf("/") + 1) : pathFromGallery);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (bmp != null) {

                if (MessagesCache.getInstance().mediaPaths.get(pathFromGallery) == null) {
                    MessagesCache.getInstance().mediaPaths.put(pathFromGallery, pathFromGallery);
                }
            } else {
                // Videos must be MP4, at most 20 MB, and give a frame at 1 microsecond for the
                // thumbnail. Each failure shows a toast and kills the app.
                if (SmsMmsUtils.isVideoExtension(SmsMmsUtils.getFileExtension(pathFromGallery))) {
                    if (!SmsMmsUtils.getFileExtension(pathFromGallery).equalsIgnoreCase("MP4")) {
                        Toast.makeText(this, StringUtils.getString(R.string.voopee_failed_to_send_mms), Toast.LENGTH_LONG).show();
                        exitApp();
                        return;
                    }
                    if (SmsMmsUtils.getFileSizeMb(pathFromGallery) > 20) {
                        Toast.makeText(this, StringUtils.getString(R.string.toast_video_exceeded_max_size), Toast.LENGTH_LONG).show();
                        exitApp();
                        return;
                    }
                    Bitmap thumbnail = null;
                    try {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        mmr.setDataSource(pathFromGallery);

                        thumbnail = mmr.getFrameAtTime(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (thumbnail == null) {
                        Toast.makeText(this, StringUtils.getString(R.string.toast_failed_to_retrieve_thumbnail), Toast.LENGTH_LONG).show();
                        exitApp();
                        return;
                    }
                    // The saved JPEG thumbnail's path is recorded for the video.
                    MessagesCache.getInstance().mediaPaths.put(pathFromGallery, BitmapUtils.saveThumbnailJpeg(thumbnail, ""));

                } else if (!TextUtils.isEmpty(pathFromGallery) && (SmsMmsUtils.getFileExtension(pathFromGallery).equalsIgnoreCase("gif") || SmsMmsUtils.getFileExtension(pathFromGallery).equalsIgnoreCase("webp"))) {


                    // GIF and WebP files are kept as they are, so their animation survives.
                    if (MessagesCache.getInstance().mediaPaths.get(pathFromGallery) == null) {
                        MessagesCache.getInstance().mediaPaths.put(pathFromGallery, pathFromGallery);
                    }

                } else if (TextUtils.isEmpty(pathFromGallery)) {
                    pathFromGallery = Utils.getFilePath(this, cameraUri);
                    MessagesCache.getInstance().mediaPaths.put(pathFromGallery, pathFromGallery);

                } else {

                    // Other images are prepared and cached the same way as the gallery URIs above.
                    Object[] obj = BitmapUtils.prepareImageNoBitmap(pathFromGallery, 0, null, false, 1280);

                    if (obj != null) {
                        VoopeeApplication.bitmapCache.putBitmap(pathFromGallery != null && pathFromGallery.contains("/") ? pathFromGallery.substring(pathFromGallery.lastIndexOf("/") + 1) : pathFromGallery, (Bitmap) obj[0]);
                        MessagesCache.getInstance().mediaPaths.put(pathFromGallery, (String) obj[1]);
                    }
                }
            }

            // The JSON also carries the caption and the original path.
            contactNumber = SmsMmsUtils.createMediaJson(caption, MessagesCache.getInstance().mediaPaths.get(pathFromGallery), "0", pathFromGallery, "");
        }
    }

    public final MessagesManager getMessagesManager() {
        return messagesManager;
    }



    // Flags the other screens and the service read.
    public static boolean threadsDeleted, messagesChanged, contactsDeleted, contactsUpdated,
            keepContactsChanged, networkReconnected, themeChanged, shareDialogShown,
            isShareFacebookOnScreen, facebookShareOpened, isSharing, hideKeyboardOnResume, isCoolbarShown, lockCoolBar,
            mmsPreviewShown, mmsSendPending, attachPanelShown, pendingRecipientReset, messagesSubPageShown;
    public static boolean postClicksEnabled = true;
    public static boolean postNavigationEnabled = true;

    public CoolBarDialog stickerCoolBarDialog;
    public ContactsProfileView currentProfileView;
    public String selectedContactId;
    public int state = 1;
    public int screenState, currentMembersCount, currentAdminsCount, panelHeight,
            panelMinHeight;
    public boolean touchBlocked, isContactSheetOpen;
    private Dialog activeDialog;
    private DialogFragment activeDialogFragment;

    public static void refreshState() {
        if (instance != null) {
            instance.supportInvalidateOptionsMenu();
        }
    }


    /**
     * Only one plain dialog is kept: a different dialog still showing is dismissed before the new
     * one is stored. Passing the same dialog again leaves it alone.
     */
    public final void setActiveDialog(Dialog dialog) {
        if (activeDialog != null && activeDialog != dialog && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        activeDialog = dialog;
    }

    /** Closes the dialog the main screen shows, whichever kind it is. */
    public final void dismissDialog() {
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        if (activeDialogFragment != null && activeDialogFragment.isAdded()) {
            // dismissAllowingStateLoss also works after the activity state was saved.
            activeDialogFragment.dismissAllowingStateLoss();
        }
        activeDialog = null;
        activeDialogFragment = null;
        isDialogShowing = false;
    }

    public final void setActiveDialogFragment(DialogFragment dialogFragment) {
        // Only one dialog fragment is kept, the same way setActiveDialog keeps one dialog.
        if (activeDialogFragment != null && activeDialogFragment != dialogFragment && activeDialogFragment.isAdded()) {
            activeDialogFragment.dismissAllowingStateLoss();
        }
        activeDialogFragment = dialogFragment;
    }

    public final void openMoodsGroup() {
        showFeedPage();
        showMoodsPage();
    }

    public final void showMoodsMenu() {
        if (moodsManager != null) {
            moodsManager.showMoodsMenu();
        }
    }








    public final void refreshToolbar() {
        if (toolbarManager != null) {
            toolbarManager.resetToolbar();
        }
        supportInvalidateOptionsMenu();
    }



    public final void resetToolbar() {
        if (toolbarManager != null) {
            toolbarManager.resetToolbar();
        }
        supportInvalidateOptionsMenu();
    }

    public final void applyThemeColors() {
        int color = ContextCompat.getColor(this, Common.getThemeColorRes());
        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
        if (composeButton != null) {
            composeButton.setBackgroundTintList(ColorStateList.valueOf(color));
        }
    }

    public final void hideToolbar(int delay) {
        if (appBarLayout != null) {
            // Any positive delay only means animate; the value is not used as a duration.
            appBarLayout.setExpanded(false, delay > 0);
        }
    }

    public final void showToolbar(int delay) {
        if (appBarLayout != null) {
            appBarLayout.setExpanded(true, delay > 0);
        }
    }

    /** The thread list reports when it has loaded; nothing on the main screen waits on it. */
    public final void setListReady(boolean ready) {
    }


    public final void onSelectionStarted() {
        if (fabButtonManager != null) {
            fabButtonManager.hideFabNow();
        }
        supportInvalidateOptionsMenu();
    }

    public final void onMessagesPageShown() {
        showMainViews(false);
        supportInvalidateOptionsMenu();
    }


    public final void showContactDetails(String phone, String id) {
        // Shows contacts, then opens the profile through showContactScreen, which also applies
        // flagP and flagQ.
        showContactsPage();
        showContactScreen(id);
    }

    public final void showMyProfile() {
        showMorePage();
        if (moreManager != null) {
            moreManager.showAccountPage();
        }
    }

    /**
     * Opens the More page that moreManager.state names (a drawer item sets it before the drawer
     * closes); any other state opens the More menu.
     */
    public final void showMore() {
        if (moreManager == null) {
            showMorePage();
            return;
        }
        Common.getInstance().setCurrentPage(5);
        currentPage = 5;
        if (moreContainer != null) {
            moreContainer.setVisibility(View.VISIBLE);
            moreContainer.bringToFront();
        }
        switch (moreManager.state) {
            case 2:
                moreManager.showAbout();
                break;
            case 3:
                moreManager.showAccountPage();
                break;
            case 4:
                moreManager.showTopUpPage();
                break;
            case 5:
                // State 5 only creates the minimize fragment.
                moreManager.createMinimizeFragment();
                break;
            case 6:
                moreManager.showStopThisPerson();
                break;
            case 7:
                moreManager.showSounds();
                break;
            case 8:
                moreManager.showUsage("");
                break;
            case 11:
                moreManager.showDesign();
                break;
            case 12:
                moreManager.showCallForwarding();
                break;
            case 13:
                moreManager.showNews();
                break;
            case 16:
                moreManager.showHelp();
                break;
            case 20:
                moreManager.showCallSettingsPage();
                break;
            case 21:
                moreManager.showGreetingVoicemailPage();
                break;
            default:
                moreManager.showMoreMenu();
                break;
        }
        supportInvalidateOptionsMenu();
    }



    public final void refreshTabs() {
        // Badges refresh, then the page the pager shows is shown again.
        refreshBadges();
        showCurrentPage();
    }



    public final void callContact() {
        // Calls the number of the open contact profile through the call service.
        if (peopleManager != null && peopleManager.contactProfileView != null
                && peopleManager.contactProfileView.contactNumber != null) {
            NCECallServiceImpl.getInstance().makeCall(peopleManager.contactProfileView.contactNumber, "");
        }
    }

    public final void startCall() {
        // Calls the address of the open conversation.
        if (messagesManager != null && messagesManager.smsDetailsView != null
                && messagesManager.smsDetailsView.getCurrentAddress() != null) {
            NCECallServiceImpl.getInstance().makeCall(messagesManager.smsDetailsView.getCurrentAddress(), "");
        }
    }


    public final void switchToMessaging() {
        // Sets the activity's own state field, not the messages manager's.
        state = 1;
        showMessagesPage();
    }

    public final void resetTabState() {
        hidePendingBar();
        if (moodsManager != null) {
            moodsManager.resetMoodView(0, true, true);
        }
    }

    public final void resetPeopleState() {
        // Returns the people manager to its list state without showing anything.
        if (peopleManager != null) {
            peopleManager.state = 1;
        }
    }


    public final BannerRunnable getMyRunnable() {
        // The cast always holds because bannerRefreshTask is built as a BannerRunnable.
        return (BannerRunnable) bannerRefreshTask;
    }

    /**
     * Shows the next banner each time it runs; the banner task posts it again while more than one
     * banner is stored.
     */
    public class BannerRunnable implements Runnable {
        boolean isBannerClicked;

        @Override
        public void run() {
            // reloadBanner cancels a task that is still running, so a repost never overlaps the
            // load in progress.
            reloadBanner();
        }

        public boolean getIsBannerClicked() {
            return isBannerClicked;
        }
    }

    private void resetNavigation() {
        // Shows the drawer icon again and closes the drawer.
        setHomeUpMode(false);
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    private void refreshViews() {
        // Refreshes the drawer header, the name, the badges and the menu after profile changes.
        updateNavHeader();
        updateNameDisplay();
        refreshBadges();
        supportInvalidateOptionsMenu();
    }

    private void refreshMoreView() {
        if (moreContainer != null) {
            moreContainer.setVisibility(View.VISIBLE);
            moreContainer.bringToFront();
        }
        supportInvalidateOptionsMenu();
    }

    private void prepareMoodsPage() {
        // The moods manager is created if it is missing and its container exists.
        if (moodsManager == null && callLayout != null) {
            moodsManager = new MoodsManager(this);
            }
    }


    private void showFeedPage() {
        prepareMoodsPage();
        // The Moods page, with the Moods screen that was open (showMoodsPage), is shown in place
        // of any page, the More page too.
        if (moreContainer != null) {
            moreContainer.setVisibility(View.GONE);
        }
    }

    private void shareFromGallery2() {
        // Copies the shared stream into cameraUri, which shareFromGallery reads.
        cameraUri = sharedUri;
        shareFromGallery();
    }

    private void handleSharedUri() {
        cameraUri = sharedUri;
        shareFromGallery();
        // After the media is prepared into contactNumber, the messages page opens recipient
        // selection with it.
        refreshMessageState();
    }

    private void initializeEmoticonMap() {
        // The emoticon parser is created once for the whole app.
        if (EmoticonParser.getInstance() == null) {
            EmoticonParser.initInstance();
        }
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
    }

    public final void initPrefs(String prefsFileName) {
        // Opens the named preferences file, resets isFromFavoriteView to false and saves it
        // through AbstractPrefsPersistStrategy.
        preferences = getSharedPreferences(prefsFileName, 34952);
        prefsEditor = preferences.edit();
        prefsEditor.putBoolean("isFromFavoriteView", false);
        AbstractPrefsPersistStrategy.persist(prefsEditor);
    }

    public final void showReminderPopUp(String... params) {
        // Needs at least three values, in the order title, message, prefName.
        Intent i = new Intent(instance, ReminderPopUpDialog.class);
        i.putExtra("title", params[0]);
        i.putExtra("message", params[1]);
        i.putExtra("prefName", params[2]);
        startActivity(i);
    }

    public static void markFirstTimeDone(String fileName) {
        // Clears the isFirstTime flag in the named preferences file.
        SharedPreferences.Editor editor = VoopeeApplication.getInstance().getSharedPreferences(fileName,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("isFirstTime", false);
        AbstractPrefsPersistStrategy.persist(editor);
    }

    public static void recordChargeType(String type, int seconds) {
        SharedPreferences.Editor editor = VoopeeApplication.getInstance().getSharedPreferences("CHARGE_TYPE",
                Context.MODE_PRIVATE).edit();
        // The charge type and seconds are stored first and then read back from the same file
        // below.
        editor.putString("chargeType", type);
        editor.putInt("seconds", seconds);
        AbstractPrefsPersistStrategy.persist(editor);

        if (VoopeeApplication.getInstance().getSharedPreferences("IS_FIRST_TIME_CALL",
                Context.MODE_PRIVATE).getBoolean("isFirstTime", true)) {
            SharedPreferences cPreference
                    = VoopeeApplication.getInstance().getSharedPreferences("CHARGE_TYPE", Context.MODE_PRIVATE);
            String receivedType = cPreference.getString("chargeType",null);
            int chargeSeconds = cPreference.getInt("seconds",0);
            // A paid call means a type of PaidCallLocal, PaidLocalCallRoaming or IntlCallRoaming
            // (any letter case) that lasted at least 10 seconds. Example: PaidCallLocal for 12 s
            // counts, and for 9 s it does not.
            boolean isPaidStatus =
                    (receivedType != null &&
                            (receivedType.equalsIgnoreCase("PaidCallLocal") ||
                                    receivedType.equalsIgnoreCase("PaidLocalCallRoaming")
                                    || receivedType.equalsIgnoreCase("IntlCallRoaming")
                            ) && chargeSeconds >= 10
                    );

            if (isPaidStatus) {
                // The reminder shows only once, through instance, so an activity must exist; then
                // the IS_CALL_FIRST_LAUNCH flag is cleared.
                if(VoopeeApplication.getInstance().getSharedPreferences("IS_CALL_FIRST_LAUNCH",
                        Context.MODE_PRIVATE).getBoolean("isCallFirstLaunch", true)) {

                    instance.showReminderPopUp(StringUtils.getString(R.string.app_name),
                            StringUtils.getString(R.string.paid_call_reminder_message),
                            StringUtils.getString(R.string.voopee_ok2));
                    SharedPreferences.Editor callEditor = VoopeeApplication.getInstance().getSharedPreferences("IS_CALL_FIRST_LAUNCH",
                            Context.MODE_PRIVATE).edit();
                    callEditor.putBoolean("isCallFirstLaunch", false);
                    AbstractPrefsPersistStrategy.persist(callEditor);
                }
            }
        }
    }

    public final void insertContact(String number) {

        try {
            // An open recents dialog is closed before the contacts app opens.
            if (RecentsDialog.getInstance() != null)
                RecentsDialog.getInstance().dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        HalfPriceAndroidClientActivity.contactLoadPending = true;

        // Opens the system insert-contact screen with the number. The result comes back as request
        // 8, and finishActivityOnSaveCompleted asks the contacts app to return after saving.
        Intent contactIntent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
        contactIntent.addCategory(Intent.CATEGORY_DEFAULT);
        contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        contactIntent.putExtra("finishActivityOnSaveCompleted", true);

        try {

            // With no activity to handle the intent, nothing starts; a missing activity at start
            // time shows an error.
            if (contactIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(contactIntent, 8);
            }

        } catch (ActivityNotFoundException e) {

            if (contentFrame != null)
                SnackBarManager.show(contentFrame, StringUtils.getString(R.string.voopee_unable_to_create_contact));
            else
                Toast.makeText(this, StringUtils.getString(R.string.voopee_unable_to_create_contact), Toast.LENGTH_LONG).show();
        }
    }

    public final void pickContact(String number) {

        try {
            if (RecentsDialog.getInstance() != null)
                RecentsDialog.getInstance().dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The number is kept for editContact, which adds it to the picked contact.
        pendingMessage = number;
        HalfPriceAndroidClientActivity.contactLoadPending = true;

        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        pickContactIntent.addCategory(Intent.CATEGORY_DEFAULT);

        try {

            if (pickContactIntent.resolveActivity(getPackageManager()) != null) {
                // The picked contact comes back as request 10.
                startActivityForResult(pickContactIntent, 10);
            }

        } catch (ActivityNotFoundException e) {

            if (contentFrame != null)
                SnackBarManager.show(contentFrame, StringUtils.getString(R.string.voopee_unable_to_create_contact));
            else
                Toast.makeText(this, StringUtils.getString(R.string.voopee_unable_to_create_contact), Toast.LENGTH_LONG).show();
        }

    }

    public final void editContact() {

        HalfPriceAndroidClientActivity.contactLoadPending = true;

        // Edits contactId. The result comes back as request 9, and pendingMessage is added as a
        // phone number once and then cleared.
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);

        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.setData(uri);

        if (!pendingMessage.equals("")) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, pendingMessage);
            pendingMessage = "";
        }

        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, 9);
            }

        } catch (ActivityNotFoundException e) {

            SnackBarManager.show(contentFrame, StringUtils.getString(R.string.voopee_unable_to_create_contact));
        }

    }

    public final boolean isKeyboardVisible() {
        // The keyboard counts as shown when it hides more than 15% of the root view
        View root = findViewById(R.id.rootLayout);

        Rect r = new Rect();
        int dispHeight = 0;
        int rootViewHeight = 0;
        if (root != null) {
            root.getWindowVisibleDisplayFrame(r);
            rootViewHeight = root.getRootView().getHeight();
            dispHeight = rootViewHeight - r.bottom;
        }

        // Also updates the static isKeyboardShown. Example: a root of 1000 px with the visible
        // frame ending at 900 gives 100, under 150, so the keyboard counts as hidden.
        isKeyboardShown = dispHeight > rootViewHeight * 0.15;

        return isKeyboardShown;
    }
    public static boolean awaitingPermissions = false;
    public int selectedIndex;
    /**
     * Posted by BannerAsyncTask.onPostExecute after bannerDelayMs while more than one banner
     * exists, and removed in onDestroy.
     */
    private final Runnable bannerRefreshTask = new BannerRunnable();

    public final void setHomeUpMode(boolean upMode) {
        // Up mode swaps the drawer icon for the back arrow and locks the drawer closed. Normal
        // mode brings the icon back, unlocks the drawer and makes the pager visible again after
        // showMorePage may have hidden it. Nothing changes while the sheet is anchored or before
        // the drawer exists.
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
        // The header is inflated into the navigation view and handed to setMoreView, which fills
        // in its footer views.
        overlayView = LayoutInflater.from(this).inflate(R.layout.navigation_view_success_icons, navigationView, false);
        navigationView.addHeaderView(overlayView);
        setMoreView(overlayView);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The exit and status items are handled here and close the drawer. Every other
                // item returns MainNavigationListener's result without this method closing the
                // drawer.
                switch (item.getItemId()) {
                    case R.id.exit: {
                        exitFromMenu();
                        break;
                    }
                    case R.id.nav_status: {
                        // The connections dialog opens only while it is not already showing.
                        if (myConnectionsDialog != null && !MyConnectionsDialog.dialogShowing) {
                            myConnectionsDialog.show();
                        }
                        break;
                    }
                    default:
                        return new MainNavigationListener(HalfPriceAndroidClientActivity.this).onNavigationItemSelected(item);
                }

                drawerLayout.closeDrawer(Gravity.START);
                return true;
            }
        });

        if (drawerLayout != null) {
            // The drawer toggle uses a badge drawable that shows Common's badge count on the
            // drawer icon.
            drawerToggle = new MainDrawerToggle(this, instance, drawerLayout, toolbar);

            badgeDrawable = new BadgeDrawerDrawable(getSupportActionBar().getThemedContext());
            drawerToggle.setDrawerArrowDrawable(badgeDrawable);
            badgeDrawable.setBadgeText(String.valueOf(Common.getInstance().getBadgeCount()));

            drawerLayout.addDrawerListener(drawerToggle);

            // The toggle's state is synced after the drawer's first layout.
            drawerLayout.post(new DrawerSyncRunnable(this));
        }
    }

    public final void setOverflowItemVisible(boolean visible) {

        // Shows or hides the updates item in the drawer menu.
        if (visible) {
            navigationView.getMenu().findItem(R.id.updates).setVisible(true);
        } else {
            navigationView.getMenu().findItem(R.id.updates).setVisible(false);
        }
    }

    public final void updateConnectionSwitch() {
        if (navigationView != null) {

            final boolean online = !Common.getInstance().isOfflineMode();
            // The switch is the action view of the navigation menu's second item, and online is
            // captured now, so the switch has to be rebuilt after the mode changes.
            final SwitchCompat connectionSwitch = (SwitchCompat) navigationView.getMenu().getItem(1).getActionView();

            connectionSwitch.setChecked(online);

            if (online) {
                navigationView.getMenu().getItem(1).setIcon(R.drawable.navigationview_ic_onlinestats);
            } else {
                navigationView.getMenu().getItem(1).setIcon(R.drawable.navigationview_ic_offlinestats);
            }

            // A tap first puts the switch back to the current mode. With a network and a valid
            // registration, a tap while offline updates presence and a tap while online opens a
            // confirmation dialog; otherwise a snackbar shows.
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

    /** The drawer's connection status; NCEUpdateConnections marks it connected or not. */
    public final StatusPanel statusPanel = new StatusPanel();

    public class StatusPanel {
        public final ConnectionIndicator connectionIndicator = new ConnectionIndicator();
    }

    public class ConnectionIndicator {
        /** The drawer's online item shows the offline icon while the connection is down. */
        public final void setDisconnected(boolean disconnected) {
            if (navigationView != null) {
                navigationView.getMenu().getItem(1).setIcon(disconnected
                        ? R.drawable.navigationview_ic_offlinestats : R.drawable.navigationview_ic_onlinestats);
            }
        }
    }

    public final void setPayload(Object payload) {
        // refreshMessageState dismisses this payload when it is a Dialog or a DialogFragment.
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
        // Returns currentPage, a page number from 1 to 5.
        return currentPage;
    }

    public static void resetCache() {

    }

    public static void resetSession() {

    }

    public static void resetPreferences() {

    }

    public final void setupBanner() {
        // The banner is 48 dp high and full width, and its clicks go to onClick; its interval and
        // text come from Common.
        if (bannerView != null) {
            bannerView.setOnClickListener(this);
            int bannerHeight = Utils.dpToPx(48);
            FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight);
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

        // A repeated status 1 is ignored; any other status, or a change, restarts the timer.
        // Example: 1 followed by 1 shows once, while 0 followed by 0 restarts the timer each time.
        if (this.connectionStatus != connectionStatus || connectionStatus != 1) {
            this.connectionStatus = connectionStatus;

            if (connectionStatusTimer != null) {
                connectionStatusTimer.cancel();
            }

            connectionStatusTimer = null;

            runOnUiThread(new Runnable() {
                public void run() {
                    if (connectionStatusTimer == null) {
                        // Ticks each second for 3 s, starting at once. Each tick, off the More
                        // page, shows the strip with its text and colour for statuses 0, 1 and 4
                        // and hides it for 6. On finish only status 1 hides the strip.
                        HalfPriceAndroidClientActivity.this.connectionStatusTimer = new CountDownTimer(3000L, 1000L) {

                            @Override
                            public final void onFinish() {
                                if (connectionStatus == 1 && emptyText != null) {
                                    emptyText.setVisibility(View.GONE);
                                }

                                // Cleared so the next showConnectionStatus builds a fresh timer.
                                connectionStatusTimer.cancel();
                                connectionStatusTimer = null;
                            }

                            @Override
                            public final void onTick(long millisUntilFinished) {
                                if (emptyText != null) {
                                    StringBuilder logMsgBuilder = new StringBuilder();
                                    logMsgBuilder.append("onTick connectionStatus: ");
                                    logMsgBuilder.append(connectionStatus);

                                    if (currentPage != 5) {
                                        emptyText.setVisibility(View.VISIBLE);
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
    /**
     * Shows a progress dialog, loads the initial data off the UI thread once the startup
     * permissions are held, and then checkSplashStatus decides whether to swap in the main layout,
     * check again or ask for permissions.
     */
    class PrepareEverything extends AsyncTask {

        private ProgressDialog progressDialog;
        long startTime = System.currentTimeMillis();

        private PrepareEverything() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Data loads only with the startup permissions; without them checkSplashStatus asks
            // for them.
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

            // The dialog is indeterminate and cannot be cancelled; it sits near the bottom, raised
            // by a third of the screen height, without dimming the screen behind.
            progressDialog = ProgressDialog.show(HalfPriceAndroidClientActivity.this, "", StringUtils.getString(2131624508) + "...", true, false);
            progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progressDialog.getWindow().setGravity(Gravity.BOTTOM);

            WindowManager.LayoutParams layoutParams = progressDialog.getWindow().getAttributes();
            layoutParams.y = VoopeeApplication.getAppContext().getResources().getDisplayMetrics().heightPixels/3;
            progressDialog.getWindow().setAttributes(layoutParams);
        }

        private void checkSplashStatus() {
            StringBuilder logMessageBuilder = new StringBuilder();

            logMessageBuilder.append("checkSplashStatus:: ");
            logMessageBuilder.append(VoopeeApplication.initialLoadingStep);


            // A step of 0 or below means loading finished: the sync flags are cleared, full screen
            // is left, activity_main is set up with its toolbar and drawer, and then the SIM is
            // registered and the views are built.
            if (VoopeeApplication.initialLoadingStep <= 0) {
                initializeEmoticonMap();
                VoopeeApplication.hasPendingSync = false;
                VoopeeApplication.messageSyncEnabled = false;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }

                setContentView(R.layout.activity_main);
                appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
                toolbar = (Toolbar) findViewById(R.id.toolbar_layout);
                toolbar.showOverflowMenu();
                toolbar.setOnClickListener(clickListener);
                appBarLayout.addOnOffsetChangedListener(HalfPriceAndroidClientActivity.this);
                setSupportActionBar(toolbar);

                supportInvalidateOptionsMenu();

                initDrawer();

                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch(IllegalArgumentException ex) {
                    ex.printStackTrace();
                }

                try {
                    // SIM registration reads phone state, which can throw SecurityException
                    // without that permission; it is logged.
                    registerSimIdentifiers(HalfPriceAndroidClientActivity.this);
                } catch(SecurityException ex) {
                    ex.printStackTrace();
                }

                initViews();

                if (halfPriceService != null) {
                    // Tells the service the main screen is ready.
                    halfPriceService.onActivityReady();
                }

                StringBuilder logMessageBuilder2 = new StringBuilder();
                logMessageBuilder2.append("Synching and caching:: Loading elapse time:: ");
                logMessageBuilder2.append((System.currentTimeMillis() - startTime) / 1000L);
                logMessageBuilder2.append("s");

            } else if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.this, PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS)) {
                awaitingPermissions = false;
                // Still loading with the permissions held: check again in one second.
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
                // Permissions missing: the dialog closes and the request uses code 112, which
                // onRequestPermissionsResult and onActivityResult pick up.
                awaitingPermissions = true;
                PermissionUtils.requestPermissions(HalfPriceAndroidClientActivity.getInstance(), StringUtils.getString(2131625106), 112, 112,
                        PermissionUtils.STARTUP_PERMISSIONS, PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS);
            }
        }
    }

    /**
     * Loads the next banner bitmap in the background with getBanner and shows or hides bannerView
     * with it. While more than one banner is stored, bannerRefreshTask runs after bannerDelayMs
     * and restarts the task.
     */
    class BannerAsyncTask extends AsyncTask {

        private BannerAsyncTask() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Names the worker thread, so it can be told apart in thread dumps.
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

            if (bannerCursor != null) {
                if (bannerCursor.getCount() > 1) {
                    // With more than one row, the next banner is scheduled after the delay read
                    // from the current row.
                    uiHandler.postDelayed(bannerRefreshTask, bannerDelayMs);
                }
            }
        }
    }


    /**
     * The order of the constants is the pager order. Titles are read through StringUtils when the
     * enum class loads, so they keep the language current at that moment.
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
